package com.nortaria.timesheet.nortaria.swipe;

/**
 * A row holder that shows when it is being swiped or dragged, and resets itself afterwards.
 */
public interface Swipeable {
    void onItemSelected();

    void onItemClear();
}
