/*
 * Stand-in for the support library's FragmentTransaction under its obfuscated name s. All members
 * live in android.support.v4.app.FragmentTransaction; FragmentManager.a() returns this type.
 */
package android.support.v4.a;

import android.support.v4.app.FragmentTransaction;

public class s extends FragmentTransaction {
    public s(android.app.FragmentTransaction framework) {
        super(framework);
    }
}
