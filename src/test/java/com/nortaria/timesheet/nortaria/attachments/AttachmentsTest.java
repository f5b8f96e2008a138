package com.nortaria.timesheet.nortaria.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.MainActivity;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.employees.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.exp_doc.ExpDocActivity;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.exp_doc.exp.ExpActivity;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.a.AttachmentTable;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployeeTable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.ShiftTable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Attachments of a shift (its row menu) and of an expense line (its editor). */
public class AttachmentsTest extends AppTest {

    /** A gallery / file picker's provider: serves files of its own folder with name and path. */
    public static class Picker extends ContentProvider {
        static File dir() {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "picker");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // The middle segment ("files" or "images") is ignored. Projection and selection are
            // ignored too, so this always returns exactly one row, even for a file that no longer
            // exists.
            File file = new File(dir(), uri.getLastPathSegment());
            // The display name is the bare file name. attachAndUse expects that name to be offered
            // as the default description, for example "photo.png".
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getName(), file.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file opens read-only and throws FileNotFoundException once it is deleted.
            // copyOutlivesThePickedFile deletes it only after the copy is made.
            return ParcelFileDescriptor.open(new File(dir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * This member and the ones below are the abstract members a ContentProvider must have. The
         * app only ever reads from this provider.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void devices() throws IOException {
        Robolectric.setupContentProvider(Picker.class, "picker");
        // The folder must exist before the two files are written into it.
        Picker.dir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(Picker.dir(), "photo.png"))) {
            // A real 8x8 PNG, so the gallery pick hands back decodable image bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(Picker.dir(), "receipt.pdf"))) {
            // The bytes read back through the viewer URI prove that the app's copy holds the
            // picked content.
            out.write("%PDF-1.4 receipt".getBytes());
        }
        // a gallery, a file chooser and a viewer are installed
        handles(Intent.ACTION_PICK, "image/*");
        // With these filters the package manager finds an installed activity for each intent the
        // app starts with these actions.
        handles(Intent.ACTION_CHOOSER, null);
        handles(MediaStore.ACTION_IMAGE_CAPTURE, null);
        handles(Intent.ACTION_VIEW, "*/*");
    }

