package telemetry.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import common.internal.ApiKey;
import features.TelemetryFeatures;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.k_2;

/**
 * Binds to the client telemetry service through the action from F(). The options are sent to it as
 * the Bundle from A().
 */
public final class TelemetryServiceClient extends com.google.android.gms.common.internal.e_2 {

    private final ApiKey options;

    public TelemetryServiceClient(Context context, Looper looper, com.google.android.gms.common.internal.d_2 initializerContext,
                                  ApiKey options, com.google.android.gms.common.api.internal.d_2 itemDecorator,
                                  k_2 itemInterface) {
        super(context, looper, 270, initializerContext, itemDecorator, itemInterface);
        this.options = options;
    }

    @Override
    protected final Bundle A() {
        return this.options.toBundle();
    }

    @Override
    protected final String E() {
        // This descriptor must match the one queried in s(), or binders are not recognised.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean I() {
        return true;
    }

    @Override
    public final int p() {
        return 203400000;
    }

    @Override
    public final Feature[] v() {
        // These features are advertised as available from this service.
        return TelemetryFeatures.ALL_FEATURES;
    }

    @Override
    protected final IInterface s(IBinder ibinder) {
        // A null binder means there is no connection, so no interface is returned.
        if (ibinder == null) {
            return null;
        }
        // Inside the same process the local interface is reused. Otherwise the binder is wrapped
        // in a ClientTelemetryService proxy.
        IInterface iInterface = ibinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return iInterface instanceof ClientTelemetryService ? (ClientTelemetryService) iInterface : new ClientTelemetryService(ibinder);
    }
}
