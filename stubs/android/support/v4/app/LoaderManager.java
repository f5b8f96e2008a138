/*
 * Stand-in for the support library's LoaderManager under its real name. The work is done by the
 * obfuscated base android.support.v4.a.v; the real names forward to it. LoaderCallbacks extends
 * the obfuscated v.a_2, and its default methods turn the obfuscated callbacks into the real ones,
 * so either kind of callback can be passed to either name.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.a.v;
import android.support.v4.content.Loader;
import android.support.v4.content.c;

public class LoaderManager extends v {

    public LoaderManager(android.app.LoaderManager framework) {
        super(framework);
    }

    public <D> Loader<D> getLoader(int id) {
        return (Loader<D>) this.<D>a(id);
    }

    public <D> Loader<D> initLoader(int id, Bundle args, v.a_2<D> callbacks) {
        return (Loader<D>) a(id, args, callbacks);
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, v.a_2<D> callbacks) {
        return (Loader<D>) b(id, args, callbacks);
    }

    public interface LoaderCallbacks<D> extends v.a_2<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);

        @Override
        default c<D> a(int id, Bundle args) {
            return onCreateLoader(id, args);
        }

        @Override
        default void a(c<D> loader, D data) {
            onLoadFinished((Loader<D>) loader, data);
        }

        @Override
        default void a(c<D> loader) {
            onLoaderReset((Loader<D>) loader);
        }
    }
}
