/*
 * Connects to the Play services telemetry service and turns its binder into the
 * ClientTelemetryService that TelemetryDataCall logs through. The options given at construction
 * are kept for the client's life and turned into a Bundle for each service request. The advertised
 * features let calls needing TELEMETRY_FEATURE be checked against the connected service.
 */
package telemetry.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import common.internal.TelemetryLoggingOptions;
import features.TelemetryFeatures;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Binds to the client telemetry service through the action from getStartServiceAction(). The options
 * are sent to it as the Bundle from getGetServiceRequestExtraArgs().
 */
public final class TelemetryServiceClient extends GmsClient {

    private final TelemetryLoggingOptions options;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings,
                                  TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks,
                                  OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.options.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        // This descriptor must match the one queried in createServiceInterface(), or binders are not recognised.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        // The connection requires the service APK to be at least this version.
        return 203400000;
    }

    @Override
    public final Feature[] getApiFeatures() {
        // Calls that need a feature, such as TELEMETRY_FEATURE from TelemetryClient, are checked
        // against this list.
        return TelemetryFeatures.ALL_FEATURES;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder ibinder) {
        // A null binder gives no interface.
        if (ibinder == null) {
            return null;
        }
        IInterface iInterface = ibinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // An in-process binder returns its own ClientTelemetryService, and any other binder is
        // wrapped in a new ClientTelemetryService proxy.
        return iInterface instanceof ClientTelemetryService ? (ClientTelemetryService) iInterface : new ClientTelemetryService(ibinder);
    }
}
