package com.jalnevo.view;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * The base of the app's dialogs.
 */
public class ThetaDialogFragment extends DialogFragment {

    /**
     * Shows the dialog like show(), but commits allowing state loss, so it also works when the
     * activity has already saved its state (e.g. from an AsyncTask's onPostExecute).
     *
     * @param manager the fragment manager to add the dialog to
     */
    public void showAllowingStateLoss(FragmentManager manager) {
        manager.beginTransaction()
                .add(this, getClass().getSimpleName())
                .commitAllowingStateLoss();
    }
}
