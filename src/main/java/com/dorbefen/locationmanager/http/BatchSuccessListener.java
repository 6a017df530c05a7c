/*
 * The Volley response callback for a batch upload. It ignores the response body and tells the sync
 * manager that the batch succeeded for these records.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BatchSuccessListener implements Response.Listener<JSONObject> {
    private final LocationSyncManager manager;
    private final List records;

    BatchSuccessListener(LocationSyncManager manager, List records) {
        this.manager = manager;
        this.records = records;
    }

    @Override
    public void onResponse(JSONObject response) {
        manager.handleBatchResult(true, records);
    }
}
