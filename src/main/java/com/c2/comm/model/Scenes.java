/*
 * Models a device's configured scenes and one demo scene as a Feature. setupRequest adds the
 * needed attributes to a get request. parseRequest turns the returned payloads into a Scenes, or
 * reuses the one the target already holds. crc condenses scene data into a CRC-16 for change
 * detection. save queues writes and returns a listener that, on success, records per-scene CRCs
 * and drops empty scenes. The scenes list is kept sorted by index through sort() and is reassigned
 * by both save and its listener; the nested classes convert the whole feature to and from Gson
 * JSON.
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
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.javatuples.Triplet;

public class Scenes extends Feature {
    public List<Scene> scenes;
    public Scene demoScene;
    public final M.PrimitiveType primitive;

    @Override
    public boolean dirty() {
        // Only the configured scenes are checked; a dirty demo scene alone does not make the
        // feature dirty.
        return this.scenes.contains(Scene::dirty);
    }

    @Override
    public short lastCrc() {
        // While anything is dirty this reports 0 instead of a checksum; otherwise the CRC is
        // seeded with -1 (0xFFFF), and crc ignores its target, so passing null is fine.
        return this.dirty() ? (short)0 : crc(null, (short)-1);
    }

    public Scenes(M.PrimitiveType primitive, List<Scene> scenes, Scene demoScene, short active, short duration, short elapsed, boolean filter) {
        this.primitive = primitive;
        // With filter false every scene is kept; with filter true scenes whose id equals
        // EmptyScene are dropped.
        this.scenes = scenes.filter(scene -> !filter || scene.id != M.SceneID.EmptyScene.getValue());
        this.demoScene = demoScene;
        sort();

        // Each scene and the demo take the feature's primitive type, overriding whatever they were
        // built with.
        this.scenes.each(scene -> scene.primitiveType = primitive);
        this.demoScene.primitiveType = primitive;


        this.scenes.each(scene -> {
            // Callers pass the remaining timer as duration and the timeout as elapsed. With
            // elapsed 600 and duration 120 the active scene started 480 s ago and ends 120 s from
            // now. Both values are read unsigned, so up to 65535 s.
            if (elapsed > 0 && active != 0 && scene.id == active) {
                scene.startDate = new Date(new Date().getTime() - (NumberUtilities.getUnsignedShort(elapsed) - NumberUtilities.getUnsignedShort(duration)) * 1000L);
                scene.endDate = new Date(new Date().getTime() + NumberUtilities.getUnsignedShort(duration) * 1000L);
            } else {
                // Any other scene gets a zero-length window that starts and ends at construction
                // time.
                scene.startDate = new Date();
                scene.endDate = new Date();
            }
        });
    }

    @Override
    public void setDirty(boolean dirty) {
        this.scenes.each(scene -> scene.setDirty(dirty));
    }

    public static boolean checkSupport(TDevice target) {
        // All seven attributes must be supported, where either demo-scene variant satisfies the
        // demo requirement.
        return target.isSupported(M.C2Attribute.ConfiguredScenes) &&
                (target.isSupported(M.C2Attribute.LiveDemoScene) || target.isSupported(M.C2Attribute.LiveDemoSceneNero)) &&
                target.isSupported(M.C2Attribute.CurrentScene) &&
                target.isSupported(M.C2Attribute.LiveDemoTimer) &&
                target.isSupported(M.C2Attribute.SceneTimer) &&
                target.isSupported(M.C2Attribute.LiveDemoTimeout) &&
                target.isSupported(M.C2Attribute.SceneTimeout);
    }

    public static void setupRequest(GetC2AttrFsciRequest request, boolean outdated, int channel) {
        // The Nero variant is requested only when the plain LiveDemoScene attribute is
        // unsupported.
        if (request.getTarget().isSupported(M.C2Attribute.LiveDemoScene)) {
            request.addAttribute(M.C2Attribute.LiveDemoScene);
        }
        else {
            request.addAttribute(M.C2Attribute.LiveDemoSceneNero);
        }
        request.addAttribute(M.C2Attribute.CurrentScene);
        request.addAttribute(M.C2Attribute.LiveDemoTimer);
        request.addAttribute(M.C2Attribute.SceneTimer);
        request.addAttribute(M.C2Attribute.LiveDemoTimeout);
        request.addAttribute(M.C2Attribute.SceneTimeout);

        // When outdated is true no scene list is read, and parseRequest instead reuses the scenes
        // the target already holds.
        if (!outdated) {
            request.addAttribute(M.C2Attribute.ConfiguredScenes, (short) 0, (short) -1);
        }
    }

    public static Feature parseRequest(TDevice target, boolean outdated, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> payloads, Feature feature) {
        // A missing attribute leaves its variable null, which the guard below checks.
        var active = payloads.find(p -> p.getValue0() == M.C2Attribute.CurrentScene);
        var demoTime = payloads.find(p -> p.getValue0() == M.C2Attribute.SceneTimer);
        var demoActive = payloads.find(p -> p.getValue0() == M.C2Attribute.LiveDemoTimer);
        var demoScene = payloads.find(p -> p.getValue0() == M.C2Attribute.LiveDemoScene);
        var timeout = payloads.find(p -> p.getValue0() == M.C2Attribute.SceneTimeout);
        var demoTimeout = payloads.find(p -> p.getValue0() == M.C2Attribute.LiveDemoTimeout);
        var demoSceneNero = payloads.find(p -> p.getValue0() == M.C2Attribute.LiveDemoSceneNero);

        var configuredScenes = payloads.find(p -> p.getValue0() == M.C2Attribute.ConfiguredScenes);


        // Without every timer attribute and at least one demo variant nothing is built and null is
        // returned.
        if (active != null && demoTime != null && demoActive != null && timeout != null && demoTimeout != null && (demoScene != null || demoSceneNero != null)) {
            // the LiveDemoScene payload carries a 4-byte prefix before the scene data
            var demoSceneData = (demoSceneNero != null ? demoSceneNero.getValue2().get(0) : Arrays.copyOfRange(demoScene.getValue2().get(0), 4,  demoScene.getValue2().get(0).length));
            var demo = new Scene(0, target.primitive, demoSceneData);
            // Same window arithmetic as the constructor: start is now minus (LiveDemoTimeout −
            // LiveDemoTimer) seconds, end is now plus LiveDemoTimer seconds.
            demo.startDate = new Date(new Date().getTime() - (NumberUtilities.getUnsignedShort(ByteUtilities.getShort(demoTimeout.getValue2().get(0))) - NumberUtilities.getUnsignedShort(ByteUtilities.getShort(demoActive.getValue2().get(0)))) * 1000L);
            demo.endDate = new Date(new Date().getTime() + NumberUtilities.getUnsignedShort(ByteUtilities.getShort(demoActive.getValue2().get(0))) * 1000L);

            // A demo timeout of 0 is replaced by 10.
            if (demo.timeout == 0) {
                demo.timeout = 10;
            }

            // If the existing demo or any existing scene is active, the existing feature is
            // returned unchanged and the freshly read demo is discarded. Otherwise the existing
            // scenes are rebuilt with the new demo and timers, keeping empty scenes. If the target
            // holds no Scenes, this path returns null.
            if (outdated) {
                var existingFeature = target.get(Scenes.class);
                if (existingFeature instanceof Scenes) {
                    var existingScenes = (Scenes) existingFeature;
                    if (existingScenes.demoScene.active() || existingScenes.scenes.contains(Scene::active)) {
                        return existingFeature;
                    }
                    return new Scenes(target.primitive, existingScenes.scenes, demo, ByteUtilities.getShort(active.getValue2().get(0)), ByteUtilities.getShort(demoTime.getValue2().get(0)), ByteUtilities.getShort(timeout.getValue2().get(0)), false);
                }
            }
            else {
                if (configuredScenes != null) {
                    var scenes = new List<Scene>();
                    // Each payload entry becomes one scene, constructed with its position in the
                    // payload list.
                    for (int i = 0; i < configuredScenes.getValue2().size(); i++) {
                        scenes.add(new Scene(i, target.primitive, configuredScenes.getValue2().get(i)));
                    }

                    return new Scenes(target.primitive, scenes, demo, ByteUtilities.getShort(active.getValue2().get(0)), ByteUtilities.getShort(demoTime.getValue2().get(0)), ByteUtilities.getShort(timeout.getValue2().get(0)), true);
                }
            }

        }

        return null;
    }

    public static List<M.C2Attribute> crcAttributes(TDevice target) {
        // Only ConfiguredScenes feeds this feature's CRC.
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.ConfiguredScenes);
        }};
    }

    @Override
    public short crc(TDevice target, short seed) {
        var data = new List<Byte>();
        // Scene bytes are concatenated in list order, which is index order after sort(), so
        // reordering changes the CRC; EmptyScene ids contribute nothing.
        this.scenes.each(scene -> {
            if (scene.id != M.SceneID.EmptyScene.getValue()) {
                data.addAll(ByteUtilities.classify(scene.getData()));
            }
        });

        return Crc.crc16(ByteUtilities.declassify(data), seed);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int channel) {
        // CRCs are taken before any write so the listener can store them once the device accepts
        // the data.
        var crcs = this.scenes.map(scene -> Crc.crc16(scene.getData()));
        // If at least one scene is clean, only dirty scenes are written at their own index. If
        // every scene is dirty, every index the target supports is rewritten.
        if (this.scenes.contains(s -> !s.dirty())) {
            for (int i = 0; i < this.scenes.size(); i++) {
                if (this.scenes.get(i).dirty()) {
                    request.addAttribute(M.C2Attribute.ConfiguredScenes, (short)this.scenes.get(i).index, new byte[][]{
                            this.scenes.get(i).getData()
                    });
                }
            }

        }
        else {
            var supportedIndexes = request.getTarget().supportedIndexes(M.C2Attribute.ConfiguredScenes);

            // A null index set counts as empty, so nothing is written.
            if (supportedIndexes == null) {
                supportedIndexes = new short[0];
            }

            var indexes = NumberUtilities.classify(supportedIndexes);
            // Scenes at indexes the target does not support are dropped from the list here.
            this.scenes = this.scenes.filter(scene -> indexes.contains(Short.valueOf((short) scene.index)));

            // The filler is a cleared copy of the demo scene, written to every supported index
            // that has no scene.
            var empty = new Scene(this.demoScene);
            empty.clear();

            for (var index : indexes) {
                var scene = this.scenes.find(s -> s.index == index);
                if (scene != null) {
                    request.addAttribute(M.C2Attribute.ConfiguredScenes, (short)scene.index, new byte[][] {
                            scene.getData()
                    });
                }
                else {
                    request.addAttribute(M.C2Attribute.ConfiguredScenes, index, new byte[][] {
                            empty.getData()
                    });
                }
            }
        }

        // The listener runs later and reads the current scenes field. Any code other than NO_ERROR
        // leaves CRCs and the list as they were.
        return new ResponseListener() {
            @Override
            public void handleResponse(Response response) {
                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    for (int i = 0; i < scenes.size(); i++) {
                        scenes.get(i).lastCrc = crcs.get(i);
                    }
                    scenes = scenes.filter(scene -> scene.id != M.SceneID.EmptyScene.getValue());
                }
            }
        };
    }

    /**
     * Re-sorting keeps the index order that crc and save rely on.
     */
    public void add(Scene scene) {
        scenes.add(scene);
        sort();
    }

    private void sort() {
        // Orders ascending by index; Collections.sort is stable, so equal indexes keep their
        // insertion order.
        Collections.sort(scenes, (scene, t1) -> Integer.compare(scene.index, t1.index));
    }

    /**
     * The scene equal to item is marked active and every other scene inactive; the demo scene is
     * untouched.
     */
    public void setActive(Scene item) {
        scenes.each(scene -> {
            scene.active(scene.equals(item));
        });
    }

    /**
     * Matches by id, not by index, and returns the list position of the first match.
     */
    public Integer index(Scene item) {
        return scenes.firstIndex(scene -> scene.id == item.id);
    }

    public Integer index(short id) {
        return scenes.firstIndex(scene -> scene.id == id);
    }


    private static final String KEY_SCENES = "scenes";
    private static final String KEY_DEMO = "demoScene";
    private static final String KEY_PRIMITIVE = "primitive";

    public static JsonSerializer getSerializer() {
        return new ScenesSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new ScenesDeserializer();
    }

    public static class ScenesDeserializer implements JsonDeserializer<Scenes> {
        @Override
        public Scenes deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                var jsonObject = (JsonObject) json;
                // All three keys are required; any other shape prints a message and yields null.
                if (jsonObject.has(KEY_SCENES) && jsonObject.has(KEY_DEMO) && jsonObject.has(KEY_PRIMITIVE)) {
                    List<Scene> scenes = context.deserialize(jsonObject.get(KEY_SCENES), new com.google.gson.reflect.TypeToken<List<Scene>>() {}.getType());
                    Scene demo = context.deserialize(jsonObject.get(KEY_DEMO), Scene.class);
                    M.PrimitiveType primitive = M.PrimitiveType.getPrimitiveType(jsonObject.get(KEY_PRIMITIVE).getAsByte());


                    // All-zero timers give every scene a start and end of now, and filter false
                    // keeps empty scenes.
                    return new Scenes(primitive, scenes, demo, (short) 0, (short) 0, (short) 0, false);
                }
            }

            System.out.println("Failed to Parse Scenes");
            return null;
        }
    }

    public static class ScenesSerializer implements JsonSerializer<Scenes> {

        @Override
        public JsonElement serialize(Scenes scenes, Type type, JsonSerializationContext context) {
            var object = new JsonObject();
            object.add(KEY_SCENES, context.serialize(scenes.scenes,  new com.google.gson.reflect.TypeToken<List<Scene>>() {}.getType()));
            object.add(KEY_DEMO, context.serialize(scenes.demoScene, Scene.class));
            // The primitive is stored as its byte value, which the deserializer reads back with
            // getAsByte.
            object.addProperty(KEY_PRIMITIVE, scenes.primitive.getValue());
            return object;
        }

    }

}
