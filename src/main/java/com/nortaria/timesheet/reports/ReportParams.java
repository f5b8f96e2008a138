/*
 * Wraps an android.os.Bundle with typed put and get methods for passing report parameters between
 * screens; getters return a default instead of failing when a key is absent.
 */
package com.nortaria.timesheet.reports;

import android.os.Bundle;

public class ReportParams {

    private Bundle bundle;

    public ReportParams() {
        bundle = new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Gives "" only when the key is absent; a key stored with a null value still yields null.
     */
    public String getString(String key) {
        String value = "";
        if (bundle.containsKey(key)) {
            value = bundle.getString(key);
        }
        return value;
    }

    /**
     * Keeps the given Bundle itself, so later puts write into it and getBundle returns that same
     * object.
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    /**
     * Overloads are chosen by static type: put(k, 5) stores an int, and getLong(k) then returns 0,
     * since Bundle gives the default for a mismatched type.
     */
    public void put(String key, int value) {
        putInt(key, value);
    }

    public void put(String key, long value) {
        putLong(key, value);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public Bundle toBundle() {
        return getBundle();
    }

    public void loadFrom(Bundle bundle) {
        setBundle(bundle);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public long getLong(String key) {
        return bundle.getLong(key, 0);
    }

    public int getInt(String key) {
        return bundle.getInt(key, 0);
    }
}
