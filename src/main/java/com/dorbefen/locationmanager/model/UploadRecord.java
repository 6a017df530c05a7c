package com.dorbefen.locationmanager.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRecord {
    public Integer recordId = null;
    public String name = null;
    public String value = null;
    public JSONObject json = null;
    public boolean uploaded = false;

    private LocationStore handler = null;
    private static Object[] decodeTablesA;
    private static Object[] decodeTablesB;

    public UploadRecord(LocationStore dbHandler, Integer id, String _name, String _value) {
        this.handler = dbHandler;
        this.recordId   = id;
        this.name       = _name;
        try {
            json = new JSONObject(_value);
            value = json.getString(decryptStringCopy(decryptString("")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Finds the stack frame whose class and method name hash to the marker value; index 3 if the lookup fails.
    private static final void resolveCallerIndex() {
        boolean done = false;
        while (!done) {
            try {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                for (int i = 1, l = elements.length; i < l; i++) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        sb.append(elements[i].getClassName()).append(elements[i].getMethodName());
                    } catch (Exception e) {
                        decodeTablesA[7] = 4;
                    } catch (Throwable t) {
                        if (sb.toString().hashCode() != 1284055133) {
                            throw t;
                        }
                        decodeTablesA[7] = i;
                        return;
                    }
                    if (sb.toString().hashCode() == 1284055133) {
                        decodeTablesA[7] = i;
                        return;
                    }
                }
                decodeTablesA[7] = 3;
                return;
            } catch (Exception e) {
            }
            done = true;
        }

        decodeTablesA[7] = 3;
    }

    private static final int rotateRight(int i, int i2) {
        return (i << (-i2)) | (i >>> i2);
    }

    private static final int subWord(byte[] sbox, int word) {
        boolean fallbackTried = false;
        boolean lookupTried = false;
        int result = sbox[14] << 16;
        while (!lookupTried) {
            lookupTried = true;
            try {
                result = (sbox[word & 255] & 255)
                        | ((sbox[(word >> 8) & 255] & 255) << 8)
                        | ((sbox[(word >> 16) & 255] & 255) << 16)
                        | (sbox[(word >> 24) & 255] << 24);
                return result;
            } catch (Exception e) {
            }
        }
        while (!fallbackTried) {
            fallbackTried = true;
            try {
                return (sbox[word & 127] >> 8);
            } catch (Exception e) {
            }
        }
        return result;
    }


    static final String decryptString(String from) {
        if (decodeTablesA == null) {
            initCipherTables();
        }

        // The keystream seed depends on the class and method name of the resolved stack frame.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = (Integer) decodeTablesA[7];
        int key = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();

        int[] seed = (int[]) decodeTablesA[6];
        int[] intKeys = new int[4];
        intKeys[0] = key ^ seed[0];
        intKeys[1] = key ^ seed[1];
        intKeys[2] = key ^ seed[2];
        intKeys[3] = key ^ seed[3];

        int[] roundKeys = (int[]) decodeTablesA[5];
        int[] t0 = (int[]) decodeTablesA[1];
        int[] t1 = (int[]) decodeTablesA[2];
        int[] t2 = (int[]) decodeTablesA[3];
        int[] t3 = (int[]) decodeTablesA[4];
        byte[] sbox = (byte[]) decodeTablesA[0];
        char[] toCharArray = from.toCharArray();
        for (int t = 0; t < toCharArray.length; t++) {
            if (t % 8 == 0) {
                // Next keystream block: one AES-128 encryption of the current state.
                int a0 = intKeys[0] ^ roundKeys[0];
                int a1 = intKeys[1] ^ roundKeys[1];
                int a2 = intKeys[2] ^ roundKeys[2];
                int a3 = roundKeys[3] ^ intKeys[3];
                int r;
                for (r = 4; r < 36; r += 4) {
                    int b0 = t0[a0 & 0xff] ^ t1[(a1 >> 8) & 0xff] ^ t2[(a2 >> 16) & 0xff] ^ t3[a3 >>> 24] ^ roundKeys[r];
                    int b1 = t0[a1 & 0xff] ^ t1[(a2 >> 8) & 0xff] ^ t2[(a3 >> 16) & 0xff] ^ t3[a0 >>> 24] ^ roundKeys[r + 1];
                    int b2 = t0[a2 & 0xff] ^ t1[(a3 >> 8) & 0xff] ^ t2[(a0 >> 16) & 0xff] ^ t3[a1 >>> 24] ^ roundKeys[r + 2];
                    int b3 = t0[a3 & 0xff] ^ t1[(a0 >> 8) & 0xff] ^ t2[(a1 >> 16) & 0xff] ^ t3[a2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    a0 = t0[b0 & 0xff] ^ t1[(b1 >> 8) & 0xff] ^ t2[(b2 >> 16) & 0xff] ^ t3[b3 >>> 24] ^ roundKeys[r];
                    a1 = t0[b1 & 0xff] ^ t1[(b2 >> 8) & 0xff] ^ t2[(b3 >> 16) & 0xff] ^ t3[b0 >>> 24] ^ roundKeys[r + 1];
                    a2 = t0[b2 & 0xff] ^ t1[(b3 >> 8) & 0xff] ^ t2[(b0 >> 16) & 0xff] ^ t3[b1 >>> 24] ^ roundKeys[r + 2];
                    a3 = t0[b3 & 0xff] ^ t1[(b0 >> 8) & 0xff] ^ t2[(b1 >> 16) & 0xff] ^ t3[b2 >>> 24] ^ roundKeys[r + 3];
                }
                int c0 = t0[a0 & 0xff] ^ t1[(a1 >> 8) & 0xff] ^ t2[(a2 >> 16) & 0xff] ^ t3[a3 >>> 24] ^ roundKeys[r];
                int c1 = t0[a1 & 0xff] ^ t1[(a2 >> 8) & 0xff] ^ t2[(a3 >> 16) & 0xff] ^ t3[a0 >>> 24] ^ roundKeys[r + 1];
                int c2 = t0[a2 & 0xff] ^ t1[(a3 >> 8) & 0xff] ^ t2[(a0 >> 16) & 0xff] ^ t3[a1 >>> 24] ^ roundKeys[r + 2];
                int c3 = t0[a3 & 0xff] ^ t1[(a0 >> 8) & 0xff] ^ t2[(a1 >> 16) & 0xff] ^ t3[a2 >>> 24] ^ roundKeys[r + 3];
                int last = r + 4;
                intKeys[0] = roundKeys[last] ^ ((sbox[c0 & 0xff] & 0xff) ^ ((sbox[(c1 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c3 >>> 24] << 24));
                intKeys[1] = roundKeys[last + 1] ^ ((sbox[c1 & 0xff] & 0xff) ^ ((sbox[(c2 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c0 >>> 24] << 24));
                intKeys[2] = roundKeys[last + 2] ^ ((sbox[c2 & 0xff] & 0xff) ^ ((sbox[(c3 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c1 >>> 24] << 24));
                intKeys[3] = roundKeys[last + 3] ^ ((sbox[c3 & 0xff] & 0xff) ^ ((sbox[(c0 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c2 >>> 24] << 24));
            }
            switch (t % 8) {
                case 0:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[0] >> 16));
                    break;
                case 1:
                    toCharArray[t] = (char) (intKeys[0] ^ toCharArray[t]);
                    break;
                case 2:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[1] >> 16));
                    break;
                case 3:
                    toCharArray[t] = (char) (toCharArray[t] ^ intKeys[1]);
                    break;
                case 4:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[2] >> 16));
                    break;
                case 5:
                    toCharArray[t] = (char) (toCharArray[t] ^ intKeys[2]);
                    break;
                case 6:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[3] >> 16));
                    break;
                case 7:
                    toCharArray[t] = (char) (toCharArray[t] ^ intKeys[3]);
                    break;
                default:
                    break;
            }
        }
        return new String(toCharArray);
    }

    private static final void initAltCipherTables() {
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int tmp = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = tmp;
            tmp ^= tmp << 1 ^ (tmp >>> 7) * 283;
        }
        sbox[0] = 99;
        boolean done = false;
        while (!done) {
            done = true;
            try {
                for (int i = 0; i < 255; i++) {
                    int s = exp[255 - i];
                    s |= s << 8;
                    sbox[exp[i]] = (byte) ((s ^ (s >> 4)
                            ^ (s >> 5)
                            ^ (s >> 6)
                            ^ (s >> 7)) ^ 99);
                }
                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 255;
                    int s2 = s << 1 ^ (s >>> 7) * 283;
                    int word = (s << 8) ^ ((s ^ s2) << 24) ^ (s << 16) ^ s2;
                    t0[i] = word;
                    t1[i] = (word << 8) | (word >>> -8);
                    t2[i] = (word << 16) | (word >>> -16);
                    t3[i] = (word << 24) | (word >>> -24);
                }
                int r = 1;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = r;
                    r = (r >>> 7) * 283 ^ (r << 1);
                }
            } catch (Exception e) {
            }
        }
        // placeholder key
        byte[] key = new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};
        int[] w = new int[44];
        int wordIndex = 0;
        for (int c = 0; c < 16; c += 4) {
            w[((wordIndex >> 2) * 4 + wordIndex) & 3] = (key[c] & 255) | ((key[c + 1] & 255) << 8)
                    | ((key[c + 2] & 255) << 16) | (key[c + 3] << 24);
            wordIndex++;
        }
        for (int i = 4; i < 44; i++) {
            int word = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                word = subWordCopy(sbox, rotateRightCopy(word, 8)) ^ rcon[i / 4 - 1];
            }
            w[(i >> 2) * 4 + (i & 3)] = word ^ w[((i - 4) >> 2) * 4 + ((i - 4) & 3)];
        }
        int[] seed = new int[4];
        decodeTablesB = new Object[]{sbox, t0, t1, t2, t3, w, seed, null};
        resolveCallerIndexCopy();
    }

    private static final int rotateRightCopy(int i, int i2) {
        return (i << (-i2)) | (i >>> i2);
    }

    private static final int subWordCopy(byte[] sbox, int word) {
        boolean lookupTried = false;
        boolean fallbackTried = false;
        int result = sbox[14] << 16;
        while (!lookupTried) {
            lookupTried = true;
            try {
                result = (sbox[word & 255] & 255)
                        | ((sbox[(word >> 8) & 255] & 255) << 8)
                        | ((sbox[(word >> 16) & 255] & 255) << 16)
                        | (sbox[(word >> 24) & 255] << 24);
                return result;
            } catch (Exception e) {
            }
        }
        while (!fallbackTried) {
            fallbackTried = true;
            try {
                return (sbox[word & 127] >> 8);
            } catch (Exception e) {
            }
        }
        return result;
    }

    static final String decryptStringCopy(String from) {
        if (decodeTablesB == null) {
            initAltCipherTables();
        }

        // The keystream seed depends on the class and method name of the resolved stack frame.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = (Integer) decodeTablesB[7];
        int key = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();

        int[] seed = (int[]) decodeTablesB[6];
        int[] intKeys = new int[4];
        intKeys[0] = key ^ seed[0];
        intKeys[1] = key ^ seed[1];
        intKeys[2] = key ^ seed[2];
        intKeys[3] = key ^ seed[3];

        int[] roundKeys = (int[]) decodeTablesB[5];
        int[] t0 = (int[]) decodeTablesB[1];
        int[] t1 = (int[]) decodeTablesB[2];
        int[] t2 = (int[]) decodeTablesB[3];
        int[] t3 = (int[]) decodeTablesB[4];
        byte[] sbox = (byte[]) decodeTablesB[0];
        char[] toCharArray = from.toCharArray();
        for (int t = 0; t < toCharArray.length; t++) {
            if (t % 8 == 0) {
                // Next keystream block: one AES-128 encryption of the current state.
                int a0 = intKeys[0] ^ roundKeys[0];
                int a1 = intKeys[1] ^ roundKeys[1];
                int a2 = intKeys[2] ^ roundKeys[2];
                int a3 = roundKeys[3] ^ intKeys[3];
                int r;
                for (r = 4; r < 36; r += 4) {
                    int b0 = t0[a0 & 0xff] ^ t1[(a1 >> 8) & 0xff] ^ t2[(a2 >> 16) & 0xff] ^ t3[a3 >>> 24] ^ roundKeys[r];
                    int b1 = t0[a1 & 0xff] ^ t1[(a2 >> 8) & 0xff] ^ t2[(a3 >> 16) & 0xff] ^ t3[a0 >>> 24] ^ roundKeys[r + 1];
                    int b2 = t0[a2 & 0xff] ^ t1[(a3 >> 8) & 0xff] ^ t2[(a0 >> 16) & 0xff] ^ t3[a1 >>> 24] ^ roundKeys[r + 2];
                    int b3 = t0[a3 & 0xff] ^ t1[(a0 >> 8) & 0xff] ^ t2[(a1 >> 16) & 0xff] ^ t3[a2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    a0 = t0[b0 & 0xff] ^ t1[(b1 >> 8) & 0xff] ^ t2[(b2 >> 16) & 0xff] ^ t3[b3 >>> 24] ^ roundKeys[r];
                    a1 = t0[b1 & 0xff] ^ t1[(b2 >> 8) & 0xff] ^ t2[(b3 >> 16) & 0xff] ^ t3[b0 >>> 24] ^ roundKeys[r + 1];
                    a2 = t0[b2 & 0xff] ^ t1[(b3 >> 8) & 0xff] ^ t2[(b0 >> 16) & 0xff] ^ t3[b1 >>> 24] ^ roundKeys[r + 2];
                    a3 = t0[b3 & 0xff] ^ t1[(b0 >> 8) & 0xff] ^ t2[(b1 >> 16) & 0xff] ^ t3[b2 >>> 24] ^ roundKeys[r + 3];
                }
                int c0 = t0[a0 & 0xff] ^ t1[(a1 >> 8) & 0xff] ^ t2[(a2 >> 16) & 0xff] ^ t3[a3 >>> 24] ^ roundKeys[r];
                int c1 = t0[a1 & 0xff] ^ t1[(a2 >> 8) & 0xff] ^ t2[(a3 >> 16) & 0xff] ^ t3[a0 >>> 24] ^ roundKeys[r + 1];
                int c2 = t0[a2 & 0xff] ^ t1[(a3 >> 8) & 0xff] ^ t2[(a0 >> 16) & 0xff] ^ t3[a1 >>> 24] ^ roundKeys[r + 2];
                int c3 = t0[a3 & 0xff] ^ t1[(a0 >> 8) & 0xff] ^ t2[(a1 >> 16) & 0xff] ^ t3[a2 >>> 24] ^ roundKeys[r + 3];
                int last = r + 4;
                intKeys[0] = roundKeys[last] ^ ((sbox[c0 & 0xff] & 0xff) ^ ((sbox[(c1 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c3 >>> 24] << 24));
                intKeys[1] = roundKeys[last + 1] ^ ((sbox[c1 & 0xff] & 0xff) ^ ((sbox[(c2 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c0 >>> 24] << 24));
                intKeys[2] = roundKeys[last + 2] ^ ((sbox[c2 & 0xff] & 0xff) ^ ((sbox[(c3 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c1 >>> 24] << 24));
                intKeys[3] = roundKeys[last + 3] ^ ((sbox[c3 & 0xff] & 0xff) ^ ((sbox[(c0 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(c1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c2 >>> 24] << 24));
            }
            switch (t % 8) {
                case 0:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[0] >> 16));
                    break;
                case 1:
                    toCharArray[t] = (char) (intKeys[0] ^ toCharArray[t]);
                    break;
                case 2:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[1] >> 16));
                    break;
                case 3:
                    toCharArray[t] = (char) (toCharArray[t] ^ intKeys[1]);
                    break;
                case 4:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[2] >> 16));
                    break;
                case 5:
                    toCharArray[t] = (char) (toCharArray[t] ^ intKeys[2]);
                    break;
                case 6:
                    toCharArray[t] = (char) (toCharArray[t] ^ (intKeys[3] >> 16));
                    break;
                case 7:
                    toCharArray[t] = (char) (toCharArray[t] ^ intKeys[3]);
                    break;
                default:
                    break;
            }
        }
        return new String(toCharArray);
    }

    // Finds the stack frame whose class and method name hash to the marker value; index 3 if the lookup fails.
    private static final void resolveCallerIndexCopy() {
        boolean done = false;
        while (!done) {
            try {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                for (int i = 1, l = elements.length; i < l; i++) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        sb.append(elements[i].getClassName()).append(elements[i].getMethodName());
                    } catch (Exception e) {
                        decodeTablesB[7] = 4;
                    } catch (Throwable t) {
                        if (sb.toString().hashCode() != 1007833857) {
                            throw t;
                        }
                        decodeTablesB[7] = i;
                        return;
                    }
                    if (sb.toString().hashCode() == 1007833857) {
                        decodeTablesB[7] = i;
                        return;
                    }
                }
                decodeTablesB[7] = 3;
                return;
            } catch (Exception e) {
            }
            done = true;
        }

        decodeTablesB[7] = 3;
    }

    private static final void initCipherTables() {
        int exp[] = new int[256];
        int tmp;
        byte sbox[] = new byte[256];
        int t0[] = new int[256];
        int t1[] = new int[256];
        int t2[] = new int[256];
        int t3[] = new int[256];
        int rcon[] = new int[30];
        tmp = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = tmp;
            tmp = tmp ^ (tmp << 1) ^ ((tmp >>> 7) * 0x11b);
        }

        sbox[0] = (byte) 0x63;
        boolean done = false;
        while (!done) {
            done = true;
            try {
                for (int i = 0; i < 255; i++) {
                    int s = exp[255 - i];
                    s |= s << 8;
                    sbox[exp[i]] = (byte) ((s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7)) ^ 0x63);
                }

                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xFF;
                    int s2 = s << 1 ^ ((s >>> 7) * 0x11b);
                    int word = (s << 8) ^ ((s ^ s2) << 24) ^ (s << 16) ^ s2;
                    t0[i] = word;
                    t1[i] = (word << 8) | (word >>> -8);
                    t2[i] = (word << 16) | (word >>> -16);
                    t3[i] = (word << 24) | (word >>> -24);
                }
                int r = 1;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = r;
                    r = ((r >>> 7) * 0x11b) ^ (r << 1);
                }
            } catch (Exception e) {
            }
        }
        // placeholder key
        byte[] key = new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};
        int[] w = new int[44];
        int wordIndex = 0;
        for (int c = 0; c < 16; c += 4) {
            w[((wordIndex >> 2) * 4 + wordIndex) & 3] = (key[c] & 255) | ((key[c + 1] & 255) << 8)
                    | ((key[c + 2] & 255) << 16) | (key[c + 3] << 24);
            wordIndex++;
        }
        for (int i = 4; i < 44; i++) {
            tmp = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                tmp = subWord(sbox, rotateRight(tmp, 8)) ^ rcon[(i / 4) - 1];
            }
            w[(i >> 2) * 4 + (i & 3)] = tmp ^ w[((i - 4) >> 2) * 4 + ((i - 4) & 3)];
        }
        int[] seed = new int[4];
        decodeTablesA = new Object[]{sbox, t0, t1, t2, t3, w, seed, null};
        resolveCallerIndex();
    }

    public Boolean canUpload() {
        return this.handler.canUpload(this);
    }

    public Boolean upload() {
        this.uploaded = true;
        return this.handler.upload(this);
    }
}
