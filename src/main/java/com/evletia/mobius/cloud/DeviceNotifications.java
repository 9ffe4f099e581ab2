/*
 * Both paths first check a switch in the notification preferences, which defaults to on, and then
 * call post. post tags each notification with a prefix plus the device serial and uses the same
 * string for the pending intent's request code. As a result, a second notice for the same device
 * replaces the first instead of stacking, and taps on different devices keep their own extras. The
 * found-device path also records the serials it has notified in preferences, so each device is
 * announced once across scans and restarts.
 */
package com.evletia.mobius.cloud;

import static com.evletia.mobius.cloud.AnnouncementSettingsFragment.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.Announcement;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Tank;
import com.evletia.mobius.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Posts the notifications that Settings › Notifications turns on and off: a device's error, one per
 * device, and an unconfigured device that the Bluetooth scan finds, once per device. A tap starts
 * CloudActivity with the channel and serial extras that LoginOptionFragment reads.
 */
public class DeviceNotifications {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(KEY_NOTIFICATION_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Notifies each error of the tank's devices that the error announcements list and the user has
     * not dismissed.
     */
    public static void deviceErrors(Context context, Tank tank) {
        // A null context ends the call before preferences are read.
        if (context == null || !prefs(context).getBoolean(KEY_NOTIFICATION_ENABLED_ERROR_DEVICE, true))
            return;
        for (Announcement announcement : AnnouncementFragment.announcements(context, tank)) {
            // Only unread code 2 entries are posted. The announcement's object is cast to the
            // serial string that forms the tag, so an entry marked read is not posted again.
            if (announcement.code == 2 && !announcement.read)
                post(context, DEVICE_ERROR_NOTIFICATION_CATEGORY, DEVICE_ERROR_NOTIFICATION_PREFIX, (String) announcement.object, announcement.title, announcement.message);
        }
    }

    /**
     * Run on each scan update: a found device without a valid PAN id is not set up yet.
     */
    public static final BroadcastReceiver devicesFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = prefs(context);
            if (!prefs.getBoolean(KEY_NOTIFICATION_ENABLED_UNCONFIGURED_DEVICE, true))
                return;
            // Copied into a new set because the set that getStringSet returns must not be changed
            // in place. Writing back a fresh set also makes sure the change is stored.
            Set<String> notified = new HashSet<>(prefs.getStringSet(DEVICE_FOUND_NOTIFICATION_LIST, new HashSet<>()));
            for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
                CommDevice device = peripheral.getDevice();
                // add returns false for a serial that was already notified, which skips it. For a
                // new serial, the same add records it before the post.
                if (device == null || Tank.isValidPanId(device.panId) || !notified.add(device.serialNumber))
                    continue;
                post(context, DEVICE_FOUND_NOTIFICATION_CATEGORY, DEVICE_FOUND_NOTIFICATION_PREFIX, device.serialNumber, context.getString(R.string.new_devices), device.model.getShortName() + " (" + device.serialNumber + ")");
                // Stored after each post rather than once after the loop, so serials already
                // posted stay recorded even if a later device throws.
                prefs.edit().putStringSet(DEVICE_FOUND_NOTIFICATION_LIST, notified).putLong(DEVICE_FOUND_NOTIFICATION_LAST_DATE, new Date().getTime()).apply();
            }
        }
    };

    private static void post(Context context, String category, String prefix, String serial, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating the channel on every post is allowed,
        // because an existing channel with the same id is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(DEVICE_NOTIFICATION_CHANNEL, context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));

        // NEW_TASK is needed to start an activity from a non-activity context such as this
        // receiver, and CLEAR_TASK makes CloudActivity start fresh.
        Intent intent = new Intent(context, CloudActivity.class)
                .putExtra(DEVICE_NOTIFICATION_CHANNEL, category)
                .putExtra(DEVICE_NOTIFICATION_SERIAL, serial)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code differs for each tag, so each notification keeps its own extras.
        // FLAG_UPDATE_CURRENT refreshes those extras when the same device posts again.
        PendingIntent tap = PendingIntent.getActivity(context, (prefix + serial).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The id is always 0, so the tag alone tells the notifications apart.
        manager.notify(prefix + serial, 0, new NotificationCompat.Builder(context, DEVICE_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(category)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
    }
}
