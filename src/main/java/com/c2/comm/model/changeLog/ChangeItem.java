/*
 * Holds one release entry of a change log: a version string plus two lists of ChangeText, one for
 * changes and one for alerts, and renders each list as newline-terminated text. Its nested
 * Deserializer and Serializer convert it to and from a JSON object with the keys version, changes
 * and alerts. Each list element is passed to the context, so whatever adapter is registered for
 * ChangeText handles it.
 */
package com.c2.comm.model.changeLog;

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

public class ChangeItem
{
   private static final String KEY_VERSION = "version";
   private static final String KEY_CHANGES = "changes";
   private static final String KEY_ALERTS = "alerts";

   public String version = "";
   public final List<ChangeText> changes = new List<>();
   public final List<ChangeText> alerts = new List<>();

   /**
    * Builds one bullet line per change: a bullet character, four spaces, the text, then a newline.
    * Two changes "A" and "B" give "•    A\n•    B\n", and an empty list gives an empty string.
    */
   public String changeText()
   {
      String text = "";
      for(ChangeText changeText : changes)
      {
         text += "\u2022    " + changeText.text + "\n";
      }
      return text;
   }

   /**
    * Works like changeText but without the bullet prefix, so each alert is its raw text followed
    * by a newline.
    */
   public String alertText()
   {
      String text = "";
      for(ChangeText alertText : alerts)
      {
         text += alertText.text + "\n";
      }
      return text;
   }



   public static class Deserializer implements JsonDeserializer<ChangeItem>
   {
      @Override
      public ChangeItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
      {
         ChangeItem item = new ChangeItem();
         JsonObject object = json.getAsJsonObject();

         // A missing version key makes get return null and getAsString throw, which stops the
         // whole parse.
         item.version  = object.get(KEY_VERSION).getAsString();

         // Both arrays are required, because a missing key gives a null array and size() throws.
         // JSON null elements deserialize to null and are skipped rather than added.
         JsonArray array = object.getAsJsonArray(KEY_CHANGES);
         for (int i = 0; i < array.size(); i++)
         {
            ChangeText changeText = context.deserialize(array.get(i), ChangeText.class);
            if (changeText != null)
            {
               item.changes.add(changeText);
            }
         }

         array = object.getAsJsonArray(KEY_ALERTS);
         for (int i = 0; i < array.size(); i++)
         {
            ChangeText changeText = context.deserialize(array.get(i), ChangeText.class);
            if (changeText != null)
            {
               item.alerts.add(changeText);
            }
         }

         return item;
      }
   }



   public static class Serializer implements JsonSerializer<ChangeItem>
   {

      @Override
      public JsonElement serialize(ChangeItem src, Type typeOfSrc, JsonSerializationContext context)
      {
         JsonObject object = new JsonObject();

         object.addProperty(KEY_VERSION, src.version);

         JsonArray array = new JsonArray();
         for(ChangeText text : src.changes)
         {
            array.add(context.serialize(text));
         }
         object.add(KEY_CHANGES, array);

         array = new JsonArray();
         for(ChangeText text : src.alerts)
         {
            array.add(context.serialize(text));
         }
         object.add(KEY_ALERTS, array);

         return object;
      }
   }
}
