/*
 * Holds a timed acclimation ramp for a device: a start time in epoch seconds, a length in days
 * stored as a byte and read as unsigned, a starting intensity, and an enabled flag. The time
 * methods derive the days remaining, the fraction done and the current intensity, which climbs
 * linearly from the start value toward 1000. The static methods choose which four device
 * attributes to request, build an instance from the returned attribute bytes, and list the
 * attributes that feed the CRC. crc and save encode the same four fields, and nested Gson adapters
 * store them as unsigned numbers and restore them.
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
import com.c2.comm.utilities.NumberUtilities;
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

public class AcclimationInfo extends Feature {

    public boolean enabled;
    /**
     * Start of the ramp in seconds since the epoch; it is compared against now.getTime() / 1000.
     */
    public int startTime;
    /**
     * Ramp length in days, always read through NumberUtilities.getUnsignedByte, so stored values
     * run from 0 to 255.
     */
    public byte period;
    /**
     * Value that currentIntensity starts from before rising toward 1000.
     */
    public short startIntensity;

    /**
     * Divides the whole days remaining by the period, with a zero period counted as 1 to avoid
     * dividing by zero. Example: period 10 with 3 days left gives 1 - 3/10 = 0.7. daysRemaining is
     * 0 both after the end and before the start, so either case yields 1.
     */
    public double percentCompleted(Date now) {
        return 1 - ((double) daysRemaining(now) / (Math.max(NumberUtilities.getUnsignedByte(period), 1)));
    }

    /**
     * Rounds the remaining seconds up to whole days. Example: period 10 (864000 s) with 1.5 days
     * elapsed (129600 s) leaves 734400 s, which is 8.5 days and is returned as 9.
     */
    public int daysRemaining(Date now) {
        //0 if complete in the past or future
        if(isComplete(now) || isFuture(now)) {
            return 0;
        }
        // Casting to long first keeps the day-to-seconds product in long arithmetic.
        long daysInSecs = (long) NumberUtilities.getUnsignedByte(period) * 24 * 60 * 60;
        double remaining = Math.ceil((double) (daysInSecs - ((now.getTime() / 1000) - startTime)) / (24 * 60 * 60));
        return (int) remaining;
    }

    public short currentIntensity(Date now) {
        // Interpolates linearly from startIntensity to 1000 by the fraction done, then clamps the
        // result to 0..1000. Example: a start of 400 at 0.7 done gives 400 + 600 * 0.7 = 820.
        double percentComplete = Math.min(Math.max(startIntensity + ((1000 - startIntensity) * percentCompleted(now)), 0), 1000);
        return (short) percentComplete;
    }

    public AcclimationInfo(boolean enabled, int startTime, byte period, short startIntensity) {
        super();
        this.enabled = enabled;
        this.startTime = startTime;
        this.period = period;
        this.startIntensity = startIntensity;
    }

    public boolean isComplete(Date now) {
        // The 24L keeps the end time in long arithmetic, so a large startTime cannot wrap. The
        // ramp counts as complete at the exact end second.
        return startTime + (NumberUtilities.getUnsignedByte(period) * 24L * 60 * 60) <= (now.getTime() / 1000);
    }

    public boolean isFuture(Date now) {
        // Strictly after now, so at the exact start second the ramp already counts as running.
        return startTime > (now.getTime() / 1000);
    }

    //region Feature
    public static boolean checkSupport(TDevice device) {
        // Supported only when the device reports all four acclimation attributes.
        return device.isSupported(M.C2Attribute.AcclimationStartTime) &&
                device.isSupported(M.C2Attribute.AcclimationPeriod) &&
                device.isSupported(M.C2Attribute.AcclimationStartIntensity) &&
                device.isSupported(M.C2Attribute.AcclimationEnabled);
    }

    /**
     * Adds the attributes to the read only when isSupported is false; when it is true,
     * parseRequest returns the device's existing value instead.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean isSupported, int crc) {
        if(!isSupported) {
            request.addAttribute(M.C2Attribute.AcclimationStartTime);
            request.addAttribute(M.C2Attribute.AcclimationPeriod);
            request.addAttribute(M.C2Attribute.AcclimationStartIntensity);
            request.addAttribute(M.C2Attribute.AcclimationEnabled);
        }
    }

    /**
     * When isSupported is true, returns tDevice.acclimation without using attrs. Otherwise each
     * field comes from the first byte array in its triplet's third value, and the method returns
     * null if any of the four attributes is absent.
     */
    public static Feature parseRequest(TDevice tDevice, boolean isSupported, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> attrs, Feature defaultValue) {
        Triplet startTimeItem = attrs.find(e -> e.getValue0() == M.C2Attribute.AcclimationStartTime);

        Triplet periodItem = attrs.find(e -> e.getValue0() == M.C2Attribute.AcclimationPeriod);

        Triplet startIntensityItem = attrs.find(e -> e.getValue0() == M.C2Attribute.AcclimationStartIntensity);

        Triplet enabledItem = attrs.find(e -> e.getValue0() == M.C2Attribute.AcclimationEnabled);

        if(isSupported) {
            return tDevice.acclimation;
        } else {
            if(startTimeItem != null && periodItem != null && startIntensityItem != null && enabledItem != null) {
                // The flag is true only when its first byte is positive as a signed byte. The
                // period takes the first byte, while the start time and intensity are decoded by
                // ByteUtilities from their whole arrays.
                return new AcclimationInfo(
                        (((byte[]) ((List) enabledItem.getValue2()).get(0))[0] > 0),
                        ByteUtilities.getInt(((byte[]) ((List) startTimeItem.getValue2()).get(0))),
                        ((byte[]) ((List) periodItem.getValue2()).get(0))[0],
                        ByteUtilities.getShort(((byte[]) ((List) startIntensityItem.getValue2()).get(0)))
                );
            } else {
                return null;
            }
        }
    }

    /**
     * Same attribute order in which crc appends the field bytes.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice tDevice) {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.AcclimationStartTime);
            add(M.C2Attribute.AcclimationPeriod);
            add(M.C2Attribute.AcclimationStartIntensity);
            add(M.C2Attribute.AcclimationEnabled);
        }};
    }

    /**
     * Chains Crc.crc16 from the incoming crc over the start time bytes, the period, the intensity
     * bytes and a 1 or 0 for enabled, so the result depends on both the values and this order.
     */
    @Override
    public short crc(TDevice tDevice, short crc) {
        List<Byte> bytes = new List<>();
        bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(startTime)));
        bytes.add(period);
        bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(startIntensity)));
        bytes.add(enabled ? (byte) 1 : (byte) 0);

        return Crc.crc16(ByteUtilities.declassify(bytes), crc);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int lastCrc) {
        // A disabled ramp is sent as zeros, and the zeros are also kept on this object, so a later
        // crc matches what was written.
        if(!enabled) {
            startTime = 0;
            startIntensity = 0;
            period = 0;
        }

        request.addAttribute(M.C2Attribute.AcclimationEnabled, new byte[][]{{enabled ? (byte) 1 : (byte) 0}});
        request.addAttribute(M.C2Attribute.AcclimationStartTime, new byte[][]{ByteUtilities.getBytes(startTime)});
        request.addAttribute(M.C2Attribute.AcclimationStartIntensity, new byte[][]{ByteUtilities.getBytes(startIntensity)});
        request.addAttribute(M.C2Attribute.AcclimationPeriod, new byte[][]{{period}});

        // Failed writes stay marked dirty; only a NO_ERROR reply clears the flag.
        return response -> {
            setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
        };
    }
    //endregion

    //region Serialization
    public static class AcclimationSerializer implements JsonSerializer<AcclimationInfo> {

        /**
         * lastCrc and startIntensity are masked to 0..65535 and the period to 0..255, so the JSON
         * holds unsigned numbers.
         */
        @Override
        public JsonElement serialize(AcclimationInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(KEY_START_TIME, src.startTime);
            obj.addProperty(KEY_ENABLED, src.enabled);
            obj.addProperty(KEY_LAST_CRC, src.lastCrc() & 0xFFFF);
            obj.addProperty(KEY_PERIOD, NumberUtilities.getUnsignedByte(src.period));
            obj.addProperty(KEY_START_INTENSITY, src.startIntensity & 0xFFFF);
            return obj;
        }
    }

    public static class AcclimationDeserializer implements JsonDeserializer<AcclimationInfo> {

        @Override
        public AcclimationInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json.isJsonObject()) {
                JsonObject obj = (JsonObject) json;
                // All five keys are required; a partial object yields null rather than defaults.
                if(!obj.has(KEY_START_TIME) || !obj.has(KEY_ENABLED) || !obj.has(KEY_LAST_CRC) || !obj.has(KEY_PERIOD) || !obj.has(KEY_START_INTENSITY)) {
                    return null;
                }

                int startTime = obj.get(KEY_START_TIME).getAsInt();
                boolean enabled = obj.get(KEY_ENABLED).getAsBoolean();
                // getAsShort and getAsByte narrow the unsigned numbers back to the same bit
                // patterns; for example, a period of 200 becomes byte -56.
                short lastCrc = obj.get(KEY_LAST_CRC).getAsShort();
                byte period = obj.get(KEY_PERIOD).getAsByte();
                short startIntensity = obj.get(KEY_START_INTENSITY).getAsShort();

                AcclimationInfo info = new AcclimationInfo(enabled, startTime, period, startIntensity);
                // The constructor has no CRC parameter, so the saved CRC is restored directly on
                // the field.
                info._lastCrc = lastCrc;
                return info;
            } else {
                return null;
            }
        }
    }

    public static JsonSerializer getSerializer() {
        return new AcclimationSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new AcclimationDeserializer();
    }
    //endregion

    //region JSON Keys
    private final static String KEY_START_TIME = "startTime";
    private final static String KEY_ENABLED = "enabled";
    private final static String KEY_LAST_CRC = "lastCrc";
    private final static String KEY_PERIOD = "period";
    private final static String KEY_START_INTENSITY = "startIntensity";
    //endregion
}
