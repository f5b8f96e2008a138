/*
 * Reads and writes the trackers table, using employee_id as the key: every per-employee update or
 * delete matches on it, and getTracker reads only the first matching row. getAllRecords builds the
 * fragment's flat list. For each employer, in name order, it adds a kind 1 header row, then a kind
 * 2 row for each of that employer's employees, filled from that employee's tracker when one
 * exists. Updates and employer-wide deletes can also be queued through the AsyncRunner base
 * class's execute, with a Loader, as inner Task objects. Database errors are logged and swallowed,
 * so callers see null, a partial list or no change instead of an exception.
 */
package com.nortaria.timesheet.tracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.TrackerAppWidgetProvider;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tables.ShiftTypeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks are inner classes so UpdateTask can call this instance's update.
 */
public class TrackerQueries extends AsyncRunner<TrackerItem> {

    /**
     * Removes every tracker row of one employer, not just one employee's.
     */
    class EmployerDeleteTask implements Task {
        private long employerId;

        public EmployerDeleteTask(long itemId) {
            this.employerId = itemId;
        }

        @Override
        public void run() {
            try {
                App.openDatabase().delete("trackers", " employer_id=? ", new String[]{Long.toString(this.employerId)});
            } catch (Exception ex) {
                TimesheetUtils.logErrorEvent("TrackerQueries.deleteForEmployer", ex);
            }
        }
    }

    /**
     * Runs the synchronous update from the async runner, so the widget refresh inside update also
     * happens there.
     */
    class UpdateTask implements Task {
        private TrackerItem item;

        public UpdateTask(TrackerItem item2) {
            this.item = item2;
        }

        @Override
        public void run() {
            TrackerQueries.this.update(this.item);
        }
    }

