/*
 * Converts between raw byte arrays and numbers, hex strings, boxed lists and JSON. Multi-byte
 * numbers are read and written little-endian through ByteBuffer, and the getX readers pair with
 * the getBytes writers. The JSON helpers keep bytes as a Base64 string, and deserialize also
 * accepts plain JSON arrays.
 */
package com.c2.comm.utilities;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class ByteUtilities
{
	public static byte[] concat (byte[]...args )
	{
		// Sums all lengths first, then copies each array in argument order; no arguments gives an
		// empty array.
		int capacity = 0;
		for (byte[] bs : args) capacity += bs.length;
		byte[] rv = new byte[capacity];
		int position = 0;
		for (byte[] bs : args) {
			System.arraycopy(bs, 0, rv, position, bs.length);
			position+=bs.length;
		}
		return rv;
	}

	/**
	 * Maps a 4-bit value 0–15 to its uppercase hex digit.
	 */
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++)
		{
			// Masking turns a negative byte into 0–255, e.g. (byte)-1 becomes 255 and prints as
			// "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String hexString(byte[] bytes)
	{
		char[] hexChars = new char[(bytes.length * 2) + 2];
		hexChars[0] = '0';
		hexChars[1] = 'x';
		// Reversal makes the array read as a little-endian number, most significant byte first:
		// {0x34,0x12} gives "0x1234". The caller's array is not changed because reverse works on a
		// copy.
		bytes = reverse(bytes);

		for ( int j = 0; j < bytes .length; ++j)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2 + 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 3] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Same as hexString but keeps the byte order: {0x34,0x12} gives "0x3412".
	 */
	public static String hexStringBigEnd(byte[] bytes)
	{
		char[] hexChars = new char[(bytes.length * 2) + 2];
		hexChars[0] = '0';
		hexChars[1] = 'x';

		for ( int j = 0; j < bytes .length; ++j)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2 + 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 3] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String prettyPrint(byte[] bytes)
	{
		// Two digits per byte plus one separator between bytes: 3 bytes give 6+2=8 chars; Math.max
		// keeps an empty array at 0 instead of -1.
		char[] hexChars = new char[(bytes.length * 2) + Math.max(bytes.length -1, 0)];
		for ( int j = 0; j < bytes.length; ++j)
		{
			int v = bytes[j] & 0xFF;
			int hexCoord = j * 3;
			hexChars[hexCoord] = hexArray[v >>> 4];
			hexChars[hexCoord + 1] = hexArray[v & 0x0F];
			// The bound check skips the separator after the last byte.
			if ( (hexCoord + 2) < hexChars.length ) hexChars[hexCoord + 2] = ' ';
		}
		return new String(hexChars);
	}

	public static String colonSeparated(byte[] bytes)
	{
		char[] hexChars = new char[(bytes.length * 2) + Math.max(bytes.length -1, 0)];
		for ( int j = 0; j < bytes.length; ++j)
		{
			int v = bytes[j] & 0xFF;
			int hexCoord = j * 3;
			hexChars[hexCoord] = hexArray[v >>> 4];
			hexChars[hexCoord + 1] = hexArray[v & 0x0F];
			if ( (hexCoord + 2) < hexChars.length ) hexChars[hexCoord + 2] = ':';
		}
		return new String(hexChars);
	}

	/**
	 * Reads the first two bytes little-endian and ignores any extra bytes; a shorter buffer
	 * returns 0 rather than throwing, so 0 can also mean too short. The other getX readers follow
	 * the same rule for 4 or 8 bytes.
	 */
	public static short getShort (byte[] buffer)
	{
		if ( buffer.length > 1 )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, 2);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return byteBuffer.getShort();
		}
		else return 0;
	}

	public static int getInt (byte[] buffer)
	{
		if ( buffer.length > 3 )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return byteBuffer.getInt();
		}
		else return 0;
	}

	public static long getLong(byte[] buffer)
	{
		if ( buffer.length > 7 )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, 8);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return byteBuffer.getLong();
		}
		else return 0;
	}

	public static float getFloat(byte[] buffer)
	{
		if ( buffer.length > 3 )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return byteBuffer.getFloat();
		}
		else return 0;
	}

	public static double getDouble(byte[] buffer)
	{
		if ( buffer.length > 7 )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, 8);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return byteBuffer.getDouble();
		}
		else return 0;
	}

	public static short[] getShorts(byte[] bytes)
	{
		short[] shorts = new short[0];
		// An odd length returns an empty array. Each pair is low byte first, and the low byte is
		// masked so its sign does not spread: {0xFF,0x7F} gives 0x7FFF.
		if ( bytes.length % 2 == 0 )
		{
			shorts = new short[bytes.length/2];
			for ( int i = 0 ; i < shorts.length; ++i)
			{
				shorts[i] = (short)((bytes[i*2+1] << 8) | (bytes[i*2+0] & 0xFF));
			}
		}

		return shorts;
	}

	public static String hex(byte value)
	{
		char[] hexChars = new char[2];
		int v = value & 0xFF;
		hexChars[0] = hexArray[v >>> 4];
		hexChars[1] = hexArray[v & 0x0F];
		return new String(hexChars);
	}

	public static String getVersionFormat(byte[] bytes)
	{
		String str = "";
		for ( int i = 0 ; i < bytes.length; ++i)
		{
			// Bytes print signed, so {1,2,3} gives "1.2.3" but a byte above 127 prints as a
			// negative number.
			str += String.valueOf(bytes[i]);
			if ( i < bytes.length - 1 ) str += ".";
		}

		return str;
	}


	/**
	 * Writes little-endian, so getShort(getBytes(v)) returns v.
	 */
	public static byte[] getBytes(short v)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putShort(v);
		return byteBuffer.array();
	}

	public static byte[] getBytes(int v)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(v);
		return byteBuffer.array();
	}

	public static byte[] getBytes(long v)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putLong(v);
		return byteBuffer.array();
	}

	public static byte[] getBytes(Byte[] v)
	{
		byte[] bytes = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			bytes[i] = v[i];
		}
		return bytes;
	}

	public static byte[] reverse(byte[] array)
	{
		byte[] a2 = Arrays.copyOfRange(array, 0, array.length);
		for ( int i = 0 ; i < a2.length / 2; ++i)
		{
			byte t = a2[i];
			a2[i] = a2[a2.length - i - 1];
			a2[a2.length - i -1] = t;
		}

		return a2;
	}

	public static byte[][] collapse(ArrayList<byte[]> arraylist)
	{
		byte[][] array = new byte[arraylist.size()][];
		for ( int i = 0 ; i < arraylist.size(); ++i)
		{
			array[i] = arraylist.get(i);
		}
		return array;
	}

	/**
	 * Unboxes each element; classify does the reverse.
	 */
	public static byte[] declassify(ArrayList<Byte> bytes)
	{
		byte[] result = new byte[bytes.size()];
		for ( int i = 0 ;i < bytes.size(); ++i)
		{
			result[i] = bytes.get(i);
		}
		return result;
	}

	public static byte[] declassify(List<Byte> bytes)
	{
		byte[] result = new byte[bytes.size()];
		for ( int i = 0 ;i < bytes.size(); ++i)
		{
			result[i] = bytes.get(i);
		}
		return result;
	}

	public static List<Byte> classify(byte[] bytes)
	{
		List<Byte> byteList = new List<>();
		for ( byte b : bytes)
		{
			byteList.add(b);
		}
		return byteList;
	}

	public static boolean contains(byte[] array, byte b)
	{
		for ( byte t : array)
		{
			if ( b == t ) return true;
		}
		return false;
	}

	/**
	 * Any parse failure, such as "abc" or the out-of-range "200", returns elseValue.
	 */
	public static byte parse(String from, byte elseValue)
	{
		try
		{
			return Byte.parseByte(from);
		}
		catch (Exception e)
		{
			return elseValue;
		}
	}

	public static void serialize(JsonObject json, String key, List<Byte> bytes)
	{
		// NO_WRAP keeps the Base64 value on one line, and deserialize reads it back.
		String value = Base64.encodeToString(declassify(bytes), Base64.NO_WRAP);
		json.addProperty(key, value);
	}

	/**
	 * Tries each form in turn, moving on when one fails with JsonParseException: a JSON array as
	 * List<Byte>, then as byte[], and finally a Base64 string.
	 */
	public static List<Byte> deserialize(JsonDeserializationContext context, JsonObject json, String key)
	{
		try
		{
			return context.deserialize(json.get(key), (new TypeToken<List<Byte>>()
			{
			}).getType());
		}
		catch (JsonParseException e)
		{
			try
			{
				byte[] flattened = context.deserialize(json.get(key), (new TypeToken<byte[]>()
				{
				}).getType());
				return classify(flattened);
			}
			catch (JsonParseException a)
			{
				return classify(Base64.decode(json.get(key).getAsString(), Base64.NO_WRAP));
			}
		}
	}

	public static byte[] filetoByteArray(String filename)
	{
		try{
			InputStream inputStream = new FileInputStream(filename);

			byte[] data;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			// Reads one byte at a time until read returns -1. Any exception prints its stack trace
			// and returns null, so callers must check for null.
			int next = inputStream.read();
			while (next > -1)
			{
				buffer.write(next);
				next = inputStream.read();
			}

			data = buffer.toByteArray();
			buffer.close();
			inputStream.close();
			return data;
		}catch (Exception e) {
			e.printStackTrace();
			return  null;
		}
	}

}
