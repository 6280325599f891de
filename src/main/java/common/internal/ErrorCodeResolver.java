/*
 * Caches Play services availability results per minimum APK version, so repeated getErrorCode
 * calls for the same version skip the availability check until clear() empties the cache. A cached
 * 0 for a higher version also answers any lower version.
 */
package common.internal;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;

public final class ErrorCodeResolver {
    private GoogleApiAvailabilityLight availability;
    /**
     * Maps minimum version to error code; a get that returns -1 means there is no entry.
     */
    private final SparseIntArray errorCodes;

    public ErrorCodeResolver(GoogleApiAvailabilityLight availability) {
        this.errorCodes = new SparseIntArray();
        Preconditions.checkNotNull(availability);
        this.availability = availability;
    }

    /**
     * The context is not used; returns -1 when minVersion has no entry.
     */
    public final int getCachedErrorCode(Context context, int minVersion) {
        return this.errorCodes.get(minVersion, -1);
    }

    public final int getErrorCode(Context context, Api.Client client) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);
        int errorCode = 0;
        // Clients that do not need Play services get 0, and nothing is cached for them.
        if (!client.requiresGooglePlayServices()) {
            return 0;
        }
        int minVersion = client.getMinApkVersion();
        int cachedErrorCode = getCachedErrorCode(context, minVersion);
        if (cachedErrorCode == -1) {
            // With {12:0} cached, a query for 10 finds key 12 and answers 0 without calling
            // availability. A query for 14 finds nothing and asks availability.
            int index = 0;
            while (true) {
                if (index >= this.errorCodes.size()) {
                    index = -1;
                    break;
                } else if (this.errorCodes.keyAt(index) > minVersion && this.errorCodes.get(this.errorCodes.keyAt(index)) == 0) {
                    break;
                } else {
                    index++;
                }
            }
            // A higher version already cached with code 0 answers for this one as well.
            if (index != -1) {
                errorCode = 0;
            } else {
                errorCode = this.availability.isGooglePlayServicesAvailable(context, minVersion);
            }
            // Every computed result is stored, nonzero codes included, so a failing version keeps
            // its code until clear().
            this.errorCodes.put(minVersion, errorCode);
            return errorCode;
        }
        return cachedErrorCode;
    }

    /**
     * Drops all entries, so the next call for any version asks availability again.
     */
    public final void clear() {
        this.errorCodes.clear();
    }
}
