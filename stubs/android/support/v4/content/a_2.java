/*
 * Stand-in for the support library's AsyncTaskLoader under its obfuscated name a_2 (the base of
 * the project's ListLoader). The background loading comes from the framework AsyncTaskLoader that
 * android.support.v4.content.c extends; this name only adds the type.
 */
package android.support.v4.content;

import android.content.Context;

public abstract class a_2<D> extends Loader<D> {

    public a_2(Context context) {
        super(context);
    }
}
