/*
 * Holds a device's time-ordered schedule points and moves them between device attribute bytes,
 * JSON and the live device. parseRequest builds the subclass that matches the device primitive
 * from the bytes that were read. Edits go through add, delete and the select methods, which keep
 * the points sorted and linked in a ring. backUpCurrentSettings and revertToPreviousSetting give
 * an undo stack. save writes the points back, padded with zeroed slots, and its listener updates
 * the dirty CRC and lastIndexUsed, which decide how many slots the next save writes.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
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
import java.util.Collections;

import org.javatuples.Triplet;


/**
 * Base for BlockSchedule, PointSchedule and SparseSchedule, which parseRequest, the deserializer
 * and apply build according to the primitive type.
 */
public class Schedule extends Feature {


    private static final String KEY_POINTS             = "points";
    private static final String KEY_CURRENT_TIME       = "currentTime";
    private static final String KEY_INTENSITY          = "intensity";
    private static final String KEY_LAST_INDEX_USED    = "lastIndexUsed";
    private static final String KEY_LAST_CRC           = "lastCrc";
    private static final String KEY_PRIMITIVE_TYPE     = "primitiveType";
    private static final String KEY_PREVIOUS_SETTINGS  = "previousSettings";

    public              int     currentTime             = 1200;
    /**
     * Null means no intensity; save then sends none and keeps it null, and crc leaves it out.
     */
    public              Short   intensity               = null;

    /**
     * Highest slot index the device may still hold, so save can overwrite stale slots up to one
     * past it with zeroed entries.
     */
    private             int     lastIndexUsed           = 0;

    public  List<Point>     points              = new List<>();

    /**
     * Undo history with the newest copy at index 0, trimmed to ten entries by
     * backUpCurrentSettings.
     */
    public  List<Schedule>  previousSettings    = new List<>();

    public final M.PrimitiveType primitiveType;

    public Schedule(M.PrimitiveType primitiveType) {
        super();
        this.primitiveType = primitiveType;
    }

    /**
     * Rows for which createPoint returns null are skipped. lastIndexUsed ends at the index of the
     * last row that gave a point, so valid rows 0, 1 and 3 leave it at 3.
     */
    public Schedule(M.PrimitiveType primitiveType, byte[][] bytes) {
        super();
        this.primitiveType = primitiveType;
        for (int i = 0; i < bytes.length; i++) {
            Point point = Point.createPoint(primitiveType, bytes[i]);
            if (point != null) {
                lastIndexUsed = i;
                this.add(point);
            }
        }
    }

    /**
     * Each point is rebuilt from its byte data through createPoint, and points that fail are only
     * logged. previousSettings is not copied, so a backup carries no history of its own.
     */
    public Schedule(Schedule schedule) {
        super();
        this.primitiveType = schedule.primitiveType;
        for (Point point : schedule.points) {
            Point pointInst = Point.createPoint(this.primitiveType, point.getData());
            if (pointInst != null) {
                points.add(pointInst);
            } else {
                System.out.println("Failed to create point");
            }
        }
        sort();
        currentTime =   schedule.currentTime;
        intensity   =   schedule.intensity;

        lastIndexUsed = schedule.lastIndexUsed;
    }

    public M.C2Attribute scheduleAttribute() {
        return M.C2Attribute.Schedule1;
    }
    M.C2Attribute intensityAttribute() {
        return M.C2Attribute.Schedule1Intensity;
    }
    

    /**
     * Re-sorting on every insert keeps the next and prev links valid.
     */
    public void add(Point point) {
        points.add(point);
        sort();
    }

    /**
     * Orders the points by their natural ordering, then links neighbours and closes the ring. For
     * A < B < C this gives A.prev = C and C.next = A, and a single point links to itself. An empty
     * list is left as it is.
     */
    public void sort() {

        Collections.sort(points);

        for(int i = 0; i < points.size(); ++i) {
            if(i < points.size() - 1) {
                points.get(i).next = points.get(i + 1);
            }
            if(i > 0) {
                points.get(i).prev = points.get(i - 1);
            }
        }

        if(points.size() > 0) {
            points.get(0).prev = points.get(points.size() - 1);
            points.get(points.size() - 1).next = points.get(0);
        }
    }

