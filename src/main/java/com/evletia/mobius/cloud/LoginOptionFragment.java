/*
 * Landing screen for cloud sign-in. On view creation it hides its three buttons and calls
 * runProcess. runProcess either opens the EULA screen, or fetches the signed-in user, syncs the
 * tank list and routes onward, or shows the buttons. Network failures switch to offline mode. A
 * NOT_AUTHORIZED reply triggers one login with stored credentials. Notification extras from the
 * activity intent set showDevice and showDeviceAdd, which steer the final routing. A hidden
 * five-tap gesture on the logo opens a dialog for the cloud location, whose result returns through
 * onClose.
 */
package com.evletia.mobius.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.c2.comm.Comm;
import com.c2.comm.http.FileSync;
import com.c2.comm.http.Http;
import com.c2.comm.http.TankImageDownloader;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.cloud.GetUserInfoRequest;
import com.c2.comm.requests.cloud.LoginRequest;
import com.c2.comm.responses.GetUserInfoResponse;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.tankList.TankTableActivity;
import com.evletia.mobius.tankList.UpdateAppActivity;
import com.evletia.mobius.utilities.TextEditDialog;

import java.util.Timer;
import java.util.TimerTask;

public class LoginOptionFragment extends Fragment implements TextEditDialog.OnClose {

