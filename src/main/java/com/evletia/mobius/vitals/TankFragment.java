/*
 * Hosts the selected tank's main screen: a tank image and a segmented control that shows either
 * the dashboard or the device list child fragment. On each resume it registers a receiver for
 * three broadcast actions that call updateDisplay. If not yet connected, it either opens the
 * failure screen or clears cached device state and connects through Connector. A successful time
 * request from a device is what sets connected to true. That flag enables the child views and menu
 * items, and it is kept across recreation through the saved instance state.
 */
package com.evletia.mobius.vitals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentContainerView;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.http.TankImageDownloader;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.AnnouncementFragment;
import com.evletia.mobius.dashboard.DashboardFragment;
import com.evletia.mobius.dashboard.WidgetCategoryFragment;
import com.evletia.mobius.deviceList.DeviceCollectionFragment;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.scenes.SceneListFragment;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.tankList.FailedActivity;
import com.evletia.mobius.utilities.PictureDialog;

public class TankFragment extends BaseNavFragment implements PictureDialog.Listener, MenuProvider
{
    private ImageView tankImage;
    /**
     * Becomes true only after a successful time response in getTime; until then updateDisplay
     * disables controls and onPrepareMenu hides most actions.
     */
    public boolean connected = false;

    private Tank tank;

    private DashboardFragment dashboardFragment;
    private FragmentContainerView dashboardContainer;

    private DeviceCollectionFragment deviceListFragment;
    private FragmentContainerView deviceListContainer;

