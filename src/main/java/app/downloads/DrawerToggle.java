/*
 * Keeps the action bar home indicator in step with the start-gravity drawer of a DrawerLayout. The
 * constructor picks the icon to restore later and wraps the drawer icon in a ToggleDrawable. The
 * DrawerListener callbacks move that drawable's position between 0 and 1 as the drawer slides,
 * opens and closes. syncState and setDrawerIndicatorEnabled install the drawable or the original
 * icon through one static ToggleDelegate, chosen by SDK level. When the activity supplies a
 * NavigationIconProvider, every delegate call is skipped and only the drawable's position changes.
 */
package app.downloads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.moldovian.cocklebur.harmony.R;

/**
 * Drawer indicator for the action bar home button that follows the drawer while it slides.
 */
@Deprecated
public class DrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * Fraction of the glyph's width it slides sideways at full open; draw multiplies it by width
     * and position.
     */
    private static final float TOGGLE_DRAWABLE_OFFSET = 1 / 3f;

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerIconRes;
    private final int openDrawerRes;
    private final int closeDrawerRes;

    private Drawable originalHomeIcon;
    private Drawable drawerIcon;
    private ToggleDrawable toggleDrawable;
    private boolean drawerIndicatorEnabled = true;
    private final NavigationIconProvider navigationIconProvider;

    /**
     * Chosen once by the static initializer below and shared by every instance.
     */
    private static ToggleDelegate delegate;
    /**
     * Opaque value returned by each delegate call and passed back into the next one; BaseDelegate
     * hands it back unchanged.
     */
    private Object delegateCookie;
    private boolean useCustomIndicator;

    static {
        // Newest platform first: Jelly Bean MR2 and up, then Honeycomb and up, otherwise a
        // delegate whose setters do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            delegate = new JellyBeanDelegate();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            delegate = new HoneycombDelegate();
        else
            delegate = new BaseDelegate();
    }

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        // Sliding is turned on when the app targets, or the device runs, a level below Lollipop;
        // otherwise the offset is 0 and the glyph stays put.
        this(activity, drawerLayout,
                activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    private DrawerToggle(Activity activity, DrawerLayout drawerLayout, boolean offset) {
        this.activity = activity;
        // A non-null provider switches off every delegate call below, so the action bar is then
        // left to the activity.
        navigationIconProvider = activity instanceof NavigationIconOwner ? ((NavigationIconOwner) activity).getNavigationIconProvider() : null;
        this.drawerLayout = drawerLayout;
        drawerIconRes = R.drawable.ic_drawer;
        openDrawerRes = R.string.navigation_drawer_open;
        closeDrawerRes = R.string.navigation_drawer_close;

        // Kept so setDrawerIndicatorEnabled(false) can put it back; on the base delegate, without
        // a provider, it is null.
        originalHomeIcon = navigationIconProvider != null ? navigationIconProvider.getNavigationIcon() : delegate.getThemeUpIndicator(activity);
        drawerIcon = DrawableLoader.load(activity, drawerIconRes);

        toggleDrawable = new ToggleDrawable(drawerIcon);
        // With offset 0 the product in draw is always 0, so position changes only redraw without
        // moving the glyph.
        toggleDrawable.setOffsetBy(offset ? TOGGLE_DRAWABLE_OFFSET : 0);
        toggleDrawable.invalidateSelf();
    }

    /**
     * Sets the glyph fully open or closed from the drawer's current state, with no drawer counting
     * as closed. It then reinstalls the indicator, whose description names the action a tap would
     * take: the close string when open. onConfigurationChanged relies on it after reloading icons.
     */
    public final void syncState() {
        boolean opened;
        final View drawerView = drawerLayout.findDrawerWithGravity(Gravity.START);
        if (drawerView != null)
            opened = DrawerLayout.isDrawerOpen(drawerView);
        else
            opened = false;

        if (opened)
            toggleDrawable.setPosition(1);
        else
            toggleDrawable.setPosition(0);

        if (drawerIndicatorEnabled) {
            int contentDescRes;
            final View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
            boolean open;
            if (drawer != null)
                open = DrawerLayout.isDrawerOpen(drawer);
            else
                open = false;
            if (open)
                contentDescRes = closeDrawerRes;
            else
                contentDescRes = openDrawerRes;
            if (navigationIconProvider == null)
                delegateCookie = delegate.setActionBarUpIndicator(delegateCookie, activity, toggleDrawable, contentDescRes);
        }
    }

    public final void setDrawerIndicatorEnabled(boolean enabled) {
        // Does nothing when the value is unchanged; the flag is written only after the delegate
        // has swapped icons.
        if (enabled != drawerIndicatorEnabled) {
            if (enabled) {
                int contentDescRes;
                final View drawerView = drawerLayout.findDrawerWithGravity(Gravity.START);
                boolean open;
                if (drawerView != null)
                    open = DrawerLayout.isDrawerOpen(drawerView);
                else
                    open = false;
                if (open)
                    contentDescRes = closeDrawerRes;
                else
                    contentDescRes = openDrawerRes;
                if (navigationIconProvider == null)
                    delegateCookie = delegate.setActionBarUpIndicator(delegateCookie, activity, toggleDrawable, contentDescRes);
            } else {
                // Disabling puts back the saved icon with content description 0.
                if (navigationIconProvider == null)
                    delegateCookie = delegate.setActionBarUpIndicator(delegateCookie, activity, originalHomeIcon, 0);
            }
            drawerIndicatorEnabled = enabled;
        }
    }

    /**
     * Handles only the home item, and only while the indicator is enabled; all else returns false
     * for other handlers. It tests visible rather than open, so a drawer caught mid-slide is
     * closed by the tap.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            if (drawerIndicatorEnabled) {
                final View drawerView = drawerLayout.findDrawerWithGravity(Gravity.START);
                boolean visible;
                if (drawerView != null)
                    visible = DrawerLayout.isDrawerVisible(drawerView);
                else
                    visible = false;
                if (visible) {
                    View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
                    if (drawer != null)
                        drawerLayout.closeDrawer(drawer);
                    else
                        throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.getGravityName());
                } else {
                    View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
                    if (drawer != null)
                        drawerLayout.openDrawer(drawer);
                    else
                        throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.getGravityName());
                }
                return true;
            }
        }
        return false;
    }

    public final void onConfigurationChanged() {
        // When useCustomIndicator is set, the saved home icon is kept rather than reread.
        if (!useCustomIndicator)
            originalHomeIcon = navigationIconProvider != null ? navigationIconProvider.getNavigationIcon() : delegate.getThemeUpIndicator(activity);
        drawerIcon = DrawableLoader.load(activity, drawerIconRes);
        syncState();
    }

    @Override
    public final void onDrawerSlide(float slideOffset) {
        // Moves the glyph only toward the drawer's direction. From 0 at slideOffset 0.75: max(0,
        // (0.75 - 0.5) * 2) = 0.5. From 1 at 0.3: min(1, 0.6) = 0.6. At exactly 0.5 from 0 it
        // stays 0.
        float glyphOffset = toggleDrawable.getPosition();
        glyphOffset = slideOffset > 0.5f ? Math.max(glyphOffset, Math.max(0.f, slideOffset - 0.5f) * 2)
                : Math.min(glyphOffset, slideOffset * 2);
        toggleDrawable.setPosition(glyphOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The end callbacks snap to exact ends and update only the description, not the icon.
        toggleDrawable.setPosition(1);
        if (drawerIndicatorEnabled) {
            if (navigationIconProvider == null)
                delegateCookie = delegate.setActionBarDescription(delegateCookie, activity, closeDrawerRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        toggleDrawable.setPosition(0);
        if (drawerIndicatorEnabled) {
            if (navigationIconProvider == null)
                delegateCookie = delegate.setActionBarDescription(delegateCookie, activity, openDrawerRes);
        }
    }

    /**
     * Each setter takes the cookie from the previous call and returns the one to keep.
     */
    interface ToggleDelegate {

        Drawable getThemeUpIndicator(Activity activity);

        Object setActionBarUpIndicator(Object info, Activity activity, Drawable upDrawable, int contentDescRes);

        Object setActionBarDescription(Object info, Activity activity, int contentDescRes);
    }

    static class JellyBeanDelegate implements ToggleDelegate {
        private JellyBeanDelegate() {
        }

        @Override
        public Drawable getThemeUpIndicator(Activity activity) {
            return ActionBarCompatJellyBeanMr2.getThemeUpIndicator(activity);
        }

        @Override
        public Object setActionBarUpIndicator(Object info, Activity activity, Drawable upDrawable, int contentDescRes) {
            return ActionBarCompatJellyBeanMr2.setActionBarUpIndicator(info, activity, upDrawable, contentDescRes);
        }

        @Override
        public Object setActionBarDescription(Object info, Activity activity, int contentDescRes) {
            return ActionBarCompatJellyBeanMr2.setActionBarDescription(info, activity, contentDescRes);
        }
    }

    static final class HoneycombDelegate implements ToggleDelegate {
        private HoneycombDelegate() {
        }

        @Override
        public final Drawable getThemeUpIndicator(Activity activity) {
            return ActionBarCompatHoneycomb.getThemeUpIndicator(activity);
        }

        @Override
        public final Object setActionBarUpIndicator(Object info, Activity activity, Drawable upDrawable, int contentDescRes) {
            return ActionBarCompatHoneycomb.setActionBarUpIndicator(info, activity, upDrawable, contentDescRes);
        }

        @Override
        public final Object setActionBarDescription(Object info, Activity activity, int contentDescRes) {
            return ActionBarCompatHoneycomb.setActionBarDescription(info, activity, contentDescRes);
        }
    }

    static final class BaseDelegate implements ToggleDelegate {
        private BaseDelegate() {
        }

        @Override
        public final Drawable getThemeUpIndicator(Activity activity) {
            // No theme indicator is read on these levels, so originalHomeIcon stays null without a
            // provider.
            return null;
        }

        @Override
        public final Object setActionBarUpIndicator(Object info, Activity activity, Drawable upDrawable, int contentDescRes) {
            // no-op
            return info;
        }

        @Override
        public final Object setActionBarDescription(Object info, Activity activity, int contentDescRes) {
            // no-op
            return info;
        }
    }

    /**
     * Zero-inset wrapper around the drawer icon that shifts it sideways in draw by offset times
     * width times position.
     */
    final class ToggleDrawable extends InsetDrawable implements Drawable.Callback {

        private final boolean shouldMirror;
        float mOffset;
        float mPosition;
        private final Rect mTmpRect = new Rect();

        ToggleDrawable(Drawable wrapped) {
            super(wrapped, 0);
            // Above Jelly Bean MR2 the flag is true and draw leaves RTL as is; at or below, draw
            // mirrors the glyph itself.
            shouldMirror = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
        }

        void setOffsetBy(float offset) {
            mOffset = offset;
        }

        public void setPosition(float position) {
            mPosition = position;
            invalidateSelf();
        }

        float getPosition() {
            return mPosition;
        }

        @Override
        public final void draw(Canvas canvas) {
            // Reuses one Rect per drawable so draw allocates nothing.
            copyBounds(mTmpRect);
            canvas.save();

            final boolean isRtl = LayoutDirectionUtils.getLayoutDirection(activity.getWindow().getDecorView()) == View.LAYOUT_DIRECTION_RTL;
            final int flipRtl = isRtl ? -1 : 1;
            final int width = mTmpRect.width();

            // Example: width 48, offset 1/3, position 1 gives a 16 px shift left; in RTL flipRtl
            // makes it 16 px right.
            canvas.translate(-mOffset * width * mPosition * flipRtl, 0);

            // Force auto-mirroring if it's not supported by the platform.
            if (isRtl && !shouldMirror) {
                // Shifting by width before scaling by -1 flips the glyph about its vertical axis
                // while keeping it inside its bounds.
                canvas.translate(width, 0);
                canvas.scale(-1.f, 1.f);
            }

            super.draw(canvas);
            // Matches save so the translate and scale do not leak into later drawing on this
            // canvas.
            canvas.restore();
        }
    }

    /**
     * Lets an activity supply its own navigation icon; DrawerToggle then only tracks position.
     */
    public interface NavigationIconProvider {

        Drawable getNavigationIcon();
    }

    public interface NavigationIconOwner {

        NavigationIconProvider getNavigationIconProvider();
    }
}
