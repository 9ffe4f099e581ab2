/*
 * Models a tank: a named set of devices that share a PAN id and a group number, plus its scene
 * order, scene images, widgets, group names and an optional picture. The constructor links every
 * device back to the tank through updateDevices and may give each device a default group mask.
 * Group masks are longs that always have bit 0 set, with one bit for the group (2..31) and
 * optionally one for a sub-group (32..63); the static helpers build and parse them, and
 * setSubGroups/getSubGroupForLight share sub-groups among lights with identical channels. The
 * scene id list is brought in line with the devices' scenes whenever it is read, and
 * getSceneImages prunes through it. TankSerializer and TankDeserializer convert to and from Gson
 * JSON, writing some fields only when TankList.IS_INTERNAL is set.
 */
package com.c2.comm.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.http.FileSync;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;

public class Tank implements CommGroup {

    /**
     * Broadcast action sent at the end of the syncImage callback, whether or not the picture
     * changed.
     */
    public static final String NOTIFICATION_TANK_IMAGE_UPDATED = "app.mobius.cloud.NOTIFICATION_TANK_IMAGE_UPDATED";

    //keys
    private static final String KEY_NAME = "name";
    /**
     * Older lowercase key: the deserializer accepts it when KEY_PAN_ID is missing, but the
     * serializer only writes KEY_PAN_ID.
     */
    private static final String KEY_PAN_ID_OLD = "panid";
    private static final String KEY_PAN_ID = "panId";
    private static final String KEY_DEVICES = "devices";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_ID = "id";
    private static final String KEY_DATE_TIME = "datetime";
    private static final String KEY_SCENE_IMAGES = "_sceneImages";
    private static final String KEY_SCENE_IDS = "_sceneIds";
    private static final String KEY_WIDGETS = "widgets";
    private static final String KEY_GROUP_NAMES = "groupNames";
    private static final String KEY_GROUP = "group";
    private static final String KEY_FIRMWARE_DISMISSED = "firmwareDismissed";
    private static final String KEY_TIME_OVERRIDE = "timeOverride";

    /**
     * Group numbers map to bit positions group - 1, so 2..31 use bits 1..30 of a group mask; for
     * example group 2 gives (1 << 1) | 1 = 3.
     */
    public static final byte MIN_GROUP = 2;
    public static final byte MAX_GROUP = 31;

    /**
     * Sub-groups 32..63 use bits 31..62, above every group bit, so both can sit in one mask.
     */
    public static final byte MIN_SUB_GROUP = 32;
    public static final byte MAX_SUB_GROUP = 63;

    /**
     * Starts random and is replaced by setId when a tank is read from JSON; equals and the picture
     * file names depend only on this value.
     */
    private int mId;

    private String mName;
    private final short mPanId;
    public final byte group;

    public boolean firmwareDismissed = false;
    public boolean timeOverride = false;

    public final List<TDevice> devices;

    public List<TDevice> nonCowboyDevices() {
        return devices.filter(device -> !device.isCowboy && device.model != M.Model.Cowboy);
    }

    private DateTime mDateTime;

    private boolean mSelected = false;

    public List<Short> mSceneIds = new List<>();
    private List<SceneImage> mSceneImages = new List<>();

    public List<WidgetItem> widgets = new List<>();
    public List<GroupName> groupNames = new List<>();

    /**
     * The caller's list object is kept as the devices field itself, so later changes to that list
     * show up in this tank.
     */
    public Tank(String name, final List<TDevice> devices, short panId, byte group) {
        mId = (int) (Math.random() * Integer.MAX_VALUE);
        mName = name;
        this.devices = devices;
        mPanId = panId;
        this.group = group;
        updateDevices();
    }

    /**
     * Two tanks are equal when their ids match, whatever their names or devices.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Tank) {
            return mId == ((Tank) o).getId();
        }
        return false;
    }

    /**
     * Sets each device's back-reference and, outside MYAI builds, gives a default mask only to
     * devices that have none and only when the tank group is in 2..31; group 5 gives (1 << 4) | 1
     * = 17, while existing masks are left alone.
     */
    public void updateDevices() {
        for (TDevice device : devices) {
            device.group = this;
            if (!M.MYAI && device.groupMask == null && group >= MIN_GROUP && group <= MAX_GROUP) {
                device.groupMask = createGroupBitmap(group);
            }
        }
    }

