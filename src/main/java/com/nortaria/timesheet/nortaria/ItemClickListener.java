package com.nortaria.timesheet.nortaria;

/**
 * Told when a row of a list is clicked or picked: its position, id and model.
 */
public interface ItemClickListener {
    void onItemClick(int position, long id, ListItem2 item);
}
