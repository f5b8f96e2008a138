/*
 * Stores and computes the per-shift extra pay lines kept in the shift_epd table. Reads join
 * shift_epd with extra_pays, so rows come back ordered by the extra pay's kind, kind period,
 * calculation method and name. computeAmounts turns an ExtraPay plus shift data in a Bundle into
 * hours, rate and amount, and updateForShift runs every stored line of a shift back through it and
 * writes the results. Inserts, updates and deletes run as Task objects passed, with a Loader to
 * notify, to the inherited execute method. Most writes send an "updateTotals" broadcast so
 * listeners can refresh.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The inner Task classes below run through the execute method inherited from AsyncRunner, and each
 * reaches the database through App.openDatabase().
 */
public class EpdTable extends AsyncRunner<ShiftEpd> {
    /**
     * Builds a full ShiftEpd from the current cursor row and attaches its ExtraPay, looked up by
     * employer and extra pay id through a new ExtraPayTable, so each row costs one further lookup.
     * The cursor must already sit on a row that carries every column read here.
     */
    private ShiftEpd fromCursor(Cursor c, long employerId) {
        long id = CursorUtils.getLongColumn(c, "_id");
        long shiftId = CursorUtils.getLongColumn(c, "shift_id");
        long extraPayId = CursorUtils.getLongColumn(c, "extra_pay_id");
        long hours = CursorUtils.getLongColumn(c, "hours");
        float qty = CursorUtils.getFloatColumn(c, "qty");
        Money rate = new Money(CursorUtils.getLongColumn(c, "rate"));
        Money amount = new Money(CursorUtils.getLongColumn(c, "amount"));
        String comment = CursorUtils.getStringColumn(c, "comment");
        ShiftEpd item = new ShiftEpd(shiftId, extraPayId, hours, qty, rate, amount, comment, id);
        ExtraPayTable t = new ExtraPayTable();
        ExtraPay extraPay = t.getByEmployerAndId(employerId, extraPayId);
        item.setExtraPay(extraPay);
        return item;
    }

