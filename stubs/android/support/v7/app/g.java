/*
 * Stand-in for the appcompat library's AppCompatDelegate under its obfuscated name g. Only the
 * static members are used under this name (g.d(int) = setDefaultNightMode, g.a(boolean) =
 * setCompatVectorFromResourcesEnabled); they live in android.support.v7.app.AppCompatDelegate.
 */
package android.support.v7.app;

public class g extends AppCompatDelegate {

    private g() {
        super(null);
    }
}
