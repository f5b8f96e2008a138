package com.nortaria.timesheet.tax_doc;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.taxes.Tax;

/**
 * A tax document of one employee. The names and tax are not set by the constructor
 * and stay null until setDetails is called.
 */
public class TaxDoc  extends ListItem2 {

    private long docDate;
    private long employerId;
    private long employeeId;
    private long taxId;
    private Money amount;
    private String comment;
    private Tax taxRecord;
    private String employerName;
    private String employeeName;

    /**
     * The id goes into the field inherited from ListItem2. The names and tax are left null
     * here.
     */
    public TaxDoc(long docDate,long employerId, long employeeId, long taxId, Money amount, String comment, long id) {
        this.id = id;
        this.docDate = docDate;
        this.employerId = employerId;
        this.employeeId = employeeId;
        this.taxId=taxId;
        this.amount = amount;
        this.comment = comment;
    }

    public long getDocDate() {
        return docDate;
    }

    /**
     * Sets the three display fields together, so a caller that sets one sets all of them.
     */
    public void setDetails(String employerName, String employeeName, Tax taxRecord) {
        this.employerName = employerName;
        this.employeeName = employeeName;
        this.taxRecord = taxRecord;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public long getTaxId() {
        return taxId;
    }

    public Money getAmount() {
        return amount;
    }

    public String getComment() {
        return comment;
    }

    public Tax getTaxRecord() {
        return taxRecord;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmployerName() {
        return employerName;
    }
}
