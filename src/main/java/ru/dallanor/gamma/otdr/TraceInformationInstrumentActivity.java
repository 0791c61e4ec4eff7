/*
 * Shows the instrument fields from the supplier parameters of the reference SorFile. The view is
 * inflated fresh each time and refilled on every onStart, so nothing typed here survives leaving
 * the tab, and save() writes nothing back.
 */
package ru.dallanor.gamma.otdr;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class TraceInformationInstrumentActivity extends Fragment{
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity); 
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		return inflater.inflate(R.layout.trace_information_instrument, null);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Called on every start, unlike the description tab, because each new view starts empty.
		setupView();
	}
	private void setupView() {
        OTDRApp mOtdrApp = OTDRActivity.getOTDRApp();
        if (null == mOtdrApp) return;
        SorFile sorFile = mOtdrApp.getSorFile(mOtdrApp.getReferenceSorFileIndex());
        // With no file or no data points the fields stay as the layout defines them.
        if ((null == sorFile) || (!sorFile.isDataPtsPresent)) return;
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentSupplierName)).setText(sorFile.supParams.supplierName);
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentMainframeID)).setText(sorFile.supParams.otdrMainFrameID);
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentMainframeSN)).setText(sorFile.supParams.otdrMainFrameSN);
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentOpticalModuleID)).setText(sorFile.supParams.opticalModuleID);
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentOpticalModuleSN)).setText(sorFile.supParams.opticalModuleSN);
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentSoftRev)).setText(sorFile.supParams.softwareRevision);
        ((EditText)getView().findViewById(R.id.editTraceInfoInstrumentOther)).setText(sorFile.supParams.other);
	}
    /**
     * Kept so the host can call save() on every tab alike; the instrument data is never changed
     * here.
     */
    public void save() {
    }
}
