/*
 * Holds a device's lunar-phase on/off flag and turns a date into a dimming factor from
 * LUNAR_CYCLE_SCALERS. The static methods form a per-feature protocol: checkSupport gates the
 * feature, setupRequest adds the attribute to a read, parseRequest builds the instance, and
 * crcAttributes and crc feed a chained checksum. save writes the flag back. percentReduction calls
 * getDaysIntoPhase, which calls jdFromGregorianDate.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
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
import java.util.Calendar;
import java.util.Date;

import org.javatuples.Triplet;

public class LunarInfo extends Feature {
    public boolean enabled;

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LAST_CRC = "";

    // Scaling factor for each day index 0-15 of the lunar phase.
    static final double [] LUNAR_CYCLE_SCALERS = {
        0.0, 0.02, 0.04, 0.06, 0.08,
        0.1, 0.12, 0.15, 0.2, 0.24,
        0.3, 0.35, 0.45, 0.6, 0.8, 1.0};

    public LunarInfo(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Both the enabled and the current-day attributes must be supported, or the feature is hidden.
     */
    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.LunarPhasesEnabled)
                && device.isSupported(M.C2Attribute.LunarPhasesCurrentDay);
    }

    /**
     * Nothing is requested on an update pass, which is why parseRequest then returns device.lunar
     * unchanged.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean forUpdate, int primitive) {
        if (!forUpdate) {
            request.addAttribute(M.C2Attribute.LunarPhasesEnabled);
        }
    }

    public static Feature parseRequest(TDevice device, boolean forUpdate, final List<Triplet<M.C2Attribute, Integer, List<byte[]>>> data, Feature existing) {
        Triplet<M.C2Attribute, Integer, List<byte[]>> enabled = data.find(t -> t.getValue0() == M.C2Attribute.LunarPhasesEnabled);

        if (forUpdate) {
            return device.lunar;
        }

        // A positive first byte of the first value means enabled; an absent attribute yields null.
        return enabled != null ? new LunarInfo(enabled.getValue2().get(0)[0] > 0) : null;
    }

    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>() {{
           add(M.C2Attribute.LunarPhasesEnabled);
        }};
    }

    @Override
    public short crc(TDevice device, short start) {
        // CRC-16 of the single byte 1 or 0, seeded with start so several features' CRCs can be
        // chained.
        return Crc.crc16(new byte[]{(byte) (enabled ? 1 : 0)}, start);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int primitive) {
        request.addAttribute(M.C2Attribute.LunarPhasesEnabled, new byte[][]{{(byte) (enabled ? 1 : 0)}});

        // Passes true to setDirty for any response code other than NO_ERROR, so a failed write
        // leaves the feature dirty and a successful one clears it.
        return response -> setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
    }

    public byte getDaysIntoPhase(Date date) {
        // A lunar cycle is 29.53 days, scaled by 500 (14765) to stay in integer arithmetic
        // Result is the day within the cycle, 0-29
        int devicePhaseInDays = (jdFromGregorianDate(date) - 2415020) * 500;
        // Remainder of the scaled count modulo 14765, divided back by 500; for example, a
        // difference of 100 days gives 50000, then 50000 - 3*14765 = 5705, and 5705/500 = 11.
        return (byte)((devicePhaseInDays - (devicePhaseInDays / 14765 * 14765)) / 500);
    }

    public double percentReduction(Date date) {
        int daysIntoPhase = getDaysIntoPhase(date);

        // Days 0..15 index the table directly, and later days mirror as 30 minus the day, so day
        // 20 uses index 10 (0.3) and day 29 uses index 1 (0.02).
        if(daysIntoPhase > 29)
            daysIntoPhase = 29;

        if (daysIntoPhase > 15)
            daysIntoPhase = 30 - daysIntoPhase;

        return LUNAR_CYCLE_SCALERS[daysIntoPhase];
    }

    public int jdFromGregorianDate(Date input) {
        // Fields are read in the default time zone and the time of day is ignored.
        Calendar c = Calendar.getInstance();
        c.setTime(input);

        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        int y = c.get(Calendar.YEAR);

        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year and the month term needs no leap handling.
        if (m == 1 || m == 2) {

            m  = m+12;
            y = y-1;
        }

        // Century correction: for 2000, a = 20 and b = 2 - 20 + 5 = -13.
        int a = y / 100;
        int b = 2 - a + a / 4;
        y = y + 4716;

        // y*1461/4 counts 365.25 days per year, and (m+1)*1530005/50000 is 30.6001*(m+1) in
        // integers; for 1 March 2000 this gives -13 + 1 + 2453019 + 122 - 1525 = 2451604.
        return b + d + y * 1461 / 4 + (m + 1) * 1530005 / 50000 - 1525;
    }

    public static JsonSerializer getSerializer() {
        return new LunarInfoSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new LunarInfoDeserializer();
    }

    public static class LunarInfoSerializer implements JsonSerializer<LunarInfo> {
        @Override
        public JsonElement serialize(LunarInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            json.addProperty(KEY_ENABLED, src.enabled);

            // Masking stores the signed short CRC as a number from 0 to 65535.
            json.addProperty(KEY_LAST_CRC, src.lastCrc() & 0xFFFF);

            return json;
        }
    }

    public static class LunarInfoDeserializer implements JsonDeserializer<LunarInfo> {
        @Override
        public LunarInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();

                // Both keys are required; otherwise, or for a non-object, null is returned.
                if (jsonObject.has(KEY_ENABLED) && jsonObject.has(KEY_LAST_CRC)) {
                    boolean enabled = jsonObject.get(KEY_ENABLED).getAsBoolean();
                    short lastCrc = jsonObject.get(KEY_LAST_CRC).getAsShort();

                    LunarInfo info = new LunarInfo(enabled);

                    info._lastCrc = lastCrc;

                    return info;
                }
            }

            return null;
        }
    }
}
