/*
 * Stand-in for the support library's ResourcesCompat under its obfuscated name
 * android.support.v4.content.a.b_2. The static members live in
 * android.support.v4.content.res.ResourcesCompat.
 */
package android.support.v4.content.a;

import android.support.v4.content.res.ResourcesCompat;

public class b_2 extends ResourcesCompat {

    protected b_2() {
    }
}
