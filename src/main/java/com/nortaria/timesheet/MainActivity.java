/*
 * Main screen built around a navigation drawer whose entries either swap a fragment into one
 * container or start a secondary activity. onCreate builds the drawer, shows the work log on a
 * fresh start, and creates the static ReportCalculator and ChartListener objects that other
 * classes read through the static getters. It then uses the launch counter to pick at most one
 * dialog or offer to show. onDestroy disposes those shared objects, and the saved-state callbacks
 * pass the drawer selection to the NavigationMenu so it survives recreation.
 */
package com.nortaria.timesheet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;

import com.nortaria.timesheet.nav.NavigationGroup;
import com.nortaria.timesheet.nav.NavigationListener;
import com.nortaria.timesheet.nav.NavigationMenu;
import com.nortaria.timesheet.employees.EmployeesFragment;
import com.nortaria.timesheet.ecats.EarningCategoryFragment;
import com.nortaria.timesheet.employers.EmployerFragment;
import com.nortaria.timesheet.munits.MUnitsFragment;
import com.nortaria.timesheet.offers.SimpleOfferActivity;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.about.AboutActivity;
import com.nortaria.timesheet.nortaria.apps.AppsActivity;
import com.nortaria.timesheet.nortaria.backups.BackupsActivity;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.reports.ChartListener;
import com.nortaria.timesheet.reports.ReportCalculator;
import com.nortaria.timesheet.reports.ReportsFragment;
import com.nortaria.timesheet.shifts.ShiftsFragment;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.taxes.TaxFragment;
import com.nortaria.timesheet.time_types.TimeTypeFragment;
import com.nortaria.timesheet.tracker.TrackerFragment;

import java.util.GregorianCalendar;

public class MainActivity extends AppCompatActivity implements NavigationListener {
    /**
     * Created by setupNavigationMenu during onCreate; the state and focus callbacks check it for
     * null before use.
     */
    private NavigationMenu navigationMenu;
    /**
     * Static so other classes reach these four objects through the getters without holding this
     * activity; each onCreate assigns new instances and onDestroy disposes the current ones.
     */
    private static ReportCalculator billing;
    private static ChartListener purchaseSync;
    private static ReportCalculator reportCalculator;
    private static ChartListener reportExporter;

