/*
 * Keeps a day-long pump schedule as a ring of points, each with a start minute in 0–1439 and a
 * pump primitive. Each point runs until the next point's start, and the last point wraps past
 * midnight into the first. The editing methods (delete, updateStart, updateEnd, insertNew, move)
 * change starts on the shared points list and its prev/next links. They test candidate bounds with
 * isTimeValid, snap times to INTERVAL_SM and re-sort after a change. The read-side methods find
 * the point active at a given minute, follow slave-mode points to their master device's schedule
 * with a speed factor, and turn a point's speed settings into an intensity and a flow rate.
 */
package com.c2.comm.model.schedule;

import android.util.Pair;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.ArrayUtils;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

public class BlockSchedule extends Schedule {

    public BlockSchedule(M.PrimitiveType primitiveType, byte[][] bytes) {
        super(primitiveType, bytes);
    }

    public BlockSchedule(Schedule other) {
        super(other);
    }

    @Override
    public void delete(Point point) {
        // With a single point there is nothing to merge into, so deleting the last remaining point
        // does nothing.
        if (this.points.size() > 1) {
            for (int i = 0; i < this.points.size(); i++) {
                if (this.points.get(i).equals(point)) {
                    // Unlinks the point from the ring so that its two neighbours refer to each
                    // other.
                    this.points.get(i).prev.next = this.points.get(i).next;
                    this.points.get(i).next.prev = this.points.get(i).prev;
                    // The next point now starts at the midpoint of the deleted block, snapped to
                    // INTERVAL_SM, so each neighbour absorbs about half of its time; e.g. start
                    // 60, duration 120 and interval 15 give (60 + 60) / 15 = 8, so the start is
                    // 120.
                    int newStart = ((int) (Math.round((this.points.get(i).getStart() + (this.points.get(i).getDuration() / 2)) / INTERVAL_SM()) * INTERVAL_SM())) % 1440;
                    this.points.get(i).next.setStart(newStart);
                    this.points.remove(i);
                    // A lone point must cover the whole day, so it is anchored at midnight.
                    if(this.points.size() == 1){
                        this.points.get(0).setStart(0);
                    }
                    sort();
                    break;
                }
            }
        }
    }

    /**
     * Returns the point covering currentTime in minutes past midnight, or null when the schedule
     * is empty.
     */
    public Point getPointForTime(int currentTime) {
        if (points.size() > 0) {
            for (Point p : points) {
                // A point that does not wrap covers [start, end); a split point crosses midnight,
                // so it covers its start up to 1440 and 0 up to its end. E.g. a split point from
                // 1380 to 60 matches both 1400 and 30.
                if ((currentTime >= p.getStart() && currentTime < p.getEnd() && !p.isSplit()) || (currentTime >= p.getStart() && p.isSplit()) || (currentTime < p.getEnd() && p.isSplit())) {
                    return p;
                }
            }
            // if we can't find a point for the given time, return the default
            return points.get(0);
        }
        return null;
    }

    /**
     * Calculates the valid range for Point to start
     *
     * @func getValidStartRange
     * @desc Gets the valid start range
     */
    public Pair<Integer, Integer> getValidStartRange(Point p) {
        // Both bounds walk outward from the current start one interval per step and stop before
        // the first candidate that isTimeValid rejects, so the pair is the earliest and latest
        // start on the grid that overlaps no other point.
        int start = p.getStart();
        int end = p.getStart();
        if (points.size() == 1) {
            // With only one point, any start is allowed from one minute past its end round to one
            // interval before its end, wrapping through midnight.
            return new Pair<Integer, Integer>((p.getEnd() + 1) % 1440, (p.getEnd() + (1440 - (int) INTERVAL_SM())) % 1440);
        } else {
            // Adding 1440 before subtracting keeps the value non-negative, so the modulo steps
            // backward across midnight; e.g. 0 minus 15 becomes 1425.
            while (isTimeValid(p, (start + 1440 - (int) INTERVAL_SM()) % 1440, p.getEnd())) {
                start = (start + 1440 - (int) INTERVAL_SM()) % 1440;
            }
            while (isTimeValid(p, ((int) INTERVAL_SM() + end) % 1440, p.getEnd())) {
                end = ((int) INTERVAL_SM() + end) % 1440;
            }
            return new Pair<Integer, Integer>(start, end);
        }
    }

