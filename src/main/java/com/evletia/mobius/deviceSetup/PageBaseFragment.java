/*
 * Holds the pager's controller and the current flag that the pager sets. Every page gets a default
 * isValid of true, which subclasses can narrow.
 */
package com.evletia.mobius.deviceSetup;

import androidx.fragment.app.Fragment;

/**
 * Base of the setup pages. While a page is the shown one, pausing and resuming the activity
 * reach it as pauseCurrent and resumeCurrent.
 */
public abstract class PageBaseFragment extends Fragment implements PageDelegate {
    protected PagerControllerDelegate delegate;
    /**
     * Changed only through setCurrent; subclasses read it to decide whether the shared buttons are
     * theirs to set.
     */
    protected boolean current = false;

    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void pauseCurrent() { }

    public void resumeCurrent() { }

    @Override
    public void onPause() {
        super.onPause();
        if (current) pauseCurrent();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (current) resumeCurrent();
    }
}
