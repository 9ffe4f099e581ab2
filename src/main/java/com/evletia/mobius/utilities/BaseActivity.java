/*
 * Tracks whether the activity is between onStart and onStop in the public active flag, and
 * swallows touches while the shared InfoViewManager tooltip is showing. A down touch on a showing
 * tooltip dismisses it, and the rest of that gesture is kept away from the activity's views.
 */
package com.evletia.mobius.utilities;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    boolean tipDismissed = false;
    public boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Each new gesture clears the flag, so only the gesture that closed the tooltip is
            // withheld; its later move and up events return false below.
            tipDismissed = false;
        }
        if (InfoViewManager.tooltip != null && InfoViewManager.tooltip.isShowing()
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            tipDismissed = true;
            InfoViewManager.tooltip.dismiss();
            return false;
        }
        //second touch interacted with real view and not popup
        if (tipDismissed)
            return false;
        else
            return super.dispatchTouchEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
}
