/*
 * Sizes views as fractions of the screen and decodes drawable resources at reduced resolution.
 * Both layout methods hand the arithmetic to setPercent; one reuses the view's own params and the
 * other makes fresh RelativeLayout params. decodeSampledBitmap first reads only the image bounds,
 * lets calculateInSampleSize pick the reduction, then decodes for real.
 */
package app.freeway;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/** Screen-fraction layout and memory-saving decoding of drawables. */
public class BitmapUtils {
    /**
     * size is {width, height} and margins {left, top, right, bottom}, all fractions of the screen.
     * The margins come out of the size, so {1, 1} with top 0.12 and bottom 0.08 fills the space
     * between a 12% header and an 8% footer.
     */
    public static void applyPercentLayout(View view, int screenWidth, int screenHeight, double[] size, double[] margins) {
        // The cast needs margin-capable params from the view's parent; with any other kind it
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        setPercent(params, screenWidth, screenHeight, size, margins);
        // Setting the params back is what makes the view lay out again with the new sizes.
        view.setLayoutParams(params);
    }

    /** As applyPercentLayout, with a RelativeLayout rule (e.g. ALIGN_PARENT_BOTTOM) added. */
    public static void applyPercentLayoutWithRule(View view, int screenWidth, int screenHeight, double[] size, double[] margins, int rule) {
        // Fresh params replace whatever the view had, so earlier rules on it are dropped;
        // setPercent overwrites the 0 x 0 size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        setPercent(params, screenWidth, screenHeight, size, margins);
        params.addRule(rule);
        view.setLayoutParams(params);
    }

    private static void setPercent(ViewGroup.MarginLayoutParams params, int screenWidth, int screenHeight, double[] size, double[] margins) {
        // Each margin is truncated to whole pixels, e.g. a top of 0.12 on a 1920 px high screen
        // gives 230 px (230.4 truncated).
        params.setMargins((int) (screenWidth * margins[0]), (int) (screenHeight * margins[1]),
                (int) (screenWidth * margins[2]), (int) (screenHeight * margins[3]));
        // Both margins come off the size fraction before scaling, e.g. 1080 px wide with size 1
        // and side margins of 0.05 each gives (int)(1080 * 0.9) = 972.
        params.width = (int) (screenWidth * (size[0] - margins[0] - margins[2]));
        params.height = (int) (screenHeight * (size[1] - margins[1] - margins[3]));
    }

    /** The drawable decoded at the largest power-of-two reduction that still covers width x height. */
    public static Bitmap decodeSampledBitmap(Resources resources, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // Must be reset, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Doubles the factor while one more halving still leaves both sides at least the requested
     * size, e.g. 4000x3000 for 480x800 gives 2, since 3000 / 4 = 750 is below 800; 2000x1500 for
     * the same target stays at 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
