/*
 * Runs location tracking as a started Android service. onStartCommand fetches the LocationManager,
 * takes the facade singleton and registers itself with it. GPS updates are then requested from
 * onPlayServicesReady or onServiceRunning. Each fix arrives on the main looper, becomes a JSON
 * record with a fresh uuid, and goes to the facade, which queues its storage on its executor. The
 * static running flag spans onStartCommand to onDestroy, and onDestroy removes the update request
 * and the registration.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracking service: requests location updates and hands each location to the facade.
 */
public class BackgroundGeolocationService extends Service implements LocationListener {
    /**
     * Static so that isRunning answers without an instance; true from onStartCommand until
     * onDestroy.
     */
    private static boolean running = false;

    private BackgroundGeolocation backgroundGeolocation;
    private LocationManager locationManager;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Assigned before setServiceManager, which runs the facade's wait task at once on this
        // thread, so anything reached from that task already sees locationManager set.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The intent matters only if this call creates the facade; once it exists, getInstance
        // ignores it.
        backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        backgroundGeolocation.setServiceManager(this);
        // START_STICKY makes the system recreate the service after it is killed, and then the
        // intent may be null.
        return START_STICKY;
    }

    public void onPlayServicesReady() {
        // With GPS disabled, no updates are requested: the failure is posted and the service stops
        // itself.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            EventBus.getDefault().post(new SettingsFailureEvent("GPS provider disabled"));
            stopSelf();
            return;
        }
        requestLocationUpdates();
        EventBus.getDefault().post(new StartedEvent());
    }

    public void onServiceRunning() {
        requestLocationUpdates();
    }

    private void requestLocationUpdates() {
        // A minimum time and distance of 0 ask for every fix, with callbacks on the main thread; a
        // repeated call with the same listener replaces the earlier request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", location.getTime());
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        backgroundGeolocation.onLocationChange(json);
    }

    @Override
    public void onDestroy() {
        // Null when the service is destroyed without onStartCommand ever having run.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        running = false;
        if (backgroundGeolocation != null) {
            backgroundGeolocation.setServiceManager(null);
        }
        super.onDestroy();
    }
}
