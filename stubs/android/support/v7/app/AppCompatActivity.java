/*
 * Stand-in for the appcompat library's AppCompatActivity. It is a FragmentActivity whose action
 * bar is the framework one: setSupportActionBar hands the Toolbar to Activity.setActionBar (so the
 * activity's theme must have no window action bar), and getSupportActionBar wraps
 * Activity.getActionBar. The night mode chosen with
 * AppCompatDelegate.setDefaultNightMode is set as the activity's override configuration when its
 * base context is attached, before any resources are read.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        applyOverrideConfiguration(AppCompatDelegate.nightOverride(newBase));
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar, or null if the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
