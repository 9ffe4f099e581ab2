/*
 * Describes a shareable preset of schedules with names, descriptive text and media URLs, reads it
 * from a content Uri or raw bytes, and writes it as a .mob file. JSON goes through TankList's
 * shared Gson, where the adapters here write every field and rebuild each schedule as its concrete
 * subclass by primitive type. Bytes that are not template JSON are tried as ramp and then ETG
 * point schedules and wrapped in a new template. Identity is a random int id, and parse from JSON
 * gives the template a new one.
 */
package com.c2.comm.model;

import android.content.Context;
import android.net.Uri;

import com.c2.comm.M;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.EtgParser;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.RampParser;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Random;

public class Template
{
	public final static int TEMPLATE_VERSION = 1;
	public final static String TEMPLATE_FOLDER = "MOBIUS_TEMPLATES";
	private final static String KEY_ID = "id";
	private final static String KEY_VERSION = "version";
	private final static String KEY_NAME = "name";
	private final static String KEY_GROUP = "group";
	private final static String KEY_BRAND = "brand";
	private final static String KEY_TAGS = "tags";
	private final static String KEY_DESCRIPTION1 = "description1";
	private final static String KEY_DESCRIPTION2 = "description2";
	private final static String KEY_IMAGE_URL = "imageUrl";
	private final static String KEY_VIDEO_URL = "videoUrl";
    private final static String KEY_ICON_URL = "iconUrl";
	private final static String KEY_SCHEDULES = "schedules";
	
	public int version = TEMPLATE_VERSION;
	public String name = "";
	public String group = "";
	public String brand = "";
	public final List<String> tags = new List<>();
	public String description1 = "";
	public String description2 = "";
	public String imageUrl = "";
	public String videoUrl = "";
    /**
     * Null means the icon key is left out when written, unlike the other text fields, which
     * default to empty.
     */
    public String iconUrl = null;
	public final List<Schedule> schedules = new List<>();
	/**
	 * Random, not checked for uniqueness; equals compares only this value.
	 */
	public int id;
	
	public Template()
	{
		id = new Random().nextInt();
	}
	
	public PointSchedule lightSchedule()
	{
		// Returns the first matching schedule, or null if there is none; pumpSchedule and
		// doseSchedule work the same way.
		return (PointSchedule) schedules.find(s -> s.primitiveType == M.PrimitiveType.VisualV1 && (s instanceof PointSchedule));
	}
	
	public BlockSchedule pumpSchedule(M.PrimitiveType primitiveType)
	{
		return (BlockSchedule) schedules.find(s -> s.primitiveType == primitiveType && (s instanceof BlockSchedule));
	}
	
    public SparseSchedule doseSchedule()
    {
        return (SparseSchedule) schedules.find(s -> s.primitiveType == M.PrimitiveType.DoseV1 && (s instanceof SparseSchedule));
    }
    
    /**
     * In list order, repeats included.
     */
    public List<M.PrimitiveType> schedulePrimitives()
    {
		return schedules.map(s -> s.primitiveType);
    }
	
