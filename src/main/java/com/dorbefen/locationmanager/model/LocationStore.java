/*
 * Declares the storage operations used for locations: reading, counting and inserting location
 * JSON, claiming records for upload one at a time or in batches, marking them pending again,
 * checking and uploading single records, and deleting them by record, list, id or all.
 */
package com.dorbefen.locationmanager.model;

import org.json.JSONObject;

import java.util.List;

public interface LocationStore {
    List getAll();

    List claimLocations(Integer batchSize);

    void deleteById(int recordId);

    boolean markPending(UploadRecord record);

    boolean markPendingBatch(List records);

    boolean insertLocation(JSONObject location, int locationId);

    UploadRecord claimFirst();

    void deleteLocations(List records);

    boolean deleteLocation(UploadRecord record);

    boolean markAllPending();

    boolean deleteAll();

    int count();

    void close();

    Boolean canUpload(UploadRecord record);

    Boolean upload(UploadRecord record);
}
