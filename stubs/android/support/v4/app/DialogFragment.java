/*
 * Stand-in for the support library's DialogFragment. It is a support fragment whose framework
 * host (Fragment.FrameworkHost, itself an android.app.DialogFragment) is shown as a dialog: show() adds
 * the host without a container, the host asks onCreateDialog here for the dialog, and
 * getDialog/setCancelable act on the host.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public void show(FragmentManager manager, String tag) {
        frameworkFragment().show(manager.framework, tag);
    }

    public Dialog getDialog() {
        return frameworkFragment().getDialog();
    }

    public void setCancelable(boolean cancelable) {
        frameworkFragment().setCancelable(cancelable);
    }

    /** Called by the host; without an override the framework's plain dialog is used. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return frameworkFragment().createDefaultDialog(savedInstanceState);
    }

    /** Called by the host when its dialog is cancelled. */
    public void onCancel(DialogInterface dialog) {
    }
}
