/*
 * Builds TelemetryLogger instances, each a new TelemetryClient for the given context and options;
 * create uses the DEFAULT options.
 */
package common.internal;

import android.content.Context;

import telemetry.client.TelemetryClient;

public class TelemetryClientFactory {
    /**
     * TelemetryLoggingOptions.DEFAULT carries a null api name.
     */
    public static TelemetryLogger create(Context context) {
        return createWithOptions(context, TelemetryLoggingOptions.DEFAULT);
    }

    public static TelemetryLogger createWithOptions(Context context, TelemetryLoggingOptions options) {
        // Each call makes a new client, and nothing is cached.
        return new TelemetryClient(context, options);
    }
}
