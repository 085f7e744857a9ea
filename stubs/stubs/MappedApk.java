/*
 * Stand-in for the phone's memory-mapped reads of an APK while its v2/v3 signature is verified.
 * Android's android.util.apk.MemoryMappedFileDataSource maps the file through a DirectByteBuffer
 * constructor that the JVM lacks, so Robolectric cannot digest a signed APK. This shadow maps the
 * same region of the same file descriptor through the JVM's FileChannel and hands it to the
 * digester; the framework's own verifier does the rest. Registered in robolectric.properties.
 */
package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApk {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor fd = (FileDescriptor) field("mFd");
        long start = (Long) field("mFilePosition") + offset;
        // The stream is not closed: the descriptor belongs to the verifier, which closes it.
        ByteBuffer region = new FileInputStream(fd).getChannel().map(FileChannel.MapMode.READ_ONLY, start, size);
        Method consume = Class.forName("android.util.apk.DataDigester", true, real.getClass().getClassLoader())
                .getDeclaredMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, region);
    }

    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = real.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(real);
    }
}
