package telemetry.client;

import android.content.Context;
import android.os.Looper;

import common.internal.TelemetryLoggingOptions;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * This is the factory held by TelemetryClient's static Api. It builds the service client
 * for each connection.
 */
final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    TelemetryClientBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // The options arrive as Object and must be a TelemetryLoggingOptions, or the cast throws.
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryLoggingOptions) options, connectionCallbacks, connectionFailedListener);
    }
}
