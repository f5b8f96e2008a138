package com.nortaria.timesheet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the drawer opens each screen. */
public class MainActivityTest extends AppTest {

    @Test
    public void drawerOpensScreens() {
        MainActivity activity = startMain();
        openDrawerItem(activity, R.string.employers);
        assertEquals(activity.getString(R.string.employers), String.valueOf(activity.getTitle()));
        openDrawerItem(activity, R.string.m_units);
        assertEquals(activity.getString(R.string.m_units), String.valueOf(activity.getTitle()));
    }
}
