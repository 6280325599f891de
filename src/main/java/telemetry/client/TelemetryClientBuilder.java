package telemetry.client;

import android.content.Context;
import android.os.Looper;

import api.ApiDefinition;
import common.internal.ApiKey;

import com.google.android.gms.common.api.internal.k_2;

/**
 * This is the factory held by TelemetryClient's static ApiDefinition. It builds the service client
 * for each connection.
 */
final class TelemetryClientBuilder extends ApiDefinition.ClientBuilder {
    TelemetryClientBuilder() {
    }

    @Override
    public final ApiDefinition.ApiOptionsInfo buildClient(Context context, Looper looper, com.google.android.gms.common.internal.d_2 initializerContext, Object apiKey, com.google.android.gms.common.api.internal.d_2 itemDecorator, k_2 itemInterface) {
        // The options arrive as Object and must be an ApiKey, or the cast throws.
        ApiKey apiKey2 = (ApiKey) apiKey;
        TelemetryServiceClient telemetryServiceClient = new TelemetryServiceClient(context, looper, initializerContext, apiKey2, itemDecorator, itemInterface);
        return telemetryServiceClient;
    }
}
