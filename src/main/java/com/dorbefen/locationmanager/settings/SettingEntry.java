/*
 * Holds one named, typed setting value and, beside it, two separate string decoders built the same
 * way. Each decoder builds AES-128 lookup tables and a key schedule on its first call, then
 * records which stack-frame index to read the caller from. It then XORs the input's 16-bit chars
 * with a keystream made by repeatedly encrypting a 128-bit block seeded from the hash of that
 * caller's class and method name. decryptString keeps its state in cipherState and decryptLiteral
 * in cipherStateAlt. The setting part is a holder: a constructor fills name, type and at most one
 * value field, and getters return them.
 */
package com.dorbefen.locationmanager.settings;

class SettingEntry {
    /**
     * Codes for the type field; the constructors store whichever code is passed without checking
     * it against the value constructor used.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    // Cipher state for string decryption: S-box, four round tables, round keys, seed and caller frame index
    private static Object[] cipherState;

    // Stores in cipherState[7] the stack index of the frame whose class and method name match the expected hash
    private static final void checkCallerHash() {
        // The search starts at index 1, so index 0 is skipped, and the first frame whose class
        // name plus method name hashes to the constant wins. 3 is stored when no frame matches or
        // capturing the trace throws. The index counts frames on this method's own stack, reached
        // through initCipherTables, and decryptString applies it to the trace it captures itself.
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < trace.length; i++) {
                String frame = trace[i].getClassName() + trace[i].getMethodName();
                if (frame.hashCode() == -1828822417) {
                    cipherState[7] = i;
                    return;
                }
            }
            cipherState[7] = 3;
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    // Bit Rotation Right
    private static final int rotateWordRight(int word, int bits) {
        // With bits = 8, a word packed little-endian from bytes b0..b3 comes out as b1, b2, b3,
        // b0, the AES RotWord. With bits = 0, Java masks the shift of 32 to 0, so the word comes
        // back unchanged.
        return (word >>> bits) | (word << (32 - bits));
    }

    // Builds the AES-128 tables and key schedule for decryptString
    private static final void initCipherTables() {
        int[] logTable = new int[256];
        int val = 1;
        // logTable[i] ends up holding 3 to the power i in GF(2^8): val ^ (val << 1) multiplies by
        // 3, and (val >>> 7) * 283 XORs in 0x11B whenever bit 7 was set, clearing the ninth bit.
        // Example: 0x80 gives 0x80 ^ 0x100 ^ 0x11B = 0x9B.
        for (int i = 0; i < 256; i++) { logTable[i] = val; val = val ^ (val << 1) ^ (((val >>> 7) * 283)); }
        // Entry 0 is set directly because zero has no multiplicative inverse; the loop below fills
        // the 255 other entries.
        byte[] sBox = new byte[256]; sBox[0] = 0x63;
        for (int i = 0; i <= 254; i++) {
            // Since 3 generates every nonzero element, logTable[255 - i] is the inverse of
            // logTable[i]. Copying the byte into bits 8..15 makes the right shifts by 4..7 act as
            // left rotations by 4..1, which gives the AES affine map once the byte cast drops the
            // upper bits and 0x63 is XORed in.
            int inv = logTable[255 - i];
            inv = inv | (inv << 8);
            int aff = inv ^ (inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7);
            sBox[logTable[i]] = (byte) (aff ^ 0x63);
        }
        int[] sBoxT = new int[256];
        for (int i = 0; i <= 255; i++) {
            int s = sBox[i] & 0xFF;
            // sBoxT[i] is the S-box output times 2 in GF(2^8) with the same 0x11B reduction, so
            // sBoxT[i] ^ s below is the output times 3.
            sBoxT[i] = ((s << 1) ^ (((s >>> 7) * 283)));
        }
        int[] t1 = new int[256], t2 = new int[256], t3 = new int[256], t4 = new int[256];
        for (int i = 0; i <= 255; i++) {
            int s = sBox[i] & 0xFF;
            // t1 packs one MixColumns column for the substituted byte, low byte first: 2s, s, s,
            // 3s. t2, t3 and t4 are that word rotated left by 8, 16 and 24, so each round output
            // word is four lookups XORed together. The ShiftRows byte choice comes from which
            // state word feeds each table.
            t1[i] = (((sBoxT[i]^s)<<24)^(s<<16)^(s<<8)^(sBoxT[i])) & 0xFFFFFFFF;
            t2[i] = (t1[i]<<8)|(t1[i]>>>24);
            t3[i] = (t1[i]<<32-16)|(t1[i]>>>16);
            t4[i] = (t1[i]>>>32-24)|(t1[i]<<24);
        }
        int[] rcon = new int[30];
        int val2 = 1;
        // rcon holds powers of 2 in GF(2^8): 1, 2, 4, ..., 0x80, 0x1B, 0x36. Only the first 10 are
        // read, as rcon[i / 4 - 1] for i = 4, 8, ..., 40.
        for (int i = 0; i < 30; i++) { rcon[i] = val2; val2 = ((val2 >>> 7) * 283) ^ (val2 << 1); }
        // AES-128 key
        byte[] key = new byte[16];
        int[] roundKeys = new int[44];
        for (int i = 0; i < 4; i++) {
            // The last key byte is shifted without masking because its sign-extended bits fall off
            // the top of the int.
            roundKeys[i] = (key[4 * i] & 0xFF) |
                    ((key[4 * i + 1] & 0xFF) << 8) |
                    ((key[4 * i + 2] & 0xFF) << 16) |
                    (key[4 * i + 3] << 24);
        }
        for (int i = 4; i < 44; i++) {
            int temp = roundKeys[i - 1];
            // AES-128 expansion to 44 words, that is 11 round keys of four words. Every fourth
            // word applies RotWord and SubWord and XORs the round constant into the low byte,
            // which is the first key byte in this packing. Example: word 4 = SubWord(RotWord(w3))
            // ^ rcon[0] ^ w0.
            if (i % 4 == 0) {
                temp = subWord(sBox, rotateWordRight(temp, 8)) ^ rcon[i / 4 - 1];
            }
            roundKeys[i] = temp ^ roundKeys[i - 4];
        }
        int[] seed = new int[4];
        // Slots are read back by fixed position, so any reordering here must match the casts in
        // decryptString; slot 7 stays null until checkCallerHash fills it.
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = t1;
        tables[2] = t2;
        tables[3] = t3;
        tables[4] = t4;
        tables[5] = roundKeys;
        tables[6] = seed;
        cipherState = tables;
        // Must come after cipherState is assigned, since checkCallerHash writes slot 7 of that
        // array.
        checkCallerHash();
    }

    /**
     * Applies the S-box to each of the word's four bytes in place. The top byte skips the 0xFF
     * mask because shifting by 24 discards its sign extension. Example: 0x00000000 maps to
     * 0x63636363.
     */
    private static final int subWord(byte[] sbox, int word) {
        return (sbox[(word) & 0xFF] & 0xFF) |
               ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8) |
               ((sbox[(word >> 16) & 0xFF] & 0xFF) << 16) |
               (sbox[(word >> 24) & 0xFF] << 24);
    }

    // Decrypts a string with an AES keystream seeded by the calling method's class and method name
    static final String decryptString(String encoded) {
        // Tables are built on the first call only, and later calls reuse them, so the caller index
        // found then holds for every later call.
        if (cipherState == null) {
            initCipherTables();
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The seed depends on this frame's name hash, so the same encoded text decodes to
        // different output depending on which frame sits at the stored index.
        int consumerUid = (trace[(int) cipherState[7]].getClassName() +
                trace[(int) cipherState[7]].getMethodName()).hashCode();
        int[] seed = (int[]) cipherState[6];
        // The 128-bit starting block is that one hash XORed into each of the four seed words.
        int k0 = consumerUid ^ seed[0];
        int k1 = consumerUid ^ seed[1];
        int k2 = consumerUid ^ seed[2];
        int k3 = consumerUid ^ seed[3];

        int[] roundKeys = (int[]) cipherState[5];
        int[] t1 = (int[]) cipherState[1];
        int[] t2 = (int[]) cipherState[2];
        int[] t3 = (int[]) cipherState[3];
        int[] t4 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];

        // Works on a copy of the chars and XORs each with 16 bits of keystream, so running the
        // method on its own output with the same caller restores the input. An empty input yields
        // an empty string without building any block.
        char[] cipherData = encoded.toCharArray();
        for (int j = 0; j < cipherData.length; j++) {
            // A new keystream block is made every 8 chars by encrypting the previous block, with
            // k0..k3 fed back as the next input. This gives eight 16-bit values per block, and a
            // length that is not a multiple of 8 uses only part of the last block.
            if (j % 8 == 0) {
                int b0 = k0 ^ roundKeys[0];
                int b1 = k1 ^ roundKeys[1];
                int b2 = k2 ^ roundKeys[2];
                int b3 = k3 ^ roundKeys[3];
                // Each pass does two rounds and advances rd by 8 in total, so rd takes 4, 12, 20
                // and 28 and uses round keys 4 through 35 for rounds 1 to 8; round 9 follows with
                // keys 36 to 39.
                for (int rd = 4; rd < 9 * 4; rd += 4) {
                    int a0 = t1[b0 & 0xFF] ^ t2[(b1 >> 8) & 0xFF] ^ t3[(b2 >> 16) & 0xFF] ^ t4[b3 >>> 24] ^ roundKeys[rd];
                    int a1 = t1[b1 & 0xFF] ^ t2[(b2 >> 8) & 0xFF] ^ t3[(b3 >> 16) & 0xFF] ^ t4[b0 >>> 24] ^ roundKeys[rd + 1];
                    int a2 = t1[b2 & 0xFF] ^ t2[(b3 >> 8) & 0xFF] ^ t3[(b0 >> 16) & 0xFF] ^ t4[b1 >>> 24] ^ roundKeys[rd + 2];
                    int a3 = t1[b3 & 0xFF] ^ t2[(b0 >> 8) & 0xFF] ^ t3[(b1 >> 16) & 0xFF] ^ t4[b2 >>> 24] ^ roundKeys[rd + 3];
                    rd += 4;
                    b0 = t1[a0 & 0xFF] ^ t2[(a1 >> 8) & 0xFF] ^ t3[(a2 >> 16) & 0xFF] ^ t4[a3 >>> 24] ^ roundKeys[rd];
                    b1 = t1[a1 & 0xFF] ^ t2[(a2 >> 8) & 0xFF] ^ t3[(a3 >> 16) & 0xFF] ^ t4[a0 >>> 24] ^ roundKeys[rd + 1];
                    b2 = t1[a2 & 0xFF] ^ t2[(a3 >> 8) & 0xFF] ^ t3[(a0 >> 16) & 0xFF] ^ t4[a1 >>> 24] ^ roundKeys[rd + 2];
                    b3 = t1[a3 & 0xFF] ^ t2[(a0 >> 8) & 0xFF] ^ t3[(a1 >> 16) & 0xFF] ^ t4[a2 >>> 24] ^ roundKeys[rd + 3];
                }
                int a0 = t1[b0 & 0xFF] ^ t2[(b1 >> 8) & 0xFF] ^ t3[(b2 >> 16) & 0xFF] ^ t4[b3 >>> 24] ^ roundKeys[36];
                int a1 = t1[b1 & 0xFF] ^ t2[(b2 >> 8) & 0xFF] ^ t3[(b3 >> 16) & 0xFF] ^ t4[b0 >>> 24] ^ roundKeys[37];
                int a2 = t1[b2 & 0xFF] ^ t2[(b3 >> 8) & 0xFF] ^ t3[(b0 >> 16) & 0xFF] ^ t4[b1 >>> 24] ^ roundKeys[38];
                int a3 = t1[b3 & 0xFF] ^ t2[(b0 >> 8) & 0xFF] ^ t3[(b1 >> 16) & 0xFF] ^ t4[b2 >>> 24] ^ roundKeys[39];
                // The final round has no MixColumns, so it uses the bare S-box with the ShiftRows
                // byte choice and key words 40 to 43. The result is both this block's keystream
                // and the next block's input.
                k0 = ((sbox[a0 & 0xFF] & 0xFF) ^
                        ((sbox[(a1 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a2 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a3 >>> 24] << 24)) ^ roundKeys[40 + 0];
                k1 = ((sbox[a1 & 0xFF] & 0xFF) ^
                        ((sbox[(a2 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a3 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a0 >>> 24] << 24)) ^ roundKeys[40 + 1];
                k2 = ((sbox[a2 & 0xFF] & 0xFF) ^
                        ((sbox[(a3 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a0 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a1 >>> 24] << 24)) ^ roundKeys[40 + 2];
                k3 = ((sbox[a3 & 0xFF] & 0xFF) ^
                        ((sbox[(a0 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a1 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a2 >>> 24] << 24)) ^ roundKeys[40 + 3];
            }
            // Each word gives two chars: the high 16 bits first, then the low 16 bits kept by the
            // char cast. Example: j = 13 gives 13 % 8 = 5, the low half of k2 from the block made
            // at j = 8.
            switch (j % 8) {
                case 0: cipherData[j] = (char) (cipherData[j] ^ (k0 >> 16)); break;
                case 1: cipherData[j] = (char) (cipherData[j] ^ k0); break;
                case 2: cipherData[j] = (char) (cipherData[j] ^ (k1 >> 16)); break;
                case 3: cipherData[j] = (char) (cipherData[j] ^ k1); break;
                case 4: cipherData[j] = (char) (cipherData[j] ^ (k2 >> 16)); break;
                case 5: cipherData[j] = (char) (cipherData[j] ^ k2); break;
                case 6: cipherData[j] = (char) (cipherData[j] ^ (k3 >> 16)); break;
                case 7: cipherData[j] = (char) (cipherData[j] ^ k3); break;
            }
        }
        return new String(cipherData);
    }

    // Stores in cipherStateAlt[7] the stack index of the frame whose class and method name match the expected hash
    private static final void checkCallerHashJ() {
        // Same search as checkCallerHash with its own hash constant, writing into cipherStateAlt
        // instead; 3 is stored when nothing matches or an exception is thrown.
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < trace.length; i++) {
                String frame = trace[i].getClassName() + trace[i].getMethodName();
                if (frame.hashCode() == -1914680079) {
                    cipherStateAlt[7] = i;
                    return;
                }
            }
            cipherStateAlt[7] = 3;
        } catch (Exception e) {
            cipherStateAlt[7] = 3;
        }
    }

    // Cipher state for decryptLiteral, laid out like cipherState
    private static Object[] cipherStateAlt;

    public String name;
    /**
     * One of the TYPE_ codes; nothing here ties it to which value field is filled.
     */
    public int type;

    /**
     * Same rotation as rotateWordRight, used by the key schedule in initFallbackTables.
     */
    private static final int rotateWordRightCopy(int word, int bits) {
        return (word >>> bits) | (word << (32 - bits));
    }

    /**
     * Same byte-wise S-box substitution as subWord, applied by initFallbackTables.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        return (sbox[(word) & 0xFF] & 0xFF) |
               ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8) |
               ((sbox[(word >> 16) & 0xFF] & 0xFF) << 16) |
               (sbox[(word >> 24) & 0xFF] << 24);
    }

    // Builds the AES-128 tables and key schedule for decryptLiteral
    private static final void initFallbackTables() {
        // Repeats initCipherTables step for step, so both decoders get identical S-box, round
        // tables and schedule. The result goes to cipherStateAlt, and checkCallerHashJ fills its
        // slot 7.
        int[] logTable = new int[256];
        int val = 1;
        for (int i = 0; i < 256; i++) { logTable[i] = val; val = val ^ (val << 1) ^ (((val >>> 7) * 283)); }
        byte[] sBox = new byte[256]; sBox[0] = 0x63;
        for (int i = 0; i <= 254; i++) {
            int inv = logTable[255 - i];
            inv = inv | (inv << 8);
            int aff = inv ^ (inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7);
            sBox[logTable[i]] = (byte) (aff ^ 0x63);
        }
        int[] sBoxT = new int[256];
        for (int i = 0; i <= 255; i++) {
            int s = sBox[i] & 0xFF;
            sBoxT[i] = ((s << 1) ^ (((s >>> 7) * 283)));
        }
        int[] t1 = new int[256], t2 = new int[256], t3 = new int[256], t4 = new int[256];
        for (int i = 0; i <= 255; i++) {
            int s = sBox[i] & 0xFF;
            t1[i] = (((sBoxT[i]^s)<<24)^(s<<16)^(s<<8)^(sBoxT[i])) & 0xFFFFFFFF;
            t2[i] = (t1[i]<<8)|(t1[i]>>>24);
            t3[i] = (t1[i]<<32-16)|(t1[i]>>>16);
            t4[i] = (t1[i]>>>32-24)|(t1[i]<<24);
        }
        int[] rcon = new int[30];
        int val2 = 1;
        for (int i = 0; i < 30; i++) { rcon[i] = val2; val2 = ((val2 >>> 7) * 283) ^ (val2 << 1); }
        // AES-128 key
        byte[] key = new byte[16];
        int[] roundKeys = new int[44];
        for (int i = 0; i < 4; i++) {
            roundKeys[i] = (key[4 * i] & 0xFF) |
                    ((key[4 * i + 1] & 0xFF) << 8) |
                    ((key[4 * i + 2] & 0xFF) << 16) |
                    (key[4 * i + 3] << 24);
        }
        for (int i = 4; i < 44; i++) {
            int temp = roundKeys[i - 1];
            if (i % 4 == 0) {
                temp = subWordAlt(sBox, rotateWordRightCopy(temp, 8)) ^ rcon[i / 4 - 1];
            }
            roundKeys[i] = temp ^ roundKeys[i - 4];
        }
        int[] seed = new int[4];
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = t1;
        tables[2] = t2;
        tables[3] = t3;
        tables[4] = t4;
        tables[5] = roundKeys;
        tables[6] = seed;
        // Assigned before checkCallerHashJ runs, because that method writes slot 7 of this array.
        cipherStateAlt = tables;
        checkCallerHashJ();
    }

    // Decrypts a string with an AES keystream seeded by the calling method's class and method name
    static final String decryptLiteral(String encoded) {
        // Mirrors decryptString but reads every table and the caller index from cipherStateAlt, so
        // the frame it hashes is the one chosen by checkCallerHashJ's constant.
        if (cipherStateAlt == null) {
            initFallbackTables();
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int consumerUid = (trace[(int) cipherStateAlt[7]].getClassName() +
                trace[(int) cipherStateAlt[7]].getMethodName()).hashCode();
        int[] seed = (int[]) cipherStateAlt[6];
        int k0 = consumerUid ^ seed[0];
        int k1 = consumerUid ^ seed[1];
        int k2 = consumerUid ^ seed[2];
        int k3 = consumerUid ^ seed[3];

        int[] roundKeys = (int[]) cipherStateAlt[5];
        int[] t1 = (int[]) cipherStateAlt[1];
        int[] t2 = (int[]) cipherStateAlt[2];
        int[] t3 = (int[]) cipherStateAlt[3];
        int[] t4 = (int[]) cipherStateAlt[4];
        byte[] sbox = (byte[]) cipherStateAlt[0];

        char[] cipherData = encoded.toCharArray();
        for (int j = 0; j < cipherData.length; j++) {
            // Same block schedule as decryptString: a fresh block every 8 chars, rounds 1 to 9
            // through the tables, and the last round through the bare S-box.
            if (j % 8 == 0) {
                int b0 = k0 ^ roundKeys[0];
                int b1 = k1 ^ roundKeys[1];
                int b2 = k2 ^ roundKeys[2];
                int b3 = k3 ^ roundKeys[3];
                for (int rd = 4; rd < 9 * 4; rd += 4) {
                    int a0 = t1[b0 & 0xFF] ^ t2[(b1 >> 8) & 0xFF] ^ t3[(b2 >> 16) & 0xFF] ^ t4[b3 >>> 24] ^ roundKeys[rd];
                    int a1 = t1[b1 & 0xFF] ^ t2[(b2 >> 8) & 0xFF] ^ t3[(b3 >> 16) & 0xFF] ^ t4[b0 >>> 24] ^ roundKeys[rd + 1];
                    int a2 = t1[b2 & 0xFF] ^ t2[(b3 >> 8) & 0xFF] ^ t3[(b0 >> 16) & 0xFF] ^ t4[b1 >>> 24] ^ roundKeys[rd + 2];
                    int a3 = t1[b3 & 0xFF] ^ t2[(b0 >> 8) & 0xFF] ^ t3[(b1 >> 16) & 0xFF] ^ t4[b2 >>> 24] ^ roundKeys[rd + 3];
                    rd += 4;
                    b0 = t1[a0 & 0xFF] ^ t2[(a1 >> 8) & 0xFF] ^ t3[(a2 >> 16) & 0xFF] ^ t4[a3 >>> 24] ^ roundKeys[rd];
                    b1 = t1[a1 & 0xFF] ^ t2[(a2 >> 8) & 0xFF] ^ t3[(a3 >> 16) & 0xFF] ^ t4[a0 >>> 24] ^ roundKeys[rd + 1];
                    b2 = t1[a2 & 0xFF] ^ t2[(a3 >> 8) & 0xFF] ^ t3[(a0 >> 16) & 0xFF] ^ t4[a1 >>> 24] ^ roundKeys[rd + 2];
                    b3 = t1[a3 & 0xFF] ^ t2[(a0 >> 8) & 0xFF] ^ t3[(a1 >> 16) & 0xFF] ^ t4[a2 >>> 24] ^ roundKeys[rd + 3];
                }
                int a0 = t1[b0 & 0xFF] ^ t2[(b1 >> 8) & 0xFF] ^ t3[(b2 >> 16) & 0xFF] ^ t4[b3 >>> 24] ^ roundKeys[36];
                int a1 = t1[b1 & 0xFF] ^ t2[(b2 >> 8) & 0xFF] ^ t3[(b3 >> 16) & 0xFF] ^ t4[b0 >>> 24] ^ roundKeys[37];
                int a2 = t1[b2 & 0xFF] ^ t2[(b3 >> 8) & 0xFF] ^ t3[(b0 >> 16) & 0xFF] ^ t4[b1 >>> 24] ^ roundKeys[38];
                int a3 = t1[b3 & 0xFF] ^ t2[(b0 >> 8) & 0xFF] ^ t3[(b1 >> 16) & 0xFF] ^ t4[b2 >>> 24] ^ roundKeys[39];
                k0 = ((sbox[a0 & 0xFF] & 0xFF) ^
                        ((sbox[(a1 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a2 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a3 >>> 24] << 24)) ^ roundKeys[40 + 0];
                k1 = ((sbox[a1 & 0xFF] & 0xFF) ^
                        ((sbox[(a2 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a3 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a0 >>> 24] << 24)) ^ roundKeys[40 + 1];
                k2 = ((sbox[a2 & 0xFF] & 0xFF) ^
                        ((sbox[(a3 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a0 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a1 >>> 24] << 24)) ^ roundKeys[40 + 2];
                k3 = ((sbox[a3 & 0xFF] & 0xFF) ^
                        ((sbox[(a0 >> 8) & 0xFF] & 0xFF) << 8) ^
                        ((sbox[(a1 >> 16) & 0xFF] & 0xFF) << 16) ^
                        (sbox[a2 >>> 24] << 24)) ^ roundKeys[40 + 3];
            }
            switch (j % 8) {
                case 0: cipherData[j] = (char) (cipherData[j] ^ (k0 >> 16)); break;
                case 1: cipherData[j] = (char) (cipherData[j] ^ k0); break;
                case 2: cipherData[j] = (char) (cipherData[j] ^ (k1 >> 16)); break;
                case 3: cipherData[j] = (char) (cipherData[j] ^ k1); break;
                case 4: cipherData[j] = (char) (cipherData[j] ^ (k2 >> 16)); break;
                case 5: cipherData[j] = (char) (cipherData[j] ^ k2); break;
                case 6: cipherData[j] = (char) (cipherData[j] ^ (k3 >> 16)); break;
                case 7: cipherData[j] = (char) (cipherData[j] ^ k3); break;
            }
        }
        return new String(cipherData);
    }

    /**
     * Only the field matching the constructor used is set; the rest keep Java defaults of 0, null
     * or false.
     */
    private int intValue;
    private String stringValue;
    /**
     * Boxed, so getFloatValue returns null unless the Float constructor was given a non-null
     * value.
     */
    private Float floatValue;
    private boolean booleanValue;
    private long longValue;

    /**
     * Leaves every value field at its default; each typed constructor chains here first, then sets
     * one value.
     */
    public SettingEntry(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public SettingEntry(String name, int type, int value) {
        this(name, type);
        this.intValue = value;
    }
    public SettingEntry(String name, int type, long value) {
        this(name, type);
        this.longValue = value;
    }
    public SettingEntry(String name, int type, String value) {
        this(name, type);
        this.stringValue = value;
    }
    public SettingEntry(String name, int type, Float value) {
        this(name, type);
        this.floatValue = value;
    }
    public SettingEntry(String name, int type, boolean value) {
        this(name, type);
        this.booleanValue = value;
    }

    /**
     * Getters return the raw fields with no check against type, so asking for the wrong kind
     * yields a default value rather than an error.
     */
    public String getStringValue() { return stringValue; }
    public long getLongValue() { return longValue; }
    public int getIntValue() { return intValue; }
    public Float getFloatValue() { return floatValue; }
    public boolean getBooleanValue() { return booleanValue; }
}
