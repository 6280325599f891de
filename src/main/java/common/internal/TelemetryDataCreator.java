package common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;

import parceling.ParcelReader;

/**
 * Reads TelemetryData: id 1 is an int, id 2 a list of MethodInvocation read with its CREATOR.
 * Other ids are skipped.
 */
public final class TelemetryDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int intField1 = 0;
        // If id 2 is absent, the list passed on is null, not empty.
        ArrayList listField2 = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                intField1 = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                listField2 = ParcelReader.createTypedList(parcel, header, MethodInvocation.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new TelemetryData(intField1, listField2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TelemetryData[i];
    }
}
