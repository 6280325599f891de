package telemetry.client;

import android.content.Context;

import api.ApiDefinition;
import api.ServiceApiClient;
import common.internal.ApiKey;
import common.internal.TelemetryLogger;
import features.TelemetryFeatures;

import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.internal.TelemetryData;

import tasks.Task;

/**
 * Sends TelemetryData through one static ApiDefinition, so every instance uses the same client key
 * and builder.
 */
public final class TelemetryClient extends ServiceApiClient<ApiKey> implements TelemetryLogger {

	public static final int DEFAULT_INDEX = 0;
    private static final ApiDefinition.ClientKey<TelemetryServiceClient> clientKey = new ApiDefinition.ClientKey<>();
    private static final ApiDefinition.ClientBuilder<TelemetryServiceClient, ApiKey> clientFactory = new TelemetryClientBuilder();
    /**
     * The name, factory and key together tie this API to TelemetryServiceClient.
     */
    private static final ApiDefinition<ApiKey> apiClient = new ApiDefinition<>("ClientTelemetry.API", clientFactory, clientKey);

    public TelemetryClient(Context context, ApiKey apiKey) {
        super(context, apiClient, apiKey, ServiceApiClient.Settings.DEFAULT);
    }

    @Override
    public final Task<Void> send(TelemetryData telemetryData) {
    	o_2.a_2 itemInstaller = com.google.android.gms.common.api.internal.o_2.a();
        itemInstaller.d(TelemetryFeatures.TELEMETRY_FEATURE);
        itemInstaller.c(false);
        itemInstaller.b(new TelemetryDataCall(telemetryData));
        return submit(itemInstaller.a());
    }
}