    /**
     * Returns the first point whose selected flag is set, or null if there is none.
     */
    public Point getSelected() {
        for (Point point : points) {
            if (point.selected) {
                return point;
            }
        }
        return null;
    }

    /**
     * Follows the ring, so the last point wraps to the first. With nothing selected it starts from
     * the last point.
     */
    public void selectNext() {
        Point sel = getSelected();
        if (sel != null) {
            setSelected(sel.next);
        } else if (points.size() > 0) {
            setSelected(points.get(points.size() - 1));
        }
    }

    /**
     * Mirror of selectNext: wraps from the first point to the last, and with nothing selected it
     * starts from the first point.
     */
    public void selectPrev() {
        Point sel = getSelected();
        if (sel != null) {
            setSelected(sel.prev);
        } else if (points.size() > 0) {
            setSelected(points.get(0));
        }
    }

    /**
     * Clears the flag on every other point. Passing null, or a point not in the list, leaves
     * nothing selected.
     */
    public void setSelected(Point point) {
        for (Point pt : points) {
            pt.selected = pt.equals(point);
        }
    }

    /**
     * Removes only the first equal point, then relinks the rest. Null is ignored.
     */
    public void delete(Point point) {
        if (point != null) {
            for (int i = 0; i < points.size(); i++) {
                if(points.get(i).equals(point)) {
                    points.remove(i);
                    break;
                }
            }
            sort();
        }
    }

    /**
     * Pushes a copy of the current state to the front of the history. With eleven entries, index
     * 10 (the oldest) is removed.
     */
    public void backUpCurrentSettings() {
        previousSettings.add(0, new Schedule(this));
        while (previousSettings.size() > 10) {
            previousSettings.remove(10);
        }
    }

    /**
     * Restores the points and intensity from the newest backup and then pops it. currentTime and
     * lastIndexUsed keep their current values. The points are rebuilt from bytes, so no Point
     * objects are shared with the backup.
     */
    public void revertToPreviousSetting() {
        if (previousSettings.size() > 0) {
            Schedule prevSettings = previousSettings.get(0);
            points.clear();
            for (Point point : prevSettings.points) {
                Point pointInst = Point.createPoint(point.primitiveType, point.getData());
                if (pointInst != null) {
                    points.add(pointInst);
                }
            }
            sort();
            intensity = prevSettings.intensity;
            previousSettings.remove(0);
        }
    }

    /**
     * bestTd starts at a full day of minutes, so the first point with a smaller gap wins. Ties
     * keep the earlier point in sorted order, and an empty list returns null.
     */
    public Point getClosestPoint(int time) {
        Point bestPoint = null;
        int bestTd = 24 * 60;
        for (Point point : points) {
            // Takes the smaller of the two directional minute differences.
            int td = Math.min(TimeUtilities.minuteDifference(point.time, time), TimeUtilities.minuteDifference(time, point.time));
            if (td < bestTd) {
                bestPoint = point;
                bestTd = td;
            }
        }
        return bestPoint;
    }

    @Override
    public void setDirty(boolean dirty) {
        // A dirty state stores 0. A clean state stores the CRC of the current content, with
        // intensity included whenever it is set, seeded with -1.
        _lastCrc = dirty ? 0 : crc(null, (short)-1);
        if (dirty) {
            System.out.println("Increase Last Index");
            // Forces the next save to write every supported slot. With 4 supported indexes,
            // min(max(n, 101) + 1, 4) = 4.
            lastIndexUsed = 100;
        }
    }

    public static boolean checkSupport(TDevice device) {
        return device.isSupported(M.C2Attribute.Schedule1);
    }

