/*
 * Opens settings the way a user does, through the drawer item of a running MainActivity, then
 * builds SettingsActivity from the intent that item started and works on the PreferenceFragment it
 * holds in android.R.id.content. The dark theme is checked twice: by the preference's summary and
 * by the night-mode bit of a MainActivity launched afterwards. The currency list takes its second
 * value and must show the summary that LocaleHelper computes.
 */
package com.nortaria.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.nortaria.timesheet.nortaria.LocaleHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings show, change and take effect. */
public class SettingsActivityTest extends AppTest {

    @Test
    public void darkThemeAndCurrencyTakeEffect() {
        MainActivity main = startMain();
        openDrawerItem(main, R.string.action_settings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        ListPreference theme = (ListPreference) fragment.findPreference("pref_theme");
        theme.setValue(settings.getString(R.string.theme_dark));
        assertEquals(settings.getString(R.string.theme_dark), String.valueOf(theme.getSummary()));
        MainActivity night = startMain();
        // uiMode also carries the UI type bits, so only the night bits are compared.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        ListPreference currency = (ListPreference) fragment.findPreference("pref_Currency");
        assertTrue(currency.getEntries().length > 1);
        currency.setValue(String.valueOf(currency.getEntryValues()[1]));
        assertEquals(new LocaleHelper().getCurrencySummary(), String.valueOf(currency.getSummary()));
    }
}
