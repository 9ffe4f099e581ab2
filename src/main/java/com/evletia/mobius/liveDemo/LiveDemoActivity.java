/*
 * The screen has two modes. With a scene, the group list is hidden, the save menu appears, and
 * edits go into each device's copy of that scene. Without one, the user picks among groups and
 * edits the devices' demo scene, with no save. show builds an editor fragment from the group's
 * first device according to its primitive type. primitiveChanged receives each edited primitive
 * and streams it live through LiveDemoHandler. Saving writes the editor's primitive bytes into
 * each device's scene, adding the scene in a free slot where it is missing, and hands the devices
 * to MultiCommFragment; a NO_ERROR result closes the activity.
 */
package com.evletia.mobius.liveDemo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;

import java.util.Hashtable;

/**
 * Live demo of one group of the selected tank at a time. Started with a scene (Gson "SCENE" and
 * the group row "SELECTED_INDEX" of Tank.primitiveGroups), it edits that group's part of the scene
 * and saves it to the group's devices.
 */
public class LiveDemoActivity extends BaseActivity implements LiveDemoDelegate, LiveDemoHandler.LiveDemoHandlerDelegate, MultiCommFragment.FeatureListener {
    private static final String KEY_SCENE = "SCENE";
    private static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";
    private static final String TAG_DEMO = "demo";

