package com.nortaria.timesheet.nortaria;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Shows a date picker that starts at the argument "mDate" (milliseconds; 0 or absent = now) and
 * hands the picked date to the OnDateSetListener. The host given by setContext is the dialog's
 * context (the fragment's activity when none is given). A result listener is told TYPE when the
 * picker is cancelled.
 */
public class DatePickerFragment extends DialogFragment {
    /** The value a result listener receives when this picker is cancelled. */
    public static final int TYPE = 1;

    private DatePickerDialog.OnDateSetListener listener;
    private Context context;
    private ActivityResultListener resultListener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setResultListener(ActivityResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        Bundle args = getArguments();
        long date = args != null ? args.getLong("mDate", 0) : 0;
        if (date != 0) {
            calendar.setTimeInMillis(date);
        }
        Context host = context != null ? context : getActivity();
        DatePickerDialog dialog = new DatePickerDialog(host, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (resultListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, host.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            resultListener.onFieldChanged(TYPE);
                        }
                    });
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (resultListener != null) {
            resultListener.onFieldChanged(TYPE);
        }
    }
}
