/*
 * Stand-in for the Android support library's RecyclerView (android.support.v7.widget.RecyclerView),
 * written for this project from its callers. A ViewGroup that keeps one row (ViewHolder) per adapter
 * item as its children, in item order, lays them out as the layout manager says (a list, an aligned
 * grid or a staggered grid of columns), and scrolls them vertically by touch or by
 * scrollToPosition(int). It does not recycle rows off screen.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    /** One holder per adapter item, in item order; the children of this view are their itemViews. */
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private boolean mUpdating;
    private boolean mPendingUpdate;
    private int mPendingScrollPosition = NO_POSITION;
    private int mContentHeight;

    private final ArrayList<OnItemTouchListener> mItemTouchListeners = new ArrayList<>();
    private OnItemTouchListener mActiveItemTouchListener;
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
    private final ArrayList<RecyclerListener> mRecyclerListeners = new ArrayList<>();

    private final int mTouchSlop;
    private final int mMinFling;
    private final int mMaxFling;
    private final OverScroller mScroller;
    private VelocityTracker mVelocity;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setVerticalScrollBarEnabled(true);
        setWillNotDraw(false);
    }

    // ---------------------------------------------------------------------------------------------
    // configuration

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservers.remove(this);
        }
        for (ViewHolder holder : mHolders) {
            dispatchRecycled(holder);
            holder.mOwner = null;
        }
        mHolders.clear();
        removeAllViews();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mObservers.add(this);
        }
        scrollTo(0, 0);
        onDataSetChanged();
    }

    /** Brings the row at the position to the top. */
    public void scrollToPosition(int position) {
        mScroller.forceFinished(true);
        // The row is always brought to the top on the next layout, clamped to the scroll range.
        // The support library's LinearLayoutManager scrolls only as far as needed to make the row
        // visible.
        mPendingScrollPosition = position;
        requestLayout();
    }

    // ---------------------------------------------------------------------------------------------
    // hooks used by ItemTouchHelper

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    /** Draws under the rows, before they are drawn. */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent) {
        }
    }

    /** Told when a holder stops showing what it was bound to (rebound or removed). */
    public interface RecyclerListener {
        void onViewRecycled(ViewHolder holder);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mItemTouchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        mItemTouchListeners.remove(listener);
        if (mActiveItemTouchListener == listener) {
            mActiveItemTouchListener = null;
        }
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decoration) {
        mDecorations.remove(decoration);
        invalidate();
    }

    public void addRecyclerListener(RecyclerListener listener) {
        mRecyclerListeners.add(listener);
    }

    public void removeRecyclerListener(RecyclerListener listener) {
        mRecyclerListeners.remove(listener);
    }

    /** The holder whose itemView is the given child, or null. */
    public ViewHolder getChildViewHolder(View child) {
        // A view whose parent is another view gives null here. The support library throws
        // IllegalArgumentException for it.
        int index = indexOfChild(child);
        return index >= 0 && index < mHolders.size() && mHolders.get(index).itemView == child
                ? mHolders.get(index) : null;
    }

    /** The topmost row under the point (in this view's coordinates), or null. */
    public View findChildViewUnder(float x, float y) {
        float cy = y + getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x <= left + child.getWidth() && cy >= top && cy <= top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    private void dispatchRecycled(ViewHolder holder) {
        for (RecyclerListener l : new ArrayList<>(mRecyclerListeners)) {
            l.onViewRecycled(holder);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // adapter changes

    /** Binds every item again, reusing the rows whose view type still fits. */
    void onDataSetChanged() {
        // Every row is bound again at once, inside the notify call. The support library only marks
        // the rows as changed and binds them again during its next layout pass.
        if (mUpdating) {
            mPendingUpdate = true;
            return;
        }
        mUpdating = true;
        try {
            do {
                mPendingUpdate = false;
                rebuild();
            } while (mPendingUpdate);
        } finally {
            mUpdating = false;
        }
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        int count = mAdapter != null ? mAdapter.getItemCount() : 0;
        ArrayList<ViewHolder> old = new ArrayList<>(mHolders);
        mHolders.clear();
        for (int pos = 0; pos < count; pos++) {
            int type = mAdapter.getItemViewType(pos);
            ViewHolder holder = null;
            if (pos < old.size() && old.get(pos) != null && old.get(pos).mItemViewType == type) {
                holder = old.get(pos);
                old.set(pos, null);
            } else {
                for (int i = 0; i < old.size(); i++) {
                    ViewHolder h = old.get(i);
                    if (h != null && h.mItemViewType == type) {
                        holder = h;
                        old.set(i, null);
                        break;
                    }
                }
            }
            if (holder != null) {
                dispatchRecycled(holder);
            } else {
                holder = createHolder(type);
            }
            holder.mPosition = pos;
            mHolders.add(holder);
            mAdapter.onBindViewHolder(holder, pos);
        }
        for (ViewHolder h : old) {
            if (h != null) {
                dispatchRecycled(h);
                h.mOwner = null;
                h.mPosition = NO_POSITION;
            }
        }
        syncChildren();
    }

    @SuppressWarnings("unchecked")
    private ViewHolder createHolder(int type) {
        ViewHolder holder = mAdapter.onCreateViewHolder(this, type);
        if (holder == null || holder.itemView.getParent() != null) {
            throw new IllegalStateException("onCreateViewHolder must return a holder whose itemView has no parent");
        }
        holder.mItemViewType = type;
        holder.mOwner = this;
        return holder;
    }

    /** Makes the children exactly the holders' itemViews, in item order. */
    private void syncChildren() {
        for (int i = 0; i < mHolders.size(); i++) {
            View v = mHolders.get(i).itemView;
            if (i < getChildCount() && getChildAt(i) == v) {
                continue;
            }
            if (v.getParent() == this) {
                removeView(v);
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null || !checkLayoutParams(lp)) {
                lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
            }
            addView(v, i, lp);
        }
        while (getChildCount() > mHolders.size()) {
            removeViewAt(getChildCount() - 1);
        }
    }

    @SuppressWarnings("unchecked")
    void onItemChanged(int position) {
        if (mUpdating || mAdapter == null || position < 0 || position >= mHolders.size()
                || mHolders.size() != mAdapter.getItemCount()
                || mAdapter.getItemViewType(position) != mHolders.get(position).mItemViewType) {
            onDataSetChanged();
            return;
        }
        mUpdating = true;
        try {
            ViewHolder holder = mHolders.get(position);
            dispatchRecycled(holder);
            mAdapter.onBindViewHolder(holder, position);
        } finally {
            mUpdating = false;
        }
        if (mPendingUpdate) {
            onDataSetChanged();
        }
        requestLayout();
    }

    void onItemRemoved(int position) {
        if (mUpdating || position < 0 || position >= mHolders.size()) {
            onDataSetChanged();
            return;
        }
        ViewHolder holder = mHolders.remove(position);
        dispatchRecycled(holder);
        holder.mOwner = null;
        holder.mPosition = NO_POSITION;
        removeView(holder.itemView);
        for (int i = position; i < mHolders.size(); i++) {
            mHolders.get(i).mPosition = i;
        }
        // The other rows keep their binding; if the adapter count disagrees, bind everything again.
        if (mAdapter == null || mAdapter.getItemCount() != mHolders.size()) {
            onDataSetChanged();
            return;
        }
        requestLayout();
        invalidate();
    }

    // ---------------------------------------------------------------------------------------------
    // measuring and layout

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A row with no layout params fills its column's width here. The support library's
        // LinearLayoutManager gives such a row WRAP_CONTENT for both width and height.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    private int columns() {
        return mLayout != null ? Math.max(1, mLayout.columnCount()) : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = getSuggestedMinimumWidth();
        }
        int columns = columns();
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int columnWidth = inner / columns;
        int columnSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(columnSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightSpec, lp.topMargin + lp.bottomMargin, lp.height));
        }
        mContentHeight = placeChildren(width, false);
        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int wanted = Math.max(mContentHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
        } else {
            height = wanted;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Places the measured children: one column for a list; for a grid each row of columns starts
     * below the tallest cell of the previous row; for a staggered grid each item goes to the
     * shortest column. Returns the content height.
     */
    private int placeChildren(int width, boolean doLayout) {
        int columns = columns();
        boolean staggered = mLayout != null && mLayout.staggered();
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int columnWidth = columns > 0 ? inner / columns : inner;
        int[] columnBottoms = new int[columns];
        int rowTop = 0;
        int rowBottom = 0;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            int column;
            int top;
            if (staggered) {
                column = 0;
                for (int c = 1; c < columns; c++) {
                    if (columnBottoms[c] < columnBottoms[column]) {
                        column = c;
                    }
                }
                top = columnBottoms[column];
                columnBottoms[column] = top + h;
            } else {
                column = index % columns;
                if (column == 0) {
                    rowTop = rowBottom;
                }
                top = rowTop;
                rowBottom = Math.max(rowBottom, top + h);
                columnBottoms[column] = rowBottom;
            }
            if (doLayout) {
                int left = getPaddingLeft() + column * columnWidth + lp.leftMargin;
                int t = getPaddingTop() + top + lp.topMargin;
                child.layout(left, t, left + child.getMeasuredWidth(), t + child.getMeasuredHeight());
            }
            index++;
        }
        int content = 0;
        for (int b : columnBottoms) {
            content = Math.max(content, b);
        }
        return content;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mContentHeight = placeChildren(r - l, true);
        if (mPendingScrollPosition != NO_POSITION) {
            int pos = mPendingScrollPosition;
            mPendingScrollPosition = NO_POSITION;
            if (pos >= 0 && pos < mHolders.size()) {
                View v = mHolders.get(pos).itemView;
                MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
                scrollTo(0, clampScroll(v.getTop() - lp.topMargin - getPaddingTop()));
                return;
            }
        }
        scrollTo(0, clampScroll(getScrollY()));
    }

    private int maxScroll() {
        return Math.max(0, mContentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, maxScroll()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(mContentHeight + getPaddingTop() + getPaddingBottom(), getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    // ---------------------------------------------------------------------------------------------
    // drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (ItemDecoration d : new ArrayList<>(mDecorations)) {
            d.onDraw(canvas, this);
        }
        super.dispatchDraw(canvas);
    }

    // ---------------------------------------------------------------------------------------------
    // touch: item touch listeners first (swipes), then vertical scrolling

    private boolean dispatchItemTouch(MotionEvent e, boolean fromIntercept) {
        int action = e.getActionMasked();
        if (mActiveItemTouchListener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                mActiveItemTouchListener = null;
            } else {
                if (!fromIntercept) {
                    mActiveItemTouchListener.onTouchEvent(this, e);
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mActiveItemTouchListener = null;
                }
                return true;
            }
        }
        for (OnItemTouchListener l : new ArrayList<>(mItemTouchListeners)) {
            if (l.onInterceptTouchEvent(this, e)) {
                mActiveItemTouchListener = l;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dispatchItemTouch(e, true)) {
            cancelScrollDrag();
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = e.getY();
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                trackVelocity(e, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(e, false);
                if (!mDragging && Math.abs(e.getY() - mDownY) > mTouchSlop && maxScroll() > 0) {
                    mDragging = true;
                    mLastY = e.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelScrollDrag();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (dispatchItemTouch(e, false)) {
            cancelScrollDrag();
            return true;
        }
        trackVelocity(e, e.getActionMasked() == MotionEvent.ACTION_DOWN);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = e.getY();
                mScroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(e.getY() - mDownY) > mTouchSlop && maxScroll() > 0) {
                    mDragging = true;
                    mLastY = e.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    int dy = Math.round(mLastY - e.getY());
                    mLastY = e.getY();
                    scrollTo(0, clampScroll(getScrollY() + dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocity != null) {
                    mVelocity.computeCurrentVelocity(1000, mMaxFling);
                    int vy = (int) mVelocity.getYVelocity();
                    if (Math.abs(vy) > mMinFling) {
                        mScroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, maxScroll());
                        postOnAnimation(mFlinger);
                    }
                }
                cancelScrollDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelScrollDrag();
                return true;
        }
        return true;
    }

    private void trackVelocity(MotionEvent e, boolean reset) {
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        } else if (reset) {
            mVelocity.clear();
        }
        mVelocity.addMovement(e);
    }

    private void cancelScrollDrag() {
        mDragging = false;
    }

    /** Moves a fling on by one frame per animation frame until it stops. */
    private final Runnable mFlinger = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(0, clampScroll(mScroller.getCurrY()));
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                }
            }
        }
    };

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 : getScrollY() < maxScroll();
    }

    // ---------------------------------------------------------------------------------------------
    // layout managers: configuration the view reads when it places rows

    public abstract static class LayoutManager {
        /** Number of columns rows are placed in. */
        int columnCount() {
            return 1;
        }

        /** True: each row goes to the shortest column; false: rows of columns are aligned. */
        boolean staggered() {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // holders

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        RecyclerView mOwner;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** Position of the item this row shows now, or NO_POSITION once it is no longer shown. */
        public final int getAdapterPosition() {
            return mOwner != null ? mPosition : NO_POSITION;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // adapters

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> mObservers = new ArrayList<>();

        /**
         * This is abstract in the support library. Here it has a body that reports 0 items, so an
         * adapter that does not override it shows nothing.
         */
        public int getItemCount() {
            return 0;
        }

        /**
         * This is abstract in the support library. Here it has a body that throws, so an adapter
         * that does not override it fails as soon as it has an item to show.
         */
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            throw new UnsupportedOperationException("the adapter creates no view holders");
        }

        /**
         * This is abstract in the support library. Here it has an empty body, so a row that is not
         * overridden keeps whatever its view already shows.
         */
        public void onBindViewHolder(VH holder, int position) {
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onDataSetChanged();
            }
        }

        /**
         * The row is taken out and the rows below move up at once. The support library's default
         * item animator plays a removal animation instead.
         */
        public void notifyItemRemoved(int position) {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemRemoved(position);
            }
        }

        /**
         * The row is bound again at once. The support library's default item animator cross-fades
         * the change instead.
         */
        public void notifyItemChanged(int position) {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemChanged(position);
            }
        }
    }
}
