/*
 * Tests shift templates end to end on the main work log. A template with a linked holiday extra
 * pay is picked, its hours are entered, and the resulting shift is saved and checked. Templates
 * are also created, validated and swiped away from the picker list. Each started screen is built
 * from the request the previous screen made, and its result is passed back by hand, so next and
 * handBack must alternate, one screen at a time.
 */
package com.nortaria.timesheet.shift_templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.shifts.ShiftActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.shifts.WorkLogTest;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ExtraPayTable;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tables.StEpdTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** A shift from a template, and the template list behind the work log's "template" item. */
public class ShiftTemplateTest extends WorkLogTest {

    /**
     * Shared between next and handBack, and copied into pending before the shift editor is saved;
     * each next overwrites it.
     */
    private IntentForResult started;

    /**
     * Lets queued work finish first so the start request exists, then builds, creates and shows
     * the requested screen and lets it settle.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        started = shadowOf(from).getNextStartedActivityForResult();
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return activity;
    }

    private void handBack(Activity to, Activity from) {
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private PickActivity openTemplates() {
        main.findViewById(R.id.fab_sheet_item_st).performClick();
        return next(main, PickActivity.class);
    }

    /**
     * Looks the holiday up by its shown, localized name among employer 1's extra pays, so the id
     * matches whatever the seeded data assigned. If it is absent, the test fails here rather than
     * with a wrong id.
     */
    private static long holidayId() {
        Bundle employer = new Bundle();
        employer.putLong("employerId", 1);
        for (ExtraPay pay : new ExtraPayTable().listAll(employer)) {
            if (RuntimeEnvironment.getApplication().getString(R.string.ep_holiday).equals(pay.getName())) {
                return pay.getRecordId();
            }
        }
        throw new AssertionError("no Holiday");
    }

    @Test
    public void addShiftFromTemplate() {
        seed();
        new ShiftTemplateTable().add(new ShiftTemplate(1, 1, 1, 1, "from template", 0), done());
        // The link uses the list package's ShiftTemplate, written out in full because the simple
        // name already means this package's class.
        new StEpdTable().add(new com.nortaria.timesheet.shift_templates.list.ShiftTemplate(1, holidayId(), 0));
        PickActivity picker = openTemplates();
        tap(((RecyclerView) picker.findViewById(R.id.rv)).getChildAt(0));
        handBack(main, picker);
        StDurationActivity duration = next(main, StDurationActivity.class);
        ((EditText) duration.findViewById(R.id.hour_edit)).setText("10");
        shadowOf(duration).clickMenuItem(R.id.action_save);
        handBack(main, duration);
        ShiftActivity editor = next(main, ShiftActivity.class);
        pending = started;
        save(editor);
        ShiftDetails shift = shifts().get(0);
        // Ten hours typed give 600 minutes from start to end. Regular 480 plus overtime 60 account
        // for 540 of them, and the 60 overtime minutes pay 3000.
        assertEquals(600, (shift.getEndDate() - shift.getStartDate()) / 60000);
        assertEquals(480, shift.getRegularHours());
        assertEquals(60, shift.getOtHours());
        assertEquals(3000, shift.getOvertimePay().getValue());
        // The holiday is the template's only extra-pay link, so it makes up the whole epTotal of
        // 18000 for the new shift.
        assertEquals(18000, new EpdTable().getTotals(shift.getRecordId()).getLong("epTotal"));
    }

    @Test
    public void manageTemplates() {
        seed();
        PickActivity picker = openTemplates();
        picker.findViewById(R.id.fab).performClick();
        ShiftTemplateActivity editor = next(picker, ShiftTemplateActivity.class);
        pick(editor, R.id.shift_type_edit);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Saving with only a shift type picked is refused with a toast naming the missing project,
        // and the editor stays open for the next picks.
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.project), ShadowToast.getTextOfLatestToast());
        pick(editor, R.id.project_edit);
        pick(editor, R.id.fab, main.getString(R.string.ep_holiday));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        handBack(picker, editor);
        RecyclerView rv = picker.findViewById(R.id.rv);
        assertEquals(1, rv.getChildCount());
        Bundle template = new Bundle();
        template.putLong("stId", 1);
        // The saved template is read back as id 1, and its only extra-pay link is the holiday
        // picked in the editor.
        assertEquals(holidayId(), new StEpdTable().getAllRecords(template).get(0).getExtraPayId());
        swipe(picker, rv, rv.getChildAt(0));
        assertEquals(0, rv.getChildCount());
        // Swiping the template also removes its extra-pay links; the table answers null, not an
        // empty list, once none are left.
        assertNull(new StEpdTable().getAllRecords(template));
        assertEquals(0, new ShiftTemplateTable().getCount());
    }
}