    private Tank tank;
    private Scene scene;
    /**
     * The row of the group being shown, saved across recreation so the same group comes back.
     */
    private int selected;
    /**
     * Each inner list is one group, and its first device stands for the group in every lookup.
     */
    private List<List<TDevice>> groups;
    private LiveDemoHandler handler;
    private RecyclerView groupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_demo);

        // The tank is the list's selected one, not one passed in the intent.
        tank = TankList.list(this).getSelectedTank();
        handler = new LiveDemoHandler(this);
        if (getIntent().hasExtra(KEY_SCENE)) {
            scene = TankList.getGson().fromJson(getIntent().getStringExtra(KEY_SCENE), Scene.class);
        }
        // Scene rows count every group; the free demo offers only groups that can run one.
        groups = scene != null ? tank.primitiveGroups() : tank.primitiveGroups().filter(g -> g.get(0).primitive.supportsLiveDemo());
        // On first start the row comes from the intent, and after recreation from saved state.
        selected = savedInstanceState != null ? savedInstanceState.getInt(KEY_SELECTED_INDEX) : getIntent().getIntExtra(KEY_SELECTED_INDEX, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(scene != null ? scene.name : getString(R.string.live_demo));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        groupView = findViewById(R.id.groupCollectionView);
        groupView.setVisibility(scene != null ? View.GONE : View.VISIBLE);
        groupView.setAdapter(new GroupAdapter());

        if (selected < groups.size()) {
            // An index past the group count shows nothing. On recreation the fragment manager
            // restores the editor itself, so a new one is built only on first start, while the
            // device list and highlight are always rebuilt.
            show(selected, savedInstanceState == null);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_INDEX, selected);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (scene != null) {
            getMenuInflater().inflate(R.menu.menu_save, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The device's own copy of the scene, or null.
     */
    private Scene sceneOf(TDevice device) {
        // Null when the device has no scene set or when index finds no match.
        Integer index = device.scenes == null ? null : device.scenes.index(scene);
        return index == null ? null : device.scenes.scenes.get(index);
    }

    private void show(int index, boolean newFragment) {
        selected = index;
        List<TDevice> devices = groups.get(index);
        TDevice device = devices.get(0);
        // The starting values are the device's copy of the scene in scene mode and its demo scene
        // otherwise; null gives the editor no starting data.
        Scene source = scene != null ? sceneOf(device) : device.scenes != null ? device.scenes.demoScene : null;

        if (newFragment) {
            Fragment fragment;
            switch (device.primitive) {
                case VisualV1: {
                    // Every visual of the device is added at 0 before the source is overlaid, so
                    // the editor has an entry for each visual even where the source holds none.
                    LightPrimitive light = new LightPrimitive(new Hashtable<>());
                    if (device.visuals != null) {
                        device.visuals.values().each(visual -> light.add(visual, (short) 0));
                    }
                    if (source != null) {
                        light.overlay(source.getLightPrimitive());
                    }
                    fragment = LightingDemoFragment.createInstance(light);
                    break;
                }
                case DoseV1:
                    // The dose editor also gets the scene's timeout; in demo mode it gets null.
                    fragment = DoseDemoFragment.createInstance(source != null ? source.getDosePrimitive() : null, scene != null ? scene.timeout : null);
                    break;
                default:
                    // Every other primitive goes to the flow pager with its pump data.
                    fragment = FlowDemoPagerFragment.createInstance(device.primitive, source != null ? source.getPumpPrimitive() : null);
                    break;
            }
            // Replacing under one tag drops the previous group's editor and lets save find the
            // current one.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG_DEMO).commit();
        }

        GridView deviceView = findViewById(R.id.deviceCollectionView);
        // Devices with an empty name show their model name.
        deviceView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices.map(d -> d.name.isEmpty() ? d.model.getName() : d.name)));
        // Rebinds the group list so the highlight moves to the new row.
        groupView.getAdapter().notifyDataSetChanged();
    }

    private void save() {
        PrimitiveFragment fragment = (PrimitiveFragment) getSupportFragmentManager().findFragmentByTag(TAG_DEMO);
        // Nothing is saved while there is no editor or while it reports an error.
        if (fragment == null || fragment.hasError()) {
            return;
        }
        // Devices without a scene set are left out of both the update and the save.
        List<TDevice> devices = groups.get(selected).filter(d -> d.scenes != null);
        for (TDevice device : devices) {
            List<Byte> data = new List<>();
            // Each device gets its own list of bytes, so changing one scene's data leaves the
            // others alone.
            data.addAll(fragment.primitive().data);
            Scene copy = sceneOf(device);
            if (copy == null) {
                // The group was not configured for this scene: it goes into the first free slot.
                short[] indexes = device.supportedIndexes(M.C2Attribute.ConfiguredScenes);
                Short free = null;
                // A null index array counts as no slots. The loop keeps the first slot that no
                // scene uses: slots 0, 1 and 2 with 0 and 2 taken give 1.
                for (short i : indexes == null ? new short[0] : indexes) {
                    if (free == null && !device.scenes.scenes.contains(s -> s.index == i)) {
                        free = i;
                    }
                }
                if (free == null) {
                    // A device with no free slot gets no new scene here, but it stays in the list
                    // saved below.
                    continue;
                }
                copy = new Scene(free, device.primitive);
                // The new copy carries the scene's id, name and timeout; only its slot and
                // primitive come from this device.
                copy.id = scene.id;
                copy.name = scene.name;
                copy.timeout = scene.timeout;
                device.scenes.add(copy);
            }
            copy.primitiveData = data;
        }
        // Only the Scenes feature is written. The outcome arrives in finished, and retry runs save
        // again from the start.
        MultiCommFragment.createSave(getSupportFragmentManager(), devices, new List<Class<? extends Feature>>() {{
            add(Scenes.class);
        }});
    }

    @Override
    public void primitiveChanged(Primitive primitive) {
        List<TDevice> devices = groups.get(selected);
        TDevice device = devices.get(0);
        // Demo mode has no scene, so it streams with Scene.DEFAULT_TIMEOUT.
        short timeout = scene != null ? scene.timeout : Scene.DEFAULT_TIMEOUT;
        // The target is the first device's group mask when it has one, else that single device,
        // else no target argument for a group of several.
        if (device.groupMask != null) {
            handler.send(primitive, timeout, Tank.parseSubGroupBitmap(device.groupMask));
        } else if (devices.size() == 1) {
            handler.send(primitive, timeout, device);
        } else {
            handler.send(primitive, timeout);
        }
    }

    @Override
    public List<TDevice> devices(M.PrimitiveType type) {
        // Filters the selected group by primitive type, giving an empty list when nothing matches.
        return groups.get(selected).filter(d -> d.primitive == type);
    }

    @Override
    public Tank getTank() {
        return tank;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void cancel(int key) { }

    @Override
    public void retry(int key) {
        save();
    }

    @Override
    public void finished(int key, Response.ResponseCode code) {
        // On any other code the activity stays open, so the user can retry or cancel.
        if (code == Response.ResponseCode.NO_ERROR) {
            finish();
        }
    }

    private class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_demo_device, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            List<TDevice> devices = groups.get(position);
            TDevice device = devices.get(0);
            View view = holder.itemView;
            // The tank's name for the group when it has one, else the primitive's display name.
            String name = tank.getGroupName(devices);
            device.model.setImageResource((ImageView) view.findViewById(R.id.deviceImage));
            ((TextView) view.findViewById(R.id.deviceLabel)).setText(name != null ? name : device.primitive.string(LiveDemoActivity.this));
            ((TextView) view.findViewById(R.id.deviceSubLabel)).setText(device.model.getName());
            ((TextView) view.findViewById(R.id.sizeLabel)).setText(String.valueOf(devices.size()));
            view.findViewById(R.id.selectionBackground).setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
            // Reads the holder's position at click time, since the position captured at bind time
            // can be out of date by then.
            view.setOnClickListener(v -> show(holder.getAdapterPosition(), true));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }
}
