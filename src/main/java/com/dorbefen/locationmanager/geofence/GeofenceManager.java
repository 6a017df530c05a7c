/*
 * Keeps an in-memory map of geofence models keyed by identifier, mirrors it into Settings as a
 * JSON array, and hands the whole set to Play Services geofencing on the save-and-register paths.
 * One shared instance comes from getInstance, whose constructor reloads the saved array but
 * registers nothing; registerGeofences must run once the GoogleApiClient is connected. Changes go
 * through addGeofence into the map, then saveGeofences persists it and registerGeofences replaces
 * the live registration with one request covering every stored geofence. Transition events reach
 * GeofenceService through a PendingIntent held between register and unregister calls.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage registering geofences with Google Play Services.
 * Persists Geofences to Settings.
 */
public class GeofenceManager {
    /**
     * Tag for the Android Log warnings in loadGeofences; every other message goes through TSLog.
     */
    private static String logTag = GeofenceModel.getString(GeofenceModel.getStringAlt(""));
    /**
     * Reset to null by release, so the next getInstance builds a fresh manager that reloads from
     * Settings.
     */
    private static GeofenceManager instance = null;

    /**
     * Messages appended to missingFields by addGeofences: A to D for each of the four required
     * keys that is absent, E when no transition flag is true.
     */
    private static String missingFieldErrorA = GeofenceModel.getString(GeofenceModel.getStringAlt(""));
    private static String missingFieldErrorB = GeofenceModel.getString(GeofenceModel.getStringAlt(""));
    private static String missingFieldErrorC = GeofenceModel.getString(GeofenceModel.getStringAlt(""));
    private static String missingFieldErrorD  = GeofenceModel.getString(GeofenceModel.getStringAlt(""));
    private static String missingFieldErrorE   = GeofenceModel.getString(GeofenceModel.getStringAlt(""));

    /**
     * Application context from getInstance, used to build the service Intent and PendingIntent.
     */
    private Context context;

    /**
     * Set to null by release, after which registerGeofences and unregisterGeofences do nothing.
     */
    private GoogleApiClient apiClient;
    private String label;

    // Stores Geofences synced with Settings
    private Map geofences = new HashMap();

    // messages for required parameters missing in the last addGeofences call
    private ArrayList missingFields = new ArrayList();

    // PendingIntent to send back to GeofenceService
    PendingIntent geofencePendingIntent;

