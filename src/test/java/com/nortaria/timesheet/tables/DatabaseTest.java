/*
 * Checks the database that a fresh test app opens: the day time type is seeded, employer 1 has one
 * shift type, MUnitTable and TaxTable have four rows each, ECatTable is not empty, and there are
 * no employers. It then calls the open helper's onUpgrade directly and checks that the tax count
 * is unchanged, so defaults are neither lost nor duplicated.
 */
package com.nortaria.timesheet.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.AppTest;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.shift_types.ShiftType;
import com.nortaria.timesheet.time_types.TimeType;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The first open of the database creates the tables and seeds the defaults; an upgrade keeps them. */
public class DatabaseTest extends AppTest {

    @Test
    public void firstOpenSeedsDefaults() {
        List<String> timeTypes = new ArrayList<>();
        for (TimeType t : new TimeTypeTable().listTimeTypes(null)) {
            timeTypes.add(t.getName());
        }
        assertTrue(timeTypes.toString(), timeTypes.contains(App.getInstance().getString(R.string.time_type_day)));

        Bundle employer = new Bundle();
        employer.putLong("employerId", 1);
        List<ShiftType> shiftTypes = new ShiftTypeTable().getAllRecords(employer);
        assertEquals(1, shiftTypes.size());
        // The default shift type lasts 9 h, stored in minutes.
        assertEquals(9 * 60, shiftTypes.get(0).getDuration());

        assertEquals(4, new MUnitTable().getAllRecords(null).size());
        assertEquals(4, new TaxTable().listTaxes(null).size());
        assertTrue(new ECatTable().getAll(null).size() > 0);
        assertEquals(0, new EmployerTable().getCount());
    }

    /** An update that raises the schema version reruns the creation script on the existing file. */
    @Test
    public void upgradeKeepsTablesAndDefaults() {
        int taxes = new TaxTable().listTaxes(null).size();
        // The open helper is a private field of the app's database object, so it is read by
        // reflection; renaming that field breaks this test.
        SQLiteOpenHelper helper = ReflectionHelpers.getField(App.getDatabase(), "helper");
        // Passing the current version plus one runs onUpgrade on the file that already holds the
        // seeded defaults.
        helper.onUpgrade(helper.getWritableDatabase(), Database.getVersion(), Database.getVersion() + 1);
        idle();
        assertEquals(taxes, new TaxTable().listTaxes(null).size());
    }
}
