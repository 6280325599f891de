package common.internal;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.R;
import com.google.android.gms.common.internal.Preconditions;

public class StringResourceResolver {
    private final String packageName;
    private final Resources resources;

    /**
     * The package name comes from a Play services string resource, so lookups search that resource package
     * rather than the context's own package name.
     */
    public StringResourceResolver(Context context) {
        Preconditions.checkNotNull(context);
        this.resources = context.getResources();
        this.packageName = this.resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
    }

    /**
     * Returns null when no string resource has this name, because getIdentifier returns 0.
     */
    public String getStringByName(String str) {
        int identifier = this.resources.getIdentifier(str, "string", this.packageName);
        if (identifier == 0) {
            return null;
        }
        return this.resources.getString(identifier);
    }
}
