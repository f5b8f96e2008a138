/*
 * Stand-in for the appcompat library's AppCompatDelegate.
 *
 * Night mode: setDefaultNightMode stores the app-wide mode (MODE_NIGHT_AUTO 0, NO 1,
 * YES 2). Each activity created afterwards gets it in its resources configuration
 * (Configuration.uiMode night bits), so values-night resources and night-aware themes apply:
 * AppCompatActivity sets it as an override configuration when its base context is attached, and
 * a delegate's onCreate writes it into its activity's resources. As in the support
 * library this stand-in replaces, activities that already exist keep their mode until they are
 * recreated. MODE_NIGHT_AUTO decides by the time of day: night from 22:00 to 6:00 local time.
 * Before any mode is set, the system's night setting is kept.
 *
 * The instance part is the delegate that AppCompatPreferenceActivity hands its content views,
 * menus and action bar to. It works on the activity's Window and never calls back into the
 * activity methods that the activity forwards here.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Calendar;

public class AppCompatDelegate {
    public static final int MODE_NIGHT_AUTO = 0;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;
    /** No mode set yet: the system's night setting is kept. */
    private static final int MODE_UNSET = -1;

    private static int defaultNightMode = MODE_UNSET;

    private final Activity activity;
    private MenuInflater menuInflater;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    // ----- static part -----

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }

    /**
     * Vector drawables are loaded by the platform itself since Android 5.0, so there is nothing to
     * switch on.
     */
    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }

    public static AppCompatDelegate create(Activity activity, AppCompatCallback callback) {
        return new AppCompatDelegate(activity);
    }

    /** The uiMode night bits the stored mode asks for, judged against the given base context. */
    static int nightBits(Context base) {
        switch (defaultNightMode) {
            case MODE_NIGHT_YES:
                return Configuration.UI_MODE_NIGHT_YES;
            case MODE_NIGHT_NO:
                return Configuration.UI_MODE_NIGHT_NO;
            case MODE_NIGHT_AUTO: {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                return hour >= 22 || hour < 6 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
            }
            default:
                return base.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        }
    }

    /**
     * An override configuration that changes only the night bits (every other field is left
     * undefined, so the base context's values stay).
     */
    static Configuration nightOverride(Context base) {
        Configuration override = new Configuration();
        override.uiMode = nightBits(base);
        return override;
    }

    /** Writes the stored mode into an already created activity's resources and theme. */
    static void applyNightMode(Activity activity) {
        Resources res = activity.getResources();
        Configuration current = res.getConfiguration();
        int wanted = nightBits(activity);
        if ((current.uiMode & Configuration.UI_MODE_NIGHT_MASK) != wanted) {
            Configuration conf = new Configuration(current);
            conf.uiMode = (conf.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | wanted;
            res.updateConfiguration(conf, res.getDisplayMetrics());
            activity.getTheme().rebase();
        }
    }

    // ----- instance part (the delegate of AppCompatPreferenceActivity) -----

    /**
     * The support library swaps in its compat widgets while inflating; the framework widgets
     * already do the job here, so no factory is installed.
     */
    public void installViewFactory() {
    }

    /** Applies the night mode before the activity sets its content. */
    public void onCreate(Bundle savedInstanceState) {
        applyNightMode(activity);
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onPostResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** A configuration change resets the resources to the system's night setting. */
    public void onConfigurationChanged(Configuration newConfig) {
        applyNightMode(activity);
    }

    /** The window's action bar, or null if the theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = activity.getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** A menu inflater themed like the action bar. */
    public MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            android.app.ActionBar bar = activity.getActionBar();
            menuInflater = new MenuInflater(bar != null ? bar.getThemedContext() : activity);
        }
        return menuInflater;
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    public void setContentView(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    /** Shows the title on the action bar, if there is one. */
    public void setTitle(CharSequence title) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }
}
