/*
 * Checks the common internal support types under Robolectric with the plain Application.
 * Parcelable creators must read back exactly what their types write, and binder stubs must
 * dispatch by transaction code while proxies reach them. Other tests cover how the root telemetry
 * config manager handles versions, how a Status becomes an exception, string lookup by name,
 * error-code caching, and a dialog click that starts an activity for a result. Parcel round trips
 * go through readBack, which checks both that a creator consumes every byte and that its copy
 * writes the same bytes again.
 */
package common.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.zzk;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telemetry.client.TelemetryServiceClient;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonInternalTest {

    /** Writes value, reads it back with creator, and checks that the copy writes the same bytes. */
    private static Object readBack(Parcelable value, Parcelable.Creator<?> creator) {
        // A second parcel is used later, so the copy is written on its own and not appended after
        // the original's bytes.
        Parcel written = Parcel.obtain();
        value.writeToParcel(written, 0);
        // Rewound to the start; otherwise the creator would read from the end of what was just
        // written.
        written.setDataPosition(0);
        Object read = creator.createFromParcel(written);
        // A position equal to the size shows that the creator read every field the writer wrote,
        // no fewer and no more.
        assertEquals(written.dataSize(), written.dataPosition());
        Parcel again = Parcel.obtain();
        ((Parcelable) read).writeToParcel(again, 0);
        // Comparing the marshalled bytes catches fields read back into the wrong slot, which the
        // position check alone would miss, and it needs no equals on the type.
        assertArrayEquals(written.marshall(), again.marshall());
        written.recycle();
        again.recycle();
        return read;
    }

    @Test
    public void creatorsReadBackWhatWasWritten() {
        // ClientIdentity is also compared with equals, so its equals must cover what was written
        // to the parcel.
        ClientIdentity identity = new ClientIdentity(10042, "com.norvato.android.traffic.plus");
        assertEquals(identity, readBack(identity, new ClientIdentityCreator()));
        // The root config is written inside the outer one, and after the round trip its version is
        // read back through zza.
        ConnectionTelemetryConfiguration config = (ConnectionTelemetryConfiguration) readBack(
                new ConnectionTelemetryConfiguration(new RootTelemetryConfiguration(3, true, false, 10, 500), true, false,
                        new int[] {1, 2}, 7, new int[] {3}), new ConnectionTelemetryConfigCreator());
        assertArrayEquals(new int[] {1, 2}, config.getMethodInvocationMethodKeyAllowlist());
        assertEquals(3, config.zza().getVersion());
        MethodInvocation call = new MethodInvocation(1, 2, 3, 4L, 5L, "six", "seven", 8, 9);
        // MethodInvocation is only round-tripped; readBack's byte comparison covers all nine
        // values.
        readBack(call, new MethodInvocationCreator());
        // TelemetryData carries a list holding that call, so the list layout is round-tripped too;
        // the value read through zaa must equal the 270 passed in.
        TelemetryData data = (TelemetryData) readBack(new TelemetryData(270, Collections.singletonList(call)), new TelemetryDataCreator());
        assertEquals(270, data.zaa());
    }

    @Test
    public void certDataProxyCallsStub() throws Exception {
        Object cert = new Object();
        // An anonymous stub answers both calls locally. asInterface on it returns the same object,
        // while the proxy built on it must hand back its answers.
        CertDataStub stub = new CertDataStub() {
            @Override
            public IObjectWrapper getCertData() {
                return ObjectWrapper.wrap(cert);
            }

            @Override
            public int getVersion() {
                return 7;
            }
        };
        assertSame(stub, CertDataStub.asInterface(stub));
        ICertData proxy = new CertDataProxy(stub);
        assertEquals(7, proxy.getVersion());
        // Unwrapping gives the very object the stub wrapped, because both sides live in one
        // process.
        assertSame(cert, ObjectWrapper.unwrap(proxy.getCertData()));
    }

    @Test
    public void gmsCallbacksDispatchByCode() throws Exception {
        // Each callback is recorded as one line, so the final list shows both the order of the
        // calls and the arguments each code produced.
        List<String> calls = new ArrayList<>();
        IGmsCallbacksStub stub = new IGmsCallbacksStub() {
            @Override
            public void onAccountCallback(int i, IBinder binder, zzk info) {
                calls.add("account " + i + " " + (info != null));
            }

            @Override
            public void onPostInitBundle(int i, Bundle bundle) {
                calls.add("bundle " + i + " " + bundle.getString("k"));
            }

            @Override
            public void onPostInitComplete(int i, IBinder binder, Bundle bundle) {
                calls.add("complete " + i + " " + (binder == this) + " " + bundle);
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        // Codes 1 to 3 reach onPostInitComplete, onPostInitBundle and onAccountCallback. Code 4
        // writes the same data as code 3 but must make transact return false and record no call.
        for (int code = 1; code <= 4; code++) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // Each parcel starts with the interface token and then an int equal to the code times
            // ten, so each recorded call can be told apart.
            data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsCallbacks");
            data.writeInt(code * 10);
            // Only the bundle callback takes no binder, so code 2 writes none.
            if (code != 2) {
                data.writeStrongBinder(stub);
            }
            // The int before each optional parcelable is its presence flag. Writing 0 for code 1
            // gives a null bundle, recorded as null; a 1 is followed by the bundle or a zzk.
            if (code == 1) {
                data.writeInt(0);
            } else if (code == 2) {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            } else {
                data.writeInt(1);
                new zzk().writeToParcel(data, 0);
            }
            assertEquals(code != 4, stub.transact(code, data, reply, 0));
            data.recycle();
            reply.recycle();
        }
        // binder == this is true because a local binder written to a parcel reads back as the same
        // object.
        assertEquals(List.of("complete 10 true null", "bundle 20 v", "account 30 true"), calls);
    }

    @Test
    public void rootConfigKeepsHighestVersion() {
        RootTelemetryConfigManager manager = RootTelemetryConfigManager.getInstance();
        // Version 1 is lower and the second version 2 is only equal, so neither replaces v2 and
        // the same instance is kept. A null update leaves a config of version 0, not null.
        RootTelemetryConfiguration v2 = new RootTelemetryConfiguration(2, true, true, 5, 100);
        manager.updateConfig(v2);
        manager.updateConfig(new RootTelemetryConfiguration(1, false, false, 0, 0));
        manager.updateConfig(new RootTelemetryConfiguration(2, false, false, 0, 0));
        assertSame(v2, manager.getConfig());
        manager.updateConfig(null);
        assertEquals(0, manager.getConfig().getVersion());
    }

    @Test
    public void statusWithResolutionBecomesResolvable() {
        // FLAG_IMMUTABLE is given because newer Android versions reject a PendingIntent that has
        // no mutability flag.
        PendingIntent fix = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A status carrying a resolution becomes a ResolvableApiException; one without a
        // resolution stays a plain ApiException with the same status code.
        assertTrue(ApiExceptionUtil.fromStatus(new Status(6, "resolve", fix)) instanceof ResolvableApiException);
        ApiException plain = ApiExceptionUtil.fromStatus(new Status(8));
        assertFalse(plain instanceof ResolvableApiException);
        assertEquals(8, plain.getStatusCode());
    }

    @Test
    public void stringsResolveByName() {
        // The name is looked up among the library's string resources; an unknown name gives null
        // rather than an exception.
        StringResourceResolver resolver = new StringResourceResolver(RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue),
                resolver.getStringByName("common_google_play_services_unknown_issue"));
        assertNull(resolver.getStringByName("no_such_string"));
    }

    @Test
    public void errorCodeIsAskedOnceAndCached() {
        Context context = RuntimeEnvironment.getApplication();
        // The client is used only to supply getMinApkVersion; its connection callbacks and its
        // failure listener do nothing.
        TelemetryServiceClient client = new TelemetryServiceClient(context, Looper.getMainLooper(), ClientSettings.createDefault(context),
                TelemetryLoggingOptions.DEFAULT, new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });
        GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
        ErrorCodeResolver resolver = new ErrorCodeResolver(availability);
        // -1 marks that no value is cached for this version before the first request.
        assertEquals(-1, resolver.getCachedErrorCode(context, client.getMinApkVersion()));
        int code = resolver.getErrorCode(context, client);
        // The code must match what GoogleApiAvailabilityLight reports for the client's minimum
        // version, and that same value must then be cached for the version.
        assertEquals(availability.isGooglePlayServicesAvailable(context, client.getMinApkVersion()), code);
        assertEquals(code, resolver.getCachedErrorCode(context, client.getMinApkVersion()));
    }

    @Test
    public void redirectStartsActivityForResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent("com.example.FIX");
        // Clicking the dialog with which 0 must start the intent for a result with request code 5.
        // No activity needs to match the action, since Robolectric only records the start.
        new StartActivityForResultTask(intent, activity, 5).onClick(new AlertDialog.Builder(activity).create(), 0);
        assertEquals(5, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
