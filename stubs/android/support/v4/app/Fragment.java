/*
 * Stand-in for the support library's Fragment under its real name. All members live in the
 * obfuscated base android.support.v4.a.i (see there); this name only adds the type, so that
 * fragments written against either name fit the same insertFragment(i) helpers.
 */
package android.support.v4.app;

public class Fragment extends android.support.v4.a.i {
}
