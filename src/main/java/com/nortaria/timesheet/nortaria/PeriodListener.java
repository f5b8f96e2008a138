package com.nortaria.timesheet.nortaria;

import android.support.v4.app.DialogFragment;

/**
 * Told when a custom period was chosen in the dialog; it reads the range from the dialog.
 */
public interface PeriodListener {
    void onPeriodSelected(DialogFragment dialog);
}
