/*
 * Gives a view a fixed pixel width and height, either by editing its existing layout parameters or
 * by creating plain ones when it has none.
 */
package traffic.web;

import android.view.View;
import android.view.ViewGroup;

/** Sets a view's size in pixels, keeping the kind of layout parameters its parent gave it. */
public class ViewSizer {
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has not yet been added to a parent can have null parameters, so plain ones
        // are made for it.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        // Setting the parameters again, even when the same object was edited, makes the view lay
        // itself out with the new size.
        view.setLayoutParams(params);
    }
}
