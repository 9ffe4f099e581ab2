/*
 * First registration step: collects an email address and enables Next only while the address
 * passes isEmailValid. Next hands the trimmed address to RegisterPasswordFragment. It reuses the
 * shared login layout, hiding the second field and the secondary button.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evletia.mobius.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterEmailFragment extends Fragment implements TextWatcher {

    private Button mainButton;
    private EditText emailField;

    public RegisterEmailFragment() {
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        TextView labelView = rootView.findViewById(R.id.label);
        TextView subLabelView = rootView.findViewById(R.id.subLabel);
        emailField = rootView.findViewById(R.id.field1);
        EditText passwordField = rootView.findViewById(R.id.field2);
        Button secondaryButton = rootView.findViewById(R.id.extra_button);
        mainButton = rootView.findViewById(R.id.main_button);

        labelView.setText(R.string.create_account);
        subLabelView.setText(R.string.enter_your_email_address);
        mainButton.setText(R.string.next);
        emailField.setHint(R.string.email_address);
        // Revalidates after every edit through afterTextChanged.
        emailField.addTextChangedListener(this);

        passwordField.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);

        mainButton.setOnClickListener(view -> next());

        // Sets the initial state for the empty field, which leaves the button disabled.
        updateDisplay();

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
        updateDisplay();
    }

    private void updateDisplay() {
        // Validation sees the untrimmed text, so a leading or trailing space keeps the button
        // disabled even though next() trims.
        mainButton.setEnabled(isEmailValid(emailField.getText().toString()));
    }

    private void next() {
        Fragment fragment = RegisterPasswordFragment.create(emailField.getText().toString().trim());
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment, "register_password_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public static boolean isEmailValid(String email) {
        final String regex = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
