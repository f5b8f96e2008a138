/*
 * Turns the purchase state held by the ReportCalculator and ChartListener instances from
 * MainActivity into a tier from 0 to 3. That tier then decides which employer and employee table
 * counts are limited, while isAllowed leaves the decision to TrialManager.
 */
package com.nortaria.timesheet.reports;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;

public class ReportChecker {

    // 3 = pro subscription, 2 = standard subscription, 1 = basic one-time purchase, 0 = nothing bought
    public int getPurchaseTier() {

        int tier = 0;

        ReportCalculator calculator = MainActivity.getReportCalculator();
        ChartListener exporter = MainActivity.getReportExporter();

        // Both holders must exist; if either is null the tier stays 0 even when the other reports
        // a purchase.
        if (calculator != null && exporter != null) {
            // Checks run from the highest tier down and stop at the first match. Example: with
            // standard and basic_onetime both bought, the standard branch gives 2 and the exporter
            // is never asked.
            if (calculator.isPurchased("pro") ||
                    calculator.isPurchased("pro_annual") ||
                    calculator.isPurchased("pro_half_price") ||
                    calculator.isPurchased("pro_half_price_annual")) {
                tier = 3;
            } else if (calculator.isPurchased("standard") ||
                    calculator.isPurchased("standard_annual")) {
                tier = 2;
            } else if (exporter.isPurchased("basic_onetime")) {
                tier = 1;
            }
        }

        return tier;
    }

    public boolean isWithinFreeLimit() {

        boolean result = true;

        // Tier 3 matches no branch, so it has no count limit and returns true; a count of 0 or 1
        // passes in every tier.
        int tier = getPurchaseTier();
        if (tier == 2) {
            EmployerTable employerTable = new EmployerTable();
            if (employerTable.getCount() > 1) {
                result = false;
            }
        } else if (tier == 1) {
            EmployeeATable employeeTable = new EmployeeATable();
            if (employeeTable.getCount() > 1) {
                result = false;
            }
        } else if (tier == 0 ) {
            // With nothing bought, both tables are limited. Example: 1 employer and 2 employees
            // gives false.
            EmployerTable employerTable = new EmployerTable();
            long employerCount = employerTable.getCount();
            EmployeeATable employeeTable = new EmployeeATable();
            long employeeCount = employeeTable.getCount();
            if (employerCount > 1 || employeeCount > 1) {
                result = false;
            }
        }

        return result;
    }

    /**
     * The check before a new shift or document is stored: the same gate as the one in front of its
     * editor (TrialManager.checkLimit), so it passes while the trial runs.
     */
    public boolean isAllowed() {
        return new TrialManager().checkLimit();
    }
}
