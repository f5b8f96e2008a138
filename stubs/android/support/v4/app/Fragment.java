/*
 * Stand-in for the support library's Fragment.
 *
 * A support fragment is not a framework fragment. Each one owns a hidden framework fragment
 * (Fragment.FrameworkHost) that the activity's android.app.FragmentManager really adds, shows, saves and
 * restores. The host forwards every framework callback to the method of the same name here, whose
 * default does nothing. Calls the other way
 * (getActivity, startActivityForResult, requestPermissions, getLoaderManager, ...) go to the host,
 * so results, permission answers and options-menu events come back through the framework to the
 * fragment that asked.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private Bundle arguments;
    private FrameworkHost host;

    /**
     * The framework fragment that stands for this one in the activity's fragment manager. It is
     * created on first use and stays the same for the life of this object.
     */
    public FrameworkHost frameworkFragment() {
        if (host == null) {
            host = new FrameworkHost();
            host.owner = this;
            Bundle hostArgs = new Bundle();
            hostArgs.putString(FrameworkHost.KEY_CLASS, getClass().getName());
            hostArgs.putBundle(FrameworkHost.KEY_ARGS, arguments);
            host.setArguments(hostArgs);
        }
        return host;
    }

    // ----- calls made by the project -----

    public FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public Resources getResources() {
        return frameworkFragment().getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * May be called again after the fragment was added (BottomSheetController does); the new
     * bundle is also what a recreated fragment gets back.
     */
    public void setArguments(Bundle args) {
        arguments = args;
        if (host != null) {
            host.getArguments().putBundle(FrameworkHost.KEY_ARGS, args);
        }
    }

    public LoaderManager getLoaderManager() {
        return new LoaderManager(frameworkFragment().getLoaderManager());
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        frameworkFragment().startActivityForResult(intent, requestCode);
    }

    public void startActivity(Intent intent) {
        frameworkFragment().startActivity(intent);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        frameworkFragment().requestPermissions(permissions, requestCode);
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        frameworkFragment().setHasOptionsMenu(hasMenu);
    }

    /** The manager this fragment was added to, or null while it is not added. */
    public FragmentManager getFragmentManager() {
        android.app.FragmentManager fm = host == null ? null : host.getFragmentManager();
        return fm == null ? null : new FragmentManager(fm);
    }

    // ----- callbacks, called by the host -----

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * The framework fragment behind a support fragment. It is a DialogFragment so that the same
     * host serves both kinds: added to a container it behaves as a plain fragment (the framework
     * turns showsDialog off when a container id is given), shown with show() it hosts the dialog
     * that DialogFragment.onCreateDialog builds.
     *
     * After the activity is recreated the framework creates this class with its no-arg
     * constructor; the support fragment is then created again from the class name kept in the
     * arguments, with its arguments, and its saved state arrives through onCreate and
     * onActivityCreated as usual.
     */
    public static class FrameworkHost extends android.app.DialogFragment {
        static final String KEY_CLASS = "android.support.v4.app.Fragment:class";
        static final String KEY_ARGS = "android.support.v4.app.Fragment:args";

        Fragment owner;

        public FrameworkHost() {
        }

        /** The support fragment this host stands for. */
        public Fragment getOwner() {
            if (owner == null) {
                Bundle hostArgs = getArguments();
                String name = hostArgs.getString(KEY_CLASS);
                try {
                    owner = (Fragment) Class.forName(name, true, FrameworkHost.class.getClassLoader())
                            .getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to recreate fragment " + name, e);
                }
                owner.host = this;
                owner.arguments = hostArgs.getBundle(KEY_ARGS);
            }
            return owner;
        }

        /** The framework's own dialog, for support dialogs that don't build one. */
        public Dialog createDefaultDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            getOwner().onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getOwner().onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Fragment o = getOwner();
            if (o instanceof DialogFragment) {
                return ((DialogFragment) o).onCreateDialog(savedInstanceState);
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (getOwner() instanceof DialogFragment) {
                ((DialogFragment) getOwner()).onCancel(dialog);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return getOwner().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            getOwner().onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            getOwner().onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            getOwner().onSaveInstanceState(outState);
        }

        @Override
        public void onDestroyView() {
            getOwner().onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            getOwner().onDestroy();
            super.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getOwner().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getOwner().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            getOwner().onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return getOwner().onOptionsItemSelected(item);
        }
    }
}
