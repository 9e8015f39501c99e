/*
 * Frame layout with one drawer child, found by its start gravity, that is shown fully or hidden
 * fully, with no dragging. openDrawer and closeDrawer store the target offset in the drawer's
 * LayoutParams, and onLayout reads it to place the drawer off-screen to the left at 0 and at the
 * left edge at 1. While it is open, touches right of the drawer are taken by the layout and a lift
 * closes it; a shadow is drawn along the drawer's right edge while it is visible.
 */
package app.downloads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layout holding the content, which fills it, and one drawer child at layout_gravity start that
 * slides in over the content from the start edge. The drawer's open state and offset live in its
 * LayoutParams. The listener hears of a move after it was made, as at the end of a slide.
 */
public class DrawerLayout extends FrameLayout {

    private DrawerListener listener;
    private Drawable shadow;
    private int lockMode;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public final void openDrawer(View drawer) {
        // Lock mode 1 drops open requests, while closeDrawer still works.
        if (lockMode != 1) {
            moveDrawer(drawer, 1);
        }
    }

    public final void closeDrawer(View drawer) {
        moveDrawer(drawer, 0);
    }

    private void moveDrawer(final View drawer, final float offset) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        // A move to the current offset does nothing, so listeners hear only real changes.
        if (lp.offset == offset) {
            return;
        }
        lp.offset = offset;
        lp.open = offset == 1;
        // The hidden drawer is INVISIBLE rather than GONE, so it is still measured and keeps a
        // width for onLayout.
        drawer.setVisibility(lp.open ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
        // Listener calls are posted so they come after the layout and redraw requested above;
        // offset is 0 or 1 here, so the slide is reported once with its final value.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onDrawerSlide(offset);
                if (offset == 1) {
                    listener.onDrawerOpened(drawer);
                } else {
                    listener.onDrawerClosed(drawer);
                }
            }
        });
    }

    public final View findDrawerWithGravity(int gravity) {
        // Gravities are resolved against the layout direction, so START matches LEFT in
        // left-to-right layouts and RIGHT in right-to-left ones; the first child on the matching
        // side wins.
        int direction = LayoutDirectionUtils.getLayoutDirection(this);
        int side = Gravity.getAbsoluteGravity(gravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            // A gravity of -1 marks a child with no layout_gravity, such as the content, which is
            // skipped.
            if (childGravity != -1 && (Gravity.getAbsoluteGravity(childGravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK) == side) {
                return child;
            }
        }
        return null;
    }

    public static boolean isDrawerOpen(View drawer) {
        return ((LayoutParams) drawer.getLayoutParams()).open;
    }

    public static boolean isDrawerVisible(View drawer) {
        // Any offset above 0 counts; since moves set only 0 or 1, this agrees with isDrawerOpen.
        return ((LayoutParams) drawer.getLayoutParams()).offset > 0;
    }

    public static String getGravityName() {
        return "START";
    }

    public final void setDrawerShadow(int resId, int gravity) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * 0 unlocked; 1 locked closed: closes the drawer and ignores openDrawer.
     */
    public final void setDrawerLockMode(int mode) {
        lockMode = mode;
        View drawer = findDrawerWithGravity(Gravity.START);
        // Locking closed also closes a drawer that is open at that moment.
        if (mode == 1 && drawer != null) {
            closeDrawer(drawer);
        }
    }

    public final void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A drawer added at offset 0 starts INVISIBLE, the same state moveDrawer sets on close.
        if (child == findDrawerWithGravity(Gravity.START) && !isDrawerVisible(child)) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View drawer = findDrawerWithGravity(Gravity.START);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            // The drawer's left edge is width × (offset − 1): for a 300-pixel drawer, offset 0
            // gives −300, fully off-screen, and offset 1 gives 0; other children start at 0.
            int x = child != drawer ? 0 : Math.round(width * (lp.offset - 1));
            // Each child keeps its measured size at the top; FrameLayout's gravity placement is
            // not applied.
            child.layout(x, 0, x + width, child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View drawer = findDrawerWithGravity(Gravity.START);
        if (shadow != null && drawer != null && isDrawerVisible(drawer)) {
            // Drawn after the children so it lies over the content, starting at the drawer's right
            // edge and as wide as the drawable's intrinsic width.
            shadow.setBounds(drawer.getRight(), 0, drawer.getRight() + shadow.getIntrinsicWidth(), getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = findDrawerWithGravity(Gravity.START);
        // Taking only touches right of an open drawer lets the drawer's own rows keep receiving
        // theirs.
        return drawer != null && isDrawerOpen(drawer) && ev.getX() >= drawer.getRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View drawer = findDrawerWithGravity(Gravity.START);
        // Closing on ACTION_UP means any intercepted gesture that ends closes the drawer;
        // returning true keeps the rest of the gesture here.
        if (drawer != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            closeDrawer(drawer);
        }
        return true;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Only width and height carry over from the given params.
        return new LayoutParams(lp.width, lp.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        // Rejecting other params makes ViewGroup convert them through generateLayoutParams, so
        // every child's params can be cast to this class.
        return lp instanceof LayoutParams;
    }

    /**
     * A child's gravity (from layout_gravity) with, for the drawer, its offset (0 closed, 1 fully
     * shown) and whether it is open.
     */
    public static final class LayoutParams extends FrameLayout.LayoutParams {

        float offset;
        boolean open;

        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public interface DrawerListener {

        void onDrawerSlide(float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }
}
