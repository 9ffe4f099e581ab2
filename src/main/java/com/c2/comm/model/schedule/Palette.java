/*
 * Keeps one shared, lazily loaded palette of named light swatches and stores it as JSON in
 * app-private storage. list() builds the cached instance on its first call from any stored file
 * whose name contains "palette", and falls back to an empty palette. Every later call returns that
 * same object. addSwatch() appends to it and calls save(), which rewrites the file named "palette"
 * through TankList.getGson(). The nested serializer and deserializer map a palette to an object
 * holding a "swatches" array and hand each element to the swatch's own JSON handling.
 */
package com.c2.comm.model.schedule;

import android.content.Context;

import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

public class Palette {
    static final String PALETTE_FILE = "palette";
    /**
     * Process-wide cache filled by list(); once set it is never reloaded from disk, so changes
     * made through addSwatch() are seen by every caller.
     */
    private static Palette s_list = null;
    public final List<PaletteSwatch> swatches = new List<PaletteSwatch>();

    private static final String KEY_SWATCHES = "swatches";

    public static Palette list(final Context context) {
        if (s_list != null) {
            return s_list;
        }

        try {
            Context appContext = context.getApplicationContext();

            // If several stored files match, each one is parsed in turn and the last one parsed
            // replaces s_list.
            for (String filename : context.getApplicationContext().fileList()) {
                if (filename.contains(PALETTE_FILE)) {
                    final FileInputStream f = appContext.openFileInput(filename);
                    // Sizes the buffer from available() and reads once; a zero-length file is
                    // skipped and leaves s_list unchanged.
                    byte[] b = new byte[f.available()];
                    if (f.read(b) > 0) {
                        final String palette = new String(b);
                        s_list = TankList.getGson().fromJson(palette, Palette.class);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing, reading or parsing is only printed, and the empty-palette
            // fallback below still runs.
            e.printStackTrace();
        }

        if (s_list == null) {
            s_list = new Palette();
        }

        return s_list;
    }

    public static class PaletteDeserializer implements JsonDeserializer<Palette> {

        @Override
        public Palette deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            if (element.isJsonObject()) {
                JsonObject jSwatch = element.getAsJsonObject();
                final Palette palette = new Palette();
                final JsonArray jSwatches = jSwatch.getAsJsonArray(KEY_SWATCHES);
                for (int i = 0; i < jSwatches.size(); i++) {
                    final PaletteSwatch swatch = context.deserialize(jSwatches.get(i), PaletteSwatch.class);
                    palette.swatches.add(swatch);
                }
                return palette;
            }
            System.out.println("Failed to Parse PaletteSwatch");

            return null;
        }
    }

    public static class PaletteSerializer implements JsonSerializer<Palette> {

        @Override
        public JsonElement serialize(Palette palette, Type type, JsonSerializationContext context)
        {
            final JsonObject jPalette = new JsonObject();
            final JsonArray jSwatches = new JsonArray();
            for(final PaletteSwatch swatch : palette.swatches) {
                jSwatches.add(context.serialize(swatch));
            }
            jPalette.add(KEY_SWATCHES, jSwatches);
            return jPalette;
        }
    }

    Palette() {}

    public void save(final Context context) {
        try {
            final FileOutputStream f = context.openFileOutput(PALETTE_FILE, Context.MODE_PRIVATE);
            final String palette = TankList.getGson().toJson(this);
            f.write(palette.getBytes());
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addSwatch(final Context context, final PaletteSwatch swatch) {
        this.swatches.add(swatch);
        save(context);
    }
}
