/*
 * Holds a device's four-digit PIN as one short, where -1 means the PIN is switched off. The static
 * hooks take part in device sync: setupRequest adds the PIN attribute to a read request,
 * parseRequest builds the PIN from the reply, and crc and crcAttributes feed the checksum chain.
 * save queues the value in a write request and returns a listener that updates the dirty flag from
 * the device's answer. The nested Gson adapters store the value and the last CRC as unsigned ints
 * and read them back as shorts.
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

public class PIN extends Feature {

    public short value;

    /**
     * Splits the value into one byte per decimal digit by zero-padding it to four characters, so
     * 56 becomes "0056" and then {0,0,5,6}; only the first four characters are read, and a
     * disabled PIN yields all zeros.
     */
    public byte[] digits(){
        if(enabled()){
            String str = String.format("%04d", this.value);
            byte[] bytes = new byte[]{0,0,0,0};
            for(int i = 0; i < bytes.length; i++){
                bytes[i] = Byte.valueOf(new String(new char[]{str.charAt(i)}));
            }
            return bytes;
        } else
            return new byte[]{0,0,0,0};

    }

    public PIN(short value){
        this.value = value;
    }

    public static boolean checkSupport(TDevice tDevice){
        return tDevice.isSupported(M.C2Attribute.PINCode);
    }

    /**
     * Adds the PINCode attribute to the read request only when supported is false; when it is
     * true, nothing is requested and parseRequest returns the device's existing pin.
     */
    public static void setupRequest(GetC2AttrFsciRequest getC2AttrFsciRequest, boolean supported, int deviceID){
        if(!supported)
            getC2AttrFsciRequest.addAttribute(M.C2Attribute.PINCode);
    }

    /**
     * Returns tDevice.pin when supported is true; otherwise reads the first byte array of the
     * PINCode triplet as a short, or returns null when the reply holds no such triplet.
     */
    public static Feature parseRequest(TDevice tDevice, boolean supported, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> triplets, Feature oldFeature) {
        Triplet<M.C2Attribute, Integer, List<byte[]>> pinTriplet = triplets.find(tri -> tri.getValue0() == M.C2Attribute.PINCode);
        if(supported){
            return tDevice.pin;
        } else if(pinTriplet != null){
            return new PIN(ByteUtilities.getShort(pinTriplet.getValue2().get(0)));
        }
        return null;
    }

    public static List<M.C2Attribute> crcAttributes(TDevice device){
        return new List<M.C2Attribute>(){{add(M.C2Attribute.PINCode);}};
    }

    @Override
    public short crc(TDevice device, short prevCRC) {
        // Chains the CRC on from prevCRC over the two value bytes, so the order in which features
        // are folded in changes the result.
        return Crc.crc16(ByteUtilities.getBytes(value), prevCRC);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest setC2AttrFsciRequest, int deviceID) {
        setC2AttrFsciRequest.addAttribute(M.C2Attribute.PINCode, new byte[][]{ByteUtilities.getBytes(value)});
        // The feature stays dirty unless the device answers NO_ERROR, so a failed write is sent
        // again on the next save.
        return response -> setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
    }

    public static JsonSerializer getSerializer() {
        return new PIN.PinSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new PIN.PinDeserializer();
    }

    private static final String KEY_VALUE = "value";
    private static final String KEY_LAST_CRC = "lastCrc";

    public static class PinSerializer implements JsonSerializer<PIN> {

        @Override
        public JsonElement serialize(PIN src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // Masking writes -1 as 65535; getAsShort narrows it back to -1 when it is read.
            jsonObject.addProperty(KEY_VALUE, (int)(src.value & 0xFFFF));
            jsonObject.addProperty(KEY_LAST_CRC, (int)(src.lastCrc() & 0xFFFF));
            return jsonObject;
        }
    }

    public static class PinDeserializer implements JsonDeserializer<PIN> {

        @Override
        public PIN deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json.isJsonObject()){
                JsonObject jsonObject = json.getAsJsonObject();
                if(jsonObject.has(KEY_VALUE) && jsonObject.has(KEY_LAST_CRC)){
                    short value = jsonObject.get(KEY_VALUE).getAsShort();
                    PIN pin = new PIN(value);
                    pin._lastCrc = jsonObject.get(KEY_LAST_CRC).getAsShort();
                    return pin;
                }
            }
            // Returns null, not an exception, when the JSON is not an object or lacks either key.
            return null;
        }
    }

    public boolean enabled() {
        return this.value != -1;
    }
}
