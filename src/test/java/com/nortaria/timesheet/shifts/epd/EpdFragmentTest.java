package com.nortaria.timesheet.shifts.epd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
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

/** Job 26: an extra pay added on the shift editor's second tab is stored with the shift and counted in its total. */
public class EpdFragmentTest extends WorkLogTest {

    @Test
    public void extraPayOnShift() {
        seed();
        ShiftActivity editor = newShift();
        fill(editor);
        ((TabLayout) editor.findViewById(R.id.tab_layout)).a(1).f();
        idle();
        pick(editor, R.id.fab, main.getString(R.string.ep_bonus));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        EpdActivity epd = Robolectric.buildActivity(EpdActivity.class, started.intent).setup().get();
        idle();
        ((EditText) epd.findViewById(R.id.min_edit)).setText("75");
        shadowOf(epd).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.err_msg_min59), ShadowToast.getTextOfLatestToast());
        ((EditText) epd.findViewById(R.id.min_edit)).setText("");
        ((EditText) epd.findViewById(R.id.amount_edit)).setText("25.00");
        shadowOf(epd).clickMenuItem(R.id.action_save);
        shadowOf(editor).receiveResult(started.intent, shadowOf(epd).getResultCode(), shadowOf(epd).getResultIntent());
        idle();
        save(editor);
        ShiftDetails shift = shifts().get(0);
        assertEquals(2500, new EpdTable().getTotals(shift.getRecordId()).getLong("epTotal"));
        assertEquals(new Money(18500).format(),
                String.valueOf(((TextView) rows().getChildAt(0).findViewById(R.id.total_amount)).getText()));
    }
}
