/*
 * Shows the selected tank's unread announcements as a horizontally scrolling row of cards, and
 * hides the view when none are left. Every adapter call reads the list again through items(), so
 * the item count, binding and clicks all see the current filtered set. A tap passes the card to
 * AnnouncementFragment, and the close button clears it directly. Both then call update(), which
 * toggles visibility and rebinds the cards.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.Announcement;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.AnnouncementFragment;

@SuppressWarnings({"CodeBlock2Expr", "Convert2MethodRef"})
public class AnnouncementView
	extends RecyclerView
{
	// Host passed to AnnouncementFragment.announcementSelected when a card is tapped.
	public Fragment                 viewController;
	// Card size is set in onBindViewHolder: width is columnWidth × columnCount and height is half
	// of columnWidth, so the defaults give 200×100 pixels.
	public int                      columnCount  = 1;
	public float                    columnWidth  = 200;
	// Read once as the view is built, so this instance keeps the tank that was selected at that
	// moment.
	final          Tank             tank         = TankList.list(getContext()).getSelectedTank();
	// A span count of 1 with the horizontal orientation set in the constructor gives a single row
	// that scrolls sideways.
	final          GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
	final          AnnouncementAdapter adapter;

	// Fetched anew on each call rather than cached, so a cleared announcement drops out of the
	// count and positions at once.
	List<Announcement> items()
	{
		return AnnouncementFragment.announcements(getContext(), tank).filter(announcement -> !announcement.read);
	}

	public AnnouncementView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setLayoutManager(layoutManager);

		adapter = new AnnouncementAdapter();
		setAdapter(adapter);

		layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);

		// Lets cards scroll into the padding area instead of being cut off at its edge.
		setClipToPadding(false);
	}

	public void update()
	{
		// Visibility changes only when it disagrees with the data, for example a visible view with
		// zero unread items becomes GONE.
		if (getVisibility() == RecyclerView.VISIBLE && items().isEmpty())
			this.setVisibility(GONE);
		else if (getVisibility() != RecyclerView.VISIBLE && !items().isEmpty())
			this.setVisibility(VISIBLE);

		// Rebinds every card, because clearing one shifts the positions of the rest.
		adapter.notifyDataSetChanged();
	}

	private class AnnouncementAdapter
		extends RecyclerView.Adapter<AnnouncementViewCell>
	{
		@Override
		public AnnouncementViewCell onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// viewType is the layout resource id returned by getItemViewType, so it can be
			// inflated directly.
			View view = LayoutInflater.from(getContext()).inflate(viewType, null);
			return new AnnouncementViewCell(view);
		}

		@Override
		public void onBindViewHolder(AnnouncementViewCell holder, int position)
		{
			//noinspection SuspiciousNameCombination
			holder.itemView.setLayoutParams(new RecyclerView.LayoutParams((int) (columnWidth * columnCount), (int) (columnWidth / 2.0f)));

			Announcement announcement = items().get(position);
			holder.configure(announcement);

			// The callback's clear flag decides whether the announcement is cleared before the
			// list is refreshed.
			holder.itemView.setOnClickListener((view) ->
			{
				AnnouncementFragment.announcementSelected(tank, announcement, viewController, (reference, clear) ->
				{
					if (clear)
					{
						AnnouncementFragment.clearAnnouncement(getContext(), tank, announcement);
					}

					update();
				});
			});

			// Clears without opening the announcement.
			holder.closeButton.setOnClickListener((view) ->
			{
				AnnouncementFragment.clearAnnouncement(getContext(), tank, announcement);

				update();
			});
		}

		@Override
		public int getItemCount()
		{
			return items().size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return R.layout.grid_item_announcement;
		}
	}
}
