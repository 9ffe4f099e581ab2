/*
 * Lets the user request a password-reset email. It reuses the login layout and hides the second
 * field and the extra button. passwordReset shows a loading dialog and sends ResetPasswordRequest.
 * The callback removes the dialog, then either switches to the sent state through resetSuccess or
 * shows the server's description or a generic ErrorMessage. Once hasReset is set, the main button
 * navigates back through CloudActivity instead of sending another request.
 */
package com.evletia.mobius.cloud;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.requests.cloud.ResetPasswordRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.ErrorDialogFragment;
import com.evletia.mobius.utilities.ErrorMessage;

import org.json.JSONException;

public class ForgotPasswordFragment extends Fragment {

    TextView subLabel;
    EditText emailField;
    Button mainButton;

    /**
     * Set only in resetSuccess; from then on the main button acts as a back action.
     */
    private boolean hasReset = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_login, container, false);
        TextView label = v.findViewById(R.id.label);
        subLabel = v.findViewById(R.id.subLabel);
        emailField = v.findViewById(R.id.field1);
        EditText hiddenField = v.findViewById(R.id.field2);
        Button secondaryButton = v.findViewById(R.id.extra_button);
        mainButton = v.findViewById(R.id.main_button);

        label.setText(R.string.forgot_password);
        subLabel.setText(R.string.enter_your_email_address);
        emailField.setHint(R.string.email_address);
        hiddenField.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);

        mainButton.setText(R.string.reset_password);
        // The button follows the untrimmed text, so whitespace alone enables it, but passwordReset
        // then trims it and sends nothing.
        mainButton.setEnabled(!emailField.getText().toString().isEmpty());

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                mainButton.setEnabled(!text.toString().isEmpty());
            }
        });

        mainButton.setOnClickListener(view -> {
            // After a successful reset the click calls CloudActivity.backPressed; with any other
            // host it does nothing.
            if (hasReset) {
                if (getActivity() instanceof CloudActivity) {
                    ((CloudActivity) getActivity()).backPressed();
                }
            } else {
                passwordReset();
            }
        });

        return v;
    }

    private void passwordReset() {
        String email = emailField.getText().toString().trim();
        if (!email.isEmpty()) {
            if (getActivity() != null) {
                // The activity and fragment manager are captured here so the callback can still
                // reach them without calling getActivity again.
                FragmentActivity activity = getActivity();
                FragmentManager fm = activity.getSupportFragmentManager();
                LoadingDialog loading = new LoadingDialog();
                loading.show(fm, "loading_dialog");

                ResetPasswordRequest request = new ResetPasswordRequest(email, response -> {
                    // Hide modal
                    activity.runOnUiThread(() -> {
                        try {
                            fm.beginTransaction().remove(loading).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    if (response.response_code == Response.ResponseCode.NO_ERROR) {
                        resetSuccess();
                    } else if (response.json != null && response.json.has("response_desc")) {
                        try {
                            showError(response.json.getString("response_desc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new ErrorMessage(getActivity(), response.response_code, false);
                    }
                });

                Comm.sendRequest(getContext(), request);
            }
        }
    }

    private void showError(String error) {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            ErrorDialogFragment newFragment = new ErrorDialogFragment();
            newFragment.setDialogMessage(error);
            newFragment.setCloseActivity(false);
            try {
                fm.beginTransaction().add(newFragment, "error").commit();
                // Executing pending transactions shows the dialog right away; the
                // IllegalStateException that commit raises after state is saved is only printed.
                fm.executePendingTransactions();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }

    private void resetSuccess() {
        if (getActivity() != null) {
            // UI updates are posted to the main thread because this is called from the request
            // callback.
            getActivity().runOnUiThread(() -> {
                hasReset = true;
                mainButton.setText(R.string.login);
                emailField.setVisibility(View.INVISIBLE);
                subLabel.setText(R.string.a_password_reset_link_has_been_sent_to_your_email_please_check_your_email_and_click_the_link_to_set_a_new_password_be_sure_to_check_your_junk_mail_folder);
            });
        }
    }

}
