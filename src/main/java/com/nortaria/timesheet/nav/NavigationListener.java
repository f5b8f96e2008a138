/*
 * Callback for menu taps, saying whether an expandable child was chosen and giving its positions.
 */
package com.nortaria.timesheet.nav;

public interface NavigationListener {
    void onMenuItemSelected(boolean expanded, int groupPos, int itemPos);
}
