/*
 * Stand-in for the support library's FragmentActivity under its obfuscated name j; it carries
 * both name sets (android.support.v4.app.FragmentActivity extends it and adds nothing). The
 * support managers wrap the activity's framework FragmentManager and LoaderManager.
 */
package android.support.v4.a;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;

public class j extends Activity {

    public FragmentManager f() {
        return new FragmentManager(getFragmentManager());
    }

    public FragmentManager getSupportFragmentManager() {
        return f();
    }

    public LoaderManager g() {
        return new LoaderManager(getLoaderManager());
    }

    public LoaderManager getSupportLoaderManager() {
        return g();
    }
}
