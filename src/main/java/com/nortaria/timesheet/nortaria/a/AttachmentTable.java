/*
 * Reads and writes rows of the attachments table through App.openDatabase(). The two reads run on
 * the caller's thread and turn each row into an Attachment. Each write (insert, name update,
 * single delete, and bulk delete of rows plus their stored files) is wrapped as a Task and handed
 * to the inherited execute, which runs it on an AsyncTask and then calls onContentChanged on the
 * given loader. Database errors are caught and logged through TimesheetUtils.logErrorEvent rather
 * than thrown, so callers see a null result or an unchanged table.
 */
package com.nortaria.timesheet.nortaria.a;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.attachments.Attachment;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTable extends AsyncRunner<Attachment> {

    /**
     * Looks up one row by its _id and builds an Attachment from it. It returns null when no row
     * matches or when the query or a column read throws, and the cursor is closed on both the
     * normal path and the catch path.
     */
    public Attachment getRecord(long recordId) {
        Attachment a = null;
        Cursor cursor = null;
        try {
            cursor = App.openDatabase().query("select * from attachments where _id = ? ",
                    new String[]{Long.toString(recordId)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
                int kind = TimesheetUtils.CursorUtils.getIntColumn(cursor, "kind");
                int aID = TimesheetUtils.CursorUtils.getIntColumn(cursor, "aID");
                int type = TimesheetUtils.CursorUtils.getIntColumn(cursor, "atype");
                int size = TimesheetUtils.CursorUtils.getIntColumn(cursor, "size");
                long date = TimesheetUtils.CursorUtils.getLongColumn(cursor, "adate");
                String fileuri = TimesheetUtils.CursorUtils.getStringColumn(cursor, "fileuri");

                // Only 0 maps to Image; any other stored atype, for example 1 or 7, maps to File.
                // add writes getType().ordinal() into this column.
                Attachment.AttachmentType atype = type == 0 ? Attachment.AttachmentType.Image : Attachment.AttachmentType.File;
                // An empty fileuri column leaves the attachment with Uri.EMPTY rather than a Uri
                // parsed from an empty string.
                Uri uri = Uri.EMPTY;
                if (!fileuri.isEmpty()) {
                    uri = Uri.parse(fileuri);
                }
                a = new Attachment(kind, aID, atype, name, date, size, uri, id);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            TimesheetUtils.logErrorEvent("AttachmentTable.getRecord", e);
        }
        return a;
    }

    /**
     * Returns the rows matching kind and aid, newest adate first. When nothing matches or the
     * query fails, it returns null rather than an empty list.
     */
    public List<Attachment> getAllRecords(int kind, long aid,  Bundle args) {
        List<Attachment> attachments = null;
        Cursor cursor = null;
        try {
            cursor = App.openDatabase().query("select * from attachments where kind = ? AND aid = ? order by adate DESC ",
                    new String[]{Integer.toString(kind), Long.toString(aid)});
            // moveToFirst() doubles as the emptiness check: with zero rows it returns false, so
            // the list is never created and null is returned.
            if (cursor != null && cursor.moveToFirst()) {
                attachments = new ArrayList<Attachment>();
                do {
                    String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    int recordKind = TimesheetUtils.CursorUtils.getIntColumn(cursor, "kind");
                    long attachmentId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "aID");
                    int type = TimesheetUtils.CursorUtils.getIntColumn(cursor, "atype");
                    long size = TimesheetUtils.CursorUtils.getLongColumn(cursor, "size");
                    long date = TimesheetUtils.CursorUtils.getLongColumn(cursor, "adate");
                    String fileuri = TimesheetUtils.CursorUtils.getStringColumn(cursor, "fileuri");
                    long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");

                    Attachment.AttachmentType atype = type == 0 ? Attachment.AttachmentType.Image : Attachment.AttachmentType.File;
                    Uri uri = Uri.EMPTY;
                    if (!fileuri.isEmpty()) {
                        uri = Uri.parse(fileuri);
                    }
                    Attachment p = new Attachment(recordKind, attachmentId, atype, name, date, size, uri, id);
                    attachments.add(p);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            TimesheetUtils.logErrorEvent("AttachmentTable.getAllRecords", e);
        }
        return attachments;
    }

    /**
     * These static helpers build a throwaway AttachmentTable per call. The notify flag they pass
     * lives in a static field of AsyncRunner, so it is shared with every other runner.
     */
    public static void updateDescription(Attachment attachment, android.support.v4.content.Loader onFinish) {
        new AttachmentTable().updateDescription_Async(attachment, onFinish);
    }

    public static void deleteFiles(int kind, long id, android.support.v4.content.Loader onFinish) {
        new AttachmentTable().deleteFiles_Async(kind, id, onFinish);
    }

    /**
     * Like every write here, this needs a non-null onFinish: AsyncRunner.execute starts no task
     * when the loader is null, so the update would not run.
     */
    public void updateDescription_Async(Attachment attachment, android.support.v4.content.Loader onFinish) {
        execute(new UpdateDescriptionTask(attachment), onFinish, true);
    }

    /**
     * Deletes the single row whose _id equals attachment.getItemId(). Unlike deleteFiles_Async, it
     * leaves the file at the attachment's uri in place.
     */
    public void delete(final Attachment attachment, android.support.v4.content.Loader onFinish) {
        execute(new Task() {
            @Override
            public void run() {
                try {
                    App.openDatabase().delete("attachments", " _id=? ",
                            new String[]{Long.toString(attachment.getItemId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("AttachmentTable.delete_async", e);
                }
            }
        }, onFinish, true);
    }

    /**
     * Removes every attachment of one parent: first each stored file, then the rows themselves.
     */
    public void deleteFiles_Async(final int kind, final long id, android.support.v4.content.Loader onFinish) {
        execute(new Task() {
            @Override
            public void run() {
                try {
                    // Paths are read before the rows are deleted, because afterwards nothing would
                    // be left to find the files by. The query binds id before kind to match the
                    // order of its placeholders.
                    Cursor cursor = App.openDatabase().query("select fileuri from attachments where aid=? AND kind=? ",
                            new String[]{Long.toString(id), Integer.toString(kind)});
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String fileuri = TimesheetUtils.CursorUtils.getStringColumn(cursor, "fileuri");
                            // Rows with a null or empty fileuri have no file to remove and are
                            // skipped.
                            if (fileuri != null && !fileuri.isEmpty())
                                TimesheetUtils.deleteInternalFile(fileuri);
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null)
                        cursor.close();
                    // If any step above throws, control jumps to the catch before reaching this
                    // delete, so the rows stay.
                    App.openDatabase().delete("attachments", " aid=? AND kind=? ",
                            new String[]{Long.toString(id), Integer.toString(kind)});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("AttachmentTable.deleteFiles_async", e);
                }
            }
        }, onFinish, true);
    }

    /**
     * Only attachments that carry a file are inserted: a null uri or the Uri.EMPTY instance makes
     * run() do nothing, though the loader is still notified afterwards.
     */
    public void add(final Attachment attachment, android.support.v4.content.Loader onFinish) {
        execute(new Task() {
            @Override
            public void run() {
                if (attachment.getUri() != null && attachment.getUri() != Uri.EMPTY) {
                    ContentValues values = new ContentValues();
                    values.put("name", attachment.getName());
                    values.put("kind", attachment.getKind());
                    values.put("aID", attachment.getParentId());
                    values.put("atype", attachment.getType().ordinal());
                    values.put("size", attachment.getSize());
                    values.put("adate", attachment.getDate());
                    // Only the path part of the uri is stored, so its scheme and authority are
                    // dropped; getRecord and getAllRecords turn the path back into a Uri with
                    // Uri.parse.
                    values.put("fileuri", attachment.getUri().getPath());
                    try {
                        App.openDatabase().insert("attachments", null, values);
                    } catch (Exception e) {
                        TimesheetUtils.logErrorEvent("AttachmentTable.add_async", e);
                    }
                }
            }
        }, onFinish, true);
    }
}
