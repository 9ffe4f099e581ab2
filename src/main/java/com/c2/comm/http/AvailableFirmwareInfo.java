/*
 * Holds the result of one firmware check for an image and the version it was checked from, with
 * the interval until the next check, the download details and, once a file is downloaded, its
 * local location. create builds an instance from a server JSON reply using org.json. The nested
 * Gson serializer and deserializer convert it to and from the stored form that
 * AvailableFirmwareList keeps on disk. The stored form uses the key newVersion, while the server
 * reply is read from version.
 */
package com.c2.comm.http;

import com.c2.comm.M.ImageId;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class AvailableFirmwareInfo {

	/**
	 * These fields are final and set only through the private constructor; image together with
	 * previousVersion identifies an entry in AvailableFirmwareList.add.
	 */
	public final String previousVersion;
	public final Date checkTime;
	public final ImageId image;
	
	/**
	 * Held in milliseconds; create converts it from the server's minutes.
	 */
	public Long interval;
	public URI localFile;
	public URL url;
	public String newVersion;
	public String md5;
	public String changelog;
	public Boolean install;
	public Boolean reset;
	public String manifest;
	public Integer id;

	private static final String KEY_URL = "url";
	private static final String KEY_NEW_VERSION = "newVersion";
	private static final String KEY_MD5 = "md5";
	private static final String KEY_CHANGELOG = "changelog";
	private static final String KEY_INSTALL = "install";
	private static final String KEY_RESET = "reset";
	private static final String KEY_MANIFEST = "manifest";
	private static final String KEY_ID = "id";
	private static final String KEY_INTERVAL = "interval";
	private static final String KEY_PREVIOUS_VERSION = "previousVersion";
	private static final String KEY_CHECK_TIME = "checkTime";
	private static final String KEY_IMAGE = "image";



	/**
	 * Returns null when interval is missing or cannot be read as an int; all other keys are
	 * handled by the overload.
	 */
	public static AvailableFirmwareInfo create(String previousVersion, ImageId image, JSONObject json)
	{
		if (json.has(KEY_INTERVAL) == false)
		{
			return null;
		}

		int interval;

		try
		{
			interval = json.getInt(KEY_INTERVAL);
		}
		catch (Exception ex)
		{
			return null;
		}

		return create(previousVersion, image, interval, json);
	}
	

	public static AvailableFirmwareInfo create(String previousVersion, ImageId image, int interval, JSONObject json)
	{
		AvailableFirmwareInfo info = new AvailableFirmwareInfo(previousVersion, new Date(), image);
		// Converts minutes to milliseconds, so 15 becomes 900000. The 60L forces long arithmetic,
		// so large minute counts do not overflow int.
		info.interval = interval * 60L * 1000L;

        System.out.println(json);
        // The first missing or mistyped required key throws and ends this block. Fields read
        // before it stay set and the later ones stay null, so the caller can receive an info with
        // a url but no md5, for example.
        try
        {
            info.url = new URL(json.getString(KEY_URL));
            // The server reply names this key version, while the serializer writes it under
            // newVersion.
            info.newVersion = json.getString("version");
            info.md5 = json.getString(KEY_MD5);
            info.changelog = json.getString(KEY_CHANGELOG);
            info.install = json.getBoolean(KEY_INSTALL);
            info.reset = json.getBoolean(KEY_RESET);


            if (json.has(KEY_MANIFEST))
            {
                info.manifest = json.getString(KEY_MANIFEST);
            }
            if (json.has(KEY_ID))
            {
                info.id = json.getInt(KEY_ID);
            }

        }
        catch (Exception ex)
        {
        }

		return info;
	}
	

	public static class FirmwareInfoSerializer implements JsonSerializer<AvailableFirmwareInfo> 
	{
		@Override
		public JsonElement serialize(AvailableFirmwareInfo src, Type typeOfSrc, JsonSerializationContext context) 
		{
			JsonObject object = new JsonObject();
			// Download fields are written only when url is set. Null strings become "" and null
			// booleans become false, so they are non-null after a save and reload.
			if (src.url != null)
			{
				object.addProperty(KEY_URL, src.url.toString());
				object.addProperty(KEY_NEW_VERSION, src.newVersion == null ? "" : src.newVersion);
				object.addProperty(KEY_MD5, src.md5 == null ? "" : src.md5);
				object.addProperty(KEY_CHANGELOG, src.changelog == null ? "" : src.changelog);
				object.addProperty(KEY_INSTALL, src.install != null ? src.install : false);
				object.addProperty(KEY_RESET, src.reset != null ? src.reset : false);
			}

			if (src.manifest != null)
			{
				object.addProperty(KEY_MANIFEST, src.manifest);
			}

			if (src.id != null)
			{
				object.addProperty(KEY_ID, src.id);
			}

			// Written as-is in milliseconds; the deserializer reads it back without conversion.
			object.addProperty(KEY_INTERVAL, src.interval);

			object.addProperty(KEY_PREVIOUS_VERSION, src.previousVersion);
			object.addProperty(KEY_CHECK_TIME, src.checkTime.getTime());
			// The image is stored as its value, and the deserializer rebuilds it with
			// ImageId.getImageId on the byte read back.
			object.addProperty(KEY_IMAGE, src.image.getValue());

			return object;
		}
		
	}

	public static class FirmwareInfoDeserializer implements JsonDeserializer<AvailableFirmwareInfo>
	{
		@Override
		public AvailableFirmwareInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException 
		{
			if (json.isJsonObject() == false)
			{
				return null;
			}
			
			JsonObject object = (JsonObject)json;
			
			// The previousVersion, checkTime and image keys must be present: Gson's get returns
			// null for a missing key, and the getAs call then throws.
			AvailableFirmwareInfo info = new AvailableFirmwareInfo(object.get(KEY_PREVIOUS_VERSION).getAsString(), new Date(object.get(KEY_CHECK_TIME).getAsLong()), ImageId.getImageId(object.get(KEY_IMAGE).getAsByte()));

			if (object.has(KEY_URL))
			{
				try {
                    info.url = new URL(object.get(KEY_URL).getAsString());
                } catch (MalformedURLException e) {
				    e.printStackTrace();
                }
            }

			if (object.has(KEY_NEW_VERSION))
			{
				info.newVersion = object.get(KEY_NEW_VERSION).getAsString();
			}

			if (object.has(KEY_MD5))
			{
				info.md5 = object.get(KEY_MD5).getAsString();
			}

			if (object.has(KEY_CHANGELOG))
			{
				info.changelog = object.get(KEY_CHANGELOG).getAsString();
			}

			if (object.has(KEY_INSTALL))
			{
				info.install = object.get(KEY_INSTALL).getAsBoolean();
			}

			if (object.has(KEY_RESET))
			{
				info.reset = object.get(KEY_RESET).getAsBoolean();
			}

			if (object.has(KEY_MANIFEST))
			{
				info.manifest = object.get(KEY_MANIFEST).getAsString();
			}

			if (object.has(KEY_ID))
			{
				info.id = object.get(KEY_ID).getAsInt();
			}

			if (object.has(KEY_INTERVAL))
			{
				info.interval = object.get(KEY_INTERVAL).getAsLong();
			}
			else
			{
				// An entry without an interval is rejected entirely.
				return null;
			}

			
			return info;
		}
		
	}
	private AvailableFirmwareInfo(String previousVersion, Date date, ImageId image)
	{
		this.previousVersion = previousVersion;
		this.checkTime = date;
		this.image = image;
	}
}
