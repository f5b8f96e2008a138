/*
 * Shows a list of employers and their employees' trackers, lets the user edit a tracker, and keeps
 * an ongoing notification for each employee whose tracker is posted. Loader id 0 fetches the rows
 * through TrackerQueries.getAllRecords. onLoadFinished gives the adapter a copy of them and
 * restarts a one-second timer that rewrites the elapsed text of running rows on the UI thread.
 * Tapping a row opens TrackerActivity with request code 2; its result is saved asynchronously
 * against loader 0 and posted as a notification keyed by the employee id. An "updateTracker"
 * broadcast, registered in onActivityCreated and removed in onDestroy, reloads the list.
 */
package com.nortaria.timesheet.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.NotificationReceiver;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.TrackerAppWidgetProvider;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ShiftTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own loader callbacks and as both row listeners; the adapter receives this fragment
 * twice, once as click listener and once as action listener.
 */
public class TrackerFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TrackerItem>>, ItemClickListener, ItemActionListener {
    /**
     * Null until onActivityCreated; onLoadFinished and onLoaderReset check for null before using
     * it.
     */
    private TrackerAdapter adapter;
    /**
     * The single live refresh timer; it is replaced on every finished load and cancelled in
     * onDestroy.
     */
    private Timer scheduleRefresh;
    /**
     * Set in onActivityCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * The rows it loads can be null when there are no employers or the query fails; onLoadFinished
     * turns that into an empty list.
     */
    public static class TrackerLoader extends ListLoader<List<TrackerItem>> {
        @Override
        protected List<TrackerItem> loadData() {
            return new TrackerQueries().getAllRecords();
        }

        public TrackerLoader(Context context) {
            super(context);
        }
    }

