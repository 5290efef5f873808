package com.jalnevo.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A modal progress spinner shown while a task runs. It can't be cancelled by the user; the task
 * dismisses it.
 */
public class SimpleProgressDialogFragment extends ThetaDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
