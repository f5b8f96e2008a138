/*
 * Holds the state behind one tracker row: either a header (kind 1) or an employee's shift with its
 * ids, start time, comment and running flag. The constructor sets ids and state, and setDetails
 * adds the display objects that TrackerAdapter reads later. The adapter registers a TextView
 * through setTimerView, after which setTimerText updates the elapsed time shown. startTimer, clear
 * and clearComment change only the fields in memory; saving is left to the caller.
 */
package com.nortaria.timesheet.tracker;

import android.widget.TextView;

import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.shift_types.ShiftType;

import java.util.Calendar;

@SuppressWarnings("WeakerAccess")

/**
 * TrackerItem.java
 * an item on the current shifts recycler view
 */

public class TrackerItem extends ListItem2 {
    private long employerId;
    private long employeeId;
    private long shiftTypeId;
    private long projectId;
    /**
     * Milliseconds since the epoch, as Calendar gives them; clear sets it to 0.
     */
    private long startTime;
    private long parentId;
    private String comment;
    /**
     * TrackerAdapter treats 1 as a header and 2 as a shift row with details.
     */
    private int kind;
    private boolean running;

    private Employer employer;
    private String headerName;
    private Employee employee;
    private ShiftType shiftType;
    private String projectName;
    private ShiftTemplate shiftTemplate;

    /**
     * Set by the adapter when it binds a running row; stays null until then.
     */
    private TextView timerView = null;

    /**
     * Names and display objects stay null until setDetails is called; the comment is stored
     * exactly as given.
     */
    public TrackerItem(long pEmployerId, long pEmployeeId, long pShiftTypeId, long pProjectId, long pStartTime,
                       long pParentId, String pComment, int pKind, boolean pRunning) {
        employerId = pEmployerId;
        employeeId = pEmployeeId;
        shiftTypeId = pShiftTypeId;
        projectId = pProjectId;
        startTime = pStartTime;
        parentId = pParentId;
        comment = pComment;
        kind = pKind;
        running = pRunning;
    }

    public long getEmployerId() {
        return employerId;
    }

    public void setTimerView(TextView view) {
        timerView = view;
    }

    public void setEmployer(Employer employer) {
        this.employer = employer;
    }

    /**
     * Does nothing until a view has been registered, so calls before binding are harmless.
     */
    public void setTimerText(String text) {
        if (timerView != null) {
            timerView.setText(text);
        }
    }

    public void setDetails(String headerName, Employee employee, ShiftType shiftType, String projectName,
                           ShiftTemplate shiftTemplate) {
        this.headerName = headerName;
        this.employee = employee;
        this.shiftType = shiftType;
        this.projectName = projectName;
        this.shiftTemplate = shiftTemplate;
    }

    public void setRunning(boolean value) {
        running = value;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public long getShiftTypeId() {
        return shiftTypeId;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getParentId() {
        return parentId;
    }

    public String getComment() {
        return comment;
    }

    public int getKind() {
        return kind;
    }

    public String getHeaderName() {
        return headerName;
    }

    public Employee getEmployee() {
        return employee;
    }

    public ShiftType getShiftType() {
        return shiftType;
    }

    public String getProjectName() {
        return projectName;
    }

    public ShiftTemplate getShiftTemplate() {
        return shiftTemplate;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the shift now. The adapter then passes the new start and the employee id to TrackerQueries.
     */
    public void startTimer() {
        startTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Resets only the shift details. Kind, employer and employee are kept so the same
     * row can be started again. projectName becomes "" rather than null because the adapter calls
     * isEmpty on it.
     */
    public void clear() {
        startTime = 0;
        comment = "";
        running = false;
        shiftType = null;
        projectName = "";
        shiftTemplate = null;
    }

    /**
     * Unlike clear, leaves the running state, start time and other details in place.
     */
    public void clearComment() {
        comment = "";
    }

    public Employer getEmployer() {
        return employer;
    }
}
