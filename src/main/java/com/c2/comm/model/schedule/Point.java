/*
 * Models one schedule point: a start minute within the 1440-minute day, a flag byte, and the raw
 * bytes of a light, pump or dose primitive, linked to its neighbours through next and prev. A
 * point's end is usually the next point's start, so durations and ranges wrap past midnight when
 * the end does not exceed the start. Dose points instead take their end from their own dose
 * duration. createPoint() and getData() convert to and from a record of a two-byte time, one flag
 * byte and the payload, while the nested serializer and deserializer handle JSON, adding editor
 * fields only when TankList.IS_INTERNAL is set.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import org.javatuples.Pair;

/**
 * Points are equal only by uuid but are ordered by time, so two distinct points at the same minute
 * compare as 0 while equals() is false.
 */
public class Point implements Comparator<Point>, Comparable<Point> {
    public static final byte FLAG_RESERVED_1   = 0x08;
    public static final byte FLAG_RESERVED_2   = 0x10;
    public static final byte FLAG_RETAIL_DEMO   = 0x40;
    public static final byte FLAG_SLAVE   = 0x20;
    /**
     * These masks overlap: FLAG_NIGHT is a subset of both, and FLAG_SUNSET shares 0x08 with
     * FLAG_RESERVED_1. has() therefore matches any point whose flags include every bit of the
     * mask.
     */
    public static final byte FLAG_SUNRISE = 0x02 | 0x04;
    public static final byte FLAG_SUNSET  = 0x08 | 0x02;
    public static final byte FLAG_NIGHT   = 0x02;
    public static final byte FLAG_ACTIVE   = 0x01;

    private static final String KEY_TIME = "time";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_PERCENT = "percent";
    private static final String KEY_PREVTIME = "prevTime";

    public int time = 0;
    /**
     * New points start active; createPoint() rejects byte records whose flags lack this bit.
     */
    public byte flags = FLAG_ACTIVE;
    /**
     * The setters below store the primitive's own list rather than a copy, so later edits to that
     * primitive show up here.
     */
    public List<Byte> primitiveData = new List<>();

    private static final String KEY_DATA = "data";

    /**
     * Neighbours in the schedule; getEnd(), getSecondEnd() and canDelete() read next, and a null
     * next gives a non-dose point an end of 0.
     */
    public transient Point next;
    public transient Point prev;
    public transient TDevice parentDevice = null;
    public transient M.PumpParameterEntry problemParam = null;
    public M.PrimitiveType primitiveType;
    /**
     * Random for each instance and not written by PointSerializer, so a point read back from JSON
     * gets a new identity.
     */
    public final UUID uuid = UUID.randomUUID();

    public boolean selected = false;
    /**
     * Marked transient, yet PointSerializer writes this field and prevTime explicitly when
     * IS_INTERNAL is set.
     */
    public transient float percent = 0;
    public transient int prevTime = 0;
    public transient Object path = null;
    public transient Object color = null;
    public transient Object radius = null;
    public transient float xPos = 0;
    public transient float yPos = 0;

    public Point(M.PrimitiveType primitiveType) {
        this.primitiveType = primitiveType;
    }

    // Offset Point
    public Point(final int time, final DosePrimitive primitive) {
        this.primitiveType = primitive.primitiveType();
        // Wraps the minute into the day, e.g. 1500 becomes 60.
        this.time = time % 1440;
        this.setDosePrimitive(primitive);
    }

    // Offset Point
    public Point(final int time, final LightPrimitive primitive) {
        this.primitiveType = primitive.primitiveType();
        this.time = time % 1440;
        this.setLightPrimitive(primitive);
    }

    // Offset Point
    public Point(final int time, final PumpPrimitive primitive) {
        this.primitiveType = primitive.primitiveType();
        this.time = time % 1440;
        this.setPumpPrimitive(primitive);
    }

    public Point(final M.PrimitiveType primitiveType, final int time, final byte[] data) {
        this.primitiveType = primitiveType;
        // Unlike the offset constructors, this one keeps the time as given, without wrapping.
        this.time = time;
        for(byte b : data) {
            this.primitiveData.add(b);
        }
    }

    // region setPrimitive
    public LightPrimitive getLightPrimitive() {
        return new LightPrimitive(primitiveData);
    }

    public void setLightPrimitive(final LightPrimitive primitive) {
        this.primitiveData = primitive.data;
    }

    public PumpPrimitive getPumpPrimitive() {
        // PumpPrimitive's constructor keeps this list and pads it with zeros up to the type's
        // size, so this call can lengthen primitiveData itself.
        return new PumpPrimitive(this.primitiveType, primitiveData);
    }

