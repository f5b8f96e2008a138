package com.nortaria.timesheet.nortaria.swipe;

/**
 * An adapter whose rows SwipeCallback can move and swipe.
 */
public interface ItemTouchAdapter {
    /** A row dragged from one position to another; false refuses the move. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** A row swiped out in the given direction. */
    void onItemDismiss(int position, int direction);

    /** The touch interaction with a row has ended. */
    void onItemClear();
}
