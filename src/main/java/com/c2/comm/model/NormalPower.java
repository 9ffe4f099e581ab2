/*
 * Keeps per-visual power values read from the device's NormalPower attribute as (visual id byte,
 * power) pairs. A full read requests the attribute, and parseRequest keys each positive value by
 * the triplet's start index plus its position; total, get, values and equals work on that list.
 * crc chains a CRC-16 over the power values only. save sends nothing and its listener is empty.
 * Nested Gson adapters persist the entries and the unsigned last CRC.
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

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class NormalPower extends Feature {
    /**
     * Mutable list behind a final reference; parseRequest fills it after construction.
     */
    public final List<Pair<Byte, Integer>> entries;

    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_VISUAL = "visual";
    private static final String KEY_POWER = "power";
    private static final String KEY_LAST_CRC = "";

    public NormalPower(List<Pair<Byte, Integer>> entries) {
        this.entries = entries;
    }

    public NormalPower copy() {
        // Copies into fresh pairs in a new list, so the copy's list is independent of this one.
        return new NormalPower(entries.map(entry -> new Pair<>(entry.getValue0(), entry.getValue1())));
    }

    /**
     * Accumulates in a long so a sum of int powers can't overflow.
     */
    public long total() {
        long total = 0;

        for (Pair<Byte, Integer> entry : entries) {
            total += entry.getValue1();
        }

        return total;
    }

    public Integer get(M.VisualID visualID) {
        // Matches the raw byte against the visual's numeric value; null means no entry.
        Pair<Byte, Integer> match = entries.find(e -> e.getValue0().byteValue() == visualID.getValue());

        return match != null ? match.getValue1() : null;
    }

    public List<Pair<M.VisualID, Integer>> values() {
        List<Pair<M.VisualID, Integer>> values = new List<>();

        for (Pair<Byte, Integer> entry : entries) {
            // Bytes with no VisualID constant are skipped.
            M.VisualID visualID = M.VisualID.getVisualID(entry.getValue0().byteValue());

            if (visualID != null) {
                values.add(new Pair<>(visualID, entry.getValue1()));
            }
        }

        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NormalPower Power = (NormalPower) o;

        // Comparison ignores order: sizes must be equal, and each entry here must be matched by id
        // and power in the other.
        return entries.size() == Power.entries.size() && entries.allSatisfy(a -> Power.entries.contains(b -> a.getValue0().equals(b.getValue0()) && a.getValue1().equals(b.getValue1())));
    }

    // Parsing
    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.NormalPower);
    }

    public static void setupRequest(GetC2AttrFsciRequest request, boolean forUpdate, int primitive) {
        // Skipped on updates, so parseRequest then returns device.normalPower as is.
        if (!forUpdate) {
            request.addAttribute(M.C2Attribute.NormalPower, (short) 0, (short) -1);
        }
    }

    public static Feature parseRequest(TDevice device, boolean forUpdate, final List<Triplet<M.C2Attribute, Integer, List<byte[]>>> data, Feature existing) {
        if (forUpdate) {
            return device.normalPower;
        } else {
            NormalPower Power = new NormalPower(new List<>());

            for (Triplet<M.C2Attribute, Integer, List<byte[]>> entry : data) {
                if (entry.getValue0() == M.C2Attribute.NormalPower) {
                    for (int i = 0; i < entry.getValue2().size(); i++) {
                        // The visual id is the start index plus position, cast to byte: start 0
                        // with values 200, 0, 150 yields (0, 200) and (2, 150).
                        int value = ByteUtilities.getInt(entry.getValue2().get(i));

                        if (value > 0) {
                            Power.entries.add(new Pair<>((byte)(entry.getValue1() + i), value));
                        }
                    }
                }
            }

            // A read with no positive value gives null instead of an empty instance.
            return Power.entries.size() > 0 ? Power : null;
        }
    }

    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.NormalPower);
        }};
    }

    @Override
    public short crc(TDevice device, short start) {
        // Visual ids are left out; the byte forms of the powers are concatenated in list order, so
        // entry order changes the result.
        List<Byte> bytes = new List<>();

        for (Pair<Byte, Integer> entry : entries) {
            bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(entry.getValue1())));
        }

        // start seeds the CRC so the features' checksums chain together.
        return Crc.crc16(ByteUtilities.declassify(bytes), start);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int primitive) {
        // No attribute is written and the response is ignored.
        return response -> {};
    }

    public static JsonSerializer getSerializer() {
        return new NormalPowerSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new NormalPowerDeserializer();
    }

    public static boolean keepClean() {
        return true;
    }

    public static class NormalPowerSerializer implements JsonSerializer<NormalPower> {
        @Override
        public JsonElement serialize(NormalPower src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            JsonArray entries = new JsonArray();

            src.entries.each(entry -> {
                JsonObject o = new JsonObject();

                // The visual id is written as a signed byte number.
                o.addProperty(KEY_VISUAL, entry.getValue0());
                o.addProperty(KEY_POWER, entry.getValue1());

                entries.add(o);
            });

            json.add(KEY_ENTRIES, entries);

            // Stored masked to 0..65535.
            json.addProperty(KEY_LAST_CRC, src.lastCrc() & 0xFFFF);

            return json;
        }
    }

    public static class NormalPowerDeserializer implements JsonDeserializer<NormalPower> {
        @Override
        public NormalPower deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();

                if (jsonObject.has(KEY_ENTRIES)) {
                    JsonArray jsonArray = jsonObject.getAsJsonArray(KEY_ENTRIES);

                    List<Pair<Byte, Integer>> data = new List<>();

                    for (JsonElement element : jsonArray) {
                        // Throws if an element isn't a JSON object; objects missing visual or
                        // power are skipped without error.
                        JsonObject o = element.getAsJsonObject();

                        if (o.has(KEY_VISUAL) && o.has(KEY_POWER)) {
                            data.add(new Pair<>(o.get(KEY_VISUAL).getAsByte(), o.get(KEY_POWER).getAsInt()));
                        }
                    }

                    NormalPower power = new NormalPower(data);

                    // The CRC is optional; when it is missing, _lastCrc is not set.
                    if (jsonObject.has(KEY_LAST_CRC)) {
                        power._lastCrc = jsonObject.get(KEY_LAST_CRC).getAsShort();
                    }

                    return power;
                }
            }

            return null;
        }
    }
}