    /**
     * Returns null when the employers query yields no row; on an exception it returns whatever
     * list was built up to that point. Example: employer "A" with employees 5 and 6 and employer
     * "B" with none yield [A header, A/5, A/6, B header]. Each employee costs one extra getTracker
     * query.
     */
    public List<TrackerItem> getAllRecords() {
        long employerId;
        String employerName;
        List<Employee> employees;
        List<TrackerItem> trackerItems = null;
        try {
            Cursor cursor = App.openDatabase().rawQuery("select _id, name from employers order by name ", null);
            if (cursor == null || !cursor.moveToFirst()) {
                trackerItems = null;
            } else {
                trackerItems = new ArrayList<>();
                do {
                    employerId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
                    employerName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    // Header row: employee id 0, kind 1, not running; only the employer id and
                    // name carry meaning.
                    TrackerItem currentItem = new TrackerItem(employerId, 0, 0, 0, 0, 0, "", 1, false);
                    currentItem.setDetails(employerName, null, null, "", null);
                    trackerItems.add(currentItem);
                    Bundle args = new Bundle();
                    args.putLong("employerId", employerId);
                    employees = new EmployeeATable().getAll(args);
                    if (employees != null) {
                        for (Employee record : employees) {
                            // Default row for an employee without a tracker: start time 0, empty
                            // comment, not running.
                            TrackerItem currentItem2 = new TrackerItem(employerId, record.getId(), 0, 0, 0, 0, "", 2, false);
                            currentItem2.setDetails(employerName, record, null, "", null);
                            TrackerItem trackerItem = getTracker(record.getId());
                            if (trackerItem != null) {
                                // Copies the stored tracker's values, but the employer id and name
                                // come from this loop, because getTracker passes an empty name to
                                // setDetails.
                                currentItem2 = new TrackerItem(employerId, record.getId(), trackerItem.getShiftTypeId(), trackerItem.getProjectId(), trackerItem.getStartTime(), trackerItem.getParentId(), trackerItem.getComment(), 2, trackerItem.isRunning());
                                currentItem2.setDetails(employerName, record, trackerItem.getShiftType(), trackerItem.getProjectName(), trackerItem.getShiftTemplate());
                            }
                            trackerItems.add(currentItem2);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return trackerItems;
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerTable.getAllRecords", ex);
            return trackerItems;
        }
    }

    /**
     * Binds an empty string, not null, for every tracker row of the employee.
     */
    public void clearComment(long employeeId) {
        try {
            App.openDatabase().execSql("update trackers set comment = ? where employee_id=? ", new String[]{"", Long.toString(employeeId)});
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerQueries.clearComment", ex);
        }
    }

    /**
     * Changes only start_time on the employee's rows, leaving the running flag and the other
     * columns as they are.
     */
    public void updateStartTime(long startTime, long employeeId) {
        try {
            App.openDatabase().execSql("update trackers set start_time = ? where employee_id=? ", new String[]{Long.toString(startTime), Long.toString(employeeId)});
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerQueries.updateStartTime", ex);
        }
    }

    /**
     * Queued through execute with the false flag and the caller's loader; EmployerDeleteTask
     * performs the actual removal.
     */
    public void deleteForEmployer(long employerId, android.support.v4.content.Loader runner) {
        execute(new EmployerDeleteTask(employerId), runner, false);
    }

    /**
     * Maps item getters to columns; getParentId() is the template. update(), getTracker and
     * the fragment's extras rely on the same mapping.
     */
    public void add(TrackerItem item) {
        ContentValues cv = new ContentValues();
        cv.put("employer_id", Long.valueOf(item.getEmployerId()));
        cv.put("employee_id", Long.valueOf(item.getEmployeeId()));
        cv.put("shift_type_id", Long.valueOf(item.getShiftTypeId()));
        cv.put("project_id", Long.valueOf(item.getProjectId()));
        cv.put("shift_template_id", Long.valueOf(item.getParentId()));
        cv.put("start_time", Long.valueOf(item.getStartTime()));
        cv.put("comment", item.getComment());
        cv.put("running", Boolean.valueOf(item.isRunning()));
        try {
            App.openDatabase().insert("trackers", null, cv);
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerQueries.add", ex);
        }
    }

    /**
     * Does the same work as update(), run as an UpdateTask through execute with the true flag and
     * the caller's loader.
     */
    public void updateAsync(TrackerItem item, android.support.v4.content.Loader runner) {
        execute(new UpdateTask(item), runner, true);
    }

    /**
     * The flag is written as 1 or 0 because the bind arguments are strings. Widgets are refreshed
     * only after the write returns, since an exception skips updateWidgets.
     */
    public void updateRunning(boolean running, long employeeId) {
        int iRunning;
        try {
            if (running) {
                iRunning = 1;
            } else {
                iRunning = 0;
            }
            App.openDatabase().execSql("update trackers set running = ? where employee_id=? ", new String[]{Integer.toString(iRunning), Long.toString(employeeId)});
            TrackerAppWidgetProvider.updateWidgets();
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerQueries.updateRunning", ex);
        }
    }

    /**
     * Returns null when the employee has no tracker row or the query fails. Otherwise the row is
     * kind 2, shift_template_id becomes the item's parent id, and the shift type, template and
     * employee are each looked up by id in their own tables.
     */
    public TrackerItem getTracker(long idEmployee) {
        TrackerItem current = null;
        try {
            // The left join keeps a tracker whose project_id matches no project; project_name
            // then reads as null and is kept as "", since the rows call isEmpty on it. If an
            // employee has several rows, only the first is read.
            Cursor cursor = App.openDatabase().rawQuery("select tr.employer_id as employer_id, tr.shift_type_id as shift_type_id, tr.project_id as project_id, tr.shift_template_id as shift_template_id, tr.start_time as start_time, tr.comment as comment,tr.running as running, p.name as project_name from trackers as tr left join projects_a as p on tr.project_id = p._id where tr.employee_id=? ", new String[]{Long.toString(idEmployee)});
            if (cursor == null || cursor.getCount() <= 0) {
                current = null;
            } else {
                cursor.moveToFirst();
                long employerId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employer_id");
                long shiftTypeId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "shift_type_id");
                long projectId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "project_id");
                long shiftTemplateId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "shift_template_id");
                long startTime = TimesheetUtils.CursorUtils.getLongColumn(cursor, "start_time");
                String comment = TimesheetUtils.CursorUtils.getStringColumn(cursor, "comment");
                boolean running = TimesheetUtils.CursorUtils.getBooleanColumn(cursor, "running");
                String projectName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "project_name");
                if (projectName == null) projectName = "";
                current = new TrackerItem(employerId, idEmployee, shiftTypeId, projectId, startTime, shiftTemplateId, comment, 2, running);
                ShiftType shiftType = new ShiftTypeTable().getRecord(shiftTypeId);
                ShiftTemplate template = new ShiftTemplateTable().getRecord(shiftTemplateId);
                current.setDetails("", new EmployeeATable().get(employerId, idEmployee), shiftType, projectName, template);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerQueries.getTracker", ex);
        }
        return current;
    }

    public void delete(TrackerItem record) {
        try {
            // Removes the tracker of the record's employee.
            App.openDatabase().delete("trackers", " employee_id=? ", new String[]{Long.toString(record.getEmployeeId())});
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("TrackerQueries.delete", ex);
        }
    }

    /**
     * Overwrites every column, employer_id included, on the rows matching the item's employee_id.
     * Nothing here inserts a row, so an employee without one is left unchanged. Widgets are
     * refreshed only after the write returns without an exception.
     */
    public void update(TrackerItem item) {
        ContentValues cv = new ContentValues();
        cv.put("employer_id", Long.valueOf(item.getEmployerId()));
        cv.put("employee_id", Long.valueOf(item.getEmployeeId()));
        cv.put("shift_type_id", Long.valueOf(item.getShiftTypeId()));
        cv.put("project_id", Long.valueOf(item.getProjectId()));
        cv.put("shift_template_id", Long.valueOf(item.getParentId()));
        cv.put("start_time", Long.valueOf(item.getStartTime()));
        cv.put("comment", item.getComment());
        cv.put("running", Boolean.valueOf(item.isRunning()));
        try {
            App.openDatabase().update("trackers", cv, " employee_id=? ", new String[]{Long.toString(item.getEmployeeId())});
            TrackerAppWidgetProvider.updateWidgets();
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("update_body.update", ex);
        }
    }
}
