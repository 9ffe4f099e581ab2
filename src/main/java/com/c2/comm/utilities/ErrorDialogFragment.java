/*
 * Shows a non-cancellable alert whose title, message and integer key are set before it is shown
 * and are kept across recreation in the saved state bundle. onAttach looks for a delegate in the
 * host activity, then in the parent fragment. When a delegate returns options for the key, each
 * option becomes a button whose label and click action come from the delegate; otherwise a single
 * OK button that does nothing is shown. Dismissing the dialog pops the fragment manager's back
 * stack.
 */
package com.c2.comm.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.R;

public class ErrorDialogFragment extends DialogFragment
{
	/**
	 * Options are DialogInterface.BUTTON_* constants, and any other value is ignored. getErrorText
	 * returns a string resource id for the button label, and handleErrorText runs when that button
	 * is clicked.
	 */
	public interface ErrorOptionsDelegate
	{
		int[] getErrorOptions(int errorKey);
		int getErrorText(int errorKey, int optionKey);
		void handleErrorText(int errorKey, int optionKey);
	}

	private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";
	private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
	private static final String KEY_DIALOG_KEY = "KEY_DIALOG_KEY";
	private String title;

	private String message;
	private int key = 0;
	private ErrorOptionsDelegate delegate;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Restore any saved data
		if (savedInstanceState != null)
		{
			// If no title was saved, the title falls back to the error string.
			title = savedInstanceState.getString(KEY_DIALOG_TITLE, getString(R.string.error));
			message = savedInstanceState.getString(KEY_DIALOG_MESSAGE, "");
			key = savedInstanceState.getInt(KEY_DIALOG_KEY, 0);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle (title)
		      .setMessage (message);
		if ( delegate == null || delegate.getErrorOptions(key).length <= 0 )
		{
			// Default to generic OK
			dialog.setPositiveButton(android.R.string.ok, (dialog1, which) ->
			{
			});
		}
		else
		{
			// The builder holds one button per slot, so a repeated option replaces the earlier
			// label and action for that slot.
			for ( int option : delegate.getErrorOptions(key))
			{
				switch ( option )
				{
					case android.content.DialogInterface.BUTTON_POSITIVE:
					{
						dialog.setPositiveButton(delegate.getErrorText(key, option), (dialog12, which) -> delegate.handleErrorText(key, option));
						break;
					}
					case android.content.DialogInterface.BUTTON_NEGATIVE:
					{
						dialog.setNegativeButton(delegate.getErrorText(key, option), (dialog12, which) -> delegate.handleErrorText(key, option));
						break;
					}
					case android.content.DialogInterface.BUTTON_NEUTRAL:
					{
						dialog.setNeutralButton(delegate.getErrorText(key, option), (dialog12, which) -> delegate.handleErrorText(key, option));
						break;
					}
				}
			}
		}
		dialog.setCancelable(false);
		// Both the builder and the fragment are made non-cancellable, and the key listener below
		// consumes the release of the back key.
		setCancelable(false);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setOnKeyListener((dialog1, keyCode, event) ->
		{
			if ( keyCode == KeyEvent.KEYCODE_BACK )
			{
				if ( event.getAction() == KeyEvent.ACTION_UP ) return true;
				else return false;
			}
			return false;
		});
		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		try
		{
			// ErrorMessage adds this dialog with addToBackStack, so popping removes that entry
			// when the dialog closes; any failure is ignored.
			if ( getFragmentManager() != null ) getFragmentManager().popBackStack();
		}
		catch (Exception e)
		{
			// Ignore errors popping the back stack
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_DIALOG_TITLE, title);
		outState.putString(KEY_DIALOG_MESSAGE, message);
		outState.putInt(KEY_DIALOG_KEY, key);
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		// A failed cast leaves delegate as it was. A null parent fragment casts without error, so
		// delegate becomes null, and the dialog then shows only OK.
		try
		{
			// Set delegate to activity
			delegate = (ErrorOptionsDelegate)activity;
		}
		catch ( ClassCastException e)
		{
			// Error cast means this isn't the delegate
			try
			{
				// Try set delegate to parent
				delegate = (ErrorOptionsDelegate)getParentFragment();
			}
			catch ( ClassCastException e2)
			{
				// Second cast error means no delegate
			}
		}
	}

	public void setDialogMessage(String message)
	{
		this.message = message;
	}

	public void setKey(int key)
	{
		this.key = key;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
