/*
 * Drives the main tank dashboard. It sizes a title, scene, widget and announcement view into
 * columns from the view width and a size-class marker in the inflated layout, then keeps their
 * data fresh. On resume a timer starts getData, which refreshes features for up to four devices at
 * a time. Once every device has reported, it runs a firmware check and syncPins, which rewrites
 * mismatched device PINs one save at a time before handing over to updateData. updateData then
 * polls in a loop, refreshing stale error states or one widget per pass, and each pass reschedules
 * itself on updateTimer.
 */
package com.evletia.mobius.dashboard;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.Announcement;
import com.c2.comm.model.BaseStation;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.PIN;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.DeviceNotifications;
import com.evletia.mobius.cloud.ErrorAnnouncementProcess;
import com.evletia.mobius.dashboard.views.AnnouncementView;
import com.evletia.mobius.dashboard.views.SceneCollectionView;
import com.evletia.mobius.dashboard.views.TankTitleView;
import com.evletia.mobius.dashboard.views.WidgetView;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.scenes.SceneSheetDialog;
import com.evletia.mobius.utilities.InfoViewManager;
import com.evletia.mobius.vitals.BaseNavFragment;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Quartet;

public class DashboardFragment extends BaseNavFragment implements
        ErrorAnnouncementProcess.Listener {
    /**
     * Features fetched for every device in getData; each widget showing that device adds its own
     * required features on top.
     */
    static final List<Class<? extends Feature>> BASE_FEATURES = new List<Class<? extends Feature>>(){{
        add(Scenes.class);
        add(PIN.class);
        add(Visuals.class);
        add(BaseStation.class);
    }};

    /**
     * Selected tank, read once in onCreate; getData treats loading as done when finishedDevices
     * reaches the size of devices.
     */
    Tank tank;
    List<TDevice> devices;

    TankTitleView tankTitle;
    SceneCollectionView sceneView;
    WidgetView widgetView;
    AnnouncementView announcementView;
    LinearLayout leftColumn;

    /**
     * Sizes in dp until onViewCreated rescales them to pixels with px, the pixel count of one dp;
     * columnCount compares them with the view width, so they must be pixels by then.
     */
    private float CELL_MIN_WIDTH = 164;
    private float CELL_SPACING = 8;
    private float MARGIN_LEFT_RIGHT = 10;
    private float px = 1;

    enum SizeClass {
        Small,
        Medium,
        Large
    }
    /**
     * Chosen from whichever marker view, small, medium or large, the inflated layout contains;
     * stays Small if none is found.
     */
    SizeClass size = SizeClass.Small;

    /**
     * While the widget view is in move mode, updateData skips widget refreshes and display updates
     * and only reschedules itself.
     */
    public boolean isMoving() {
        return widgetView.isMoving;
    }

    public DashboardFragment() {
        super(R.layout.fragment_dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        devices = tank.devices;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One dp in pixels, e.g. 2.0 on a screen with density 2, which makes CELL_MIN_WIDTH 328
        // px.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        CELL_MIN_WIDTH = 164 * px;
        CELL_SPACING = 8 * px;
        MARGIN_LEFT_RIGHT = 10 * px;

        // Small is checked first, so a layout holding several markers counts as the smallest.
        if (view.findViewById(R.id.small) != null) {
            size = SizeClass.Small;
        } else if (view.findViewById(R.id.medium) != null) {
            size = SizeClass.Medium;
        }  else if (view.findViewById(R.id.large) != null) {
            size = SizeClass.Large;
        }

        tankTitle = view.findViewById(R.id.tankTitle);
        sceneView = view.findViewById(R.id.sceneView);
        widgetView = view.findViewById(R.id.widgetView);
        announcementView = view.findViewById(R.id.announcementView);
        leftColumn = view.findViewById(R.id.leftColumn);

        // Each child view calls back into this fragment through viewController.
        tankTitle.viewController = this;
        sceneView.viewController = this;
        widgetView.viewController = this;
        announcementView.viewController = this;

        // Each hint pairs a target view with a key, its text and a number passed on to
        // InfoViewManager; the scene hint is only added when the layout has a scene button.
        List<Quartet<View, String, String, Integer>> infoItems = new List<>();
        infoItems.add(new Quartet<>(view.findViewById(R.id.imageView), "DASHBOARD_TANK_TITLE", getString(R.string.tap_to_change_the_tank_image), 80));

        ImageButton sceneButton = view.findViewById(R.id.sceneButton);
        if (sceneButton != null) {
            sceneButton.setOnClickListener(
                    v -> {
                        new SceneSheetDialog().show(getChildFragmentManager(), "scene_sheet");
                    });
            infoItems.add(new Quartet<>(sceneButton, "DASHBOARD_SCENE_BUTTON", getString(R.string.tap_to_trigger_a_scene), 80));
        }

        InfoViewManager.show(getContext(), infoItems);

        // Runs only when the width changes and is nonzero, so height-only relayouts and zero-width
        // passes do not redo the columns.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (Math.abs(left - right) != Math.abs(oldLeft - oldRight) && Math.abs(left - right) > 0) {
                // Example at density 1 and a 400 px wide view: columnCount gives 2 and columnWidth
                // gives (400 - 20) / 2 = 190.
                float cw = columnWidth();
                int cc = columnCount();

                widgetView.columnWidth = cw;
                announcementView.columnWidth = cw;
                sceneView.columnWidth = cw;

                switch (size) {
                    // Scenes scroll horizontally and show only the active one; the scene strip is
                    // given a half-cell height only when a scene is active.
                    case Small:
                        announcementView.columnCount = cc;
                        widgetView.columnCount = cc;
                        sceneView.columnCount = cc;
                        sceneView.isHorizontal = true;
                        sceneView.showActiveOnly = true;
                        if (sceneView.hasActiveScene()) {
                            sceneView.getLayoutParams().height = (int) (cw / 2.0f);
                        }
                        tankTitle.getLayoutParams().height = (int) (cw / 2.0f);
                        announcementView.getLayoutParams().height = (int) (cw / 2.0f);
                    break;
                    // Scenes take one column of width cw beside the widgets, so the widget grid
                    // gets one column fewer, but never below one.
                    case Medium:
                        announcementView.columnCount = cc;
                        widgetView.columnCount = Math.max(cc - 1, 1);
                        sceneView.columnCount = 1;
                        sceneView.isHorizontal = false;
                        sceneView.showActiveOnly = false;
                        sceneView.getLayoutParams().width = (int)cw;
                        tankTitle.getLayoutParams().height = (int)(cw / 2.0f);
                        announcementView.getLayoutParams().height = (int)(cw / 2.0f);
                    break;
                    // The left column holds two cells plus one margin, e.g. 2 * 190 + 10 = 390 px
                    // at density 1, and the widget grid gets the remaining columns, at least one.
                    case Large:
                         announcementView.columnCount = 2;
                         widgetView.columnCount = Math.max(cc - 2, 1);
                         sceneView.columnCount = 2;
                         sceneView.isHorizontal = false;
                         sceneView.showActiveOnly = false;
                         tankTitle.getLayoutParams().height = (int)cw;
                         announcementView.getLayoutParams().height = (int)(cw / 2.0f);
                         leftColumn.getLayoutParams().width = (int)(cw * 2.0f + MARGIN_LEFT_RIGHT);
                    break;
                }
                updateDisplay();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        sceneView.startUpdating();
        widgetView.update();
        (new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                getData();
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only scene updating stops here; the next updateData pass returns without rescheduling
        // once the fragment is no longer resumed.
        sceneView.stopUpdating();
    }

    /**
     * Callable from timer and callback threads: it returns when the fragment has no activity and
     * otherwise posts every view update to the UI thread.
     */
    public void updateDisplay() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            navigation.invalidateOptionsMenu();
            tankTitle.update();
            sceneView.update();
            widgetView.update();
            announcementView.update();
        });
    }
    /**
     * Leaving move mode also lets updateData resume widget refreshes.
     */
    public void stopEditing() {
        widgetView.isMoving = false;
        updateDisplay();
    }

    /**
     * A device sits in at most one of these lists: outstanding while its request runs, finished
     * after its callback. Nothing here clears finishedDevices, so a later resume of the same
     * instance goes straight to the firmware check and PIN sync.
     */
    final List<TDevice> finishedDevices = new List<>();
    List<TDevice> outstandingDevices = new List<>();
    /**
     * Starts one device per call and recurses at once, so up to four requests run together; each
     * callback frees a slot and calls getData again. With six devices, the first call starts
     * devices 1 to 4, the fifth call finds four outstanding and falls through, and device 5 starts
     * when one of those finishes.
     */
    public void getData() {
        if (tank.getDateTime() == null || !isResumed()) { return; }

        TDevice incompleteDevice = devices.find(tDevice -> !finishedDevices.contains(tDevice) && !outstandingDevices.contains(tDevice));
        if (incompleteDevice != null && outstandingDevices.size() < 4) {
            outstandingDevices.add(incompleteDevice);
            List<Class<? extends Feature>> features = new List<Class<? extends Feature>>() {{
                addAll(DashboardFragment.BASE_FEATURES);
            }};
            for (WidgetItem widget : widgetView.items().filter(w -> w.devices().contains(incompleteDevice))) {
                features.addAll(widget.type.featuresRequired());
            }
            Feature.updateFeatures(getContext(), incompleteDevice, features, response -> {
                outstandingDevices = outstandingDevices.filter(d -> !d.equals(incompleteDevice));
                finishedDevices.add(incompleteDevice);
                DeviceNotifications.deviceErrors(getContext(), tank);
                updateDisplay();
                getData();
            });
            getData();
        } else {
            // True only in the callback of the last device to report.
            if (finishedDevices.size() == devices.size()) {
                FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), tank.devices);
                syncPins();
            }
        }
    }

    /**
     * Sets every PIN to the most common one. With PINs 1234, 1234, 5678, the third device is set
     * to 1234 and saved; the save callback runs syncPins again, finds no mismatch and moves on to
     * updateData. Devices without a PIN are left out of both the count and the comparison.
     */
    private void syncPins() {
        if (tank.getDateTime() == null || !isResumed()) { return; }

        Short mostFrequent = devices
                .filter(tDevice -> tDevice.pin != null)
                .map(tDevice -> tDevice.pin != null ? tDevice.pin.value : 0)
                .mostFrequentElement();
        TDevice differentDevice = devices.find(tDevice -> mostFrequent != null
                && tDevice.pin != null
                && tDevice.pin.value != mostFrequent);
        // A null mostFrequent ends the sync just as a full match does.
        if (differentDevice == null || differentDevice.pin == null || mostFrequent == null) {
            updateData();
        } else {
            differentDevice.pin.value = mostFrequent;
            Feature.saveFeatures(getContext(), differentDevice, new List<Class<? extends Feature>>(){{
                add(PIN.class);
                    }}, r -> {
                        syncPins();
                    });
        }
    }

    /**
     * isUpdatingWidget blocks a second widget request while one is in flight, updateTimer holds
     * the pending poll, and widgetIndexToUpdate walks the widgets round robin.
     */
    boolean isUpdatingWidget = false;
    Timer updateTimer = new Timer();
    int widgetIndexToUpdate = 0;

    private void updateData() {
        if (tank.getDateTime() == null || isUpdatingWidget || !isResumed()) { return; }

        List<WidgetItem> items = widgetView.items().filter(i -> !i.type.featuresForUpdate().isEmpty());
        // Any device whose error state was loaded more than 60000 ms ago takes priority over
        // widget refreshes.
        if (tank.devices.contains(d -> d.errorStateLastLoaded - new Date().getTime() < -60000)) {
            getErrorStates();
        } else if (finishedDevices.size() == devices.size()) {
            if (!items.isEmpty() && !isMoving()) {
                // Incremented before use, so with three widgets the order is 1, 2, 0, 1; the
                // modulo keeps it in range if the list shrinks.
                widgetIndexToUpdate = (widgetIndexToUpdate + 1) % items.size();
                isUpdatingWidget = true;
                WidgetItem widgetItem = items.get(widgetIndexToUpdate);
                Feature.multiGetFeatures(getActivity(), widgetItem.devices(), widgetItem.type.featuresForUpdate(), false, false, 0, r -> {
                    isUpdatingWidget = false;
                    // A cancelled Timer cannot be scheduled again, so a new one replaces it;
                    // cancelling first drops any poll still queued on the old one.
                    updateTimer.cancel();
                    updateTimer = new Timer();
                    updateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updateData();
                        }
                    }, 1000);
                    updateDisplay();
                });
            } else {
                if (!isMoving()) {
                    updateDisplay();
                }
                // With nothing to refresh, or while moving, the loop slows to one pass every 10 s.
                updateTimer.cancel();
                updateTimer = new Timer();
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateData();
                    }
                }, 10000);
            }
        }
    }

    private void getErrorStates() {
        // Uses the same 60 s rule as updateData; only these devices are asked for basic info, then
        // polling resumes 1 s after the reply.
        List<TDevice> devices = tank.devices.filter(d -> d.errorStateLastLoaded - new Date().getTime() < -60000);
        Feature.multiGetFeatures(getActivity(), devices, new List<Class<? extends Feature>>() {{
            add(BasicInfoProcess.class);
                }}, false, false, 0, r -> {
                    DeviceNotifications.deviceErrors(getContext(), tank);
                    updateTimer.cancel();
                    updateTimer = new Timer();
                    updateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updateData();
                        }
                    }, 1000);
                    updateDisplay();
                });
    }

    private int columnCount() {
        // Counts columns in the width inside the side margins. The loop adds a column while count
        // cells and spacings still leave room for one more minimum-width cell: at density 1 an 800
        // px view leaves 780 px and stops at 4, because 4 * 172 = 688 is not below 616.
        float totalWidth = getView().getWidth() - 2 * MARGIN_LEFT_RIGHT;
        int count = 1;
        while (count * (CELL_SPACING + CELL_MIN_WIDTH) < (totalWidth - CELL_MIN_WIDTH)) {
            count++;
        }

        // Any usable width above 290 dp gets at least two columns; 300 px at density 1 yields one
        // column from the loop but is raised to two.
        if (totalWidth > 290 * px) {
            count = Math.max(2, count);
        }

        return count;
    }

    /**
     * Splits the usable width evenly among the columns; spacing is not subtracted.
     */
    private float columnWidth() {
        return (getView().getWidth() - 2 * MARGIN_LEFT_RIGHT) / columnCount();
    }

    /**
     * A disconnect hands over to DeviceSetupActivity.showIfNoDevices, a resolved or remaining
     * error redraws the announcements, and other states do nothing.
     */
    @Override
    public void dismiss(Announcement announcement,
                         ErrorAnnouncementProcess.ErrorAnnouncementFinishState finishState) {
        switch (finishState) {
            case DISCONNECTED:
                DeviceSetupActivity.showIfNoDevices(getActivity());
            break;
            case ERROR_RESOLVED:
            case ERROR_EXISTS:
                announcementView.update();
                break;
        }
    }
}
