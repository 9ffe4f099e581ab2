/*
 * Lists the selected tank's scenes in one section, in the order of the tank's scene ids, each row
 * showing name, duration and icon. A scene is found by asking each device whether its scene table
 * holds the row's id. When no device holds the id, the lookup gives null, and that row is neither
 * filled nor opens anything. The table reloads on every resume, so edits made in the scene editor
 * show on return. Tapping a row pushes EditSceneFragment for that scene.
 */
package com.evletia.mobius.scenes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

/**
 * The scenes of the selected tank, in the tank's stored order; a row opens the scene's editor.
 */
public class SceneListFragment extends BaseNavFragment implements UITableView.UITableViewDelegate
{
	private UITableView tableView;
	private Tank tank;

	public SceneListFragment()
	{
		super(R.layout.fragment_tableview);
	}

	/**
	 * Drops the stored order and images of scenes that no device holds any more, then saves the
	 * tank list.
	 */
	public static void cleanUpScenes(Tank tank)
	{
		// The result is discarded, so any clean-up rests on getSceneImages itself; the whole tank
		// list is then saved through the Comm context.
		tank.getSceneImages();
		TankList.list(Comm.context()).save(Comm.context());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The tank is taken once at creation, so a tank selected later is not seen by this
		// fragment instance.
		tank = TankList.list(getContext()).getSelectedTank();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		tableView = view.findViewById(R.id.tableView);
		tableView.delegate = this;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		tableView.reloadData();
	}

	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.scenes);
	}

	@Override
	public boolean isScrollEnabled()
	{
		return true;
	}

	private Scene scene(int row)
	{
		// The row index goes straight into the tank's scene id list, the same list numberOfRows
		// counts.
		short id = tank.getSceneIds().get(row);
		// The first device whose scene table indexes this id supplies the scene.
		TDevice device = tank.devices.find(d -> d.scenes != null && d.scenes.index(id) != null);
		return device == null ? null : device.scenes.scenes.get(device.scenes.index(id));
	}

	@Override
	public int numberOfSections(UITableView tableView)
	{
		return 1;
	}

	@Override
	public int numberOfRows(UITableView tableView, int section)
	{
		return tank.getSceneIds().size();
	}

	@Override
	public int cellLayoutId(UITableView tableView, IndexPath index)
	{
		return R.layout.cell_generic;
	}

	@Override
	public RecyclerView.ViewHolder cellForId(UITableView tableView, int id)
	{
		return new GenericViewHolder(LayoutInflater.from(getContext()).inflate(id, tableView, false));
	}

	@Override
	public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath index)
	{
		Scene scene = scene(index.row);
		// Only generic cells whose id resolved to a scene are filled.
		if (holder instanceof GenericViewHolder && scene != null)
		{
			GenericViewHolder cell = (GenericViewHolder) holder;
			String image = scene.image(tank.getSceneImages());
			cell.label.setText(scene.name);
			// The timeout is read as an unsigned 16-bit count of seconds and turned into
			// milliseconds, e.g. a stored -1 reads as 65535 s, which is 65,535,000 ms.
			cell.description.setText(TimeUtilities.formatDuration(getContext(), NumberUtilities.getUnsignedShort(scene.timeout) * 1000));
			cell.icon.setVisibility(View.VISIBLE);
			// Image names with no named drawable fall back to the custom scene icon.
			cell.icon.setImageBitmap(ImageUtilities.getBitmapFromVectorDrawable(getContext(), SceneIconFragment.getNamedImage(image, R.drawable.scene_custom)));
			// DST leaves the colour cycle icon in its own colours; every other icon is tinted
			// foreground70 through SRC_IN.
			cell.icon.setColorFilter(getResources().getColor(R.color.foreground70, null), image.equals("scene_color_cycle") ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public String titleForHeader(UITableView tableView, int section)
	{
		return "";
	}

	@Override
	public String titleForFooter(UITableView tableView, int section)
	{
		return "";
	}

	@Override
	public boolean didSelectRow(UITableView tableView, IndexPath index)
	{
		Scene scene = scene(index.row);
		if (scene != null)
		{
			// Rows with no scene do nothing but still count as handled.
			navigation.push(new EditSceneFragment(scene));
		}
		return true;
	}
}
