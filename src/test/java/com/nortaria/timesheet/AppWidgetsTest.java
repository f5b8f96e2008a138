/*
 * Tests the tracker and template home-screen widgets by acting as the widget host. placeWidget
 * creates a widget through the shadow AppWidgetManager and keeps its list and the PendingIntent
 * template found on the list's tag. loadRows builds the factory of a RemoteViewsService, applies
 * each of its rows to real views and lays the list out. tap sends the template with the tapped
 * row's fill-in intent. The fields list, template and rows are the state these calls share, so a
 * test calls placeWidget, then loadRows, then tap, and calls loadRows again whenever the data
 * behind the factory changes.
 */
package com.nortaria.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.preference.PreferenceManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.shift_templates.StDurationActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tracker.TrackerItem;
import com.nortaria.timesheet.tracker.TrackerQueries;
import com.nortaria.timesheet.tracker.TrackerTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The tracker and template home-screen widgets, with the host's part done here. */
public class AppWidgetsTest extends AppTest {

    /**
     * Read once, when the class loads, and put back after each test, so any change a test makes to
     * the default zone does not reach the next test.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private ListView list;
    private PendingIntent template;
    /**
     * Views built once from the factory's RemoteViews, in factory order; the adapter and tap both
     * read this list, so it goes stale until loadRows refills it.
     */
    private final List<View> rows = new ArrayList<>();

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    /** Places a widget of the provider through AppWidgetManager, which runs its onUpdate. */
    private void placeWidget(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(App.getInstance()));
        // Both providers are placed with the tracker layout; only its template_list and that
        // list's tag are read from the host's view.
        int id = host.createWidget(provider, R.layout.tracker_appwidget);
        // createWidget has already run the provider's onUpdate, so the tag is in place by now; a
        // missing tag leaves template null and the first tap fails.
        list = host.getViewFor(id).findViewById(R.id.template_list);
        template = (PendingIntent) list.getTag();
    }

    /** What the host does with the list's service: loads the factory and shows its rows as list items. */
    private void loadRows(Class<? extends RemoteViewsService> service) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent(App.getInstance(), service));
        // onCreate and then onDataSetChanged, in the order the host calls them, so the factory has
        // loaded its data before getCount and getViewAt are called.
        factory.onCreate();
        factory.onDataSetChanged();
        rows.clear();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // With this flag, apply treats the row as a list item and stores the row's click
            // response as a fillInIntent tag instead of a click listener; tap reads that tag.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(App.getInstance(), list));
        }
        // getView ignores convertView and returns the prebuilt views, so the resource id 0 given
        // to ArrayAdapter is never inflated.
        list.setAdapter(new ArrayAdapter<View>(App.getInstance(), 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        // Measures and lays out the list at phone size, so it places the adapter's rows as its
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * A tap on a row, as the launcher does it: the list's template (set by the provider's
     * onUpdate) sent with the fill-in intent of the tapped row (set by the factory).
     */
    private void tap(int row) {
        View back = rows.get(row).findViewById(R.id.back);
        // The tag holds the RemoteResponse that apply stored; getLaunchOptions(back).first is the
        // row's fill-in intent, which send merges into the template intent.
        RemoteViews.RemoteResponse response = (RemoteViews.RemoteResponse) back.getTag(com.android.internal.R.id.fillInIntent);
        try {
            template.send(App.getInstance(), 0, response.getLaunchOptions(back).first);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled template fails the test instead of being silently ignored.
            throw new AssertionError(e);
        }
        // Runs whatever the send queued on the main looper, so the test sees the result of the
        // tap.
        idle();
    }

    private String text(int row, int id) {
        return String.valueOf(((TextView) rows.get(row).findViewById(id)).getText());
    }

    @Test
    public void trackerWidget() {
        TrackerTest.seedPeople("Ann", "Bob");
        TrackerTest.setPrefs("half", false);
        TrackerTest.clockAtMinute(10);
        new TrackerQueries().update(new TrackerItem(1, 1, 1, 1, 0, 0, "", 2, false));
        // Tracker 2 is started an hour ago and set running, which gives its row a since line;
        // tracker 1 is left stopped.
        new TrackerQueries().updateStartTime(System.currentTimeMillis() - 3600_000L, 2);
        new TrackerQueries().updateRunning(true, 2);
        placeWidget(TrackerAppWidgetProvider.class);
        loadRows(TrackerRemoteViewsService.class);
        // Three rows: the employer first, then one row per seeded person, in the order they were
        // added.
        assertEquals(3, rows.size());
        assertEquals("Acme", text(0, R.id.name));
        assertEquals("Ann", text(1, R.id.name));
        assertEquals("Bob", text(2, R.id.name));
        assertTrue(text(2, R.id.since).startsWith(App.getInstance().getString(R.string.since) + " "));

        // The first tap on Ann's row starts tracker 1 and posts notification 1, titled with her
        // name.
        tap(1);
        TrackerItem ann = new TrackerQueries().getTracker(1);
        assertTrue(ann.isRunning());
        assertEquals("Ann", TrackerTest.notification(1).extras.getString(Notification.EXTRA_TITLE));
        // rows holds views built from the data as it was before the first tap, so they are loaded
        // again before the second tap reads them.
        loadRows(TrackerRemoteViewsService.class);
        tap(1);
        assertFalse(new TrackerQueries().getTracker(1).isRunning());
        List<ShiftDetails> shifts = TrackerTest.shifts();
        assertEquals(1, shifts.size());
        assertEquals(ann.getStartTime(), shifts.get(0).getStartDate());
        // Expected end of the stored shift: the hour of Ann's start time at minute 30, with
        // seconds and milliseconds cleared, under the clock and preference set at the top of the
        // test.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(ann.getStartTime());
        end.set(Calendar.MINUTE, 30);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        assertEquals(end.getTimeInMillis(), shifts.get(0).getEndDate());

        // Row 0, the employer row, opens MainActivity instead of starting or stopping a tracker.
        tap(0);
        assertEquals(MainActivity.class.getName(), TrackerTest.nextStarted().getComponent().getClassName());
    }

    @Test
    public void templateWidget() {
        TrackerTest.seedPeople("Ann", "Bob");
        new ShiftTemplateTable().insert(new ShiftTemplate(1, 1, 1, 1, "Early", 0));
        new ShiftTemplateTable().insert(new ShiftTemplate(1, 2, 0, 0, "", 0));
        placeWidget(TemplateAppWidgetProvider.class);
        loadRows(TemplateRemoteViewsService.class);
        assertEquals(3, rows.size());
        // Row 0 is a fixed new-shift item; each inserted template follows as one row, named
        // employer first and then person.
        assertEquals(App.getInstance().getString(R.string.new_shift), text(0, R.id.name));
        assertEquals("Acme, Ann", text(1, R.id.name));
        assertEquals("Acme, Bob", text(2, R.id.name));
        // The text itself is the assertion message, so a failure shows what the row actually
        // displayed.
        assertTrue(text(1, R.id.shift_type), text(1, R.id.shift_type).endsWith(", Site A"));

        tap(1);
        Intent opened = TrackerTest.nextStarted();
        assertEquals(StDurationActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("widgetCopy", false));
        assertEquals(1, opened.getLongExtra("employeeId", 0));
        assertEquals("Early", opened.getStringExtra("comment"));
        // Builds the opened screen from the widget's intent; the check here is only that creation
        // and setup do not throw on those extras.
        Robolectric.buildActivity(StDurationActivity.class, opened).setup();
    }

    /** After the trial, with more people than the free plan allows, a template tap opens the purchase screen. */
    @Test
    public void templateTapAfterTrialOpensPurchase() {
        TrackerTest.seedPeople("Ann", "Bob");
        new ShiftTemplateTable().insert(new ShiftTemplate(1, 1, 1, 1, "Early", 0));
        placeWidget(TemplateAppWidgetProvider.class);
        loadRows(TemplateRemoteViewsService.class);
        // Moved 30 days back only after the rows are built, so the trial check runs when the row
        // is tapped, not when the factory loads.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putLong("trialStart", System.currentTimeMillis() - 30 * 24 * 3600_000L).commit();
        tap(1);
        List<String> opened = new ArrayList<>();
        // Reads every started activity until nextStarted returns null, since the tap may start
        // more than one screen.
        for (Intent next = TrackerTest.nextStarted(); next != null; next = TrackerTest.nextStarted()) {
            opened.add(next.getComponent().getClassName());
        }
        assertTrue(opened.toString(), opened.contains(PurchaseActivity.class.getName()));
        assertFalse(opened.contains(StDurationActivity.class.getName()));
    }
}
