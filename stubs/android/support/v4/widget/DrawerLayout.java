/*
 * Stand-in for the support library's DrawerLayout: a FrameLayout whose child with
 * layout_gravity="start" (or "end") is a drawer panel. The other children are the content. A
 * closed panel is invisible and moved off its edge; openDrawer slides it in over a dimmed scrim,
 * closeDrawer slides it out, and a tap on the scrim closes it. isDrawerOpen reports the state at
 * once, while the slide plays. Listeners added with addDrawerListener hear
 * onDrawerOpened/onDrawerClosed when a slide has finished.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    private static final long SLIDE_MILLIS = 250;
    /** Scrim colour at full opening: black at 60% opacity. */
    private static final int SCRIM_ALPHA = 0x99;

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private View openPanel;
    private boolean closingOnTouch;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Left or right for a drawer child, 0 for content. */
    private int edgeOf(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }

    private View findPanel(int gravity) {
        int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            if (edgeOf(child) == edge) {
                return child;
            }
        }
        return null;
    }

    private View requirePanel(int gravity) {
        View panel = findPanel(gravity);
        if (panel == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return panel;
    }

    /** Where a closed panel sits: just beyond its edge. */
    private float closedOffset(View panel) {
        int width = panel.getWidth();
        return edgeOf(panel) == Gravity.LEFT ? -width : width;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (edgeOf(child) != 0 && child != openPanel) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            if (edgeOf(child) != 0 && child != openPanel && child.getVisibility() != VISIBLE) {
                child.setTranslationX(closedOffset(child));
            }
        }
    }

    /** isDrawerOpen */
    public boolean isDrawerOpen(int gravity) {
        View panel = findPanel(gravity);
        return panel != null && panel == openPanel;
    }

    public void openDrawer(int gravity) {
        final View panel = requirePanel(gravity);
        if (openPanel == panel) {
            return;
        }
        if (openPanel != null) {
            closeDrawer(Gravity.getAbsoluteGravity(((LayoutParams) openPanel.getLayoutParams()).gravity,
                    getLayoutDirection()));
        }
        openPanel = panel;
        panel.animate().cancel();
        if (panel.getVisibility() != VISIBLE) {
            panel.setTranslationX(closedOffset(panel));
            panel.setVisibility(VISIBLE);
        }
        panel.bringToFront();
        panel.animate().translationX(0).setDuration(SLIDE_MILLIS).setUpdateListener(a -> invalidate())
                .withEndAction(() -> {
                    for (DrawerListener listener : new ArrayList<>(listeners)) {
                        listener.onDrawerOpened(panel);
                    }
                });
    }

    /** closeDrawer */
    public void closeDrawer(int gravity) {
        final View panel = requirePanel(gravity);
        if (openPanel != panel) {
            return;
        }
        openPanel = null;
        panel.animate().cancel();
        panel.animate().translationX(closedOffset(panel)).setDuration(SLIDE_MILLIS)
                .setUpdateListener(a -> invalidate())
                .withEndAction(() -> {
                    panel.setVisibility(INVISIBLE);
                    invalidate();
                    for (DrawerListener listener : new ArrayList<>(listeners)) {
                        listener.onDrawerClosed(panel);
                    }
                });
    }

    /** addDrawerListener */
    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    /** Dims the content under a visible panel, more the further it is in. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (edgeOf(child) != 0 && child.getVisibility() == VISIBLE && child.getWidth() > 0) {
            float shown = 1f - Math.min(1f, Math.abs(child.getTranslationX()) / child.getWidth());
            canvas.drawColor(((int) (SCRIM_ALPHA * shown)) << 24);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private boolean onScrim(MotionEvent event) {
        if (openPanel == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        return x < openPanel.getLeft() + openPanel.getTranslationX()
                || x >= openPanel.getRight() + openPanel.getTranslationX()
                || y < openPanel.getTop() || y >= openPanel.getBottom();
    }

    /** While a panel is open, touches on the scrim don't reach the content. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onScrim(event)) {
            closingOnTouch = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /** A tap on the scrim closes the open panel. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closingOnTouch || (event.getActionMasked() == MotionEvent.ACTION_DOWN && onScrim(event))) {
            closingOnTouch = true;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                closingOnTouch = false;
                if (action == MotionEvent.ACTION_UP && openPanel != null) {
                    closeDrawer(Gravity.getAbsoluteGravity(((LayoutParams) openPanel.getLayoutParams()).gravity,
                            getLayoutDirection()));
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
