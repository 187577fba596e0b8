package com.crashlytics.android.core;

import io.fabric.sdk.android.Fabric;

/**
 * Stand-in for Crashlytics' core kit (not served by any registry): holds the disabled flag only.
 */
public class CrashlyticsCore extends Fabric.Kit {

    public final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
