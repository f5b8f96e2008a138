/*
 * Builds a timesheet for a date period in two forms: an on-screen grid of day cells, and an .xls
 * workbook written with the jxl library. onActivityCreated reads the fragment arguments, writes
 * the workbook header and starts a chain of four AsyncTasks. The tasks load day entries, paid
 * totals, unpaid totals and a summary Bundle into shared fields, and each task starts the next
 * from its onPostExecute. When the summary arrives, the fragment either fills the screen and
 * writes one employee block, or writes one block per listed employee by rerunning the chain for
 * each one. The shared rowIndex carries the next free sheet row across all writers, and
 * writeFooter must run last because it writes and closes the workbook.
 */
package com.nortaria.timesheet.dashboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.time_types.TimeType;
import com.nortaria.timesheet.tr_doc.TimeRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Loaded data lives in fields because the task chain passes results from task to task through
 * them, not through parameters. Every field is written on the main thread, in onActivityCreated or
 * in an onPostExecute. The doInBackground methods only read args and employee.
 */
public class TimesheetFragment extends Fragment {

    /**
     * Fragment arguments. The code reads the keys startDate and endDate (millisecond times),
     * employerId, employeeId, employerName and the updateBottomSheet flag.
     */
    private Bundle args;
    /**
     * Day entries keyed by PeriodUtils.startOfDay of the day's time, so every lookup must
     * normalise its calendar time the same way. Each pass of the task chain replaces the whole
     * map.
     */
    private LongSparseArray<TimesheetRecord> dayEntries;
    /**
     * Per-time-type totals from getShiftTypeSummaries. Both the sheet and the on-screen legend
     * print getTotal as a duration and the getDocDate value as the day count.
     */
    private List<TimeRecord> paidRecords;
    /**
     * Totals from getTrDocSummaries. Unlike paidRecords, getTotal here is printed as a count of
     * days, not as a duration.
     */
    private List<TimeRecord> unpaidRecords;
    /**
     * Totals Bundle read with the keys regularHours, otHours, otHours2, breaks, days and
     * overUnderTime. Bundle.getLong returns 0 for a missing key, so an absent key simply counts as
     * zero.
     */
    private Bundle summary;
    /**
     * Created in createWorkbook and only put on disk and closed in writeFooter. It stays null if
     * creation threw, and writeFooter then skips the write.
     */
    private WritableWorkbook workbook;
    private WritableSheet sheet;
    /**
     * Target file inside the app's files directory, set in createWorkbook and exposed through
     * getOutputFile.
     */
    private File outputFile;
    /**
     * Next free row of the sheet, shared by createWorkbook, writeEmployeeDays and writeFooter.
     * Each writer starts where the previous one stopped, so calling them out of order makes cells
     * overlap.
     */
    private int rowIndex;
    /**
     * Filled only when employeeId is 0. It drives the export-only mode, where each employee gets
     * one pass of the task chain.
     */
    private List<Employee> employees;
    /**
     * Position of employee within employees. Only SummaryTask advances it, just before restarting
     * the chain.
     */
    private int employeeIndex;
    /**
     * The employee the background queries run for. It is assigned only from employees, so in
     * single-employee mode it stays null and the queries receive null.
     */
    private Employee employee;
    /**
     * Distinct time types seen in the paid and unpaid records of all employee blocks, in
     * first-seen order, for the legend row in writeFooter. Duplicates are detected with TimeType's
     * equals. It stays null unless createWorkbook reached its last step, and null turns the legend
     * off.
     */
    private List<TimeType> usedTimeTypes;

