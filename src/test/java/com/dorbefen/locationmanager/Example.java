/*
 * Drives the facade end to end under Robolectric, with a Host that plays Android's part for
 * services. Each call wraps one facade call with an Answer and pumps until it answers or three
 * seconds pass. Simulated GPS fixes go through the shadow LocationManager and the main looper to
 * the tracking service. The calls run in a fixed order, so later ones see the effects of earlier
 * ones: the geofence is added before it is removed, and stop comes before destroyLocations.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.scheduler.ScheduleService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: an app's part, played under Robolectric. It calls each public call of the facade once
 * and prints what each callback received. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The per-call wait limit, in seconds, passed to await.
     */
    private static final int SECONDS = 3;

    private final Host host = new Host();

    private interface Call {
        void run(Host.Answer answer) throws Exception;
    }

    private void call(String name, Call call) {
        Host.Answer answer = new Host.Answer();
        try {
            call.run(answer);
            // The result of await is ignored; a timeout prints as "no answer" through
            // Answer.toString.
            host.await(answer, SECONDS);
            System.out.println(name + " -> " + answer);
        } catch (Exception e) {
            // An exception thrown by a call is printed instead of failing the test, so the later
            // calls still run.
            System.out.println(name + " -> stopped: " + e);
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // A null intent makes the facade's useIntent false.
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(context, null);

        // enabled false is stored first, and start then sets it to true; headers is stored as a
        // nested object.
        call("configure", a -> geolocation.configure(new JSONObject("{\"enabled\": false, \"autoSync\": false, \"headers\": {\"X-Example\": \"1\"}}"), a));
        call("start", a -> geolocation.start(a));

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (int n = 0; n < 3; n++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // n = 0, 1, 2 gives latitudes 52.520, 52.521 and 52.522.
            location.setLatitude(52.52 + n * 0.001);
            location.setLongitude(13.40);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            // Reaches listeners registered with the shadow LocationManager; pump then idles the
            // main looper, on which the service asked for its callbacks.
            shadowOf(locationManager).simulateLocation(location);
            host.pump();
            System.out.println("location " + n + " -> sent to the service");
        }

        // There is no uuid here, so insertLocation adds one before queueing.
        call("insertLocation", a -> geolocation.insertLocation(new JSONObject("{\"latitude\": 52.5, \"longitude\": 13.4}"), a));
        call("getLocations", a -> geolocation.getLocations(a));
        call("getCount", a -> geolocation.getCount(a));
        call("sync", a -> geolocation.sync(a));
        call("addGeofence", a -> geolocation.addGeofence(new JSONObject("{\"identifier\": \"home\", \"radius\": 200, \"latitude\": 52.52, \"longitude\": 13.40, \"notifyOnEntry\": true}"), a));
        call("removeGeofence", a -> geolocation.removeGeofence("home", a));
        call("removeGeofences", a -> geolocation.removeGeofences(a));
        // A single entry that covers every day, 1 to 7, from 00:00 to 23:59.
        call("setConfig", a -> geolocation.setConfig(new JSONObject("{\"schedule\": [\"1-7 00:00-23:59\"]}"), a));
        call("startSchedule", a -> {
            geolocation.startSchedule();
            host.pump();
            // Answers true when pump has started a ScheduleService.
            a.success(Boolean.valueOf(host.service(ScheduleService.class) != null));
        });
        call("stop", a -> {
            geolocation.stop();
            // Gives the executor thread time to run the queued stop task before pump handles any
            // service changes.
            Thread.sleep(200);
            host.pump();
            a.success(Boolean.valueOf(!BackgroundGeolocationService.isRunning()));
        });
        call("destroyLocations", a -> geolocation.destroyLocations(a));
    }
}
