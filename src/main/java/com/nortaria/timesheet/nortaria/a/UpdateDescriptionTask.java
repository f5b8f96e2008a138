/*
 * A Task that writes an attachment's current name back to its row in the attachments table,
 * matched by _id.
 */
package com.nortaria.timesheet.nortaria.a;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.attachments.Attachment;

class UpdateDescriptionTask implements Task {
    private Attachment attachment;

    public UpdateDescriptionTask(Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public void run() {
        // This runs on the AsyncTask thread. A failure is only logged, so the row keeps its old
        // name, and the loader is still notified afterwards.
        try {
            String name = attachment.getName();
            App.openDatabase().execSql("update attachments set name = ? where _id = ?",
                    new String[]{name, Long.toString(attachment.getItemId())});
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("AttachmentTable.updateDescription_async", e);
        }
    }
}
