/*
 * Tests call run() after any step that may start, bind or stop a service, and run() repeats its
 * pass until the app asks for nothing more. Each pass starts the queued services, connects the
 * waiting bindings, idles the main looper, destroys the services that stopped themselves and
 * publishes the running list. The running map, the connected set and the cached binder are shared
 * by run(), connect() and flashService(). An AndroidSystem must be built before MainActivity
 * binds, since the constructor changes how its bindings are handled.
 */
package com.pritezo.bgflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android system's part that Robolectric leaves out: it creates each service that the
 * app starts, runs its onStartCommand, lists it as running, connects the bindings to FlashService
 * while it runs and destroys a service that stopped itself. It also answers permission requests.
 */
public class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName flashComponent = new ComponentName(app, FlashService.class);
    /**
     * Keyed by class name; insertion order keeps list() reporting services in the order they were
     * first created.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Connections already given the binder, so each binding is connected only once per bind.
     */
    private final Set<ServiceConnection> connected = new HashSet<>();
    /**
     * Taken from onBind the first time a binding is connected and handed to every later
     * connection.
     */
    private IBinder flashBinder;
    /**
     * Counts across all services, so every onStartCommand gets a new id, starting at 1.
     */
    private int startId;

    public AndroidSystem() {
        // Robolectric takes a binding's binder when bindService is called, and MainActivity binds
        // before the FlashService that it has just started exists. So bindService only records the
        // connection here, and run() connects it once FlashService runs, as flags 0 ask.
        shadowOf(app).declareComponentUnbindable(flashComponent);
    }

    /** Does the system's pending work, then runs the main looper, until nothing is left. */
    void run() throws ClassNotFoundException {
        // A service's onStartCommand or work posted to the looper may start another service or
        // bind one, so the loop ends only when no start is queued and connect() posts nothing new.
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                // A second start of a running service reuses its controller, so only
                // onStartCommand runs again and the same instance stays in place.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Connecting before idling lets the posted onServiceConnected calls run in this same
            // idle.
            connect();
            shadowOf(Looper.getMainLooper()).idle();
            // Runs after the idle so a stopSelf made by posted work is caught; destroy() returns
            // the controller, which is never null, so the && only chains the call and the entry is
            // then removed.
            running.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            // Published after the removals, so a service that stopped itself no longer shows as
            // running.
            list();
        } while (shadowOf(app).peekNextStartedService() != null || connect());
    }

    /** The running FlashService, or null. */
    FlashService flashService() {
        ServiceController<? extends Service> service = running.get(FlashService.class.getName());
        return service == null ? null : (FlashService) service.get();
    }

    /** The user's answer to the activity's last permission request. */
    void answerPermissions(Activity activity, boolean grant) throws ClassNotFoundException {
        // The activity must have requested permissions before this is called.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granted before the callback so that a permission check made inside
        // onRequestPermissionsResult already sees the grant.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The callback may start or bind FlashService, so the system's work is done at once.
        run();
    }

    /** Posts the connection of each new binding while FlashService runs; true if it posted any. */
    private boolean connect() {
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        // Drops connections that were unbound, so a connection that binds again later is connected
        // anew.
        connected.retainAll(bound);
        FlashService flashService = flashService();
        // Bindings wait here until FlashService runs, as a bind with flags 0 creates no service.
        if (flashService == null) {
            return false;
        }
        if (flashBinder == null) {
            flashBinder = flashService.onBind(new Intent(app, FlashService.class));
        }
        boolean posted = false;
        for (ServiceConnection connection : bound) {
            if (connected.add(connection)) {
                IBinder binder = flashBinder;
                // Posted to the main looper rather than called now, as the system delivers
                // connections on the main thread; run() then idles the looper to deliver them.
                new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(flashComponent, binder));
                posted = true;
            }
        }
        return posted;
    }

    /**
     * Hands the running names to the shadow ActivityManager, so its running services list matches
     * the running map.
     */
    private void list() {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }
}
