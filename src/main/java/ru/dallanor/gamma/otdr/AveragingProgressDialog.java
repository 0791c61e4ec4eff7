package ru.dallanor.gamma.otdr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;

import androidx.fragment.app.DialogFragment;

/**
 * DialogFragments — это, по сути, просто обычные Фрагменты, которые отображаются в диалоговом окне.
 * Класс — это специализированный Фрагмент, который представляет диалоговое окне поверх окна действия.
 * Если пользователь поворачивает экран устройства, Android автоматически перерисовывает экран.
 */
public class AveragingProgressDialog extends DialogFragment {
    private ProgressDialog dialog;
    private String m_message = "";

    // Создание диалогового фрагмента с аргументами:
    static AveragingProgressDialog newInstance(int max, int val) {
        // Max and progress travel in the arguments Bundle so they survive the framework recreating
        // the fragment.
        AveragingProgressDialog dialog = new AveragingProgressDialog();
        // Supply max and val as an arguments.
        Bundle args = new Bundle();
        args.putInt("max",max);
        args.putInt("progress",val);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        int locMax = getArguments().getInt("max");  //Во Фрагменте значения передаются через Bundle.
        int locProgress = getArguments().getInt("progress");
        dialog = new ProgressDialog(OTDRActivity.getActivity());
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        // Only Back may close the dialog, because closing it also stops the measurement.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.averaging));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(locProgress);
        dialog.setMax(locMax);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        OTDRApp otdrApp = OTDRActivity.getOTDRApp();
        if(null == otdrApp) {
            return;
        }

        // При закрытии диалога прерывается идущее измерение
        if (TL1RTUClient.InstrumentState.MEASURING == otdrApp.getInstrumentState()) {
            otdrApp.cancelWaveLengthScheduler();
            otdrApp.stopMeasure();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Здесь правильно все настраивать и определять
        if(dialog != null) {
            dialog.setProgress(0);
            // This reapplies text passed to setMessage before the dialog existed.
            if(!m_message.isEmpty()) dialog.setMessage(m_message);
        }
    }

    public void setMessage(String msg) {
        // The text is kept so onStart can apply it if the dialog has not been created yet. All of
        // the setters below do nothing until onCreateDialog runs.
        m_message = msg;
        if(dialog != null) dialog.setMessage(msg);
    }

    public boolean isShowing(){
        if(dialog != null)
            return dialog.isShowing();
        else
            return false;
    }

    public void setProgress(int val){
        if(dialog != null)
            dialog.setProgress(val);
    }

    public void setMax(int max){
        if(dialog != null)
            dialog.setMax(max);
    }
}
