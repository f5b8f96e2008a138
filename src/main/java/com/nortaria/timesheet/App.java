/*
 * Application subclass that, on process start, stores itself in a static field, loads default
 * preferences, and sets the night mode from the stored theme. It then opens the shared Database,
 * starts trial bookkeeping and initialises locale handling. Other classes reach the application
 * context through getInstance and the database through openDatabase or getDatabase, both of which
 * reopen the cached Database.
 */
package com.nortaria.timesheet;

import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.tables.Database;

public class App extends android.support.multidex.MultiDexApplication {
  private static App instance = null;
  private static Database database;

  public static App getInstance() {
    return instance;
  }

  /**
   * Reopens and returns the cached Database. Before onCreate has stored one, each call builds and
   * opens a new Database that is not kept.
   */
  public static Database openDatabase() {
    Database d;
    if (database != null) {
      database.open();
      d = database;
    } else {
      d = new Database();
      d.open();
    }
    return d;
  }

  public static Database getDatabase() { return openDatabase(); }

  public static void refreshDatabase() {
      database = openDatabase();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

    String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_theme",  "");
    if (theme.equals(getString(R.string.theme_dark))) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    } else if (theme.equals(getString(R.string.theme_light))) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    } else {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
    }

    database = openDatabase();
    new TrialManager().initTrial();
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    LocaleHelper.init();
  }
}
