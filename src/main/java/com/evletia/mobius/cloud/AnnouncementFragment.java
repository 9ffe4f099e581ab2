/*
 * Shows the selected tank's announcements in a one-section table and acts on taps. The list
 * combines stored account announcements with entries derived from the tank on each call to
 * announcements(): firmware updates (code 4), a clock more than two hours off (code 5), device
 * errors (code 2) and serial mismatches (code 3). A tap goes through announcementSelected, which
 * picks a bottom sheet, navigation, a clock reset or a plain alert by code. The result returns
 * through DismissCallback or the ErrorAnnouncementProcess listener, after which the list is
 * rebuilt and the table reloaded. clearAnnouncement records a dismissal by setting flags on the
 * tank, its devices or the account settings.
 */
package com.evletia.mobius.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Announcement;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.DashboardFragment;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Date;

import org.javatuples.Pair;

public class AnnouncementFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, MenuProvider, ErrorAnnouncementProcess.Listener {
    /**
     * Rebuilt by announcements() in onCreate and after each dismissal; table row i shows element
     * i.
     */
    List<Announcement> announcements;
    UITableView tableView;
    /**
     * Captured once in onCreate and may be null, in which case only the account announcements are
     * listed.
     */
    Tank tank;

    public AnnouncementFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        // The tank is read first because the derived entries are built from it.
        announcements = announcements(getActivity().getApplication(), tank);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        // The table asks this fragment for its sections, rows and cells through the delegate;
        // header and footer are off, matching the empty titles returned below.
        tableView.delegate = this;
        tableView.hasFooter = false;
        tableView.hasHeader = false;
        tableView.setLight(true);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_announcement, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Only the settings item is handled; returning false leaves any other item to other menu
        // providers.
        if (menuItem.getItemId() == R.id.action_settings) {
            navigation.push(new AnnouncementSettingsFragment());
            return true;
        }
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.notifications);
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return announcements.size();
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.list_item_announcement;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        // cellLayoutId hands out only this layout, so any other ID throws.
        if (layoutId == R.layout.list_item_announcement) {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new AnnouncementCell(view);
        } else {
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof AnnouncementCell)) {
            return;
        }

        AnnouncementCell cell = (AnnouncementCell)viewHolder;
        Announcement announcement = announcements.get(indexPath.row);
        cell.mainLabel.setText(announcement.title);
        cell.subLabel.setText(announcement.message);
        // INVISIBLE keeps the marker's space reserved, so read and unread rows lay out alike.
        cell.newView.setVisibility(announcement.read ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        Announcement announcement = announcements.get(indexPath.row);
        // The first callback flag is ignored here. Only dismiss decides whether clearAnnouncement
        // runs, and the list is rebuilt and reloaded in either case.
        announcementSelected(tank, announcement, this, (dismissWithReboot, dismiss) -> {
            if (dismiss) {
                clearAnnouncement(getContext(), tank, announcement);
            }
            announcements = announcements(getContext(), tank);
            tableView.reloadData();
        });

        return true;
    }

    @Override
    public void dismiss(Announcement announcement, ErrorAnnouncementProcess.ErrorAnnouncementFinishState finishState) {
        // ERROR_RESOLVED and ERROR_EXISTS both clear the announcement and refresh the list.
        // DISCONNECTED only opens device setup when no devices remain, and leaves the list as it
        // is. Any other state does nothing.
        switch (finishState) {
            case ERROR_RESOLVED:
            case ERROR_EXISTS:
                clearAnnouncement(getContext(), tank, announcement);
                announcements = announcements(getContext(), tank);
                tableView.reloadData();
                break;
            case DISCONNECTED:
                DeviceSetupActivity.showIfNoDevices(getActivity());
                break;
        }
    }

    /**
     * Looks up the three views once when the row is inflated, so rebinding does not search the
     * view tree again.
     */
    private static class AnnouncementCell extends RecyclerView.ViewHolder {
        final TextView mainLabel;
        final TextView subLabel;
        final ImageView newView;

        AnnouncementCell(View view) {
            super(view);
            mainLabel = view.findViewById(R.id.mainLabel);
            subLabel = view.findViewById(R.id.subLabel);
            newView = view.findViewById(R.id.newView);
        }
    }

    /**
     * Appends the derived entries after the account announcements: firmware first, then clock,
     * then each device's error and serial entries in device order. The list returned by
     * AccountSettings is the one that receives the additions.
     */
    public static List<Announcement> announcements(Context context, Tank tank) {
        List<Announcement> announcements = AccountSettings.announcements(context);

        if (tank != null) {
            // Display firmware update if required.
            int count = tank.devices.count(d -> !d.needsFirmwareUpdate(context).isEmpty());
            if (count > 0) {
                String firmwareMessage;
                if (count == 1) {
                    firmwareMessage = context.getString(R.string.device_has_a_firmware_update_available);
                } else {
                    firmwareMessage = context.getString(R.string.i_devices_have_firmware_updates_available, count);
                }
                announcements.add(new Announcement(4, tank.getId(), context.getString(R.string.update_available), firmwareMessage, tank.firmwareDismissed));
            }

            // Display incorrect, date/time if it differs by more than 2 hours.
            if (!tank.timeOverride && tank.getDateTime() != null && Math.abs(tank.getDateTime().epochDate().getTime() - new Date().getTime()) > (1000 * 60 * 60 * 2)) {
                // The threshold is 7,200,000 ms; e.g. a tank clock three hours ahead gives a
                // difference of 10,800,000, which adds this entry. It is always unread, and it
                // stops appearing once timeOverride is set.
                announcements.add(new Announcement(5, tank.getId(), context.getString(R.string.your_devices_clock_is_incorrect), context.getString(R.string.tap_to_fix), false));
            }

            // Display announcements for errors and alternate serial numbers.
            for (TDevice device : tank.devices) {
                // Reported only once errorStateLoaded is set. The title is the device name, or the
                // short model name followed by the serial in brackets when the name is empty. The
                // entry counts as read only while errorDismissed equals the current error, so a
                // different new error shows as unread again. The serial number is the key that
                // later lookups use.
                if (device.errorState != M.ErrorState.NoError && device.errorStateLoaded) {
                    Announcement errorAnnouncement = new Announcement(2, device.serialNumber, device.name.isEmpty() ? device.model.getShortName() + " (" + device.serialNumber + ")" : device.name, device.errorState.getName(context), device.errorDismissed == device.errorState);
                    announcements.add(errorAnnouncement);
                }

                // Needs an alternate serial that CommDevice.isValidSerial rejects and a device
                // that canSetSerial; its read state comes from alternateSerialErrorDismissed.
                if (device.alternateSerial != null && !CommDevice.isValidSerial(device.alternateSerial) && device.canSetSerial()) {
                    Announcement errorAnnouncement = new Announcement(3, device.serialNumber, device.name.isEmpty() ? device.model.getShortName() + " (" + device.serialNumber + ")" : device.name, context.getString(R.string.serial_mismatch), device.alternateSerialErrorDismissed);
                    announcements.add(errorAnnouncement);
                }
            }
        }

        return announcements;
    }

    /**
     * Callers here pass (true, true) from the dismiss button, (true, false) after a successful
     * clock save and (false, false) from the plain alert's buttons.
     */
    public interface DismissCallback {
        void onDismiss(boolean dismissWithReboot, boolean dismiss);
    }

    /**
     * Dispatches on code, object type and fragment type. An announcement that matches no specific
     * branch, including one whose fragment is not the required type, ends in the plain alert shown
     * by show().
     */
    public static void announcementSelected(Tank tank, Announcement announcement, Fragment fragment, DismissCallback dismissCallback) {
        // The error sheet is offered only to fragments that implement
        // ErrorAnnouncementProcess.Listener, and only while the tank still has a device with the
        // announced serial.
        if (announcement.code == 2 && announcement.object instanceof String && tank != null && fragment instanceof ErrorAnnouncementProcess.Listener) {
            Pair<BottomSheetDialog, View> data = BottomSheetHelper.create(fragment.getActivity(), (ViewGroup) fragment.getView(), R.layout.fragment_error_announcement_dialog);
            BottomSheetDialog dialog = data.getValue0();
            View view = data.getValue1();

            TextView titleTextView = view.findViewById(R.id.title);
            Button rebootButton = view.findViewById(R.id.rebootButton);
            Button helpButton = view.findViewById(R.id.helpButton);
            Button dismissButton = view.findViewById(R.id.dismissButton);
            Button cancelButton = view.findViewById(R.id.cancelButton);
            View line = view.findViewById(R.id.separator2);

            TDevice device = tank.devices.find(d -> d.serialNumber.equals(announcement.object));
            if (device == null) {
                // With no matching device the method returns before any button is wired or any
                // text is set.
                return;
            }

            titleTextView.setText(device.serialNumber);

            rebootButton.setOnClickListener(v -> {
                // Reboot hands off to ErrorAnnouncementProcess on the child fragment manager, and
                // the sheet closes at once.
                ErrorAnnouncementProcess.create(fragment.getChildFragmentManager(), tank, announcement);
                dialog.dismiss();
            });

            helpButton.setOnClickListener(v -> {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(helpLink(device)));
                fragment.startActivity(viewIntent);
                dialog.dismiss();
            });

            // Dismiss is offered only while this error has not already been dismissed; otherwise
            // the button and its separator are hidden.
            if (device.errorDismissed != device.errorState) {
                dismissButton.setOnClickListener(v -> {
                    dismissCallback.onDismiss(true, true);
                    dialog.dismiss();
                });
            } else {
                dismissButton.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }

            cancelButton.setOnClickListener(v -> dialog.dismiss());
        } else if (announcement.code == 3 && announcement.object instanceof String && tank != null && fragment instanceof DashboardFragment) {
            // Settings is pushed before the update screen, so going back from the update screen
            // lands on settings. The code 4 branch below does the same without a device check.
            TDevice device = tank.devices.find(d -> d.serialNumber.equals(announcement.object));
            if (device != null) {
                ((DashboardFragment)fragment).navigation.push(new SettingsFragment());
                ((DashboardFragment)fragment).navigation.push(new UpdateFragment(tank));
            }
        } else if (announcement.code == 4 && announcement.object instanceof Integer && fragment instanceof DashboardFragment) {
            ((DashboardFragment)fragment).navigation.push(new SettingsFragment());
            ((DashboardFragment)fragment).navigation.push(new UpdateFragment(tank));
        } else if (announcement.code == 5 && announcement.object instanceof Integer && tank != null && !tank.devices.isEmpty() && tank.getDateTime() != null && fragment.getActivity() != null) {
            // The clock fix needs at least one device and a known date-time; the first device is
            // the one passed to saveTimeAsNow.
            FragmentActivity activity = fragment.getActivity();
            FragmentManager manager = activity.getSupportFragmentManager();

            LoadingDialog loadingDialog = new LoadingDialog();
            // The tag lets the response handler find and remove this dialog later.
            loadingDialog.show(manager, "loading_dialog");
            tank.getDateTime().saveTimeAsNow(activity, tank.devices.get(0), true, response -> {
                // UI work is moved onto the main thread, whichever thread delivers the response.
                activity.runOnUiThread(() -> {
                    Fragment prev = manager.findFragmentByTag("loading_dialog");
                    if (prev != null) {
                        try {
                            // commitNow removes the dialog synchronously. Any exception is
                            // ignored, so the response is still handled.
                            manager.beginTransaction().remove(prev).commitNow();
                        } catch (Exception e) {
                        }
                    }

                    FsciConfirmResponse r = new FsciConfirmResponse(response);
                    // On success the callback gets (true, false): nothing is cleared, and the
                    // caller only rebuilds its list. On failure an error message is shown and the
                    // callback is not called.
                    if (r.response_code == Response.ResponseCode.NO_ERROR) {
                        dismissCallback.onDismiss(true, false);
                    } else {
                        new ErrorMessage(activity, r.getResponseCode(), false);
                    }
                });
            });
        } else {
            show(tank, announcement, fragment.getActivity(), dismissCallback);
        }
    }

    /**
     * The plain alert clears the announcement itself before calling back with (false, false). The
     * caller therefore rebuilds its list without clearing it a second time.
     */
    static void show(Tank tank, Announcement announcement, FragmentActivity activity, DismissCallback dismissCallback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(announcement.title)
                .setMessage(announcement.message)
                .setPositiveButton(R.string.okay, (dialog, whichButton) -> {
                    clearAnnouncement(activity.getApplicationContext(), tank, announcement);
                    dismissCallback.onDismiss(false, false);
                });

        if (announcement.code == 2 && announcement.object instanceof String && tank != null) {
            TDevice device = tank.devices.find(d -> d.serialNumber.equals(announcement.object));
            if (device != null) {
                // Help is added only for a device error whose device is still in the tank. It also
                // clears the announcement before opening the help page.
                dialogBuilder.setNeutralButton(R.string.help, (dialog, whichButton) -> {
                    clearAnnouncement(activity.getApplicationContext(), tank, announcement);
                    dismissCallback.onDismiss(false, false);
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(helpLink(device))));
                });
            }
        }

        dialogBuilder.create().show();
    }

    /**
     * Rules are checked in order, and the first match wins. Stall and lock errors, plus open- and
     * closed-loop errors for two primitives, map to per-product articles. Power, speed, fan, dose
     * and LED or thermal errors follow. Anything else gets a general support page chosen by isEtm.
     * For example, VectraV1 with StuckInOpenLoop matches the second rule, while VorTechV1 with
     * StuckInOpenLoop matches no rule and gets the general page.
     */
    public static String helpLink(TDevice device) {
        if (device.primitive == M.PrimitiveType.VorTechV1 && (device.errorState == M.ErrorState.LockDetectionCurrentLimit || device.errorState == M.ErrorState.Stall)) {
            return "https://support.pump-maker.example/hc/en-us/articles/360018901993-VorTech-Controller-is-flashing-Red-Green";
        } else if (device.primitive == M.PrimitiveType.VectraV1 && (device.errorState == M.ErrorState.LockDetectionCurrentLimit || device.errorState == M.ErrorState.Stall || device.errorState == M.ErrorState.StuckInOpenLoop || device.errorState == M.ErrorState.StuckInClosedLoop)) {
            return "https://support.pump-maker.example/hc/en-us/articles/360013340473-Vectra-Motor-Cleaning-Procedure";
        } else if (device.primitive == M.PrimitiveType.TurtleV1 && (device.errorState == M.ErrorState.LockDetectionCurrentLimit || device.errorState == M.ErrorState.Stall)) {
            return "https://support.light-maker.example/hc/en-us/articles/23296998251031-Axis-20-40-and-90-cleaning-procedure";
        } else if (device.primitive == M.PrimitiveType.AlpacaV1 && (device.errorState == M.ErrorState.LockDetectionCurrentLimit || device.errorState == M.ErrorState.Stall)) {
            return "https://support.light-maker.example/hc/en-us/articles/23296844147351-Cleaning-Procedure-for-Orbit-2-4";
        } else if (device.primitive == M.PrimitiveType.PumpV1 && (device.errorState == M.ErrorState.LockDetectionCurrentLimit || device.errorState == M.ErrorState.Stall || device.errorState == M.ErrorState.StuckInOpenLoop || device.errorState == M.ErrorState.StuckInClosedLoop)) {
            return "https://support.light-maker.example/hc/en-us/articles/1500000437621-Nero-Red-Blue-Flashing-Error";
        } else if (device.errorState == M.ErrorState.OverCurrent || device.errorState == M.ErrorState.OverVoltage || device.errorState == M.ErrorState.UnderVoltage || device.errorState == M.ErrorState.PowerSupply) {
            // The same power-error group leads to a different page depending on whether the model
            // isEtm.
            if (device.model.isEtm()) {
                return "https://support.pump-maker.example/hc/en-us/articles/26302029051287-Power-Supply-Specs-Output";
            } else {
                return "https://support.light-maker.example/hc/en-us/articles/26303171441943-Power-Supply-Specs-Output";
            }
        } else if (!device.model.isEtm() && device.errorState == M.ErrorState.AbnormalSpeed) {
            return "https://support.light-maker.example/hc/en-us/articles/26304565117591-App-Abnormal-Speed";
        } else if (device.errorState == M.ErrorState.FanFault) {
            return "https://support.pump-maker.example/hc/en-us/articles/26306639354007-Fan-Fault";
        } else if (device.errorState == M.ErrorState.DoseStartMaxDoseRateExceeded || device.errorState == M.ErrorState.DoseStartMaxDoseVolumeExceeded) {
            return "https://support.pump-maker.example/hc/en-us/articles/26307254001687-Versa-max-Dose-Rate";
        } else if (device.errorState == M.ErrorState.DoseStartMinDoseRateExceeded) {
            return "https://support.pump-maker.example/hc/en-us/articles/26307398850455-Versa-Min-Dose-Error";
        } else if (device.errorState == M.ErrorState.DoseStartPositionOutOfSync) {
            return "https://support.pump-maker.example/hc/en-us/articles/360048618114-Versa-Set-Home";
        } else if (device.errorState == M.ErrorState.Thermistor || device.errorState == M.ErrorState.LEDChannelShortCircuit || device.errorState == M.ErrorState.LEDChannelCurrentLeak || device.errorState == M.ErrorState.LEDChannelOpenCircuit || device.errorState == M.ErrorState.LEDClusterThermistor || device.errorState == M.ErrorState.LEDClusterOverTemp) {
            return "https://support.app-maker.example/hc/en-us/articles/360045469554-Contact-Us";
        }

        // Reached for any error state, or model and error pair, not covered above.
        return device.model.isEtm() ? "https://support.pump-maker.example/" : "https://support.light-maker.example/";
    }

    /**
     * Through the fall-through, a code sets its own flag plus every flag below it. For example,
     * code 3 marks the serial mismatch dismissed, then sets firmwareDismissed and timeOverride on
     * the tank, while code 5 sets only timeOverride. An unknown code changes nothing.
     */
    public static void clearAnnouncement(Context context, Tank tank, Announcement announcement) {
        // Each case deliberately falls through to the ones below it.
        switch (announcement.code) {
            case 1:
                // For code 1 the object is the Long ID that AccountSettings clears.
                if (announcement.object instanceof Long) {
                    AccountSettings.clearAnnouncement(context, (Long)announcement.object);
                }
            case 2:
                if (announcement.object instanceof String && tank != null) {
                    TDevice device = tank.devices.find(d -> d.serialNumber.equals(announcement.object));
                    if (device != null) {
                        // Storing the current error, not a plain flag, lets a later different
                        // error show as unread in announcements().
                        device.errorDismissed = device.errorState;
                    }
                }
            case 3:
                if (announcement.object instanceof String && tank != null) {
                    TDevice device = tank.devices.find(d -> d.serialNumber.equals(announcement.object));
                    if (device != null) {
                        device.alternateSerialErrorDismissed = true;
                    }
                }
            case 4:
                if (tank != null) {
                    tank.firmwareDismissed = true;
                }
            case 5:
                if (tank != null) {
                    // Setting timeOverride makes announcements() skip the clock check for this
                    // tank.
                    tank.timeOverride = true;
                }
            default:
                break;
        }
    }
}
