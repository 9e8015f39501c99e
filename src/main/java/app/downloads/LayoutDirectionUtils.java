package app.downloads;

import android.os.Build;
import android.view.View;

/**
 * A view's layout direction; left to right below API 17, which has none.
 */
public final class LayoutDirectionUtils {

    private LayoutDirectionUtils() {
    }

    public static int getLayoutDirection(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? view.getLayoutDirection() : View.LAYOUT_DIRECTION_LTR;
    }
}
