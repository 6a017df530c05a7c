/*
 * Starts the location service and reports the result to a TSCallback. run registers on the default
 * EventBus, then calls startService at once if the Google API client is connected, and otherwise
 * waits for GooglePlayServicesConnectedEvent. The task ends in one of three ways. A StartedEvent,
 * or startService finding the service already running, ends with success and the Settings state; a
 * SettingsFailureEvent ends with a toast and an error. Each of these endings unregisters from the
 * bus and clears geolocation.pendingStart.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStartTask implements Runnable {
    private TSCallback callback;
    /**
     * Set only by cancel. onStarted and startService check it, but onSettingsFailure does not.
     */
    private Boolean cancelled = false;

    final BackgroundGeolocation geolocation;

    @Subscribe
    public void onStarted(StartedEvent event) {
        if (!cancelled) {
            TSLog.i(c.run(l.run("")));
            unregisterBus();
            callback.success(Settings.getState());
            geolocation.pendingStart = null;
        }
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        startService();
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        unregisterBus();
        Toast.makeText(geolocation.context, c.run(l.run("")) + event.reason, Toast.LENGTH_LONG).show();
        callback.error(c.run(l.run("")) + event.reason);
        geolocation.pendingStart = null;
    }

    public ServiceStartTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;

        this.callback = callback;
    }

    @Override
    public void run() {
        // Registering before the connection check keeps the task subscribed for StartedEvent,
        // which can only come after the service is launched.
        EventBus.getDefault().register(this);
        if (geolocation.googleApiClient != null && geolocation.googleApiClient.isConnected()) {
            startService();
        } else {
            TSLog.i(c.run(l.run("")));
        }
    }

    /**
     * After this, no further events reach the task, and the flag makes any later onStarted or
     * startService call do nothing.
     */
    public void cancel() {
        unregisterBus();
        cancelled = true;
    }

    private void unregisterBus() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    private void startService() {
        if (cancelled) {
            return;
        }
        Boolean enabled = Settings.getEnabled();
        Log.i(c.run(l.run("")), c.run(l.run("")) + enabled + c.run(l.run("")) + "");

        // Stored on geolocation so ServiceStopTask can stop the service with the same intent.
        geolocation.serviceIntent = new Intent(geolocation.context, BackgroundGeolocationService.class);
        geolocation.serviceIntent.putExtra(c.run(l.run("")), c.run(l.run("")));

        // A location string carried in geolocation.intent is parsed and delivered before the
        // service starts. Malformed JSON is only logged, and the start goes on.
        if (geolocation.useIntent && geolocation.intent.hasExtra(c.run(l.run("")))) {
            try {
                JSONObject location = new JSONObject(geolocation.intent.getStringExtra(c.run(l.run(""))));
                geolocation.onLocationChange(location);
            } catch (JSONException e) {
                TSLog.e(e.getMessage());
            }
        }

        // A service that is not running is launched, and the task stays registered for the outcome
        // events. A running service makes the task notify serviceManager and finish here.
        if (!BackgroundGeolocationService.isRunning()) {
            geolocation.context.startService(geolocation.serviceIntent);
        } else {
            unregisterBus();
            geolocation.serviceManager.onServiceRunning();
            callback.success(Settings.getState());
            geolocation.pendingStart = null;
        }
    }
}
