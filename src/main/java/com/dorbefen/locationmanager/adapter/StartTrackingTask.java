/*
 * Applies a JSON config to Settings. If the Play Services client is already connected it starts
 * tracking at once; otherwise it registers on the default EventBus and starts when the connection
 * event arrives. startTracking unregisters first, so each registration leads to one start attempt.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class StartTrackingTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private JSONObject params;
    private TSCallback callback;

    public StartTrackingTask(BackgroundGeolocation aGeolocation, JSONObject aConfig, TSCallback aCallback) {
        geolocation = aGeolocation;
        params = aConfig;
        callback = aCallback;
    }

    private void startTracking() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        Boolean shouldStart = false;
        // When the key is present, tracking needs both the enabled and the scheduler flags.
        // Without it, the scheduler flag is forced off and only the enabled flag counts. When
        // tracking does not start, the callback gets the current state.
        if (Settings.values.containsKey(Keys.run(InsertLocationWithCallbackTask.decryptString("")))) {
            shouldStart = (Settings.getEnabled() && Settings.getSchedulerEnabled());
        } else {
            Settings.setSchedulerEnabled(false);
            shouldStart = Settings.getEnabled();
        }
        if (shouldStart) {
            geolocation.start(callback);
        } else {
            callback.success(Settings.getState());
        }
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        startTracking();
    }

    @Override
    public void run() {
        Settings.configure(params);

        if (geolocation.googleApiClient.isConnected()) {
            startTracking();
        } else {
            EventBus.getDefault().register(this);
        }
    }
}
