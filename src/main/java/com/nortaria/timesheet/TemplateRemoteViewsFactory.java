/*
 * Supplies the rows of the template widget list. onDataSetChanged rebuilds shiftTemplates with a
 * quick "new shift" entry first. That entry has id -1 and uses the employer and employee ids
 * stored under the pager preferences. After it come the templates of every employer. getViewAt
 * draws a row with a background from the shift type's time-type color and black or white text
 * chosen for contrast. Each row gets a fill-in intent whose extras
 * TemplateAppWidgetProvider.onReceive reads back.
 */
package com.nortaria.timesheet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.ColorUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.shift_templates.ShiftTemplate;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.ShiftTemplateTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class TemplateRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	/**
	 * Stays null until the first onDataSetChanged, and getCount reports 0 until then.
	 */
	private List<ShiftTemplate> shiftTemplates;

	public TemplateRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return shiftTemplates == null || shiftTemplates.size() == 0 ? 0 : shiftTemplates.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.shift_template_appwidget_item);

		try {
			// Returns the bare layout when no list has been loaded yet.
			if (shiftTemplates == null || shiftTemplates.size() < position) return view; // Do Nothing, return empty view

			ShiftTemplate shiftTemplate = shiftTemplates.get(position);

			// A negative id marks the quick entry added in onDataSetChanged, which shows a fixed
			// label instead of names.
			if (shiftTemplate.getId() < 0) {
				view.setTextViewText(R.id.name, App.getInstance().getString(R.string.new_shift));
			} else {
				view.setTextViewText(R.id.name, shiftTemplate.getEmployerName() + ", " + shiftTemplate.getEmployeeName());
			}

			// Set time of template
			String startTime = "";
			// White is used when there is no shift type or no time type.
			int color = Color.WHITE;
			if (shiftTemplate.getShiftType() != null) {
				long t = shiftTemplate.getShiftType().getStartTime();
				// DateFormat.getTimeFormat follows the device's 12/24-hour setting. The project is
				// appended to this text after ", " only when the text is not empty, as in "Day
				// 08:00, Build" versus just "Build".
				String timeFormat = DateFormat.getTimeFormat(App.getInstance()).format(t);
				startTime = (shiftTemplate.getShiftType().getName() + " " + timeFormat);
				if (shiftTemplate.getShiftType().getTimeType() != null) {
					color = shiftTemplate.getShiftType().getTimeType().getColor();
				}
			}

			// Calls setBackgroundColor on the remote row view by method name.
			view.setInt(R.id.back, "setBackgroundColor", color);

			// Set shift type name of template
			view.setTextViewText(R.id.shift_type, (shiftTemplate.getProject() != null ? (startTime
				+ (startTime.isEmpty() ? "" : ", ") + shiftTemplate.getProject().getName()) : startTime));

			// Set epd of template
			if (!shiftTemplate.getEpd().isEmpty()) {
				view.setTextViewText(R.id.epd, shiftTemplate.getEpd());
			} else {
				view.setTextViewText(R.id.epd, "");
			}

			// Text colour is picked against the background: black on light colours, white on dark
			// ones.
			if (ColorUtils.isLightColor(color)) {
				view.setInt(R.id.name, "setTextColor", Color.BLACK);
				view.setInt(R.id.shift_type, "setTextColor", Color.BLACK);
				view.setInt(R.id.epd, "setTextColor", Color.BLACK);
			} else {
				view.setInt(R.id.name, "setTextColor", Color.WHITE);
				view.setInt(R.id.shift_type, "setTextColor", Color.WHITE);
				view.setInt(R.id.epd, "setTextColor", Color.WHITE);
			}

			// Initializing Intent Parameters
			Bundle extras = new Bundle();
			// These keys are the ones TemplateAppWidgetProvider.onReceive reads when the row is
			// tapped.
			extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYER_ID_TEMPLATE", shiftTemplate.getEmployerId());
			extras.putString("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYER_NAME_TEMPLATE", shiftTemplate.getEmployerName());
			extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE_ID_TEMPLATE", shiftTemplate.getEmployeeId());
			extras.putString("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE_NAME_TEMPLATE", shiftTemplate.getEmployeeName());
			extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_ID_TEMPLATE", shiftTemplate.getShiftTypeId());

			// Start time is now unless the template has a shift type
			long shiftTime = Calendar.getInstance().getTimeInMillis();
			// Without a shift type, the name and duration extras are left out, so the receiver
			// reads null and 0, and the start time stays at now.
			if (shiftTemplate.getShiftType() != null) {
				extras.putString("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_NAME_TEMPLATE", shiftTemplate.getShiftType().getName());
				extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_DURATION_TEMPLATE", shiftTemplate.getShiftType().getDuration());
				shiftTime = shiftTemplate.getShiftType().getStartTime();
			}
			extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_START_TIME_TEMPLATE", shiftTime);

			extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_ID_TEMPLATE", shiftTemplate.getProjectId());
			if (shiftTemplate.getProject() != null) {
				// An empty string is sent when there is no project, so the receiver never gets
				// null here.
				extras.putString("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_NAME_TEMPLATE", shiftTemplate.getProject().getName().toString());
			} else {
				extras.putString("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_NAME_TEMPLATE", "");
			}
			extras.putString("com.nortaria.timesheet.EXTRA_ITEM_COMMENT_TEMPLATE", shiftTemplate.getComment());
			// The quick entry sends -1, which makes the provider substitute its default duration.
			extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_ID_TEMPLATE", shiftTemplate.getId());

			// Extras in the fill-in intent merge into the provider's pending-intent template when
			// the row is clicked.
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			// Make it possible to distinguish the individual on-click
			// action of a given item
			view.setOnClickFillInIntent(R.id.back, fillInIntent);
		} catch (Exception e) {
		}
		// If anything above throws, the partly filled view is still returned.
		return view;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host show its default loading view.
		return null; // Nothing to do
	}

	@Override
	public void onDataSetChanged() {

		// A fresh list is built on every refresh, so removed templates disappear.
		shiftTemplates = new ArrayList<>();

		// Insert quick template
		ShiftTemplate addTemplate = new ShiftTemplate(TimesheetUtils.getLongPref("employerIdPager"),
			TimesheetUtils.getLongPref("employeeIdPager"), 0, 0, "", -1);
		// Names are only looked up when the stored id is positive. Otherwise they stay empty.
		String employerFullName = "";
		if (TimesheetUtils.getLongPref("employerIdPager") > 0) {
			Employer enCu = new EmployerTable().getRecord(TimesheetUtils.getLongPref("employerIdPager"));
			employerFullName = enCu != null ? enCu.getName() : "";
		}
		String employeeFullName = "";
		if (TimesheetUtils.getLongPref("employeeIdPager") > 0) {
			// Both the employer and the employee id are needed to find the employee.
			Employee emCu = (new EmployeeATable()).get(TimesheetUtils.getLongPref("employerIdPager"), TimesheetUtils.getLongPref("employeeIdPager"));
			employeeFullName = emCu != null ? emCu.getPerson().getName() : "";
		}
		addTemplate.setLinks(employerFullName, employeeFullName, null, null, "", null);
		// Added before the stored templates, so the quick entry is always the first row.
		shiftTemplates.add(addTemplate);

		// Templates are fetched one employer at a time through the employerId argument and
		// appended in employer order. A null list is skipped.
		List<Employer> allEr = new EmployerTable().getAllRecords(null);
		if (allEr != null) {
			for (Employer er : allEr) {
				Bundle args = new Bundle();
				args.putLong("employerId", er.getId());

				List<ShiftTemplate> templates = new ShiftTemplateTable().getAllRecords(args);
				if (templates != null) {
					for (ShiftTemplate tm : templates) {
						shiftTemplates.add(tm);
					}
				}
			}
		}

	}

	@Override
	public boolean hasStableIds() {
		// False because ids are list positions and move whenever templates are added or removed.
		return false;
	}

}
