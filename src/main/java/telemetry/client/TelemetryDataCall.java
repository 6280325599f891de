package telemetry.client;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * This call sends telemetryData to the bound service. The client must be a TelemetryServiceClient
 * and the source a TaskCompletionSource<Void>.
 */
public final class TelemetryDataCall implements RemoteCall {

    public final TelemetryData telemetryData;

    public TelemetryDataCall(TelemetryData data) {
        telemetryData = data;
    }

    @Override
    public final void accept(Object client, Object source) throws RemoteException {
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) client;
        TaskCompletionSource<Void> completionSource = (TaskCompletionSource<Void>) source;
        ((ClientTelemetryService) serviceClient.getService()).logTelemetryData(telemetryData);
        // The task completes only after logTelemetryData returns without throwing.
        completionSource.setResult(null);
    }
}
