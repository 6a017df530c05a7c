/*
 * Holds the process-wide facade. The first getInstance builds it: it loads Settings, takes the
 * sync manager and connects a GoogleApiClient whose connect callback posts an event and registers
 * the geofences. Public calls wrap their work in task objects queued on one executor thread, so,
 * for example, a configure queued before start finishes first. The tracking service registers
 * itself through setServiceManager and feeds fixes to onLocationChange. The package-level sync and
 * reconfigure act on that shared state.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.LocationSyncManager;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.storage.LocationDao;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's facade, one per process: each call runs a task on one background thread, in call order.
 */
public class BackgroundGeolocation {
    /**
     * Built once; later getInstance calls ignore their context and intent arguments.
     */
    private static BackgroundGeolocation instance = null;
    /**
     * A separate lazy singleton, created independently of instance.
     */
    private static LocationDao locationDAO = null;

    final Context context;
    final Intent intent;
    final boolean useIntent;
    Intent serviceIntent;
    /**
     * The last queued start task. stop cancels and clears it; since nothing clears it after it
     * runs, stop also calls cancel on a start task that has already finished.
     */
    ServiceStartTask pendingStart;
    final GoogleApiClient googleApiClient;
    final GeofenceManager geofenceManager;
    final LocationSyncManager syncManager;
    /**
     * The registered tracking service, or null when none is registered; only setServiceManager
     * changes it.
     */
    BackgroundGeolocationService serviceManager;

    /**
     * One thread, so tasks run one at a time in submission order, and a task that blocks delays
     * every later call.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext(), intent);
        }
        return instance;
    }

    public static synchronized LocationDao getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new LocationDao(context.getApplicationContext());
        }
        return locationDAO;
    }

    private BackgroundGeolocation(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // False when no intent is given, as in Example, which passes null.
        this.useIntent = (intent != null);
        Settings.init(context);
        syncManager = LocationSyncManager.getInstance(context);
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
                        // Reads geofenceManager, which is assigned before connect is called, so
                        // the field is set by the time this callback runs.
                        geofenceManager.registerGeofences();
                    }
                })
                .build();
        // Must come before connect on the next line, because onConnected reads this field.
        geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        googleApiClient.connect();
    }

    private void execute(Runnable task) {
        executor.execute(task);
    }

    public void configure(JSONObject config, TSCallback callback) {
        execute(new StartTrackingTask(this, config, callback));
    }

    public void start(TSCallback callback) {
        // Persisted at once on the caller's thread, before the queued task runs.
        Settings.setEnabled(true);
        pendingStart = new ServiceStartTask(this, callback);
        execute(pendingStart);
    }

    public void stop() {
        if (pendingStart != null) {
            pendingStart.cancel();
            pendingStart = null;
        }
        execute(new ServiceStopTask(this));
    }

    public void setConfig(JSONObject config, TSCallback callback) {
        execute(new SettingsUpdateTask(this, config, callback));
    }

    public void insertLocation(JSONObject location, TSCallback callback) {
        // Returns null only when the key is absent; in that case a new id is generated.
        String uuid = location.optString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            try {
                // Written into the caller's own object before queueing, so the caller and the task
                // see the same uuid.
                location.put("uuid", uuid);
            } catch (JSONException e) {
                // When put fails, the error goes to the callback on the caller's thread and
                // nothing is queued.
                callback.error(e.getMessage());
                return;
            }
        }
        execute(new InsertLocationWithCallbackTask(this, location, uuid, callback));
    }

    public void getLocations(TSCallback callback) {
        execute(new GetLocationsTask(this, callback));
    }

    public void getCount(TSCallback callback) {
        execute(new GetLocationCountTask(this, callback));
    }

    public void destroyLocations(TSCallback callback) {
        execute(new DestroyLocationsTask(this, callback));
    }

    public void sync(final TSCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                syncManager.start(callback);
            }
        });
    }

    public void addGeofence(JSONObject params, TSCallback callback) {
        execute(new AddGeofenceTask(this, params, callback));
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        execute(new RemoveGeofenceTask(this, identifier, callback));
    }

    public void removeGeofences(TSCallback callback) {
        execute(new RemoveGeofenceTask(this, callback));
    }

    public void startSchedule() {
        // The flag is saved and the service is started on the caller's thread, not queued behind
        // executor tasks.
        Settings.setSchedulerEnabled(true);
        context.startService(new Intent(context, ScheduleService.class));
    }

    public void stopSchedule() {
        Settings.setSchedulerEnabled(false);
        context.stopService(new Intent(context, ScheduleService.class));
    }

    /**
     * Called by the tracking service when it starts (with itself) and when it is destroyed (with null).
     */
    public void setServiceManager(BackgroundGeolocationService service) {
        serviceManager = service;
        if (service != null) {
            // Runs on the calling thread, which is the service's onStartCommand, not on the
            // executor.
            new PlayServicesWaitTask(this).run();
        }
    }

    public void onLocationChange(JSONObject location) {
        execute(new InsertLocationTask(this, location));
    }

    void sync() {
        // Has no callback; it is skipped when the URL is unset or not a string, or when canSync is
        // false.
        if (Settings.getUrl() != null && syncManager.canSync()) {
            syncManager.start();
        }
    }

    void reconfigure() {
        // Does nothing when no service is registered.
        if (serviceManager != null) {
            serviceManager.onServiceRunning();
        }
    }
}
