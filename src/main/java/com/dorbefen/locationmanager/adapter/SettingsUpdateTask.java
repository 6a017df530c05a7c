/*
 * Applies a JSON config to Settings and posts a ConfigChangeEvent. It reconfigures geolocation
 * when the config holds a particular key and may start a sync. It then returns the new state
 * through the callback and prints the settings.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class SettingsUpdateTask implements Runnable {
    private JSONObject config;
    private TSCallback callback;

    final BackgroundGeolocation geolocation;

    public SettingsUpdateTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Settings is updated first, so the checks below read the new values.
        Settings.update(config);

        EventBus.getDefault().post(new ConfigChangeEvent());

        if (config.has(c.run(l.run("")))) {
            geolocation.reconfigure();
        }

        // A sync starts only if a particular setting changed in this update, a URL is set,
        // autoSync is on and syncManager reports that it can sync.
        if (Settings.changed(c.run(l.run(""))) && Settings.getUrl() != null && Settings.getAutoSync() && geolocation.syncManager.canSync()) {
            geolocation.syncManager.start();
        }
        callback.success(Settings.getState());
        TSLog.box(c.run(l.run("")));
        Settings.print();
    }
}
