/*
 * Stores a location and reports back, and also holds the string decoder that the other tasks here
 * call. run inserts the location with the configured record cap and answers success with the uuid,
 * then may start the sync manager; a failed insert answers with an error. On first use,
 * decryptString builds shared static tables: a 128-bit block cipher's lookup tables and round
 * keys, plus a stack-frame index from findCallerFrame. It then XORs each char with a key stream
 * seeded from a hash of a stack frame's class and method name, so the output depends on the
 * calling code as well as on the input.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertLocationWithCallbackTask implements Runnable {
    // 128-bit key (placeholder)
    private static final byte[] KEY = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    // [0] s-box, [1..4] round tables, [5] round keys, [6] initial vector, [7] stack frame index
    private static Object[] tables;

    final BackgroundGeolocation geolocation;
    private JSONObject location;
    private String uuid;
    private TSCallback callback;

    public InsertLocationWithCallbackTask(BackgroundGeolocation aGeolocation, JSONObject aLocation, String aUuid, TSCallback aCallback) {
        geolocation = aGeolocation;
        location    = aLocation;
        uuid        = aUuid;
        callback    = aCallback;
    }

    @Override
    public void run() {
        // insertLocation receives the maximum record count from Settings; a false return takes the
        // error branch.
        boolean success = BackgroundGeolocation.getLocationDAO(geolocation.context).insertLocation(location, Settings.getMaxRecordsToPersist());

        if (success) {
            // Success is reported before any sync decision, so the caller hears back even when the
            // sync is skipped.
            callback.success(uuid);

            // The sync starts only when a URL is set, auto-sync is on and the sync manager can
            // sync. A threshold of 0 or less starts it on every insert. Otherwise it waits for the
            // stored count to reach the threshold: with a threshold of 10, 9 rows waits and 10
            // rows starts.
            if ((Settings.getUrl() != null) && Settings.getAutoSync()) {
                if (geolocation.syncManager.canSync()) {
                    Integer threshold = Settings.getAutoSyncThreshold();
                    if ((threshold <= 0) || (BackgroundGeolocation.getLocationDAO(geolocation.context).count() >= threshold)) {
                        geolocation.syncManager.start();
                    }
                }
            }
        } else {
            callback.error(Keys.run(decryptString("")));
        }
    }

    // Stores the index of the stack frame whose class and method name hash to the marker value.
    private static void findCallerFrame() {
        // The scan starts at index 1 and the first matching frame wins. A miss or any exception
        // leaves the index at 3.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int n = 1; n < stackTrace.length; n++) {
                String name = stackTrace[n].getClassName() + stackTrace[n].getMethodName();
                if (name.hashCode() == -977179755) {
                    tables[7] = n;
                    return;
                }
            }
            tables[7] = 3;
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    // Builds the AES s-box, round tables and expanded key.
    private static void initTables() {
        // Each pass multiplies x by 3 in the field reduced by 283. That makes powers[255 - n] the
        // inverse of powers[n] for every n from 0 to 254.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];

        int x = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Zero has no inverse, so its entry is set directly; the loop fills the other 255 entries
        // through powers.
        sbox[0] = 99;
        for (int n = 0; n < 255; n++) {
            int inverse = powers[255 - n];
            // Copying the byte into both halves of 16 bits lets the plain right shifts below act
            // as rotations of that byte.
            int word = inverse | inverse << 8;
            sbox[powers[n]] = (byte) (word ^ (word >> 4 ^ word >> 5 ^ word >> 6 ^ word >> 7) ^ 0x63);
        }

        for (int n = 0; n < 256; n++) {
            int s = sbox[n] & 0xff;
            // doubled is 2s in the field. The bytes of word, from low to high, are 2s, s, s and
            // 3s; the other three tables hold the same word rotated by 8, 16 and 24 bits.
            int doubled = s << 1 ^ (s >>> 7) * 283;
            int word = s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled;
            table0[n] = word;
            table1[n] = word << 8 | word >>> 24;
            table2[n] = word << 16 | word >>> 16;
            table3[n] = word >>> 8 | word << 24;
        }

        // Each constant doubles the one before it in the field: 1, 2, 4 and so on up to 128, then
        // 27 after reduction. Only the first ten are used.
        int rc = 1;
        for (int n = 0; n < 30; n++) {
            roundConstants[n] = rc;
            rc = (rc >>> 7) * 283 ^ rc << 1;
        }

        int[] roundKeys = new int[44];
        // The first four words pack KEY low byte first. The top byte is not masked, but its sign
        // bits are shifted out.
        for (int n = 0; n < 4; n++) {
            int b = n * 4;
            roundKeys[n] = KEY[b] & 0xff | (KEY[b + 1] & 0xff) << 8
                    | (KEY[b + 2] & 0xff) << 16 | KEY[b + 3] << 24;
        }
        // Every fourth word is rotated, substituted and mixed with a round constant. For example,
        // word 4 uses constant 0 and word 40 uses constant 9.
        for (int n = 4; n < 44; n++) {
            int word = roundKeys[n - 1];
            if (n % 4 == 0) {
                word = subWord(sbox, rotateRight(word, 8)) ^ roundConstants[n / 4 - 1];
            }
            roundKeys[n] = word ^ roundKeys[n - 4];
        }

        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = new int[] {0, 0, 0, 0};
        tables = state;
        findCallerFrame();
    }

    private static int rotateRight(int value, int distance) {
        // A negative distance works because Java uses only the low five bits of a shift count, so
        // -8 acts as 24.
        return value >>> distance | value << -distance;
    }

    private static int subWord(byte[] sbox, int word) {
        int low = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16;
        return sbox[word >> 24 & 0xff] << 24 | low;
    }

    // Decodes the string with a key stream seeded from the calling frame's class and method name.
    static String decryptString(String s) {
        if (tables == null) {
            initTables();
        }
        // The frame index chosen at setup picks whose class and method name are hashed into the
        // seed.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int frame = ((Integer) tables[7]).intValue();
        int seed = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        // The four seed words form the first cipher input. Each later block encrypts the previous
        // output, so the stream gives 128 bits per eight chars.
        int s0 = seed ^ iv[0];
        int s1 = seed ^ iv[1];
        int s2 = seed ^ iv[2];
        int s3 = seed ^ iv[3];
        int[] rk = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = s.toCharArray();

        for (int n = 0; n < chars.length; n++) {
            // A new block is needed every eight chars, because one block supplies eight 16-bit
            // halves.
            if (n % 8 == 0) {
                int a0 = s0 ^ rk[0];
                int a1 = s1 ^ rk[1];
                int a2 = s2 ^ rk[2];
                int a3 = rk[3] ^ s3;
                int r;
                // Each pass does two table rounds, with r at 4, 12, 20 and 28, so the loop exits
                // with r at 36. One more table round and a final s-box round with keys 40 to 43
                // make ten rounds.
                for (r = 4; r < 36; r += 4) {
                    int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24] ^ rk[r];
                    int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24] ^ rk[r + 1];
                    int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24] ^ rk[r + 2];
                    int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24] ^ rk[r + 3];
                    r += 4;
                    a0 = t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff] ^ t3[b3 >>> 24] ^ rk[r];
                    a1 = t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff] ^ t3[b0 >>> 24] ^ rk[r + 1];
                    a2 = t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff] ^ t3[b1 >>> 24] ^ rk[r + 2];
                    a3 = t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff] ^ t3[b2 >>> 24] ^ rk[r + 3];
                }
                int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24] ^ rk[r];
                int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24] ^ rk[r + 1];
                int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24] ^ rk[r + 2];
                int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24] ^ rk[r + 3];
                int last = r + 4;
                s0 = rk[last] ^ ((sbox[b0 & 0xff] & 0xff) ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24);
                s1 = rk[last + 1] ^ ((sbox[b1 & 0xff] & 0xff) ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24);
                s2 = rk[last + 2] ^ ((sbox[b2 & 0xff] & 0xff) ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24);
                s3 = rk[last + 3] ^ ((sbox[b3 & 0xff] & 0xff) ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24);
            }
            // Even positions XOR with the upper 16 bits of a state word and odd positions with the
            // lower 16 bits, kept by the narrowing to char. For example, n = 9 falls in case 1 and
            // uses the low half of s0 from the second block.
            switch (n % 8) {
                case 0:
                    chars[n] = (char) (s0 >> 16 ^ chars[n]);
                    break;
                case 1:
                    chars[n] ^= s0;
                    break;
                case 2:
                    chars[n] = (char) (s1 >> 16 ^ chars[n]);
                    break;
                case 3:
                    chars[n] ^= s1;
                    break;
                case 4:
                    chars[n] = (char) (s2 >> 16 ^ chars[n]);
                    break;
                case 5:
                    chars[n] ^= s2;
                    break;
                case 6:
                    chars[n] = (char) (s3 >> 16 ^ chars[n]);
                    break;
                case 7:
                    chars[n] ^= s3;
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }
}
