/*
 * Sends one TelemetryData record and returns a Task for the outcome.
 */
package common.internal;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.Task;

public interface TelemetryLogger {
    Task<Void> send(TelemetryData telemetryData);
}
