/*
 * Models a downloadable change log: a format number, the current version string, a list of
 * ChangeItem entries and a list of top-level ChangeText alerts. download fetches JSON through
 * Comm.sendRequest, parses it with the Gson from TankList.getGson() and hands either the result or
 * null to the caller's callback. The nested Deserializer and Serializer map the object to and from
 * JSON under the keys format_version, current_version, change_list and alerts, passing each list
 * element to the context.
 */
package com.c2.comm.model.changeLog;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.cloud.GetDataRequest;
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
import java.net.URL;

import org.json.JSONObject;

public class ChangeLog
{
   private static final String KEY_FORMAT_VERSION = "format_version";
   private static final String KEY_CURRENT_VERSION = "current_version";
   private static final String KEY_CHANGE_LIST = "change_list";
   private static final String KEY_ALERTS = "alerts";

   /**
    * Default for format_version on instances built in code; the deserializer overwrites it with
    * whatever number the JSON carries.
    */
   private static final int VERSION = 1;

   private int format_version = VERSION;
   public String current_version = "";
   public final List<ChangeItem> change_list = new List<>();
   public final List<ChangeText> alerts = new List<>();


   public interface DownloadCallback
   {
      void callback(ChangeLog result);
   }
   /**
    * Only the URL's host and path are handed to GetDataRequest. Any exception while reading or
    * parsing the response, including a missing key in the Deserializer below, is caught and
    * reported as a null result, so callers must check for null.
    */
   public static void download(Context context, URL url, DownloadCallback callback)
   {
      Comm.sendRequest(context,
                       new GetDataRequest(url.getHost(), url.getPath(), response -> {
                          try
                          {
                             JSONObject object = response.json;

                             // The response carries an org.json object, so it is turned back into
                             // a string for Gson to parse.
                             callback.callback(TankList.getGson().fromJson(object.toString(), ChangeLog.class));
                          }
                          catch(Exception e)
                          {
                             callback.callback(null);
                          }
                       }));
   }



   public static class Deserializer implements JsonDeserializer<ChangeLog>
   {
      @Override
      public ChangeLog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
      {
         ChangeLog changeLog = new ChangeLog();
         JsonObject object = json.getAsJsonObject();

         // getAsInt throws if the value is not numeric, and as with the other keys, a missing
         // format_version makes get return null and the call throw.
         changeLog.format_version  = object.get(KEY_FORMAT_VERSION).getAsInt();
         changeLog.current_version  = object.get(KEY_CURRENT_VERSION).getAsString();

         JsonArray array = object.getAsJsonArray(KEY_CHANGE_LIST);
         for (int i = 0; i < array.size(); i++)
         {
            // Each entry is parsed by the context's adapter for ChangeItem, so a malformed entry
            // fails the whole log.
            changeLog.change_list.add((ChangeItem)context.deserialize(array.get(i), ChangeItem.class));
         }

         array = object.getAsJsonArray(KEY_ALERTS);
         for (int i = 0; i < array.size(); i++)
         {
            changeLog.alerts.add((ChangeText)context.deserialize(array.get(i), ChangeText.class));
         }

         return changeLog;
      }
   }



   public static class Serializer implements JsonSerializer<ChangeLog>
   {

      @Override
      public JsonElement serialize(ChangeLog src, Type typeOfSrc, JsonSerializationContext context)
      {
         JsonObject object = new JsonObject();

         object.addProperty(KEY_FORMAT_VERSION, src.format_version);
         object.addProperty(KEY_CURRENT_VERSION, src.current_version);

         JsonArray array = new JsonArray();
         for(ChangeItem changeItem : src.change_list)
         {
            array.add(context.serialize(changeItem));
         }
         object.add(KEY_CHANGE_LIST, array);

         array = new JsonArray();
         for(ChangeText changeText : src.alerts)
         {
            array.add(context.serialize(changeText));
         }
         object.add(KEY_ALERTS, array);

         return object;
      }
   }
}
