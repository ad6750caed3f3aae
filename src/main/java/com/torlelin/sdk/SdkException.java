/*
 * Checked exception carrying only a message, for failures inside the SDK.
 */
package com.torlelin.sdk;

/**
 * A failure inside the SDK, handed to {@link ErrorReporter}.
 */
class SdkException extends Exception {

    SdkException(String message) {
        super(message);
    }
}
