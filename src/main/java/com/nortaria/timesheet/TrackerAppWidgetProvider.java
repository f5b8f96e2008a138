/*
 * Runs the tracker home-screen widget. onUpdate binds each widget's list to
 * TrackerRemoteViewsService and sets a broadcast template with the tracker touch action. In
 * onReceive, a row whose employee extra is exactly 1 toggles that tracker's running state.
 * Starting records the start time, clears the comment and posts an ongoing notification with a
 * stop action. Stopping cancels the notification and calls NotificationReceiver. Both paths then
 * store the new running flag and refresh the widgets. Any other tap opens MainActivity.
 */
package com.nortaria.timesheet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tracker.TrackerQueries;

import java.util.Calendar;

public class TrackerAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Sends an ACTION_APPWIDGET_UPDATE broadcast listing every placed tracker widget, which
	 * AppWidgetProvider routes to onUpdate. Exceptions are swallowed.
	 */
	public static void updateWidgets() {
		try {
			Context context = App.getInstance();
			Intent intent = new Intent(context, TrackerAppWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TrackerAppWidgetProvider.class));
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	private void cancelNotification(long slotId) {
		// The notification id is the slot id cast to int, the same one showNotification uses, so
		// cancel removes the notification posted for that slot.
		Integer notificationId = (int) slotId;
		NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);

		NotificationReceiver freceiver = new NotificationReceiver();
		// After the notification is gone, the stop is passed to NotificationReceiver for that
		// slot.
		freceiver.onStopRequested(slotId);
	}

	private void showNotification(long slotId, String employerName, String employeeName, String shiftTypeName, String projectName) {
		Integer notificationId = (int) slotId;
		NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same slot id replaces the slot's existing notification.
		notificationManager.notify(notificationId, buildNotification(slotId, employerName, employeeName, shiftTypeName, projectName).build());
	}

	private NotificationCompat.Builder buildNotification(long slotId, String employerName, String employeeName, String shiftTypeName, String projectName) {
		// CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a new
		// one.
		PendingIntent pi = PendingIntent.getActivity(App.getInstance(), 0, new Intent(App.getInstance(), MainActivity.class).setFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)), 0);

		Intent intent = new Intent();
		intent.setAction("stop");
		intent.putExtra("employeeId", slotId);
		// Using the slot id as request code gives each slot its own stop PendingIntent.
		// FLAG_CANCEL_CURRENT discards any earlier one for that slot.
		PendingIntent pIntent = PendingIntent.getBroadcast(App.getInstance(), (int) slotId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The subtext joins shift and project. For example, shift "Night" and project "Site A"
		// give "Night, Site A". With no shift name it shows the project alone, and with an empty
		// project it shows just the shift name. Ongoing keeps the notification from being swiped
		// away.
		return new NotificationCompat.Builder(App.getInstance())
			.setSmallIcon(R.drawable.ic_schedule_white_24dp)
			.setContentTitle(employeeName)
			.setContentText(employerName)
			.setSubText((!projectName.isEmpty() ? (shiftTypeName == null || shiftTypeName.isEmpty() ? projectName : shiftTypeName + ", " + projectName) : shiftTypeName))
			.setTicker(projectName)
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_HIGH)
			.setOnlyAlertOnce(true)
			.setContentIntent(pi)
			.addAction(R.drawable.ic_stop_white_24dp, App.getInstance().getString(R.string.stop), pIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals("com.nortaria.timesheet.TOUCH_ACTION")) {
			long employeeId = intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE", 0);
			// Only a value of exactly 1 toggles. An absent extra (0) or any other value takes the
			// branch that opens the main screen.
			if (employeeId == 1) {
				// Tapping a tracker item toggles its timer
				Boolean newState = !(intent.getBooleanExtra("com.nortaria.timesheet.EXTRA_ITEM_RUNNING", false));
				long currentId = intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_ID", 0);
				String employeeName = intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_NAME");
				String employerName = intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYER_NAME");
				String shiftName = intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_NAME");
				String prjName = intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_NAME");
				// A missing tracker id reads as 0, and the tap is then ignored.
				if (currentId > 0) {
					try {
						if (newState) {
							long startTime = Calendar.getInstance().getTimeInMillis();
							new TrackerQueries().updateStartTime(startTime, currentId);
							new TrackerQueries().clearComment(currentId);
							showNotification(currentId, employerName, employeeName, shiftName, prjName);
						} else {
							cancelNotification(currentId);
						}
						// The running flag is stored after the notification work in both branches.
						// The refresh broadcast then redraws the rows with the new state.
						new TrackerQueries().updateRunning(newState, currentId);
						TrackerAppWidgetProvider.updateWidgets();
					} catch (Exception ex) {
						// Errors are logged and the widget is left as it was.
						TimesheetUtils.logErrorEvent("TrackerAppWidgetProvider.OnReceive", ex);
					}
				}
			} else {
				try {
					Intent intentStart = new Intent(App.getInstance(), MainActivity.class);
					// NEW_TASK is required because the activity is started from the application
					// context.
					intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().startActivity(intentStart);
				} catch (Exception eFrontAct) {
				}
			}
		}

		// Runs for every action, so standard widget broadcasts still reach onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget);

			try {
				// Set up the intent that starts the TrackerRemoteViewsService, which will
				// provide the views for this collection.
				Intent intent = new Intent(context, TrackerRemoteViewsService.class);
				// Add the app widget ID to the intent extras.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// The service intent carries the widget id, so each widget gets its own adapter.
				rv.setRemoteAdapter(R.id.template_list, intent);

				// Here we setup the a pending intent template. Individuals items in a collection
				// cannot setup their own pending intents, instead, the collection as a whole can
				// setup a pending intent template, and the individual items can set a fillInIntent
				// to create unique behavior on an item to item basis.
				Intent viewIntent = new Intent(context, TrackerAppWidgetProvider.class);
				viewIntent.setAction("com.nortaria.timesheet.TOUCH_ACTION");
				viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				// Extras don't count in PendingIntent matching. With request code 0, every tracker
				// widget shares one PendingIntent that holds the last widget's id.
				PendingIntent viewPendingIntent = PendingIntent.getBroadcast(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setPendingIntentTemplate(R.id.template_list, viewPendingIntent);

				// This makes the list's factory reload its data before the views are pushed.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.template_list);
				appWidgetManager.updateAppWidget(appWidgetId, rv);
			} catch (Exception e) {
				// A failure for one widget is logged and the loop moves on.
				TimesheetUtils.logErrorEvent("TrackerAppWidgetProvider", e);
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
