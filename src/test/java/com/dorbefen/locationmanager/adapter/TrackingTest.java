/*
 * Robolectric tests for the tracking calls of BackgroundGeolocation: configure, start, stop,
 * setConfig, insertLocation and sync. Results come back through Host.Answer objects awaited on
 * host. Effects are read from BackgroundGeolocationService.isRunning(), from Settings, from the
 * GPS requests on the shadow LocationManager, and from StartedEvent and ConfigChangeEvent posts
 * that this test records from the default EventBus. Location storage is watched by writing a
 * recording LocationDao into BackgroundGeolocation's locationDAO field through Host.write. Each
 * test is bracketed by Host.newProcess(), and a test that needs a different getInstance argument
 * calls it again itself.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Host;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.storage.LocationDao;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Host host = new Host();
    private final List<Object> events = new CopyOnWriteArrayList<Object>();
    private Context context;
    private BackgroundGeolocation geolocation;

    @Subscribe
    public void onStarted(StartedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onConfigChange(ConfigChangeEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        context = RuntimeEnvironment.getApplication();
        geolocation = BackgroundGeolocation.getInstance(context, null);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /**
     * Starts tracking and fails the test if no answer arrives within the wait; the caller then
     * checks whether success or error was set.
     */
    private Host.Answer start() throws Exception {
        Host.Answer answer = new Host.Answer();
        geolocation.start(answer);
        assertTrue(host.await(answer, 5));
        return answer;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void configureWithoutEnabledStoresTheConfigAndAnswersAtOnce() throws Exception {
        Host.Answer answer = new Host.Answer();
        // Without an "enabled" key, configure answers with enabled false, stores the url in
        // Settings and leaves the service stopped.
        geolocation.configure(new JSONObject("{\"url\": \"http://localhost/locations\"}"), answer);

        assertTrue(host.await(answer, 5));
        JSONObject state = (JSONObject) answer.success;
        assertFalse(state.getBoolean("enabled"));
        assertEquals("http://localhost/locations", Settings.getUrl());
        assertFalse(BackgroundGeolocationService.isRunning());
    }

    @Test
    public void configureEnabledStartsTracking() throws Exception {
        Host.Answer answer = new Host.Answer();
        geolocation.configure(new JSONObject("{\"enabled\": true}"), answer);

        assertTrue(host.await(answer, 5));
        assertTrue(((JSONObject) answer.success).getBoolean("enabled"));
        assertTrue(BackgroundGeolocationService.isRunning());
    }

    @Test
    public void startRunsTheServiceAndAnswersTheState() throws Exception {
        Host.Answer answer = start();

        assertTrue(((JSONObject) answer.success).getBoolean("enabled"));
        assertTrue(events.get(0) instanceof StartedEvent);
        assertTrue(BackgroundGeolocationService.isRunning());
        // Exactly one GPS request shows that starting registers one listener, and pendingStart is
        // null once the start has been answered.
        assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertNull(geolocation.pendingStart);
    }

    @Test
    public void startWhileRunningTellsTheServiceAndAnswers() throws Exception {
        start();
        events.clear();

        Host.Answer again = start();

        assertTrue(((JSONObject) again.success).getBoolean("enabled"));
        assertTrue(events.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void startWithGpsOffAnswersAnErrorAndStops() throws Exception {
        // GPS is turned off on the shadow before starting, so start fails: the error and the
        // latest toast both carry the message, and the service is not left running.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        Host.Answer answer = start();

        assertNotNull(answer.error);
        assertTrue(answer.error.toString().contains("GPS provider disabled"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("GPS provider disabled"));
        assertFalse(BackgroundGeolocationService.isRunning());
    }

    @Test
    public void stopStopsTheService() throws Exception {
        start();

        // stop takes no answer, so the test sleeps 200 ms and pumps host before checking that
        // enabled is cleared and no GPS request remains.
        geolocation.stop();
        Thread.sleep(200);
        host.pump();

        assertFalse(Settings.getEnabled());
        assertFalse(BackgroundGeolocationService.isRunning());
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void stopCancelsAPendingStart() throws Exception {
        Host.Answer answer = new Host.Answer();
        // stop comes right after start with no wait, so the start is never answered within the
        // short wait and pendingStart is cleared.
        geolocation.start(answer);
        geolocation.stop();

        assertFalse(host.await(answer, 1));
        assertNull(geolocation.pendingStart);
        assertFalse(Settings.getEnabled());
        assertFalse(BackgroundGeolocationService.isRunning());
    }

    @Test
    public void setConfigMergesPostsAndAnswersTheNewState() throws Exception {
        // The url is set beforehand so the merge shows: setConfig replaces only autoSync, keeps
        // the url, answers the merged state and posts a ConfigChangeEvent.
        Settings.configure(new JSONObject("{\"url\": \"http://localhost/a\"}"));
        Host.Answer answer = new Host.Answer();

        geolocation.setConfig(new JSONObject("{\"autoSync\": false}"), answer);

        assertTrue(host.await(answer, 5));
        JSONObject state = (JSONObject) answer.success;
        assertEquals("http://localhost/a", state.getString("url"));
        assertFalse(state.getBoolean("autoSync"));
        assertTrue(events.get(0) instanceof ConfigChangeEvent);
    }

    /**
     * Writes a LocationDao subclass into BackgroundGeolocation's locationDAO field; it adds each
     * location to the returned list before calling the real insert, so a location is recorded even
     * when that insert fails.
     */
    private List<JSONObject> recordInserts() throws Exception {
        final List<JSONObject> inserted = new CopyOnWriteArrayList<JSONObject>();
        Host.write(BackgroundGeolocation.class, "locationDAO", new LocationDao(context) {
            @Override
            public boolean insertLocation(JSONObject location, int locationId) {
                inserted.add(location);
                return super.insertLocation(location, locationId);
            }
        });
        return inserted;
    }

    /**
     * Polls up to 100 times, pumping host and sleeping 10 ms each round, and stops at the first
     * insert; the assert then requires exactly one, so both a missing and a repeated insert fail.
     */
    private void awaitInsert(List<JSONObject> inserted) throws Exception {
        for (int n = 0; n < 100 && inserted.isEmpty(); n++) {
            host.pump();
            Thread.sleep(10);
        }
        assertEquals(1, inserted.size());
    }

    @Test
    public void eachLocationReachesTheStore() throws Exception {
        List<JSONObject> inserted = recordInserts();
        start();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);

        // The simulated fix goes to the listener that start registered for GPS, and the stored
        // record carries its latitude 52.5 and a uuid.
        shadowOf(locationManager()).simulateLocation(location);
        awaitInsert(inserted);

        assertEquals(52.5, inserted.get(0).getDouble("latitude"), 0.0);
        assertNotNull(inserted.get(0).getString("uuid"));
    }

    @Test
    public void startStoresTheLocationThatTheIntentCarries() throws Exception {
        // A fresh process state lets getInstance run again, this time with an intent whose extra
        // holds a location as JSON, which start is expected to store.
        Host.newProcess();
        Intent intent = new Intent().putExtra(c.run(l.run("")), "{\"latitude\": 52.5, \"longitude\": 13.4}");
        geolocation = BackgroundGeolocation.getInstance(context, intent);
        List<JSONObject> inserted = recordInserts();

        start();
        awaitInsert(inserted);

        assertEquals(13.4, inserted.get(0).getDouble("longitude"), 0.0);
    }

    @Test
    public void insertLocationAddsAUuidAndAnswersTheStoresRefusal() throws Exception {
        JSONObject location = new JSONObject("{\"latitude\": 52.5, \"longitude\": 13.4}");
        Host.Answer answer = new Host.Answer();

        geolocation.insertLocation(location, answer);

        assertTrue(host.await(answer, 5));
        // The uuid is read from the caller's own object, so insertLocation adds it to that object
        // in place.
        assertNotNull(location.getString("uuid"));
        // the store's hidden table name makes the insert fail
        assertNull(answer.success);
    }

    @Test
    public void syncHandsTheCallToTheSyncManager() throws Exception {
        Host.Answer answer = new Host.Answer();

        geolocation.sync(answer);
        // Waits up to about a second for syncManager to report syncing; the assert below fails if
        // it never does.
        for (int n = 0; n < 100 && !geolocation.syncManager.isSyncing(); n++) {
            Thread.sleep(10);
        }

        assertTrue(geolocation.syncManager.isSyncing());
        // claiming the first record stops at the store's hidden table name
        assertFalse(host.await(answer, 1));
    }
}
