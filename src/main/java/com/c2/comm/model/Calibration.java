/*
 * Tracks whether a device reports itself calibrated, when that last happened, and optional lower
 * and upper speed bounds. Static hooks request the two required attributes plus whichever bound
 * attributes the device supports, then build or update an instance from the reply. crc hashes the
 * same values so they can be compared with the stored lastCrc. save writes nothing. Two fields the
 * device never reports, skip and lastSkipped, are kept only in JSON; together with completed they
 * decide through shouldAsk whether to prompt for calibration.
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
import java.util.Date;

import org.javatuples.Triplet;

public class Calibration extends Feature {
    private static final String KEY_LOWER_BOUND = "lowerBound";
    private static final String KEY_UPPER_BOUND = "upperBound";
    private static final String KEY_COMPLETED = "completed";
    private static final String KEY_DATE_OF_LAST = "dateOfLast";
    private static final String KEY_LAST_SKIPPED = "lastSkipped";
    private static final String KEY_SKIP = "skip";
    private static final String KEY_LAST_CRC = "lastCrc";

    /**
     * skip and lastSkipped are local state: they are not read from the device or included in crc,
     * and lastSkipped holds epoch seconds as shouldAsk compares it.
     */
    public boolean skip = false;
    public long lastSkipped = 0;

    public boolean completed;
    public int dateOfLast;
    /**
     * Boxed, so null marks a bound the device does not support or did not return.
     */
    public Short lowerBound;
    public Short upperBound;

    Calibration(boolean completed, int dateOfLast, Short lowerBound, Short upperBound) {
        this.completed = completed;
        this.dateOfLast = dateOfLast;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public static boolean checkSupport(TDevice device) {
        return (device.isSupported(M.C2Attribute.IsCalibrated) && device.isSupported(M.C2Attribute.LastCalibrationTime));
    }

    /**
     * IsCalibrated and LastCalibrationTime are asked for on every first load; each bound is added
     * only if the target device supports it.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean reload, int forRoomId) {
        if(!reload) {
            request.addAttribute(M.C2Attribute.IsCalibrated);
            request.addAttribute(M.C2Attribute.LastCalibrationTime);

            if(request.getTarget().isSupported(M.C2Attribute.MinCalibratedSpeed)) {
                request.addAttribute(M.C2Attribute.MinCalibratedSpeed);
            }

            if(request.getTarget().isSupported(M.C2Attribute.MaxCalibratedSpeed)) {
                request.addAttribute(M.C2Attribute.MaxCalibratedSpeed);
            }
        }
    }

    public static Feature parseRequest(TDevice device,
                                       boolean replaced,
                                       List<Triplet<M.C2Attribute, Integer, List<byte[]>>> results,
                                       Feature defaultFeature) {

        Triplet<M.C2Attribute, Integer, List<byte[]>> isCalibrated = results.find(triplet -> triplet.getValue0() == M.C2Attribute.IsCalibrated);
        Triplet<M.C2Attribute, Integer, List<byte[]>> lastCalibrationTime = results.find(triplet -> triplet.getValue0() == M.C2Attribute.LastCalibrationTime);
        Triplet<M.C2Attribute, Integer, List<byte[]>> minCalibratedSpeed = results.find(triplet -> triplet.getValue0() == M.C2Attribute.MinCalibratedSpeed);
        Triplet<M.C2Attribute, Integer, List<byte[]>> maxCalibratedSpeed = results.find(triplet -> triplet.getValue0() == M.C2Attribute.MaxCalibratedSpeed);

        Short lowerBound;
        Short upperBound;

        // The bounds are decoded before the replaced check, so in the replaced case they are
        // worked out and then discarded.
        if(minCalibratedSpeed != null) {
            lowerBound = ByteUtilities.getShort(minCalibratedSpeed.getValue2().get(0));
        } else {
            lowerBound = null;
        }

        if(maxCalibratedSpeed != null) {
            upperBound = ByteUtilities.getShort(maxCalibratedSpeed.getValue2().get(0));
        } else {
            upperBound = null;
        }

        // When replaced is set, the device's calibration is returned as it is; otherwise both
        // required attributes must be present or null is returned.
        if(replaced){
            return device.calibration;
        } else if(isCalibrated == null || lastCalibrationTime == null) {
            return null;
        } else {
            // Updating the existing object in place keeps its skip and lastSkipped, which the
            // device reply does not carry; a new object starts with skip false and lastSkipped 0.
            if(device.calibration != null){
                // Java bytes are signed, so only a first byte from 1 to 127 counts as completed.
                device.calibration.completed = isCalibrated.getValue2().get(0)[0] > 0;
                device.calibration.dateOfLast = ByteUtilities.getInt(lastCalibrationTime.getValue2().get(0));
                device.calibration.lowerBound = lowerBound;
                device.calibration.upperBound = upperBound;

                return device.calibration;
            } else {
                return new Calibration(isCalibrated.getValue2().get(0)[0] > 0, ByteUtilities.getInt(lastCalibrationTime.getValue2().get(0)), lowerBound, upperBound);
            }
        }
    }

    /**
     * Mirrors setupRequest: the two required attributes first, then each bound only when the
     * device supports it.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        List<M.C2Attribute> attributes = new List<M.C2Attribute>(){{
            add(M.C2Attribute.IsCalibrated);
            add(M.C2Attribute.LastCalibrationTime);
        }};

        if(device.isSupported(M.C2Attribute.MinCalibratedSpeed)) {
            attributes.add(M.C2Attribute.MinCalibratedSpeed);
        }

        if(device.isSupported(M.C2Attribute.MaxCalibratedSpeed)) {
            attributes.add(M.C2Attribute.MaxCalibratedSpeed);
        }

        return attributes;
    }

    @Override
    public short crc(TDevice device, short initialValue){
        List<Byte> data = new List<>();

        // Hashed in order: completed as one byte (1 or 0), the getBytes form of dateOfLast, then
        // each non-null bound, lower before upper.
        data.add(completed ? (byte)0x01 : (byte)0x00);
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(dateOfLast)));

        // A null bound adds no bytes, so a device without bounds is hashed over the first two
        // values alone.
        if(lowerBound != null){
            data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(lowerBound.shortValue())));
        }

        if(upperBound != null){
            data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(upperBound.shortValue())));
        }

        return Crc.crc16(ByteUtilities.declassify(data), initialValue);
    }

    /**
     * Adds nothing to the request and returns a listener that ignores the reply, so saving leaves
     * the dirty flag as it was.
     */
    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int forDevice) {
        // We don't write Calibration info so we don't need to save any data.

        return response -> {};
    }

    /**
     * Prompt only if not completed, not skipped, and more than 86400 seconds since lastSkipped.
     * With lastSkipped = 1000, at 87400 seconds the gap is exactly 86400 and the result is false;
     * at 87401 it is true.
     */
    public boolean shouldAsk() {
        long curSeconds = (new Date()).getTime() / 1000;

        return !completed && !skip && ((curSeconds - lastSkipped) > (24 * 60 * 60));
    }

    //region Serialization
    public static JsonSerializer getSerializer() {
        return new CalibrationSerializer();
    }

    public static class CalibrationSerializer implements JsonSerializer<Calibration> {
        @Override
        public JsonElement serialize(Calibration src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            object.addProperty(KEY_COMPLETED, src.completed);
            object.addProperty(KEY_DATE_OF_LAST, src.dateOfLast);
            object.addProperty(KEY_SKIP, src.skip);
            object.addProperty(KEY_LAST_CRC, ((int) src.lastCrc()) & 0xFFFF);
            object.addProperty(KEY_LAST_SKIPPED, src.lastSkipped);

            // Bounds are written only when present and, unlike the CRC, are not masked, so
            // negative values stay signed in JSON.
            if(src.lowerBound != null) {
                object.addProperty(KEY_LOWER_BOUND, src.lowerBound);
            }

            if(src.upperBound != null) {
                object.addProperty(KEY_UPPER_BOUND, src.upperBound);
            }

            return object;
        }
    }

    public static JsonDeserializer getDeserializer() {
        return new CalibrationDeserializer();
    }

    public static boolean keepClean() { return true; }

    public static class CalibrationDeserializer implements JsonDeserializer<Calibration> {
        @Override
        public Calibration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject throws on a non-object. completed, dateOfLast, skip and lastCrc are
            // read without checks, while the two bounds and lastSkipped are optional.
            JsonObject obj = json.getAsJsonObject();
            boolean completed = obj.get(KEY_COMPLETED).getAsBoolean();
            int dateOfLast = obj.get(KEY_DATE_OF_LAST).getAsInt();
            boolean skip = obj.get(KEY_SKIP).getAsBoolean();

            Short lowerBound;
            Short upperBound;

            if(obj.has(KEY_LOWER_BOUND)){
                lowerBound = obj.get(KEY_LOWER_BOUND).getAsShort();
            } else {
                lowerBound = null;
            }

            if(obj.has(KEY_UPPER_BOUND)){
                upperBound = obj.get(KEY_UPPER_BOUND).getAsShort();
            } else {
                upperBound = null;
            }

            Calibration config = new Calibration(completed, dateOfLast,  lowerBound, upperBound);

            config.skip = skip;
            // The stored CRC is put straight into the inherited field rather than recomputed.
            config._lastCrc = obj.get(KEY_LAST_CRC).getAsShort();

            // A missing lastSkipped leaves the default 0, so the 24-hour wait in shouldAsk has
            // long passed.
            if(obj.has(KEY_LAST_SKIPPED)){
                config.lastSkipped = obj.get(KEY_LAST_SKIPPED).getAsLong();
            }

            return config;

        }
    }
    //endregion
}
