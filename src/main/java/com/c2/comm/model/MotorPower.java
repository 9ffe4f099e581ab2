/*
 * Carries one motor power reading taken from the device's PhysicalValues attribute. It is
 * requested on every pass, updates included. On updates, parseRequest refreshes the existing
 * instance in place; on full reads it builds a new one. The reading adds no bytes to the feature
 * CRC, and save writes no attribute. The Gson adapters persist only the value, with no CRC.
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

public class MotorPower extends Feature {
    public int value;

    private static final String KEY_MOTOR_POWER = "motorPower";

    public MotorPower(int value) {
        this.value = value;
    }

    // Parsing
    public static boolean checkSupport(TDevice device) {
        // Needs the PhysicalValues entry at the MotorPower index and a model whose guessed
        // primitive is VectraV1 or CoffeeV1.
        return device.isSupported(M.C2Attribute.PhysicalValues, (short)M.PhysicalValues.MotorPower.getValue())
                && (device.model.primitiveGuess() == M.PrimitiveType.VectraV1 || device.model.primitiveGuess() == M.PrimitiveType.CoffeeV1);
    }

    public static void setupRequest(GetC2AttrFsciRequest request, boolean forUpdate, int primitive) {
        // Asks for one value at the MotorPower index, on updates as well as full reads.
        request.addAttribute(M.C2Attribute.PhysicalValues, (short)M.PhysicalValues.MotorPower.getValue(), (short)1);
    }

    public static Feature parseRequest(TDevice device, boolean forUpdate, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> data, Feature existing) {
        // Takes the first PhysicalValues triplet and decodes its first value as an int.
        Triplet<M.C2Attribute, Integer, List<byte[]>> match = data.find(t -> t.getValue0() == M.C2Attribute.PhysicalValues);

        if (match != null) {
            int value = ByteUtilities.getInt(match.getValue2().get(0));

            // On an update the existing object is mutated and returned; if the device has none,
            // this falls through to null instead of creating one.
            if (forUpdate) {
                if (device.motorPower != null) {
                    device.motorPower.value = value;

                    return device.motorPower;
                }
            } else return new MotorPower(value);
        }

        return null;
    }

    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        // Empty: no attribute takes part in this feature's checksum.
        return new List<>();
    }

    @Override
    public short crc(TDevice device, short start) {
        // CRC over zero bytes, so value never affects the checksum.
        return Crc.crc16(new byte[0], start);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int primitive) {
        // Nothing is added to the request; the listener only flags the feature dirty when the
        // response code is not NO_ERROR.
        return response -> setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
    }

    public static JsonSerializer getSerializer() {
        return new MotorPowerSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new MotorPowerDeserializer();
    }

    public static class MotorPowerSerializer implements JsonSerializer<MotorPower> {
        @Override
        public JsonElement serialize(MotorPower src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();

            json.addProperty(KEY_MOTOR_POWER, src.value);

            return json;
        }
    }

    public static class MotorPowerDeserializer implements JsonDeserializer<MotorPower> {
        @Override
        public MotorPower deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();

                // Returns null if the element isn't an object or lacks the key.
                if (jsonObject.has(KEY_MOTOR_POWER)) {
                    int motorPower = jsonObject.get(KEY_MOTOR_POWER).getAsInt();

                    return new MotorPower(motorPower);
                }
            }

            return null;
        }
    }
}
