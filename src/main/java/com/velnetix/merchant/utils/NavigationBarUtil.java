package com.velnetix.merchant.utils;

import android.app.Activity;
import android.content.res.Resources;

public class NavigationBarUtil {

    /**
     * The system navigation bar's height in pixels, or 0 where the system defines none.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
