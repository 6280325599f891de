package common.internal;

import android.content.Context;

import telemetry.client.TelemetryClient;

public class TelemetryClientFactory {
    /**
     * ApiKey.DEFAULT carries a null api name.
     */
    public static TelemetryLogger create(Context context) {
        return createWithKey(context, ApiKey.DEFAULT);
    }

    public static TelemetryLogger createWithKey(Context context, ApiKey apiKey) {
        return new TelemetryClient(context, apiKey);
    }
}
