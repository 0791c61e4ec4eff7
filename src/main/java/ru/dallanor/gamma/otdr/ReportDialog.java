/*
 * Dialog for the report settings kept in the app's shared configuration: the report type, whether
 * a PDF report is appended to an existing file, and the four page margins in millimetres. The type
 * and append flag are written as soon as the user changes them. The margins are clamped when a
 * field loses focus and are stored only when Generate is pressed, which then closes the dialog and
 * asks the activity to build the report. Cancel restores only the report type saved at
 * construction. Every configuration access is skipped when no app was found at construction.
 */
package ru.dallanor.gamma.otdr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

/**
 * Настройка отчета будет происходить в этом Dialog'е.
 */
public class ReportDialog extends DialogFragment {
	private EditText		etLeft, etRight, etTop, etBottom;
	private CheckBox		cbAppendPdf;
	private Spinner spinnerType;

	private OTDRApp m_app = null;
	/**
	 * The spinner writes the report type to the configuration immediately, so the value at
	 * construction is kept here, and in the arguments for a recreated dialog, for onCancel to
	 * restore.
	 */
	OTDRConfiguration.ReportTypes		savedReportType = OTDRConfiguration.DEFAULT_REPORT_TYPE;

	/**
	 * The app comes from the static activity; if there is none, m_app stays null and the dialog
	 * leaves the configuration alone.
	 */
	public ReportDialog() {
		super();
		OTDRActivity activity = OTDRActivity.getActivity();
		if (activity != null) {
			m_app = (OTDRApp) activity.getApplication();
			if (m_app != null) {
				savedReportType = m_app.otdrConfiguration.reportType;
			}
		}
	}

