/*
 * A bottom sheet that steps the user through four child page fragments for resetting a configured
 * device, then reports the outcome to a host listener. The device goes into the arguments and
 * saved state as Gson JSON, along with the pin, the reset flag, the tank name and the current page
 * index. Pages are added one at a time into a child container, and next() moves forward by one.
 * The attach listener marks only the page whose index equals currentPage as active. close ends
 * every page, dismisses the sheet and calls the listener, which must be the host activity or the
 * parent fragment.
 */
package com.evletia.mobius.deviceSetup.resetConfigured;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.c2.comm.Comm;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ResetConfiguredDialog extends BottomSheetDialogFragment {
    private static final String KEY_DEVICE = "DEVICE";
    private static final String KEY_PIN  = "PIN";
    private static final String KEY_RESET = "RESET";
    private static final String KEY_TANK_NAME = "TANK_NAME";
    private static final String KEY_PAGE = "PAGE";
    /**
     * Pages may change these public fields, and onSaveInstanceState keeps them across recreation;
     * a pin of -1 is also the default read from the bundle when no pin was stored.
     */
    public String tankName = "";
    public boolean reset = true;
    public short pin = -1;

    private Listener mListener;

    /**
     * A value of -1 means no page has been shown yet. The value is restored from saved state, so
     * onResume does not add page 0 again after recreation.
     */
    private int currentPage = -1;
    private final List<ResetConfPage> pages = new List<>();
    private TDevice device;

    /** One instance, so that adding it at each resume leaves the sheet with a single copy. */
    private final BottomSheetBehavior.BottomSheetCallback hideCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int i) {
            // Swiping the sheet hidden counts as a cancel and goes through close(false); the
            // isVisible check limits this to hides while the fragment is still showing.
            if(i == BottomSheetBehavior.STATE_HIDDEN && isVisible()) {
                close(false);
            }
        }

        @Override
        public void onSlide(@NonNull View view, float v) {
        }
    };

    /**
     * The device is serialized to JSON so it fits in the Bundle; onCreateView decodes it back.
     */
    public static ResetConfiguredDialog create(String tankName, TDevice device) {
        ResetConfiguredDialog conf = new ResetConfiguredDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        args.putString(KEY_TANK_NAME, tankName);
        conf.setArguments(args);
        return conf;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_PAGE, -1);
        }

        // Each time a page attaches, every page is reset so only the current one is active; with
        // currentPage 2, pages 0, 1 and 3 become inactive.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) ->
                pages.each(resetConfPage -> resetConfPage.setActive((resetConfPage.getIndex() == currentPage)))
        );


        // The insertion order must match the indices 0 to 3, because goToPage looks pages up with
        // pages.get(currentPage).
        pages.add(restoredPage(0, new ResetConfPage0()));
        pages.add(restoredPage(1, new ResetConfPage1()));
        pages.add(restoredPage(2, new ResetConfPage2()));
        pages.add(restoredPage(3, new ResetConfPage3()));
    }

    /**
     * After recreation, the child manager has already restored the page under the tag "page_N", so
     * the list holds that attached instance instead of a new, unattached one.
     */
    private ResetConfPage restoredPage(int index, ResetConfPage fresh) {
        Fragment restored = getChildFragmentManager().findFragmentByTag("page_" + index);
        return restored instanceof ResetConfPage ? (ResetConfPage) restored : fresh;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_reset_configured, container, false);

        // Saved state takes priority over the arguments, so pin and reset edits survive
        // recreation; on first creation the arguments hold no pin or reset, so these default to -1
        // and true.
        Bundle bundle = savedInstanceState;
        if(bundle == null) {
            bundle = getArguments();
        }

        if(bundle != null) {
            device = TankList.getGson().fromJson(bundle.getString(KEY_DEVICE), TDevice.class);
            pin = bundle.getShort(KEY_PIN, (short)-1);
            reset = bundle.getBoolean(KEY_RESET, true);
            tankName = bundle.getString(KEY_TANK_NAME, "");
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentPage == -1) {
            goToPage(0, false);
        }

        if (getActivity() != null && getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }

            // The dp-to-pixel factor comes from the display density; at density 2.0, scale is 2
            // and the peek height is 1000 px.
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            float px = scale * 500; // 500dp peek height

            View bottomSheet = getDialog().findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            behavior.setPeekHeight((int)(px));
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            behavior.addBottomSheetCallback(hideCallback);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        outState.putShort(KEY_PIN, pin);
        outState.putBoolean(KEY_RESET, reset);
        outState.putString(KEY_TANK_NAME, tankName);
        outState.putInt(KEY_PAGE, currentPage);
    }

    public void next() {
        if (getActivity() != null) {
            // The transaction is posted to the UI thread, so pages can call next() from other
            // threads.
            getActivity().runOnUiThread(() -> goToPage(currentPage + 1, true));
        }
    }

    private void goToPage(int index, boolean animate) {
        currentPage = index;

        // Each page is added on top of the previous ones and pushed onto the back stack; the four
        // animations cover enter, exit, pop-enter and pop-exit.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }
        transaction.add(R.id.fragment_container, pages.get(currentPage), "page_" + currentPage);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void close(boolean success) {
        // A successful close disconnects and sets the pan id to 0 only when reset is set. A failed
        // close always disconnects. In both cases the pages stop before the sheet is dismissed and
        // the listener is told.
        if(success) {
            if(reset) {
                Comm.disconnect(device);
                BluetoothCentral.panIdUpdated(device, (short) 0);
            }
            pages.each(resetConfPage -> resetConfPage.active = false);
            pages.each(ResetConfPage::cancel);
            dismiss();
            mListener.callback(device, true, reset);
        } else {
            Comm.disconnect(device);
            pages.each(resetConfPage -> resetConfPage.active = false);
            pages.each(ResetConfPage::cancel);
            dismiss();
            mListener.callback(device, false, reset);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context is tried first, then the parent fragment; if the cast fails, a
        // ClassCastException is thrown, so attaching fails.
        try {
            mListener = (Listener) context;

        } catch (ClassCastException dialogFragmentCastException) {
            try {
                mListener = (Listener) getParentFragment();

            } catch (ClassCastException parentFragmentCastException) {
                throw new ClassCastException("Failed to cast Reset Configured Listener");
            }
        }
    }

    public interface Listener {
        /**
         * success is false for a swipe-away or any close(false), and reset passes on the dialog's
         * current flag.
         */
        void callback(TDevice device, boolean success, boolean reset);
    }

    /**
     * The device is null until onCreateView has decoded it.
     */
    public TDevice getDevice() {
        return device;
    }
}
