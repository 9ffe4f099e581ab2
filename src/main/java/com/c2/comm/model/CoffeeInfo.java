/*
 * Models three coffee-device settings (power-on delay, status intensity and LED on/off) as a
 * Feature that is read from and written to a device as C2 attributes. The static hooks check
 * whether a device has the attributes, add them to a read request, build an instance from the
 * returned attribute triplets, and name the attributes covered by the CRC. An instance encodes its
 * values the same way in crc and save, so a saved value and its CRC agree. The nested Gson
 * adapters persist the values together with the last CRC.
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
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.javatuples.Triplet;

public class CoffeeInfo extends Feature {
    private static final String KEY_POWER_ON_DELAY = "powerOnDelay";
    private static final String KEY_STATUS_INTENSITY = "statusIntensity";
    private static final String KEY_LIGHT_ON = "lightOn";
    private static final String KEY_LAST_CRC = "lastCrc";

    /**
     * Held as a signed short, but written to JSON as an unsigned 16-bit number.
     */
    public short powerOnDelay;
    public short statusIntensity;
    public boolean lightOn;

    public CoffeeInfo(short powerOnDelay, short statusIntensity, boolean lightOn) {
        this.powerOnDelay = powerOnDelay;
        this.statusIntensity = statusIntensity;
        this.lightOn = lightOn;
    }

    /**
     * All three attributes are required; a device that supports only some of them reports no
     * support.
     */
    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.CoffeePowerOnDelay) && device.isSupported(M.C2Attribute.CoffeeStatusIntensity) && device.isSupported(M.C2Attribute.CoffeeLedOn);
    }

    /**
     * Sub-devices get no attributes added; parseRequest returns the device's stored coffeeInfo for
     * them.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean isSubDevice, int generation) {
        if (isSubDevice)
            return;

        request.addAttribute(M.C2Attribute.CoffeePowerOnDelay);
        request.addAttribute(M.C2Attribute.CoffeeStatusIntensity);
        request.addAttribute(M.C2Attribute.CoffeeLedOn);
    }

    /**
     * Sub-devices get device.coffeeInfo back as is. Otherwise all three attributes must be present
     * or the result is null. Only the first byte array of each attribute is read, and the LED
     * counts as on when its first byte is greater than zero.
     */
    public static Feature parseRequest(TDevice device, boolean isSubDevice, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> attributes, Feature sameObject) {
        Triplet<M.C2Attribute, Integer, List<byte[]>> delayAttribute = attributes.find(x -> x.getValue0() == M.C2Attribute.CoffeePowerOnDelay);
        Triplet<M.C2Attribute, Integer, List<byte[]>> intensityAttribute = attributes.find(x -> x.getValue0() == M.C2Attribute.CoffeeStatusIntensity);
        Triplet<M.C2Attribute, Integer, List<byte[]>> ledAttribute = attributes.find(x -> x.getValue0() == M.C2Attribute.CoffeeLedOn);

        if (isSubDevice)
            return device.coffeeInfo;

        if (delayAttribute != null && intensityAttribute != null && ledAttribute != null) {
            short powerDelay = ByteUtilities.getShort(delayAttribute.getValue2().get(0));
            short statusIntensity = ByteUtilities.getShort(intensityAttribute.getValue2().get(0));
            boolean lightOn = ledAttribute.getValue2().get(0)[0] > 0;

            return new CoffeeInfo(powerDelay, statusIntensity, lightOn);
        }

        return null;
    }

    /**
     * Lists the attributes in the same order that crc() encodes them: delay, intensity, then LED.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.CoffeePowerOnDelay);
            add(M.C2Attribute.CoffeeStatusIntensity);
            add(M.C2Attribute.CoffeeLedOn);
        }};
    }

    /**
     * Builds the delay bytes, then the intensity bytes, then one LED byte (1 or 0), boxing them
     * through classify/declassify to use the List helper. It then runs Crc.crc16 over that
     * sequence starting from the given seed. save() writes the same encodings, so this CRC matches
     * what was sent.
     */
    @Override
    public short crc(TDevice owner, short seed) {
        List<Byte> data = new List<>();
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(powerOnDelay)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(statusIntensity)));
        data.add((lightOn) ? (byte)0x01 : (byte)0x00);

        return Crc.crc16(ByteUtilities.declassify(data), seed);
    }

    /**
     * Queues the three attributes on the caller's request with the same encodings as crc(). The
     * returned listener calls setDirty(false) only for NO_ERROR and setDirty(true) for any other
     * response code.
     */
    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int generation) {
        request.addAttribute(M.C2Attribute.CoffeePowerOnDelay, new byte[][] { ByteUtilities.getBytes(powerOnDelay) });
        request.addAttribute(M.C2Attribute.CoffeeStatusIntensity, new byte[][] { ByteUtilities.getBytes(statusIntensity) });
        request.addAttribute(M.C2Attribute.CoffeeLedOn, new byte[][] { { (lightOn) ? (byte)0x01 : (byte)0x00 } });

        return x -> {
            setDirty(x.getResponseCode() != Response.ResponseCode.NO_ERROR);
        };
    }

    public static class CoffeeInfoSerializer implements JsonSerializer<CoffeeInfo> {
        @Override
        public JsonElement serialize(CoffeeInfo source, Type type, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            // Masked to 0..65535, so a stored short of -1 is written as 65535; statusIntensity on
            // the next line is written signed.
            object.addProperty(KEY_POWER_ON_DELAY, (int)source.powerOnDelay & 0xFFFF);
            object.addProperty(KEY_STATUS_INTENSITY, source.statusIntensity);
            object.addProperty(KEY_LIGHT_ON, source.lightOn);
            object.addProperty(KEY_LAST_CRC, (int)source.lastCrc() & 0xFFFF);

            return object;
        }
    }

    public static class CoffeeInfoDeserializer implements JsonDeserializer<CoffeeInfo> {
        @Override
        public CoffeeInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();

                // Delay, intensity and last CRC are required, and a missing one yields null;
                // lightOn is optional and defaults to false.
                if (object.has(KEY_POWER_ON_DELAY) && object.has(KEY_LAST_CRC) && object.has(KEY_STATUS_INTENSITY)) {
                    short powerOnDelay = object.get(KEY_POWER_ON_DELAY).getAsShort();
                    short statusIntensity = object.get(KEY_STATUS_INTENSITY).getAsShort();
                    short lastCrc = object.get(KEY_LAST_CRC).getAsShort();
                    boolean lightOn = (object.has(KEY_LIGHT_ON)) ? object.get(KEY_LIGHT_ON).getAsBoolean() : false;

                    CoffeeInfo coffeeInfo = new CoffeeInfo(powerOnDelay, statusIntensity, lightOn);
                    // Restores the persisted CRC as is rather than recomputing it, so the saved
                    // last-CRC value carries over.
                    coffeeInfo._lastCrc = lastCrc;

                    return coffeeInfo;
                }
            }

            return null;
        }
    }

    public static JsonSerializer getSerializer() {
        return new CoffeeInfoSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new CoffeeInfoDeserializer();
    }
}
