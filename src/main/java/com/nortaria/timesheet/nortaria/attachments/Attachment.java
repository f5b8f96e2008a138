package com.nortaria.timesheet.nortaria.attachments;

import android.net.Uri;

import com.nortaria.timesheet.nortaria.ListItem2;

/**
 * An attachment owned by another item, which kind and id identify. The inherited itemId is what
 * the adapter reports as the row id.
 */
public class Attachment extends ListItem2 {

    public enum AttachmentType {
        Image,
        File
    }

    public enum ItemSource {
        ShiftA, //Shift attachment
        ExpenseA //Expense attachment
    }

    /**
     * Milliseconds timestamp; the adapter formats it with DateFormat.
     */
    private long date;
    // Size of the attachment in bytes
    private long size;

    private Uri uri;
    private int kind;
    private long id;
    private AttachmentType type;

    /**
     * Attachment constructor.
     *
     * @param kind        Kind of the owner item
     * @param id          Id of the owner item
     * @param type        Image or file
     * @param name        Name of the attachment
     * @param date        Date of the attachment
     * @param size        File size in bytes
     * @param attachUri   URI of the file
     */
    public Attachment(int kind, long id, AttachmentType type, String name, long date, long size, Uri attachUri) {
        this.kind = kind;
        this.id = id;
        this.name = name;
        this.date = date;
        this.size = size;
        this.uri = attachUri;
        this.type = type;
    }

    /**
     * Same as the constructor above, but it also sets the inherited itemId, which the shorter one
     * leaves at its default.
     */
    public Attachment(int kind, long id, AttachmentType type, String name, long date, long size, Uri attachUri, long mId) {
        this.kind = kind;
        this.id = id;
        this.name = name;
        this.date = date;
        this.size = size;
        this.uri = attachUri;
        this.type = type;
        this.itemId = mId;
    }

    public long getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    public int getKind() {
        return kind;
    }

    public AttachmentType getType() {
        return type;
    }

    public long getParentId() {
        return id;
    }

}
