/*
 * Models a device's boosted-battery settings (a power value with on and off times) as a Feature
 * that is read from and written to the device. Static hooks check that all three attributes are
 * supported, add them to a read request on a first load, and build an instance from the returned
 * values. crc packs the three values into a fixed little-endian layout and hashes them, and save
 * queues all three in a set request whose reply updates the dirty flag. Nested Gson classes store
 * the three values and the last CRC as JSON and restore them.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.javatuples.Triplet;

public class BoostedBattery extends Feature {
    private static final String KEY_LAST_CRC = "lastCrc";
    private static final String KEY_BOOSTED_BATTERY_POWER = "boostedBatteryPower";
    private static final String KEY_BOOSTED_BATTERY_POWER_ON_TIME = "boostedBatteryPowerOnTime";
    private static final String KEY_BOOSTED_BATTERY_POWER_OFF_TIME = "boostedBatteryPowerOffTime";

    /**
     * All three values are mutable and are written back to the device by save, unlike features
     * that keep a read-only field.
     */
    public short boostedBatteryPower;
    public short boostedBatteryPowerOnTime;
    public short boostedBatteryPowerOffTime;

    /**
     * Package-private, so outside the package instances come from parseRequest or the
     * deserializer.
     */
    BoostedBattery(short boostedBatteryPower, short boostedBatteryPowerOnTime, short boostedBatteryPowerOffTime) {
        this.boostedBatteryPower = boostedBatteryPower;
        this.boostedBatteryPowerOnTime = boostedBatteryPowerOnTime;
        this.boostedBatteryPowerOffTime = boostedBatteryPowerOffTime;
    }

    public static boolean checkSupport(TDevice device) {
        // Support needs all three attributes; if any one is missing, the feature is treated as
        // unsupported.
        return device.isSupported(M.C2Attribute.BoostedBatteryPower) && device.isSupported(M.C2Attribute.BoostedBatteryPowerOnTime) && device.isSupported(M.C2Attribute.BoostedBatteryPowerOffTime);
    }

    /**
     * On a reload no attributes are added, so values already held are not requested again.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean reload, int forRoomId) {
        if(!reload) {
            request.addAttribute(M.C2Attribute.BoostedBatteryPower);
            request.addAttribute(M.C2Attribute.BoostedBatteryPowerOnTime);
            request.addAttribute(M.C2Attribute.BoostedBatteryPowerOffTime);
        }
    }

    public static Feature parseRequest(TDevice device,
                                       boolean replaced,
                                       List<Triplet<M.C2Attribute, Integer, List<byte[]>>> results,
                                       Feature defaultFeature) {

        // All three lookups run before the replaced check, and their results go unused when
        // replaced is true.
        Triplet<M.C2Attribute, Integer, List<byte[]>> boostedBatteryPower = results.find(triplet -> triplet.getValue0() == M.C2Attribute.BoostedBatteryPower);
        Triplet<M.C2Attribute, Integer, List<byte[]>> boostedBatteryPowerOnTime = results.find(triplet -> triplet.getValue0() == M.C2Attribute.BoostedBatteryPowerOnTime);
        Triplet<M.C2Attribute, Integer, List<byte[]>> boostedBatteryPowerOffTime = results.find(triplet -> triplet.getValue0() == M.C2Attribute.BoostedBatteryPowerOffTime);

        // When replaced is set, the device's existing feature is returned unchanged. Otherwise a
        // missing attribute gives null, and each value is decoded as a short from the first byte
        // array of its result.
        if(replaced){
            return device.boostedBattery;
        } else if(boostedBatteryPower == null || boostedBatteryPowerOnTime == null || boostedBatteryPowerOffTime == null) {
            return null;
        } else {
            return new BoostedBattery(ByteUtilities.getShort(boostedBatteryPower.getValue2().get(0)), ByteUtilities.getShort(boostedBatteryPowerOnTime.getValue2().get(0)), ByteUtilities.getShort(boostedBatteryPowerOffTime.getValue2().get(0)));
        }
    }

    /**
     * Lists the attributes in the same order crc packs them: power, on time, off time.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>(){{
            add(M.C2Attribute.BoostedBatteryPower);
            add(M.C2Attribute.BoostedBatteryPowerOnTime);
            add(M.C2Attribute.BoostedBatteryPowerOffTime);
        }};
    }

    @Override
    public short crc(TDevice device, short initialValue){
        // Six bytes hold exactly three shorts.
        ByteBuffer buffer = ByteBuffer.allocate(6);

        // Little-endian puts each low byte first: a power of 0x0102 is stored as 0x02 then 0x01,
        // so the hashed bytes follow this layout and not the platform default.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(boostedBatteryPower);
        buffer.putShort(boostedBatteryPowerOnTime);
        buffer.putShort(boostedBatteryPowerOffTime);

        // The whole six-byte array is hashed with Crc.crc16 seeded by initialValue; changing the
        // order of the puts changes the checksum.
        return Crc.crc16(buffer.array(), initialValue);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int forDevice) {
        // Each value is sent as a single-element array of its ByteUtilities.getBytes form.
        request.addAttribute(M.C2Attribute.BoostedBatteryPower, new byte[][]{ByteUtilities.getBytes(boostedBatteryPower)});
        request.addAttribute(M.C2Attribute.BoostedBatteryPowerOnTime, new byte[][]{ByteUtilities.getBytes(boostedBatteryPowerOnTime)});
        request.addAttribute(M.C2Attribute.BoostedBatteryPowerOffTime, new byte[][]{ByteUtilities.getBytes(boostedBatteryPowerOffTime)});

        // On the reply, NO_ERROR calls setDirty(false) and any other response code calls
        // setDirty(true).
        return response -> setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
    }

    //region Serialization
    public static JsonSerializer getSerializer() {
        return new BoostedBatterySerializer();
    }

    public static class BoostedBatterySerializer implements JsonSerializer<BoostedBattery> {
        @Override
        public JsonElement serialize(BoostedBattery src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            // Masking with 0xFFFF writes each value in its unsigned 16-bit form, so a short of -1
            // appears as 65535.
            object.addProperty(KEY_BOOSTED_BATTERY_POWER, ((int)src.boostedBatteryPower) & 0xFFFF);
            object.addProperty(KEY_BOOSTED_BATTERY_POWER_ON_TIME, ((int)src.boostedBatteryPowerOnTime) & 0xFFFF);
            object.addProperty(KEY_BOOSTED_BATTERY_POWER_OFF_TIME, ((int)src.boostedBatteryPowerOffTime) & 0xFFFF);
            object.addProperty(KEY_LAST_CRC, ((int) src.lastCrc()) & 0xFFFF);

            return object;
        }
    }

    public static JsonDeserializer getDeserializer() {
        return new BoostedBatteryDeserializer();
    }

    public static class BoostedBatteryDeserializer implements JsonDeserializer<BoostedBattery> {
        @Override
        public BoostedBattery deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Returns null rather than throwing when the element is not an object or lacks any of
            // the four keys.
            if(json.isJsonObject()) {
                JsonObject obj = (JsonObject)json;

                if(obj.has(KEY_BOOSTED_BATTERY_POWER) && obj.has(KEY_BOOSTED_BATTERY_POWER_ON_TIME) && obj.has(KEY_BOOSTED_BATTERY_POWER_OFF_TIME) && obj.has(KEY_LAST_CRC)){
                    BoostedBattery boostedBattery = new BoostedBattery(obj.get(KEY_BOOSTED_BATTERY_POWER).getAsShort(), obj.get(KEY_BOOSTED_BATTERY_POWER_ON_TIME).getAsShort(), obj.get(KEY_BOOSTED_BATTERY_POWER_OFF_TIME).getAsShort());
                    // The stored CRC goes straight into the inherited field and is not recomputed
                    // from the restored values.
                    boostedBattery._lastCrc = obj.get(KEY_LAST_CRC).getAsShort();

                    return boostedBattery;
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
