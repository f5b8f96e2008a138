/*
 * Maps rows of the extra_pays table to ExtraPay objects and back. A row holds a value as both a
 * long and a float, together with time, weekday and after-hour condition columns, a unit id and a
 * taxable flag. cursorToExtraPay is the single reader: getById, getByEmployerAndId and listAll
 * position a cursor and pass it along with an Employer or null, and that argument decides the
 * employer id the ExtraPay gets. insert writes synchronously, while insertAsync, updateAsync and
 * both delete methods wrap their work in local Task classes run through the inherited
 * AsyncRunner.execute with a Loader. Each database call catches and logs its exceptions through
 * TimesheetUtils.logErrorEvent rather than throwing.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.munits.MUnit;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class ExtraPayTable extends AsyncRunner<ExtraPay> {

    // Columns
    public static final String EXTRA_PAYS = "extra_pays";
    /**
     * The row key: getById, getByEmployerAndId, deleteAsync and updateAsync select on it, and
     * cursorToExtraPay reads it as the ExtraPay id.
     */
    private static final String ENTITY_ID = "_id";
    private static final String FLD_NAME = "name";

    private static final String FLD_EMPLOYER_ID = "employer_id";
    private static final String FLD_CALC_METHOD = "calc_method";
    /**
     * listAll filters on this column when picking, and sorts on it after kind.
     */
    private static final String FLD_KIND_PERIOD = "kind_period";
    private static final String FLD_KIND = "kind";
    private static final String FLD_VALUE_LONG = "value_long";
    private static final String FLD_VALUE_FLOAT = "value_float";
    private static final String FLD_COND_TIME = "cond_time";
    private static final String FLD_COND_START_TIME = "cond_start_time";
    private static final String FLD_COND_END_TIME = "cond_end_time";
    private static final String FLD_COND_NEXT_DAY = "cond_next_day";
    private static final String FLD_COND_DAYS = "cond_days";
    /**
     * The seven weekday flags are handled in day1 to day7 order in cursorToExtraPay, insert and
     * updateAsync. In cursorToExtraPay they are passed positionally to the constructor, so that
     * order matters there.
     */
    private static final String FLD_COND_DAY1 = "cond_day1";
    private static final String FLD_COND_DAY2 = "cond_day2";
    private static final String FLD_COND_DAY3 = "cond_day3";
    private static final String FLD_COND_DAY4 = "cond_day4";
    private static final String FLD_COND_DAY5 = "cond_day5";
    private static final String FLD_COND_DAY6 = "cond_day6";
    private static final String FLD_COND_DAY7 = "cond_day7";
    private static final String FLD_COND_AFTER = "cond_after";
    private static final String FLD_COND_AFTER_HOUR = "cond_after_hour";
    private static final String FLD_UNIT_ID = "m_unit_id";
    private static final String FLD_TAXABLE = "taxable";


    /**
     * Builds one ExtraPay from the row the cursor already points at. The row's employer_id column
     * is not read. The employer id comes from the employer argument, or 0 when it is null, and
     * setEmployer is called only for a non-null employer. So getById, which passes null, yields
     * employer id 0 whatever is stored. The constructor takes every value positionally, so a new
     * column must go in at the matching argument position in both branches.
     */
    private ExtraPay cursorToExtraPay(Cursor cursor, Employer employer) {
        long entityId = TimesheetUtils.CursorUtils.getLongColumn(cursor, ENTITY_ID);
        String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, FLD_NAME);
        int kind = TimesheetUtils.CursorUtils.getIntColumn(cursor, FLD_KIND);
        int kindPeriod = TimesheetUtils.CursorUtils.getIntColumn(cursor, FLD_KIND_PERIOD);
        int calcMethod = TimesheetUtils.CursorUtils.getIntColumn(cursor, FLD_CALC_METHOD);
        long valueLong = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_VALUE_LONG);
        float valueFloat = TimesheetUtils.CursorUtils.getFloatColumn(cursor, FLD_VALUE_FLOAT);
        // Flag columns go through getBooleanColumn, and insert and updateAsync write them back as
        // Boolean values.
        boolean condTime = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_TIME);
        long condStartTime = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_COND_START_TIME);
        long condEndTime = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_COND_END_TIME);
        boolean condNextDay = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_NEXT_DAY);
        boolean condDays = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAYS);
        boolean condDay1 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY1);
        boolean condDay2 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY2);

        boolean condDay3 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY3);
        boolean condDay4 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY4);
        boolean condDay5 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY5);
        boolean condDay6 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY6);
        boolean condDay7 = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_DAY7);
        boolean condAfter = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_COND_AFTER);
        long condAfterHour = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_COND_AFTER_HOUR);
        long unitId = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_UNIT_ID);
        boolean taxable = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, FLD_TAXABLE);
        ExtraPay extraPay;
        if (employer == null) {
            extraPay = new ExtraPay(0, name, kind, kindPeriod, calcMethod, valueLong, valueFloat,
                    condTime, condStartTime, condEndTime, condNextDay, condDays, condDay1,
                    condDay2, condDay3, condDay4, condDay5, condDay6,
                    condDay7, condAfter, condAfterHour, unitId, taxable, entityId);
        } else {
            extraPay = new ExtraPay(employer.getId(), name, kind, kindPeriod, calcMethod, valueLong, valueFloat,
                    condTime, condStartTime, condEndTime, condNextDay, condDays, condDay1,
                    condDay2, condDay3, condDay4, condDay5, condDay6,
                    condDay7, condAfter, condAfterHour, unitId, taxable, entityId);
            extraPay.setEmployer(employer);
        }

        // munit name
        MUnitTable mUnitTable = new MUnitTable();

        // Unlike the expense mapper, no unit name is set when no MUnit matches unitId, so the
        // ExtraPay keeps whatever unit name it was built with.
        final MUnit unit = mUnitTable.getRecord(unitId);
        if (unit != null) {
            extraPay.setUnitName(unit.getName());
        }

        return extraPay;
    }


    /**
     * Writes a new row synchronously from every field except _id. Returns what the database insert
     * returns, or 0 when an exception was caught and logged. The column list here must match the
     * one in updateAsync; otherwise a column written on insert would never be updated, or the
     * reverse.
     */
    public long insert(ExtraPay extraPay) {
        long r = 0;
        ContentValues vAdd;

        vAdd = new ContentValues();
        vAdd.put(FLD_NAME, extraPay.getName());

        vAdd.put(FLD_EMPLOYER_ID, extraPay.getEmployerId());
        vAdd.put(FLD_KIND, extraPay.getKind());
        vAdd.put(FLD_KIND_PERIOD, extraPay.getKindPeriod());
        vAdd.put(FLD_CALC_METHOD, extraPay.getCalcMethod());
        vAdd.put(FLD_VALUE_LONG, extraPay.getValueLong());
        vAdd.put(FLD_VALUE_FLOAT, extraPay.getValueFloat());
        vAdd.put(FLD_COND_TIME, extraPay.isCondTime());
        vAdd.put(FLD_COND_START_TIME, extraPay.getCondStartTime());
        vAdd.put(FLD_COND_END_TIME, extraPay.getCondEndTime());
        vAdd.put(FLD_COND_NEXT_DAY, extraPay.isCondNextDay());
        vAdd.put(FLD_COND_DAYS, extraPay.isCondDays());
        vAdd.put(FLD_COND_DAY1, extraPay.isCondDay1());
        vAdd.put(FLD_COND_DAY2, extraPay.isCondDay2());
        vAdd.put(FLD_COND_DAY3, extraPay.isCondDay3());
        vAdd.put(FLD_COND_DAY4, extraPay.isCondDay4());
        vAdd.put(FLD_COND_DAY5, extraPay.isCondDay5());
        vAdd.put(FLD_COND_DAY6, extraPay.isCondDay6());
        vAdd.put(FLD_COND_DAY7, extraPay.isCondDay7());
        vAdd.put(FLD_COND_AFTER, extraPay.isCondAfter());
        vAdd.put(FLD_COND_AFTER_HOUR, extraPay.getCondAfterHour());
        vAdd.put(FLD_UNIT_ID, extraPay.getMUnitId());
        vAdd.put(FLD_TAXABLE, extraPay.isTaxable());

        try {
            r = App.openDatabase().insert(EXTRA_PAYS, null, vAdd);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExtraPayTable" + ".add", e);
        }
        return r;
    }

    // Record with the given id, only if it belongs to the given employer
    public ExtraPay getByEmployerAndId(long employerId, long id) {
        Cursor cursor;
        ExtraPay extraPay = null;
        try {
            // Both conditions must hold, so an id that belongs to another employer gives null, the
            // same as an unknown id.
            cursor = App.openDatabase().rawQuery("select * from " + EXTRA_PAYS + " where " + FLD_EMPLOYER_ID +
                            " = ?" + " AND " + ENTITY_ID + " = ?",
                    new String[]{Long.toString(employerId), Long.toString(id)});
            if (cursor != null && cursor.getCount() > 0) {
                // The Employer is loaded only once a row is found. If EmployerTable returns null,
                // cursorToExtraPay falls back to employer id 0 and attaches no employer.
                Employer employer = new EmployerTable().getRecord(employerId);
                cursor.moveToFirst();
                extraPay = cursorToExtraPay(cursor, employer);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExtraPayTable" + ".getRecord", e);
        }
        return extraPay;
    }


    // Lists the kinds of records that still refer to the extra pay; null if there are none.
    public String describeDependents(long idExtraPay) {
        String result = null;
        try {
            // UNION removes duplicate rows, so each label appears at most once however many
            // shift_epd, epd_doc or st_epd rows refer to the id. The trailing "group by" applies
            // to the last select only. The same id is bound three times, once per placeholder.
            // There is no "order by", so the order of the labels is not fixed.
            Cursor cursor = App.openDatabase().
                    rawQuery(" select \"shifts\" as name from shift_epd where extra_pay_id = ? UNION " +
                                    " select \"epdDoc\" as name from epd_doc where extra_pay_id = ? UNION " +
                                    " select \"st\" as name from st_epd where epd_id = ? group by name ",
                            new String[]{Long.toString(idExtraPay), Long.toString(idExtraPay),
                                    Long.toString(idExtraPay)});

            if ((cursor != null) && (cursor.moveToFirst())) {
                // Example: an id used by two shift_epd rows and one st_epd row gives a separator,
                // then a separator plus the shifts label, then a separator plus the
                // shift_templates label; the last two can come in either order.
                result = System.getProperty("line.separator");
                do {
                    String itemName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    if (itemName.equals("shifts"))
                        result += System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.shifts);
                    else if (itemName.equals("epdDoc"))
                        result += System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.extra_p_d);
                    else if (itemName.equals("st"))
                        result += System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.shift_templates);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExtraPayTable.checkForDelete", e);
        }
        return result;
    }


    /**
     * Extra pays of the employer given by the "employerId" long in arguments, sorted by kind,
     * period kind, calculation method and name. Returns null when arguments is null, when no row
     * matches, or when an exception is caught.
     */
    public List<ExtraPay> listAll(final Bundle arguments) {

        Cursor cursor;
        List<ExtraPay> list = null;

        if (arguments != null) {
            long employerId = arguments.getLong("employerId");

            boolean isPick = arguments.getBoolean("isPick");
            // The filter stays 0 and is unused unless "isPick" is true. A missing "kind_period"
            // key also reads as 0 through Bundle.getInt.
            int filter = 0;

            if (isPick) {
                filter = arguments.getInt("kind_period");
            }

            try {
                // The two queries differ only in the kind_period predicate, and only the pick
                // query binds a second argument; placeholders and arguments must stay paired.
                if (isPick) {
                    cursor = App.openDatabase().rawQuery("select * from " + EXTRA_PAYS + " where " + FLD_EMPLOYER_ID + " = ? " +
                                    " AND " + FLD_KIND_PERIOD + " = ? " +
                                    " order by " + FLD_KIND + " ASC, " + FLD_KIND_PERIOD + " ASC, " +
                                    FLD_CALC_METHOD + " ASC, " +
                                    FLD_NAME + " ASC ",
                            new String[]{Long.toString(employerId),
                                    Integer.toString(filter)});
                } else {
                    cursor = App.openDatabase().rawQuery("select * from " + EXTRA_PAYS + " where " + FLD_EMPLOYER_ID + " = ? " +
                                    " order by " + FLD_KIND + " ASC, " + FLD_KIND_PERIOD + " ASC, " +
                                    FLD_CALC_METHOD + " ASC, " +
                                    FLD_NAME + " ASC ",
                            new String[]{Long.toString(employerId)});
                }

                if (cursor != null && cursor.moveToFirst()) {
                    list = new ArrayList<ExtraPay>();
                    // The Employer is loaded once per call and shared by every row. If no employer
                    // record is found, the list stays empty rather than null even though rows
                    // matched, so callers can receive null or an empty list.
                    Employer employer = new EmployerTable().getRecord(employerId);
                    if (employer != null) {
                        do {
                            list.add(cursorToExtraPay(cursor, employer));
                        } while (cursor.moveToNext());
                    }
                }
                if (cursor != null)
                    cursor.close();

            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ExtraPayTable.getAllRecords", e);
            }
        }
        return list;
    }

    /**
     * Queues removal of every extra pay with this employer_id, with the id copied into the task.
     * It passes false as the last execute argument; the other async methods in this class pass
     * true.
     */
    public void deleteForEmployer(long employerId,
                                  android.support.v4.content.Loader exection) {
        class ExtraPayDeleteForEmployerAction implements Task {
            private long employerId;

            public ExtraPayDeleteForEmployerAction(long employerId) {
                this.employerId = employerId;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().
                            delete(EXTRA_PAYS, " " + FLD_EMPLOYER_ID + "=? ",
                                    new String[]{Long.toString(employerId)});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ExtraPayTable.deleteForEmployer", e);
                }
            }
        }
        ;

        super.execute(new ExtraPayDeleteForEmployerAction(employerId), exection, false);
    }


    public void deleteAsync(ExtraPay extraPay,
                            android.support.v4.content.Loader exection) {
        // The id is read from the ExtraPay inside run(), when the task executes rather than when
        // it is queued.
        class ExtraPayDeleteAction implements Task {
            private ExtraPay extraPay;

            public ExtraPayDeleteAction(ExtraPay extraPay) {
                this.extraPay = extraPay;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().
                            delete(EXTRA_PAYS, " " + ENTITY_ID + "=? ",
                                    new String[]{Long.toString(extraPay.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ExtraPayTable.delete_async", e);
                }
            }
        }
        ;
        super.execute(new ExtraPayDeleteAction(extraPay), exection, true);
    }


    /**
     * Looks the row up by _id alone and passes a null employer. The result therefore carries
     * employer id 0 and no Employer; getByEmployerAndId fills both. Returns null when no row
     * matches or an exception was caught.
     */
    public ExtraPay getById(long idExtraPay) {
        ExtraPay extraPay = null;
        Cursor cursor;
        try {
            cursor = App.openDatabase().rawQuery("select * from " + EXTRA_PAYS + " where " + ENTITY_ID +
                            " = ?",
                    new String[]{Long.toString(idExtraPay)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                extraPay = cursorToExtraPay(cursor, null);

            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExtraPayTable"
                    + ".getRecord", e);
        }
        return extraPay;
    }


    /**
     * Queues insert(extraPay). The new row id is dropped, so a caller that needs it must call
     * insert directly.
     */
    public void insertAsync(ExtraPay extraPay,
                            android.support.v4.content.Loader completion) {

        class ExtraPayInsertAction implements Task {
            private ExtraPay extraPay;

            public ExtraPayInsertAction(ExtraPay extraPay) {
                this.extraPay = extraPay;
            }

            @Override
            public void run() {
                insert(extraPay);
            }
        }
        ;

        super.execute(new ExtraPayInsertAction(extraPay), completion, true);
    }


    /**
     * Queues an update of the row keyed by extraPay.getId(). Every column except _id is rewritten
     * from the ExtraPay's values, read inside run(), so the object must hold all current values
     * when the task executes, not only the changed ones.
     */
    public void updateAsync(ExtraPay extraPay,
                            android.support.v4.content.Loader exection) {
        class ExtraPayUpdateAction implements Task {
            private ExtraPay extraPay;

            public ExtraPayUpdateAction(ExtraPay extraPay) {
                this.extraPay = extraPay;
            }

            @Override
            public void run() {
                ContentValues vUpdate;
                vUpdate = new ContentValues();
                vUpdate.put(FLD_NAME, extraPay.getName());

                vUpdate.put(FLD_EMPLOYER_ID, extraPay.getEmployerId());
                vUpdate.put(FLD_KIND, extraPay.getKind());
                vUpdate.put(FLD_KIND_PERIOD, extraPay.getKindPeriod());
                vUpdate.put(FLD_CALC_METHOD, extraPay.getCalcMethod());
                vUpdate.put(FLD_VALUE_LONG, extraPay.getValueLong());
                vUpdate.put(FLD_VALUE_FLOAT, extraPay.getValueFloat());
                vUpdate.put(FLD_COND_TIME, extraPay.isCondTime());
                vUpdate.put(FLD_COND_START_TIME, extraPay.getCondStartTime());
                vUpdate.put(FLD_COND_END_TIME, extraPay.getCondEndTime());
                vUpdate.put(FLD_COND_NEXT_DAY, extraPay.isCondNextDay());
                vUpdate.put(FLD_COND_DAYS, extraPay.isCondDays());
                vUpdate.put(FLD_COND_DAY1, extraPay.isCondDay1());
                vUpdate.put(FLD_COND_DAY2, extraPay.isCondDay2());
                vUpdate.put(FLD_COND_DAY3, extraPay.isCondDay3());
                vUpdate.put(FLD_COND_DAY4, extraPay.isCondDay4());
                vUpdate.put(FLD_COND_DAY5, extraPay.isCondDay5());
                vUpdate.put(FLD_COND_DAY6, extraPay.isCondDay6());
                vUpdate.put(FLD_COND_DAY7, extraPay.isCondDay7());
                vUpdate.put(FLD_COND_AFTER, extraPay.isCondAfter());
                vUpdate.put(FLD_COND_AFTER_HOUR, extraPay.getCondAfterHour());
                vUpdate.put(FLD_UNIT_ID, extraPay.getMUnitId());
                vUpdate.put(FLD_TAXABLE, extraPay.isTaxable());

                try {
                    App.openDatabase().
                            update(EXTRA_PAYS, vUpdate, " " + ENTITY_ID + "=? ",
                                    new String[]{Long.toString(extraPay.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ExtraPayTable.update", e);
                }
            }
        }
        ;

        super.execute(new ExtraPayUpdateAction(extraPay), exection, true);
    }

}