    /**
     * Calculates the valid range for Point to end
     *
     * @func getValidEndRange
     * @desc Gets the valid end range
     */
    public Pair<Integer, Integer> getValidEndRange(Point p) {
        // Same outward walk as getValidStartRange, but the end moves while the start stays fixed.
        int start = p.getEnd();
        int end = p.getEnd();
        if (points.size() == 1) {
            // A lone point's end may lie anywhere from one interval after its start round to its
            // own start.
            return new Pair<Integer, Integer>((p.getStart() + (int) INTERVAL_SM()) % 1440, p.getStart());
        } else {
            while (isTimeValid(p, p.getStart(), (start + 1440 - (int) INTERVAL_SM()) % 1440)) {
                start = (start + 1440 - (int) INTERVAL_SM()) % 1440;
            }
            while (isTimeValid(p, p.getStart(), ((int) INTERVAL_SM() + end) % 1440)) {
                end = ((int) INTERVAL_SM() + end) % 1440;
            }
            return new Pair<Integer, Integer>(start, end);
        }
    }

    /**
     * Updates a Point's start time
     *
     * @param p
     * @param start
     * @param INTERVAL
     */
    public void updateStart(Point p, int start, float INTERVAL) {
        // Clamps the time to 0–1440 and snaps it to the nearest multiple of INTERVAL; e.g. 127
        // with INTERVAL 15 rounds 8.47 to 8 and gives 120, and 1440 wraps to 0.
        int t = Math.min(start, 1440);
        int delta = 0;
        boolean lookForward = true;
        int adjustedStart = (int) (Math.round(Math.max(0, t) / INTERVAL) * INTERVAL) % 1440;
        // Searches outward for the nearest valid start. Candidates run 0, −I, +I, −2I, +2I and so
        // on, because delta grows only on forward steps and 1440 − delta is a backward step modulo
        // 1440. The search gives up once delta reaches a full day.
        while (isTimeValid(p, ((lookForward ? delta : 1440 - delta) + adjustedStart) % 1440, p.getEnd()) == false && delta < 1440) {
            if (lookForward) {
                delta += (int) INTERVAL;
            }
            lookForward = !lookForward;
        }
        // The loop can stop on a rejected candidate, so the point moves only if the final
        // candidate passes; otherwise the schedule is unchanged.
        if (isTimeValid(p, ((lookForward ? delta : 1440 - delta) + adjustedStart) % 1440, p.getEnd())) {
            setPointTimes(p, (adjustedStart + (lookForward ? delta : 1440 - delta)) % 1440, null);
            sort();
        }
    }

    /**
     * Updates a Point's end time
     *
     * @param p
     * @param end
     * @param INTERVAL
     */
    public void updateEnd(Point p, int end, float INTERVAL) {
        // Uses the same clamping, snapping and nearest-first search as updateStart, applied to the
        // end while the start stays fixed.
        int t = Math.min(end, 1440);
        int delta = 0;
        boolean lookForward = true;
        int adjustedEnd = (int)(Math.round(Math.max(0, t) / INTERVAL) * INTERVAL) % 1440;
        while (isTimeValid(p,  p.getStart(), ((lookForward ? delta : 1440 - delta) + adjustedEnd) % 1440) == false && delta < 1440) {
            if (lookForward) {
                delta += (int) INTERVAL;
            }
            lookForward = !lookForward;
        }
        if (isTimeValid(p, p.getStart(), ((lookForward ? delta : 1440 - delta) + adjustedEnd) % 1440)) {
            // A point's end is the next point's start, so setPointTimes moves that next point
            // instead.
            setPointTimes(p, null, (adjustedEnd + (lookForward ? delta : 1440 - delta)) % 1440);
            sort();
        }
    }

