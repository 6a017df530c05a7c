/*
 * Carries a motion-state change as public fields set by the constructor: the boxed moving flag,
 * the location and the extras JSON. The static members implement table-driven AES-128 encryption
 * and use it as a keystream cipher over strings. initTables builds the S-box, four round tables
 * and the 44-word key schedule once and stores them in decoderTables with four seed words.
 * resolveCallerIndex then picks a stack-frame index. decryptString initializes on first use,
 * hashes that frame's class and method name into the seed block, and XORs each character with
 * output from repeatedly encrypting that block.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import org.json.JSONObject;

/**
* Event fired when device changes motion-state between moving and stationary.
 */
public class MotionChangeEvent {

    public Location location;
    public JSONObject extras;
    /**
     * The flag is boxed, so it is null if the constructor receives null.
     */
    public Boolean moving;

    public MotionChangeEvent(Boolean isMoving, Location location, JSONObject extras) {
        this.location = location;
        this.extras = extras;
        this.moving = isMoving;
    }

    // Builds the cipher tables and the expanded key used by decryptString.
    private static final void initTables()
    {
        // POW[i] will hold 3 raised to i in GF(2^8). Inverses are read from it below.
        int[] POW = new int[256];
        byte[] SB = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        // Thirty round constants are built, but key expansion reads only indexes 0 to 9, because
        // w/4-1 runs from 0 at w=4 to 9 at w=40.
        int[] rcon = new int[1 * 30];
        
        int x = 1;
        for (int i = 0; i < 256; i++) {
            POW[i] = x;
            // Multiplies x by 3 in GF(2^8): x XOR 2x, where 283 (0x11B) cancels bit 8 whenever bit
            // 7 was set. The powers run 1, 3, 5, 15, 17.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        
        // Zero has no multiplicative inverse, so its S-box entry is set directly.
        SB[0] = 0x63;
        int k = 0;
        while (true) {
            if (k == 0) {
                // k is changed before the build, so the build runs at most once. A retry after an
                // exception skips straight to the key setup.
                k = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // POW[255-i] is the inverse of POW[i], because 3^255 equals 1 and the two
                        // exponents sum to 255.
                        int y = POW[255-i];
                        // Copying y into bits 8 to 15 makes each right shift below act as an 8-bit
                        // rotation of y.
                        x = y | (y << 8);
                        // XOR of four rotations plus 0x63 is the affine step of the S-box. The
                        // byte cast keeps the low 8 bits.
                        SB[POW[i]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int y = SB[i] & 0xff;
                        // k1 is 2·y in GF(2^8). For y of 128 or more, the 283 term cancels the bit
                        // shifted into position 8, so k1 stays below 256.
                        int k1 = (y << 1) ^ ((y >>> 7) * 283);
                        // t0 packs the bytes 2y, y, y and 3y from low to high. That is one column
                        // of the MixColumns matrix applied to the substituted byte.
                        int t0 = (y << 8 ^ ((y ^ k1) << 24 ^ y << 16) ^ k1) & ~0;
                        T0[i] = t0;
                        // T1 to T3 are t0 rotated left by 8, 16 and 24 bits, so each byte position
                        // of a column gets its own lookup table.
                        T1[i] = (t0 << 8) | (t0 >>> (32-8));
                        T2[i] = (t0 << 16) | (t0 >>> (32-16));
                        T3[i] = (t0 << 24) | (t0 >>> (32-24));
                    }
                    int r = 1;
                    for (int i = 0; i < 1 * 30; i++) {
                        rcon[i] = r;
                        // r is doubled in GF(2^8) each step: 1, 2, 4, ..., 128, then 27, then 54.
                        r = ((r >>> 7) * 283) ^ (r << 1);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16-byte cipher key, packed into four little-endian words below.
            byte[] arrayOfByte = new byte[16];
            int pass = 0;
            while (true)
            {
                if (pass == 0)
                {
                    pass++;
                    try
                    {
                        arrayOfByte[0] = 0;
                        arrayOfByte[1] = 0;
                        arrayOfByte[2] = 0;
                        arrayOfByte[3] = 0;
                        arrayOfByte[4] = 0;
                        arrayOfByte[5] = 0;
                        arrayOfByte[6] = 0;
                        arrayOfByte[7] = 0;
                    }
                    catch (Exception e)
                    {
                        continue;
                    }
                    catch (Throwable e)
                    {
                        arrayOfByte[8] = 0;
                        arrayOfByte[9] = 0;
                        arrayOfByte[10] = 0;
                        arrayOfByte[11] = 0;
                        arrayOfByte[12] = 0;
                        arrayOfByte[13] = 0;
                        arrayOfByte[14] = 0;
                        arrayOfByte[15] = 0;
                        throw e;
                    }
                    arrayOfByte[8] = 0;
                    arrayOfByte[9] = 0;
                    arrayOfByte[10] = 0;
                    arrayOfByte[11] = 0;
                    arrayOfByte[12] = 0;
                    arrayOfByte[13] = 0;
                    arrayOfByte[14] = 0;
                    arrayOfByte[15] = 0;
                }
                else
                {
                    arrayOfByte[8] = 0;
                    arrayOfByte[9] = 0;
                    arrayOfByte[10] = 0;
                    arrayOfByte[11] = 0;
                    arrayOfByte[12] = 0;
                    arrayOfByte[13] = 0;
                    arrayOfByte[14] = 0;
                    arrayOfByte[15] = 0;
                }
                // Forty-four words hold 11 round keys of four words: one for the initial XOR and
                // one for each of 10 rounds.
                int[] scheduled_encryption_key = new int[44];
                int expandState = 0;
                expand:
                while (expandState == 0)
                {
                    expandState += 3;
                    int j = 0;
                    int i = 0;
                    load:
                    while (true)
                    {
                        int step = 0;
                        while (true)
                        {
                            if (step == 0)
                            {
                                step += 3;
                                if (i < 16)
                                {
                                    // Addition binds before &, so this is ((j>>2)*4 + j) & 3. For
                                    // the values 0 to 3 that j takes here, that equals j.
                                    int ii = (j >> 2) * 4 + j & 3;
                                    try
                                    {
                                        // Little-endian word from four bytes. The top byte needs
                                        // no mask, because its sign-extension bits are shifted
                                        // out.
                                        scheduled_encryption_key[ii] = ( 255 & arrayOfByte[i] | (255 & arrayOfByte[(i + 1)]) << 8 | (255 & arrayOfByte[(i + 2)]) << 16 | arrayOfByte[(i + 3)] << 24);
                                        i += 4;
                                        j++;
                                        break;
                                    }
                                    catch (Exception e)
                                    {
                                        continue;
                                    }
                                }
                            }
                            int w = 4;
                            while (w < 44) {
                                // ((n>>2)*4) + (n&3) always equals n, so previous is w-1, and the
                                // store below writes word w from word w-4.
                                int previous = ((w - 1 >> 2) * 4) + (w - 1 & 3);
                                try {
                                    int temp = scheduled_encryption_key[previous];
                                    // Every fourth word first passes through rotation, byte
                                    // substitution and a round constant, as in the AES-128 key
                                    // schedule. For example, w=4 uses rcon[0]=1.
                                    if (w % 4 == 0) {
                                        // Rotating a little-endian word right by 8 brings byte 1
                                        // down to byte 0, which is the byte-order rotation of the
                                        // schedule.
                                        temp = subWord(SB, rotateRight(temp, 8)) ^ rcon[(w / 4 - 1)];
                                    }
                                    scheduled_encryption_key[((w >> 2) * 4) + (w & 3)] = (temp ^ scheduled_encryption_key[((w - 4 >> 2) * 4) + (w - 4 & 3)]);
                                    w++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // Seed words. decryptString XORs the caller hash into each of them to form the
                // first input block.
                int[] arrayOfInt = {0, 0, 0, 0};
                // Slot 7 is filled by resolveCallerIndex.
                decoderTables = new Object[] { SB, T0, T1, T2, T3, scheduled_encryption_key, arrayOfInt, null };
                // Must come after decoderTables is assigned, because it writes slot 7. Run
                // earlier, it would throw NullPointerException.
                resolveCallerIndex();
                return;
            }
        }
    }

    private static final int rotateRight(int a, int k)
    {
        // Java uses only the low 5 bits of a shift count, so a << -k equals a << (32-k). For
        // example, rotateRight(0x11223344, 8) gives 0x44112233.
        int shifted = k + a >> 24;
        return a >>> k | a << -k;
    }
    
    private static final int subWord(byte[] k, int word)
    {
        int second = 0;
        int c = k[14] << 16;
        int first = 0;
        while (first == 0)
        {
            first = 3;
            int low = word & 0xFF;
            try
            {
                // Looks up each of the low three bytes of word in the S-box and packs the results
                // back into place. For example, word 0 becomes 0x63636363, because SB[0] is 0x63.
                int lower = k[low] & 0xFF | (k[(word >> 8 & 0xFF)] & 0xFF) << 8 | (k[(word >> 16 & 0xFF)] & 0xFF) << 16;
                // The top substituted byte is not masked, because shifting it by 24 discards its
                // sign bits.
                c = k[(word >> 24 & 0xFF)] << 24 | lower;
                return c;
            }
            catch (Exception e) {}
        }
        while (second == 0)
        {
            second = 2;
            int low = word & 0x7F;
            try
            {
                return k[low] >> 8;
            }
            catch (Exception e) {}
        }
        return c;
    }

    // Decodes an obfuscated string with a key derived from the name of a frame on the call stack.
    static final String decryptString(String string_to_decrypt) {
        // The first call builds the tables. Its own stack is the one resolveCallerIndex inspects,
        // and the index found is reused for every later call.
        if (decoderTables == null) {
            initTables();
        }
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

        // The key is the String hashCode of the class name joined to the method name at the stored
        // frame index. The same input therefore gives different output when called from another
        // class, method or stack depth.
        int encryption_key = (stacktrace[(int)decoderTables[7]].getClassName() + stacktrace[(int)decoderTables[7]].getMethodName()).hashCode();

        int a = encryption_key ^ ((int[])decoderTables[6])[0];
        int b = encryption_key ^ ((int[])decoderTables[6])[1];
        int c = encryption_key ^ ((int[])decoderTables[6])[2];
        int d = encryption_key ^ ((int[])decoderTables[6])[3];

        int[] scheduled_encryption_key = (int[])decoderTables[5];
        int[] T0 = (int[])decoderTables[1];
        int[] T1 = (int[])decoderTables[2];
        int[] T2 = (int[])decoderTables[3];
        int[] T3 = (int[])decoderTables[4];
        byte[] SB = (byte[])decoderTables[0];

        
        // The characters are transformed in a copy, and a new String is returned. A null argument
        // throws NullPointerException here, outside any try block.
        char[] aa = string_to_decrypt.toCharArray();
        
        outer:
        for (int k1 = 0; k1 == 0; k1 = 1) {
            int l1;
            int i1;
            try {
                l1 = aa.length;
                i1 = 0;
            } catch (Exception ee) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (i1 >= l1) {
                        break outer;
                    }
                    // A new 16-byte keystream block is made every 8 characters. The encrypted
                    // block replaces a to d, so each block is the encryption of the one before it,
                    // as in output-feedback mode.
                    if (i1 % 8 == 0) {
                        // Initial round-key XOR with schedule words 0 to 3.
                        int y = a ^ scheduled_encryption_key[0];
                        int ii = b ^ scheduled_encryption_key[1];
                        int iii = c ^ scheduled_encryption_key[2];
                        int iiii = scheduled_encryption_key[3] ^ d;
                        int round;
                        // Each pass does two rounds, because round also grows by 4 inside the
                        // body. Passes start at 4, 12, 20 and 28, giving eight rounds, and the
                        // loop leaves with round at 36.
                        for (round = 4; round < 36; round += 4) {
                            int round_a = T0[(y & 255)] ^ T1[(ii >> 8 & 255)] ^ T2[(iii >> 16 & 255)] ^ T3[(iiii >>> 24)] ^ scheduled_encryption_key[round];
                            int round_b = T0[(ii & 255)] ^ T1[(iii >> 8 & 255)] ^ T2[(iiii >> 16 & 255)] ^ T3[(y >>> 24)] ^ scheduled_encryption_key[round + 1];
                            int round_c = T0[(iii & 255)] ^ T1[(iiii >> 8 & 255)] ^ T2[(y >> 16 & 255)] ^ T3[(ii >>> 24)] ^ scheduled_encryption_key[round + 2];
                            int round_d = T0[(iiii & 255)] ^ T1[(y >> 8 & 255)] ^ T2[(ii >> 16 & 255)] ^ T3[(iii >>> 24)] ^ scheduled_encryption_key[round + 3];
                            round += 4;
                            y = T0[(round_a & 255)] ^ T1[(round_b >> 8 & 255)] ^ T2[(round_c >> 16 & 255)] ^ T3[(round_d >>> 24)] ^ scheduled_encryption_key[round];
                            ii = T0[(round_b & 255)] ^ T1[(round_c >> 8 & 255)] ^ T2[(round_d >> 16 & 255)] ^ T3[(round_a >>> 24)] ^ scheduled_encryption_key[round + 1];
                            iii = T0[(round_c & 255)] ^ T1[(round_d >> 8 & 255)] ^ T2[(round_a >> 16 & 255)] ^ T3[(round_b >>> 24)] ^ scheduled_encryption_key[round + 2];
                            iiii = T0[(round_d & 255)] ^ T1[(round_a >> 8 & 255)] ^ T2[(round_b >> 16 & 255)] ^ T3[(round_c >>> 24)] ^ scheduled_encryption_key[round + 3];
                        }
                        // Ninth round, using schedule words 36 to 39.
                        int round_a = T0[(y & 255)] ^ T1[(ii >> 8 & 255)] ^ T2[(iii >> 16 & 255)] ^ T3[(iiii >>> 24)] ^ scheduled_encryption_key[round];
                        int round_b = T0[(ii & 255)] ^ T1[(iii >> 8 & 255)] ^ T2[(iiii >> 16 & 255)] ^ T3[(y >>> 24)] ^ scheduled_encryption_key[round + 1];
                        int round_c = T0[(iii & 255)] ^ T1[(iiii >> 8 & 255)] ^ T2[(y >> 16 & 255)] ^ T3[(ii >>> 24)] ^ scheduled_encryption_key[round + 2];
                        int round_d = T0[(iiii & 255)] ^ T1[(y >> 8 & 255)] ^ T2[(ii >> 16 & 255)] ^ T3[(iii >>> 24)] ^ scheduled_encryption_key[round + 3];
                        int last = round + 4;
    
                        // The tenth round uses only S-box lookups with the row shift and no column
                        // mix, then XORs schedule words 40 to 43. Sign bits of the byte shifted by
                        // 24 fall off.
                        a = (SB[(round_a & 255)] & 255 ^ (SB[(round_b >> 8 & 255)] & 255) << 8 ^ (SB[(round_c >> 16 & 255)] & 255) << 16 ^ SB[(round_d >>> 24)] << 24) ^ scheduled_encryption_key[last];
                        b = (SB[(round_b & 255)] & 255 ^ (SB[(round_c >> 8 & 255)] & 255) << 8 ^ (SB[(round_d >> 16 & 255)] & 255) << 16 ^ SB[(round_a >>> 24)] << 24) ^ scheduled_encryption_key[(last + 1)];
                        c = (SB[(round_c & 255)] & 255 ^ (SB[(round_d >> 8 & 255)] & 255) << 8 ^ (SB[(round_a >> 16 & 255)] & 255) << 16 ^ SB[(round_b >>> 24)] << 24) ^ scheduled_encryption_key[(last + 2)];
                        d = (SB[(round_d & 255)] & 255 ^ (SB[(round_a >> 8 & 255)] & 255) << 8 ^ (SB[(round_b >> 16 & 255)] & 255) << 16 ^ SB[(round_c >>> 24)] << 24) ^ scheduled_encryption_key[(last + 3)];
                    }
                    step = 0;
                } catch (Exception ee) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even positions take the high 16 bits of a word and odd positions the
                            // low 16, because the char cast keeps 16 bits. For example, index 5
                            // uses the low half of c, and index 10 uses the high half of b from
                            // the second block.
                            switch (i1 % 8) {
                            case 0: 
                                // XOR undoes itself, so running the same input from the same
                                // calling frame twice restores the original characters.
                                aa[i1] = ((char)(aa[i1] ^ a >> 16)); break;
                            case 2: 
                                aa[i1] = ((char)(aa[i1] ^ b >> 16)); break;
                            case 4: 
                                aa[i1] = ((char)(aa[i1] ^ c >> 16)); break;
                            case 6: 
                                aa[i1] = ((char)(aa[i1] ^ d >> 16)); break;
                            case 1: 
                                aa[i1] = ((char)(aa[i1] ^ a)); break;
                            case 3: 
                                aa[i1] = ((char)(aa[i1] ^ b)); break;
                            case 5: 
                                aa[i1] = ((char)(aa[i1] ^ c)); break;
                            case 7: 
                                aa[i1] = ((char)(aa[i1] ^ d)); break;
                            default:
                                break;
                            }
                        } catch (Exception ee) {
                            continue;
                        }
                    }
                    try {
                        step = i1 + 1;
                        i1 = step;
                        break;
                    } catch (Exception ee) {
                    }
                }
            }
        }
        return new String(aa); 
    }

    // Stores in slot 7 the index of the stack frame whose class and method name match the expected hash.
    private static final void resolveCallerIndex() {
        // Becomes non-zero after an Exception during the scan. The next loop pass then stores the
        // fallback index 3.
        int failed = 0;
        
        while (true) {
            if (failed != 0) {
                decoderTables[7] = 3;
                return;
            }
            
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                
                // Frames are checked from index 1 upward, and the first whose class name joined to
                // its method name hashes to the fixed constant is stored.
                for (int i = 1; i < length; i++) {
                    StringBuilder sb = new StringBuilder();
                    int appendFailed = 0;
            
                    frame: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // After an append failure, 4 is stored, and the hash of what
                                    // was appended is still checked below.
                                    decoderTables[7] = 4;
                                    break frame;
                                }
                                try {
                                    appended = sb.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                                    break;
                                } catch (Exception ex) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable ex) {
                            if (sb.toString().hashCode() != 1557691718) {
                                throw ex;
                            }
                            decoderTables[7] = i;
                            return;
                        }
                        if (appended.toString().hashCode() == 1557691718) {
                            decoderTables[7] = i;
                            return;
                        }
                        continue;
                    }
                    if (sb.toString().hashCode() == 1557691718) {
                        decoderTables[7] = i;
                        return;
                    }
                }
            } catch (Exception ex) {
                failed = 2;
                continue;
            }
            // No frame matched, so index 3 is stored.
            decoderTables[7] = 3;
            return;
        }
    }
    
    /**
     * Null until the first decryptString call. Slot 0 is the S-box, 1 to 4 the round tables, 5 the
     * key schedule, 6 the seed words, and 7 the boxed frame index.
     */
    private static Object[] decoderTables;
}
