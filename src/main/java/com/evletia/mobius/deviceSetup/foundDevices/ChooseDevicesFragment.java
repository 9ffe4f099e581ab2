/*
 * Runs a device-setup wizard page that shows scanned devices in a child FoundDevicesFragment,
 * chooses which are listed and which can be selected, and enables Next once at least one is
 * selected. The hosting wizard reaches it through the inherited delegate: setCurrent sets up the
 * Back/Cancel and Next buttons and starts scanning, while devicesChanged keeps Next in step with
 * the selection. A long press opens a bottom sheet of per-device actions. Update and downgrade go
 * through ConnectDeviceDialog, which reports back through connectFinished with a key. The device
 * and the work to do are then handed on through static fields: ConnectDeviceDialog.device,
 * UpdateFragment.entries and DowngradeActivity.device/otap.
 */
package com.evletia.mobius.deviceSetup.foundDevices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.ConnectDeviceDialog;
import com.evletia.mobius.deviceSetup.PageBaseFragment;
import com.evletia.mobius.deviceSetup.SerialFixer.SerialFixerActivity;
import com.evletia.mobius.deviceSetup.identifyDevice.IdentifyDeviceDialog;
import com.evletia.mobius.legacy.DowngradeActivity;
import com.evletia.mobius.legacy.LegacyFoundActivity;
import com.evletia.mobius.settings.firmwareUpdate.UpdateEntry;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.utilities.ErrorMessage;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

import org.javatuples.Pair;

