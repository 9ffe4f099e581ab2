/*
 * Shows a bottom sheet with labels, a numeric text field and a set button, and lets a host
 * implementing Listener parse, format, describe and receive the value for a given request key.
 * create packs every setting into fragment arguments. onCreateDialog reads them, or the saved
 * state after recreation, and builds the expanded sheet. onResume wires the views, fills an empty
 * field with the formatted start value, and starts a short timer that resizes the text and raises
 * the keyboard. Each text change copies the text into a hidden label, resizes the field and runs
 * validate; the set button and the keyboard's Done action both pass an accepted value on and
 * dismiss the sheet.
 */
package com.evletia.mobius.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ValueEntryDialog extends DialogFragment
{
    /**
     * Each method receives the request key, so one host can serve several dialogs: unformat parses
     * the field text, info gives the line shown under the field, and onValueChanged receives the
     * accepted value.
     */
    public interface Listener
    {
        String format(String requestKey, double value);

        String info(String requestKey, double value);

        /**
         * A NumberFormatException here makes the set button and the Done action fall back to the
         * start value.
         */
        double unformat(String requestKey, String value) throws NumberFormatException;

        void onValueChanged(String requestKey, double value);
    }

    private static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    private static final String KEY_MAIN_LABEL = "MAIN_LABEL";
    private static final String KEY_SUB_LABEL = "SUB_LABEL";
    private static final String KEY_UNIT_LABEL = "UNIT_LABEL";
    private static final String KEY_VALUE = "VALUE";
    private static final String KEY_MIN = "MINIMUM";
    private static final String KEY_MAX = "MAXIMUM";
    private static final String KEY_UNDER_ERROR = "UNDER_ERROR";
    private static final String KEY_OVER_ERROR = "OVER_ERROR";
    private static final String KEY_ALLOW_INVALID = "ALLOW_INVALID";

    private Listener mListener;
    private Dialog mDialog;

    private EditText mField;
    private String mRequestKey = "";
    private TextView mInfoLabel;
    private TextView mErrorLabel;
    private String mMainLabel = "";
    private String mSubLabel = "";
    private String mUnitLabel = "";
    /**
     * Start value: shown formatted in an empty field and used as the fallback when the text can't
     * be parsed; typing never changes it.
     */
    private double mValue = 0;
    /**
     * Inclusive accepted range; with both left at 0, only 0 passes.
     */
    private double mMin = 0;
    private double mMax = 0;
    private String mUnderError = "";
    private String mOverError = "";
    private TextView mInvisibleLabel;
    private ImageButton mSetButton;

    /**
     * When true, the set button stays enabled and any parsed value, in range or not, is passed on.
     */
    private boolean mAllowInvalid = false;

    /**
     * The shorter overloads fill missing error texts with empty strings and allowInvalid with
     * false.
     */
    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max, boolean allowInvalid)
    {
        return create(requestKey, mainLabel, subLabel, unitLabel, value, min, max, "", "", allowInvalid);
    }

    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max)
    {
        return create(requestKey, mainLabel, subLabel, unitLabel, value, min, max, "", "", false);
    }

    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max, String underError, String overError)
    {
        return create(requestKey, mainLabel, subLabel, unitLabel, value, min, max, underError, overError, false);
    }

    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max, String underError, String overError, boolean allowInvalid)
    {
        ValueEntryDialog dialog = new ValueEntryDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_REQUEST_KEY, requestKey);
        bundle.putString(KEY_MAIN_LABEL, mainLabel);
        bundle.putString(KEY_SUB_LABEL, subLabel);
        bundle.putString(KEY_UNIT_LABEL, unitLabel);
        bundle.putDouble(KEY_MIN, min);
        bundle.putDouble(KEY_MAX, max);
        bundle.putDouble(KEY_VALUE, value);
        bundle.putString(KEY_UNDER_ERROR, underError);
        bundle.putString(KEY_OVER_ERROR, overError);
        bundle.putBoolean(KEY_ALLOW_INVALID, allowInvalid);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved state is read first, and arguments only when there is none; with neither, the
        // field defaults stay.
        if (savedInstanceState != null)
        {
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mMainLabel = savedInstanceState.getString(KEY_MAIN_LABEL, "");
            mSubLabel = savedInstanceState.getString(KEY_SUB_LABEL, "");
            mUnitLabel = savedInstanceState.getString(KEY_UNIT_LABEL, "");
            mValue = savedInstanceState.getDouble(KEY_VALUE, 0);
            mMin = savedInstanceState.getDouble(KEY_MIN, 0);
            mMax = savedInstanceState.getDouble(KEY_MAX, 0);
            mUnderError = savedInstanceState.getString(KEY_UNDER_ERROR, "");
            mOverError = savedInstanceState.getString(KEY_OVER_ERROR, "");
            mAllowInvalid = savedInstanceState.getBoolean(KEY_ALLOW_INVALID, false);
        }
        else if (getArguments() != null)
        {
            Bundle bundle = getArguments();
            mRequestKey = bundle.getString(KEY_REQUEST_KEY, "");
            mMainLabel = bundle.getString(KEY_MAIN_LABEL, "");
            mSubLabel = bundle.getString(KEY_SUB_LABEL, "");
            mUnitLabel = bundle.getString(KEY_UNIT_LABEL, "");
            mValue = bundle.getDouble(KEY_VALUE, 0);
            mMin = bundle.getDouble(KEY_MIN, 0);
            mMax = bundle.getDouble(KEY_MAX, 0);
            mUnderError = bundle.getString(KEY_UNDER_ERROR, "");
            mOverError = bundle.getString(KEY_OVER_ERROR, "");
            mAllowInvalid = bundle.getBoolean(KEY_ALLOW_INVALID, false);
        }

        // Without an activity no sheet can be built, and the previous mDialog, null on first
        // creation, is returned.
        if (getActivity() == null)
            return mDialog;

        mDialog = new BottomSheetDialog(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_value_entry, null);
        mDialog.setContentView(dialogView);

        Window window = mDialog.getWindow();
        if (window != null)
            window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        BottomSheetBehavior<?> bottomSheetBehavior = ((BottomSheetDialog)mDialog).getBehavior();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setSkipCollapsed(true);

        mDialog.show();

        return mDialog;
    }

    private void validate()
    {
        String string = mField.getText().toString().trim();

        // Empty text clears both labels and leaves the set button dimmed (alpha 125 of 255),
        // enabled only when invalid values are allowed.
        if (string.isEmpty())
        {
            mErrorLabel.setText("");
            mInfoLabel.setText("");
            mSetButton.setEnabled(mAllowInvalid);
            mSetButton.setImageAlpha(125);
        }
        else
        {
            try
            {
                // Any exception from unformat or info lands in the catch below, not just
                // NumberFormatException.
                double value = mListener.unformat(mRequestKey, string.trim());
                mInfoLabel.setText(mListener.info(mRequestKey, value));

                // Written as a negated range test, so NaN, which fails every comparison, counts as
                // out of range and, not being below mMin, shows the over error; with min 10 and
                // max 20, 5 shows the under error and 25 the over error.
                if (!((value >= mMin) && (value <= mMax)))
                {
                    mErrorLabel.setText((value < mMin) ? mUnderError : mOverError);
                    mField.setTextColor(Color.RED);
                    mSetButton.setEnabled(mAllowInvalid);
                    mSetButton.setImageAlpha(125);
                }
                else
                {
                    mErrorLabel.setText("");
                    mField.setTextColor(getResources().getColor(R.color.colorAccent, null));
                    mSetButton.setEnabled(true);
                    mSetButton.setImageAlpha(255);
                }
            }
            catch (Exception ignored)
            {
                // Unparsable text clears both labels without touching the text colour.
                mInfoLabel.setText("");
                mErrorLabel.setText("");
                mSetButton.setEnabled(mAllowInvalid);
                mSetButton.setImageAlpha(125);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        TextView labelTextView = mDialog.findViewById(R.id.mainLabel);
        labelTextView.setText(mMainLabel);

        ((TextView) mDialog.findViewById(R.id.subLabel)).
                setText(mSubLabel);

        ((TextView) mDialog.findViewById(R.id.unitLabel)).
                setText(mUnitLabel);

        // Views are looked up here, after onCreateDialog has shown the sheet.
        mInfoLabel = mDialog.findViewById(R.id.infoLabel);
        mErrorLabel = mDialog.findViewById(R.id.errorLabel);
        mInvisibleLabel = mDialog.findViewById(R.id.invisibleTextView);
        mSetButton = mDialog.findViewById(R.id.set_button);
        mSetButton.setOnClickListener(v ->
                                      {
                                        double value;
                                        try
                                        {
                                            // Only NumberFormatException is caught here; the
                                            // fallback start value is then checked against the
                                            // range like a typed one.
                                            value = mListener.unformat(mRequestKey, mField.getText().toString());
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            value = mValue;
                                        }
                                        // Out-of-range values do nothing unless invalid values are
                                        // allowed, so the sheet stays open.
                                        if (((value >= mMin) && (value <= mMax)) || mAllowInvalid)
                                        {
                                            mListener.onValueChanged(mRequestKey, value);
                                            hide();
                                        }
                                      });

        mField = mDialog.findViewById(R.id.field);
        mField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The hidden label copies the text, and its text size then sets the field's size
                // in afterTextChanged.
                mInvisibleLabel.setText(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mField.setTextSize(autoSizeText(mInvisibleLabel.getTextSize()));
                validate();
            }
        });

        mField.setOnEditorActionListener((v, actionId, event) ->
                                         {
                                             if (actionId == EditorInfo.IME_ACTION_DONE)
                                             {
                                                 double value;
                                                 try
                                                 {
                                                     value = mListener.unformat(mRequestKey, mField.getText().toString());
                                                 }
                                                 catch (NumberFormatException e)
                                                 {
                                                     value = mValue;
                                                 }
                                                 // Same acceptance rule as the set button; returning
                                                 // false leaves the action unconsumed, so the
                                                 // editor's default handling still runs.
                                                 if (((value >= mMin) && (value <= mMax)) || mAllowInvalid)
                                                 {
                                                     mListener.onValueChanged(mRequestKey, value);
                                                     hide();
                                                 }
                                             }
                                             return false;
                                         });

        // Setting the initial text fires the watcher, so validate runs once before the user types.
        // Text already in the field, typed before the dialog was paused, is kept.
        if (mField.getText().length() == 0)
            mField.setText(mListener.format(mRequestKey, mValue));
        mField.requestFocus();
        // Seeds the hidden label so the timer's resize works from the current text.
        mInvisibleLabel.setText(mField.getText());

        // The task runs 100 ms later on the timer's background thread, so the resize is posted to
        // the UI thread; the activity check skips both steps once the fragment has detached.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
                       {
                           @Override
                           public void run()
                           {
                               if (getActivity() != null)
                               {
                                   getActivity().runOnUiThread(() -> mField.setTextSize(autoSizeText(mInvisibleLabel.getTextSize())));

                                   InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                   if (inputMethodManager != null)
                                       inputMethodManager.showSoftInput(mField, InputMethodManager.SHOW_IMPLICIT);
                               }
                           }
                       },
                       100);

    }

    /**
     * Turns the hidden label's pixel size into the value given to setTextSize, which reads it as
     * scaled pixels; with density 2, a 46 px label gives 46 / 2.3 = 20.
     */
    private float autoSizeText(float size)
    {
        return size / (getResources().getDisplayMetrics().density + 0.3f);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Uses the same keys as the creation arguments, so both bundles carry the same settings.
        outState.putString(KEY_REQUEST_KEY, mRequestKey);
        outState.putString(KEY_MAIN_LABEL, mMainLabel);
        outState.putString(KEY_SUB_LABEL, mSubLabel);
        outState.putString(KEY_UNIT_LABEL, mUnitLabel);
        outState.putDouble(KEY_VALUE, mValue);
        outState.putDouble(KEY_MIN, mMin);
        outState.putDouble(KEY_MAX, mMax);
        outState.putString(KEY_UNDER_ERROR, mUnderError);
        outState.putString(KEY_OVER_ERROR, mOverError);
        outState.putBoolean(KEY_ALLOW_INVALID, mAllowInvalid);
    }

    private void hide()
    {
        mDialog.dismiss();
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        try
        {
            // The context is tried first, then the parent fragment; casting null succeeds, so only
            // a non-null parent that doesn't implement Listener raises the exception.
            mListener = (Listener) context;
        }
        catch (ClassCastException e)
        {
            try
            {
                mListener = (Listener) getParentFragment();
            }
            catch (ClassCastException e2)
            {
                throw new ClassCastException("Failed to cast Value Entry Listener");
            }
        }
    }
}
