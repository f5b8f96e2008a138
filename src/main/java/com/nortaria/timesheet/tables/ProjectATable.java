/*
 * Reads and writes rows of the projects_a table through App.openDatabase() and turns rows into
 * Project objects. Reads run directly on the caller's thread. They return null, or 0 for the
 * count, when nothing matches or a query fails, and the error is logged through TimesheetUtils.
 * Writes are wrapped in small local Task classes that capture their arguments and are handed to
 * the inherited execute together with the caller's Loader, so the SQL runs only when AsyncRunner
 * runs the task. getDeleteWarning checks the shifts and shift_template tables for rows that still
 * point at a project.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.projects_a.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * ProjectA table
 */
public class ProjectATable extends AsyncRunner<Project>
{
    /**
     * Counts project rows across all employers. The result stays 0 when the cursor is null or
     * empty, or when the query throws, because the exception is only logged.
     */
    public long getCount()
    {
        long count = 0;

        try
        {
            String countSql = "select count(*) as count from projects_a";

            Cursor c = App.openDatabase().rawQuery(countSql, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // count(*) is aliased to "count" in the SQL so it can be read here by column name.
                count = TimesheetUtils.CursorUtils.getLongColumn(c, "count");
            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ProjectATable.getCount", e);
        }

        return count;
    }

    /**
     * Builds a message naming the tables that still reference the project, or returns null when
     * none do or the query fails. The text starts with one line separator and gains a separator
     * plus a localized label for each referencing table. A project used by both shifts and
     * templates yields separator, separator, shifts label, separator, templates label.
     */
    public String getDeleteWarning(long id)
    {
        String warning = null;

        try {
            // The same id is bound twice, once for each side of the UNION. UNION drops duplicate
            // rows, so each literal name comes back at most once however many rows reference the
            // project.
            String selectSql =
                    " select \"shifts\" as name from shifts where project_id = ?" +
                            " UNION " +
                            " select \"template\" as name from shift_template where project_id = ?" +
                            " group by name ";

            String[] selectionArgs = { Long.toString(id), Long.toString(id) };

            Cursor c = App.openDatabase().rawQuery(selectSql, selectionArgs);

            if (c != null && c.moveToFirst()) {

                // Set only after a row exists, so a non-null result means at least one referencing
                // table was found.
                warning = System.getProperty("line.separator");

                do {
                    String name = TimesheetUtils.CursorUtils.getStringColumn(c, "name");

                    if (name.equals("shifts"))
                        warning += System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.shifts);
                    else if (name.equals("template"))
                        warning += System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.shift_templates);

                } while (c.moveToNext());
            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ProjectATable.checkForDelete", e);
        }

        return warning;
    }

