/*
 * Shows the app's settings as one PreferenceFragment that replaces the activity content, with the
 * action bar's up arrow acting as back. The fragment loads the preference XML and sets the
 * summaries of the theme, duration-format and rounding entries from their stored values. It fills
 * the currency list from LocaleHelper's locale map. While resumed, it listens for preference
 * changes to refresh those summaries. A theme change also switches AppCompat's default night mode.
 */
package com.nortaria.timesheet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.nortaria.timesheet.nortaria.LocaleHelper;

import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;

public class SettingsActivity extends AppCompatPreferenceActivity {
	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeScreen(Context context) {
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size class (small 1,
		// normal 2, large 3, xlarge 4). So a large screen gives 3 < 4 and returns false, and only
		// xlarge or bigger returns true.
		return (context.getResources().getConfiguration().screenLayout & Configuration
				.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	public boolean onIsMultiPane() {
		// Headers and detail panes sit side by side only on extra-large screens.
		return isXLargeScreen(this);
	}

	/**
	 * Only turns on the action bar's up arrow, and only when AppCompat has supplied an action bar.
	 */
	private void getDelegate() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDelegate();
		// The fragment takes over the whole content area, so the activity shows no header list of
		// its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow behaves exactly like the back button.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the preference screen and keeps its summaries current. The listener is registered in
	 * onResume and removed in onPause, so changes are only reflected while the fragment is
	 * visible.
	 */
	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences);

			// The application context reads the same default SharedPreferences file that the
			// preference screen writes to.
			Context context = getActivity().getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			Preference themePref = findPreference("pref_theme");
			String themeText = sp.getString("pref_theme", "");

			// A stored value equal to the theme_auto string shows the longer auto summary. Any
			// other value is shown as is, and an unset key gives an empty summary.
			themePref.setSummary(themeText.equals(getString(R.string.theme_auto)) ? getString(R.string.theme_auto_summary) : themeText);

			Preference durationFormatPref = findPreference("pref_DurationFormat");
			String durationFormatText = sp.getString("pref_DurationFormat", "");
			durationFormatPref.setSummary(durationFormatText);

			Preference roundPref = findPreference("pref_round");
			String roundText = sp.getString("pref_round", "");
			roundPref.setSummary(roundText);

			// Its entries are replaced below only if the whole currency loop succeeds.
			ListPreference currenciesPref = (ListPreference) findPreference("pref_Currency");

			// Map keys become the stored values and display labels are built from each locale.
			// Because the map is sorted, the list appears in key order.
			final SortedMap<String, Locale> map = LocaleHelper.getCurrencyLocales();
			if (map != null) {
				final int size = map.size();
				final CharSequence[] entries = new CharSequence[size];
				final CharSequence[] values = new CharSequence[size];
				try {
					int i = 0;
					for (String name : map.keySet()) {
						final Locale locale = map.get(name);
						// Currency.getInstance throws for a locale without a country. The catch
						// below then skips setEntries, so the preference keeps whatever entries
						// its XML gave it.
						Currency currency = Currency.getInstance(locale);
						String symbol = currency.getSymbol();
						entries[i] = symbol + " " + locale.getDisplayLanguage() + " (" + locale.getDisplayCountry() + ")";
						values[i] = name;
						i++;
					}
					currenciesPref.setEntries(entries);
					currenciesPref.setEntryValues(values);
					if (new LocaleHelper().getCurrencyLocale() != null) {
						// The selected value is built as language + "_" + country. For example, a
						// locale en-US gives "en_US", which only selects an entry if the map keys
						// use that same form.
						currenciesPref.setValue(new LocaleHelper().getCurrencyLocale().getLanguage() + "_" + new LocaleHelper().getCurrencyLocale().getCountry());
						currenciesPref.setSummary(new LocaleHelper().getCurrencySummary());
					}

				} catch (Exception e) {
				}

			}
		}

		@Override
		public void onPause() {
			super.onPause();
			// Paired with the registration in onResume, so the fragment is not called back while
			// paused.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Set up a listener whenever a key changes
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			if (key.equals("pref_theme")) {
				Preference pref = findPreference(key);
				// Set summary to be the user-description for the selected value
				String s = sp.getString(key, "");
				pref.setSummary(s.equals(getString(R.string.theme_auto)) ? getString(R.string.theme_auto_summary) : s);
				// A dark value maps to MODE_NIGHT_YES and a light value to MODE_NIGHT_NO. Anything
				// else, including auto, maps to MODE_NIGHT_AUTO.
				if (sp.getString(key, "").equals(getString(R.string.theme_dark)))
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				else if (sp.getString(key, "").equals(getString(R.string.theme_light)))
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				else
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);

			} else if (key.equals("pref_DurationFormat")) {
				Preference pref = findPreference(key);
				// Set summary to be the user-description for the selected value
				pref.setSummary(sp.getString(key, ""));

			} else if (key.equals("pref_round")) {
				Preference pref = findPreference(key);
				// Set summary to be the user-description for the selected value
				pref.setSummary(sp.getString(key, ""));

			} else if (key.equals("pref_Currency")) {
				Preference pref = findPreference(key);
				// Set summary to be the user-description for the selected value
				pref.setSummary(new LocaleHelper().getCurrencySummary());
			}
		}
	}
}
