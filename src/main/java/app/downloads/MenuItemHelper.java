package app.downloads;

import android.view.MenuItem;
import android.view.View;

/**
 * Reads a menu item's action view.
 */
public final class MenuItemHelper {

    private MenuItemHelper() {
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
