package com.nortaria.timesheet.nortaria;

/**
 * Told when an action (a menu item id such as R.id.action_delete) is chosen for a row.
 */
public interface ItemActionListener {
    void onItemAction(int position, int action, ListItem2 item);
}
