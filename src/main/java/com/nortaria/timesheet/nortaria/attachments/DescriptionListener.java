/*
 * Callback run when the user confirms the description dialog.
 */
package com.nortaria.timesheet.nortaria.attachments;

import android.support.v4.app.DialogFragment;

public interface DescriptionListener {
    public void onDescriptionConfirmed(DialogFragment dialog);
}
