/*
 * Constant Play services Feature descriptors: CLIENT_TELEMETRY at version 1, and an array holding
 * only that feature.
 */
package features;

import com.google.android.gms.common.Feature;

/** The feature the client telemetry service offers, and the list the client asks for. */
public final class TelemetryFeatures {
    public static final Feature TELEMETRY_FEATURE = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL_FEATURES = {TELEMETRY_FEATURE};

    /**
     * The private constructor leaves the class as a holder for constants only.
     */
    private TelemetryFeatures() {
    }
}
