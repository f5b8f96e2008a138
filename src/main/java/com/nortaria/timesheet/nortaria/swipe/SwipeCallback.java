package com.nortaria.timesheet.nortaria.swipe;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe (and optionally drag) handling for a list whose adapter is an ItemTouchAdapter. A swipe
 * slides the row's swipableContent over its delete background and, once the row is swiped out,
 * hands the position to the adapter's onItemDismiss. Swipeable holders are told when a row is
 * picked up and when it is let go.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    private final boolean dragEnabled;
    private final boolean swipeEnabled;
    private final int swipeDirections;

    /**
     * @param dragEnabled     rows can be reordered by a long press and drag
     * @param swipeEnabled    rows can be swiped out
     * @param swipeDirections the ItemTouchHelper directions a swipe may take (START, END, ...)
     */
    public SwipeCallback(ItemTouchAdapter adapter, boolean dragEnabled, boolean swipeEnabled, int swipeDirections) {
        this.adapter = adapter;
        this.dragEnabled = dragEnabled;
        this.swipeEnabled = swipeEnabled;
        this.swipeDirections = swipeDirections;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = swipeEnabled ? swipeDirections : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition(), direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Swipeable) {
            ((Swipeable) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof BaseViewHolder
                && ((BaseViewHolder) viewHolder).swipableContent != null) {
            // Only the content slides; the delete background behind it stays in place.
            ((BaseViewHolder) viewHolder).swipableContent.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof Swipeable) {
            ((Swipeable) viewHolder).onItemClear();
        }
        adapter.onItemClear();
    }
}
