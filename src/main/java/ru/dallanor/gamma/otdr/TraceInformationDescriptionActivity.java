/*
 * Fills the description tab from the reference SorFile on its first start and copies the user's
 * choices back into that file's general parameters when the host calls save(). Three spinners are
 * built from slash-separated string resources. Their positions are mapped from stored values in
 * setupView and mapped back in save(), so both mappings and the order of items in each resource
 * must agree. The text fields for cable, fiber, locations, operator and comment are copied
 * straight across in both directions.
 */
package ru.dallanor.gamma.otdr;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

/**
 * Tab that loads editable description fields from the reference SorFile when it first starts, and
 * writes them back only when the activity's save() calls save() here. The tab host drops the view
 * of a tab it leaves, so the view is kept here with its edits until save().
 */
public class TraceInformationDescriptionActivity extends Fragment{
	/**
	 * Null until the first onCreateView; save() treats null as nothing to write.
	 */
	private View view = null;
	/**
	 * Set before setupView runs so that later onStart calls, such as on coming back to this tab,
	 * do not reload the file over the user's edits.
	 */
	private boolean isSetUp = false;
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
		// Inflated without a parent, and only on the first call.
		if (null == view) view = inflater.inflate(R.layout.trace_information_description, null);
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		if (!isSetUp) { isSetUp = true; setupView(); }
	}
	/**
	 * Every widget is found through getView(), so this must run only after onCreateView, which
	 * onStart ensures.
	 */
	private void setupView() {
        OTDRApp mOtdrApp = OTDRActivity.getOTDRApp();
        if (null == mOtdrApp) return;
        SorFile sorFile = mOtdrApp.getSorFile(mOtdrApp.getReferenceSorFileIndex());
        // Without data points nothing is filled in, and save() applies the same guard, so it never
        // writes fields the user did not see.
        if ((null == sorFile) || (!sorFile.isDataPtsPresent)) return;
        {
            ((Spinner)getView().findViewById(R.id.spinnerTraceInfoFiberType)).setAdapter
                    (new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                            getString(R.string.DescriptionFiberTypeItems).split("/")));
            ((ArrayAdapter)(((Spinner)getView().findViewById(R.id.spinnerTraceInfoFiberType)).getAdapter())).notifyDataSetChanged();
            // Any fiber type not listed falls through default into the 652 case and shows position
            // 1; saving then stores 652, so an unknown type is replaced.
            switch(sorFile.genParams.fiberType) {
                default:
                case 652://(SM)
                    ((Spinner)getView().findViewById(R.id.spinnerTraceInfoFiberType)).setSelection(1);
                    break;
                case 651://(MM)
                    ((Spinner)getView().findViewById(R.id.spinnerTraceInfoFiberType)).setSelection(0);
                    break;
                case 653://(DS)
                    ((Spinner)getView().findViewById(R.id.spinnerTraceInfoFiberType)).setSelection(2);
                    break;
                case 655://(NZDS)
                    ((Spinner)getView().findViewById(R.id.spinnerTraceInfoFiberType)).setSelection(3);
                    break;
            }
        }
        {
            ((Spinner)getView().findViewById(R.id.spinnerTraceInfoCondition)).setAdapter
                    (new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                            getString(R.string.DescriptionConditionItems).split("/")));
            ((ArrayAdapter)(((Spinner)getView().findViewById(R.id.spinnerTraceInfoCondition)).getAdapter())).notifyDataSetChanged();
            // Position 2 is the fallback when the two flag values match neither pair below; save()
            // writes its own pair for position 2, so an unmatched flag is overwritten on save.
            int nSel = 2;
            if((66 == sorFile.genParams.currentDataFlag[0]) && (67 == sorFile.genParams.currentDataFlag[1])){
                nSel = 0;
            }else if((82 == sorFile.genParams.currentDataFlag[0]) && (67 == sorFile.genParams.currentDataFlag[1])){
                nSel = 1;
            }
            ((Spinner)getView().findViewById(R.id.spinnerTraceInfoCondition)).setSelection(nSel);
        }
        {
            ((Spinner)getView().findViewById(R.id.spinnerTraceInfoTraceType)).setAdapter
                    (new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                            getString(R.string.DescriptionTraceTypeItems).split("/")));
            ((ArrayAdapter)(((Spinner)getView().findViewById(R.id.spinnerTraceInfoTraceType)).getAdapter())).notifyDataSetChanged();
            ((Spinner)getView().findViewById(R.id.spinnerTraceInfoTraceType)).setSelection
                    (sorFile.getTraceType().ordinal());
        }
        {
            ((EditText)getView().findViewById(R.id.editTraceInfoDate)).setText
                    (OTDRActivity.getUTCTimeStamp("dd.MM.yyyy\tHH:mm:ss", sorFile.fxdParams.dateTimeStamp));
        }
        ((EditText)getView().findViewById(R.id.editTraceInfoCableID)).setText(sorFile.genParams.cableID);
        ((EditText)getView().findViewById(R.id.editTraceInfoFiberID)).setText(sorFile.genParams.fiberID);
        ((EditText)getView().findViewById(R.id.editTraceInfoOriginatingLocation)).setText(sorFile.genParams.originatingLocation);
        ((EditText)getView().findViewById(R.id.editTraceInfoTerminatingLocation)).setText(sorFile.genParams.terminatingLocation);
        ((EditText)getView().findViewById(R.id.editTraceInfoOperator)).setText(sorFile.genParams.operatorCode);
        ((EditText)getView().findViewById(R.id.editTraceInfoComment)).setText(sorFile.genParams.comment);
	}
    /**
     * Writes nothing when the tab's view was never made or the setupView guard fails. The date
     * field is shown but never written back.
     */
    public void save() {
        // Looks up the reference file the same way setupView does, so the edits land on the file
        // they were loaded from as long as the reference index has not changed in between.
        OTDRApp mOtdrApp = OTDRActivity.getOTDRApp();
        if (null == mOtdrApp) return;
        SorFile sorFile = mOtdrApp.getSorFile(mOtdrApp.getReferenceSorFileIndex());
        if ((null == sorFile) || (!sorFile.isDataPtsPresent)) return;
        if(null == view) return;
        Spinner spinner = view.findViewById(R.id.spinnerTraceInfoFiberType);
        if(null == spinner) return;
        // Inverse of the mapping in setupView; default shares case 1, so any unexpected position
        // stores 652.
        switch(spinner.getSelectedItemPosition()) {
            default:
            case 1:
                sorFile.genParams.fiberType = 652;//(SM)
                break;
            case 0:
                sorFile.genParams.fiberType = 651;//(MM)
                break;
            case 2:
                sorFile.genParams.fiberType = 653;//(DS)
                break;
            case 3:
                sorFile.genParams.fiberType = 655;//(NZDS)
                break;
        }
        // Positions 0 and 1 write back the pairs that setupView recognises; position 2 and any
        // other write a third pair that setupView does not test, so reopening the tab shows
        // position 2 again.
        switch(((Spinner)view.findViewById(R.id.spinnerTraceInfoCondition)).getSelectedItemPosition()) {
            default:
                sorFile.genParams.currentDataFlag[0] = 79;
                sorFile.genParams.currentDataFlag[1] = 84;
                break;
            case 0:
                sorFile.genParams.currentDataFlag[0] = 66;
                sorFile.genParams.currentDataFlag[1] = 67;
                break;
            case 1:
                sorFile.genParams.currentDataFlag[0] = 82;
                sorFile.genParams.currentDataFlag[1] = 67;
                break;
        }
        // The spinner position is passed as is, matching setupView's use of the trace type's
        // ordinal, so the resource's items must follow the enum's order.
        sorFile.setTraceType
                (((Spinner)view.findViewById(R.id.spinnerTraceInfoTraceType)).getSelectedItemPosition());
        // Text fields overwrite the stored strings even when unchanged; an empty field stores an
        // empty string.
        sorFile.genParams.cableID = ((EditText)view.findViewById(R.id.editTraceInfoCableID)).
                getText().toString();
        sorFile.genParams.fiberID = ((EditText)view.findViewById(R.id.editTraceInfoFiberID)).
                getText().toString();
        sorFile.genParams.originatingLocation = ((EditText)view.findViewById(R.id.editTraceInfoOriginatingLocation)).
                getText().toString();
        sorFile.genParams.terminatingLocation = ((EditText)view.findViewById(R.id.editTraceInfoTerminatingLocation)).
                getText().toString();
        sorFile.genParams.operatorCode = ((EditText)view.findViewById(R.id.editTraceInfoOperator)).
                getText().toString();
        sorFile.genParams.comment = ((EditText)view.findViewById(R.id.editTraceInfoComment)).
                getText().toString();
    }
}