    /**
     * Replaces whatever fragment is in fragment_container, so only one drawer page is shown at a
     * time. Any exception while building or committing the transaction is logged and the current
     * page stays.
     */
    private void insertFragment(Fragment f) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment_container, f);
            ft.commit();
        } catch (Exception ex) {
            TimesheetUtils.logErrorEvent("MainActivity.insertFragment", ex);
        }
    }

    public static ReportCalculator getBilling() {
        return billing;
    }

    public static ChartListener getPurchaseSync() {
        return purchaseSync;
    }

    public static ReportCalculator getReportCalculator() {
        return reportCalculator;
    }

    public static ChartListener getReportExporter() {
        return reportExporter;
    }

    /**
     * Registers drawer entries in display order. The number passed with each top-level item is the
     * position onMenuItemSelected switches on, so changing one means changing the matching case.
     * The five classifier sub-items line up with classifier positions 0 to 4 in the order they are
     * added here, and position 5 belongs to the separator.
     */
    private void setupNavigationMenu() {
        navigationMenu = new NavigationMenu(this, R.id.navigationmenu, this);
        navigationMenu.addItem(getString(R.string.workLog), R.drawable.ic_event_note_black_24px,
                0, false);
        navigationMenu.addItem(getString(R.string.time_tracker), R.drawable.ic_schedule_black_24px,
                1, false);
        navigationMenu.addItem(getString(R.string.employers), R.drawable.ic_work_black_24px,
                2, false);
        navigationMenu.addItem(getString(R.string.reports), R.drawable.ic_assessment_black_24px,
                3, false);
        NavigationGroup subgroup =
                navigationMenu.addGroup(getString(R.string.classifiers),
                        R.drawable.ic_library_books_black_24px);
        navigationMenu.addSubItem(subgroup, getString(R.string.people));
        navigationMenu.addSubItem(subgroup, getString(R.string.time_types));
        navigationMenu.addSubItem(subgroup, getString(R.string.ecats));
        navigationMenu.addSubItem(subgroup, getString(R.string.m_units));
        navigationMenu.addSubItem(subgroup, getString(R.string.taxes));
        navigationMenu.addSeparator(5);
        navigationMenu.addItem(getString(R.string.backups), R.drawable.ic_backup_black_24px,
                6, true);
        navigationMenu.addItem(getString(R.string.action_settings), R.drawable.ic_settings_black_24px,
                7, true);
        navigationMenu.addItem(getString(R.string.upgrade), R.drawable.ic_subscriptions_black_24px,
                8, true);
        navigationMenu.addItem(getString(R.string.about), R.drawable.ic_info_outline_black_24px,
                9, true);
        navigationMenu.addItem(getString(R.string.apps), R.drawable.ic_apps_black_24px,
                10, true);
        navigationMenu.build();
    }

    /**
     * isClassifier selects between two position spaces. Classifier positions 0 to 4 each open a
     * list fragment; top-level positions 0 to 3 swap in a fragment and 6 to 10 start another
     * activity. A position with no case, such as the separator's 5, does nothing, and group is not
     * read.
     */
    @Override
    public void onMenuItemSelected(boolean isClassifier, int group, int pos) {
        if (isClassifier) {
            switch (pos) {
                case 0:
                    insertFragment(new EmployeesFragment());
                    break;
                case 1:
                    insertFragment(new TimeTypeFragment());
                    break;
                case 2:
                    insertFragment(new EarningCategoryFragment());
                    break;
                case 3:
                    insertFragment(new MUnitsFragment());
                    break;
                case 4:
                    insertFragment(new TaxFragment());
                    break;
            }
        } else {
            switch (pos) {
                case 0:
                    insertFragment(new ShiftsFragment());
                    break;
                case 2:
                    insertFragment(new EmployerFragment());
                    break;
                case 1:
                    insertFragment(new TrackerFragment());
                    break;
                case 3:
                    insertFragment(new ReportsFragment());
                    break;
                // Each activity launch has its own try block, so a failure to start one screen is
                // logged and the drawer stays usable.
                case 6:
                    try {
                        startActivityForResult(new Intent(this, BackupsActivity.class), 0);
                    } catch (Exception ex) {
                        TimesheetUtils.logErrorEvent("MainActivity.onMenuItemPicked", ex);
                    }
                    break;
                case 9:
                    try {
                        startActivityForResult(new Intent(this, AboutActivity.class), 0);
                    } catch (Exception ex) {
                        TimesheetUtils.logErrorEvent("MainActivity.onMenuItemPicked", ex);
                    }
                    break;
                case 7:
                    try {
                        startActivityForResult(new Intent(this, SettingsActivity.class), 0);
                    } catch (Exception ex) {
                        TimesheetUtils.logErrorEvent("MainActivity.onMenuItemPicked", ex);
                    }
                    break;
                case 8:
                    try {
                        startActivityForResult(new Intent(this, PurchaseActivity.class), 0);
                    } catch (Exception ex) {
                        TimesheetUtils.logErrorEvent("MainActivity.onMenuItemPicked", ex);
                    }
                    break;
                case 10:
                    try {
                        startActivityForResult(new Intent(this, AppsActivity.class), 0);
                    } catch (Exception ex) {
                        TimesheetUtils.logErrorEvent("MainActivity.onMenuItemPicked", ex);
                    }
                    break;
            }
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is already closed does the default
     * back behaviour run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the no-action-bar style is in place
        // when the window is built; the Toolbar below then serves as the action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button, and syncState matches the
        // indicator to the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle t = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(t);
        t.syncState();
        setupNavigationMenu();
        // Only on a fresh start; after recreation the restored fragment stays and
        // onRestoreInstanceState restores the selection. The round trip through a new Bundle sets
        // selectedItemPos to 0 so the highlighted entry matches the ShiftsFragment inserted next.
        if (savedInstanceState == null) {
            Bundle instState = new Bundle();
            navigationMenu.saveState(instState);
            instState.putInt("selectedItemPos", 0);
            navigationMenu.restoreState(instState);
            insertFragment(new ShiftsFragment());
        }

        TimesheetUtils.initAnalytics(this);

        // Create billing
        billing = new ReportCalculator(this);
        // Each onCreate assigns new instances to the static fields, so the getters return the
        // objects built by the most recent activity.
        purchaseSync = new ChartListener(this);

        // The returned launch number decides which single branch below runs on this launch.
        int launchCount = TimesheetUtils.incrementLaunchCount();
        // On the very first launch the stored version is set to 124 beforehand, so the version
        // check below is false and a new install never sees the what's-new dialog.
        if (launchCount == 1)
            TimesheetUtils.putIntPref("appVersion", 124);
        // With an older stored version, for example 123, the dialog shows once and the stored
        // value is raised to 124 so later launches skip it. This branch wins over the launch-10
        // and launch-14 hints, so an upgrade on those launches replaces them.
        if (124 > TimesheetUtils.getIntPref("appVersion")) {
            TimesheetUtils.putIntPref("appVersion", 124);
            String str = getString(R.string.app_version) + ". 1.24\n\n";
            TimesheetUtils.showMessageDialog(this, getString(R.string.whatsnew),
                    str + getString(R.string.whatsnew_text));
        } else if (launchCount == 10) {
            // On the tenth launch the shift-template hint appears only when no templates exist
            // yet; the fourteenth launch shows the widget hint with no further check.
            long cnt = new ShiftTemplateTable().getCount();
            if (cnt == 0)
                TimesheetUtils.showMessageDialog(this, getString(R.string.hint),
                        getString(R.string.hint_st));
        } else if (launchCount == 14) {
            TimesheetUtils.showMessageDialog(this, getString(R.string.hint),
                    getString(R.string.hint_widget));
        } else {
            // On other launches the half-price offer shows at most once. offer_50 counts
            // qualifying launches, and only the first one opens the offer. A launch qualifies only
            // when today is before the trial's end day, offer_50 is not 111, and 5 to 12 days have
            // passed since the trial started, inclusive; day 4 or day 13 never qualifies.
            long trialDue = new TrialManager().getTrialEnd();
            // Comparing day starts instead of raw timestamps makes the whole end day fail the
            // test, whatever the hour stored in trialDue.
            long today = PeriodUtils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis());
            if (today < PeriodUtils.startOfDay(trialDue) &&
                    TimesheetUtils.getIntPref("offer_50") != 111 &&
                    new TrialManager().getDaysSinceStart() >= 5 &&
                    new TrialManager().getDaysSinceStart() <= 12) {
                int cnt = TimesheetUtils.incrementCounterPref("offer_50");
                if (cnt == 1) {
                    try {
                        Intent intent = new Intent(this, SimpleOfferActivity.class);
                        // The trial end date is appended in the user's medium date format and
                        // passed to SimpleOfferActivity as the str extra.
                        intent.putExtra("str", getString(R.string.plan_pro_halfprice) + " " +
                                DateFormat.getMediumDateFormat(this).format(trialDue));
                        startActivity(intent);
                    } catch (Exception ex) {
                        TimesheetUtils.logErrorEvent("MainActivity", ex);
                    }
                }
            }
        }

        // Like billing and purchaseSync, these are replaced on every onCreate and read elsewhere
        // through getReportCalculator and getReportExporter.
        reportCalculator = new ReportCalculator(this);
        reportExporter = new ChartListener(this);
    }

    /**
     * Disposes all four shared objects. The static fields still refer to them afterwards, so the
     * getters return disposed objects until the next onCreate replaces them.
     */
    @Override
    protected void onDestroy() {
        if (billing != null)
            billing.dispose();
        if (purchaseSync != null)
            purchaseSync.dispose();
        if (reportCalculator != null)
            reportCalculator.dispose();
        if (reportExporter != null)
            reportExporter.dispose();
        super.onDestroy();
    }

    /**
     * Restores the drawer selection saved by onSaveInstanceState. This runs after onCreate, which
     * skipped the default selection because savedInstanceState was not null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (navigationMenu != null)
            navigationMenu.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (navigationMenu != null)
            navigationMenu.saveState(outState);
    }

    /**
     * Runs on every focus gain and loss, and the menu's indicator bounds are refreshed each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (navigationMenu != null)
            navigationMenu.updateIndicatorBounds();
    }
}