    /**
     * Loads a reduced view of a shift's lines for the percentage calculation in computeAmounts.
     * Each ShiftEpd carries only its ids and stored amount, with hours and qty at 0, a null rate
     * and an empty comment. Returns null when the shift has no rows and when the query fails, so
     * callers must null-check.
     */
    private List<ShiftEpd> queryForShift(long shiftId) {
        List<ShiftEpd> result = null;
        try {
            String sql = "select " +
                    "epd._id as _id, " +
                    "epd.shift_id as shift_id, " +
                    "epd.extra_pay_id as extra_pay_id,  " +
                    "epd.amount as amount, " +
                    "extra_pays.kind as extra_pay_kind, " +
                    "extra_pays.calc_method as extra_pay_calc_method " +
                    " from shift_epd as epd  " +
                    "left join extra_pays on epd.extra_pay_id = extra_pays._id  " +
                    "where epd.shift_id = ?  " +
                    "order by extra_pays.kind ASC, extra_pays.kind_period ASC, extra_pays.calc_method ASC, extra_pays.name ASC ";
            Cursor c = App.openDatabase().rawQuery(sql, new String[] { Long.toString(shiftId) });
            try {
            if (c != null) {
                if (c.moveToFirst()) {
                    result = new ArrayList<ShiftEpd>();
                    do {
                        long id = CursorUtils.getLongColumn(c, "_id");
                        long extraPayId = CursorUtils.getLongColumn(c, "extra_pay_id");
                        int extraPayKind = CursorUtils.getIntColumn(c, "extra_pay_kind");
                        int extraPayCalcMethod = CursorUtils.getIntColumn(c, "extra_pay_calc_method");
                        long employerId = CursorUtils.getLongColumn(c, "employer_id");
                        Money amount = new Money(CursorUtils.getLongColumn(c, "amount"));
                        ShiftEpd element = new ShiftEpd(shiftId, extraPayId, 0, 0, null, amount, "", id);
                        // The placeholder ExtraPay carries only the kind and calculation method
                        // read from the joined extra_pays row, and those two are all the summing
                        // loop in computeAmounts reads from it.
                        ExtraPay extraPay = new ExtraPay(0, "", extraPayKind, 0, extraPayCalcMethod, 0, 0, false, 0, 0, false, false, false, false, false, false, false, false, false, false, 0, 0, false, 0);
                        element.setExtraPay(extraPay);
                        result.add(element);
                    } while(c.moveToNext());
                }
            }
            } finally {
            if (c != null) {
                c.close();
            }
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdTable.getRecords", e);
        }
        return result;
    }

    /**
     * Writes a new line from the item and returns the new row id, or 0 if the insert throws. Rate
     * and amount are put only when non-null, so a null Money leaves those columns out of the
     * insert.
     */
    public long insert(ShiftEpd item) {
        ContentValues values = new ContentValues();
        values.put("shift_id", item.getShiftId());
        values.put("extra_pay_id", item.getExtraPayId());
        values.put("hours", item.getHours());
        values.put("qty", item.getQty());
        if (item.getRate() != null) {
            values.put("rate", item.getRate().getValue());
        }
        if (item.getAmount() != null) {
            values.put("amount", item.getAmount().getValue());
        }
        values.put("comment", item.getComment());
        long rowId = 0;
        try {
            rowId = App.openDatabase().insert("shift_epd", null, values);
            // The broadcast fires only after the insert returns without throwing, so listeners
            // recompute totals with the new row in place.
            App.getInstance().sendBroadcast(new Intent("updateTotals"));
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdTable.add", e);
        }
        return rowId;
    }

    /**
     * Returns null for every id.
     */
    public String getLabel(long id) {
        return null;
    }

    /**
     * Loads every line of the shift named by "shiftId" in arguments, with each ExtraPay resolved
     * for "employerId". A null Bundle, an empty result and a query failure all give null, and a
     * missing key reads as 0 through Bundle.getLong.
     */
    public List<ShiftEpd> getRecords(Bundle arguments) {
        List<ShiftEpd> result = null;
        if (arguments != null) {
            long shiftId = arguments.getLong("shiftId");
            long employerId = arguments.getLong("employerId");
            try {
                String sql = "select " +
                        "epd._id as _id, " +
                        "epd.shift_id as shift_id, " +
                        "epd.extra_pay_id as extra_pay_id,  " +
                        "epd.hours as hours," +
                        "epd.qty as qty, " +
                        "epd.rate as rate, " +
                        "epd.amount as amount, " +
                        "epd.comment as comment, " +
                        "extra_pays.name as extraPayName " +
                        " from shift_epd as epd  " +
                        "left join extra_pays on epd.extra_pay_id = extra_pays._id  " +
                        "where epd.shift_id = ?  " +
                        "order by extra_pays.kind ASC, extra_pays.kind_period ASC, extra_pays.calc_method ASC, extra_pays.name ASC ";
                Cursor c = App.openDatabase().rawQuery(sql, new String[] { Long.toString(shiftId) });
                if (c != null) {
                    if (c.moveToFirst()) {
                        result = new ArrayList<>();
                        do {
                            result.add(fromCursor(c, employerId));
                        } while(c.moveToNext());
                    }
                }
                if (c!=null) {
                    c.close();
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EpdTable.getAllRecords", e);
            }
        }
        return result;
    }

    /**
     * Wraps deleteForShift so it can run through execute. Unlike DeleteEpdTask, it sends no
     * "updateTotals" broadcast.
     */
    private class DeleteForShiftTask implements Task {
        private long shiftId;
        public DeleteForShiftTask(long shiftId) {
            super();
            this.shiftId = shiftId;
        }

        @Override
        public void run() {
            deleteForShift(shiftId);
        }
    }

    /**
     * Queues removal of all of a shift's lines and passes false as execute's third argument, where
     * add, update and single delete pass true.
     */
    public void deleteForShiftAsync(long shiftId, android.support.v4.content.Loader notify) {
        DeleteForShiftTask task = new DeleteForShiftTask(shiftId);
        execute(task, notify, false);
    }

    /*
    Computes the amount, rate and hours of an extra pay into data, depending on how the extra pay is calculated:
        - a fixed amount (open state)
        - a fixed rate per hour (closed state)
        - a rate per quantity (approved state)
        - a percentage of the shift total (rejected state)
        - a percentage of the employee rate per hour (pending state)
     */
    public void computeAmounts(ExtraPay extraPay, Bundle data) {
        // Results go back into data under "amount", "rate" and "hours". A null extraPay leaves
        // data untouched, so a caller reading those keys then sees whatever they held before.
        // Depending on the branch, inputs come from "duration", "startDate", "endDate", "qty",
        // "_shiftId", "_total" and "employeeRate", each read as 0 when absent.
        if (extraPay != null) {
            // hours starts as the incoming "duration". The STATE_APPROVED branch passes it through
            // unchanged, and the last branch uses it as the minute total when no condition
            // applies.
            long hours = data.getLong("duration", 0);
            long rate;
            long amount;
            // STATE_OPEN gives a flat amount equal to the extra pay's long value, with rate and
            // hours reported as 0. It is paid only if the weekday rule, when enabled, allows the
            // start date's weekday.
            if (extraPay.getCalcMethod() == ExtraPay.STATE_OPEN) {
                long startDate = PeriodUtils.truncateSeconds(data.getLong("startDate"));
                rate = 0;
                hours = 0;
                boolean OKtoAdd = true;
                // Only the start date is checked here, so a shift crossing midnight is judged by
                // the day it began. A weekday number outside 1 to 7 leaves OKtoAdd true.
                if (extraPay.isCondDays()) {
                    int dayOfWeek = PeriodUtils.getDayOfWeek(startDate);
                    switch (dayOfWeek){
                        case 1:
                            OKtoAdd = extraPay.isCondDay1();
                            break;
                        case 2:
                            OKtoAdd = extraPay.isCondDay2();
                            break;
                        case 3:
                            OKtoAdd = extraPay.isCondDay3();
                            break;
                        case 4:
                            OKtoAdd = extraPay.isCondDay4();
                            break;
                        case 5:
                            OKtoAdd = extraPay.isCondDay5();
                            break;
                        case 6:
                            OKtoAdd = extraPay.isCondDay6();
                            break;
                        case 7:
                            OKtoAdd = extraPay.isCondDay7();
                            break;
                    }
                }
                if (OKtoAdd) {
                    amount = extraPay.getValueLong();
                } else {
                    amount = 0;
                }
            } else if (extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                float qty = data.getFloat("qty");
                rate = extraPay.getValueLong();
                Money tmp = new Money(rate);
                amount = tmp.multiply(qty);
            } else if (extraPay.getCalcMethod() == ExtraPay.STATE_REJECTED) {
                long percentOf = 0;
                long shiftId = data.getLong("_shiftId");
                // When "_shiftId" is 0, either because it is absent or because no saved shift is
                // named, no stored lines are read and the base is just "_total".
                if (shiftId != 0) {
                    List<ShiftEpd> epds = queryForShift(shiftId);
                    if (epds != null) {
                        for(ShiftEpd epd : epds) {
                            if (epd.getAmount() != null && epd.getExtraPay() != null) {
                                if (epd.getExtraPay().getCalcMethod() != ExtraPay.STATE_REJECTED) {
                                    if (epd.getExtraPay().getKind() == ExtraPay.MODE_FIXED) {
                                        percentOf += epd.getAmount().getValue();
                                    } else {
                                        percentOf -= epd.getAmount().getValue();
                                    }
                                }
                            }
                        }
                    }
                }
                hours = 0;
                rate = 0;
                // Example: a "_total" of 10000, one MODE_FIXED line of 2000 and one line of
                // another kind at 500 give a base of 11500. An extra pay value of 10 then
                // multiplies 11500 by 0.1 through Money.multiply.
                long tmpTotal = data.getLong("_total");
                Money m = new Money(percentOf + tmpTotal);
                percentOf = m.getValue();
                m = new Money(percentOf);
                amount = m.multiply(extraPay.getValueFloat() / 100f);
            } else {
                long startDate = PeriodUtils.truncateSeconds(data.getLong("startDate"));
                long endDate = PeriodUtils.truncateSeconds(data.getLong("endDate"));
                long totalHours = 0;
                long totalMinutes = 0;
                long consecutiveMinutes = 0;
                long currentMinutes;
                boolean hasPeriods = false;
                boolean OKtoAdd = true;
                // tmp starts one day before the start day and advances at the top of each pass, so
                // the loop visits every calendar day from the start day to the end day inclusive.
                // Monday 22:00 to Tuesday 06:00 visits Monday, then Tuesday, then stops because
                // Tuesday midnight is not before endCal.
                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(PeriodUtils.startOfDay(startDate));
                tmp.add(Calendar.DAY_OF_MONTH, -1);
                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(PeriodUtils.startOfDay(endDate));
                while (tmp.before(endCal)) {
                    tmp.add(Calendar.DAY_OF_MONTH, 1);
                    OKtoAdd = true;
                    // Setting hasPeriods here means an enabled weekday rule alone replaces
                    // "duration" with the summed minutes, and days the rule rejects then add
                    // nothing.
                    if (extraPay.isCondDays()) {
                        hasPeriods = true;
                        int dayOfWeek = PeriodUtils.getDayOfWeek(tmp.getTimeInMillis());
                        switch (dayOfWeek){
                            case 1:
                                OKtoAdd = extraPay.isCondDay1();
                                break;
                            case 2:
                                OKtoAdd = extraPay.isCondDay2();
                                break;
                            case 3:
                                OKtoAdd = extraPay.isCondDay3();
                                break;
                            case 4:
                                OKtoAdd = extraPay.isCondDay4();
                                break;
                            case 5:
                                OKtoAdd = extraPay.isCondDay5();
                                break;
                            case 6:
                                OKtoAdd = extraPay.isCondDay6();
                                break;
                            case 7:
                                OKtoAdd = extraPay.isCondDay7();
                                break;
                        }
                    }
                    if (OKtoAdd) {
                        // Each day's segment runs from that day's midnight to the next, clipped to
                        // startDate on the first day and to endDate on the last. For Monday 22:00
                        // to Tuesday 06:00 this gives 22:00 to 24:00 (120 minutes) and 00:00 to
                        // 06:00 (360 minutes).
                        long beginDateTime = tmp.getTimeInMillis();
                        if (PeriodUtils.isSameDay(tmp.getTimeInMillis(), startDate)) {
                            beginDateTime = startDate;
                        }
                        Calendar nextDay = Calendar.getInstance();
                        nextDay.setTimeInMillis(tmp.getTimeInMillis());
                        // Adding 1 to DAY_OF_WEEK moves the calendar forward one day, just as
                        // DAY_OF_MONTH would.
                        nextDay.add(Calendar.DAY_OF_WEEK, 1);
                        long endDateTime = nextDay.getTimeInMillis();
                        if (PeriodUtils.isSameDay(tmp.getTimeInMillis(), endDate)) {
                            endDateTime = endDate;
                        }
                        currentMinutes = PeriodUtils.minutesBetween(beginDateTime, endDateTime);
                        if (extraPay.isCondTime()) {
                            hasPeriods = true;
                            // For a condition period that crosses midnight, each day counts the
                            // minutes from the start time to midnight and from midnight to the end
                            // time, each clipped to the segment. With a 22:00 to 06:00 period and
                            // a shift from Monday 20:00 to Tuesday 07:00, Monday gives 120 evening
                            // minutes and no morning part, and Tuesday gives 0 evening minutes and
                            // 360 morning minutes, 480 in all.
                            if (extraPay.isCondNextDay()) {
                                // the period runs past midnight: from its start up to midnight...
                                long periodMinutes = 0;
                                long desiredBeginTime = PeriodUtils.mergeDateAndTime(beginDateTime, extraPay.getCondStartTime());
                                long desiredEndTime = PeriodUtils.nextDay(PeriodUtils.startOfDay(beginDateTime));
                                //see if it overlaps the current segment
                                long geqTime = Math.max(beginDateTime, desiredBeginTime);
                                long leqTime = Math.min(endDateTime, desiredEndTime);
                                if (leqTime > geqTime) {
                                    periodMinutes = PeriodUtils.minutesBetween(geqTime, leqTime);
                                }
                                long morningMinutes;
                                // The morning part is skipped on the first day of a multi-day
                                // shift, because those early hours come before the shift began. On
                                // a single-day shift both parts count.
                                if (!PeriodUtils.isSameDay(tmp.getTimeInMillis(), startDate) || PeriodUtils.isSameDay(startDate, endDate)) {
                                    // ...plus from midnight up to its end
                                    desiredBeginTime = PeriodUtils.startOfDay(beginDateTime);
                                    desiredEndTime = PeriodUtils.mergeDateAndTime(beginDateTime, extraPay.getCondEndTime());
                                    //see if it overlaps the current segment
                                    geqTime = Math.max(beginDateTime, desiredBeginTime);
                                    leqTime = Math.min(endDateTime, desiredEndTime);
                                    if (leqTime > geqTime) {
                                        morningMinutes = PeriodUtils.minutesBetween(geqTime, leqTime);
                                    } else {
                                        morningMinutes = 0;
                                    }
                                } else {
                                    morningMinutes = 0;
                                }
                                currentMinutes = periodMinutes + morningMinutes;
                            } else {
                                // minutes between period start and period end
                                long desiredBeginTime = PeriodUtils.mergeDateAndTime(beginDateTime, extraPay.getCondStartTime());
                                long desiredEndTime = PeriodUtils.mergeDateAndTime(beginDateTime, extraPay.getCondEndTime());
                                //see if it overlaps the current segment
                                long geqTime = Math.max(beginDateTime, desiredBeginTime);
                                long leqTime = Math.min(endDateTime, desiredEndTime);
                                // A period that lies wholly outside the segment, or whose end time
                                // is not after its start time, counts 0.
                                currentMinutes = leqTime > geqTime ? PeriodUtils.minutesBetween(geqTime, leqTime) : 0;
                            }
                        } else if (extraPay.isCondAfter()) {
                            // only minutes beyond the base period count
                            long basePeriod = extraPay.getCondAfterHour();
                            // The after rule applies only when no time condition is set and the
                            // base is above 0. getCondAfterHour is subtracted directly from the
                            // running minute sum, and only the minutes past it count; once it is
                            // passed, totalHours becomes 1 and later days add their whole
                            // segments. With a base of 480, Monday at 300 minutes and Tuesday at
                            // 400, Monday counts 0 and Tuesday counts 220.
                            if (basePeriod > 0L) {
                                hasPeriods = true;
                                consecutiveMinutes += currentMinutes;
                                if (totalHours == 0) {
                                    long overMinutes = consecutiveMinutes - basePeriod;
                                    if (overMinutes < 0) {
                                        overMinutes = 0;
                                    } else {
                                        totalHours++;
                                    }
                                    currentMinutes = overMinutes;
                                }
                            }
                        }
                        totalMinutes += currentMinutes;
                    }
                }
                // With no condition in play, the incoming "duration" is taken as the minute total
                // in place of the per-day sum.
                if (!hasPeriods) {
                    totalMinutes = hours;
                }
                double hoursWorked = PeriodUtils.minutesToHours(totalMinutes);
                // STATE_CLOSED uses the long value as an hourly rate, and STATE_PENDING scales
                // "employeeRate" by the float value. Any other method ends with a rate of 0 and so
                // an amount of 0.
                if (extraPay.getCalcMethod() == ExtraPay.STATE_CLOSED) {
                    rate = extraPay.getValueLong();
                } else if (extraPay.getCalcMethod() == ExtraPay.STATE_PENDING) {
                    long employeeRate = data.getLong("employeeRate", 0);
                    Money tmpRate = new Money(employeeRate);
                    // The employee rate is multiplied by getValueFloat() as stored, with no division
                    // by 100 here.
                    rate = tmpRate.multiply(extraPay.getValueFloat());
                } else {
                    rate = 0;
                }
                Money tmp2 = new Money(rate);
                amount = tmp2.multiply(hoursWorked);
                // "hours" is written back as the qualifying minute total, the same unit used to
                // compute the amount.
                hours = totalMinutes;
            }
            data.putLong("amount", amount);
            data.putLong("rate", rate);
            data.putLong("hours", hours);
        }
    }

    /**
     * Removes a single line by its _id and broadcasts "updateTotals". Failures are logged and not
     * thrown.
     */
    private class DeleteEpdTask implements Task {
        private ShiftEpd epd;
        public DeleteEpdTask(ShiftEpd item) {
            super();
            this.epd = item;
        }

        @Override
        public void run() {
            try {
                String where = " _id=? ";
                String[] args = new String[] { Long.toString(epd.getId()) };
                App.openDatabase().delete("shift_epd", where, args);
                App.getInstance().sendBroadcast(new Intent("updateTotals"));
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EpdTable.delete_async", e);
            }
        }
    }
    /**
     * Queues DeleteEpdTask and passes true as execute's third argument, as add and update do.
     */
    public void deleteAsync(ShiftEpd item, android.support.v4.content.Loader listener) {
        DeleteEpdTask task = new DeleteEpdTask(item);
        execute(task, listener, true);
    }

    /**
     * Deletes every line with the given shift_id on the calling thread. It sends no broadcast and
     * logs failures without throwing them.
     */
    public void deleteForShift(long shiftId) {
        try {
            String where = " shift_id=? ";
            String[] args = new String[] { Long.toString(shiftId) };
            App.openDatabase().delete("shift_epd", where, args);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdTable.deleteForShift", e);
        }
    }

    /**
     * Finds each shift of the employer and deletes that shift's lines, one delete per shift id,
     * while the shift cursor is still open. No "updateTotals" broadcast is sent.
     */
    private class DeleteForEmployerTask implements Task {
        private long employerId;
        public DeleteForEmployerTask(long employerId) {
            super();
            this.employerId = employerId;
        }

        @Override
        public void run() {
            try {
                String where = " shift_id=? ";
                String sql = "select _id as shiftId from shifts  where employer_id = ? ";
                Cursor c = App.openDatabase().rawQuery(sql, new String[] { Long.toString(employerId) });
                if (c != null && c.moveToFirst()) {
                    do {
                        long shiftId = CursorUtils.getLongColumn(c, "shiftId");
                        String[] args = new String[] { Long.toString(shiftId) };
                        App.openDatabase().delete("shift_epd", where, args);
                    } while (c.moveToNext());
                }
                if (c!=null) {
                    c.close();
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EpdTable.deleteForEmployer", e);
            }
        }
    }
    public void deleteForEmployerAsync(long employerId, android.support.v4.content.Loader listener) {
        DeleteForEmployerTask task = new DeleteForEmployerTask(employerId);
        execute(task, listener, false);
    }

    /**
     * Recomputes and stores hours, rate and amount for the shift's lines. data supplies "shiftId"
     * and "employerId" here and the computeAmounts inputs, and it also receives each result, so
     * afterwards "qty", "hours", "rate" and "amount" hold the values of the last line processed.
     */
    public void updateForShift(Bundle data) {
        // recalculates every extra pay of the shift except those with a fixed amount
        Bundle args = new Bundle();
        args.putLong("shiftId", data.getLong("shiftId"));
        args.putLong("employerId", data.getLong("employerId"));
        List<ShiftEpd> data2 = getRecords(args);
        if (data2 != null) {
            // Lines are processed in getRecords order, and each update is written before the next
            // line is computed. A STATE_REJECTED line therefore sums stored amounts as they stand
            // at that point, including lines updated earlier in this loop.
            for (ShiftEpd epd : data2) {
                ExtraPay extraPay = epd.getExtraPay();
                if (extraPay != null) {
                    if (extraPay.getCalcMethod() == ExtraPay.STATE_PENDING || extraPay.getCalcMethod() == ExtraPay.STATE_CLOSED || extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED || extraPay.getCalcMethod() == ExtraPay.STATE_REJECTED) {
                        data.putFloat("qty", epd.getQty());
                        computeAmounts(extraPay, data);
                        // Rows are matched on shift_id and extra_pay_id, not _id, so several lines
                        // of one shift that share an extra pay all end up with the values computed
                        // for whichever of them is processed last.
                        App.openDatabase().execSql("update shift_epd set hours = ?, rate = ?, amount = ?  where shift_id = ? AND extra_pay_id =? ",
                            new String[]{Long.toString(data.getLong("hours")), Long.toString(data.getLong("rate")), Long.toString(data.getLong("amount")), Long.toString(data.getLong("shiftId")), Long.toString(extraPay.getId())});
                        // Both broadcasts go out once per updated line, not once per call.
                        App.getInstance().sendBroadcast(new Intent("updateEpd"));
                        App.getInstance().sendBroadcast(new Intent("updateTotals"));
                    }
                }
            }
        }
    }

    /**
     * Runs insert through execute. The row id that insert returns is not kept.
     */
    private class AddEpdTask implements Task {
        private ShiftEpd epd;
        public AddEpdTask(ShiftEpd epd) {
            super();
            this.epd = epd;
        }

        @Override
        public void run() {
            insert(epd);
        }
    }
    public void addAsync(ShiftEpd item, android.support.v4.content.Loader listener) {
        AddEpdTask task = new AddEpdTask(item);
        execute(task, listener, true);
    }

    /**
     * Totals a shift's stored amounts, putting kind MODE_FIXED in "epTotal" and every other kind
     * in "dTotal". The Bundle always has both keys: with no rows they are 0, and a failure
     * mid-scan leaves the sums reached so far.
     */
    public Bundle getTotals(long shiftId) {
        Bundle data = new Bundle();
        long epTotal = 0;
        long dTotal = 0;
        try {
            String sql = "select " +
                    "epd.amount as amount, " +
                    "extra_pays.kind as kind " +
                    " from shift_epd as epd  " +
                    "left join extra_pays on epd.extra_pay_id = extra_pays._id  " +
                    "where epd.shift_id = ? ";
            Cursor c = App.openDatabase().rawQuery(sql, new String[] { Long.toString(shiftId) });
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long amount = CursorUtils.getLongColumn(c, "amount");
                        int kind = CursorUtils.getIntColumn(c, "kind");
                        if (kind == ExtraPay.MODE_FIXED) {
                            epTotal += amount;
                        } else {
                            dTotal += amount;
                        }
                    } while(c.moveToNext());
                }
            }
            if (c!=null) {
                c.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EpdTable.getTotals", e);
        }
        data.putLong("epTotal", epTotal);
        data.putLong("dTotal", dTotal);
        return data;
    }

    /**
     * Overwrites every column of the row with the line's _id and then broadcasts "updateTotals".
     * Rate and amount must be non-null, because they are read before the try block without the
     * checks insert makes.
     */
    private class UpdateEpdTask implements Task {
        private ShiftEpd epd;
        public UpdateEpdTask(ShiftEpd epd) {
            super();
            this.epd = epd;
        }

        @Override
        public void run() {
            ContentValues values = new ContentValues();
            values.put("shift_id", epd.getShiftId());
            values.put("extra_pay_id", epd.getExtraPayId());
            values.put("hours", epd.getHours());
            values.put("qty", epd.getQty());
            values.put("rate", epd.getRate().getValue());
            values.put("amount", epd.getAmount().getValue());
            values.put("comment", epd.getComment());
            try {
                String where = " _id=? ";
                String[] args = new String[] { Long.toString(epd.getId()) };
                App.openDatabase().update("shift_epd", values, where, args);
                App.getInstance().sendBroadcast(new Intent("updateTotals"));
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EpdTable.update", e);
            }
        }
    }

    /**
     * Queues UpdateEpdTask and passes true as execute's third argument.
     */
    public void updateAsync(ShiftEpd item, android.support.v4.content.Loader listener) {
        UpdateEpdTask task = new UpdateEpdTask(item);
        execute(task, listener, true);
    }
}
