/*
 * Spinner with a second, separate selection listener that is called directly on every
 * setSelection(int) call, even when the position is already selected. The stock listener would not
 * report that case.
 */
package com.nortaria.timesheet.nortaria.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerPlus extends Spinner {

    OnItemSelectedListener listener;

    public SpinnerPlus(Context context) {
        super(context);
    }

    public SpinnerPlus(Context arg0, AttributeSet arg1, int arg2) {
        super(arg0, arg1, arg2);
    }

    public SpinnerPlus(Context arg0, AttributeSet arg1) {
        super(arg0, arg1);
    }

    /**
     * Kept apart from the normal setOnItemSelectedListener; passing null stops the extra calls.
     */
    public void setOnItemSelectedEvenIfUnchangedListener(
            OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            // The listener gets this spinner, the current selected view, the position and the
            // adapter id at that position.
            listener.onItemSelected(this, getSelectedView(), position,
                    getItemIdAtPosition(position));
        }
    }

}
