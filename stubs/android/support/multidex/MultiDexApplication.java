/*
 * Stand-in for the support library's multidex Application base, which App extends. Multidex
 * loading is built into the platform since Android 5.0, so the base is a plain
 * android.app.Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