    /**
     * Fills the map from Settings at once, but nothing is monitored until registerGeofences runs
     * on a connected client.
     */
    public GeofenceManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        apiClient = googleApiClient;
        loadGeofences();
    }

    /**
     * Arguments matter only on the first call, or the first after release; later calls return the
     * existing manager even when given a different client.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient googleApiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), googleApiClient);
        }
        return instance;
    }

    /**
     * Persist current geofences to Settings.
     */
    private void saveGeofences() {
        // Serialises every model in the map, in HashMap iteration order, into a fresh array for
        // Settings; an empty map yields an empty array.
        JSONArray a = new JSONArray();
        Iterator it = geofences.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            GeofenceModel geofence = (GeofenceModel) pair.getValue();
            a.put(geofence.toJson());
        }
        Settings.setGeofences(a);
        TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")));
    }

    /**
     * Load stored Geofences from Settings
     */
    private void loadGeofences() {
        try {
            JSONArray geofenceData = Settings.getGeofences();
            TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")) +
                    geofenceData.length() + GeofenceModel.getString(GeofenceModel.getStringAlt("")));
            // A JSONException from any entry, such as a missing or mistyped required key read
            // below, escapes to the outer catch and ends the loop, so earlier entries stay loaded
            // and later ones are skipped.
            for (int i = 0; i < geofenceData.length(); i++) {
                JSONObject data = geofenceData.getJSONObject(i);
                // Absent transition flags read as false and an absent delay as 0; unlike
                // addGeofences, an entry with no transition is defaulted rather than rejected.
                boolean notifyOnEntry = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) ?
                        data.getBoolean(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) : false;
                boolean notifyOnExit = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) ?
                        data.getBoolean(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) : false;
                boolean notifyOnDwell = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) ?
                        data.getBoolean(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) : false;
                int loiteringDelay = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) ?
                        data.getInt(GeofenceModel.getString(GeofenceModel.getStringAlt(""))) : 0;
                // default to notifying on entry when no transition is set
                if (!(notifyOnEntry || notifyOnExit || notifyOnDwell)) {
                    notifyOnEntry = true;
                }

                // Only an IllegalArgumentException from building one model is caught here, so that
                // entry is logged and skipped while the loop continues.
                try {
                    GeofenceModel geofence = addGeofence(
                        data.getString(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        (float) data.getDouble(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        data.getDouble(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        data.getDouble(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loiteringDelay
                    );

                    // addGeofence has already stored the model under its identifier; this also
                    // stores it under requestId.
                    geofences.put(geofence.requestId, geofence);
                } catch (IllegalArgumentException e) {
                    Log.w(logTag, GeofenceModel.getString(GeofenceModel.getStringAlt("")));
                    e.printStackTrace();
                }
            }

        } catch (JSONException e){
            Log.w(logTag, GeofenceModel.getString(GeofenceModel.getStringAlt("")));
            e.printStackTrace();
        }
    }

    // only store geofence in object model, requires further action to register and store in settings
    public GeofenceModel addGeofence(String identifier,
                                     float radius,
                                     double latitude,
                                     double longitude,
                                     boolean notifyOnEntry,
                                     boolean notifyOnExit,
                                     boolean notifyOnDwell,
                                     int loiteringDelay) {

        GeofenceModel geofence = new GeofenceModel(
                this,
                identifier,
                radius,
                latitude,
                longitude,
                notifyOnEntry,
                notifyOnExit,
                notifyOnDwell,
                loiteringDelay
        );

        // Keyed by identifier, so a geofence with the same identifier replaces the existing one
        // instead of adding a second.
        this.geofences.put(identifier, geofence);
        TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")) + identifier);
        return geofence;
    }

    /*
     * Cleanup connection to GoogleApiClient
     */
    public void release() {
        // Unregisters before dropping the client, because unregisterGeofences needs a connected
        // client; the map and Settings are left as they are.
        unregisterGeofences();
        apiClient = null;
        instance = null;
    }

    public boolean removeGeofence(String identifier) {
        boolean result = false;
        if (geofences.containsKey(identifier)) {
            TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")) + identifier);
            geofences.remove(identifier);
            // Persists before re-registering, so Settings matches the map even when the client is
            // disconnected and registration is skipped.
            saveGeofences();

            // Re-registering the remaining set drops the removed geofence from monitoring; if it
            // was the last, registerGeofences only unregisters.
            if (apiClient.isConnected()) {
                registerGeofences();
            }

            result = true;
        } else {
            // An unknown identifier changes nothing and the method returns false.
            TSLog.w(GeofenceModel.getString(GeofenceModel.getStringAlt("")) + identifier + GeofenceModel.getString(GeofenceModel.getStringAlt("")));
        }
        return result;
    }

    /**
     * Validate, store and register geofences from a JSON array.
     * Returns false if a required field is missing or the data is invalid.
     *
     * @param array of geofence data
     */
    public boolean addGeofences(JSONArray array) {
        // Cleared first so getMissingFieldsMessage reports only this call; since the method
        // returns at the first failing element, only that element's problems are listed.
        missingFields.clear();
        // Shallow copy for rollback. Example: with two elements where the second lacks a required
        // key, the first is added, the second fails, the map reverts to this copy and nothing is
        // saved or registered.
        Map before = new HashMap(geofences);

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                try {
                    boolean notifyOnEntry = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            ? data.getBoolean(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            : false;

                    boolean notifyOnExit = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            ? data.getBoolean(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            : false;

                    boolean notifyOnDwell = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            ? data.getBoolean(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            : false;

                    int loiteringDelay = data.has(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            ? data.getInt(GeofenceModel.getString(GeofenceModel.getStringAlt("")))
                            : 0;

                    // Required params
                    if (!data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))))
                        missingFields.add(missingFieldErrorA);
                    if (!data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))))
                        missingFields.add(missingFieldErrorB);
                    if (!data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))))
                        missingFields.add(missingFieldErrorC);
                    if (!data.has(GeofenceModel.getString(GeofenceModel.getStringAlt(""))))
                        missingFields.add(missingFieldErrorD);

                    // must have at least one transition option set
                    if (!(notifyOnEntry || notifyOnExit || notifyOnDwell))
                        missingFields.add(missingFieldErrorE);

                    // return false without saving if there are required missing parameters
                    if(!missingFields.isEmpty()) {
                        geofences = before;
                        return false;
                    }

                    // Reached only when the required keys exist, but a present value of the wrong
                    // type still throws JSONException, which the outer catch rolls back with
                    // missingFields left empty, so the message is empty too.
                    addGeofence(
                        data.getString(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        (float) data.getDouble(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        data.getDouble(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        data.getDouble(GeofenceModel.getString(GeofenceModel.getStringAlt(""))),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loiteringDelay
                    );

                } catch (IllegalArgumentException e) {
                    TSLog.e(GeofenceModel.getString(GeofenceModel.getStringAlt("")));
                    e.printStackTrace();
                    geofences = before;
                    return false;
                }
            }
            // Saving and registering happen once, after every element passed; true is returned
            // even when registration is skipped because the client is disconnected, and an empty
            // array simply re-saves the current map.
            saveGeofences();
            registerGeofences();
            return true;
        } catch (JSONException e) {
            TSLog.e(GeofenceModel.getString(GeofenceModel.getStringAlt("")));
            e.printStackTrace();
        }
        geofences = before;
        return false;
    }

    // adds one geofence then saves and registers
    public GeofenceModel addGeofenceAndRegister(String identifier,
                                                float radius,
                                                double latitude,
                                                double longitude,
                                                boolean notifyOnEntry,
                                                boolean notifyOnExit,
                                                boolean notifyOnDwell,
                                                int loiteringDelay) {
        // No required-key or transition check is made here, unlike addGeofences.
        GeofenceModel geofence = addGeofence(identifier,
                radius,
                latitude,
                longitude,
                notifyOnEntry,
                notifyOnExit,
                notifyOnDwell,
                loiteringDelay);
        saveGeofences();
        registerGeofences();
        return geofence;
    }

    /**
     * Unregister and remove all geofences, then persist the empty list
     */
    public void clearGeofences() {
        // Unregisters while the PendingIntent is still held, then the new empty map is persisted
        // as an empty array.
        unregisterGeofences();
        geofences = new HashMap();
        saveGeofences();
        TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")));
    }

    public String getMissingFieldsMessage() {
        Iterator iterator = missingFields.iterator();
        String result = "";
        while(iterator.hasNext()){
            // Each message is followed by the same separator string, so a non-empty result ends
            // with it; an empty list gives an empty string.
            result += (String) iterator.next() + GeofenceModel.getString(GeofenceModel.getStringAlt(""));
        }
        return result;
    }

    /**
     * Unregister Geofence monitoring with Google Play Services
     */
    public void unregisterGeofences() {
        // Acts only after a registerGeofences call created the PendingIntent; clearing it makes
        // repeat calls no-ops, while a disconnected client keeps it so a later call can still
        // remove the registration.
        if (geofencePendingIntent != null &&
            apiClient != null &&
            apiClient.isConnected()) {

            TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")));
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            geofencePendingIntent = null;
        }
    }

    /**
     * Register all stored geofences with Google Play Services,
     * replacing any existing registration.
     */
    public void registerGeofences() {
        // While disconnected nothing is registered, so geofences loaded by the constructor need a
        // later call after the client connects.
        if (apiClient == null || !apiClient.isConnected()) return;

        // clear existing
        unregisterGeofences();

        // nothing to register if empty
        if (geofences.isEmpty()) return;

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, Play Services sends an entry event right away for any
        // geofence the device is already inside when the request is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // add geofences to be monitored and add to list
        Iterator it = geofences.values().iterator();
        while (it.hasNext()) {
            GeofenceModel geofence = (GeofenceModel) it.next();
            builder.addGeofence(geofence.getGeofence());
        }

        // register
        GeofencingRequest geofencingRequest = builder.build();
        Intent intent = new Intent(context, GeofenceService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for GeofenceService
        // on each call, updating its extras rather than making a second one.
        geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A missing location permission makes addGeofences throw SecurityException; it is only
        // logged, so the PendingIntent stays set and the count below is still logged.
        try {
            LocationServices.GeofencingApi.addGeofences(
                    apiClient,
                    geofencingRequest,
                    geofencePendingIntent
            );
        } catch (SecurityException e) {
            TSLog.e(GeofenceModel.getString(GeofenceModel.getStringAlt("")) + e.getMessage());
        }
        TSLog.i(GeofenceModel.getString(GeofenceModel.getStringAlt("")) + geofences.size() + GeofenceModel.getString(GeofenceModel.getStringAlt("")));
    }
}
