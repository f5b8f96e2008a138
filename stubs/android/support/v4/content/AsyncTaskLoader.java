/*
 * Stand-in for the support library's AsyncTaskLoader (the base of the project's ListLoader). The
 * background loading comes from the framework AsyncTaskLoader that Loader extends; this name only
 * adds the type.
 */
package android.support.v4.content;

import android.content.Context;

public abstract class AsyncTaskLoader<D> extends Loader<D> {

    public AsyncTaskLoader(Context context) {
        super(context);
    }
}
