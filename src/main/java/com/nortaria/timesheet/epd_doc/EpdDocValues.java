package com.nortaria.timesheet.epd_doc;

import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;

/**
 * List row for one document, holding its base, total and range amounts with the Money used for
 * them.
 */
public class EpdDocValues  extends ListItem2 {

    private long baseValue;
    private long totalValue;
    private long minValue;
    private long maxValue;
    private String comment;
    private Money calculator;
    private String employeeName;
    private String employerName;
    private ExtraPay extraPayKind;

    /**
     * The id field holds the extra pay id. Names stay null until setNames is called.
     */
    public EpdDocValues(long base, long total, long min, long max, Money money, String comment, long extra_pay) {
        this.id = extra_pay;
        baseValue = base;
        totalValue = total;
        minValue = min;
        maxValue = max;
        calculator = money;
        this.comment = comment;
    }

    public long getBaseValue() {
        return  baseValue;
    }

    /**
     * Must be called after construction before the name getters or getExtraPayKind return anything
     * but null.
     */
    public void setNames(String employee, String employer, ExtraPay extraPay) {
        employeeName = employee;
        employerName = employer;
        extraPayKind = extraPay;
    }

    public long getTotalValue() {
        return  totalValue;
    }

    public long getMinValue() {
        return  minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public Money getCalculator() {
        return calculator;
    }

    public String getComment() {
        return comment;
    }

    public ExtraPay getExtraPayKind() {
        return extraPayKind;
    }

    public String getEmployerName() {
        return employerName;
    }

    public String getEmployeeName() {
        return employeeName;
    }
}
