/*
 * Stand-in for the support library's ResourcesCompat (obfuscated alias
 * android.support.v4.content.a.b_2 extends it). b(Resources, int, Theme) is the obfuscated
 * getColor; both read the colour through the framework Resources.
 */
package android.support.v4.content.res;

import android.content.res.Resources;

public class ResourcesCompat {

    protected ResourcesCompat() {
    }

    public static int getColor(Resources res, int id, Resources.Theme theme) {
        return res.getColor(id, theme);
    }

    public static int b(Resources res, int id, Resources.Theme theme) {
        return getColor(res, id, theme);
    }
}
