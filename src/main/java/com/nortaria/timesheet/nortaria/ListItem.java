package com.nortaria.timesheet.nortaria;

/**
 * One row of the shifts list: a record (shift, document, ...) with the time the list is sorted by.
 * The natural order is newest first, as each table returns its own records.
 */
public class ListItem implements Comparable<ListItem> {
    private final ListItem2 item;
    private final long sortKey;

    public ListItem(ListItem2 item, long sortKey) {
        this.item = item;
        this.sortKey = sortKey;
    }

    public ListItem2 getItem() {
        return item;
    }

    @Override
    public int compareTo(ListItem other) {
        return Long.compare(other.sortKey, sortKey);
    }
}
