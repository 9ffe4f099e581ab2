/*
 * Shows a two-section table for editing one scene of the selected tank: section 0 holds name, icon
 * and duration rows, and section 1 lists the tank's primitive device groups and whether each one
 * holds this scene. Name and duration edits come back through the dialog callbacks, which change
 * the local scene and call saveScene. saveScene copies the name and timeout into each device's
 * matching scene entry, then starts a MultiCommFragment save of the Scenes feature for the devices
 * holding the scene. The save callbacks redraw the table or repeat the save. The scene is kept
 * across recreation as JSON in the saved-state bundle, and the tank is reread from TankList in
 * onCreate, before the view and table callbacks use it.
 */
package com.evletia.mobius.scenes;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.liveDemo.LiveDemoActivity;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class EditSceneFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, DurationEntryDialog.Listener, TextEditDialog.OnClose, MultiCommFragment.FeatureListener, MenuProvider
{
	private UITableView tableView;
	/**
	 * Pixels per dp, set in onCreate and used to size row icons; it stays 1 until then.
	 */
	private float px = 1.f;
	private Tank tank;
	private Scene scene;

	private static final String KEY_SCENE = "SCENE";
	private static final String KEY_REQUEST_TIMEOUT = "KEY_TIMEOUT";

	/**
	 * Passed to TextEditDialog through setType and matched in onClose, so that only the name
	 * dialog's result renames the scene.
	 */
	private static final int SCENE_NAME_KEY = 862;

	/**
	 * Supplies the rows of section 1: each entry is one group of devices, indexed by row in both
	 * numberOfRows and updateRow.
	 */
	private List<List<TDevice>> primitiveGroups()
	{
		return tank.primitiveGroups();
	}

	public EditSceneFragment()
	{
		super(R.layout.fragment_tableview);
	}

	/**
	 * The scene is held only in a field, not in the fragment arguments, so after recreation it
	 * comes from the JSON written in onSaveInstanceState instead.
	 */
	public EditSceneFragment(Scene scene)
	{
		super(R.layout.fragment_tableview);
		this.scene = scene;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tank = TankList.list(getContext()).getSelectedTank();
		// Converts 1 dp to pixels with the display density; for example, a density of 2 makes px
		// 2, so a 20 dp icon becomes 40 px.
		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.f, getResources().getDisplayMetrics());
		if (savedInstanceState != null)
		{
			// A recreated fragment is built with the no-argument constructor, so the restored copy
			// is the only scene it has.
			scene = TankList.getGson().fromJson(savedInstanceState.getString(KEY_SCENE), Scene.class);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		tableView = view.findViewById(R.id.tableView);
		tableView.delegate = this;
		tableView.setLight(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateDisplay();
		// If no device in the tank still lists this scene, there is nothing left to edit and the
		// screen is popped.
		if (tank.devices.filter(device -> device.scenes != null && device.scenes.scenes.contains(scene)).size() == 0)
		{
			navigation.pop();
		}
	}

	private void updateDisplay()
	{
		if (getActivity() != null)
		{
			// Posts to the UI thread so that both onResume and the save callback can call it;
			// nothing happens while the fragment is detached.
			getActivity().runOnUiThread(() -> {
				navigation.invalidateOptionsMenu();
				tableView.reloadData();
			});
		}
	}

	@Override
	public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.menu_save, menu);
	}

	@Override
	public boolean onMenuItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == R.id.action_save)
		{
			saveScene();
			return true;
		}
		return false;
	}

	@Override
	public void onPrepareMenu(@NonNull Menu menu)
	{
		MenuProvider.super.onPrepareMenu(menu);
		MenuItem item = menu.findItem(R.id.action_save);
		if (item == null)
		{
			return;
		}
		// Save is shown only when at least one device holding this scene reports dirty scene data.
		item.setVisible(
			tank.devices.filter(device -> device.scenes != null && device.scenes.scenes.contains(scene))
				.contains(device -> device.scenes != null && device.scenes.dirty()));
	}

	private void saveScene()
	{
		// Only devices that already hold the scene are sent in the save, while the loop below
		// visits every device and skips those where index returns null.
		List<TDevice> devices = tank.devices.filter(device -> device.scenes != null && device.scenes.scenes.contains(scene));
		for (TDevice device : tank.devices)
		{
			Integer index = device.scenes == null ? null : device.scenes.index(scene);
			if (index != null)
			{
				// After a restore, scene is a separate JSON copy, so its name and timeout must be
				// written into each device's own entry to be saved.
				device.scenes.scenes.get(index).name = scene.name;
				device.scenes.scenes.get(index).timeout = scene.timeout;
			}
		}
		SceneListFragment.cleanUpScenes(tank);
		// The save covers only the Scenes feature; its outcome arrives in retry, finished or
		// cancel, and the request ID is ignored in each of them.
		MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>() {{ add(Scenes.class); }});
	}

	@Override
	public void retry(int requestID)
	{
		// A retry repeats the whole save, including copying the name and timeout again.
		saveScene();
	}

	@Override
	public void finished(int requestID, Response.ResponseCode responseCode)
	{
		updateDisplay();
	}

	@Override
	public void onClose(int identifier, Object closeResult)
	{
		if (identifier == SCENE_NAME_KEY && closeResult instanceof String)
		{
			String name = (String)closeResult;
			// An empty name is rejected: the scene keeps its old name and nothing is saved, but
			// the table still reloads.
			if (!name.isEmpty())
			{
				scene.name = name;
				navigation.updateTitle();
				saveScene();
			}
		}
		tableView.reloadData();
	}

	@Override
	public void onDurationChanged(String identifier, int totalDuration)
	{
		if (identifier.equals(KEY_REQUEST_TIMEOUT))
		{
			// The timeout is stored in a short and read back through getUnsignedShort; for
			// example, 64800 (the dialog's 18*60*60 value) is stored as -736 and shown again as
			// 64800.
			scene.timeout = (short)totalDuration;
			saveScene();
		}
		tableView.reloadData();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SCENE, TankList.getGson().toJson(scene));
	}

	@Override
	public String getTitle(Context context)
	{
		return scene.name;
	}

	@Override
	public boolean isScrollEnabled()
	{
		return true;
	}

	@Override
	public int numberOfSections(UITableView tableView)
	{
		// Section 0 holds the scene settings and section 1 holds the device groups.
		return 2;
	}

	@Override
	public String titleForHeader(UITableView tableView, int section)
	{
		switch (section)
		{
			case 0: return getString(R.string.scene_settings);
			case 1: return getString(R.string.available_device_settings);
		}
		return "";
	}

	@Override
	public String titleForFooter(UITableView tableView, int section)
	{
		return "";
	}

	@Override
	public int numberOfRows(UITableView tableView, int section)
	{
		switch (section)
		{
			// The three settings rows are name, icon and duration, in the same row order used by
			// updateRow and didSelectRow.
			case 0: return 3;
			case 1: return primitiveGroups().size();
		}
		return 0;
	}

	@Override
	public int cellLayoutId(UITableView tableView, IndexPath atIndex)
	{
		return R.layout.cell_generic;
	}

	@Override
	public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId)
	{
		if (layoutId == R.layout.cell_generic)
		{
			View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
			return new GenericViewHolder(view);
		}
		throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
	}

	@Override
	public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
	{
		if (viewHolder instanceof GenericViewHolder)
		{
			GenericViewHolder genericHolder = (GenericViewHolder)viewHolder;
			genericHolder.icon.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)genericHolder.icon.getLayoutParams();
			// Every row icon is set to 20 dp square, using the px scale.
			params.height = (int)(20.f * px);
			params.width = (int)(20.f * px);
			if (indexPath.section == 0)
			{
				switch (indexPath.row)
				{
					case 0:
					{
						genericHolder.label.setText(R.string.name);
						genericHolder.description.setText(scene.name);
						genericHolder.icon.setColorFilter(getResources().getColor(R.color.foreground70, null), PorterDuff.Mode.SRC_IN);
						genericHolder.icon.setImageBitmap(ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.tank_icon));
					}
					break;
					case 1:
					{
						genericHolder.label.setText(R.string.icon);
						genericHolder.description.setText("");
						// The icon name comes from the tank's scene image list; a name with no
						// matching resource falls back to scene_custom in getNamedImage.
						String imageName = scene.image(tank.getSceneImages());
						genericHolder.icon.setImageBitmap(ImageUtilities.getBitmapFromVectorDrawable(getContext(), SceneIconFragment.getNamedImage(imageName, R.drawable.scene_custom)));
						// scene_color_cycle uses DST mode, which leaves the image's own colours
						// unchanged; every other icon is tinted foreground70 with SRC_IN.
						genericHolder.icon.setColorFilter(getResources().getColor(R.color.foreground70, null), imageName.equals("scene_color_cycle") ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
					}
					break;
					case 2:
					{
						genericHolder.label.setText(R.string.duration);
						// The stored timeout is read as unsigned and multiplied by 1000 before
						// formatting.
						genericHolder.description.setText(TimeUtilities.formatDuration(getContext(), NumberUtilities.getUnsignedShort(scene.timeout) * 1000));
						genericHolder.icon.setColorFilter(getResources().getColor(R.color.foreground70, null), PorterDuff.Mode.SRC_IN);
						genericHolder.icon.setImageBitmap(ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_duration));
					}
					break;
				}
			}
			else if (indexPath.section == 1)
			{
				List<TDevice> devices = primitiveGroups().get(indexPath.row);
				genericHolder.icon.setColorFilter(getResources().getColor(R.color.foreground70, null), PorterDuff.Mode.SRC_IN);
				genericHolder.icon.setImageBitmap(ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.tank_icon));
				String groupName = tank.getGroupName(devices);
				TDevice device = devices.first();
				// The group name is used only for VisualV1 groups; other groups are labelled with
				// the first device's primitive type, and when first returns null the label is not
				// set at all.
				if (groupName != null && device != null && device.primitive == M.PrimitiveType.VisualV1)
				{
					genericHolder.label.setText(groupName);
				}
				else if (device != null)
				{
					genericHolder.label.setText(device.primitive.string(getContext()));
				}
				// A group counts as configured if any of its devices holds this scene.
				boolean isEnabled = devices.contains(device1 -> device1.scenes != null && device1.scenes.scenes.contains(scene));
				genericHolder.description.setText(isEnabled ? R.string.configured : R.string.not_configured);
			}
		}
	}

	@Override
	public boolean didSelectRow(UITableView tableView, IndexPath atIndex)
	{
		if (atIndex.section == 0)
		{
			switch (atIndex.row)
			{
				case 0:
				{
					TextEditDialog dialog = new TextEditDialog();
					dialog.setMaxLength(16);
					dialog.setStartText(scene.name);
					dialog.setTitle(getString(R.string.name));
					dialog.setType(SCENE_NAME_KEY);
					dialog.show(getChildFragmentManager(), "name_dialog");
				}
				break;
				case 1:
				{
					// SceneIconFragment writes the chosen image into the tank's scene image list,
					// and row 1 reads that list again when onResume reloads the table.
					navigation.push(new SceneIconFragment(scene));
				}
				break;
				case 2:
				{
					// Starts at 10 and is raised to the largest Integer DoseDuration among DoseV1
					// devices holding this scene, skipping those whose dose primitive has (byte)
					// 2; for example, doses of 30 and 45 give 45.
					int maxDoseDuration = 10;
					for (TDevice device : tank.devices)
					{
						Integer index = device.scenes == null ? null : device.scenes.index(scene);
						if (index != null && device.primitive == M.PrimitiveType.DoseV1
							&& !device.scenes.scenes.get(index).getDosePrimitive().has((byte) 2)
							&& device.scenes.scenes.get(index).getDosePrimitive().get(M.PumpParameterEntry.DoseDuration) instanceof Integer)
						{
							maxDoseDuration = Math.max(maxDoseDuration, (int)device.scenes.scenes.get(index).getDosePrimitive().get(M.PumpParameterEntry.DoseDuration));
						}
					}
					DurationEntryDialog.create(KEY_REQUEST_TIMEOUT, NumberUtilities.getUnsignedShort(scene.timeout), maxDoseDuration, 18 * 60 * 60).show(getChildFragmentManager(), KEY_REQUEST_TIMEOUT);
				}
				break;
			}
		}
		else if (atIndex.section == 1)
		{
			// Tapping a device group opens LiveDemoActivity with the scene as JSON and the tapped
			// group's row as SELECTED_INDEX.
			Intent intent = new Intent(getActivity(), LiveDemoActivity.class);
			intent.putExtra("SCENE", TankList.getGson().toJson(scene));
			intent.putExtra("SELECTED_INDEX", atIndex.row);
			startActivity(intent);
		}
		// Every tap reports as handled, including rows with no action.
		return true;
	}

	@Override
	public void cancel(int requestID)
	{

	}
}
