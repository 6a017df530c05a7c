/*
 * The Volley error callback for a batch upload. It first tells the sync manager that the batch
 * failed for these records, then hands it the VolleyError.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorListener implements Response.ErrorListener {
    private final LocationSyncManager manager;
    private final List records;

    BatchErrorListener(LocationSyncManager manager, List records) {
        this.manager = manager;
        this.records = records;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        manager.handleBatchResult(false, records);
        manager.handleError(error);
    }
}
