package app.downloads;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Loads a drawable resource through the activity's resources.
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    @SuppressWarnings("deprecation")
    public static Drawable load(Activity activity, int resId) {
        return activity.getResources().getDrawable(resId);
    }
}
