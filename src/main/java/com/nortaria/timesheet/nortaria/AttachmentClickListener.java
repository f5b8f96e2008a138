package com.nortaria.timesheet.nortaria;

/**
 * Told when an attachment row is tapped, with its row id and model.
 */
public interface AttachmentClickListener {
    void onItemPicked(long id, ListItem2 item);
}