    public void setPumpPrimitive(final PumpPrimitive primitive) {
        this.primitiveData = primitive.data;
    }

    public DosePrimitive getDosePrimitive() {
        return new DosePrimitive(primitiveData);
    }

    public void setDosePrimitive(final DosePrimitive primitive) {
        this.primitiveData = primitive.data;
    }
    // endregion

    // region isSplit

    // Check if we split around midnight
    public boolean isSplit() { return getStart() >= getEnd(); }
    // endregion

    public int getDuration() {
        // Example: a start of 1320 with next at 360 is split, giving 1440 - 1320 + 360 = 480
        // minutes; a non-dose point at 600 with no next has an end of 0 and lasts 840.
        return isSplit() ? 1440 - getStart() + getEnd() : getEnd() - getStart();
    }

    public int getEnd() {
        if (primitiveType == M.PrimitiveType.DoseV1) {
            // DoseDuration is in seconds; dividing by 60 gives whole minutes, at least 1, so 150
            // seconds gives 2, and a start of 1439 then ends at (2 + 1439) % 1440 = 1.
            int duration = Math.max(1, ((int) getDosePrimitive().get(M.PumpParameterEntry.DoseDuration) / 60));
            // With this cap, a 1440-minute dose starting at 0 ends at 0, which isSplit() treats as
            // a whole-day wrap with a duration of 1440.
            duration = Math.min(duration, 1440);
            return (duration + getStart()) % 1440;
        }

        return next != null ? next.getStart() : 0;
    }

    public int getSecondEnd() {
        if (primitiveType == M.PrimitiveType.DoseV1) {
            // Same as getEnd() but in seconds over an 86400-second day, with no rounding to
            // minutes.
            int duration = Math.max(1, ((int) getDosePrimitive().get(M.PumpParameterEntry.DoseDuration)));
            duration = Math.min(duration, 86400);
            return (duration + (getStart() * 60)) % 86400;
        }

        return next != null ? next.getStart() * 60 : 0;
    }

    List<Pair<Integer, Integer>> ranges() {
        if (isSplit()) {
            // A point wrapping past midnight covers two ranges of the day.
            return new List<Pair<Integer, Integer>>() {{
                // Returned as (from, to) minute pairs, e.g. start 1320 and end 360 give (0, 360)
                // and (1320, 1440).
                add(new Pair<>(0, getEnd()));
                add(new Pair<>(getStart(), 1440));
            }};
        } else {
            return new List<Pair<Integer, Integer>>() {{
                add(new Pair<>(getStart(), getEnd()));
            }};
        }
    }

    public static Point createPoint(M.PrimitiveType primitive, byte[] data) {
        // Anything shorter than the two time bytes plus the flag byte cannot hold a record.
        if (data.length < 3) { return null; }
        final short time = ByteUtilities.getShort(Arrays.copyOfRange(data, 0, 2));
        final byte flags = data[2];
        if ((flags & FLAG_ACTIVE) != FLAG_ACTIVE) { return null; }
        Point point = null;
        // The payload must be a whole multiple of the primitive's size: a 3-byte record passes
        // with an empty payload, while 3 + 10 bytes for a size of 8 returns null.
        if (((((int) data.length) - 3) % (int) primitive.size()) == 0) {
            point = new Point(primitive, time, Arrays.copyOfRange(data, 3, data.length));
            point.flags = flags;
        }
        return point;
    }

