/*
 * Stand-in for the support library's FragmentTransaction. It records the operations
 * on a framework android.app.FragmentTransaction, using each support fragment's framework host.
 */
package android.support.v4.app;


public class FragmentTransaction {
    /** Same value as the framework's. */
    public static final int TRANSIT_FRAGMENT_OPEN = android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

    private final android.app.FragmentTransaction framework;

    protected FragmentTransaction(android.app.FragmentTransaction framework) {
        this.framework = framework;
    }

    public FragmentTransaction setTransition(int transit) {
        framework.setTransition(transit);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        framework.replace(containerViewId, fragment.frameworkFragment());
        return this;
    }

    public int commit() {
        return framework.commit();
    }
}
