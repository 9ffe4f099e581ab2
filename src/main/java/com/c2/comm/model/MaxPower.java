/*
 * Holds per-visual power values read from the device's MaxPower attribute, with helpers to sum,
 * average, look up and compare them. parseRequest keys each positive value by the triplet's start
 * index plus its position. The static average merges several instances visual by visual. crc folds
 * the power values into a chained CRC-16, while save writes nothing, so data only flows from
 * device to model. Nested Gson adapters store the entries and last CRC.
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

public class MaxPower extends Feature {
    /**
     * Pairs of (visual id byte, power); the reference is final, but parseRequest and average add
     * to the list after construction.
     */
    public final List<Pair<Byte, Integer>> entries;

    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_VISUAL = "visual";
    private static final String KEY_POWER = "power";
    private static final String KEY_LAST_CRC = "";

    public MaxPower(List<Pair<Byte, Integer>> entries) {
        this.entries = entries;
    }

    /**
     * Builds new pairs into a new list, so changing the copy's list leaves this instance
     * untouched.
     */
    public MaxPower copy() {
        return new MaxPower(entries.map(entry -> new Pair<>(entry.getValue0(), entry.getValue1())));
    }

    /**
     * Sums into a long so many large int values can't overflow.
     */
    public long total() {
        long total = 0;

        for (Pair<Byte, Integer> entry : entries) {
            total += entry.getValue1();
        }

        return total;
    }

    /**
     * Truncating mean, 0 for an empty list; for example, 100 and 51 give 75.
     */
    public int average() {
        return entries.size() > 0 ? (int)(total() / entries.size()) : 0;
    }

    /**
     * Compares the stored byte to the visual's numeric value and returns null, not 0, when nothing
     * matches.
     */
    public Integer get(M.VisualID visualID) {
        Pair<Byte, Integer> match = entries.find(e -> e.getValue0().byteValue() == visualID.getValue());

        return match != null ? match.getValue1() : null;
    }

    /**
     * Entries whose byte has no VisualID constant are dropped, so the result can be shorter than
     * entries.
     */
    public List<Pair<M.VisualID, Integer>> values() {
        List<Pair<M.VisualID, Integer>> values = new List<>();

        for (Pair<Byte, Integer> entry : entries) {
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

        MaxPower maxPower = (MaxPower) o;

        // Order-independent: sizes must match, and each entry here must find one with equal id and
        // power in the other list.
        return entries.size() == maxPower.entries.size() && entries.allSatisfy(a -> maxPower.entries.contains(b -> a.getValue0().equals(b.getValue0()) && a.getValue1().equals(b.getValue1())));
    }

    /**
     * Averages each visual only over the instances that contain it, so an id missing from some
     * isn't pulled toward zero; for example, {1:100} and {1:50, 2:80} give {1:75, 2:80}. Ids keep
     * first-seen order. Returns null for empty input or when no instance has entries.
     */
    public static MaxPower average(List<MaxPower> data) {
        MaxPower average = null;

        if (data.size() > 0) {
            List<Byte> visualIDs = new List<>();

            for (MaxPower power : data) {
                power.entries.each(entry -> {
                    if (!visualIDs.contains(entry.getValue0())) {
                        visualIDs.add(entry.getValue0());
                    }
                });
            }

            average = new MaxPower(new List<>());

            for (Byte visualID : visualIDs) {
                long total = 0;
                long count = 0;

                for (MaxPower palette : data) {
                    Pair<Byte, Integer> match = palette.entries.find(e -> e.getValue0().equals(visualID));

                    if (match != null) {
                        total += match.getValue1();

                        count++;
                    }
                }

                // count is at least 1 here, because every id in visualIDs came from some entry.
                average.entries.add(new Pair<>(visualID, (int)(total / count)));
            }

            if (average.entries.size() == 0) {
                average = null;
            }
        }

        return average;
    }

    // Parsing
    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.MaxPower);
    }

    public static void setupRequest(GetC2AttrFsciRequest request, boolean forUpdate, int primitive) {
        // Skipped on updates, so parseRequest then returns the existing device.maxPower.
        if (!forUpdate) {
            request.addAttribute(M.C2Attribute.MaxPower, (short) 0, (short) -1);
        }
    }

    public static Feature parseRequest(TDevice device, boolean forUpdate, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> data, Feature existing) {
        if (forUpdate) {
            return device.maxPower;
        } else {
            MaxPower maxPower = new MaxPower(new List<>());

            for (Triplet<M.C2Attribute, Integer, List<byte[]>> entry : data) {
                if (entry.getValue0() == M.C2Attribute.MaxPower) {
                    for (int i = 0; i < entry.getValue2().size(); i++) {
                        // The visual id is the triplet's start index plus the position; with start
                        // 3 and values 0, 120, 90 the result is (4, 120) and (5, 90), and the zero
                        // is skipped.
                        int value = ByteUtilities.getInt(entry.getValue2().get(i));

                        if (value > 0) {
                            maxPower.entries.add(new Pair<>((byte)(entry.getValue1() + i), value));
                        }
                    }
                }
            }

            // Returns null rather than an empty instance when no positive value came back.
            return maxPower.entries.size() > 0 ? maxPower : null;
        }
    }

    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.MaxPower);
        }};
    }

    @Override
    public short crc(TDevice device, short start) {
        // Only power values enter the checksum, in list order; visual ids don't, so reordering
        // entries changes the CRC.
        List<Byte> bytes = new List<>();

        for (Pair<Byte, Integer> entry : entries) {
            bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(entry.getValue1())));
        }

        return Crc.crc16(ByteUtilities.declassify(bytes), start);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int primitive) {
        // No attribute is added and the listener ignores the response, so local changes are never
        // sent.
        return response -> {};
    }

    public static JsonSerializer getSerializer() {
        return new MaxPowerSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new MaxPowerDeserializer();
    }

    public static boolean keepClean() {
        return true;
    }

    public static class MaxPowerSerializer implements JsonSerializer<MaxPower> {
        @Override
        public JsonElement serialize(MaxPower src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            JsonArray entries = new JsonArray();

            src.entries.each(entry -> {
                JsonObject o = new JsonObject();

                o.addProperty(KEY_VISUAL, entry.getValue0());
                o.addProperty(KEY_POWER, entry.getValue1());

                entries.add(o);
            });

            json.add(KEY_ENTRIES, entries);

            // Masked so the signed short is stored as 0..65535.
            json.addProperty(KEY_LAST_CRC, src.lastCrc() & 0xFFFF);

            return json;
        }
    }

    public static class MaxPowerDeserializer implements JsonDeserializer<MaxPower> {
        @Override
        public MaxPower deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();

                if (jsonObject.has(KEY_ENTRIES)) {
                    JsonArray jsonArray = jsonObject.getAsJsonArray(KEY_ENTRIES);

                    List<Pair<Byte, Integer>> data = new List<>();

                    for (JsonElement element : jsonArray) {
                        // getAsJsonObject throws if an element isn't an object; objects lacking
                        // either key are skipped.
                        JsonObject o = element.getAsJsonObject();

                        if (o.has(KEY_VISUAL) && o.has(KEY_POWER)) {
                            data.add(new Pair<>(o.get(KEY_VISUAL).getAsByte(), o.get(KEY_POWER).getAsInt()));
                        }
                    }

                    MaxPower power = new MaxPower(data);

                    // The CRC is optional here; without it, _lastCrc is not set.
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
