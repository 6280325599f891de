/*
 * Rebuilds TelemetryData from a SafeParcel: field 1 is an int, field 2 a list of MethodInvocation
 * built with that type's CREATOR, and any other id is skipped.
 */
package common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TelemetryDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // End offset of the object; the loop stops there, and ensureAtEnd checks that the position
        // matches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int intField1 = 0;
        // Stays null, not an empty list, when field 2 is absent.
        ArrayList listField2 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                intField1 = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                listField2 = SafeParcelReader.createTypedList(parcel, header, MethodInvocation.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A repeated id has already overwritten its earlier value by the time this constructor
        // runs.
        return new TelemetryData(intField1, listField2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TelemetryData[i];
    }
}
