/*
 * Runs as a single JUnit test under Robolectric with native graphics, so the screen is drawn to
 * real pixels. StubServer is started first. The activity class is picked by the simple name given
 * in the start property and built through setup. The test then repeatedly sleeps and drains the
 * main looper, so work posted back from background threads runs. Finally the decor view is drawn
 * to a PNG, and the visible texts of the screen, of any showing dialog and of the latest toast are
 * printed.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start: the stand-in server, then one of the app's launcher entries under Robolectric as a
 * user who grants the permissions it asks. After its loads settle, the screen goes to
 * target/start/&lt;activity&gt;.png and the texts on it (and on a dialog or toast) are printed.
 * -Dstart=TrafficMainActivity (default), AirportRouteActivity, SubscribeLogin or FreewayMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Only these four classes can be started; the start property is matched against the end of
     * each name.
     */
    private static final String[] ENTRIES = {
            "com.norvato.android.traffic.plus.TrafficMainActivity",
            "com.norvato.android.airport.AirportRouteActivity",
            "com.norvato.android.subscribe.SubscribeLogin",
            "com.norvato.android.traffic.plus.FreewayMainActivity"};

    @Test
    public void start() throws Exception {
        StubServer.start();
        String name = System.getProperty("start", "TrafficMainActivity");
        Class<? extends Activity> entry = null;
        for (String e : ENTRIES) {
            // Matching on "." plus the name means a partial name such as "Activity" matches no
            // entry; there is no break, so the last match would win.
            if (e.endsWith("." + name)) entry = Class.forName(e).asSubclass(Activity.class);
        }
        if (entry == null) throw new IllegalArgumentException("no launcher entry " + name);
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so checks made during its creation
        // already pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // setup() drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(entry).setup().get();
        // 40 rounds of 100 ms give background loads about 4 seconds to post their results.
        for (int i = 0; i < 40; i++) { // loads run on threads and post back: let them settle
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must have a non-zero size after setup; createBitmap throws for a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + name + ".png");
        // target/start is resolved against the working directory and is created if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + png.getAbsolutePath());
        printTexts(root, "screen");
        // Dialogs that were shown but have since been dismissed are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) printTexts(dialog.getWindow().getDecorView(), "dialog");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }

    private static void printTexts(View view, String where) {
        // A view that is not VISIBLE is skipped along with its whole subtree; only this view's own
        // flag is checked.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + where + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, so texts print top-down in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), where);
        }
    }
}
