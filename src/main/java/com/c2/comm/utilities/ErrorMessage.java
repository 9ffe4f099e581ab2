/*
 * Shows an ErrorDialogFragment tagged "error", built from a plain message, a response code, or a
 * list of responses. Each constructor does nothing when the activity is null or an "error"
 * fragment already exists. Otherwise it adds the dialog to the back stack, commits allowing state
 * loss, and executes the transaction at once.
 */
package com.c2.comm.utilities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.R;
import com.c2.comm.responses.Response;

public class ErrorMessage
{
	public ErrorMessage ( FragmentActivity context, String message )
	{
		if ( context == null ) return;
		FragmentManager manager = context.getSupportFragmentManager();
		if ( manager == null) return;
		// A dialog already shown under this tag blocks a second one, so the new message is
		// dropped.
		Fragment current = manager.findFragmentByTag("error");
		if ( current == null )
		{
			ErrorDialogFragment dialog = new ErrorDialogFragment();
			dialog.setTitle(context.getString(R.string.error));
			dialog.setDialogMessage(message);
			try
			{
				manager.beginTransaction().add(dialog, "error").addToBackStack("error").commitAllowingStateLoss();
				// Running the transaction now lets a following call's findFragmentByTag see this
				// dialog; an IllegalStateException is only printed.
				manager.executePendingTransactions();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	public ErrorMessage(FragmentActivity context, Response.ResponseCode code )
	{
		if ( context == null ) return;
		FragmentManager manager = context.getSupportFragmentManager();
		if ( manager == null) return;
		Fragment current = manager.findFragmentByTag("error");
		if ( current == null )
		{
			ErrorDialogFragment dialog = new ErrorDialogFragment();
			// No title is set here, so the dialog gets one only if a saved state supplies it.
			dialog.setDialogMessage(context.getString(code.string()));
			try
			{
				manager.beginTransaction().add(dialog, "error").addToBackStack("error").commitAllowingStateLoss();
				manager.executePendingTransactions();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	public ErrorMessage(FragmentActivity context, int errorKey, List<Response> messageFor )
	{
		if ( context == null ) return;
		FragmentManager manager = context.getSupportFragmentManager();
		if ( manager == null) return;
		Fragment current = manager.findFragmentByTag("error");
		if ( current == null )
		{
			ErrorDialogFragment dialog = new ErrorDialogFragment();
			String message;
			List<Response> worst = messageFor.filter((Response p) -> p.response_code != Response.ResponseCode.NO_ERROR);

			List<Response> working = messageFor.filter((Response p) -> p.response_code == Response.ResponseCode.NO_ERROR);

			// Prefer the first failure's message, otherwise use the first response
			if ( worst.size() > 0 ) message = context.getString(worst.get(0).response_code.string());
			else message = context.getString(messageFor.get(0).response_code.string());

			int listSize = worst.size();

			// Exactly one failure with a source gives a title of the model's short name and its
			// serial number. Otherwise the title is built from format_succeeded_failed with the
			// counts, e.g. 3 and 2 for three successes and two failures.
			String title = ( listSize == 1 && worst.get(0).source != null) ? String.format("%s (%s)", worst.get(0).source.model.getShortName(),worst.get(0).source.serialNumber)
					: context.getString(R.string.format_succeeded_failed, working.size(), worst.size());
			dialog.setTitle (title);
			dialog.setDialogMessage(message);
			// The key lets the dialog's delegate choose its buttons.
			dialog.setKey(errorKey);
			try
			{
				manager.beginTransaction().add(dialog, "error").addToBackStack("error").commitAllowingStateLoss();
				manager.executePendingTransactions();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}

		}
	}
}
