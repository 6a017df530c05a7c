/*
 * Plays Android's part for services in tests. pump drains the start and stop requests that
 * Robolectric recorded, builds each service class once with a ServiceController, delivers every
 * start intent through startCommand, and destroys services stopped from outside or by stopSelf,
 * idling the main looper before and after. await repeats pump until an Answer is filled or time
 * runs out. newProcess resets the library's static singletons by reflection, so the next test
 * builds new ones.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.LocationSyncManager;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.storage.DatabaseHelper;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part under Robolectric: starts the services that the library asked Android to start,
 * destroys those it stopped, and runs the main looper.
 */
public class Host {
    /**
     * Keyed by class name, with one controller per service class, so starting a running service
     * again only calls onStartCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // The first idle runs main-looper work queued earlier, such as location callbacks, before
        // any service request is handled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each recorded intent is consumed in order, so every start is delivered only once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            // Every delivery uses flags 0 and startId 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        for (String name : services.keySet().toArray(new String[0])) {
            // Catches services that called stopSelf, such as the tracking service when GPS is
            // disabled.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        // The second idle runs anything that the started or destroyed services posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when the service was never started or has already been destroyed.
        return (controller == null) ? null : type.cast(controller.get());
    }

    private void destroy(String name) {
        // Removed first, so a later start builds a new controller and runs onCreate again.
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            // A missing class is wrapped in IllegalStateException, which ends the pump.
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pumps the host until the callback answers or the seconds run out; returns whether it answered.
     */
    public boolean await(Answer answer, int seconds) throws InterruptedException {
        // With 3 seconds, the deadline is now plus 3000 ms.
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!answer.answered() && System.currentTimeMillis() < until) {
            pump();
            // The 10 ms sleep lets the facade's executor thread run between pumps.
            Thread.sleep(10);
        }
        // One more pump after the answer, so services started by the answering task are handled
        // too.
        pump();
        return answer.answered();
    }

    /** A callback that keeps what it got. */
    public static class Answer implements TSCallback {
        /**
         * Volatile because the executor thread writes these fields and the test thread reads them.
         */
        public volatile Object success;
        public volatile Object error;

        @Override
        public void success(Object result) {
            success = result;
        }

        @Override
        public void error(Object result) {
            error = result;
        }

        boolean answered() {
            // A null result counts as no answer, so success(null) makes await wait the full time.
            return success != null || error != null;
        }

        @Override
        public String toString() {
            return answered() ? (success != null ? "success: " + success : "error: " + error) : "no answer";
        }
    }

    /**
     * Forgets the library's per-process objects, as a new process would (Robolectric keeps static fields
     * from one test to the next, but gives each test a new application).
     */
    public static void newProcess() throws Exception {
        // The executor field is read from the old instance before the instance is cleared.
        Field executor = BackgroundGeolocation.class.getDeclaredField("executor");
        executor.setAccessible(true);
        Object instance = read(BackgroundGeolocation.class, "instance");
        if (instance != null) {
            ((ExecutorService) executor.get(instance)).shutdownNow();
        }
        write(BackgroundGeolocation.class, "instance", null);
        write(BackgroundGeolocation.class, "locationDAO", null);
        write(GeofenceManager.class, "instance", null);
        write(LocationSyncManager.class, "instance", null);
        DatabaseHelper helper = (DatabaseHelper) read(DatabaseHelper.class, "instance");
        if (helper != null) {
            // Closed before the reference is dropped, so the next helper opens the database
            // afresh.
            helper.close();
        }
        write(DatabaseHelper.class, "instance", null);
        write(ScheduleService.class, "instance", null);
        // The boxed false is unboxed by Field.set into the static boolean field.
        write(BackgroundGeolocationService.class, "running", false);
        // The next EventBus.getDefault call then builds a new bus with no subscribers.
        write(EventBus.class, "defaultInstance", null);
        Field registered = GeofencingApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(LocationServices.GeofencingApi)).clear();
    }

    private static Object read(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void write(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible reaches private fields; the null receiver works because every field used
        // here is static.
        field.setAccessible(true);
        field.set(null, value);
    }
}
