/*
 * Shows a scrolling console for the Confuse request runner and starts a chain when the button is
 * tapped. While the fragment is resumed, its receiver takes each log broadcast and appends the
 * text to a growing buffer shown in the console. On pause it unregisters and raises
 * Confuse.current, so chains started earlier stop at their next step.
 */
package com.evletia.mobius.settings.troubleshoot.confuse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;

public class ConfuseFragment extends BaseNavFragment {
    TextView console;

    /**
     * Holds every line received while this instance exists; the whole buffer is redrawn on each
     * message.
     */
    final StringBuilder log = new StringBuilder();

    public ConfuseFragment() {
        super(R.layout.fragment_confuse);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.console = view.findViewById(R.id.console);
        this.console.setMovementMethod(new ScrollingMovementMethod());

        Button goButton = view.findViewById(R.id.goButton);

        goButton.setOnClickListener(v -> {
            // Starts a chain under the current generation. Each tap adds another chain, and all of
            // them run until the next pause.
            Confuse.go(Confuse.current, TankList.list(getContext()).getSelectedTank());
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // API 33 and later require an export flag; the receiver is not exported, and Confuse sends
        // to this package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(dataTransferred, new IntentFilter("sprout.BLE_PRINT_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(dataTransferred, new IntentFilter("sprout.BLE_PRINT_NOTIFICATION"));
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(dataTransferred);
        // Ends every running chain, because their generation no longer equals current.
        Confuse.current++;
    }

    private final BroadcastReceiver dataTransferred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("sprout.BLE_PRINT_NOTIFICATION.data")) {
                String string = intent.getStringExtra("sprout.BLE_PRINT_NOTIFICATION.data");

                print(string);
            }
        }
    };

    private void print(String string) {
        if (getActivity() == null)
            return;

        // Appending and redrawing happen on the UI thread, since the receiver's thread is not
        // assumed.
        getActivity().runOnUiThread(() -> {
            log.append(string);
            log.append("\n");

            console.setText(log.toString());
        });


    }
}
