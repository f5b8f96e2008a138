/*
 * Stand-in for the Android support library's CoordinatorLayout: a FrameLayout whose children may
 * carry a Behavior (from app:layout_behavior in the layout, or set in code through the layout
 * params' setBehavior). After each layout a child's Behavior may move it
 * (onLayoutChild), and Behaviors see touches on the layout first (onInterceptTouchEvent /
 * onTouchEvent), which is how BottomSheetBehavior lets the sheet be dragged.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;

/**
 * Extends FrameLayout here, so children are placed by FrameLayout's gravity and margin rules; the
 * support library's CoordinatorLayout extends ViewGroup directly and places children by its own
 * rules.
 */
public class CoordinatorLayout extends FrameLayout {

    private View mTouchingChild;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof FrameLayout.LayoutParams) {
            return new LayoutParams((FrameLayout.LayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @SuppressWarnings("unchecked")
    private static Behavior<View> behaviorOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mBehavior : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Behavior<View> b = behaviorOf(child);
            if (b != null && child.getVisibility() != GONE) {
                // The Behavior runs after FrameLayout has already placed every child, and its
                // return value is ignored. In the support library it runs first, and the layout
                // places the child itself only when it returns false.
                b.onLayoutChild(this, child, getLayoutDirection());
            }
        }
    }

    /** Offers the event to the children's Behaviors, topmost child first. */
    private boolean offerToBehaviors(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mTouchingChild != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                mTouchingChild = null;
            } else {
                return true;
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Behavior<View> b = behaviorOf(child);
            if (b != null && child.getVisibility() == VISIBLE && b.onInterceptTouchEvent(this, child, ev)) {
                mTouchingChild = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (offerToBehaviors(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Events nobody holds are offered through the Behaviors' onInterceptTouchEvent even here.
        // At this point the support library asks their onTouchEvent instead.
        if (mTouchingChild == null || action == MotionEvent.ACTION_DOWN) {
            // No child took the gesture; a Behavior may still claim it.
            offerToBehaviors(ev);
        }
        boolean handled = false;
        if (mTouchingChild != null) {
            Behavior<View> b = behaviorOf(mTouchingChild);
            handled = b != null && b.onTouchEvent(this, mTouchingChild, ev);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchingChild = null;
        }
        if (action == MotionEvent.ACTION_DOWN && !handled) {
            // Keep the gesture while a Behavior could still take it over once it moves.
            for (int i = 0; i < getChildCount(); i++) {
                if (behaviorOf(getChildAt(i)) != null) {
                    handled = true;
                }
            }
        }
        return handled || super.onTouchEvent(ev);
    }

    /** What a child of the layout does: where it goes after layout, and which touches it takes. */
    public abstract static class Behavior<V extends View> {

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
        }

        /** Called after the layout placed the child; may move it. */
        public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
            return false;
        }

        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
            return false;
        }

        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
            return false;
        }
    }

    /**
     * This class extends FrameLayout.LayoutParams, so layout_gravity and margins work as in
     * FrameLayout. The support library's version extends MarginLayoutParams and adds its own
     * gravity, anchor and keyline fields.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        Behavior mBehavior;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            if (attrs != null) {
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    if ("layout_behavior".equals(attrs.getAttributeName(i))) {
                        int res = attrs.getAttributeResourceValue(i, 0);
                        String name = res != 0 ? context.getString(res) : attrs.getAttributeValue(i);
                        mBehavior = parseBehavior(context, attrs, name);
                    }
                }
            }
        }

        public LayoutParams(FrameLayout.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                mBehavior = ((LayoutParams) source).mBehavior;
            }
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** Null removes the child's Behavior. */
        public void setBehavior(Behavior behavior) {
            // This only swaps the field: no new layout is requested. The support library also
            // tells the old and new Behaviors through onDetachedFromLayoutParams and
            // onAttachedToLayoutParams.
            mBehavior = behavior;
        }

        public Behavior getBehavior() {
            return mBehavior;
        }

        private static Behavior parseBehavior(Context context, AttributeSet attrs, String name) {
            if (name == null || name.isEmpty()) {
                return null;
            }
            String full = name.startsWith(".") ? context.getPackageName() + name
                    : name.indexOf('.') < 0 ? CoordinatorLayout.class.getPackage().getName() + "." + name
                    : name;
            try {
                Class<?> type = Class.forName(full, false, context.getClassLoader());
                Constructor<?> c = type.getConstructor(Context.class, AttributeSet.class);
                return (Behavior) c.newInstance(context, attrs);
            } catch (Exception e) {
                throw new RuntimeException("Could not inflate Behavior subclass " + full, e);
            }
        }
    }
}
