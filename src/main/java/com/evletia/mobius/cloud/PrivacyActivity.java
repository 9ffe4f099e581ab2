/*
 * Shows the privacy policy in a WebView and lets the user accept it or log out. Accepting copies
 * the current policy version into the accepted version and saves it; this is the pair
 * LoginOptionFragment compares before routing. It then notifies the cloud, ignoring the reply, and
 * continues to device setup.
 */
package com.evletia.mobius.cloud;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.c2.comm.Comm;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.requests.cloud.AcceptPrivacyPolicyRequest;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.utilities.BaseActivity;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        WebView webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://vendor.example/privacy-wv-us?cmplz_region_redirect=true");

        Button acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(view -> {
            AccountSettings settings = AccountSettings.getInstance(this);
            settings.privacy_policy_accepted_version = settings.privacy_policy_version;
            settings.save(getApplicationContext());

            AcceptPrivacyPolicyRequest acceptPrivacyPolicyRequest = new AcceptPrivacyPolicyRequest(response -> {

            });
            Comm.sendRequest(getApplicationContext(), acceptPrivacyPolicyRequest);

            // Continue setup
            DeviceSetupActivity.showIfNoDevices(this);
        });

        Button logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(view -> SettingsFragment.logout(this));
    }
}