    /**
     * Leaves at most one device selected, by comparing each device with TDevice.equals; a device
     * not in the list clears every selection.
     */
    public void selectDevice(TDevice device) {
        for (TDevice other : devices) {
            other.selected = other.equals(device);
        }
    }

    /**
     * Returns the first selected device, or null when none is selected.
     */
    public TDevice getSelectedDevice() {
        for (TDevice device : devices) {
            if (device.selected)
                return device;
        }
        return null;
    }

    @Override
    public List<CommDevice> getCommDevices() {
        return devices.map(device -> (CommDevice) device);
    }

    /**
     * For each primitive type in enum order, splits the non-Cowboy devices of that type into lists
     * that share an identical group mask, and all devices with no mask form one list. Each pass
     * takes a device not yet placed as a template and collects every device matching it; the
     * template always matches itself, so each pass adds at least one device and the loop ends.
     */
    public List<List<TDevice>> primitiveGroups() {
        List<List<TDevice>> groups = new List<>();

        for (M.PrimitiveType primitiveType : M.PrimitiveType.values()) {
            List<TDevice> primitiveGroup = devices.filter(device -> device.primitive == primitiveType && !device.isCowboy && device.model != M.Model.Cowboy);
            if (primitiveGroup.size() > 0) {
                TDevice templateDevice = primitiveGroup.find(device -> !groups.deepContains(device));
                while (templateDevice != null) {
                    TDevice finalTemplateDevice = templateDevice;
                    groups.add(primitiveGroup.filter(device -> (device.groupMask == null && finalTemplateDevice.groupMask == null) || (finalTemplateDevice.groupMask != null && finalTemplateDevice.groupMask.equals(device.groupMask))));
                    templateDevice = primitiveGroup.find(device -> !groups.deepContains(device));
                }
            }
        }
        return groups;
    }

    /**
     * Uses the first device's mask and finds the GroupName whose sub-group, combined with the tank
     * group, rebuilds that exact mask; for tank group 2 and sub-group 40 the mask is 1 | 2 | (1 <<
     * 39). Returns null for an empty list, a device without a mask, or no match.
     */
    public String getGroupName(List<TDevice> devices) {
        if (devices.size() > 0 && devices.get(0).groupMask != null) {
            long mask = devices.get(0).groupMask;
            GroupName gn = groupNames.find(n -> mask == createGroupBitmap(group, n.group));
            if (gn != null) {
                return gn.name;
            }
        }
        return null;
    }

    /**
     * Works out which sub-group a light should join. It first simulates assigning sub-groups to
     * fresh copies of orgDevices in a private copy of devicesTmp, so the caller's lists stay
     * unchanged. It then returns the sub-group of another serial number that has the same ETM and
     * Cowboy flags and the same sorted channel set; otherwise it returns a free sub-group, or null
     * when all are taken.
     */
    public static Byte getSubGroupForLight(TDevice checkTDevice, List<TDevice> orgDevices, List<TDevice> devicesTmp) {
        byte[] checkDeviceChannels = checkTDevice.visuals != null ? checkTDevice.visuals.rawValues : checkTDevice.model.visuals();
        // Channel arrays are sorted before comparison so that channel order does not affect
        // matching.
        Arrays.sort(checkDeviceChannels);
        List<TDevice> devices = orgDevices.map((device) -> new TDevice(device.serialNumber, device.model, (short) 0, 0, new Peripheral.Flags(), 0, 0));
        List<TDevice> tmpDevices = new List<TDevice>() {{
            this.addAll(devicesTmp);
        }};
        //Assign all devices first
        for (TDevice tDevice : devices) {
            // An empty orgDevices stops the recursion after one level, because the inner call has
            // no copies to simulate.
            Byte low = getSubGroupForLight(tDevice, new List<>(), tmpDevices); //New List for simulation.
            if (low != null) {
                // The simulated copies all use MIN_GROUP, since only the sub-group bit is read
                // back by parseSubGroupBitmap.
                tDevice.groupMask = createGroupBitmap(MIN_GROUP, low);
                tmpDevices.add(tDevice);
            }
        }
        for (TDevice TDevice : tmpDevices) {
            byte[] tDeviceChannels = TDevice.visuals != null ? TDevice.visuals.rawValues : TDevice.model.visuals();
            Arrays.sort(tDeviceChannels);
            if (TDevice.model.isEtm() == checkTDevice.model.isEtm() && TDevice.isCowboy == checkTDevice.isCowboy) {
                if (Arrays.equals(tDeviceChannels, checkDeviceChannels)) {
                    if (!TDevice.serialNumber.equals(checkTDevice.serialNumber) && TDevice.groupMask != null) {
                        return parseSubGroupBitmap(TDevice.groupMask);
                    }
                }
            }
        }
        // Reached when no matching light already holds a sub-group.
        return getEmptySubGroup(tmpDevices);
    }

