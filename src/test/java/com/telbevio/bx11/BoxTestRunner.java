/*
 * Robolectric with the app's own Apache HTTP client: android-all carries a few framework classes
 * under org.apache.http (SSLSocketFactory and its interfaces) that clash with httpclient 4.5, so
 * that package is loaded whole from the class path, as the app ships it.
 */
package com.telbevio.bx11;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class BoxTestRunner extends RobolectricTestRunner {
    public BoxTestRunner(Class<?> test) throws InitializationError { super(test); }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