	/**
	 * The saved type is put into the arguments so that a dialog rebuilt by the framework, whose
	 * constructor would read the already changed configuration, still gets the original value.
	 */
	static ReportDialog newInstance() {
		ReportDialog dialog = new ReportDialog();
		Bundle args = new Bundle();
		args.putSerializable("savedReportType", dialog.savedReportType);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		final View v = inflater.inflate(R.layout.report_dialog, container);
		// getArguments() is only set when the dialog comes from newInstance, so that is the
		// required way to create it.
		savedReportType = (OTDRConfiguration.ReportTypes) getArguments().getSerializable("savedReportType");

		getDialog().setTitle(R.string.report_dialog);

		spinnerType = v.findViewById(R.id.reportDialogSpinnerType);
		spinnerType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight to the enum ordinal because prepareDialog fills the
				// adapter in values() order.
				if (m_app != null) m_app.otdrConfiguration.reportType = OTDRConfiguration.ReportTypes.values()[position];
				updateCBAppendPdf(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		cbAppendPdf = v.findViewById(R.id.reportDialogCheckBoxAppendPdf);
		cbAppendPdf.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// updateCBAppendPdf disables the box before unticking it for non-PDF types, so
				// this guard keeps that forced uncheck from overwriting the stored flag.
				if (cbAppendPdf.isEnabled()) {
					if (m_app != null) m_app.otdrConfiguration.appendReportToExistingPdf = b;
				}
			}
		});

		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Clamping happens when focus leaves a field, so bad input is corrected before
				// Generate reads it.
				if (!hasFocus) checkData();
			}
		};

		etLeft = v.findViewById(R.id.reportEditTextLeftMargin);
		etRight = v.findViewById(R.id.reportEditTextRightMargin);
		etTop = v.findViewById(R.id.reportEditTextTopMargin);
		etBottom = v.findViewById(R.id.reportEditTextBottomMargin);
		etLeft.setOnFocusChangeListener(focusChangeListener);
		etRight.setOnFocusChangeListener(focusChangeListener);
		etTop.setOnFocusChangeListener(focusChangeListener);
		etBottom.setOnFocusChangeListener(focusChangeListener);

		final Button buttonGenerate = v.findViewById(R.id.reportDialogButtonGenerate);
		buttonGenerate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The margins are stored before createReport runs so the report uses them.
				applyData();
				getDialog().dismiss();
				OTDRActivity.getActivity().createReport();
			}
		});
		final Button buttonCancel = v.findViewById(R.id.reportDialogButtonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel() goes through onCancel, which puts the saved report type back.
				getDialog().cancel();
			}
		});

		return v;
	}



	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (m_app != null) {
			m_app.otdrConfiguration.reportType = savedReportType;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, after onCreateView has found the views, and refills them from
		// the current configuration.
		prepareDialog();
	}

	private void prepareDialog() {
		if (m_app != null) {
			String[] types = new String[OTDRConfiguration.ReportTypes.values().length];
			for (int i = 0; i < types.length; i += 1) {
				types[i] = OTDRConfiguration.ReportTypes.values()[i].toString();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, types);
			// attaching data adapter to spinner
			spinnerType.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// The position is looked up by matching toString text, the same strings the adapter
			// was filled with.
			int currentTypePos = adapter.getPosition(m_app.otdrConfiguration.reportType.toString());
			spinnerType.setSelection(currentTypePos);
			updateCBAppendPdf(currentTypePos);

			// Margins are shown rounded to whole millimetres, and any comma is replaced so
			// Float.valueOf can read the text back.
			String s = String.format("%.0f", m_app.otdrConfiguration.reportMarginLeft_mm);
			s = s.replace(",", ".");
			etLeft.setText(s);
			s = String.format("%.0f", m_app.otdrConfiguration.reportMarginRight_mm);
			s = s.replace(",", ".");
			etRight.setText(s);
			s = String.format("%.0f", m_app.otdrConfiguration.reportMarginTop_mm);
			s = s.replace(",", ".");
			etTop.setText(s);
			s = String.format("%.0f", m_app.otdrConfiguration.reportMarginBottom_mm);
			s = s.replace(",", ".");
			etBottom.setText(s);
		}
	}

	private void updateCBAppendPdf(int position) {
		if (m_app != null) {
			boolean ck = m_app.otdrConfiguration.appendReportToExistingPdf;
			// A non-PDF type unticks and disables the box, but the stored flag is left unchanged
			// because the check listener ignores a disabled box.
			if (OTDRConfiguration.ReportTypes.values()[position] != OTDRConfiguration.ReportTypes.PDF) {
				ck = false;
				cbAppendPdf.setEnabled(false);
			} else {
				cbAppendPdf.setEnabled(true);
			}
			cbAppendPdf.setChecked(ck);
		}
	}

	private void checkData() {
		if (m_app != null) {
			final float MIN = OTDRConfiguration.MIN_REPORT_MARGIN_MM;
			final float MAX = OTDRConfiguration.MAX_REPORT_MARGIN_MM;
			String s = etLeft.getText().toString();
			try {
				// Each field is parsed and clamped to MIN..MAX, then rounded; for example "12.6"
				// becomes "13". Text that does not parse is replaced by the stored margin.
				float value = Float.valueOf(s);
				if (MIN > value) value = MIN;
				if (MAX < value) value = MAX;
				s = String.format("%.0f", value);
				s = s.replace(",", ".");
			}
			catch (Exception ex) {
				OTDRActivity.reactOnException(ex, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
				s = String.format("%.0f", m_app.otdrConfiguration.reportMarginLeft_mm);
				s = s.replace(",", ".");
			}
			etLeft.setText(s);

			s = etRight.getText().toString();
			try {
				float value = Float.valueOf(s);
				if (MIN > value) value = MIN;
				if (MAX < value) value = MAX;
				s = String.format("%.0f", value);
				s = s.replace(",", ".");
			}
			catch (Exception ex) {
				OTDRActivity.reactOnException(ex, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
				s = String.format("%.0f", m_app.otdrConfiguration.reportMarginRight_mm);
				s = s.replace(",", ".");
			}
			etRight.setText(s);

			s = etTop.getText().toString();
			try {
				float value = Float.valueOf(s);
				if (MIN > value) value = MIN;
				if (MAX < value) value = MAX;
				s = String.format("%.0f", value);
				s = s.replace(",", ".");
			}
			catch (Exception ex) {
				OTDRActivity.reactOnException(ex, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
				s = String.format("%.0f", m_app.otdrConfiguration.reportMarginTop_mm);
				s = s.replace(",", ".");
			}
			etTop.setText(s);

			s = etBottom.getText().toString();
			try {
				float value = Float.valueOf(s);
				if (MIN > value) value = MIN;
				if (MAX < value) value = MAX;
				s = String.format("%.0f", value);
				s = s.replace(",", ".");
			}
			catch (Exception ex) {
				OTDRActivity.reactOnException(ex, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
				s = String.format("%.0f", m_app.otdrConfiguration.reportMarginBottom_mm);
				s = s.replace(",", ".");
			}
			etBottom.setText(s);
		}
	}

	private void applyData() {
		// checkData first makes each field a clamped number; if a parse still fails, the margins
		// stored before it stay written and the rest are skipped.
		checkData();
		try {
			if (m_app != null) {
				String s;
				float value;

				s = etLeft.getText().toString();
				value = Float.valueOf(s);
				m_app.otdrConfiguration.reportMarginLeft_mm = value;

				s = etRight.getText().toString();
				value = Float.valueOf(s);
				m_app.otdrConfiguration.reportMarginRight_mm = value;

				s = etTop.getText().toString();
				value = Float.valueOf(s);
				m_app.otdrConfiguration.reportMarginTop_mm = value;

				s = etBottom.getText().toString();
				value = Float.valueOf(s);
				m_app.otdrConfiguration.reportMarginBottom_mm = value;
			}
		}
		catch (Exception ex) {
			OTDRActivity.reactOnException(ex, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
		}
	}
}
