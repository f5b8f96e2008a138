/*
 * Stand-in for the support library's Loader under its real name. All members live in the
 * obfuscated base android.support.v4.content.c; this name only adds the type.
 */
package android.support.v4.content;

import android.content.Context;

public abstract class Loader<D> extends c<D> {

    public Loader(Context context) {
        super(context);
    }
}