    /**
     * Writes one employee block. Each calendar week touched by the period gets a band of three
     * rows (day number, day type, info) across columns 1 to 7, and column 0 is then merged over
     * the whole block with the name and totals. Nothing is written without a sheet or for an id of
     * 0 or less. Any exception silently ends the block and keeps the cells already added.
     */
    private void writeEmployeeDays(long employeeId) {
        if (sheet != null && employeeId > 0) {

            // The employee is reloaded by employer and id so the description shows the stored
            // person's name. A null result skips the block without using any rows.
            Employee employee = new EmployeeATable().get(args.getLong("employerId"), employeeId);
            if (employee != null) {
                WritableFont _cellFormat = new WritableFont(WritableFont.ARIAL, 8);
                new WritableCellFormat(_cellFormat);
                // Keeps the block's first row so column 0 can later be merged from here down to
                // the last band.
                int oldRowIndex = rowIndex;
                try {
                    long startDate = args.getLong("startDate");
                    long endDate = args.getLong("endDate");
                    // The range is widened to whole weeks so every band starts on the header's
                    // first weekday. Padding days outside the period are still drawn, but greyed.
                    long startTime = PeriodUtils.startOfWeek(startDate);
                    long endTime = PeriodUtils.endOfWeek(endDate);
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(startDate);
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(endDate);
                    Calendar today = Calendar.getInstance();
                    // today is the walking cursor. It starts at the first day of the first week
                    // and moves forward one day per pass.
                    today.setTimeInMillis(startTime);
                    final Calendar lastCal = GregorianCalendar.getInstance();
                    lastCal.setTimeInMillis(endTime);
                    // Column 1 holds the first weekday; column 0 is reserved for the merged
                    // description.
                    int colIndex = 1;
                    // The cell formats are rebuilt for every day because their background depends
                    // on whether that day lies inside the period. The do-while writes at least one
                    // day.
                    do {
                        // date number
                        WritableFont _dateNum = new WritableFont(WritableFont.ARIAL, 6);
                        _dateNum.setColour(Colour.GREY_80_PERCENT);
                        WritableCellFormat dateFormat = new WritableCellFormat(_dateNum);
                        dateFormat.setBorder(Border.LEFT, BorderLineStyle.THIN);
                        dateFormat.setBorder(Border.RIGHT, BorderLineStyle.THIN);
                        dateFormat.setBorder(Border.TOP, BorderLineStyle.THIN);
                        dateFormat.setAlignment(Alignment.RIGHT);
                        dateFormat.setVerticalAlignment(VerticalAlignment.TOP);
                        WritableCellFormat dateTypeFormat = new WritableCellFormat(_cellFormat);
                        dateTypeFormat.setBorder(Border.LEFT, BorderLineStyle.THIN);
                        dateTypeFormat.setBorder(Border.RIGHT, BorderLineStyle.THIN);
                        dateTypeFormat.setAlignment(Alignment.LEFT);
                        dateTypeFormat.setVerticalAlignment(VerticalAlignment.TOP);
                        // info
                        WritableCellFormat infoFormat = new WritableCellFormat(_dateNum);
                        infoFormat.setBorder(Border.LEFT, BorderLineStyle.THIN);
                        infoFormat.setBorder(Border.RIGHT, BorderLineStyle.THIN);
                        infoFormat.setBorder(Border.BOTTOM, BorderLineStyle.THIN);
                        infoFormat.setAlignment(Alignment.LEFT);
                        infoFormat.setVerticalAlignment(VerticalAlignment.TOP);
                        infoFormat.setWrap(true);
                        // Padding days before startDate or after endDate get grey in all three
                        // cells; days inside the period get white.
                        if (today.before(startCal) || today.after(endCal)) {
                            dateFormat.setBackground(Colour.GREY_25_PERCENT);
                            dateTypeFormat.setBackground(Colour.GREY_25_PERCENT);
                            infoFormat.setBackground(Colour.GREY_25_PERCENT);
                        }
                        else {
                            dateFormat.setBackground(Colour.WHITE);
                            dateTypeFormat.setBackground(Colour.WHITE);
                            infoFormat.setBackground(Colour.WHITE);
                        }
                        // The day of month with a leading space, for example " 7" for the seventh.
                        String day = " " + Integer.toString(today.get(Calendar.DATE));
                        String dayType = "";
                        String comment = "";
                        String info = "";
                        // Uses the same start-of-day key as the entry map. A day without an entry
                        // keeps an empty type and info cell.
                        TimesheetRecord dayEntry = dayEntries.get(PeriodUtils.startOfDay(today.getTimeInMillis()));
                        if (dayEntry != null) {
                            // Entries without a shift type show only the time type code and the
                            // comment. Shift entries append the formatted hours to the code and
                            // start the info with the project name, or with nothing when there is
                            // no project.
                            if (dayEntry.getShiftType() == null) {
                                dayType = dayEntry.getTimeType().getCode();
                                comment = dayEntry.getComment().trim();
                            }
                            else {
                                dayType = dayEntry.getTimeType().getCode() + " " + PeriodUtils.formatDuration(dayEntry.getHours());
                                info = dayEntry.getProject() != null ? dayEntry.getProject().getName().trim() : "";
                                comment = dayEntry.getComment().trim();
                            }
                        }
                        // The comma goes in only when both parts exist: "Site A" plus "late" gives
                        // "Site A, late", and an empty project gives just "late". Because || binds
                        // tighter than ?:, either side being empty drops the separator.
                        info += (info.isEmpty()) || comment.isEmpty() ? "" : ", ";
                        info += comment;

                        // The two post-increments and the minus 2 below return rowIndex to the
                        // band's first row, so the next day writes beside this one. Example: a
                        // band at row 5 fills rows 5, 6 and 7, and rowIndex goes back to 5.
                        sheet.addCell(new Label(colIndex, rowIndex++, day, dateFormat));
                        sheet.addCell(new Label(colIndex, rowIndex++, dayType, dateTypeFormat));
                        sheet.addCell(new Label(colIndex, rowIndex, info, infoFormat));
                        colIndex++;
                        rowIndex -= 2;
                        // After the seventh weekday the column wraps back to 1.
                        if (colIndex == 8) {
                            colIndex = 1;
                        }
                        // After the day whose weekday matches the last day of the widened range,
                        // rowIndex moves down one band of three rows. For two weeks starting at
                        // row 5, the bands use rows 5 to 7 and 8 to 10, and rowIndex ends at 11.
                        if (today.get(Calendar.DAY_OF_WEEK) == lastCal.get(Calendar.DAY_OF_WEEK)) {
                            rowIndex += 3;
                        }

                        today.add(Calendar.DATE, 1);
                    } while (today.before(lastCal));

                    // description
                    WritableFont _info = new WritableFont(WritableFont.ARIAL, 8);
                    // Borders on every side plus wrapping, so the description text fills the tall
                    // merged cell.
                    WritableCellFormat info = new WritableCellFormat(_info);
                    info.setBorder(Border.ALL, BorderLineStyle.THIN);
                    info.setWrap(true);
                    info.setAlignment(Alignment.LEFT);
                    info.setVerticalAlignment(VerticalAlignment.TOP);

                    // The person's name, then an empty line, then items separated by spaces in the
                    // form code(duration, days).
                    String desc = employee.getPerson().getName() + System.getProperty("line.separator") + System.getProperty("line.separator");
                    if (summary != null) {
                        // The shift total includes breaks, like the shift row on screen. The item
                        // is omitted when the sum is 0.
                        long totalTime = summary.getLong("regularHours") + summary.getLong("otHours") + summary.getLong("otHours2") + summary.getLong("breaks");
                        if (totalTime > 0) {
                            String item = getString(R.string.shifts) + "(";
                            item += PeriodUtils.formatDuration(totalTime) + ", ";
                            item += Long.toString(summary.getLong("days")) + getString(R.string.day) + ") ";
                            desc += item;
                        }
                    }
                    if (paidRecords != null) {
                        for (TimeRecord paidRecord : paidRecords) {
                            if (paidRecord.getTimeType() != null) {
                                String item = paidRecord.getTimeType().getCode() + "(";
                                item += PeriodUtils.formatDuration(paidRecord.getTotal()) + ",";
                                // The paid record's getDocDate value is printed as the number of
                                // days, the same as in the on-screen legend.
                                item += Long.toString(paidRecord.getDocDate()) + getString(R.string.day) + ") ";
                                desc += item;
                                // Each type is recorded for the legend once, by whichever employee
                                // first uses it.
                                if (usedTimeTypes != null && !usedTimeTypes.contains(paidRecord.getTimeType())) {
                                    usedTimeTypes.add(paidRecord.getTimeType());
                                }
                            }
                        }
                    }
                    if (unpaidRecords != null) {
                        for (TimeRecord unpaidRecord : unpaidRecords) {
                            if (unpaidRecord.getTimeType() != null) {
                                String item = unpaidRecord.getTimeType().getCode() + "(";
                                // Unpaid items print getTotal as the day count and carry no
                                // duration.
                                item += Long.toString(unpaidRecord.getTotal()) + getString(R.string.day) + ") ";
                                desc += item;
                                if (usedTimeTypes != null && !usedTimeTypes.contains(unpaidRecord.getTimeType())) {
                                    usedTimeTypes.add(unpaidRecord.getTimeType());
                                }
                            }
                        }
                    }
                    // rowIndex now points one past the last band, so the block ends one row
                    // earlier. In the two-week example the merge covers rows 5 to 10 and the text
                    // goes into row 5.
                    int newRowIndex = rowIndex - 1;
                    sheet.mergeCells(0, oldRowIndex, 0, newRowIndex);
                    sheet.addCell(new Label(0, oldRowIndex, desc, info));

                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Starts the workbook. The file name comes from the timesheet string, the locale from
     * LocaleHelper or else en_US, and then the title, the employer line and the weekday header are
     * written. It leaves rowIndex at the first data row and creates usedTimeTypes. Any exception
     * stops it silently, and the later writers then find no sheet or no legend list.
     */
    private void createWorkbook() {
        String templateId = getString(R.string.timesheet);
        // The file name is the trimmed timesheet string followed by ".xls".
        String outputFileName = templateId.trim() + ".xls";
        outputFile = new File(App.getInstance().getFilesDir(), outputFileName);
        WorkbookSettings ws = new WorkbookSettings();
        // LocaleHelper is asked twice. A null locale falls back to en_US, so the workbook settings
        // always get a locale.
        if (new LocaleHelper().getLocale() != null) {
            ws.setLocale(new LocaleHelper().getLocale());
        }
        else {
            ws.setLocale(new Locale("en", "US"));
        }
        try {
            workbook = Workbook.createWorkbook(outputFile, ws);
            // sheet
            sheet = workbook.createSheet(getString(R.string.app_name), 0);
            // Row layout from here: title in row 0, employer and date in row 2, weekday header in
            // row 4, and the first employee block from row 5. Rows 1 and 3 stay empty.
            rowIndex = 0;
            // Title
            WritableFont _cellFormat = new WritableFont(WritableFont.ARIAL, 12);
            WritableCellFormat cellFormat = new WritableCellFormat(_cellFormat);
            cellFormat.setWrap(false);
            long startDate = args.getLong("startDate");
            long endDate = args.getLong("endDate");
            String weekRange = PeriodUtils.formatDateRange(getActivity(), startDate, endDate);
            Label employerName = new Label(0, rowIndex, getString(R.string.timesheet_of) + " " + weekRange,
                    cellFormat);
            sheet.addCell(employerName);
            // Leaves one empty row under the title.
            rowIndex += 2;
            long todayTime = Calendar.getInstance().getTimeInMillis();
            java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(getActivity());
            String todayStr = dateFormat.format(todayTime);
            // Employer name plus today's date in the device's medium date format, written without
            // a cell format. Afterwards rowIndex is 3.
            sheet.addCell(new Label(0, rowIndex++, args.getString("employerName") + ",  " + todayStr));
            // col width
            sheet.setColumnView(0, 24);
            // Columns 1 to 7 are the day columns, each 9 wide, beside the 24-wide description
            // column 0.
            sheet.setColumnView(1, 9);
            sheet.setColumnView(2, 9);
            sheet.setColumnView(3, 9);
            sheet.setColumnView(4, 9);
            sheet.setColumnView(5, 9);
            sheet.setColumnView(6, 9);
            sheet.setColumnView(7, 9);
            // Column titles
            _cellFormat = new WritableFont(WritableFont.ARIAL, 8, WritableFont.BOLD);
            cellFormat = new WritableCellFormat(_cellFormat);
            cellFormat.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
            cellFormat.setWrap(true);
            cellFormat.setAlignment(Alignment.LEFT);
            cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            // The pre-increment puts the header in row 4 and leaves row 3 empty.
            sheet.addCell(new Label(0, ++rowIndex, getString(R.string.employee), cellFormat));
            long startTime = PeriodUtils.startOfWeek(startDate);
            long endTime = PeriodUtils.endOfWeek(endDate);
            final Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startDate);
            final Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(endDate);
            Calendar today = Calendar.getInstance();
            // Weekday names start from the first day of the week containing startDate, the same
            // day writeEmployeeDays starts from, so the header and the bands line up.
            today.setTimeInMillis(startTime);

            int colIndex = 1;
            int i = 0;
            // Writes exactly seven header cells, in columns 1 to 7.
            do {
                _cellFormat = new WritableFont(WritableFont.ARIAL, 8, WritableFont.BOLD);
                cellFormat = new WritableCellFormat(_cellFormat);
                cellFormat.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
                cellFormat.setWrap(true);
                cellFormat.setAlignment(Alignment.CENTRE);
                cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                sheet.addCell(new Label(colIndex, rowIndex, PeriodUtils.getWeekdayName(today.getTimeInMillis()), cellFormat));
                colIndex++;
                today.add(Calendar.DATE, 1);
                i++;
            } while (i < 7);
            // Steps past the header so the first employee block starts on the next row.
            rowIndex++;

            // Creating the list only here means type collection, and with it the legend, happens
            // only once the header was written.
            usedTimeTypes = new ArrayList<>();

        } catch (Exception exception) {
        }
    }

    /**
     * This must be the last step of an export. It writes the legend row and the footer, then ends
     * with the workbook calls, and no cells are written after it. SummaryTask calls it once: after
     * the single employee, after the last employee of the list, or when there is no employee.
     */
    private void writeFooter() {
        // The legend and footer need the sheet, while write and close need only the workbook. A
        // workbook whose sheet creation failed is therefore still written out.
        try {
            if (sheet != null) {
                if (usedTimeTypes != null) {
                    // Color Description
                    WritableFont colorDescFormatter = new WritableFont(WritableFont.ARIAL, 7);
                    colorDescFormatter.setColour(Colour.GREY_50_PERCENT);
                    WritableCellFormat colorDescFormat = new WritableCellFormat(colorDescFormatter);
                    colorDescFormat.setWrap(true);
                    colorDescFormat.setAlignment(Alignment.LEFT);
                    colorDescFormat.setVerticalAlignment(VerticalAlignment.TOP);
                    // Each used type appears once as "code - name " on a single line. An empty
                    // list leaves the legend row out.
                    String strIt = "";
                    for (TimeType usedTimeType : usedTimeTypes) {
                        strIt += usedTimeType.getCode() + " - " + usedTimeType.getName() + " ";
                    }
                    if (!strIt.trim().isEmpty()) {
                        // The legend sits on the current rowIndex and is merged across the
                        // description column and all seven day columns.
                        sheet.mergeCells(0, rowIndex, 7, rowIndex);
                        sheet.addCell(new Label(0, rowIndex, strIt, colorDescFormat));
                    }
                }
                // footer
                WritableFont _footerFormat = new WritableFont(WritableFont.ARIAL, 7,
                        WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
                WritableCellFormat footerFormat = new WritableCellFormat(_footerFormat);
                // The footer goes three rows below the legend row, leaving two empty rows between
                // them.
                sheet.addCell(new Label(0, rowIndex + 3, getString(R.string.powered_by) + " " + getString(R.string.app_name) + " - " + getString(R.string.app_description), footerFormat));
            }
            if (workbook != null) {
                // Nothing reaches the file until write runs. close must follow it, and the
                // workbook takes no further cells afterwards.
                workbook.write();
                workbook.close();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Only inflates the layout. Loading starts later in onActivityCreated, once the activity's
     * views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timesheet, container, false);
        return view;
    }

    /**
     * Fills the on-screen day grid, the time type legend and the totals from the fields the task
     * chain loaded. It does nothing when getActivity() returns null. SummaryTask calls it only in
     * single-employee mode.
     */
    public void populateViews() {
        // Every view is looked up through the activity rather than this fragment's own view, so
        // the ids must exist in the activity's hierarchy. The tables hidden in onActivityCreated
        // are shown again here, and any missing one is skipped.
        if (getActivity() != null) {

            // show views
            TableLayout tl_timesheet = (TableLayout) getActivity().findViewById(R.id.tl_timesheet);
            if (tl_timesheet != null) {
                tl_timesheet.setVisibility(View.VISIBLE);
            }
            TableLayout tl_time_type_timesheet = (TableLayout) getActivity().findViewById(R.id.tl_time_types_timesheet);
            if (tl_time_type_timesheet != null) {
                tl_time_type_timesheet.setVisibility(View.VISIBLE);
            }
            TableLayout tl_timesheet_breaks = (TableLayout) getActivity().findViewById(R.id.tl_timesheet_breaks);
            if (tl_timesheet_breaks != null) {
                tl_timesheet_breaks.setVisibility(View.VISIBLE);
            }
            TableLayout tl_other = (TableLayout) getActivity().findViewById(R.id.tl_other);
            if (tl_other != null) {
                tl_other.setVisibility(View.VISIBLE);
            }

            // render
            TableLayout dowTitle = (TableLayout) getActivity().findViewById(R.id.dow_title);
            // Everything below, including the legend, the totals and the broadcast, runs only when
            // dow_title exists.
            if (dowTitle != null) {
                if (dayEntries != null) {
                    // Clearing first means a repeated call does not stack a second grid.
                    dowTitle.removeAllViews();

                    TableRow tr = new TableRow(getActivity());
                    tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));

                    long startDate = args.getLong("startDate");
                    long endDate = args.getLong("endDate");
                    // The range is widened to whole weeks as in the sheet, so the grid shows full
                    // weeks with out-of-period days greyed.
                    long startTime = PeriodUtils.startOfWeek(startDate);
                    long endTime = PeriodUtils.endOfWeek(endDate);
                    final Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(startDate);
                    final Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(endDate);
                    Calendar today = Calendar.getInstance();
                    today.setTimeInMillis(startTime);
                    int i = 0;
                    // The title row gets seven weekday names starting at the first day of the
                    // first week. Each cell has width 0 and weight 1 so the seven columns share
                    // the row equally.
                    do {
                        TextView tvDow = new TextView(getActivity());
                        String day = PeriodUtils.getWeekdayName(today.getTimeInMillis());
                        tvDow.setText(day);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, TimesheetUtils.dpToPx(10.0F), 0, TimesheetUtils.dpToPx(6.0F));
                        tvDow.setLayoutParams(layoutParams);
                        tvDow.setTextColor(TimesheetUtils.getPrimaryTextColor(getActivity()));
                        tvDow.setTextSize(12.0f);  // weekday title
                        tvDow.setGravity(Gravity.CENTER);
                        tr.addView(tvDow, new TableRow.LayoutParams(0,
                                TableRow.LayoutParams.WRAP_CONTENT, 1f));
                        today.add(Calendar.DATE, 1);
                        i++;
                    } while (i < 7);
                    dowTitle.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

                    // The cursor is rewound to the first day before the day cells are built.
                    today.setTimeInMillis(startTime);
                    final Calendar lastCal = GregorianCalendar.getInstance();
                    lastCal.setTimeInMillis(endTime);
                    tr = new TableRow(getActivity());
                    do {
                        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.timesheet_cell, null);
                        TextView dayNum = (TextView) view.findViewById(R.id.date);
                        dayNum.setText(Integer.toString(today.get(Calendar.DATE)));
                        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.cell);
                        // Out-of-period days get light grey and the semi text colour. In-period
                        // days get the theme background, and their day number is recoloured only
                        // in night mode.
                        FrameLayout background = (FrameLayout) view.findViewById(R.id.back);
                        // for days outside the period
                        if (today.before(startCal) || today.after(endCal)) {
                            int disabledBackColor = Color.LTGRAY;
                            background.setBackgroundColor(disabledBackColor);
                            int colorSemiText = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorSemiBack, null);
                            dayNum.setTextColor(colorSemiText);
                        }
                        else {
                            background.setBackgroundColor(TimesheetUtils.getBackgroundColor(getActivity()));
                            if (TimesheetUtils.isNightMode(getActivity())) {
                                dayNum.setTextColor(TimesheetUtils.getPrimaryTextColor(getActivity()));
                            }
                        }
                        TextView dayType = (TextView) view.findViewById(R.id.project);
                        dayType.setVisibility(View.GONE);
                        TextView dayInfo = (TextView) view.findViewById(R.id.comment);
                        dayInfo.setVisibility(View.GONE);
                        // Uses the same start-of-day key as the sheet. A day without an entry
                        // shows only its number, with the project and comment views gone.
                        final TimesheetRecord dayEntry = dayEntries.get(PeriodUtils.startOfDay(today.getTimeInMillis()));
                        if (dayEntry != null) {
                            TextView code = (TextView) view.findViewById(R.id.code);
                            // Entries without a shift type show the type code and comment. Shift
                            // entries show decimal hours in the code view plus the project name.
                            // Both paint the cell in the time type colour, which overrides the
                            // period background.
                            if (dayEntry.getShiftType() == null) {
                                code.setText(dayEntry.getTimeType().getCode());
                                background.setBackgroundColor(dayEntry.getTimeType().getColor());
                                dayInfo.setText(dayEntry.getComment());
                                dayInfo.setVisibility(View.VISIBLE);
                            }
                            else {
                                code.setText(PeriodUtils.formatDecimalHours(dayEntry.getHours()));
                                background.setBackgroundColor(dayEntry.getTimeType().getColor());
                                dayType.setText(dayEntry.getProject() != null ? dayEntry.getProject().getName() : "");
                                dayType.setVisibility(View.VISIBLE);
                                dayInfo.setText(dayEntry.getComment());
                                dayInfo.setVisibility(View.VISIBLE);
                            }
                        }

                        tr.addView(view, new TableRow.LayoutParams(0,
                                TableRow.LayoutParams.WRAP_CONTENT, 1f));
                        // right border
                        View visibleBorder = container.findViewById(R.id.delimiterRight);
                        // The day matching the last weekday of the range closes the row. It shows
                        // its right border, the row is added to the table, and a fresh row starts.
                        if (today.get(Calendar.DAY_OF_WEEK) == lastCal.get(Calendar.DAY_OF_WEEK)) {
                            visibleBorder.setVisibility(View.VISIBLE);
                            dowTitle.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT));
                            tr = new TableRow(getActivity());
                        } else {
                            visibleBorder.setVisibility(View.GONE);
                        }
                        // bottom border
                        View bottomBorder = container.findViewById(R.id.delimiterBottom);
                        // Only cells in the final week, whose end of week equals the range end,
                        // show the bottom border.
                        long enDate = PeriodUtils.endOfWeek(today.getTimeInMillis());
                        if (enDate == endTime) {
                            bottomBorder.setVisibility(View.VISIBLE);
                        }
                        else {
                            bottomBorder.setVisibility(View.GONE);
                        }

                        today.add(Calendar.DATE, 1);
                    } while (today.before(lastCal));

                }
                // Legend table: one row for each paid record and then each unpaid record that has
                // a time type. A row holds an 8 dp colour swatch, the type name and the totals.
                // Clearing first avoids duplicate rows on a repeated call.
                TableLayout timeTypes = (TableLayout) getActivity().findViewById(R.id.tl_time_types_timesheet);
                timeTypes.removeAllViews();
                if (paidRecords != null) {
                    TextView tvColor = new TextView(getActivity());
                    TextView tvTimeType = new TextView(getActivity());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    for (TimeRecord paidRecord : paidRecords) {
                        if (paidRecord.getTimeType() != null) {
                            TableRow tr = new TableRow(getActivity());
                            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
                            tvColor = new TextView(getActivity());
                            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TimesheetUtils.dpToPx(8.0F),
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, TimesheetUtils.dpToPx(6.0F), 0, 0);
                            tvColor.setLayoutParams(layoutParams);
                            tvColor.setBackgroundColor(paidRecord.getTimeType().getColor());
                            tr.addView(tvColor);
                            tvTimeType = new TextView(getActivity());
                            tvTimeType.setText(paidRecord.getTimeType().getName());
                            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(TimesheetUtils.dpToPx(8.0F), TimesheetUtils.dpToPx(6.0F),
                                    TimesheetUtils.dpToPx(8.0F), 0);
                            tvTimeType.setLayoutParams(layoutParams);
                            tvTimeType.setTextColor(TimesheetUtils.getPrimaryTextColor(getActivity()));
                            tr.addView(tvTimeType);
                            tvTimeType = new TextView(getActivity());
                            // Paid rows show the duration and the getDocDate value as days,
                            // matching the sheet description.
                            tvTimeType.setText(PeriodUtils.formatDuration(paidRecord.getTotal()) +
                                    "   " + Long.toString(paidRecord.getDocDate()) + " " + getString(R.string.day));
                            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            tvTimeType.setTextColor(TimesheetUtils.getPrimaryTextColor(getActivity()));
                            layoutParams.setMargins(0, TimesheetUtils.dpToPx(6.0F), 0, 0);
                            tvTimeType.setLayoutParams(layoutParams);
                            tvTimeType.setGravity(Gravity.END);
                            tr.addView(tvTimeType);

                            timeTypes.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }
                }
                if (unpaidRecords != null) {
                    TextView tvColor = new TextView(getActivity());
                    TextView tvTimeType = new TextView(getActivity());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    for (TimeRecord unpaidRecord : unpaidRecords) {
                        if (unpaidRecord.getTimeType() != null) {
                            TableRow tr = new TableRow(getActivity());
                            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
                            tvColor = new TextView(getActivity());
                            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TimesheetUtils.dpToPx(8.0F),
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, TimesheetUtils.dpToPx(6.0F), 0, 0);
                            tvColor.setLayoutParams(layoutParams);
                            tvColor.setBackgroundColor(unpaidRecord.getTimeType().getColor());
                            tr.addView(tvColor);
                            tvTimeType = new TextView(getActivity());
                            tvTimeType.setText(unpaidRecord.getTimeType().getName());
                            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(TimesheetUtils.dpToPx(8.0F), TimesheetUtils.dpToPx(6.0F),
                                    TimesheetUtils.dpToPx(8.0F), 0);
                            tvTimeType.setLayoutParams(layoutParams);
                            tvTimeType.setTextColor(TimesheetUtils.getPrimaryTextColor(getActivity()));
                            tr.addView(tvTimeType);
                            tvTimeType = new TextView(getActivity());
                            // Unpaid rows show getTotal as a day count only.
                            tvTimeType.setText(Long.toString(unpaidRecord.getTotal()) + " " + getString(R.string.day));
                            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, TimesheetUtils.dpToPx(6.0F), 0, 0);
                            tvTimeType.setLayoutParams(layoutParams);
                            tvTimeType.setTextColor(TimesheetUtils.getPrimaryTextColor(getActivity()));
                            tvTimeType.setGravity(Gravity.END);
                            tr.addView(tvTimeType);

                            timeTypes.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }
                }
                // The totals are updated only when the summary task returned a Bundle; otherwise
                // these views keep their previous content.
                if (summary != null) {
                    // Shifts
                    long totalHours = summary.getLong("regularHours") + summary.getLong("otHours") +
                            summary.getLong("otHours2");
                    // Shift time includes breaks, and the shift row hides when the sum is 0.
                    long shiftTime = totalHours + summary.getLong("breaks");
                    TextView shiftDuration = (TextView) getActivity().findViewById(R.id.shift_duration);
                    shiftDuration.setText(PeriodUtils.formatDuration(shiftTime) + "   " + Long.toString(summary.getLong("days")) + " " + getString(R.string.day));
                    TableRow row_shifts = (TableRow) getActivity().findViewById(R.id.row_shifts);
                    if (shiftTime == 0) {
                        row_shifts.setVisibility(View.GONE);
                    } else {
                        row_shifts.setVisibility(View.VISIBLE);
                    }
                    // Unpaid breaks
                    TextView unpaidBreakDuration = (TextView) getActivity().findViewById(R.id.unpaid_breaks);
                    unpaidBreakDuration.setText(PeriodUtils.formatDuration(summary.getLong("breaks")));
                    TableRow row_breaks = (TableRow) getActivity().findViewById(R.id.row_breaks);
                    // The breaks row hides when breaks is 0.
                    if (summary.getLong("breaks") == 0) {
                        row_breaks.setVisibility(View.GONE);
                    }
                    else {
                        row_breaks.setVisibility(View.VISIBLE);
                    }
                    // Work time balance
                    TextView worktimeBalance = (TextView) getActivity().findViewById(R.id.worktime_balance);
                    // Only positive balances get a "+" prefix added here. Negative balances are
                    // coloured red; zero and positive ones take the accent colour.
                    worktimeBalance.setText((summary.getLong("overUnderTime") > 0 ? "+" : "") + PeriodUtils.formatDuration(summary.getLong("overUnderTime")));
                    if (summary.getLong("overUnderTime") < 0) {
                        worktimeBalance.setTextColor(Color.RED);
                    }
                    else {
                        worktimeBalance.setTextColor(TimesheetUtils.getAccentColor(getActivity()));
                    }
                    TableRow row_balance = (TableRow) getActivity().findViewById(R.id.row_balance);
                    View delimiter3 = getActivity().findViewById(R.id.delimiter3);
                    // A zero balance hides the balance row and its delimiter together.
                    if (summary.getLong("overUnderTime") == 0) {
                        row_balance.setVisibility(View.GONE);
                        delimiter3.setVisibility(View.GONE);
                    }
                    else {
                        row_balance.setVisibility(View.VISIBLE);
                        delimiter3.setVisibility(View.VISIBLE);
                    }
                }
                // update progress bar on bottom sheet
                if ((args != null) && (args.getBoolean("updateBottomSheet", false))) {
                    // Notifies the bottom sheet's progress bar with a broadcast whose action is
                    // "updateProgressBar", but only when the caller set updateBottomSheet.
                    Intent intent = new Intent("updateProgressBar");
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * First link of the load chain. Each pass runs DayEntriesTask, PaidTimeTask, UnpaidTimeTask
     * and SummaryTask in that order, each started from the previous task's onPostExecute. The four
     * fields therefore fill one after another, and only SummaryTask acts on all of them.
     */
    class DayEntriesTask extends AsyncTask<Void, Void, LongSparseArray<TimesheetRecord>> {

        protected LongSparseArray<TimesheetRecord> loadDayEntries(Void... params) {
            // Runs on the background thread and reads args and employee, both set before execute
            // is called.
            return new TimesheetQueries().getRecords(args, employee);
        }

        protected void onDayEntriesLoaded(LongSparseArray<TimesheetRecord> result) {
            super.onPostExecute(result);
            // Stored on the main thread before the next task starts, so the later tasks and
            // writers see this pass's entries.
            dayEntries = result;
            new PaidTimeTask().execute();
        }

        @Override
        protected LongSparseArray<TimesheetRecord> doInBackground(Void... params) {
            return loadDayEntries(params);
        }

        @Override
        protected void onPostExecute(LongSparseArray<TimesheetRecord> result) {
            onDayEntriesLoaded(result);
        }
    }

    class PaidTimeTask extends AsyncTask<Void, Void, List<TimeRecord>> {

        protected List<TimeRecord> loadPaidRecords(Void... params) {
            // The result becomes paidRecords once the task finishes.
            return new TimesheetQueries().getShiftTypeSummaries(args, employee);
        }

        protected void onPaidRecordsLoaded(List<TimeRecord> result) {
            super.onPostExecute(result);
            // Stored before the unpaid task starts, for the same ordering reason as in
            // DayEntriesTask.
            paidRecords = result;
            new UnpaidTimeTask().execute();
        }

        @Override
        protected List<TimeRecord> doInBackground(Void... params) {
            return loadPaidRecords(params);
        }

        @Override
        protected void onPostExecute(List<TimeRecord> result) {
            onPaidRecordsLoaded(result);
        }

    }

    class UnpaidTimeTask extends AsyncTask<Void, Void, List<TimeRecord>> {

        protected List<TimeRecord> loadUnpaidRecords(Void... params) {
            // The result becomes unpaidRecords once the task finishes.
            return new TimesheetQueries().getTrDocSummaries(args, employee);
        }

        protected void onUnpaidRecordsLoaded(List<TimeRecord> result) {
            super.onPostExecute(result);
            // The last data field is set before SummaryTask runs, so onSummaryLoaded sees a
            // complete set for this pass.
            unpaidRecords = result;
            new SummaryTask().execute();
        }

        @Override
        protected List<TimeRecord> doInBackground(Void... params) {
            return loadUnpaidRecords(params);
        }

        @Override
        protected void onPostExecute(List<TimeRecord> result) {
            onUnpaidRecordsLoaded(result);
        }
    }

    /**
     * Last link of the chain. It loads the totals and then decides from args and the employee list
     * what to show and what to write.
     */
    class SummaryTask extends AsyncTask<Void, Void, Bundle> {

        protected Bundle loadSummary(Void... params) {
            return new TimesheetQueries().getTotals(args, employee);
        }

        /**
         * Three modes follow. employeeId > 0 means one employee, shown on screen and exported.
         * employeeId 0 with a loaded list means export only, one employee per pass of the chain.
         * Anything else (a negative employeeId, or an empty or null list) only finishes the
         * workbook with writeFooter and sends the progress broadcast.
         */
        protected void onSummaryLoaded(Bundle result) {
            super.onPostExecute(result);
            summary = result;
            // A positive employeeId selects the single-employee mode regardless of the employee
            // list.
            if ((args != null) && (args.getLong("employeeId") > 0)) {
                // Screen errors are caught on their own, so the export still runs after a failed
                // populateViews.
                try {
                    populateViews();
                } catch (Exception exception) {
                }
                try {
                    writeEmployeeDays(args.getLong("employeeId"));
                    // In single-employee mode the one block is followed directly by the footer,
                    // which closes the workbook. The broadcast comes from populateViews instead.
                    writeFooter();
                } catch (Exception exception) {
                }
            } else if ((employees != null) && (employee != null)) {
                try {
                    writeEmployeeDays(employee.getId());
                    // On the last list entry, the footer closes the workbook, then the hint is
                    // shown and the broadcast sent. This is the only place the hint becomes
                    // visible.
                    if (employees.size() == employeeIndex + 1) {
                        writeFooter();
                        ((TextView)getActivity().findViewById(R.id.hint)).setVisibility(View.VISIBLE);
                        // update progress bar on bottom sheet
                        if ((args != null) && (args.getBoolean("updateBottomSheet", false))) {
                            Intent intent = new Intent("updateProgressBar");
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    else {
                        // continue with the next employee
                        employee = employees.get(++employeeIndex);
                        // Otherwise the next employee is taken and the whole chain reruns. That
                        // pass overwrites every data field, and rowIndex already points under the
                        // block just written. Example: three employees produce three blocks and a
                        // single writeFooter call, after index 2.
                        new DayEntriesTask().execute();
                    }
                } catch (Exception exception) {
                }
            } else {
                try {
                    // With no employee to show or export, the workbook gets only its header, an
                    // optional legend and the footer.
                    writeFooter();
                    // update progress bar on bottom sheet
                    if ((args != null) && (args.getBoolean("updateBottomSheet", false))) {
                        Intent intent = new Intent("updateProgressBar");
                        getActivity().sendBroadcast(intent);
                    }
                } catch (Exception exception) {
                }
            }
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return loadSummary(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            onSummaryLoaded(result);
        }
    }

    /**
     * Returns the file set by createWorkbook. It is null before onActivityCreated, and the file on
     * disk is complete only after writeFooter has closed the workbook.
     */
    public java.io.File getOutputFile() {
        return outputFile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retrieve arguments from Bundle
        args = getArguments();
        // loader
        employeeIndex = 0;
        // An employeeId of 0 switches to list mode. An empty or null list leaves employee null,
        // which sends SummaryTask down its footer-only branch. Any other id leaves employees null.
        if (args.getLong("employeeId") == 0) {
            employees = new EmployeeATable().getAll(args);
            if ((employees != null) && (employees.size() > 0)) {
                employee = employees.get(0);
            }
        }
        // The task's onPostExecute is posted to the main thread, which this method is still
        // running on. createWorkbook below therefore always finishes before any task result writes
        // to the sheet.
        new DayEntriesTask().execute();
        CoordinatorLayout coordinator1 = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator1);
        if (coordinator1 != null) {
            coordinator1.setBackgroundColor(TimesheetUtils.getBackgroundColor(getActivity()));
        }
        // excel
        createWorkbook();
        // hide views
        TableLayout tl_timesheet = (TableLayout) getActivity().findViewById(R.id.tl_timesheet);
        // The result views stay hidden until populateViews shows them, so in list mode they never
        // appear.
        if (tl_timesheet != null) {
            tl_timesheet.setVisibility(View.GONE);
        }
        TableLayout tl_time_type_timesheet = (TableLayout) getActivity().findViewById(R.id.tl_time_types_timesheet);
        if (tl_time_type_timesheet != null) {
            tl_time_type_timesheet.setVisibility(View.GONE);
        }
        View delimiter3 = getActivity().findViewById(R.id.delimiter3);
        if (delimiter3 != null) {
            delimiter3.setVisibility(View.GONE);
        }
        TableLayout tl_timesheet_breaks = (TableLayout) getActivity().findViewById(R.id.tl_timesheet_breaks);
        if (tl_timesheet_breaks != null) {
            tl_timesheet_breaks.setVisibility(View.GONE);
        }
        TableLayout tl_other = (TableLayout) getActivity().findViewById(R.id.tl_other);
        if (tl_other != null) {
            tl_other.setVisibility(View.GONE);
        }
        TextView hint = (TextView) getActivity().findViewById(R.id.hint);
        // The hint stays hidden until the last employee of the list has been exported.
        if (hint != null) {
            hint.setVisibility(View.GONE);
        }

    }
}
