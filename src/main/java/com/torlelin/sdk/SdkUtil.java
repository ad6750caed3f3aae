/*
 * Static helpers: an OS major-version check, a hex digest of a string computed through
 * reflectively loaded classes, a date formatter, and rounded readings of the monotonic nanosecond
 * clock. The algorithm name, class and method names, hex padding and date pattern are all decoded
 * from the shared byte table by decodeString. The three reflective steps in digestHex run in a
 * fixed order: obtain an instance, feed it the input bytes, then read the result.
 */
package com.torlelin.sdk;

import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public final class SdkUtil {
    /**
     * Read by decodeString starting at entry 44 - position, so the positions and lengths used
     * elsewhere depend on the exact entries.
     */
    private static final byte[] encodedData = {121, -65, 74, -13, -2, -8, 5, 22, -36, 44, 12, 8, -12, 20, -4, 9, 7, -46, 37, 7,
            -23, 81, 7, 7, 7, -82, 47, 7, -7, 58, 7, -44, 64, 7, 2, -5, 4, 26, -8, 12, 5, 5, 21, 8, -2, 28, -14, -44,
            76, -7, 5, 25, 4, -2, 18, 12, -68, 38, 31, 21, 7, -11, 13, 5, -26, 44, 5, 5, 21, 8};

    /**
     * Shifted right by 2 to give 40, used as both position and initial for the algorithm name.
     */
    private static int mask = 160;

    SdkUtil() {}

    public static boolean isLollipopOrLater() {
        // Compare the whole major version so that releases like "10" are not read as "1".
        String release = Build.VERSION.RELEASE;
        int dot = release.indexOf('.');
        // A release without a dot, such as "12", is parsed whole; "4.4.2" yields 4 and returns
        // false.
        return Integer.parseInt(dot < 0 ? release : release.substring(0, dot)) >= 5;
    }

    public static final String digestHex(String string) {
        try {
            String hash;
            try {
                String algorithm = decodeString((byte) (mask >>> 2), encodedData[34], (byte) (mask >>> 2));
                Object md;
                try {
                    // A static method taking one String is looked up on a decoded class and
                    // invoked with the algorithm name; its return value is the instance used by
                    // the next two calls.
                    md = Class.forName(decodeString((byte) 0, encodedData[37], (byte) -encodedData[61]))
                            .getMethod(decodeString(encodedData[57], (byte) (encodedData[15] + 1), (byte) -encodedData[46]),
                                    String.class)
                            .invoke(null, algorithm);
                } catch (Throwable e) {
                    // Rethrows the cause raised inside the invoked method so the
                    // NoSuchAlgorithmException catch below can match it directly.
                    throw e.getCause();
                }

                // getBytes without a charset uses the platform default, so the digest depends on
                // that encoding for non-ASCII input.
                byte[] bytes = string.getBytes();

                try {
                    byte length = encodedData[6];
                    // A method taking byte[] is invoked on the instance with the input bytes
                    // before the result is read.
                    Class.forName(decodeString((byte) 0, encodedData[37], (byte) -encodedData[61]))
                            .getMethod(decodeString((byte) (encodedData[15] + 1), length, (byte) (length - 5)),
                                    byte[].class)
                            .invoke(md, bytes);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                byte[] digest;
                try {
                    byte position = encodedData[6];
                    // A no-argument method on the same instance returns the result as a byte
                    // array.
                    digest = (byte[]) Class.forName(decodeString((byte) 0, encodedData[37], (byte) -encodedData[61]))
                            .getMethod(decodeString(position, position, (byte) (encodedData[54] - 1)), (Class<?>[]) null)
                            .invoke(md, (Object[]) null);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                StringBuffer hexString = new StringBuffer();

                for (int i = 0; i < digest.length; i++) {
                    // Masking with 0xFF turns negative bytes into 0..255, so each byte yields one
                    // or two hex digits; -1 becomes ff.
                    String hex = Integer.toHexString(0xFF & digest[i]);
                    while (hex.length() < 2) {
                        // Length 0 decodes a one-character string; a byte of 10 gives "a", which
                        // receives one prefix to reach two characters.
                        hex = decodeString((byte) (encodedData[15] + 1), (byte) 0, (byte) 69) + hex;
                    }
                    hexString.append(hex);
                }

                hash = hexString.toString();
            } catch (NoSuchAlgorithmException nsae) {
                ErrorReporter.record(nsae);
                // An unavailable algorithm is recorded and yields an empty string instead of an
                // exception.
                hash = "";
            }
            return hash;
        } catch (Throwable e) {
            // Causes of failed reflective calls are passed on unchanged.
            throw sneakyThrow(e);
        }
    }

    static String formatDate(long time) {
        Date date = new Date(time);
        byte length = encodedData[54];
        // Formatting uses the decoded pattern with the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                decodeString(encodedData[45], length, (byte) (length - 1)));
        return simpleDateFormat.format(date);
    }

    static int currentSeconds() {
        // Adding half a second before dividing rounds to the nearest second; nanoTime has an
        // arbitrary origin, so only differences between readings are meaningful.
        return (int) ((System.nanoTime() + 500000000) / 1000000000);
    }

    static int currentMillis() {
        // Same rounding, to the nearest millisecond.
        return (int) ((System.nanoTime() + 500000) / 1000000);
    }

    // Rebuilds a string from the encoded table; each character is derived from the previous one.
    private static String decodeString(byte position, byte length, byte initial) {
        // The first output byte is 117 - initial.
        int value = 117 - initial;
        byte[] data = encodedData;
        // readIndex is incremented before each read, so the first entry used is 44 - position;
        // position 0 starts at entry 44.
        int readIndex = 43 - position;
        // size is length + 1, so length 0 gives a single character with no table read.
        int size = length + 1;
        byte[] out = new byte[size];
        int last = size - 1;
        int outIndex;
        if (data == null) {
            value = readIndex + value - 7;
            outIndex = 0;
        } else {
            outIndex = 0;
        }
        while (true) {
            out[outIndex] = (byte) value;
            readIndex++;
            int next = outIndex + 1;
            if (outIndex == last) {
                return new String(out, 0).intern();
            }
            // Each next byte is table entry + previous - 7; initial 17 gives 100 first, and an
            // entry of 9 then gives 102.
            value = data[readIndex] + value - 7;
            outIndex = next;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