    /**
     * A full read asks for all Schedule1 entries (range 0 to -1) and adds intensity only when the
     * target supports it. An overdue-only read adds nothing.
     */
    public static void setupRequest(GetC2AttrFsciRequest request, boolean justOverDue, int chunk) {
        if (!justOverDue) {
            request.addAttribute(M.C2Attribute.Schedule1, (short)0, (short)-1);
            if (request.getTarget().isSupported(M.C2Attribute.Schedule1Intensity)) {
                request.addAttribute(M.C2Attribute.Schedule1Intensity);
            }
        }
    }

    /**
     * An overdue-only call returns the device's existing schedule unchanged. Otherwise the
     * subclass is chosen by device primitive, and an unlisted primitive gives null.
     */
    public static Feature parseRequest(TDevice device, boolean justOverDue, List<Triplet<M.C2Attribute, Integer, List<byte[]>>> data, Feature feature) {

        if (justOverDue) {
            return device.schedule;
        }

        // Picks the first returned triplet whose attribute is Schedule1.
        Triplet<M.C2Attribute, Integer, List<byte[]>> scheduleData = (data.find((item) ->
                item.getValue0() == M.C2Attribute.Schedule1));

        Schedule schedule = null;
        if (scheduleData != null) {

            switch (device.primitive) {
                case PumpV1:
                case VectraV1:
                case VorTechV1:
                case AlpacaV1:
                case TurtleV1:
                case CoffeeV1:
                    schedule = new BlockSchedule(device.primitive, ByteUtilities.collapse(scheduleData.getValue2()));
                    break;
                case VisualV1:
                    schedule = new PointSchedule(ByteUtilities.collapse(scheduleData.getValue2()));
                    break;
                case DoseV1:
                    schedule = new SparseSchedule(ByteUtilities.collapse(scheduleData.getValue2()));
                    break;
                default:
                    break;
            }

            Triplet<M.C2Attribute, Integer, List<byte[]>> intensityData = (data.find((item) ->
                    item.getValue0() == M.C2Attribute.Schedule1Intensity));

            if (intensityData != null && schedule != null) {
                // Intensity is read from the first byte row, and only when a schedule was built.
                schedule.intensity = ByteUtilities.getShort(intensityData.getValue2().get(0));
            }
        }

        return justOverDue ? device.schedule : schedule;
    }

    /**
     * Lists the attributes whose data crc hashes, and adds intensity only when the device supports
     * it.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        if (device.isSupported(M.C2Attribute.Schedule1Intensity)) {
            return new List<M.C2Attribute>() {{
                add(M.C2Attribute.Schedule1);
                add(M.C2Attribute.Schedule1Intensity);
            }};
        }
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.Schedule1);
        }};
    }

    @Override
    public short crc(TDevice device, short current) {
        // Concatenates the byte data of every point in sorted order, then appends the intensity
        // bytes when they apply.
        List<Byte> data = new List<>();
        for (Point point : points) {
            data.addAll(ByteUtilities.classify(point.getData()));
        }

        // A null device, as passed by setDirty, counts as supporting intensity.
        if (device == null || device.isSupported(intensityAttribute())) {
            if (intensity != null) {
                data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(intensity.shortValue())));
            }
        }
        // current is the CRC seed, which lets a caller chain this CRC onto a running value.
        return Crc.crc16(ByteUtilities.declassify(data), current);
    }

    @Override
    public ResponseListener save(SetC2AttrFsciRequest request, int chunk) {
        // Captured when save is called, so the listener records the point count of that save. An
        // empty list gives 0.
        int lastIndex = Math.max(points.size() - 1, 0);

        short[] supportedIndexes = request.getTarget().supportedIndexes(scheduleAttribute());
        // Without supported indexes max is 0 and no slot is written.
        int max = supportedIndexes != null ? supportedIndexes.length : 0;

        List<byte[]> data = new List<>();
        // Example: 3 points, lastIndexUsed 5 and 8 supported slots give min(max(3, 6) + 1, 8) = 7
        // entries. Slots 0 to 2 hold points and slots 3 to 6 are zeroed.
        for (int i = 0; i < Math.min(Math.max(points.size(), lastIndexUsed + 1) + 1, max); i++) {
            if (i < points.size()) {
                data.add(points.get(i).getData());
            } else {
                // Slots past the current points are written as zeroed entries
                byte[] empty = new byte[primitiveType.size().intValue() + 3];
                Arrays.fill(empty, (byte) 0);
                data.add(empty);
            }
        }
        request.addAttribute(scheduleAttribute(), ByteUtilities.collapse(data));

        // When intensity is not sent it is cleared, so crc and JSON leave it out afterwards.
        if (intensity != null && request.getTarget().isSupported(intensityAttribute())) {
            request.addAttribute(intensityAttribute(), new byte[][]{ByteUtilities.getBytes(intensity.shortValue())});
        } else {
            intensity = null;
        }

        // On success the schedule is clean and lastIndexUsed drops to the saved last index. On
        // failure setDirty sets lastIndexUsed to 100, so the max keeps it at 100 or more.
        return response -> {
            setDirty(response.getResponseCode() != Response.ResponseCode.NO_ERROR);
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                lastIndexUsed = lastIndex;
            } else {
                lastIndexUsed = Math.max(lastIndexUsed, lastIndex);
            }
        };
    }

    /**
     * Writes intensity, lastIndexUsed, primitive type, the last CRC and the points. Editing state
     * is written only in internal builds.
     */
    public static class ScheduleSerializer implements JsonSerializer<Schedule> {

