package com.nortaria.timesheet.tax_doc;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.taxes.Tax;

/**
 * A tax document for one source and period. Label, details and tax are not set by the constructor
 * and stay null until setLabelsAndTax is called.
 */
public class TaxDoc  extends ListItem2 {

    private long sourceId;
    private long dateFrom;
    private long dateTo;
    private long dueDate;
    private Money employee;
    private String comment;
    private Tax tax;
    private String label;
    private String details;

    /**
     * The id goes into the field inherited from ListItem2. Label, details and tax are left null
     * here.
     */
    public TaxDoc(long sourceId,long dateFrom, long dateTo, long dueDate, Money employee, String comment, long id) {
        this.id = id;
        this.sourceId = sourceId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.dueDate=dueDate;
        this.employee = employee;
        this.comment = comment;
    }

    public long getSourceId() {
        return sourceId;
    }

    /**
     * Sets the three display fields together, so a caller that sets one sets all of them.
     */
    public void setLabelsAndTax(String label, String details, Tax tax) {
        this.label = label;
        this.details = details;
        this.tax = tax;
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    public long getDueDate() {
        return dueDate;
    }

    public Money getEmployee() {
        return employee;
    }

    public String getComment() {
        return comment;
    }

    public Tax getTax() {
        return tax;
    }

    public String getDetails() {
        return details;
    }

    public String getLabel() {
        return label;
    }
}
