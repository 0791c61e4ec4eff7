/*
 * Collects the instrument host and port for a connection in a dialog and hands them to the
 * application object, which stores them and starts the client. The application object is looked up
 * once, at construction, through the running activity. If it is absent, every button except Cancel
 * does nothing. On each start the fields are reloaded from stored parameters, and the host field
 * gets a drop-down of earlier hosts.
 */
package ru.dallanor.gamma.otdr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class ConnectionParametersDialog extends DialogFragment {

    private OTDRApp m_app = null;
    
    private AutoCompleteTextView etHost;
    
    private EditText etPort;

    public ConnectionParametersDialog() {
        // If no activity is running yet, m_app stays null and the null checks below skip all
        // application calls.
        OTDRActivity activity = OTDRActivity.getActivity();
        if (activity != null) {
            m_app = (OTDRApp) activity.getApplication();
        }
    }

    static ConnectionParametersDialog newInstance() {
        return new ConnectionParametersDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.connection_parameters_dialog,
                container);
        getDialog().setTitle(R.string.connection_parameters_dialog);

        etHost = v.findViewById(R.id.editInstrumentIPAddress);
        // A click opens the history list at once, so earlier hosts are offered without typing a
        // first character.
        etHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etHost.showDropDown();
            }
        });
        etPort = v.findViewById(R.id.editInstrumentPort);
        Button buttonOkConnect = v.findViewById(R.id.buttonOkConnect);
        buttonOkConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, and the entered values are then read from the fields,
                // which are still held.
                getDialog().dismiss();
                if (m_app != null) {
                    m_app.setInstrumentHost(etHost.getText().toString());
                    m_app.setInstrumentPort(etPort.getText().toString());
                    // The host is added to the history list as well as set, so the drop-down
                    // offers it the next time the dialog starts.
                    m_app.addInstrumentHost(etHost.getText().toString());
                    m_app.startTL1RTUClient(false);
                }
            }
        });
        Button buttonCancelConnect = v.findViewById(R.id.buttonCancelConnect);
        buttonCancelConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        Button buttonDefault = v.findViewById(R.id.buttonDefaultConnect);
        buttonDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_app != null) {
                    // The stored values are reset and copied back into the fields, but the dialog
                    // stays open and no connection starts until OK is pressed.
                    m_app.setDefaultConnectionParameters();
                    etHost.setText(m_app.getInstrumentHost());
                    etPort.setText(m_app.getInstrumentPort());
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (m_app != null) {
            // Values are reloaded on every start, so edits not confirmed with OK are replaced by
            // the stored ones when the dialog is shown again.
            m_app.loadConnectionParameters();
            etHost.setText(m_app.getInstrumentHost());
            etPort.setText(m_app.getInstrumentPort());
            String[] hosts = m_app.getInstrumentHostList();
            // With no saved history, the drop-down falls back to one entry holding the current
            // host.
            if (hosts == null) {
                hosts = new String[]{m_app.getInstrumentHost()};
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                    hosts);
            etHost.setAdapter(adapter);
        }
    }
}
