/*
 * Manages st_epd rows, which link a shift template (st_id) to an extra pay definition (epd_id).
 * Each link is carried as a ShiftTemplate object that holds the template id, the pay definition id
 * and the link row's own id, with its pay type filled in through ExtraPayTable. Reads run
 * directly; add and the deletes are also wrapped as Task objects for the inherited execute, and a
 * single-link delete broadcasts "updateTotals" afterwards.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.shift_templates.list.ShiftTemplate;

import java.util.ArrayList;
import java.util.List;

public class StEpdTable extends AsyncRunner<ShiftTemplate> {
	/**
	 * Builds a ShiftTemplate from the template id, then the pay definition id, then the link row's
	 * own _id, and attaches the pay type for that employer.
	 */
	private ShiftTemplate fromCursor(Cursor cursor, long employerId) {
		long stEpdId = CursorUtils.getLongColumn(cursor, "_id");
		long shiftTemplateId = CursorUtils.getLongColumn(cursor, "st_id");
		long extraPayDefId = CursorUtils.getLongColumn(cursor, "epd_id");
		ShiftTemplate stEpd = new ShiftTemplate(shiftTemplateId, extraPayDefId, stEpdId);
		stEpd.setPayType(new ExtraPayTable().getByEmployerAndId(employerId, extraPayDefId));
		return stEpd;
	}

	/**
	 * getId() supplies the template id for st_id here, not a link row id. Returns the insert
	 * result, or 0 after a logged exception.
	 */
	public long add(ShiftTemplate shiftTemplate) {
		long id = 0;
		ContentValues cv = new ContentValues();
		cv.put("st_id", shiftTemplate.getId());
		cv.put("epd_id", shiftTemplate.getExtraPayId());
		try {
			id = App.openDatabase().insert("st_epd", null, cv);
		} catch (Exception err) {
			TimesheetUtils.logErrorEvent("StEpdTable.add", err);
		}
		return id;
	}

	/**
	 * Always returns null, whatever the id.
	 */
	public String getUsageSummary(long epdId) {
		return null;
	}

	/**
	 * Filters on "stId" from extras. "employerId" is used only for the pay type lookup in
	 * fromCursor, not in the query. Returns null for null extras, no matching rows or a failed
	 * query.
	 */
	public List<ShiftTemplate> getAllRecords(Bundle extras) {
		List<ShiftTemplate> stEpds = null;
		Cursor cursorStEpds = null;
		if (extras != null) {
			long stId = extras.getLong("stId");
			long employerId = extras.getLong("employerId");
			try {
				cursorStEpds = App.openDatabase()
						.rawQuery("select * from st_epd where st_id = ? ",
								new String[] { Long.toString(stId) });
				if (cursorStEpds != null) {
					if (cursorStEpds.moveToFirst()) {
						stEpds = new ArrayList<ShiftTemplate>();
						do {
							ShiftTemplate stEpd = fromCursor(cursorStEpds, employerId);
							stEpds.add(stEpd);
						} while (cursorStEpds.moveToNext());
					}
				}
				if (cursorStEpds != null) {
					cursorStEpds.close();
				}
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("StEpdTable.getAllRecords", err);
			}
		}
		return stEpds;
	}

	/**
	 * Removes every link whose st_id equals the given id. Passes false to execute, as
	 * deleteForEmployer does.
	 */
	public void deleteForShift(long shiftId, Loader onLoadComplete) {
		Task deleteTask = new DeleteForShiftTask(shiftId);
		execute(deleteTask, onLoadComplete, false);
	}

	class DeleteForShiftTask implements Task {
		private long stId;

		public DeleteForShiftTask(long stId) {
			super();
			this.stId = stId;
		}

		@Override
		public void run() {
			try {
				App.openDatabase().delete("st_epd", " st_id=? ",
						new String[] { Long.toString(stId) });

			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("StEpdTable.deleteForShift", err);
			}
		}
	}

	public void deleteAsync(ShiftTemplate stEpd, Loader onLoadComplete) {
		Task deleteTask = new DeleteTask(stEpd);
		execute(deleteTask, onLoadComplete, true);
	}

	/**
	 * Deletes one link by getItemId(). The "updateTotals" broadcast is sent only if that delete
	 * did not throw.
	 */
	class DeleteTask implements Task {
		private ShiftTemplate stEpd;

		public DeleteTask(ShiftTemplate stEpd) {
			super();
			this.stEpd = stEpd;
		}

		@Override
		public void run() {
			try {
				App.openDatabase()
						.delete("st_epd", " _id=? ",
								new String[] { Long.toString(stEpd.getItemId()) });

				App.getInstance().sendBroadcast(new Intent("updateTotals"));
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("StEpdTable.delete_async", err);
			}
		}
	}

	public void deleteForEmployer(long employerId, Loader onLoadComplete) {
		Task deleteTask = new DeleteForEmployerTask(employerId);
		execute(deleteTask, onLoadComplete, false);
	}

	/**
	 * st_epd is not filtered by employer here. The employer's template ids are read from
	 * shift_template and their links are deleted one template at a time. If the employer's
	 * shift_template rows are already gone, nothing is deleted.
	 */
	class DeleteForEmployerTask implements Task {
		private long employerId;

		public DeleteForEmployerTask(long employerId) {
			super();
			this.employerId = employerId;
		}

		@Override
		public void run() {
			Cursor cursorTemplates = null;
			try {
				cursorTemplates = App.openDatabase().rawQuery(
						"select _id as stId from shift_template  where employer_id = ? ",
						new String[] { Long.toString(employerId) });
				if (cursorTemplates != null) {
					if (cursorTemplates.moveToFirst()) {
						do {
							// The query aliases _id as stId, so that is the column name read here.
							long stId = CursorUtils.getLongColumn(cursorTemplates, "stId");
							App.openDatabase().delete("st_epd", " st_id=? ", new String[] { Long.toString(stId) });
						} while (cursorTemplates.moveToNext());
					}
				}
				if (cursorTemplates != null) {
					cursorTemplates.close();
				}
			} catch (Exception err) {
				TimesheetUtils.logErrorEvent("StEpdTable.deleteForEmployer", err);
			}
		}
	}

	public void addAsync(ShiftTemplate shiftTemplate, Loader onLoadComplete) {
		Task addTask = new AddTask(shiftTemplate);
		execute(addTask, onLoadComplete, true);
	}

	/**
	 * Runs add and discards the returned id.
	 */
	class AddTask implements Task {
		private ShiftTemplate shiftTemplate;

		public AddTask(ShiftTemplate shiftTemplate) {
			super();
			this.shiftTemplate = shiftTemplate;
		}

		@Override
		public void run() {
			add(shiftTemplate);
		}
	}
}
