/*
 * The Volley error callback for a single-location upload. It first reports the failure of this one
 * record to the sync manager, then passes it the error for general handling.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.model.UploadRecord;

class SingleLocationErrorListener implements Response.ErrorListener {
    private final LocationSyncManager manager;
    private final UploadRecord record;

    SingleLocationErrorListener(LocationSyncManager manager, UploadRecord record) {
        this.manager = manager;
        this.record = record;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        manager.handleSingleResult(false, record);
        manager.handleError(error);
    }
}
