/*
 * Stand-in for the appcompat library's AppCompatResources: colour state lists are read by the
 * framework Context, which resolves theme attributes since Android 6.0.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
