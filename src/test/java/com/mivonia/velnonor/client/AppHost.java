package com.mivonia.velnonor.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, as Android would do it: runs the main looper,
 * creates each activity and service the app starts, hands service intents to the running
 * service, destroys a service the app stops and an activity once it finishes, and leaves bound
 * services to Robolectric's real binding. Nothing of the app's own work is done here.
 */
public class AppHost {

    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, Service> services = new HashMap<>();

    public AppHost() {
        // platform permissions that Robolectric's package manager does not define
        definePermission(Manifest.permission.WRITE_SECURE_SETTINGS, PermissionInfo.PROTECTION_SIGNATURE
                | PermissionInfo.PROTECTION_FLAG_PRIVILEGED | PermissionInfo.PROTECTION_FLAG_DEVELOPMENT);
        definePermission(Manifest.permission.CAMERA, PermissionInfo.PROTECTION_DANGEROUS);
    }

    private void definePermission(String name, int protectionLevel) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.packageName = "android";
        permission.protectionLevel = protectionLevel;
        shadowOf(app.getPackageManager()).addPermissionInfo(permission);
    }

    public <T extends Activity> T launch(Class<T> activity) {
        Intent intent = new Intent(app, activity).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return activity.cast(start(intent));
    }

    /** Runs the main looper and starts what the app asked for until the condition holds. */
    public boolean runUntil(java.util.function.BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) startService(intent);
        while ((intent = shadowApp.getNextStoppedService()) != null) stopService(intent);
        while ((intent = shadowApp.getNextStartedActivity()) != null) start(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.close(); // paused, stopped and destroyed from the state it is in
                it.remove();
            }
        }
    }

    /** The activity in front: the last one created that is not finishing. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    private Activity start(Intent intent) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // the user allows what the app asks for
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(names);
            // the answer goes to the activity that asked: the newest one holding a request for these names
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity asker = activities.get(i).get();
                ShadowActivity.PermissionsRequest request = shadowOf(asker).getLastRequestedPermission();
                if (request != null && Arrays.equals(request.requestedPermissions, names)) {
                    asker.onRequestPermissionsResult(request.requestCode, names, new int[names.length]);
                    break;
                }
            }
            return null;
        }
        if (intent.getComponent() == null) return null; // another app's screen
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity current = front();
            if (current != null) activities.get(activities.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            return null; // another app's screen
        }
    }

    /** bindService queues its intent with the started ones; Robolectric's binding holds the service then. */
    private static boolean bound(Intent intent) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<?, ?> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
        return records.containsKey(intent.getComponent());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null || bound(intent)) return;
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException ignored) {
        }
    }

    /** stopService destroys the running service. */
    private void stopService(Intent intent) {
        if (intent.getComponent() == null) return;
        try {
            Service service = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (service != null) service.onDestroy();
        } catch (ClassNotFoundException ignored) {
        }
    }
}
