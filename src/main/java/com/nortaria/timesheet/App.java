package com.nortaria.timesheet;

import android.preference.PreferenceManager;
import android.support.v7.app.g;

import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.tables.Database;

public class App extends android.support.c.b_2 {
  private static App instance = null;
  private static Database database;

  public static App getInstance() {
    return instance;
  }

  /**
   * A cached database is reopened and returned. A new one is not stored here, so only
   * refreshDatabase and onCreate update the static field.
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

    // A missing or unrecognised theme value takes the last branch.
    String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_theme",  "");
    if (theme.equals(getString(R.string.theme_dark))) {
        g.d(2);
    } else if (theme.equals(getString(R.string.theme_light))) {
        g.d(1);
    } else {
        g.d(0);
    }

    database = openDatabase();
    new TrialManager().initTrial();
    g.a(true);

    LocaleHelper.init();
  }
}
