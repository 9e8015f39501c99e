/*
 * Sets the up image and its spoken description by reaching into the action bar's view tree rather
 * than through ActionBar. Both setters take the cookie from an earlier call and search for the
 * view only when it is null, so a caller that feeds each result into its next call searches once.
 */
package app.downloads;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The action bar's up indicator below API 18, where ActionBar has no setter: the up image is the
 * view beside the home icon, which the returned cookie keeps.
 */
public final class ActionBarCompatHoneycomb {

    private ActionBarCompatHoneycomb() {
    }

    public static Drawable getThemeUpIndicator(Activity activity) {
        return ActionBarCompatJellyBeanMr2.getThemeUpIndicator(activity);
    }

    public static Object setActionBarUpIndicator(Object info, Activity activity, Drawable drawable, int contentDescRes) {
        // A non-null info is cast straight to ImageView, so it must be a view returned by this
        // class.
        ImageView upView = info != null ? (ImageView) info : findUpView(activity);
        if (upView != null) {
            upView.setImageDrawable(drawable);
        }
        return setActionBarDescription(upView, activity, contentDescRes);
    }

    public static Object setActionBarDescription(Object info, Activity activity, int contentDescRes) {
        ImageView upView = info != null ? (ImageView) info : findUpView(activity);
        if (upView != null) {
            // A resource id of 0 clears the description instead of looking up a string.
            upView.setContentDescription(contentDescRes == 0 ? null : activity.getString(contentDescRes));
        }
        return upView;
    }

    private static ImageView findUpView(Activity activity) {
        View home = activity.findViewById(android.R.id.home);
        if (home == null || !(home.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) home.getParent();
        // The up image is whichever of the first two children is not home: home at index 0 picks
        // index 1, otherwise index 0 is taken.
        View up = parent.getChildAt(0) == home ? parent.getChildAt(1) : parent.getChildAt(0);
        // Null when that sibling is missing or not an ImageView, and the setters then change
        // nothing.
        return up instanceof ImageView ? (ImageView) up : null;
    }
}