        @Override
        public JsonElement serialize(Schedule src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty(KEY_INTENSITY, src.intensity);
            object.addProperty(KEY_LAST_INDEX_USED, src.lastIndexUsed);
            object.addProperty(KEY_PRIMITIVE_TYPE, src.primitiveType.getValue());

            // Widens the short CRC to its unsigned value, so -1 is written as 65535.
            int usCrc = src.lastCrc() & 0xFFFF;
            object.addProperty(KEY_LAST_CRC, usCrc);

            JsonArray array = new JsonArray();
            for (Point point : src.points) {
                array.add(context.serialize(point, Point.class));
            }
            object.add(KEY_POINTS, array);

            // currentTime and the undo history are written only for internal builds. History
            // entries go through the context, which serializes each one recursively.
            if (TankList.IS_INTERNAL) {
                object.addProperty(KEY_CURRENT_TIME, src.currentTime);



                if (src.previousSettings.size() > 0) {
                    JsonArray previousSettingsArray = new JsonArray();
                    for (Schedule pSetting : src.previousSettings) {
                        previousSettingsArray.add(context.serialize(pSetting));
                    }
                    object.add(KEY_PREVIOUS_SETTINGS, previousSettingsArray);
                }
            }

            return object;
        }
    }

    /**
     * Needs primitiveType, lastIndexUsed and points. If any is missing, or the element is not an
     * object, it logs and returns null.
     */
    public static class ScheduleDeserializer implements JsonDeserializer<Schedule> {


