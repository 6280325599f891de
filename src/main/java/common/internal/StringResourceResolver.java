package common.internal;

import android.content.Context;
import android.content.res.Resources;

import res.ResourceIds;

public class StringResourceResolver {
    private final String packageName;
    private final Resources resources;

    /**
     * The package name comes from ResourceIds.anchorId, so lookups search that resource package
     * rather than the context's own package name.
     */
    public StringResourceResolver(Context context) {
        com.google.android.gms.common.internal.i_2.i(context);
        Resources resources = context.getResources();
        this.resources = resources;
        this.packageName = resources.getResourcePackageName(ResourceIds.anchorId);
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