    public byte[] getData() {
        // Writes the inverse of createPoint(): the start as a little-endian short, the flag byte,
        // then the payload.
        final ByteBuffer buffer = ByteBuffer.allocate(3 + primitiveData.size());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) getStart());
        buffer.put(flags);
        for (Byte b : primitiveData) {
            buffer.put(b);
        }
        return buffer.array();
    }

    public boolean canDelete() {
        // equals(next) holds only when next carries this point's uuid, i.e. the point is linked to
        // itself, and such a point is kept.
        if (equals(next)) { return false; }
        // Visual points carrying every bit of FLAG_SUNSET or of FLAG_SUNRISE are also kept; any
        // other point may be deleted.
        return primitiveType != M.PrimitiveType.VisualV1 || !(has(FLAG_SUNSET) || has(FLAG_SUNRISE));
    }

    // region Public interface (Deals with Flags)
    public int getStart() {
        return time;
    }

    public boolean has(final byte flag) {
        // Example: flags 0x03 match FLAG_NIGHT (0x02) but not FLAG_SUNRISE (0x06), which also
        // needs 0x04.
        return (this.flags & flag) == flag;
    }

    public boolean hasAny(byte[] flags) {
        for (byte f : flags) {
            if (has(f)) {
                return true;
            }
        }

        return false;
    }

    public void set(final byte flag) {
        this.flags = (byte) (this.flags | flag);
    }

    public void setStart(final int start) {
        this.time = start;
    }

    public void unset(final byte flag) {
        // Clears every bit of the mask, so unset(FLAG_SUNRISE) on 0x07 leaves 0x01 and also drops
        // FLAG_NIGHT.
        this.flags = (byte) (this.flags & ~flag);
    }
    // endregion

    // region Overrides

    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof Point && ((Point) object).uuid.equals(this.uuid);
    }
    // endregion

    // Compare points on start times
    @Override
    public int compare(final Point lhs, final Point rhs) {
        // A null on either side counts as equal instead of throwing; compareTo() has no such
        // guard.
        if (lhs == null || rhs == null) {
            return 0;
        }
        // Returns 0 for points with equal times.
        return Integer.compare(lhs.time, rhs.time);
    }

    @Override
    public int compareTo(final Point another) {
        return Integer.compare(this.time, another.time);
    }

    public static class PointDeserializer implements JsonDeserializer<Point> {

        @Override
        public Point deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            if (element.isJsonObject()) {
                JsonObject jPoint = element.getAsJsonObject();
                // Time, flags and data are always required; the type key is required only when
                // IS_INTERNAL is set, and otherwise the point gets an Undefined type.
                if ((jPoint.has(KEY_TYPE) || !TankList.IS_INTERNAL) &&
                        jPoint.has(KEY_TIME) &&
                        jPoint.has(KEY_FLAGS) &&
                        jPoint.has(KEY_DATA)) {
                    M.PrimitiveType primitiveType = M.PrimitiveType.Undefined;
                    if (TankList.IS_INTERNAL) {
                        primitiveType = M.PrimitiveType.getPrimitiveType(jPoint.get(KEY_TYPE).getAsByte());
                    }
                    final Point point = new Point(primitiveType);
                    point.time = jPoint.get(KEY_TIME).getAsInt();
                    point.flags = jPoint.get(KEY_FLAGS).getAsByte();
                    // The selected, percent and prevTime keys below are optional and are read only
                    // when IS_INTERNAL is set.
                    point.primitiveData = ByteUtilities.deserialize(context, jPoint, KEY_DATA);
                    if (TankList.IS_INTERNAL) {
                        if (jPoint.has(KEY_SELECTED)) {
                            point.selected = jPoint.get(KEY_SELECTED).getAsBoolean();
                        }
                    }
                    if (TankList.IS_INTERNAL) {
                        if (jPoint.has(KEY_PERCENT)) {
                            point.percent = jPoint.get(KEY_PERCENT).getAsFloat();
                        }
                    }
                    if (TankList.IS_INTERNAL) {
                        if (jPoint.has(KEY_PREVTIME)) {
                            point.prevTime = jPoint.get(KEY_PREVTIME).getAsInt();
                        }
                    }
                    return point;
                }
            }
            // Input that is not an object, or that lacks a required key, yields null after this
            // message is printed.
            System.out.println("Failed to Parse Point");
            return null;
        }
    }

    public static class PointSerializer implements JsonSerializer<Point> {

        @Override
        public JsonElement serialize(Point point, Type type, JsonSerializationContext context)
        {
            final JsonObject jPoint = new JsonObject();
            if (TankList.IS_INTERNAL) {
                jPoint.addProperty(KEY_TYPE, point.primitiveType.getValue());
            }
            if (TankList.IS_INTERNAL) {
                jPoint.addProperty(KEY_SELECTED, point.selected);
            }
            if (TankList.IS_INTERNAL) {
                jPoint.addProperty(KEY_PERCENT, point.percent);
            }
            if (TankList.IS_INTERNAL) {
                jPoint.addProperty(KEY_PREVTIME, point.prevTime);
            }
            jPoint.addProperty(KEY_TIME, NumberUtilities.getUnsignedInt(point.time));
            // Masking writes the flag byte as 0 to 255 instead of a signed value, e.g. (byte) 0x81
            // is stored as 129.
            jPoint.addProperty(KEY_FLAGS, point.flags & 0xff);
            ByteUtilities.serialize(jPoint, KEY_DATA, point.primitiveData);
            return jPoint;
        }
    }
}
