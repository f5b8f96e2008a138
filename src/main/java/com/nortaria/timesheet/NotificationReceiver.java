/*
 * Handles the stop action from a running tracker's notification and turns the stopped tracker into
 * a shift. onReceive cancels the notification, marks the tracker not running and calls
 * onStopRequested. That method either opens the purchase screen when the trial limit check fails,
 * or records the stop time in endTime and starts a chain of three AsyncTasks: load the entry,
 * attach its employer, then process it. processTrackerEntry rounds the end time by preference and
 * then either opens ShiftActivity prefilled with the entry or computes pay and stores the shift
 * and its extra pays directly. It finally broadcasts updateTracker and refreshes widgets.
 */
package com.nortaria.timesheet;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.shift_templates.list.ShiftTemplate;
import com.nortaria.timesheet.shifts.ShiftActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.ShiftTypeTable;
import com.nortaria.timesheet.tables.StEpdTable;
import com.nortaria.timesheet.tracker.TrackerItem;
import com.nortaria.timesheet.tracker.TrackerQueries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Stop time in milliseconds. It is set by onStopRequested before the task chain starts, then
     * rounded in place and read by processTrackerEntry when the last task runs.
     */
    private long endTime;

    /**
     * Last step of the chain: runs processTrackerEntry, including its database writes, on a
     * background thread.
     */
    private class SaveTrackerTask extends AsyncTask<TrackerItem, Void, Void> {
        protected Void processEntry(TrackerItem... params) {
            TrackerItem te = params[0];
            processTrackerEntry(te);
            return null;
        }

        @Override
        protected Void doInBackground(TrackerItem... params) {
            return processEntry(params);
        }
    }

    /**
     * Middle step: loads the Employer for the entry's employer id in the background, then hands
     * the entry to SaveTrackerTask.
     */
    private class AttachEmployerTask extends AsyncTask<TrackerItem, Void, TrackerItem> {
        protected TrackerItem attachEmployer(TrackerItem... params) {
            TrackerItem te = params[0];
            Employer emp = new EmployerTable().getRecord(te.getEmployerId());
            te.setEmployer(emp);
            return te;
        }

        /**
         * Each step starts the next one from onPostExecute, so the three tasks run strictly one
         * after another, and execute is called on the main thread, as AsyncTask requires.
         */
        protected void startProcessing(TrackerItem te) {
            super.onPostExecute(te);
            SaveTrackerTask task = new SaveTrackerTask();
            task.execute(te);
        }

        @Override
        protected TrackerItem doInBackground(TrackerItem... params) {
            return attachEmployer(params);
        }

        @Override
        protected void onPostExecute(TrackerItem te) {
            startProcessing(te);
        }
    }

    /**
     * First step: reads the tracker entry by id. A null result ends the chain, so nothing is saved
     * and no broadcast is sent.
     */
    private class LoadTrackerTask extends AsyncTask<Long, Void, TrackerItem> {
        protected TrackerItem loadEntry(Long... id) {
            TrackerQueries tq = new TrackerQueries();
            return tq.getTracker(id[0]);
        }

        protected void onEntryLoaded(TrackerItem te) {
            super.onPostExecute(te);
            if (te != null) {
                AttachEmployerTask task = new AttachEmployerTask();
                task.execute(te);
            }
        }

        @Override
        protected TrackerItem doInBackground(Long... id) {
            return loadEntry(id);
        }

        @Override
        protected void onPostExecute(TrackerItem te) {
            onEntryLoaded(te);
        }
    }

    /**
     * Rounds endTime, then handles the entry only if the rounded end is not before its start. It
     * either opens the shift editor or saves the shift, and then notifies listeners. The
     * broadcast's docDate is the saved shift's start date only when the shift was saved directly;
     * in every other case it is 0.
     */
    private void processTrackerEntry(TrackerItem te) {
        if (te != null) {
            TrackerAppWidgetProvider.updateWidgets();

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            // With no stored pref_round, round stays empty, matches neither rounding string, and
            // endTime keeps its exact value.
            String round = "";
            if (prefs.contains("pref_round"))
                round = prefs.getString("pref_round",
                        App.getInstance().getString(R.string.rounding));

            // Rounds to the nearest hour: 14:29 becomes 14:00 and 14:30 becomes 15:00. At 23:40,
            // the added hour carries into the next day.
            if (round.equals(App.getInstance().getString(R.string.rounding_hour))) {
                endTime = PeriodUtils.truncateSeconds(endTime);
                Calendar endCal = GregorianCalendar.getInstance();
                endCal.setTimeInMillis(endTime);
                if (endCal.get(Calendar.MINUTE) >= 30)
                    endCal.add(Calendar.HOUR_OF_DAY, 1);
                endCal.set(Calendar.MINUTE, 0);
                endTime = endCal.getTimeInMillis();
            } else if (round.equals(App.getInstance().getString(R.string.rounding_half))) {
                endTime = PeriodUtils.truncateSeconds(endTime);
                Calendar endCal = GregorianCalendar.getInstance();
                endCal.setTimeInMillis(endTime);
                if (endCal.get(Calendar.MINUTE) > 0) {
                    if (endCal.get(Calendar.MINUTE) < 30)
                        endCal.set(Calendar.MINUTE, 30);
                    else {
                        endCal.set(Calendar.MINUTE, 0);
                        endCal.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    endTime = endCal.getTimeInMillis();
                }
            }

            // If rounding moved the end before the start, for example a start at 14:40 rounded by
            // hour to 14:00, nothing is saved and no broadcast is sent.
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(te.getStartTime());
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(endTime);

            if (endCal.getTimeInMillis() >= startCal.getTimeInMillis()) {
                long updateDate = 0;
                // When dur is 0 or less, neither the editor nor the direct save runs, but the
                // broadcast and widget refresh below still follow, with docDate 0.
                long dur = PeriodUtils.minutesBetween(startCal.getTimeInMillis(),
                        endCal.getTimeInMillis());
                if (dur > 0) {
                    // When pref_open was never stored, the shift editor opens; only a stored false
                    // saves the shift without showing a screen.
                    boolean open = true;
                    if (prefs.contains("pref_open")) {
                        open = prefs.getBoolean("pref_open", true);
                    }
                    if (open) {
                        // The editor receives the entry's values as extras with notificationCopy
                        // set. Employer overtime settings, and the employee's name and rate, are
                        // added only when those objects are present. FLAG_ACTIVITY_NEW_TASK is
                        // needed because the start comes from the application context, not an
                        // Activity.
                        Intent intent = new Intent(App.getInstance(), ShiftActivity.class);
                        intent.putExtra("notificationCopy", true);
                        intent.putExtra("employerId", te.getEmployerId());
                        Employer employer = te.getEmployer();
                        if (employer != null) {
                            intent.putExtra("employerName", employer.getName());
                            intent.putExtra("ot_type", employer.getOtType());
                            intent.putExtra("ot_auto_type", employer.getOtAutoType());
                            intent.putExtra("ot_multiplier", employer.getOtMultiplier());
                            intent.putExtra("ot_multiplier2", employer.getOtMultiplier2());
                            intent.putExtra("ot_multiplier2Hour", employer.getOtMultiplier2Hour());
                            intent.putExtra("ot_multiplier_period", employer.getOtMultiplierPeriod());
                            intent.putExtra("ot_multiplier2_period", employer.getOtMultiplier2Period());
                            intent.putExtra("ot_multiplierPeriodHour", employer.getOtMultiplierPeriodHour());
                            intent.putExtra("ot_multiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
                            intent.putExtra("ot_count", employer.isOtCount());
                            intent.putExtra("ot_seventhDay", employer.isOtSeventhDay());
                            intent.putExtra("ot_multiplierHour", employer.getOtMultiplierHour());
                        }
                        if (te.getEmployee() != null) {
                            intent.putExtra("employeeName", te.getEmployee().getPerson().getName());
                            intent.putExtra("hourlyRate", te.getEmployee().getRate().getValue());
                        }
                        intent.putExtra("employeeId", te.getEmployeeId());
                        intent.putExtra("shiftTypeId", te.getShiftTypeId());
                        if (te.getShiftType() != null)
                            intent.putExtra("shiftTypeName", te.getShiftType().getName());
                        intent.putExtra("projectId", te.getProjectId());
                        intent.putExtra("projectName", te.getProjectName());
                        if (te.getShiftType() != null)
                            intent.putExtra("shiftTypeDuration", te.getShiftType().getDuration());
                        intent.putExtra("stStartDate", te.getStartTime());
                        intent.putExtra("stEndDate", endTime);
                        intent.putExtra("stDuration", PeriodUtils.minutesBetween(te.getStartTime(), endTime));
                        intent.putExtra("comment", te.getComment());
                        // A positive parent id is passed as stId, and -1 marks an entry with no
                        // parent template.
                        if (te.getParentId() > 0)
                            intent.putExtra("stId", te.getParentId());
                        else
                            intent.putExtra("stId", (long) -1);
                        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getInstance().startActivity(intent);
                    } else {
                        long _id = te.getEmployerId();
                        long _employeeId = te.getEmployeeId();
                        long _startDate = te.getStartTime();
                        long _endDate = endTime;
                        long _shiftTypeId = te.getShiftTypeId();
                        long _projectId = te.getProjectId();
                        String _comment = te.getComment();

                        // Direct saving needs all four ids to be positive; otherwise nothing is
                        // stored and only the broadcast follows.
                        if (_id > 0 && _employeeId > 0 && _shiftTypeId > 0 && _projectId > 0) {
                            Bundle b = new Bundle();
                            b.putLong("startDate", _startDate);
                            b.putLong("endDate", _endDate);
                            long dr = PeriodUtils.minutesBetween(_startDate, _endDate);
                            // Unpaid breaks for the shift type are derived from the worked minutes
                            // dr and passed both as breaks and as shiftTypeBreaks.
                            long breaks = new ShiftTypeTable().totalUnpaidBreaks(_shiftTypeId, dr);
                            b.putLong("breaks", breaks);
                            Employer employer = te.getEmployer();
                            if (employer != null) {
                                b.putFloat("otMultiplier", employer.getOtMultiplier());
                                b.putFloat("otMultiplier2", employer.getOtMultiplier2());
                                b.putLong("otMultiplier2Hour", employer.getOtMultiplier2Hour());
                                b.putFloat("otMultiplierPeriod", employer.getOtMultiplierPeriod());
                                b.putFloat("otMultiplier2Period", employer.getOtMultiplier2Period());
                                b.putLong("otMultiplierPeriodHour", employer.getOtMultiplierPeriodHour());
                                b.putLong("otMultiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
                                b.putBoolean("otCount", employer.isOtCount());
                                b.putBoolean("otSeventhDay", employer.isOtSeventhDay());
                                b.putLong("otMultiplierHour", employer.getOtMultiplierHour());
                                // otType 1 forces otCombiType 3, while any other type copies the
                                // employer's auto type; overtimePay is false only when otType is
                                // 3.
                                long otType = employer.getOtType();
                                if (otType == 1) b.putLong("otCombiType", 3);
                                else b.putLong("otCombiType", employer.getOtAutoType());
                                b.putBoolean("overtimePay", otType != 3);
                            }
                            if (te.getEmployee() != null)
                                b.putLong("hourlyRate", te.getEmployee().getRate().getValue());
                            b.putLong("employeeId", te.getEmployeeId());
                            b.putLong("employerId", te.getEmployerId());
                            if (te.getShiftType() != null)
                                b.putLong("shiftTypeDuration", te.getShiftType().getDuration());
                            b.putLong("shiftTypeBreaks", breaks);
                            // calculatePay reads its inputs from b and writes its results back
                            // into the same Bundle, so every value below is read from b after this
                            // call.
                            new ShiftTable().calculatePay(b);
                            long regDr = b.getLong("regularHours");
                            Money empl_rate = new Money(b.getLong("hourlyRate"));
                            Money regPay = new Money(b.getLong("regularPay"));
                            Money otRate = new Money(b.getLong("otRate"));
                            Money otRate2 = new Money(b.getLong("otRate2"));
                            Money otPay = new Money(b.getLong("otPay"));
                            long otDr = b.getLong("otHours");
                            long otDr2 = b.getLong("otHours2");
                            Money otPay2 = new Money(b.getLong("otPay2"));
                            long ouTime = b.getLong("overUnderTime");
                            // Keys that were never set, for example when the employer or shift
                            // type is null, read back as 0 or false.
                            long du = b.getLong("shiftTypeDuration");
                            float otMulti = b.getFloat("otMultiplier");
                            float otMulti2 = b.getFloat("otMultiplier2");
                            long otM2Hour = b.getLong("otMultiplier2Hour");
                            boolean otPay_ = b.getBoolean("overtimePay");
                            long otCombiType = b.getLong("otCombiType");
                            float otMExt = b.getFloat("otMultiplierPeriod");
                            float otMExt2 = b.getFloat("otMultiplier2Period");
                            long otMPeriodHour = b.getLong("otMultiplierPeriodHour");
                            long otMPeriodHour2 = b.getLong("otMultiplier2PeriodHour");
                            boolean otCount = b.getBoolean("otCount");
                            boolean otSeventhDay = b.getBoolean("otSeventhDay");
                            long otMultiplierHour = b.getLong("otMultiplierHour");
                            ShiftDetails trk = new ShiftDetails(_startDate, _endDate, _id, _employeeId,
                                    _shiftTypeId, _projectId, _comment, 0);
                            trk.setRegularValues(regDr, empl_rate, regPay, breaks, du, breaks);
                            trk.setOvertimeValues(otMulti, otMulti2, otDr, otDr2, otM2Hour, otRate, otRate2,
                                    otPay, otPay2, otPay_, otCombiType, ouTime,
                                    otMExt, otMExt2, otMPeriodHour, otMPeriodHour2, otCount,
                                    otSeventhDay, otMultiplierHour);
                            // updateDate takes the new shift's start so the broadcast tells
                            // listeners which date changed.
                            long id = new ShiftTable().addShift(trk);
                            updateDate = trk.getStartDate();

                            // Extra pays are copied only for entries that came from a shift
                            // template. Each template row with a pay type gets amounts from
                            // computeAmounts and is stored as a ShiftEpd linked to the new shift
                            // id.
                            if (te.getParentId() > 0) {
                                Bundle parms = new Bundle();
                                parms.putLong("stId", te.getParentId());
                                parms.putLong("employerId", te.getEmployerId());
                                List<ShiftTemplate> list =
                                        new StEpdTable().getAllRecords(parms);
                                if (list != null) {
                                    for (ShiftTemplate st : list) {
                                        ExtraPay ep = st.getPayType();
                                        if (ep != null) {
                                            Bundle p = new Bundle();
                                            // duration sums regular time and both overtime tiers,
                                            // for example 480 + 60 + 0 = 540, and _total sums
                                            // regular pay and both overtime pays in the same way.
                                            p.putLong("duration", regDr + otDr + otDr2);
                                            p.putLong("startDate", _startDate);
                                            p.putLong("endDate", _endDate);
                                            p.putLong("employeeRate", empl_rate.getValue());
                                            p.putLong("_total", regPay.getValue() + otPay.getValue() + otPay2.getValue());
                                            p.putLong("_shiftId", id);
                                            new EpdTable().computeAmounts(ep, p);
                                            ShiftEpd ee = new ShiftEpd(id, st.getExtraPayId(),
                                                    p.getLong("hours"), 0,
                                                    new Money(p.getLong("rate")),
                                                    new Money(p.getLong("amount")),
                                                    "", 0);
                                            new EpdTable().insert(ee);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Sent whenever the rounded end is not before the start, so listeners refresh even
                // when the editor was opened or nothing was saved.
                Intent intent = new Intent("updateTracker");
                intent.putExtra("docDate", updateDate);
                App.getInstance().sendBroadcast(intent);
                TrackerAppWidgetProvider.updateWidgets();
            }
        }
    }

    /**
     * When checkLimit fails, the purchase screen opens and no shift is made, although onReceive
     * has already marked the tracker not running. Otherwise the current time becomes endTime
     * before loading starts, so rounding works from the moment the stop was received.
     */
    public void onStopRequested(long tracker_id) {
        if (!new TrialManager().checkLimit()) {
            Intent intent = new Intent(App.getInstance(), PurchaseActivity.class);
            intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        } else {
            Calendar c = Calendar.getInstance();
            endTime = c.getTimeInMillis();
            LoadTrackerTask task = new LoadTrackerTask();
            task.execute(tracker_id);
        }
    }

    /**
     * Only actions whose first four characters are stop are handled, so an action can carry any
     * suffix after stop.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().substring(0, 4).equals("stop")) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // The employeeId extra serves as the notification id to cancel, the id marked not
                // running and the id loaded by the task chain. A value of 0, which is also what a
                // missing key reads as, is ignored.
                long id = b.getLong("employeeId");
                if (id != 0) {
                    NotificationManager notificationManager = (NotificationManager)
                            App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The cast keeps the low 32 bits of the id, which have to equal the id the
                    // notification was posted with for the cancel to take effect.
                    notificationManager.cancel((int) id);
                    TrackerQueries tq = new TrackerQueries();
                    tq.updateRunning(false, id);
                    onStopRequested(id);
                }
            }
        }
    }
}
