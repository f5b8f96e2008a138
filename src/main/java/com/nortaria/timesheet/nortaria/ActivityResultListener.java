package com.nortaria.timesheet.nortaria;

/**
 * An editor told that one of its fields changed (the id of the edited view), or that a picker it
 * opened was cancelled (the picker's type).
 */
public interface ActivityResultListener {
    void onFieldChanged(int viewId);
}
