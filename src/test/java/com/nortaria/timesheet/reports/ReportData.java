/*
 * Seeds the database for the report tests through the app's table classes, so rows carry the ids
 * and links the app itself assigns. seed() must run on an empty database, because the hard-coded
 * employer and employee ids 1 and 2 depend on insertion order. The expense ids are kept in static
 * fields for tests that add more expense lines.
 */
package com.nortaria.timesheet.reports;

import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.epd_doc.EpdDocValues;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.EpdDocTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.ExpenseTable;
import com.nortaria.timesheet.tables.ExtraPayTable;
import com.nortaria.timesheet.tables.PayPeriodTable;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.TaxDocTable;
import com.nortaria.timesheet.tax_doc.TaxDoc;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Two employers (Acme 1, Birch 2), each with one person, a March 2025 pay period, two shifts and
 * documents, written through the app's table classes. Amounts in cents, times in minutes.
 * Net pay: Acme 8000+8000+3000 +500-200 (shift epd) +1000 (epd doc) -1500 (tax) +700 (reim) = 19500;
 * Birch 6000+3000 -400 (epd doc) -900 (tax) +250 (reim) = 7950.
 */
final class ReportData {

    /**
     * Net pay per employer in cents, worked out in the class comment; tests compare these with
     * report rows.
     */
    static final long ACME_NET = 19500, BIRCH_NET = 7950;
    /**
     * Worked minutes: Acme has 8 h + 8 h regular plus 2 h overtime, and Birch has 8 h + 4 h.
     */
    static final long ACME_MINUTES = 480 + 480 + 120, BIRCH_MINUTES = 480 + 240;
    static long mileage, tips;

    /**
     * A time on a day of March 2025, at the given hour, in the default time zone.
     */
    static long day(int dayOfMonth, int hour) {
        return new GregorianCalendar(2025, Calendar.MARCH, dayOfMonth, hour, 0).getTimeInMillis();
    }

    static void seed() {
        new EmployerTable().add(new Employer("Acme", true, 0));
        new EmployerTable().add(new Employer("Birch", true, 0));
        new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee("Ann", null, 0), false);
        new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee("Bob", null, 0), false);
        // These two rows tie Ann to Acme and Bob to Birch, matching the per-person rows the
        // reports show.
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, 1, new Money(1000), null, 0));
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(2, 2, new Money(750), null, 0));
        for (long employer = 1; employer <= 2; employer++) {
            // Each employer gets one pay period from March 1 00:00 to March 31 23:59, which covers
            // every seeded date.
            new PayPeriodTable().add(new PayPeriod(employer, day(1, 0), new GregorianCalendar(2025, Calendar.MARCH, 31, 23, 59).getTimeInMillis(), 0));
        }
        // Two extra pay kinds: Bonus as an addition, and Fee with kind 1, which the net pay sums
        // count as a deduction (-200 on the shift, -400 for Birch).
        long bonus = extraPay("Bonus", ExtraPay.KIND_ADDITION);
        long fee = extraPay("Fee", 1);
        mileage = new ExpenseTable().insert(new Expense(1, "Miles", 0, 1, 30, 1, 0));
        tips = new ExpenseTable().insert(new Expense(1, "Tips", 0, 0, 0, 1, 0));

        // First Acme shift, March 3 from 9:00: 480 regular minutes paid 8000. Its id anchors the
        // bonus and fee lines.
        long s1 = shift(1, 1, day(3, 9), 480, 8000, 0, 0);
        // Second Acme shift adds 120 overtime minutes paid 3000, so it runs 600 minutes, 9:00 to
        // 19:00.
        shift(1, 1, day(4, 9), 480, 8000, 120, 3000);
        new EpdTable().insert(new ShiftEpd(s1, bonus, 0, 1, new Money(500), new Money(500), "", 0));
        new EpdTable().insert(new ShiftEpd(s1, fee, 0, 1, new Money(200), new Money(200), "", 0));
        new EpdDocTable().insert(new EpdDocValues(day(10, 12), 1, 1, bonus, new Money(1000), "", 0));
        new TaxDocTable().add(new TaxDoc(day(15, 12), 1, 1, 1, new Money(1500), "", 0));
        // One expense document for Acme holds the reimbursable tips (700) and 10 non-reimbursable
        // miles at 30 each (300); only the 700 enters net pay.
        long doc = new ExpDocTable().add(new ExpDocRecord(day(12, 12), 1, 1, "", 0));
        new ExpTable().add(new ExpItem(doc, day(12, 12), tips, true, 1, new Money(700), new Money(700), "", "", 0));
        new ExpTable().add(new ExpItem(doc, day(12, 12), mileage, false, 10, new Money(30), new Money(300), "", "", 0));

        shift(2, 2, day(5, 9), 480, 6000, 0, 0);
        shift(2, 2, day(6, 9), 240, 3000, 0, 0);
        new EpdDocTable().insert(new EpdDocValues(day(11, 12), 2, 2, fee, new Money(400), "", 0));
        new TaxDocTable().add(new TaxDoc(day(16, 12), 2, 2, 1, new Money(900), "", 0));
        doc = new ExpDocTable().add(new ExpDocRecord(day(13, 12), 2, 2, "", 0));
        new ExpTable().add(new ExpItem(doc, day(13, 12), tips, true, 1, new Money(250), new Money(250), "", "", 0));
    }

    private static long extraPay(String name, int kind) {
        return new ExtraPayTable().insert(new ExtraPay(1, name, kind, 0, 0, 0, 0, false, 0, 0, false,
                false, false, false, false, false, false, false, false, false, 0, 0, true, 0));
    }

    private static long shift(long employer, long employee, long start, long regular, long pay, long ot, long otPay) {
        // The end derives from all worked minutes: 480 regular + 120 overtime = 600 min × 60,000
        // ms, which is 10 hours after the start.
        ShiftDetails shift = new ShiftDetails(start, start + (regular + ot) * 60000, employer, employee, 0, 0, "", 0);
        shift.setRegularValues(regular, new Money(1000), new Money(pay), 0, 0, 0);
        // Overtime minutes and pay go into the overtime values; the other arguments are the same
        // for every seeded shift.
        shift.setOvertimeValues(1.5f, 2f, ot, 0, 0, new Money(1500), new Money(2000), new Money(otPay), new Money(0),
                false, 0, 0, 0, 0, 0, 0, false, false, 0);
        return new ShiftTable().addShift(shift);
    }

    private ReportData() {
    }
}