public class ChooseDevicesFragment extends PageBaseFragment
    implements FoundDevicesFragment.FoundDevicesDelegate, ConnectDeviceDialog.Callback {

  /**
   * Null means the devices are for a new tank. It chooses the subtitle, how far Back steps (1 for
   * a new tank, 2 for an existing one), and what isDeviceEnabled compares against.
   */
  public Tank currentTank = null;

  /**
   * onCreateView replaces this instance with the tagged child it finds, or with a newly added one,
   * so calls made before the view exists reach an unattached list.
   */
  private FoundDevicesFragment mFoundDevicesFragment = new FoundDevicesFragment();

  @Override
  public boolean isValid() {
      return mFoundDevicesFragment.getSelectedDevices().size() > 0;
  }

  @Override
  public int getTitleId() {
    return R.string.device_search;
  }

  @Override
  public int getSubtitleId() {
    return (currentTank == null) ? R.string.tap_to_select_the_devices_you_wish_to_add_to_your_new_tank : R.string.tap_to_select_the_devices_you_wish_to_add_to_your_existing_tank;
  }

  @Override
  public String getTankName() {
    return tankName;
  }

  /**
   * Stays empty unless a caller sets it; getTankName returns it as is.
   */
  public String tankName = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
      
    View view = inflater.inflate(R.layout.fragment_choose_devices, container, false);

    FrameLayout frameLayout = view.findViewById(R.id.fragment_container);

    FragmentManager fragmentManager = getChildFragmentManager();
    // After a configuration change the child manager restores the list under the "foundDevices"
    // tag, so reusing it avoids adding a second copy.
    Fragment existingFragment = fragmentManager.findFragmentByTag("foundDevices");

    //Determine if the fragment is already loaded or not.
    mFoundDevicesFragment = (FoundDevicesFragment) existingFragment;
    if (mFoundDevicesFragment == null) {
        mFoundDevicesFragment = new FoundDevicesFragment();
        fragmentManager.beginTransaction().add(frameLayout.getId(), mFoundDevicesFragment, "foundDevices").commit();
    }

    Button addLegacyButton = view.findViewById(R.id.add_legacy);
    addLegacyButton.setOnClickListener(v -> addLegacy());

    // The legacy button stays visible when M.BETA is set or the context is null; otherwise it is
    // shown only when the account has permission 1 or 2.
    if (!M.BETA && getContext() != null){
        if (!AccountSettings.hasPermission(2L) && !AccountSettings.hasPermission(1L))
            addLegacyButton.setVisibility(View.GONE);
    }
    
    return view;
  }

  private void addLegacy() {
      startActivity(new Intent(getActivity(), LegacyFoundActivity.class));
  }

  @Override
  public void setCurrent(boolean current) {
    super.setCurrent(current);

    if (delegate != null && current) {
        // The shared update list is reset every time this page becomes current.
        UpdateFragment.entries = new List<>();

        // On the first page the left button cancels the whole wizard; on a later page it steps
        // back.
        if (delegate.getIndex(this) == 0) {
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setOnClickListener(v -> delegate.close());
        } else {
            delegate.getLeftButton().setText(R.string.back);
            delegate.getLeftButton().setOnClickListener(v -> delegate.backward((currentTank == null) ? 1 : 2));
        }

        delegate.getRightButton().setText(R.string.next);
        delegate.getLeftButton().setVisibility(View.VISIBLE);
        delegate.getRightButton().setVisibility(View.VISIBLE);
        delegate.getRightButton().setEnabled(isValid());

        delegate.getRightButton().setOnClickListener(v -> delegate.forward(1));

        // Scanning runs only while this page is current; leaving the page unregisters it, and
        // resumeCurrent/pauseCurrent mirror the same pairing.
        mFoundDevicesFragment.startScan();
    } else
        mFoundDevicesFragment.unregister();
  }

  @Override
  public void resumeCurrent() {
      super.resumeCurrent();

      mFoundDevicesFragment.startScan();
  }

  @Override
  public void pauseCurrent() {
      super.pauseCurrent();

      mFoundDevicesFragment.unregister();
  }

  public List<TDevice> getSelectedDevices() {
      return mFoundDevicesFragment.getSelectedDevices();
  }

  @Override
  public boolean isDeviceValid(TDevice device) {

      // A device is listed only if it is not yet in any tank or its pan id is invalid. With
      // M.MYAI, a device that passes that check must also be one of the named models; if the model
      // does not match, control falls through to return false.
      if (M.MYAI) {
          if (!TankList.list(getContext()).allDevices().contains(device) || !Tank.isValidPanId(device.panId))
              if (device.model == M.Model.Nero5 || device.model == M.Model.Nero3 || device.model == M.Model.Slack || device.model.isAiLightQca() || device.model.isSaddle())
                  return true;
      } else if (M.BETA) {
          // Here all three must hold together. For example, a new device with an invalid pan id
          // that carries the legacy flag is not listed.
          return !TankList.list(getContext()).allDevices().contains(device) && !Tank.isValidPanId(device.panId) && !device.flags.legacy;
      } else {
          // A Nero3 that is already in a tank and has a valid pan id fails this gate, so it
          // returns false before any model check is made.
          if ((!TankList.list(getContext()).allDevices().contains(device) || !Tank.isValidPanId(device.panId)) && getContext() != null) {

              // Permission 4 gates these models and permission 8 gates the models below. Chalupa,
              // Coffee and non-legacy ETM devices need no permission.
              if ((device.model == M.Model.Nero3 || device.model == M.Model.Nero5 || device.model == M.Model.Slack || device.model.isTurtle() || device.model == M.Model.Alpaca2 || device.model == M.Model.Alpaca4)
                      && AccountSettings.hasPermission(4L))
                  return true;

              if ((device.model.isAiLightQca() || device.model.isSaddle()) && AccountSettings.hasPermission(8L))
                  return true;

              if (device.model == M.Model.Chalupa)
                  return true;

              if (device.model == M.Model.Coffee1 || device.model == M.Model.Coffee2)
                  return true;

              if (!device.flags.legacy && device.model.isEtm())
                  return true;
          }
      }

      return false;
    }

  @Override
  public boolean isDeviceEnabled(TDevice device) {
      boolean hmi = device.canSupportHmi();

      // && binds before ||, so an unselected Cowboy is disabled if the current tank already has a
      // Cowboy, or if any Cowboy is already selected. Only one Cowboy is allowed.
      if (device.model == M.Model.Cowboy && !device.selected) {
          if (currentTank != null && currentTank.devices.contains(other -> other.model == M.Model.Cowboy) || getSelectedDevices().contains(device1 -> device1.model == M.Model.Cowboy))
              return false;
      }
    
    if (currentTank != null) {
      if(M.MYAI) {
          // A device can be picked only if its HMI capability matches the group. For example, if
          // the tank holds an HMI device and this device cannot support HMI, the comparison is
          // true == false and the device is disabled.
          return currentTank.devices.contains(other -> other.supportsHmi()) == hmi;
      } else {
          // A device with no subgroup is disabled only if it is lighting; any other device goes on
          // to the HMI check.
          if (Tank.getSubGroupForLight(device, getSelectedDevices(), currentTank.devices) == null) //Make sure that this light can actually be added to the tank.
              if (device.model.categoryGuess()== M.DeviceCategory.Lighting)
                  return false;

          return currentTank.devices.contains(other -> other.supportsHmi()) == hmi; //Make sure that this device can be added to the current tank.
      }
    } else if (getSelectedDevices().size() > 0){
        // For a new tank the selection itself sets the HMI side, and the first pick is always
        // enabled.
        return getSelectedDevices().contains(device1 -> device1.canSupportHmi()) == hmi;
    }

    return true;
  }

  @Override
  public void devicesChanged() {
      // The delegate is null while the page is not attached to a wizard, so the Next button is not
      // touched then.
      if (delegate != null)
        delegate.getRightButton().setEnabled(isValid());
  }

  @Override
  public void longPressed(List<TDevice> devices) {
    if (getActivity() == null)
      return;

    // Only the first device of the long-pressed list is acted on.
    TDevice device = devices.get(0);

    Pair<BottomSheetDialog, View> bottomSheet = BottomSheetHelper.create(getActivity(), (ViewGroup)getView(), R.layout.fragment_choose_devices_sheet_dialog);
    BottomSheetDialog dialog = bottomSheet.getValue0();
    View sheetView = bottomSheet.getValue1();

    Button identifyButton = sheetView.findViewById(R.id.identifyButton);
    Button updateButton = sheetView.findViewById(R.id.updateButton);
    Button downgradeButton = sheetView.findViewById(R.id.downgradeButton);
    Button serialButton = sheetView.findViewById(R.id.serialButton);
    Button cancelButton = sheetView.findViewById(R.id.cancelButton);

    View separator1 = sheetView.findViewById(R.id.separator1);
    View separator2 = sheetView.findViewById(R.id.separator2);
    View separator3 = sheetView.findViewById(R.id.separator3);

    identifyButton.setOnClickListener(v -> {
        IdentifyDeviceDialog.create(device).show(getChildFragmentManager(), "identify_dialog");
        dialog.dismiss();
    });

    cancelButton.setOnClickListener(v -> dialog.dismiss());

      // With M.MYAI the sheet offers only identify and cancel, so all the other buttons and their
      // separators are hidden.
      if (!M.MYAI) {
          updateButton.setOnClickListener(v -> {
              // Both update and downgrade share the "connect_dialog" tag and are told apart by the
              // key passed back to connectFinished.
              ConnectDeviceDialog.create(KEY_UPDATE_DIALOG, device).show(getChildFragmentManager(), "connect_dialog");
              dialog.dismiss();
          });

          if (device.model.canDowngrade()) {
              downgradeButton.setOnClickListener(v -> {
                  ConnectDeviceDialog.create(KEY_DOWNGRADE_DIALOG, device).show(getChildFragmentManager(), "connect_dialog");
                  dialog.dismiss();
              });
          }else {
              downgradeButton.setVisibility(View.GONE);
              separator2.setVisibility(View.GONE);
          }

          // The serial fixer is offered only when the model can set a serial number and the
          // current one fails CommDevice.isValidSerial.
          if (device.model.canSetSerial() && !CommDevice.isValidSerial(device.serialNumber)) {
              serialButton.setOnClickListener(v -> {
                  // Marks the list to refresh when this screen resumes after SerialFixerActivity.
                  mFoundDevicesFragment.forceRefreshOnResume = true;
                  Intent intent = new Intent(getActivity(), SerialFixerActivity.class);
                  // The device is sent to the other activity as JSON, using TankList's Gson.
                  intent.putExtra("KEY_DEVICE", TankList.getGson().toJson(device));
                  startActivity(intent);
                  dialog.dismiss();
              });
          } else {
              serialButton.setVisibility(View.GONE);
              separator3.setVisibility(View.GONE);
          }
      } else {
          updateButton.setVisibility(View.GONE);
          separator1.setVisibility(View.GONE);
          downgradeButton.setVisibility(View.GONE);
          separator2.setVisibility(View.GONE);
          serialButton.setVisibility(View.GONE);
          separator3.setVisibility(View.GONE);
      }

  }

  private static final String KEY_UPDATE_DIALOG = "UPDATE";
  private static final String KEY_DOWNGRADE_DIALOG = "DOWNGRADE";

  @Override
  public void connectFinished(String key, boolean success) {
    System.out.println("Connect Finished: " + key);
    // The update path runs whatever the value of success, and it reads ConnectDeviceDialog.device.
    if (key.equals(KEY_UPDATE_DIALOG)) {
      UpdateFragment.entries.clear();

      for (TDevice device : new List<TDevice>() {{add(ConnectDeviceDialog.device);}}) {
        // If there are no installable images, nothing is added, but SingleUpdateActivity is still
        // started with an empty entries list.
        List images = device.installableImages();

        if (images != null) {
          images.each((List.GenericFunction<Pair>) image -> {
            // Each installable image's firmware type, and the main bootloader, get version
            // {0,0,0}. The device is then marked as having its basic info loaded before its entry
            // is built.
            device.firmwareVersion.put((M.FirmwareType) image.getValue0(), new byte[]{0, 0, 0});
          });

          device.firmwareVersion.put(M.FirmwareType.MainMicroBootloader, new byte[]{0, 0, 0});
          device.loaded(BasicInfoProcess.class, true);

          device.primitive = device.model.primitiveGuess();
          UpdateFragment.entries.add(new UpdateEntry(device, true));
        }
      }

      // UpdateFragment.entries is static and is filled before this activity starts.
      startActivity(new Intent(getActivity(), SingleUpdateActivity.class));

    } else if (key.equals(KEY_DOWNGRADE_DIALOG)) {
      if (success) {
            // requireNonNull throws if the RadioType key maps to null. For K32W radios, downgrade
            // is refused with a toast.
            if (ConnectDeviceDialog.device.hardwareInfo.containsKey(M.HardwareInfo.RadioType) && Objects.requireNonNull(ConnectDeviceDialog.device.hardwareInfo.get(M.HardwareInfo.RadioType))[0] == M.RadioType.K32W.getValue()) { /* K32W device */
                Toast.makeText(getContext(), R.string.downgrading_is_not_supported_on_this_device, Toast.LENGTH_LONG).show();
            } else {
                // The downgrade target is passed through static fields, and otap is cleared so no
                // earlier package carries over.
                DowngradeActivity.device = ConnectDeviceDialog.device;
                DowngradeActivity.otap = null;
                startActivity(new Intent(getContext(), DowngradeActivity.class));
            }
        } else
            new ErrorMessage(getActivity(), Response.ResponseCode.FAILED_TO_CONNECT, false);
    }
  }

}
