/*
 * Keeps the app's one shared list of tanks, loads it lazily from a private file, and converts it
 * to and from JSON with one cached Gson instance whose adapters cover tanks, devices, schedules,
 * scenes, templates and features. Edits go through save, which writes the local file and uploads
 * config.json through FileSync only while logged in, synced and not holding a newer format
 * version. sync and get replace the tanks with the server copy, unless that copy carries a higher
 * version; then only the version is recorded and the tanks are kept. The static IS_INTERNAL flag
 * is cleared around the Gson conversions here and in Template and then set back to true.
 */
package com.c2.comm.model;

import android.content.Context;
import android.net.Uri;

import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.http.FileSync;
import com.c2.comm.http.Http;
import com.c2.comm.model.changeLog.ChangeItem;
import com.c2.comm.model.changeLog.ChangeLog;
import com.c2.comm.model.changeLog.ChangeText;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Palette;
import com.c2.comm.model.schedule.PaletteSwatch;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.requests.cloud.GetFileRequest;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UniqueAppIdentifier;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * TankList represents a list of tanks.  It is also responsible
 * for parsing external tank files.
 */
public class TankList
{
	/**
	 * Format version this code writes; a list holding a higher version makes save stop uploading,
	 * because its version <= VERSION check fails.
	 */
	public static final int VERSION = 9;
	public static boolean IS_INTERNAL = true;
	/**
	 * While this moment lies in the future, a save that cannot upload still marks config.json as
	 * changed in FileSync; the default of time zero keeps that off.
	 */
	public static Date allowBackgroundChangeUntil = new Date(0);
	
	private final static String TANK_LIST_FILE = "TANK_LIST";
	/**
	 * Shared instance built by list on first use; nothing in this class resets it, so later calls
	 * return the same object.
	 */
	private static TankList _list;
	private static Gson _gson = null;

	private final static String KEY_VERSION = "version";
	private final static String KEY_USER_AGENT = "userAgent";
	private final static String KEY_DEVICE_ID = "deviceId";
	private final static String KEY_TANKS = "tanks";
	private final static String FILENAME = "config.json";
	public int version = TankList.VERSION;
	/**
	 * userAgent and deviceId are filled only when a file is read; the serializer writes the
	 * current Http.USER_AGENT and UniqueAppIdentifier instead of these fields.
	 */
	private String userAgent = "";
	private String deviceId = "";
	public List<Tank> tanks;
	/**
	 * save uploads only while this is true; nothing in this class sets it.
	 */
	public static boolean isSynced = false;

	public static boolean offlineMode = false;
	
