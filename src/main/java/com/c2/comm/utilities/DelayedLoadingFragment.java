package com.c2.comm.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog that blocks input for a fixed delay and then calls loadingComplete on the host activity
 * or parent fragment.
 */
public class DelayedLoadingFragment extends DialogFragment
{
	private DelayListener _listener;
	private Task _task;
	private Integer _result = null;

	public interface DelayListener
	{
		void loadingComplete();
	}

	public static void create(FragmentManager manager, long delay)
	{
		DelayedLoadingFragment fragment = new DelayedLoadingFragment();
		manager.beginTransaction().add(fragment, "background_fragment").commit();
		// The task starts right after commit; the result is held until a listener is attached and
		// resumed.
		fragment.startProcess(new TaskParams(delay));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener((dialog1, keyCode, event) ->
		{
			if ( keyCode == KeyEvent.KEYCODE_BACK )
			{
				// Back presses are consumed on key up, so the user cannot dismiss the loading
				// dialog.
				if ( event.getAction() == KeyEvent.ACTION_UP ) return true;
				else return false;
			}
			return false;
		});
		return dialog;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Make the dialog background transparent
		Window window = getDialog().getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		System.out.println("ATTACH");
		// If the activity implements the DelayListener
		if ( activity instanceof DelayListener)
		{
			// Set the local listener reference
			_listener = (DelayListener)activity;
			// If there is already a result which the listener wasn't ready to accept
			if ( _result != null )
			{
				// Handle the result
				handleResult();
			}
		}
		// If the parent fragment, the one that created the dialog fragment, implements the listener
		else if ( getParentFragment() instanceof DelayListener)
		{
			// Set the listener reference
			_listener = (DelayListener)getParentFragment();
			// If there is already a result which the listener wasn't ready to accept
			if ( _result != null )
			{
				// Handle the result
				handleResult();
			}
		}
		else
		{
			// Neither the activity nor the parent fragment is a listener
			throw new IllegalStateException("Parent activity must implement FeatureListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so the running task and any pending
		// result survive.
		setRetainInstance(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Delivers a result that arrived while the fragment was paused or had no listener.
		if ( _listener != null && _result != null ) handleResult();
	}

	public void startProcess(TaskParams params)
	{
		_task = new Task();
		_task.execute(params);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The task is cancelled when the fragment is destroyed, so no callback runs afterwards.
		if ( _task != null && _task.getStatus() == AsyncTask.Status.RUNNING) _task.cancel(true);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		System.out.println("DETACH");
		_listener = null;
	}

	private void handleResult()
	{
		// Delivery is deferred unless the fragment is attached and resumed; _result marks a
		// pending completion.
		if ( _listener == null || getActivity() == null || !isResumed() || isDetached() || !isAdded() )
		{
			// Otherwise just hold on to the result and handle once the activity is ready
			System.out.println("DO LATER");
			_result = 1;
		}
		else
		{
			// Notify the listener that the result is available
			System.out.println("DO NOW");
			_listener.loadingComplete();
			_result = null;
		}
	}

	public static class TaskParams
	{
		final long delay;

		public TaskParams ( long delay)
		{
			this.delay = delay;
		}
	}

	private class Task extends AsyncTask<TaskParams,Void,Void>
	{
		@Override
		protected synchronized Void doInBackground(TaskParams... taskParams)
		{
			try
			{
				// The wait is on the Task's own monitor, which this synchronized method holds, so
				// it simply sleeps for the delay in milliseconds.
				wait(taskParams[0].delay);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			System.out.println("POST EXECUTE");
			handleResult();
		}
	}
}
