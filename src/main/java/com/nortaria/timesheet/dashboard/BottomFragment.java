package com.nortaria.timesheet.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tax_doc.TaxDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The paycheck of a period, the sibling of TimesheetFragment: shift pay, extra pays and
 * deductions, reimbursable expenses and withheld taxes, the net pay, and the balance carried from
 * earlier periods less the payouts. Figures come from DashboardQueries for the arguments' employer,
 * employee and period.
 *
 * In the work log's bottom sheet ("updateBottomSheet" = true, dates as given) it broadcasts
 * "updateBottomSheet" with the net pay and the dates once loaded, which redraws the sheet header.
 * The paycheck report passes its period filter instead. createReportFile writes the same paycheck
 * as an XLS workbook.
 */
public class BottomFragment extends Fragment {

    private Bundle args;
    private View rootView;
    /**
     * Set once the load has finished; a background export reads it without waiting for the view.
     */
    private volatile Paycheck paycheck;

    /**
     * One line of the paycheck: a label, an optional detail (hours or quantity) and an amount.
     * Section titles carry no amount.
     */
    private static class Line {
        final String label;
        final String detail;
        final Money amount;
        final boolean title;

        Line(String label, String detail, Money amount, boolean title) {
            this.label = label;
            this.detail = detail;
            this.amount = amount;
            this.title = title;
        }
    }

    private static class Paycheck {
        List<Line> lines = new ArrayList<>();
        long netPay;
        long startDate;
        long endDate;
    }

