/*
 * Produces a per-device identifier string. It picks one of 21 strings decoded when the class
 * loads, using the hash of a secure setting read through a content resolver, and keeps the
 * formatted result in a static cache. Every string, including the names used for reflection, the
 * setting key, the error text and the format pattern, is rebuilt on demand by decodeString from
 * the shared byte table. The static initializer fills candidateIds before computeDeviceId can
 * index it, because class loading runs it first.
 */
package com.torlelin.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

final class DeviceIdProvider {

    /**
     * Shared source for every decoded string; each decodeString call reads a run of consecutive
     * entries from an index derived from its position argument, so changing one entry changes
     * every string whose run covers it.
     */
    private static final byte[] encodedData = {94, 49, -22, 62, 0, -8, -10, -1, -51, -7, -5, -6, 0, 2, -9, 1, -58, 48, -13, -6,
            -47, -3, 9, -12, 2, -3, -22, 26, -34, 1, 33, -46, -8, 42, -46, -2, -1, -14, -11, 71, -6, 4, -18, 8, -58, -2,
            1, 13, 9, -18, 5, -19, -2, 1, 0, 0, -15, 0, -53, 48, -14, 3, -8, -52, 43, -3, -12, 42, -4, -5, -10, -8, -5,
            -45, 35, 2, 47, -4, -7, -57, 45, -6, -49, -8, 38, -51, -3, -7, 46, -2, -6, -6, -8, -1, -5, -11, -5, -2, 0,
            -57, 45, -56, 40, -18, 5, -19, -2, 1, 0, 49, -58, -17, -4, -11, 10, -14, -11, 65, -26, -49, -4, -11, 10,
            -24, -1, -6, -2, -51, 38, -7, 3, -57, -4, 44, -51, 43, -57, 49, -54, -8, 40, -2, -4, -6, -5, -10, -45, -9,
            47, -4, -10, -7, -56, 44, -8, -3, -6, -52, -3, 37, -2, -5, -2, -51, 44, -6, -3, -11, -3, -53, -1, -4, -14,
            -9, 46, -9, -2, -10, -50, 47, -56, 48, -17, -5, -1, -8, 52, 6, -5, -60, -20, 67, 3, -83, 64, -76, 0, 10,
            -16, -18, 0, 6, 1, -21, 64, -58, -17, -3, 57, -55, -18, 5, -19, -2, 1, 0, 48, -57, -17, -4, 3, -8, -3, -56,
            46, -56, 45, -9, -5, -2, -1, -56, -3, 36, 0, -9, -3, 1, -11, -5, -6, 9, -12, 2, -3, -22, 26, -34, 1, 33,
            -46, -8, 42, -46, -2, -1, -14, -11, 71, -6, 4, -18, 8, -74, -18, -5, -2, -8, 65, -3, -20, 44, -49, -4, -11,
            10, -14, -11, 29, -24, -19, -1, -2, -15, 12, -18, 9, -12, 2, -3, -22, 26, -34, 1, 33, -46, -8, 42, -46, -2,
            -1, -14, -11, 71, -6, 4, -18, 8, -78, -10, 5, -6, -24, 83, -78, -15, 48, -6, -53, 39, 0, -11, -4, -1, -54,
            -52, 0, -6, 36, -48, -5, -4, -7, 42, -1, -51, -10, 40, -49, -6, -2, 43, -7, -3, -4, -10, 43, -7, -3, -49,
            43, -3, -51, 41, -7, 2, -5, -12, 0, -1, -57, -53, 42, -50, -4, 38, -1, -2, -56, 47};

    /**
     * Combined with constants by bitwise OR to form positions: 39 | 0x108 gives 303 and 39 | 0x98
     * gives 191.
     */
    private static int offset = 39;

    /**
     * Null until the first format in computeDeviceId; afterwards each call returns this string
     * without reading the setting again.
     */
    private static String cachedId = null;

    private static final String[] candidateIds;

    static {
        String[] values = new String[21];
        // All 21 candidates are decoded with this one length byte, so each has length + 4
        // characters.
        byte length = encodedData[187];
        values[0] = decodeString(227, length, (byte) (length | 0x39));
        values[1] = decodeString(285, encodedData[187], (byte) -encodedData[37]);
        values[2] = decodeString(294, encodedData[187], (byte) -encodedData[42]);
        values[3] = decodeString(offset | 0x108, encodedData[187], encodedData[3]);
        values[4] = decodeString(267, encodedData[187], encodedData[117]);
        values[5] = decodeString(236, encodedData[187], (byte) (encodedData[3] - 1));
        values[6] = decodeString(encodedData[4], encodedData[187], (byte) (encodedData[3] - 1));
        values[7] = decodeString(276, encodedData[187], (byte) 59);
        values[8] = decodeString(encodedData[233], encodedData[187], (byte) -encodedData[189]);
        values[9] = decodeString(209, encodedData[187], (byte) (encodedData[191] - 1));
        values[10] = decodeString(-encodedData[42], encodedData[187], (byte) -encodedData[56]);
        values[11] = decodeString(encodedData[22], encodedData[187], (byte) -encodedData[189]);
        values[12] = decodeString(218, encodedData[187], encodedData[194]);
        values[13] = decodeString(188, encodedData[187], (byte) -encodedData[111]);
        values[14] = decodeString(348, encodedData[187], (byte) -encodedData[16]);
        values[15] = decodeString(200, encodedData[187], (byte) 59);
        values[16] = decodeString(129, encodedData[187], (byte) -encodedData[56]);
        values[17] = decodeString(encodedData[27] + 1, encodedData[187], (byte) -encodedData[189]);
        values[18] = decodeString(357, encodedData[187], (byte) (encodedData[3] - 1));
        values[19] = decodeString(encodedData[80], encodedData[187], (byte) -encodedData[37]);
        values[20] = decodeString(138, encodedData[187], encodedData[194]);
        // The hash in computeDeviceId is taken modulo this array's length, so adding or removing
        // entries changes which candidate a given device receives.
        candidateIds = values;
    }

