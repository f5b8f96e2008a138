package com.nortaria.timesheet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * Base of the tests: each test starts as a fresh install. Robolectric keeps static fields between
 * tests, so App's cached database (bound to the previous test's files) is dropped and reopened on
 * this test's application, as a new process would. AsyncTasks and loaders run on the calling thread,
 * so a test sees their results once the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final Executor DIRECT = Runnable::run;

    @Before
    public void freshInstall() {
        ShadowPausedAsyncTask.overrideExecutor(DIRECT);
        ReflectionHelpers.setStaticField(App.class, "database", null);
        App.refreshDatabase();
        idle();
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
}
