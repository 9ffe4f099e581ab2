/*
 * Keeps the signed-in account's profile fields in a private SharedPreferences file, and keeps a
 * profile image in the app's files directory in step with a server copy through FileSync. It also
 * keeps a permission bitmap and a set of pending feature announcements. The permission and
 * announcement keys are suffixed with the stored email, and each key lookup rereads the settings,
 * so they follow whichever account was saved last. updatePermission compares the old and new
 * bitmaps to raise or drop announcements, clearAnnouncement drops one, and announcements turns the
 * permissions held into Announcement items.
 */
package com.c2.comm.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.c2.comm.Comm;
import com.c2.comm.R;
import com.c2.comm.http.FileSync;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.javatuples.Pair;

public class AccountSettings {
    //region constants
    public static final String NOTIFICATION_PROFILE_IMAGE_UPDATED = "app.mobius.cloud.NOTIFICATION_PROFILE_IMAGE_UPDATED";

    /**
     * Each permission is a single bit of one long bitmap; hasPermission requires every bit of the
     * value it is given.
     */
    public static final long PERMISSION_LEGACY_VECTRA_VORTECH = 1;
    public static final long PERMISSION_LEGACY_RADION = 2;
    public static final long PERMISSION_NERO = 4;
    public static final long PERMISSION_AI_LIGHT = 8;
    public static final long PERMISSION_WIFI = 16;
    private static final long PERMISSION_LEGACY_AIFI = 32;
    public static final long PERMISSION_DIAGNOSTIC = 64;
    public static final long PERMISSION_SERVICE_PROFESSIONAL = 128;
    public static final long PERMISSION_SKIP_FIRMWARE_INSTALL = 256;
    public static final long PERMISSION_INSOLATION_SUPPORT = 512;
    public static final long PERMISSION_CLEAR_DEFAULT_SCHEDULE = 1024;
    public static final long PERMISSION_ALLOW_FIRMWARE_SELECTION = 2048;
    public static final long PERMISSION_SERIAL_GENERATION = 4096;
    public static final long PERMISSION_TCP_IP = 8192;
    public static final long PERMISSION_IGNORE_CONFIGURED_PIN = 16384;

    /**
     * Type codes for Announcement; every item built in this class uses ANNOUNCEMENT_FEATURE.
     */
    public static final int ANNOUNCEMENT_FEATURE = 1;
    public static final int ANNOUNCEMENT_ERROR = 2;
    public static final int ANNOUNCEMENT_SERIAL = 3;
    public static final int ANNOUNCEMENT_UPDATE = 4;
    public static final int ANNOUNCEMENT_TIME = 5;

    /**
     * The five permissions that can raise an announcement. announcementInfo has text for each of
     * them, and announcements lists them in this order.
     */
    private static final long[] POSSIBLE_ANNOUNCEMENTS = {PERMISSION_LEGACY_VECTRA_VORTECH, PERMISSION_LEGACY_RADION, PERMISSION_NERO, PERMISSION_AI_LIGHT, PERMISSION_WIFI};
    //endregion

    //region JSON Keys
    private static final String KEY_ACCOUNT_SETTINGS = "account_settings";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST = "first";
    private static final String KEY_LAST = "last";
    private static final String KEY_ADDRESS1 = "address1";
    private static final String KEY_ADDRESS2 = "address2";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_POSTAL_CODE = "postal_code";
    private static final String KEY_PP_VERSION = "privacy_policy_version";
    private static final String KEY_PP_ACCEPTED_VERSION = "privacy_policy_accepted_version";
    private static final String KEY_PP_ACCEPTED_DATE = "privacy_policy_accepted_date";
    /**
     * Each key builder loads the whole settings through getInstance just to read the email, so the
     * key changes whenever a different email is saved.
     */
    private static String KEY_PERMISSION_BITMAP_PREVIOUS(Context context) {
        return "PERMISSION_BITMAP_PREVIOUS_" + AccountSettings.getInstance(context).email;
    }
    private static String KEY_PERMISSION_BITMAP(Context context) {
        return "PERMISSION_BITMAP_" + AccountSettings.getInstance(context).email;
    }
    private static String KEY_PERMISSION_ANNOUNCEMENTS(Context context) {
        return "PERMISSION_ANNOUNCEMENTS_" + AccountSettings.getInstance(context).email;
    }
    //endregion

