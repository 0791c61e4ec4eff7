/*
 * Lets the user edit the OTDR module's measurement parameters and applies each change at once
 * through the shared app object, undoing all of them if the dialog is cancelled. onStart takes a
 * clone of the current parameters as a snapshot and then fills every control from the live
 * parameters. Each control's listener writes straight back through m_app, so edits take effect
 * while the dialog is still open. OK commits the two text fields and stores a clone as the
 * preferred parameters before dismissing, while Cancel leads to onCancel, which pushes the
 * snapshot back. Toggling wizard mode rebuilds the whole form, and toggling multi-wave rebuilds
 * only the wavelength spinner, swapping between a plain adapter and a checkable one.
 */
package ru.dallanor.gamma.otdr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Dialog fragment whose controls act directly on the parameters held by the app object. It keeps
 * only view references and a snapshot, not a copy of the settings being edited.
 */
public class MeasuringParametersDialog extends DialogFragment {

    /**
     * Taken once in the constructor from OTDRActivity; every read and write of parameters goes
     * through it.
     */
    private OTDRApp m_app = null;

    /**
     * Snapshot cloned in onStart and restored in onCancel; while it is still null, a cancel
     * restores nothing.
     */
    private OTDRModuleParameters savedOTDRModuleParameters = null;

    private CheckBox cbWizardMode;
    private CheckBox cbRoughParameters;
    private CheckBox cbCheckTraceQuality;

    /**
     * Null-checked in onCreateView so that a layout without this view only skips the listener.
     */
    private CheckBox cbMultiWaveMeasurement = null;

    private Spinner channelSpinner;
    /**
     * Stays null until onCreateView assigns it; prepareWavelengthList returns early while it is
     * null.
     */
    private Spinner waveLengthSpinner = null;
    private Spinner rangeSpinner;
    private Spinner resolutionSpinner;
    private Spinner pulseWidthSpinner;

    private EditText editBackscatterCoefficient;
    private EditText editRefractiveIndex;

    private CheckBox cbNAVR;
    private CheckBox cbTAVR;
    private Spinner navrSpinner;
    private Spinner tavrSpinner;
    private CheckBox cbLowPower;
    private CheckBox cbHighResolution;
    private CheckBox cbFilterUsed;

    private Button btnOk;

