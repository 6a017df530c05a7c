/*
 * Keeps every setting in the static values map and mirrors the whole map into SharedPreferences as
 * one JSON string. init must run first: it binds the preferences and replaces values with the
 * stored JSON, and until then save writes nothing. configure merges and saves. update also records
 * which keys differ, for changed to answer. Typed getters read values with a fallback whenever the
 * stored type does not match, and setters write one key and save at once.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.TSLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept as one JSON object in SharedPreferences.
 */
public class Settings {
    private static final String PREFERENCES = "com.dorbefen.locationmanager";
    private static final String SETTINGS = "settings";

    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String PARAMS = "params";
    private static final String HEADERS = "headers";
    private static final String AUTO_SYNC = "autoSync";
    private static final String AUTO_SYNC_THRESHOLD = "autoSyncThreshold";
    private static final String BATCH_SYNC = "batchSync";
    private static final String MAX_BATCH_SIZE = "maxBatchSize";
    private static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    private static final String SCHEDULE = "schedule";
    private static final String GEOFENCES = "geofences";
    private static final String ENABLED = "enabled";
    private static final String SCHEDULER_ENABLED = "schedulerEnabled";
    private static final String IS_MOVING = "isMoving";

    // The current settings by key
    public static Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * The keys whose value differed in the last update call; cleared at the start of each update.
     */
    private static final Set<String> changes = new HashSet<String>();
    private static SharedPreferences preferences;

    public static synchronized void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Cleared first so that a second init reloads from storage rather than mixing with old
        // values.
        values.clear();
        try {
            // A missing stored string becomes "{}", leaving values empty; unparsable JSON is
            // logged and also leaves values empty.
            merge(new JSONObject(preferences.getString(SETTINGS, "{}")));
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
    }

    public static synchronized void configure(JSONObject config) {
        merge(config);
        save();
    }

    /**
     * Merges the config and remembers which keys it changed.
     */
    public static synchronized void update(JSONObject config) {
        changes.clear();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Compared as text. Example: stored true against new true gives "true" both times, so
            // the key is unchanged; a new maxBatchSize of 50 with none stored compares "50" with
            // "null", so it is marked as changed.
            if (!String.valueOf(config.opt(key)).equals(String.valueOf(values.get(key)))) {
                changes.add(key);
            }
        }
        // Runs after the comparison, because merging overwrites the old values that the comparison
        // reads.
        configure(config);
    }

    public static synchronized boolean changed(String key) {
        return changes.contains(key);
    }

    /**
     * Adds or overwrites keys and never removes a key absent from the config; a nested object such
     * as headers is replaced whole.
     */
    private static void merge(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, config.opt(key));
        }
    }

    private static void set(String key, Object value) {
        values.put(key, value);
        save();
    }

    /**
     * Serializes the whole map each time; apply writes asynchronously, and before init this does
     * nothing.
     */
    private static synchronized void save() {
        if (preferences != null) {
            preferences.edit().putString(SETTINGS, new JSONObject(values).toString()).apply();
        }
    }

    private static boolean getBoolean(String key, boolean fallback) {
        Object value = values.get(key);
        // Only a stored Boolean counts; the string "true" yields the fallback.
        return (value instanceof Boolean) ? (Boolean) value : fallback;
    }

    private static int getInt(String key, int fallback) {
        Object value = values.get(key);
        // Any Number is truncated by intValue, so 2.9 gives 2.
        return (value instanceof Number) ? ((Number) value).intValue() : fallback;
    }

    private static JSONObject getObject(String key) {
        Object value = values.get(key);
        try {
            // Re-parsing its text returns a separate copy; a stored value that is not a JSONObject
            // gives an empty object.
            return (value instanceof JSONObject) ? new JSONObject(value.toString()) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONArray getArray(String key) {
        Object value = values.get(key);
        // Unlike getObject, this returns the stored array itself, so changes to it alter values
        // without being saved.
        return (value instanceof JSONArray) ? (JSONArray) value : new JSONArray();
    }

    public static String getUrl() {
        Object url = values.get(URL);
        // A missing or non-string url gives null, which makes the facade's sync skip.
        return (url instanceof String) ? (String) url : null;
    }

    public static int getHttpMethod() {
        Object method = values.get(METHOD);
        // The match is exact and case-sensitive, so "get" or no method falls through to POST.
        if ("GET".equals(method)) {
            return Request.Method.GET;
        } else if ("PUT".equals(method)) {
            return Request.Method.PUT;
        }
        return Request.Method.POST;
    }

    // A new copy on each call: callers add to it
    public static JSONObject getParams() {
        return getObject(PARAMS);
    }

    public static JSONObject getHeaders() {
        return getObject(HEADERS);
    }

    public static boolean getAutoSync() {
        return getBoolean(AUTO_SYNC, true);
    }

    public static int getAutoSyncThreshold() {
        return getInt(AUTO_SYNC_THRESHOLD, 0);
    }

    public static boolean getBatchSync() {
        return getBoolean(BATCH_SYNC, false);
    }

    public static int getMaxBatchSize() {
        // -1 when the key is unset or not a number.
        return getInt(MAX_BATCH_SIZE, -1);
    }

    public static int getMaxRecordsToPersist() {
        return getInt(MAX_RECORDS_TO_PERSIST, -1);
    }

    public static JSONArray getSchedule() {
        return getArray(SCHEDULE);
    }

    public static JSONArray getGeofences() {
        return getArray(GEOFENCES);
    }

    public static void setGeofences(JSONArray geofences) {
        set(GEOFENCES, geofences);
    }

    public static boolean getEnabled() {
        return getBoolean(ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        set(ENABLED, enabled);
    }

    public static boolean getSchedulerEnabled() {
        return getBoolean(SCHEDULER_ENABLED, false);
    }

    public static void setSchedulerEnabled(boolean enabled) {
        set(SCHEDULER_ENABLED, enabled);
    }

    /**
     * No getter exists; the stored flag is read only through getState.
     */
    public static void setIsMoving(boolean isMoving) {
        set(IS_MOVING, isMoving);
    }

    /**
     * The settings as JSON, with the enabled, schedulerEnabled and isMoving flags.
     */
    public static JSONObject getState() {
        // A copy of values, in which the three flags are then overwritten with typed reads, so a
        // non-Boolean stored flag shows as false.
        JSONObject state = new JSONObject(values);
        try {
            state.put(ENABLED, getEnabled());
            state.put(SCHEDULER_ENABLED, getSchedulerEnabled());
            state.put(IS_MOVING, getBoolean(IS_MOVING, false));
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        return state;
    }

    public static void print() {
        TSLog.i(getState().toString());
    }
}
