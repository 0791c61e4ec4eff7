/*
 * Edits the four event-analysis thresholds stored in the reference SOR file's fixed parameters.
 * When the dialog starts, each stored integer is scaled into decibels and shown as text. Each
 * field is clamped and reformatted when it loses focus. OK re-checks all fields, writes them back
 * as scaled integers, passes the same text to the application, closes the dialog and calls back
 * into the activity. Every step works through the application object captured at construction and
 * the file at the reference index, and does nothing if either is null.
 */
package ru.dallanor.gamma.otdr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class AnalysisParametersDialog extends DialogFragment{
	/**
	 * Clamp bounds in dB used by checkAnalysisParameters. The reflectance range is non-positive
	 * because the shown value is the stored one negated.
	 */
	private static final float MAX_LT = +65; // (дБ) Максимально возможное значение порога потерь
	private static final float MIN_LT =  +0; // (дБ) Минимально возможное значение порога потерь

	private static final float MAX_RT =  +0; // (дБ) Максимально возможное значение порога отражений
	private static final float MIN_RT = -65; // (дБ) Минимально возможное значение порога отражений

	private static final float MAX_ET = +65; // (дБ) Максимально возможное значение порога конца волокна
	private static final float MIN_ET =  +0; // (дБ) Минимально возможное значение порога конца волокна

	private static final float MAX_BC = +40; // (дБ) Максимально возможное значение обратного рассеяния
	private static final float MIN_BC = -90; // (дБ) Минимально возможное значение обратного рассеяния

	private EditText editLossThreshold;
	private EditText editReflectanceThreshold;
	private EditText editEndOfFiberThreshold;
	private EditText editBackscatterCoefficient;

	/**
	 * Stays null if no activity existed at construction, which turns every load, check and save
	 * into a no-op.
	 */
	private OTDRApp m_app = null;

	/// Конструктор
	public AnalysisParametersDialog () {
		OTDRActivity activity = OTDRActivity.getActivity();
		if(null != activity) {
			m_app = ((OTDRApp)activity.getApplication());
		}
	}

	/// Создать диалог в фрагменте
	static AnalysisParametersDialog newInstance() {
		return new AnalysisParametersDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.analysis_parameters_dialog, container);
		// Заголовок диалога
		getDialog().setTitle(R.string.analysis_parameters_dialog);
		editLossThreshold = layout.findViewById(R.id.editLossThreshold);
		// All four fields share this pattern: leaving a field re-validates every field at once,
		// not just the one that lost focus.
		editLossThreshold.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus) {
					checkAnalysisParameters();
				}
			}
		});

		editReflectanceThreshold = layout.findViewById(R.id.editReflectanceThreshold);
		editReflectanceThreshold.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus) {
					checkAnalysisParameters();
				}
			}
		});

		editEndOfFiberThreshold = layout.findViewById(R.id.editEndOfFiberThreshold);
		editEndOfFiberThreshold.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus) {
					checkAnalysisParameters();
				}
			}
		});


		editBackscatterCoefficient = layout.findViewById(R.id.editAnalysisBackscatterCoefficient);
		editBackscatterCoefficient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus) {
					checkAnalysisParameters();
				}
			}
		});

		Button okButton = layout.findViewById(R.id.buttonOkAnalysisParameters);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saving happens before dismissal, so the fields are still readable when they are
				// parsed.
				setAnalysisParameters();
				getDialog().dismiss();
				OTDRActivity.getActivity().tryShowOptionsSubMenu(R.id.menuEvents,false);
			}
		});
		Button cancelButton = layout.findViewById(R.id.buttonCancelAnalysisParameters);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getDialog().cancel();
			}
		});

		return layout;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads from the file on every start, so text edited but not saved with OK is replaced
		// by the stored values.
		prepareAnalysisParametersDialog();
	}

	/// Перепроверяет диапазон полей окна Аналилз
	private void checkAnalysisParameters () {
		if(null == m_app) return;
		SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
		if(null == sorFile) return;

		String strValue = editLossThreshold.getText().toString();
		// Parse, clamp, format, then swap commas for dots. String.format uses the default locale,
		// which may print a comma, and Float.valueOf only accepts a dot. Example: "70" is clamped
		// to 65 and shown as "65.000".
		String newStrValue = "";
		try {
			float value = Float.valueOf(strValue);
			if(MIN_LT > value) value = MIN_LT;
			if(MAX_LT < value) value = MAX_LT;
			String roundedText = String.format("%.3f",value); // округлить
			newStrValue = roundedText.replace(",",".");
		} catch (Exception e) {
			OTDRActivity.reactOnException(e,OTDRActivity.EXCEPTION_REACTION_PRINTLN);
			// On text that Float.valueOf rejects, such as an empty field, the stored value is
			// restored. Example: a stored 200 becomes "0.200".
			newStrValue = String.format("%.3f",(float)sorFile.fxdParams.lossThreshold/1000.0f).replace(",",".");
		}
		editLossThreshold.setText(newStrValue);

		strValue = editReflectanceThreshold.getText().toString();
		newStrValue = "";
		try {
			float value = Float.valueOf(strValue);
			if(MIN_RT > value) value = MIN_RT;
			if(MAX_RT < value) value = MAX_RT;
			String roundedText = String.format("%.2f",value); // округлить
			newStrValue = roundedText.replace(",",".");
		} catch (Exception e) {
			OTDRActivity.reactOnException(e,OTDRActivity.EXCEPTION_REACTION_PRINTLN);
			// The stored reflectance is positive thousandths, shown negated. Example: a stored
			// 40000 gives "-40.00". A typed 5 would instead be clamped to "0.00".
			newStrValue = String.format("%.2f",-(float)sorFile.fxdParams.reflectanceThreshold/1000.0f).replace(",",".");
		}
		editReflectanceThreshold.setText(newStrValue);

		strValue = editEndOfFiberThreshold.getText().toString();
		newStrValue = "";
		try {
			float value = Float.valueOf(strValue);
			if(MIN_ET > value) value = MIN_ET;
			if(MAX_ET < value) value = MAX_ET;
			String roundedText = String.format("%.2f",value); // округлить
			newStrValue = roundedText.replace(",",".");
		} catch (Exception e) {
			OTDRActivity.reactOnException(e,OTDRActivity.EXCEPTION_REACTION_PRINTLN);
			newStrValue = String.format("%.2f",(float)sorFile.fxdParams.endOfFiberThreshold/1000.0f).replace(",",".");
		}
		editEndOfFiberThreshold.setText(newStrValue);

		strValue = editBackscatterCoefficient.getText().toString();
		newStrValue = "";
		try {
			float value = Float.valueOf(strValue);
			if(MIN_BC > value) value = MIN_BC;
			if(MAX_BC < value) value = MAX_BC;
			String roundedText = String.format("%.2f",value); // округлить
			newStrValue = roundedText.replace(",",".");
		} catch (Exception e) {
			OTDRActivity.reactOnException(e,OTDRActivity.EXCEPTION_REACTION_PRINTLN);
			// Backscatter is stored in tenths and shown negated. Example: a stored 800 gives
			// "-80.00".
			newStrValue = String.format("%.2f",-(float)sorFile.fxdParams.backscatterCoefficient/10.0f).replace(",",".");
		}
		editBackscatterCoefficient.setText(newStrValue);
	}

	/// Задает набор параметров для дальнейшего анализа и передает их приложению
	private void setAnalysisParameters () {
		if(null == m_app) return;
		SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
		if(null == sorFile) return;
		// Running the check first leaves every field holding clamped, dot-separated text, so the
		// parses below only see formatted numbers.
		checkAnalysisParameters();

		String strValue = "";
		try {
			strValue = editLossThreshold.getText().toString();
			float value = Float.valueOf(strValue);
			// Inverse of the display scaling. Example: "0.200" becomes round(200.0) = 200.
			sorFile.fxdParams.lossThreshold = Math.round(value*1000.f);
			strValue = editReflectanceThreshold.getText().toString();
			value = Float.valueOf(strValue);
			// The sign is flipped back. Example: "-40.00" is stored as 40000.
			sorFile.fxdParams.reflectanceThreshold = Math.round(-value*1000.f);
			strValue = editEndOfFiberThreshold.getText().toString();
			value = Float.valueOf(strValue);
			sorFile.fxdParams.endOfFiberThreshold = Math.round(value*1000.f);
			strValue = editBackscatterCoefficient.getText().toString();
			value = Float.valueOf(strValue);
			// Example: "-80.00" becomes round(800.0) = 800, narrowed to short. The clamp range of
			// -90..40 dB keeps the result within -400..900.
			sorFile.fxdParams.backscatterCoefficient = (short)Math.round(-value*10.f);

			// передать значения приложению
			m_app.setAnalysisEndOfFiberThreshold(editEndOfFiberThreshold.getText().toString());
			// Receives the clamped text strings, not the scaled integers. All four setters run
			// only after every field was parsed and written to the file.
			m_app.setAnalysisLossThreshold(editLossThreshold.getText().toString());
			m_app.setAnalysisReflectanceThreshold(editReflectanceThreshold.getText().toString());
			m_app.setBackscatterCoefficient(editBackscatterCoefficient.getText().toString());

		} catch (Exception e) {
			// If a parse fails partway, the fields written before it keep their new values and
			// none of the application setters run.
			OTDRActivity.reactOnException(e,OTDRActivity.EXCEPTION_REACTION_PRINTLN);
		}

	}

	/// Загрузить в панель значения из опорного файла
	private void prepareAnalysisParametersDialog () {
		if(null == m_app) return;
		SorFile sorFile = m_app.getSorFile(m_app.getReferenceSorFileIndex());
		if(null == sorFile) return;

		// Same scaling and comma-to-dot handling as checkAnalysisParameters. Loss uses three
		// decimals and the other fields use two.
		String locText = String.format("%.3f",(float)sorFile.fxdParams.lossThreshold/1000.f);
		locText = locText.replace(",",".");
		editLossThreshold.setText(locText);

		locText = String.format("%.2f",-(float)sorFile.fxdParams.reflectanceThreshold/1000.f);
		locText = locText.replace(",",".");
		editReflectanceThreshold.setText(locText);

		locText = String.format("%.2f",(float)sorFile.fxdParams.endOfFiberThreshold/1000.f);
		locText = locText.replace(",",".");
		editEndOfFiberThreshold.setText(locText);

		locText = String.format("%.2f",-(float)sorFile.fxdParams.backscatterCoefficient/10.f);
		locText = locText.replace(",",".");
		editBackscatterCoefficient.setText(locText);
	}

}
