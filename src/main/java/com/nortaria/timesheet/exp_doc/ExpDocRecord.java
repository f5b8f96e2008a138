package com.nortaria.timesheet.exp_doc;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * List row for an expense document. The date, employer, employee and comment come from the constructor. The names
 * and Money values are filled only by setDetails and stay null until it is called.
 */
public class ExpDocRecord extends ListItem2 {
    private long docDate;
    private long employerId;
    private long employeeId;
    private String comment;
    private String employerName;
    private String employeeName;

    private Money reimMoney;
    private Money totalMoney;

    /**
     * The argument order is date, employer, employee, comment, id. The id is stored in the
     * inherited field.
     */
    public ExpDocRecord(long docDate2, long employerId2, long employeeId2, String comment2, long id) {
        this.id = id;

        docDate = docDate2;
        employerId = employerId2;
        employeeId = employeeId2;
        comment = comment2;
    }

    public long getDocDate() {
        return docDate;
    }

    public void setDetails(String employerName2, String employeeName2, Money totalMoneyy, Money reimMoney) {
        employerName = employerName2;
        employeeName = employeeName2;

        totalMoney = totalMoneyy;
        this.reimMoney = reimMoney;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmployerName() {
        return employerName;
    }

    public Money getReimMoney() {
        return reimMoney;
    }


    public String getComment() {
        return comment;
    }

}
