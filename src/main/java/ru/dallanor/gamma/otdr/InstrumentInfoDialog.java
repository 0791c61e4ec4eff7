/*
 * Shows read-only details of the instrument module in a dialog. The view is built once, and the
 * fields are filled from the application object whenever the dialog starts and whenever updateView
 * is called. This lets a caller refresh the data while the dialog is open. If the application
 * object is null, the fields keep their previous text.
 */
package ru.dallanor.gamma.otdr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class InstrumentInfoDialog extends DialogFragment {

    private EditText editModuleID, editSerial, editPower;

    private EditText editSoftVer, editProtVer, editProtRev;

    static InstrumentInfoDialog newInstance() {
        return new InstrumentInfoDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.instrument_info, container);
        getDialog().setTitle(R.string.instrument_info);
        // Unlike the other dialogs, this one closes on a touch outside it.
        getDialog().setCanceledOnTouchOutside(true);
        editModuleID = v.findViewById(R.id.editModuleID);
        editSerial = v.findViewById(R.id.editSerialNumber);
        editPower = v.findViewById(R.id.editPower);

        editSoftVer = v.findViewById(R.id.editSoftVer);
        editProtVer = v.findViewById(R.id.editProtVer);
        editProtRev = v.findViewById(R.id.editProtRev);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        prepareInstrumentInfoDialog();
    }

    private void prepareInstrumentInfoDialog() {
        // The application object is fetched on each fill rather than cached, so the current
        // instance is read every time.
        OTDRApp app = OTDRActivity.getOTDRApp();
        if (app != null) { 
            editModuleID.setText(app.getOTDRModuleID());
            editSerial.setText(app.getOTDRModuleSerialNumber());
            editPower.setText(app.getOTDRModulePower());
            // The parameters object is read three times. A null result would throw here after the
            // first three fields have been set.
            editSoftVer.setText(app.getOTDRModuleParameters().softVer);
            editProtVer.setText(app.getOTDRModuleParameters().protVer);
            editProtRev.setText(app.getOTDRModuleParameters().protRev);
        }
    }

    public void updateView() {
        // It must be called only after onCreateView has set the fields; before that they are null.
        prepareInstrumentInfoDialog();
    }

    public boolean isShowing() {
        // Returns false before the fragment has created its dialog.
        if (getDialog() == null) {
            return false;
        }
        return getDialog().isShowing();
    }
}
