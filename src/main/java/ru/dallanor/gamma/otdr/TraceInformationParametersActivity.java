/*
 * Shows the reference trace's acquisition parameters as formatted text, refilled from the SorFile
 * on every onStart. Each value is derived from the file's fixed, general or SVP reference
 * parameters and written into its own field, and save() writes nothing back.
 */
package ru.dallanor.gamma.otdr;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TraceInformationParametersActivity extends Fragment{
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
		return inflater.inflate(R.layout.trace_information_parameters, null);
	}
	@Override
	public void onStart() {
		super.onStart();
		setupView();
	}
	private void setupView() {
        OTDRApp mOtdrApp = OTDRActivity.getOTDRApp();
        if (null == mOtdrApp) return;
        SorFile sorFile = mOtdrApp.getSorFile(mOtdrApp.getReferenceSorFileIndex());
        if ((null == sorFile) || (!sorFile.isDataPtsPresent)) return;
        EditText editChannel = getView().findViewById(R.id.editTraceInfoParametersChannel);
        EditText editWL = getView().findViewById(R.id.editTraceInfoParametersWL);
        EditText editRange = getView().findViewById(R.id.editTraceInfoParametersRange);
        EditText editPulse = getView().findViewById(R.id.editTraceInfoParametersPulse);
        EditText editResolution = getView().findViewById(R.id.editTraceInfoParametersResolution);
        EditText editAveraging = getView().findViewById(R.id.editTraceInfoParametersAveraging);
        EditText editRI = getView().findViewById(R.id.editTraceInfoParametersRI);
        EditText editConnState = getView().findViewById(R.id.editTraceInfoParametersConnectorState);
        TextView textViewAveraging = getView().findViewById(R.id.textViewTraceInfoParametersAveraging);
        // The channel is shown only when SVP reference parameters exist and their file version is
        // at least 16; otherwise the field shows n/a.
        editChannel.setText(sorFile.isSVPReferenceParamsPresent && (16 <= sorFile.svpReferenceParams.sorFileVersion)? String.format("%d ", sorFile.svpReferenceParams.opticalChannelIndex) : "n/a");
        // Unknown fiber types get no prefix.
        editWL.setText(((652 == sorFile.genParams.fiberType)? "SM-" :
                        ((653 == sorFile.genParams.fiberType)? "DS-" :
                                ((655 == sorFile.genParams.fiberType)? "NZDS-" :
                                        ((651 == sorFile.genParams.fiberType)? "MM-" :
                                                "")))) +
                sorFile.genParams.nominalWaveLength);
        // Ranges above 5 are shown with no decimals and smaller ones with one, e.g. 20.0 gives 20
        // and 2.5 gives 2.5.
        float fKM = (float)sorFile.fxdParams.acquisitionRangeKm();
        editRange.setText((fKM > 5)? String.format("%.0f ", fKM) : String.format("%1.1f ", fKM));
        // Only the first pulse width is shown.
        editPulse.setText(String.format("%d ", sorFile.fxdParams.pulseWidthsUsed[0]));
        // Distance between two neighbouring points starting at positiveDistanceIndex, scaled by
        // 1000. Below 1 it gets two decimals, otherwise one, e.g. 0.5 shows 0.50 and 2.04 shows
        // 2.0.
        fKM = 1000.0f * (float)sorFile.recalcDistance(sorFile.positiveDistanceIndex, sorFile.positiveDistanceIndex + 1);
        editResolution.setText((fKM < 1)? String.format("%.2f ", fKM) : String.format("%.1f ", fKM));
        // A nonzero averaging time is treated as tenths of a second and shown as hours, minutes
        // and seconds, e.g. 37230 gives 3723 s and 01:02:03. Zero shows the number of averages
        // instead and relabels the field.
        if(0 != sorFile.fxdParams.averagingTime){
            int time_sec = sorFile.fxdParams.averagingTime / 10;
            int time_hours = time_sec / 3600;
            time_sec -= (time_hours * 3600);
            int time_min = time_sec / 60;
            time_sec -= time_min * 60;
            editAveraging.setText(String.format("%02d:%02d:%02d", time_hours, time_min, time_sec));
            textViewAveraging.setText(getString(R.string.textViewAveragingTime));
        }else{
            editAveraging.setText(String.format("%d", sorFile.fxdParams.numberOfAverages));
            textViewAveraging.setText(getString(R.string.textViewNumberOfAverages));
        }
        // The group index is stored times 100000, e.g. 146800 shows 1.46800.
        editRI.setText(String.format("%.5f", ((float)sorFile.fxdParams.groupIndex / 100000.0f)));
        TL1RTUClient.ConnectorState connectorState = TL1RTUClient.ConnectorState.UnknownConnectorState;
        // Values outside the enum's range leave UnknownConnectorState, so a bad stored index never
        // reads past the values array.
        if((0 <= sorFile.svpReferenceParams.connectorState) && (TL1RTUClient.ConnectorState.values().length > sorFile.svpReferenceParams.connectorState))
            connectorState = TL1RTUClient.ConnectorState.values()[sorFile.svpReferenceParams.connectorState];
        // A normal connector shows OK; every other state uses the text from getConnectorStateDesc.
        editConnState.setText((TL1RTUClient.ConnectorState.NormalConnector == connectorState)? "OK" :
                OTDRActivity.getConnectorStateDesc(connectorState));
	}
    /**
     * Empty, so the host's save() leaves these parameters unchanged.
     */
    public void save() {
    }
}