	// Returns everything that has been loaded.
	public static TankList list(Context context)
	{
		// Loads only once; the first caller's context supplies the application context used for
		// the file lookup.
		if (_list == null)
		{
			System.out.println("Create New Tank List");
			try
			{
				Context c = context.getApplicationContext();
				String files[] = context.getApplicationContext().fileList();
	
				// Each file whose name contains TANK_LIST is parsed in turn and its result
				// replaces _list, so the last match decides; a failed parse sets _list to null
				// again.
				for (String file : files)
				{
					if (file.contains(TANK_LIST_FILE))
					{
						FileInputStream in = c.openFileInput(file);
						byte[] data = new byte[in.available()];
						int len = in.read(data);
						// An empty read leaves _list as it was.
						if (len > 0)
							_list = parseExternal(data);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			// Any read or parse failure ends in an empty list, so this method does not return
			// null.
			if (_list == null)
				_list = new TankList();
		}

		return _list;
	}

	// Returns the location that the tank list is saved at
    public static Uri uri(Context context)
    {
        String fileName = TANK_LIST_FILE;
        // Turns the files directory into a file URI and appends TANK_LIST, the same name that
        // saveLocally and clear write to.
        Uri contentUri = Uri.parse(context.getFilesDir().toURI().toString());
        return Uri.withAppendedPath(contentUri, fileName);
    }

	public TankList()
	{
		this.tanks = new List<Tank>();
	}

	public TankList(List<Tank> tanks)
	{
		this.tanks = tanks;
	}
	
	public int count()
	{
		return tanks.size();
	}

	public void addTank(Context context, Tank tank)
	{
		// No duplicate check; the same tank can be added twice.
		tanks.add(tank);
		this.save(context);
	}
	
	public Tank get(int position)
	{
		return tanks.get(position);
	}

	public Tank getSelectedTank()
	{
		for (Tank t : this.tanks)
			if (t.isSelected())
				return t;
		
		return null;
	}	

	/**
	 * The tank's image is cleared before it is removed, and save runs even when the tank was not
	 * in the list.
	 */
	public void deleteTank(Context context, Tank tank)
	{
    	if (tanks.contains(tank))
    	{
    		tank.setImage(context, null);
    		tanks.remove(tank);
		}
    	
		this.save(context);
	}

	/**
	 * Each tank's flag is set from equals, so passing a tank that is not in the list leaves every
	 * tank deselected.
	 */
	public void selectTank(Context context, Tank tank)
	{
		for (Tank t : this.tanks)
		{
			boolean selected = t.equals(tank);
			t.setSelected(selected);
		}
		 
		this.save(context);
	}

	/**
	 * Builds a new list each call, holding every tank's devices in tank order.
	 */
	public List<TDevice> allDevices()
    {
		List<TDevice> devices = new List<>();
		for (Tank tank : getTanks())
			devices.addAll(tank.getDevices());
        return devices;
    }

    /**
     * Writes the empty list straight to the local file without calling save, so nothing is
     * uploaded or marked as changed.
     */
    public void clear(Context context)
    {
        this.tanks = new List<>();

        // save immediately to disk
        try
        {
            byte[] data = data();

            FileOutputStream fos = context.openFileOutput(TANK_LIST_FILE, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void save(Context context)
    {
        this.save(context, false, true, null);
    }

	/**
	 * watchForChanges decides whether the local file is written and the change time updated;
	 * retryRequest and listener go to FileSync, and on the refused path the listener gets
	 * GENERAL_ERROR instead.
	 */
	public void save(final Context context, boolean retryRequest, boolean watchForChanges, ResponseListener listener)
	{
		// && binds tighter than ||, so M.MYAI alone allows the write; otherwise the version must
		// be current and the user logged in and synced. With M.MYAI the data is only saved
		// locally.
		if (M.MYAI || version <= VERSION && Http.loggedIn() && isSynced)
		{
			byte[] data = data();

			if (watchForChanges)
				saveLocally(context, data);

			if (!M.MYAI)
			{
				if (watchForChanges)
					FileSync.updateLastChanged(FILENAME);

				FileSync.forceSaveToServer(FILENAME, data, retryRequest, listener);
			}
		}
		else
		{
		    // A positive difference means allowBackgroundChangeUntil is still ahead of now.
		    if (allowBackgroundChangeUntil.getTime() - (new Date()).getTime() > 0L && watchForChanges && Http.loggedIn() && version <= VERSION)
		    {
                FileSync.updateLastChanged(FILENAME);
			}

			// The listener gets GENERAL_ERROR even when the change time was just updated.
			if (listener != null)
			    listener.handleResponse(new ErrorResponse(null, Response.ResponseCode.GENERAL_ERROR));
		}
	}

    /**
     * Write failures are swallowed, so callers cannot tell whether the file was written.
     */
    private void saveLocally(Context context, byte[] data)
    {
        try
        {
            FileOutputStream fos = context.openFileOutput(TANK_LIST_FILE, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        }
        catch (Exception e)
        {}
    }

	public byte[] data()
	{
		// Cleared only for the length of the Gson call and set back right after it.
		IS_INTERNAL = false;
		Gson gson = getGson();
		String json = gson.toJson(this);
		IS_INTERNAL = true;
		
		return json.getBytes();
	}

	// Parse data from a config.json file.
	private static TankList parseExternal(byte[] data)
	{
		IS_INTERNAL = false;
		TankList parsedData = null;
		try
		{
			String json = new String(data);
			Gson gson = getGson();
			parsedData = gson.fromJson(json, TankList.class);
			IS_INTERNAL = true;
		}
		catch (Exception e)
		{
			IS_INTERNAL = true;
			saveErrorFile(data);
			String output = "Got config.json with size: " + data.length + "\n\n";
			final StringWriter stringWriter = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			saveErrorLogFile((output + stringWriter.toString()).getBytes());
			e.printStackTrace();
		}
		
		return parsedData;
	}

	private static void saveErrorFile(byte[] data)
	{
		// Empty input or M.MYAI skips the upload; the name becomes config_error_2.json, and the
		// empty listener discards the result.
		boolean saveFile = (data.length != 0 && !M.MYAI);
		if (saveFile)
		{
			FileSync.forceSaveToServer(FILENAME.replace(".json", "_error_2.json"), data, true, new ResponseListener()
			{
				@Override
				public void handleResponse(Response response)
				{
				}
			});
		}
	}

	private static void saveErrorLogFile(byte[] data)
	{
		boolean saveFile = (data.length != 0 && !M.MYAI);
		if (saveFile)
		{
			// Same rules as saveErrorFile, written as config_error_log.txt.
			FileSync.forceSaveToServer(FILENAME.replace(".json", "_error_log.txt"), data, true, new ResponseListener()
			{
				@Override
				public void handleResponse(Response response)
				{
				}
			});
		}
	}

	public interface SyncCallback
	{
		/**
		 * success is false when the server copy could not be parsed; versionUpdate is true when
		 * that copy is newer and its tanks were not adopted.
		 */
		void respond(Response response, boolean success, boolean versionUpdate);
	}

	public void sync(final SyncCallback callback)
	{
		try
		{
			// 1. get data
			IS_INTERNAL = false;
			// The list is serialized once before the request, so edits made while waiting are not
			// part of what is sent.
			byte[] data = getGson().toJson(this).getBytes();
			IS_INTERNAL = true;
		
			// 2. Send data to server
			FileSync.sync(FILENAME, data, true, TankList::parseExternal, (response, remoteTanks) ->
			{
				if (remoteTanks != null)
				{
					if (remoteTanks.version > VERSION)
					{
						// Keeping the higher version makes later saves refuse to upload over the
						// newer data.
						version = remoteTanks.version;
						callback.respond(response, true, true);
					}
					else
					{
						version = VERSION;
						TankList.this.tanks = remoteTanks.getTanks();
						// The adopted tanks are written only to the local file, not uploaded
						// again.
						saveLocally(Comm.context(), data());
						callback.respond(response, true, false);
					}
				}
				else
				{
					// A reply that could not be parsed leaves the tanks unchanged and resets the
					// version.
					version = VERSION;
					callback.respond(response, false, false);
				}
			});
		}
		catch (Exception e)
		{
			IS_INTERNAL = true;
			e.printStackTrace();
		}
	}

	public interface GetCallback
	{
		void respond(Response response, boolean versionUpdate);
	}

	/**
	 * Downloads config.json without sending local data and applies it by the same version rules as
	 * sync.
	 */
	public void get(final GetCallback callback)
	{
		GetFileRequest request = new GetFileRequest(FILENAME, new ResponseListener()
		{
			@Override
			public void handleResponse(Response response)
			{
				if (response.getData() != null && response.response_code == Response.ResponseCode.NO_ERROR)
				{
					// 1. get data
					TankList remoteTanks = TankList.parseExternal(response.getData());
					if (remoteTanks != null)
					{
						if (remoteTanks.version > VERSION)
						{
							version = remoteTanks.version;
							callback.respond(response, true);
						}
						else
						{
							version = VERSION;
							TankList.this.tanks = remoteTanks.getTanks();
							saveLocally(Comm.context(), data());
							callback.respond(response, false);
						}
					}
					else
					{
						version = VERSION;
						callback.respond(response, false);
					}
				}
				else if (response.response_code == Response.ResponseCode.NOT_FOUND)
				{
					// A missing server file counts as an empty list, reported to the callback as a
					// response carrying NO_ERROR.
					version = VERSION;
					TankList.this.tanks = new List<>();
					callback.respond(new ErrorResponse(response.source, Response.ResponseCode.NO_ERROR), false);
				}
				else
					callback.respond(response, false);
			}
		});
		Comm.sendRequest(Comm.context(), request);
	}

	// Gets the lowest group ID from 2 to 31 not used by any tank, or null if all are taken
    public Byte getEmptyGroup(short page)
	{
		// Example: tanks in groups 2, 3 and 5 give 2 matched, then 3 matched, then 4 unmatched, so
		// 4 is returned; each step rescans every tank from the start.
		Byte g = 2;

		outerLoop:
		while (g <= 31)
		{
			for (Tank t : getTanks())
			{
				if (t.group == g)
				{
					g++;
					continue outerLoop;
				}
			}

			return g;
		}

		return null;
	}

    public static Gson getGson()
    {
    	// Built once and cached, so adapters added here take effect only before the first call.
    	if (_gson == null)
    	{
    		GsonBuilder builder = new GsonBuilder();
    		
    		// HTML escaping is off, so characters such as < and = are written literally, and null
    		// fields are written out rather than dropped.
    		builder.disableHtmlEscaping();
    		builder.serializeNulls();
    		
	    	builder.registerTypeAdapter(TankList.class,   new TankListSerializer());
	    	builder.registerTypeAdapter(TankList.class,   new TankListDeserializer());
		    builder.registerTypeAdapter(Tank.class, new Tank.TankSerializer());
		    builder.registerTypeAdapter(Tank.class, new Tank.TankDeserializer());
		    builder.registerTypeAdapter(TDevice.class,    new TDevice.TDeviceSerializer());
		    builder.registerTypeAdapter(TDevice.class,    new TDevice.TDeviceDeserializer());

	    	builder.registerTypeAdapter(Point.class,      new Point.PointSerializer());
	    	builder.registerTypeAdapter(Point.class,      new Point.PointDeserializer());
		    builder.registerTypeAdapter(IPv6.class, new IPv6.IPv6Serializer());
		    builder.registerTypeAdapter(IPv6.class, new IPv6.IPv6Deserializer());
		    builder.registerTypeAdapter(DateTime.class, new DateTime.DateTimeSerializer());
		    builder.registerTypeAdapter(DateTime.class, new DateTime.DateTimeDeserializer());
    		
    		builder.registerTypeAdapter(Scene.class,            new Scene.SceneSerializer());
    		builder.registerTypeAdapter(Scene.class,            new Scene.SceneDeserializer());
    		builder.registerTypeAdapter(SceneImage.class,       new SceneImage.SceneImageSerializer());
    		builder.registerTypeAdapter(SceneImage.class,       new SceneImage.SceneImageDeserializer());

    		// All four schedule subclasses share the Schedule adapters, because Gson matches these
    		// registrations by exact class.
    		builder.registerTypeAdapter(PointSchedule.class, new Schedule.ScheduleSerializer());
    		builder.registerTypeAdapter(PointSchedule.class, new Schedule.ScheduleDeserializer());
    		builder.registerTypeAdapter(BlockSchedule.class, new Schedule.ScheduleSerializer());
    		builder.registerTypeAdapter(BlockSchedule.class, new Schedule.ScheduleDeserializer());
    		builder.registerTypeAdapter(SparseSchedule.class, new Schedule.ScheduleSerializer());
    		builder.registerTypeAdapter(SparseSchedule.class, new Schedule.ScheduleDeserializer());
    		builder.registerTypeAdapter(InsolationSchedule.class, new Schedule.ScheduleSerializer());
    		builder.registerTypeAdapter(InsolationSchedule.class, new Schedule.ScheduleDeserializer());
    		
    		builder.registerTypeAdapter(Palette.class, new Palette.PaletteSerializer());
    		builder.registerTypeAdapter(Palette.class, new Palette.PaletteDeserializer());
    		
    		builder.registerTypeAdapter(PaletteSwatch.class, new PaletteSwatch.PaletteSwatchSerializer());
    		builder.registerTypeAdapter(PaletteSwatch.class, new PaletteSwatch.PaletteSwatchDeserializer());
    		
    		builder.registerTypeAdapter(Templates.class, new Templates.TemplatesSerializer());
    		builder.registerTypeAdapter(Templates.class, new Templates.TemplatesDeserializer());
    		builder.registerTypeAdapter(Template.class, new Template.TemplateSerializer());
    		builder.registerTypeAdapter(Template.class, new Template.TemplateDeserializer());

			builder.registerTypeAdapter(ChangeLog.class, new ChangeLog.Serializer());
			builder.registerTypeAdapter(ChangeLog.class, new ChangeLog.Deserializer());
			builder.registerTypeAdapter(ChangeItem.class, new ChangeItem.Serializer());
			builder.registerTypeAdapter(ChangeItem.class, new ChangeItem.Deserializer());
			builder.registerTypeAdapter(ChangeText.class, new ChangeText.Serializer());
			builder.registerTypeAdapter(ChangeText.class, new ChangeText.Deserializer());

			builder.registerTypeAdapter(GroupName.class, new GroupName.Serializer());
			builder.registerTypeAdapter(GroupName.class, new GroupName.Deserializer());

			builder.registerTypeAdapter(WidgetItem.class, new WidgetItem.Serializer());
			builder.registerTypeAdapter(WidgetItem.class, new WidgetItem.Deserializer());

    		// A feature class is registered only when it has both a serializer and a deserializer.
    		for (Class type : Feature.all())
    		{
    			JsonSerializer serializer = Feature.getSerializer(type);
    			JsonDeserializer deserializer = Feature.getDeserializer(type);

    			if (serializer != null && deserializer != null)
    			{
    	    		builder.registerTypeAdapter(type, serializer);
    	    		builder.registerTypeAdapter(type, deserializer);
    			}
    		}

    		_gson = builder.create();
    	}
    	
    	return _gson;
    }

    public List<Tank> getTanks()
    {
    	return tanks;
    }
    
	private static class TankListSerializer implements JsonSerializer<TankList>
	{
		@Override
		public JsonElement serialize(TankList tankList, Type type, JsonSerializationContext context) 
		{
			JsonObject json = new JsonObject();
			json.addProperty(KEY_VERSION, tankList.version);
			json.addProperty(KEY_USER_AGENT, Http.USER_AGENT);
			// Stamped with this device's identity on every write, not with the values read in.
			json.addProperty(KEY_DEVICE_ID, UniqueAppIdentifier.get());
			
			JsonArray tankArray = new JsonArray();
			for (Tank t : tankList.getTanks())
			    tankArray.add(context.serialize(t, Tank.class));

			json.add(KEY_TANKS, tankArray);
			
			return json;
		} 
	}

	/**
	 * Accepts either a bare array of tanks or an object with version, tanks and the identity
	 * fields; any other JSON yields null.
	 */
	private static class TankListDeserializer implements JsonDeserializer<TankList>
	{
		@Override
		public TankList deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException 
		{
			if (json.isJsonArray())
			{
				// A bare array of tanks
				List<Tank> tanks = new List<>();
				for (JsonElement e : json.getAsJsonArray())
				{
					Tank t = (Tank)context.deserialize(e, Tank.class);
					if (t != null)
						tanks.add(t);
				}

				// An array carries no version, so the list keeps the default VERSION.
				return new TankList(tanks);
			}
			else if (json.isJsonObject())
			{
				JsonObject obj = (JsonObject)json;
				TankList list = new TankList();
				
				// The version key is required: if it is missing, obj.get returns null and the call
				// throws, which parseExternal turns into a null result.
				list.version = obj.get(KEY_VERSION).getAsInt();

				if (obj.has(KEY_TANKS))
				{
					for (JsonElement e : obj.getAsJsonArray(KEY_TANKS))
					{
						Tank t = (Tank)context.deserialize(e, Tank.class);
						// Tanks that deserialize to null are skipped rather than stored.
						if (t != null)
							list.getTanks().add(t);
					}
				}

				if (obj.has(KEY_USER_AGENT))
					list.userAgent = obj.get(KEY_USER_AGENT).getAsString();

				if (obj.has(KEY_DEVICE_ID))
					list.deviceId = obj.get(KEY_DEVICE_ID).getAsString();

				return list;
			}
			else
				return null;
		}
	}
}