    private static void handles(String action, String type) {
        ComponentName app = new ComponentName("other.app", action);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts match only filters that declare the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
            if (action.equals(Intent.ACTION_VIEW)) {
                // The viewer filter also accepts content URIs, such as the ones the app's file
                // provider hands out.
                filter.addDataScheme("content");
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A bad MIME type fails the setup at once instead of leaving a handler unregistered.
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void shiftAttachments() {
        Activity screen = shiftScreen();
        // task_name2 shows the employee that people() added.
        assertEquals("Ann", String.valueOf(((TextView) screen.findViewById(R.id.task_name2)).getText()));
        // The shift's own id is the owner id its attachments are stored under.
        attachAndUse(screen, Attachment.ItemSource.ShiftA, shiftId);
    }

    /**
     * Set by shiftScreen and expenseDoc; shiftDeleted reuses it to delete the shift from the work
     * log.
     */
    private MainActivity main;
    /**
     * The id addShift returns. It is the owner id in every AttachmentTable query on the shift
     * screen.
     */
    private long shiftId;

    /** A shift of today in the work log, and its attachments screen opened from its row menu. */
    private Activity shiftScreen() {
        // Adds the employer, the employee and the assignment the shift is built on. "Ann" then
        // shows on the attachments screen.
        people();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        // The shift starts at 08:00 today and ends 9 × 3,600,000 = 32,400,000 ms later, at 17:00.
        shiftId = new ShiftTable().addShift(new ShiftDetails(start.getTimeInMillis(),
                start.getTimeInMillis() + 9 * 3600000L, 1, 1, 1, 0, "", 0));
        main = startMain();
        // The shift is the only row in the work log, so row 0 is the one whose menu opens
        // attachments.
        rowMenu(((RecyclerView) main.findViewById(R.id.rv)).getChildAt(0), R.id.action_attach);
        // The attachments screen is started without a result and built from that intent. Idle lets
        // its list load.
        Activity screen = Robolectric.buildActivity(AttachmentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    /** Permission refused, no result intent, an empty description: nothing is stored or copied. */
    @Test
    public void nothingSaved() {
        Activity screen = shiftScreen();
        // Picking a file prompts for storage access, and the prompt is refused here. The app then
        // shows the permission message in an alert dialog.
        pick(screen, R.id.action_add_file, new Intent().setData(Uri.parse("content://picker/files/receipt.pdf")));
        answerPermission(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(screen.getString(R.string.message_permissionExternal),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A gallery pick that hands back no intent, then described and confirmed, stores nothing.
        pick(screen, R.id.action_add_image, null);
        describe("Photo");
        // Storage access is allowed this time, but the empty description still stores nothing and
        // copies nothing.
        add(screen, R.id.action_add_file, "content://picker/files/receipt.pdf", "");
        // getAllRecords returns null, not an empty list, when the owner has no attachments.
        assertNull(new AttachmentTable().getAllRecords(Attachment.ItemSource.ShiftA.ordinal(), shiftId, null));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.attachments_rv)).getChildCount());
        assertEquals(0, copies(screen).length);
    }

    /** A camera shot is saved from the bitmap it hands back; once its file is gone, it is no longer listed. */
    @Test
    public void cameraShot() {
        Activity screen = shiftScreen();
        // The camera hands back only a bitmap in the "data" extra, with no URI to copy from.
        pick(screen, R.id.action_camera_image, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(describe("Site").startsWith("Image_"));
        RecyclerView list = screen.findViewById(R.id.attachments_rv);
        // rowWith throws when no row shows the name, so this line works as the assertion that the
        // row is listed.
        rowWith(list, "Site");
        Attachment shot = new AttachmentTable().getAllRecords(Attachment.ItemSource.ShiftA.ordinal(), shiftId, null).get(0);
        assertEquals(Attachment.AttachmentType.Image, shot.getType());
        // The stored URI's path is a plain file path, so deleting that file removes the saved
        // image behind the row.
        assertTrue(new File(shot.getUri().getPath()).delete());
        // Rebuilding the screen from the same intent reloads the list. The row whose file is gone
        // is left out.
        screen = Robolectric.buildActivity(AttachmentsActivity.class, screen.getIntent()).setup().get();
        idle();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.attachments_rv)).getChildCount());
    }

    /** The attachment is the app's own copy: it stays listed and opens once the picked file is gone. */
    @Test
    public void copyOutlivesThePickedFile() {
        Activity screen = shiftScreen();
        add(screen, R.id.action_add_file, "content://picker/files/receipt.pdf", "Hotel bill");
        // The original is gone from the picker folder from here on, so a successful read can only
        // come from the app's copy.
        assertTrue(new File(Picker.dir(), "receipt.pdf").delete());
        screen = Robolectric.buildActivity(AttachmentsActivity.class, screen.getIntent()).setup().get();
        idle();
        rowWith(screen.findViewById(R.id.attachments_rv), "Hotel bill").findViewById(R.id.a_cardView).performClick();
        // The viewer's URI is read back through the content resolver and must hold the original
        // bytes.
        assertEquals("%PDF-1.4 receipt", read(screen, shadowOf(screen).getNextStartedActivity().getData()));
    }

    /** The same file picked twice gets two copies, so deleting one attachment leaves the other whole. */
    @Test
    public void samePickTwice() {
        Activity screen = shiftScreen();
        add(screen, R.id.action_add_file, "content://picker/files/receipt.pdf", "Hotel bill");
        add(screen, R.id.action_add_file, "content://picker/files/receipt.pdf", "Taxi");
        // Each pick makes its own file, so the two attachments do not share one copy.
        assertEquals(2, copies(screen).length);
        RecyclerView list = screen.findViewById(R.id.attachments_rv);
        // Deleting the first attachment removes only its own copy, and the second one still opens
        // with its full content.
        rowMenu(rowWith(list, "Hotel bill"), R.id.action_delete);
        rowWith(list, "Taxi").findViewById(R.id.a_cardView).performClick();
        assertEquals("%PDF-1.4 receipt", read(screen, shadowOf(screen).getNextStartedActivity().getData()));
    }

    /** Deleting a shift deletes its attachments and their copies. */
    @Test
    public void shiftDeleted() {
        Activity screen = shiftScreen();
        add(screen, R.id.action_add_file, "content://picker/files/receipt.pdf", "Hotel bill");
        assertEquals(1, copies(screen).length);
        // main still holds the work log the shift screen was opened from. Its only row is the
        // shift, which is deleted through the row menu.
        rowMenu(((RecyclerView) main.findViewById(R.id.rv)).getChildAt(0), R.id.action_delete);
        // The delete waits for confirmation. The positive button runs it, and idle lets the
        // cascade finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(new AttachmentTable().getAllRecords(Attachment.ItemSource.ShiftA.ordinal(), shiftId, null));
        assertEquals(0, copies(screen).length);
    }

    @Test
    public void expenseLineAttachments() {
        // The document is created with one line, so row 0 of its list is that line.
        Activity doc = expenseDoc(true);
        tap(((RecyclerView) doc.findViewById(R.id.rv)).getChildAt(0));
        idle();
        // The document starts the line editor for result, and that intent builds the editor.
        Activity line = Robolectric.buildActivity(ExpActivity.class, shadowOf(doc).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // The line is the first row of the ExpTable in a fresh database, so its owner id is 1.
        attachAndUse(line, Attachment.ItemSource.ExpenseA, 1);
    }

    /** An expense document of today (with one line, 5.00 of the first expense), opened from the work log. */
    private Activity expenseDoc(boolean withLine) {
        people();
        long now = System.currentTimeMillis();
        long docId = new ExpDocTable().add(new ExpDocRecord(now, 1, 1, "", 0));
        // newExpenseLine needs a document with no lines so that the FAB adds the first one.
        if (withLine) {
            new ExpTable().add(new ExpItem(docId, now, 1, true, 1, new Money(500), new Money(500), "", "", 0));
        }
        main = startMain();
        ((RecyclerView) main.findViewById(R.id.rv)).getChildAt(0).performClick();
        idle();
        Activity doc = Robolectric.buildActivity(ExpDocActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return doc;
    }

    /** A new line's attachments go with it when it is cancelled and stay under its id when saved. */
    @Test
    public void newExpenseLine() {
        Activity doc = expenseDoc(false);
        Activity line = newLine(doc);
        add(line, R.id.action_add_file, "content://picker/files/receipt.pdf", "Hotel bill");
        // The unsaved line's attachments are already stored under 1, the id the line gets once
        // saved.
        assertEquals(1, new AttachmentTable().getAllRecords(Attachment.ItemSource.ExpenseA.ordinal(), 1, null).size());
        // The home button cancels the new line. handBack then gives its result to the document.
        shadowOf(line).clickMenuItem(android.R.id.home);
        handBack(doc, line);
        // Cancelling removes the line's attachment records, and the next line removes its copied
        // files as well.
        assertNull(new AttachmentTable().getAllRecords(Attachment.ItemSource.ExpenseA.ordinal(), 1, null));
        assertEquals(0, copies(line).length);

        line = newLine(doc);
        add(line, R.id.action_add_file, "content://picker/files/receipt.pdf", "Taxi");
        shadowOf(line).clickMenuItem(R.id.action_save);
        handBack(doc, line);
        assertEquals(1, ((RecyclerView) doc.findViewById(R.id.rv)).getChildCount());
        // The saved line received id 1, which matches the owner id its attachment was stored under
        // while unsaved.
        assertEquals(1, new ExpTable().getRecord(1).getId());
        assertEquals("Taxi", new AttachmentTable().getAllRecords(Attachment.ItemSource.ExpenseA.ordinal(), 1, null).get(0).getName());
    }

    /**
     * Set by newLine and read by handBack. The result must go back with the same request intent
     * that started the editor.
     */
    private ShadowActivity.IntentForResult lineStarted;

    /** The document's FAB: an expense picked, the new line's editor. */
    private Activity newLine(Activity doc) {
        // The started-activities queue is emptied first, so the lookups below see only what this
        // FAB tap starts.
        shadowOf(doc.getApplication()).clearNextStartedActivities();
        doc.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(doc).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PickActivity.class, started.intent).setup().get();
        idle();
        tap(((RecyclerView) picker.findViewById(R.id.rv)).getChildAt(1)); // row 0 is the category title
        // The picker's result code and intent are handed back to the document, which then starts
        // the line editor.
        shadowOf(doc).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        lineStarted = shadowOf(doc).getNextStartedActivityForResult();
        Activity line = Robolectric.buildActivity(ExpActivity.class, lineStarted.intent).setup().get();
        idle();
        return line;
    }

    private void handBack(Activity doc, Activity line) {
        // Only valid after newLine has set lineStarted. It passes the editor's result code and
        // intent back to the document.
        shadowOf(doc).receiveResult(lineStarted.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        idle();
    }

    private static void people() {
        // In a fresh database these are the first rows of their tables.
        new EmployerTable().add(new Employer("Acme", false, 0));
        new EmployeeTable().add(new Employee("Ann", null, 0), false);
        new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(1, 1, new Money(2000), null, 0));
    }

    /**
     * Adds a photo from the gallery and a file from the chooser, opens the file, renames the
     * photo (an empty description changes nothing) and deletes the file.
     */
    private void attachAndUse(Activity screen, Attachment.ItemSource kind, long ownerId) {
        // add returns the description the dialog offered, which is the picked file's display name.
        assertEquals("photo.png", add(screen, R.id.action_add_image, "content://picker/images/photo.png", "Receipt photo"));
        assertEquals("receipt.pdf", add(screen, R.id.action_add_file, "content://picker/files/receipt.pdf", "Hotel bill"));
        RecyclerView list = screen.findViewById(R.id.attachments_rv);
        assertEquals(2, list.getChildCount());
        List<Attachment> stored = new AttachmentTable().getAllRecords(kind.ordinal(), ownerId, null);
        assertEquals(2, stored.size());

        rowWith(list, "Hotel bill").findViewById(R.id.a_cardView).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the app's own file provider. The copy's name is
        // digits, then "_receipt.pdf".
        assertTrue(String.valueOf(view.getData()).matches("content://com\\.nortaria\\.timesheet\\.fileprovider/files/\\d+_receipt\\.pdf"));
        // The MIME type follows the .pdf extension.
        assertEquals("application/pdf", view.getType());
        // Without this read grant, the viewer app could not open the provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4 receipt", read(screen, view.getData()));

        rowMenu(rowWith(list, "Receipt photo"), R.id.action_edit);
        // Confirming an empty description returns the name it offered and leaves the row's name
        // unchanged, as the next lookup shows.
        assertEquals("Receipt photo", describe(""));
        rowMenu(rowWith(list, "Receipt photo"), R.id.action_edit);
        describe("Taxi receipt");
        rowWith(list, "Taxi receipt");
        rowMenu(rowWith(list, "Hotel bill"), R.id.action_delete);
        // Only copies of the pdf match the filter in copies, so 0 means the deleted attachment's
        // file is gone while the photo remains.
        assertEquals(0, copies(screen).length);
        assertEquals(1, list.getChildCount());
        stored = new AttachmentTable().getAllRecords(kind.ordinal(), ownerId, null);
        assertEquals(1, stored.size());
        assertEquals("Taxi receipt", stored.get(0).getName());
        // Renaming keeps the attachment's type as Image.
        assertEquals(Attachment.AttachmentType.Image, stored.get(0).getType());
    }

    /** The app's copies of the picked receipt.pdf, each named after the time of its pick. */
    private static String[] copies(Activity screen) {
        // The filter matches copies of the picked pdf only. Photo copies are not counted.
        return screen.getFilesDir().list((dir, name) -> name.endsWith("_receipt.pdf"));
    }

    /** Picks a file with the FAB menu's action, allowing storage access; returns the description offered. */
    private static String add(Activity screen, int action, String picked, String description) {
        pick(screen, action, new Intent().setData(Uri.parse(picked)));
        // The prompt appears only while access is not yet granted. After the first grant in a
        // test, later adds skip it.
        if (screen.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            answerPermission(screen, PackageManager.PERMISSION_GRANTED);
        }
        return describe(description);
    }

    /** Opens the FAB menu, taps one of its actions and hands back what the app it starts returns. */
    private static void pick(Activity screen, int action, Intent result) {
        ViewGroup menu = screen.findViewById(R.id.multiple_actions);
        // The last child of the FAB group expands the menu, so the action buttons can be clicked.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        // The queue is emptied first, so the for-result lookup below finds the picker this action
        // started.
        shadowOf(screen.getApplication()).clearNextStartedActivities();
        screen.findViewById(action).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The result is always RESULT_OK. A null intent stands for a pick that handed nothing
        // back.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Answers the storage permission prompt as the system does. */
    private static void answerPermission(Activity screen, int answer) {
        // The permission request is recorded as an activity started for result. Its first
        // requested name must be the storage permission.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before the result arrives, so later checkSelfPermission calls
            // agree with the answer.
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Delivers the names and results extras in the same form the system returns for a
        // permission request.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
        idle();
    }

    /** Types a description into the open dialog and confirms it; returns what it offered. */
    private static String describe(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.name_edit);
        // The offered text is captured before it is overwritten, so callers can check the default
        // the app suggested.
        String offered = name.getText().toString();
        name.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return offered;
    }

    private static void rowMenu(View row, int item) {
        // button_frame opens the row's popup menu, and the chosen item is then run directly from
        // that menu.
        row.findViewById(R.id.button_frame).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static View rowWith(RecyclerView list, String name) {
        // The names seen are collected only to make the failure message show what the list held.
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.a_name)).getText());
            if (shown.equals(name)) {
                return list.getChildAt(i);
            }
            seen.add(shown);
        }
        throw new AssertionError("no row " + name + " in " + seen);
    }

    private static String read(Activity activity, Uri uri) {
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Reads the whole stream and decodes it with the platform default charset. An
            // IOException fails the test.
            return new String(in.readAllBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the first view in a row that listens for clicks, as a tap on the row does. */
    private static boolean tap(View view) {
        // Depth-first: a view with its own listener is clicked at once. Otherwise its children are
        // tried in order until one handles the click.
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