	/**
	 * Returns null on any parse failure; the catch sets IS_INTERNAL back to true.
	 */
	static Template getTemplate(byte[] data)
	{
		try
		{
			String json = new String(data);
			// The catch block restores the flag if parsing throws.
			TankList.IS_INTERNAL = false;
			Gson gson = TankList.getGson();
			Template template = gson.fromJson(json, Template.class);
			TankList.IS_INTERNAL = true;
			
			return template;
		}
		catch (Exception e)
		{
			TankList.IS_INTERNAL = true;
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Writes the template to name.mob in a folder under the external cache, and returns null when
	 * the name resolves outside that folder, such as "../x", or when writing fails.
	 */
	public File getDownloadableFilePath(Context context)
	{
		final File SD_PATH = new File(context.getExternalCacheDir(), TEMPLATE_FOLDER);
		
		// The mkdir result is ignored, so an existing folder is fine.
		SD_PATH.mkdir();
		File filePath = new File(SD_PATH, name + ".mob");
		
		try
		{
			String basePath = SD_PATH.getCanonicalPath() + File.separator;
			if (!filePath.getCanonicalPath().startsWith(basePath))
				return null;

			OutputStream out = new FileOutputStream(filePath);

			TankList.IS_INTERNAL = false;
			Gson gson = TankList.getGson();
			String json = gson.toJson(this);
			TankList.IS_INTERNAL = true;
			
			out.write(json.getBytes());
			out.close();
			
			return filePath;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Template) && ((Template)o).id == id;
	}
	
	public static class TemplateSerializer implements JsonSerializer<Template>
	{
		@Override
		public JsonElement serialize(Template template, Type type, JsonSerializationContext context)
		{
			JsonObject obj = new JsonObject();
			// The id is written through NumberUtilities.getUnsignedInt rather than as the raw int.
			obj.addProperty(KEY_ID, NumberUtilities.getUnsignedInt(template.id));
			obj.addProperty(KEY_VERSION, template.version);
			obj.addProperty(KEY_NAME, template.name);
			obj.addProperty(KEY_GROUP, template.group);
			obj.addProperty(KEY_BRAND, template.brand);
			obj.addProperty(KEY_DESCRIPTION1, template.description1);
			obj.addProperty(KEY_DESCRIPTION2, template.description2);
			obj.addProperty(KEY_IMAGE_URL, template.imageUrl);
			obj.addProperty(KEY_VIDEO_URL, template.videoUrl);
            if (template.iconUrl != null)
                obj.addProperty(KEY_ICON_URL, template.iconUrl);
			
			JsonArray tagArray = new JsonArray();
			for (String s : template.tags)
				tagArray.add(s);
			obj.add(KEY_TAGS, tagArray);

			JsonArray scheduleArray = new JsonArray();
			for (Schedule s : template.schedules)
				scheduleArray.add(context.serialize(s));
			obj.add(KEY_SCHEDULES, scheduleArray);

			return obj;
		}
	}
	
	/**
	 * Keys id through videoUrl and schedules are required; iconUrl and tags are optional.
	 */
	public static class TemplateDeserializer implements JsonDeserializer<Template>
	{
		@Override
		public Template deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
		{
			JsonObject obj = json.getAsJsonObject();
			Template t = new Template();
			
			t.id = obj.get(KEY_ID).getAsInt();
			t.version = obj.get(KEY_VERSION).getAsInt();
			t.name = obj.get(KEY_NAME).getAsString();
			t.group = obj.get(KEY_GROUP).getAsString();
			t.brand = obj.get(KEY_BRAND).getAsString();
			t.description1 = obj.get(KEY_DESCRIPTION1).getAsString();
			t.description2 = obj.get(KEY_DESCRIPTION2).getAsString();
			t.imageUrl = obj.get(KEY_IMAGE_URL).getAsString();
			t.videoUrl = obj.get(KEY_VIDEO_URL).getAsString();

			if (obj.has(KEY_ICON_URL))
				t.iconUrl = obj.get(KEY_ICON_URL).getAsString();

			JsonArray tagArray = obj.getAsJsonArray(KEY_TAGS);
			if (tagArray != null)
			{
				for (int i = 0; i < tagArray.size(); i++)
					t.tags.add(tagArray.get(i).getAsString());
			}

			JsonArray scheduleArray = obj.getAsJsonArray(KEY_SCHEDULES);
			for (int i = 0; i < scheduleArray.size(); i++)
			{
				// Each entry is read as a plain Schedule and rebuilt as the subclass for its
				// primitive type; types not listed in the switch are dropped.
				Schedule s = context.deserialize(scheduleArray.get(i), Schedule.class);
				switch (s.primitiveType)
				{
					case VisualV1:
						t.schedules.add(new PointSchedule(s));
						break;
					case DoseV1:
						t.schedules.add(new SparseSchedule(s));
						break;
					case PumpV1:
					case VectraV1:
					case VorTechV1:
					case AlpacaV1:
					case TurtleV1:
					case CoffeeV1:
						t.schedules.add(new BlockSchedule(s));
						break;
				}
			}

			return t;
		}
	}

	/**
	 * Reads the whole stream in 1024-byte chunks; any failure gives null.
	 */
	public static Template parse(Context context, Uri uri)
	{
		try
		{
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n = 0;
			while ((n=inputStream.read(buf))>=0)
			{
				out.write(buf, 0, n);
			}
			inputStream.close();
			out.flush();
			byte[] data = out.toByteArray();
			
			return parse(data);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static Template parse(byte[] data)
	{
		Template parsedData = getTemplate(data);
		if (parsedData != null)
		{
			// A new random id makes the imported copy a separate template from the one it was
			// exported from.
			parsedData.id = new Random().nextInt();
			return parsedData;
		}
		else // Fall back to the ramp and ETG point schedule formats
		{
			PointSchedule point = RampParser.parse(data);
			if (point != null)
			{
				// The wrapped template keeps the default empty name and text fields.
				Template template = new Template();
				template.schedules.add(point);
				return template;
			}
			
			point = EtgParser.parse(data);
			if (point != null)
			{
				Template template = new Template();
				template.schedules.add(point);
				return template;
			}
		}
		
		return null;
	}
}
