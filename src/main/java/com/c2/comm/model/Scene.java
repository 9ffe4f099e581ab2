/*
 * Models one stored scene: a numeric id, a timeout in seconds, a name of at most 16 bytes and an
 * opaque block of primitive bytes. getData packs these into the device byte layout, and the byte[]
 * constructor unpacks the same layout, so the copy constructor and the JSON adapters both go
 * through that byte form. Dirtiness is found by comparing lastCrc with a fresh CRC of getData.
 * startDate and endDate track a local run of the scene for timeout countdowns. The light, pump and
 * dose accessors read or replace the same primitiveData list.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.model.schedule.PumpPrimitive;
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
import java.util.Arrays;
import java.util.Date;

public class Scene {

    public static final int NAME_LENGTH = 16;
    public static final short DEFAULT_TIMEOUT = 60;

    public M.PrimitiveType primitiveType;
    public short id = 0;
    public short timeout = 0;
    public String name = "";
    public List<Byte> primitiveData = new List<>();

    public short lastCrc = 0;

    public Date startDate = new Date();
    public Date endDate = new Date();

    /**
     * The scene's slot position, kept apart from id: equality compares id only.
     */
    public final int index;

    /**
     * Truncates by characters; getData also cuts the encoded bytes at 16, which matters when a
     * character takes more than one byte.
     */
    public void setName(String name) {
        this.name = name;
        if(this.name.length() > Scene.NAME_LENGTH)
            this.name = this.name.substring(0, Scene.NAME_LENGTH);
    }

    public Scene(int index, M.PrimitiveType primitiveType){
        this.index = index;
        this.primitiveType = primitiveType;
    }

    /**
     * Data shorter than 20 bytes leaves id, timeout, name and primitiveData at their defaults. The
     * name ends at the first zero byte within bytes 4 to 19, so a full 16-byte name has no
     * terminator. For example, 24 bytes give 4 bytes of primitive data.
     */
    public Scene(int index, M.PrimitiveType primitiveType, byte[] data,short crc){
        this.index = index;
        this.primitiveType = primitiveType;
        lastCrc = crc;
        // Layout: id (2 bytes), timeout (2 bytes), zero-padded name (16 bytes), primitive data
        if(data.length >= 20){
            this.id = ByteUtilities.getShort(Arrays.copyOfRange(data, 0, 2));
            this.timeout = ByteUtilities.getShort(Arrays.copyOfRange(data, 2, 4));
            int i = 4;
            for(i = 4; i < 20; i++){
                if(data[i] == (byte)0x0)
                    break;
            }
            this.name = new String(Arrays.copyOfRange(data, 4, i));
            this.primitiveData = ByteUtilities.classify(Arrays.copyOfRange(data,20, data.length));
        }
    }

    public boolean active(){
        return (endDate.compareTo(new Date()) > 0);
    }

    /**
     * Starting a run sets endDate to now plus the timeout read as unsigned seconds, so a timeout
     * of 60 ends 60000 ms later; stopping sets endDate to now, so active() turns false at once.
     */
    public void active(boolean active){
        startDate = new Date();
        if(active)
            endDate = new Date((long)startDate.getTime() + ((long)(this.timeout & 0xFFFF) * 1000));
        else
            endDate = new Date();
    }

    /**
     * Whole seconds until endDate, which becomes negative once the run has expired.
     */
    public int timeRemaining(){
        return (int)((endDate.getTime() - new Date().getTime())/1000);
    }

    public int totalTime(){
        return (int)((endDate.getTime() - startDate.getTime())/1000);
    }

    public M.SceneID sceneType(){
        return M.SceneID.getSceneID(this.id);
    }

    /**
     * A custom SceneImage with a matching id wins, then the built-in image for a known scene type,
     * and ids with no known type fall back to "scene_custom". A known type missing from
     * sceneTypeImage returns null.
     */
    public String image(List<SceneImage> sceneImages){
        SceneImage sceneImage = sceneImages.find(image -> image.sceneId == this.id);

        M.SceneID sceneID = this.sceneType();
        if(sceneImage != null)
            return sceneImage.image;
        else if (sceneID != null)
            return sceneTypeImage(sceneID);
        else
            return "scene_custom";
    }

    private static String sceneTypeImage(M.SceneID id){
        switch(id){
            case AllOn:
                return "scene_sun";
            case All50:
                return "scene_sun_50";
            case AllOff:
                return "scene_light_off";
            case Thunderstorm:
                return "scene_thunderstorm";
            case Disco:
                return "scene_disco";
            case EmptyScene:
                return "scene_custom";
            case BatteryBackup:
                return "scene_battery";
            case FeedMode:
                return "scene_feed";
            case ColorCycle:
                return "scene_color_cycle";
            case CloudCover:
                return "scene_clouds";
            default:
                return null;
        }
    }

    public LightPrimitive getLightPrimitive(){
        return new LightPrimitive(this.primitiveData);
    }

    /**
     * Stores the primitive's own data list, not a new list.
     */
    public void setLightPrimitive(LightPrimitive primitive){
        this.primitiveData = primitive.data;
    }

    public PumpPrimitive getPumpPrimitive(){
        return new PumpPrimitive(this.primitiveType, this.primitiveData);
    }

    public void setPumpPrimitive(PumpPrimitive primitive){
        this.primitiveData = primitive.data;
    }

    public DosePrimitive getDosePrimitive(){
        return new DosePrimitive(this.primitiveData);
    }

    public void setDosePrimitive(DosePrimitive primitive){
        this.primitiveData = primitive.data;
    }

    /**
     * A scene is dirty whenever its current bytes hash to something other than the CRC recorded
     * when it was last marked clean or loaded.
     */
    public boolean dirty(){
        return this.lastCrc != Crc.crc16(this.getData());
    }

    public void setDirty(boolean dirty){
        // Zero is used as the "no known CRC" marker.
        if(dirty)
            this.lastCrc = 0;
        else
            this.lastCrc = Crc.crc16(this.getData());
    }

    /**
     * Rebuilds the copy from the packed bytes, so its lastCrc starts at 0 and its run dates are
     * fresh rather than copied.
     */
    public Scene(Scene scene){
        this(scene.index, scene.primitiveType, scene.getData());
    }

    public Scene(int idx, M.PrimitiveType primitiveType, byte[] data){
        this(idx, primitiveType, data, (short)0);
    }

    public Scene(int idx, Primitive primitive){
        this(idx, primitive.primitiveType());
        this.primitiveData = primitive.data;
    }

    /**
     * Packs id (2 bytes), timeout (2 bytes), the name's bytes zero-padded or cut to NAME_LENGTH,
     * then the primitive data; this must stay in step with the parsing constructor.
     */
    public byte[] getData(){
        List<Byte> data = new List<>();
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.id)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.timeout)));

        for(int j = 0; j < NAME_LENGTH; j++){
            if(j < this.name.getBytes().length)
                data.add(this.name.getBytes()[j]);
            else
                data.add((byte)0x0);
        }
        data.addAll(primitiveData);


        return ByteUtilities.declassify(data);
    }

    /**
     * Prefixes the packed scene with the primitive type byte and three zero bytes, so a scene with
     * 8 primitive bytes gives 4 + 20 + 8 = 32 bytes.
     */
    public byte[] getLiveDemoData(){
        List<Byte> data = new List<>();
        data.add(this.primitiveType.getValue());
        data.add((byte)0x0);
        data.add((byte)0x0);
        data.add((byte)0x0);

        data.addAll(ByteUtilities.classify(this.getData()));
        return ByteUtilities.declassify(data);
    }

    /**
     * Resets the scene to EmptyScene while keeping primitiveData at its old length, filled with
     * zeros.
     */
    public void clear(){
        this.id = M.SceneID.EmptyScene.getValue();
        this.timeout = 0;
        this.name = "";

        int length;

        length = this.primitiveData.size();
        byte[] newData = new byte[length];
        for(int i = 0; i < length; i++)
            newData[i] = (byte)0x0;
        this.primitiveData = ByteUtilities.classify(newData);
    }

    private static final String KEY_INDEX = "index";
    private static final String KEY_DATA = "data";
    private static final String KEY_LAST_CRC = "lastCrc";
    public static class SceneSerializer implements JsonSerializer<Scene> {

        @Override
        public JsonElement serialize(Scene src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(KEY_INDEX, src.index);
            ByteUtilities.serialize(jsonObject, KEY_DATA, ByteUtilities.classify(src.getData()));
            jsonObject.addProperty(KEY_LAST_CRC, (int)(src.lastCrc & 0xFFFF));
            return jsonObject;
        }
    }

    public static class SceneDeserializer implements JsonDeserializer<Scene> {

        @Override
        public Scene deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json.isJsonObject()){
                JsonObject jsonObject = json.getAsJsonObject();
                if(jsonObject.has(KEY_INDEX) && jsonObject.has(KEY_DATA) && jsonObject.has(KEY_LAST_CRC)){
                    int i = jsonObject.get(KEY_INDEX).getAsInt();
                    short crc = jsonObject.get(KEY_LAST_CRC).getAsShort();
                    List<Byte> data = ByteUtilities.deserialize(context, jsonObject, KEY_DATA);
                    byte[] newData = ByteUtilities.declassify(data);
                    // The primitive type is not stored in JSON, so every scene read back starts as
                    // Undefined.
                    return new Scene(i, M.PrimitiveType.Undefined, newData, crc);
                }
            }
            System.out.println("Failed to Parse Scene");
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by id alone, so scenes at different indexes with the same id count
        // as equal.
        return obj instanceof Scene && ((Scene)obj).id == this.id;
    }
}
