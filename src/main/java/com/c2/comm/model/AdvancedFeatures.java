/*
 * Models four optional device settings, two flags and two short values, as a Feature that is read
 * from, checksummed against and written to a device. setupRequest adds each supported attribute to
 * a read request, parseRequest turns the replies into a new instance, crc hashes the current
 * values, and save queues the non-null supported values in a write request and returns a listener
 * that records the outcome. The nested Gson adapters store the four values and the last checksum
 * as one JSON object. A null field means the value is unknown; crc and save skip it.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.javatuples.Triplet;

import static com.c2.comm.M.C2Attribute.AutoDimTimeout;
import static com.c2.comm.M.C2Attribute.FanShutdownEnabled;
import static com.c2.comm.M.C2Attribute.LocalControlEnabled;
import static com.c2.comm.M.C2Attribute.MaxFanSpeed;

public class AdvancedFeatures extends Feature
{
	/**
	 * Each of these four stays null until read from the device or loaded from JSON, and is handled
	 * only when the device supports its attribute.
	 */
	public Boolean localControlEnabled;
	public Short autoDimTimeout;
	public Short maxFanSpeed;
	public Boolean fanShutdownEnabled;

	private static final String KEY_LOCAL_CONTROL_ENABLED = "localControlEnabled";
	private static final String KEY_AUTO_DIM_TIMEOUT = "autoDimTimeout";
	private static final String KEY_MAX_FAN_SPEED = "maxFanSpeed";
	private static final String KEY_FAN_SHUTDOWN_ENABLED = "fanShutdownEnabled";
	private static final String KEY_LAST_CRC = "lastCrc";

	/**
	 * True when the device supports at least one of the four attributes, so a device with any one
	 * of them gets this feature.
	 */
	public static boolean checkSupport(TDevice device)
	{
		return device.isSupported(LocalControlEnabled) ||
				device.isSupported(AutoDimTimeout) ||
				device.isSupported(MaxFanSpeed) ||
				device.isSupported(FanShutdownEnabled);
	}

	/**
	 * When force is true nothing is added; otherwise each supported attribute is added once, in
	 * the same order that crcAttributes and crc use. additional is not read.
	 */
	public static void setupRequest(GetC2AttrFsciRequest request, boolean force, int additional)
	{
		if(force)
			return;

		if(request.getTarget().isSupported(LocalControlEnabled))
			request.addAttribute(LocalControlEnabled);
		if(request.getTarget().isSupported(AutoDimTimeout))
			request.addAttribute(AutoDimTimeout);
		if(request.getTarget().isSupported(MaxFanSpeed))
			request.addAttribute(MaxFanSpeed);
		if(request.getTarget().isSupported(FanShutdownEnabled))
			request.addAttribute(FanShutdownEnabled);
	}

	@SuppressWarnings("ConstantConditions")
	public static Feature parseRequest(TDevice target, boolean clean, List<Triplet<C2Attribute, Integer, List<byte[]>>> triplets, Feature push)
	{
		// A clean pass reuses the instance already on the target instead of parsing the triplets.
		if(clean)
			return target.advancedFeatures;

		AdvancedFeatures advancedFeatures = new AdvancedFeatures();

		if(target.isSupported(LocalControlEnabled))
		{
			// Every supported attribute must appear in the reply; a missing one makes the whole
			// parse return null, even after earlier fields of the target were filled in.
			Triplet<M.C2Attribute, Integer, List<byte[]>> localControlEnabled = triplets.find(t -> t.getValue0() == LocalControlEnabled);
			if(localControlEnabled == null) return null;
			// Only fields of the existing instance that are still null are filled, so values
			// already held on the target are not overwritten.
			if(target.advancedFeatures != null && target.advancedFeatures.localControlEnabled == null)
				target.advancedFeatures.localControlEnabled = localControlEnabled.getValue2().get(0)[0] > 0;
			advancedFeatures.localControlEnabled = localControlEnabled.getValue2().get(0)[0] > 0;
		}
		if(target.isSupported(AutoDimTimeout))
		{
			Triplet<M.C2Attribute, Integer, List<byte[]>> autoDimTimeout = triplets.find(t -> t.getValue0() == AutoDimTimeout);
			if(autoDimTimeout == null) return null;
			if(target.advancedFeatures != null && target.advancedFeatures.autoDimTimeout == null)
				target.advancedFeatures.autoDimTimeout = ByteUtilities.getShort(autoDimTimeout.getValue2().get(0));
			advancedFeatures.autoDimTimeout = ByteUtilities.getShort(autoDimTimeout.getValue2().get(0));
		}
		if(target.isSupported(MaxFanSpeed))
		{
			Triplet<M.C2Attribute, Integer, List<byte[]>> maxFanSpeed = triplets.find(t -> t.getValue0() == MaxFanSpeed);
			if(maxFanSpeed == null) return null;
			if(target.advancedFeatures != null && target.advancedFeatures.maxFanSpeed == null)
				target.advancedFeatures.maxFanSpeed = ByteUtilities.getShort(maxFanSpeed.getValue2().get(0));
			advancedFeatures.maxFanSpeed = ByteUtilities.getShort(maxFanSpeed.getValue2().get(0));
		}
		if(target.isSupported(FanShutdownEnabled))
		{
			Triplet<M.C2Attribute, Integer, List<byte[]>> fanShutdownEnabled = triplets.find(t -> t.getValue0() == FanShutdownEnabled);
			if(fanShutdownEnabled == null) return null;
			if(target.advancedFeatures != null && target.advancedFeatures.fanShutdownEnabled == null)
				target.advancedFeatures.fanShutdownEnabled = fanShutdownEnabled.getValue2().get(0)[0] > 0;
			advancedFeatures.fanShutdownEnabled = fanShutdownEnabled.getValue2().get(0)[0] > 0;
		}

		// Attributes the target does not support stay null in the result.
		return advancedFeatures;
	}

	@SuppressWarnings("UnusedReturnValue")
	public static List<C2Attribute> crcAttributes(TDevice dev)
	{
		List<C2Attribute> attributes = new List<>();
		if(dev.isSupported(LocalControlEnabled))
			attributes.add(LocalControlEnabled);
		if(dev.isSupported(AutoDimTimeout))
			attributes.add(AutoDimTimeout);
		if(dev.isSupported(MaxFanSpeed))
			attributes.add(MaxFanSpeed);
		if(dev.isSupported(FanShutdownEnabled))
			attributes.add(FanShutdownEnabled);
		return attributes;
	}

	@Override
	public short crc(TDevice dev, short start)
    {
	    List<Byte> bytes = new List<>();

	    if((dev == null || dev.isSupported(LocalControlEnabled)) && this.localControlEnabled != null)
	        bytes.add(this.localControlEnabled ? (byte) 1 : (byte) 0);
	    if((dev == null || dev.isSupported(AutoDimTimeout)) && this.autoDimTimeout != null)
	        bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.autoDimTimeout)));
	    if((dev == null || dev.isSupported(MaxFanSpeed)) && this.maxFanSpeed != null)
	        bytes.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.maxFanSpeed)));
	    if((dev == null || dev.isSupported(FanShutdownEnabled)) && this.fanShutdownEnabled != null)
	        bytes.add(this.fanShutdownEnabled ? (byte) 1 : (byte) 0);

	    return Crc.crc16(ByteUtilities.declassify(bytes), start);
    }

	@Override
	public ResponseListener save(SetC2AttrFsciRequest request, int additional)
	{
	    if(request.getTarget().isSupported(LocalControlEnabled) && this.localControlEnabled != null)
	        request.addAttribute(LocalControlEnabled, new byte[][] {{this.localControlEnabled ? (byte) 1 : (byte) 0}});
	    if(request.getTarget().isSupported(AutoDimTimeout) && this.autoDimTimeout != null)
	        request.addAttribute(AutoDimTimeout, new byte[][] {ByteUtilities.getBytes(this.autoDimTimeout)});
	    if(request.getTarget().isSupported(MaxFanSpeed) && this.maxFanSpeed != null)
	        request.addAttribute(MaxFanSpeed, new byte[][] {ByteUtilities.getBytes(this.maxFanSpeed)});
	    if(request.getTarget().isSupported(FanShutdownEnabled) && this.fanShutdownEnabled != null)
	        request.addAttribute(FanShutdownEnabled, new byte[][] {{this.fanShutdownEnabled ? (byte) 1 : (byte) 0}});

	    return response ->
		{
			// setDirty receives true for any response code other than NO_ERROR and false when the
			// write succeeded.
			setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
		};
	}

	public static JsonSerializer getSerializer()
	{
		return new AdvancedFeaturesSerializer();
	}

	public static class AdvancedFeaturesSerializer implements JsonSerializer<AdvancedFeatures>
	{
		@Override
		public JsonElement serialize(AdvancedFeatures advancedFeatures, Type type, JsonSerializationContext context)
		{
			JsonObject object = new JsonObject();

			object.addProperty(KEY_LOCAL_CONTROL_ENABLED, advancedFeatures.localControlEnabled);
			// Each short is masked to its unsigned value, so a stored -1 is written as 65535;
			// getAsShort in the deserializer narrows it back to -1.
			object.addProperty(KEY_AUTO_DIM_TIMEOUT, advancedFeatures.autoDimTimeout == null ? null : advancedFeatures.autoDimTimeout & 0xFFFF);
			object.addProperty(KEY_MAX_FAN_SPEED, advancedFeatures.maxFanSpeed == null ? null :  advancedFeatures.maxFanSpeed & 0xFFFF);
			object.addProperty(KEY_FAN_SHUTDOWN_ENABLED, advancedFeatures.fanShutdownEnabled);
			// The checksum from Feature is written unsigned in the same way.
			object.addProperty(KEY_LAST_CRC, advancedFeatures.lastCrc() & 0xFFFF);

			return object;
		}
	}

	public static JsonDeserializer getDeserializer()
	{
		return new AdvancedFeaturesDeserializer();
	}

	public static class AdvancedFeaturesDeserializer implements JsonDeserializer<AdvancedFeatures>
	{
		@Override
		public AdvancedFeatures deserialize(JsonElement elements, Type type, JsonDeserializationContext context) throws JsonParseException
		{
			if(!elements.isJsonObject())
				return null;
			JsonObject object = (JsonObject) elements;

			// All five keys must be present, though the four setting keys may hold JSON null; any
			// missing key yields null rather than a partial object.
			if(!object.has(KEY_LOCAL_CONTROL_ENABLED) || !object.has(KEY_AUTO_DIM_TIMEOUT) || !object.has(KEY_MAX_FAN_SPEED) ||
					!object.has(KEY_FAN_SHUTDOWN_ENABLED) || !object.has(KEY_LAST_CRC))
				return null;

			AdvancedFeatures advancedFeatures = new AdvancedFeatures();

			advancedFeatures.localControlEnabled = object.get(KEY_LOCAL_CONTROL_ENABLED).isJsonNull() ? null : object.get(KEY_LOCAL_CONTROL_ENABLED).getAsBoolean();
			advancedFeatures.autoDimTimeout = object.get(KEY_AUTO_DIM_TIMEOUT).isJsonNull() ? null : object.get(KEY_AUTO_DIM_TIMEOUT).getAsShort();
			advancedFeatures.maxFanSpeed = object.get(KEY_MAX_FAN_SPEED).isJsonNull() ? null : object.get(KEY_MAX_FAN_SPEED).getAsShort();
			advancedFeatures.fanShutdownEnabled = object.get(KEY_FAN_SHUTDOWN_ENABLED).isJsonNull() ? null : object.get(KEY_FAN_SHUTDOWN_ENABLED).getAsBoolean();
			// Restoring _lastCrc carries over the checksum that was recorded when the object was
			// serialized.
			advancedFeatures._lastCrc = object.get(KEY_LAST_CRC).getAsShort();

			return advancedFeatures;
		}
	}
}
