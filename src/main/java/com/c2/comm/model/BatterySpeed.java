/*
 * Models a device's battery-backup speed pair, a maximum and a current value, as a Feature. Static
 * hooks check support, add the two attributes to a read request and build an instance from the
 * values that come back. crc hashes both values so they can be compared with the stored lastCrc,
 * and save writes only the current speed back. A nested Gson serializer and deserializer keep both
 * values and the last CRC under fixed JSON keys.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.javatuples.Triplet;

public class BatterySpeed extends Feature {
    private static final String KEY_BATTERY_BACKUP_MAX_SPEED = "batteryBackupMaxSpeed";
    private static final String KEY_BATTERY_BACKUP_SPEED = "batteryBackupSpeed";
    private static final String KEY_LAST_CRC = "lastCrc";

    /**
     * Final: it is read from the device and save never writes it back, so only batteryBackupSpeed
     * can be changed and saved.
     */
    public final short batteryBackupMaxSpeed;
    public short batteryBackupSpeed;

    public BatterySpeed(short batteryBackupMaxSpeed, short batteryBackupSpeed) {
        this.batteryBackupMaxSpeed = batteryBackupMaxSpeed;
        this.batteryBackupSpeed = batteryBackupSpeed;
    }

    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.BatteryBackupMaxSpeed) && device.isSupported(M.C2Attribute.BatteryBackupSpeed);
    }

    /**
     * On a reload nothing is added, so the two attributes are requested only on a first load;
     * forRoomId plays no part here.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean reload, int forRoomId){
        if(!reload){
            request.addAttribute(M.C2Attribute.BatteryBackupMaxSpeed);
            request.addAttribute(M.C2Attribute.BatteryBackupSpeed);
        }
    }

    public static Feature parseRequest(TDevice device,
                                       boolean replaced,
                                       List<Triplet<M.C2Attribute, Integer, List<byte[]>>> results,
                                       Feature defaultFeature) {

        // Both lookups run before the replaced check, and their results are ignored when replaced
        // is true.
        Triplet<M.C2Attribute, Integer, List<byte[]>> batteryBackupMaxSpeed = results.find(triplet -> triplet.getValue0() == M.C2Attribute.BatteryBackupMaxSpeed);
        Triplet<M.C2Attribute, Integer, List<byte[]>> batteryBackupSpeed = results.find(triplet -> triplet.getValue0() == M.C2Attribute.BatteryBackupSpeed);

        // When replaced is set, the device's current feature object is returned as it is;
        // otherwise both attributes must be present, and each is decoded as a short from the first
        // byte array of its result.
        if(replaced){
            return device.batterySpeed;
        } else if(batteryBackupMaxSpeed == null || batteryBackupSpeed == null) {
            return null;
        } else {
            return new BatterySpeed(ByteUtilities.getShort(batteryBackupMaxSpeed.getValue2().get(0)), ByteUtilities.getShort(batteryBackupSpeed.getValue2().get(0)));
        }
    }

    /**
     * Lists the attributes in the same order crc feeds their values: max speed, then speed.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>(){{
            add(M.C2Attribute.BatteryBackupMaxSpeed);
            add(M.C2Attribute.BatteryBackupSpeed);
        }};
    }

    /**
     * The bytes of max speed and then speed, from ByteUtilities.getBytes, are joined and hashed
     * with Crc.crc16 seeded by initialValue; swapping the two values changes the checksum.
     */
    @Override
    public short crc(TDevice device, short initialValue){
        List<Byte> data = new List<>();

        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(batteryBackupMaxSpeed)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(batteryBackupSpeed)));

        return Crc.crc16(ByteUtilities.declassify(data), initialValue);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int forDevice) {
        // Only the current speed goes into the set request, as a single-element value array.
        request.addAttribute(M.C2Attribute.BatteryBackupSpeed, new byte[][]{ByteUtilities.getBytes(batteryBackupSpeed)});

        // The listener runs on the device's reply: NO_ERROR calls setDirty(false) and any other
        // code calls setDirty(true).
        return response -> setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
    }

    //region Serialization
    public static JsonSerializer getSerializer() {
        return new BatterySpeedSerializer();
    }

    public static class BatterySpeedSerializer implements JsonSerializer<BatterySpeed> {
        @Override
        public JsonElement serialize(BatterySpeed src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            // Masking with 0xFFFF stores the unsigned 16-bit form, so a short of -1 is written as
            // 65535.
            object.addProperty(KEY_BATTERY_BACKUP_MAX_SPEED, ((int) src.batteryBackupMaxSpeed) & 0xFFFF);
            object.addProperty(KEY_BATTERY_BACKUP_SPEED, ((int) src.batteryBackupSpeed) & 0xFFFF);
            object.addProperty(KEY_LAST_CRC, ((int) src.lastCrc()) & 0xFFFF);

            return object;
        }
    }

    public static JsonDeserializer getDeserializer() {
        return new BatterySpeedDeserializer();
    }

    public static boolean keepClean() { return true; }

    public static class BatterySpeedDeserializer implements JsonDeserializer<BatterySpeed> {
        @Override
        public BatterySpeed deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Returns null rather than throwing when the element is not an object or lacks any of
            // the three keys.
            if(json.isJsonObject()) {
                JsonObject obj = (JsonObject)json;

                if(obj.has(KEY_BATTERY_BACKUP_MAX_SPEED) && obj.has(KEY_BATTERY_BACKUP_SPEED) && obj.has(KEY_LAST_CRC)){
                    BatterySpeed speed = new BatterySpeed(obj.get(KEY_BATTERY_BACKUP_MAX_SPEED).getAsShort(), obj.get(KEY_BATTERY_BACKUP_SPEED).getAsShort());

                    // The saved CRC is put straight into the inherited field rather than
                    // recomputed from the restored values.
                    speed._lastCrc = obj.get(KEY_LAST_CRC).getAsShort();

                    return speed;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }
    //endregion
}
