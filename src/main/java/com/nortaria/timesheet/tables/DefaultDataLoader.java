/*
 * Fills a new database with starter rows: expense categories, time types, one shift type with one
 * break, measurement units, extra pays, two expenses and four taxes. All inserts run inside one
 * AsyncTask's doInBackground, so seedDefaults returns at once. Each helper reads a localized
 * string, skips the entry when that string is "_", and returns the new row id or 0. A few of the
 * returned ids are kept and passed to later inserts, and this fixes the order of the calls.
 */
package com.nortaria.timesheet.tables;

import android.os.AsyncTask;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.munits.MUnit;
import com.nortaria.timesheet.nortaria.ColorUtils;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.shift_types.breaks.Break;
import com.nortaria.timesheet.taxes.Tax;
import com.nortaria.timesheet.time_types.TimeType;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultDataLoader {

    /**
     * The caller gets no handle to the task and no signal when seeding finishes.
     */
    public void seedDefaults() {

        class SeedTask extends AsyncTask<Void, Void, Void> {

            private long addECat(int eCatId) {

                long id = 0;

                String name = App.getInstance().getString(eCatId);

                if (isValidName(name)) {

                    ECatTable t = new ECatTable();

                    id = t.add(new ECat(name, 0));
                }

                return id;
            }

            private long addTimeType(int timeTypeId, int codeId, int colorCode) {

                long id = 0;

                String name = App.getInstance().getString(timeTypeId);

                String code = App.getInstance().getString(codeId);

                if (isValidName(name)) {

                    TimeTypeTable t = new TimeTypeTable();

                    id = t.addTimeType(new TimeType(name, code, colorCode, 0));
                }

                return id;
            }

            /**
             * Only nameId is turned into text; the other arguments pass straight through. The
             * ExtraPay constructor also receives a literal 1 first, the weekend flag in three
             * positions, and fixed false and 0 values in the remaining slots.
             */
            private long addEP(int nameId, int kind, int state, int kindPeriod, long lValue, float fValue, boolean timeCond, long startTime,
                               long endTime, boolean nextDay, boolean weekend, long MUnitId) {

                long id = 0;

                String name = App.getInstance().getString(nameId);

                if (isValidName(name)) {

                    ExtraPayTable t = new ExtraPayTable();

                    id = t.insert(new ExtraPay(1, name, kind, state, kindPeriod, lValue, fValue, timeCond, startTime, endTime,
                            nextDay, weekend, weekend, false, false, false, false, false, weekend, false, 0, MUnitId, true, 0));
                }

                return id;
            }

            private long addExpense(int expNameId, long eCatId, int calcMethod, long value, long mUnitId) {

                long id = 0;

                String name = App.getInstance().getString(expNameId);

                if (isValidName(name)) {

                    ExpenseTable t = new ExpenseTable();

                    id = t.insert(new Expense(1, name, eCatId, calcMethod, value, mUnitId, 0));
                }

                return id;
            }

            private long addMUnit(int nameId, String code) {

                long id = 0;

                String name = App.getInstance().getString(nameId);

                if (isValidName(name)) {

                    MUnitTable t = new MUnitTable();

                    id = t.add(new MUnit(name, code, 0));
                }

                return id;
            }

            private long addTax(int taxId, float percent) {

                long id = 0;

                String name = App.getInstance().getString(taxId);

                if (isValidName(name)) {

                    TaxTable t = new TaxTable();

                    id = t.addTax(new Tax(name, percent, 0));
                }

                return id;
            }

            /**
             * Inserts the shift type, then one break tied to its new id. Following BreakDao's
             * constructor order, Break(id, 60, 240, 0, 0) means duration 60, after_hours 240, paid
             * 0 and id 0, and add leaves the id out so SQLite assigns one. Nothing is returned, so
             * the shift type id stays inside this method.
             */
            private void addShiftType(int nameId, long duration, long timeTypeId, long startTime) {

                String name = App.getInstance().getString(nameId);

                if (isValidName(name)) {

                    ShiftTypeTable t = new ShiftTypeTable();

                    long id = t.add(new ShiftType(name, 1, duration, timeTypeId, startTime, 0));

                    BreakDao bt = new BreakDao();

                    Break br = new Break(id, 60, 240, 0, 0);

                    bt.add( br);
                }

            }

            // A resource value of "_" marks an entry that is not used in the current locale
            private boolean isValidName(String name) {
                return !name.equals("_");
            }

            /**
             * Runs off the main thread. The call order matters because mealsEcatId, mileageEcatId,
             * dayTimeTypeId and pcId must exist before the inserts that use them. A skipped entry
             * yields 0 in those places: if the meals name is "_", for example, the tips expense is
             * stored with category 0.
             */
            protected Void doInBackground(Void... unusedParams) {

                addECat(R.string.ecat_lodging);

                long mealsEcatId = addECat(R.string.ecat_meals);

                addECat(R.string.ecat_travel);

                addECat(R.string.ecat_entertainment);

                long mileageEcatId = addECat(R.string.ecat_mileage);

                addECat(R.string.ecat_other);

                addECat(R.string.ecat_phone);

                addECat(R.string.ecat_it);

                addECat(R.string.ecat_office);

                // Only the day time type's id is kept, for the default shift type below.
                long dayTimeTypeId = addTimeType(R.string.time_type_day, R.string.time_type_day_code, ColorUtils.COLOR_DAY);

                addTimeType(R.string.time_type_evening, R.string.time_type_evening_code, ColorUtils.COLOR_EVENING);

                addTimeType(R.string.time_type_night, R.string.time_type_night_code, ColorUtils.COLOR_NIGHT);

                addTimeType(R.string.time_type_trip, R.string.time_type_trip_code, ColorUtils.COLOR_TRIP);

                addTimeType(R.string.time_type_sick, R.string.time_type_sick_code, ColorUtils.COLOR_SICK);

                addTimeType(R.string.time_type_vacation, R.string.time_type_vacation_code, ColorUtils.COLOR_VACATION);

                addTimeType(R.string.time_type_vacationWP, R.string.time_type_vacationWP_code, ColorUtils.COLOR_VACATION_WP);

                addTimeType(R.string.time_type_HO, R.string.time_type_HO_code, ColorUtils.COLOR_HO);

                addTimeType(R.string.time_type_DO, R.string.time_type_DO_code, ColorUtils.COLOR_DO);

                // The start time is today's truncated date with its hour field set to 8.
                Calendar cal = PeriodUtils.truncateToDay(new GregorianCalendar());

                cal.set(GregorianCalendar.HOUR_OF_DAY, 8);

                // 60 * 9 = 540 is stored as the shift type's duration, linked to the day time
                // type.
                addShiftType(R.string.shift_type_day, 60 * 9, dayTimeTypeId, cal.getTimeInMillis());

                addMUnit(R.string.m_unit_mi, App.getInstance().getString(R.string.m_unit_mi_code));

                addMUnit(R.string.m_unit_km, App.getInstance().getString(R.string.m_unit_km_code));

                // Kept for the piecework extra pay further down.
                long pcId = addMUnit(R.string.m_unit_pc, App.getInstance().getString(R.string.m_unit_pc_code));

                addMUnit(R.string.m_unit_h, App.getInstance().getString(R.string.m_unit_h_code));

                // Both bounds use today's date, so the end (hour 6) falls before the start (hour
                // 22) on the same day; the call below passes nextDay as true together with them.
                Calendar calStart = PeriodUtils.truncateToDay(new GregorianCalendar());
                calStart.set(GregorianCalendar.HOUR_OF_DAY, 22);

                Calendar calEnd = PeriodUtils.truncateToDay(new GregorianCalendar());
                calEnd.set(GregorianCalendar.HOUR_OF_DAY, 6);

                // lValue is 0 and fValue is 0.4; timeCond is true, so the 22-to-6 window is used.
                addEP(R.string.ep_night_hours, ExtraPay.MODE_FIXED, ExtraPay.SIGN_POSITIVE, ExtraPay.STATE_PENDING, 0, 0.4f, true, calStart.getTimeInMillis(), calEnd.getTimeInMillis(), true, false, 0);

                addEP(R.string.ep_holiday, ExtraPay.MODE_FIXED, ExtraPay.SIGN_POSITIVE, ExtraPay.STATE_PENDING, 0, 1.0f, false, 0, 0, false, false, 0);

                addEP(R.string.ep_weekend, ExtraPay.MODE_FIXED, ExtraPay.SIGN_POSITIVE, ExtraPay.STATE_PENDING, 0, 1.0f, false, 0, 0, false, true, 0);

                addEP(R.string.ep_bonus, ExtraPay.MODE_FIXED, ExtraPay.SIGN_POSITIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                // Uses lValue 10000 and the pieces unit pcId as MUnitId; if that unit was skipped,
                // pcId is 0.
                addEP(R.string.piecework_example, ExtraPay.MODE_FIXED, ExtraPay.SIGN_POSITIVE, ExtraPay.STATE_APPROVED, 10000, 0, false, 0, 0, false, false, pcId);

                // Passes KIND_TITLE in the kindPeriod slot and 9 as fValue.
                addEP(R.string.percent_example, ExtraPay.MODE_FIXED, ExtraPay.SIGN_NEGATIVE, ExtraPay.KIND_TITLE, 0, 9, false, 0, 0, false, false, 0);

                addEP(R.string.time_type_vacation, ExtraPay.MODE_FIXED, ExtraPay.SIGN_NEGATIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                addEP(R.string.time_type_sick, ExtraPay.MODE_FIXED, ExtraPay.SIGN_NEGATIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                addEP(R.string.ep_nonworking_holiday, ExtraPay.MODE_FIXED, ExtraPay.SIGN_NEGATIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                addEP(R.string.overtime_pay_short, ExtraPay.MODE_FIXED, ExtraPay.SIGN_NEGATIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                // This one and the next use MODE_PERCENT, with both values at 0.
                addEP(R.string.ep_isp, ExtraPay.MODE_PERCENT, ExtraPay.SIGN_NEGATIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                addEP(R.string.ep_union_fees, ExtraPay.MODE_PERCENT, ExtraPay.SIGN_NEGATIVE, ExtraPay.STATE_OPEN, 0, 0, false, 0, 0, false, false, 0);

                // Mileage uses calcMethod 1 and tips calcMethod 0; both have value 0. Their unit
                // argument is the literal 1, not an id returned by addMUnit.
                addExpense(R.string.expense_mi, mileageEcatId, 1, 0, 1);

                addExpense(R.string.expense_tips, mealsEcatId, 0, 0, 1);

                // Taxes come last, and nothing later depends on their ids.
                addTax(R.string.ndfl, 13.0f);

                addTax(R.string.tax_federal_income_tax, 10.0f);

                addTax(R.string.tax_social_security, 6.2f);

                addTax(R.string.tax_medicare, 1.45f);

                // No onPostExecute is defined, so the Void result goes nowhere.
                return null;
            }
        }

        // A new task object is made for each call because an AsyncTask instance can be executed
        // only once.
        SeedTask task = new SeedTask();
        task.execute();
    }
}
