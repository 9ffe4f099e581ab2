/*
 * Lists a tank's devices in an expandable table grouped by device category, finds out which ones
 * can be reached, and runs over-the-air firmware updates on them. The shared static entries list
 * holds one UpdateEntry per device, and every table callback reads it through sections(). Device
 * info is first gathered by getFirmware() or the paced connectNext() chain, and then
 * FirmwareDownloader.runFirmwareCheck is called. The firmware-check broadcast rebuilds each
 * entry's Otap process, and startUpdate/startNextUpdate start those processes a few at a time. The
 * OtapDelegate callbacks call startNextUpdate again until nothing is busy, which leads to setting
 * the time on updated devices and a summary dialog. The fragment runs either as a page in the
 * setup pager (mPageInterface set, mCurrent true) or as a normal navigation screen.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.BaseStation;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.otap.Otap;
import com.c2.comm.otap.OtapDelegate;
import com.c2.comm.otap.OtapUpdate;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.CowboyTransferFragment;
import com.c2.comm.utilities.DelayedLoadingFragment;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;
import com.evletia.mobius.deviceSetup.SerialFixer.SerialFixerProcessFragment;
import com.evletia.mobius.settings.DeviceSettingsFragment;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * One object serves as table data source, child and edit delegate, OTAP callback target, setup
 * pager page, and listener for the cowboy transfer, serial fixer, delayed loading, menu and
 * time-setting fragments, so all of them share the fields below.
 */
