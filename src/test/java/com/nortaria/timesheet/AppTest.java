package com.nortaria.timesheet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.nortaria.timesheet.reports.ChartListener;
import com.nortaria.timesheet.reports.ReportCalculator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests: each test starts as a fresh install. Robolectric keeps static fields between
 * tests, so App's cached database and the billing state are dropped after each test, as the end of a
 * process would drop them,
 * and the next App.onCreate opens this test's own database. The first open seeds the defaults in the
 * background; a test starts once that is done. From then on AsyncTasks and loaders run on the calling
 * thread, so a test sees their results once the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final Executor DIRECT = Runnable::run;

    @Before
    public void freshInstall() throws InterruptedException {
        CountDownLatch seeded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(seeded::countDown);
        seeded.await(60, TimeUnit.SECONDS);
        ShadowPausedAsyncTask.overrideExecutor(DIRECT);
        idle();
    }

    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(App.class, "database", null);
        for (String billing : new String[]{"billing", "purchaseSync", "reportCalculator", "reportExporter"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, billing, null);
        }
        ReflectionHelpers.setStaticField(ReportCalculator.class, "purchases", null);
        ReflectionHelpers.setStaticField(ChartListener.class, "purchases", null);
    }

    /** Runs what the main looper has queued, again until nothing is left or time has come. */
    protected static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
            }
        }
    }

    /** The app's launcher screen, created, started and resumed. */
    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Picks an item of the navigation drawer by its text, as a tap on it does: a top item, or an
     * item of the Classifiers group, whose group is expanded first.
     */
    protected static void openDrawerItem(MainActivity activity, int labelRes) {
        String label = activity.getString(labelRes);
        ViewGroup items = activity.findViewById(R.id.menu_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item.findViewById(R.id.submenu) != null && label.equals(itemText(item))) {
                item.performClick();
                idle();
                return;
            }
        }
        ExpandableListView list = activity.findViewById(R.id.navigationmenu);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (label.equals(itemText(adapter.getGroupView(g, false, null, list)))) {
                long packed = ExpandableListView.getPackedPositionForGroup(g);
                list.performItemClick(null, list.getFlatListPosition(packed), g);
                idle();
                return;
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (label.equals(itemText(adapter.getChildView(g, c, false, null, list)))) {
                    list.expandGroup(g);
                    long packed = ExpandableListView.getPackedPositionForChild(g, c);
                    list.performItemClick(null, list.getFlatListPosition(packed), c);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    private static String itemText(View item) {
        return ((TextView) item.findViewById(R.id.submenu)).getText().toString();
    }

    /** The first text of a view: its own, or of the first TextView inside it that has one. */
    protected static String textOf(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textOf(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Lays the activity's window out at phone size (1080x1920). */
    protected static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** Swipes row i of the list to the start as a finger does, on the activity laid out at phone size. */
    protected static void swipe(Activity activity, RecyclerView rv, int row) {
        layOut(activity);
        View child = rv.getChildAt(row);
        float y = (child.getTop() + child.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rv.getWidth() - 10, y, 0));
        for (int s = 1; s <= 5; s++) {
            float x = rv.getWidth() - 10 - s * (rv.getWidth() - 20) / 5f;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }
}
