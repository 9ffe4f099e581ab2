/*
 * Shows the selected tank's scenes as a grid or a single row of cells, and sends scene commands
 * when a cell is tapped or long-pressed. Between startUpdating and stopUpdating a Timer calls
 * update once a second; update moves to the main thread, recomputes the loading flag and the list
 * of scene ids, resizes the view and notifies the inner adapter. The adapter then binds each id to
 * a Scene found among the tank's devices. A tap toggles a scene or the live demo, a long press
 * offers extra time through addTime, and exitSceneBroadcast puts devices back on their schedule.
 * Each command also edits the local Scene flags, so the next update already reads the new state.
 */
package com.evletia.mobius.dashboard.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.DashboardFragment;
import com.evletia.mobius.liveDemo.LiveDemoActivity;
import com.evletia.mobius.liveDemo.LiveDemoHandler;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;

@SuppressWarnings("HardCodedStringLiteral")
public class SceneCollectionView extends RecyclerView implements LiveDemoHandler.LiveDemoHandlerDelegate {

	/**
	 * Used as the grid span count only while the view is vertical; a horizontal layout always uses
	 * one span.
	 */
	public int columnCount = 1;
	/**
	 * Each cell is this wide and half as tall, in pixels, and the show animation opens the view to
	 * that half height.
	 */
	public float columnWidth = 200;
	/**
	 * When true, only scenes that some device reports active are listed, and the view collapses to
	 * zero height while none is active.
	 */
	public boolean showActiveOnly = true;
	public boolean isHorizontal = false;

	/**
	 * Host fragment, used to dismiss a dialog host, start the live demo screen, show the time
	 * sheet and refresh the dashboard; while it is null, none of these happen.
	 */
	public Fragment viewController;

    /**
     * Scene ids in display order; the EmptyScene id at index 0 stands for the live demo cell.
     * Update replaces the whole list on the main thread.
     */
    List<Short> scenes = new List<>();
	/**
	 * Replaced on every startUpdating, because a cancelled Timer cannot schedule new tasks.
	 */
	Timer updateTimer = new Timer();

	/**
	 * Starts true, so the adapter shows placeholder cells until the first update finds all device
	 * data.
	 */
	private boolean isLoading = true;
	/**
	 * Item count at the last full refresh; update compares it to decide between a full refresh and
	 * per-item changes.
	 */
	private int lastSceneCount = 0;

	/**
	 * Read once when the view is created; a tank selected later is not seen by this view.
	 */
	final Tank tank = TankList.list(getContext()).getSelectedTank();

	final Handler handler = new Handler(Looper.getMainLooper());