    /**
     * The period the queries cover: the given dates in the bottom sheet, otherwise the range of
     * the report's filter (8 = all dates), resolved as DashboardQueries does.
     */
    private static long[] resolvePeriod(Bundle params) {
        long startDate = params.getLong("startDate");
        long endDate = params.getLong("endDate");
        if (!params.getBoolean("updateBottomSheet")) {
            int filterId = params.getInt("filter");
            if (filterId == 8) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.set(Calendar.YEAR, 1970);
                calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTimeInMillis();
                calendar = GregorianCalendar.getInstance();
                calendar.add(Calendar.YEAR, 100);
                endDate = calendar.getTimeInMillis();
            } else {
                startDate = PeriodUtils.getRangeStart(filterId, params);
                endDate = PeriodUtils.getRangeEnd(filterId, params);
            }
        }
        return new long[]{startDate, endDate};
    }

    /**
     * Runs the queries and builds the lines. Net pay = shift pay + extra pays - deductions +
     * reimbursable expenses - taxes; balance = beginning balance + net pay - payouts.
     */
    private static Paycheck load(Bundle params) {
        Paycheck result = new Paycheck();
        long[] period = resolvePeriod(params);
        result.startDate = period[0];
        result.endDate = period[1];

        Context context = App.getInstance();
        DashboardQueries queries = new DashboardQueries();
        Bundle totals = queries.getData(params);
        if (totals == null) {
            // No usable period: an empty paycheck.
            return result;
        }

        long net = 0;
        List<Line> lines = result.lines;

        // Shift pay
        lines.add(new Line(context.getString(R.string.shifts), "", null, true));
        long regularPay = totals.getLong("regularPay");
        lines.add(new Line(context.getString(R.string.paycheck_regular),
                PeriodUtils.formatDuration(totals.getLong("regularHours")), new Money(regularPay), false));
        net += regularPay;
        if (totals.getLong("otHours") != 0 || totals.getLong("otPay") != 0) {
            lines.add(new Line(context.getString(R.string.overtime_pay_short) + " \u00d7" + totals.getFloat("otMultiplier"),
                    PeriodUtils.formatDuration(totals.getLong("otHours")), new Money(totals.getLong("otPay")), false));
            net += totals.getLong("otPay");
        }
        if (totals.getLong("otHours2") != 0 || totals.getLong("otPay2") != 0) {
            lines.add(new Line(context.getString(R.string.overtime_pay_short) + " \u00d7" + totals.getFloat("otMultiplier2"),
                    PeriodUtils.formatDuration(totals.getLong("otHours2")), new Money(totals.getLong("otPay2")), false));
            net += totals.getLong("otPay2");
        }

        // Extra pays and deductions, from shifts and from extra-pay documents
        List<ShiftEpd> epds = queries.getEPDs(params);
        List<Line> additions = new ArrayList<>();
        List<Line> deductions = new ArrayList<>();
        if (epds != null) {
            for (ShiftEpd epd : epds) {
                ExtraPay extraPay = epd.getExtraPay();
                long amount = epd.getAmount() != null ? epd.getAmount().getValue() : 0;
                String label = (extraPay != null ? extraPay.getName() : "") + withComment(epd.getComment());
                String detail = epd.getHours() > 0 ? PeriodUtils.formatDuration(epd.getHours()) : "";
                // Additions add to the pay; every other kind is a deduction (as in DashboardQueries).
                if (extraPay != null && extraPay.getKind() == ExtraPay.MODE_FIXED) {
                    additions.add(new Line(label, detail, new Money(amount), false));
                    net += amount;
                } else {
                    deductions.add(new Line(label, detail, new Money(amount), false));
                    net -= amount;
                }
            }
        }
        if (!additions.isEmpty()) {
            lines.add(new Line(context.getString(R.string.extra_pays), "", null, true));
            lines.addAll(additions);
        }
        if (!deductions.isEmpty()) {
            lines.add(new Line(context.getString(R.string.deductions), "", null, true));
            lines.addAll(deductions);
        }

        // Reimbursable expenses
        List<ExpItem> expenses = queries.getExpenses(params);
        if (expenses != null && !expenses.isEmpty()) {
            lines.add(new Line(context.getString(R.string.reim_expenses), "", null, true));
            for (ExpItem expense : expenses) {
                long amount = expense.getAmount() != null ? expense.getAmount().getValue() : 0;
                String label = (expense.getExpense() != null ? expense.getExpense().getName() : "")
                        + withComment(expense.getComment());
                String detail = expense.getQty() > 0 ? Float.toString(expense.getQty()) : "";
                lines.add(new Line(label, detail, new Money(amount), false));
                net += amount;
            }
        }

        // Withheld taxes
        List<TaxDoc> taxes = queries.getTaxes(params);
        if (taxes != null && !taxes.isEmpty()) {
            lines.add(new Line(context.getString(R.string.taxes), "", null, true));
            for (TaxDoc tax : taxes) {
                long amount = tax.getAmount() != null ? tax.getAmount().getValue() : 0;
                String label = (tax.getTaxRecord() != null ? tax.getTaxRecord().getName() : "")
                        + withComment(tax.getComment());
                lines.add(new Line(label, "", new Money(amount), false));
                net -= amount;
            }
        }

        lines.add(new Line(context.getString(R.string.net_pay), "", new Money(net), true));

        // Balance: what was owed before the period, plus this net pay, less the payouts
        long beginningBalance = totals.getLong("beginningBalance");
        long payout = totals.getLong("payout");
        lines.add(new Line(context.getString(R.string.beginning_balance), "", new Money(beginningBalance), false));
        lines.add(new Line(context.getString(R.string.payouts), "", new Money(payout), false));
        lines.add(new Line(context.getString(R.string.paycheck_balance), "",
                new Money(beginningBalance).add(net).subtract(payout), true));

        result.netPay = net;
        return result;
    }

    private static String withComment(String comment) {
        return (comment == null || comment.trim().isEmpty()) ? "" : " (" + comment.trim() + ")";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_paycheck, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        args = getArguments();
        new PaycheckTask().execute();
    }

    /**
     * Fills the table from the loaded paycheck. It does nothing once the fragment has left its
     * activity.
     */
    private void populateViews(Paycheck data) {
        if (getActivity() == null || rootView == null) {
            return;
        }
        TableLayout table = (TableLayout) rootView.findViewById(R.id.paycheck_table);
        table.removeAllViews();
        int textColor = TimesheetUtils.getPrimaryTextColor(getActivity());
        int padding = TimesheetUtils.dpToPx(6.0F);
        for (Line line : data.lines) {
            TableRow row = new TableRow(getActivity());
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            TextView label = new TextView(getActivity());
            label.setText(line.label);
            label.setTextColor(textColor);
            TableRow.LayoutParams labelParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            labelParams.setMargins(0, padding, padding, 0);
            row.addView(label, labelParams);

            TextView detail = new TextView(getActivity());
            detail.setText(line.detail);
            detail.setTextColor(textColor);
            detail.setGravity(Gravity.END);
            TableRow.LayoutParams detailParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            detailParams.setMargins(padding, padding, padding, 0);
            row.addView(detail, detailParams);

            TextView amount = new TextView(getActivity());
            amount.setText(line.amount != null ? line.amount.format() : "");
            amount.setTextColor(textColor);
            amount.setGravity(Gravity.END);
            TableRow.LayoutParams amountParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            amountParams.setMargins(padding, padding, 0, 0);
            row.addView(amount, amountParams);

            if (line.title) {
                label.setTypeface(null, Typeface.BOLD);
                amount.setTypeface(null, Typeface.BOLD);
            }
            table.addView(row);
        }
    }

    class PaycheckTask extends AsyncTask<Void, Void, Paycheck> {

        @Override
        protected Paycheck doInBackground(Void... params) {
            return load(args);
        }

        @Override
        protected void onPostExecute(Paycheck result) {
            paycheck = result;
            try {
                populateViews(result);
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("BottomFragment.populateViews", e);
            }
            // Only the work log's sheet listens: it shows the net pay in its header and the
            // paycheck container.
            if (getActivity() != null && args != null && args.getBoolean("updateBottomSheet", false)) {
                Intent intent = new Intent("updateBottomSheet");
                intent.putExtra("_netPay", result.netPay);
                intent.putExtra("startDate", args.getLong("startDate"));
                intent.putExtra("endDate", args.getLong("endDate"));
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * Writes the paycheck to "<paycheck>.xls" in the app files directory and returns the file, or
     * null when the workbook cannot be written. Called off the main thread by the exporters; when
     * the fragment's own load has not finished yet, the figures are loaded here.
     */
    public File createReportFile() {
        Bundle params = args != null ? args : getArguments();
        if (params == null) {
            return null;
        }
        Paycheck data = paycheck;
        if (data == null) {
            data = load(params);
        }

        Context context = App.getInstance();
        File outputFile = new File(context.getFilesDir(), context.getString(R.string.paycheck).trim() + ".xls");
        WorkbookSettings settings = new WorkbookSettings();
        Locale locale = new LocaleHelper().getLocale();
        settings.setLocale(locale != null ? locale : new Locale("en", "US"));
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(outputFile, settings);
            WritableSheet sheet = workbook.createSheet(context.getString(R.string.paycheck), 0);
            sheet.setColumnView(0, 36);
            sheet.setColumnView(1, 14);
            sheet.setColumnView(2, 16);

            int row = 0;
            WritableCellFormat titleFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 12));
            sheet.addCell(new Label(0, row++, context.getString(R.string.paycheck_of) + " "
                    + PeriodUtils.formatDateRange(context, data.startDate, data.endDate), titleFormat));
            String names = params.getString("employerName", "");
            if (params.getLong("employerId") > 0 && params.getLong("employeeId") > 0) {
                names = names + ", " + params.getString("employeeName", "");
            }
            if (params.getLong("employerId") > 0) {
                sheet.addCell(new Label(0, row, names));
            }
            row += 2;

            WritableCellFormat boldFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD));
            WritableCellFormat plainFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10));
            for (Line line : data.lines) {
                WritableCellFormat format = line.title ? boldFormat : plainFormat;
                sheet.addCell(new Label(0, row, line.label, format));
                sheet.addCell(new Label(1, row, line.detail, format));
                sheet.addCell(new Label(2, row, line.amount != null ? line.amount.format() : "", format));
                row++;
            }

            WritableCellFormat footerFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 7));
            sheet.addCell(new Label(0, row + 2, context.getString(R.string.powered_by) + " "
                    + context.getString(R.string.app_name) + " - " + context.getString(R.string.app_description), footerFormat));

            workbook.write();
            workbook.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("BottomFragment.createReportFile", e);
            return null;
        }
        return outputFile;
    }
}
