/*
 * Immutable Api options for a telemetry client; they carry only an optional API name, are made
 * through Builder and are written into a Bundle by toBundle.
 */
package common.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

/**
 * Options compare and hash only by apiName, which may be null.
 */
public class TelemetryLoggingOptions implements Api.ApiOptions {
    /**
     * Built with apiName left null.
     */
    public static final TelemetryLoggingOptions DEFAULT = builder().build();
    /**
     * The only state, and final, so equality and hash code never change after construction.
     */
    private final String apiName;

    /**
     * Package-private, so code outside the package gets instances only through the builder or
     * DEFAULT.
     */
    TelemetryLoggingOptions(String str) {
        this.apiName = str;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof TelemetryLoggingOptions)) {
            return false;
        }
        return Objects.equal(this.apiName, ((TelemetryLoggingOptions) obj).apiName);
    }

    /**
     * A null apiName gives an empty Bundle without an "api" entry.
     */
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (this.apiName != null) {
            bundle.putString("api", this.apiName);
        }
        return bundle;
    }

    @Override
    public final int hashCode() {
        // Uses the same field as equals, so equal options hash alike.
        return Objects.hashCode(this.apiName);
    }

    /**
     * build passes the builder's current apiName to a new instance each time; two builds with the
     * same name are equal but are not the same object.
     */
    public static class Builder {
        private String apiName;

        Builder() {
        }

        public TelemetryLoggingOptions build() {
            return new TelemetryLoggingOptions(this.apiName);
        }
    }
}
