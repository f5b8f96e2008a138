/*
 * Stand-in for the Android support library's ItemTouchHelper (swipe part), written for this
 * project. Attached to the RecyclerView stand-in, it watches touches on the list: a horizontal drag
 * on a row, in a direction the Callback's movement flags allow, selects the row
 * (onSelectedChanged), moves it with the finger (onChildDraw, by default translationX), and on
 * release either swipes it (when it travelled at least getSwipeThreshold() of the list width:
 * onSwiped(holder, direction)) or puts it back (clearView). A swiped row stays moved out until
 * the adapter rebinds or removes it; then clearView is called for it. Dragging rows to reorder is
 * not done (the app never enables it).
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

public class ItemTouchHelper {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private int mTouchSlop;

    private final Listener mListener = new Listener();

    /** Row under the finger since ACTION_DOWN, not yet selected. */
    private RecyclerView.ViewHolder mCandidate;
    /** Row being swiped now. */
    private RecyclerView.ViewHolder mSelected;
    private int mSelectedSwipeFlags;
    private float mInitialX;
    private float mInitialY;
    private float mDx;
    /** Rows swiped out, waiting for the adapter to rebind or remove them. */
    private final ArrayList<RecyclerView.ViewHolder> mSwipedOut = new ArrayList<>();
    private final ArrayList<Float> mSwipedOutDx = new ArrayList<>();

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mListener);
            mRecyclerView.removeItemDecoration(mListener);
            mRecyclerView.removeRecyclerListener(mListener);
            if (mSelected != null) {
                release(false);
            }
            for (RecyclerView.ViewHolder h : new ArrayList<>(mSwipedOut)) {
                cleanUp(h);
            }
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addOnItemTouchListener(mListener);
            recyclerView.addItemDecoration(mListener);
            recyclerView.addRecyclerListener(mListener);
        }
    }

    private boolean isRtl() {
        return mRecyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Whether the flags let a row move to the left (dxSign < 0) or to the right (dxSign > 0). */
    private boolean allows(int swipeFlags, float dxSign) {
        boolean rtl = isRtl();
        if (dxSign < 0) {
            return (swipeFlags & LEFT) != 0 || (swipeFlags & (rtl ? END : START)) != 0;
        }
        return (swipeFlags & RIGHT) != 0 || (swipeFlags & (rtl ? START : END)) != 0;
    }

    /** The direction reported to onSwiped, in the terms the flags used (LEFT/RIGHT or START/END). */
    private int direction(int swipeFlags, float dx) {
        boolean rtl = isRtl();
        if (dx < 0) {
            if ((swipeFlags & LEFT) != 0) {
                return LEFT;
            }
            return rtl ? END : START;
        }
        if ((swipeFlags & RIGHT) != 0) {
            return RIGHT;
        }
        return rtl ? START : END;
    }

    private float clampDx(float dx) {
        if (dx < 0 && !allows(mSelectedSwipeFlags, -1)) {
            return 0;
        }
        if (dx > 0 && !allows(mSelectedSwipeFlags, 1)) {
            return 0;
        }
        return dx;
    }

    private boolean maybeStartSwipe(MotionEvent e) {
        if (mSelected != null || mCandidate == null || !mCallback.isItemViewSwipeEnabled()) {
            return false;
        }
        float dx = e.getX() - mInitialX;
        float dy = e.getY() - mInitialY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (mCandidate.getAdapterPosition() == RecyclerView.NO_POSITION) {
            mCandidate = null;
            return false;
        }
        int swipeFlags = (mCallback.getMovementFlags(mRecyclerView, mCandidate) >> 8) & 0xff;
        if (!allows(swipeFlags, dx)) {
            return false;
        }
        mSelected = mCandidate;
        mCandidate = null;
        mSelectedSwipeFlags = swipeFlags;
        mDx = clampDx(dx);
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        mCallback.onSelectedChanged(mSelected, ACTION_STATE_SWIPE);
        mRecyclerView.invalidate();
        return true;
    }

    /** Ends the swipe of the selected row: swiped out past the threshold, otherwise put back. */
    private void release(boolean mayDismiss) {
        RecyclerView.ViewHolder holder = mSelected;
        float dx = mDx;
        int flags = mSelectedSwipeFlags;
        mSelected = null;
        mDx = 0;
        mCallback.onSelectedChanged(null, ACTION_STATE_IDLE);
        float threshold = mRecyclerView.getWidth() * mCallback.getSwipeThreshold(holder);
        if (mayDismiss && dx != 0 && Math.abs(dx) >= threshold && allows(flags, dx)
                && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            float out = Math.signum(dx) * Math.max(mRecyclerView.getWidth(), Math.abs(dx));
            mSwipedOut.add(holder);
            mSwipedOutDx.add(out);
            mRecyclerView.invalidate();
            mCallback.onSwiped(holder, direction(flags, dx));
        } else {
            mCallback.clearView(mRecyclerView, holder);
            mRecyclerView.invalidate();
        }
    }

    private void cleanUp(RecyclerView.ViewHolder holder) {
        int i = mSwipedOut.indexOf(holder);
        if (i >= 0) {
            mSwipedOut.remove(i);
            mSwipedOutDx.remove(i);
            mCallback.clearView(mRecyclerView, holder);
        }
    }

    private class Listener extends RecyclerView.ItemDecoration
            implements RecyclerView.OnItemTouchListener, RecyclerView.RecyclerListener {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mInitialX = e.getX();
                    mInitialY = e.getY();
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    mCandidate = child != null ? rv.getChildViewHolder(child) : null;
                    if (mCandidate != null && mSwipedOut.contains(mCandidate)) {
                        mCandidate = null;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    return maybeStartSwipe(e);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mCandidate = null;
                    if (mSelected != null) {
                        release(e.getActionMasked() == MotionEvent.ACTION_UP);
                    }
                    return false;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (mSelected == null) {
                return;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mDx = clampDx(e.getX() - mInitialX);
                    rv.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mDx = clampDx(e.getX() - mInitialX);
                    release(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    release(false);
                    break;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            for (int i = 0; i < mSwipedOut.size(); i++) {
                mCallback.onChildDraw(c, parent, mSwipedOut.get(i), mSwipedOutDx.get(i), 0,
                        ACTION_STATE_SWIPE, false);
            }
            if (mSelected != null) {
                mCallback.onChildDraw(c, parent, mSelected, mDx, 0, ACTION_STATE_SWIPE, true);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder == mSelected) {
                release(false);
            }
            cleanUp(holder);
        }
    }

    /** Tells the helper which rows may be swiped and hears what happened to them. */
    public abstract static class Callback {

        /** Flags for makeMovementFlags-style values: drag directions and swipe directions of a row. */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /** Reordering by drag; never called by this stand-in (drag is not done). */
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        /** The row was swiped out in the given direction (LEFT/RIGHT or START/END, as flagged). */
        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ((dragFlags & 0xff) << 16) | ((swipeFlags & 0xff) << 8) | ((dragFlags | swipeFlags) & 0xff);
        }

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /** Fraction of the list width a row must travel to count as swiped. */
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }

        /** A row became selected for swiping (ACTION_STATE_SWIPE), or the swipe ended (null, IDLE). */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /** The row's swipe is over (put back, or its swiped-out binding ended): undo onChildDraw. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }

        /** Shows the row moved by dX (called while the list draws). */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }
    }
}
