/*
 * Serves the moonlight schedule that the device stores in the Schedule2 attribute, with an
 * optional Schedule2Intensity value. The static helpers request those attributes, parse the
 * replies into a schedule, list the attributes covered by the CRC, and build a default schedule.
 * activeSchedule merges the plain sun schedule with this one for a date and scales both by that
 * day's InsolationEntry. collapsedSchedule merges the schedules of several devices and keeps
 * recent results in the inherited recentCollapsed cache, keyed by the devices' CRCs.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.VisualID;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.javatuples.Triplet;

public class InsolationSchedule extends PointSchedule
{
    @Override
    public C2Attribute scheduleAttribute() {
        return C2Attribute.Schedule2;
    }
    @Override
    C2Attribute intensityAttribute() {
        return C2Attribute.Schedule2Intensity;
    }

    public InsolationSchedule(byte[][] chunks) { super(chunks); }
    public InsolationSchedule(Schedule baseClass)
    {
        super(baseClass);
    }

    /**
     * Both the Schedule2 attribute and Insolation support are required.
     */
    public static boolean checkSupport(TDevice device)
    {
        return device.isSupported(C2Attribute.Schedule2) && Insolation.checkSupport(device);
    }
    /**
     * The init pass adds nothing; attributes are only requested when init is false.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean init, int chunk)
    {
        if(!init)
        {
            request.addAttribute(C2Attribute.Schedule2, (short)0, (short)-1);
            if(request.getTarget().isSupported(C2Attribute.Schedule2Intensity))
                request.addAttribute(C2Attribute.Schedule2Intensity);
        }
    }
    public static Feature parseRequest(TDevice device, boolean init, List<Triplet<C2Attribute, Integer, List<byte[]>>> attrs, Feature oldFeature)
    {
        // On the init pass no reply is parsed and the device's current schedule is returned
        // unchanged.
        if(init)
        {
            return device.insolationSchedule;
        } else
        {
            InsolationSchedule schedule = null;
            Triplet<C2Attribute, Integer, List<byte[]>> schedAttribute = attrs.find(a -> a.getValue0() == C2Attribute.Schedule2);
            if(schedAttribute != null)
            {
                // A schedule is built only for the VisualV1 primitive; for any other primitive, or
                // when Schedule2 is missing from the reply, the result is null.
                switch(device.primitive)
                {
                    case VisualV1:
                        schedule = new InsolationSchedule
                        (
                            ByteUtilities.collapse(schedAttribute.getValue2())
                        );
                        break;
                }

                Triplet<C2Attribute, Integer, List<byte[]>> intensityAttribute = attrs.find(a -> a.getValue0() == C2Attribute.Schedule2Intensity);
                if(intensityAttribute != null && schedule != null)
                {
                    // The intensity is read from the first chunk only, and only after a schedule
                    // has been built.
                    schedule.intensity = ByteUtilities.getShort(intensityAttribute.getValue2().get(0));
                }
            }
            return !init ? schedule : null;
        }
    }
    /**
     * The CRC covers Schedule2 alone, or both attributes when the device supports
     * Schedule2Intensity.
     */
    public static List<C2Attribute> crcAttributes(TDevice device)
    {
        return device.isSupported(C2Attribute.Schedule2Intensity) ?
                new List<C2Attribute>()
                {{
                    add(C2Attribute.Schedule2);
                    add(C2Attribute.Schedule2Intensity);
                }} :
                new List<C2Attribute>()
                {{
                    add(C2Attribute.Schedule2);
                }};
    }
    public static int chunkCount(TDevice device)
    {
        return 1;
    }

    /**
     * Returns a new schedule built from copies, so neither sun nor moonlight is changed. When the
     * day's entry is active, the sun LEDs end up scaled by SunIntensity and the moonlight LEDs by
     * MoonIntensity, both in thousandths.
     */
    public static PointSchedule activeSchedule(PointSchedule sun, InsolationSchedule moonlight, Insolation insolation, DateTime dateTime)
    {
        /* copy the schedules so we don't accidentally modify them */
        PointSchedule sunSched = new PointSchedule(sun);
        // The copy is what allows the moon schedule's points to be moved below without changing
        // the caller's moonlight schedule.
        InsolationSchedule moonSched = new InsolationSchedule(moonlight);

        /* remove the selected points from the schedules since they will be edited */
        sunSched.setSelected(null);
        moonSched.setSelected(null);

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTime(dateTime.date());
        // Calendar.MONTH counts from zero for January, and the day is also made zero-based before
        // the table lookup.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        InsolationEntry entry = insolation.table.get(Insolation.getIndex(month, day - 1));

        //if there is insolation information for the active day, calculate it
        if(entry.has(InsolationEntry.FLAG_ACTIVE))
        {
            //move the sunrise/sunset points to the day's times, rounded to the schedule interval
            sunSched.updatePoint(sunSched.getSunrisePoint(), entry.get(InsolationEntry.InsolationVariable.Sunrise), true, sunSched.INTERVAL_SM());
            sunSched.updatePoint(sunSched.getSunsetPoint(), entry.get(InsolationEntry.InsolationVariable.Sunset), true, sunSched.INTERVAL_SM());
            sunSched.updatePoint(sunSched.getSunrisePoint(), entry.get(InsolationEntry.InsolationVariable.Sunrise), true, sunSched.INTERVAL_SM());
            moonSched.updatePoint(moonSched.getSunrisePoint(), entry.get(InsolationEntry.InsolationVariable.Moonrise), true, moonSched.INTERVAL_SM());
            moonSched.updatePoint(moonSched.getSunsetPoint(), entry.get(InsolationEntry.InsolationVariable.Moonset), true, moonSched.INTERVAL_SM());
            // The three moonrise and moonset moves repeat the sun sequence above, on the moon
            // copy.
            moonSched.updatePoint(moonSched.getSunrisePoint(), entry.get(InsolationEntry.InsolationVariable.Moonrise), true, moonSched.INTERVAL_SM());
        }

        //clear moonlight from the sun schedule to prepare to calculate the final schedule
        for(Point point : sunSched.points)
        {
            // After this loop the sun copy has zero on every moonlight visual, so the moon
            // schedule becomes the only source of moonlight.
            for(VisualID visual : point.getLightPrimitive().visuals())
            {
                if(visual.isMoonlight())
                    point.getLightPrimitive().set(visual, (short)0);
            }
        }

        //build a list of times to get the intensities at
        List<Integer> times = sunSched.points.map(p -> p.time);
        // Point times from both schedules are combined, so any time where either schedule has a
        // point gets a merged value.
        times.addAll(moonSched.points.map(p -> p.time));

        for(int time : times.removeDuplicates())
        {
            // Both lookups give the light at that time on each schedule's own curve, even when one
            // of them has no point there.
            LightPrimitive sunLight = sunSched.getIntensitiesAtTime(time).getValue0();
            LightPrimitive moonLight = moonSched.getIntensitiesAtTime(time).getValue0();

            //add moonlight to the light primitive for the sun
            for(VisualID visual : moonLight.visuals())
            {
                // Only moonlight visuals are copied, so the sun's other LEDs keep their values
                // from the sun schedule.
                if(visual.isMoonlight())
                    sunLight.set(visual, moonLight.get(visual));
            }

            //select only the points at this time
            sunSched.points.each(p -> p.selected = p.time == time);
            //set the intensities
            sunSched.setIntensitiesAtTime(time, sunLight, 100);
        }

        // When the entry is not active, the loop changes nothing and the merged schedule is
        // returned unscaled.
        for(Point point : sunSched.points)
        {
            for(VisualID visual : point.getLightPrimitive().visuals())
            {
                if(visual.isLed() && entry.has(InsolationEntry.FLAG_ACTIVE))
                {
                    if(visual.isMoonlight())
                    {
                        // Both intensities are in thousandths: an LED at 800 with MoonIntensity
                        // 500 becomes 400, and an intensity of 1000 leaves it unchanged.
                        point.getLightPrimitive().set(visual, (short)((point.getLightPrimitive().get(visual) * entry.get(InsolationEntry.InsolationVariable.MoonIntensity)) / 1000.0));
                    } else
                    {
                        point.getLightPrimitive().set(visual, (short)((point.getLightPrimitive().get(visual) * entry.get(InsolationEntry.InsolationVariable.SunIntensity)) / 1000.0));
                    }
                }
            }
        }

        return sunSched;
    }

    /**
     * Builds one schedule from the first device with a schedule, then adds the visuals that only
     * other devices have. Results are cached by the CRC list.
     */
    public static InsolationSchedule collapsedSchedule(List<TDevice> devices)
    {
        //build a unique identifier based on the visuals
        List<Short> crcs = new List<>();
        // The key holds one CRC per device that has both visuals and a schedule, in device order,
        // so the same devices in another order do not match the cache.
        for(TDevice device : devices)
        {
            if(device.visuals != null)
            {
                if (device.insolationSchedule != null)
                {
                    crcs.add(device.insolationSchedule.crc(device, (short) -1));
                }
            }
        }

        //if we are able to return the cached collapsed schedule
        for(Map.Entry<List<Short>, PointSchedule> entry : recentCollapsed)
        {
            // A hit returns a new schedule built from the cached one, so the caller's changes stay
            // out of the cache.
            if(entry.getKey().elementsEqual(crcs) && entry.getValue() instanceof InsolationSchedule)
                return new InsolationSchedule(entry.getValue());
        }

        //gather all of the visuals for all of the devices
        List<VisualID> visuals = new List<>();
        // The union of visuals keeps first-seen order, and each visual appears once.
        for(TDevice device : devices)
        {
            if(device.visuals != null)
            {
                for (VisualID visual : device.visuals.values())
                {
                    if(!visuals.contains(visual))
                        visuals.add(visual);
                }
            }
        }

        //find the first of the schedules that is non-null
        TDevice firstDevice = devices.first(d -> d.insolationSchedule != null);
        // If the first device that has a schedule has no visuals, the method returns null, even
        // when later devices have both.
        if(firstDevice != null && firstDevice.insolationSchedule != null && firstDevice.visuals != null)
        {
            InsolationSchedule firstSchedule = firstDevice.insolationSchedule;
            List<VisualID> firstVisuals = firstDevice.visuals.unorderedValues();

            //begin the collapse operation
            InsolationSchedule sched = new InsolationSchedule(firstSchedule);
            // Visuals that the first device already has keep its values. Each missing visual is
            // taken from the first other device that has that visual and a schedule.
            for(VisualID visual : visuals)
            {
                if(!firstVisuals.contains(visual))
                {
                    //find a device that has the visual
                    TDevice device = devices.first(d -> d.visuals != null && d.visuals.values().contains(visual) && d.insolationSchedule != null);
                    if(device != null && device.insolationSchedule != null)
                    {
                        for(Point point : sched.points)
                        {
                            // Intensities are sampled at the first schedule's point times, so the
                            // other device's own point times are not added.
                            short intensity = device.insolationSchedule.getIntensitiesAtTime(point.time, false).getValue0().get(visual);
                            point.getLightPrimitive().add(visual, intensity);
                        }
                    }
                }
            }

            // The newest result goes to the front of the cache, which is trimmed to the ten most
            // recent.
            recentCollapsed.add(0, new AbstractMap.SimpleEntry<>(crcs, sched));
            while(recentCollapsed.size() > 10)
                recentCollapsed.remove(recentCollapsed.size() - 1);

            // A copy is returned because sched itself is now stored in the cache.
            return new InsolationSchedule(sched);
        }

        // Reached when no device has a schedule.
        return null;
    }

    public static InsolationSchedule defaultSchedule()
    {
        return defaultSchedule(null);
    }
    /**
     * With a target, only its LED visuals are used; with null, every LED visual is used.
     */
    public static InsolationSchedule defaultSchedule(List<VisualID> target)
    {
        List<VisualID> leds = new List<>();

        if(target != null)
        {
            leds = target.filter(VisualID::isLed);
        } else
        {
            Collections.addAll(leds, VisualID.allLed());
        }

        Hashtable<VisualID, Short> night = new Hashtable<VisualID, Short>(){{
            put(VisualID.Brightness, (short)1000);
        }};
        // The night light keeps Brightness at 1000 and turns every LED off.
        leds.each(led -> night.put(led, (short)0));
        LightPrimitive nightLight = new LightPrimitive(night);

        Hashtable<VisualID, Short> moon = new Hashtable<VisualID, Short>()
        {{
                put(VisualID.Brightness, (short)1000);
        }};
        // The moon light keeps Brightness at 1000, sets moonlight LEDs to 1000 and sets the other
        // LEDs to 0.
        leds.each(led -> moon.put(led, (short)(led.isMoonlight() ? 1000 : 0)));
        LightPrimitive moonLight = new LightPrimitive(moon);

        //setting up sunrise...
        Point sunrise0 = new Point(8 * 60, nightLight.copy());
        sunrise0.set((byte)6);

        // The four points sit at 480, 540, 900 and 960 (hours 8, 9, 15 and 16 times 60). Night
        // ramps to moonlight and back to night.
        Point sunrise1 = new Point(9 * 60, moonLight.copy());

        //setting up sunset...
        Point sunset0 = new Point((15 * 60), moonLight.copy());

        Point sunset1 = new Point((16 * 60), nightLight.copy());
        sunset1.set((byte)10);

        // An empty chunk array gives a schedule with no points, which the add calls below fill.
        InsolationSchedule insolation = new InsolationSchedule(new byte[0][]);
        insolation.intensity = 500;
        insolation.add(sunrise0);
        insolation.add(sunrise1);
        insolation.add(sunset0);
        insolation.add(sunset1);
        return insolation;
    }

    /**
     * Both JSON adapters are the base Schedule ones; no adapter is specific to this type.
     */
    public static JsonSerializer getSerializer()
    {
        return Schedule.getSerializer();
    }
    public static JsonDeserializer getDeserializer()
    {
        return Schedule.getDeserializer();
    }
}
