package com.nortaria.timesheet.nortaria;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * The floating action button of the shifts list, which the sheet of new-item choices grows from.
 */
public class Fab extends FloatingActionButton {

    public Fab(Context context) {
        super(context);
    }

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
