package com.nortaria.timesheet.nortaria;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.timesheet.App;

import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The locale the app shows dates and weekdays in, and the currency locale chosen in the settings
 * (preference "pref_Currency", stored as "language_COUNTRY", e.g. "en_US").
 */
public class LocaleHelper {

    private static final String PREF_CURRENCY = "pref_Currency";

    private static SortedMap<String, Locale> currencyLocales;

    /**
     * Builds the list of currency locales and, on the first start, chooses the currency of the
     * device's locale when it has one.
     */
    public static void init() {
        SortedMap<String, Locale> locales = getCurrencyLocales();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String stored = prefs.getString(PREF_CURRENCY, "");
        if (stored == null || stored.isEmpty()) {
            String key = keyOf(Locale.getDefault());
            if (locales.containsKey(key))
                prefs.edit().putString(PREF_CURRENCY, key).apply();
        }
    }

    /**
     * Every available locale with a language and a country that has a currency, keyed by
     * "language_COUNTRY" and sorted by key.
     */
    public static synchronized SortedMap<String, Locale> getCurrencyLocales() {
        if (currencyLocales == null) {
            SortedMap<String, Locale> map = new TreeMap<>();
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getLanguage().isEmpty() || locale.getCountry().length() != 2
                        || !locale.getVariant().isEmpty() || !locale.getScript().isEmpty())
                    continue;
                try {
                    if (Currency.getInstance(locale) == null)
                        continue;
                } catch (IllegalArgumentException e) {
                    continue;
                }
                map.put(keyOf(locale), locale);
            }
            currencyLocales = map;
        }
        return currencyLocales;
    }

    private static String keyOf(Locale locale) {
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The locale of the app's current configuration. */
    public Locale getLocale() {
        return App.getInstance().getResources().getConfiguration().getLocales().get(0);
    }

    /** The locale of the chosen currency; null while none is chosen. */
    public Locale getCurrencyLocale() {
        String key = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .getString(PREF_CURRENCY, "");
        if (key == null)
            return null;
        Locale locale = getCurrencyLocales().get(key);
        if (locale == null) {
            String[] parts = key.split("_");
            if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty())
                locale = new Locale(parts[0], parts[1]);
        }
        return locale;
    }

    /** "symbol language (country)" of the chosen currency, as the settings list shows it. */
    public String getCurrencySummary() {
        Locale locale = getCurrencyLocale();
        if (locale == null)
            return "";
        try {
            return Currency.getInstance(locale).getSymbol() + " " + locale.getDisplayLanguage()
                    + " (" + locale.getDisplayCountry() + ")";
        } catch (IllegalArgumentException e) {
            return locale.getDisplayLanguage() + " (" + locale.getDisplayCountry() + ")";
        }
    }

    /** The symbol of the chosen currency (of the app's locale while none is chosen). */
    public String getCurrencySymbol() {
        Locale locale = getCurrencyLocale();
        if (locale == null)
            locale = getLocale();
        try {
            return Currency.getInstance(locale).getSymbol();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
