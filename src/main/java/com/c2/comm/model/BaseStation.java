/*
 * Represents a base station made of an index and a serial string, read from the PumpPosition and
 * BaseSerialNumber attributes. Reading needs both attributes. crc hashes the index followed by the
 * serial bytes. save sends nothing to the device, so these values move from device to model and to
 * and from JSON only.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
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

import static com.c2.comm.M.C2Attribute.BaseSerialNumber;
import static com.c2.comm.M.C2Attribute.PumpPosition;

public class BaseStation extends Feature
{
	/**
	 * An index of -1 makes exists report no station.
	 */
	public byte index = 0;
	public String serial = "01234567891234";

	private static final String KEY_INDEX = "index";
	private static final String KEY_SERIAL = "serial";
	private static final String KEY_LAST_CRC = "lastCrc";

	@SuppressWarnings("SimplifiableIfStatement")
	public boolean exists()
    {
        if(this.serial.replaceAll("0", "").isEmpty() || this.index == -1)
            return false;

        return true;
    }

	public static boolean checkSupport(TDevice device)
	{
		return device.isSupported(PumpPosition) && device.isSupported(BaseSerialNumber);
	}

	/**
	 * Unless force is true, both attributes are added without a support check; additional is not
	 * read.
	 */
	public static void setupRequest(GetC2AttrFsciRequest request, boolean force, int additional)
	{
		if(force)
			return;

		request.addAttribute(PumpPosition);
		request.addAttribute(BaseSerialNumber);
	}

	@SuppressWarnings("ConstantConditions")
	public static Feature parseRequest(TDevice target, boolean clean, List<Triplet<C2Attribute, Integer, List<byte[]>>> triplets, Feature push)
	{
		// A clean pass returns the instance already on the target.
		if(clean)
			return target.baseStation;

		BaseStation baseStation = new BaseStation();

		Triplet<M.C2Attribute, Integer, List<byte[]>> pumpPosition = triplets.find(t -> t.getValue0() == PumpPosition);
		Triplet<M.C2Attribute, Integer, List<byte[]>> baseSerialNumber = triplets.find(t -> t.getValue0() == BaseSerialNumber);

		// Both replies are required; if either is missing the parse yields null.
		if(pumpPosition == null || baseSerialNumber == null)
			return null;

		// The index is the first byte of the first value; the serial is the whole first value
		// decoded with the platform default charset.
		baseStation.index = pumpPosition.getValue2().get(0)[0];
		baseStation.serial = new String(baseSerialNumber.getValue2().get(0));

		return baseStation;
	}

	@SuppressWarnings("UnusedReturnValue")
	public static List<C2Attribute> crcAttributes(TDevice dev)
	{
		return new List<C2Attribute>(){{
			add(PumpPosition);
			add(BaseSerialNumber);
		}};
	}

	@Override
	public short crc(TDevice dev, short start)
    {
		List<Byte> bytes = new List<>();

		bytes.add(this.index);
		bytes.addAll(ByteUtilities.classify(this.serial.getBytes()));

		return Crc.crc16(ByteUtilities.declassify(bytes), start);
    }

	@Override
	public ResponseListener save(SetC2AttrFsciRequest request, int additional)
	{
		// Adds nothing to the request, and the returned listener ignores the response.
		return response ->
				{

				};
	}

	public static JsonSerializer getSerializer()
	{
		return new BaseStationSerializer();
	}

	public static class BaseStationSerializer implements JsonSerializer<BaseStation>
	{
		@Override
		public JsonElement serialize(BaseStation baseStation, Type type, JsonSerializationContext context)
		{
			JsonObject object = new JsonObject();

			// The index is written unsigned, so -1 becomes 255; getAsByte in the deserializer
			// narrows it back to -1.
			object.addProperty(KEY_INDEX, baseStation.index & 0xFF);
			object.addProperty(KEY_SERIAL, baseStation.serial);
			object.addProperty(KEY_LAST_CRC, baseStation.lastCrc() & 0xFFFF);

			return object;
		}
	}

	public static JsonDeserializer getDeserializer()
	{
		return new BaseStationDeserializer();
	}

	public static boolean keepClean()
	{
		return true;
	}

	public static class BaseStationDeserializer implements JsonDeserializer<BaseStation>
	{
		@Override
		public BaseStation deserialize(JsonElement elements, Type type, JsonDeserializationContext context) throws JsonParseException
		{
			if(!elements.isJsonObject())
				return null;
			JsonObject object = (JsonObject) elements;

			// Only index and serial are checked for presence before the object is built.
			if(!object.has(KEY_INDEX) || !object.has(KEY_SERIAL))
				return null;

			BaseStation baseStation = new BaseStation();

			baseStation.index = object.get(KEY_INDEX).getAsByte();
			baseStation.serial = object.get(KEY_SERIAL).getAsString();
			baseStation._lastCrc = object.get(KEY_LAST_CRC).getAsShort();

			return baseStation;
		}
	}
}
