/*
 * Keeps one circular geofence's settings in public fields and derives a transition bitmask from
 * three flags in the constructor. getGeofence builds a non-expiring Play Services Geofence from
 * those settings once and caches it for later calls. getPendingIntent hands out the owning
 * manager's shared PendingIntent, and toJson writes the eight settings into a JSONObject under
 * keys made by passing literals through getStringAlt and then getString. Each of those two static
 * methods lazily builds its own AES-style S-box, four lookup tables and 44 round-key words into a
 * static Object array and records a stack-frame index. It then XORs every character with a key
 * stream seeded from the hash of that frame's class and method name.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.BackgroundGeolocationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setting is a public mutable field, but getGeofence and the constructor read some of them
 * only once, so edits made after construction or after the first getGeofence call are not
 * reflected everywhere.
 */
public class GeofenceModel {
    /**
     * Built on the first getGeofence call and then returned as is, so later changes to the public
     * fields do not reach it.
     */
    private Geofence geofence;
    /**
     * Manager that created this model; the only thing read from it here is its
     * geofencePendingIntent field.
     */
    final GeofenceManager owner;
    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean transitionEnter;
    public boolean transitionExit;
    public boolean transitionDwell;
    public int loiteringDelay;
    public int index;
    /**
     * Bitmask computed once in the constructor from the three flags; flipping a flag afterwards
     * leaves this value unchanged.
     */
    public int transitionTypes;

