/*
 * Reads the theme's up indicator and sets the up image and description through ActionBar itself.
 * The info cookie is never read, only handed back, so callers can make the same calls as with the
 * view-based setters.
 */
package app.downloads;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * The action bar's up indicator and its description from API 18 on, where ActionBar sets them.
 */
public final class ActionBarCompatJellyBeanMr2 {

    private ActionBarCompatJellyBeanMr2() {
    }

    public static Drawable getThemeUpIndicator(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        Drawable result = a.getDrawable(0);
        // Recycled only after the drawable is taken out; index 0 is the single attribute
        // requested.
        a.recycle();
        return result;
    }

    public static Object setActionBarUpIndicator(Object info, Activity activity, Drawable drawable, int contentDescRes) {
        ActionBar actionBar = activity.getActionBar();
        // Without an action bar nothing is set, and the cookie is still returned.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawable);
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
        return info;
    }

    public static Object setActionBarDescription(Object info, Activity activity, int contentDescRes) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
        return info;
    }
}
