/*
 * Tests extra pays on the shift editor's second tab. Each test starts from openTab, which seeds
 * the work-log fixture, opens a new shift editor with person, shift type and project filled in,
 * and selects that tab. An extra pay is added by picking its kind from the list that the tab's FAB
 * opens, and the editor then starts an EpdActivity. nextEpd builds that activity, and saveEpd
 * feeds its result back to the editor through the shared started field, so nextEpd must run before
 * saveEpd. Totals are read back from EpdTable under id 1, the new shift's id.
 */
package com.nortaria.timesheet.shifts.epd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.shifts.ShiftActivity;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.shifts.WorkLogTest;
import com.nortaria.timesheet.tables.EpdTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Extra pays on the shift editor's second tab. */
public class EpdFragmentTest extends WorkLogTest {

    private ShiftActivity editor;
    /**
     * The EpdActivity start request taken from the editor by nextEpd. It holds only the latest
     * request, and saveEpd answers against its intent.
     */
    private ShadowActivity.IntentForResult started;

    /** A new shift on its extra-pays tab. */
    private void openTab() {
        seed();
        editor = newShift();
        fill(editor);
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
    }

    private EpdActivity nextEpd() {
        started = shadowOf(editor).getNextStartedActivityForResult();
        EpdActivity epd = Robolectric.buildActivity(EpdActivity.class, started.intent).setup().get();
        idle();
        return epd;
    }

    private void saveEpd(EpdActivity epd, String amount) {
        ((EditText) epd.findViewById(R.id.amount_edit)).setText(amount);
        shadowOf(epd).clickMenuItem(R.id.action_save);
        // The EpdActivity was built on its own rather than started by the editor, so without this
        // call the editor never learns of the saved extra pay.
        shadowOf(editor).receiveResult(started.intent, shadowOf(epd).getResultCode(), shadowOf(epd).getResultIntent());
        idle();
    }

    @Test
    public void extraPayOnShift() {
        openTab();
        pick(editor, R.id.fab, main.getString(R.string.ep_bonus));
        EpdActivity epd = nextEpd();
        ((EditText) epd.findViewById(R.id.min_edit)).setText("75");
        shadowOf(epd).clickMenuItem(R.id.action_save);
        // A minutes value of 75 is refused with the over-59 toast; clearing the field lets the
        // next save through.
        assertEquals(main.getString(R.string.err_msg_min59), ShadowToast.getTextOfLatestToast());
        ((EditText) epd.findViewById(R.id.min_edit)).setText("");
        saveEpd(epd, "25.00");
        save(editor);
        ShiftDetails shift = shifts().get(0);
        // Amounts are in cents, so 2500 is the 25.00 bonus.
        assertEquals(2500, new EpdTable().getTotals(shift.getRecordId()).getLong("epTotal"));
        // Expected row total: the day shift pays 8 net hours (9 h less the 60 min break) at 20.00,
        // which is 160.00, plus the 25.00 bonus, giving 185.00.
        assertEquals(new Money(18500).format(),
                String.valueOf(((TextView) rows().getChildAt(0).findViewById(R.id.total_amount)).getText()));
    }

    /** A row tap edits that extra pay and a swipe deletes it, not another shift's row. */
    @Test
    public void editAndDeleteExtraPay() {
        openTab();
        // An extra-pay row stored under id 99 with 7.00; the edit and swipe below must leave its
        // total at 700.
        long otherRow = new EpdTable().insert(new ShiftEpd(99, 1, 0, 0, new Money(0), new Money(700), "", 0));
        pick(editor, R.id.fab, main.getString(R.string.ep_bonus));
        saveEpd(nextEpd(), "25.00");
        RecyclerView rv = editor.findViewById(R.id.rv);
        tap(rowWith(rv, main.getString(R.string.ep_bonus)));
        saveEpd(nextEpd(), "30.00");
        // The total is 3000, not 5500, because the tap edits the existing row instead of adding a
        // second one.
        assertEquals(3000, new EpdTable().getTotals(1).getLong("epTotal"));
        assertEquals(700, new EpdTable().getTotals(99).getLong("epTotal"));
        swipe(editor, rv, rowWith(rv, main.getString(R.string.ep_bonus)));
        assertEquals(0, new EpdTable().getTotals(1).getLong("epTotal"));
        assertEquals(700, new EpdTable().getTotals(99).getLong("epTotal"));
    }

    /** On a saved shift made longer, "update" recomputes its hourly extra pay from the new hours. */
    @Test
    public void updatePushesPay() {
        openTab();
        pick(editor, R.id.fab, main.getString(R.string.ep_holiday));
        saveEpd(nextEpd(), "160.00");
        save(editor);
        // Reopens the saved shift from row 0's menu. pending is reassigned so that save answers on
        // this editor's intent.
        rowMenu(0, R.id.action_edit);
        pending = shadowOf(main).getNextStartedActivityForResult();
        editor = Robolectric.buildActivity(ShiftActivity.class, pending.intent).setup().get();
        editor.findViewById(R.id.end_time_edit).performClick();
        // Moves the end from 17:00 to 19:00, so 11 h less the 60 min break gives 10 net hours
        // instead of 8.
        editor.onTimeSet(null, 19, 0);
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_update);
        idle();
        save(editor);
        // 160.00 over 8 net hours is 20.00 an hour; at 10 net hours that comes to 200.00, or 20000
        // cents.
        assertEquals(20000, new EpdTable().getTotals(1).getLong("epTotal"));
    }

    /** A new shift's editor cancelled: the extra pays added under its reserved id are dropped. */
    @Test
    public void cancelDropsExtraPays() {
        openTab();
        pick(editor, R.id.fab, main.getString(R.string.ep_bonus));
        saveEpd(nextEpd(), "25.00");
        // The extra pay is stored under id 1 even though the shift itself has not been saved.
        assertEquals(2500, new EpdTable().getTotals(1).getLong("epTotal"));
        shadowOf(editor).clickMenuItem(android.R.id.home);
        // A cancelled editor hands back no data, so the result intent passed here is null.
        shadowOf(main).receiveResult(pending.intent, shadowOf(editor).getResultCode(), null);
        idle();
        assertEquals(0, new EpdTable().getTotals(1).getLong("epTotal"));
    }
}