    static String getDeviceId(Context context) {
        return computeDeviceId(context);
    }

    // Picks one candidate by hashing a secure setting of the device and caches the formatted result.
    private static String computeDeviceId(Context context) {
        if (cachedId == null) {
            int index = 0;
            try {
                // Switching to the application context means the resolver comes from the
                // application rather than from whichever component the caller passed.
                context = context.getApplicationContext();
                ContentResolver resolver;
                try {
                    // A no-argument method, named by decoded strings, is invoked on the context
                    // and its result is used as the resolver; any failure here ends in the outer
                    // catch.
                    resolver = (ContentResolver) Class.forName(
                            decodeString(258, (byte) -encodedData[51], (byte) -encodedData[42]))
                            .getMethod(decodeString(92, (byte) -encodedData[37], encodedData[284]), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                } catch (Throwable e) {
                    // Rethrows the exception raised inside the invoked method so the report names
                    // that failure instead of the reflection wrapper.
                    throw e.getCause();
                }
                // A null result, meaning the setting is absent, leads to candidate 0.
                String settingValue = Settings.Secure.getString(resolver,
                        decodeString(312, encodedData[187], (byte) -encodedData[42]));
                if (settingValue != null) {
                    // hashCode % 21 lies between -20 and 20 and abs brings it into 0..20; for
                    // example a hash of -45 gives -45 % 21 = -3 and index 3.
                    index = Math.abs(settingValue.hashCode() % candidateIds.length);
                } else {
                    index = 0;
                }
                if (index >= candidateIds.length || index < 0) {
                    String msg = decodeString(75, (byte) (encodedData[27] + 1), encodedData[4]) + index;
                    // An out-of-range index is reported with a decoded message prefix followed by
                    // the number, then replaced by 0 so the lookup below stays inside the array.
                    ErrorReporter.report(new SdkException(msg));
                    index = 0;
                }
            } catch (Throwable e) {
                // Failures are reported rather than thrown; index keeps its last value, 0 if the
                // failure came before hashing, and a formatted id is still cached.
                ErrorReporter.report(e);
            }
            // The chosen candidate is inserted into a decoded pattern; Locale.US keeps the output
            // independent of the device's locale settings.
            cachedId = String.format(Locale.US, decodeString(179, encodedData[84], (byte) -encodedData[38]),
                    candidateIds[index]);
        }
        return cachedId;
    }

    static String getConstant() {
        // Decodes from position 191; the result has the table's length byte plus 4 characters.
        return decodeString(offset | 0x98, encodedData[4], encodedData[3]);
    }

    // Rebuilds a string from the encoded table; each character is derived from the previous one.
    private static String decodeString(int position, byte length, byte initial) {
        // Positions count back from 361, so a larger position starts reading earlier in the table;
        // position 361 starts at entry 0.
        int start = 361 - position;
        // The first output byte is 115 - initial and is written before any table entry is read.
        int value = 115 - initial;
        int size = length + 4;
        byte[] data = encodedData;
        byte[] out = new byte[size];
        int readIndex;
        int outIndex;
        if (data == null) {
            readIndex = start;
            readIndex++;
            value = -start + size - 5;
            outIndex = 0;
        } else {
            readIndex = start;
            outIndex = 0;
        }
        while (true) {
            int next = outIndex + 1;
            out[outIndex] = (byte) value;
            // The loop stops once size bytes are written, so a call reads size - 1 table entries
            // beginning at start.
            if (next == size) {
                // This String constructor maps each byte to a char in 0..255 with a zero high
                // byte, and intern returns the pooled instance for equal strings.
                return new String(out, 0).intern();
            }
            byte delta = data[readIndex];
            readIndex++;
            // Each following byte is the previous one minus the table entry minus 5; initial 15
            // gives a first byte of 100, and an entry of -6 then gives 100 + 6 - 5 = 101.
            value = -delta + value - 5;
            outIndex = next;
        }
    }

    /**
     * Private constructor keeps the class static-only.
     */
    private DeviceIdProvider() {}
}
