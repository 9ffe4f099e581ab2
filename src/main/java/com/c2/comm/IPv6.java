/*
 * Wraps a byte array as an IPv6 address: the classifiers test leading bytes, bytes 14-15 carry a
 * short, and prettyPrint renders text. Equality and hashing compare array content. Nested Gson
 * adapters map it to an object whose bytes key lists unsigned values. Most methods index up to
 * byte 15, assuming the 16 bytes that isValidAddress checks.
 */
package com.c2.comm;

import com.c2.comm.utilities.ByteUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

public class IPv6 {
    public final byte[] bytes;

    /**
     * Keeps the given array itself, so later writes to it change this address; fromShort relies on
     * that.
     */
    public IPv6(byte[] value) {
        this.bytes = value;
    }

    /**
     * Reads bytes 14-15, the slot that fromShort fills.
     */
    public short getShort() {
        return ByteUtilities.getShort(Arrays.copyOfRange(bytes, 14, 16));
    }

    public boolean isUniqueLocal() {
        return bytes[0] == (byte) 0xFD || bytes[0] == (byte) 0xFC;
    }

    /**
     * Masking off the low nibble leaves the top four bits, so first bytes 0x20 through 0x3F pass,
     * which is the 2000::/3 range.
     */
    public boolean isGlobal() {
        return (bytes[0] & ~0x0F) == 0x20 || (bytes[0] & ~0x0F) == 0x30;
    }

    /**
     * Matches FE followed by a second byte whose top two bits are 10, which is the fe80::/10
     * range.
     */
    public boolean isLinkLocal() {
        return bytes[0] == (byte) 0xFE && (bytes[1] & 0xC0) == 0x80;
    }

    public boolean isLinkLocalMulticast() {
        return bytes[0] == (byte) 0xFF && bytes[1] == 0x32;
    }

    public boolean isRealmLocalMulticast() {
        return bytes[0] == (byte) 0xFF && bytes[1] == 0x33;
    }

    /**
     * After the prefix matches, isEui64Address decides the form: bytes 10-13 of 00 FF FE 00 give
     * MeshLocal_16, and any other value gives MeshLocal_64.
     */
    public MeshLocalAddressType isMeshLocalAddress(byte[] prefix) {
        for ( int i = 0; i < prefix.length; i++ ) {
            // Prefix bytes beyond the length of the address are ignored.
            if ( i < this.bytes.length && this.bytes[i] != prefix[i] ) {
                return MeshLocalAddressType.MeshLocal_False;
            }
        }

        // An address with 0xFC in byte 14 is not treated as mesh local.
        if (this.bytes[14] == (byte)0xFC) {
            return MeshLocalAddressType.MeshLocal_False;
        }

        if(isEui64Address()) {
            return MeshLocalAddressType.MeshLocal_64;
        }
        return MeshLocalAddressType.MeshLocal_16;
    }

    /**
     * True unless bytes 10-13 are exactly 00 FF FE 00.
     */
    public boolean isEui64Address() {
        return bytes[10] != 0x00 || bytes[11] != (byte)0xFF || bytes[12] != (byte)0xFE || bytes[13] != 0x00;
    }

    public byte[] last8() {
        return Arrays.copyOfRange(bytes, 8, 16);
    }

    /**
     * Joins byte pairs into colon-separated four-digit groups without zero compression. %02x
     * prints a negative byte as its unsigned value, so 0xFE gives FE after upper-casing.
     */
    public String prettyPrint() {
        String result = "";
        for (int i = 0; i < bytes.length / 2; i++) {
            if (i < bytes.length / 2 - 1) {
                result += String.format("%02x%02x:", bytes[i * 2], bytes[i * 2 + 1]);
            } else {
                result += String.format("%02x%02x", bytes[i * 2], bytes[i * 2 + 1]);
            }
        }
        return result.toUpperCase();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IPv6) {
            return Arrays.equals(bytes, ((IPv6)obj).bytes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public static boolean isValidAddress(byte[] bytes) {
        // Must be 16 bytes long and must not be all zero.
        if ( bytes.length != 16) {
            return false;
        }
        for ( byte b : bytes ) {
            if ( b != 0 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from all-zero bytes and writes the two bytes of s, in getBytes order, to positions 14
     * and 15.
     */
    public static IPv6 fromShort(short s) {
        byte[] shortBytes = ByteUtilities.getBytes(s);
        IPv6 ip = new IPv6(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        ip.bytes[14] = shortBytes[0];
        ip.bytes[15] = shortBytes[1];

        return ip;
    }

    public static class IPv6Deserializer implements JsonDeserializer<IPv6> {
        @Override
        public IPv6 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object value, or an object without the bytes key, prints a message and yields
            // null.
            if (json.isJsonObject()) {
                JsonObject jObj = (JsonObject) json;

                if (jObj.has(KEY_BYTES)) {
                    JsonArray jArray = jObj.getAsJsonArray(KEY_BYTES);
                    byte[] ba = new byte[jArray.size()];

                    for (int i = 0; i < ba.length; i++) {
                        // getAsByte narrows each number, so 255 written by the serializer reads
                        // back as -1, the same bit pattern.
                        ba[i] = jArray.get(i).getAsByte();
                    }

                    return new IPv6(ba);
                }
            }

            System.out.println("Failed to Parse IPv6");

            return null;
        }
    }

    public static class IPv6Serializer implements JsonSerializer<IPv6> {

        @Override
        public JsonElement serialize(IPv6 src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jObj = new JsonObject();
            JsonArray jArray = new JsonArray();

            for (int i = 0; i < src.bytes.length; i++) {
                // Masking writes each byte as 0-255 rather than as a negative value.
                int temp = src.bytes[i] & 0xFF;
                jArray.add(temp);
            }

            jObj.add(KEY_BYTES, jArray);

            return jObj;
        }
    }

    private static final String KEY_BYTES = "bytes";

    public enum MeshLocalAddressType {
        MeshLocal_64,
        MeshLocal_16,
        MeshLocal_False
    }


}
