package com.nortaria.timesheet.nortaria;

/**
 * Base of the list models. Subclasses fill the fields in their constructors: name, and the row id
 * in id (most models), itemId, or rowId; value is a plain number slot. Each getter returns the
 * field of its own name; getRecordId is the record's id.
 */
public abstract class ListItem2 {
    protected String name;
    protected long id;
    protected long itemId;
    protected long rowId;
    protected long value;

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public long getItemId() {
        return itemId;
    }

    public long getRowId() {
        return rowId;
    }

    public long getRecordId() {
        return id != 0 ? id : (itemId != 0 ? itemId : rowId);
    }
}
