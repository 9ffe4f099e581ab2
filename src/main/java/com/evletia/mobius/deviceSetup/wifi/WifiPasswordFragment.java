/*
 * One page of a paged Wi-Fi setup flow, where the user types the password for a network chosen
 * earlier. While the page is current, it drives the host's shared Back and Next buttons. Next
 * stays disabled while the stored password is empty. Text typed in the field is mirrored into the
 * password field through a TextWatcher. Text the code writes into the field is flagged so the
 * watcher ignores it. The password survives recreation through the saved-instance bundle. Showing
 * the soft keyboard is split between setCurrent and a delayed call from onResume, which covers the
 * case where the views were not ready yet.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.c2.comm.responses.indications.WifiScanResult;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageBaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public class WifiPasswordFragment extends PageBaseFragment
{
    private TextView mainLabel;
    private EditText passwordField;

    private WifiScanResult selectedNetwork = null;

    /**
     * This is the last password read from the field or restored from saved state. It is the value
     * that decides whether Next is enabled.
     */
    String password = "";

    // Track internal changes to the password field so we don't loop back to program change
    private boolean internalChange = false;

    /**
     * Set when a keyboard request arrived before the field or activity existed. The delayed
     * request from onResume shows the keyboard only while this is set.
     */
    private boolean _showKeyboard = false;


    private static final String KEY_PASSWORD = "PASSWORD";


    @Override
    public void setCurrent(boolean _current)
    {
        super.setCurrent(_current);
        if (current)
        {
            delegate.getLeftButton().setText(R.string.back);
            delegate.getLeftButton().setEnabled(true);
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getLeftButton().setOnClickListener(v -> {
                delegate.backward(1);
            });

            delegate.getRightButton().setText(R.string.next);
            // Next is enabled only once a non-empty password is stored. With an empty string after
            // a restore, it starts disabled.
            delegate.getRightButton().setEnabled(!password.isEmpty());
            delegate.getRightButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setOnClickListener(v -> {
                nextPressed();
            });

            showKeyboard(false);  // forces focus on passwordField
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_wifi_password, container, false);

        if (savedInstanceState != null)
        {
            // If the bundle has no saved entry, the password falls back to an empty string.
            password = savedInstanceState.getString(KEY_PASSWORD, "");
        }

        mainLabel = view.findViewById(R.id.mainLabel);
        passwordField = view.findViewById(R.id.passwordField);
        passwordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // updateDisplay sets internalChange just before its own setText. That one
                // programmatic change is skipped here and clears the flag, so the stored password
                // is not re-read from it.
                if (!internalChange)
                {
                    textChanged();
                }
                else
                {
                    internalChange = false;
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A Timer thread fires 500 ms after resume and hops to the UI thread. The keyboard is
        // shown only if an earlier setCurrent request was left pending.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(() -> {
                        showKeyboard(true);
                    });
                }
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_PASSWORD, password);
    }

    private void updateDisplay()
    {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() ->
        {
            if (selectedNetwork != null)
            {
                mainLabel.setText(String.format(getString(R.string.password_format),
                        selectedNetwork.ssid));
            }
            // This flag must be set before setText so the watcher treats the next text change as
            // internal.
            internalChange = true;
            passwordField.setText(password);
            delegate.getRightButton().setEnabled(!password.isEmpty());
        });
    }


    private void nextPressed()
    {
        // The field is re-read here rather than trusting the cached value, so the latest text is
        // stored before moving forward one page.
        password = passwordField.getText().toString();
        delegate.forward(1);
    }

    private void textChanged()
    {
        password = passwordField.getText().toString();

        delegate.getRightButton().setEnabled(!password.isEmpty());
    }


    /**
     * There are three cases. A request from setCurrent (requested=false) while the field or
     * activity is missing only marks itself pending. A delayed request (requested=true) returns
     * unless something is pending. Any other call focuses the field, shows the keyboard and clears
     * the pending flag.
     */
    private void showKeyboard(boolean requested)
    {
        if (passwordField == null || getActivity() == null)
        {
             if (!requested)
             {
                 _showKeyboard = true;
             }
        }
        else
        {
            if (!_showKeyboard && requested)
            {
                return;
            }

            passwordField.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
            {
                // The flag value 1 is InputMethodManager.SHOW_IMPLICIT.
                inputMethodManager.showSoftInput(passwordField, 1);
            }

            _showKeyboard = false;
        }
    }


    /**
     * Passing null clears the selection but leaves the label and field unchanged. A non-null
     * network relabels the page with its SSID and writes the stored password back into the field.
     */
    void setSelectedNetwork(WifiScanResult _selectedNetwork)
    {
        selectedNetwork = _selectedNetwork;

        if (selectedNetwork != null)
        {
            updateDisplay();
        }
    }

    @Override
    public int getSubtitleId() {
        return R.string.enter_the_password_for_the_selected_wifi_network;
    }

    @Override
    public int getTitleId() {
        return R.string.wifi_setup;
    }
}
