/*
 * Rebuilds a MethodInvocation from a SafeParcel, reading field headers up to the object's end
 * offset and routing them by id: 1 to 3, 8 and 9 are ints, 4 and 5 longs, 6 and 7 Strings. The
 * nine values go to the constructor in id order.
 */
package common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MethodInvocationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Omitted fields keep these defaults; only field 9 starts at -1, so a parcel without it
        // yields -1 rather than 0.
        int intField1 = 0;
        int intField2 = 0;
        int intField3 = 0;
        int intField8 = 0;
        int intField9 = -1;
        long longField4 = 0;
        long longField5 = 0;
        String stringField6 = null;
        String stringField7 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    intField1 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    intField2 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intField3 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    longField4 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 5:
                    longField5 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 6:
                    stringField6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    stringField7 = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    intField8 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 9:
                    intField9 = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their header length; a repeated id overwrites its
                    // earlier value.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws unless the loop stopped exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The argument order follows field ids 1 to 9, not the grouping of the locals by type.
        return new MethodInvocation(intField1, intField2, intField3, longField4, longField5, stringField6, stringField7, intField8, intField9);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns a typed array, so callers get MethodInvocation[] rather than Object[].
        return new MethodInvocation[i];
    }
}
