package com.nortaria.timesheet.shift_templates;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.shift_types.ShiftType;

/**
 * A shift template (one shift_template row): employer, employee, shift type, project and comment
 * that a new shift can start from. The id is the inherited ListItem2 field; the widget's "new
 * shift" row uses id -1. The names, linked records and extra-pay text are filled by setLinks
 * after loading and stay empty or null until then.
 */
public class ShiftTemplate extends ListItem2 {

    private long employerId;
    private long employeeId;
    private long shiftTypeId;
    private long projectId;
    private String comment;

    private String employerName = "";
    private String employeeName = "";
    private ShiftType shiftType;
    private Project project;
    private String epd = "";
    private Money hourlyRate;

    public ShiftTemplate(long employerId, long employeeId, long shiftTypeId, long projectId,
                         String comment, long id) {
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.shiftTypeId = shiftTypeId;
        this.projectId = projectId;
        this.comment = comment;
        this.id = id;
    }

    /**
     * Stores the looked-up parts of the template. The shift type, project and hourly rate may be
     * null (the widget's "new shift" row has none).
     */
    public void setLinks(String employerName, String employeeName, ShiftType shiftType,
                         Project project, String epd, Money hourlyRate) {
        this.employerName = employerName;
        this.employeeName = employeeName;
        this.shiftType = shiftType;
        this.project = project;
        this.epd = epd;
        this.hourlyRate = hourlyRate;
    }

    public long getEmployerId() {
        return employerId;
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

    public String getComment() {
        return comment;
    }

    public String getEmployerName() {
        return employerName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public ShiftType getShiftType() {
        return shiftType;
    }

    public Project getProject() {
        return project;
    }

    /**
     * The names of the template's extra pays and deductions, joined with ", ".
     */
    public String getEpd() {
        return epd;
    }

    /**
     * The employee's hourly rate for the employer, or null when setLinks has not run.
     */
    public Money getHourlyRate() {
        return hourlyRate;
    }
}
