/*
 * Base for the dialog's pages: on attach it binds to the parent ResetConfiguredDialog, and on the
 * first resume while active it calls runProcess exactly once, so later resumes never rerun it.
 * Subclasses supply runProcess, cancel and getIndex.
 */
package com.evletia.mobius.deviceSetup.resetConfigured;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class ResetConfPage extends Fragment {

    /**
     * Set by the dialog: true only for the current page, and false on every page after close.
     */
    public boolean active = false;

    ResetConfiguredDialog delegate;
    private boolean isStarted = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            delegate = (ResetConfiguredDialog) getParentFragment();

        } catch (ClassCastException dialogFragmentCastException) {
            throw new ClassCastException("Failed to cast ResetConfiguredDialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isStarted && active) {
            isStarted = true;
            runProcess();
        }
    }
    public void runProcess(){}

    public void cancel(){};
    public int getIndex(){ return 0; }

    public void setActive(boolean active) {
        this.active = active;
    }
}
