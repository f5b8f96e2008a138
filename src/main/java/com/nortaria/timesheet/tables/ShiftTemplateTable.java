/*
 * Reads and writes rows of the shift_template table and assembles each template together with the
 * records it points to. List reads go through readShiftTemplate, which for every row looks up the
 * employee, shift type, project and pay types through EmployeeATable, ShiftTypeTable,
 * ProjectATable and StEpdTable, so one list call issues several queries per row. Writes come in
 * two forms: insert and deleteRecord run on the caller's thread, while add, delete, update and
 * deleteForEmployer wrap their work in local Task classes passed to the inherited execute with the
 * caller's Loader. Every write path calls TemplateAppWidgetProvider.updateWidgets after its
 * database call returns without throwing.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.TemplateAppWidgetProvider;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.shift_types.ShiftType;

import java.util.ArrayList;
import java.util.List;

public class ShiftTemplateTable extends AsyncRunner<ShiftTemplate>
{
    /**
     * Builds a fully linked template from the cursor's current row. That row must carry the
     * columns selected by getAllRecords, including the employer_name alias. If the employee lookup
     * returns null, the name stays empty and the hourly rate stays Money(0L).
     */
    private ShiftTemplate readShiftTemplate(Cursor c)
    {
        long id = TimesheetUtils.CursorUtils.getLongColumn(c, "_id");
        long employerId = TimesheetUtils.CursorUtils.getLongColumn(c,
                "employer_id");
        long employeeId = TimesheetUtils.CursorUtils.getLongColumn(c,
                "employee_id");
        long shiftTypeId = TimesheetUtils.CursorUtils.getLongColumn(c,
                "shift_type_id");
        long projectId = TimesheetUtils.CursorUtils.getLongColumn(c,
                "project_id");
        String comment = TimesheetUtils.CursorUtils.getStringColumn(c,
                "comment");
        String employerName = TimesheetUtils.CursorUtils.getStringColumn(c, "employer_name");

        ShiftTemplate shiftTemplate = new ShiftTemplate(employerId, employeeId, shiftTypeId, projectId,
                comment, id);

        String employeeName = "";
        Money hourlyRate = new Money(0L);
        EmployeeATable eTable = new EmployeeATable();

        Employee employee = eTable.get(employerId, employeeId);

        if (employee != null)
        {
            employeeName = employee.getPerson().getName();
            hourlyRate = employee.getRate();
        }

        ShiftTypeTable shiftTypeTable = new ShiftTypeTable();

        ShiftType shiftType = shiftTypeTable.getRecord(shiftTypeId);

        ProjectATable pTable = new ProjectATable();

        Project project = pTable.getRecord(projectId);

        // The pay-type entries for this template are requested from StEpdTable through a bundle
        // holding the template id and employer id.
        Bundle bundle = new Bundle();
        bundle.putLong("stId", id);
        bundle.putLong("employerId", employerId);

        StEpdTable stEpdTable = new StEpdTable();

        List<com.nortaria.timesheet.shift_templates.list.ShiftTemplate> stepdList =
                stEpdTable.getAllRecords(bundle);

        // Joins the pay-type names with ", ", so entries named Base and Overtime give "Base,
        // Overtime". A null list leaves the string empty.
        String epdString = "";

        if (stepdList != null)
        {
            boolean first = true;

            for (com.nortaria.timesheet.shift_templates.list.ShiftTemplate st : stepdList)
            {
                if (first)
                {
                    epdString += st.getPayType().getName();
                    first = false;
                }
                else
                    epdString += ", " + st.getPayType().getName();
            }
        }

        // project is null here when ProjectATable.getRecord finds no row or its query fails.
        shiftTemplate.setLinks(employerName, employeeName, shiftType, project, epdString, hourlyRate);

        return shiftTemplate;
    }

    /**
     * Counts all template rows, returning 0 on an empty cursor or a logged failure.
     */
    public long getCount()
    {
        long count = 0;

        try
        {
            String countSql = "select count(*) as count from shift_template";

            Cursor c = App.openDatabase().rawQuery(countSql, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                count = TimesheetUtils.CursorUtils.getLongColumn(c, "count");
            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ShiftTemplateTable.getCount", e);
        }

        return count;
    }

    /**
     * Always returns null, so deleting a template produces no warning text.
     */
    public String getDeleteWarning(long id)
    {
        return null;
    }

    /**
     * Lists the templates of the bundle's employerId, narrowed to one employee when employeeId is
     * positive. An absent employeeId reads as 0 and keeps all employees. Returns null for a null
     * bundle, for no rows or for a failed query.
     */
    public List<ShiftTemplate> getAllRecords(Bundle bundle)
    {
        if (bundle == null)
            return null;

        long employerId = bundle.getLong("employerId");
        long employeeId = bundle.getLong("employeeId");

        List<ShiftTemplate> shiftTemplateList = null;

        String whereClause = " where employer_id = ? ";
        String[] selectionArgs = { Long.toString(employerId) };

        // Example: employerId 3 and employeeId 7 give "where employer_id = ? AND employee_id = ?"
        // bound to {"3", "7"}, while employeeId 0 leaves only {"3"}. The argument array has to
        // grow in step with the placeholders.
        if (employeeId > 0)
        {
            whereClause += " AND employee_id = ?";
            String[] selectionArgs2 = { Long.toString(employerId), Long.toString(employeeId) };

            selectionArgs = selectionArgs2;
        }

        try
        {
            // Columns are aliased to the names readShiftTemplate reads. The left join keeps
            // templates whose employer row is missing, in which case employer_name comes back
            // null.
            String selectSql = "select st._id as _id, st.employer_id as employer_id, st.employee_id as employee_id, " +
                    " st.shift_type_id as shift_type_id, st.project_id as project_id, " +
                    " st.comment as comment, employers.name as employer_name " +
                    " from shift_template as st " +
                    " left join employers on st.employer_id = employers._id " +
                    whereClause +
                    " order by employer_id ASC, employee_id ASC, shift_type_id ASC, project_id ASC ";

            Cursor c = App.openDatabase().rawQuery(selectSql, selectionArgs);

            if (c != null && c.moveToFirst()) {

                shiftTemplateList = new ArrayList<>();

                do {
                    // Each row triggers the nested lookups in readShiftTemplate while this cursor
                    // is still open.
                    shiftTemplateList.add(readShiftTemplate(c));

                } while (c.moveToNext());
            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ShiftTemplateTable.getAllRecords", e);
        }

        return shiftTemplateList;
    }

    /**
     * Deletes every template of the employer in a queued task and refreshes widgets only if the
     * delete does not throw. It passes false to execute where the other queued operations pass
     * true.
     */
    public void deleteForEmployer(long employerId, android.support.v4.content.Loader dialog)
    {
        class DeleteForEmployer implements Task
        {
            private long employerId;

            public DeleteForEmployer(long employerId) {
                this.employerId = employerId;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().delete("shift_template",
                            " employer_id=? ",
                            new String[] {Long.toString(employerId)});

                    TemplateAppWidgetProvider.updateWidgets();

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ShiftTemplateTable.deleteForEmployer", e);
                }
            }
        }

        Task deleteForEmployer = new DeleteForEmployer(employerId);
        execute(deleteForEmployer, dialog, false);
    }

    /**
     * Runs the delete on the calling thread; delete wraps this method in a task. Widgets are
     * refreshed only when the delete call returns without throwing.
     */
    public void deleteRecord(ShiftTemplate shiftTemplate)
    {
        try {
            App.openDatabase().delete("shift_template",
                    " _id=? ",
                    new String[] { Long.toString(shiftTemplate.getId()) });

            TemplateAppWidgetProvider.updateWidgets();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ShiftTemplateTable.delete", e);
        }
    }

    /**
     * Queues deleteRecord, so both the row removal and the widget refresh happen inside the task.
     */
    public void delete(final ShiftTemplate shiftTemplate, android.support.v4.content.Loader dialog)
    {
        class DeleteShiftTemplate implements Task
        {
            private ShiftTemplate shiftTemplate;

            public DeleteShiftTemplate(ShiftTemplate shiftTemplate) {
                this.shiftTemplate = shiftTemplate;
            }

            @Override
            public void run() {
                deleteRecord(shiftTemplate);
            }
        }


        Task deleteShiftTemplate = new DeleteShiftTemplate(shiftTemplate);
        execute(deleteShiftTemplate, dialog, true);
    }

    /**
     * Inserts on the calling thread and returns the row id given back by the database. The
     * template's own id is not written, and 0 is returned when the insert throws.
     */
    public long insert(ShiftTemplate shiftTemplate)
    {
        ContentValues values = new ContentValues();

        values.put("employer_id", Long.valueOf(shiftTemplate.getEmployerId()));
        values.put("employee_id", Long.valueOf(shiftTemplate.getEmployeeId()));
        values.put("shift_type_id", Long.valueOf(shiftTemplate.getShiftTypeId()));
        values.put("project_id", Long.valueOf(shiftTemplate.getProjectId()));
        values.put("comment", shiftTemplate.getComment());

        long id = 0;

        try {
            id = App.openDatabase().insert("shift_template", null, values);

            TemplateAppWidgetProvider.updateWidgets();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ShiftTemplateTable.add", e);
        }

        return id;
    }

    /**
     * Loads one template by id with its shift type and project attached. Unlike readShiftTemplate,
     * it leaves the employer name, employee name and pay-type text empty and the hourly rate null;
     * in this class those values come only from getAllRecords.
     */
    public ShiftTemplate getRecord(long id)
    {
        ShiftTemplate shiftTemplate = null;

        try
        {
            String selectSql = "select * from shift_template where _id = ?";

            String[] selectionArgs = { Long.toString(id) };

            Cursor c = App.openDatabase().rawQuery(selectSql, selectionArgs);

            if (c != null && c.getCount() > 0)
            {
                c.moveToFirst();

                long employerId = TimesheetUtils.CursorUtils.getLongColumn(c, "employer_id");
                long employeeId = TimesheetUtils.CursorUtils.getLongColumn(c, "employee_id");
                long shiftTypeId = TimesheetUtils.CursorUtils.getLongColumn(c, "shift_type_id");
                long projectId = TimesheetUtils.CursorUtils.getLongColumn(c, "project_id");
                String comment = TimesheetUtils.CursorUtils.getStringColumn(c, "comment");

                shiftTemplate = new ShiftTemplate(employerId, employeeId, shiftTypeId, projectId, comment, id);

                ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                ShiftType shiftType = shiftTypeTable.getRecord(shiftTypeId);

                ProjectATable pTable = new ProjectATable();
                Project project = pTable.getRecord(projectId);

                shiftTemplate.setLinks("","", shiftType, project, "", null);

            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ShiftTypeTable.getRecord", e);
        }

        return shiftTemplate;
    }

    /**
     * Queues insert; the new row id it returns is not passed back to the caller.
     */
    public void add(ShiftTemplate shiftTemplate, android.support.v4.content.Loader dialog)
    {
        class AddShiftTemplate implements Task
        {
            private ShiftTemplate shiftTemplate;

            public AddShiftTemplate(ShiftTemplate shiftTemplate) {
                this.shiftTemplate = shiftTemplate;
            }

            @Override
            public void run() {

                insert(shiftTemplate);
            }
        }

        Task addShiftTemplate = new AddShiftTemplate(shiftTemplate);
        execute(addShiftTemplate, dialog, true);
    }

    /**
     * Queues an overwrite of all five data columns on the row with the template's id, then
     * refreshes widgets. A missing row changes nothing.
     */
    public void update(ShiftTemplate shiftTemplate, android.support.v4.content.Loader dialog)
    {
        class UpdateShiftTemplate implements Task
        {
            private ShiftTemplate shiftTemplate;

            public UpdateShiftTemplate(ShiftTemplate shiftTemplate) {
                this.shiftTemplate = shiftTemplate;
            }

            @Override
            public void run() {
                ContentValues values = new ContentValues();

                values.put("employer_id", Long.valueOf(shiftTemplate.getEmployerId()));
                values.put("employee_id", Long.valueOf(shiftTemplate.getEmployeeId()));
                values.put("shift_type_id", Long.valueOf(shiftTemplate.getShiftTypeId()));
                values.put("project_id", Long.valueOf(shiftTemplate.getProjectId()));
                values.put("comment", shiftTemplate.getComment());

                try {
                    App.openDatabase().update("shift_template",
                            values,
                            " _id=? ",
                            new String[] { Long.toString(shiftTemplate.getId()) });

                    TemplateAppWidgetProvider.updateWidgets();

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ShiftTemplateTable.update", e);
                }
            }
        }

        Task updateShiftTemplate = new UpdateShiftTemplate(shiftTemplate);
        execute(updateShiftTemplate, dialog, true);
    }
}
