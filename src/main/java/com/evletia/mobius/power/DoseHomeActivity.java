/*
 * Lets the user jog a dosing pump's head and store its home position through C2 attribute
 * requests. While Forward or Reverse is held, a Timer thread sends a free-rotate live demo scene
 * every second. On release the timer stops and the pump's OperationState is set back to Schedule.
 * The home button sends the same kind of scene with the home flag and closes the screen only when
 * the device answers without error. The forward flag and the timer are shared between the touch
 * handler and the timer thread.
 */
package com.evletia.mobius.power;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;
import com.evletia.mobius.utilities.ErrorMessage;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sets the home position of a dosing pump (extra "SERIAL"): holding Forward or Reverse turns the
 * head freely, Set home stores where it stands.
 */
public class DoseHomeActivity extends BaseActivity implements View.OnTouchListener {
    public static final String KEY_SERIAL = "SERIAL";

    private TDevice device;
    private Timer timer;
    /**
     * Set on each press before the timer starts, and read by the timer thread on every tick.
     */
    private boolean forward = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dose_home);
        String serial = getIntent().getStringExtra(KEY_SERIAL);
        device = TankList.list(this).getSelectedTank().devices.find(d -> d.serialNumber.equals(serial));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.set_home);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        findViewById(R.id.forwardButton).setOnTouchListener(this);
        findViewById(R.id.reverseButton).setOnTouchListener(this);
        // The response arrives off the UI thread, so finishing or showing the error is posted to
        // it.
        findViewById(R.id.homeButton).setOnClickListener(v -> send(DosePrimitive.FLAG_HOME, response -> runOnUiThread(() -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                finish();
            } else {
                new ErrorMessage(this, response.response_code, false);
            }
        })));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            forward = view.getId() == R.id.forwardButton;
            // A new press cancels any timer still running, so only one repeating send exists at a
            // time.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Delay 0 with a 1000 ms period: the first rotate command goes out at once, then again
            // every second while the button is held.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Forward sends FLAG_FREE_ROTATE alone and reverse adds FLAG_REVERSE; replies
                    // are ignored.
                    send((byte) (DosePrimitive.FLAG_FREE_ROTATE | (forward ? 0 : DosePrimitive.FLAG_REVERSE)), response -> { });
                }
            }, 0, 1000);
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && timer != null) {
            // Release or cancel ends the jog only after a press has started a timer. The pump is
            // then returned to Schedule operation, and the reply is ignored.
            timer.cancel();
            timer = null;
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> { });
            request.addAttribute(M.C2Attribute.OperationState, new byte[][]{{M.OperationState.Schedule.getValue()}});
            Comm.sendRequest(this, request);
        }
        // Returning true consumes every touch, so the two buttons get no click handling of their
        // own.
        return true;
    }

    /**
     * Sends a 2 second live demo dose carrying the given flags; setting home moves no liquid.
     */
    private void send(byte flags, ResponseListener listener) {
        DosePrimitive primitive = new DosePrimitive();
        primitive.set(M.PumpParameterEntry.DoseDuration, 2);
        // Home carries volume 0, while free rotation carries 300.
        primitive.set(M.PumpParameterEntry.DoseVolume, flags == DosePrimitive.FLAG_HOME ? 0 : 300);
        primitive.set(flags);
        // The primitive's bytes go into a DoseV1 scene with id 1, whose live demo data is sent as
        // the LiveDemoScene attribute.
        Scene scene = new Scene(0, M.PrimitiveType.DoseV1);
        scene.primitiveData = primitive.data;
        scene.timeout = 2;
        scene.id = 1;
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, listener);
        request.addAttribute(M.C2Attribute.LiveDemoScene, new byte[][]{scene.getLiveDemoData()});
        Comm.sendRequest(this, request);
    }
}
