/*
 * Stores a set of visual values as a flat byte list of three-byte records, each a visual ID
 * followed by its short value. Reads and writes find a record by its index in storage order and
 * convert the two value bytes. Public iteration and visuals() return the visuals in position
 * order, while indexOf keeps storage order so the indexes match the bytes. The static helpers
 * average, collapse and expand combine primitives across several devices, and averageValue reduces
 * one primitive to a single level capped at 1000.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M.PrimitiveType;
import com.c2.comm.M.VisualID;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class LightPrimitive extends Primitive implements Iterable<VisualID>
{
    @Override
    public PrimitiveType primitiveType()
    {
        return PrimitiveType.VisualV1;
    }

    public LightPrimitive(List<Byte> value) { super(); this.data = value; }
    /**
     * Hashtable iteration order is unspecified, so the storage order of the records is too;
     * visuals() re-sorts them by position when they are read.
     */
    public LightPrimitive(Hashtable<VisualID, Short> value)
    {
        super();

        //compose the primitive data into the data bytes
        for(Map.Entry<VisualID, Short> v : value.entrySet())
        {
            data.add((byte)v.getKey().getValue());
            data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(v.getValue())));
        }
    }

    public List<VisualID> visuals()
    {
        List<VisualID> visuals = unorderedVisuals();
        // Sorting a fresh list leaves the storage order, which get(int) and set(int) depend on,
        // untouched.
        visuals.sort((v0, v1) -> Integer.compare(v0.getPosition(), v1.getPosition()));
        return visuals;
    }
    /**
     * count is the number of records, including any Unknown ones.
     */
    public int count() { return unorderedVisuals().size(); }
    /**
     * Returns only the cloud and storm probability visuals, in position order.
     */
    public List<VisualID> effects() { return visuals().filter(v -> v == VisualID.CloudProbability || v == VisualID.StormProbability); }

    public List<VisualID> unorderedVisuals()
    {
        List<VisualID> visuals = new List<VisualID>();

        // the visual primitive is a sequential list of pairs. The first byte represents the visual id, and the next two bytes are a little endian represented short
        for(int i = 0; i < data.size(); i+=3)
        {
            VisualID id = VisualID.getVisualID(data.get(i));
            // IDs that do not resolve are listed as Unknown, so several records can report
            // Unknown.
            if(id == null) id = VisualID.Unknown;
            visuals.add(id);
        }

        return visuals;
    }
    public void add(VisualID visual, short val)
    {
        // Unknown is always appended, because overwriting would hit the first Unknown record
        // instead of a new one. Any other visual that is already present is overwritten in place.
        if(!this.visuals().contains(visual) || visual == VisualID.Unknown)
        {
            data.add((byte )visual.getValue());
            data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(val)));
        } else
        {
            this.set(visual, val);
        }
    }

    public short get(VisualID var)
    {
        int position = this.indexOf(var);

        if(position != -1)
            return this.get(position);

        // A missing visual reads as 0, so callers cannot tell it apart from a stored 0.
        return 0;
    }
    public void set(VisualID var, short val)
    {
        int position = this.indexOf(var);

        // Setting a visual that is not present does nothing; use add to create it.
        if(position != -1)
            this.set(position, val);
    }

    public short get(int position)
    {
        byte[] temp = new byte[2];
        // position counts records, not bytes: record 2 holds its value in bytes 7 and 8.
        temp[0] = data.get(position * 3 + 1);
        temp[1] = data.get(position * 3 + 2);
        return ByteUtilities.getShort(temp);
    }
    public void set(int position, short val)
    {
        //create a temp ByteBuffer to parse the short to little endian
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(val);

        data.set(position * 3 + 1, bb.get(0));
        data.set(position * 3 + 2, bb.get(1));
    }

    private int indexOf(VisualID var)
    {
        // Uses storage order, not the sorted order from visuals(), so the index lines up with the
        // byte offsets.
        return this.unorderedVisuals().indexOf(var);
    }

    //iterates over the visuals in position order
    @Override
    public Iterator<VisualID> iterator()
    {
        return this.visuals().iterator();
    }
    public LightPrimitive copy()
    {
        // Byte is immutable, so mapping each element gives a list that can be edited without
        // touching this one.
        List<Byte> copy = data.map((s) -> s);
        return new LightPrimitive(copy);
    }

    public short averageValue(MaxPower max)
    {
        // The weighted path needs a MaxPower with entries and a non-empty primitive; otherwise the
        // plain average below is used.
        if(max != null && max.entries.size() > 0 && count() > 0)
        {
            /* we can only scale the led brightness domain by the information we have, so if we have the max info, we first compute a ratio then apply a transform to the active map based on said ratio
             * after transforming the ratio, we can also be cooperative to the global scalar */
            long intensity = 0;
            // A total of 0 also falls through to the plain average, which also avoids the division
            // below.
            long maxEntry = max.total();
            if(maxEntry > 0)
            {
                for(VisualID visual : this.visuals())
                {
                    if(visual.isLed())
                    {
                        Integer m = max.get(visual);
                        // An LED without its own maximum is weighted by the average maximum.
                        if(m == null) m = (int)max.average();
                        intensity += (long) m * this.get(visual) / 1000;
                    }
                }

                // Example: two LEDs each with maximum 500 (total 1000), values 1000 and 0, and
                // Brightness 500. Intensity is 500, then 250 after Brightness, and 250 * 1000 /
                // 1000 gives 250.
                if(this.visuals().contains(VisualID.Brightness))
                    intensity = intensity * this.get(VisualID.Brightness) / 1000;

                return (short) Math.min((intensity * 1000 / max.total()), 1000);
            }
        }

        //otherwise, average the raw values
        if(count() > 0)
        {
            short brightness = 0;
            boolean hasBrightness = false;
            int intensity = 0;
            for(VisualID visual : this.visuals())
            {
                if(visual != VisualID.Brightness)
                {
                    intensity += this.get(visual);
                } else
                {
                    brightness = this.get(visual);
                    hasBrightness = true;
                }
            }

            // Brightness is left out of the mean and applied as a scale. Values 600 and 400 with
            // Brightness 500 give 1000 / 2 = 500, then 250. Without Brightness the mean is taken
            // over every record.
            return (short) (hasBrightness ? ((intensity / Math.max(this.count() - 1, 1)) * brightness / 1000) : (intensity / this.count()));
        }

        return 0;
    }

    public void overlay(LightPrimitive primitive)
    {
        // Only visuals this primitive already has are updated; extra visuals in the argument are
        // ignored.
        for(VisualID visual : this.visuals())
        {
            if(primitive.visuals().contains(visual))
                this.set(visual, primitive.get(visual));
        }
    }
    /**
     * This overloads rather than overrides Object.equals, so it is only called where the static
     * type is LightPrimitive. The comparison ignores record order.
     */
    public boolean equals(LightPrimitive compare)
    {
        if(compare.count() != this.count())
            return false;

        for(VisualID visual : this.unorderedVisuals())
        {
            // Counts are equal, so finding each visual with the same value in the other primitive
            // means the two sets match.
            if(!(compare.unorderedVisuals().contains(visual) && compare.get(visual) == this.get(visual)))
                return false;
        }

        /* if we made it this far, then we are equal */
        return true;
    }
    public void flatten()
    {
        if(visuals().contains(VisualID.Brightness))
        {
            // Example: Brightness 500 turns an LED at 800 into 400. The loop also scales
            // Brightness itself, which is then reset to 1000.
            float brightness = get(VisualID.Brightness);
            for(VisualID visual : visuals())
            {
                set(visual, (short)Math.round((get(visual) * brightness / 1000.0f)));
            }
            set(VisualID.Brightness, (short)1000);
        }
    }

    static LightPrimitive average(List<LightPrimitive> primitives)
    {
        LightPrimitive user = new LightPrimitive(new Hashtable<>());
        if(primitives.size() > 0)
        {
            /* get all of the visual ids in the domain */
            List<VisualID> visuals = primitives.get(0).visuals();
            // The union starts from the first primitive's sorted visuals, and new visuals are
            // appended in the order they are met.
            for(LightPrimitive primitive : primitives)
            {
                for(VisualID visual : primitive.visuals())
                {
                    if(!visuals.contains(visual))
                        visuals.add(visual);
                }
            }

            for(VisualID visual : visuals)
            {
                int value = 0;
                for(LightPrimitive primitive : primitives)
                    value += primitive.get(visual);

                // A primitive without the visual counts as 0, and the division truncates: 1000,
                // missing and 500 over three gives 500.
                user.add(visual, (short)(value / primitives.size()));
            }
        }

        return user;
    }
    /**
     * The first primitive with a visual creates it. Later primitives overwrite it only with
     * positive values, so the last positive value wins and later zeros never clear a value.
     */
    public static LightPrimitive collapse(List<LightPrimitive> primitives)
    {
        LightPrimitive collapsed = new LightPrimitive(new Hashtable<>());
        for(LightPrimitive primitive : primitives)
        {
            for(VisualID visual : primitive.visuals())
            {
                if(!collapsed.visuals().contains(visual))
                {
                    collapsed.add(visual, primitive.get(visual));
                } else
                {
                    if(primitive.get(visual) > 0)
                        collapsed.set(visual, primitive.get(visual));
                }
            }
        }

        return collapsed;
    }
    static List<LightPrimitive> expand(LightPrimitive primitive, List<TDevice> devices)
    {
        List<LightPrimitive> primitives = new List<>();
        for(TDevice device : devices)
        {
            if(device.visuals != null)
            {
                // Devices whose visual list matches one already built are skipped, so there is one
                // primitive per distinct visual list. Devices with null visuals are skipped too.
                if(!primitives.contains(p -> p.visuals().elementsEqual(device.visuals.values())))
                {
                    LightPrimitive lightPrimitive = new LightPrimitive(new Hashtable<>());

                    device.visuals.values().each(v -> {
                        // Values come from the source primitive, and a visual it lacks gets 0.
                        lightPrimitive.add(v, primitive.get(v));
                    });

                    primitives.add(lightPrimitive);
                }
            }
        }

        return primitives;
    }
}
