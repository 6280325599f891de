package gcm.message;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.cloudmessaging.CloudMessage;

public final class CloudMessageCreator
    implements android.os.Parcelable.Creator
{

    public CloudMessageCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // validateObjectHeader returns the end position of this object, and fields are read until the
        // parcel reaches that position.
        int i1 = SafeParcelReader.validateObjectHeader(parcel);
        Intent intent = null;
        while(parcel.dataPosition() < i1) 
        {
            int k1 = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(k1))
            {
            default:
                // Field ids other than 1 are skipped, so extra fields do not break reading.
                SafeParcelReader.skipUnknownField(parcel, k1);
                break;

            case 1: // '\001'
                intent = SafeParcelReader.createParcelable(parcel, k1, Intent.CREATOR);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i1);
        // If field 1 is absent, the message wraps a null intent.
        return new CloudMessage(intent);
    }

    @Override
    public final Object[] newArray(int i1)
    {
        return new CloudMessage[i1];
    }
}
