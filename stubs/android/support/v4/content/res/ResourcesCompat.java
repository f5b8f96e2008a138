/*
 * Stand-in for the support library's ResourcesCompat: getColor reads the colour through the
 * framework Resources.
 */
package android.support.v4.content.res;

import android.content.res.Resources;

public class ResourcesCompat {

    protected ResourcesCompat() {
    }

    public static int getColor(Resources res, int id, Resources.Theme theme) {
        return res.getColor(id, theme);
    }
}
