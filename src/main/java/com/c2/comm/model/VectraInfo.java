/*
 * VectraInfo holds a device's power-on delay, closed-loop flag and feed-mode return delay as one
 * feature, read from and written to the device as three attributes. setupRequest adds those
 * attributes to a read request, parseRequest builds a VectraInfo from the matching replies, and
 * save puts the same three values into a write request. crc hashes the exact bytes that save
 * writes, in the same order, so a change to one encoding must be matched in the other. The two
 * nested classes turn the feature into JSON and back, keeping the stored CRC alongside the values.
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

/**
 * VectraInfo.java - This file contains information about the vectra feature of a device.
 *
 */
public class VectraInfo extends Feature {

    public short powerOnDelay;
    public boolean closedLoop;
    public short feedModeReturnDelay;

    private static final String KEY_POWER_ON_DELAY = "powerOnDelay";
    private static final String KEY_CLOSED_LOOP = "closedLoop";
    private static final String KEY_FEED_MODE_RETURN_DELAY = "feedModeReturnDelay";
    private static final String KEY_LAST_CRC = "lastCrc";

    public VectraInfo(short powerOnDelay, boolean closedLoop, short feedModeReturnDelay) {
        this.powerOnDelay = powerOnDelay;
        this.closedLoop = closedLoop;
        this.feedModeReturnDelay = feedModeReturnDelay;
    }

    /**
     * All three attributes must be supported; if any one is missing the feature counts as
     * unsupported.
     */
    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.PowerOnDelay) && device.isSupported(M.C2Attribute.ClosedLoop) && device.isSupported(M.C2Attribute.FeedModeReturnDelay);
    }

    /**
     * With highlander set nothing is requested, which pairs with parseRequest returning the
     * device's current VectraInfo in that case.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean highlander, int alternateProfile) {
        if (!highlander) {
            request.addAttribute(M.C2Attribute.PowerOnDelay);
            request.addAttribute(M.C2Attribute.ClosedLoop);
            request.addAttribute(M.C2Attribute.FeedModeReturnDelay);
        }
    }

    /**
     * All three lookups run before the highlander check; in highlander mode their results and
     * backup are not used. Otherwise a VectraInfo is built only when all three replies are
     * present, and null is returned if any is absent.
     */
    public static Feature parseRequest(TDevice device, boolean highlander, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> attributes, Feature backup) {
        Triplet<M.C2Attribute, Integer, List<byte[]>> powerOnDelay = attributes.find(t -> t.getValue0() == M.C2Attribute.PowerOnDelay);
        Triplet<M.C2Attribute, Integer, List<byte[]>> closedLoop = attributes.find(t -> t.getValue0() == M.C2Attribute.ClosedLoop);
        Triplet<M.C2Attribute, Integer, List<byte[]>> modeDelay = attributes.find(t -> t.getValue0() == M.C2Attribute.FeedModeReturnDelay);

        if (highlander) {
            // Reuse the device's existing VectraInfo.
            return device.vectraInfo;
        } else if (powerOnDelay != null && closedLoop != null && modeDelay != null) {
            // Only the first byte array of each reply is read; for the flag only its first byte is
            // tested, so 0x01 gives true and 0x00 gives false.
            return new VectraInfo(
                    ByteUtilities.getShort(powerOnDelay.getValue2().get(0)),
                    closedLoop.getValue2().get(0)[0] > 0,
                    ByteUtilities.getShort(modeDelay.getValue2().get(0))
                    );
        } else {
            return null;
        }
    }

    /**
     * The device argument is not read; the list is always the same three attributes that
     * setupRequest and save handle.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.PowerOnDelay);
            add(M.C2Attribute.ClosedLoop);
            add(M.C2Attribute.FeedModeReturnDelay);
        }};
    }

    @Override
    public short crc(TDevice device, short initialCrc) {
        // Bytes are gathered as power-on delay, then one flag byte (1 or 0), then feed-mode return
        // delay, and the CRC is chained from initialCrc over that sequence.
        List<Byte> data = new List<>();
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(powerOnDelay)));
        data.add(closedLoop ? (byte)0x01 : (byte)0x00);
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(feedModeReturnDelay)));

        return Crc.crc16(ByteUtilities.declassify(data), initialCrc);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int alternateProfile) {
        request.addAttribute(M.C2Attribute.PowerOnDelay, new byte[][]{ByteUtilities.getBytes(powerOnDelay)});
        request.addAttribute(M.C2Attribute.ClosedLoop, new byte[][]{{closedLoop ? (byte)0x01 : (byte)0x00}});
        request.addAttribute(M.C2Attribute.FeedModeReturnDelay, new byte[][]{ByteUtilities.getBytes(feedModeReturnDelay)});

        // The listener passes true to setDirty for any response code other than NO_ERROR, and
        // false on success.
        return response -> setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
    }

    public static JsonSerializer getSerializer() {
        return new VectraInfoSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new VectraInfoDeserializer();
    }

    /**
     * VectraInfoSerializer - Provides a way to transparently serialize a VectraInfo object
     *                        for local file storage or cloud backup.
     *
     */
    public static class VectraInfoSerializer implements JsonSerializer<VectraInfo> {

        @Override
        public JsonElement serialize(VectraInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            // Masking writes each short as an unsigned value from 0 to 65535; a stored short of -1
            // appears in JSON as 65535.
            json.addProperty(KEY_POWER_ON_DELAY, src.powerOnDelay & 0x0000FFFF);
            json.addProperty(KEY_CLOSED_LOOP, src.closedLoop);
            json.addProperty(KEY_FEED_MODE_RETURN_DELAY, src.feedModeReturnDelay & 0x0000FFFF);
            json.addProperty(KEY_LAST_CRC, src.lastCrc() & 0x0000FFFF);

            return json;
        }
    }

    /**
     * VectraInfoDeserializer - Provides a way to transparently deserialize a VectraInfo object
     *                          from local file storage or cloud backup.
     *
     */
    public static class VectraInfoDeserializer implements JsonDeserializer<VectraInfo> {

        @Override
        public VectraInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jsonObject = (JsonObject) json;

                // All four keys are required, including lastCrc; an object missing any of them, or
                // any non-object element, yields null.
                if (jsonObject.has(KEY_POWER_ON_DELAY) && jsonObject.has(KEY_LAST_CRC) && jsonObject.has(KEY_CLOSED_LOOP) && jsonObject.has(KEY_FEED_MODE_RETURN_DELAY)) {
                    short powerOnDelay = jsonObject.get(KEY_POWER_ON_DELAY).getAsShort();
                    boolean closedLoop = jsonObject.get(KEY_CLOSED_LOOP).getAsBoolean();
                    short feedModeReturnDelay = jsonObject.get(KEY_FEED_MODE_RETURN_DELAY).getAsShort();

                    short lastCrc = jsonObject.get(KEY_LAST_CRC).getAsShort();

                    VectraInfo vectraInfo = new VectraInfo(powerOnDelay, closedLoop, feedModeReturnDelay);
                    // The saved CRC is put straight into _lastCrc instead of being recomputed from
                    // the values.
                    vectraInfo._lastCrc = lastCrc;

                    return vectraInfo;
                }
            }

            return null;
        }
    }
}