    /**
     * When a point's start time is updated the next point's start time should
     * conceptually also be updated
     *
     * @param p
     * @param start
     * @param end
     */
    public void setPointTimes(Point p, Integer start, Integer end) {
        // which time is changing
        if (start != null) {
            // start takes precedence, so when both values are given the end is ignored.
            p.setStart(start);
        } else if (end != null) {
            // There is no stored end, so moving it means moving the next point's start, which
            // requires p.next to be non-null.
            Point next = p.next;
            next.setStart(end);
        }
    }

    /**
     * <p>
     * When a user makes a gesture on a given point, it may not be the same
     * point for the entire duration of the gesture</p> <p>
     * This function is used in conjunction with the isTimeValid function to
     * determine if or where a user can drop a point</p>
     *
     * @param p
     * @param t
     * @return int
     */
    public Integer getInsertIndex(Point p, int t) {
        // Picks the point whose start is nearest to t and returns its index as the drop position.
        // It returns null when a drop there is not allowed and 0 when the schedule is empty.
        if (points.size() > 0) {
            Point pointToInsert = points.get(0);
            int curDelta = (int) (24 * 60);
            for (Point pt : points) {
                // Distance is a plain absolute difference with no midnight wrap, and the strict
                // comparison keeps the earlier point on ties; e.g. t 100 with starts 0, 90 and 120
                // picks 90.
                if (Math.abs(t - pt.getStart()) < curDelta) {
                    curDelta = Math.abs(t - pt.getStart());
                    pointToInsert = pt;
                }
            }

            // p may be null, in which case only the length check below can reject.
            Point next = null;
            if (p != null) {
                next = p.next;
            }
            // insertNew takes time from the chosen point and its predecessor, so together they
            // must span at least three intervals.
            if (pointToInsert.prev.getDuration() + pointToInsert.getDuration() < (int) (INTERVAL_SM() * 3)) {
                // not enough bandwidth to insert
                return null;
            }

            if (pointToInsert.equals(p) || pointToInsert.equals(next)) {
                // if the point is equal to the selected point or the
                // next point do not insert
                return null;
            }

            return points.indexOf(pointToInsert);
        } else {
            return 0;
        }
    }

    /**
     * Adds a Point to defaultSchedule.points at a given index
     *
     * @param index
     * @param mode
     */
    public Point insertNew(M.PumpMode mode, int index) {
        // An empty schedule gets a single point at midnight that covers the whole day.
        if (points.size() == 0) {
            Point rpoint = new Point(0, new PumpPrimitive(this.primitiveType, mode));
            add(rpoint);
            return rpoint;
        } else {
            Point p = points.get(index);
            // The new point starts up to 30 minutes before the point at index, but takes no more
            // than its predecessor's duration minus one interval, so the predecessor keeps at
            // least one interval.
            int newStart = (p.getStart() + 1440 - Math.min((p.prev.getDuration() - (int) INTERVAL_SM()), 30)) % 1440;
            // The point at index moves later by up to 30 minutes and keeps at least one interval
            // itself. E.g. start 600, predecessor 120 long, point 60 long, interval 15: the new
            // point starts at 570 and the old point moves to 630, giving a 60-minute new block.
            p.setStart((p.getStart() + Math.min((p.getDuration() - (int) INTERVAL_SM()), 30)) % 1440);
            Point rpoint = new Point(newStart, new PumpPrimitive(this.primitiveType, mode));
            add(rpoint);
            return rpoint;
        }
    }

