/*
 * Stand-in for the support library's Loader under its obfuscated name c; it carries the
 * obfuscated members, android.support.v4.content.Loader extends it for the real name, and
 * android.support.v4.content.a_2 (AsyncTaskLoader) extends that. It is a framework
 * android.content.AsyncTaskLoader, so a framework LoaderManager drives it: each framework hook
 * calls the obfuscated method a subclass overrides, and onContentChanged (x()) reloads a started
 * loader in the background and delivers the new result to its callbacks.
 */
package android.support.v4.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class c<D> extends AsyncTaskLoader<D> {

    public c(Context context) {
        super(context);
    }

    // ----- framework hooks, forwarded to the obfuscated names -----

    @Override
    public D loadInBackground() {
        return d();
    }

    @Override
    public void onCanceled(D data) {
        a(data);
    }

    @Override
    public void deliverResult(D data) {
        b(data);
    }

    @Override
    protected void onStartLoading() {
        l();
    }

    @Override
    protected void onStopLoading() {
        p();
    }

    @Override
    protected void onReset() {
        t();
    }

    // ----- obfuscated members -----

    /** loadInBackground */
    public abstract D d();

    /** onCanceled: a result computed after cancelLoad, to be released. */
    public void a(D data) {
    }

    /** deliverResult: hands the result to the registered listener (the LoaderManager). */
    public void b(D data) {
        super.deliverResult(data);
    }

    /** onStartLoading */
    protected void l() {
    }

    /** onStopLoading */
    protected void p() {
    }

    /** onReset */
    protected void t() {
        super.onReset();
    }

    /** isStarted */
    public boolean h() {
        return isStarted();
    }

    /** isReset */
    public boolean j() {
        return isReset();
    }

    /** cancelLoad */
    public boolean m() {
        return cancelLoad();
    }

    /** forceLoad */
    public void n() {
        forceLoad();
    }

    /** takeContentChanged */
    public boolean u() {
        return takeContentChanged();
    }

    /** onContentChanged: reloads now if started, else on the next start. */
    public void x() {
        onContentChanged();
    }
}
