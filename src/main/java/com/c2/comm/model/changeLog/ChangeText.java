/*
 * Wraps a single line of change-log text and converts it to and from a JSON object holding only a
 * text key.
 */
package com.c2.comm.model.changeLog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ChangeText
{
   private static final String KEY_TEXT = "text";

   public String text = "";

   public static class Deserializer implements JsonDeserializer<ChangeText>
   {
      @Override
      public ChangeText deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
      {
         ChangeText text = new ChangeText();
         JsonObject object = json.getAsJsonObject();

         // The text key is required: if it is absent, get returns null and getAsString throws,
         // which fails the enclosing ChangeItem or ChangeLog parse.
         text.text  = object.get(KEY_TEXT).getAsString();

         return text;
      }
   }



   public static class Serializer implements JsonSerializer<ChangeText>
   {

      @Override
      public JsonElement serialize(ChangeText src, Type typeOfSrc, JsonSerializationContext context)
      {
         JsonObject object = new JsonObject();

         object.addProperty(KEY_TEXT, src.text);

         return object;
      }
   }
}
