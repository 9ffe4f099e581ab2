/*
 * Base class for the pages of the serial-fixing dialog. It takes the parent fragment as the
 * delegate and, on resume, runs runProcess once, and only when the page has been marked active.
 * The started flag is saved under "STARTED" and restored, so a recreated page does not run its
 * process again. Subclasses supply getIndex and runProcess.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class SerialFixerPage extends Fragment {
	SerialFixerDialog delegate;
	public boolean active = false;

	private boolean isStarted = false;

	public int getIndex() {
		return 0;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// The parent fragment must be a SerialFixerDialog. Otherwise attaching fails with a
			// ClassCastException.
			delegate = (SerialFixerDialog)getParentFragment();
		} catch (ClassCastException ignored) {
			throw new ClassCastException("Failed to cast SerialFixerDialog");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			isStarted = savedInstanceState.getBoolean("STARTED");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A page that was resumed before setActive(true) does not start here. It waits for a later
		// resume.
		if (!isStarted && active) {
			isStarted = true;
			runProcess();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("STARTED", isStarted);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			isStarted = savedInstanceState.getBoolean("STARTED");
		}
	}

	public void setActive(boolean state) {
		active = state;
	}

	public void cancel() {}

	public void runProcess() {}

}