    public GeofenceModel(GeofenceManager manager, String requestId, float radius, double latitude, double longitude, boolean transitionEnter, boolean transitionExit, boolean transitionDwell, int loiteringDelay) {
        owner = manager;
        this.requestId = requestId;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.transitionEnter = transitionEnter;
        this.transitionExit = transitionExit;
        this.transitionDwell = transitionDwell;
        this.loiteringDelay = loiteringDelay;
        // Starting from zero means the OR steps below add only the bits whose flags are true, and
        // with all three false the mask stays 0. Example: enter and exit true, dwell false gives
        // GEOFENCE_TRANSITION_ENTER | GEOFENCE_TRANSITION_EXIT, which is 1 | 2 = 3.
        transitionTypes = 0;

        if (this.transitionEnter) {
            transitionTypes = transitionTypes | Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.transitionExit) {
            transitionTypes = transitionTypes | Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.transitionDwell) {
            transitionTypes = transitionTypes | Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    /**
     * The service argument is not read; every model of the same manager returns that manager's one
     * shared PendingIntent object.
     */
    public PendingIntent getPendingIntent(BackgroundGeolocationService service) {
        return owner.geofencePendingIntent;
    }

    public Geofence getGeofence() {
        // Once a Geofence exists it is reused, so the builder runs only while the cached field is
        // still null.
        if (this.geofence != null) {
            return this.geofence;
        }

        // Request id, centre, radius, mask and loitering delay are copied from the field values as
        // they stand at this call, and the region is given no expiry time.
        this.geofence = new Geofence.Builder().
                setRequestId(requestId).
                setCircularRegion(
                        latitude,
                        longitude,
                        radius
                ).setExpirationDuration(Geofence.NEVER_EXPIRE).
                       setTransitionTypes(transitionTypes).
                       setLoiteringDelay(loiteringDelay).
                       build();

        return this.geofence;
    }

    public JSONObject toJson() {
        // Each key comes from running a literal through getStringAlt and then getString, and both
        // seed their key stream from a hash of a stack frame's class and method name, so moving
        // these calls into another method can change the keys produced.
        JSONObject json = new JSONObject();
        try {
            json.put(getString(getStringAlt("")), requestId);
            // The float radius is widened to double for put, and JSONObject.put rejects NaN or
            // infinite doubles with a JSONException.
            json.put(getString(getStringAlt("")), radius);
            json.put(getString(getStringAlt("")), latitude);
            json.put(getString(getStringAlt("")), longitude);
            json.put(getString(getStringAlt("")), transitionEnter);
            json.put(getString(getStringAlt("")), transitionExit);
            json.put(getString(getStringAlt("")), transitionDwell);
            json.put(getString(getStringAlt("")), loiteringDelay);

        } catch (JSONException e) {
            // A JSONException skips every put after the failing one and the partly filled object
            // is still returned; for example a NaN latitude stops the method after requestId and
            // radius.
            e.printStackTrace();
        }
        return json;
    }
    // The code below is used to decrypt strings.

    private static Object[] cipherTableAlt;
    /**
     * Filled lazily by initCipherTable and then shared by all getString calls; cipherTableAlt uses
     * the same layout for getStringAlt. Slots 0 to 7 hold the S-box, the four lookup tables, the
     * 44 round-key words, the four nonce words and the frame index found by locateCallerIndex.
     */
    private static Object[] cipherTable;

    /**
     * Rotates right by shift bits. Java masks int shift counts to five bits, so value << -8 acts
     * as value << 24. Example: 0x11223344 with shift 8 gives 0x44112233.
     */
    private static final int rotateWordRight(int value, int shift) {
        int mixed = shift + value >> 24;
        return value >>> shift | value << -shift;
    }

    /**
     * Substitutes each of the four bytes of word through sBox on its own and repacks them in their
     * original positions, as the key schedule needs after rotating a word.
     */
    private static final int subWord(byte[] sBox, int word) {
        int fallbackState = 0;
        int result = sBox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int low = word & 0xff;
            try {
                // Masking with 0xff keeps every index in 0 to 255, and masking each looked-up byte
                // stops a negative byte's sign extension from spilling into the higher bytes.
                int lower = sBox[low] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte needs no mask because shifting left by 24 pushes the sign-extended
                // bits out of the int.
                result = sBox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int low = word & 0x7f;
            try {
                return sBox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Decrypts an obfuscated string; the key stream depends on the calling stack frame.
    static final String getString(String str) {
        // Tables are built on the first call and reused afterwards, and str must be non-null
        // because toCharArray is called on it. Concurrent first calls can each build a table;
        // whichever assignment to cipherTable lands last is kept.
        if (cipherTable == null) {
            initCipherTable();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // cipherTable[7] picks which frame of this call's stack trace supplies the seed, and its
        // class name and method name are joined before hashing, so the same input gives a
        // different result when that frame differs.
        int hashCode = (stackTrace[((Integer) cipherTable[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTable[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTable[6];
        // The 128-bit starting block is the one frame hash XORed with each of the four nonce words
        // in turn.
        int block0 = hashCode ^ nonce[0];
        int block1 = hashCode ^ nonce[1];
        int block2 = hashCode ^ nonce[2];
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) cipherTable[5];
        int[] table0 = (int[]) cipherTable[1];
        int[] table1 = (int[]) cipherTable[2];
        int[] table2 = (int[]) cipherTable[3];
        int[] table3 = (int[]) cipherTable[4];
        byte[] sBox = (byte[]) cipherTable[0];
        // Works on a copy of the characters, and the key stream is only XORed in, so passing the
        // result through again with the same seed frame restores the input.
        char[] chars = str.toCharArray();
        // The labelled loop makes a single pass, and break passes is how reaching the end of the
        // input leaves both loops at once.
        passes: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int pos;
            Exception error;
            try {
                length = chars.length;
                pos = 0;
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (pos >= length) {
                        break passes;
                    }
                    // A new block is made at every eighth character because one 128-bit block
                    // supplies eight 16-bit masks; a 10-character input makes blocks at positions
                    // 0 and 8.
                    if (pos % 8 == 0) {
                        // Initial whitening with round-key words 0 to 3 before the table rounds.
                        int s0 = block0 ^ roundKeys[0];
                        int s1 = block1 ^ roundKeys[1];
                        int s2 = block2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ block3;
                        int round;
                        // Both the header and the body add 4, so the body runs with round at 4,
                        // 12, 20 and 28, and each run does two table rounds. That gives eight
                        // rounds using keys 4 to 35, and round is 36 on exit.
                        for (round = 4; round < 36; round += 4) {
                            // Each output word takes one byte from each state word, each from a
                            // different byte position, looks them up in the four rotated tables
                            // and XORs in one round-key word. The shifting choice of source word
                            // per byte position performs the row shift.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // Moves to the second round's four key words within the same pass of
                            // the loop.
                            round += 4;
                            s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // Ninth table round, using round-key words 36 to 39.
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The final round uses only the S-box and key words 40 to 43, the last
                        // four of the 44, because it has no column mixing.
                        int lastRound = round + 4;
                        // Bytes are masked with 0xff before shifting so a negative byte does not
                        // set higher bits; the top byte needs no mask because bits past 31 fall
                        // off.
                        int out0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24;
                        // Overwriting the block words means the next eight characters' masks come
                        // from running this block through the cipher again, so each block chains
                        // from the one before, starting at the seed block.
                        block0 = roundKeys[lastRound + 0] ^ out0;
                        int out1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24;
                        block1 = roundKeys[lastRound + 1] ^ out1;
                        int out2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24;
                        block2 = roundKeys[lastRound + 2] ^ out2;
                        int out3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24;
                        block3 = roundKeys[lastRound + 3] ^ out3;
                    }
                    // Setting step to 0 lets the inner loop apply this position's mask exactly
                    // once before advancing.
                    step = 0;
                } catch (Exception ex) {
                    error = ex;
                    break;
                }
                while (true) {
                    Exception caseError;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even offsets use the high 16 bits of a block word and odd offsets
                            // the low 16 bits; positions 2 and 3, for example, use the upper and
                            // lower halves of block1.
                            switch (pos % 8) {
                                case 0:
                                    // block0 >> 16 is an arithmetic shift, but the char cast keeps
                                    // only its low 16 bits, which are the upper half of block0.
                                    chars[pos] = (char) (block0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    // Compound assignment narrows the result back to char, so only
                                    // the low 16 bits of block0 reach the character.
                                    chars[pos] ^= block0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (block1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= block1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (block2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] ^= block2;
                                    break;
                                case 6:
                                    chars[pos] = (char) (block3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            caseError = ex;
                            continue;
                        }
                    }
                    try {
                        // Advances to the next character; the outer loop then either makes a new
                        // block at a multiple of 8 or stops at the input length.
                        step = pos + 1;
                        pos = step;
                        break;
                    } catch (Exception ex) {
                        caseError = ex;
                    }
                }
            }
        }
        // Builds the result from the changed copy, so the caller's string is left as it was.
        return new String(chars);
    }

    // Finds the stack depth of the frame whose class and method hash matches.
    private static final void locateCallerIndexAlt() {
        // Stores in cipherTableAlt[7] the index of the first frame, counting from 1, whose class
        // name plus method name hashes to the fixed value. If no frame matches, or if reading the
        // stack throws an Exception, it stores 3. It writes slot 7, so cipherTableAlt must already
        // be assigned when it runs.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                cipherTableAlt[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frame 0 is skipped; the search starts at index 1 of this method's own stack
                // trace.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    append: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // A failed append sets the slot to 4, but the scan then goes
                                    // on, and the 3 stored after the loop replaces it unless a
                                    // later frame matches.
                                    cipherTableAlt[7] = 4;
                                    break append;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // If something escapes the append, the frame still counts when the
                            // partly built name matches; otherwise it is rethrown, and an
                            // Exception then reaches the outer catch, which stores 3.
                            if (builder.toString().hashCode() != -1290565680) {
                                throw e;
                            }
                            cipherTableAlt[7] = frame;
                            return;
                        }
                        // A match stores this frame's index and returns, so the shallowest
                        // matching frame wins and deeper frames with the same hash are never
                        // checked.
                        if (appended.toString().hashCode() == -1290565680) {
                            cipherTableAlt[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1290565680) {
                        cipherTableAlt[7] = frame;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            // Reached when no frame matches; getStringAlt then seeds from frame 3 of its own stack
            // trace.
            cipherTableAlt[7] = 3;
            return;
        }
    }

    /**
     * Same right rotation as rotateWordRight, used by initCipherTableAlt's key schedule; shift 8
     * moves the low byte to the top.
     */
    private static final int rotateWordRightAlt(int value, int shift) {
        int mixed = shift + value >> 24;
        return value >>> shift | value << -shift;
    }

    // Builds the S-box, lookup tables and expanded key used by getString.
    private static final void initCipherTable() {
        // Everything is built in local arrays and published with a single assignment to
        // cipherTable at the end, after which locateCallerIndex fills slot 7.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // Each step sets value to value XOR 2*value in the 256-element field, which multiplies
            // it by 3. Doubling folds an overflow past bit 7 back in by XOR with 283, which also
            // clears bit 8. The sequence starts 1, 3, 5, 15, 17 and is back at 1 at index 255.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse and is not a power of 3, so its S-box entry is set here rather than
        // in the loop below.
        sBox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState == 0) {
                tableState = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        // powers[255 - n] is the field inverse of powers[n], since their product
                        // is 3 to the power 255, which is 1.
                        int inverse = powers[255 - n];
                        // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act
                        // as byte rotations once the cast keeps only the low 8 bits. Example: for
                        // n = 0 the inverse is 1 and x is 0x101. The shifted terms XOR to 0x1E,
                        // and 0x101 ^ 0x1E ^ 0x63 cast to byte leaves 0x7C in sBox[1].
                        int x = inverse | inverse << 8;
                        sBox[powers[n]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
                    }
                    for (int n = 0; n < 256; n++) {
                        // Each lookup word packs the S-box output times 2, 1, 1 and 3 into bytes 0
                        // to 3. doubled stays within 8 bits because the 283 term clears the bit
                        // shifted out.
                        int s = sBox[n] & 0xff;
                        int doubled = s << 1 ^ (s >>> 7) * 283;
                        int word = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
                        table0[n] = word;
                        // table1 to table3 are table0's word rotated left by 8, 16 and 24 bits,
                        // one table per byte position, so a round needs no separate rotation.
                        table1[n] = word << 8 | word >>> -8;
                        table2[n] = word << 16 | word >>> -16;
                        table3[n] = word >>> -24 | word << 24;
                    }
                    // Round constants double from 1 in the same field, giving 1, 2, 4 up to 0x80
                    // and then 0x1B. The key schedule reads only indexes 0 to 9.
                    int constant = 1;
                    for (int n = 0; n < 30; n++) {
                        roundConstants[n] = constant;
                        constant = (constant >>> 7) * 283 ^ constant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Sixteen key bytes, set here byte by byte and then loaded into the first four
            // round-key words below.
            byte[] key = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // 44 words in all: the four key words plus one group of four for each of the ten
                // rounds.
                int[] roundKeys = new int[44];
                int scheduleState = 0;
                schedule: while (scheduleState == 0) {
                    scheduleState += 3;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    load: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    // Because + binds tighter than &, this is ((wordIndex >> 2) *
                                    // 4 + wordIndex) & 3, which equals wordIndex for the values 0
                                    // to 3 that are reached.
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // Bytes are read little-endian, with key[byteIndex] as the
                                        // low byte of the word.
                                        roundKeys[slot] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                                | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                        byteIndex += 4;
                                        wordIndex++;
                                        // Breaking here returns to the load loop, which resets
                                        // loadState and loads the next word. After four words
                                        // byteIndex is 16, and control falls through to the
                                        // expansion.
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int k = 4;
                            // Each new word is the previous word XOR the word four places back. At
                            // multiples of 4 the previous word is first rotated, substituted and
                            // XORed with a round constant. Example: k = 4 transforms word 3 with
                            // roundConstants[0] and XORs in word 0, while k = 40 uses
                            // roundConstants[9].
                            while (k < 44) {
                                int prevSlot = (k - 1 >> 2) * 4 + (k - 1 & 3);
                                try {
                                    int temp = roundKeys[prevSlot];
                                    if (k % 4 == 0) {
                                        // Rotating a little-endian word right by 8 moves its byte
                                        // 0 to the top, which is the byte rotation this step needs
                                        // before substitution.
                                        temp = subWord(sBox, rotateWordRight(temp, 8)) ^ roundConstants[k / 4 - 1];
                                    }
                                    // Both slot expressions reduce to k and k - 4 themselves, so
                                    // words are stored in plain order.
                                    roundKeys[(k >> 2) * 4 + (k & 3)] = temp ^ roundKeys[(k - 4 >> 2) * 4 + (k - 4 & 3)];
                                    k++;
                                } catch (Exception e) {
                                    continue schedule;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // The four nonce words are XORed with the frame hash in getString to form the
                // starting block.
                int[] nonce = {0, 0, 0, 0};
                // Slot 7 stays null here, and getString unboxes it as an Integer, so
                // locateCallerIndex has to fill it before any getString call reads it.
                Object[] table = new Object[8];
                table[0] = sBox;
                table[1] = table0;
                table[2] = table1;
                table[3] = table2;
                table[4] = table3;
                table[5] = roundKeys;
                table[6] = nonce;
                // Publishing before locateCallerIndex is required because that method writes
                // cipherTable[7] and would fail while the field is still null.
                cipherTable = table;
                locateCallerIndex();
                return;
            }
        }
    }

    /**
     * Substitutes each byte of word through sBox and repacks them in place, by the same steps as
     * subWord, for initCipherTableAlt's key schedule.
     */
    private static final int subWordAlt(byte[] sBox, int word) {
        int fallbackState = 0;
        int result = sBox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int low = word & 0xff;
            try {
                int lower = sBox[low] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                result = sBox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int low = word & 0x7f;
            try {
                return sBox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Finds the stack depth of the frame whose class and method hash matches.
    private static final void locateCallerIndex() {
        // Scans this method's stack trace from frame 1 and stores the index of the first frame
        // whose class name plus method name hashes to its fixed value. That value differs from the
        // one locateCallerIndexAlt uses, so the two tables can record different frames. If nothing
        // matches, or reading the stack throws an Exception, it stores 3.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                cipherTable[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    append: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // Set on a failed append, but the scan continues, and this
                                    // value is replaced by 3 after the loop unless a later frame
                                    // matches.
                                    cipherTable[7] = 4;
                                    break append;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A partly built name that still matches counts as a hit; anything
                            // else is rethrown toward the outer catch, which stores 3 for an
                            // Exception.
                            if (builder.toString().hashCode() != 1687985878) {
                                throw e;
                            }
                            cipherTable[7] = frame;
                            return;
                        }
                        // The first match wins and ends the scan, so deeper frames are not
                        // examined.
                        if (appended.toString().hashCode() == 1687985878) {
                            cipherTable[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1687985878) {
                        cipherTable[7] = frame;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            // Fallback when no frame matches; getString then hashes frame 3 of its own stack
            // trace.
            cipherTable[7] = 3;
            return;
        }
    }

    // Builds the S-box, lookup tables and expanded key used by getStringAlt.
    private static final void initCipherTableAlt() {
        // Builds a second, independent set of tables by the same steps as initCipherTable,
        // publishes it in cipherTableAlt, and then calls locateCallerIndexAlt to fill slot 7.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // Multiplies by 3 in the 256-element field each step, as in initCipherTable, so powers
            // runs through every nonzero byte value.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero is not a power of 3, so its S-box entry has to be set directly.
        sBox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState == 0) {
                tableState = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        int inverse = powers[255 - n];
                        int x = inverse | inverse << 8;
                        sBox[powers[n]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
                    }
                    for (int n = 0; n < 256; n++) {
                        int s = sBox[n] & 0xff;
                        int doubled = s << 1 ^ (s >>> 7) * 283;
                        int word = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
                        table0[n] = word;
                        table1[n] = word << 8 | word >>> -8;
                        table2[n] = word << 16 | word >>> -16;
                        table3[n] = word >>> -24 | word << 24;
                    }
                    int constant = 1;
                    for (int n = 0; n < 30; n++) {
                        roundConstants[n] = constant;
                        constant = (constant >>> 7) * 283 ^ constant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Key bytes for this table, loaded little-endian as round-key words 0 to 3 below.
            byte[] key = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                int[] roundKeys = new int[44];
                int scheduleState = 0;
                schedule: while (scheduleState == 0) {
                    scheduleState += 3;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    load: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        roundKeys[slot] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                                | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                        byteIndex += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int k = 4;
                            while (k < 44) {
                                int prevSlot = (k - 1 >> 2) * 4 + (k - 1 & 3);
                                try {
                                    int temp = roundKeys[prevSlot];
                                    if (k % 4 == 0) {
                                        // Uses subWordAlt and rotateWordRightAlt, so this schedule
                                        // depends only on the Alt helpers.
                                        temp = subWordAlt(sBox, rotateWordRightAlt(temp, 8)) ^ roundConstants[k / 4 - 1];
                                    }
                                    roundKeys[(k >> 2) * 4 + (k & 3)] = temp ^ roundKeys[(k - 4 >> 2) * 4 + (k - 4 & 3)];
                                    k++;
                                } catch (Exception e) {
                                    continue schedule;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // XORed with the frame hash in getStringAlt to form its starting block.
                int[] nonce = {0, 0, 0, 0};
                Object[] table = new Object[8];
                table[0] = sBox;
                table[1] = table0;
                table[2] = table1;
                table[3] = table2;
                table[4] = table3;
                table[5] = roundKeys;
                table[6] = nonce;
                // Assigned before locateCallerIndexAlt runs because that method writes slot 7 of
                // this array.
                cipherTableAlt = table;
                locateCallerIndexAlt();
                return;
            }
        }
    }

    // Decrypts an obfuscated string; the key stream depends on the calling stack frame.
    static final String getStringAlt(String str) {
        // Builds cipherTableAlt on first use, then makes blocks and XORs characters in the same
        // way as getString but with that table. toJson passes its result straight into getString.
        // str must be non-null because toCharArray is called on it.
        if (cipherTableAlt == null) {
            initCipherTableAlt();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at index cipherTableAlt[7] of this call's stack trace supplies the class name
        // and method name whose joined hash seeds the blocks.
        int hashCode = (stackTrace[((Integer) cipherTableAlt[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTableAlt[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTableAlt[6];
        int block0 = hashCode ^ nonce[0];
        int block1 = hashCode ^ nonce[1];
        int block2 = hashCode ^ nonce[2];
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) cipherTableAlt[5];
        int[] table0 = (int[]) cipherTableAlt[1];
        int[] table1 = (int[]) cipherTableAlt[2];
        int[] table2 = (int[]) cipherTableAlt[3];
        int[] table3 = (int[]) cipherTableAlt[4];
        byte[] sBox = (byte[]) cipherTableAlt[0];
        char[] chars = str.toCharArray();
        passes: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int pos;
            Exception error;
            try {
                length = chars.length;
                pos = 0;
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (pos >= length) {
                        break passes;
                    }
                    // A new 128-bit block is made every eight characters; a 17-character input
                    // makes blocks at positions 0, 8 and 16.
                    if (pos % 8 == 0) {
                        int s0 = block0 ^ roundKeys[0];
                        int s1 = block1 ^ roundKeys[1];
                        int s2 = block2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ block3;
                        int round;
                        // The body runs four times, with round at 4, 12, 20 and 28, doing two
                        // table rounds each time, and round ends at 36.
                        for (round = 4; round < 36; round += 4) {
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The last round, with keys 40 to 43, uses the S-box alone, and its
                        // results replace the block words for the next eight characters.
                        int lastRound = round + 4;
                        int out0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24;
                        block0 = roundKeys[lastRound + 0] ^ out0;
                        int out1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24;
                        block1 = roundKeys[lastRound + 1] ^ out1;
                        int out2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24;
                        block2 = roundKeys[lastRound + 2] ^ out2;
                        int out3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24;
                        block3 = roundKeys[lastRound + 3] ^ out3;
                    }
                    step = 0;
                } catch (Exception ex) {
                    error = ex;
                    break;
                }
                while (true) {
                    Exception caseError;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even offsets take the high half of a block word and odd offsets the
                            // low half; offset 7, for example, takes the low 16 bits of block3.
                            switch (pos % 8) {
                                case 0:
                                    chars[pos] = (char) (block0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    chars[pos] ^= block0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (block1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= block1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (block2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] ^= block2;
                                    break;
                                case 6:
                                    chars[pos] = (char) (block3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            caseError = ex;
                            continue;
                        }
                    }
                    try {
                        step = pos + 1;
                        pos = step;
                        break;
                    } catch (Exception ex) {
                        caseError = ex;
                    }
                }
            }
        }
        // The caller's string is not changed; a new string is made from the changed copy.
        return new String(chars);
    }
}
