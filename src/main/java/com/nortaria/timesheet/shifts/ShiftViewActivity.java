/*
 * Builds a read-only summary of one shift almost entirely from intent extras: names, start and
 * end, duration, unpaid breaks, over/under time, comment, and regular plus two overtime tiers of
 * hours, rate and pay. It then reads the shift's extra pay records from EpdTable and lays them out
 * in a TableLayout, with an additions header and a deductions header, each with its sum. The total
 * pay is regular plus both overtime pays plus additions minus deductions. The employee photo is
 * loaded off the main thread in two steps. LoadEmployeeTask fetches the employee using the id
 * fields set in onCreate, then starts LoadPhotoTask, which decodes the picture into the photoView
 * field that LoadEmployeeTask assigned. Landscape or large layouts also show each rate after a
 * bullet.
 */
package com.nortaria.timesheet.shifts;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.RoundImageView;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EpdTable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ShiftViewActivity extends AppCompatActivity {

    /**
     * Both ids are set from extras in onCreate before LoadEmployeeTask is started, because that
     * task reads them on its background thread.
     */
    private long employeeId = 0;
    private long employerId = 0;

    /**
     * Assigned in LoadEmployeeTask.showEmployee on the UI thread; until then it is null and
     * showPhoto does nothing.
     */
    private RoundImageView photoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String employeeName = intent.getStringExtra("employeeName");
        String employerName = intent.getStringExtra("employerName");
        String shiftTypeName = intent.getStringExtra("shiftTypeName");
        String projectName = intent.getStringExtra("projectName");
        employeeId = intent.getLongExtra("employeeId", 0);
        employerId = intent.getLongExtra("employerId", 0);

        TextView instructions = (TextView) findViewById(R.id.employee_name);
        instructions.setText(employeeName);
        instructions = (TextView) findViewById(R.id.employer_name);
        // String concatenation turns a missing extra into the text "null" in this line.
        instructions.setText(employerName + ", " + shiftTypeName + ", " + projectName);

        final LoadEmployeeTask loadTask = new LoadEmployeeTask();
        loadTask.execute(new Void[0]);

        long startDate = intent.getLongExtra("startDate", 0);
        long endDate = intent.getLongExtra("endDate", 0);

        // Each millisecond value is formatted with the device's short date and time formats,
        // giving separate date and time strings for start and end.
        String startDate1 = DateFormat.getDateFormat(this).format(startDate);
        String startTime1 = DateFormat.getTimeFormat(this).format(startDate);
        String endDate1 = DateFormat.getDateFormat(this).format(endDate);
        String endTime1 = DateFormat.getTimeFormat(this).format(endDate);

        TextView durationLabel = (TextView) findViewById(R.id.duration_label);
        TextView duration1 = (TextView) findViewById(R.id.duration);
        durationLabel.setVisibility(View.GONE);
        duration1.setVisibility(View.GONE);

        // The value comes from minutesBetween despite its name; the duration row appears only when
        // it is positive, so equal or reversed times hide it.
        long hoursWorked1 = PeriodUtils.minutesBetween(startDate, endDate);
        if (hoursWorked1 > 0) {
            durationLabel.setVisibility(View.VISIBLE);
            duration1.setVisibility(View.VISIBLE);

            durationLabel.setText(getString(R.string.duration));
            duration1.setText(PeriodUtils.formatDuration(hoursWorked1));
        }

        TextView breaksLabel = (TextView) findViewById(R.id.breaks_label);
        TextView breaks = (TextView) findViewById(R.id.breaks);
        breaksLabel.setVisibility(View.GONE);
        breaks.setVisibility(View.GONE);

        if (intent.getLongExtra("breaks", 0) > 0) {
            breaksLabel.setVisibility(View.VISIBLE);
            breaks.setVisibility(View.VISIBLE);

            breaksLabel.setText(getString(R.string.unpaid_breaks));
            breaks.setText(PeriodUtils.formatDuration(intent.getLongExtra("breaks", 0)));
        }

        Locale locale = new LocaleHelper().getLocale();
        // "EEE" gives the abbreviated weekday in the app's locale, which is upper-cased in the
        // title next to the start date.
        SimpleDateFormat weekDayFormatter0 = new SimpleDateFormat("EEE", locale);

        // The title reads shift_of, start date, weekday, start time; the subtitle reads
        // lower-cased to, end date, end time.
        TimesheetUtils.setTitleAndSubtitle(this, getString(R.string.shift_of) + " " + startDate1 + " " + weekDayFormatter0.format(startDate).toUpperCase() + " " + startTime1, getString(R.string.to).toLowerCase() + " " + endDate1 + " " + endTime1);

        TextView overUnderLabel = (TextView) findViewById(R.id.over_under_label);
        TextView overUnder = (TextView) findViewById(R.id.over_under);
        overUnderLabel.setVisibility(View.GONE);
        overUnder.setVisibility(View.GONE);

        long over_under_time = intent.getLongExtra("overUnderTime", 0);
        if (over_under_time != 0) {
            overUnderLabel.setVisibility(View.VISIBLE);
            overUnder.setVisibility(View.VISIBLE);

            // Only positive values get an explicit "+"; negative values go to formatDuration
            // unchanged.
            if (over_under_time > 0) {
                overUnder.setText("+" + PeriodUtils.formatDuration(over_under_time));
            } else {
                overUnder.setText(PeriodUtils.formatDuration(over_under_time));
            }
        }

        TextView commentEditText = (TextView) findViewById(R.id.comment);
        String comment = intent.getStringExtra("comment");
        // The comment extra must be present, since a null string would fail on trim.
        if (comment.trim().isEmpty()) {
            commentEditText.setVisibility(View.GONE);
        } else {
            commentEditText.setText(comment);
            commentEditText.setVisibility(View.VISIBLE);
        }

        TextView regularHours = (TextView) findViewById(R.id.regular_hours);
        long time = intent.getLongExtra("regularHours", 0);
        String hours = PeriodUtils.formatDuration(time);
        // The rate strings are built here but shown only in the wide-layout branch below.
        String rate = (new Money(intent.getLongExtra("hourlyRate", 0))).format();
        TextView regularPay = (TextView) findViewById(R.id.regular_pay);
        regularPay.setText((new Money(intent.getLongExtra("regularPay", 0))).format());

        TextView regularCaption = (TextView) findViewById(R.id.regular);

        TextView otHours = (TextView) findViewById(R.id.ot_hours);
        time = intent.getLongExtra("otHours", 0);
        String overtimeHours = PeriodUtils.formatDuration(time);
        String overtRate = (new Money(intent.getLongExtra("otRate", 0))).format();
        TextView otPay = (TextView) findViewById(R.id.ot_pay);
        otPay.setText((new Money(intent.getLongExtra("otPay", 0))).format());

        TextView otCaption = (TextView) findViewById(R.id.ot);
        // The multiplier is appended with Float.toString, so 1.5 shows as "(1.5)" and a missing
        // extra as "(0.0)".
        otCaption.setText(getString(R.string.overtime_pay_short) + " (" + Float.toString(intent.getFloatExtra("otMultiplier", 0)) + ")");

        TextView otHours2 = (TextView) findViewById(R.id.ot_hours2);
        time = intent.getLongExtra("otHours2", 0);
        String overtimeHours2 = PeriodUtils.formatDuration(time);
        String overtRate2 = (new Money(intent.getLongExtra("otRate2", 0))).format();
        TextView otPay2 = (TextView) findViewById(R.id.ot_pay2);
        otPay2.setText((new Money(intent.getLongExtra("otPay2", 0))).format());

        TextView otCaption2 = (TextView) findViewById(R.id.ot2);
        otCaption2.setText(getString(R.string.overtime_pay_short) + " (" + Float.toString(intent.getFloatExtra("otMultiplier2", 0)) + ")");

        // Each tier's caption, hours and pay views are shown together only when that tier's hours
        // are above 0.
        if (intent.getLongExtra("regularHours", 0) > 0) {

            regularPay.setVisibility(View.VISIBLE);
            regularHours.setVisibility(View.VISIBLE);
            regularCaption.setVisibility(View.VISIBLE);
        } else {
            regularPay.setVisibility(View.GONE);
            regularHours.setVisibility(View.GONE);
            regularCaption.setVisibility(View.GONE);
        }

        if (intent.getLongExtra("otHours", 0) > 0) {

            ((TextView) findViewById(R.id.ot)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.ot_pay)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.ot_hours)).setVisibility(View.VISIBLE);

        } else {
            ((TextView) findViewById(R.id.ot)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.ot_pay)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.ot_hours)).setVisibility(View.GONE);
        }

        if (intent.getLongExtra("otHours2", 0) > 0) {

            ((TextView) findViewById(R.id.ot2)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.ot_pay2)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.ot_hours2)).setVisibility(View.VISIBLE);

        } else {
            ((TextView) findViewById(R.id.ot2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.ot_pay2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.ot_hours2)).setVisibility(View.GONE);
        }

        TextView totalHours = (TextView) findViewById(R.id.total_hours);
        // The hours of all three tiers are added before formatting, e.g. 480, 60 and 0 give 540.
        long total_time = intent.getLongExtra("regularHours", 0) + intent.getLongExtra("otHours", 0) + intent.getLongExtra("otHours2", 0);
        String total_hours = PeriodUtils.formatDuration(total_time);

        // The same wide-layout test is repeated for the extra pay rows below, so both parts switch
        // together.
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) || (getResources().getBoolean(R.bool.large_layout))) {
            regularHours.setText(hours + " \u2022 " + rate);
            otHours.setText(overtimeHours + " \u2022 " + overtRate);
            otHours2.setText(overtimeHours2 + " \u2022 " + overtRate2);
            totalHours.setText(total_hours);
        } else {
            regularHours.setText(hours);
            otHours.setText(overtimeHours);
            otHours2.setText(overtimeHours2);
            totalHours.setText(total_hours);
        }

        // Total hours are hidden when all tiers add up to 0 or less.
        if (total_time > 0) {
            totalHours.setVisibility(View.VISIBLE);
        } else {
            totalHours.setVisibility(View.GONE);
        }

        // The shift id comes from the "id" extra; together with the employer id it selects the
        // extra pay records.
        Bundle args = new Bundle();
        args.putLong("shiftId", intent.getLongExtra("id", 0));
        args.putLong("employerId", intent.getLongExtra("employerId", 0));

        EpdTable epdTable = new EpdTable();
        List<ShiftEpd> epdItems = epdTable.getRecords(args);


        TableLayout tl = (TableLayout) findViewById(R.id.tl);

        long additions = 0;
        long deductions = 0;

        int padding = TimesheetUtils.dpToPx(8);

        // With a null list the whole block is skipped, so additions and deductions stay 0 in the
        // total.
        if (epdItems != null) {

            // The additions header has three cells: label, an empty middle cell and the sum. It is
            // added before any item row so it sits on top.
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));


            TextView firstColumn = new TextView(this);
            String text = getString(R.string.extra_pays);

            firstColumn.setText(text);
            firstColumn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            ((TableRow.LayoutParams) firstColumn.getLayoutParams()).setMargins(0, TimesheetUtils.dpToPx(16), 0, padding);
            firstColumn.setTextColor(TimesheetUtils.getPrimaryTextColor(this));
            firstColumn.setTypeface(null, Typeface.BOLD);
            firstColumn.setTextSize(12);

            row.addView(firstColumn);

            TextView secondColumn = new TextView(this);
            secondColumn.setText("");
            row.addView(secondColumn);

            // firstColumn's params are reset to a top margin only, and that same params object is
            // then shared by totalSum.
            TextView totalSum = new TextView(this);
            ((TableRow.LayoutParams) firstColumn.getLayoutParams()).setMargins(0, TimesheetUtils.dpToPx(16), 0, 0);
            totalSum.setLayoutParams(firstColumn.getLayoutParams());
            totalSum.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            totalSum.setGravity(Gravity.END);
            row.addView(totalSum);

            tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            // Any item whose kind is not MODE_FIXED counts as a deduction. The deductions
            // header is added once, just before the first such item, and rows follow in list
            // order.
            int calcMethod = ExtraPay.MODE_FIXED;

            // header row and sum of the deductions; only added to the table when a deduction is found
            TextView total = new TextView(this);
            // Created ahead of time but added to the table only inside the loop, when the first
            // deduction is met.
            TableRow subHeader = new TableRow(this);
            boolean lineShown = false;

            for (ShiftEpd epdItem : epdItems) {
                ExtraPay ep = epdItem.getExtraPay();

                // Items without an ExtraPay get no row and add nothing to either sum.
                if (ep != null) {

                    if (ep.getKind() != calcMethod) {
                        if (!lineShown) {
                            lineShown = true;
                            subHeader.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                            TextView firstSubColumn = new TextView(this);
                            text = getString(R.string.deductions);
                            firstSubColumn.setText(text);
                            firstSubColumn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                            ((TableRow.LayoutParams) firstSubColumn.getLayoutParams()).setMargins(0, TimesheetUtils.dpToPx(8), 0, padding);
                            firstSubColumn.setTextColor(TimesheetUtils.getPrimaryTextColor(this));
                            firstSubColumn.setTypeface(null, Typeface.BOLD);
                            firstSubColumn.setTextSize(12);

                            subHeader.addView(firstSubColumn);

                            TextView secondSubColumn = new TextView(this);
                            secondSubColumn.setText("");
                            subHeader.addView(secondSubColumn);

                            ((TableRow.LayoutParams) firstSubColumn.getLayoutParams()).setMargins(0, TimesheetUtils.dpToPx(8), 0, 0);
                            // The label's params, reset to a top margin only, are shared with the
                            // sum cell, as in the additions header.
                            total.setLayoutParams(firstSubColumn.getLayoutParams());
                            total.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                            total.setGravity(Gravity.END);
                            subHeader.addView(total);

                            tl.addView(subHeader, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    TableRow subRow = new TableRow(this);
                    subRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    TextView valueColumn = new TextView(this);
                    String addText = "";
                    // The item comment is appended in parentheses only when it has non-blank text;
                    // it must not be null.
                    if (!epdItem.getComment().trim().isEmpty()) {
                        addText = " (" + epdItem.getComment().trim() + ")";
                    }
                    text = ep.getName() + addText;
                    valueColumn.setText(text);
                    valueColumn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    ((TableRow.LayoutParams) valueColumn.getLayoutParams()).setMargins(0, padding, 0, 0);
                    valueColumn.setTextColor(TimesheetUtils.getPrimaryTextColor(this));
                    valueColumn.setTextSize(12);

                    subRow.addView(valueColumn);

                    TextView key2Column = new TextView(this);
                    // The calc method picks the middle column. STATE_OPEN shows nothing,
                    // STATE_REJECTED shows the rate with "%", and STATE_APPROVED shows the quantity
                    // plus the extra pay's unit. Any other method shows the hours as a duration.
                    if (ep.getCalcMethod() == ExtraPay.STATE_OPEN) {
                        text = ("");
                        key2Column.setText(text);
                    } else if (ep.getCalcMethod() == ExtraPay.STATE_REJECTED) {
                        text = Float.toString(ep.getValueFloat()) + " %";
                        key2Column.setText(text);
                    } else {
                        String str2 = "";

                        if (ep.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                            str2 = " " + ep.getUnitName();
                        }

                        // Wide layouts also append the rate after a bullet, as in the hour rows
                        // above.
                        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) || (getResources().getBoolean(R.bool.large_layout))) {
                            // The item's own rate is shown, not the extra pay's configured value.
                            str2 = str2 + " \u2022 " + epdItem.getRate().format();
                        }
                        if (ep.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                            // The quantity goes through Float.toString, so a quantity of 2 with
                            // unit name u shows as "2.0 u".
                            key2Column.setText(Float.toString(epdItem.getQty()) + str2);
                        } else {
                            key2Column.setText(PeriodUtils.formatDuration(epdItem.getHours()) + str2);
                        }
                    }
                    key2Column.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    ((TableRow.LayoutParams) key2Column.getLayoutParams()).setMargins(padding, padding, 0, 0);
                    key2Column.setTextSize(12);
                    subRow.addView(key2Column);

                    TextView totalValue = new TextView(this);
                    // The amount is copied into a new Money only to format it; the raw value is
                    // what the sums below add.
                    long tmpValue = epdItem.getAmount().getValue();
                    text = new Money(tmpValue).format();
                    totalValue.setText(text);
                    totalValue.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    ((TableRow.LayoutParams) totalValue.getLayoutParams()).setMargins(0, padding, 0, 0);
                    totalValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    totalValue.setGravity(Gravity.END);
                    subRow.addView(totalValue);

                    tl.addView(subRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                    // MODE_FIXED items add to the additions sum and every other kind to the
                    // deductions sum, matching how the header was chosen above.
                    if (ep.getKind() == ExtraPay.MODE_FIXED) {
                        additions += epdItem.getAmount().getValue();
                    } else {
                        deductions += epdItem.getAmount().getValue();
                    }
                }

            }

            // A zero sum hides the additions header even if item rows were added, e.g. amounts 300
            // and -300.
            if (additions != 0) {
                totalSum.setText((new Money(additions)).format());

            } else {
                row.setVisibility(View.GONE);
            }

            if (deductions != 0) {
                total.setText((new Money(deductions)).format());

            } else {
                // When no deduction was found the header was never added, and hiding it has no
                // visible effect.
                subHeader.setVisibility(View.GONE);
            }
        }


        TextView total = (TextView) findViewById(R.id.total);
        total.setText(getString(R.string.total).toUpperCase());

        TextView totalPay = (TextView) findViewById(R.id.total_pay);
        long regularPayLong = intent.getLongExtra("regularPay", 0);
        long otPayLong = intent.getLongExtra("otPay", 0);
        long otPayLong2 = intent.getLongExtra("otPay2", 0);
        // The pays are combined in Money units, e.g. 10000 + 1500 + 0 + 500 - 200 gives 11800.
        long totalPayLong = (new Money(regularPayLong)).add(otPayLong).add(otPayLong2).add(additions).subtract(deductions).getValue();

        Money moneyTotal = new Money(totalPayLong);
        totalPay.setText(moneyTotal.format());
    }

    class LoadPhotoTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute is given a String[], which becomes the params array
            // itself.
            String[] args = (String[]) params;
            return loadBitmap(args);
        }

        @Override
        protected void onPostExecute(Object o) {
            Bitmap result = (Bitmap) o;
            showPhoto(result);

        }

        protected Bitmap loadBitmap(String... params) {
            String filePath = params[0];
            Bitmap result = null;
            try {
                // The file is decoded at a sampled size for 50 by 50; any exception leaves null,
                // which shows the placeholder.
                result = TimesheetUtils.decodeSampledBitmap(Uri.parse(filePath), 50, 50);
            } catch (Exception e) {
            }

            return result;
        }

        /**
         * Runs on the UI thread. Without a decoded bitmap, or if setting it throws, the URI is
         * cleared and the default person icon is set.
         */
        protected void showPhoto(Bitmap bitmap) {
            if (photoView == null) {
                return;
            }
            if (bitmap != null) {
                try {
                    photoView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    photoView.setImageURI(null);
                    photoView.setImageResource(R.drawable.ic_person_white_24px);
                }
            } else {
                photoView.setImageURI(null);
                photoView.setImageResource(R.drawable.ic_person_white_24px);
            }
            super.onPostExecute(bitmap);
        }

    }

    private class LoadEmployeeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Matches the empty Void[] passed to execute in onCreate; the values are not used.
            Void[] args = (Void[]) params;

            return loadEmployee(args);
        }

        @Override
        protected void onPostExecute(Object o) {
            Employee result = (Employee) o;
            showEmployee(result);

        }

        protected Employee loadEmployee(Void... params) {
            // Reads the id fields of the activity, which onCreate set before starting this task.
            Employee employee = new EmployeeATable().get(employerId, employeeId);
            return employee;
        }

        protected void showEmployee(Employee employee) {
            // The placeholder is set first, so it stays when there is no employee, no id or no
            // usable photo.
            photoView = (RoundImageView) findViewById(R.id.photo_button);
            photoView.setImageResource(R.drawable.ic_person_white_24px);
            if (employee != null) {
                // The stored photo URI's path is parsed again as a URI below, and its path is what
                // LoadPhotoTask decodes.
                String uriPhotoString = employee.getPerson().getPhotoUri().getPath();

                if (employeeId != 0) {
                    Uri uriPhoto = TimesheetUtils.parseUri(uriPhotoString);
                    if (uriPhoto != null) {
                        String filePath = uriPhoto.getPath();
                        final LoadPhotoTask loadPhotoTask = new LoadPhotoTask();
                        // The photo task starts only after the employee has loaded, so the two
                        // tasks run one after the other.
                        loadPhotoTask.execute(new String[]{filePath});
                    }
                }

            }
            super.onPostExecute(employee);
        }

    }
}
