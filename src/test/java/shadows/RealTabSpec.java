package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The real TabHost.TabSpec, for {@link RealTabHost}. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
