package com.nortaria.timesheet.epd_doc;

import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * List row for one extra pay document: date, employer, employee, extra pay and amount.
 */
public class EpdDocValues  extends ListItem2 {

    private long docDate;
    private long employerId;
    private long employeeId;
    private long extraPayId;
    private String comment;
    private Money amount;
    private String employeeName;
    private String employerName;
    private ExtraPay extraPay;

    /**
     * The id field holds the row id. Names stay null until setNames is called.
     */
    public EpdDocValues(long docDate, long employerId, long employeeId, long extraPayId, Money amount, String comment, long id) {
        this.id = id;
        this.docDate = docDate;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.extraPayId = extraPayId;
        this.amount = amount;
        this.comment = comment;
    }

    public long getDocDate() {
        return  docDate;
    }

    /**
     * Must be called after construction before the name getters or getExtraPay return anything
     * but null.
     */
    public void setNames(String employer, String employee, ExtraPay extraPay) {
        employerName = employer;
        employeeName = employee;
        this.extraPay = extraPay;
    }

    public long getEmployerId() {
        return  employerId;
    }

    public long getEmployeeId() {
        return  employeeId;
    }

    public long getExtraPayId() {
        return extraPayId;
    }

    public Money getAmount() {
        return amount;
    }

    public String getComment() {
        return comment;
    }

    public ExtraPay getExtraPay() {
        return extraPay;
    }

    public String getEmployerName() {
        return employerName;
    }

    public String getEmployeeName() {
        return employeeName;
    }
}
