/*
 * Lets the user pick up to four of the selected tank's scenes for a widget, then passes their ids
 * to AddWidgetFragment through the Next menu item. Each row resolves its scene id through the
 * first device in nonCowboyDevices that knows that scene. It then shows the scene's name, a tinted
 * icon, and a checkmark when the scene is picked. Taps toggle ids in selectedScenes, and
 * updateDisplay reloads the table and the menu, whose Next item shows only while a scene is
 * picked.
 */
package com.evletia.mobius.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.scenes.SceneIconFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class WidgetScenesFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, MenuProvider {
    private Tank tank;
    private UITableView tableView;
    /**
     * Pixels per dp, set in onCreate and used to size row icons.
     */
    private float px = 1;

    /**
     * Ids of the picked scenes in tap order, at most four; this list is what AddWidgetFragment
     * receives.
     */
    final List<Short> selectedScenes = new List<>();

    public WidgetScenesFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_next, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_next) {
            navigation.push(new AddWidgetFragment(selectedScenes));
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        MenuItem addCustomScene = menu.findItem(R.id.action_next);
        // Returns early if the menu lacks the Next item; otherwise hides it while nothing is
        // picked, so an empty list is never pushed.
        if (addCustomScene == null) return;
        addCustomScene.setVisible(selectedScenes.size() > 0);
    }

    /**
     * Reloading updates the checkmarks, and invalidating the menu reruns onPrepareMenu for the
     * Next item.
     */
    private void updateDisplay() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            tableView.reloadData();
            navigation.invalidateOptionsMenu();
        });
    }
    @Override
    public String getTitle(Context context) {
        return getString(R.string.scenes);
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // One row per scene id of the tank, in the order getSceneIds returns.
        return tank.getSceneIds().size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        switch (id) {
            case R.layout.cell_generic:
                @SuppressLint("InflateParams") final View view =
                        LayoutInflater.from(getContext()).inflate(id, tableView, false);
                return new GenericViewHolder(view);
            default:
                // cellLayoutId only ever returns cell_generic, so any other id is rejected.
                throw new IllegalArgumentException("Layout ID Not Supported: " + id);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (viewHolder instanceof GenericViewHolder) {
            GenericViewHolder holder = (GenericViewHolder) viewHolder;
            // Description and badge are reset first because holders are reused; a row whose scene
            // cannot be resolved gets only this reset.
            holder.description.setText("");
            holder.badge.setVisibility(View.GONE);
            short sceneId = tank.getSceneIds().get(indexPath.row);
            TDevice sceneDevice = tank.nonCowboyDevices().find(tDevice -> tDevice.scenes != null &&
                tDevice.scenes.scenes.contains(scene -> scene.id == sceneId));
            Scene scene = sceneDevice != null && sceneDevice.scenes != null ?
                    sceneDevice.scenes.scenes.find(s -> s.id == sceneId) : null;
            if (scene != null) {
                holder.label.setText(scene.name);
                holder.label.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
                // Icons are 20 dp square, e.g. 40 px at density 2.
                params.height = (int) (20 * px);
                params.width = (int) (20 * px);
                String image = scene.image(tank.getSceneImages());
                holder.icon.setImageBitmap(
                        ImageUtilities.getBitmapFromVectorDrawable(getContext(),
                                SceneIconFragment.getNamedImage(image,
                                        R.drawable.scene_custom)));
                // Icons are tinted with the foreground colour through SRC_IN; the color-cycle icon
                // gets DST, which keeps the drawable's own colours.
                holder.icon.setColorFilter(getResources().getColor(R.color.foreground70, null),
                        image.equals("scene_color_cycle") ?
                                PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
                holder.icon.setVisibility(View.VISIBLE);
                holder.accessory.setImageResource(R.drawable.icon_checkmark);
                holder.accessory.setVisibility(selectedScenes.contains(sceneId) ?
                        View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // Same lookup as updateRow; a tap on a scene no device knows changes nothing but still
        // redraws.
        short sceneId = tank.getSceneIds().get(indexPath.row);
        TDevice sceneDevice = tank.nonCowboyDevices().find(tDevice -> tDevice.scenes != null &&
                tDevice.scenes.scenes.contains(scene -> scene.id == sceneId));
        Scene scene = sceneDevice != null && sceneDevice.scenes != null ?
                sceneDevice.scenes.scenes.find(s -> s.id == sceneId) : null;
        if (scene != null) {
            // A picked id toggles off; a fifth pick is ignored, so the selection never exceeds
            // four.
            if (selectedScenes.contains(sceneId)) {
                // The id is boxed so the list removes it by value.
                selectedScenes.remove(Short.valueOf(sceneId));
            } else if (selectedScenes.size() < 4) {
                selectedScenes.add(sceneId);
            }
        }
        updateDisplay();
        return true;
    }
}
