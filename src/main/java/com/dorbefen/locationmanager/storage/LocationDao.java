/*
 * Stores location JSON objects as rows in a SQLite database obtained from the DatabaseHelper
 * singleton, and returns them as UploadRecord objects that can be claimed, reset and deleted.
 * Every table name, column name, WHERE clause, SQL text and log message is built at run time: each
 * literal goes through StringDecoder.decode and then through this class's own decode, which builds
 * its AES tables on first use. Each database method gets the connection from getDatabase and
 * synchronizes on that object, and most writes run inside a transaction. Inserts write 0 into an
 * integer column, the mark methods write 0 back into it, and the claim methods write 1.
 */
package com.dorbefen.locationmanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.model.LocationStore;
import com.dorbefen.locationmanager.model.UploadRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDao implements LocationStore {
    /**
     * Built lazily by initTables. Slots 0 to 4 hold the S-box and four T-tables, slot 5 the 44
     * round-key words, slot 6 the four counter words, and slot 7 the stack index chosen by
     * resolveCallerIndex.
     */
    private static Object[] tables;
    /**
     * Decoded during class initialization. If no decode call has happened before, both classes
     * build their tables and choose their stack index from a stack that contains this static
     * initializer.
     */
    private static final String tag = decode(StringDecoder.decode(""));
    /**
     * Cached connection. getDatabase replaces it whenever it is null or closed, so any call made
     * after close reopens it.
     */
    private SQLiteDatabase database;
    /**
     * Used only by getDatabase to reach the DatabaseHelper singleton.
     */
    private Context context;

    public LocationDao(Context context) {
        this.context = context;
        // Opens the connection at construction so that an open failure is logged immediately;
        // every later method call tries again through getDatabase.
        getDatabase();
    }

    /**
     * Builds the row for insertLocation. One column gets the full JSON text, one gets a string
     * field read from the JSON, and one is set to 0. If that field is missing, the JSONException
     * is logged and only the JSON text is in the returned values, because the first put has
     * already run.
     */
    private ContentValues toContentValues(JSONObject jsonLocation) {
        ContentValues values = new ContentValues();
        try {
            values.put(
                    decode(StringDecoder.decode("")),
                    jsonLocation.toString()
            );
            values.put(
                    decode(StringDecoder.decode("")),
                    jsonLocation.getString(decode(StringDecoder.decode("")))
            );
            values.put(
                    decode(StringDecoder.decode("")),
                    0
            );
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }

    private UploadRecord toLocation(Cursor cursor) {
        // Maps the current cursor row to an UploadRecord bound to this store: one int column and
        // two string columns, each found by name, so the column order in the table does not matter
        // here.
        return new UploadRecord(
            this,
            cursor.getInt(cursor.getColumnIndex(decode(StringDecoder.decode("")))),
            cursor.getString(cursor.getColumnIndex(decode(StringDecoder.decode("")))),
            cursor.getString(cursor.getColumnIndex(decode(StringDecoder.decode(""))))
        );
    }

    private SQLiteDatabase getDatabase() {
        // If getWritableDatabase throws SQLiteCantOpenDatabaseException, the error is logged and
        // the old field value is returned unchanged; that value may be null or a closed
        // connection.
        if (database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.i(decode(StringDecoder.decode("")));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.e(decode(StringDecoder.decode("")));
                e.printStackTrace();
            }
        }
        return database;
    }

    @Override
    public List getAll() {
        List<UploadRecord> locations = new ArrayList();
        SQLiteDatabase db = getDatabase();
        // Every method locks this same connection object, so a read here cannot overlap a write
        // made through this DAO from another thread.
        synchronized(db) {
            Cursor cursor = null;
            try {
                // Selects every row with no filter or ordering, so the list order is whatever
                // SQLite returns.
                cursor = db.query(
                        false,  // <DISTINCT>
                        decode(StringDecoder.decode("")),
                        null,   // <columns>
                        null,   // <WHERE>
                        null,   // <WHERE args>
                        null,   // <GROUP BY>
                        null,   // <HAVING>
                        null,   // <ORDER BY>
                        null    // <LIMIT>
                );
                while (cursor.moveToNext()) {
                    locations.add(toLocation(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return locations;
        }
    }

    /**
     * Claims up to {@code batchSize} records and flags the claimed records in the database.
     *
     * @param batchSize  The number of records to claim; no limit when not positive.
     */
    @Override
    public List claimLocations(Integer batchSize) {
        Cursor cursor = null;
        List locations = new ArrayList();
        SQLiteDatabase db = getDatabase();
        // A batch size of 50 becomes the LIMIT text "50", while 0 or -1 give a null LIMIT and
        // therefore no limit.
        String limit = (batchSize > 0) ? batchSize.toString() : null;
        // The SELECT and the UPDATE that flags the rows run under one lock, so no other call on
        // this connection can read or change the rows between the two steps.
        synchronized (db) {
            try {
                cursor = db.query(
                        false,  // <DISTINCT>
                        decode(StringDecoder.decode("")),
                        null,   // <columns>
                        decode(StringDecoder.decode("")),
                        null,    // <WHERE args>
                        null,   // <GROUP BY>
                        null,   // <HAVING>
                        null,   // <ORDER BY>
                        limit    // <LIMIT>
                );
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    // The ids for the UPDATE come from column 0 of the all-column query, while
                    // toLocation reads each record by column name.
                    ids.add(cursor.getInt(0));
                    locations.add(toLocation(cursor));
                }
                ContentValues values = new ContentValues();
                values.put(decode(StringDecoder.decode("")), 1);
                // Writes 1 for every id just read, in one WHERE clause built by joining the ids
                // between a decoded prefix and suffix; for ids 4, 7 and 9 the clause holds all
                // three numbers.
                int rows = db.update(
                        decode(StringDecoder.decode("")),
                        values,
                        decode(StringDecoder.decode("")) + TextUtils.join(decode(StringDecoder.decode("")), ids) + decode(StringDecoder.decode("")),
                        null
                );
                // The updated row count is only logged. A count below the list size does not
                // remove any record from the returned list.
                TSLog.i(decode(StringDecoder.decode("")) + rows + decode(StringDecoder.decode("")));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return locations;
        }
    }

    @Override
    public void deleteById(int recordId) {
        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            // The WHERE clause is built by concatenating the int id. The transaction is committed
            // whether or not a row matched, and the delete count is ignored.
            db.beginTransaction();
            TSLog.i(decode(StringDecoder.decode("")) + recordId + decode(StringDecoder.decode("")));
            db.delete(
                    decode(StringDecoder.decode("")),
                    decode(StringDecoder.decode("")) + recordId + decode(StringDecoder.decode("")),
                    null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean markPending(UploadRecord record) {
        SQLiteDatabase db = getDatabase();

        synchronized(db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            values.put(decode(StringDecoder.decode("")), 0);

            // Writes 0 for the one record whose id is bound as the only WHERE argument.
            int rows = db.update(
                    decode(StringDecoder.decode("")),  // <table>
                    values,
                    decode(StringDecoder.decode("")),
                    new String[]{record.recordId.toString()}
            );

            // Commits even when no row matched; the caller learns of that only through the return
            // value.
            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.i(decode(StringDecoder.decode("")) + record.value);

            // True only when exactly one row changed; a record that was already deleted gives 0
            // rows and false.
            return rows == 1;
        }
    }

    @Override
    public boolean markPendingBatch(List records) {
        SQLiteDatabase db = getDatabase();
        List<Integer> ids = new ArrayList<Integer>();
        boolean success = false;

        // Keeps the ids in list order, including duplicates, while SQLite updates each matching
        // row once.
        for(UploadRecord record : (List<UploadRecord>) records) {
            ids.add(record.recordId);
        }

        ContentValues values = new ContentValues();

        values.put(decode(StringDecoder.decode("")), 0);

        synchronized(db) {
            db.beginTransaction();
            Integer rows = db.update(
                decode(StringDecoder.decode("")),  // <table>
                values,
                decode(StringDecoder.decode("")) + TextUtils.join(decode(StringDecoder.decode("")), ids) + decode(StringDecoder.decode("")),
                null
            );
            // Success needs the updated row count to equal the list size. Records [3, 3] update
            // one row against a size of 2 and return false, and so does a list containing an id no
            // longer in the table.
            success = (rows == records.size());
            if (success) {
                TSLog.i(decode(StringDecoder.decode("")) + rows + decode(StringDecoder.decode("")));
            } else {
                TSLog.e(decode(StringDecoder.decode("")) + rows + decode(StringDecoder.decode("")));
            }
            // The update is committed in both cases; a false result does not roll anything back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return success;
    }

    /**
     * Inserts the location; when {@code locationId} is not negative, the record with that id is removed afterwards.
     */
    @Override
    public boolean insertLocation(JSONObject location, int locationId) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = toContentValues(location);
        boolean success        = false;
        long    insertedId     = -1;
        synchronized(db) {
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted; that value is
            // checked only after the lock is released.
            insertedId = db.insert( decode(StringDecoder.decode("")), null, values);
            try {
                // This field is read only for the log line; if it is missing, the exception is
                // printed and the insert is unaffected.
                String uuid = location.getString(decode(StringDecoder.decode("")));
                TSLog.i(decode(StringDecoder.decode("")) + uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if (insertedId > -1) {
            // The old record is removed in a separate transaction after the insert has been
            // committed, so the two steps are not atomic. A locationId of 0 counts as a real id.
            if (locationId >= 0) {
                removeById(locationId);
            }
            success = true;
        } else {
            TSLog.e(decode(StringDecoder.decode("")) + insertedId);
        }
        return success;
    }

    @Nullable
    @Override
    public UploadRecord claimFirst() {
        Cursor cursor = null;
        UploadRecord record = null;
        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            try {
                // Asks for at most one row using a decoded WHERE, ORDER BY and LIMIT. If nothing
                // matches, moveToFirst returns false and null is returned without any update.
                cursor = db.query(
                        false,  // <DISTINCT>
                        decode(StringDecoder.decode("")),
                        null,   // <columns>
                        decode(StringDecoder.decode("")),   // <WHERE>
                        null,   // <WHERE args>
                        null,   // <GROUP BY>
                        null,   // <HAVING>
                        decode(StringDecoder.decode("")),    // <ORDER BY>
                        decode(StringDecoder.decode(""))     // <LIMIT>
                );
                if (cursor.moveToFirst()) {
                    record = toLocation(cursor);
                    // Flag the claimed record
                    ContentValues values = new ContentValues();
                    values.put(decode(StringDecoder.decode("")), 1);
                    // Targets the claimed row by appending its recordId to the decoded clause.
                    int rows = db.update(
                            decode(StringDecoder.decode("")),
                            values,
                            decode(StringDecoder.decode("")) + record.recordId,
                            null
                    );
                    TSLog.i(decode(StringDecoder.decode("")) + rows + decode(StringDecoder.decode("")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return record;
        }
    }

    public void removeById(int locationId) {
        // Also called by insertLocation. It builds its WHERE clause by putting the id between two
        // decoded parts and ignores how many rows were deleted.
        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            db.beginTransaction();

            TSLog.i(decode(StringDecoder.decode("")) + locationId);

            String query = decode(StringDecoder.decode("")) + locationId + decode(StringDecoder.decode(""));
            db.delete(
                    decode(StringDecoder.decode("")),  // table
                    query,                 // Where
                    null                        // whereArgs
            );

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void deleteLocations(List records) {
        SQLiteDatabase db = getDatabase();
        // Collects the record ids so one DELETE with a joined id list can remove them all.
        List<Integer> ids = new ArrayList<Integer>();
        for(UploadRecord record : (List<UploadRecord>) records) {
            ids.add(record.recordId);
        }
        synchronized(db) {
            db.beginTransaction();
            Integer rows = db.delete(
                decode(StringDecoder.decode("")),  // table
                decode(StringDecoder.decode("")) + TextUtils.join(decode(StringDecoder.decode("")), ids) + decode(StringDecoder.decode("")),
                null                        // whereArgs
            );
            // Only when every listed record was deleted does it mark the in-memory records as
            // uploaded, which makes canUpload return false for them. If fewer rows were deleted,
            // for example because of a duplicate id or a row already gone, no record is marked and
            // only a warning is logged, but the deletions that did happen are still committed.
            if (rows == records.size()) {
                TSLog.i(decode(StringDecoder.decode("")) + rows + decode(StringDecoder.decode("")));
                for(UploadRecord record : (List<UploadRecord>) records) {
                    record.uploaded = true;
                }
            } else {
                TSLog.w(decode(StringDecoder.decode("")) + rows + decode(StringDecoder.decode("")));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean deleteLocation(UploadRecord record) {
        SQLiteDatabase db = getDatabase();
        boolean success = false;
        synchronized(db) {
            db.beginTransaction();

            String where = decode(StringDecoder.decode(""));
            // The id is bound as a WHERE argument. The method returns true only when exactly one
            // row was deleted, and it commits either way.
            String[] args = {record.recordId.toString()};
            int rows = db.delete(decode(StringDecoder.decode("")),  // table
                    where,                 // WHERE
                    args                        // whereArgs
            );
            if (rows == 1) {
                TSLog.i(decode(StringDecoder.decode("")) + record.value);
            } else {
                TSLog.w(decode(StringDecoder.decode("")) + record.value);
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            success = (rows == 1);
        }
        return success;
    }

    @Override
    public Boolean canUpload(UploadRecord record) {
        // Decided only from the in-memory uploaded flag, which deleteLocations sets; the database
        // is not consulted.
        return !record.uploaded;
    }

    @Override
    public Boolean upload(UploadRecord record) {
        // Here, uploading means deleting the row through deleteLocation. The record's uploaded
        // flag is not changed, so canUpload still returns true afterwards.
        return deleteLocation(record);
    }

    @Override
    public boolean markAllPending() {
        SQLiteDatabase db = getDatabase();
        boolean success = false;
        synchronized(db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            values.put(decode(StringDecoder.decode("")), 0);

            // A null WHERE clause writes 0 into every row. The method returns true whatever the
            // row count, so an empty table also gives true.
            int rows = db.update(
                decode(StringDecoder.decode("")),
                values,
                null,
                null
            );

            db.setTransactionSuccessful();

            db.endTransaction();

            success = true;
        }
        return success;
    }

    @Override
    public boolean deleteAll() {
        SQLiteDatabase db = getDatabase();
        boolean success = false;
        synchronized(db) {
            db.beginTransaction();
            // Null WHERE arguments delete every row. The method reports true whenever delete
            // returns without throwing, even on an empty table.
            db.delete(decode(StringDecoder.decode("")), null, null);

            db.setTransactionSuccessful();
            db.endTransaction();

            success = true;
        }
        return success;
    }

    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        String sql = decode(StringDecoder.decode(""));
        synchronized(db) {
            try {
                // Runs the decoded SQL and returns column 0 of the first row. The finally block
                // closes the cursor even though the return happens inside the try.
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();

                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void close() {
        // Closes only an open connection. The field keeps the closed object, which getDatabase
        // detects through isOpen and replaces on the next call.
        if (database != null && database.isOpen()) {
            TSLog.boxRow(decode(StringDecoder.decode("")));
            database.close();
        }
    }

    private static final int subWord(byte[] sbox, int x) {
        // The key schedule's main path passes each of the four bytes of x through the S-box and
        // packs the results back into the same byte positions.
        int fallback = sbox[14] << 16;
        try {
            return sbox[x & 0xFF] & 0xFF
                       | (sbox[(x >> 8) & 0xFF] & 0xFF) << 8
                       | (sbox[(x >> 16) & 0xFF] & 0xFF) << 16
                       | sbox[(x >> 24) & 0xFF] << 24;
        } catch(Exception ex) {}
        try {
            return sbox[x & 0x7f] >> 8;
        } catch(Exception ex) {}
        return fallback;
    }

    private static final int rotateRight(int x, int n) {
        int mixed = n + x >> 24;
        // Rotates x right by n bits. When n is 8 and the word's low byte holds the first key byte,
        // bytes 1 to 3 move down and byte 0 moves to the top, which is the schedule's RotWord
        // step.
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * Decodes {@code s} with an AES keystream whose counter is derived from the
     * class and method name found at the stack depth resolved on first use.
     */
    static final String decode(String s) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int callerIndex = (Integer) tables[7];
        // The seed is the hash of the class name plus method name of the frame at index tables[7].
        // Output for a given input therefore depends on the method at that stack depth, so moving
        // a decode call into another method, or wrapping it in an extra call, can change the
        // result.
        int h = (stack[callerIndex].getClassName() + stack[callerIndex].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        // The same 32-bit hash is XORed into each of the four counter words to form the first
        // 128-bit input block.
        int x0 = h ^ iv[0];
        int x1 = h ^ iv[1];
        int x2 = h ^ iv[2];
        int x3 = h ^ iv[3];
        int[] xn = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1];
        int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3];
        int[] Te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            // a new keystream block for every 8 chars
            if (i % 8 == 0) {
                try {
                    // Starts with the round-key XOR using words 0 to 3. The loop then does two
                    // T-table rounds per pass, because k also advances inside the body, and uses
                    // round keys 4 to 35.
                    int t0 = x0 ^ xn[0];
                    int t1 = x1 ^ xn[1];
                    int t2 = x2 ^ xn[2];
                    int t3 = xn[3] ^ x3;
                    int k;
                    for (k = 4; k < 36; k += 4) {
                        int u0 = Te0[t0 & 0xff] ^ Te1[(t1 >> 8) & 0xff] ^ Te2[(t2 >> 16) & 0xff] ^ Te3[t3 >>> 24] ^ xn[k];
                        int u1 = Te0[t1 & 0xff] ^ Te1[(t2 >> 8) & 0xff] ^ Te2[(t3 >> 16) & 0xff] ^ Te3[t0 >>> 24] ^ xn[k + 1];
                        int u2 = Te0[t2 & 0xff] ^ Te1[(t3 >> 8) & 0xff] ^ Te2[(t0 >> 16) & 0xff] ^ Te3[t1 >>> 24] ^ xn[k + 2];
                        int u3 = Te0[t3 & 0xff] ^ Te1[(t0 >> 8) & 0xff] ^ Te2[(t1 >> 16) & 0xff] ^ Te3[t2 >>> 24] ^ xn[k + 3];
                        k += 4;
                        t0 = Te0[u0 & 0xff] ^ Te1[(u1 >> 8) & 0xff] ^ Te2[(u2 >> 16) & 0xff] ^ Te3[u3 >>> 24] ^ xn[k];
                        t1 = Te0[u1 & 0xff] ^ Te1[(u2 >> 8) & 0xff] ^ Te2[(u3 >> 16) & 0xff] ^ Te3[u0 >>> 24] ^ xn[k + 1];
                        t2 = Te0[u2 & 0xff] ^ Te1[(u3 >> 8) & 0xff] ^ Te2[(u0 >> 16) & 0xff] ^ Te3[u1 >>> 24] ^ xn[k + 2];
                        t3 = Te0[u3 & 0xff] ^ Te1[(u0 >> 8) & 0xff] ^ Te2[(u1 >> 16) & 0xff] ^ Te3[u2 >>> 24] ^ xn[k + 3];
                    }
                    // This ninth full round uses keys 36 to 39; the S-box-only round below uses
                    // keys 40 to 43, giving ten rounds in all.
                    int u0 = Te0[t0 & 0xff] ^ Te1[(t1 >> 8) & 0xff] ^ Te2[(t2 >> 16) & 0xff] ^ Te3[t3 >>> 24] ^ xn[k];
                    int u1 = Te0[t1 & 0xff] ^ Te1[(t2 >> 8) & 0xff] ^ Te2[(t3 >> 16) & 0xff] ^ Te3[t0 >>> 24] ^ xn[k + 1];
                    int u2 = Te0[t2 & 0xff] ^ Te1[(t3 >> 8) & 0xff] ^ Te2[(t0 >> 16) & 0xff] ^ Te3[t1 >>> 24] ^ xn[k + 2];
                    int u3 = Te0[t3 & 0xff] ^ Te1[(t0 >> 8) & 0xff] ^ Te2[(t1 >> 16) & 0xff] ^ Te3[t2 >>> 24] ^ xn[k + 3];
                    k += 4;

                    // last round is special
                    x0 = xn[k] ^ (sbox[u0 & 0xff] & 0xff ^ (sbox[(u1 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u2 >> 16) & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24);
                    x1 = xn[k + 1] ^ (sbox[u1 & 0xff] & 0xff ^ (sbox[(u2 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u3 >> 16) & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24);
                    x2 = xn[k + 2] ^ (sbox[u2 & 0xff] & 0xff ^ (sbox[(u3 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u0 >> 16) & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24);
                    x3 = xn[k + 3] ^ (sbox[u3 & 0xff] & 0xff ^ (sbox[(u0 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u1 >> 16) & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24);
                } catch (Exception ex) {
                    // If a lookup throws, the loop stops and every character from this index on is
                    // returned unchanged.
                    break;
                }
            }

            // Each output word supplies two 16-bit keystream units, high half first. For a
            // 10-character input, characters 0 to 7 use the first block, and characters 8 and 9
            // use the high and low halves of x0 from the second block. Because the step is an XOR,
            // applying the same keystream twice restores the input.
            switch(i % 8) {
                case 0:
                chars[i] = (char) (chars[i] ^ (x0 >> 16));
                break;
                case 1:
                chars[i] = (char) (chars[i] ^ (x0));
                break;
                case 2:
                chars[i] = (char) (chars[i] ^ (x1 >> 16));
                break;
                case 3:
                chars[i] = (char) (chars[i] ^ x1);
                break;
                case 4:
                chars[i] = (char) (chars[i] ^ (x2 >> 16));
                break;
                case 5:
                chars[i] = (char) (chars[i] ^ (x2));
                break;
                case 6:
                chars[i] = (char) (chars[i] ^ (x3 >> 16));
                break;
                case 7:
                chars[i] = (char) (chars[i] ^ x3);
                break;
            }
        }

        return new String(chars);
    }

    private static final void initTables() {
        int[] xtime = new int[256];
        byte[] s = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] rcon = new int[30];

        // Sets xtime[i] to 3 raised to the power i in GF(2^8) modulo 0x11b, since x ^ 2x is
        // multiplication by 3. The table starts at xtime[0] = 1 and serves as an antilog table.
        for(int i = 0, x = 1; i < 256; i++) {
            xtime[i] = x;
            x = x ^ (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        // Zero has no multiplicative inverse, so its S-box entry is set directly to the affine
        // constant.
        s[0] = (byte) 0x63;
        try {
            // S-box
            for(int i = 0; i < 255; i++) {
                // The inverse of 3^i is 3^(255-i). Copying the byte into bits 8 to 15 lets the
                // right shifts act as the byte rotations of the AES affine transform, and the byte
                // cast keeps the low 8 bits.
                int x = xtime[255-i];

                x = x | (x << 8);
                s[xtime[i]] = (byte) (x ^ (x>>4) ^ (x>>5) ^ (x>>6) ^ (x>>7) ^ 0x63);
            }

            // T-tables: S-box output combined with the MixColumns coefficients
            for(int i = 0; i < 256; i++) {
                int _s, _s2;
                _s = s[i] & 0xff;
                // _s2 is s doubled modulo 0x11b. Te0 packs 2s, s, s and 3s from the low byte up,
                // and Te1 to Te3 are that word rotated left by 8, 16 and 24 bits, one per input
                // byte position.
                _s2 = (_s << 1) ^ ((_s >>> 7) * 0x11b);
                Te0[i] = (_s2 ^ (_s << 8) ^ (_s << 16) ^ ((_s ^ _s2) << 24)) & 0xffffffff;
                Te1[i] = (Te0[i] << 8) | (Te0[i] >>> (32 - 8));
                Te2[i] = (Te0[i] << 16) | (Te0[i] >>> (32 - 16));
                Te3[i] = (Te0[i] << 24) | (Te0[i] >>> (32 - 24));
            }

            // Each round constant doubles the previous one in GF(2^8), starting at 1; the key
            // schedule reads only indexes 0 to 9.
            int rc = 1;
            for(int i = 0; i < 30; i++) {
                rcon[i] = rc;
                rc = (rc << 1) ^ ((rc >>> 7) * 0x11b);
            }
        } catch(Exception ex) {}

        byte[] key = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // Expand the cipher key into the encryption key schedule.
        int[] roundKeys = new int[44];
        try {
            // Packs every four key bytes into one word with the first byte in the lowest position,
            // the byte order the T-tables expect.
            for(int word = 0, pos = 0; pos < 16; pos += 4, word++) {
                roundKeys[word] = (key[pos] & 0xff)
                                     | ((key[pos+1] & 0xff) << 8)
                                     | ((key[pos+2] & 0xff) << 16)
                                     | (key[pos+3] << 24);
            }
        } catch(Exception ex) {}
        try {
            // Expands to 44 words. Every fourth word gets RotWord, SubWord and a round constant
            // before it is XORed with the word four positions back.
            for(int word = 4; word < 44; word++) {
                int temp = roundKeys[word - 1];
                if(word % 4 == 0) {
                    temp = subWord(s, rotateRight(temp, 8)) ^ rcon[word / 4 - 1];
                }
                roundKeys[word] = temp ^ roundKeys[word - 4];
            }
        } catch(Exception ex) {}

        int[] iv = new int[]{0, 0, 0, 0};

        Object[] result = new Object[8];
        result[0] = s;
        result[1] = Te0;
        result[2] = Te1;
        result[3] = Te2;
        result[4] = Te3;
        result[5] = roundKeys;
        result[6] = iv;
        // The array is published before resolveCallerIndex runs, because that method writes its
        // result into slot 7.
        tables = result;

        resolveCallerIndex();
    }

    // Stores the index of the first stack frame whose class and method name hash to the expected value.
    private static final void resolveCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Starts at frame 1. If no frame's hash matches, index 3 is stored, and any exception
            // during the scan also stores 3.
            for(int i = 1; i < stack.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch(Exception ex) {
                    // A failure while reading one frame records 4 but lets the scan continue, so a
                    // later match or the final fallback overwrites it.
                    tables[7] = 4;
                } catch(Throwable t) {
                    // Throwables that are not exceptions are rethrown unless the name built so far
                    // already matches the target hash.
                    if(builder.toString().hashCode() != 1918489006) {
                        throw t;
                    }
                    tables[7] = i;
                    return;
                }
                if(builder.toString().hashCode() == 1918489006) {
                    tables[7] = i;
                    return;
                }
            }
            tables[7] = 3;
        } catch(Exception ex) {
            tables[7] = 3;
        }
    }
}
