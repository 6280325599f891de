/*
 * Rebuilds a ConnectionTelemetryConfiguration from a SafeParcel by reading field headers up to the
 * object's end offset and routing each by field id: 1 is a nested RootTelemetryConfiguration, 2
 * and 3 booleans, 4 and 6 int arrays, 5 an int. The six values go to the constructor in field-id
 * order.
 */
package common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionTelemetryConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for fields the parcel omits: null for the nested config and the arrays, false
        // and 0 for the scalars. If an id appears twice, the later value wins.
        RootTelemetryConfiguration rootTelemetryConfiguration = null;
        boolean boolField2 = false;
        boolean boolField3 = false;
        int[] intArrayField4 = null;
        int intField5 = 0;
        int[] intArrayField6 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    rootTelemetryConfiguration = SafeParcelReader.createParcelable(parcel, header, RootTelemetryConfiguration.CREATOR);
                    break;
                case 2:
                    boolField2 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    boolField3 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    intArrayField4 = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 5:
                    intField5 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    intArrayField6 = SafeParcelReader.createIntArray(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their header length, so a parcel carrying extra
                    // fields still parses.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, boolField2, boolField3, intArrayField4, intField5, intArrayField6);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionTelemetryConfiguration[i];
    }
}
