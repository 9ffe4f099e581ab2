/*
 * Shows the Bluetooth LE devices found by a scan in a grid with one collapsible header per device
 * category, and lets the user select devices or open a reset dialog for already configured ones. A
 * scan broadcast triggers updateList, which merges BluetoothCentral's peripherals into mDevices;
 * the adapter rebuilds groups, sections and the filtered list from mDevices on every call. The
 * host activity or parent fragment acts as the delegate: it decides which devices are valid and
 * enabled and hears about selection changes. The device list and the refresh-on-resume flag are
 * saved as JSON and a boolean and restored when the view is recreated.
 */
package com.evletia.mobius.deviceSetup.foundDevices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.deviceSetup.resetConfigured.ResetConfiguredDialog;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.evletia.mobius.utilities.stickygridheaders.StickyGridHeadersGridView;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class FoundDevicesFragment extends Fragment implements ResetConfiguredDialog.Listener
{
	// IDs

	private static final String KEY_DEVICE_LIST           = "KEY_DEVICE_LIST";
	/**
	 * Request code passed with the Bluetooth permission request in onStart.
	 */
	private static final int    KEY_REQUEST_BLE           = 5924;
	private static final String KEY_REFRESH_ON_RESUME     = "REFRESH_ON_RESUME";

	// Variables

	private List<TDevice>         mDevices = new List<>();
	private SwipeRefreshLayout    mSwipeRefresh;
	private DevicesFoundAdapter   mAdapter;
	private FoundDevicesDelegate  mDelegate;
	/**
	 * Each scan-update broadcast re-merges the scan results into the list.
	 */
	private final BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateList();
		}
	};
	/**
	 * Runs list merges and the delayed spinner stop; onDestroy clears its queue so neither runs
	 * after the fragment is gone.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set to make the next onResume clear the list and rescan; the flag is consumed once and
	 * survives recreation through the saved state.
	 */
	public boolean forceRefreshOnResume = false;

	// Interfaces

	public interface FoundDevicesDelegate
	{
		String getTankName();

		void longPressed(List<TDevice> devices);                // User long pressed a found device (find device)

		boolean isDeviceValid(TDevice device);                // In the full set of found devices (BLE scanning), is this device eligible of display?

		boolean isDeviceEnabled(TDevice device);            // Is user able to select (highlight) this device?

		void devicesChanged();
	}

	// Overrides

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View                      view = inflater.inflate(R.layout.fragment_found_devices, container, false);
		StickyGridHeadersGridView grid = view.findViewById(R.id.grid);

		if (savedInstanceState != null && savedInstanceState.get(KEY_DEVICE_LIST) != null)
		{
			// Restores the list saved in onSaveInstanceState, using the same Gson instance so
			// TDevice fields round-trip.
			mDevices = TankList.getGson().fromJson(savedInstanceState.getString(KEY_DEVICE_LIST), new TypeToken<List<TDevice>>()
			{
			}.getType());

			forceRefreshOnResume = savedInstanceState.getBoolean(KEY_REFRESH_ON_RESUME);
		}

		mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
		mSwipeRefresh.setOnRefreshListener(this::userRefresh);
		grid.setAdapter(mAdapter = new DevicesFoundAdapter());
		// A device that already has a valid pan id opens the reset dialog instead of toggling;
		// otherwise only enabled devices toggle. Every device in the group takes the first
		// device's inverted state, so a group is never partly selected.
		grid.setOnItemClickListener((parent, view1, position, id) ->
		{
			List<TDevice> devices = mAdapter.getItem(position);

			if (devices != null && devices.size() > 0)
			{
				if (Tank.isValidPanId(devices.get(0).panId))
				{
					ResetConfiguredDialog.create(mDelegate.getTankName(), devices.get(0)).show(getChildFragmentManager(), "reset_dialog");
				}
				else if (mDelegate.isDeviceEnabled(devices.get(0)))
				{
					boolean newSelectedValue = !devices.get(0).selected;

					for (TDevice device : devices)
					{
						device.selected = newSelectedValue;
					}
				}
			}

			mAdapter.notifyDataSetChanged();
			// The delegate is notified after every tap, even when nothing changed.
			mDelegate.devicesChanged();
		});
		grid.setOnItemLongClickListener((parent, view12, position, id) ->
		{
			mDelegate.longPressed(mAdapter.getItem(position));

			return true;
		});
		grid.setOnHeaderClickListener((adapterView, view1, id) ->
		{
			// Guards against a header id left over from a section list that has since shrunk.
			if (id >= getSections().size()) return;

			// Flips the category's collapsed flag; a category never toggled counts as expanded.
			mAdapter.collapsed.put(getSections().get((int) id), !mAdapter.getCollapsed(getSections().get((int) id)));
			mAdapter.notifyDataSetChanged();
		});

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Without BLE hardware only a toast is shown; the permission request runs only when the
		// feature exists and permissions are missing.
		if (getActivity() != null && !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(getActivity(), R.string.not_supported, Toast.LENGTH_SHORT).show();
		}
		else if (!BluetoothCentral.hasPermissions(getActivity()))
		{
			ActivityCompat.requestPermissions(getActivity(), BluetoothCentral.getRequiredPermissions(), KEY_REQUEST_BLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (forceRefreshOnResume)
		{
			forceRefreshOnResume = false;

			userRefresh();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops the pending spinner stop and any queued list merge before the receiver is removed.
		mHandler.removeCallbacksAndMessages(null);
		unregister();
	}

	@Override
	public void callback(TDevice device, boolean didBind, boolean useMobile)
	{
		if (didBind)
		{
			if (useMobile)
			{
				Activity a = getActivity();

				if (a != null)
				{
					a.runOnUiThread(this::updateList);
				}
			}
			else
			{
				DeviceSetupActivity.showIfNoDevices(getActivity());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString(KEY_DEVICE_LIST, TankList.getGson().toJson(mDevices));
		outState.putBoolean(KEY_REFRESH_ON_RESUME, forceRefreshOnResume);
	}

	// Methods

	public void unregister()
	{
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// which makes this safe to call before register and again in onDestroy.
		try
		{
			if (getContext() != null)
			{
				getContext().unregisterReceiver(mScanningBroadcastReceiver);
			}
		}
		catch (IllegalArgumentException e)
		{
			// The receiver might not be registered.  That's fine.  Use try/catch to stop crash.
		}
	}

	private void register()
	{
		if (getContext() != null)
		{
			// From API 33 the flag form is used so the receiver only gets broadcasts from this
			// app.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				getContext().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				getContext().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
			}
		}
	}

	private void updateList()
	{
		mHandler.post(() ->
		{
			// TDevice equality decides whether a scanned device matches one already listed. A
			// matching entry keeps its own object, so its selection survives while rssi, pan id,
			// flags and device data are refreshed from the scan.
			for (Peripheral p : BluetoothCentral.getPeripherals())
			{
				if (!(p.getDevice() instanceof TDevice)) continue;

				TDevice foundDevice  = (TDevice) p.getDevice();
				boolean isDeviceValid = mDelegate.isDeviceValid(foundDevice);

				if (mDelegate == null) continue;

				if (mDevices.contains(foundDevice))
				{
					int     index  = mDevices.indexOf(foundDevice);
					if (!isDeviceValid)
					{
						//This device shouldn't be in the list
						mDevices.remove(index);
					}
					else
					{
						//This Device is currently displayed in the list
						TDevice currentFoundDevice = mDevices.get(index);
						currentFoundDevice.rssi = foundDevice.rssi;
						currentFoundDevice.panId = foundDevice.panId;
						currentFoundDevice.flags = foundDevice.flags;
						// A manually discovered device without a valid pan id becomes selected
						// automatically; an existing selection is never cleared here.
						currentFoundDevice.selected = currentFoundDevice.selected || (foundDevice.flags.manualDiscovery && !Tank.isValidPanId(foundDevice.panId));
						currentFoundDevice.deviceSpecificData = foundDevice.deviceSpecificData;
					}
				}
				else if (isDeviceValid)
				{
					//This device should be in the list, but isn't
					mDevices.add(foundDevice);
				}
			}

			// A device that the delegate has stopped enabling loses its selection, so
			// getSelectedDevices never returns it.
			for (TDevice device : mDevices)
			{
				if (mDelegate != null && !mDelegate.isDeviceEnabled(device) && device.selected)
				{
					device.selected = false;
				}
			}

			mAdapter.notifyDataSetChanged();
		});
	}

	public void userRefresh()
	{
		// Clears the central's peripherals as well as the local list so the next merge starts only
		// from new scan results.
		BluetoothCentral.getPeripherals().clear();
		mDevices = new List<>();
		mAdapter.notifyDataSetChanged();
		startScan();
	}

	public void startScan()
	{
		if (getContext() == null)
		{
			return;
		}

		// Unregistering first keeps repeated scans from registering the receiver twice.
		unregister();
		register();

		// Checks run in order: no adapter, Bluetooth off, location off; the first failure shows
		// its error and stops the spinner without scanning.
		if (BluetoothAdapter.getDefaultAdapter() == null)
		{
			new ErrorMessage(getActivity(), Response.ResponseCode.BLE_NOT_SUPPORTED, false);
			mSwipeRefresh.setRefreshing(false);
		}
		else if (!BluetoothCentral.isBluetoothEnabled())
		{
			new ErrorMessage(getActivity(), Response.ResponseCode.BLE_DISABLED, false);
			mSwipeRefresh.setRefreshing(false);
		}
		else if (!Comm.isLocationEnabled())
		{
			new ErrorMessage(getActivity(), Response.ResponseCode.LOCATION_DISABLED, false);
			mSwipeRefresh.setRefreshing(false);
		}
		else
		{
			// The spinner is stopped by a delayed post with the same 5000 ms as the scan, since
			// nothing here listens for the scan's end.
			BluetoothCentral.startScan(5000L);
			mSwipeRefresh.setRefreshing(true);
			mHandler.postDelayed(() ->
			{
				if (mSwipeRefresh != null)
				{
					mSwipeRefresh.setRefreshing(false);
				}
			}, 5000L);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// A host activity that is not a delegate throws ClassCastException, and the parent
			// fragment is tried next. If there is no parent fragment, mDelegate ends up null,
			// which is why later code checks it.
			mDelegate = (FoundDevicesDelegate) context;
		}
		catch (Exception e)
		{
			try
			{
				mDelegate = (FoundDevicesDelegate) getParentFragment();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Groups are all selected or all unselected, so only each group's first device is checked.
	 */
	public List<TDevice> getSelectedDevices()
	{
		List<TDevice> selectedDevices = new List<>();

		for (List<TDevice> deviceList : getGroupedDevices())
		{
			if (deviceList.get(0).selected)
			{
				selectedDevices.addAll(deviceList);
			}
		}

		return selectedDevices;
	}

	/**
	 * Returns the categories, in enum order, that have at least one device; a header index from
	 * the grid is an index into this list.
	 */
	private List<M.DeviceCategory> getSections()
	{
		List<M.DeviceCategory> returnValue = new List<>();

		for (M.DeviceCategory category : M.DeviceCategory.values())
		{
			if (getGroupedDevices().contains(g -> g.get(0).model.categoryGuess() == category))
			{
				returnValue.add(category);
			}
		}

		return returnValue;
	}

	/**
	 * Puts each device in its own group and sorts groups by category ordinal, so the grid rows
	 * follow the same order as getSections.
	 */
	private List<List<TDevice>> getGroupedDevices()
	{
		List<List<TDevice>> returnValue = new List<>();

		for (TDevice d : mDevices)
		{
			List<TDevice> deviceList = new List<>();
			deviceList.add(d);

			returnValue.add(deviceList);
		}

		// For example, devices with categories of ordinal 2, 0 and 2 end up ordered 0, 2, 2,
		// giving two headers with one and two items.
		returnValue.sort((lhs, rhs) -> getHeaderId(lhs.get(0)).compareTo(getHeaderId(rhs.get(0))));

		return returnValue;
	}

	/**
	 * Leaves out groups whose category is collapsed, so grid positions index this list and match
	 * getCountForHeader returning 0 for those headers.
	 */
	private List<List<TDevice>> getFilteredDevices()
	{
		List<List<TDevice>> returnValue = new List<>();

		for (List<TDevice> devices : getGroupedDevices())
		{
			if (!mAdapter.getCollapsed(devices.get(0).model.categoryGuess()))
			{
				returnValue.add(devices);
			}
		}

		return returnValue;
	}

	// Interior Classes

	private static Integer getHeaderId(TDevice d)
	{
		return d.model.categoryGuess().ordinal();
	}

	private class DevicesFoundAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter
	{
		/**
		 * Collapsed state per category, kept only while the adapter exists; it is not saved with
		 * the instance state.
		 */
		HashMap<M.DeviceCategory, Boolean> collapsed = new HashMap<>();

		private boolean getCollapsed(M.DeviceCategory category)
		{
			if (collapsed.containsKey(category))
			{
				return Boolean.TRUE.equals(collapsed.get(category));
			}
			return false;
		}

		@Override
		public int getCount()
		{
			return getFilteredDevices().size();
		}

		@Override
		public List<TDevice> getItem(int position)
		{
			return getFilteredDevices().get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return (long) (Math.random() * 10000);
		}

		@Override
		public int getCountForHeader(int i)
		{
			// Header index i counts the devices of section i; the counts add up to getCount
			// because both skip collapsed categories.
			M.DeviceCategory category = getSections().get(i);

			if (getCollapsed(category))
			{
				return 0;
			}

			return getGroupedDevices().count(a -> a.get(0).model.categoryGuess() == category);
		}

		@Override
		public int getNumHeaders()
		{
			return getSections().size();
		}

		@Override
		public View getHeaderView(int i, View view, ViewGroup viewGroup)
		{
			if (view == null)
			{
				view = LayoutInflater.from(getContext()).inflate(R.layout.header_item, viewGroup, false);
			}
			ImageView icon      = view.findViewById(android.R.id.icon);
			TextView  title     = view.findViewById(android.R.id.text1);
			ImageView disclosed = view.findViewById(R.id.disclosure);

			M.DeviceCategory category = getSections().get(i);

			switch (category)
			{
				case Lighting:
					icon.setImageResource(R.drawable.icon_lighting);
					title.setText(R.string.lighting);
					break;
				case Flow:
					icon.setImageResource(R.drawable.icon_flow);
					title.setText(R.string.flow);
					break;
				case Health:
					icon.setImageResource(R.drawable.icon_health);
					title.setText(R.string.health);
					break;
				// Categories without their own case get the health icon with the "other" title.
				default:
					icon.setImageResource(R.drawable.icon_health);
					title.setText(R.string.other);
					break;
			}

			// The disclosure icon points right (0) when collapsed and is turned 90 degrees when
			// expanded.
			disclosed.setRotation(getCollapsed(category) ? 0 : 90);

			return view;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			TDevice device = getItem(position).get(0);

			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_device, parent, false);
			}

			// Devices the user cannot select are drawn at half opacity; with no delegate every
			// device looks disabled.
			convertView.setAlpha(mDelegate != null && mDelegate.isDeviceEnabled(device) ? 1f : 0.5f);

			ImageView icon         = convertView.findViewById(R.id.icon);
			ImageView checkmark    = convertView.findViewById(R.id.checkmark);
			TextView  device_name  = convertView.findViewById(R.id.device_name);
			TextView  serial_num   = convertView.findViewById(R.id.serial_number);
			TextView  sizeLabel    = convertView.findViewById(R.id.sizeLabel);
			TextView  serial_warn  = convertView.findViewById(R.id.serial_warning);
			int       gridItemSize = 145;

			device.model.setImageResource(icon);
			device_name.setText(device.model.getShortName());
			serial_num.setText(device.serialNumber.toUpperCase());
			serial_num.setVisibility(View.VISIBLE);
			serial_warn.setVisibility(View.INVISIBLE);

			// px is the pixel size of 1 dp, so the row is 145 dp tall; at a density of 2.0 that is
			// 290 px.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (px * gridItemSize)));

			// The selection check takes priority; an unselected device with a valid pan id shows
			// the sync icon instead.
			if (device.selected)
			{
				checkmark.setImageResource(R.drawable.icon_check);
				checkmark.setVisibility(View.VISIBLE);
			}
			else if (Tank.isValidPanId(device.panId))
			{
				checkmark.setImageResource(R.drawable.mode_sm_sync);
				checkmark.setVisibility(View.VISIBLE);
			}
			else
			{
				checkmark.setVisibility(View.INVISIBLE);
			}

			if (device.model.isSaddle())
			{
				sizeLabel.setVisibility(View.VISIBLE);

				// The saddle count comes from the first byte of the device-specific data.
				int numberSaddles = M.Model.convertSaddleCount(ByteUtilities.getBytes(device.deviceSpecificData)[0]);

				if (SettingsFragment.isMetric(getContext()))
				{
					// Inches are converted to rounded centimetres: for example, 12 saddles gives
					// 12 × 2.54 = 30.48, shown as 30.
					sizeLabel.setText(getString(R.string.format_centimeters, Math.round(numberSaddles * 2.54)));
				}
				else
				{
					sizeLabel.setText(getString(R.string.format_inches, numberSaddles));
				}
			}
			else
			{
				sizeLabel.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

}
