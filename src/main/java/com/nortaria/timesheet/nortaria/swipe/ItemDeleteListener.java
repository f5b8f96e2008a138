package com.nortaria.timesheet.nortaria.swipe;

/**
 * Told after a row was swiped away and removed from its adapter: the removed model and its id.
 */
public interface ItemDeleteListener {
    void onItemDeleted(Object item, long id);
}
