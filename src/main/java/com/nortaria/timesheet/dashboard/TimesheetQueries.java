/*
 * Reads a report period's shifts and time records from the app database for the dashboard. It
 * builds a day-by-day record map, per-time-type summaries of shifts and of time records, and
 * overall shift totals. Every public method reads the same Bundle keys (employerId, employeeId,
 * startDate, endDate) and falls back to the given Employee's id when employeeId is 0. Each one
 * returns before querying if the employer or a date is 0. Each builds a WHERE clause whose
 * placeholders must line up with its argument array, runs a raw query, and logs exceptions instead
 * of throwing them.
 */
package com.nortaria.timesheet.dashboard;

import android.database.Cursor;
import android.os.Bundle;
import android.util.LongSparseArray;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.tables.ProjectATable;
import com.nortaria.timesheet.tables.ShiftTypeTable;
import com.nortaria.timesheet.tables.TimeTypeTable;
import com.nortaria.timesheet.time_types.TimeType;
import com.nortaria.timesheet.tr_doc.TimeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TimesheetQueries
{
    /**
     * Builds the bind values in the order the callers' WHERE clauses use them: start, end, then
     * employer and employee if they are positive. For example, employer 5 and employee 9 give
     * {start, end, "5", "9"}, while employer 5 and employee 0 give {start, end, "5"}.
     */
    private String [] buildQueryArgs(long employer, long employee, long startDate, long endDate)
    {

        int length = 2;
        if (employer > 0) {
            length += 1;
        }

        if (employee > 0) {
            length += 1;
        }

        String [] args = new String [length];
        args[0] = Long.toString(startDate);
        args[1] = Long.toString(endDate);

        if (length > 2) {
            args[2] = Long.toString(employer);
        }

        if (length > 3) {
            args[3] = Long.toString(employee);
        }
        return args;
    }

    /***
     * Get all shifts and time records for the selected report period.
     * Shifts are read first; time records only fill in the days that have no shift.
     * @param bundle query parameters (employer, employee, start and end date)
     * @param e employee used when the bundle holds no employee id
     * @return records keyed by the start of their day, or null if the parameters are incomplete
     */
    public LongSparseArray<TimesheetRecord> getRecords(Bundle bundle, Employee e)
    {
        if (bundle == null) {
            return null;
        }

        // Bundle.getLong returns 0 for a missing key, so an absent id is treated the same as 0.
        long employerId = bundle.getLong("employerId");
        long employeeId = bundle.getLong("employeeId");
        if (employerId == 0) {
            return null;
        }
        if (employeeId == 0) {
            if (e == null) {
                return null;
            }
            // If the fallback id is 0 or negative, the employee condition is left out below and
            // shifts of every employee of the employer are read.
            employeeId = e.getId();
        }

        long startDate = bundle.getLong("startDate");
        long endDate = bundle.getLong("endDate");

       if ((startDate == 0) || (endDate == 0)) {
            return null;
        }

        // where1 and where2 use the same placeholder order, so the single args array below serves
        // both queries.
        String where1 = " where shift.start_date >= ?" +
                " AND shift.start_date <= ?" +
                " AND shift.employer_id = ? ";
        if (employeeId > 0) {
            where1 += " AND shift.employee_id = ? ";
        }

        String where2 = " where doc.doc_date >= ?" +
                " AND doc.doc_date <= ?" +
                " AND doc.employer_id = ? ";
        if (employeeId > 0) {
            where2 += " AND doc.employee_id = ? ";
        }

        String [] args = new String [] {
                Long.toString(startDate),
                Long.toString(endDate),
                Long.toString(employerId)
        };
        // This four-value array replaces the three-value one only when the employee condition was
        // appended to both clauses, so the bind count matches the placeholders.
        if (employeeId > 0) {
            args = new String [] {
                    Long.toString(startDate),
                    Long.toString(endDate),
                    Long.toString(employerId),
                    Long.toString(employeeId)
            };
        }

        // Keyed by PeriodUtils.startOfDay of each row's date, so a day holds at most one entry,
        // and a shift and a time record on the same day compete for one key.
        LongSparseArray<TimesheetRecord> records = new LongSparseArray<TimesheetRecord>();
        Cursor cursor = null;
        try {
            cursor = App.openDatabase().rawQuery("select shift._id as _id, shift.start_date as start_date, " +
                    " shift.regular_hours as regular_hours, " +
                    " shift.ot_hours as ot_hours, shift.ot_hours2 as ot_hours2, " +
                    " shift.shift_type_id as shift_type_id, shift.project_id as project_id, " +
                    " shift.comment as comment " +
                    " from shifts as shift " +
                    where1, args);

            if((cursor != null) && (cursor.moveToFirst())) {
                do {
                    long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
                    long date = TimesheetUtils.CursorUtils.getLongColumn(cursor, "start_date");
                    long regular_hours = TimesheetUtils.CursorUtils.getLongColumn(cursor, "regular_hours");
                    long overtime = TimesheetUtils.CursorUtils.getLongColumn(cursor, "ot_hours");
                    long overtime2 = TimesheetUtils.CursorUtils.getLongColumn(cursor, "ot_hours2");
                    long shift_type_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "shift_type_id");
                    long project_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "project_id");
                    String comment = TimesheetUtils.CursorUtils.getStringColumn(cursor, "comment");

                    // A shift's hours are the sum of its three hour columns; for example, 8
                    // regular, 2 ot_hours and 1 ot_hours2 give 11.
                    long hours = regular_hours + overtime + overtime2;

                    // The record gets the resolved employeeId, not a value read from the row.
                    TimesheetRecord record = new TimesheetRecord(date, employerId, employeeId, hours, comment, id);

                    // A fresh table lookup runs for each shift row to attach its shift type and
                    // project.
                    ShiftType shiftType = new ShiftTypeTable().getRecord(shift_type_id);
                    Project project = new ProjectATable().getRecord(project_id);

                    TimeType timeType = null;
                    if (shiftType.getTimeType() != null) {
                        timeType = shiftType.getTimeType();
                    }

                    record.setTypes(timeType, shiftType, project);

                    // put replaces any entry with the same key, so when several shifts fall on one
                    // day only the last row read stays.
                    records.put(PeriodUtils.startOfDay(date), record);
                } while (cursor.moveToNext());
            }

        }
        catch (Exception e1)
        {
            // An exception stops reading shifts, but entries already put are kept and the
            // time-record pass below still runs.
            TimesheetUtils.logErrorEvent("TimesheetQueries.getRecords", e1);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {

            Cursor cursor1 = App.openDatabase().rawQuery("select doc._id as _id, doc.doc_date as doc_date, " +
                    " doc.time_type_id as time_type_id, " +
                    " doc.comment as comment " +
                    " from tr_doc as doc " +
                    where2, args);

            if ((cursor1 != null) && (cursor1.moveToFirst())) {
                do {
                    long id = TimesheetUtils.CursorUtils.getLongColumn(cursor1, "_id");
                    long date = TimesheetUtils.CursorUtils.getLongColumn(cursor1, "doc_date");
                    long time_type_id = TimesheetUtils.CursorUtils.getLongColumn(cursor1, "time_type_id");
                    String comment = TimesheetUtils.CursorUtils.getStringColumn(cursor1, "comment");
                    // Time-record entries carry no hours; only shift entries contribute hours.
                    long hours = 0;

                    TimesheetRecord record = new TimesheetRecord(date, employerId, employeeId, hours, comment, id);

                    TimeType timeType = new TimeTypeTable().getTimeType(time_type_id);
                    record.setTypes(timeType, null, null);

                    // A negative indexOfKey means the day has no entry yet, so shifts take
                    // precedence and a time record only fills an otherwise empty day.
                    if (records.indexOfKey(PeriodUtils.startOfDay(date)) < 0)  {
                        records.put(PeriodUtils.startOfDay(date), record);
                    }
                } while (cursor1.moveToNext());
            }

            if (cursor1 != null) {
                cursor1.close();
            }
        } catch (Exception e1)
        {
            TimesheetUtils.logErrorEvent("TimesheetQueries.getRecords1", e1);
        }

        // Past the parameter checks, the result is a map, possibly empty, never null.
        return records;
    }

    /***
     * Get the number of shift days and the shift hours per time type for the selected report period.
     * @param bundle query parameters (employer, employee, start and end date)
     * @param e employee used when the bundle holds no employee id
     * @return one summary per time type, or null if the parameters are incomplete
     */
    public List<TimeRecord> getShiftTypeSummaries(Bundle bundle, Employee e)
    {
        if (bundle == null) {
            return null;
        }

        long employerId = bundle.getLong("employerId");
        long employeeId = bundle.getLong("employeeId");
        if (employerId == 0) {
            return null;
        }
        if (employeeId == 0) {
            if (e == null) {
                return null;
            }
            employeeId = e.getId();
        }

        long startDate = bundle.getLong("startDate");
        long endDate = bundle.getLong("endDate");

        if ((startDate == 0) || (endDate == 0)) {
            return null;
        }

        // The left joins keep shifts whose shift type or time type is missing; those rows end up
        // in one group with a null time type id.
        String sql = "select COUNT(*) as days, time_types._id as time_type_id, " +
                " SUM(doc.regular_hours) + SUM(doc.ot_hours) + SUM(doc.ot_hours2) as hours " +
                " from shifts as doc " +
                " left join shift_types on doc.shift_type_id = shift_types._id " +
                " left join time_types on shift_types.timetype_id = time_types._id ";

        String wheres = " where doc.start_date >= ?" +
                " AND doc.start_date <= ? ";
        if (employerId > 0) {
            wheres += " AND doc.employer_id = ?";
        }
        if (employeeId > 0) {
            wheres += " AND doc.employee_id = ?";
        }
        // The argument order from buildQueryArgs matches the order in which the conditions were
        // appended above.
        String args[] = buildQueryArgs(employerId, employeeId, startDate, endDate);

        // Groups are ordered by time type name, not by id.
        sql += wheres +  " group by time_types._id " +
                " order by time_types.name ASC " + " ";

        // An empty list is returned when no row matches or the query fails; null comes only from
        // the parameter checks above.
        List<TimeRecord> timeRecords = new ArrayList<TimeRecord>();
        Cursor cursor;
        try {
            cursor = App.openDatabase().rawQuery(sql, args);
            if ((cursor != null) && (cursor.moveToFirst())) {
                timeRecords = new ArrayList<TimeRecord>();
                do {
                    long time_type_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "time_type_id");
                    long hours = TimesheetUtils.CursorUtils.getLongColumn(cursor, "hours");
                    long days = TimesheetUtils.CursorUtils.getLongColumn(cursor, "days");

                    // The day count goes in the first constructor slot and the hour sum in the
                    // last; getTrDocSummaries puts its day count in that last slot instead.
                    TimeRecord summary = new TimeRecord(days, 0, 0, time_type_id, "", hours);
                    summary.setDetails("", "", new TimeTypeTable().getTimeType(time_type_id));
                    timeRecords.add(summary);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e2) {
            TimesheetUtils.logErrorEvent("TimesheetQueries.getShiftTypes", e2);
        }
        return timeRecords;
    }

    /***
     * Get the number of time record days per time type for the selected report period.
     * @param bundle query parameters (employer, employee, dates or filter)
     * @param e employee used when the bundle holds no employee id
     * @return one summary per time type, or null if the parameters are incomplete
     */
    public List<TimeRecord> getTrDocSummaries(Bundle bundle, Employee e)
    {
        if (bundle == null) {
            return null;
        }

        long employerId = bundle.getLong("employerId");
        long employeeId = bundle.getLong("employeeId");
        if (employerId == 0) {
            return null;
        }
        if (employeeId == 0) {
            if (e == null) {
                return null;
            }
            employeeId = e.getId();
        }

        long startDate = bundle.getLong("startDate");
        long endDate = bundle.getLong("endDate");
        // getBoolean returns false for a missing key, so the dates come from the filter unless
        // updateBottomSheet is set true, in which case the bundle's own startDate and endDate are
        // used.
        if (bundle.getBoolean("updateBottomSheet") == false) {
            int filter = bundle.getInt("filter");
            // Filter 8 spans from 1970 to 100 years ahead
            if (filter == 8) {
                // getInstance starts at the current moment and only year, month and day are
                // changed, so the start keeps today's time of day; the result, about a month past
                // the epoch, is non-zero and passes the check below.
                Calendar calock = GregorianCalendar.getInstance();
                calock.set(Calendar.YEAR, 1970);
                calock.set(Calendar.MONTH, Calendar.FEBRUARY);
                calock.set(Calendar.DAY_OF_MONTH, 1);
                startDate = calock.getTimeInMillis();

                calock = GregorianCalendar.getInstance();
                // The end is the current moment moved 100 years ahead.
                calock.add(Calendar.YEAR, 100);
                endDate = calock.getTimeInMillis();
            } else {
                // Any other filter value lets PeriodUtils derive the range from the filter and the
                // bundle; if it yields 0 for either end, the check below returns null.
                startDate = PeriodUtils.getRangeStart(filter, bundle);
                endDate = PeriodUtils.getRangeEnd(filter, bundle);
            }
        }
        if ((startDate == 0) || (endDate == 0)) {
            return null;
        }

        // Only a day count per time type is selected; time records have no hour columns here.
        String sql = "select doc.time_type_id as time_type_id, " +
                " COUNT(*) as days " +
                " from tr_doc as doc " +
                " left join time_types on doc.time_type_id = time_types._id ";

        String wheres = " where doc.doc_date >= ? AND doc.doc_date <= ? ";
        if (employerId > 0) {
            wheres += " AND doc.employer_id = ?";
        }
        if (employeeId > 0) {
            wheres += " AND doc.employee_id = ?";
        }
        String [] args = buildQueryArgs(employerId, employeeId, startDate, endDate);

        // Rows are grouped by the document's own time_type_id, so records whose time type row is
        // missing still form their own group.
        sql += wheres +  " group by doc.time_type_id " +
                " order by time_types.name ASC " + " ";

        List<TimeRecord> timeRecords = new ArrayList<TimeRecord>();
        Cursor cursor;
        try {
            cursor = App.openDatabase().rawQuery(sql, args);
            if ((cursor != null) && (cursor.moveToFirst())) {
                timeRecords = new ArrayList<TimeRecord>();
                do {
                    long time_type_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "time_type_id");
                    long days = TimesheetUtils.CursorUtils.getLongColumn(cursor, "days");

                    // The day count goes in the last constructor slot, the one
                    // getShiftTypeSummaries uses for hours.
                    TimeRecord summary = new TimeRecord(0, 0, 0, time_type_id, "", days);
                    summary.setDetails("", "", new TimeTypeTable().getTimeType(time_type_id));
                    timeRecords.add(summary);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e1) {
            // On failure the rows added so far are kept and returned.
            TimesheetUtils.logErrorEvent("TimesheetQueries.getTRecords", e1);
        }
        return timeRecords;
    }

    /***
     * Get the total hours for each hour type, the breaks, the over/under time and the number of shifts.
     * @param bundle query parameters (employer, employee, start and end date)
     * @param e employee used when the bundle holds no employee id
     * @return the totals; empty without a bundle, null if the parameters are incomplete
     */
    public Bundle getTotals(Bundle bundle, Employee e)
    {
        // A null bundle gives an empty Bundle, while the other parameter failures below return
        // null.
        if (bundle == null) {
            return new Bundle();
        }

        long employerId = bundle.getLong("employerId");
        long employeeId = bundle.getLong("employeeId");
        if (employerId == 0) {
            return null;
        }
        if (employeeId == 0) {
            if (e == null) {
                return null;
            }
            employeeId = e.getId();
        }

        long startDate = bundle.getLong("startDate");
        long endDate = bundle.getLong("endDate");

        if ((startDate == 0) || (endDate == 0)) {
            return null;
        }

        long regular_hours = 0;
        long ot_hours = 0;
        long ot_hours2 = 0;
        long breaks = 0;
        long over_under_time = 0;
        long days = 0;

        Bundle b = new Bundle();

        // An aggregate query without GROUP BY yields exactly one row even when no shift matches,
        // with COUNT 0 in that case.
        String sql = "select COUNT(*) as days," +
                " SUM(doc.regular_hours) as regular_hours, " +
                " SUM(doc.ot_hours) as ot_hours," +
                " SUM(doc.ot_hours2) as ot_hours2, " +
                " SUM(doc.breaks) as breaks," +
                " SUM(doc.over_under_time) as over_under_time " +
                " from shifts as doc ";
        String wheres = " where doc.start_date >= ? AND doc.start_date <= ?";
        if (employerId > 0) {
            wheres += " AND doc.employer_id = ?";
        }
        if (employeeId > 0) {
            wheres += " AND doc.employee_id = ?";
        }
        String[] args = buildQueryArgs(employerId, employeeId, startDate, endDate);
        sql += wheres + "  ";
        try {
            Cursor cursor = App.openDatabase().rawQuery(sql, args);
            // getCount is checked instead of the result of moveToFirst, so this single aggregate
            // row is read whenever the query returns it.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                days = TimesheetUtils.CursorUtils.getLongColumn(cursor, "days");
                regular_hours = TimesheetUtils.CursorUtils.getLongColumn(cursor, "regular_hours");
                ot_hours = TimesheetUtils.CursorUtils.getLongColumn(cursor, "ot_hours");
                ot_hours2 = TimesheetUtils.CursorUtils.getLongColumn(cursor, "ot_hours2");
                breaks = TimesheetUtils.CursorUtils.getLongColumn(cursor, "breaks");
                over_under_time = TimesheetUtils.CursorUtils.getLongColumn(cursor, "over_under_time");

                // The keys are written only after every column has been read, so an exception
                // while reading leaves the returned Bundle without them, and getLong on it then
                // yields 0.
                b.putLong("regularHours", regular_hours);
                b.putLong("otHours", ot_hours);
                b.putLong("otHours2", ot_hours2);
                b.putLong("breaks", breaks);
                b.putLong("overUnderTime", over_under_time);
                b.putLong("days", days);

            }

            if (cursor != null) {
                cursor.close();
            }
        }
        catch (Exception e1)
        {
            TimesheetUtils.logErrorEvent("TimesheetQueries.getData", e1);
        }

        return b;
    }
}
