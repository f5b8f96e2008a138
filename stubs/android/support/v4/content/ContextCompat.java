/*
 * Stand-in for the support library's ContextCompat (obfuscated alias
 * android.support.v4.content.b_2 extends it). Static helpers on the framework Context; a(Context,
 * int) is the obfuscated getDrawable.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static Drawable a(Context context, int id) {
        return getDrawable(context, id);
    }
}
