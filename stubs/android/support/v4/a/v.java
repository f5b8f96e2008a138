/*
 * Stand-in for the support library's LoaderManager under its obfuscated name v, with its
 * obfuscated callback interface v.a_2. android.support.v4.app.LoaderManager extends it and adds
 * the real names. It wraps a framework android.app.LoaderManager (a fragment's or an activity's),
 * which creates, starts, stops and destroys the loaders with its host and calls back here.
 */
package android.support.v4.a;

import android.os.Bundle;
import android.support.v4.content.c;

public class v {
    private final android.app.LoaderManager framework;

    public v(android.app.LoaderManager framework) {
        this.framework = framework;
    }

    /** getLoader */
    @SuppressWarnings("unchecked")
    public <D> c<D> a(int id) {
        return (c<D>) framework.<D>getLoader(id);
    }

    /** initLoader: reuses the loader with this id if there is one, else creates it. */
    public <D> c<D> a(int id, Bundle args, a_2<D> callbacks) {
        return (c<D>) framework.initLoader(id, args, bridge(callbacks));
    }

    /** restartLoader: replaces the loader with this id by a new one. */
    public <D> c<D> b(int id, Bundle args, a_2<D> callbacks) {
        return (c<D>) framework.restartLoader(id, args, bridge(callbacks));
    }

    private static <D> android.app.LoaderManager.LoaderCallbacks<D> bridge(final a_2<D> callbacks) {
        return new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
                return callbacks.a(id, args);
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                callbacks.a((c<D>) loader, data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.a((c<D>) loader);
            }
        };
    }

    /** LoaderCallbacks under the obfuscated names. */
    public interface a_2<D> {
        /** onCreateLoader */
        c<D> a(int id, Bundle args);

        /** onLoadFinished */
        void a(c<D> loader, D data);

        /** onLoaderReset */
        void a(c<D> loader);
    }
}
