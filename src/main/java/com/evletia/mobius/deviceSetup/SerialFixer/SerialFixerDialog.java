/*
 * Shows a bottom sheet that steps through three page fragments in a child container. Each page is
 * added under the tag page_N and pushed on the back stack. The current page index, a close-once
 * flag and the device JSON are saved and restored across recreation. The host calls
 * setSerialNumber with a scanned serial, which moves the sheet from page 1 to page 2. close
 * disconnects the device, cancels every page, dismisses the sheet and reports to the Listener,
 * which is the host activity or the parent fragment, at most once.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.c2.comm.Comm;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SerialFixerDialog extends BottomSheetDialogFragment {

    private final static String KEY_PAGE = "PAGE";
    private final static String KEY_CALLED_CLOSE = "CALLED_CLOSE";
    private final static String KEY_DEVICE = "DEVICE";

    private Listener mListener;

    /**
     * -1 means no page has been shown yet, and onResume then shows page 0 without animation.
     */
    private int currentPage = -1;
    /**
     * Set before the close work runs, so the dismissal that close itself triggers does not call
     * the listener a second time; it is saved across recreation.
     */
    private boolean calledClose = false;

    private TDevice device;

    /**
     * Indexed by page number: pages.get(i) is the fragment tagged page_i.
     */
    private final List<SerialFixerPage> pages = new List<>();

    /**
     * The device travels as JSON in the arguments, so it is available again after recreation.
     */
    public static SerialFixerDialog create(TDevice device) {
        SerialFixerDialog dialog = new SerialFixerDialog();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_DEVICE, TankList.getGson().toJson(device));

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme);

        // Each time a child fragment attaches, every page is set inactive except the one whose
        // index equals currentPage.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            pages.each(page -> {
                page.setActive(page.getIndex() == currentPage);
            });
        });

// Default Page

        if (getChildFragmentManager().findFragmentByTag("page_0") == null) {
            pages.add(new SerialFixerPage0());
        }
        else {
            pages.add((SerialFixerPage0) getChildFragmentManager().findFragmentByTag("page_0"));
        }

        if (getChildFragmentManager().findFragmentByTag("page_1") == null) {
            pages.add(new SerialFixerPage1());
        }
        else {
            pages.add((SerialFixerPage1) getChildFragmentManager().findFragmentByTag("page_1"));
        }

        if (getChildFragmentManager().findFragmentByTag("page_2") == null) {
            pages.add(new SerialFixerPage2());
        }
        else {
            pages.add((SerialFixerPage2) getChildFragmentManager().findFragmentByTag("page_2"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_serial_fixer, container, false);

        Bundle bundle = getArguments();

        // Restored state supplies the page and the close flag; otherwise the arguments become the
        // source of the device, since both bundles use KEY_DEVICE.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_PAGE);
            calledClose = savedInstanceState.getBoolean(KEY_CALLED_CLOSE);
        }
        else {
            savedInstanceState = bundle;
        }

        if (savedInstanceState != null) {
            device = TankList.getGson().fromJson(savedInstanceState.getString(KEY_DEVICE), TDevice.class);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentPage == -1) {
            goToPage(0, false);
        }
        else {
            pages.each(page -> {
                page.setActive(page.getIndex() == currentPage);
            });
        }

        if (getActivity() != null) {

            // Pixels per dp; multiplied by 350 this gives a 350 dp peek height, for example 700 px
            // at a density of 2.0.
            float peekHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

            View bottomSheet = getDialog().findViewById(R.id.design_bottom_sheet);

            BottomSheetBehavior.from(bottomSheet).setPeekHeight((int) (350f * peekHeight));

            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal, including a swipe or back press, reports failure with a null serial
        // unless close has already run.
        close(false, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        outState.putInt(KEY_PAGE, currentPage);
        outState.putBoolean(KEY_CALLED_CLOSE, calledClose);
    }

    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    public void next() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                goToPage(currentPage + 1, true);
            });
        }
    }

    /**
     * The page must be 0 to 2, because pages.get is indexed directly. Each page is added rather
     * than replaced and pushed on the back stack, with slide animations when animate is true.
     */
    private void goToPage(int page, boolean animate) {

        currentPage = page;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        transaction.add(R.id.fragment_container, pages.get(currentPage), "page_" + currentPage);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void close(boolean didSucceed, String serialNumber) {
        if (getActivity() != null && !calledClose) {
            calledClose = true;
            // The work runs only if the fragment is resumed when the posted runnable executes. Its
            // order is disconnect, deactivate and cancel every page, dismiss, and then notify the
            // listener.
            getActivity().runOnUiThread(() -> {
                if (isResumed()) {

                    Comm.disconnect(device);

                    pages.each(page -> {
                        page.active = false;
                    });

                    pages.each(SerialFixerPage::cancel);

                    dismiss();

                    mListener.callback(didSucceed, serialNumber);
                }
            });
        }
    }

    public void disableClose() {
        // Prevents the user from dismissing the sheet with back or an outside touch.
        setCancelable(false);
    }

    public void setSerialNumber(String serialNumber) {
        // Acts only while page 1 is current: the serial is stored on page 2 and the sheet advances
        // to it. Later scans arrive while page 2 is current and are ignored, so repeated frames do
        // not advance the sheet again.
        if (currentPage ==  1 && pages.get(2) instanceof SerialFixerPage2) {
            ((SerialFixerPage2) pages.get(2)).serialNumber = serialNumber;
            next();
        }
    }

    public void setBleAddress(byte[] bleAddress) {
        // Stored on page 2 whatever the current page is.
        if (pages.get(2) instanceof SerialFixerPage2) {
            ((SerialFixerPage2) pages.get(2)).bleAddress = bleAddress;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Prefers the host activity as the listener and falls back to the parent fragment.
            mListener = (Listener) context;
        } catch (ClassCastException e) {

            try {
                mListener = (Listener) getParentFragment();
            }
            catch (ClassCastException f) {
                throw new ClassCastException("Failed to cast Reset Configured Listener");
            }
        }
    }

    public TDevice getDevice() {
        return device;
    }


    public interface Listener {
        void callback(boolean didChange, String serialNumber);
    }
}
