/*
 * Turns a Play services Status into the matching exception type, so callers can test for
 * ResolvableApiException and offer the user the status's resolution.
 */
package common.internal;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

public class ApiExceptionUtil {
    public static ApiException fromStatus(Status status) {
        // Returns a ResolvableApiException only when the status has a resolution.
        return status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status);
    }
}
