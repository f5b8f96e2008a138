/*
 * Stand-in for the appcompat library's AppCompatCallback, the type of the second argument of
 * AppCompatDelegate.create. The app passes null; the interface has no members here.
 */
package android.support.v7.app;

public interface AppCompatCallback {
}
