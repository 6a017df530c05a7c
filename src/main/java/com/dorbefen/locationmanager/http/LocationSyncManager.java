/*
 * Uploads stored locations to the configured server one request at a time, sending either one
 * record per request or batches of up to the configured maximum size. It then reports all uploaded
 * records to an optional callback. start sets the syncing flag and chooses the mode. The listeners
 * attached to each request get this manager and their records. handleSingleResult and
 * handleBatchResult delete successfully sent records, collect them in pendingRecords and claim the
 * next ones, so requests run as a chain until the DAO has nothing left and finish reports the
 * collected records. handleError clears the flag and passes the message to the callback.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.model.UploadRecord;
import com.dorbefen.locationmanager.storage.LocationDao;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSyncManager {
    private static final String TAG = d.a(f.onResponse(""));
    /**
     * Created lazily by getInstance and shared by all of its callers.
     */
    private static LocationSyncManager instance = null;
    private TSCallback callback;
    private Context context;
    // Records uploaded during the current sync, reported to the callback when done
    private List pendingRecords = new ArrayList();
    private RequestQueue requestQueue;
    /**
     * True from start until finish or handleError runs. While true, start refuses to begin another
     * chain.
     */
    private Boolean syncing = false;

    public LocationSyncManager(Context context) {
        this.context = context;
        // The HTTP stack is given this manager when the queue is created.
        this.requestQueue = Volley.newRequestQueue(this.context, new VolleyHttpStack(this));
    }

    private HeadersJsonRequest buildSingleRequest(UploadRecord record) {
        TSLog.i(d.a(f.onResponse("")) + record.value);
        HeadersJsonRequest req = null;
        try {
            JSONObject params = Settings.getParams();
            // The record's JSON is added to the params object returned by Settings, under a single
            // key.
            params.put(d.a(f.onResponse("")), record.json);
            req = new HeadersJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new SingleLocationSuccessListener(this, record), new SingleLocationErrorListener(this, record));
            // This replaces the URL tag set by the HeadersJsonRequest constructor, so the tag
            // identifies this manager rather than the URL.
            req.setTag(this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return req;
    }

    private HeadersJsonRequest buildBatchRequest(List records) {
        HeadersJsonRequest req;
        TSLog.boxRow(d.a(f.onResponse("")));
        JSONArray jsonRecords = new JSONArray();
        // All claimed records go into one array under a single params key. For example, 3 records
        // become one request whose array holds 3 objects.
        for (UploadRecord rec : (List<UploadRecord>) records) {
            jsonRecords.put(rec.json);
        }
        req = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(d.a(f.onResponse("")), jsonRecords);
            req = new HeadersJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new BatchSuccessListener(this, records), new BatchErrorListener(this, records));
            req.setTag(this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return req;
    }

    public static LocationSyncManager getInstance(Context ctx) {
        if (instance == null) {
            // Only the application context is kept, so the long-lived instance does not hold on to
            // the caller's Context.
            instance = new LocationSyncManager(ctx.getApplicationContext());
        }
        return instance;
    }

    void handleError(VolleyError error) {
        // The flag is cleared first so that a later start can begin a new chain after a failure.
        this.syncing = false;
        String responseMessage = error.getMessage();
        // The status stays 0 and the data stays null when Volley received no response, for example
        // after a timeout.
        int statusCode = 0;
        byte[] data = null;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }
        HttpResponse httpResponse = new HttpResponse(statusCode, data);
        // When Volley gives no message, the response body is used instead, cut to 500 characters.
        // For example, a 1200-character body becomes its first 500.
        if (responseMessage == null) {
            responseMessage = httpResponse.responseText;
            if (responseMessage.length() > 500) {
                responseMessage = responseMessage.substring(0, 500);
            }
        }
        EventBus.getDefault().post(httpResponse);
        if (this.callback != null) {
            this.callback.error(responseMessage);
            // The callback is cleared after one call, so each start(callback) is answered at most
            // once.
            this.callback = null;
        }
        Log.i(d.a(f.onResponse("")), d.a(f.onResponse("")));
        Log.i(d.a(f.onResponse("")), d.a(f.onResponse("")) + statusCode);
        Log.i(d.a(f.onResponse("")), d.a(f.onResponse("")) + responseMessage);
        Log.i(d.a(f.onResponse("")), d.a(f.onResponse("")) + error.toString());
        Log.i(d.a(f.onResponse("")), d.a(f.onResponse("")));
    }

    void handleSingleResult(Boolean success, UploadRecord record) {
        LocationDao dao = BackgroundGeolocation.getLocationDAO(this.context);
        if (success) {
            // On success, the record is kept for the final report, deleted from storage, and the
            // next record is claimed. On failure, the record goes to markPending and nothing new
            // is claimed, so the chain stops.
            this.pendingRecords.add(record);
            dao.deleteLocation(record);
            uploadNext();
            return;
        }
        dao.markPending(record);
    }

    void handleBatchResult(Boolean success, List records) {
        LocationDao dao = BackgroundGeolocation.getLocationDAO(this.context);
        if (success) {
            for (UploadRecord record : (List<UploadRecord>) records) {
                // The same flow as single uploads, applied to a whole batch. Each successful batch
                // triggers a claim for the next batch.
                this.pendingRecords.add(record);
            }
            dao.deleteLocations(records);
            uploadBatch();
            return;
        }
        dao.markPendingBatch(records);
    }

    private void uploadNext() {
        // A null result means no record is left to claim, which ends the chain.
        UploadRecord record = BackgroundGeolocation.getLocationDAO(this.context).claimFirst();
        if (record != null) {
            this.requestQueue.add(buildSingleRequest(record));
        } else {
            finish();
        }
    }

    private void uploadBatch() {
        // Up to the configured maximum number of records are claimed. An empty list ends the
        // chain.
        List records = BackgroundGeolocation.getLocationDAO(this.context).claimLocations(Settings.getMaxBatchSize());
        if (records.size() > 0) {
            this.requestQueue.add(buildBatchRequest(records));
        } else {
            finish();
        }
    }

    private void finish() {
        // Gathers every record uploaded in this run. For example, three successful batches of 50
        // give an array of 150 entries. The list is then cleared for the next run.
        JSONArray jsonRecords = new JSONArray();
        for (UploadRecord record : (List<UploadRecord>) this.pendingRecords) {
            jsonRecords.put(record.json);
        }
        this.syncing = false;
        this.pendingRecords.clear();
        if (this.callback != null) {
            this.callback.success(jsonRecords);
            this.callback = null;
        }
    }

    public void start() {
        // A second call made while a chain is running only logs.
        if (this.syncing) {
            TSLog.log(d.a(f.onResponse("")));
            return;
        }
        this.syncing = true;
        if (Settings.getBatchSync()) {
            uploadBatch();
        } else {
            uploadNext();
        }
    }

    public void start(TSCallback callback) {
        // The callback is stored before start checks the flag. If a sync is already running, this
        // callback replaces the earlier one and is called when the current run ends.
        this.callback = callback;
        start();
    }

    public boolean canSync() {
        return !isSyncing() && isNetworkAvailable();
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which is treated as
        // unavailable.
        NetworkInfo networkInfo = ((ConnectivityManager) this.context.getSystemService(d.a(f.onResponse("")))).getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return true;
    }
}
