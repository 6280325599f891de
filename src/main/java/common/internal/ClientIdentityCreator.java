/*
 * Rebuilds a ClientIdentity from a SafeParcel: field 1 is an int, field 2 a String, and any other
 * field id is skipped.
 */
package common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ClientIdentityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // End offset of this object; the loop reads field headers until it reaches it, and
        // ensureAtEnd then checks that the position landed exactly there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults, 0 and null; a repeated id overwrites the earlier
        // value.
        int intField1 = 0;
        String stringField2 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                intField1 = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                stringField2 = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ClientIdentity(intField1, stringField2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ClientIdentity[i];
    }
}
