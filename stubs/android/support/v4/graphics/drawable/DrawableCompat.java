/*
 * Stand-in for the support library's DrawableCompat: tinting is native since Android 5.0, so wrap
 * gives a mutable copy (a tint then stays on this drawable and doesn't reach others sharing its
 * state) and setTintList tints it.
 */
package android.support.v4.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {

    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable.mutate();
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