    private RadioGroup segmentedControl;
    private final BroadcastReceiver updateDisplayCallback = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            System.out.println("UPDATE DISPLAY CALLBACK");
            updateDisplay();
        }
    };

    public TankFragment()
    {
        super(R.layout.fragment_tank);
    }

    private static final String KEY_CONNECTED = "CONNECTED";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The tank is read once per fragment instance from the shared tank list's current
        // selection; later code assumes it is non-null.
        tank = TankList.list(getContext()).getSelectedTank();

        if (savedInstanceState != null)
        {
            connected = savedInstanceState.getBoolean(KEY_CONNECTED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        tankImage = view.findViewById(R.id.tankImage);

        dashboardFragment = (DashboardFragment)getChildFragmentManager().findFragmentById(R.id.dashboardContainer);
        deviceListFragment = (DeviceCollectionFragment)getChildFragmentManager().findFragmentById(R.id.devicesContainer);

        dashboardContainer = view.findViewById(R.id.dashboardContainer);
        deviceListContainer = view.findViewById(R.id.devicesContainer);

        segmentedControl = view.findViewById(R.id.segmentedControl);
        segmentedControl.setOnCheckedChangeListener((group, checkedId) ->
        {
            // The menu is rebuilt because onPrepareMenu shows the add-widget action only while the
            // dashboard segment is checked.
            navigation.invalidateOptionsMenu();

            stopEditing();

            // INVISIBLE rather than GONE keeps both containers laid out, so the hidden child
            // fragment keeps its views.
            dashboardContainer.setVisibility(checkedId == R.id.dashboardButton ? View.VISIBLE : View.INVISIBLE);
            deviceListContainer.setVisibility(checkedId == R.id.devicesButton ? View.VISIBLE : View.INVISIBLE);
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION");
        filter.addAction("mobius.DEFAULT_TANK_IMAGE_CHECK_COMPLETE");
        filter.addAction("app.mobius.cloud.NOTIFICATION_TANK_IMAGE_UPDATED");
        // From API 33, runtime-registered receivers must declare an export flag; NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getContext().registerReceiver(updateDisplayCallback, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            getContext().registerReceiver(updateDisplayCallback, filter);
        }

        // Refreshes right away because the receiver was unregistered while paused and would have
        // missed any broadcasts sent then.
        updateDisplay();

        if (!connected)
        {
            // && binds tighter than ||, so this reads as (Bluetooth and location on) or (account
            // permission 16 and some device supports Wi-Fi); only when neither holds is the
            // failure screen opened.
            if (((BluetoothCentral.isBluetoothEnabled() && Comm.isLocationEnabled()) || AccountSettings.hasPermission(16) && tank.devices.contains(device -> device.supportsWifi())) == false)
            {
                Intent intent = new Intent(getActivity(), FailedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else
            {
                // Clears the tank's time and each device's loaded data, error state, alternate
                // serial and scene activity so nothing from a previous connection is shown while
                // reconnecting.
                tank.setDateTime(null);

                tank.syncImage(getContext());

                for (TDevice device : tank.getDevices())
                {
                    device.clearLoaded(null);
                    device.errorStateLoaded = false;
                    device.alternateSerial = null;
                    device.alternateSerialErrorDismissed = false;

                    if (device.scenes != null)
                    {
                        device.scenes.demoScene.active(false);
                        device.scenes.scenes.each(s -> s.active(false));
                    }
                }

                // The callback receives the connected device or null; a null device goes to
                // notConnected, while a non-null one goes on to the time request that completes
                // the connection.
                Connector.create(tank, device ->
                {
                    if (device != null)
                    {
                        getTime(device);
                    } else
                    {
                        notConnected();
                    }
                });
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // unregisterReceiver throws when the receiver is not registered, so a pause without a
        // matching registration is tolerated.
        try
        {
            getContext().unregisterReceiver(updateDisplayCallback);
        }
        catch (Exception e)
        {
            // receiver was not registered
        }
    }

    /**
     * Work is posted to the UI thread because it is called from broadcast and request callbacks;
     * it does nothing once the fragment has no activity.
     */
    private void updateDisplay()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                // A stored tank image is preferred; the downloader's image for the tank id is the
                // fallback, and the view is left unchanged if both are null.
                Bitmap bitmap = tank.getImage(getActivity());
                if (bitmap == null)
                {
                    bitmap = TankImageDownloader.getImageForId(tank.getId());
                }

                if (tankImage != null && bitmap != null)
                {
                    tankImage.setImageBitmap(bitmap);
                }

                for (int i = 0; i < segmentedControl.getChildCount(); i++)
                {
                    segmentedControl.getChildAt(i).setEnabled(connected);
                }

                // Both child fragments are assumed present, which holds only after onViewCreated
                // has found them.
                dashboardFragment.updateDisplay();
                deviceListFragment.updateDisplay();

                if (dashboardFragment.getView() instanceof ViewGroup)
                {
                    enableViewGroup((ViewGroup)dashboardFragment.getView(), connected);
                }

                if (deviceListFragment.getView() instanceof ViewGroup)
                {
                    enableViewGroup((ViewGroup)deviceListFragment.getView(), connected);
                }

                navigation.invalidateOptionsMenu();
            });
        }
    }

    /**
     * Recurses depth first, setting enabled on every descendant but not on viewGroup itself.
     */
    public static void enableViewGroup(ViewGroup viewGroup, boolean enabled)
    {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup)
            {
                enableViewGroup((ViewGroup)view, enabled);
            }
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the whole task, so back navigation cannot return to this
     * screen; the activity check skips this for callbacks arriving after detachment.
     */
    private void notConnected()
    {
        if (getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), FailedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void getTime(CommDevice device)
    {
        // If the connected device is a Cowboy model, the time is requested from another model in
        // the tank when one exists; with only Cowboy devices, the connected one is used.
        CommDevice getTimeDevice = tank.devices.find(d -> d.model != M.Model.Cowboy);

        if (device.model == M.Model.Cowboy && getTimeDevice != null)
        {
            device = getTimeDevice;
        }

        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, r ->
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(() ->
                {
                    GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(r);

                    // Any response code other than NO_ERROR sends the user to the failure screen;
                    // success stores the parsed time, saves the tank list, and only then marks the
                    // tank connected and loads dashboard data.
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR)
                    {
                        tank.setDateTime(DateTime.parseRequest(response));
                        TankList.list(getContext()).save(getContext());

                        connected = true;
                        updateDisplay();
                        dashboardFragment.getData();
                    } else
                    {
                        notConnected();
                    }
                });
            }
        });

        // The request is filled in by DateTime before sending; the reply is handled by the lambda
        // above.
        DateTime.setupRequest(request);

        Comm.sendRequest(getContext(), request);
    }

    /**
     * Each child is checked separately, so both can leave move mode in one call, and each one
     * stopped triggers its own refresh.
     */
    private void stopEditing()
    {
        if (deviceListFragment.isMoving)
        {
            deviceListFragment.stopEditing();
            updateDisplay();
        }
        if (dashboardFragment.isMoving())
        {
            dashboardFragment.stopEditing();
            updateDisplay();
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.menu_tank, menu);

        // The Done title is wrapped in a white colour span so it contrasts with the transparent
        // toolbar.
        SpannableString s = new SpannableString(menu.findItem(R.id.action_done).getTitle().toString());
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        menu.findItem(R.id.action_done).setTitle(s);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.action_done)
        {
            stopEditing();
        } else if (menuItem.getItemId() == R.id.action_add_widget)
        {
            navigation.push(new WidgetCategoryFragment());
        } else if (menuItem.getItemId() == R.id.action_notifications)
        {
            navigation.push(new AnnouncementFragment());
        } else if (menuItem.getItemId() == R.id.action_scenes)
        {
            navigation.push(new SceneListFragment());
        } else if (menuItem.getItemId() == R.id.action_image)
        {
            selectImage();
        } else if (menuItem.getItemId() == R.id.action_settings)
        {
            navigation.push(new SettingsFragment());
        } else if (menuItem.getItemId() == R.id.action_add && connected && tank != null)
        {
            DeviceSetupActivity.show(getActivity(), tank);
        } else if (menuItem.getItemId() == R.id.action_offline)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.aquarium-vendor.example/hc/en-us/articles/8373217025943-Mobius-Cloud-Connection-Troubleshooting")));
        } else
        {
            return false;
        }

        return true;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu)
    {
        MenuProvider.super.onPrepareMenu(menu);

        // Null checks cover calls made before onViewCreated has looked up the child fragments.
        boolean isMoving = (deviceListFragment != null && deviceListFragment.isMoving) || (dashboardFragment != null && dashboardFragment.isMoving());

        if (menu.findItem(R.id.action_done) != null)
        {
            menu.findItem(R.id.action_done).setVisible(isMoving);
        }
        if (menu.findItem(R.id.action_add_widget) != null && segmentedControl != null)
        {
            menu.findItem(R.id.action_add_widget).setVisible(connected && !isMoving && segmentedControl.getCheckedRadioButtonId() == R.id.dashboardButton);
        }
        if (menu.findItem(R.id.action_notifications) != null)
        {
            menu.findItem(R.id.action_notifications).setVisible(connected && !isMoving);
        }
        if (menu.findItem(R.id.action_scenes) != null)
        {
            // Scenes are offered only when no device lacks loaded Scenes data, i.e. every device
            // in the tank has it.
            menu.findItem(R.id.action_scenes).setVisible(connected && !isMoving &&
                    !tank.devices.contains(d -> d.loaded(Scenes.class) == null));
        }
        if (menu.findItem(R.id.action_image) != null)
        {
            menu.findItem(R.id.action_image).setVisible(connected && !isMoving);
        }
        if (menu.findItem(R.id.action_settings) != null)
        {
            menu.findItem(R.id.action_settings).setVisible(connected && !isMoving);
        }
        if (menu.findItem(R.id.action_add) != null)
        {
            menu.findItem(R.id.action_add).setVisible(connected && !isMoving);
        }
        if (menu.findItem(R.id.action_offline) != null)
        {
            MenuItem item = menu.findItem(R.id.action_offline);
            // Offline mode visibility ignores connected and editing state, and its icon is tinted
            // white on every prepare.
            item.setVisible(TankList.offlineMode);
            item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Restored in onCreate, so a recreated fragment skips reconnecting in onResume when it was
        // already connected.
        outState.putBoolean(KEY_CONNECTED, connected);
    }

    public void selectImage()
    {
        // The callback id is passed to the dialog, but onImagePicked applies any picked image to
        // the tank without checking it.
        PictureDialog dialog = PictureDialog.create("tank_image");
        dialog.show(getChildFragmentManager(), "picture_dialog");
    }

    @Override
    public void onImagePicked(String callbackId, Bitmap image)
    {
        // Stores the new image on the tank, then refreshes so updateDisplay reads it back through
        // tank.getImage.
        tank.setImage(getActivity(), image);
        updateDisplay();
    }

    @Override
    public boolean isLargeTitle()
    {
        return false;
    }

    @Override
    public boolean isTransparentToolbar()
    {
        return true;
    }

    @Override
    public boolean onBackPressed()
    {
        return true;
    }
}
