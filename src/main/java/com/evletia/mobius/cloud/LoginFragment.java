/*
 * Signs the user in to the cloud account in three chained requests: LoginRequest, then
 * GetUserInfoRequest, then the tank list fetch. Each step starts the next only on NO_ERROR. On
 * failure the chain hides the loading dialog and shows an ErrorMessage. Credentials are stored in
 * the activity's private preferences before the first request and prefilled on first creation. A
 * successful chain opens TankTableActivity or hands off to DeviceSetupActivity.showIfNoDevices.
 */
package com.evletia.mobius.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.c2.comm.Comm;
import com.c2.comm.http.FileSync;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.cloud.GetUserInfoRequest;
import com.c2.comm.requests.cloud.LoginRequest;
import com.c2.comm.responses.GetUserInfoResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.tankList.TankTableActivity;
import com.evletia.mobius.tankList.UpdateAppActivity;
import com.evletia.mobius.utilities.ErrorMessage;

public class LoginFragment extends Fragment implements TextWatcher {

    /**
     * Both fields feed attemptLogin; the fragment itself is their TextWatcher.
     */
    private EditText usernameField, passwordField;

    public static final String KEY_USERNAME = "CLOUD_USERNAME";
    public static final String KEY_PASSWORD = "CLOUD_PASSWORD";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_login, container, false);
        TextView label = v.findViewById(R.id.label);
        TextView subLabel = v.findViewById(R.id.subLabel);
        usernameField = v.findViewById(R.id.field1);
        passwordField = v.findViewById(R.id.field2);
        Button secondaryButton = v.findViewById(R.id.extra_button);
        Button loginButton = v.findViewById(R.id.main_button);

        label.setText(R.string.login);
        subLabel.setText(R.string.enter_your_login_credentials);
        loginButton.setText(R.string.login);
        usernameField.setHint(R.string.email_address);
        passwordField.setHint(R.string.password);

        // Prefills only on first creation; on recreation the EditTexts restore their own text.
        if (savedInstanceState == null && getActivity() != null) {
            usernameField.setText(getUsername(getActivity()));
            passwordField.setText(getPassword(getActivity()));
        }

        usernameField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);

        secondaryButton.setOnClickListener(view -> forgotPasswordPressed());
        loginButton.setOnClickListener(view -> attemptLogin());

        return v;
    }

    private void forgotPasswordPressed() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so going back slides the
        // login screen in from the left.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment, "forgot_password_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void attemptLogin() {
        String u = usernameField.getText().toString().trim();
        String p = passwordField.getText().toString().trim();

        // Blank input, after trimming, or a detached fragment returns silently, with no dialog and
        // no message.
        if (getActivity() == null || getContext() == null || u.isEmpty() || p.isEmpty()) {
            return;
        }

        FileSync.clearStats(); // clear internal stats from previous


        showLoadingModal();
        // Credentials are saved before the request, so they persist even when the login fails.
        setUsername(getActivity(), u);
        setPassword(getActivity(), p);

        LoginRequest loginRequest = new LoginRequest(u, p, response -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                getAccountInfo();
            } else {
                // Hide modal
                hideLoadingModal();

                new ErrorMessage(getActivity(), response.response_code, false);
            }
        });

        Comm.sendRequest(getContext(), loginRequest);
    }

    private void getAccountInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest(response -> {
            GetUserInfoResponse userInfoResponse = new GetUserInfoResponse(response);

            // Besides NO_ERROR, both accountSettings and permission must be present and the
            // fragment still attached; otherwise the path is treated as a failure using the
            // response's code.
            if (userInfoResponse.response_code == Response.ResponseCode.NO_ERROR &&
                    userInfoResponse.accountSettings != null &&
                    userInfoResponse.permission != null &&
                    getContext() != null) {
                AccountSettings.onLoad(getContext(), userInfoResponse.accountSettings, userInfoResponse.permission);

                AccountSettings.getInstance(getContext()).syncImage(getContext());

                getDevices();
            } else {
                // Stop loading modal
                hideLoadingModal();

                new ErrorMessage(getActivity(), userInfoResponse.response_code, false);
            }
        });

        Comm.sendRequest(getContext(), request);
    }

    private void getDevices() {
        TankList.list(getContext()).get((reply, canceled) -> {
            // A canceled fetch opens UpdateAppActivity and leaves the loading dialog in place.
            if (canceled) {
                if (getActivity() != null) {
                    UpdateAppActivity.show(getActivity());
                }
            } else {
                if (reply.response_code == Response.ResponseCode.NO_ERROR) {
                    TankList.isSynced = true;
                    TankList.offlineMode = false;
                    // Switching account from the tank table returns to it, as LoginOptionFragment does,
                    // when the account has tanks.
                    if (getActivity() instanceof CloudActivity && ((CloudActivity) getActivity()).exitToList && TankList.list(getContext()).count() > 0) {
                        startActivity(new Intent(getContext(), TankTableActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    } else {
                        DeviceSetupActivity.showIfNoDevices(getActivity());
                    }
                } else {
                    // Stop loading modal
                    hideLoadingModal();

                    new ErrorMessage(getActivity(), reply.response_code, false);
                }
            }
        });
    }

    private void showLoadingModal() {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            LoadingDialog loading = new LoadingDialog();
            loading.show(fm, "loading_dialog");
        }
    }

    private void hideLoadingModal() {
        if (getActivity() != null) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Finds the dialog by the tag showLoadingModal used. The lookup runs on the calling
            // thread and the removal is posted to the UI thread. If no dialog was shown, loading
            // is null and nothing happens.
            Fragment loading = fm.findFragmentByTag("loading_dialog");
            getActivity().runOnUiThread(() -> {
                if (loading != null) {
                    try {
                        fm.beginTransaction().remove(loading).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * The TextWatcher callbacks are empty; registering them has no effect on the form.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
    }

    public static String getUsername(Activity activity) {
        // Activity.getPreferences uses a file per activity class, so only the same activity type
        // reads back what was stored; the default is an empty string.
        return activity.getPreferences(Context.MODE_PRIVATE).getString(KEY_USERNAME, "");
    }

    public static String getPassword(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getString(KEY_PASSWORD, "");
    }

    public static void setUsername(Activity activity, String username) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USERNAME, username);
        editor.apply();
    }

    /**
     * apply() writes asynchronously; the value is readable from the same preferences immediately.
     */
    public static void setPassword(Activity activity, String password) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(KEY_PASSWORD, password);
        editor.apply();
    }
}
