package com.talrorex.mobile;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: it creates the app's own services (those the manifest declares)
 * and hands their binders over for bindService, and it creates and starts the services that the app starts.
 */
public final class AppHost {
    public final Map<String, Service> services = new LinkedHashMap<>();
    private final Application application;

    public AppHost(Application application) throws Exception {
        this.application = application;
        ServiceInfo[] declared = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Class<? extends Service> type = serviceClass(info.name);
            if (type == null) {
                continue;
            }
            ComponentName component = new ComponentName(application, info.name);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, new Intent().setComponent(component)).create();
            services.put(info.name, controller.get());
            IBinder binder = controller.get().onBind(new Intent().setComponent(component));
            if (binder != null) {
                // per service: the plain setter keeps one binder for every bind, the last one set
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
            }
        }
    }

    /** Delivers the start requests the app made since the last call to the services created above. */
    public void deliverStarts() {
        ShadowApplication app = shadowOf(application);
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Service service = intent.getComponent() == null ? null : services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("service " + name + " is not built yet (see README)");
            return null;
        }
    }
}
