/*
 * Holds one announcement card's two labels and its close button, looked up once when the holder is
 * created, and fills the labels with an announcement's title and message.
 */
package com.evletia.mobius.dashboard.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.Announcement;
import com.evletia.mobius.R;

@SuppressWarnings("WeakerAccess")
public class AnnouncementViewCell
	extends RecyclerView.ViewHolder
{
	public final TextView mainLabel;
	public final TextView subLabel;
	public final ImageButton closeButton;

	public AnnouncementViewCell(View view)
	{
		super(view);

		mainLabel = view.findViewById(R.id.mainLabel);
		subLabel = view.findViewById(R.id.subLabel);
		closeButton = view.findViewById(R.id.closeButton);
	}

	/**
	 * Only the texts change here; the adapter attaches the click listeners.
	 */
	public void configure(Announcement announcement)
	{
		mainLabel.setText(announcement.title);
		subLabel.setText(announcement.message);
	}
}
