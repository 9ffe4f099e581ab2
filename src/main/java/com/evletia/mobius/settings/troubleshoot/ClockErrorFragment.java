/*
 * Lists each device of the selected tank that supports the clock error count attribute and fills
 * in its count by querying the devices in parallel. checkNextDevice starts requests for entries
 * that have no result yet, with no more than three busy at once. Each reply stores its result in
 * the entry and calls checkNextDevice again to start the next one. updateRow shows the count once
 * loaded, a fail icon when the request failed or returned no value, and a spinner while busy.
 * Entries are saved to the bundle as JSON, so they survive recreation.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.reflect.TypeToken;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

@Keep
public class ClockErrorFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
	private static final String KEY_ENTRIES = "ENTRIES";

	private UITableView tableView;
	private List<ClockErrorEntry> entries = new List<>();

	public ClockErrorFragment() {
		super(R.layout.fragment_tableview);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no selected tank and no saved state the list stays empty.
		Tank tank = TankList.list(getContext()).getSelectedTank();
		if(savedInstanceState != null) {
			// Requests in flight when saved belong to the previous instance, so busy flags are
			// cleared and checkNextDevice picks those entries again.
			entries = TankList.getGson().fromJson(savedInstanceState.getString(KEY_ENTRIES),new TypeToken<List<ClockErrorEntry>>() {}.getType());
			for(int i = 0; i < entries.size(); i++) entries.get(i).busy = false;
		} else if (tank != null) {
			for(TDevice device : tank.devices) {
				if(device.isSupported(M.C2Attribute.ClockErrorCount)) entries.add(new ClockErrorEntry(device));
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tableView = view.findViewById(R.id.tableView);
		tableView.delegate = this;
		updateDisplay();
	}

	@Override
	public void onResume() {
		super.onResume();
		checkNextDevice();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_ENTRIES,TankList.getGson().toJson(entries));
	}
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.clock_errors);
	}

	private void updateDisplay() {
		if(getActivity() == null) return;
		getActivity().runOnUiThread(()-> tableView.reloadData());
	}

	// Requests the clock error count of the next unchecked device, with at most 3 requests in flight
	private void checkNextDevice() {
		// firstIndex returns null when no entry is waiting, which ends the chain.
		int total = entries.count(e -> e.busy);
		Integer index = entries.firstIndex(e -> !e.busy && e.loaded == null);
		// E.g. with 5 waiting entries, the first call takes entry 0 and its closing recursive call
		// takes entries 1 and 2, then stops at 3 busy; each reply frees a slot.
		if(total >= 3 || !isResumed() || index == null) return;

		// Marked busy before sending so the recursive call below picks a different entry.
		entries.get(index).busy = true;
		GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(entries.get(index).device, res -> {
			GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(res);
			// The captured index identifies the entry, which only holds while the list is not
			// reordered.
			entries.get(index).busy = false;
			if(response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
				List<byte[]> bytes = response.getAttributeValue(M.C2Attribute.ClockErrorCount);
				if(bytes != null) {
					entries.get(index).loaded = true;
					// The first byte of the first value is stored signed; updateRow masks it, so
					// (byte) 0xC8 shows as 200.
					entries.get(index).count = bytes.get(0)[0];
				} else {
					// A successful reply that lacks the attribute still counts as a failure.
					entries.get(index).loaded = false;
				}
			} else {
				entries.get(index).loaded = false;
			}
			checkNextDevice();
			updateDisplay();
		});
		request.addAttribute(M.C2Attribute.ClockErrorCount);
		Comm.sendRequest(getContext(),request);
		checkNextDevice();
		updateDisplay();
	}

	@Override
	public boolean isScrollEnabled() {
		return true;
	}

	@Override
	public int numberOfSections(UITableView table) {
		return 1;
	}

	@Override
	public int numberOfRows(UITableView table, int section) {
		return entries.size();
	}

	@Override
	public String titleForHeader(UITableView table, int section) {
		return "";
	}

	@Override
	public String titleForFooter(UITableView table, int section) {
		return getString(R.string.clock_errors_are_normal_contact_support_if_you_see_this_number_continue_to_increase_while_the_device_is_running);
	}

	@Override
	public int cellLayoutId(UITableView table, IndexPath indexPath) {
		return R.layout.list_item_updating_device;
	}

	@Override
	public RecyclerView.ViewHolder cellForId(UITableView table, int layoutId) {
		View view;
		switch (layoutId) {
			case R.layout.list_item_updating_device:
				view = LayoutInflater.from(getContext()).inflate(layoutId,table,false);
				return new ClockErrorViewHolder(view);

			default: throw new IllegalArgumentException("Layout ID Not Supported: "+layoutId);
		}
	}

	@Override
	public void updateRow(UITableView table, RecyclerView.ViewHolder holder, IndexPath indexPath) {
		// Holders are reused, so every optional view is reset before the state is applied.
		if(!(holder instanceof ClockErrorViewHolder)) return;
		ClockErrorEntry entry = entries.get(indexPath.row);
		ClockErrorViewHolder viewHolder = (ClockErrorViewHolder) holder;
		viewHolder.successImage.setVisibility(View.GONE);
		viewHolder.progressView.setVisibility(View.INVISIBLE);
		viewHolder.arrow.setVisibility(View.INVISIBLE);
		viewHolder.openButton.setVisibility(View.GONE);
		viewHolder.failImage.setVisibility(View.GONE);

		// Falls back to the model name when the device has no name.
		viewHolder.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
		viewHolder.subLabel.setText(entry.device.serialNumber.toUpperCase());
		viewHolder.descriptionLabel.setText("");
		viewHolder.descriptionLabel.setVisibility(View.VISIBLE);
		// loaded is a Boolean, so it is checked for null before unboxing.
		if(entry.loaded != null && entry.loaded) {
			viewHolder.descriptionLabel.setText(String.valueOf(entry.count & 0xff));
			viewHolder.loadingView.setVisibility(View.GONE);
		} else if (entry.loaded != null) {
			viewHolder.failImage.setVisibility(View.VISIBLE);
			viewHolder.loadingView.setVisibility(View.GONE);
		} else if (entry.busy && viewHolder.loadingView.getVisibility() != View.VISIBLE) {
			viewHolder.loadingView.setVisibility(View.VISIBLE);
		} else {
			// Not busy and not yet answered means the entry is waiting for a free slot, so no
			// spinner.
			viewHolder.loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean didSelectRow(UITableView table, IndexPath indexPath) {
		return false;
	}
	/**
	 * Holds the views of list_item_updating_device; failImage is bound to the errorImage id.
	 */
	static class ClockErrorViewHolder extends GroupViewHolder {
		final ImageView successImage;
		final ProgressBar loadingView;
		final ProgressBar progressView;
		final TextView mainLabel;
		final TextView subLabel;
		final TextView descriptionLabel;
		final ImageView openButton;
		final ImageView arrow;
		final ImageView failImage;

		ClockErrorViewHolder(View view) {
			super(view);
			successImage = view.findViewById(R.id.successImage);
			loadingView = view.findViewById(R.id.loadingView);
			progressView = view.findViewById(R.id.progressView);
			mainLabel = view.findViewById(R.id.mainLabel);
			subLabel = view.findViewById(R.id.subLabel);
			descriptionLabel = view.findViewById(R.id.descriptionLabel);
			openButton = view.findViewById(R.id.openButton);
			arrow = view.findViewById(R.id.arrow);
			failImage = view.findViewById(R.id.errorImage);
		}
	}

}
