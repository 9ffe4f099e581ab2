/*
 * Pairs a group number with its name and provides Gson adapters that store them under "group" and
 * "name"; the deserializer builds a GroupName only when both keys are present.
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

public class GroupName {

    public static class Deserializer implements JsonDeserializer<GroupName> {
        @Override
        public GroupName deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object element or a missing key prints a message and yields null instead of
            // throwing; getAsByte narrows a larger number to its low byte.
            if (json.isJsonObject())
            {
                JsonObject jsonObject = (JsonObject)json;
                if ( jsonObject.has(GroupName.KEY_GROUP) && jsonObject.has(GroupName.KEY_NAME) )
                {
                    return new GroupName( jsonObject.get(GroupName.KEY_GROUP).getAsByte(),
                                          jsonObject.get(GroupName.KEY_NAME).getAsString());
                }
            }

            System.out.println("Failed to Parse GroupName");
            return null;
        }
    }

    public static class Serializer implements JsonSerializer<GroupName> {
        @Override
        public JsonElement serialize(GroupName src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject thisObj = new JsonObject();
            thisObj.addProperty(GroupName.KEY_GROUP, src.group);
            thisObj.addProperty(GroupName.KEY_NAME, src.name);
            return thisObj;
        }
    }


    private static final String KEY_GROUP = "group";
    private static final String KEY_NAME = "name";

    /**
     * group is fixed at construction, while name can be reassigned in place.
     */
    public final byte group;
    public String name;

    public GroupName(byte group, String name) {
        this.group = group;
        this.name = name;
    }
}