    /**
     * Forwards the selected spinner position to the app as the wavelength index. The index lines
     * up with wLList, which backs both adapter kinds.
     */
    private class OnWaveLengthItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            m_app.setWaveLength(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Held in a field so prepareWavelengthList can detach and then reattach this same instance
     * around each adapter swap.
     */
    private OnWaveLengthItemSelectedListener m_onWaveLengthItemSelectedListener = new OnWaveLengthItemSelectedListener();

    /**
     * Fragments are recreated through the no-argument constructor, so the app object is fetched
     * here from OTDRActivity's static accessor rather than passed in.
     */
    public MeasuringParametersDialog() {
        m_app = OTDRActivity.getOTDRApp();
    }

    static MeasuringParametersDialog newInstance() {
        return new MeasuringParametersDialog();
    }

    /**
     * In wizard mode, rough-parameters and trace-quality checking are shown; otherwise they are
     * GONE. Either way, their checked state is synced from the parameters, and setChecked only
     * fires their listeners when the state actually changes.
     */
    private void updateWizardDependentControls() {
        OTDRModuleParameters otdrModuleParameters = m_app.getOTDRModuleParameters();
        int iVisibility = otdrModuleParameters.isWizardMode ? View.VISIBLE : View.GONE;
        cbCheckTraceQuality.setVisibility(iVisibility);
        cbCheckTraceQuality.setChecked(otdrModuleParameters.isCheckTraceQuality);
        cbRoughParameters.setVisibility(iVisibility);
        cbRoughParameters.setChecked(otdrModuleParameters.isWizardRoughParameters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.measurement_parameters_dialog, container);
        getDialog().setTitle(R.string.measurement_parameters_dialog);

        cbWizardMode = v.findViewById(R.id.checkBoxWizardMode);
        // Writes the flag first, because both updateWizardDependentControls and the full rebuild
        // read it back from the parameters. The rebuild re-enables or disables the manual
        // controls. Its own setChecked on this box does not re-enter here, since the state is
        // already equal.
        cbWizardMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_app.getOTDRModuleParameters().isWizardMode = isChecked;
                updateWizardDependentControls();
                tryUpdateMeasuringParametersDialog();
            }
        });

        cbRoughParameters = v.findViewById(R.id.checkBoxRoughParameters);
        cbRoughParameters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_app.getOTDRModuleParameters().isWizardRoughParameters = isChecked;
            }
        });

        cbCheckTraceQuality = v.findViewById(R.id.checkBoxCheckTraceQuality);
        cbCheckTraceQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_app.getOTDRModuleParameters().isCheckTraceQuality = isChecked;
            }
        });

        cbMultiWaveMeasurement = v.findViewById(R.id.checkBoxMultiWaveMeasurement);
        if (cbMultiWaveMeasurement != null) {
            // When multi-wave is switched on, at least two wavelengths are checked before the flag
            // is set, so the checkable list never opens with nothing selectable for a multi-wave
            // run. The list is then rebuilt, which also re-evaluates the OK button.
            cbMultiWaveMeasurement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        m_app.getOTDRModuleParameters().selectAtLeastTwoWavelengths();
                    }
                    m_app.getOTDRModuleParameters().setMultiWaveMeasurementSelected(isChecked);
                    prepareWavelengthList();
                }
            });
        }

        channelSpinner = v.findViewById(R.id.spinnerOpticalChannel);
        // The spinner items are 0..numChan-1, built in prepareMeasuringParametersDialog, so the
        // position equals the channel number.
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_app.setCurChan(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        waveLengthSpinner = v.findViewById(R.id.spinnerFiberTypeWaveLength);

        // Дистанция
        rangeSpinner = v.findViewById(R.id.spinnerRange);
        // The position indexes lMaxList, the same array given to this spinner's adapter.
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_app.setRange(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        // Разрешение
        resolutionSpinner = v.findViewById(R.id.spinnerResolution);
        // The position indexes resList, the array backing this spinner.
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_app.setResolution(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        // Длительность импульса
        pulseWidthSpinner = v.findViewById(R.id.spinnerPulseWidth);
        // The position indexes plsList, the array backing this spinner.
        pulseWidthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_app.setPulseWidth(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        editBackscatterCoefficient = v.findViewById(R.id.editBackscatterCoefficient);
        // The text is committed only when focus leaves the field, not on every keystroke, so
        // partial input such as "-" is never parsed.
        editBackscatterCoefficient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    setBackscatterCoefficient();
                }
            }
        });
        editBackscatterCoefficient.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Commits on the keyboard's Done action or on a hardware Enter key-down. The null
                // check is needed because soft-keyboard actions arrive without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                    && event.getAction()== KeyEvent.ACTION_DOWN && event.getKeyCode()== KeyEvent.KEYCODE_ENTER)) {
                        setBackscatterCoefficient();
                }
                // Returning false leaves default handling, such as closing the keyboard, to the
                // system.
                return false;
            }
        });



        editRefractiveIndex = v.findViewById(R.id.editRefractiveIndex);
        // Same commit-on-blur rule as the backscatter field.
        editRefractiveIndex.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    setRefractiveIndex();
                }
            }
        });
        editRefractiveIndex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done/Enter handling as the backscatter field; the event may be null for
                // soft-keyboard actions.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                        && event.getAction()== KeyEvent.ACTION_DOWN && event.getKeyCode()== KeyEvent.KEYCODE_ENTER)) {
                        setRefractiveIndex();
                }
                return false;
            }
        });


        // Количество усреднений
        cbNAVR = v.findViewById(R.id.checkBoxNumberOfAverages);
        // Checking averaging by count writes ISTA "OFF", the inverse of the time box below. Both
        // boxes drive the one setting, and prepareMeasuringParametersDialog reads "OFF" as count
        // mode and "ON" as time mode.
        cbNAVR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String s = isChecked ? "OFF" : "ON";
                m_app.setISTA(s);
            }
        });
        // Время усреднения
        cbTAVR = v.findViewById(R.id.checkBoxAveragingTime);
        // Checking averaging by time writes ISTA "ON".
        cbTAVR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String s = isChecked ? "ON" : "OFF";
                m_app.setISTA(s);
            }
        });

        navrSpinner = v.findViewById(R.id.spinnerNumberOfAverages);
        navrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Forwards only while the spinner is enabled; prepareMeasuringParametersDialog
                // enables it only when the count box is checked and wizard mode is off.
                if (navrSpinner.isEnabled())
                    m_app.setNAVR(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        tavrSpinner = v.findViewById(R.id.spinnerAveragingTime);
        tavrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same enabled gate as the count spinner, tied to the time box.
                if (tavrSpinner.isEnabled())
                    m_app.setTAVR(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Режим пониженной мощности
        cbLowPower = v.findViewById(R.id.checkBoxLowPower);
        // Like the other mode flags, this one is sent as the strings "ON"/"OFF", which
        // prepareMeasuringParametersDialog compares case-insensitively when reading it back.
        cbLowPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String s = isChecked ? "ON" : "OFF";
                m_app.setISLP(s);
            }
        });

        // Режим повышенного разрешения
        cbHighResolution = v.findViewById(R.id.checkBoxHighResolution);
        cbHighResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String s = isChecked ? "ON" : "OFF";
                m_app.setISHR(s);
            }
        });

        // Встроенный фильтр
        cbFilterUsed = v.findViewById(R.id.checkBoxFilterUsed);
        cbFilterUsed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String s = isChecked ? "ON" : "OFF";
                m_app.setISFL(s);
            }
        });

        // OK
        btnOk = v.findViewById(R.id.buttonOkMeasuringParameters);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text fields are committed explicitly because the user can tap OK while a
                // field still has focus, in which case its blur listener has not run yet.
                setBackscatterCoefficient();
                setRefractiveIndex();

                // A clone is stored so that later live edits in another session do not change the
                // preferred parameters.
                m_app.otdrConfiguration.prefferedOTDRModuleParameters = m_app.getOTDRModuleParameters().clone();
                // dismiss() rather than cancel(), so onCancel does not run and the edits are kept.
                getDialog().dismiss();
                OTDRActivity.getActivity().tryShowOptionsSubMenu(R.id.menuInstrument,
                        /*bAutoSelect*/false);
            }
        });

        // CANCEL
        Button btnCancel = v.findViewById(R.id.buttonCancelMeasuringParameters);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() routes through onCancel, which restores the snapshot taken in onStart.
                getDialog().cancel();
            }
        });

        // DEFAULT
        Button btnDefault = v.findViewById(R.id.buttonDefaultMeasuringParameters);
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                m_app.setDefaultMeasureParameters();
            }
        });

        return v;
    }

    /**
     * Runs for the Cancel button and also for back or an outside touch. Restoring a clone leaves
     * the snapshot itself untouched.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (savedOTDRModuleParameters != null) {
            m_app.setAllMeasureParameters(savedOTDRModuleParameters.clone());
        }
    }

    @Override
    public void onStart() {
        // onStart runs each time the dialog becomes visible, so the snapshot is retaken there and
        // then the controls are refilled.
        super.onStart();

        OTDRModuleParameters otdrModuleParameters = m_app.getOTDRModuleParameters();
        if (otdrModuleParameters != null)
        {
            savedOTDRModuleParameters = otdrModuleParameters.clone();
        }

        prepareMeasuringParametersDialog();
    }

    /**
     * OK stays enabled in single-wave mode. In multi-wave mode it follows
     * isMultiwavelengthMeasurement, and it is re-checked on every wavelength check change.
     */
    private void updateButtonOk() {
        boolean bEnableButton = true;

        OTDRModuleParameters otdrModuleParameters = m_app.getOTDRModuleParameters();
        if (otdrModuleParameters.getMultiWaveMeasurementSelected())
        {
            bEnableButton = otdrModuleParameters.isMultiwavelengthMeasurement();
        }

        btnOk.setEnabled(bEnableButton);
    }

    /**
     * Rebuilds the wavelength spinner for the current single- or multi-wave mode and reselects the
     * current wavelength.
     */
    private void prepareWavelengthList() {
        if (waveLengthSpinner == null) {
            return;
        }

        OTDRModuleParameters otdrModuleParameters = m_app.getOTDRModuleParameters();
        if (otdrModuleParameters == null) {
            return;
        }

        // Detached so that replacing the adapter and restoring the selection below does not feed
        // setWaveLength.
        waveLengthSpinner.setOnItemSelectedListener(null);
        // Read before the adapter is replaced, so the previous selection can be restored
        // afterwards.
        int currentIndex = otdrModuleParameters.getCurrentWlIndex();

        ArrayAdapter<?> arrayAdapter = null;

        if (!otdrModuleParameters.getMultiWaveMeasurementSelected()) {
            arrayAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, otdrModuleParameters.wLList);
        } else {
            // One checkable item per wLList entry, checked from wLCheckList at the same index, so
            // wLCheckList must be at least as long as wLList.
            ArrayList<SpinnerCheckItem> list = new ArrayList<>();
            for (int i = 0; i < otdrModuleParameters.wLList.length; ++i) {
                String strItem = otdrModuleParameters.wLList[i];
                SpinnerCheckItem checkItem = new SpinnerCheckItem();
                checkItem.setTitle(strItem);
                checkItem.setSelected(otdrModuleParameters.wLCheckList[i]);
                list.add(checkItem);
            }
            SpinnerCheckAdapter spinnerCheckAdapter = new SpinnerCheckAdapter(getActivity(), 0, list);
            spinnerCheckAdapter.setSpinnerCheckAdapterListener(new SpinnerCheckAdapter.SpinnerCheckAdapterListener() {
                @Override
                public void onItemCheckChanged(int position, boolean isChecked) {
                    // The bounds check means a position beyond the check list is ignored rather
                    // than written.
                    if (m_app.getOTDRModuleParameters().wLCheckList != null &&
                            m_app.getOTDRModuleParameters().wLCheckList.length > position) {
                        m_app.getOTDRModuleParameters().wLCheckList[position] = isChecked;
                        updateButtonOk();
                    }
                }

                @Override
                public void onItemClicked(int position) {
                    // Selecting the clicked row goes through the normal item-selected path.
                    // Spinner's own onDetachedFromWindow is then invoked through reflection to
                    // close the popup. If that call throws, the trace is printed and the popup
                    // stays open.
                    waveLengthSpinner.setSelection(position);
                    // Closes the spinner popup after a click
                    try {
                        Method m = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                        m.setAccessible(true);
                        m.invoke(waveLengthSpinner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            arrayAdapter = spinnerCheckAdapter;
        }

        waveLengthSpinner.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        // A negative index leaves the adapter's default selection in place.
        if (currentIndex >= 0) {
            waveLengthSpinner.setSelection(currentIndex);
        }
        updateButtonOk();
        // Reattached last, so only later user picks reach setWaveLength.
        waveLengthSpinner.setOnItemSelectedListener(m_onWaveLengthItemSelectedListener);
    }

    /**
     * Fills every control from the current parameters and applies the wizard-mode enabled states.
     * It does nothing if the app has no parameters yet.
     */
    private void prepareMeasuringParametersDialog() {
        OTDRModuleParameters otdrModuleParameters = m_app.getOTDRModuleParameters();
        if (otdrModuleParameters == null) {
            return;
        }

        // Режим мастера
        cbWizardMode.setChecked(otdrModuleParameters.isWizardMode);
        updateWizardDependentControls();

        // Offered only when more than one wavelength exists; with a single entry, multi-wave
        // cannot apply.
        cbMultiWaveMeasurement.setVisibility(1 < otdrModuleParameters.wLList.length
                ? View.VISIBLE : View.GONE);

        cbMultiWaveMeasurement.setChecked(otdrModuleParameters.getMultiWaveMeasurementSelected());

        // Оптический канал
        int numChan = 1;
        // numChan is a string. If parsing fails, 1 is kept, and anything below 1 is raised to 1.
        // For example, "4" gives items 0..3, while "0" or "abc" gives the single item 0.
        try {
            numChan = Integer.valueOf(otdrModuleParameters.numChan);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (numChan < 1) {
            numChan = 1;
        }
        Integer[] ints = new Integer[numChan];
        for (int i = 0; i < numChan; ++i) {
            ints[i] = i;
        }

        ArrayAdapter<Integer> spinnerArrayAdapterChan = new ArrayAdapter<Integer>(getActivity(),
                android.R.layout.simple_spinner_item, ints);
        channelSpinner.setAdapter(spinnerArrayAdapterChan);
        int curChanIndex = -1;
        // If curChan does not parse, the trace is printed and the spinner keeps its default
        // selection.
        try {
            curChanIndex = Integer.valueOf(otdrModuleParameters.curChan);
            channelSpinner.setSelection(curChanIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before the range and other spinners are filled, so the OK button state reflects
        // multi-wave mode early.
        prepareWavelengthList();

        // Дистанция
        rangeSpinner.setEnabled(!otdrModuleParameters.isWizardMode);

        ArrayAdapter<String> spinnerArrayAdapterDistance = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, otdrModuleParameters.lMaxList);
        rangeSpinner.setAdapter(spinnerArrayAdapterDistance);
        spinnerArrayAdapterDistance.notifyDataSetChanged();
        // The position is found by matching the stored lMax text exactly against the list items,
        // so formatting differences make it miss.
        int distance = spinnerArrayAdapterDistance.getPosition(otdrModuleParameters.lMax);
        rangeSpinner.setSelection(distance);

        // Разрешение
        resolutionSpinner.setEnabled(!otdrModuleParameters.isWizardMode);

        ArrayAdapter<String> spinnerArrayAdapterRes = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, otdrModuleParameters.resList);
        resolutionSpinner.setAdapter(spinnerArrayAdapterRes);
        spinnerArrayAdapterRes.notifyDataSetChanged();
        // Same exact-text lookup for the resolution value.
        int res = spinnerArrayAdapterRes.getPosition(otdrModuleParameters.res);
        resolutionSpinner.setSelection(res);

        // Длительность импульса
        pulseWidthSpinner.setEnabled(!otdrModuleParameters.isWizardMode);

        ArrayAdapter<String> spinnerArrayAdapterPLS = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, otdrModuleParameters.plsList);
        pulseWidthSpinner.setAdapter(spinnerArrayAdapterPLS);
        spinnerArrayAdapterPLS.notifyDataSetChanged();
        // Same exact-text lookup for the pulse width value.
        int pls = spinnerArrayAdapterPLS.getPosition(otdrModuleParameters.pls);
        pulseWidthSpinner.setSelection(pls);

        // Коэффициент обратного рассеяния
        editBackscatterCoefficient.setText(otdrModuleParameters.bC);
        // Показатель преломления
        editRefractiveIndex.setText(otdrModuleParameters.rI());

        // Количество усреднений
        cbNAVR.setEnabled(!otdrModuleParameters.isWizardMode);
        // Both averaging boxes come from the one isTA string, upper-cased before comparison. "off"
        // checks the count box, "ON" checks the time box, and any other text leaves both
        // unchecked. isTA must not be null.
        boolean isNAVR = otdrModuleParameters.isTA.toUpperCase().compareTo("OFF") == 0;
        cbNAVR.setChecked(isNAVR);

        // Время усреднения
        cbTAVR.setEnabled(!otdrModuleParameters.isWizardMode);
        boolean isTAVR = otdrModuleParameters.isTA.toUpperCase().compareTo("ON") == 0;
        cbTAVR.setChecked(isTAVR);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, otdrModuleParameters.navrList);
        navrSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
        int navr = spinnerArrayAdapter.getPosition(otdrModuleParameters.nAvr);
        navrSpinner.setSelection(navr);

        spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, otdrModuleParameters.tavrList);
        tavrSpinner.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
        int tavr = spinnerArrayAdapter.getPosition(otdrModuleParameters.tAvr);
        tavrSpinner.setSelection(tavr);

        // The spinners are enabled only when their mode box is checked and wizard mode is off. The
        // selection listeners test this same state.
        navrSpinner.setEnabled(cbNAVR.isChecked() && !otdrModuleParameters.isWizardMode);
        tavrSpinner.setEnabled(cbTAVR.isChecked()&& !otdrModuleParameters.isWizardMode);

        // Режим пониженной мощности
        cbLowPower.setEnabled(!otdrModuleParameters.isWizardMode);
        // isLP, isHR and isFl follow the same rule: only a case-insensitive "ON" checks the box,
        // and each must be non-null.
        boolean isLP = otdrModuleParameters.isLP.toUpperCase().compareTo("ON") == 0;
        cbLowPower.setChecked(isLP);

        // Режим повышенного разрешения
        cbHighResolution.setEnabled(!otdrModuleParameters.isWizardMode);
        boolean isHR = otdrModuleParameters.isHR.toUpperCase().compareTo("ON") == 0;
        cbHighResolution.setChecked(isHR);

        // Встроенный фильтр
        cbFilterUsed.setEnabled(!otdrModuleParameters.isWizardMode);
        boolean isFL = otdrModuleParameters.isFl.toUpperCase().compareTo("ON") == 0;
        cbFilterUsed.setChecked(isFL);
    }

    /**
     * Parses the field and clamps it to [-90, -40] before passing it on as text. For example,
     * "-30" becomes "-40.0", and "-95.5" becomes "-90.0". Unparseable text is reported through the
     * println reaction and leaves the stored value unchanged.
     */
    private void setBackscatterCoefficient() {
        try {
            float f = Float.valueOf(editBackscatterCoefficient.getText().toString());
            if (f < -90.f) {
                f = -90.f;
            }
            if (f > -40.f) {
                f = -40.f;
            }
            m_app.setBackscatterCoefficient(String.valueOf(f));
        } catch(Exception e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
        }
    }

    /**
     * Parses the field and clamps it to [1, 2]. For example, "1.4682" passes through unchanged,
     * and "2.5" becomes "2.0". A parse failure is only reported.
     */
    private void setRefractiveIndex() {
        try {
            float f = Float.valueOf(editRefractiveIndex.getText().toString());
            if (f < 1.f) {
                f = 1.f;
            }
            if (f > 2.f) {
                f = 2.f;
            }
            m_app.setRefractiveIndex(String.valueOf(f));
        } catch(Exception e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_PRINTLN);
        }
    }

    /**
     * Public entry for a full refresh, also used after a wizard toggle. Any exception from the
     * rebuild is shown in an alert dialog instead of propagating to the caller.
     */
    public void tryUpdateMeasuringParametersDialog() {
        try {
            prepareMeasuringParametersDialog();
        } catch (Exception e) {
            OTDRActivity.reactOnException(e, OTDRActivity.EXCEPTION_REACTION_ALERT_DIALOG);
        }
    }

    /**
     * Returns false both before the dialog exists and after it has been released, so callers can
     * test it at any point in the fragment's life.
     */
    public boolean isShowing() {
        if (getDialog() == null) {
            return false;
        }
        return getDialog().isShowing();
    }
}
