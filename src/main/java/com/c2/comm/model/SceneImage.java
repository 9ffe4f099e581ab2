/*
 * Links a scene id to the name of an image chosen for it; Scene.image looks these up by id before
 * it falls back to a built-in image. The nested Gson adapters write the id as an unsigned int and
 * read it back as a short, and the deserializer returns null when the JSON is not an object or
 * lacks either key.
 */
package com.c2.comm.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SceneImage {

    public final short sceneId;
    public String image;

    public SceneImage(short sceneId, String image){
        this.sceneId = sceneId;
        this.image = image;
    }

    private static final String KEY_SCENE_ID = "sceneId";
    private static final String KEY_IMAGE = "image";
    public static class SceneImageSerializer implements JsonSerializer<SceneImage> {

        @Override
        public JsonElement serialize(SceneImage src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // Masking keeps ids above 32767 positive in JSON, and getAsShort narrows them back to
            // the same short.
            jsonObject.addProperty(KEY_SCENE_ID, (int)(src.sceneId & 0xFFFF));
            jsonObject.addProperty(KEY_IMAGE, src.image);
            return jsonObject;
        }
    }

    public static class SceneImageDeserializer implements JsonDeserializer<SceneImage> {

        @Override
        public SceneImage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json.isJsonObject()){
                JsonObject jsonObject = json.getAsJsonObject();
                if(jsonObject.has(KEY_SCENE_ID) && jsonObject.has(KEY_IMAGE)){
                    short sceneId = jsonObject.get(KEY_SCENE_ID).getAsShort();
                    String image = jsonObject.get(KEY_IMAGE).getAsString();
                    return new SceneImage(sceneId, image);
                }
            }
            return null;
        }
    }
}