    /**
     * Tapping the notification opens MainActivity, and its stop action sends a "stop" broadcast
     * that carries employeeId. The broadcast's request code is the employee id, so each employee
     * gets its own PendingIntent instead of sharing one. projectName must not be null, and
     * shiftTypeName must not be null either when projectName is not empty, because isEmpty is
     * called on them.
     */
    private NotificationCompat.Builder buildNotification(long employeeId, String employerName, String employeeName, String shiftTypeName, String projectName) {
        PendingIntent viewIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), MainActivity.class).setFlags(603979776), 0);
        Intent stopIntent = new Intent();
        stopIntent.setAction("stop");
        stopIntent.putExtra("employeeId", employeeId);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getActivity(), (int) employeeId, stopIntent, 268435456);
        // The sub-text joins the names with a comma only when both are present: ("Day", "Alpha")
        // gives "Day, Alpha", ("", "Alpha") gives "Alpha", and ("Day", "") gives "Day".
        String details = shiftTypeName;
        if (!projectName.isEmpty()) {
            details = details + (!shiftTypeName.isEmpty() ? ", " : "") + projectName;
        }
        return new NotificationCompat.Builder(getActivity()).setSmallIcon(R.drawable.ic_schedule_white_24dp).setContentTitle(employeeName).setContentText(employerName).setSubText(details).setTicker(projectName).setOngoing(true).setPriority(Notification.PRIORITY_HIGH).setOnlyAlertOnce(true).setContentIntent(viewIntent).addAction(R.drawable.ic_stop_white_24dp, getString(R.string.stop), stopPendingIntent);
    }

    // Updates the elapsed time of running trackers once a second.
    private void scheduleRefresh() {
        // Cancelling the old timer first keeps exactly one timer alive, even though every finished
        // load calls this method.
        if (this.scheduleRefresh != null) {
            this.scheduleRefresh.cancel();
        }
        // The Handler binds to the calling thread, which is the UI thread when called from
        // onLoadFinished, so the posted work can touch the adapter's rows while the Timer thread
        // only schedules it.
        final Handler handler = new Handler();
        this.scheduleRefresh = new Timer();
        // The first tick comes after one second, then one every second.
        this.scheduleRefresh.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<TrackerItem> items = TrackerFragment.this.adapter.getItems();
                            if (items != null) {
                                for (TrackerItem item : items) {
                                    if (item.isRunning()) {
                                        // Elapsed time is the current time minus the stored start:
                                        // a tracker started 90,000 ms ago is formatted from 90000.
                                        item.setTimerText(PeriodUtils.formatElapsed(Calendar.getInstance().getTimeInMillis() - item.getStartTime()));
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 1000, 1000);
    }

    /**
     * Only loader id 0 is ever requested, so the id and args are not inspected.
     */
    @Override
    public android.support.v4.content.Loader<List<TrackerItem>> onCreateLoader(int id, Bundle args) {
        return new TrackerLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_tracker, container, false);
    }

    /**
     * Acts only on the result of the editor that onItemClick starts with request code 2, and data
     * must then be non-null. Missing id and time extras read as 0, and a missing running flag
     * reads as false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context c = getActivity();
        if (resultCode == -1 && requestCode == 2) {
            long employerId = data.getLongExtra("employerId", 0);
            long employeeId = data.getLongExtra("employeeId", 0);
            long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
            long projectId = data.getLongExtra("projectId", 0);
            long shiftTemplateId = data.getLongExtra("shiftTemplateId", 0);
            long startTime = data.getLongExtra("startTime", 0);
            String comment = data.getStringExtra("comment");
            Boolean running = data.getBooleanExtra("running", false);
            // The save goes through TrackerQueries.update on the async runner, which receives
            // loader 0. The item is built as kind 2, the employee-row kind used in getAllRecords.
            new TrackerQueries().updateAsync(new TrackerItem(employerId, employeeId, shiftTypeId, projectId, startTime, shiftTemplateId, comment, 2, running.booleanValue()), getLoaderManager().getLoader(0));
            ((NotificationManager) c.getSystemService("notification")).notify((int) employeeId, buildNotification(employeeId, data.getStringExtra("employerName"), data.getStringExtra("employeeName"), data.getStringExtra("shiftTypeName"), data.getStringExtra("projectName")).build());
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<TrackerItem>> loader, List<TrackerItem> data) {
        LinearLayout emptyStateBlock = (LinearLayout) getActivity().findViewById(R.id.empty_state_common);
        // The tracker hint is written into the empty-state block only when the counter call
        // returns 1; every other return takes the else branch, which changes only the block's
        // visibility.
        if (TimesheetUtils.incrementCounterPref("trackerEmptyState") == 1) {
            ((TextView) getActivity().findViewById(R.id.empty_state_text)).setText(getString(R.string.hint_tracker));
            emptyStateBlock.setVisibility(0);
        } else {
            emptyStateBlock.setVisibility(8);
        }
        // Copying into a fresh list means a null load result still gives the adapter an empty list
        // rather than null.
        List<TrackerItem> items = new ArrayList<>();
        if (data != null) {
            for (TrackerItem record : data) {
                items.add(record);
            }
        }
        if (this.adapter != null) {
            this.adapter.setItems(items);
        }
        // Each finished load restarts the one-second refresh.
        scheduleRefresh();
    }

    /**
     * Sends every field of the tapped row to TrackerActivity. Name extras are added only when the
     * related object exists, so otherwise the activity finds them absent.
     */
    @Override
    public void onItemClick(int section, long position, ListItem2 item) {
        TrackerItem record = (TrackerItem) item;
        if (record != null) {
            Intent intent = new Intent(getActivity(), TrackerActivity.class);
            // Extra keys follow the table mapping in TrackerQueries.add; getParentId() holds the
            // template.
            intent.putExtra("employerId", record.getEmployerId());
            intent.putExtra("employerName", record.getHeaderName());
            intent.putExtra("employeeId", record.getEmployeeId());
            if (record.getEmployee() != null) {
                intent.putExtra("employeeName", record.getEmployee().getPerson().getName());
            }
            intent.putExtra("shiftTypeId", record.getShiftTypeId());
            if (record.getShiftType() != null) {
                intent.putExtra("shiftTypeName", record.getShiftType().getName());
            }
            intent.putExtra("shiftTemplateId", record.getParentId());
            if (record.getShiftTemplate() != null) {
                // The template label uses the same join as the notification: type "Day" with
                // project "Alpha" gives "Day, Alpha", and a project alone gives "Alpha".
                String templateDetails = "";
                if (record.getShiftTemplate().getShiftType() != null) {
                    templateDetails = record.getShiftTemplate().getShiftType().getName();
                }
                if (record.getShiftTemplate().getProject() != null) {
                    if (!templateDetails.isEmpty()) {
                        templateDetails = templateDetails + ", ";
                    }
                    templateDetails = templateDetails + record.getShiftTemplate().getProject().getName();
                }
                intent.putExtra("shiftTemplateName", templateDetails);
            }
            intent.putExtra("startTime", record.getStartTime());
            intent.putExtra("projectId", record.getProjectId());
            intent.putExtra("projectName", record.getProjectName());
            intent.putExtra("comment", record.getComment());
            intent.putExtra("id", record.getId());
            intent.putExtra("running", record.isRunning());
            // Request code 2 is the only one onActivityResult accepts.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Kind 1 rows are the employer headers built in getAllRecords and carry no tracker, so they
     * are ignored. For a running tracker, the notification is posted again and widgets are
     * refreshed. Otherwise the notification with the employee's id is cancelled and the stop is
     * passed to NotificationReceiver.onStopRequested.
     */
    @Override
    public void onItemAction(int section, int id, ListItem2 item) {
        TrackerItem tracker = (TrackerItem) item;
        if (tracker != null && tracker.getKind() != 1) {
            try {
                if (tracker.isRunning()) {
                    Context context = getActivity();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                    String employeeName = tracker.getEmployee() != null ? tracker.getEmployee().getPerson().getName() : "";
                    String shiftTypeName = tracker.getShiftType() != null ? tracker.getShiftType().getName() : "";
                    notificationManager.notify((int) tracker.getEmployeeId(), buildNotification(tracker.getEmployeeId(), tracker.getHeaderName(), employeeName, shiftTypeName, tracker.getProjectName()).build());
                    TrackerAppWidgetProvider.updateWidgets();
                    return;
                }
                ((NotificationManager) getActivity().getSystemService("notification")).cancel((int) tracker.getEmployeeId());
                new NotificationReceiver().onStopRequested(tracker.getEmployeeId());
            } catch (Exception ex) {
                // A failure in either branch is logged here and not rethrown.
                TimesheetUtils.logErrorEvent("TrackerFragment.OnClick", ex);
            }
        }
    }

    /**
     * Leaves the adapter with an empty list, so it holds no rows from the reset loader.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<TrackerItem>> loader) {
        if (this.adapter != null) {
            this.adapter.setItems(new ArrayList());
        }
    }

    /**
     * Unregistering the receiver and cancelling the timer means neither reload requests nor timer
     * posts reach the fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        if (this.updateReceiver != null) {
            getActivity().unregisterReceiver(this.updateReceiver);
        }
        if (this.scheduleRefresh != null) {
            this.scheduleRefresh.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.time_tracker), "");
        RecyclerView employerListView = (RecyclerView) getActivity().findViewById(R.id.rv);
        employerListView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        // The adapter exists before initLoader is called, so the first onLoadFinished can fill it.
        this.adapter = new TrackerAdapter(getActivity(), this, this);
        employerListView.setAdapter(this.adapter);
        // This is the same id that onActivityResult reads with getLoader(0) and the receiver
        // passes to restartLoader.
        getLoaderManager().initLoader(0, null, this);
        ((CoordinatorLayout) getActivity().findViewById(R.id.coordinator)).setBackgroundColor(TimesheetUtils.getCardBackgroundColor(getActivity()));
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any "updateTracker" broadcast reloads every row from the database.
                TrackerFragment.this.getLoaderManager().restartLoader(0, null, TrackerFragment.this);
                long docDate = intent.getLongExtra("docDate", 0);
                // A positive docDate also shows a toast that names the saved shift's date in the
                // device's date format.
                if (docDate > 0) {
                    Toast.makeText(TrackerFragment.this.getActivity(), TrackerFragment.this.getString(R.string.shift_of) + " " + DateFormat.getDateFormat(TrackerFragment.this.getActivity()).format(Long.valueOf(intent.getLongExtra("docDate", 0))) + " " + TrackerFragment.this.getString(R.string.shift_saved) + ".", 1).show();
                }
            }
        };
        // Paired with the unregister call in onDestroy().
        IntentFilter updateIntentFilter = new IntentFilter("updateTracker");
        getActivity().registerReceiver(this.updateReceiver, updateIntentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds a blank shift, then removes it together with its entries.
        long shiftId = new ShiftTable().addShift(new ShiftDetails(0, 0, 0, 0, 0, 0, "", 0));
        new ShiftTable().deleteShift(new ShiftDetails(0, 0, 0, 0, 0, 0, "", shiftId));
        new EpdTable().deleteForShift(shiftId);
    }
}
