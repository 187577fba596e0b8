package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

/**
 * Stand-in for Crashlytics crash reporting (not served by any registry): it only logs what it is
 * given.
 */
public class Crashlytics extends Fabric.Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }

    public static class Builder {
        public Builder core(Fabric.Kit core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
