/*
 * Shows an indeterminate progress dialog whose text can be changed at any time. Cancelling it
 * stops the client through the application object. The message is cached, so text set before the
 * dialog exists appears once it starts.
 */
package ru.dallanor.gamma.otdr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ForeverProgressDialog extends DialogFragment {

    private OTDRApp m_app = null;

    private android.app.ProgressDialog dialog;

    /**
     * Holds the latest text from setMessage, so onStart can apply text that was set before
     * onCreateDialog ran.
     */
    private String dialogMessage = "";

    public ForeverProgressDialog() {
        OTDRActivity activity = OTDRActivity.getActivity();
        if (activity != null) {
            m_app = (OTDRApp) activity.getApplication();
        }
    }

    static ForeverProgressDialog newInstance() {
        return new ForeverProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new android.app.ProgressDialog(getActivity());
        // Back cancels the dialog, which leads to onCancel, but a touch outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return this.dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_app != null) {
            m_app.stopTL1RTUClient();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.dialog != null) {
            this.dialog.setMessage(dialogMessage);
        }
    }

    public void setMessage(String Message) {
        this.dialogMessage = Message;
        // Before onCreateDialog the dialog field is null, so only the cached text changes.
        if (this.dialog != null) {
            this.dialog.setMessage(Message);
        }
    }

    public boolean isShowing() {
        // Reports false until onCreateDialog has built the dialog.
        if (this.dialog == null) {
            return false;
        }
        return this.dialog.isShowing();
    }
}
