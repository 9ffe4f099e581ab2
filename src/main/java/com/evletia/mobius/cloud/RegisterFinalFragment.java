/*
 * Last registration screen: reports that the account was created and offers a login button. The
 * button unwinds the registration screens and opens LoginFragment. It reuses the shared login
 * layout, hiding both fields and the secondary button.
 */
package com.evletia.mobius.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evletia.mobius.R;

public class RegisterFinalFragment extends Fragment {

    public RegisterFinalFragment() {
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        TextView labelView = rootView.findViewById(R.id.label);
        TextView subLabelView = rootView.findViewById(R.id.subLabel);
        EditText emailField = rootView.findViewById(R.id.field1);
        EditText passwordField = rootView.findViewById(R.id.field2);
        Button secondaryButton = rootView.findViewById(R.id.extra_button);
        Button mainButton = rootView.findViewById(R.id.main_button);

        labelView.setText(R.string.account_created);
        subLabelView.setText(R.string.registration_complete_please_check_your_email_to_verify_your_account_then_proceed_to_login);
        mainButton.setText(R.string.login);

        emailField.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);

        mainButton.setOnClickListener(view -> next());

        return rootView;
    }

    private void next() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // The pops run synchronously, so the back stack is already unwound when the login screen
        // replaces the container below.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = new LoginFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Zero enter and exit animations make the login screen appear without sliding, while
        // popping it still uses the slide animations.
        transaction.setCustomAnimations(0, 0, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment, "login_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