public class UpdateFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, UITableView.UITableViewChildDelegate, UITableView.UITableViewEditDelegate, OtapDelegate, PageDelegate, CowboyTransferFragment.TransferListener, SerialFixerProcessFragment.SerialFixerListener, DelayedLoadingFragment.DelayListener, MenuProvider, SetTimeFragment.Listener {
    /**
     * Keys for the flags and values kept across recreation in onSaveInstanceState and read back in
     * onCreate; the entries list is not among them.
     */
    private static final String KEY_GO_BACK_WHEN_FINISHED = "KEY_GO_BACK_WHEN_FINISHED";
    private static final String KEY_LEGACY = "KEY_LEGACY";
    private static final String KEY_UPDATE_STARTED = "KEY_UPDATE_STARTED";
    private static final String KEY_HAS_SHOWN_UPDATE_WARNING = "KEY_HAS_SHOWN_UPDATE_WARNING";
    private static final String KEY_DID_DELETE_DEVICE = "KEY_DID_DELETE_DEVICE";
    private static final String KEY_FIRST_RESUME = "FIRST_RESUME";
    private static final String KEY_CURRENT = "CURRENT";
    private static final String KEY_FIXING_SERIAL = "FIXING_SERIAL";
    private static final String KEY_DELETE_INDEX = "DELETE_INDEX";
    private static final String KEY_UPDATED_DEVICES = "KEY_UPDATED_DEVICES";
    /**
     * Static, so it outlives any single fragment instance and the view; only the Tank constructor
     * replaces it. Each entry's loaded is tri-state: null means not yet queried, true means info
     * was loaded, false means the query or connection failed.
     */
    public static List<UpdateEntry> entries = new List<>();
    public boolean goBackWhenFinished = false;
    public boolean legacy = false;
    public boolean updateStarted = false;
    private boolean hasShownUpdateWarning = false;
    private boolean didDeleteDevice = false;
    private boolean firstResume = true;
    /**
     * Serial numbers of devices that succeeded in an earlier pass, added in showUpdateComplete;
     * isSequentialUpdate uses it to spot a device that needs another update right after one
     * finished.
     */
    private List<String> updatedDevices = new List<>();
    public boolean fixingSerial = false;
    /**
     * Row kept while a cowboy transfer runs, so that succeeded() can delete the right device
     * afterwards.
     */
    private IndexPath deleteIndex = new IndexPath(0, 0);
    private UITableView tableView;
    /**
     * Registered in onResume and removed in onPause, so the check result is handled only while the
     * screen is resumed.
     */
    private final BroadcastReceiver firmwareCheckComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("Firmware Check Complete, Begin Update");
            // Rebuild the OTAP process from the newest firmware paths for loaded entries only;
            // entries not yet loaded or known to be unreachable get no process.
            for (UpdateEntry entry : entries) {
                if (entry.loaded != null && entry.loaded) {
                    // A busy process is left running, and a failed one is kept so its failure
                    // stays visible and startUpdate can rebuild it on retry.
                    if (entry.otap != null && entry.otap.busy()) continue;
                    if (entry.hasFailed()) continue;
                    if (entry.otap != null) {
                        entry.otap.kill();
                    }
                    // Stored in lastFirmware so later retries and rebuilds after a failure reuse
                    // the same firmware set instead of looking it up again.
                    entry.lastFirmware = entry.device.latestFirmwarePaths(getActivity().getApplication());
                    entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.lastFirmware);
                }
            }
            updateDisplay(null);
            // In the setup flow the page moves on by itself. If every entry is up to date and
            // loaded it goes forward, and if all are loaded but some need an update it starts
            // them. Otherwise it waits for more connection results.
            if (mCurrent) {
                // Inside the setup flow, a device reported up to date whose QCA4020 firmware code
                // is below CommDevice.QCA_MIN_VERSION blocks progress with a connect-to-internet
                // error. The skip button is offered only with permission 256.
                if (entries.contains(candidate -> !candidate.needsUpdate() && candidate.device.model.isAiLightQca() && candidate.device.firmwareVersion.get(M.FirmwareType.QCA4020Firmware) != null && CommDevice.getFirmwareCode(candidate.device.firmwareVersion.get(M.FirmwareType.QCA4020Firmware)) < CommDevice.QCA_MIN_VERSION)) {
                    // OK sends the pager back one page, so the user cannot continue with a device
                    // below the minimum code.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(R.string.error).setMessage(R.string.please_connect_to_the_internet_to_download_the_latest_firmware).setPositiveButton(android.R.string.ok, (dialog, which) -> mPageInterface.backward(1));
                    if (AccountSettings.hasPermission(256L)) {
                        builder.setNeutralButton(R.string.skip, (dialog, which) -> mPageInterface.forward(1));
                    }
                    // Shown first and then tracked, so any earlier tracked dialog is dismissed.
                    showDialog(builder.show());
                } else if (!entries.contains(UpdateEntry::needsUpdate) && !entries.contains(candidate -> candidate.loaded == null || !candidate.loaded)) {
                    mPageInterface.forward(1);
                } else if (!entries.contains(candidate -> candidate.loaded == null || !candidate.loaded)) {
                    startAll();
                }
            } else {
                // Outside the setup flow, an update starts on its own only when a device updated
                // earlier in this screen still needs a further update.
                if (isSequentialUpdate()) {
                    startAll();
                }
            }
        }
    };
    /**
     * Set only when the fragment is a page in the setup pager; onResume uses null here to decide
     * that it drives loading itself.
     */
    private PagerControllerDelegate mPageInterface;
    /**
     * True while this page is the visible pager page; it switches updateDisplay, onBackPressed,
     * updateRow and the broadcast handler to setup-flow behaviour.
     */
    private boolean mCurrent = false;
    /**
     * Gate for the connectNext chain; clearing it stops the chain from starting more connections
     * once the current callbacks return. While it is set, the Next button stays hidden.
     */
    private boolean connectProcessRunning = false;
    private AlertDialog currentDialog = null;
    /**
     * getFirmware sets _getInfoSent to the entry count and _getInfoReturned to zero. Each reply
     * adds one, and the reply that makes them equal runs the firmware check. With 3 entries, only
     * the third reply runs it.
     */
    private int _getInfoSent = 0;
    private int _getInfoReturned = 0;

    /**
     * Used when the framework recreates the fragment; the static entries from the previous
     * instance are kept as they are.
     */
    public UpdateFragment() {
        super(R.layout.fragment_tableview);
    }

    /**
     * Builds a fresh entry list from the tank's devices and then replaces the shared list with it
     * in a single assignment.
     */
    public UpdateFragment(Tank tank) {
        super(R.layout.fragment_tableview);
        List<UpdateEntry> localEntries = new List<>();
        for (TDevice device : tank.getDevices()) {
            UpdateEntry entry = new UpdateEntry(device);
            // An entry counts as loaded up front only if versions, hardware info and error state
            // are present, no attribute or basic-info refresh is pending, a group mask exists, and
            // base-station data is either not supported or already loaded. Other entries keep
            // their initial loaded value, so onResume can query them.
            if (!device.firmwareVersion.isEmpty() && !device.hardwareInfo.isEmpty() && device.errorStateLoaded && !device.updateAttributes && !device.updateBasicInfo) {
                if (device.groupMask != null && (!BaseStation.checkSupport(device) || device.loaded(BaseStation.class) != null)) {
                    entry.loaded = true;
                }
            }
            localEntries.add(entry);
        }
        entries = localEntries;
    }

    /**
     * The checks run in order, so UPDATING wins over INSTALLING and INSTALLING over SETTING_TIME.
     * For example, one entry busy and another installing reports UPDATING. An entry only queued
     * with startUpdate also counts as updating before its process begins.
     */
    public State state() {
        if (entries.contains(candidate -> (candidate.otap != null && candidate.otap.busy()) || candidate.startUpdate)) {
            return State.UPDATING;
        } else if (entries.contains(candidate -> candidate.otap != null && candidate.otap.installing())) {
            return State.INSTALLING;
        }  else if (entries.contains(candidate -> candidate.shouldSetTime)) {
            return State.SETTING_TIME;
        } else {
            return State.IDLE;
        }
    }

    /**
     * Any host activity other than MainSplitActivity, such as the setup activity, counts as
     * outside a tank; deleting, moving, fixing serials and the connection icons are all turned off
     * there.
     */
    public boolean isOutsideTank() {
        return !(getActivity() instanceof MainSplitActivity);
    }

    /**
     * True when some device whose serial is recorded in updatedDevices still needsUpdate, which
     * means one update led on to another.
     */
    private boolean isSequentialUpdate() {
        return entries.contains(candidate -> updatedDevices.contains(candidate.device.serialNumber) && candidate.needsUpdate());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only present after recreation. The entries list is not restored here, because it lives
        // in the static field.
        if (savedInstanceState != null) {
            goBackWhenFinished = savedInstanceState.getBoolean(KEY_GO_BACK_WHEN_FINISHED);
            legacy = savedInstanceState.getBoolean(KEY_LEGACY);
            updateStarted = savedInstanceState.getBoolean(KEY_UPDATE_STARTED);
            hasShownUpdateWarning = savedInstanceState.getBoolean(KEY_HAS_SHOWN_UPDATE_WARNING);
            didDeleteDevice = savedInstanceState.getBoolean(KEY_DID_DELETE_DEVICE);
            firstResume = savedInstanceState.getBoolean(KEY_FIRST_RESUME);
            mCurrent = savedInstanceState.getBoolean(KEY_CURRENT);
            fixingSerial = savedInstanceState.getBoolean(KEY_FIXING_SERIAL);
            Gson gson = TankList.getGson();
            // Uses the same Gson instance that wrote these values in onSaveInstanceState.
            deleteIndex = gson.fromJson(savedInstanceState.getString(KEY_DELETE_INDEX), IndexPath.class);
            // The TypeToken keeps the generic type, so Gson builds a List of String instead of a
            // raw list.
            updatedDevices = gson.fromJson(savedInstanceState.getString(KEY_UPDATED_DEVICES), new TypeToken<List<String>>() {}.getType());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle, so the menu provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());

        // Updates can take a long time; the screen stays on while this view is shown.
        view.setKeepScreenOn(true);

        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
        tableView.childDelegate = this;
        tableView.editDelegate = this;

        // The static entries can hold OTAP processes that outlive an earlier view, so callbacks
        // are sent to this new instance again.
        for (UpdateEntry entry : entries) {
            if (entry.otap != null) {
                entry.otap.delegate = this;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no context the receiver is not registered; onPause ignores the failure to
        // unregister it.
        if (getContext() != null) {
            // From Android 13 the receiver is registered as not exported, so broadcasts from other
            // apps don't reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(this.firmwareCheckComplete, new IntentFilter("mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(this.firmwareCheckComplete, new IntentFilter("mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION"));
            }
        }

        // Pager pages are driven by setCurrent instead, so this loading path runs only when no
        // pager is attached.
        if (this.mPageInterface == null && getActivity() != null) {
            if (firstResume) {
                firstResume = false;

                // Legacy mode marks every entry loaded and builds its OTAP process without
                // querying device info, then runs the firmware check straight away.
                if (legacy) {
                    // Force updates.
                    for (UpdateEntry entry : entries) {
                        entry.loaded = true;
                        if (entry.otap != null) {
                            entry.otap.kill();
                        }
                        entry.lastFirmware = entry.device.latestFirmwarePaths(getActivity().getApplication());
                        entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.lastFirmware);
                    }
                    FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(candidate -> candidate.device));
                    updateDisplay(null);
                } else {
                    // getFirmware runs the firmware check itself once all replies are back; when
                    // nothing is unknown, the check runs directly.
                    if (entries.contains(candidate -> candidate.loaded == null)) {
                        getFirmware();
                    } else {
                        FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(candidate -> candidate.device));
                        updateDisplay(null);
                    }
                }
            } else {
                // On later resumes the firmware check is not repeated; only unknown entries are
                // queried again, and otherwise the table is redrawn.
                if (entries.contains(candidate -> candidate.loaded == null)) {
                    getFirmware();
                } else {
                    updateDisplay(null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops the connect chain from starting more connections while the
        // screen is paused.
        stopConnectProcess();
        // Unregistering throws when the receiver was never registered, for example when onResume
        // had no context; that case is ignored.
        try {
            getContext().unregisterReceiver(this.firmwareCheckComplete);
        } catch (Exception ignored) { }
    }

    /**
     * A cowboy device first goes through CowboyTransferFragment. Its row is saved and its flag
     * cleared, and the deletion waits for succeeded(). Any other device is deleted at once.
     */
    private void prepareDelete(IndexPath indexPath) {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank == null) { return; }

        TDevice device = sections().get(indexPath.section).get(indexPath.row).device;

        if (device.isCowboy) {
            deleteIndex = indexPath;
            device.isCowboy = false;
            CowboyTransferFragment.create(getChildFragmentManager(), tank, new List<>(), false);
        } else {
            deleteDevice(indexPath);
        }
    }

    /**
     * Callback from the cowboy transfer; it deletes the row saved in prepareDelete.
     */
    @Override
    public void succeeded() {
        deleteDevice(deleteIndex);
    }

    /**
     * Factory-resets the device, removes it from the tank (or deletes the tank if it was the last
     * device), saves, and removes both the table row and the entry. It then either waits for
     * delayed loading or, when no devices are left, calls loadingComplete right away.
     */
    private void deleteDevice(IndexPath indexPath) {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank == null) { return; }

        TDevice device = sections().get(indexPath.section).get(indexPath.row).device;
        // The table position is mapped back to the index in the flat entries list by device
        // equality, because the section and row follow category grouping and not list order.
        Integer stateIndex = entries.firstIndex(candidate -> candidate.device.equals(device));
        if (stateIndex == null) { return; }

        // Removing a Cowboy model clears the cowboy flag on every device in the tank.
        if (device.model == M.Model.Cowboy) {
            tank.devices.each(candidate -> {
                candidate.isCowboy = false;
            });
        }
        didDeleteDevice = true;
        // The device is disconnected when the reset request gets any response, whatever its
        // result, with a 5000 ms timeout.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            Comm.disconnect(device);
        });
        request.setTimeout(5000l);
        // The reset attribute is sent as a one-element byte array inside an array of byte arrays.
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
        Comm.sendRequest(getContext(), request);

        BluetoothCentral.panIdUpdated(device, (short) 0);

        Integer deviceIndex = tank.devices.firstIndex(candidate -> candidate.equals(device));
        // A one-device tank is deleted as a whole instead of being left empty.
        if (tank.devices.size() == 1) {
            TankList.list(getContext()).deleteTank(getContext(), tank);
        } else if (deviceIndex != null) {
            tank.devices.remove((int) deviceIndex);
        }

        TankList.list(getContext()).save(getContext());
        tableView.delete(indexPath);
        entries.remove((int) stateIndex);

        List<CommDevice> commDevices = Comm.findConnectedDevices(tank);
        // When nothing else in the tank is still connected (no connected devices, or only the one
        // being deleted), a loading dialog and a 4000 ms DelayedLoadingFragment are shown, and
        // that fragment calls loadingComplete later.
        if (commDevices.size() == 0 || (commDevices.size() == 1 && commDevices.get(0).equals(device))) {
            FragmentManager manager = getChildFragmentManager();

            new LoadingDialog().show(manager, "loading_dialog");

            DelayedLoadingFragment.create(getChildFragmentManager(), 4000);
        } else {
            if (tank.devices.size() == 0) {
                loadingComplete();
            }
        }
    }

    /**
     * Clears the remembered Bluetooth peripherals. When M.MYAI is set it restarts
     * MainSplitActivity as a new cleared task; otherwise it asks DeviceSetupActivity to show if no
     * devices remain.
     */
    @Override
    public void loadingComplete() {
        BluetoothCentral.getPeripherals().clear();
        if (M.MYAI) {
            Intent intent = new Intent(getActivity(), MainSplitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
        } else {
            DeviceSetupActivity.showIfNoDevices(getActivity());
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.devices);
    }

    /**
     * Writes the same keys that onCreate reads. The IndexPath and the serial list are stored as
     * JSON strings.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_GO_BACK_WHEN_FINISHED, goBackWhenFinished);
        outState.putBoolean(KEY_LEGACY, legacy);
        outState.putBoolean(KEY_UPDATE_STARTED, updateStarted);
        outState.putBoolean(KEY_HAS_SHOWN_UPDATE_WARNING, hasShownUpdateWarning);
        outState.putBoolean(KEY_DID_DELETE_DEVICE, didDeleteDevice);
        outState.putBoolean(KEY_FIRST_RESUME, firstResume);
        outState.putBoolean(KEY_CURRENT, mCurrent);
        outState.putBoolean(KEY_FIXING_SERIAL, fixingSerial);
        Gson gson = TankList.getGson();
        outState.putString(KEY_DELETE_INDEX, gson.toJson(deleteIndex));
        outState.putString(KEY_UPDATED_DEVICES, gson.toJson(updatedDevices));
    }

    /**
     * Only when state() is IDLE: kills every OTAP process and leaves. The setup flow disconnects
     * each device and goes back one page. After an update or a deletion, the app either restarts
     * DeviceSetupActivity as a new task or disconnects all devices. It returns true in the idle
     * case and false after showing the busy dialog.
     */
    @Override
    public boolean onBackPressed() {
        if (state() == State.IDLE) {
            for (UpdateEntry entry : entries) {
                if (entry.otap != null) {
                    entry.otap.kill();
                }
            }

            if (mCurrent) {
                entries.each(entry -> {
                    Comm.disconnect(entry.device);
                });
                mPageInterface.backward(1);
            } else if (updateStarted || didDeleteDevice) {
                if (goBackWhenFinished) {
                    Intent intent = new Intent(getContext(), DeviceSetupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Comm.disconnectAll();
                    DeviceSetupActivity.showIfNoDevices(getActivity());
                }
            }
            return true;
        } else {
            showBusyDialog();
            return false;
        }
    }

    /**
     * A null entry reloads the whole table; an entry refreshes only that row and its children. The
     * options menus are invalidated either way, so onPrepareMenu recomputes the Update button.
     */
    private void updateDisplay(UpdateEntry entry) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (entry != null) {
                    updateProgress(entry);
                } else {
                    tableView.reloadData();
                }
                getActivity().invalidateOptionsMenu();
                if (navigation != null) {
                    navigation.invalidateOptionsMenu();
                }
                if (mCurrent) {
                    // In the setup flow, Next is shown only when no firmware download runs,
                    // state() is IDLE, the connect chain has stopped, and at least one entry is up
                    // to date with basic info loaded as true.
                    if (FirmwareDownloader.running == 0 && state() == State.IDLE && entries.contains(candidate -> !candidate.needsUpdate() && candidate.device.loaded(BasicInfoProcess.class) != null && candidate.device.loaded(BasicInfoProcess.class)) && !connectProcessRunning) {
                        mPageInterface.getRightButton().setText(R.string.next);
                        mPageInterface.getRightButton().setOnClickListener(view -> nextPressed());
                        mPageInterface.getRightButton().setVisibility(View.VISIBLE);
                    } else {
                        mPageInterface.getRightButton().setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Finds the entry's section and row by searching sections(), and returns without drawing if
     * the entry is no longer listed, for example after a delete.
     */
    private void updateProgress(UpdateEntry entry) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Integer section = sections().firstIndex(list -> list.contains(entry));
                if (section == null) { return; }

                Integer row = sections().get(section).firstIndex(e -> e.equals(entry));
                if (row == null) { return; }

                IndexPath indexPath = new IndexPath(section, row);

                // getCell can give null for a row that is not on screen; updateRow and updateChild
                // then do nothing, because their instanceof checks are false for null.
                RecyclerView.ViewHolder rowView = tableView.getCell(indexPath);
                updateRow(tableView, rowView, indexPath);

                // Child rows are refreshed only when the entry is expanded, because collapsed
                // children have no cells.
                if (!entry.collapsed) {
                    for (int i = 0; i < entry.items.size(); i++) {
                        IndexPath indexPath2 = new IndexPath(section, row, i);
                        RecyclerView.ViewHolder childView = tableView.getCell(indexPath2);
                        updateChild(tableView, childView, indexPath2);
                    }
                }
            });
        }
    }

    /**
     * Uses the first entry of the section with the same rule as sections(): a primitive category
     * of Other falls back to the model's guessed category.
     */
    @Override
    public String titleForHeader(UITableView tableView, int section) {
        UpdateEntry entry = sections().get(section).get(0);
        M.DeviceCategory deviceCategory = entry.device.primitive.category() == M.DeviceCategory.Other ? entry.device.model.categoryGuess() : entry.device.primitive.category();

        return getString(deviceCategory.getName());
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return sections().get(section).size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.list_item_updating_device;
    }

    /**
     * Builds a holder for either layout; any other id throws, so a new layout id must be added
     * here as well.
     */
    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        if (layoutId == R.layout.list_item_updating_device) {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new UpdateMainViewHolder(view);
        } else if (layoutId == R.layout.list_item_updating_firmware) {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new UpdateChildViewHolder(view);
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    /**
     * Every indicator is reset first, because holders are reused and would otherwise show a
     * previous row's state.
     */
    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder view, IndexPath indexPath) {
        if (view instanceof  UpdateMainViewHolder) {
            UpdateEntry entry = sections().get(indexPath.section).get(indexPath.row);
            UpdateMainViewHolder main = (UpdateMainViewHolder) view;

            main.successImage.setVisibility(View.GONE);
            main.loadingView.setVisibility(View.GONE);
            main.progressView.setProgress(0);
            main.progressView.setVisibility(View.INVISIBLE);
            main.updateButton.setVisibility(View.GONE);
            main.retryButton.setVisibility(View.GONE);
            main.fixSerialButton.setVisibility(View.GONE);
            main.unconnectedImage.setVisibility(View.GONE);
            main.errorImage.setVisibility(View.GONE);
            main.infoButton.setVisibility(View.GONE);
            main.arrow.setVisibility(View.GONE);
            main.connectedBleImage.setVisibility(View.GONE);
            main.connectedWifiImage.setVisibility(View.GONE);
            main.pickUpdateButton.setVisibility(View.GONE);
            main.versionLabel.setVisibility(View.GONE);


            main.openButton.setVisibility(View.VISIBLE);
            if (entry.collapsed) {
                main.openButton.setImageResource(R.drawable.icon_expand);
            } else {
                main.openButton.setImageResource(R.drawable.icon_collapse);
            }

            main.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
            main.subLabel.setText(entry.device.serialNumber.toUpperCase());

            // The description is cleared only when it is non-empty, which avoids a needless text
            // change on each refresh.
            if (!main.descriptionLabel.getText().toString().isEmpty()) {
                main.descriptionLabel.setText("");
            }

            // While any entry is still unknown, every row shows a spinner and no action buttons.
            boolean allLoaded = !entries.contains(candidate -> candidate.loaded == null);

            // Precedence: the time-setting spinner first; then OTAP progress, failure, success or
            // Pending once everything is loaded and no download runs; then the unconnected icon;
            // otherwise a spinner for entries that are not loaded.
            if (entry.isSettingTime) {
                main.loadingView.setVisibility(View.VISIBLE);
            } else if (allLoaded && entry.loaded != null && entry.loaded && FirmwareDownloader.running == 0) {
                if (entry.otap != null && (entry.otap.installing() || entry.otap.busy())) {
                    if (main.loadingView.getVisibility() != View.VISIBLE) {
                        main.loadingView.setVisibility(View.VISIBLE);
                    }
                    // Progress is scaled by 100 for the bar, so 0.42 shows as 42. Unlike
                    // updateChild, which passes a single OtapUpdate item, this call passes null.
                    main.progressView.setProgress((int) (entry.otap.getProgress(null) * 100));
                    main.progressView.setVisibility(View.VISIBLE);
                } else if (entry.otap != null && entry.otap.failed()) {
                    main.errorImage.setVisibility(View.VISIBLE);
                } else if (entry.otap != null && entry.otap.succeeded()) {
                    main.successImage.setVisibility(View.VISIBLE);
                } else if (entry.needsUpdate()) {
                    main.descriptionLabel.setText(R.string.pending);
                }
            } else if (allLoaded && entry.loaded != null && !entry.loaded) {
                main.unconnectedImage.setVisibility(View.VISIBLE);
            } else {
                main.loadingView.setVisibility(entry.loaded == null || !entry.loaded ? View.VISIBLE : View.INVISIBLE);
            }

            // A device with an invalid alternate serial that can be set gets only a Fix Serial
            // button, and that only when idle. startAll and onPrepareMenu leave such devices out
            // of updates in the same way.
            if (entry.device.alternateSerial != null && !CommDevice.isValidSerial(entry.device.alternateSerial) && entry.device.canSetSerial() && !isOutsideTank()) {
                if (allLoaded && FirmwareDownloader.running == 0 && state() == State.IDLE) {
                    main.descriptionLabel.setText("");
                    main.fixSerialButton.setVisibility(View.VISIBLE);
                    main.fixSerialButton.setOnClickListener(btn -> fixSerial(entry));
                }
            } else if (allLoaded && FirmwareDownloader.running == 0) {
                // loaded is unboxed directly here; allLoaded has already ruled out null.
                // Permission 2048 controls the update chooser and the version label.
                if (state() == State.IDLE && entry.loaded && !mCurrent && AccountSettings.hasPermission(2048L)) {
                    main.pickUpdateButton.setVisibility(View.VISIBLE);
                    main.pickUpdateButton.setOnClickListener(btn -> chooseUpdate(entry));
                }

                // Button precedence: Retry for a failed entry, then Update for a loaded entry that
                // needs it, then a reconnect Retry for an unreachable entry in the setup flow;
                // entries already queued get none.
                if (entry.hasFailed() && !entry.startUpdate) {
                    main.descriptionLabel.setText("");
                    main.retryButton.setVisibility(View.VISIBLE);
                    main.retryButton.setOnClickListener(null);
                    main.retryButton.setOnClickListener(btn -> updateItem(entry));
                } else if (entry.loaded != null && entry.loaded && entry.needsUpdate() && !entry.startUpdate) {
                    main.descriptionLabel.setText("");
                    main.updateButton.setVisibility(View.VISIBLE);
                    main.updateButton.setOnClickListener(null);
                    main.updateButton.setOnClickListener(btn -> updateItem(entry));
                    if (AccountSettings.hasPermission(2048L)) {
                        main.versionLabel.setVisibility(View.VISIBLE);
                        // Shows the version of the first firmware in lastFirmware, formatted with
                        // the Unknown firmware type.
                        main.versionLabel.setText(String.format(getString(R.string.version_), M.FirmwareType.Unknown.format(entry.lastFirmware.get(0).getValue3())));
                    }
                } else if (entry.loaded != null && !entry.loaded && mCurrent) {
                    main.descriptionLabel.setText("");
                    main.retryButton.setVisibility(View.VISIBLE);
                    main.retryButton.setOnClickListener(null);
                    main.retryButton.setOnClickListener(btn -> connectItem(entry));
                }

                // The change log button appears only before any update has started and while
                // nothing is busy or downloading.
                main.infoButton.setVisibility((state() == State.IDLE && !updateStarted && entry.hasChangeLog() && FirmwareDownloader.running == 0) ? View.VISIBLE : View.GONE);
                main.infoButton.setOnClickListener(btn -> viewChangeLog(entry));
            }

            // The expand control appears only after an update starts, which matches canExpand
            // returning isUpdating().
            main.openButton.setVisibility(entry.loaded != null && entry.loaded && updateStarted ? View.VISIBLE : View.GONE);
            // The arrow shows that the row can be opened; didSelectRow checks the same idle,
            // not-started and not-unknown conditions.
            main.arrow.setVisibility(state() == State.IDLE && !updateStarted && !isOutsideTank() && entry.loaded != null ? View.VISIBLE : View.GONE);
            // The BLE and cloud route icons are hidden once an update starts and outside a tank.
            main.connectedBleImage.setVisibility(!updateStarted && Comm.hasRoute(entry.device, M.Connection.BLE) && !isOutsideTank() ? View.VISIBLE : View.GONE);
            main.connectedWifiImage.setVisibility(!updateStarted && Comm.hasRoute(entry.device, M.Connection.CLOUD) && !isOutsideTank() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void longPressedRow(UITableView tableView, IndexPath indexPath) { }

    @Override
    public boolean canLongPress(UITableView tableView, IndexPath indexPath) { return false; }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        UpdateEntry entry = sections().get(indexPath.section).get(indexPath.row);

        // Opens device settings only for a known entry while idle, before any update, and when a
        // navigation stack exists; otherwise it returns false.
        if (entry.loaded != null && state() == State.IDLE && !updateStarted && navigation != null) {
            navigation.push(new DeviceSettingsFragment(entry.device));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int numberOfChildren(UITableView tableView, IndexPath indexPath) {
        // Children are the firmware types filled into items by connectNext, one child row each.
        return sections().get(indexPath.section).get(indexPath.row).items.size();
    }

    @Override
    public boolean canExpand(UITableView tableView, IndexPath indexPath) {
        // Rows can expand only after an update has started; before that, the children list is not
        // shown.
        return isUpdating();
    }

    @Override
    public boolean isExpanded(UITableView tableView, IndexPath indexPath) {
        return !sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public void toggle(UITableView tableView, IndexPath indexPath) {
        // Only the flag is flipped; updateProgress reads it to decide whether child cells are
        // redrawn.
        sections().get(indexPath.section).get(indexPath.row).collapsed = !sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public int childLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.list_item_updating_firmware;
    }

    /**
     * Shows one firmware type of a device: its installed version, and, when the entry's OTAP
     * process has an item for that type, that item's progress and final result.
     */
    @Override
    public void updateChild(UITableView tableView, RecyclerView.ViewHolder view, IndexPath indexPath) {
        if (view instanceof  UpdateChildViewHolder) {
            UpdateEntry entry = sections().get(indexPath.section).get(indexPath.row);
            UpdateChildViewHolder child = (UpdateChildViewHolder) view;
            M.FirmwareType firmwareType = entry.items.get(indexPath.childIndex);

            child.successImage.setVisibility(View.GONE);
            child.failImage.setVisibility(View.GONE);
            child.subLabel.setText("");
            // Name and icon depend on the device model as well as the firmware type.
            child.mainLabel.setText(firmwareType.name(entry.device.model));
            child.mainImage.setImageResource(firmwareType.icon(entry.device.model));
            child.progressView.setProgress(0);

            byte[] firmwareVersion = entry.device.firmwareVersion.get(firmwareType);
            if (firmwareVersion != null) {
                child.subLabel.setText(firmwareType.format(firmwareVersion));
            }

            if (entry.otap != null) {
                OtapUpdate otap = entry.otap.items.find(candidate -> candidate.firmware == firmwareType);
                if (otap != null) {
                    child.progressView.setProgress((int) (entry.otap.getProgress(otap) * 100));
                    // A failure shows the first status available: the kw status, then the qca
                    // status, then the finish state itself.
                    if (otap.finishState != null) {
                        if (otap.finishState == OtapUpdate.FinishState.SUCCESS) {
                            child.successImage.setVisibility(View.VISIBLE);
                        } else {
                            if (otap.finishState.kwOtapStatus != null) {
                                child.subLabel.setText(otap.finishState.kwOtapStatus.toString());
                                child.failImage.setVisibility(View.VISIBLE);
                            } else if (otap.finishState.qcaOtapStatus != null) {
                                child.subLabel.setText(otap.finishState.qcaOtapStatus.toString());
                                child.failImage.setVisibility(View.VISIBLE);
                            } else {
                                child.subLabel.setText(otap.finishState.toString());
                                child.failImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void didSelectChild(UITableView tableView, IndexPath indexPath) { }

    /**
     * Only top-level device rows can be deleted, only while idle and inside a tank; canMove uses
     * the same rule.
     */
    @Override
    public boolean canDelete(UITableView tableView, IndexPath indexPath) {
        return !isOutsideTank() && state() == State.IDLE && !indexPath.isChild();
    }

    /**
     * Returns true after only showing the confirmation dialog; the actual removal happens in
     * prepareDelete when Reset is tapped, and didDelete does nothing.
     */
    @Override
    public boolean verifyDelete(UITableView tableView, IndexPath indexPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.factory_reset);
        builder.setMessage(R.string.are_you_sure);
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> { });
        builder.setPositiveButton(R.string.reset, (dialog, which) -> prepareDelete(indexPath));
        builder.show();

        return true;
    }

    @Override
    public void didDelete(UITableView tableView, IndexPath indexPath) { }

    @Override
    public boolean canMove(UITableView tableView, IndexPath indexPath) {
        return !isOutsideTank() && state() == State.IDLE && !indexPath.isChild();
    }

    @Override
    public boolean checkMove(UITableView tableView, IndexPath sourceIndexPath, IndexPath destinationIndexPath) {
        // Rows can be moved only within their own category section, since sections are built from
        // the category.
        return sourceIndexPath.section == destinationIndexPath.section;
    }

    /**
     * Applies the same move to the shared entries list and to the tank's device list, then saves.
     * For entries [A,B,C] with A dropped on C: both indexes are taken before removal, giving [B,C]
     * and then A inserted at index 2, which makes [B,C,A].
     */
    @Override
    public void moveRow(UITableView tableView, IndexPath sourceIndexPath, IndexPath destinationIndexPath) {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank == null) { return; }

        List<TDevice> devices = tank.devices;

        UpdateEntry sourceEntry = sections().get(sourceIndexPath.section).get(sourceIndexPath.row);
        UpdateEntry destinationEntry = sections().get(destinationIndexPath.section).get(destinationIndexPath.row);

        Integer sourceEntryIndex = entries.firstIndex(candidate -> candidate.device.equals(sourceEntry.device));
        Integer destinationEntryIndex = entries.firstIndex(candidate -> candidate.device.equals(destinationEntry.device));

        // Nothing changes if either device is missing from entries.
        if (sourceEntryIndex != null && destinationEntryIndex != null) {
            int sourceDeviceIndex = devices.indexOf(entries.get(sourceEntryIndex).device);
            int destinationDeviceIndex = devices.indexOf(entries.get(destinationEntryIndex).device);

            entries.add(destinationEntryIndex, entries.remove((int) sourceEntryIndex));
            devices.add(destinationDeviceIndex, devices.remove(sourceDeviceIndex));

            TankList.list(getContext()).save(getContext());
        }
    }

    //------------------------------------------------------
    // #pragma mark - Helper
    //------------------------------------------------------
    public List<List<UpdateEntry>> sections() {
        List<List<UpdateEntry>> result = new List<>();

        for (M.DeviceCategory deviceCategory : M.DeviceCategory.values()) {
            // The category rule here must match titleForHeader, or headers and rows would
            // disagree.
            List<UpdateEntry> deviceCategoryEntries = entries.filter(candidate -> (candidate.device.primitive.category() == M.DeviceCategory.Other ? candidate.device.model.categoryGuess() : candidate.device.primitive.category()) == deviceCategory).map(candidate -> candidate);
            if (deviceCategoryEntries.size() > 0) {
                result.add(deviceCategoryEntries);
            }
        }

        return result;
    }

    /**
     * Queries basic info and base-station data for every entry at the same time, with no limit on
     * how many run at once, unlike connectNext.
     */
    private void getFirmware() {
        _getInfoSent = entries.size();
        _getInfoReturned = 0;
        for (final UpdateEntry entry : entries) {
            // The feature classes are passed as a List built with double-brace initialisation.
            Feature.updateFeatures(getContext(), entry.device, new List<Class<? extends Feature>>() {{
                add(BasicInfoProcess.class);
                add(BaseStation.class);
            }}, response -> {
                _getInfoReturned++;

                // Success marks the entry loaded. A BLE timeout marks it unreachable without a
                // message; any other error also shows an ErrorMessage.
                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    entry.loaded = true;
                } else if (response.response_code != Response.ResponseCode.BLE_REQUEST_TIMEOUT) {
                    entry.loaded = false;
                    new ErrorMessage(getActivity(), response.response_code, false);
                } else {
                    entry.loaded = false;
                }
                updateDisplay(null);

                // Only the reply that brings the count to the total runs the firmware check, and
                // only while attached to an activity.
                if (_getInfoReturned == _getInfoSent && getActivity() != null) {
                    FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(candidate -> candidate.device));
                }
            });
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_update, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // The single menu action updates every eligible device.
        if (itemId == R.id.action_update) {
            startAll();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Update is shown only outside the setup flow, once every entry is known, when some loaded
     * entry has OTAP items and no settable invalid serial, while idle and with no download
     * running.
     */
    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        MenuItem menuItemUpdate = menu.findItem(R.id.action_update);
        if (menuItemUpdate == null) { return; }

        boolean shouldShowUpdateButton = !mCurrent &&
                !entries.contains(candidate -> candidate.loaded == null) &&
                entries.contains(candidate -> candidate.loaded != null && candidate.loaded && candidate.otap != null && candidate.otap.items.size() > 0 && (candidate.device.alternateSerial == null || !candidate.device.canSetSerial() || CommDevice.isValidSerial(candidate.device.alternateSerial))) &&
                state() == State.IDLE && FirmwareDownloader.running == 0;

        if (shouldShowUpdateButton) {
            System.out.println("Show Update Button");
            int failedDeviceCount = entries.count(UpdateEntry::hasFailed);
            menuItemUpdate.setVisible(true);

            // The title becomes Retry when any entry has failed and nothing is updating; otherwise
            // it reads Update All.
            if (failedDeviceCount > 0 && state() != State.UPDATING) {
                menuItemUpdate.setTitle(R.string.retry);
            } else {
                menuItemUpdate.setTitle(R.string.update_all);
            }
        } else {
            if (menuItemUpdate != null) {
                System.out.println("Hide Update Button");
                menuItemUpdate.setVisible(false);
            }
        }
    }

    /**
     * Shown when leaving is blocked because state() is not IDLE.
     */
    private void showBusyDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.please_wait)
                .setMessage(R.string.we_are_currently_updating_your_devices_please_wait_until_the_process_has_finished)
                .setNeutralButton(android.R.string.ok, null)
                .show();
        showDialog(dialog);
    }

    private void fixSerial(UpdateEntry entry) {
        // Saved across recreation; finishedFixingSerial clears it when SerialFixerProcessFragment
        // reports back.
        fixingSerial = true;
        SerialFixerProcessFragment.create(getChildFragmentManager(), entry.device);
    }

    @Override
    public void finishedFixingSerial(Response.ResponseCode responseCode) {
        fixingSerial = false;
        // If no devices in the selected tank are still connected, DeviceSetupActivity is asked to
        // show if no devices remain, before any error is reported.
        if (Comm.findConnectedDevices(TankList.list(getContext()).getSelectedTank()).size() == 0) {
            DeviceSetupActivity.showIfNoDevices(getActivity());
        } else if (responseCode != Response.ResponseCode.NO_ERROR) {
            new ErrorMessage(getActivity(), responseCode, false);
        } else {
            updateDisplay(null);
        }
    }

    private void chooseUpdate(UpdateEntry entry) {
        ChooseUpdateFragment fragment = new ChooseUpdateFragment();
        // The entry is handed over through a static field on ChooseUpdateFragment before the push,
        // so it must be set first.
        ChooseUpdateFragment.entry = entry;
        navigation.push(fragment);
    }

    private void updateItem(UpdateEntry entry) {
        startUpdate(new List<UpdateEntry>() {{
            add(entry);
        }});
    }

    private void startAll() {
        // Leaves out devices whose alternate serial can be set but is invalid; those need Fix
        // Serial first. With none left, only the display is refreshed.
        List<UpdateEntry> needsUpdate = entries.filter(entry -> entry.needsUpdate() && (entry.device.alternateSerial == null || !entry.device.canSetSerial() || CommDevice.isValidSerial(entry.device.alternateSerial)));

        if (needsUpdate.size() > 0) {
            startUpdate(needsUpdate);
        } else {
            updateDisplay(null);
        }
    }

    /**
     * Battery Info
     */
    public static boolean isBatterySufficient(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = -1;
        int scale = -1;
        // The default counts as plugged in, so a missing battery broadcast lets the update go
        // ahead.
        int chargePlug = BatteryManager.BATTERY_PLUGGED_AC;

        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        }

        boolean isCharging = chargePlug > 0;

        // For level 15 and scale 100 this gives 0.15, which fails unless the phone is plugged in.
        // A missing status (-1/-1) gives 1.0, which passes.
        double batteryPct = level / (double) scale;

        return batteryPct > 0.20 || isCharging;
    }


    /**
     * Three outcomes: on low battery, any open DialogFragments are dismissed and a warning is
     * shown. If the warning was already shown, or every entry listed has failed or needs no
     * update, the update goes ahead. Otherwise the warning is shown once, and its Update button
     * calls this method again, which then takes the go-ahead branch.
     */
    private void startUpdate(List<UpdateEntry> needsUpdate) {
        if (!isBatterySufficient(getContext())) {

            if (getActivity() != null) {
                for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DialogFragment) {
                        ((DialogFragment) fragment).dismiss();
                    }
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.low_battery)
                    .setMessage(R.string.your_phone_or_tablets_battery_is_low_plug_in_your_device_before_attempting_to_update)
                    .setPositiveButton(R.string.okay, null)
                    .show();
            showDialog(dialog);
        } else if (hasShownUpdateWarning || !needsUpdate.contains(updateEntry -> !updateEntry.hasFailed() && updateEntry.needsUpdate())) {
            updateStarted = true;

            // Time-setting flags are cleared so state() can't report SETTING_TIME from an earlier
            // pass.
            for (UpdateEntry entry : needsUpdate) {
                entry.shouldSetTime = false;
                entry.isSettingTime = false;
                if (entry.needsUpdate() && (entry.otap == null || !entry.otap.busy())) {
                    entry.startUpdate = true;
                }
                // A failed entry gets a fresh process built from lastFirmware and is queued even
                // if needsUpdate would no longer say so.
                if (entry.hasFailed()) {
                    entry.startUpdate = true;
                    if (entry.otap != null) {
                        entry.otap.kill();
                    }
                    entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.lastFirmware);
                }
            }

            updateDisplay(null);

            // Queueing only sets flags; startNextUpdate decides what actually starts.
            startNextUpdate();
        } else {
            hasShownUpdateWarning = true;

            if (getActivity() != null) {
                for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DialogFragment) {
                        ((DialogFragment) fragment).dismiss();
                    }
                }
            }

            // The title and message change when this update follows one that finished earlier on
            // the same device.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(isSequentialUpdate() ? R.string.sequential_update : R.string.before_updating)
                    .setMessage(isSequentialUpdate() ? R.string.there_is_another_update_that_needs_to_be_installed_please_install_now : R.string.the_update_may_take_a_while_do_not_close_the_app_or_unplug_your_devices_during_the_update)
                    .setPositiveButton(R.string.update, (dialog, which) -> {
                        startUpdate(needsUpdate);
                    })
                    .setNegativeButton(R.string.cancel, null);
            // Skip is offered only with permission 256 and only inside the pager.
            if (AccountSettings.hasPermission(256L) && mPageInterface != null) {
                builder.setNeutralButton(R.string.skip, (dialog, which) -> mPageInterface.forward(1));
            }
            AlertDialog dialog = builder.show();
            showDialog(dialog);
        }
    }

    /**
     * Starts at most one queued process per call, and only while fewer than two are busy. It runs
     * again from each OTAP callback, so the queue drains step by step.
     */
    private void startNextUpdate() {
        int busyCount = entries.count(entry -> entry.otap != null && entry.otap.busy());
        int installingCount = entries.count(entry -> entry.otap != null && entry.otap.installing());
        // While processes are busy, only queued entries with the highest busy priority may start.
        // When none are busy or installing, the lowest queued priority starts first. When none are
        // busy but some are installing, nothing new starts. Example: queued priorities {1,2} with
        // nothing running start a priority-1 entry.
        Integer maxPriority = entries.filter(entry -> entry.otap != null && entry.otap.busy()).map(UpdateEntry::priority).max();
        Integer minimumPriority = (maxPriority == null && installingCount == 0) ? entries.filter(entry -> entry.loaded != null && entry.loaded && entry.otap != null && !entry.otap.busy() && entry.needsUpdate() && entry.startUpdate).map(UpdateEntry::priority).min() : maxPriority;

        List<UpdateEntry> needsUpdate = entries.filter(entry -> entry.loaded != null && entry.loaded && entry.otap != null && !entry.otap.busy() && entry.needsUpdate() && entry.startUpdate && minimumPriority != null && entry.priority() == minimumPriority);
        if (busyCount < 2) {
            if (needsUpdate.size() > 0 && getContext() != null) {
                Context context = getContext();
                int index = entries.indexOf(needsUpdate.get(0));
                System.out.println("Start Update " + entries.get(index).device.serialNumber.toUpperCase());
                // The device is flagged for an attribute and basic-info refresh before starting,
                // and the flags are saved; the Tank constructor then treats the device as not
                // loaded on the next visit.
                entries.get(index).device.updateAttributes = true;
                entries.get(index).device.updateBasicInfo = true;
                TankList.list(getContext()).save(context);
                // startUpdate is cleared before start, so this entry is not picked a second time
                // while it begins.
                entries.get(index).startUpdate = false;
                entries.get(index).otap.start(this);
            } else if (busyCount == 0 && getActivity() != null)  {
                getActivity().runOnUiThread(() -> {
                    if (state() == State.IDLE) {
                        // This local count hides the updatedDevices field of the same name.
                        int updatedDevices = entries.count(entry -> entry.otap != null && entry.otap.succeeded());
                        // The tank time is set again only when at least one device succeeded,
                        // inside a tank whose date-time is known; otherwise the summary is shown
                        // directly.
                        if (updatedDevices > 0 && !isOutsideTank() && TankList.list(getContext()).getSelectedTank() != null && TankList.list(getContext()).getSelectedTank().getDateTime() != null) {
                            setTimeOnUpdatedDevices();
                        } else {
                            showUpdateComplete();
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks each succeeded entry shouldSetTime, which makes state() report SETTING_TIME.
     * SetTimeFragment gets the whole entries list and the tank time and reports back through
     * timeSettingProgress and finishedSettingTime.
     */
    private void setTimeOnUpdatedDevices() {
        List<UpdateEntry> updatedDevices = entries.filter(entry -> entry.otap != null && entry.otap.succeeded());
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (updatedDevices.isEmpty() || tank == null || tank.getDateTime() == null) {
            showUpdateComplete();
        } else {
            System.out.println("Set Time on updated Devices " + updatedDevices.size());
            updatedDevices.each(entry -> {
                entry.shouldSetTime = true;
            });
            SetTimeFragment.create(getChildFragmentManager(), entries, tank.getDateTime());
        }
    }

    @Override
    public void timeSettingProgress() {
        // Progress only redraws; rows with isSettingTime show a spinner.
        System.out.println("Time Set Progress Updated " + entries.count(entry -> entry.isSettingTime));
        updateDisplay(null);
    }

    @Override
    public void finishedSettingTime() {
        showUpdateComplete();
    }

    /**
     * Counts results and records succeeded serials before the succeeded processes are killed and
     * cleared, because after that these counts would miss them. It then starts a new firmware
     * check for those devices.
     */
    private void showUpdateComplete() {
        int failedCount = entries.count(UpdateEntry::hasFailed);
        int successCount = entries.count(entry -> entry.otap != null && entry.otap.succeeded());

        List<UpdateEntry> succeeded = entries.filter(entry -> entry.otap != null && entry.otap.succeeded());

        // Cleared so that a following sequential update shows its warning again.
        hasShownUpdateWarning = false;
        succeeded.each(updateEntry -> updatedDevices.add(updateEntry.device.serialNumber));
        for (UpdateEntry entry : entries) {
            if (entry.otap != null && entry.otap.succeeded()) {
                entry.otap.kill();
                entry.otap = null;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.update_complete)
                .setMessage(successCount > 0 && failedCount == 0 ? getString(R.string.updates_successful) : getString(R.string.format_succeeded_failed, successCount, failedCount))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        showDialog(dialog);
        if (succeeded.size() > 0) {
            // The broadcast from this check rebuilds the processes, and it may start a sequential
            // update through isSequentialUpdate.
            FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), succeeded.map(e -> e.device));
        }
        updateDisplay(null);
    }


    //------------------------------------------------------
    // #pragma mark - OtapDelegate
    //------------------------------------------------------
    @Override
    public void otapState(TDevice device, M.FirmwareType firmwareType, OtapUpdate.State state) {
        // Each state change saves the tank list, redraws the row and lets the scheduler start more
        // work; devices no longer listed are ignored.
        Integer index = entries.firstIndex(entry -> entry.device.equals(device));
        if (index != null && getContext() != null) {
            System.out.println(device.serialNumber + " " + firmwareType + " " + state);
            TankList.list(getContext()).save(getContext());
            updateDisplay(entries.get(index));
            startNextUpdate();
        }
    }

    @Override
    public void otapProgress(TDevice device, M.FirmwareType firmwareType, double progress) {
        // Progress only redraws the row; it does not start anything new.
        Integer index = entries.firstIndex(entry -> entry.device.equals(device));
        if (index != null) {
            updateProgress(entries.get(index));
        }
    }

    @Override
    public void otapFinished(TDevice device, OtapUpdate.FinishState finishState) {
        // A failed process is retried once. The device is disconnected, the process rebuilt from
        // lastFirmware with its pause state kept and retries raised by one, and the entry queued
        // again. A first failure goes from 0 to 1 retry; a second failure is left as failed.
        Integer index = entries.firstIndex(entry -> entry.device.equals(device));
        if (index != null && getActivity() != null) {
            System.out.println("FINISHED " + device.serialNumber + " " + finishState);
            // Retry Updates
            UpdateEntry entry = entries.get(index);
            if (entry.otap != null && entry.hasFailed() && entry.otap.retries < 1) {
                Comm.disconnect(entry.device);
                int retries = entry.otap.retries;
                boolean wasPaused = entry.otap.isPaused;
                entry.otap.kill();
                entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.lastFirmware);
                entry.otap.isPaused = wasPaused;
                entry.startUpdate = true;
                entry.otap.retries = retries + 1;
            }
            updateDisplay(entries.get(index));
            startNextUpdate();
        }
    }


    //------------------------------------------------------
    // #pragma mark - PageDelegate
    //------------------------------------------------------


    @Override
    public boolean getCurrent() {
        return mCurrent;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Context context() {
        // Gives the application context, or null once detached.
        if (getActivity() != null) {
            return getActivity().getApplicationContext();
        } else {
            return null;
        }
    }

    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.mPageInterface = delegate;
    }

    /**
     * Becoming current resets the warning, wires Back to onBackPressed, hides Next until
     * updateDisplay shows it, starts connecting unless an update already began, and reloads.
     * Leaving clears updateStarted and stops connecting.
     */
    @Override
    public void setCurrent(boolean value) {
        mCurrent = value;

        if (value) {
            hasShownUpdateWarning = false;
            mPageInterface.getLeftButton().setText(R.string.back);
            mPageInterface.getLeftButton().setOnClickListener(view -> onBackPressed());
            mPageInterface.getLeftButton().setVisibility(View.VISIBLE);
            mPageInterface.getRightButton().setVisibility(View.INVISIBLE);
            // This forward listener is replaced by nextPressed once updateDisplay shows Next.
            mPageInterface.getRightButton().setOnClickListener(view -> mPageInterface.forward(1));

            if (!isUpdating()) {
                startConnectProcess();
            }
            tableView.reloadData();
        } else {
            updateStarted = false;
            stopConnectProcess();
        }
    }

    @Override
    public int getTitleId() {
        return R.string.update;
    }

    @Override
    public int getSubtitleId() {
        return R.string.please_wait_while_we_check_the_firmware_is_up_to_date;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * Reflects only the updateStarted flag, not state(), so it stays true after processes finish
     * until the page is left.
     */
    public boolean isUpdating() {
        return updateStarted;
    }

    @Override
    public void retry(List<TDevice> list) { }

    @Override
    public void failed(List<TDevice> list) { }

    @Override
    public String titleForFooter(UITableView tableView, int section) { return ""; }


    /**
     * All devices are disconnected first. If any device still needs an update or lacks loaded
     * basic info, the user must confirm that those devices will not be added.
     */
    private void nextPressed() {
        Comm.disconnectAll();

        if (entries.contains(entry -> entry.needsUpdate() || entry.device.loaded(BasicInfoProcess.class) == null || !entry.device.loaded(BasicInfoProcess.class))) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.updates_skipped)
                    .setMessage(R.string.devices_that_have_not_been_updated_will_not_be_added)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> mPageInterface.forward(1))
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
            showDialog(dialog);
        } else {
            mPageInterface.forward(1);
        }
    }

    /**
     * Sets the gate and begins the paced connection chain, which lets at most two connections run
     * at once.
     */
    private void startConnectProcess() {
        connectProcessRunning = true;
        connectNext();
    }

    /**
     * Each call may start one BLE connection to the first unknown, non-connecting entry, then
     * calls itself to fill a second slot. With three unknown entries A, B and C, it starts A and
     * B; the third call finds two connecting and falls through, and C starts when A or B calls
     * back.
     */
    private void connectNext() {
        UpdateEntry nextDevice = entries.find(updateEntry -> updateEntry.loaded == null && !updateEntry.connecting);

        if (connectProcessRunning && entries.count(updateEntry -> updateEntry.connecting) < 2 && nextDevice != null) {
            nextDevice.connecting = true;
            System.out.println("ATTEMPT CONNECTION");

            Connector.create(nextDevice.device, M.Connection.BLE, (device) -> {
                if (device != null) { // Connected; load the basic info.
                    System.out.println("GET FEATURES");
                    Feature.getFeatures(getContext(), nextDevice.device, new List<Class<? extends Feature>>() {{
                        add(BasicInfoProcess.class);
                    }}, false, response -> {
                        // Loaded is true only for a NO_ERROR reply. The firmware types read from
                        // the device become the child rows, sorted by enum ordinal.
                        nextDevice.loaded = response.response_code == Response.ResponseCode.NO_ERROR;
                        nextDevice.items.clear();
                        nextDevice.items.addAll(nextDevice.device.firmwareVersion.keySet());
                        nextDevice.items.sort((firmwareType, firmwareType1) -> Integer.compare(firmwareType.ordinal(), firmwareType1.ordinal()));
                        // When six or more connections are pending or open, the device is
                        // disconnected after reading, which frees a slot for the rest.
                        if (BluetoothCentral.devicesToConnectTo.size() + BluetoothCentral.getConnections().size() >= 6) {
                            Comm.disconnect(nextDevice.device);
                        }
                        nextDevice.connecting = false;
                        connectNext();
                    });
                } else {
                    System.out.println("NOT CONNECTED");
                    nextDevice.connecting = false;
                    nextDevice.loaded = false;
                    connectNext();
                }
            });

            connectNext();
        } else if (entries.count(updateEntry -> updateEntry.loaded == null) == 0 && getActivity() != null) {
            connectProcessRunning = false;
            FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(candiate -> candiate.device));
        } else {
            // Reached when the gate is off, two connections are already running, or every
            // remaining unknown entry is already connecting.
            System.out.println("FALLTHROUGH");
        }
    }

    private void stopConnectProcess() {
        connectProcessRunning = false;
    }

    /**
     * Marks the entry unknown again so the connect chain picks it up, and restarts the chain.
     */
    private void connectItem(UpdateEntry entry) {
        entry.loaded = null;
        updateDisplay(null);
        startConnectProcess();
    }

    private void viewChangeLog(UpdateEntry entry) {
        if (entry.otap != null) {
            // The device and change logs go to ChangeLogFragment through static fields. Without a
            // navigation stack, ChangeLogActivity is started instead; with no OTAP process,
            // nothing happens.
            ChangeLogFragment.device = entry.device;
            ChangeLogFragment.changeLogs = entry.otap.changeLogs;

            if (navigation != null) {
                navigation.push(new ChangeLogFragment());
            } else {
                startActivity(new Intent(getContext(), ChangeLogActivity.class));
            }
        }
    }

    /**
     * Keeps a single tracked dialog and dismisses the previous one if it is still showing. Callers
     * show the dialog before passing it here.
     */
    private void showDialog(AlertDialog dialog) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = dialog;
    }


    /**
     * Returned by state(); every action except leaving and viewing is tied to IDLE.
     */
    public enum State {
        IDLE,
        UPDATING,
        INSTALLING,
        SETTING_TIME
    }

    /**
     * Holds the views of one device row; updateRow hides all of them before showing the ones that
     * apply.
     */
    public static class UpdateMainViewHolder extends RecyclerView.ViewHolder {
        final ImageView successImage;
        final ProgressBar loadingView;
        final ProgressBar progressView;
        final TextView updateButton;
        final TextView retryButton;
        final TextView fixSerialButton;
        final TextView mainLabel;
        final TextView subLabel;
        final TextView descriptionLabel;
        final ImageView openButton;
        final ImageView arrow;
        final ImageButton infoButton;
        final ImageView errorImage;
        final ImageView unconnectedImage;
        final ImageView connectedBleImage;
        final ImageView connectedWifiImage;
        final ImageButton pickUpdateButton;
        final TextView versionLabel;

        UpdateMainViewHolder(@NonNull View view) {
            super(view);
            this.successImage = view.findViewById(R.id.successImage);
            this.loadingView = view.findViewById(R.id.loadingView);
            this.progressView = view.findViewById(R.id.progressView);
            this.updateButton = view.findViewById(R.id.updateButton);
            this.retryButton = view.findViewById(R.id.retryButton);
            this.fixSerialButton = view.findViewById(R.id.fixSerialButton);
            this.mainLabel = view.findViewById(R.id.mainLabel);
            this.subLabel = view.findViewById(R.id.subLabel);
            this.descriptionLabel = view.findViewById(R.id.descriptionLabel);
            this.openButton = view.findViewById(R.id.openButton);
            this.arrow = view.findViewById(R.id.arrow);
            this.infoButton = view.findViewById(R.id.infoButton);
            this.errorImage = view.findViewById(R.id.errorImage);
            this.unconnectedImage = view.findViewById(R.id.unconnectedImage);
            this.connectedBleImage = view.findViewById(R.id.connectedBleImage);
            this.connectedWifiImage = view.findViewById(R.id.connectedWifiImage);
            this.pickUpdateButton = view.findViewById(R.id.pickUpdateButton);
            this.versionLabel = view.findViewById(R.id.versionLabel);
        }
    }

    /**
     * Holds the views of one firmware child row, filled by updateChild.
     */
    public static class UpdateChildViewHolder extends RecyclerView.ViewHolder {
        final ImageView successImage;
        final ImageView mainImage;
        final ImageView failImage;
        final ProgressBar progressView;
        final TextView mainLabel;
        final TextView subLabel;

        UpdateChildViewHolder(@NonNull View view) {
            super(view);
            this.successImage = view.findViewById(R.id.successImage);
            this.mainImage = view.findViewById(R.id.mainImage);
            this.failImage = view.findViewById(R.id.failImage);
            this.progressView = view.findViewById(R.id.progressView);
            this.mainLabel = view.findViewById(R.id.mainLabel);
            this.subLabel = view.findViewById(R.id.subLabel);

        }
    }
}