    /**
     * Request type passed to TextEditDialog and matched in onClose, so the dialog's result is
     * routed to the cloud-location setter.
     */
    private static final int KEY_CLOUD_LOCATION = 3610;
    private Button loginButton;
    private Button createAccountButton;
    private Button aboutButton;
    /**
     * Serial number from a device-error notification; when set, showDevicesIfAvailable selects the
     * tank holding that device before continuing setup.
     */
    private String showDevice = null;
    /**
     * True when launched from a device-found notification; it sends showDevicesIfAvailable to its
     * last branch, which passes the flag on to device setup.
     */
    private boolean showDeviceAdd = false;
    /**
     * Pending reset for the logo tap counter; it is replaced on each tap because a cancelled Timer
     * cannot schedule new tasks.
     */
    private Timer tapTimer = new Timer();
    /**
     * Counts quick logo taps; the timer task sets it back to zero, and it is also reset when it
     * reaches five.
     */
    private int tapCount = 0;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_login_option, container, false);

        final TextView labelView = rootView.findViewById(R.id.title);
        // Lowercases whatever title text the layout supplies.
        labelView.setText(labelView.getText().toString().toLowerCase());

        final ImageView logoView = rootView.findViewById(R.id.logo);
        logoView.setOnClickListener(view -> logoPressed());

        loginButton = rootView.findViewById(R.id.login_button);
        createAccountButton = rootView.findViewById(R.id.create_account_button);
        aboutButton = (Button) rootView.findViewById(R.id.privacyButton);

        // The buttons stay hidden until the sign-in flow finds no automatic path; showButtons
        // reveals them.
        loginButton.setVisibility(View.INVISIBLE);
        createAccountButton.setVisibility(View.INVISIBLE);
        aboutButton.setVisibility(View.INVISIBLE);

        // Each of the three buttons swaps its screen into the same container with slide animations
        // and adds to the back stack, so Back returns here.
        createAccountButton.setOnClickListener(view -> {
            final Fragment fragment = new RegisterEmailFragment();
            final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, fragment, "register_fragment");
            transaction.addToBackStack(null);
            transaction.commit();
        });

        loginButton.setOnClickListener(view -> {
            final Fragment fragment = new LoginFragment();
            final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, fragment, "login_fragment");
            transaction.addToBackStack(null);
            transaction.commit();
        });

        aboutButton.setOnClickListener(view -> {
            final Fragment fragment = new AppInfoFragment();
            final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, fragment, "app_info_fragment");
            transaction.addToBackStack(null);
            transaction.commit();
        });

        // Starts the sign-in flow before the intent extras below are read; those flags are only
        // consumed in showDevicesIfAvailable, which is reached from request callbacks.
        runProcess();

        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            Bundle extras = getActivity().getIntent().getExtras();

            // Missing keys give empty strings, so an absent channel matches neither branch and
            // leaves both flags unchanged.
            String channel = extras.getString("mobius.NotificationChannel", "");
            String device = extras.getString("mobius.DeviceErrorSerial", "");

            if (channel != null && device != null) {
                if (channel.equals("mobius.DeviceError"))
                    showDevice = device;
                else if (channel.equals("mobius.DeviceFound"))
                    showDeviceAdd = true;
            }
        }

        return rootView;
    }

    /**
     * Opens the cloud-location dialog after five taps, each within 500 ms of the previous one.
     * Every tap cancels the pending reset, and below five a fresh 500 ms reset is scheduled.
     * Example: taps at 0, 300, 600, 900 and 1200 ms bring tapCount to 5 and open the dialog. A 600
     * ms pause after the third tap instead lets the timer set the count back to 0.
     */
    private void logoPressed() {
        tapCount++;
        tapTimer.cancel();
        if (tapCount < 5) {
            tapTimer = new Timer();
            tapTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tapCount = 0;
                }
            }, 500);
        } else if (tapCount == 5) {
            tapCount = 0;
            selectCloud();
        }
    }

    private void selectCloud() {
        // The dialog starts with the current cloud location and reports back through onClose with
        // KEY_CLOUD_LOCATION.
        TextEditDialog dialog = new TextEditDialog();
        dialog.setStartText(Http.CLOUD_LOCATION(getContext()));
        dialog.setTitle(getString(R.string.cloud_location));
        dialog.setType(KEY_CLOUD_LOCATION);
        dialog.show(getChildFragmentManager(), "cloud_location_dialog");
    }

    @Override
    public void onClose(int type, Object returnData) {
        switch (type) {
            case KEY_CLOUD_LOCATION:
                // Only a String result is stored, and only while the fragment still has a context.
                if (returnData instanceof String && getContext() != null)
                    Http.setCloudLocation(getContext(), (String) returnData);
                break;
        }
    }

    private void runProcess() {
        // Pending file syncs are cleared before any sign-in work starts.
        FileSync.clearPending();

        // Without an accepted EULA, the EULA screen replaces the whole task and no sign-in is
        // attempted.
        if (!EulaCheckActivity.isEulaAccepted(getContext())) {
            final Intent intent = new Intent(getContext(), EulaCheckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (Http.loggedIn()) {
            getUser();
        } else {
            // Make buttons visible
            showButtons();
        }
    }

    private void getUser() {
        getUser(false);
    }

    /**
     * Fetches the account and routes on the outcome. Success loads the settings and syncs devices.
     * Timeouts, no network, an unknown host or HTTP 502/504 enter offline mode. NOT_AUTHORIZED
     * triggers one stored-credential login, and anything else shows the buttons. pass is true
     * after that login, so a second NOT_AUTHORIZED falls through to showButtons instead of
     * looping.
     */
    private void getUser(boolean pass) {
        GetUserInfoRequest getUserInfoRequest = new GetUserInfoRequest(response -> {
            GetUserInfoResponse getUserInfoResponse = new GetUserInfoResponse(response);
            // Code, settings and permission must all be present and a context must still exist;
            // otherwise the later branches test the raw response.
            if (getUserInfoResponse.response_code == Response.ResponseCode.NO_ERROR && getUserInfoResponse.accountSettings != null && getUserInfoResponse.permission != null && getContext() != null) {
                AccountSettings.onLoad(getContext(), getUserInfoResponse.accountSettings, getUserInfoResponse.permission);
                AccountSettings.getInstance(getContext()).syncImage(getContext());

                getDevices();
            } else if (response.response_code == Response.ResponseCode.CONNECTION_TIMEOUT || response.response_code == Response.ResponseCode.NOT_CONNECTED_TO_INTERNET || response.response_code == Response.ResponseCode.CANNOT_FIND_HOST || (response.httpResult != null && response.httpResult == 502) || (response.httpResult != null && response.httpResult == 504)) {
                // The callback may arrive after the fragment is detached, and inflating views or
                // reading strings needs it attached.
                if (!isAdded())
                    return;

                View toastView = getLayoutInflater().inflate(R.layout.toast_layout, null);
                TextView textView = toastView.findViewById(R.id.text);
                textView.setText(String.format("%s - %s", getString(R.string.offline_mode), getString(R.string.changes_will_not_be_saved_to_your_account_until_a_cloud_connection_is_established)));

                Toast toast = new Toast(getContext());
                // Places the toast 100 dp above the bottom: 1 dp converted to pixels, times 100,
                // e.g. 300 px at a density of 3.
                toast.setGravity(Gravity.BOTTOM, 0, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()) * 100));
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(toastView);
                toast.show();

                // Marks the tank list as usable without a fresh cloud sync, so the device screens
                // open in offline mode.
                TankList.isSynced = true;
                TankList.offlineMode = true;

                showDevicesIfAvailable(false);
            } else if (!pass && response.response_code == Response.ResponseCode.NOT_AUTHORIZED) {
                // try to log in
                attemptLogin();
            } else {
                // Make buttons visible
                showButtons();
            }
        });

        Comm.sendRequest(getActivity(), getUserInfoRequest);
    }

    /**
     * Retries sign-in with the stored credentials. They are used only if both are non-empty and
     * the email equals the one in the saved account settings; otherwise the session is logged out
     * and the buttons are shown.
     */
    private void attemptLogin() {
        if (getActivity() == null)
            return;

        String email = LoginFragment.getUsername(getActivity());
        String password = LoginFragment.getPassword(getActivity());

        if (email.isEmpty() || password.isEmpty() || !AccountSettings.getInstance(getActivity()).email.equals(email))
        {
            Http.logout(false);

            // Make buttons visible
            showButtons();
            return;
        }

        LoginRequest loginRequest = new LoginRequest(email, password, loginResponse -> {
            if (loginResponse.response_code == Response.ResponseCode.NO_ERROR) {
                // pass=true makes the next user fetch treat another NOT_AUTHORIZED as final.
                getUser(true);
            } else {
                Http.logout(false);

                // Make buttons visible
                showButtons();
            }
        });

        Comm.sendRequest(getContext(), loginRequest);
    }

    private void getDevices() {
        // Syncs the tank list. A forced software update takes priority over every other outcome,
        // and any error code falls back to the login buttons.
        TankList.list(getContext()).sync((response, offlineMode, forceSoftwareUpdate) -> {
            if (forceSoftwareUpdate) {
                if (getActivity() != null)
                    UpdateAppActivity.show(getActivity());
            } else if (response.response_code != Response.ResponseCode.NO_ERROR) {
                // Make buttons visible
                showButtons();
            } else {
                TankList.isSynced = true;
                TankList.offlineMode = false;

                // The offline flag from the sync is passed on, which stops a dismissible
                // CloudActivity from finishing.
                showDevicesIfAvailable(offlineMode);
            }
        });
    }

    private void showButtons() {
        if (getActivity() != null) {
            // Posted to the UI thread because it is reached from request callbacks.
            getActivity().runOnUiThread(() -> {
                TankImageDownloader.run(getActivity().getApplication());

                loginButton.setVisibility(View.VISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                aboutButton.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Chooses where to go once the account is known. exitToList restarts into the tank table.
     * Next, if no device-add is pending and the accepted privacy version is at least the current
     * one: a device-error serial selects its tank, and a dismissible CloudActivity finishes when
     * online. Every other case in that branch goes to device setup. A pending device add or an
     * older accepted version takes the last branch, which passes showDeviceAdd on.
     */
    private void showDevicesIfAvailable(boolean offlineMode) {
        if (getActivity() == null)
            return;


        TankImageDownloader.run(getActivity().getApplication());
        if (getActivity() instanceof CloudActivity && ((CloudActivity) getActivity()).exitToList) {
            Intent intent = new Intent(getContext(), TankTableActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (!showDeviceAdd && AccountSettings.getInstance(getActivity()).privacy_policy_accepted_version >= AccountSettings.getInstance(getActivity()).privacy_policy_version) {
            if (showDevice != null) {
                // attempt to load the tank associated with this device
                Tank tankToLoad = TankList.list(getContext()).tanks.find(x -> x.devices.contains(device -> device.serialNumber.equals(showDevice)));
                if (tankToLoad != null) {
                    TankList.list(getContext()).selectTank(getContext(), tankToLoad);
                }

                DeviceSetupActivity.showIfNoDevices(getActivity());
            } else if (getActivity() instanceof CloudActivity && ((CloudActivity) getActivity()).canDismiss && !offlineMode) {
                getActivity().finish();
            } else {
                DeviceSetupActivity.showIfNoDevices(getActivity());
            }
        } else {
            DeviceSetupActivity.showIfNoDevices(getActivity(), showDeviceAdd);
        }
    }
}
