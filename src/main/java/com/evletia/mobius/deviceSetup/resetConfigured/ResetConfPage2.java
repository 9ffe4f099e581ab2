/*
 * PIN entry page: the go button is enabled only while the text parses as a short. Pressing go
 * compares the value with the PIN that ResetConfPage1 stored on the dialog and either advances to
 * ResetConfPage3 or shakes the field. The soft keyboard is shown when the page's process starts
 * and hidden on success or cancel.
 */
package com.evletia.mobius.deviceSetup.resetConfigured;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evletia.mobius.R;

public class ResetConfPage2 extends ResetConfPage {

    private ImageButton goButton;
    private EditText valueLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_reset_conf_2, container, false);

        goButton = view.findViewById(R.id.goButton);
        valueLabel = view.findViewById(R.id.valueLabel);
        valueLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                valueChanged();
            }
        });

        goButton.setOnClickListener(v-> goPressed());
        // Sets the button state for the field's initial text, because the watcher fires only on
        // later edits.
        valueChanged();

        return view;
    }

    @Override
    public void runProcess() {
        super.runProcess();
        if(getActivity() != null) {
            // runProcess runs once, on the first resume as the active page, so focus and the
            // keyboard are requested only then.
            valueLabel.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(valueLabel, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Enabled only for text Short.parseShort accepts: an optional sign and digits within
     * -32768..32767. "40000" or "12a" leave the button disabled.
     */
    private void valueChanged(){
        try {
            Short.parseShort(valueLabel.getText().toString());
            goButton.setEnabled(true);
        } catch (Exception ex){
            goButton.setEnabled(false);
        }
    }

    private void goPressed(){
        try {
            short value = Short.parseShort(valueLabel.getText().toString());

            // Both sides are shorts, so typing "0042" matches a stored 42.
            if(value == delegate.pin) {
                hideKeyboard();
                delegate.next();
            } else {
                shake();
            }
        } catch (Exception ex){
            shake();
        }
    }

    private void shake() {
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
        valueLabel.startAnimation(animation);
    }

    @Override
    public void cancel() {
        super.cancel();
        hideKeyboard();
    }

    private void hideKeyboard(){
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // A flags value of 0 hides the keyboard however it was shown.
                imm.hideSoftInputFromWindow(valueLabel.getWindowToken(), 0);
            }
        }
    }

    @Override
    public int getIndex() {
        // Reached only when ResetConfPage1 found a PIN to check, and its next() leads to index 3.
        return 2;
    }
}
