/*
 * Mirrors a device's dosing configuration as a Feature: it builds attribute read requests, turns
 * the returned bytes into a DoseInfo, checksums the configuration, writes it back to the device,
 * and converts it to and from JSON. setupRequest decides which attributes a read asks for, and
 * parseRequest must be given the results of that same request with the same partial flag. A
 * partial read returns the device's existing doseInfo after refreshing its current volume, run
 * current, halt state and daily dosage, while a full read builds a new object. crc hashes the
 * configuration fields in the same order that crcAttributes lists their attributes.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.UIColor;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.javatuples.Triplet;

public class DoseInfo extends Feature {

	/**
	 * JSON keys shared by the serializer and deserializer; renaming one stops previously stored
	 * JSON from being read back.
	 */
	private final static String KEY_APPLICATION             = "application";
	private final static String KEY_COLOR                   = "color";
	private final static String KEY_MAX_RATE                = "maxRate";
	private final static String KEY_MAX_PER_DAY             = "maxPerDay";
	private final static String KEY_SCHEDULE_TYPE           = "scheduleType";
	private final static String KEY_SENSOR_TYPE             = "sensorType";
	private final static String KEY_CONTAINER_MONITOR_OPTION= "containerMonitorOption";
	private final static String KEY_CONTAINER_VOLUME        = "containerVolume";
	private final static String KEY_HALT_STATE              = "haltState";
	private final static String KEY_CURRENT_DOSAGE          = "currentDosage";
	private final static String KEY_CONTAINER_CURRENT_VOLUME= "containerCurrentVolume";
	private final static String KEY_RUN_CURRENT             = "runCurrent";
	private final static String KEY_LAST_CRC                = "lastCrc";
	
	public M.DoseApplication application = M.DoseApplication.Other;
	/**
	 * Colour as assembled in parseRequest; save and crc use only the first three bytes that
	 * ByteUtilities.getBytes yields for it.
	 */
	public int color = 0;
	public int maxRate = 0;
	public int maxPerDay = 0;
	
	public M.DoseScheduleType scheduleType = M.DoseScheduleType.Manual1;
	public M.DoseSensorType sensorType = M.DoseSensorType.None;
	public M.ContainerMonitorOption containerMonitorOption = M.ContainerMonitorOption.None;
	public int containerVolume = 0;
	public int containerCurrentVolume = 0;
	/**
	 * Null until a read returns RunCurrent; crc and save skip it while null.
	 */
	public Byte runCurrent = null;
	/**
	 * Null until a read includes HaltState or DailyDosage; these are not hashed by crc, and the
	 * serializer omits them while null.
	 */
	public M.HaltState haltState = null;
	public Integer currentDosage = null;
	/**
	 * When set, the next save also writes ContainerCurrentVolume; the save's listener clears it
	 * once a save succeeds.
	 */
	public boolean saveCurrentVolume = false;
	
	public int uicolor()
	{
		// Both 0 and 0xDDFFFF fall back to the grey 0xFFCCCCCC; any other value, e.g. 0x00FF00, is
		// passed to UIColor.create.
		return this.color != 0 && this.color != 0xDDFFFF ? UIColor.create(this.color) : 0xFFCCCCCC;
	}

	
	/**
	 * Checks a device to see if it supports DoseInfo
	 * @param device The device to check
	 * @return True if this device supports DoseInfo
	 */
	public static boolean checkSupport(TDevice device)
	{
		// All nine base attributes are required; RunCurrent, HaltState and DailyDosage are
		// optional and are checked separately where they are used.
		return 
				device.isSupported(M.C2Attribute.DoseApplication) &&
				device.isSupported(M.C2Attribute.DoseApplicationColor) &&
				device.isSupported(M.C2Attribute.MaxDoseRate) &&
				device.isSupported(M.C2Attribute.MaxDosagePerDay) &&
				device.isSupported(M.C2Attribute.DoseScheduleType) &&
				device.isSupported(M.C2Attribute.DoseSensorType) &&
				device.isSupported(M.C2Attribute.ContainerMonitorOption) &&
				device.isSupported(M.C2Attribute.ContainerVolume) &&
				device.isSupported(M.C2Attribute.ContainerCurrentVolume);
	}
	
	/**
	 * Sets up the given request to parse the results into a Feature 
	 * @param request The GetC2AttrFsciRequest to be setup
	 * @param partial When true, only the attributes needed for a partial update are requested
	 * @param context an integer value to identify the context from which this setup request was made 
	 */
	public static void setupRequest(GetC2AttrFsciRequest request, boolean partial, int context)
	{
		// Only a full read asks for the eight configuration attributes.
		if (partial == false)
		{
			request.addAttribute(M.C2Attribute.DoseApplication);
			request.addAttribute(M.C2Attribute.DoseApplicationColor);
			request.addAttribute(M.C2Attribute.MaxDoseRate);
			request.addAttribute(M.C2Attribute.MaxDosagePerDay);
			request.addAttribute(M.C2Attribute.DoseScheduleType);
			request.addAttribute(M.C2Attribute.DoseSensorType);
			request.addAttribute(M.C2Attribute.ContainerMonitorOption);
			request.addAttribute(M.C2Attribute.ContainerVolume);
		}

        // RunCurrent is requested on full reads, or on a partial read when the target device
        // already has a doseInfo that still lacks a run current, so that gap can be filled without
        // a full read.
        if (partial == false || (request.getTarget() instanceof TDevice &&
                                ((TDevice)request.getTarget()).doseInfo != null &&
                                ((TDevice)request.getTarget()).doseInfo.runCurrent == null))
        {
            if (request.getTarget().isSupported(M.C2Attribute.RunCurrent))
			    request.addAttribute(M.C2Attribute.RunCurrent);
        }

		// HaltState and DailyDosage are requested on every read, partial or full, whenever the
		// target supports them.
		if (request.getTarget().isSupported(M.C2Attribute.HaltState))
			request.addAttribute(M.C2Attribute.HaltState);

		if (request.getTarget().isSupported(M.C2Attribute.DailyDosage))
			request.addAttribute(M.C2Attribute.DailyDosage);
		
		// Added unconditionally, because parseRequest returns null when this attribute is missing.
		request.addAttribute(M.C2Attribute.ContainerCurrentVolume);
	}
	

	/**
	 * Parses the results of a Get Attribute Fsci into a Feature
	 * @param device 	The device associated with the get fsci result 
	 * @param partial 	When true the results were obtained with a partial request 
	 * @param results 	All of the binary results of the get fsci operation
	 * @param doseInfo	The current feature
	 * @return The feature obtained from the provided results or null if the results were insufficient.
	 */
	public static Feature parseRequest(
			TDevice device,
			boolean partial,   
			List<Triplet<M.C2Attribute, Integer, List<byte[]>>> results,
			Feature doseInfo)
	{
		// Filled in and returned only for full reads; a partial read returns the device's own
		// doseInfo instead.
		DoseInfo result = new DoseInfo();

		final byte[] response;
		byte[] bytes;
		
		// This attribute is requested in every request, partial or not
		Triplet<M.C2Attribute, Integer, List<byte[]>> containerCurrentVolume = results.find(
			(t)->t.getValue0() == M.C2Attribute.ContainerCurrentVolume);
		// Only the first byte array of each attribute's result list is read here and below.
		if (containerCurrentVolume == null)
			return null;
		else
			response = containerCurrentVolume.getValue2().get(0);
		
		result.containerCurrentVolume = ByteUtilities.getInt(response);
		
		// Stored in the device's dose info too if it has none yet
		Triplet<M.C2Attribute, Integer, List<byte[]>> runCurrent = results.find(
			(t)->t.getValue0() == M.C2Attribute.RunCurrent);
		if (runCurrent != null)
		{
			bytes = runCurrent.getValue2().get(0);
			
			// The run current is a single byte.
			result.runCurrent = bytes[0];

			// The device's doseInfo keeps a run current it already has; only a missing one is
			// filled in from this read.
			if (device.doseInfo != null && device.doseInfo.runCurrent == null && device.isSupported(M.C2Attribute.RunCurrent))
				device.doseInfo.runCurrent = bytes[0];
		}
		
		Triplet<M.C2Attribute, Integer, List<byte[]>> haltState = results.find(
			(t)->t.getValue0() == M.C2Attribute.HaltState);
		if (haltState != null)
		{
		    bytes = haltState.getValue2().get(0);
			// Halt state and daily dosage are written both into the result and straight into the
			// device's existing doseInfo on every read.
			result.haltState = M.HaltState.get(bytes[0]);

            if (device.doseInfo != null)
                device.doseInfo.haltState = M.HaltState.get(bytes[0]);
		}
		
		Triplet<M.C2Attribute, Integer, List<byte[]>> currentDosage = results.find(
			(t)->t.getValue0() == M.C2Attribute.DailyDosage);
		if (currentDosage != null)
		{
			result.currentDosage = ByteUtilities.getInt(currentDosage.getValue2().get(0));
			
            if (device.doseInfo != null)
                device.doseInfo.currentDosage = ByteUtilities.getInt(currentDosage.getValue2().get(0));
		}
		
		
		// A partial read merges into the device's existing object and returns it; with no existing
		// doseInfo there is nothing to merge into, so null is returned.
		if (partial == true) 
		{
			if (device.doseInfo != null)
			{
				device.doseInfo.containerCurrentVolume = result.containerCurrentVolume;
				return device.doseInfo;
			}
			else
			{
				return null;
			}
		} 
		else 
		{		
			//
			// A full request must also contain all of the other values...
			//

			Triplet<M.C2Attribute, Integer, List<byte[]>> application      = results.find((t)->t.getValue0() == M.C2Attribute.DoseApplication);
			Triplet<M.C2Attribute, Integer, List<byte[]>> maxRate          = results.find((t)->t.getValue0() == M.C2Attribute.MaxDoseRate);
			Triplet<M.C2Attribute, Integer, List<byte[]>> maxRatePerDay    = results.find((t)->t.getValue0() == M.C2Attribute.MaxDosagePerDay);
			Triplet<M.C2Attribute, Integer, List<byte[]>> scheduleType     = results.find((t)->t.getValue0() == M.C2Attribute.DoseScheduleType);
			Triplet<M.C2Attribute, Integer, List<byte[]>> sensorType       = results.find((t)->t.getValue0() == M.C2Attribute.DoseSensorType);
			Triplet<M.C2Attribute, Integer, List<byte[]>> containerMonitor = results.find((t)->t.getValue0() == M.C2Attribute.ContainerMonitorOption);
			Triplet<M.C2Attribute, Integer, List<byte[]>> containerVolume  = results.find((t)->t.getValue0() == M.C2Attribute.ContainerVolume);
			Triplet<M.C2Attribute, Integer, List<byte[]>> color            = results.find((t)->t.getValue0() == M.C2Attribute.DoseApplicationColor);
		
			// If any configuration attribute is missing, null is returned rather than a
			// half-filled object.
			if (application == null || 
					maxRate == null || 
					maxRatePerDay == null ||
					sensorType == null ||	
					containerMonitor == null || 
					containerVolume == null || 
					color == null ||
					scheduleType == null)
			{
				return null;
			} 
			else 
			{
				M.DoseApplication da = M.DoseApplication.get(application.getValue2().get(0)[0]);
				M.DoseScheduleType st = M.DoseScheduleType.get(scheduleType.getValue2().get(0)[0]);
				M.DoseSensorType ds = M.DoseSensorType.get(sensorType.getValue2().get(0)[0]);
				M.ContainerMonitorOption co = M.ContainerMonitorOption.get(containerMonitor.getValue2().get(0)[0]);
				// A null from any of these lookups rejects the whole read.
				if (da == null || st == null || ds == null || co == null) 
				{
					return null;
				} 
				else 
				{
					// The raw colour bytes are reversed and the first three copied into a zeroed
					// four-byte buffer, leaving the fourth byte zero: device bytes [a, b, c]
					// become [c, b, a, 0]. This undoes the reversal that save applies before
					// sending. The reversed array must hold at least three bytes, or
					// System.arraycopy throws.
					byte[] daColor = new byte[4];
					{
						byte[] dbytes = color.getValue2().get(0);
						System.arraycopy(ByteUtilities.reverse(dbytes), 0, daColor, 0, 3);
					}
					int daColorValue = ByteUtilities.getInt(daColor);
					
					result.application = da;
					// A zero colour is replaced by the application's default colour.
					result.color = daColorValue == 0 ? da.defaultColor() : daColorValue; 
					result.maxRate = ByteUtilities.getInt(maxRate.getValue2().get(0));
					result.maxPerDay = ByteUtilities.getInt(maxRatePerDay.getValue2().get(0));
					result.scheduleType = st;
					result.sensorType = ds;
					result.containerMonitorOption = co;
					result.containerVolume = ByteUtilities.getInt(containerVolume.getValue2().get(0));
					result.containerCurrentVolume = containerCurrentVolume != null ? ByteUtilities.getInt(containerCurrentVolume.getValue2().get(0)) : 0;
					
					return result;
				}
			}
		}
	}	
	
	/**
	 * @param target The future target of this request
	 * @return a List of C2Attributes that must be included in all 
	 * CalcCrc requests if this object is to be updated with the results
	 */
	public static List<M.C2Attribute> crcAttributes(TDevice target)
	{
		// When RunCurrent is supported it is appended as the ninth attribute, matching the last
		// byte crc adds; each branch builds its list through an anonymous List subclass's
		// initializer.
		if (target.isSupported(M.C2Attribute.RunCurrent)) {
			return new List<M.C2Attribute>() {{
				   add(M.C2Attribute.DoseApplication);
			       add(M.C2Attribute.DoseApplicationColor);
			       add(M.C2Attribute.MaxDoseRate);
			       add(M.C2Attribute.MaxDosagePerDay);
			       add(M.C2Attribute.DoseScheduleType);
			       add(M.C2Attribute.DoseSensorType);
			       add(M.C2Attribute.ContainerMonitorOption);
			       add(M.C2Attribute.ContainerVolume);
			       add(M.C2Attribute.RunCurrent);
		    }};
		}
		else
		{
			return new List<M.C2Attribute>() {{
				add(M.C2Attribute.DoseApplication);
				add(M.C2Attribute.DoseApplicationColor);
				add(M.C2Attribute.MaxDoseRate);
				add(M.C2Attribute.MaxDosagePerDay);
				add(M.C2Attribute.DoseScheduleType);
				add(M.C2Attribute.DoseSensorType);
				add(M.C2Attribute.ContainerMonitorOption);
				add(M.C2Attribute.ContainerVolume);
			}};
		}
	}

	@Override
	public short crc(TDevice target, short crc) 
	{
    	// Bytes are gathered in crcAttributes order; the order has to stay aligned with that list.
    	List<Byte> origin = new List<>();

    	// The application contributes one byte from getValue, while the schedule, sensor and
    	// monitor enums each contribute their ordinal.
    	origin.add((byte)this.application.getValue());
    	
    	// The colour is hashed in the same three-byte reversed form that save sends.
    	origin.addAll(ByteUtilities.classify(ByteUtilities.reverse(Arrays.copyOf(ByteUtilities.getBytes(this.color), 3))));
    	// Integer fields are hashed as the bytes ByteUtilities.getBytes produces for them.
    	origin.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.maxRate)));
    	origin.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.maxPerDay)));
		origin.add((byte)this.scheduleType.ordinal());
    	origin.add((byte)this.sensorType.ordinal());
    	origin.add((byte)this.containerMonitorOption.ordinal());
    	origin.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.containerVolume)));
    	
    	if (this.runCurrent != null) // this can be null if the device doesnt support it
    		origin.add(this.runCurrent);
    	
    	// containerCurrentVolume, haltState and currentDosage are not part of the crc

    	byte[] data = ByteUtilities.declassify(origin);
		// The incoming crc value seeds Crc.crc16, so a caller can chain several features into one
		// checksum.
		crc = Crc.crc16(data, crc);
    	
    	return crc;
	}

	/**
	 * Adds the attributes to save and returns what should occur after the save has returned
	 * @param setter The Fsci to use
	 * @param context an integer value to identify the context from which this setup request was made 
	 * @return a response listener to handle the final response
	 */
	@Override
	public ResponseListener save(
			SetC2AttrFsciRequest setter,
			int context)
	{
		// Each attribute value is wrapped as a one-element array of byte arrays.
		setter.addAttribute(M.C2Attribute.DoseApplication, new byte[][] {{(byte)this.application.ordinal()}});
		// Colour is sent as three reversed bytes, which parseRequest reverses back.
		byte[] daColor = ByteUtilities.reverse(Arrays.copyOf(ByteUtilities.getBytes(this.color), 3));
		setter.addAttribute(M.C2Attribute.DoseApplicationColor, new byte[][] {daColor});
		
		setter.addAttribute(M.C2Attribute.MaxDoseRate, new byte[][] {ByteUtilities.getBytes(this.maxRate)});
		setter.addAttribute(M.C2Attribute.MaxDosagePerDay, new byte[][] {ByteUtilities.getBytes(this.maxPerDay)});
		setter.addAttribute(M.C2Attribute.DoseScheduleType, new byte[][] {{(byte)this.scheduleType.ordinal()}});
		setter.addAttribute(M.C2Attribute.DoseSensorType, new byte[][] {{(byte)this.sensorType.ordinal()}});
		setter.addAttribute(M.C2Attribute.ContainerMonitorOption, new byte[][] {{(byte)this.containerMonitorOption.ordinal()}});
		setter.addAttribute(M.C2Attribute.ContainerVolume, new byte[][] {ByteUtilities.getBytes(this.containerVolume)});
		// run current is only sent when known and supported by the target
		if (this.runCurrent != null && setter.getTarget().isSupported(M.C2Attribute.RunCurrent))
			setter.addAttribute(M.C2Attribute.RunCurrent, new byte[][] { { (byte)(Byte)this.runCurrent } });
		
		// Unless flagged, a save leaves the device's current volume unchanged.
		if(this.saveCurrentVolume)
			setter.addAttribute(M.C2Attribute.ContainerCurrentVolume, new byte[][] {ByteUtilities.getBytes(this.containerCurrentVolume)});

		// On NO_ERROR both saveCurrentVolume and the dirty flag end up false; on any other code
		// the object is marked dirty and saveCurrentVolume keeps its earlier value.
		return new ResponseListener()
		{
			@Override
			public void handleResponse(Response response) {
				// on failure keep the flag so the current volume is sent again on the next save
				DoseInfo.this.saveCurrentVolume = DoseInfo.this.saveCurrentVolume && response.getResponseCode() != Response.ResponseCode.NO_ERROR;
				
				DoseInfo.this.setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);	
			}			
		};
	}
	
	
	/**
	 * Adapters for registering with Gson; the serializer writes every key the deserializer
	 * requires.
	 */
	public static JsonSerializer getSerializer()     { return new DoseInfoSerializer();   }
	public static JsonDeserializer getDeserializer() { return new DoseInfoDeserializer(); }
	
	public static class DoseInfoSerializer implements JsonSerializer<DoseInfo>
	{

		@Override
		public JsonElement serialize(DoseInfo src, Type typeOfSrc, JsonSerializationContext context) 
		{
			JsonObject root = new JsonObject();
			
			// The application is written through getValue and the other three enums as ordinal
			// bytes, matching how the deserializer reads them back.
			root.addProperty(KEY_APPLICATION,             src.application.getValue());
			root.addProperty(KEY_COLOR,                   src.color);
			root.addProperty(KEY_MAX_RATE,                src.maxRate);
			root.addProperty(KEY_MAX_PER_DAY,             src.maxPerDay);
			root.addProperty(KEY_SCHEDULE_TYPE,           (byte)src.scheduleType.ordinal());
			root.addProperty(KEY_SENSOR_TYPE,             (byte)src.sensorType.ordinal());
			root.addProperty(KEY_CONTAINER_MONITOR_OPTION,(byte)src.containerMonitorOption.ordinal());
			root.addProperty(KEY_CONTAINER_VOLUME,        src.containerVolume);
			root.addProperty(KEY_CONTAINER_CURRENT_VOLUME,src.containerCurrentVolume);
			// Run current is written unsigned in the range 0 to 255, e.g. the byte -56 becomes
			// 200; a missing value is written as JSON null.
			root.addProperty(KEY_RUN_CURRENT,             src.runCurrent == null ? null : (Integer)(src.runCurrent.byteValue() & 0xff));
			if (src.haltState != null)
                root.addProperty(KEY_HALT_STATE,          src.haltState.ordinal() & 0xff);
			if (src.currentDosage != null)
				root.addProperty(KEY_CURRENT_DOSAGE,      NumberUtilities.getUnsignedInt(src.currentDosage));
			// Masked to the range 0 to 65535, e.g. the short -1 is written as 65535.
			root.addProperty(KEY_LAST_CRC,                src.lastCrc() & 0xffff);

			return root;
		}
		
	}	
	public static class DoseInfoDeserializer implements JsonDeserializer<DoseInfo>
	{

		@Override
		public DoseInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
		{
			// Input that is not a JSON object yields null rather than an exception.
			if (json.isJsonObject() == false)
				return null;
			
			JsonObject root = (JsonObject)json;			
			// Nine keys are mandatory; if any is missing the result is null. Run current, halt
			// state and daily dosage are optional.
			if (!root.has(KEY_APPLICATION) || !root.has(KEY_COLOR) || !root.has(KEY_MAX_RATE) || !root.has(KEY_MAX_PER_DAY) ||
					!root.has(KEY_SCHEDULE_TYPE) || !root.has(KEY_SENSOR_TYPE) || !root.has(KEY_CONTAINER_MONITOR_OPTION) ||
					!root.has(KEY_CONTAINER_VOLUME) || !root.has(KEY_CONTAINER_CURRENT_VOLUME))
				return null;
			
			DoseInfo result = new DoseInfo();
			
			result.application               = M.DoseApplication.get(root.get(KEY_APPLICATION).getAsByte());
			result.color                     = root.get(KEY_COLOR).getAsInt();
			result.maxRate                   = root.get(KEY_MAX_RATE).getAsInt();
			result.maxPerDay				 = root.get(KEY_MAX_PER_DAY).getAsInt();
			result.scheduleType			     = M.DoseScheduleType.get(root.get(KEY_SCHEDULE_TYPE).getAsByte());
			result.sensorType				 = M.DoseSensorType.get(root.get(KEY_SENSOR_TYPE).getAsByte());
			result.containerMonitorOption	 = M.ContainerMonitorOption.get(root.get(KEY_CONTAINER_MONITOR_OPTION).getAsByte());
			result.containerVolume           = root.get(KEY_CONTAINER_VOLUME).getAsInt();
			result.containerCurrentVolume    = root.get(KEY_CONTAINER_CURRENT_VOLUME).getAsInt();
			if (root.has(KEY_RUN_CURRENT))
				result.runCurrent = root.get(KEY_RUN_CURRENT).isJsonNull() ? null : root.get(KEY_RUN_CURRENT).getAsByte();

			if (root.has(KEY_HALT_STATE))
            {
                JsonElement entry = root.get(KEY_HALT_STATE);
                // A JSON null leaves haltState null, the same as an absent key.
                if (entry.isJsonNull() == false)
                    result.haltState = M.HaltState.get(entry.getAsByte());
            }
			if (root.has(KEY_CURRENT_DOSAGE) && !root.get(KEY_CURRENT_DOSAGE).isJsonNull())
				result.currentDosage = root.get(KEY_CURRENT_DOSAGE).getAsInt();
			
			// getAsShort narrows the stored 0 to 65535 value back to a signed short, e.g. 65535
			// becomes -1.
			result._lastCrc = root.get(KEY_LAST_CRC).getAsShort();
			
			return result;
		}
	}
	
}
