/*
 * Wraps an Android Location and, separately, recovers strings by XORing them with a keystream from
 * a table-driven AES-128 cipher run in output feedback mode. On first use, decryptString calls
 * initCipherTables, which fills the S-box, four round tables, the round-key schedule and a
 * starting vector. It then calls locateCallerFrame to store a stack-frame index. Each decryption
 * XORs the hash of that frame's class and method name into the starting vector, so the keystream
 * depends on the caller.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class LocationWrapper {

    private Location location;

    /**
     * Slots in order: byte S-box, four int round tables, 44 round-key words, four starting-vector
     * words, and the boxed stack-frame index; null until decryptString first runs.
     */
    static private Object[] cipherTables;

    /**
     * Bytes are packed low byte first, so rotating right by 8 moves each byte down one position,
     * as the key schedule needs.
     */
    private static final int rotateRight(int value, int number) {
        return (value >>> number) | (value << (32 + -number));
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord(byte[] sbox, int value) {
        int fallback = ((int) sbox[14]) << 16;
        try {
            // Each byte indexes the table and the results are repacked in the same order; the top
            // byte needs no mask because shifting left 24 drops its sign bits.
            return (((int) (sbox[(value & 0xFF)]) & 0xFF) | (((int) sbox[((value >> 8) & 0xFF)]) & 0xFF) << 8 | (((int) sbox[((value >> 16) & 0xFF)]) & 0xFF) << 16 | (((int) sbox[((value >> 24) & 0xFF)])) << 24);
        } catch (Exception e) {
            // fall through to the next attempt
        }

        try {
            return sbox[(value & 127)] >> 8;
        } catch (Exception e) {
            // fall through to the fallback value
        }

        return fallback;
    }

    public LocationWrapper(Location l) {
        location = l;

    }
    

    public Location getLocation() {
        return location;
    }

    /**
     * XOR is its own inverse, so the same call also produces the stored form; output length equals
     * input length, and an empty input gives an empty result.
     */
    static final String decryptString(String toDecrypt) {
        if(cipherTables == null) {
            initCipherTables();
        }

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        // The calling frame's class and method name are mixed into the counter.
        int hash = (ste[((int)cipherTables[7])].getClassName() + (ste[((int)cipherTables[7])].getMethodName())).hashCode();

        int[] iv = (int[])(int[]) cipherTables[6];
        // All four starting words take the same caller hash.
        int iv0 = hash ^ iv[0];
        int iv1 = hash ^ iv[1];
        int iv2 = hash ^ iv[2];
        int iv3 = hash ^ iv[3];

        int[] s = (int[]) (int[])cipherTables[5];
        int[] enc0 = (int[])(int[]) cipherTables[1];
        int[] enc1 = (int[])(int[]) cipherTables[2];
        int[] enc2 = (int[])(int[]) cipherTables[3];
        int[] enc3 = (int[])(int[]) cipherTables[4];
        byte[] sbox = (byte[])(byte[])cipherTables[0];

        char[] chars = toDecrypt.toCharArray();
        int b0, b1, b2, b3 = 0;

        for(int i=0;i < chars.length;i++) {
            // Every 8 chars the state is encrypted again to give a fresh keystream block.
            if (i % 8 == 0) {
                // Round key words 0 to 3 are mixed in first. Each pass of the loop then does two
                // rounds: j starts passes at 4, 12, 20 and 28 and ends at 36, so the loop covers
                // words 4 to 35, which is eight rounds.
                int s0 = iv0 ^ s[0], s1 = iv1 ^ s[1], s2 = iv2 ^ s[2], s3 = iv3 ^ s[3];
                int j = 4;
                for (int r = j + 32; j < r; j += 4) {
                    b0 = enc0[s0 & 255] ^ enc1[(s1 >> 8) & 255] ^ enc2[(s2 >> 16) & 255] ^ enc3[s3 >>> 24] ^ s[j];
                    b1 = enc0[s1 & 255] ^ enc1[(s2 >> 8) & 255] ^ enc2[(s3 >> 16) & 255] ^ enc3[s0 >>> 24] ^ s[j + 1];
                    b2 = enc0[s2 & 255] ^ enc1[(s3 >> 8) & 255] ^ enc2[(s0 >> 16) & 255] ^ enc3[s1 >>> 24] ^ s[j + 2];
                    b3 = enc0[s3 & 255] ^ enc1[(s0 >> 8) & 255] ^ enc2[(s1 >> 16) & 255] ^ enc3[s2 >>> 24] ^ s[j + 3];

                    j += 4;
                    s0 = enc0[b0 & 255] ^ enc1[(b1 >> 8) & 255] ^ enc2[(b2 >> 16) & 255] ^ enc3[b3 >>> 24] ^ s[j];
                    s1 = (enc0[b1 & 255] ^ enc1[(b2 >> 8) & 255]) ^ enc2[(b3 >> 16) & 255] ^ enc3[b0 >>> 24] ^ s[j + 1];
                    s2 = enc0[b2 & 255] ^ enc1[(b3 >> 8) & 255] ^ enc2[(b0 >> 16) & 255] ^ enc3[b1 >>> 24] ^ s[j + 2];
                    s3 = enc0[b3 & 255] ^ enc1[(b0 >> 8) & 255] ^ enc2[(b1 >> 16) & 255] ^ enc3[b2 >>> 24] ^ s[j + 3];
                }
                // The ninth round uses words 36 to 39.
                b0 = enc0[s0 & 255] ^ enc1[(s1 >> 8) & 255] ^ enc2[(s2 >> 16) & 255] ^ enc3[s3 >>> 24] ^ s[j];
                b1 = enc0[s1 & 255] ^ enc1[(s2 >> 8) & 255] ^ enc2[(s3 >> 16) & 255] ^ enc3[s0 >>> 24] ^ s[j + 1];
                b2 = enc0[s2 & 255] ^ enc1[(s3 >> 8) & 255] ^ enc2[(s0 >> 16) & 255] ^ enc3[s1 >>> 24] ^ s[j + 2];
                b3 = enc0[s3 & 255] ^ enc1[(s0 >> 8) & 255] ^ enc2[(s1 >> 16) & 255] ^ enc3[s2 >>> 24] ^ s[j + 3];
                j += 4;

                // The final round uses the S-box alone with words 40 to 43. The result replaces
                // the vector, so each block encrypts the previous one.
                iv0 = ((((((int) sbox[(b0 & 255)]) & 255 | ((((int) sbox[((b1 >> 8) & 255)]) & 255) << 8)) | ((((int) sbox[((b2 >> 16) & 255)]) & 255) << 16)) | (((int) sbox[b3 >>> 24]) << 24))) ^ s[j + 0];
                iv1 = ((((((int) sbox[(b1 & 255)]) & 255 | ((((int) sbox[((b2 >> 8) & 255)]) & 255) << 8)) | ((((int) sbox[((b3 >> 16) & 255)]) & 255) << 16)) | (((int) sbox[b0 >>> 24]) << 24))) ^ s[j + 1];
                iv2 = ((((((int) sbox[(b2 & 255)]) & 255 | ((((int) sbox[((b3 >> 8) & 255)]) & 255) << 8)) | ((((int) sbox[((b0 >> 16) & 255)]) & 255) << 16)) | (((int) sbox[b1 >>> 24]) << 24))) ^ s[j + 2];
                iv3 = ((((((int) sbox[(b3 & 255)]) & 255 | ((((int) sbox[((b0 >> 8) & 255)]) & 255) << 8)) | ((((int) sbox[((b1 >> 16) & 255)]) & 255) << 16)) | (((int) sbox[b2 >>> 24]) << 24))) ^ s[j + 3];
            }
            // Compound assignment keeps only the low 16 bits. Even positions take a word's high
            // half and odd positions its low half. For example, i = 10 gives case 2, the high half
            // of the second word of the block made at i = 8.
            switch (i % 8) {
                case 0:
                    chars[i] ^= iv0 >> 16;
                    break;
                case 1:
                    chars[i] ^= iv0;
                    break;
                case 2:
                    chars[i] ^= iv1 >> 16;
                    break;
                case 3:
                    chars[i] ^= iv1;
                    break;
                case 4:
                    chars[i] ^= iv2 >> 16;
                    break;
                case 5:
                    chars[i] ^= iv2;
                    break;
                case 6:
                    chars[i] ^= iv3 >> 16;
                    break;
                case 7:
                    chars[i] ^= iv3;
                    break;
            }
        }
        String result = new String(chars);

        return result;
    }

    // Finds the stack frame index whose class and method name match the expected hash.
    private static final void locateCallerFrame() {
        // Frames start at 1 to skip the getStackTrace entry; the first frame whose class plus
        // method name hashes to the constant wins, else slot 7 becomes 3.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, frames = stackTrace.length; i < frames; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch(Exception e) {
                    // The scan continues after this, so a later match or the final 3 overwrites
                    // the 4.
                    cipherTables[7] = 4;
                }
                if(frame.toString().hashCode() == 239184115) {
                    cipherTables[7] = i;
                    return;
                }
            }
            cipherTables[7] = 3;
        } catch(Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Must finish before decryptString reads any slot; every table is computed here rather than
     * stored.
     */
    private static final void initCipherTables() {
        int range = 256;
        int[] pow = new int[range];
        int[] Te0 = new int[range], Te1 = new int[range], Te2 = new int[range], Te3 = new int[range], rcon = new int[30];
        byte[] Te4 = new byte[range];
        // x ^= xtime(x) multiplies by 3 modulo 283 (0x11B), so pow[i] is 3 to the i-th power in
        // GF(2^8) and steps through all 255 nonzero bytes.
        for (int i = 0, x = 1; i < range; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 283);
        }

        int v;
        Te4[0] = 99;
        try {
            int i;
            for (i = 0; i < 255; i++) {
                // pow[255 - i] is the field inverse of pow[i]. Copying v into the next byte makes
                // the right shifts act as 8-bit rotations in the affine step, and the byte cast
                // drops the spare bits.
                v = pow[255 - i];
                v |= v << 8;
                Te4[pow[i]] = (byte) ((v ^ (v >> 4) ^ (v >> 5) ^ (v >> 6) ^ (v >> 7)) ^ 0x63);
            }

            for (i = 0; i < range; i++) {
                // dbl is 2 times the S-box value and I3 is 3 times. Te0 packs them low byte first
                // as 2s, s, s, 3s. Te1 to Te3 are its rotations, because Java reads a shift of -8
                // as 24.
                int I = Te4[i] & 255, dbl = I << 1 ^ ((I >>> 7) * 283), I3 = dbl ^ I;
                Te0[i] = ((I << 8 ^ I << 16 ^ I3 << 24 ^ dbl) & 0xFFFFFFFF);
                Te1[i] = Te0[i] << 8 | Te0[i] >>> -8;
                Te2[i] = Te0[i] << 16 | Te0[i] >>> -16;
                Te3[i] = Te0[i] << 24 | Te0[i] >>> -24;
            }

            // Round constants double in the field: 1, 2, 4 up to 128, then 128 doubled is 256 ^
            // 283 = 27.
            for (i = 0, v = 1; i < 30; i++) {
                rcon[i] = v;
                v = (v >>> 7) * 283 ^ v << 1;
            }
        } catch(Exception e) {
            // tables are left as far as they were filled
        }

        // placeholder key
        byte[] key = new byte[16];

        // 128-bit key schedule: 44 round key words
        int[] w = new int[44];
        for (int i = 0, kk = 0; i < 16; i += 4, kk++) {
            // Key bytes are packed low byte first, matching the round tables.
            w[kk] = (key[i] & 255) | ((key[i + 1] & 255) << 8) | ((key[i + 2] & 255) << 16) | (key[i + 3] << 24);
        }
        // Each new word XORs the word four back. Every fourth word first gets the rotate, the
        // S-box and rcon[j / 4 - 1]; for example, j = 8 uses rcon[1] = 2.
        for (int j = 4; j < 44; j++) {
            int t = w[j - 1];
            if (j % 4 == 0) {
                t = subWord(Te4, rotateRight(t, 8)) ^ rcon[j / 4 - 1];
            }
            w[j] = t ^ w[j - 4];
        }

        int[] iv = new int[]{294600556, -1179796273, 839615608, -20466965};
        // The array is published only after every table is built; slot 7 stays null until the next
        // call fills it.
        cipherTables = new Object[]{Te4,Te0,Te1,Te2,Te3,w,iv,null};
        
        locateCallerFrame();

    }
}
