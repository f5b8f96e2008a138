/*
 * Runs a home-screen widget that lists shift templates. onUpdate binds each widget's list to
 * TemplateRemoteViewsService. It also sets one broadcast template aimed back at this provider with
 * the template touch action. Each row's fill-in extras, built in TemplateRemoteViewsFactory, merge
 * into that template. onReceive copies those extras into an intent for StDurationActivity, or
 * opens PurchaseActivity when the trial limit check fails. updateWidgets can be called from
 * anywhere to ask every placed instance to refresh.
 */
package com.nortaria.timesheet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.shift_templates.StDurationActivity;

public class TemplateAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Sends an ACTION_APPWIDGET_UPDATE broadcast listing every placed widget id, which
	 * AppWidgetProvider routes to onUpdate. Any exception is swallowed, so a failed refresh stays
	 * silent.
	 */
	public static void updateWidgets() {
		try {
			Context context = App.getInstance();
			Intent intent = new Intent(context, TemplateAppWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TemplateAppWidgetProvider.class));
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Only the row-tap action is handled here. All other broadcasts, including widget updates,
		// go straight to super.onReceive.
		if (action.equals("com.nortaria.timesheet.TOUCH_ACTION_TEMPLATE")) {
			try {
				// A missing id reads as 0, as do the other missing long extras below.
				long templateId = intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_ID_TEMPLATE", 0);
				// Each row extra is copied under the short key given to the shift screen, with
				// widgetCopy set to true.
				Intent shift = new Intent(App.getInstance(), StDurationActivity.class)
					.putExtra("widgetCopy", true)
					.putExtra("employerId", intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYER_ID_TEMPLATE", 0))
					.putExtra("employeeId", intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE_ID_TEMPLATE", 0))
					.putExtra("shiftTypeId", intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_ID_TEMPLATE", 0))
					.putExtra("employerName", intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYER_NAME_TEMPLATE"))
					.putExtra("employeeName", intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE_NAME_TEMPLATE"))
					.putExtra("shiftTypeName", intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_NAME_TEMPLATE"))
					.putExtra("startTime", intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_START_TIME_TEMPLATE", 0))
					.putExtra("shiftTypeDuration", intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_DURATION_TEMPLATE", 0))
					.putExtra("projectId", intent.getLongExtra("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_ID_TEMPLATE", 0))
					.putExtra("projectName", intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_NAME_TEMPLATE"))
					.putExtra("comment", intent.getStringExtra("com.nortaria.timesheet.EXTRA_ITEM_COMMENT_TEMPLATE"))
					.putExtra("id", templateId);
				// The "new shift" item carries a negative id and gets a default duration
				if (templateId < 0) {
					// This reuses the shiftTypeDuration key, so it replaces the copied value with
					// 8 * 60 = 480 for the negative-id item.
					shift.putExtra("shiftTypeDuration", 8 * 60L);
				}
				TrialManager trialManager = new TrialManager();
				// When checkLimit returns false, the purchase screen opens instead and the shift
				// screen is never started.
				if (!trialManager.checkLimit()) {
					Intent intentStart = new Intent(App.getInstance(), PurchaseActivity.class);
					// NEW_TASK is required because the activity is started from the application
					// context, not from an activity.
					intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().startActivity(intentStart);
					return;
				} else {
					shift.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getInstance().startActivity(shift);
				}
			} catch (Exception eFrontAct) {
			}
		}

		// Runs for every action, so the standard widget broadcasts still reach onUpdate and the
		// other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			// Uses the same tracker_appwidget layout and template_list view as the tracker widget.
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget);

			try {
				// Set up the intent that starts the TemplateRemoteViewsService, which will
				// provide the views for this collection.
				Intent intent = new Intent(context, TemplateRemoteViewsService.class);
				// Add the app widget ID to the intent extras.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// The service intent carries the widget id, so each widget gets its own adapter.
				rv.setRemoteAdapter(R.id.template_list, intent);

				// Here we setup the a pending intent template. Individuals items in a collection
				// cannot setup their own pending intents, instead, the collection as a whole can
				// setup a pending intent template, and the individual items can set a fillInIntent
				// to create unique behavior on an item to item basis.
				Intent viewIntent = new Intent(context, TemplateAppWidgetProvider.class);
				viewIntent.setAction("com.nortaria.timesheet.TOUCH_ACTION_TEMPLATE");
				// Extras don't count in PendingIntent matching. With request code 0, every widget
				// shares one PendingIntent, and FLAG_UPDATE_CURRENT leaves it holding the last
				// widget's id.
				viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				PendingIntent viewPendingIntent = PendingIntent.getBroadcast(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setPendingIntentTemplate(R.id.template_list, viewPendingIntent);

				// This makes the factory rerun onDataSetChanged and reload the template list.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.template_list);
				appWidgetManager.updateAppWidget(appWidgetId, rv);
			} catch (Exception e) {
				// A failure for one widget is logged and the loop moves on to the next.
				TimesheetUtils.logErrorEvent("TemplateAppWidgetProvider", e);
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
