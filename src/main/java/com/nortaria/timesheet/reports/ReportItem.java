/*
 * Wraps one report title as a list item by setting the inherited name.
 */
package com.nortaria.timesheet.reports;

import com.nortaria.timesheet.nortaria.ListItem2;

public class ReportItem extends ListItem2 {

    public ReportItem(String item) {

        name = item;
    }
}
