/*
 * Dialog for editing the refraction index of the application's reference SOR file, which is stored
 * as an integer group index times 100000. It shows the distances at cursors A and B and their
 * difference as read-only fields, with the index n as the only editable value. Typed values are
 * applied on Done or Enter, on focus loss and on OK; the plus and minus buttons step n by DELTA_N.
 * Each change is written straight into the SorFile and the OTDR view is redrawn. Cancel restores
 * the group index saved in onStart.
 */
package ru.dallanor.gamma.otdr;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class SpecifyRIDialog extends DialogFragment
{
	/**
	 * Stays null when no activity exists at construction; every handler then does nothing.
	 */
	private OTDRApp m_app = null;
	private int savedGroupIndex = 0; // Group index before editing, restored on cancel
	private EditText editL = null;
	private EditText editR = null;
	private EditText editRL = null;
	private EditText editN = null;
	
	/**
	 * The app is taken from the activity when the fragment is created, not when it is attached.
	 */
	public SpecifyRIDialog()
	{
		super();
		OTDRActivity activity = OTDRActivity.getActivity();
		if (null != activity)
		{
			m_app = (OTDRApp)activity.getApplication();
		}
	}
	
	public static SpecifyRIDialog newInstance()
	{
		return new SpecifyRIDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.specify_refraction_index, container);
		getDialog().setTitle(R.string.specify_refraction_index);
		editL = view.findViewById(R.id.editSpecifyRI_L_km);
		editR = view.findViewById(R.id.editSpecifyRI_R_km);
		editRL = view.findViewById(R.id.editSpecifyRI_R_L_km);
		editN = view.findViewById(R.id.editSpecifyRI_n);
		// The three distance fields are display only: disabled and without a keyboard.
		editL.setEnabled(false);
		editR.setEnabled(false);
		editRL.setEnabled(false);
		editL.setInputType(InputType.TYPE_NULL);
		editR.setInputType(InputType.TYPE_NULL);
		editRL.setInputType(InputType.TYPE_NULL);
		editN.setOnEditorActionListener(
			new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event)
				{
					if (EditorInfo.IME_ACTION_DONE == actionId || (null != event && KeyEvent.ACTION_DOWN == event.getAction() && KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
					{
						// A zero delta applies the typed value as it stands.
						changeIndexOfRefraction(0.0);
					}
					// Returning false leaves the event unconsumed, so the keyboard's default Done
					// handling still runs.
					return false;
				}
			}
			);
		editN.setOnFocusChangeListener(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						changeIndexOfRefraction(0.0);
					}
				}
			}
			);
		Button buttonMinus = view.findViewById(R.id.buttonMinusSpecifyRI);
		buttonMinus.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					changeIndexOfRefraction(-DELTA_N);
				}
			}
			);
		Button buttonPlus = view.findViewById(R.id.buttonPlusSpecifyRI);
		buttonPlus.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					changeIndexOfRefraction(DELTA_N);
				}
			}
			);
		Button buttonOK = view.findViewById(R.id.buttonOkSpecifyRI);
		buttonOK.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Applies any text typed but not yet confirmed before the dialog closes.
					changeIndexOfRefraction(0.0);
					getDialog().dismiss();
				}
			}
			);
		Button buttonCancel = view.findViewById(R.id.buttonCancelSpecifyRI);
		buttonCancel.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != m_app)
					{
						int sorFileIndex = m_app.getReferenceSorFileIndex();
						SorFile sorFile = m_app.getSorFile(sorFileIndex);
						// The index is restored only when the file still has data points; the
						// dialog closes either way.
						if (null != sorFile && sorFile.isDataPtsPresent)
						{
							sorFile.fxdParams.groupIndex = savedGroupIndex;
							m_app.updateOTDRView();
						}
					}
					SpecifyRIDialog.this.getDialog().dismiss();
				}
			}
			);
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (null != m_app) // Getting just fresh data and initiate it
		{
			int sorFileIndex = m_app.getReferenceSorFileIndex();
			SorFile sorFile = m_app.getSorFile(sorFileIndex);
			if (null != sorFile && sorFile.isDataPtsPresent)
			{
				// Saved each time the dialog starts, so Cancel undoes only the edits of this
				// showing.
				savedGroupIndex = sorFile.fxdParams.groupIndex; // Saving already entered data
			}
		}
		updateSpecifyRIDialogControls();
	}
	
	/**
	 * One step of n equals one unit of the stored group index.
	 */
	private static double DELTA_N = 0.00001; // Step change of N in this dialogue
	/**
	 * Parses the n field, adds deltaN, clamps the result to 1.0..2.0 and stores it rounded times
	 * 100000. E.g. 1.46800 plus DELTA_N gives 146801, and a typed 2.5 is stored as 200000.
	 */
	private void changeIndexOfRefraction(double deltaN)
	{
		if (null == m_app)
		{
			return;
		}
		int sorFileIndex = m_app.getReferenceSorFileIndex();
		SorFile sorFile = m_app.getSorFile(sorFileIndex);
		if (null == sorFile || !sorFile.isDataPtsPresent)
		{
			return;
		}
		double n = 0.0;
		try
		{
			n = Double.valueOf(editN.getText().toString()) + deltaN;
			if (1.0 > n)
			{
				n = 1.0;
			}
			if (2.0 < n)
			{
				n = 2.0;
			}
			// The stored index is compared, as a difference of doubles can fall just below DELTA_N.
			// E.g. stored 146800 and typed 1.468004: it rounds to 146800, so the index and fields
			// stay unchanged, yet the view is still refreshed.
			if (Math.round(100000.0 * n) != sorFile.fxdParams.groupIndex) // Apply only a noticeable change of n
			{
				sorFile.fxdParams.groupIndex = (int)Math.round(100000.0 * n);
				updateSpecifyRIDialogControls();
			}
			m_app.updateOTDRView();
		} catch (Exception e)
		{
			// A non-numeric entry makes Double.valueOf throw; it is reported in the log and as a
			// toast, and nothing is changed.
			OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN | OTDRActivity.EXCEPTION_REACTION_TOAST);
		}
	}
	
	/**
	 * Fills all four fields from the reference file, placing the cursor with the smaller data
	 * index on the left.
	 */
	private void updateSpecifyRIDialogControls()
	{
		if (null == m_app)
		{
			return;
		}
		int sorFileIndex = m_app.getReferenceSorFileIndex();
		SorFile sorFile = m_app.getSorFile(sorFileIndex);
		if (null == sorFile || !sorFile.isDataPtsPresent)
		{
			return;
		}
		int leftCursorIndex = 0;
		int rightCursorIndex = 0;
		if (sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() > sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex())
		{
			leftCursorIndex = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
			rightCursorIndex = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
		} else
		{
			rightCursorIndex = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
			leftCursorIndex = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
		}
		float len0 = (float)(sorFile.recalcDistance(leftCursorIndex));
		float len1 = (float)(sorFile.recalcDistance(rightCursorIndex));
		float delta_len = Math.abs(len1 - len0);
		// String.format follows the default locale, which may use a comma; replacing it keeps a
		// dot, which Double.valueOf needs when the n field is read back.
		String strLen = String.format("%.4f", len0).replace(',', '.');
		editL.setText(strLen);
		strLen = String.format("%.4f", len1).replace(',', '.');
		editR.setText(strLen);
		strLen = String.format("%.4f", delta_len).replace(',', '.');
		editRL.setText(strLen);
		// Shows the stored index with five decimals, e.g. 146800 as 1.46800.
		String strN = String.format("%.5f", sorFile.fxdParams.groupIndex / 100000.0).replace(',', '.');
		editN.setText(strN);
	}
}