	final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);

	public SceneCollectionView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		// isHorizontal is still false here, so 1 ^ 0 gives 1, the vertical orientation; update
		// sets the real orientation each time it runs.
		layoutManager.setOrientation(1 ^ (this.isHorizontal ? 1 : 0));
		this.setLayoutManager(layoutManager);
		this.adapter = new SceneAdapter();
		this.setAdapter(adapter);
		this.setClipToPadding(false);
	}

	public boolean hasActiveScene() {
		// The double negation reduces to: some device has an active regular scene, or some device
		// has an active demo scene.
		return !(!tank.nonCowboyDevices().contains(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene -> scene.active()))) || tank.nonCowboyDevices().contains(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active());
	}

	public void startUpdating() {
		// Runs once right away so the cells fill before the first timer tick.
		update();
		updateTimer.cancel();
		updateTimer = new Timer();
		// First tick after 1000 ms, then every 1000 ms, on the Timer's own thread; update posts
		// its work to the main thread.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				update();
			}
		}, 1000, 1000);
	}

	public void stopUpdating() {
		updateTimer.cancel();
	}

	final SceneAdapter adapter;

	/**
	 * Only while showActiveOnly is set: opens the view to one row of cells when the first active
	 * scene appears, and closes it when none remain. With columnWidth 200, the height animates
	 * from 0 to 100 over 200 ms.
	 */
	private void updateVisibility() {
		if (showActiveOnly) {
			// Waiting for loading to finish keeps the view from opening before the scene data is
			// complete.
			if (this.getHeight() == 0 && hasActiveScene() && !isLoading) {
				ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) (this.columnWidth / 2));
				valueAnimator.addUpdateListener(animation -> {
					int val = (Integer) animation.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = getLayoutParams();
					layoutParams.height = val;
					setLayoutParams(layoutParams);
				});
				valueAnimator.setDuration(200);
				valueAnimator.start();
			} else if (this.getHeight() > 0 && !hasActiveScene()) {
				ValueAnimator valueAnimator = ValueAnimator.ofInt(this.getHeight(), 0);
				valueAnimator.addUpdateListener(animation -> {
					int val = (Integer) animation.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = getLayoutParams();
					layoutParams.height = val;
					setLayoutParams(layoutParams);
				});
				valueAnimator.setDuration(200);
				valueAnimator.start();
			}
		}
	}

	public void update() {
		// The timer calls this off the main thread, so all view and adapter work is posted to the
		// main looper.
		this.handler.post(() -> {

			// Still loading while the tank has no date and time, or while any device supports
			// scenes or visuals but has neither loaded nor received them.
			isLoading = tank.nonCowboyDevices().contains(tDevice -> tank.getDateTime() == null
					|| tDevice.loaded(Scenes.class) == null && Scenes.checkSupport(tDevice) && tDevice.scenes == null
					|| tDevice.loaded(Visuals.class) == null && Visuals.checkSupport(tDevice) && tDevice.visuals == null);

			updateVisibility();

			List<Short> tmpScenes;

			if (showActiveOnly) {
				// Keeps an id only if some device holds a scene with that id marked active.
				tmpScenes = tank.getSceneIds().filter(s -> tank
						.nonCowboyDevices()
						.contains(tDevice ->
								tDevice.scenes != null
										&& tDevice.scenes.scenes.contains(scene -> scene.id == s && scene.active())));
				// The live demo cell goes first only if a device supports live demo and some
				// device's demo scene is running.
				if (tank.nonCowboyDevices().contains(tDevice -> tDevice.primitive.supportsLiveDemo()) && tank.nonCowboyDevices().contains(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active())) {
					tmpScenes.add(0, M.SceneID.EmptyScene.getValue());
				}
			} else {
				// All ids are shown, with the demo cell first whenever any device supports live
				// demo.
				tmpScenes = new List<Short>(){{addAll(tank.getSceneIds());}};
				if (tank.nonCowboyDevices().contains(tDevice -> tDevice.primitive.supportsLiveDemo())) {
					tmpScenes.add(0, M.SceneID.EmptyScene.getValue());
				}
			}

			this.scenes = tmpScenes;

			// A changed count needs a full refresh. For example, 24 placeholders becoming 3 scenes
			// triggers notifyDataSetChanged; with equal counts, each cell is rebound with the
			// scene id as payload, or 0 while loading.
			if (this.adapter.getItemCount() != lastSceneCount) {
				lastSceneCount = this.adapter.getItemCount();
				this.adapter.notifyDataSetChanged();
			} else {
				for (int i = 0; i < this.adapter.getItemCount(); i++) {
					this.adapter.notifyItemChanged(i, (isLoading ? (short) 0 : this.scenes.get(i)));
				}
			}

			// Orientation and span count follow the public fields on every tick, so changes to
			// them take effect within a second.
			this.layoutManager.setOrientation(this.isHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
			if (this.isHorizontal) {
				this.layoutManager.setSpanCount(1);
			} else {
				this.layoutManager.setSpanCount(this.columnCount);
			}
		});
	}

	private class SceneAdapter extends RecyclerView.Adapter<SceneViewCell> {

		public SceneAdapter() {
		}

		@NonNull
		@Override
		public SceneViewCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// getItemViewType returns the layout resource id itself, so viewType is inflated
			// directly.
			View v = LayoutInflater.from(getContext()).inflate(viewType, null);
			SceneViewCell mDeviceView = new SceneViewCell(v);
			return mDeviceView;
		}

		@Override
		public void onBindViewHolder(@NonNull SceneViewCell sceneViewCell, int position) {
			// With columnWidth 200, each cell is 200 by 100 pixels.
			sceneViewCell.itemView.setLayoutParams(new RecyclerView.LayoutParams((int) columnWidth, (int) (columnWidth / 2)));

			if (isLoading || tank == null) {
				sceneViewCell.configureLoadingCell();
			} else {
				short id = scenes.get(position);

				Scene scene = null;
				boolean isDemoScene = false;

				if (id == M.SceneID.EmptyScene.getValue()) {
					isDemoScene = true;

					// For the demo cell, a device whose demo scene is running is preferred;
					// otherwise the first device with any scene data supplies the demo scene.
					TDevice d = tank.nonCowboyDevices().first(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active());
					TDevice d2 = tank.nonCowboyDevices().first(tDevice -> tDevice.scenes != null);

					Scene s1 = null;
					Scene s2 = null;
					if (d != null && d.scenes != null && d.scenes.demoScene != null)
						s1 = d.scenes.demoScene;
					if (d2 != null && d2.scenes != null && d2.scenes.demoScene != null)
						s2 = d2.scenes.demoScene;

					if (s1 != null)
						scene = s1;
					else if (s2 != null)
						scene = s2;

				} else {
					// Regular scenes prefer a device where the scene is active, then any device
					// that has the id. Unlike update, this searches all tank devices.
					TDevice d = tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene1 -> scene1.id == id && scene1.active()));
					TDevice d2 = tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene1 -> scene1.id == id));

					if (d != null && d.scenes != null)
						scene = d.scenes.scenes.find(scene1 -> scene1.id == id);
					else if (d2 != null && d2.scenes != null)
						scene = d2.scenes.scenes.find(scene1 -> scene1.id == id);
				}

				// The demo cell is configured with the extra true flag even when no demo scene was
				// found; a regular id with no Scene shows as a loading cell.
				if (isDemoScene) {
					sceneViewCell.configureCell(getContext(), scene, tank.getSceneImages(), true);
					sceneViewCell.itemView.setOnClickListener(view -> {
						onItemClick(id);
					});
					sceneViewCell.itemView.setOnLongClickListener(view -> longPressed(id));
				} else if (scene != null) {
					sceneViewCell.configureCell(getContext(), scene, tank.getSceneImages());
					sceneViewCell.itemView.setOnClickListener(view -> {
						onItemClick(id);
					});
					sceneViewCell.itemView.setOnLongClickListener(view -> longPressed(id));
				} else {
					sceneViewCell.configureLoadingCell();
				}
			}
		}

		@Override
		public int getItemCount() {
			// While loading, 24 placeholder cells are shown regardless of the id list.
			return (isLoading ? 24 : scenes.size());
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.grid_item_scene;
		}
	}

	/**
	 * Handles a tap: toggles the live demo or a regular scene, then asks the dashboard to redraw.
	 */
	public void onItemClick(short id) {

		// A dialog host is dismissed before the command is sent.
		if (viewController instanceof DialogFragment) {
			final DialogFragment dialogFragment = (DialogFragment) viewController;
			dialogFragment.dismiss();
		}

		if (id == M.SceneID.EmptyScene.getValue()) {

			// A running demo on any device makes the tap an exit; otherwise the live demo screen
			// opens, if the host is attached to an activity.
			if (tank.devices.contains(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active())) {
				// exit scene (like a toggle)
				exitSceneBroadcast(tank);
			} else {
				if (this.viewController != null && this.viewController.getActivity() != null) {
					Intent intent = new Intent(viewController.getActivity(), LiveDemoActivity.class);
					viewController.startActivity(intent);
				}
			}
		} else {

			// Prefers a device where this scene is active, so a tap on a running scene finds it
			// active and exits it.
			TDevice device = tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene -> scene.id == id && scene.active()));
			if (device == null)
				device = tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene -> scene.id == id));

			if (device != null && device.scenes != null) {

				Scene scene = device.scenes.scenes.find(scene1 -> scene1.id == id && scene1.active());
				if (scene == null)
					scene = device.scenes.scenes.find(scene1 -> scene1.id == id);

				if (scene != null) {
					if (scene.active()) {
						// exit scene (like a toggle)
						exitSceneBroadcast(tank);
					} else {
						final Scene targetScene = scene;
						// Every device holding the same id gets it set active and its demo cleared
						// locally; other devices are not changed here.
						for (TDevice tDevice : tank.devices) {
							if (tDevice.scenes != null && tDevice.scenes.scenes.contains(scene1 -> scene1.id == targetScene.id)) {
								// mark the chosen scene active on every device that has it
								tDevice.scenes.setActive(scene);
								tDevice.scenes.demoScene.active(false);
							}
						}

						final SetC2AttrFsciRequest setRequest = new SetC2AttrFsciRequest(device, response -> {
						});
						// The CurrentScene value is two shorts: the scene id, then a second field
						// that addTime fills with the new remaining time and that is 0 here.
						List<Byte> bytes = new List<>();
						bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(scene.id)));
						bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes((short) 0L)));
						setRequest.addAttribute(M.C2Attribute.CurrentScene, new byte[][]{ByteUtilities.declassify(bytes)});
						setRequest.setGroup(tank.group);

						Comm.broadcast(tank, setRequest);
					}
				}
			}
		}

		// The dashboard is refreshed whether it is the host's parent or the host itself.
		if (viewController != null && viewController.getParentFragment() instanceof DashboardFragment) {
			DashboardFragment fragment = (DashboardFragment) viewController.getParentFragment();
			fragment.updateDisplay();
		} else if (viewController != null && viewController instanceof DashboardFragment) {
			DashboardFragment fragment = (DashboardFragment) viewController;
			fragment.updateDisplay();
		}
	}

	/**
	 * Returns whether the long press was consumed; false lets the view treat it as an ordinary
	 * press.
	 */
	private boolean longPressed(short id) {

		if (!isLoading && this.viewController != null && viewController instanceof DashboardFragment && viewController.getActivity() != null) {

			boolean canAdd = false;
			// Time can be added only to a running demo or to a scene active on some device.
			if (id == M.SceneID.EmptyScene.getValue() && tank.devices.contains(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active())) {
				canAdd = true;
			} else if (tank.devices.contains(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene -> scene.id == id && scene.active()))) {
				canAdd = true;
			}

			// Any device whose active copy of this scene is a DoseV1 scene without entry (byte) 2
			// in its dose primitive blocks adding time.
			for (TDevice tDevice : tank.devices) {
				if (tDevice.scenes != null) {
					Scene scene = tDevice.scenes.scenes.find(scene1 -> scene1.id == id && scene1.active());

					if (scene != null && scene.primitiveType == M.PrimitiveType.DoseV1) {
						if (!scene.getDosePrimitive().has((byte) 2))
							canAdd = false;
					}
				}
			}

			if (!canAdd)
				return false;

			// The sheet's five buttons pass 60, 300, 600, 1800 or 3600 seconds to addTime, each
			// dismissing the sheet first.
			final Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(viewController.getActivity(), (ViewGroup) viewController.getView(), R.layout.fragment_dashboard_scene_dialog);

			final BottomSheetDialog bottomSheet = pair.getValue0();
			View view = pair.getValue1();
			final Button oneMinute = view.findViewById(R.id.oneMinute);
			final Button fiveMinutes = view.findViewById(R.id.fiveMinutes);
			final Button tenMinutes = view.findViewById(R.id.tenMinutes);
			final Button thirtyMinutes = view.findViewById(R.id.thirtyMinutes);
			final Button oneHour = view.findViewById(R.id.oneHour);
			final Button cancel = view.findViewById(R.id.cancelButton);

			oneMinute.setOnClickListener(view1 -> {
				bottomSheet.dismiss();
				this.addTime(id, (short) 60);
			});
			fiveMinutes.setOnClickListener(view1 -> {
				bottomSheet.dismiss();
				this.addTime(id, (short) 300);
			});
			tenMinutes.setOnClickListener(view1 -> {
				bottomSheet.dismiss();
				this.addTime(id, (short) 600);
			});
			thirtyMinutes.setOnClickListener(view1 -> {
				bottomSheet.dismiss();
				this.addTime(id, (short) 1800);
			});
			oneHour.setOnClickListener(view1 -> {
				bottomSheet.dismiss();
				this.addTime(id, (short) 3600);
			});
			cancel.setOnClickListener(view1 -> bottomSheet.dismiss());
			return true;
		}

		return false;
	}

	/**
	 * Extends a running demo or scene by the given seconds and sends the new remaining time to the
	 * devices.
	 */
	private void addTime(short id, short seconds) {

		if (id == M.SceneID.EmptyScene.getValue() && tank.devices.contains(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active())) {

			// Remaining demo time plus the added seconds, capped at the unsigned value of (short)
			// -1. For example, 100 s left plus 300 gives 400.
			final short newTime = (short) Math.min(Objects.requireNonNull(Objects.requireNonNull(tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.demoScene.active())).scenes).demoScene.timeRemaining() + NumberUtilities.getUnsignedShort(seconds), NumberUtilities.getUnsignedShort((short) -1));

			// Each primitive group gets its own LiveDemoHandler; this view is its delegate and
			// supplies the tank through getTank.
			for (List<TDevice> devices : tank.primitiveGroups()) {
				final LiveDemoHandler sender = new LiveDemoHandler(this);

				List<Primitive> primitives = new List<>();

				List<TDevice> activeDevices = devices.filter(v -> v.scenes != null && v.scenes.demoScene.active());

				if (devices.size() == 0)
					continue;

				// The first device's primitive type picks which primitive is taken from each
				// active device's demo scene; other types give an empty list, so nothing is sent.
				switch (devices.get(0).primitive) {
					default:
						break;
					case CoffeeV1:
					case AlpacaV1:
					case VectraV1:
					case TurtleV1:
					case VorTechV1:
					case PumpV1:
						primitives = activeDevices.map(v -> v.scenes.demoScene.getPumpPrimitive());
						break;
					case DoseV1:
						primitives = activeDevices.map(v -> v.scenes.demoScene.getDosePrimitive());
						break;
					case VisualV1:
						primitives = activeDevices.map(v -> v.scenes.demoScene.getLightPrimitive());
						break;
				}

				// When every primitive is a light primitive they are merged into one. A single
				// active device gets it directly; several get it through the group's sub-group
				// bitmap, built from the tank group when the device has no mask.
				if (primitives.size() > 0 && !primitives.contains(primitive -> !(primitive instanceof LightPrimitive))) {
					TDevice primaryDevice = devices.get(0);
					LightPrimitive primitive = LightPrimitive.collapse(primitives.map(primitive1 -> new LightPrimitive(primitive1.data)));

					if (activeDevices.size() == 1) {
						TDevice device = activeDevices.get(0);
						sender.send(primitive, newTime, device);
					} else {
						if (activeDevices.size() > 0)
							sender.send(primitive, newTime, Tank.parseSubGroupBitmap(primaryDevice.groupMask != null ? primaryDevice.groupMask : Tank.createGroupBitmap(tank.group)));
					}
				} else {
					// Other primitive types send only the first active device's primitive, to that
					// device alone or, with several active, without a target.
					if (primitives.size() > 0) {
						if (activeDevices.size() == 1) {
							TDevice device = activeDevices.get(0);
							sender.send(primitives.get(0), newTime, device);
						} else {
							if (activeDevices.size() > 0)
								sender.send(primitives.get(0), newTime);
						}
					}
				}
			}
		} else {

			if (tank.devices.contains(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene -> scene.id == id))) {

				TDevice device = tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene -> scene.id == id));

				if (device == null || device.scenes == null)
					return;

				Scene scene = device.scenes.scenes.find(scene1 -> scene1.id == id && scene1.active());

				if (scene != null) {
					// For example, 120 s remaining plus 300 gives 420; the total is capped as for
					// the demo.
					final short newTime = (short) Math.min(scene.timeRemaining() + NumberUtilities.getUnsignedShort(seconds), NumberUtilities.getUnsignedShort((short) -1));

					System.out.println("NEW TIMEOUT: " + newTime);

					for (TDevice tDevice : tank.devices) {
						if (tDevice.scenes != null) {
							// deactivate the live demo scene
							tDevice.scenes.demoScene.active(false);

							for (Scene scene1 : tDevice.scenes.scenes) {
								if (scene1.id == id) {
									// The end date becomes now plus newTime seconds, read unsigned
									// so totals above 32767 stay positive.
									scene1.endDate = new Date(new Date().getTime() + NumberUtilities.getUnsignedShort(newTime) * 1000);
								} else {
									// set all other scenes to inactive
									scene1.active(false);
								}
							}
						}
					}

					// Same payload layout as in onItemClick, with the new remaining time as the
					// second field.
					final SetC2AttrFsciRequest setRequest = new SetC2AttrFsciRequest(device, response -> {
					});
					List<Byte> bytes = new List<>();
					bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(scene.id)));
					bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(newTime)));
					setRequest.addAttribute(M.C2Attribute.CurrentScene, new byte[][]{ByteUtilities.declassify(bytes)});
					setRequest.setGroup(tank.group);

					Comm.broadcast(tank, setRequest);
				}
			}
		}
	}

	/**
	 * Exits scenes for every device in the tank.
	 */
	public static void exitSceneBroadcast(Tank tank) {
		exitSceneBroadcast(tank, null);
	}

	/**
	 * Clears the demo and every scene flag locally, then broadcasts the Schedule operation state.
	 * With a mask, only devices whose groupMask equals it are cleared and addressed, and the
	 * request targets the matching sub-group.
	 */
	public static void exitSceneBroadcast(Tank tank, @Nullable Long groupMask) {

		List<TDevice> devices = tank.devices;

		if (groupMask != null)
			devices = devices.filter(device -> device.groupMask != null && device.groupMask.equals(groupMask));

		for (TDevice device : devices) {
			if (device.scenes != null) {
				device.scenes.demoScene.active(false);
				// set all scenes to inactive
				device.scenes.scenes.each(scene -> scene.active(false));
			}
		}

		// The request is built on the tank's first device even when the mask filter leaves a
		// different set.
		final SetC2AttrFsciRequest exitSceneRequest = new SetC2AttrFsciRequest(tank.devices.get(0), response -> {
		});
		exitSceneRequest.addAttribute(M.C2Attribute.OperationState, new byte[][]{{M.OperationState.Schedule.getValue()}});
		if (groupMask != null)
			exitSceneRequest.setGroup(Tank.parseSubGroupBitmap(groupMask));
		else
			exitSceneRequest.setGroup(tank.group);

		// Only the filtered devices receive the broadcast.
		Comm.broadcast(devices.map(v -> (CommDevice) v), exitSceneRequest);
	}

	/**
	 * Supplies the tank to the LiveDemoHandler instances created in addTime.
	 */
	@Override
	public Tank getTank() {
		return this.tank;
	}
}
