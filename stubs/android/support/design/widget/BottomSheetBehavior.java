/*
 * Stand-in for the Android support library's BottomSheetBehavior, written for this project. Put on a
 * direct child of the CoordinatorLayout stand-in (app:layout_behavior, or from(view) attaches
 * one), it keeps the child at the bottom of the layout in one of three places: EXPANDED
 * (all of it shown, up to the layout's height), COLLAPSED (only its top peekHeight shown) or HIDDEN
 * (below the bottom; only when hideable). The state changes by setState, or by dragging the
 * sheet up or down, which settles at the nearest place on release. Each change of state is reported
 * to the BottomSheetCallback (onStateChanged; onSlide as it moves).
 * Layout attributes read by name: behavior_peekHeight (default 64dp), behavior_hideable (default
 * false).
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * The library also has STATE_SETTLING (2) for the animated move between places; this stub
     * moves at once, so that state is never reported.
     */
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        /** 0 collapsed, 1 expanded, below 0 towards hidden */
        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private int mState = STATE_COLLAPSED;
    private int mPeekHeight = -1;
    private boolean mHideable;
    private BottomSheetCallback mCallback;
    private WeakReference<V> mViewRef;
    private int mParentHeight;

    private int mTouchSlop = -1;
    private boolean mCandidate;
    private boolean mDragging;
    private float mInitialX;
    private float mInitialY;
    private float mLastY;

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("behavior_hideable".equals(name)) {
                mHideable = attrs.getAttributeBooleanValue(i, false);
            } else if ("behavior_peekHeight".equals(name)) {
                int res = attrs.getAttributeResourceValue(i, 0);
                mPeekHeight = res != 0 ? context.getResources().getDimensionPixelSize(res)
                        : parseDimension(context, attrs.getAttributeValue(i));
            }
        }
    }

    private static int parseDimension(Context context, String value) {
        Matcher m = Pattern.compile("(-?[0-9.]+)\\s*([a-z]*)").matcher(value == null ? "" : value.trim());
        if (!m.matches()) {
            return -1;
        }
        float number = Float.parseFloat(m.group(1));
        String unit = m.group(2);
        int type;
        switch (unit) {
            case "px":
            case "":
                type = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "sp":
                type = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                type = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "mm":
                type = TypedValue.COMPLEX_UNIT_MM;
                break;
            case "in":
                type = TypedValue.COMPLEX_UNIT_IN;
                break;
            default:
                type = TypedValue.COMPLEX_UNIT_DIP;
        }
        return Math.round(TypedValue.applyDimension(type, number, context.getResources().getDisplayMetrics()));
    }

    /**
     * The BottomSheetBehavior of a direct child of a CoordinatorLayout, attaching a new one if the
     * child has none.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // A view with no behavior gets a new one here, whereas the library's from throws
        // IllegalArgumentException.
        if (behavior == null) {
            behavior = new BottomSheetBehavior<V>();
            params.setBehavior(behavior);
            view.requestLayout();
        }
        if (!(behavior instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        BottomSheetBehavior<V> sheet = (BottomSheetBehavior<V>) behavior;
        sheet.mViewRef = new WeakReference<>(view);
        return sheet;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        mCallback = callback;
    }

    /** STATE_EXPANDED, STATE_COLLAPSED or (when hideable) STATE_HIDDEN. */
    public void setState(int state) {
        if (state != STATE_EXPANDED && state != STATE_COLLAPSED && state != STATE_HIDDEN) {
            throw new IllegalArgumentException("Illegal state argument: " + state);
        }
        if (state == STATE_HIDDEN && !mHideable) {
            return;
        }
        if (state == mState) {
            return;
        }
        V child = mViewRef != null ? mViewRef.get() : null;
        if (child == null || mParentHeight == 0) {
            // Not laid out yet: the state is applied at the next layout.
            mState = state;
            return;
        }
        moveTo(child, topFor(child, state));
        setStateInternal(child, state);
    }

    private int peekHeight(V child) {
        if (mPeekHeight >= 0) {
            return mPeekHeight;
        }
        return Math.round(64 * child.getResources().getDisplayMetrics().density);
    }

    private int expandedTop(V child) {
        return Math.max(0, mParentHeight - child.getHeight());
    }

    private int collapsedTop(V child) {
        return Math.max(mParentHeight - peekHeight(child), expandedTop(child));
    }

    private int topFor(V child, int state) {
        switch (state) {
            case STATE_EXPANDED:
                return expandedTop(child);
            case STATE_HIDDEN:
                return mParentHeight;
            default:
                return collapsedTop(child);
        }
    }

    private int currentTop(V child) {
        return Math.round(child.getTop() + child.getTranslationY());
    }

    private void moveTo(V child, int top) {
        // Moves the sheet by translationY, whereas the library offsets the view's top and bottom.
        child.setTranslationY(top - child.getTop());
        if (mCallback != null) {
            mCallback.onSlide(child, slideOffset(child, top));
        }
    }

    private float slideOffset(V child, int top) {
        int collapsed = collapsedTop(child);
        int expanded = expandedTop(child);
        if (top > collapsed) {
            int range = mParentHeight - collapsed;
            return range == 0 ? 0f : (float) (collapsed - top) / range;
        }
        int range = collapsed - expanded;
        return range == 0 ? 0f : (float) (collapsed - top) / range;
    }

    private void setStateInternal(V child, int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        if (mCallback != null) {
            mCallback.onStateChanged(child, state);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // The library first has the parent lay the child out through parent.onLayoutChild; this
        // stub only sets the translation.
        mParentHeight = parent.getHeight();
        mViewRef = new WeakReference<>(child);
        if (!mDragging) {
            child.setTranslationY(topFor(child, mState) - child.getTop());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        if (mTouchSlop < 0) {
            mTouchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mInitialX = ev.getX();
                mInitialY = mLastY = ev.getY();
                mCandidate = mState != STATE_HIDDEN && ev.getY() >= currentTop(child)
                        && ev.getX() >= child.getLeft() && ev.getX() <= child.getRight();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mCandidate || mDragging) {
                    return mDragging;
                }
                float dy = ev.getY() - mInitialY;
                if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mInitialX)) {
                    return false;
                }
                // An expanded sheet whose content can still scroll that way scrolls it instead.
                if (mState == STATE_EXPANDED && child.canScrollVertically(dy < 0 ? 1 : -1)) {
                    mCandidate = false;
                    return false;
                }
                // The sheet follows the finger from where it went down.
                mDragging = true;
                mLastY = mInitialY;
                setStateInternal(child, STATE_DRAGGING);
                return true;
            default:
                mCandidate = false;
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(parent, child, ev);
                return mCandidate;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !onInterceptTouchEvent(parent, child, ev)) {
                    return mCandidate;
                }
                int top = currentTop(child) + Math.round(ev.getY() - mLastY);
                mLastY = ev.getY();
                int lowest = mHideable ? mParentHeight : collapsedTop(child);
                moveTo(child, Math.max(expandedTop(child), Math.min(top, lowest)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    mCandidate = false;
                    return false;
                }
                mDragging = false;
                mCandidate = false;
                settle(child);
                return true;
        }
        return false;
    }

    /** After a drag: go to the nearest place, hidden once dragged more than halfway below collapsed. */
    private void settle(V child) {
        // Only the position counts here; the library also weighs the speed of the fling when the
        // finger lifts.
        int top = currentTop(child);
        int collapsed = collapsedTop(child);
        int expanded = expandedTop(child);
        int target;
        if (mHideable && top > collapsed + (mParentHeight - collapsed) / 2) {
            target = STATE_HIDDEN;
        } else if (top - expanded < collapsed - top) {
            target = STATE_EXPANDED;
        } else {
            target = STATE_COLLAPSED;
        }
        moveTo(child, topFor(child, target));
        setStateInternal(child, target);
    }
}
