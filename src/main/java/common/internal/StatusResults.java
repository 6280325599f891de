package common.internal;

import com.google.android.gms.common.api.Status;

import api.ResolvableStatusResult;
import api.StatusResult;

public class StatusResults {
    public static StatusResult toResult(Status status) {
        // Returns a ResolvableStatusResult only when status.P() is true.
        return status.P() ? new ResolvableStatusResult(status) : new StatusResult(status);
    }
}
