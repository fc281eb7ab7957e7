/*
 * Shows or hides a ProgressBar supplied from outside. setSpinner must be called before showSpinner
 * or hideSpinner, which otherwise use a null field.
 */
package com.melvolor.autobud.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

public class SpinnerFragment extends Fragment {

    private ProgressBar spinner;

    public void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        // INVISIBLE rather than GONE keeps the bar's layout space, so the surrounding views don't
        // shift.
        spinner.setVisibility(View.INVISIBLE);
    }

    public void setSpinner(ProgressBar spinner) {
        this.spinner = spinner;
    }
}
