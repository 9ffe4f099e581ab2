/*
 * First calibration page and sends no device requests. Its start button moves the pager forward
 * one page. While it is current, the pager's left button becomes Cancel and closes the pager, and
 * the right button is hidden.
 */
package com.evletia.mobius.flow.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;

/**
 * @noinspection FieldCanBeLocal
 */
public class CalibrationIntroFragment extends Fragment implements PageDelegate {
    private boolean current = false;
    private PagerControllerDelegate delegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_calibration_intro, container, false);
        Button button = v.findViewById(R.id.startButton);
        button.setOnClickListener(view -> nextPressed());

        return v;
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
        // Buttons are configured only when a delegate is set and the page becomes current. Losing
        // focus changes nothing.
        if (delegate != null && current) {
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setOnClickListener(view -> delegate.close());
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);
            // isValid always returns true, so Cancel is always enabled.
            delegate.getLeftButton().setEnabled(isValid());
        }
    }

    private void nextPressed() {
        // The start button advances exactly one page, to the page that follows in the activity's
        // list.
        if (isValid())
            delegate.forward(1);
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getSubtitleId() {
        return R.string.this_important_process_takes_only_a_few_minutes;
    }

    @Override
    public int getTitleId() {
        return R.string.calibration;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Until this is called, setCurrent only records the flag and the start button would have no
     * delegate to forward.
     */
    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }
}
