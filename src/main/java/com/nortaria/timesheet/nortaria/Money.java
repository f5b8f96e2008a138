package com.nortaria.timesheet.nortaria;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An amount of money held as a long in cents (minor units). add and subtract change the amount
 * and return it, so they can be chained or used as a running total; multiply and divide return
 * the rounded result in cents and leave the amount as it is. format shows the amount as a decimal
 * with two places in the number style of the currency chosen in the settings (LocaleHelper);
 * the constructor from a string reads such a decimal back.
 */
public class Money {

    private long value;

    public Money(long value) {
        this.value = value;
    }

    /** A decimal amount as typed or as shown by format, e.g. "12.50" or "1,234.50"; 0 if unreadable. */
    public Money(String text) {
        this.value = toCents(text);
    }

    public long getValue() {
        return value;
    }

    public Money add(long amount) {
        value += amount;
        return this;
    }

    public Money subtract(long amount) {
        value -= amount;
        return this;
    }

    /** The amount times factor, rounded to whole cents. */
    public long multiply(double factor) {
        return Math.round(value * factor);
    }

    /** The amount divided by divisor, rounded to whole cents (e.g. 12000 / 8.0 = 1500). */
    public long divide(double divisor) {
        return Math.round(value / divisor);
    }

    public String format() {
        LocaleHelper helper = new LocaleHelper();
        Locale locale = helper.getCurrencyLocale();
        if (locale == null)
            locale = helper.getLocale();
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(BigDecimal.valueOf(value, 2));
    }

    /**
     * Reads a decimal in any of the usual styles: the last "." or "," followed by one or two digits
     * is the decimal mark, every other "." "," or space groups thousands.
     */
    private static long toCents(String text) {
        if (text == null)
            return 0;
        StringBuilder digits = new StringBuilder();
        boolean negative = false;
        for (char ch : text.toCharArray()) {
            if (Character.isDigit(ch) || ch == '.' || ch == ',')
                digits.append(ch);
            else if ((ch == '-' || ch == '\u2212') && digits.length() == 0)
                negative = true;
        }
        String s = digits.toString();
        int mark = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
        String whole = s;
        String fraction = "";
        if (mark >= 0 && s.length() - mark - 1 <= 2) {
            whole = s.substring(0, mark);
            fraction = s.substring(mark + 1);
        }
        whole = whole.replace(".", "").replace(",", "");
        if (whole.isEmpty() && fraction.isEmpty())
            return 0;
        try {
            BigDecimal amount = new BigDecimal((whole.isEmpty() ? "0" : whole) + "."
                    + (fraction.isEmpty() ? "0" : fraction));
            long cents = amount.movePointRight(2).longValueExact();
            return negative ? -cents : cents;
        } catch (ArithmeticException | NumberFormatException e) {
            return 0;
        }
    }
}
