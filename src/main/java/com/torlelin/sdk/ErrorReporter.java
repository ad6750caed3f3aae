/*
 * Logs SDK failures at error level under one fixed tag; record only forwards to report.
 */
package com.torlelin.sdk;

import android.util.Log;

/**
 * Writes the SDK's failures to the Android log.
 */
final class ErrorReporter {

    private static final String TAG = "TorlelinSdk";

    static void report(Throwable error) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    static void record(Throwable error) {
        report(error);
    }

    private ErrorReporter() {}
}
