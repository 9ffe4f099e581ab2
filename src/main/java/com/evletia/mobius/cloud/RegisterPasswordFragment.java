/*
 * Second registration step: takes the email from the previous screen and collects a password
 * twice. It validates all three values, then sends a registration request. A loading dialog shows
 * while the request runs; the reply removes it and opens RegisterFinalFragment or shows an error.
 * The email arrives in the arguments and is carried across recreation through saved state.
 */
package com.evletia.mobius.cloud;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.c2.comm.Comm;
import com.c2.comm.requests.cloud.RegisterRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.ErrorMessage;

import org.javatuples.Triplet;

public class RegisterPasswordFragment extends Fragment implements TextWatcher {

    /**
     * Key for the email in both the creation arguments and the saved instance state.
     */
    public static final String KEY_EMAIL = "EMAIL";
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * Empty until onCreateView reads it, and an empty email fails validation.
     */
    String email = "";

    public RegisterPasswordFragment() {
    }

    /**
     * Use this factory rather than the constructor so the email travels in the arguments and
     * survives recreation.
     */
    public static RegisterPasswordFragment create(String email) {
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        RegisterPasswordFragment fragment = new RegisterPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, email);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Saved state wins over the arguments, so after recreation the email stored by
        // onSaveInstanceState is used; with neither, email stays empty.
        Bundle fragmentArgument = getArguments();
        if (savedInstanceState == null)
            savedInstanceState = fragmentArgument;
        if (savedInstanceState != null)
            email = savedInstanceState.getString(KEY_EMAIL, "");

        TextView labelView = rootView.findViewById(R.id.label);
        TextView subLabelView = rootView.findViewById(R.id.subLabel);
        // field1 and field2 of the shared layout hold the password and its confirmation here.
        passwordField = rootView.findViewById(R.id.field1);
        confirmPasswordField = rootView.findViewById(R.id.field2);
        Button secondaryButton = rootView.findViewById(R.id.extra_button);
        Button mainButton = rootView.findViewById(R.id.main_button);

        labelView.setText(R.string.create_password);
        subLabelView.setText(R.string.enter_a_password_at_least_7_characters_long);
        mainButton.setText(R.string.register);

        passwordField.setHint(R.string.password);
        confirmPasswordField.setHint(R.string.verify_password);

        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordField.addTextChangedListener(this);
        confirmPasswordField.addTextChangedListener(this);

        secondaryButton.setVisibility(View.INVISIBLE);

        mainButton.setOnClickListener(view -> next());

        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void next() {
        register();
    }

    /**
     * Checks in a fixed order and reports the first failure: email, then match, then length. Both
     * passwords are trimmed first, so '  abcdefg ' counts as 7 characters and passes, while
     * 'abc123' gives PASSWORD_TOO_SHORT. On failure the email and password slots are empty
     * strings; on success they carry the values to send.
     */
    private Triplet<Response.ResponseCode, String, String> fieldsValid() {
        String email = this.email;
        String password = passwordField.getText().toString().trim();
        String passwordConfirm = confirmPasswordField.getText().toString().trim();

        if (!RegisterEmailFragment.isEmailValid(email))
            return new Triplet<>(Response.ResponseCode.INVALID_EMAIL_ADDRESS, "", "");

        if (!password.equals(passwordConfirm))
            return new Triplet<>(Response.ResponseCode.PASSWORDS_MISMATCH, "", "");

        if (password.length() < 7)
            return new Triplet<>(Response.ResponseCode.PASSWORD_TOO_SHORT, "", "");

        return new Triplet<>(Response.ResponseCode.NO_ERROR, email, password);
    }

    private void register() {
        Triplet<Response.ResponseCode, String, String> valid = fieldsValid();
        if (valid.getValue0() == Response.ResponseCode.NO_ERROR) {
            if (getActivity() != null) {
                // The loading dialog goes on the activity's fragment manager under the tag
                // hideLoading searches for.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                LoadingDialog loadingDialog = new LoadingDialog();
                loadingDialog.show(fragmentManager, "loading_dialog");

                // Credentials are stored before the request is sent, whatever its outcome.
                LoginFragment.setUsername(getActivity(), valid.getValue1());
                LoginFragment.setPassword(getActivity(), valid.getValue2());
            }

            RegisterRequest registerRequest = new RegisterRequest(valid.getValue1(), valid.getValue2(), response -> {
                // The dialog is removed before branching, so it disappears on both success and
                // error.
                hideLoading();
                if (response.response_code == Response.ResponseCode.NO_ERROR)
                    showFinal();
                else {
                    new ErrorMessage(getActivity(), response.response_code, false);
                }
            });

            Comm.sendRequest(getContext(), registerRequest);
        } else {
            // Validation failures use the same error display as server errors, keyed by the
            // ResponseCode.
            new ErrorMessage(getActivity(), valid.getValue0(), false);
        }
    }

    private void hideLoading() {
        if (getActivity() != null) {
            // Posted to the UI thread because it runs from the request callback.
            getActivity().runOnUiThread(() -> {
                FragmentManager fragmentManager = getParentFragmentManager();
                Fragment loading = fragmentManager.findFragmentByTag("loading_dialog");
                if (loading != null) {
                    // A commit throws once the activity has saved its state; the exception is
                    // logged and the dialog is left in place.
                    try {
                        fragmentManager.beginTransaction().remove(loading).commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Moves on to the final screen on the UI thread, adding to the back stack like the earlier
     * steps.
     */
    private void showFinal() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                FragmentManager fragmentManager = getParentFragmentManager();
                Fragment fragment = new RegisterFinalFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.fragment_container, fragment, "final_fragment");
                transaction.addToBackStack(null);
                transaction.commit();
            });
        }
    }
}
