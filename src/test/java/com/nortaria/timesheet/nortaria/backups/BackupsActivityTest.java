/*
 * Makes a backup while two employers exist, adds a third, then restores that backup from its list
 * entry and expects two employers again. This shows that the restore brings back the saved
 * database state.
 */
package com.nortaria.timesheet.nortaria.backups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.tables.EmployerTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back up the database and restore it from the drawer's Backups item. */
public class BackupsActivityTest extends AppTest {

    @Test
    public void backupThenRestoreBringsBackTheSavedEmployers() {
        EmployerTable employers = new EmployerTable();
        employers.add(new Employer("Acme", false, 0));
        employers.add(new Employer("Globex", false, 0));

        MainActivity main = startMain();
        openDrawerItem(main, R.string.backups);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        BackupsActivity backups = Robolectric.buildActivity(BackupsActivity.class, started).setup().get();
        ListView list = backups.findViewById(R.id.backups_list);
        // No backups exist at the start, so the first backup becomes entry 0 of the list.
        assertEquals(0, list.getAdapter().getCount());

        backups.findViewById(R.id.backup_button).performClick();
        // Idle lets the backup finish before the list is counted again.
        idle();
        assertEquals(1, list.getAdapter().getCount());

        // Added after the backup, so the restore must drop this employer.
        employers.add(new Employer("Initech", false, 0));
        assertEquals(3, employers.getCount());

        // Clicking the entry asks for confirmation. The positive button runs the restore, and idle
        // lets it complete.
        list.performItemClick(null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A new EmployerTable reads from the restored database.
        assertEquals(2, new EmployerTable().getCount());
    }
}
