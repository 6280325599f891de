package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric (robolectric.properties): the framework shadow
 * keeps tabs in a list of its own and never puts their indicators into the TabWidget, where
 * FreewayTabActivity and AddSubscriptionTabActivity style them.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
