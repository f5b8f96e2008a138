/*
 * Stand-in for the support library's FragmentTransaction; it carries both name sets (the
 * obfuscated alias android.support.v4.a.s extends it and adds nothing). It records the operations
 * on a framework android.app.FragmentTransaction, using each support fragment's framework host.
 */
package android.support.v4.app;


public class FragmentTransaction {
    /** Same value as the framework's (4097, the literal the callers pass). */
    public static final int TRANSIT_FRAGMENT_OPEN = android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

    private final android.app.FragmentTransaction framework;

    protected FragmentTransaction(android.app.FragmentTransaction framework) {
        this.framework = framework;
    }

    public FragmentTransaction a(int transit) {
        framework.setTransition(transit);
        return this;
    }

    public FragmentTransaction setTransition(int transit) {
        return a(transit);
    }

    public FragmentTransaction a(int containerViewId, Fragment fragment) {
        framework.replace(containerViewId, fragment.frameworkFragment());
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return a(containerViewId, fragment);
    }

    public int b() {
        return framework.commit();
    }

    public int commit() {
        return b();
    }
}
