package com.nortaria.timesheet.exp_doc;

import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * List row for an expense document. The amounts and the date come from the constructor. The names
 * and Money values are filled only by setDetails and stay null until it is called.
 */
public class ExpDocRecord extends ListItem2 {
    private long totalAmount;
    private long reimAmount;
    private long docDate;
    private String comment;
    private String employerName;
    private String employeeName;

    private Money reimMoney;
    private Money totalMoney;

    /**
     * The argument order is total, reimbursed, date, comment, id. The id is stored in the
     * inherited field.
     */
    public ExpDocRecord(long totalAmount2, long reimAmount2, long docDate2, String comment2, long id) {
        this.id = id;

        totalAmount = totalAmount2;
        reimAmount = reimAmount2;
        docDate = docDate2;
        comment = comment2;
    }

    public long totalAmount() {
        return totalAmount;
    }

    public void setDetails(String employerName2, String employeeName2, Money totalMoneyy, Money reimMoney) {
        employerName = employerName2;
        employeeName = employeeName2;

        totalMoney = totalMoneyy;
        this.reimMoney = reimMoney;
    }

    public long reimAmount() {
        return reimAmount;
    }

    public long docDate() {
        return docDate;
    }

    public String employeeName() {
        return employeeName;
    }

    public String employerName() {
        return employerName;
    }

    public Money reimMoney() {
        return reimMoney;
    }

    public String comment() {
        return comment;
    }

}
