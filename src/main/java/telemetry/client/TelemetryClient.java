/*
 * Sends telemetry records through Google Play services. Each send wraps the data in a
 * TelemetryDataCall and marks the call as needing TELEMETRY_FEATURE. The call then goes through
 * GoogleApi as a best-effort write. The call runs against the TelemetryServiceClient that
 * TelemetryClientBuilder creates for the connection.
 */
package telemetry.client;

import android.content.Context;

import common.internal.TelemetryLoggingOptions;
import common.internal.TelemetryLogger;
import features.TelemetryFeatures;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

/**
 * Sends TelemetryData through one static Api, so every instance uses the same client key
 * and builder.
 */
public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLogger {

    private static final Api.ClientKey<TelemetryServiceClient> clientKey = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> clientBuilder = new TelemetryClientBuilder();
    private static final Api<TelemetryLoggingOptions> api = new Api<>("ClientTelemetry.API", clientBuilder, clientKey);

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        // Default settings are passed, so the GoogleApi base class chooses the looper and
        // exception mapping.
        super(context, api, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> send(TelemetryData telemetryData) {
    	TaskApiCall.Builder<TelemetryServiceClient, Void> callBuilder = TaskApiCall.builder();
        callBuilder.setFeatures(TelemetryFeatures.TELEMETRY_FEATURE);
        // With automatic resolution off, a service without the required feature is not asked to
        // install it before the call runs.
        callBuilder.setAutoResolveMissingFeatures(false);
        callBuilder.run(new TelemetryDataCall(telemetryData));
        // The returned Task finishes when TelemetryDataCall sets its result after logging, or
        // fails if the call cannot run.
        return doBestEffortWrite(callBuilder.build());
    }
}
