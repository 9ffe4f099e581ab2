/*
 * Holds one dose step as a flat byte list in which duration, volume and flags sit back to back in
 * the order params() gives, each at an offset that range() finds by adding up the sizes listed
 * before it. get and set slice or overwrite that span through each PumpParameterEntry's parse and
 * data methods, and the flag helpers read and rewrite the flags field through get and set.
 */
package com.c2.comm.model.schedule;

import android.util.Pair;

import com.c2.comm.M.PrimitiveType;
import com.c2.comm.M.PumpParameterEntry;
import com.c2.comm.utilities.List;

public class DosePrimitive extends Primitive
{
	/**
	 * Bit masks for the DoseFlags byte; has, set and unset combine them with bitwise AND, OR and
	 * AND NOT.
	 */
	public static final byte FLAG_CATCHUP = 1;
	public static final byte FLAG_PAUSE = 1 << 1;
	public static final byte FLAG_REVERSE = 1 << 2;
	public static final byte FLAG_FREE_ROTATE = 1 << 3;
	public static final byte FLAG_HOME = 1 << 4;
	public static final byte FLAG_CONSTANT = 1 << 5;

	@Override
	public PrimitiveType primitiveType()
	{
		return PrimitiveType.DoseV1;
	}

	/**
	 * This order fixes the byte layout, so reordering or inserting entries moves the offset of
	 * every later field.
	 */
	public PumpParameterEntry[] params()
	{
		return new PumpParameterEntry[] {
			PumpParameterEntry.DoseDuration,
			PumpParameterEntry.DoseVolume,
			PumpParameterEntry.DoseFlags
		};
	}

	/**
	 * Keeps the given list itself and pads it with zero bytes up to the primitive's size, so every
	 * span that range returns lies inside it.
	 */
	public DosePrimitive (List<Byte> data)
	{
		this.data = data;
		while (this.data.size() < primitiveType().size()) this.data.add((byte) 0x00);
	}
	public DosePrimitive ()
	{
		while (this.data.size() < primitiveType().size()) this.data.add((byte) 0x00);
		for (PumpParameterEntry p : params())
		{
			set(p, p.defaultValue());
		}
	}

	public Object get (PumpParameterEntry param)
	{
		Pair<Integer, Integer> range = range(param);
		if (range != null)
		{
			byte[] data = new byte[range.second - range.first];
			for (int i = range.first; i < range.second; i++)
			{
				data[i - range.first] = this.data.get(i);
			}
			return param.parse(data);
		}
		return null;
	}

	/**
	 * Writes nothing when the parameter is not part of this layout or its encoded bytes do not
	 * fill its span exactly.
	 */
	public void set (PumpParameterEntry param, Object value)
	{
		Pair<Integer, Integer> range = range(param);
		byte[] data = param.data(value);
		if (range != null && data.length == (range.second - range.first))
		{
			for (int i = range.first; i < range.second; i++)
			{
				this.data.set(i, data[i - range.first]);
			}
		}
	}

	private Pair<Integer, Integer> range (PumpParameterEntry param)
	{
		int index = 0;
		for (PumpParameterEntry e : params())
		{
			if (param == e)
			{
				// Half-open span whose start is the sum of the sizes of the entries listed before
				// it.
				return new Pair<Integer, Integer>(index, index + param.size());
			}
			index += e.size();
		}
		return null;
	}

	public DosePrimitive copy ()
	{
		return new DosePrimitive(data.map(obj -> obj));
	}

	public boolean has (byte flag)
	{
		Object value = this.get(PumpParameterEntry.DoseFlags);
		// True only when every bit of flag is set, so a mask of several bits needs all of them.
		return (value instanceof Byte && (((byte) value) & flag) == flag);
	}

	public boolean hasAny (byte[] flags)
	{
		for (byte flag : flags)
		{
			if (has(flag)) return true;
		}
		return false;
	}

	public void set (byte flag)
	{
		Object value = this.get(PumpParameterEntry.DoseFlags);
		if (value instanceof Byte)
		{
			this.set(PumpParameterEntry.DoseFlags, (byte) (((byte) value) | flag));
		}
	}

	public void unset (byte flag)
	{
		Object value = this.get(PumpParameterEntry.DoseFlags);
		if (value instanceof Byte)
		{
			this.set(PumpParameterEntry.DoseFlags, (byte) (((byte) value) & ~flag));
		}
	}
}