    /**
     * Moves p into the ring just before the point at index, then re-times all points so that each
     * block keeps its original length.
     */
    public void move(Point p, int index) {
        // Durations are recorded before relinking, because a point's end follows from its next
        // point's start and would change once the ring is rewired.
        Hashtable<Point, Integer> durations = new Hashtable<Point, Integer>();
        for (Point pt : points) {
            durations.put(pt, pt.getDuration());
        }
        // Unlinks p, then splices it in just before t.
        p.prev.next = p.next;
        p.next.prev = p.prev;
        Point t = points.get(index);
        p.prev = t.prev;
        p.next = t;
        p.prev.next = p;
        p.next.prev = p;
        // p takes t's start. The loop then sets each following start to the previous start plus
        // that point's recorded duration, wrapping at 1440, until it returns to p. E.g. p 60 long
        // moved before t at 300, t 120 long: p starts at 300, t at 360 and the next point at 480.
        p.setStart(t.getStart());
        Point ptr = p.next;
        while (!ptr.equals(p)) {
            // A point missing from the map counts as zero length.
            Integer d = durations.get(ptr.prev);
            ptr.setStart((ptr.prev.getStart() + (d == null ? 0 : d.intValue())) % 1440);
            ptr = ptr.next;
        }
        sort();
    }

    /**
     * Go through the schedule linked list making sure the point p proposed
     * boundaries do not overlap with any other point in the list
     * <p/>
     * Returns true if the point can exist there false otherwise
     *
     * @param p
     * @param newStart
     * @param newEnd
     * @return boolean
     */
    protected boolean isTimeValid(Point p, int newStart, int newEnd) {
        // A proposal of zero length is never allowed.
        if (newStart == newEnd) {
            return false;
        }
        for (Point pt : points) {
            int start = pt.getStart();
            int end = pt.getEnd();
            // The neighbours are judged with their shared boundaries already moved: the previous
            // point would end at newStart and the next would start at newEnd.
            if (pt.equals(p.prev)) {
                end = newStart;
            }
            if (pt.equals(p.next)) {
                start = newEnd;
            }
            boolean splitPoint = false;
            // start >= end means the block crosses midnight.
            if (start < end) {
                splitPoint = false;
            } else {
                splitPoint = true;
            }
            if (pt.equals(p)) {
                continue;
            }
            // A neighbour squeezed to zero length would vanish, so it is rejected. Otherwise a
            // wrapping block is checked as [0, end] and [start, 1440], and a wrapping proposal as
            // [newStart, 1440] and [0, newEnd]. Two wrapping blocks always conflict because both
            // contain midnight.
            if (start == end) {
                return false;
            } else if ((splitPoint && (newStart < newEnd) && (checkBoundOverlap(0, end, newStart, newEnd) || checkBoundOverlap(start, 1440, newStart, newEnd)))
                    || (!splitPoint && (newStart < newEnd) && checkBoundOverlap(start, end, newStart, newEnd))
                    || (splitPoint && (newStart > newEnd))
                    || (!splitPoint && (newStart > newEnd) && (checkBoundOverlap(start, end, newStart, 1440) || checkBoundOverlap(start, end, 0, newEnd)))) {
                return false;
            }
        }
        // The proposal overlaps no other point.
        return true;
    }

    /**
     * Checks if the start or end bound overlap
     *
     * @param start1
     * @param end1
     * @param start2
     * @param end2
     * @return boolean
     */
    protected boolean checkBoundOverlap(int start1, int end1, int start2, int end2) {
        // Intervals that only touch at an endpoint do not overlap: [60,120] and [120,180] match no
        // clause and give false, while [60,120] and [90,150] do overlap because 90 lies strictly
        // inside the first. Equal starts or equal ends count as an overlap only when both
        // intervals have non-zero length.
        if ((start1 > start2 && start1 < end2) || (end1 > start2 && end1 < end2) || (start2 > start1 && start2 < end1) || (end2 > start1 && end2 < end1) || (end1 == end2 && start1 != end1 && start2 != end2) || (start1 == start2 && start1 != end1 && start2 != end2)) {
            return true;
        }
        return false;
    }

    /**
     * Starts a lookup with no list of visited devices yet and a speed factor of 1.
     */
    public Point getCalculatedCurrentPoint(int time, TDevice device){
        return getCalculatedCurrentPoint(time, device, null, 1.0);
    }

