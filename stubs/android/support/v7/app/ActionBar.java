/*
 * Stand-in for the appcompat library's ActionBar (getSupportActionBar() returns this class). It
 * wraps the activity's framework android.app.ActionBar.
 */
package android.support.v7.app;

import android.content.Context;

public class ActionBar {
    private final android.app.ActionBar framework;

    ActionBar(android.app.ActionBar framework) {
        this.framework = framework;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        framework.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeAsUpIndicator(int resId) {
        framework.setHomeAsUpIndicator(resId);
    }

    public Context getThemedContext() {
        return framework.getThemedContext();
    }
}
