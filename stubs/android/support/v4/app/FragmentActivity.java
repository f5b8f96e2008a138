/*
 * Stand-in for the support library's FragmentActivity under its real name. All members live in
 * the obfuscated base android.support.v4.a.j; this name only adds the type.
 */
package android.support.v4.app;

public class FragmentActivity extends android.support.v4.a.j {
}
