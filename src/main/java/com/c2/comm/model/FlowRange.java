/*
 * Describes a flow range (minimum and maximum gallons per hour) plus two optional live readings,
 * current gph and motor speed, and connects it to the device attribute protocol. checkSupport
 * decides whether a device has the feature, setupRequest adds the attributes to query, and
 * parseRequest turns the returned attribute triplets into a FlowRange, or null. crc hashes only
 * the range so it can be chained with other features' CRCs. The nested Gson adapters persist the
 * range and the last CRC, and also the live readings when TankList.IS_INTERNAL is set.
 */
package com.c2.comm.model;

import com.c2.comm.AppConstants;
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

public class FlowRange extends Feature {


    /**
     * Rebuilds a FlowRange only when minGph, maxGph and lastCrc are all present; any other input,
     * including a non-object element, yields null rather than an exception.
     */
    public static class FlowRangeDeserializer implements JsonDeserializer<FlowRange> {
        @Override
        public FlowRange deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject())
            {
                JsonObject jsonObject = (JsonObject)json;
                if (    jsonObject.has(FlowRange.KEY_MIN_GPH) &&
                        jsonObject.has(FlowRange.KEY_MAX_GPH) &&
                        jsonObject.has(FlowRange.KEY_LAST_CRC))
                {


                    // getAsShort narrows the unsigned 0..65535 values written by the serializer
                    // back to the same 16 bits, so 65535 reads back as -1 and the stored short
                    // round-trips unchanged.
                    FlowRange newFlowRange = new FlowRange( jsonObject.get(FlowRange.KEY_MIN_GPH).getAsShort(),
                                                            jsonObject.get(FlowRange.KEY_MAX_GPH).getAsShort());
                    newFlowRange._lastCrc = jsonObject.get(FlowRange.KEY_LAST_CRC).getAsShort();
                    // The live readings are restored only when TankList.IS_INTERNAL is set,
                    // matching the serializer; otherwise both stay null.
                    if (TankList.IS_INTERNAL && jsonObject.has(KEY_CURRENT_GPH)){
                        newFlowRange.currentGph = jsonObject.get(FlowRange.KEY_CURRENT_GPH).getAsInt();
                    }
                    if (TankList.IS_INTERNAL && jsonObject.has(KEY_CURRENT_SPEED)){
                        newFlowRange.currentSpeed = jsonObject.get(FlowRange.KEY_CURRENT_SPEED).getAsShort();
                    }
                    return newFlowRange;
                }
            }
            return null;
        }
    }

    public static class FlowRangeSerializer implements JsonSerializer<FlowRange> {
        @Override
        public JsonElement serialize(FlowRange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject thisObj = new JsonObject();
            // Masking with 0xFFFF writes each short as its unsigned value, e.g. -1 becomes 65535,
            // so the JSON never holds negative range or CRC numbers.
            thisObj.addProperty(FlowRange.KEY_MIN_GPH, src.minGph & 0xFFFF);
            thisObj.addProperty(FlowRange.KEY_MAX_GPH, src.maxGph & 0xFFFF);
            thisObj.addProperty(FlowRange.KEY_LAST_CRC, src.lastCrc() & 0xFFFF);
            // Null readings are omitted rather than written as JSON null, and the deserializer
            // leaves a missing key as null.
            if (TankList.IS_INTERNAL && src.currentGph != null) {
                thisObj.addProperty(FlowRange.KEY_CURRENT_GPH, src.currentGph);
            }
            if (TankList.IS_INTERNAL && src.currentSpeed != null) {
                thisObj.addProperty(FlowRange.KEY_CURRENT_SPEED, src.currentSpeed);
            }
            return thisObj;
        }
    }


    private static final String KEY_MIN_GPH = "minGph";
    private static final String KEY_MAX_GPH = "maxGph";
    private static final String KEY_LAST_CRC = "lastCrc";

    private static final String KEY_CURRENT_GPH = "currentGph";
    private static final String KEY_CURRENT_SPEED = "currentSpeed";



    /**
     * The range cannot change once built; only the two live readings below are reassigned, by
     * parseRequest and by the deserializer.
     */
    public final short minGph;
    public final short maxGph;

    public Integer currentGph;
    public Short currentSpeed;

    public FlowRange(short minGph, short maxGph)    { this.minGph = minGph; this.maxGph = maxGph; }



    /**
     * Three models that lack either the minimum or the maximum gph attribute still count as
     * supported if they report a gallons-per-hour physical value, because parseRequest gives them
     * a fixed range. This model check runs before the primitive-type exclusion, and every other
     * device needs both range attributes.
     */
    public static  boolean checkSupport(TDevice device)
    {

        if ((device.model == AppConstants.Model.Nero5 || device.model == AppConstants.Model.Nero3 || device.model == AppConstants.Model.Slack) &&
            !(device.isSupported(AppConstants.C2Attribute.MinimumGallonsPerHour ) &&
                device.isSupported(AppConstants.C2Attribute.MaximumGallonsPerHour ))) {
            return device.isSupported(AppConstants.C2Attribute.PhysicalValues, (short) AppConstants.PhysicalValues.GallonsPerHour.getValue());
        }

        if (device.primitive == AppConstants.PrimitiveType.VectraV1)
        {
            return false;
        }

        return device.isSupported(AppConstants.C2Attribute.MinimumGallonsPerHour ) &&
                device.isSupported(AppConstants.C2Attribute.MaximumGallonsPerHour );
    }


    /**
     * With useDeviceRange the min and max attributes are not requested, since parseRequest then
     * reuses the device's existing flowRange; the current gph and motor speed readings are
     * requested whenever the device supports them.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean useDeviceRange, int targetTankId)
    {
        if (!useDeviceRange && request.getTarget().isSupported(C2Attribute.MinimumGallonsPerHour) && request.getTarget().isSupported(C2Attribute.MaximumGallonsPerHour)) {
            request.addAttribute(C2Attribute.MinimumGallonsPerHour);
            request.addAttribute(C2Attribute.MaximumGallonsPerHour);
        }

        if (request.getTarget().isSupported(C2Attribute.PhysicalValues, (short) AppConstants.PhysicalValues.GallonsPerHour.getValue()))
        {
            request.addAttribute(C2Attribute.PhysicalValues, (short) AppConstants.PhysicalValues.GallonsPerHour.getValue(), (short) 1);
        }

        if (request.getTarget().isSupported(C2Attribute.MotorSpeed))
        {
            request.addAttribute(C2Attribute.MotorSpeed);
        }
    }


    public static Feature parseRequest( TDevice target,
                                        boolean useDeviceRange,
                                        List<Triplet<AppConstants.C2Attribute, Integer, List<byte[]>>> attributes,
                                        Feature current)
    {
        // The physical-values triplet counts only when its second element is the gallons-per-hour
        // id and it carries data; its first byte array is read as an int.
        Integer newCurrentGph = null;
        Triplet<C2Attribute, Integer, List<byte[]>> currentGphTriplet = attributes.find(attr -> attr.getValue0() == C2Attribute.PhysicalValues);
        if (currentGphTriplet != null && currentGphTriplet.getValue1() == (int) AppConstants.PhysicalValues.GallonsPerHour.getValue() &&
            currentGphTriplet.getValue2().size() > 0)
        {
            newCurrentGph = ByteUtilities.getInt(currentGphTriplet.getValue2().get(0));
        }


        // Motor speed is read as a short from the first value; an absent or empty triplet leaves
        // the reading null.
        Short newCurrentSpeed = null;
        Triplet<C2Attribute, Integer, List<byte[]>> currentSpeedTriplet = attributes.find(attr -> attr.getValue0() == C2Attribute.MotorSpeed);
        if (currentSpeedTriplet != null && currentSpeedTriplet.getValue2().size() > 0)
        {
            newCurrentSpeed = ByteUtilities.getShort(currentSpeedTriplet.getValue2().get(0));
        }

        FlowRange newFlowRange = null;
        Triplet<AppConstants.C2Attribute, Integer, List<byte[]>> minGphTriplet = attributes.find(attr -> attr.getValue0() == AppConstants.C2Attribute.MinimumGallonsPerHour);
        Triplet<AppConstants.C2Attribute, Integer, List<byte[]>> maxGphTriplet = attributes.find(attr -> attr.getValue0() == AppConstants.C2Attribute.MaximumGallonsPerHour);

        // In device-range mode the cached target.flowRange is updated in place with the new
        // readings and returned as is, so the caller gets that same instance, or null if the
        // device has none.
        if (useDeviceRange) {
            if (target.flowRange != null) {
                target.flowRange.currentGph = newCurrentGph;
                target.flowRange.currentSpeed = newCurrentSpeed;
            }

            return target.flowRange;

        }
        else
        {
            // Same model test as checkSupport: these models get a fixed per-model range instead of
            // one read from the device, and they keep the readings just parsed.
            if ((target.model == AppConstants.Model.Nero5 || target.model == AppConstants.Model.Nero3 || target.model == AppConstants.Model.Slack) &&
                    !(target.isSupported(AppConstants.C2Attribute.MinimumGallonsPerHour ) &&
                            target.isSupported(AppConstants.C2Attribute.MaximumGallonsPerHour ))) {

                switch(target.model) {
                    case Nero5:
                        newFlowRange = new FlowRange((short) 933, (short) 3034);
                        newFlowRange.currentGph = newCurrentGph;
                        newFlowRange.currentSpeed = newCurrentSpeed;
                        break;
                    case Nero3:
                        newFlowRange = new FlowRange((short) 653, (short) 2000);
                        newFlowRange.currentGph = newCurrentGph;
                        newFlowRange.currentSpeed = newCurrentSpeed;
                        break;
                    case Slack:
                        newFlowRange = new FlowRange((short) 913, (short) 4115);
                        newFlowRange.currentGph = newCurrentGph;
                        newFlowRange.currentSpeed = newCurrentSpeed;
                        break;
                    default:
                        return null;
                }
            }
            else
            {
                // Both range triplets must be present, else the result is null; they are read
                // without a size check, so each must carry at least one value.
                if (minGphTriplet != null && maxGphTriplet != null) {
                    short minGph = ByteUtilities.getShort(minGphTriplet.getValue2().get(0));
                    short maxGph = ByteUtilities.getShort(maxGphTriplet.getValue2().get(0));

                    newFlowRange = new FlowRange(minGph, maxGph);
                    newFlowRange.currentGph = newCurrentGph;
                    newFlowRange.currentSpeed = newCurrentSpeed;
                } else {
                    return null;
                }
            }
        }

        return newFlowRange;
    }


    /**
     * Lists the attributes whose values feed crc(): minimum and maximum only when both are
     * supported, otherwise an empty list.
     */
    public static List<C2Attribute> crcAttributes(TDevice target)
    {
        if (target.isSupported(C2Attribute.MinimumGallonsPerHour) &&
                target.isSupported(C2Attribute.MaximumGallonsPerHour)) {
            return new List<C2Attribute>() {{
                add(C2Attribute.MinimumGallonsPerHour);
                add(C2Attribute.MaximumGallonsPerHour);
            }};
        }
        else
        {
            return new List<>();
        }
    }


    // current gph/speed are not part of the crc
    @Override
    public short crc(TDevice target, short previousCrc)
    {
        // The bytes of minGph, then maxGph, are chained onto previousCrc, so swapping the two
        // changes the result and the outcome depends on whatever was hashed before.
        List<Byte> crcSeed = new List<>();

        crcSeed.addAll(ByteUtilities.classify(ByteUtilities.getBytes(minGph)));
        crcSeed.addAll(ByteUtilities.classify(ByteUtilities.getBytes(maxGph)));

        return Crc.crc16(ByteUtilities.declassify(crcSeed), previousCrc);
    }

    /**
     * Nothing is added to the request, so saving never sends the range to the device, and the
     * returned listener ignores the response.
     */
    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int currentTankId) {
        // non attributes

        return new ResponseListener() {
            @Override
            public void handleResponse(Response response) {

            }
        };
    }


    /**
     * Each call returns a fresh adapter, typed raw so it can be registered with a Gson builder for
     * FlowRange.
     */
    public static JsonSerializer getSerializer() {
        return new FlowRange.FlowRangeSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new FlowRange.FlowRangeDeserializer();
    }


    public static boolean  keepClean() { return true; }
}
