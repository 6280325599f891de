package telemetry.client;

import com.google.android.gms.common.api.internal.m_2;
import com.google.android.gms.common.internal.TelemetryData;

import tasks.CompletionSource;

/**
 * This call sends telemetryData to the bound service. The client must be a TelemetryServiceClient
 * and the source a CompletionSource<Void>.
 */
public final class TelemetryDataCall implements m_2 {

    public final TelemetryData telemetryData;

    public TelemetryDataCall(TelemetryData data) {
        telemetryData = data;
    }

    @Override
    public final void a(Object client, Object source) {
        TelemetryData data = telemetryData;
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) client;
        CompletionSource<Void> completionSource = (CompletionSource<Void>) source;
        int index = TelemetryClient.DEFAULT_INDEX;
        ((ClientTelemetryService) serviceClient.D()).logTelemetryData(data);
        // The task completes only after logTelemetryData returns without throwing.
        completionSource.setResult(null);
    }
}
