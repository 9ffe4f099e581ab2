/*
 * Shows an alert dialog with a title, an OK button and one text field, and hands the typed text to
 * a host that implements OnClose. The setters fill the fields before the dialog is shown.
 * onCreateDialog builds the dialog. onResume finds the field and applies the length limit, start
 * text and hint. The OK click reports the field's text together with the stored type.
 * onSaveInstanceState writes title, type, live text, limit and hint, so a recreated dialog gets
 * them back through onCreateDialog and onResume.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;

/**
 * File: TextEditDialog.java
 * Description A simple dialog to produce having editable text and a title.
 *
 */

public class TextEditDialog extends DialogFragment
{
    public interface OnClose
    {
        /**
         * which carries the value given to setType, not the clicked button, and result is the
         * field's text as a String.
         */
        void onClose(int which, Object result);
    }

    private final String KEY_TITLE = "KEY_TITLE";
    private final String KEY_TYPE = "KEY_TYPE";
    private final String KEY_TEXT = "KEY_TEXT";
    private final String KEY_HINT = "KEY_HINT";
    private final String KEY_MAX_LENGTH = "KEY_MAX_LENGTH";

    private OnClose mOnClose;
    private Dialog mDialog;

    private EditText mEditText;

    private String mText;
    private String mTitle;
    private String mHint = null;
    private int mType;
    /**
     * Default limit of 26 characters; setFilters in onResume replaces any filters the layout gave
     * the field.
     */
    private int mMaxLength = 26;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mTitle = savedInstanceState.getString(KEY_TITLE, "");
            mType = savedInstanceState.getInt(KEY_TYPE, 0);
            mText = savedInstanceState.getString(KEY_TEXT, "");
            mMaxLength = savedInstanceState.getInt(KEY_MAX_LENGTH, 26);
            if (savedInstanceState.containsKey(KEY_HINT))
                mHint = savedInstanceState.getString(KEY_HINT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_text, null));
        builder.setTitle(mTitle)
                .setPositiveButton(android.R.string.ok,
                                   (dialog, which) -> mOnClose.onClose(mType, mEditText.getText().toString()));

        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mEditText = mDialog.findViewById(R.id.name);
        mEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(mMaxLength) });

        if ((mText!=null) && (!TextUtils.isEmpty(mText)))
        {
            mEditText.setText(mText);
            // Cleared after one use so a later resume does not overwrite what the user has typed;
            // after recreation the saved live text comes back through mText instead.
            mText = null;
        }

        if (mHint != null)
        {
            mEditText.setHint(mHint);
        }
        else
        {
            // Without an explicit hint the title doubles as the hint.
            mEditText.setHint(mTitle);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_TITLE, mTitle);
        outState.putInt(KEY_TYPE, mType);
        // Saves the live field text rather than mText, which onResume has already cleared.
        outState.putString(KEY_TEXT, mEditText.getText().toString());
        outState.putInt(KEY_MAX_LENGTH, mMaxLength);
        if (mHint != null)
            outState.putString(KEY_HINT, mHint);
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        try
        {
            // The host activity is tried first, then the parent fragment.
            mOnClose = (OnClose) context;
        }
        catch (ClassCastException e)
        {
            try
            {
                mOnClose = (OnClose) getParentFragment();
            }
            catch (ClassCastException e2)
            {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }

    public void setHint(String hint)
    {
        mHint = hint;
    }

    public void setMaxLength(int length)
    {
        mMaxLength = length;
    }

    public void setStartText(String start)
    {
        mText = start;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setType(int type)
    {
        mType = type;
    }
}
