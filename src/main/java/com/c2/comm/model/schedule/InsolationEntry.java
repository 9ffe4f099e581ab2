/*
 * Packs one day's insolation data into a flag byte and a 64-bit word that holds six bit fields.
 * Sunrise, sunset, moonrise and moonset take 11 bits each, and the two intensities take 10 bits
 * each. The nested enum maps each field to a half-open bit range, and get and set shift and mask
 * the word through that range. data and the byte-array constructor convert an entry to and from
 * nine bytes.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.utilities.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.javatuples.Pair;

public class InsolationEntry
{
    public static final byte FLAG_ACTIVE    = 0x01;

    private byte flags;
    private long value;

    public InsolationEntry()
    {
        this.flags = 0x00;
        this.value = 0x00;
    }
    /**
     * Expects at least nine bytes: byte 0 is the flags and bytes 1 to 8 are the packed word.
     */
    public InsolationEntry(byte[] bytes)
    {
        this.value = 0;
        this.flags = bytes[0];
        this.value = ByteUtilities.getLong(Arrays.copyOfRange(bytes, 1, 9));
    }

    public byte[] data()
    {
        // Writes the flag byte first, then the word little-endian.
        ByteBuffer bb = ByteBuffer.allocate(9);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(this.flags);
        bb.putLong(this.value);
        return bb.array();
    }

    public short get(InsolationVariable variable)
    {
        long startIndex = variable.range().getValue0();
        long length = variable.range().getValue1() - startIndex;

        // The left shift drops the bits above the field and the unsigned right shift drops the
        // bits below it. For SunIntensity (22, 32) the word is shifted left by 32 and then right
        // by 54, which leaves bits 22 to 31.
        return (short)((value << (64 - (startIndex + length))) >>> (64 - length));
    }
    public void set(InsolationVariable variable, short inVal)
    {
        long startIndex = variable.range().getValue0();
        long endIndex = variable.range().getValue1();
        long mask = 0;
        for(long i = startIndex; i < endIndex; i++)
            mask |= 1L << i;

        // The inverted mask clears the field, then the shifted value is ORed in. inVal must be
        // non-negative and fit the field width, because it is not masked here.
        this.value = (((long)inVal) << startIndex) | (this.value & ~mask);
    }

    public boolean has(byte flag)
    {
        return (this.flags & flag) == flag;
    }
    public void set(byte flag)
    {
        this.flags |= flag;
    }
    public void unset(byte flag)
    {
        this.flags &= ~flag;
    }

    public enum InsolationVariable
    {
        Sunrise,
        Sunset,
        SunIntensity,
        Moonrise,
        Moonset,
        MoonIntensity;

        private Pair<Integer, Integer> range()
        {
            switch(this)
            {
                case Sunrise:       return new Pair<>(0, 11);
                case Sunset:        return new Pair<>(11, 22);
                case SunIntensity:  return new Pair<>(22, 32);
                case Moonrise:      return new Pair<>(32, 43);
                case Moonset:       return new Pair<>(43, 54);
                case MoonIntensity: return new Pair<>(54, 64);
            }
            // Each constant is handled above, but Java still requires a return after the switch.
            return new Pair<>(0, 0);
        }
    }
}