    /**
     * Assigns real masks under the given group: lighting devices get a sub-group bit when one is
     * available, and all others get the plain group mask. Each device is added to the working list
     * after assignment, so later lights with the same channels reuse its sub-group and different
     * lights take the next free one.
     */
    public static void setSubGroups(byte group, List<TDevice> devices, List<TDevice> devicesTmp) {
        List<TDevice> tmpDevices = new List<TDevice>() {{
            this.addAll(devicesTmp);
        }};

        //Assign all devices first
        for (TDevice TDevice : devices) {
            Byte low = getSubGroupForLight(TDevice, new List<>(), tmpDevices);
            if (TDevice.model.categoryGuess() == M.DeviceCategory.Lighting && low != null) {
                TDevice.groupMask = createGroupBitmap(group, low);
                tmpDevices.add(TDevice);
            } else {
                TDevice.groupMask = createGroupBitmap(group);
                tmpDevices.add(TDevice);
            }
        }
    }

    /**
     * Scans from 63 down to 32 and returns the first sub-group no device's mask holds, so the
     * highest free slot is used first; returns null when all 32 are taken.
     */
    public static Byte getEmptySubGroup(List<TDevice> devices) {
        for (byte group = MAX_SUB_GROUP; group >= MIN_SUB_GROUP; group--) {
            byte finalGroup = group;
            if (!devices.contains(device -> device.groupMask != null && parseSubGroupBitmap(device.groupMask) == finalGroup)) {
                return group;
            }
        }
        return null;
    }

    //keeps the stored scene order in sync with the scenes present on the devices
    public List<Short> getSceneIds() {
        // New scene ids are appended after the stored ones, so the stored order is kept and newly
        // found scenes go at the end; the EmptyScene id is never added.
        for (TDevice tDevice : nonCowboyDevices()) {
            if (tDevice.scenes != null) {
                for (Scene scene : tDevice.scenes.scenes) {
                    if (!mSceneIds.contains(scene.id) && scene.id != M.SceneID.EmptyScene.getValue()) {
                        System.out.println("Add Scene");
                        mSceneIds.add(scene.id);
                    }
                }
            }
        }

        // Walks backwards so removing an entry does not shift indices that are still to be
        // checked; drops ids that no non-Cowboy device still has.
        for (int i = mSceneIds.size() - 1; i >= 0; i--) {
            int finalI = i;
            if (!nonCowboyDevices().contains(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(sceneItem -> sceneItem.id == mSceneIds.get(finalI)))) {
                System.out.println("Remove Scene");
                mSceneIds.remove(i);
            }
        }

        return mSceneIds;
    }

    /**
     * Drops images whose scene id is gone. Each check calls getSceneIds, which also updates
     * mSceneIds as a side effect.
     */
    public List<SceneImage> getSceneImages() {
        //remove no longer valid images
        for (int i = mSceneImages.size() - 1; i >= 0; i--) {
            int finalI = i;
            if (!getSceneIds().contains(id -> id == mSceneImages.get(finalI).sceneId)) {
                System.out.println("Remove Scene Image with Name: " + mSceneImages.get(i).image);
                mSceneImages.remove(i);
            }
        }
        return mSceneImages;
    }

    private static final String IMAGE_PREFIX = "tank_image_";
    private static final String IMAGE_FOLDER = "img";

    /**
     * The id goes through NumberUtilities.getUnsignedInt, the same conversion the serializer uses
     * for the id field.
     */
    private String IMAGE_NAME() {
        return IMAGE_PREFIX + com.c2.comm.utilities.NumberUtilities.getUnsignedInt(getId()) + ".png";
    }

    /**
     * Relative path used as the FileSync key for this tank's picture.
     */
    public String CLOUD_PATH() {
        return IMAGE_FOLDER + "/" + IMAGE_NAME();
    }

