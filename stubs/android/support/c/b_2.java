/*
 * Stand-in for the support library's multidex Application base (obfuscated name b_2), which App
 * extends. Multidex loading is built into the platform since Android 5.0, so the base is a plain
 * android.app.Application.
 */
package android.support.c;

import android.app.Application;

public class b_2 extends Application {
}