    /**
     * Lists an employer's projects sorted by name, reading employerId from the bundle, which is 0
     * if the key is absent. Returns null for a null bundle, for no rows or for a failed query.
     * Returns an empty list when rows exist but EmployerTable.getRecord finds no employer for that
     * id.
     */
    public List<Project> getAllRecords(Bundle bundle)
    {
        if (bundle == null)
            return null;

        List<Project> projectList = null;
        long employerId = bundle.getLong("employerId");

        try {
            // Get projects
            String selectSql = "select * from projects_a where employer_id = ? order by name";

            String[] selectionArgs = { Long.toString(employerId) };

            Cursor c = App.openDatabase().rawQuery(selectSql, selectionArgs);

            if (c != null && c.moveToFirst()) {
                projectList = new ArrayList<>();
                EmployerTable eTable = new EmployerTable();

                // Rows are only read when the employer check returns a result
                if (eTable.getRecord(employerId) != null) {
                    do {
                        long id = TimesheetUtils.CursorUtils.getLongColumn(c, "_id");
                        int color = TimesheetUtils.CursorUtils.getIntColumn(c, "color");
                        String name = TimesheetUtils.CursorUtils.getStringColumn(c, "name");

                        // Each Project takes the employer id from the bundle rather than from the
                        // row; the where clause makes the two equal.
                        projectList.add(new Project(name, employerId, color, id));
                    } while (c.moveToNext());
                }
            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ProjectATable.getAllRecords", e);
        }

        return projectList;
    }

    /**
     * Removes every project of the employer through a queued task. Unlike delete, add and update,
     * it passes false as the last argument to execute.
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
                    App.openDatabase().delete("projects_a",
                            " employer_id=? ",
                            new String[] {Long.toString(employerId)});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ProjectATable.deleteForEmployer", e);
                }
            }
        }

        Task deleteForEmployer = new DeleteForEmployer(employerId);
        execute(deleteForEmployer, dialog, false);
    }

    /**
     * Deletes the single row whose _id matches the project. project.getId() is read inside run, so
     * the id used is the one the object holds when the task runs.
     */
    public void delete(Project project, android.support.v4.content.Loader dialog)
    {
        class DeleteProject implements Task
        {
            private Project project;

            public DeleteProject(Project project) {
                this.project = project;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().delete("projects_a",
                            " _id=? ",
                            new String[] {Long.toString(project.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ProjectATable.delete", e);
                }
            }
        }


        Task deleteProject = new DeleteProject(project);
        execute(deleteProject, dialog, true);
    }

    /**
     * Loads one project by primary key, or null when no row matches or the query fails. Only the
     * first row of the cursor is read.
     */
    public Project getRecord(long id)
    {
        Project project = null;

        try
        {
            String selectSql = "select * from projects_a where _id = ?";

            String[] selectionArgs = { Long.toString(id) };

            Cursor c = App.openDatabase().rawQuery(selectSql, selectionArgs);

            if (c != null && c.getCount() > 0)
            {
                c.moveToFirst();

                long employerId = TimesheetUtils.CursorUtils.getLongColumn(c, "employer_id");
                int color = TimesheetUtils.CursorUtils.getIntColumn(c, "color");
                String name = TimesheetUtils.CursorUtils.getStringColumn(c, "name");

                project = new Project(name, employerId, color, id);
            }

            if (c != null)
                c.close();

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ProjectATable.getRecord", e);
        }

        return project;
    }

    /**
     * Queues an insert of name, employer id and color. The project's own id is not written, and
     * the row id returned by insert is discarded.
     */
    public void add(Project project, android.support.v4.content.Loader dialog)
    {
        class AddProject implements Task
        {
            private Project project;

            public AddProject(Project project) {
                this.project = project;
            }

            @Override
            public void run()
            {
                ContentValues values = new ContentValues();

                values.put("name", project.getName());
                values.put("employer_id", Long.valueOf(project.getEmployerId()));
                values.put("color", Integer.valueOf(project.getColor()));

                try {
                    App.openDatabase().insert("projects_a", null, values);
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ProjectATable.add", e);
                }
            }
        }

        Task addProject = new AddProject(project);
        execute(addProject, dialog, true);
    }

    /**
     * Queues an overwrite of name, employer id and color on the row whose _id equals the project's
     * id. If no row matches, nothing changes and nothing is logged.
     */
    public void update(Project project, android.support.v4.content.Loader dialog)
    {
        class UpdateProject implements Task
        {
            private Project project;

            public UpdateProject(Project project) {
                this.project = project;
            }

            @Override
            public void run()
            {
                ContentValues values = new ContentValues();

                values.put("name", project.getName());
                values.put("employer_id", Long.valueOf(project.getEmployerId()));
                values.put("color", Integer.valueOf(project.getColor()));

                try {
                    App.openDatabase().update("projects_a",
                            values,
                            " _id=? ",
                            new String[] {Long.toString(project.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ProjectATable.update", e);
                }
            }
        }

        Task updateProject = new UpdateProject(project);
        execute(updateProject, dialog, true);
    }
}
