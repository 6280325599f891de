/*
 * Rebuilds a CloudMessage from a SafeParcel-formatted Parcel. createFromParcel validates the
 * object header and walks each field header up to the object's end. It keeps field 1 as the
 * message's Intent, skips any other id, then checks that the parcel ended exactly there.
 */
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
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Intent intent = null;
        while(parcel.dataPosition() < end) 
        {
            int header = SafeParcelReader.readHeader(parcel);
            // If field 1 appears more than once, the last value read wins; if it never appears,
            // the message is built with a null Intent.
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1: // '\001'
                intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new CloudMessage(intent);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new CloudMessage[size];
    }
}