    public byte[] getImageData(Context context) {
        // The jpg name uses the signed id and is read only when the png file is absent.
        File backupImage = new File(context.getFilesDir(), IMAGE_PREFIX + getId() + ".jpg");
        File image = new File(context.getFilesDir(), IMAGE_NAME());

        try {
            if (image.exists()) {
                // The buffer size comes from the file length cast to int and is filled by a single
                // read; any exception falls through to return null.
                byte data[] = new byte[(int) image.length()];
                new FileInputStream(image).read(data);
                return data;
            } else if (backupImage.exists()) {
                byte data[] = new byte[(int) backupImage.length()];
                new FileInputStream(backupImage).read(data);
                return data;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public Bitmap getImage(Context context) {
        try {
            File backupImage = new File(context.getFilesDir(), IMAGE_PREFIX + getId() + ".jpg");
            File image = new File(context.getFilesDir(), IMAGE_NAME());
            // Same lookup order as getImageData: the png first, then the jpg.
            if (image.exists()) {
                return BitmapFactory.decodeStream(new FileInputStream(image));
            } else if (backupImage.exists()) {
                return BitmapFactory.decodeStream(new FileInputStream(backupImage));
            }
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * With save set, a new picture is written locally, marked changed and uploaded; a null picture
     * deletes the cloud copy and then the local png.
     */
    public void setImage(final Context context, final Bitmap image, boolean save) {
        File imageLocation = new File(context.getFilesDir(), IMAGE_NAME());
        if (image != null) {
            // Downscaled so the stored and uploaded file stays bounded.
            Bitmap scaledBitmap = ImageUtilities.scaleBitmap(image, 1000, 1000); // Scale to max size
            try {
                FileOutputStream imageStream = new FileOutputStream(imageLocation);
                // PNG is lossless, so the quality argument has no effect on the output.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                imageStream.close();
                if (save) {
                    FileSync.updateLastChanged(CLOUD_PATH());
                    FileSync.forceSaveToServer(CLOUD_PATH(), ByteUtilities.filetoByteArray(imageLocation.getPath()), true, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (save) {
                FileSync.delete(CLOUD_PATH());
            }
            imageLocation.delete();
        }
    }

    /**
     * Saves to the server by default.
     */
    public void setImage(final Context context, final Bitmap image) {
        setImage(context, image, true);
    }

    /**
     * Sends the local bytes, or null, to FileSync.sync with a decoder for downloaded data.
     */
    public void syncImage(final Context context) {
        byte[] imageData = getImageData(context);
        FileSync.sync(CLOUD_PATH(), imageData, false, data -> BitmapFactory.decodeByteArray(data, 0, data.length), (response, image) -> {
            // Results are written with save false so that applying a downloaded picture does not
            // upload it again; a NOT_FOUND response clears the local picture.
            if (image != null)
                setImage(context, image, false);
            else if (response.response_code == Response.ResponseCode.NOT_FOUND)
                setImage(context, null, false);
            Intent intent = new Intent(NOTIFICATION_TANK_IMAGE_UPDATED);
            // Limits the broadcast to this app's package.
            intent.setPackage(Comm.context().getPackageName());
            context.sendBroadcast(intent);
        });
    }

    /**
     * True when any device reports HMI support.
     */
    public boolean supportsHmi() {
        return devices.contains(CommDevice::supportsHmi);
    }

    /*------------------------Static Methods----------------------------*/

    public static long createGroupBitmap(byte group) {
        // Group 3 gives (1 << 2) | 1 = 5, with bit 0 always set.
        return ((long)1 << (group - 1)) | 1;
    }

    public static long createGroupBitmap(byte group, byte subGroup) {
        long groupValue = ((long)1 << (group - 1)) | 1;
        // A sub-group of 0 or less adds no bit; group 2 with sub-group 63 gives 1 | 2 | (1 << 62).
        if(subGroup > 0) {
            groupValue |= ((long)1 << (subGroup - 1));
        }
        return groupValue;
    }

    public static boolean isValidPanId(short panId) {
        // 0 and 0xFFFF are both rejected as PAN ids.
        return !((panId == 0) || (panId == (short)0xFFFF));
    }

    public static byte parseGroupBitmap(long bitmap) {
        // Returns the lowest group whose bit (positions 1..30) is set, ignoring bit 0, or 0 when
        // none is set.
        for(byte i = MIN_GROUP; i < MIN_SUB_GROUP; i++) {
            long groupI = ((long) 1) << (i - 1);
            if ((bitmap & groupI) == groupI) {
                return i;
            }
        }
        return 0;
    }

    public static byte parseSubGroupBitmap(long bitmap) {
        // Same scan over sub-groups 32..63 (bits 31..62); 0 means no sub-group.
        for(byte i = MIN_SUB_GROUP; i < MAX_SUB_GROUP + 1; i++) {
            long groupI = ((long) 1) << (i - 1);
            if ((bitmap & groupI) == groupI) {
                return i;
            }
        }
        return 0;
    }

    /*------------------------Getters---------------------------*/

    public DateTime getDateTime() {
        return mDateTime;
    }

    public List<TDevice> getDevices() {
        return devices;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public short getPanId() {
        return mPanId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /*------------------------Setters---------------------------*/

    public void setDateTime(DateTime dateTime) {
        mDateTime = dateTime;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSceneIds(List<Short> mSceneIds) {
        this.mSceneIds = mSceneIds;
    }

    public void setSceneImages(List<SceneImage> mSceneImages) {
        this.mSceneImages = mSceneImages;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /*------------------------Serialization---------------------------*/

    public static class TankSerializer implements JsonSerializer<Tank> {
        @Override
        public JsonElement serialize(Tank src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jTank = new JsonObject();
            jTank.addProperty(KEY_NAME, src.getName());
            // The PAN id and id are written through the unsigned helpers, and the group is masked
            // with 0xff.
            jTank.addProperty(KEY_PAN_ID, com.c2.comm.utilities.NumberUtilities.getUnsignedShort(src.getPanId()));
            jTank.addProperty(KEY_SELECTED, src.isSelected());
            jTank.addProperty(KEY_ID, com.c2.comm.utilities.NumberUtilities.getUnsignedInt(src.getId()));
            jTank.addProperty(KEY_GROUP, src.group & 0xff);

            JsonArray jDevices = new JsonArray();
            for (TDevice device : src.getDevices()) {
                jDevices.add(context.serialize(device, TDevice.class));
            }
            jTank.add(KEY_DEVICES, jDevices);

            JsonArray jSceneImages = new JsonArray();
            // getSceneImages prunes images and updates mSceneIds, so serializing changes the
            // tank's state before the ids below are written.
            for (SceneImage sceneImage : src.getSceneImages()) {
                jSceneImages.add(context.serialize(sceneImage, SceneImage.class));
            }
            jTank.add(KEY_SCENE_IMAGES, jSceneImages);

            JsonArray jSceneIDs = new JsonArray();
            // Each short id is masked to 0..65535 before it is written.
            src.mSceneIds.each(id -> jSceneIDs.add(id & 0xffff));
            jTank.add(KEY_SCENE_IDS, jSceneIDs);

            // The date-time and firmwareDismissed are written only in internal builds.
            if (src.getDateTime() != null && TankList.IS_INTERNAL) {
                jTank.add(KEY_DATE_TIME, context.serialize(src.getDateTime(), DateTime.class));
            }

            JsonArray jWidgets = new JsonArray();
            for (WidgetItem widget : src.widgets) {
                jWidgets.add(context.serialize(widget, WidgetItem.class));
            }
            jTank.add(KEY_WIDGETS, jWidgets);

            JsonArray jGroupNames = new JsonArray();
            for (GroupName groupName : src.groupNames) {
                jGroupNames.add(context.serialize(groupName, GroupName.class));
            }
            jTank.add(KEY_GROUP_NAMES, jGroupNames);

            if (TankList.IS_INTERNAL) {
                jTank.addProperty(KEY_FIRMWARE_DISMISSED, src.firmwareDismissed);
            }
            jTank.addProperty(KEY_TIME_OVERRIDE, src.timeOverride);

            return jTank;
        }
    }

    public static class TankDeserializer implements JsonDeserializer<Tank> {
        @Override
        public Tank deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jTank = json.getAsJsonObject();

                //tank data
                if (!jTank.has(KEY_NAME) || (!jTank.has(KEY_PAN_ID) && !jTank.has(KEY_PAN_ID_OLD)) || !jTank.has(KEY_DEVICES) || !jTank.has(KEY_SELECTED) || !jTank.has(KEY_ID)) {
                    System.out.println("Failed to Parse Tank");
                    return null;
                }
                List<TDevice> devices = new List<>();
                for (JsonElement jDevice : jTank.getAsJsonArray(KEY_DEVICES)) {
                    TDevice deviceDeserialized = context.deserialize(jDevice, TDevice.class);
                    // A device that fails to parse aborts the whole tank with an exception.
                    if (deviceDeserialized == null) {
                        throw new JsonParseException("Failed to Parse TDevice");
                    }
                    devices.add(deviceDeserialized);
                }

                // Tanks saved without a group read as 0, which is outside 2..31, so updateDevices
                // gives no default masks.
                byte group = jTank.has(KEY_GROUP) ? jTank.get(KEY_GROUP).getAsByte() : 0;
                // The constructor runs updateDevices on the parsed devices and picks a random id,
                // which setId below replaces with the stored one.
                Tank tankDeserialized = new Tank(jTank.get(KEY_NAME).getAsString(),
                        devices,
                        jTank.has(KEY_PAN_ID) ? jTank.get(KEY_PAN_ID).getAsShort() : jTank.get(KEY_PAN_ID_OLD).getAsShort(),
                        group);

                tankDeserialized.setSelected(jTank.get(KEY_SELECTED).getAsBoolean());
                tankDeserialized.setId(jTank.get(KEY_ID).getAsInt());

                //images
                if (jTank.has(KEY_SCENE_IMAGES) && !jTank.get(KEY_SCENE_IMAGES).isJsonNull()) {
                    List<SceneImage> sceneImages = new List<>();
                    for (JsonElement jSceneImage : jTank.getAsJsonArray(KEY_SCENE_IMAGES)) {
                        // Scene images that fail to parse are skipped instead of failing the tank.
                        SceneImage image = context.deserialize(jSceneImage, SceneImage.class);
                        if (image != null) {
                            sceneImages.add(image);
                        }
                    }
                    tankDeserialized.setSceneImages(sceneImages);
                }

                //Scene IDs (desired order)
                if (jTank.has(KEY_SCENE_IDS) && !jTank.get(KEY_SCENE_IDS).isJsonNull()) {
                    List<Short> sceneIDs = new List<>();
                    for (JsonElement jSceneID : jTank.getAsJsonArray(KEY_SCENE_IDS)) {
                        sceneIDs.add(jSceneID.getAsShort());
                    }
                    // Replaces the list directly; getSceneIds brings it back in line with the
                    // devices on the next read.
                    tankDeserialized.mSceneIds = sceneIDs;
                }

                // Read only in internal builds, matching the serializer.
                if (jTank.has(KEY_DATE_TIME) && TankList.IS_INTERNAL) {
                    tankDeserialized.setDateTime(context.deserialize(jTank.get(KEY_DATE_TIME), DateTime.class));
                }

                if (jTank.has(KEY_WIDGETS)) {
                    List<WidgetItem> widgets = new List<>();
                    for (JsonElement jWidget : jTank.getAsJsonArray(KEY_WIDGETS)) {
                        WidgetItem widget = context.deserialize(jWidget, WidgetItem.class);
                        if (widget != null) {
                            widgets.add(widget);
                        }
                    }
                    tankDeserialized.widgets = widgets;
                }

                if (jTank.has(KEY_GROUP_NAMES)) {
                    List<GroupName> groupNames = new List<>();
                    for (JsonElement jGroupName : jTank.getAsJsonArray(KEY_GROUP_NAMES)) {
                        GroupName groupName = context.deserialize(jGroupName, GroupName.class);
                        // Group names are added without a null check, unlike widgets and scene
                        // images.
                        groupNames.add(groupName);
                    }
                    tankDeserialized.groupNames = groupNames;
                }

                if (jTank.has(KEY_FIRMWARE_DISMISSED) && TankList.IS_INTERNAL) {
                    tankDeserialized.firmwareDismissed = jTank.get(KEY_FIRMWARE_DISMISSED).getAsBoolean();
                }
                if (jTank.has(KEY_TIME_OVERRIDE)) {
                    tankDeserialized.timeOverride = jTank.get(KEY_TIME_OVERRIDE).getAsBoolean();
                }

                return tankDeserialized;
            }
            // Input that is not a JSON object returns null.
            System.out.println("Failed to Parse Tank");
            return null;
        }
    }
}
