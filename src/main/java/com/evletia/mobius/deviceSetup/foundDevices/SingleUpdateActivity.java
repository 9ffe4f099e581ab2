/*
 * Hosts a single UpdateFragment and sends both system back and the action-bar up button through
 * that fragment's onBackPressed. The activity finishes only when that method returns true.
 */
package com.evletia.mobius.deviceSetup.foundDevices;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.utilities.BaseActivity;

public class SingleUpdateActivity extends BaseActivity
{
	UpdateFragment updateFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame_layout);
		findViewById(R.id.parent).setBackgroundColor(UIColor.create(0xF5F5F5));

		ActionBar ab = getSupportActionBar();

		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeAsUpIndicator(R.drawable.icon_back);
		}

		FragmentManager fm = getSupportFragmentManager();
		// Reuses the fragment the system restored after recreation, so the tag check avoids adding
		// a second instance on top of it.
		Fragment        f  = fm.findFragmentByTag("update_fragment");

		if (f instanceof UpdateFragment)
		{
			updateFragment = (UpdateFragment) f;
		}
		else
		{
			updateFragment = new UpdateFragment();
			// Set only on a newly created fragment; a restored one keeps whatever state it had.
			updateFragment.goBackWhenFinished = true;
			fm.beginTransaction().add(R.id.fragment_container, updateFragment, "update_fragment").commit();
		}

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				// When onBackPressed returns false the back press is consumed and the activity
				// stays open.
				if (updateFragment.onBackPressed())
				{
					finish();
				}
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		if (updateFragment.onBackPressed())
		{
			finish();
			return true;
		}
		// False leaves up navigation unhandled while the fragment is still busy.
		return false;
	}
}
