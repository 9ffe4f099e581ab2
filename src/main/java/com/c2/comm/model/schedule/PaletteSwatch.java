/*
 * Describes one named palette entry that wraps a light primitive, with a JSON mapping that stores
 * it as an object with "id", "name" and "data" keys. Swatches built in code get a random int id,
 * while deserialized swatches take the stored id.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Random;

public class PaletteSwatch {
    public String name = "Swatch";
    public LightPrimitive lightPrimitive = new LightPrimitive(new Hashtable<M.VisualID, Short>());
    /**
     * Drawn afresh for each instance; only the deserializer overwrites it.
     */
    public int id = new Random().nextInt();

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DATA = "data";

    /**
     * Used by the deserializer so that the stored id, name and data replace these defaults.
     */
    private PaletteSwatch() {}
    public PaletteSwatch(final String name, final List<Byte> data) {
        this();
        this.name = name;
        this.lightPrimitive = new LightPrimitive(data);
    }

    public static class PaletteSwatchDeserializer implements JsonDeserializer<PaletteSwatch> {

        @Override
        public PaletteSwatch deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            if (element.isJsonObject()) {
                JsonObject jSwatch = element.getAsJsonObject();
                final PaletteSwatch swatch = new PaletteSwatch();
                swatch.id = jSwatch.get(KEY_ID).getAsInt();
                swatch.name = jSwatch.get(KEY_NAME).getAsString();
                // The byte list under "data" is read through ByteUtilities and wrapped in a new
                // LightPrimitive; serialize() writes the same key from lightPrimitive.data, so the
                // two directions match.
                swatch.lightPrimitive = new LightPrimitive(ByteUtilities.deserialize(context, jSwatch, KEY_DATA));
                return swatch;
            }
            // Input that is not a JSON object yields null rather than an exception.
            System.out.println("Failed to Parse PaletteSwatch");

            return null;
        }
    }

    public static class PaletteSwatchSerializer implements JsonSerializer<PaletteSwatch> {

        @Override
        public JsonElement serialize(PaletteSwatch swatch, Type type, JsonSerializationContext context)
        {
            final JsonObject jSwatch = new JsonObject();
            jSwatch.addProperty(KEY_ID, swatch.id);
            jSwatch.addProperty(KEY_NAME, swatch.name);
            ByteUtilities.serialize(jSwatch, KEY_DATA, swatch.lightPrimitive.data);
            return jSwatch;
        }
    }
}
