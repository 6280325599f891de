/*
 * Round-trips a CloudMessage through a parcel and CloudMessageCreator, checking that every byte is
 * read and that the message id and data come back.
 */
package gcm.message;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.cloudmessaging.CloudMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudMessageCreatorTest {

    @Test
    public void readsBackWhatWasWritten() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-1").putExtra("road", "N1");
        Parcel parcel = Parcel.obtain();
        new CloudMessage(intent).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CloudMessage message = (CloudMessage) new CloudMessageCreator().createFromParcel(parcel);
        // A position equal to the size means the creator read exactly what writeToParcel wrote.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        // The id comes from the google.message_id extra, while other extras such as road end up in
        // the data map.
        assertEquals("m-1", message.getMessageId());
        assertEquals("N1", message.getData().get("road"));
        parcel.recycle();
    }
}
