/*
 * Exercises the people list reached from the drawer. The tests add, rename, swipe away and undo
 * people, and refuse a blank name. They check that a person whose delete is refused stays in
 * place. A camera photo survives an undo and disappears once the delete goes through, after the
 * trial a second add opens the purchase screen instead, and the first person of the first employer
 * gets the typed rate. Each test stores or types its own data, waits on the main looper with idle
 * or idleFor, and only then checks list rows and table contents.
 */
package com.nortaria.timesheet.employees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.ClassifierCase;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.EmployeeTable;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

/** People from the drawer's Classifiers. */
public class EmployeesFragmentTest extends ClassifierCase {

    /**
     * Hands back the editor even when saving fails; a finished editor means the name was accepted.
     */
    private static Activity add(MainActivity main, String name) {
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        type(editor, R.id.name_edit, name);
        save(main, editor);
        return editor;
    }

    @Test
    public void people() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.people);
        RecyclerView rv = main.findViewById(R.id.clients_rv);
        assertTrue(add(main, "Ann Lee").isFinishing());
        assertTrue(add(main, "Bob Ray").isFinishing());
        // The rows come out in screen order, so comparing their string form pins both the names
        // and their order.
        assertEquals("[Ann Lee, Bob Ray]", rows(rv).toString());

        Activity editor = openEditor(main, row(rv, "Bob Ray").findViewById(R.id.swipable_content));
        assertEquals("Bob Ray", textOf(editor.findViewById(R.id.name_edit)));
        type(editor, R.id.name_edit, "Bob Roy");
        assertTrue(save(main, editor));
        assertEquals("[Ann Lee, Bob Roy]", rows(rv).toString());

        swipe(main, rv, "Ann Lee");
        assertEquals("[Bob Roy]", rows(rv).toString());
        // After the swipe the person is already gone from the table, not just hidden from the
        // list, and undo then puts the row back.
        assertEquals(1, new EmployeeTable().getCount());
        undo(main);
        assertEquals("[Ann Lee, Bob Roy]", rows(rv).toString());

        editor = add(main, " ");
        assertFalse(editor.isFinishing());
        assertEquals(main.getString(R.string.err_msg_name), error(editor, R.id.input_layout_name));
    }

    @Test
    public void assignedPersonIsNotDeleted() {
        // Stored directly before the screen starts; the swipe below must then leave the row and
        // the table count unchanged and show the unable-delete dialog.
        new EmployeeTable().add(new Employee("Ann Lee", Uri.EMPTY, 1500), true);
        MainActivity main = startMain();
        openDrawerItem(main, R.string.people);
        RecyclerView rv = main.findViewById(R.id.clients_rv);
        swipe(main, rv, "Ann Lee");
        assertEquals("[Ann Lee]", rows(rv).toString());
        assertEquals(1, new EmployeeTable().getCount());
        assertTrue(dialogMessage().startsWith(main.getString(R.string.unable_delete)));
    }

    @Test
    public void cameraPhotoStaysForUndoAndGoesWithTheDelete() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.people);
        RecyclerView rv = main.findViewById(R.id.clients_rv);
        Activity editor = openEditor(main, main.findViewById(R.id.fab));
        // Registers a stand-alone camera activity for the image-capture intent so the camera
        // button has a handler to start for a result.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        editor.findViewById(R.id.camera_button).performClick();
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Sends back a 64 by 64 bitmap under the data extra, as a camera thumbnail result, then
        // idles so the editor can handle it.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        idle();
        type(editor, R.id.name_edit, "Ann Lee");
        assertTrue(save(main, editor));
        // The saved person's photo uri points at the file made from that bitmap; its path becomes
        // the failure message if the file is missing.
        File photo = new File(new EmployeeTable().getAll(null).get(0).getPhotoUri().getPath());
        assertTrue(photo.getPath(), photo.exists());

        swipe(main, rv, "Ann Lee");
        undo(main);
        // An undone delete must leave the photo file in place.
        assertTrue(photo.exists());
        swipe(main, rv, "Ann Lee");
        // Advances the main looper four seconds so work delayed after a swipe with no undo runs;
        // only after that are the file and the row expected to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle();
        assertFalse(photo.exists());
        assertEquals(0, new EmployeeTable().getCount());
    }

    @Test
    public void afterTheTrialASecondPersonOpensThePurchase() {
        // Backdates the trial start by 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putLong("trialStart", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000).commit();
        MainActivity main = startMain();
        openDrawerItem(main, R.string.people);
        assertTrue(add(main, "Ann Lee").isFinishing());
        // Draining the started-activity queue means the next read sees only what the second tap
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens started so far
        }
        // With one person already stored, this tap must open the purchase screen and add no one.
        main.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, new EmployeeTable().getCount());
    }

    @Test
    public void theFirstEmployersFirstPersonGetsTheRateGiven() {
        // Adding an employer straight to the table makes the app start an activity through the
        // application, flagged newRecord; the test builds that editor itself from the intent.
        new EmployerTable().add(new Employer("Acme", false, 0));
        idle();
        Intent started = shadowOf(App.getInstance()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("newRecord", false));
        Activity editor = Robolectric.buildActivity(EmployeeActivity.class, started).setup().get();
        type(editor, R.id.name_edit, "Ann Lee");
        type(editor, R.id.rate_edit, "15.50");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        Bundle employer = new Bundle();
        // Looks up assignments of the employer with id 1, the first and only one stored.
        employer.putLong("employerId", 1);
        com.nortaria.timesheet.employees_a.Employee assigned = new EmployeeATable().getAll(employer).get(0);
        assertEquals(new EmployeeTable().getAll(null).get(0).getId(), assigned.getEmployeeId());
        // The typed 15.50 comes back as 1550, a value counted in hundredths.
        assertEquals(1550, assigned.getRate().getValue());
    }
}
