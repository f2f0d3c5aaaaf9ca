/*
 * Resolves a colour attribute to a ColorStateList, using AppCompat's loader for a referenced
 * resource and falling back to the TypedArray itself.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * Reads a colour state list attribute; a resource is loaded through AppCompat, so theme
     * attributes in it resolve against the context's theme.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        // An inline colour such as "#FF0000" has no resource id and gives 0, so it goes straight
        // to the TypedArray. An attribute that is not set ends there as null.
        int resourceId = attributes.getResourceId(index, 0);
        if (resourceId != 0) {
            ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
            if (list != null) {
                return list;
            }
        }
        return attributes.getColorStateList(index);
    }
}
