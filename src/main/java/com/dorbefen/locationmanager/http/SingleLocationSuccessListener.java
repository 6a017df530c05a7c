/*
 * The Volley response callback for a single-location upload. It ignores the response body and
 * tells the sync manager that this one record succeeded.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.model.UploadRecord;

import org.json.JSONObject;

class SingleLocationSuccessListener implements Response.Listener<JSONObject> {
    private final LocationSyncManager manager;
    private final UploadRecord record;

    SingleLocationSuccessListener(LocationSyncManager manager, UploadRecord record) {
        this.manager = manager;
        this.record = record;
    }

    @Override
    public void onResponse(JSONObject response) {
        manager.handleSingleResult(true, record);
    }
}
