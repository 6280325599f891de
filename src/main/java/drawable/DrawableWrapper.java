/*
 * Wraps one Drawable and forwards drawing, sizing, state, level, tint and the other setters to it,
 * so the wrapper can stand wherever a Drawable is expected. It registers itself as the inner
 * drawable's callback and turns that drawable's invalidate and schedule requests into its own,
 * which then reach whatever callback is set on the wrapper. setWrappedDrawable keeps this link
 * correct when the inner drawable is swapped.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {
   private Drawable wrappedDrawable;

   /**
    * Goes through setWrappedDrawable so the callback link is made at construction too.
    */
   public DrawableWrapper(Drawable wrappedDrawable)
   {
      setWrappedDrawable(wrappedDrawable);
   }

   /**
    * Returns the wrapped {@link Drawable}.
    */
   public Drawable getWrappedDrawable()
   {
      return wrappedDrawable;
   }

   /**
    * Sets the wrapped {@link Drawable}.
    */
   public void setWrappedDrawable(Drawable wrappedDrawable)
   {
      // Detaching the old drawable first stops it from invalidating or scheduling through this
      // wrapper after it has been replaced.
      if (this.wrappedDrawable != null)
      {
         this.wrappedDrawable.setCallback(null);
      }
      this.wrappedDrawable = wrappedDrawable;
      // A null argument leaves no drawable attached and sets no callback.
      if (wrappedDrawable != null)
      {
         wrappedDrawable.setCallback(this);
      }
   }

   @Override
   public void draw(Canvas canvas)
   {
      wrappedDrawable.draw(canvas);
   }

   @Override
   public int getChangingConfigurations()
   {
      return wrappedDrawable.getChangingConfigurations();
   }

   @Override
   public Drawable getCurrent()
   {
      return wrappedDrawable.getCurrent();
   }

   @Override
   public int getIntrinsicHeight()
   {
      return wrappedDrawable.getIntrinsicHeight();
   }

   @Override
   public int getIntrinsicWidth()
   {
      return wrappedDrawable.getIntrinsicWidth();
   }

   @Override
   public int getMinimumHeight()
   {
      return wrappedDrawable.getMinimumHeight();
   }

   @Override
   public int getMinimumWidth()
   {
      return wrappedDrawable.getMinimumWidth();
   }

   @Override
   public int getOpacity()
   {
      return wrappedDrawable.getOpacity();
   }

   @Override
   public boolean getPadding(Rect padding)
   {
      return wrappedDrawable.getPadding(padding);
   }

   @Override
   public int[] getState()
   {
      return wrappedDrawable.getState();
   }

   @Override
   public Region getTransparentRegion()
   {
      return wrappedDrawable.getTransparentRegion();
   }

   @Override
   public void invalidateDrawable(Drawable who)
   {
      // Any invalidate from the wrapped drawable becomes an invalidate of the wrapper, which then
      // reaches the wrapper's own callback.
      invalidateSelf();
   }

   @Override
   public boolean isAutoMirrored()
   {
      // DrawableCompat performs the API-level checks for auto-mirroring, hotspots and tint, so
      // these forwards also work on platform versions that predate those methods.
      return DrawableCompat.isAutoMirrored(wrappedDrawable);
   }

   @Override
   public boolean isStateful()
   {
      return wrappedDrawable.isStateful();
   }

   @Override
   public void jumpToCurrentState()
   {
      wrappedDrawable.jumpToCurrentState();
   }

   @Override
   protected void onBoundsChange(Rect bounds)
   {
      // Keeps the inner drawable's bounds equal to the wrapper's, so draw paints into the same
      // rectangle.
      wrappedDrawable.setBounds(bounds);
   }

   @Override
   protected boolean onLevelChange(int level)
   {
      // Returns the inner drawable's result, so the wrapper reports a level change only when the
      // inner drawable did.
      return wrappedDrawable.setLevel(level);
   }

   @Override
   public void scheduleDrawable(Drawable who, Runnable what, long when)
   {
      // Schedules through the wrapper's own callback and drops who, so the wrapped drawable's
      // animation frames run through whatever hosts the wrapper.
      scheduleSelf(what, when);
   }

   @Override
   public void setAlpha(int alpha)
   {
      wrappedDrawable.setAlpha(alpha);
   }

   @Override
   public void setAutoMirrored(boolean mirrored)
   {
      DrawableCompat.setAutoMirrored(wrappedDrawable, mirrored);
   }

   @Override
   public void setChangingConfigurations(int configs)
   {
      wrappedDrawable.setChangingConfigurations(configs);
   }

   @Override
   public void setColorFilter(ColorFilter colorFilter)
   {
      wrappedDrawable.setColorFilter(colorFilter);
   }

   @Override
   public void setDither(boolean dither)
   {
      wrappedDrawable.setDither(dither);
   }

   @Override
   public void setFilterBitmap(boolean filter)
   {
      wrappedDrawable.setFilterBitmap(filter);
   }

   @Override
   public void setHotspot(float x, float y)
   {
      DrawableCompat.setHotspot(wrappedDrawable, x, y);
   }

   @Override
   public void setHotspotBounds(int left, int top, int right, int bottom)
   {
      DrawableCompat.setHotspotBounds(wrappedDrawable, left, top, right, bottom);
   }

   @Override
   public boolean setState(int[] stateSet)
   {
      // Returns the inner drawable's answer, so a redraw follows only when its appearance changed.
      return wrappedDrawable.setState(stateSet);
   }

   @Override
   public void setTint(int tint)
   {
      DrawableCompat.setTint(wrappedDrawable, tint);
   }

   @Override
   public void setTintList(ColorStateList tint)
   {
      DrawableCompat.setTintList(wrappedDrawable, tint);
   }

   @Override
   public void setTintMode(PorterDuff.Mode tintMode)
   {
      DrawableCompat.setTintMode(wrappedDrawable, tintMode);
   }

   @Override
   public boolean setVisible(boolean visible, boolean restart)
   {
      // The non-short-circuit | makes the inner setVisible run every time; the result is true if
      // either the wrapper or the inner drawable changed visibility.
      return super.setVisible(visible, restart) | wrappedDrawable.setVisible(visible, restart);
   }

   @Override
   public void unscheduleDrawable(Drawable who, Runnable what)
   {
      unscheduleSelf(what);
   }
}
