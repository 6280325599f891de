/*
 * Checks that DrawableWrapper passes state changes to the drawable it wraps and reads sizes from
 * it. It also checks that the wrapper relays the wrapped drawable's invalidation to its own
 * callback, naming itself as the source. Swapping the wrapped drawable must move the callback link
 * from the old drawable to the new one.
 */
package drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawableWrapperTest {

    @Test
    public void forwardsCallsAndRelaysInvalidation() {
        GradientDrawable inner = new GradientDrawable();
        // The inner size is the only source of the width of 24 that the wrapper reports below.
        inner.setSize(24, 16);
        DrawableWrapper wrapper = new DrawableWrapper(inner);
        List<Drawable> invalidated = new ArrayList<>();
        wrapper.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidated.add(who);
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });

        wrapper.setBounds(2, 4, 26, 20);
        wrapper.setAlpha(128);
        assertEquals(new Rect(2, 4, 26, 20), inner.getBounds());
        assertEquals(128, inner.getAlpha());
        assertEquals(24, wrapper.getIntrinsicWidth());
        wrapper.setVisible(false, false);
        assertFalse(inner.isVisible());

        invalidated.clear();
        // The invalidation starts at the inner drawable and reaches the outer callback naming the
        // wrapper, because the wrapper is the inner drawable's callback.
        inner.invalidateSelf();
        assertEquals(List.of(wrapper), invalidated);

        // a replaced drawable no longer reports through the wrapper
        wrapper.setWrappedDrawable(new GradientDrawable());
        assertNull(inner.getCallback());
        assertSame(wrapper, wrapper.getWrappedDrawable().getCallback());
    }
}