        @Override
        public Schedule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonObject()) {

                JsonObject object = (JsonObject) json;

                if(object.has(KEY_PRIMITIVE_TYPE) && object.has(KEY_LAST_INDEX_USED) && object.has(KEY_POINTS)) {

                    M.PrimitiveType primitiveType = M.PrimitiveType.getPrimitiveType(object.get(KEY_PRIMITIVE_TYPE).getAsByte());

                    if(primitiveType != null) {

                        Schedule schedule;
                        switch (primitiveType) {
                            case VisualV1:
                                // The requested type chooses between InsolationSchedule and
                                // PointSchedule for visual primitives.
                                if (typeOfT == InsolationSchedule.class) {
                                    schedule = new InsolationSchedule(new byte[0][]);
                                } else {
                                    schedule = new PointSchedule(new byte[0][]);
                                }
                                break;
                            case PumpV1:
                            case VectraV1:
                            case VorTechV1:
                            case AlpacaV1:
                            case TurtleV1:
                            case CoffeeV1:
                                schedule = new BlockSchedule(primitiveType, new byte[0][]);
                                break;
                            case DoseV1:
                                schedule = new SparseSchedule(new byte[0][]);
                                break;
                            default:
                                // An unlisted primitive returns null without the failure message.
                                return null;
                        }

                        schedule.lastIndexUsed = object.get(KEY_LAST_INDEX_USED).getAsInt();

                        JsonArray pointsArray = object.getAsJsonArray(KEY_POINTS);

                        List<Point> pointsList = new List<>();
                        for (JsonElement pointElement : pointsArray) {
                            Point point = context.deserialize(pointElement, Point.class);

                            if (point != null) {
                                // Each point is tagged with the schedule's primitive type, and
                                // null points are dropped.
                                point.primitiveType = primitiveType;
                                pointsList.add(point);
                            }
                        }

                        // Replaces the empty list made by the constructor, then relinks it in
                        // sorted order.
                        schedule.points = pointsList;
                        schedule.sort();

                        if(object.has(KEY_INTENSITY) && !object.get(KEY_INTENSITY).isJsonNull()) {
                            schedule.intensity = object.get(KEY_INTENSITY).getAsShort();
                        }

                        if(object.has(KEY_LAST_CRC)) {
                            // If the key is absent, _lastCrc keeps its initial value.
                            schedule._lastCrc = object.get(KEY_LAST_CRC).getAsShort();
                        }

                        if(TankList.IS_INTERNAL) {
                            if (object.has(KEY_CURRENT_TIME)) {
                                schedule.currentTime = object.get(KEY_CURRENT_TIME).getAsInt();
                            }

                            if (object.has(KEY_PREVIOUS_SETTINGS)) {
                                JsonArray previousSettings = object.getAsJsonArray(KEY_PREVIOUS_SETTINGS);

                                for (int i = 0; i < previousSettings.size(); ++i) {

                                    JsonElement element = previousSettings.get(i);
                                    // History entries are read as Schedule.class, so a visual
                                    // history entry becomes a PointSchedule even inside an
                                    // InsolationSchedule.
                                    schedule.previousSettings.add(context.deserialize(element, Schedule.class));
                                }
                            }
                        }
                        return schedule;
                    }
                }
            }
            System.out.println("Failed to Parse Schedule");
            return null;
        }
    }

    public static JsonSerializer getSerializer() {
        return new ScheduleSerializer();
    }

    public static JsonDeserializer getDeserializer() {
        return new ScheduleDeserializer();
    }

    /**
     * Copies the points into the schedule object the device already holds. It runs only when the
     * primitives match and both objects are of the matching subclass, and it is capped at the
     * device's supported slot count. With 10 points and 6 slots, the first 6 in time order are
     * kept.
     */
    public static void apply(TDevice device, Schedule schedule) {
        if (device.primitive == schedule.primitiveType) {
            switch (schedule.primitiveType) {
                case PumpV1:
                case VectraV1:
                case VorTechV1:
                case AlpacaV1:
                case TurtleV1:
                case CoffeeV1:
                    if (device.schedule instanceof BlockSchedule && schedule instanceof BlockSchedule) {
                        device.schedule.points.clear();

                        short[] supportedIndexes = device.supportedIndexes(schedule.scheduleAttribute());

                        int max = supportedIndexes != null ? supportedIndexes.length : 0;
                        for (Point point : schedule.points) {
                            if (device.schedule.points.size() < max) {
                                // Copies the primitive and fits its parameters to this device, so
                                // the source point is left unchanged.
                                Point newPoint = new Point(point.time, point.getPumpPrimitive().copy());
                                newPoint.flags = point.flags;
                                newPoint.getPumpPrimitive().fixParameters(device);
                                device.schedule.add(newPoint);
                            }
                        }
                    }
                    break;
                case VisualV1:
                    List<M.VisualID> visualIds = device.visuals != null ? device.visuals.values() : new List<M.VisualID>();
                    // The target is looked up by class, so insolation and regular schedules stay
                    // separate.
                    Feature feature = device.get(schedule instanceof InsolationSchedule ? InsolationSchedule.class : Schedule.class);

                    LightPowerInfo powerInfo = null;
                    if (device.maxPower != null) {
                        powerInfo = new LightPowerInfo(device.model, device.maxPower, device.normalPower);
                    }
                    if (feature instanceof PointSchedule && schedule instanceof PointSchedule) {
                        PointSchedule ps = (PointSchedule)feature;
                        ps.points.clear();

                        short[] supportedIndexes = device.supportedIndexes(schedule.scheduleAttribute());
                        int max = supportedIndexes != null ? supportedIndexes.length : 0;
                        for (Point point : schedule.points) {
                            if (ps.points.size() < max) {
                                // Every device visual starts at 0, then the source's own values
                                // are set over them.
                                Point newPoint = new Point(point.time, new LightPrimitive(new List<Byte>()));
                                visualIds.each(item -> {
                                    newPoint.getLightPrimitive().add(item, (short)0);
                                });

                                newPoint.flags = point.flags;
                                for (M.VisualID visual : point.getLightPrimitive().visuals()) {
                                    newPoint.getLightPrimitive().set(visual, point.getLightPrimitive().get(visual));
                                }

                                // With power info the intensities are adjusted. Without it, each
                                // value is capped at 1000.
                                if (powerInfo != null) {
                                    LightPowerInfo finalPowerInfo = powerInfo;
                                    LightPowerInfo.adjustIntensities(null, newPoint.getLightPrimitive(), new List<LightPowerInfo>() {{
                                        add(finalPowerInfo);
                                    }});
                                } else {
                                    for (M.VisualID visual : newPoint.getLightPrimitive().visuals()) {
                                        newPoint.getLightPrimitive().set(visual, (short)Math.min(newPoint.getLightPrimitive().get(visual), 1000));
                                    }
                                }

                                ps.add(newPoint);
                            }
                        }
                        if (device.isSupported(schedule.intensityAttribute())) {
                            // Applied only when intensity is supported. A source with no intensity
                            // gives 1000.
                            ps.intensity =  schedule.intensity != null ? schedule.intensity.shortValue() : 1000;
                        }
                        if (Insolation.checkSupport(device) && device.insolation != null && device.insolation.enabled) {
                            // filter returns a new list, so sort relinks the kept points. A point
                            // is kept if it lacks flag 2 or has flag 10 or 6.
                            ps.points = ps.points.filter(p -> !p.has((byte) 2) || p.has((byte) 10) || p.has((byte) 6));
                            ps.sort();
                        }

                        ps.fixFlags();
                    }
                    break;
                case DoseV1:
                    if (device.schedule instanceof SparseSchedule && schedule instanceof SparseSchedule) {
                        device.schedule.points.clear();

                        short[] supportedIndexes = device.supportedIndexes(schedule.scheduleAttribute());

                        int max = supportedIndexes != null ? supportedIndexes.length : 0;
                        for (Point point : schedule.points) {
                            if (device.schedule.points.size() < max) {
                                Point newPoint = new Point(point.time, point.getDosePrimitive().copy());
                                newPoint.flags = point.flags;
                                device.schedule.add(newPoint);
                            }
                        }

                        if (device.doseInfo != null) {
                            // The dose schedule type is Manual2 if any source point's primitive
                            // has 0x20, otherwise Manual1.
                            if (schedule.points.contains(p -> p.getDosePrimitive().has((byte) 0x20))) {
                                device.doseInfo.scheduleType = M.DoseScheduleType.Manual2;
                            } else {
                                device.doseInfo.scheduleType = M.DoseScheduleType.Manual1;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deactivates the demo scene and every scene locally, then sends an OperationState set to
     * Schedule. The response is ignored.
     */
    public static void resumeSchedule(TDevice device) {
        if (device.scenes != null) {
            device.scenes.demoScene.active(false);
            device.scenes.scenes.each((Scene item) -> {
                        item.active(false);
                    });
        }

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> { });

        request.addAttribute(M.C2Attribute.OperationState, new byte[][]{{M.OperationState.Schedule.getValue()}});
        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * A schedule is always read in one chunk.
     */
    public static int chunkCount(TDevice device) {
        return 1;
    }

    public float INTERVAL_LG() { return 15.f; }
    public float INTERVAL_SM() { return 5.f; }
}
