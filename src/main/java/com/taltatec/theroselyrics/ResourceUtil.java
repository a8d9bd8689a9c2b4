package com.taltatec.theroselyrics;

import android.content.Context;
import android.util.TypedValue;

public final class ResourceUtil {

    // Returns the color that the context's theme gives the attribute.
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