    //region properties
    public String email;
    public String first;
    public String last;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String country;
    public String postal_code;
    public int privacy_policy_version;
    public int privacy_policy_accepted_version;
    public String privacy_policy_accepted_date;
    //endregion

    //region public
    public AccountSettings() {
        email = "";
        first = "";
        last = "";
        address1 = "";
        address2 = "";
        city = "";
        state = "";
        country = "";
        postal_code = "";

        privacy_policy_version = 0;
        privacy_policy_accepted_version = 0;
        privacy_policy_accepted_date = "";
    }

    /**
     * Builds a new object from the stored preferences on every call, with no caching; keys that
     * were never written fall back to empty strings and zeros.
     */
    public static AccountSettings getInstance(Context context) {
        AccountSettings settings = new AccountSettings();
        SharedPreferences data = context.getSharedPreferences(KEY_ACCOUNT_SETTINGS, Context.MODE_PRIVATE);
        settings.email = data.getString(KEY_EMAIL, "");
        settings.first = data.getString(KEY_FIRST, "");
        settings.last = data.getString(KEY_LAST, "");
        settings.address1 = data.getString(KEY_ADDRESS1, "");
        settings.address2 = data.getString(KEY_ADDRESS2, "");
        settings.city = data.getString(KEY_CITY, "");
        settings.state = data.getString(KEY_STATE, "");
        settings.country = data.getString(KEY_COUNTRY, "");
        settings.postal_code = data.getString(KEY_POSTAL_CODE, "");

        settings.privacy_policy_version = data.getInt(KEY_PP_VERSION, 0);
        settings.privacy_policy_accepted_version = data.getInt(KEY_PP_ACCEPTED_VERSION, 0);
        settings.privacy_policy_accepted_date = data.getString(KEY_PP_ACCEPTED_DATE, "");
        return settings;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getInstance already sees these values.
     */
    public void save(Context context) {
        SharedPreferences.Editor data = context.getSharedPreferences(KEY_ACCOUNT_SETTINGS, Context.MODE_PRIVATE).edit();
        data.putString(KEY_EMAIL, email);
        data.putString(KEY_FIRST, first);
        data.putString(KEY_LAST, last);
        data.putString(KEY_ADDRESS1, address1);
        data.putString(KEY_ADDRESS2, address2);
        data.putString(KEY_CITY, city);
        data.putString(KEY_STATE, state);
        data.putString(KEY_COUNTRY, country);
        data.putString(KEY_POSTAL_CODE, postal_code);
        data.putInt(KEY_PP_VERSION, privacy_policy_version);
        data.putInt(KEY_PP_ACCEPTED_VERSION, privacy_policy_accepted_version);
        data.putString(KEY_PP_ACCEPTED_DATE, privacy_policy_accepted_date);
        data.apply();
    }

    /**
     * Saving comes first because updatePermission derives its keys from the stored email; this
     * order files the bitmap under the account just loaded.
     */
    public static void onLoad(Context context, AccountSettings settings, Long permissionBitmap) {
        settings.save(context);
        updatePermission(context, permissionBitmap);
    }
    //endregion

    //region image

    public String fullName() {
        // trim removes the joining space when either part is empty, so a missing first or last
        // name leaves no stray space.
        return (first + " " + last).trim();
    }

    private static final String IMAGE_FOLDER = "img";
    private static String IMAGE_NAME() {
        return "profile_image.png";
    }
    private static String CLOUD_PATH() {
        return IMAGE_FOLDER + "/" + IMAGE_NAME();
    }

    /**
     * Reads the whole local image into memory. Returns null when the file is absent or reading
     * throws, and syncImage hands that result to FileSync.sync as the local bytes.
     */
    private byte[] getImageData(Context context) {
        File file = new File(context.getFilesDir(), IMAGE_NAME());
        try {
            if(file.exists()) {
                byte bytes[] = new byte[(int) file.length()];
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);
                return bytes;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns null when the file cannot be opened, and decodeStream also gives null for data it
     * cannot decode.
     */
    public Bitmap getImage(Context context) {
        try {
            File file = new File(context.getFilesDir(), IMAGE_NAME());
            FileInputStream fis = new FileInputStream(file);
            return BitmapFactory.decodeStream(fis);
        } catch(FileNotFoundException e) {
            return null;
        }
    }

    /**
     * A non-null bitmap goes through ImageUtilities.scaleBitmap with 1000 by 1000 bounds and is
     * written as PNG; a null bitmap deletes the local file. With upload set, the server copy is
     * updated or deleted to match. syncImage passes false, so an image received from the server is
     * not sent back.
     */
    private void setImage(Context context, Bitmap bitmap, boolean upload) {
        File file = new File(context.getFilesDir(), IMAGE_NAME());
        if(bitmap != null) {
            Bitmap resized = ImageUtilities.scaleBitmap(bitmap, 1000, 1000);
            try {
                FileOutputStream out = new FileOutputStream(file);
                resized.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                if(upload) {
                    FileSync.updateLastChanged(CLOUD_PATH());
                    FileSync.forceSaveToServer(CLOUD_PATH(), ByteUtilities.filetoByteArray(file.getPath()), true, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if(upload) {
                FileSync.delete(CLOUD_PATH());
            }
            file.delete();
        }
    }

    /**
     * The public form always propagates the change to the server.
     */
    public void setImage(Context context, Bitmap bitmap) {
        setImage(context, bitmap, true);
    }

    /**
     * The callback stores a returned image locally, deletes the local file on NOT_FOUND, and
     * otherwise only logs the response code. In every case it then broadcasts
     * NOTIFICATION_PROFILE_IMAGE_UPDATED, limited to this app's package.
     */
    public void syncImage(Context context) {
        byte[] bytes = getImageData(context);
        FileSync.sync(CLOUD_PATH(), bytes, false, data -> BitmapFactory.decodeByteArray(data, 0, data.length), (response, value) ->  {
            if(value != null) {
                System.out.println("Set Profile Image");
                setImage(context, value, false);
            } else if(response.response_code == Response.ResponseCode.NOT_FOUND){
                System.out.println("Clear Profile Image");
                setImage(context, null,  false);
            } else {
                System.out.println("Profile Image Response: " + response.response_code);
            }

            Intent intent = new Intent(NOTIFICATION_PROFILE_IMAGE_UPDATED);
            intent.setPackage(Comm.context().getPackageName());
            context.sendBroadcast(intent);
        });
    }
    //endregion

    public void clear(Context context) {
        email = "";
        first = "";
        last = "";
        address1 = "";
        address2 = "";
        city = "";
        state = "";
        country = "";
        postal_code = "";
        privacy_policy_version = 0;
        privacy_policy_accepted_version = 0;
        privacy_policy_accepted_date = "";

        File file = new File(context.getFilesDir(), IMAGE_NAME());
        file.delete();

        save(context);
    }

    //region Permission
    public static boolean hasPermission(long permission) {
        // Every bit of permission must be set. With a stored bitmap of 24, asking for 8 is true
        // and asking for 9 is false; a missing bitmap reads as 0, and asking for 0 is always true.
        return (Comm.context().getSharedPreferences(KEY_ACCOUNT_SETTINGS, Context.MODE_PRIVATE).getLong(KEY_PERMISSION_BITMAP(Comm.context()), 0) & permission) == permission;
    }

    /**
     * Moves the current bitmap to the previous key, stores the new one, and recomputes the
     * announcement bits. All of this goes through one editor that is applied at the end, so reads
     * from data in between still see the old values.
     */
    private static void updatePermission(Context context, long permissionBitmap) {
        SharedPreferences data = context.getSharedPreferences(KEY_ACCOUNT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        //copy previous value
        Long previousPermission = null;
        // Only an account that already had a bitmap gets a previous value; when it is missing,
        // this is the first load for that email.
        if(data.contains(KEY_PERMISSION_BITMAP(context))) {
            previousPermission = data.getLong(KEY_PERMISSION_BITMAP(context), 0);
            editor.putLong(KEY_PERMISSION_BITMAP_PREVIOUS(context), previousPermission);
        }

        //store new value
        editor.putLong(KEY_PERMISSION_BITMAP(context), permissionBitmap);

        //calculate new announcements
        long announcements = data.getLong(KEY_PERMISSION_ANNOUNCEMENTS(context), 0);
        // For each announceable permission, a pending bit that is no longer held is withdrawn, and
        // a permission newly gained is raised. Example: previous 4 and new 12 leave bit 4
        // unchanged and raise bit 8. On a first load nothing is announced and any stored bits are
        // zeroed.
        if(previousPermission != null) {
            for (long permission : POSSIBLE_ANNOUNCEMENTS) {
                long current = permissionBitmap & permission;

                if (current != permission && (announcements & permission) == permission) {
                    //clear announcement
                    announcements &= ~permission;
                } else if (current == permission && (previousPermission & permission) != permission) {
                    //new announcement
                    announcements |= permission;
                }
            }
        } else {
            //clear announcements
            announcements = 0;
        }

        //save new announcements to preferences
        editor.putLong(KEY_PERMISSION_ANNOUNCEMENTS(context), announcements);

        editor.apply();
    }

    /**
     * Removes only the given bits from the pending announcements; bits that were not pending stay
     * clear.
     */
    public static void clearAnnouncement(Context context, long permission) {
        SharedPreferences data = context.getSharedPreferences(KEY_ACCOUNT_SETTINGS, Context.MODE_PRIVATE);
        long announcements = data.getLong(KEY_PERMISSION_ANNOUNCEMENTS(context), 0);
        announcements = (~permission) & announcements;
        SharedPreferences.Editor editor = data.edit();
        editor.putLong(KEY_PERMISSION_ANNOUNCEMENTS(context), announcements);
        editor.apply();
    }

    /**
     * Builds one Announcement for each announceable permission the stored bitmap holds, in
     * POSSIBLE_ANNOUNCEMENTS order. The last argument is true when that permission's announcement
     * bit is not pending. A permission that is not held gives no entry, even if its bit is still
     * set.
     */
    public static List<Announcement> announcements(Context context) {
        SharedPreferences data = context.getSharedPreferences(KEY_ACCOUNT_SETTINGS, Context.MODE_PRIVATE);
        long announcements = data.getLong(KEY_PERMISSION_ANNOUNCEMENTS(context), 0);
        long permission = data.getLong(KEY_PERMISSION_BITMAP(context), 0);

        List<Announcement> result = new List<>();
        for(long item : POSSIBLE_ANNOUNCEMENTS) {
            Pair<String, String> info = announcementInfo(context, item);
            if(info != null) {
                if((permission & item) == item) {
                    Announcement announcement = new Announcement(ANNOUNCEMENT_FEATURE,
                            item,
                            info.getValue0(),
                            info.getValue1(),
                            (announcements & item) != item);
                    result.add(announcement);
                }
            }
        }

        return result;
    }

    /**
     * Maps each of the five announceable permissions to a title and a message from string
     * resources. Any other value, including combined bits, gives null.
     */
    private static Pair<String, String> announcementInfo(Context context, long permission) {
        if(permission == PERMISSION_LEGACY_VECTRA_VORTECH) {
            return new Pair<>(context.getString(R.string.quietdrive_support), context.getString(R.string.you_can_now_add_legacy_vectra_vortech_devices_to_mobius_choose_add_legacy_devices_when_searching_for_new_devices));
        } else if(permission == PERMISSION_LEGACY_RADION) {
            return new Pair<>(context.getString(R.string.radion_support), context.getString(R.string.you_can_now_add_legacy_radion_devices_to_mobius_choose_add_legacy_devices_when_searching_for_new_devices));
        } else if(permission == PERMISSION_NERO) {
            return new Pair<>(context.getString(R.string.nero_support), context.getString(R.string.you_can_now_add_neros_to_mobius));
        } else if(permission == PERMISSION_AI_LIGHT) {
            return new Pair<>(context.getString(R.string.ai_light_support), context.getString(R.string.you_can_now_add_prime_16hd_hydra_32hd_hydra_64hd_devices_to_mobius));
        } else if(permission == PERMISSION_WIFI) {
            return new Pair<>(context.getString(R.string.wifi_support), context.getString(R.string.if_you_have_a_wifi_enabled_device_you_can_now_set_it_up_to_be_controlled_remotely));
        }
        return null;
    }
    //endregion
}
