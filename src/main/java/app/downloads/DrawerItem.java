package app.downloads;

/**
 * One row of the navigation drawer: an icon and a title.
 */
public final class DrawerItem {

    public final int iconRes;
    public final String title;

    public DrawerItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
