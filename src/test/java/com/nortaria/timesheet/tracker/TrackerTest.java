/*
 * Exercises the time tracker end to end under Robolectric. An employer, people and a project are
 * written straight into the tables, and MainActivity's tracker list is opened. Rows are then
 * tapped to start trackers, TrackerActivity's fields are filled through PickActivity, and the
 * posted notification's Stop action ends a tracker. Each test checks tracker rows, notifications,
 * started activities or stored shifts. The main field keeps the MainActivity that openTracker
 * builds, and closeMain tears it down and restores the default time zone, which clockAtMinute
 * replaces to fix the local minute.
 */
package com.nortaria.timesheet.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.projects_a.Project;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.shifts.ShiftActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.ProjectATable;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tables.StEpdTable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The time tracker, its notification and the Stop action. */
public class TrackerTest extends AppTest {

    /**
     * Read when the class loads, before any test changes the zone, so closeMain can put it back
     * after each test.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Null until openTracker runs; startWithDetails reuses it once it is set.
     */
    private ActivityController<MainActivity> main;

    /** Destroys the screen at the end, so the tracker's ticking timer stops with it. */
    @After
    public void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Restored on every run, since clockAtMinute leaves a replaced default zone behind.
        TimeZone.setDefault(ZONE);
    }

    /** Employer 1 "Acme" with the given people; their assignments (tracker ids) are 1, 2, ... */
    public static void seedPeople(String... names) {
        new EmployerTable().add(new Employer("Acme", false, 0));
        for (int i = 0; i < names.length; i++) {
            // Each person goes into EmployeeTable and, as an assignment, into EmployeeATable. The
            // i + 1 passed there is the id the person just added is taken to get, which holds when
            // ids start at 1.
            new EmployeeTable().add(new com.nortaria.timesheet.employees.Employee(names[i], null, 0), false);
            new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, i + 1, new Money(1500), null, 0));
        }
        new ProjectATable().add(new Project("Site A", 1, 0, 0), new TrackerFragment.TrackerLoader(App.getInstance()));
        idle();
    }

    /** The local clock (default time zone) shows the given minute of the hour now. */
    public static void clockAtMinute(int minute) {
        // Minute of the hour in UTC, since currentTimeMillis counts from the epoch and UTC has no
        // offset.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 60);
        // The offset is the gap to the wanted minute, always 0 to 59 minutes ahead. For minute 10
        // with UTC at :47 it is (10 - 47 + 60) % 60 = 23, and :47 plus 23 minutes shows :10. The
        // zone has no daylight saving, and the minute holds only until the clock ticks on.
        TimeZone.setDefault(new SimpleTimeZone((minute - utcMinute + 60) % 60 * 60000, "clock"));
    }

    /**
     * pref_round gets the text of one of three string resources: null picks rounding, "hour" picks
     * rounding_hour and any other value picks rounding_half. In these tests, pref_open false
     * stores the shift on Stop and true opens ShiftActivity instead. commit writes at once, so the
     * values hold before the next step.
     */
    public static void setPrefs(String round, boolean open) {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("pref_round", App.getInstance().getString(round == null ? R.string.rounding : round.equals("hour") ? R.string.rounding_hour : R.string.rounding_half))
                .putBoolean("pref_open", open).commit();
    }

    RecyclerView openTracker() {
        // setup runs create, start and resume; keeping the controller lets closeMain end it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        openDrawerItem(main.get(), R.string.time_tracker);
        return main.get().findViewById(R.id.rv);
    }

    /** Clicks a row as a finger does: the row, or the first view inside it that listens. */
    static boolean clickRow(View view) {
        // The tree is searched depth first in child order, and the first performClick that returns
        // true ends the search. A result of false means nothing in the tree listens.
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Focuses a picker field of the tracker screen and picks the first row in PickActivity. */
    static void pickFirst(TrackerActivity tracker, int field) {
        // The test uses focus, not a click, to make the screen start PickActivity for a result.
        tracker.findViewById(field).requestFocus();
        IntentForResult started = shadowOf(tracker).getNextStartedActivityForResult();
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, started.intent).setup().get();
        idle();
        clickRow(((RecyclerView) pick.findViewById(R.id.rv)).getChildAt(0));
        idle();
        // Robolectric does not carry a result between separately built activities, so
        // PickActivity's code and intent are handed back to the tracker screen by hand.
        shadowOf(tracker).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** Taps a person's row (starting it), fills its details in TrackerActivity and saves. */
    void startWithDetails(int row, String comment, boolean template) {
        // Row 0 is the employer header, so row 1 is Ann (tracker 1) and row 2 is Bob, as
        // viewTrackers shows.
        RecyclerView rv = main == null ? openTracker() : main.get().findViewById(R.id.rv);
        // The tap starts the tracker at once (see startTracker) and asks for TrackerActivity with
        // the tracker id as request code.
        rv.getChildAt(row).performClick();
        idle();
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class, started.intent).setup().get();
        pickFirst(tracker, R.id.shift_type_edit);
        pickFirst(tracker, R.id.project_edit);
        if (template) {
            pickFirst(tracker, R.id.shift_t_edit);
        }
        ((EditText) tracker.findViewById(R.id.comment_edit)).setText(comment);
        shadowOf(tracker).clickMenuItem(R.id.action_save);
        // The saved details reach MainActivity only through this hand-back, as in pickFirst.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(tracker).getResultCode(), shadowOf(tracker).getResultIntent());
        idle();
    }

    public static Notification notification(int id) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE. The shadow gives null when
        // nothing is posted under that id, and the ids here match tracker ids.
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService("notification");
        return shadowOf(nm).getNotification(id);
    }

    static void tapStop(int id) throws Exception {
        // Action 0 is Stop (trackerNotification checks its title); sending its PendingIntent and
        // idling runs whatever the stop sets off.
        notification(id).actions[0].actionIntent.send();
        idle();
    }

    public static List<ShiftDetails> shifts() {
        // Employer 1 from 1 ms to Long.MAX_VALUE covers every stored shift; the tests expect null,
        // not an empty list, when there is none.
        Bundle range = new Bundle();
        range.putLong("employerId", 1);
        range.putLong("startDate", 1);
        range.putLong("endDate", Long.MAX_VALUE);
        return new ShiftTable().getShiftsInRange(range);
    }

    public static Intent nextStarted() {
        // Takes the next activity started from the app context off Robolectric's queue, so each
        // call sees a new one.
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    @Test
    public void viewTrackers() {
        seedPeople("Ann", "Bob");
        // Bob is made running from an hour ago directly in the database, with no tap.
        new TrackerQueries().updateStartTime(System.currentTimeMillis() - 3600_000L, 2);
        new TrackerQueries().updateRunning(true, 2);
        RecyclerView rv = openTracker();
        // Three rows: the employer header and one per person.
        assertEquals(3, rv.getChildCount());
        assertEquals("Acme", textOf(rv.getChildAt(0)));
        assertEquals("Ann", textOf(rv.getChildAt(1)));
        assertEquals("Bob", textOf(rv.getChildAt(2)));
        // Only a running row has a since view at all; Ann's row lacks it entirely rather than
        // showing it empty.
        assertNull(rv.getChildAt(1).findViewById(R.id.since));
        String since = String.valueOf(((TextView) rv.getChildAt(2).findViewById(R.id.since)).getText());
        assertTrue(since, since.startsWith(App.getInstance().getString(R.string.since) + " "));
    }

    @Test
    public void startTracker() {
        seedPeople("Ann", "Bob");
        RecyclerView rv = openTracker();
        long before = System.currentTimeMillis();
        rv.getChildAt(2).performClick();
        idle();
        TrackerItem bob = new TrackerQueries().getTracker(2);
        assertTrue(bob.isRunning());
        // The start is the tap time, not rounded, so it is no earlier than the time read just
        // before.
        assertTrue(bob.getStartTime() >= before);
        assertFalse(new TrackerQueries().getTracker(1).isRunning());
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(TrackerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is the tracker id, 2 for Bob.
        assertEquals(2, started.requestCode);
        assertEquals("Bob", started.intent.getStringExtra("employeeName"));
    }

    @Test
    public void editTrackerDetails() {
        seedPeople("Ann", "Bob");
        startWithDetails(1, "Roof", false);
        TrackerItem ann = new TrackerQueries().getTracker(1);
        assertTrue(ann.isRunning());
        assertEquals(1, ann.getShiftTypeId());
        assertEquals("Site A", ann.getProjectName());
        assertEquals("Roof", ann.getComment());
        assertEquals("Ann", notification(1).extras.getString(Notification.EXTRA_TITLE));
        // Only the started tracker posts a notification, under its own id.
        assertNull(notification(2));
    }

    @Test
    public void stopTrackerStoresShift() throws Exception {
        seedPeople("Ann", "Bob");
        setPrefs("half", false);
        // Minute 10 with half-hour rounding makes the end land on :30 of the start's hour.
        clockAtMinute(10);
        // The template and its StEpdTable row give Bob's shift its extra pay, which is checked as
        // id 1 below.
        long templateId = new ShiftTemplateTable().insert(new ShiftTemplate(1, 2, 1, 1, "", 0));
        new StEpdTable().add(new com.nortaria.timesheet.shift_templates.list.ShiftTemplate(templateId, 1, 0));
        // Ann's tracker runs alongside, to show that a stop touches only its own tracker.
        startWithDetails(1, "", false);
        startWithDetails(2, "Roof", true);
        long start = new TrackerQueries().getTracker(2).getStartTime();
        tapStop(2);
        // Expected end is :30 exactly in the start's hour, so a start at 9:10:42 ends at
        // 9:30:00.000; the start itself is stored unrounded.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        end.set(Calendar.MINUTE, 30);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        List<ShiftDetails> shifts = shifts();
        assertEquals(1, shifts.size());
        assertEquals(2, shifts.get(0).getEmployeeId());
        assertEquals(start, shifts.get(0).getStartDate());
        assertEquals(end.getTimeInMillis(), shifts.get(0).getEndDate());
        assertEquals("Roof", shifts.get(0).getComment());
        Bundle shift = new Bundle();
        shift.putLong("shiftId", shifts.get(0).getId());
        shift.putLong("employerId", 1);
        assertEquals(1, new EpdTable().getRecords(shift).get(0).getExtraPayId());
        assertFalse(new TrackerQueries().getTracker(2).isRunning());
        assertTrue(new TrackerQueries().getTracker(1).isRunning());
        assertNull(notification(2));
    }

    /** A direct save keeps the employer's per-shift overtime threshold: past it, time is level two. */
    @Test
    public void stopTrackerStoresOvertime() throws Exception {
        seedPeople("Ann");
        Employer acme = new EmployerTable().getRecord(1);
        acme.setOtSettings(0, 0, 1.5f, 2f, 60, false, 0, 0, 0, 0, false, 0);
        new EmployerTable().update(acme);
        setPrefs("half", false);
        clockAtMinute(10);
        startWithDetails(1, "", false);
        // Started 11 h ago at :10, stopped at :30: 680 min less the 60 min break is 620, 140 over the day's 480.
        Calendar start = Calendar.getInstance();
        // Zeroed to :10:00.000 so that the minutes worked out below are exact.
        start.set(Calendar.MINUTE, 10);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The start is moved back 11 hours after startWithDetails, while the end is still rounded
        // from now to :30.
        new TrackerQueries().updateStartTime(start.getTimeInMillis() - 11 * 3600_000L, 1);
        tapStop(1);
        ShiftDetails shift = shifts().get(0);
        // Regular time stops at the day's 480 minutes; of the 140 over, the first 60 count as
        // level one and the remaining 80 as level two.
        assertEquals(480, shift.getRegularHours());
        assertEquals(60, shift.getOtHours());
        assertEquals(80, shift.getOtHours2());
    }

    @Test
    public void trackerNotification() throws Exception {
        seedPeople("Ann", "Bob");
        // Hour rounding with pref_open true: Stop opens ShiftActivity with the values instead of
        // storing a shift.
        setPrefs("hour", true);
        // At :40, rounding to the hour goes up, so a start at 14:40:05 gives an end of
        // 15:00:00.000.
        clockAtMinute(40);
        startWithDetails(2, "", false);
        long start = new TrackerQueries().getTracker(2).getStartTime();
        Notification n = notification(2);
        assertEquals("Acme", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(App.getInstance().getString(R.string.stop), String.valueOf(n.actions[0].title));
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        tapStop(2);
        Intent shift = nextStarted();
        assertEquals(ShiftActivity.class.getName(), shift.getComponent().getClassName());
        assertTrue(shift.getBooleanExtra("notificationCopy", false));
        assertEquals(2, shift.getLongExtra("employeeId", 0));
        assertEquals(start, shift.getLongExtra("stStartDate", 0));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        end.add(Calendar.HOUR_OF_DAY, 1);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        assertEquals(end.getTimeInMillis(), shift.getLongExtra("stEndDate", 0));
        assertTrue(shift.getLongExtra("stDuration", 0) > 0);
        // The stop itself stores no shift on this path.
        assertNull(shifts());
    }

    @Test
    public void repostNotification() {
        seedPeople("Ann", "Bob");
        new TrackerQueries().updateStartTime(System.currentTimeMillis() - 3600_000L, 2);
        new TrackerQueries().updateRunning(true, 2);
        RecyclerView rv = openTracker();
        // The tracker was set running directly in the database, so no notification exists yet.
        assertNull(notification(2));
        // The row's button frame reposts the notification without stopping the tracker.
        rv.getChildAt(2).findViewById(R.id.button_frame).performClick();
        idle();
        assertEquals("Bob", notification(2).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(1));
        assertTrue(new TrackerQueries().getTracker(2).isRunning());
    }

    /** A stop without employeeId, and one whose end rounds before the start, save nothing. */
    @Test
    public void stopErrorsSaveNothing() throws Exception {
        seedPeople("Ann", "Bob");
        setPrefs("hour", false);
        clockAtMinute(10);
        startWithDetails(1, "", false);
        // A stop broadcast with employeeId 0 is ignored and the tracker keeps running.
        App.getInstance().sendBroadcast(new Intent("stop").putExtra("employeeId", 0L));
        idle();
        assertTrue(new TrackerQueries().getTracker(1).isRunning());
        // Cleared so that the loop below sees only broadcasts from the Stop tap.
        shadowOf(App.getInstance()).clearBroadcastIntents();
        // Hour rounding from :10 goes down to :00, which is before the start. The tracker stops
        // anyway, but no shift is saved and no updateTracker broadcast is sent.
        tapStop(1);
        assertFalse(new TrackerQueries().getTracker(1).isRunning());
        assertNull(shifts());
        for (Intent sent : shadowOf(App.getInstance()).getBroadcastIntents()) {
            assertFalse("updateTracker".equals(sent.getAction()));
        }
    }

    /** After the trial, with more people than the free plan allows, a stop opens the purchase screen. */
    @Test
    public void stopAfterTrialOpensPurchase() throws Exception {
        seedPeople("Ann", "Bob");
        setPrefs("half", false);
        startWithDetails(2, "", false);
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putLong("trialStart", System.currentTimeMillis() - 30 * 24 * 3600_000L).commit();
        tapStop(2);
        // The stop still ends the tracker but stores no shift.
        assertEquals(PurchaseActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new TrackerQueries().getTracker(2).isRunning());
        assertNull(shifts());
    }

    /** The start time picked on the tracker screen is kept only when it is not in the future. */
    @Test
    public void futureStartTimeIgnored() {
        seedPeople("Ann", "Bob");
        clockAtMinute(10);
        openTracker().getChildAt(1).performClick();
        idle();
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class, started.intent).setup().get();
        // Read in the "clock" zone, whose minute is 10.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The first pick, :05, is five minutes ago and is kept. The second, :50, is forty minutes
        // ahead and is dropped, so the start stays at :05.
        pickTime(tracker, hour, 5);
        pickTime(tracker, hour, 50);
        shadowOf(tracker).clickMenuItem(R.id.action_save);
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(tracker).getResultCode(), shadowOf(tracker).getResultIntent());
        idle();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(new TrackerQueries().getTracker(1).getStartTime());
        assertEquals(hour, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, start.get(Calendar.MINUTE));
    }

    static void pickTime(TrackerActivity tracker, int hour, int minute) {
        // A click on the start time field opens a TimePickerDialog, taken as the latest dialog
        // shown.
        tracker.findViewById(R.id.start_time_edit).performClick();
        idle();
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The hour is on the 24-hour scale, as Calendar.HOUR_OF_DAY gives it.
        dialog.updateTime(hour, minute);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