    /**
     *
     * @param time
     * @param device
     * @param unscaledDevices
     * @param scale multiplier applied to the point's speeds (1.0 leaves them unchanged)
     * @return Point
     */
    public Point getCalculatedCurrentPoint(int time, TDevice device, ArrayList<CommDevice> unscaledDevices, double scale){
        Point point = getPointForTime(time);
        if(point != null){
            // On the first call, the device's group members become the list of devices not yet
            // visited.
            if(unscaledDevices == null && device.group.getCommDevices() != null){
                unscaledDevices = new ArrayList<CommDevice>(device.group.getCommDevices());
            }
            TDevice multiMaster = point.getPumpPrimitive().master(device);
            // A slave point defers to its master only while that master is still in the list.
            // Removing each device before recursing stops a loop of devices that slave to each
            // other.
            if(point.getPumpPrimitive().getMode().isSlaveMode() && unscaledDevices != null && multiMaster != null && unscaledDevices.contains(multiMaster)){
                Schedule schedule = multiMaster.schedule;
                Object pumpSpeed = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                if(pumpSpeed instanceof Short && schedule instanceof BlockSchedule){
                    int index = unscaledDevices.indexOf(device);
                    if(index != -1){
                        unscaledDevices.remove(index);
                    }
                    // The slave's MaxSpeed is read as thousandths and multiplied into the running
                    // scale, e.g. 500 at scale 1.0 gives 0.5, so the master's point comes back at
                    // half speed.
                    return ((BlockSchedule) schedule).getCalculatedCurrentPoint(time, multiMaster, unscaledDevices, ((double)(((Short)pumpSpeed).shortValue() * scale)) / 1000);
                }
            }else if(point.getPumpPrimitive().getMode().isSlaveMode() == false){
                // Scaling is applied to a point rebuilt from the original's data through
                // createPoint, not to the scheduled point itself.
                Point scaledPoint = Point.createPoint(point.primitiveType, point.getData());
                if(scaledPoint != null){
                    if(scaledPoint.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed) != null){
                        // Scaled speeds are truncated to short; e.g. 999 × 0.5 gives 499.
                        scaledPoint.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, (short)(((Short)scaledPoint.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed)).shortValue() * scale));
                    }
                    if(scaledPoint.getPumpPrimitive().get(M.PumpParameterEntry.MinSpeed) != null){
                        scaledPoint.getPumpPrimitive().set(M.PumpParameterEntry.MinSpeed, (short)(((Short)scaledPoint.getPumpPrimitive().get(M.PumpParameterEntry.MinSpeed)).shortValue() * scale));
                    }
                }
                return scaledPoint;
            }
        }
        // Null when the schedule is empty, or when a slave point's master cannot be followed.
        return null;
    }

    /**
     * For the given device collapse the schedule "recursivly" for multiMode slavemode. I.E if a SM points master device is also SM then resolve that masters points first
     * @param device
     * @return
     */
    public BlockSchedule collapsedSchedule(TDevice device){
        // All changes are made on a new BlockSchedule built from this one.
        BlockSchedule expandedSchedule = new BlockSchedule(this);

        Integer index = expandedSchedule.points.firstIndex(point -> point.getPumpPrimitive().getMode().isSlaveMode() && point.getPumpPrimitive().master(device) != null);
        List<Point> computedSlavedPoints;
        int i = 0;
        // Each pass replaces one slave point with pieces of its master's schedule, and pieces that
        // are slave points themselves are resolved on later passes. The cap of 100 passes ends the
        // loop if masters refer back to each other.
        while(index != null && i < 100){
           computedSlavedPoints = getComputedSlavePoints(device, expandedSchedule.points.get(index));
            // The slave point is dropped even when no pieces replace it, e.g. when its master is
            // the device itself.
            expandedSchedule.points.remove(index.intValue());
            expandedSchedule.points.addAll(index, computedSlavedPoints);
            expandedSchedule.sort();
            index = expandedSchedule.points.firstIndex(point -> point.getPumpPrimitive().getMode().isSlaveMode() && point.getPumpPrimitive().master(device) != null);
            i++;
        }
        return expandedSchedule;
    }

    /**
     * Cuts a slave point into pieces that follow its master's points. Each overlap between a
     * master block and the slave block becomes a copy of the master point that starts where the
     * overlap starts.
     */
    private List<Point> getComputedSlavePoints(TDevice device, Point point){
        List<Point> computedPoints = new List<>();
        TDevice parent = point.getPumpPrimitive().master(device);
        // A point with no master, or slaved to the device itself, yields an empty list.
        if(parent != null && !parent.equals(device)){
            if(parent.schedule instanceof BlockSchedule){
                for(Point parentPoint : ((BlockSchedule) parent.schedule).points){
                    // ranges() can return more than one pair per point, so every pairing is
                    // intersected, and empty or zero-length results are skipped. E.g. a slave
                    // block 600–720 against master points at 540 and 660 gives pieces starting at
                    // 600 and 660.
                    for(org.javatuples.Pair<Integer, Integer> range : parentPoint.ranges()){
                        for(org.javatuples.Pair<Integer, Integer> slaveRange : point.ranges()){
                            org.javatuples.Pair<Integer, Integer> result = ArrayUtils.intersect(range, slaveRange);
                            if(result != null && !Objects.equals(result.getValue0(), result.getValue1())){
                                Point slavePoint = new Point(parentPoint.getPumpPrimitive().primitiveType(), parentPoint.time, ByteUtilities.declassify(parentPoint.primitiveData));
                                Object speed1 = slavePoint.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                                Object speed2 = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                                if(speed1 instanceof Short && speed2 instanceof Short){
                                    // A piece never runs faster than the slave point allows, so
                                    // its MaxSpeed is the smaller of the two.
                                    slavePoint.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, (short) Math.min(((Short) speed1).shortValue(), ((Short) speed2).shortValue()));
                                }
                                // Only the start is set; each piece ends where the next point
                                // begins after sorting.
                                slavePoint.setStart(result.getValue0());
                                slavePoint.parentDevice = parent;
                                computedPoints.add(slavePoint);
                            }
                        }
                    }
                }
            }
        }
        return computedPoints;
    }

    /**
     * Collects points whose time-type parameters fall outside the slider limits for this device's
     * primitive, mode and model. A point with several bad parameters is added once per parameter,
     * and problemParam keeps the last one found.
     */
    public List<Point> checkForInvalidPoints(TDevice device){
        List<Point> points = new List<>();
        for(Point point : this.points){
            for(M.PumpParameterEntry param : point.getPumpPrimitive().params()){
                M.PumpSliderSettings sliderSettings = param.sliderSettings(device.primitive, point.getPumpPrimitive().getMode(), device.model);
                if(sliderSettings != null && sliderSettings.isTime){
                    Object speed1 = point.getPumpPrimitive().get(param);
                    // Both Short and Integer values are range-checked; values of other types are
                    // skipped.
                    if(speed1 instanceof Short && (((Short)speed1).shortValue() < sliderSettings.min.intValue() || ((Short)speed1).shortValue() > sliderSettings.max.intValue())){
                        point.problemParam = param;
                        points.add(point);
                    }else if(speed1 instanceof Integer && (((Integer)speed1).intValue() < sliderSettings.min.intValue() || ((Integer)speed1).intValue() > sliderSettings.max.intValue())){
                        point.problemParam = param;
                        points.add(point);
                    }
                }
            }
        }
        return points;
    }

    /**
     * Returns a fixed alternative maximum in gallons per hour for certain models, and null for any
     * other model.
     */
    static Short altMaxGph(TDevice device){
        switch(device.model){
            case VorTechMP10wES:
            case VorTechMP10wQD:
                return 2500;
            case VorTechMP40wES:
            case VorTechMP40wQD:
            case VorTechMP40wG3QD:
                return 5000;
            case VorTechMP60wES:
            case VorTechMP60wQD:
                return 9000;
            default:
                return null;
        }
    }

    /**
     * Maps an intensity in thousandths onto a flow between a minimum and a maximum. The result is
     * in gallons per hour, or in litres per hour when metric, using 3.78541 litres per US gallon.
     */
    public static Double intensityToRate(TDevice device, short intensity, boolean metric){
        Short altMaxGph = altMaxGph(device);
        // Zero intensity means no flow rather than the minimum flow.
        if(intensity == 0){
            return 0.0;
        }
        // The model's alternative maximum is used instead of maxGph when it exceeds minGph; e.g.
        // minGph 1000, maximum 2500 and intensity 500 give 1000 + 1500 × 0.5 = 1750, or about
        // 6624.5 when metric.
        if(device.flowRange != null && altMaxGph != null && device.flowRange.minGph < altMaxGph){
            return (device.flowRange.minGph + (((double)(altMaxGph - device.flowRange.minGph)  * intensity) / 1000.0)) * (!metric ? 1 : 3.78541);
        }else if(device.flowRange != null && device.flowRange.minGph < device.flowRange.maxGph){
            return (device.flowRange.minGph + (((double)(device.flowRange.maxGph - device.flowRange.minGph)  * intensity) / 1000.0)) * (!metric ? 1 : 3.78541);
        }else if(device.model == M.Model.Nero5){
            return (933.0763 + 2.1014 * intensity) * (!metric ? 1 : 3.78541);
        }else if(device.model == M.Model.Nero3){
            return (653.1534 + 1.3468 * intensity) * (!metric ? 1 : 3.78541);
        }else if(device.model == M.Model.Slack){
            return (880.6570 + 3.2343 * intensity) * (!metric ? 1 : 3.78541);
        }
        return null;
    }


    /**
     * The intensity is truncated to a short before conversion, so 350.75 becomes 350.
     */
    public static Double rate(TDevice device, int time, Point point, boolean metric){
        Double intensity = intensity(device, time, point);
        if(intensity != null){
            return intensityToRate(device, (short)(double)intensity, metric);
        }
        return null;
    }

    /**
     * Estimates a point's average intensity at a given minute, or returns null when the speeds it
     * needs are missing.
     */
    public static Double intensity(TDevice device, int time, Point point){
        M.PumpMode mode = point.getPumpPrimitive().getMode();
        if(mode == M.PumpMode.Transition){
            // A transition blends its neighbours, which must exist and must not be transitions, so
            // the recursion stops after one level.
            if(point.prev != null && point.next != null &&
                    point.prev.getPumpPrimitive().getMode() != M.PumpMode.Transition &&
                    point.next.getPumpPrimitive().getMode() != M.PumpMode.Transition){
                Double prevIntensity = intensity(device, time, point.prev);
                Double nextIntensity = intensity(device, time, point.next);
                if(prevIntensity != null && nextIntensity != null){
                    // Blends linearly by the fraction of the transition that has passed; e.g. prev
                    // 200, next 800 and a minute difference of 30 in a 120-minute transition give
                    // 200 + 600 × 30/120 = 350.
                    return prevIntensity + (nextIntensity - prevIntensity) * TimeUtilities.minuteDifference(time, point.getStart()) / point.getDuration();
                }
            }
        }else{
            // With both speeds set, the pump is taken to run halfway between them.
            if (point.getPumpPrimitive().get(M.PumpParameterEntry.MinSpeed) != null && point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed) != null) {
                return (((Short) point.getPumpPrimitive().get(M.PumpParameterEntry.MinSpeed)).shortValue() + ((Short) point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed)).shortValue()) / 2.0;
            } else if (point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed) != null) {
                double intensity = ((Short) point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed)).shortValue();
                // The double-brace list passes this device as a one-element list to look up slider
                // limits.
                M.PumpSliderSettings lowerSliderSettings = M.PumpParameterEntry.MinSpeed.sliderSettings(point.getPumpPrimitive().getMode(), new List<TDevice>(){{add(device);}});
                M.PumpSliderSettings upperSliderSettings = M.PumpParameterEntry.MaxSpeed.sliderSettings(point.getPumpPrimitive().getMode(), new List<TDevice>(){{add(device);}});
                // When the max slider treats its minimum as a special zero and the point is set to
                // it, the intensity is 0.
                if(upperSliderSettings != null && upperSliderSettings.specialZero && upperSliderSettings.min.intValue() == ((Short)point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed)).shortValue()){
                    intensity = 0.0;
                }else{
                    if(lowerSliderSettings != null){
                        double lowerBound = lowerSliderSettings.min.intValue();
                        // Short pulse and gyre average the max speed with the lowest allowed
                        // speed.
                        if(mode == M.PumpMode.ShortPulse || mode == M.PumpMode.Gyre){
                            intensity += lowerBound;
                            intensity /= 2.0;
                        }else if(mode == M.PumpMode.Pulse && point.getPumpPrimitive().get(M.PumpParameterEntry.OnTime) != null && point.getPumpPrimitive().get(M.PumpParameterEntry.OffTime) != null){
                            int onTime = (int) point.getPumpPrimitive().get(M.PumpParameterEntry.OnTime);
                            int offTime = (int) point.getPumpPrimitive().get(M.PumpParameterEntry.OffTime);
                            intensity *= onTime;
                            intensity += lowerBound * offTime;
                            intensity /= onTime + offTime;
                        }
                    }else if(point.getPumpPrimitive().getMode() == M.PumpMode.ExpandingPulse){
                        int startTime = (int) point.getPumpPrimitive().get(M.PumpParameterEntry.StartTime);
                        int endTime = (int) point.getPumpPrimitive().get(M.PumpParameterEntry.EndTime);
                        intensity *= startTime;
                        intensity /= (startTime + endTime);
                    }
                }
                return intensity;
            }
        }
        return null;
    }

    public ArrayList<Point> badSchedulePoints(TDevice forDevice){
        ArrayList<Point> badPoints = new ArrayList<Point>();
        for(Point p : points){
            // Lists slave-mode points for which master(forDevice) finds no master.
            if(p.getPumpPrimitive().getMode().isSlaveMode() && p.getPumpPrimitive().master(forDevice) == null){
                badPoints.add(p);
            }
        }
        return badPoints;
    }

    /**
     * Modes the device's primitive does not support fall back to ConstantSpeed, and the other
     * parameters are left as they were.
     */
    public void removeUnsupportedModes(TDevice device){
        List<M.PumpMode> supportedModes = M.PumpMode.supportedModes(device.primitive);
        for(Point point : points){
            if(!supportedModes.contains(point.getPumpPrimitive().getMode())){
                point.getPumpPrimitive().setMode(M.PumpMode.ConstantSpeed);
            }
        }
    }

    /**
     * Sets every point to the same min and max, replacing per-point speeds rather than scaling
     * them in proportion.
     */
    public void scale(short min, short max){
        for(Point point : points){
            point.getPumpPrimitive().set(M.PumpParameterEntry.MinSpeed, min);
            point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, max);
        }
    }

    /**
     * Builds a one-point schedule that covers the whole day from midnight, using the first
     * supported mode among ReefCrest, Random and ConstantSpeed; only Random also gets the min
     * speed.
     */
    public static BlockSchedule createSchedule(M.PrimitiveType primitiveType, TDevice device, short min, short max){
        BlockSchedule blockSchedule = new BlockSchedule(primitiveType, new byte[][]{});
        List<M.PumpMode> supportedModes = M.PumpMode.supportedModes(device.primitive);
        if(supportedModes.contains(M.PumpMode.ReefCrest)){
            Point point = new Point(0, new PumpPrimitive(blockSchedule.primitiveType, M.PumpMode.ReefCrest));
            point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, max);
            blockSchedule.add(point);
        }else if(supportedModes.contains(M.PumpMode.Random)){
            Point point = new Point(0, new PumpPrimitive(blockSchedule.primitiveType, M.PumpMode.Random));
            point.getPumpPrimitive().set(M.PumpParameterEntry.MinSpeed, min);
            point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, max);
            blockSchedule.add(point);
        }else{
            Point point = new Point(0, new PumpPrimitive(blockSchedule.primitiveType, M.PumpMode.ConstantSpeed));
            point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, max);
            blockSchedule.add(point);
        }
        return blockSchedule;
    }
}
