/*
 * Lets the user pick an icon for a scene from a fixed list of drawable names shown in a grid. The
 * adapter reads the images list, marks the entry equal to selectedImage, and draws each name
 * through getNamedImage, which resolves it to a resource id by reflection. A tap writes the chosen
 * name into the tank's scene image list, either updating the entry with the scene's id or adding a
 * new one, then saves the tank list and pops back. The choice is stored per tank by scene id, not
 * inside the scene, and the scene is kept across recreation as JSON.
 */
package com.evletia.mobius.scenes;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.model.Scene;
import com.c2.comm.model.SceneImage;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;

public class SceneIconFragment extends BaseNavFragment implements AdapterView.OnItemClickListener
{
	private Scene scene;
	/**
	 * Each grid name is compared with this value to decide whether to show the selection marker;
	 * the empty default marks no cell.
	 */
	private String selectedImage = "";
	private Tank tank;
	SceneIconAdapter adapter;

	private static final String KEY_SCENE = "SCENE";

	public SceneIconFragment()
	{
		super(R.layout.fragment_scene_icon);
	}

	public SceneIconFragment(Scene scene)
	{
		super(R.layout.fragment_scene_icon);
		this.scene = scene;
		tank = TankList.list(getContext()).getSelectedTank();
		selectedImage = scene.image(tank.getSceneImages());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tank = TankList.list(getContext()).getSelectedTank();
		if (savedInstanceState != null)
		{
			// After recreation, both the scene and its current image name are rebuilt from the
			// bundle.
			scene = TankList.getGson().fromJson(savedInstanceState.getString(KEY_SCENE), Scene.class);
			selectedImage = scene.image(tank.getSceneImages());
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		GridView mGridView = view.findViewById(R.id.grid);
		adapter = new SceneIconAdapter(getActivity());
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	{
		if (getContext() != null)
		{
			List<SceneImage> images = tank.getSceneImages();
			// Entries are matched by scene id; the index is null when the scene has no image entry
			// yet.
			Integer index = images.firstIndex(image -> image.sceneId == scene.id);
			if (index != null)
			{
				// The grid position indexes images directly, because the adapter reads the same
				// list.
				images.get(index).image = this.images.get(i);
			}
			else
			{
				images.add(new SceneImage(scene.id, this.images.get(i)));
			}
			tank.setSceneImages(images);
			// The whole tank list is persisted before returning to the editor.
			TankList.list(getContext()).save(getContext());
			navigation.pop();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SCENE, TankList.getGson().toJson(scene));
	}

	/**
	 * Looks up a static field with the given name in R.drawable, then in R.mipmap, and returns its
	 * int id; any exception, such as a missing field or a null name, moves on, so an unknown name
	 * yields defaultInt.
	 */
	public static int getNamedImage(String name, int defaultInt)
	{
		try
		{
			return R.drawable.class.getField(name).getInt(null);
		}
		catch (Exception ignored)
		{

		}
		try
		{
			return R.mipmap.class.getField(name).getInt(null);
		}
		catch (Exception ignored)
		{

		}
		return defaultInt;
	}

	private class SceneIconAdapter extends ArrayAdapter<String>
	{
		SceneIconAdapter(Activity context)
		{
			// The layout given to super is not relied on for items: getItem and getCount read
			// images, and getView inflates each cell itself.
			super(context, R.layout.grid_item_icon);
		}

		@Override
		public String getItem(int position)
		{
			return images.get(position);
		}

		@Override
		public int getCount()
		{
			return images.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String name = getItem(position);
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_icon, parent, false);
			}
			ImageView imageView = convertView.findViewById(R.id.imageIcon);
			View selectedView = convertView.findViewById(R.id.selectedView);
			if (name != null)
			{
				imageView.setImageBitmap(ImageUtilities.getBitmapFromVectorDrawable(getContext(), getNamedImage(name, R.drawable.scene_custom)));
				// As in the editor, scene_color_cycle keeps its own colours through DST while the
				// others are tinted.
				imageView.setColorFilter(getResources().getColor(R.color.foreground70, null), name.equals("scene_color_cycle") ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
				selectedView.setVisibility(name.equals(selectedImage) ? View.VISIBLE : View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * List order fixes the grid positions, and each entry is a resource name resolved through
	 * getNamedImage.
	 */
	final List<String> images = new List<String>() {{
		add("scene_custom");
		add("scene_disco");
		add("scene_feed");
		add("scene_color_cycle");
		add("scene_light_off");
		add("scene_demo");
		add("scene_thunderstorm");
		add("scene_clouds");
		add("scene_wind");
		add("scene_zap");
		add("scene_activity");
		add("scene_clock");
		add("scene_box");
		add("scene_aperture");
		add("scene_camera");
		add("scene_video");
		add("scene_image");
		add("scene_droplet");
		add("scene_eye");
		add("scene_gift");
		add("scene_home");
		add("scene_heart");
		add("scene_octagon");
		add("scene_slash");
		add("scene_shuffle");
		add("scene_thumbs_up");
		add("scene_smile");
		add("scene_star");
		add("scene_sun");
		add("scene_sun_50");
		add("scene_moon");
		add("scene_sunrise");
		add("scene_sunset");
		add("scene_anchor");
		add("scene_target");
		add("scene_tool");
	}};
}
