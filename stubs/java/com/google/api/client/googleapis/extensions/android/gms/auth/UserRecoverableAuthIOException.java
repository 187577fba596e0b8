package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

/**
 * Stands in for Google sign-in's UserRecoverableAuthIOException (google-api-client-android): an
 * I/O error of a request whose account needs the user's consent first; getIntent() is the screen
 * that asks for it.
 */
public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public final Intent getIntent() {
        return new Intent(intent);
    }
}
