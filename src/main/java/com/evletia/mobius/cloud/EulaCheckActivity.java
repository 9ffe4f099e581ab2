/*
 * Shows the bundled privacy page and records acceptance. Accept stores a flag in the default
 * shared preferences, opens CloudActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes. Cancel only
 * finishes. isEulaAccepted reads the same flag and returns false until it has been written.
 */
package com.evletia.mobius.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;

public class EulaCheckActivity extends BaseActivity {
    private static final String EULA_KEY = "EULA_KEY";
    private static final int EULA_VERSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula_check);
        WebView webview = findViewById(R.id.webview);
        webview.loadUrl("file:///android_asset/privacy.html");

        Button acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(view -> {
            SharedPreferences sp = getSharedPreferences(
                    PreferenceManager.getDefaultSharedPreferencesName(this),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            // The key is "EULA_KEY1", the same key that isEulaAccepted builds from EULA_VERSION 1.
            spe.putBoolean(EULA_KEY + "1", true);
            spe.apply();
            
            Intent i = new Intent(getApplicationContext(), CloudActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view -> finish());
    }

    public static boolean isEulaAccepted(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE);
        // Returns false when the key was never stored.
        return sp.getBoolean(EULA_KEY + EULA_VERSION, false);
    }
}
