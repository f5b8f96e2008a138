/*
 * Stand-in for the support library's FragmentManager (getSupportFragmentManager() and
 * getFragmentManager() return this class). It wraps the activity's android.app.FragmentManager, which holds the
 * framework hosts of the support fragments (see Fragment).
 */
package android.support.v4.app;


public class FragmentManager {
    final android.app.FragmentManager framework;

    public FragmentManager(android.app.FragmentManager framework) {
        this.framework = framework;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(framework.beginTransaction());
    }

    /** The support fragment whose view sits in the container with this id, or null. */
    public Fragment findFragmentById(int id) {
        android.app.Fragment found = framework.findFragmentById(id);
        return found instanceof Fragment.FrameworkHost ? ((Fragment.FrameworkHost) found).getOwner() : null;
    }
}
