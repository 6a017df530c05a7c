/*
 * Robolectric tests for geofence handling in BackgroundGeolocation, reading results from two
 * places: the GeofencingApi stub's registered list and the geofences saved by Settings. setUp
 * registers "home" and "work" through geofenceManager, so each test starts from two of each and
 * counts down from there. Calls that answer asynchronously get a Host.Answer, and
 * host.await(answer, 5) must return true before success or error is read. Host.newProcess() runs
 * both before and after each test, around the getInstance call.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.Host;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Host host = new Host();
    private BackgroundGeolocation geolocation;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        geolocation = BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), null);
        geolocation.geofenceManager.addGeofenceAndRegister("home", 200f, 52.52, 13.40, true, false, false, 0);
        geolocation.geofenceManager.addGeofenceAndRegister("work", 100f, 52.50, 13.38, false, true, true, 30000);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /**
     * Joins request ids with commas in the order the stub keeps them, which is registration order;
     * with "home" removed this gives "work", and with nothing registered it gives the empty
     * string.
     */
    private static String registeredIds() {
        StringBuilder ids = new StringBuilder();
        List<Geofence> registered = LocationServices.GeofencingApi.getRegisteredGeofences();
        for (Geofence geofence : registered) {
            ids.append(ids.length() > 0 ? "," : "").append(geofence.getRequestId());
        }
        return ids.toString();
    }

    /**
     * Fails the test at once if no answer comes within the wait, so callers only need to check
     * which of success or error was set.
     */
    private Host.Answer removeGeofence(String identifier) throws Exception {
        Host.Answer answer = new Host.Answer();
        geolocation.removeGeofence(identifier, answer);
        assertTrue(host.await(answer, 5));
        return answer;
    }

    @Test
    public void addedGeofencesAreRegisteredAndSaved() {
        assertEquals(2, LocationServices.GeofencingApi.getRegisteredGeofences().size());
        assertEquals(2, Settings.getGeofences().length());
    }

    @Test
    public void removeGeofenceLeavesTheOtherRegisteredAndSaved() throws Exception {
        Host.Answer answer = removeGeofence("home");

        assertEquals("home", answer.success);
        assertEquals("work", registeredIds());
        assertEquals(1, Settings.getGeofences().length());
    }

    @Test
    public void removeUnknownGeofenceAnswersAnError() throws Exception {
        Host.Answer answer = removeGeofence("shop");

        // An unknown id gives a null success and an error naming the id, and both geofences stay
        // registered.
        assertNull(answer.success);
        assertTrue(answer.error.toString().contains("shop"));
        assertEquals(2, LocationServices.GeofencingApi.getRegisteredGeofences().size());
    }

    @Test
    public void removeGeofencesLeavesNothingRegisteredOrSaved() throws Exception {
        Host.Answer answer = new Host.Answer();
        geolocation.removeGeofences(answer);

        assertTrue(host.await(answer, 5));
        assertEquals(Boolean.TRUE, answer.success);
        assertEquals("", registeredIds());
        assertEquals(0, Settings.getGeofences().length());
    }

    @Test
    public void addGeofenceReadsItsParamsUnderHiddenKeys() throws Exception {
        Host.Answer answer = new Host.Answer();
        geolocation.addGeofence(new JSONObject("{\"identifier\": \"park\", \"radius\": 50, \"latitude\": 52.51, \"longitude\": 13.37}"), answer);

        assertTrue(host.await(answer, 5));
        // the hidden keys are "", which the params lack
        assertNull(answer.success);
        // The count stays at two, so "park" was never registered and only the setup geofences
        // remain.
        assertEquals(2, LocationServices.GeofencingApi.getRegisteredGeofences().size());
    }
}
