/*
 * Visuals keeps the raw bytes a device reports for its supported color channels and turns them
 * into VisualID values on demand. parseRequest builds it from the first byte of each reply entry,
 * crc hashes those raw bytes in device order, and save writes nothing. values() returns a freshly
 * sorted list each call, so rawValues itself is never reordered. The nested classes store the
 * bytes and the last CRC as JSON.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.javatuples.Triplet;

@SuppressWarnings("WeakerAccess")
public class Visuals extends Feature {

    private static final String KEY_RAW_VALUES = "rawValues";
    private static final String KEY_LAST_CRC = "lastCrc";

    /**
     * The constructor stores the caller's array itself, so later writes to that array change this
     * object and its CRC.
     */
    public final byte[] rawValues;

    public List<M.VisualID> values() {
        List<M.VisualID> values = unorderedValues();

        values.sort( (v1, v2) -> Integer.compare(v1.getPosition(), v2.getPosition()));

        return values;
    }

    public List<M.VisualID> unorderedValues() {
        List<M.VisualID> values = new List<>();

        // Bytes for which getVisualID returns null are dropped, so three raw bytes with one
        // unknown give a two-element list.
        for(byte b : rawValues) {
            M.VisualID value = M.VisualID.getVisualID(b);
            if (value != null) {
                values.add(value);
            }
        }

        return values;
    }

    Visuals(byte[] rawValues) {
        this.rawValues = rawValues;
    }

    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.SupportedColorChannels);
    }

    public static void setupRequest(GetC2AttrFsciRequest request, boolean highlander, int alternateProfile) {
        if (!highlander) {
            // The attribute is requested with the bounds 0 and 0xFFFF cast to short.
            request.addAttribute(M.C2Attribute.SupportedColorChannels, (short)0, (short)0xFFFF);
        }
    }

    public static Feature parseRequest(TDevice device, boolean highlander, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> attributes, Feature backup) {
        Triplet<M.C2Attribute, Integer, List<byte[]>> visualsData = attributes.find(t -> t.getValue0() == M.C2Attribute.SupportedColorChannels);

        // In highlander mode the device's existing Visuals is returned and the reply is ignored;
        // without a reply null is returned.
        if (highlander) {
            return device.visuals;
        } else if (visualsData != null) {
            List<byte[]> colors = visualsData.getValue2();
            // Each reply entry contributes only its first byte, so entries longer than one byte
            // lose the rest.
            List<Byte> classifiedColors = colors.map(bytes -> bytes[0]);
            byte[] rawValues = ByteUtilities.declassify(classifiedColors);

            return new Visuals(rawValues);
        } else {
            return null;
        }
    }

    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.SupportedColorChannels);
        }};
    }

    @Override
    public short crc(TDevice device, short initialCrc) {
        // The CRC covers rawValues in the order received, not the sorted order from values().
        return Crc.crc16(rawValues, initialCrc);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int alternateProfile) {
        // Nothing is written for visuals.
        return response -> {};
    }

    public static JsonSerializer getSerializer() {
        return new VisualsSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new VisualsDeserializer();
    }

    public static boolean keepClean() {
        return true;
    }

    /**
     * VisualsSerializer - Provides a way to transparently serialize a Visuals object
     *                     for local file storage and cloud backup.
     *
     */
    public static class VisualsSerializer implements JsonSerializer<Visuals> {

        @Override
        public JsonElement serialize(Visuals src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            JsonArray rawValues = new JsonArray();

            // Each byte is written as a signed number, so a raw 0xFF appears as -1.
            for (byte value : src.rawValues) {
                rawValues.add(context.serialize(value, Byte.class));
            }

            json.add(KEY_RAW_VALUES, rawValues);
            json.addProperty(KEY_LAST_CRC, src.lastCrc() & 0x0000FFFF);

            return json;
        }
    }

    /**
     * VisualsDeserializer - Provides a way to transparently deserialize a Visuals object
     *                       from local file storage and cloud backup.
     *
     */
    public static class VisualsDeserializer implements JsonDeserializer<Visuals> {

        @Override
        public Visuals deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jsonObject = (JsonObject) json;

                // Both keys are required; otherwise, or for a non-object element, null is
                // returned.
                if (jsonObject.has(KEY_RAW_VALUES) && jsonObject.has(KEY_LAST_CRC)) {
                    JsonArray jsonRawValues = jsonObject.getAsJsonArray(KEY_RAW_VALUES);

                    List<Byte> colors = new List<>();

                    // Elements that deserialize to null are skipped, so the rebuilt array can be
                    // shorter than the stored JSON array.
                    for (JsonElement jsonValue : jsonRawValues) {
                        Byte value = context.deserialize(jsonValue, Byte.class);
                        if (value != null) {
                            colors.add(value);
                        }
                    }

                    short lastCrc = jsonObject.get(KEY_LAST_CRC).getAsShort();

                    Visuals visuals = new Visuals(ByteUtilities.declassify(colors));
                    // The stored CRC is restored directly rather than computed from the rebuilt
                    // bytes.
                    visuals._lastCrc = lastCrc;

                    return visuals;
                }
            }

            return null;
        }
    }
}
