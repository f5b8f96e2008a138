/*
 * Stand-in for the support library's DialogFragment under its obfuscated name h. All members live
 * in android.support.v4.app.DialogFragment; this name only adds the type.
 */
package android.support.v4.a;

public class h extends android.support.v4.app.DialogFragment {
}
