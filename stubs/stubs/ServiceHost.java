/*
 * Stand-in for the phone's service host, which Robolectric leaves out: it only records the services
 * that the app starts. run delivers each recorded start to its service, creating the service on
 * its first start, and destroys a service that stopped itself, as the phone would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class ServiceHost {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public static void run(Application app) throws ClassNotFoundException {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            // Bound services of other packages are recorded too; those are the other apps' own.
            if (!app.getPackageName().equals(start.getComponent().getPackageName())) continue;
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null || service.get().getApplication() != app)
                running.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create());
            service.withIntent(start).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) running.remove(name).destroy();
        }
    }
}
