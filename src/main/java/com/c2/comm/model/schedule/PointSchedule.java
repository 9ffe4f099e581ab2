/*
 * Keeps a day of timed points, each holding a LightPrimitive of visual levels, with times in
 * minutes where 1440 is one day and values wrap modulo 1440. Levels at any minute are interpolated
 * linearly between neighbouring points, wrapping over midnight. Editing places new points on free
 * minutes and moves points; dragging a sunrise or sunset point rescales every other point in
 * proportion. Under M.MYAI, selection comes from the shared currentTime. Static factories build
 * preset and arc-shaped schedules, and collapsedSchedule merges several devices' schedules through
 * a ten-entry static cache.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.javatuples.Pair;

/**
 * Relies on points, currentTime, add() and sort() from Schedule; several methods follow point.next
 * and point.prev from every point, including the last and first, so each point's links must be
 * set.
 */
public class PointSchedule extends Schedule {

    /**
     * Shared by all instances: each entry pairs the CRC list of the merged devices with the merged
     * result, newest at index 0, and collapsedSchedule drops entries past the tenth.
     */
    protected static final List<Map.Entry<List<Short>, PointSchedule>> recentCollapsed = new List<>();

    public PointSchedule(byte[][] legacyUuids) {
        super(M.PrimitiveType.VisualV1, legacyUuids);
    }

    /**
     * collapsedSchedule uses this so callers receive a new PointSchedule object, not the one held
     * in the cache.
     */
    public PointSchedule(Schedule target) {
        super(target);
    }

    @Override
    public Point getSelected() {
        // The nearest point strictly within 10 minutes of currentTime wins, and distance is not
        // wrapped: currentTime 2 is 1433 away from a point at 1435. Because the comparison is
        // strict, of two equally near points the earlier in list order is kept; points at 100 and
        // 108 with currentTime 104 give 100. Returns null when nothing is close enough.
        if (M.MYAI) {
            Point next = null;
            int distance = 10;
            for (Point point : this.points) {
                if (Math.abs(point.time - currentTime) < distance) {
                    distance = Math.abs(point.time - currentTime);
                    next = point;
                }
            }

            return next;
        }

        return super.getSelected();
    }

    @Override
    public void setSelected(Point point) {
        // Selecting only moves currentTime onto the point's time, so getSelected then finds it at
        // distance 0; null leaves currentTime as it was.
        if (M.MYAI) {
            if (point != null)
                currentTime = point.time;
        } else
            super.setSelected(point);
    }

    @Override
    public void selectNext() {
        if (M.MYAI) {
            // Takes the first point later than currentTime, which is the next one only while
            // points are in ascending time order; past the last point it wraps to index 0, which
            // needs at least one point.
            Point current = this.points.first(el -> el.time > currentTime);
            if (current != null)
                setSelected(current);
            else
                setSelected(this.points.get(0));
        } else
            super.selectNext();
    }

    @Override
    public void selectPrev() {
        if (M.MYAI) {
            // Mirror of selectNext: the last point earlier than currentTime, wrapping to the final
            // point when none is earlier.
            Point current = this.points.last(el -> el.time < currentTime);
            if (current != null)
                setSelected(current);
            else
                setSelected(this.points.get(this.points.size() - 1));
        } else
            super.selectPrev();
    }

    /**
     * Looks for a minute on the minuteIncrement grid where no point sits and, unless
     * allowIntensities is set, where the flag from getIntensitiesAtTime is false. The start is
     * maxTime clamped to 0..1440, rounded to the grid and taken modulo 1440; maxTime 605 with
     * increment 15 gives 40.33, rounded to 40, so 600. Returns null after 100 failed candidates.
     */
    public Integer getTimeWithoutPoint(int maxTime, float minuteIncrement, boolean allowIntensities) {
        int totalIncrement = 0;
        int defaultT = Math.min(maxTime, 1440);

        defaultT = defaultT < 0 ? 0 : defaultT;

        int startT = (int) (Math.round(defaultT / minuteIncrement) * minuteIncrement) % 1440;

        boolean forward = true;
        int count = 0;

        // The offset only grows after a forward check, so candidates alternate around the start;
        // with start 600 and step 15 the order is 600, 585, 615, 570, 630. By operator precedence
        // the flag test rejects a candidate only when allowIntensities is false.
        while ((getTimeWithoutPointHelper(minuteIncrement, startT, totalIncrement, forward) || getIntensitiesAtTime(((forward ? totalIncrement : (1440 - totalIncrement))+startT)%1440).getValue1() && !allowIntensities) && count < 100) {
            if (forward)
                totalIncrement += (int) minuteIncrement;
            forward = !forward;
            count++;
        }

        // Recomputes the minute from the offset and direction of the last candidate tested, which
        // is the one that passed.
        if (count < 100)
            return (startT + (forward ? totalIncrement : 1440 - totalIncrement)) % 1440;
        return null;
    }

    /**
     * A point blocks a candidate when its own time, rounded to the same grid, lands on it; with
     * increment 15 a point at 607 (40.47 rounds to 40) blocks 600.
     */
    private boolean getTimeWithoutPointHelper(float minuteIncrement, int newT, int totalIncrement, boolean forward) {
        return this.points.contains(p -> (int) (Math.round(p.time / minuteIncrement) * minuteIncrement) == (newT + (forward ? totalIncrement : 1440 - totalIncrement)) % 1440);
    }

    public Pair<LightPrimitive, Boolean> getIntensitiesAtCurrentTime() {
        return getIntensitiesAtTime(currentTime);
    }

    /**
     * currentTime is set to the raw time first because getSelected reads it under M.MYAI. If a
     * point is then close enough, currentTime jumps to its exact time; otherwise it is rounded to
     * the snap grid. A null snap means 1-minute steps; time 523 with snap 15 gives 34.87, rounded
     * to 35, so 525.
     */
    public void setCurrentTimeWithSnap(int time, Float snap) {
        currentTime = time;
        float minuteIncrements = snap == null ? 1f : snap;

        Point current = getSelected();
        if (current != null) {
            currentTime = current.time;
        } else {
            currentTime = (int) (Math.round(time / minuteIncrements) * minuteIncrements);
        }
    }

    public Point setIntensitiesAtCurrentTime(LightPrimitive intensity, int maxPoints) {
        return setIntensitiesAtTime(currentTime, intensity, maxPoints);
    }

    /**
     * Whether a point is overwritten or added depends on getSelected, which follows the current
     * selection rather than the time argument; time is only used for a new point. A point is added
     * only while fewer than maxPoints exist, otherwise nothing changes and null is returned.
     */
    public Point setIntensitiesAtTime(int time, LightPrimitive intensity, int maxPoints) {
        Point current = getSelected();
        if (current != null)
            current.setLightPrimitive(intensity);
        else if (this.points.size() < maxPoints) {
            time = (int) (Math.round(time / INTERVAL_SM()) * INTERVAL_SM());
            current = new Point(time, intensity);
            add(current);
        } else
            return null;

        return current;
    }

    public Pair<LightPrimitive, Boolean> getIntensitiesAtTime(int time) {
        return getIntensitiesAtTime(time, true);
    }

    /**
     * Scans consecutive pairs until one brackets the time, endpoints included, then interpolates
     * each visual of the earlier point. A time before the first point pairs a copy of the last
     * point moved back 1440 minutes with the first point. An empty list skips the loop and yields
     * an empty primitive with false.
     */
    public Pair<LightPrimitive, Boolean> getIntensitiesAtTime(int time, boolean normalize) {
        // this is for getting the time between the points
        //Any time past the last point will be between that point and the first point
        LightPrimitive updated = new LightPrimitive(new Hashtable<>());
        boolean updateOnRebootQuiet = false;
        for (int i = 0; i < this.points.size(); i++) {
            Point first = this.points.get(i);
            Point last = first.next;
            boolean between = (time >= first.time && time <= last.time);
            // Only the first pass can fall before the first point; the copy keeps the original
            // flags so the flag test below still sees them.
            if (i == 0 && time < first.time) {
                last = first;
                first = this.points.get(this.points.size() - 1);
                Point copy = new Point(first.time-1440, first.getLightPrimitive());
                copy.flags = first.flags;
                first = copy;
                between = true;
            } else if (i == this.points.size() - 2 && !between) {
                // Reached at the second-to-last index when the time lies past the last point,
                // pairing it with a copy of the first moved forward 1440; with two points this is
                // the same pass, i = 0, as the branch above.
                first = last;
                last = this.points.get(0);
                Point copy = new Point(last.time+1440, last.getLightPrimitive());
                copy.flags = last.flags;
                last = copy;
                between = true;
            }

            LightPrimitive prim = first.getLightPrimitive().copy();
            LightPrimitive next = last.getLightPrimitive().copy();

            // Flattening applies only when normalize is set; the single-point branch below copies
            // stored levels without it.
            if (normalize) {
                prim.flatten();
                next.flatten();
            }

            if (between) {
                updateOnRebootQuiet = false;
                for (M.VisualID id : first.getLightPrimitive().visuals()) {
                    short s1 = prim.get(id);
                    short s2 = next.get(id);

                    // True only when the pair lies in the flag-2 night stretch and its start is
                    // not the sunrise point; it depends only on the pair, not on the visual.
                    updateOnRebootQuiet = first.has((byte) 2) && !first.has((byte) 6) && last.has((byte) 2);

                    // Two points on one minute would divide by zero; with a span of 1 the formula
                    // still yields the earlier point's level, since time minus first.time is 0.
                    float timeDiff = last.time - first.time;
                    if (timeDiff == 0)
                        timeDiff = 1;

                    // Evaluates s1 + slope * (time - first.time); levels 0 at 480 and 1000 at 540
                    // give slope 16.67 and 500 at 510. For wrapped pairs, the shifted copy's time
                    // makes the span cross midnight.
                    float slope = (s2 - (float) s1) / timeDiff;
                    updated.add(id, (short) Math.round(slope * time + (s1 - (float) first.time * slope)));
                }
            } else if (!first.equals(last))
                continue;
            else {
                // Reached when first equals its next point, as for a lone point; its stored levels
                // are copied and its own flag 2 is reported.
                for (M.VisualID id : first.getLightPrimitive().visuals()) {
                    updated.add(id, first.getLightPrimitive().get(id));
                }

                updateOnRebootQuiet = first.has((byte) 2);
            }

            // Any pass that gets here ends the scan, so at most one pair contributes.
            break;
        }
        return new Pair<>(updated, updateOnRebootQuiet);
    }

    // Flag 6 marks the sunrise point, flag 10 the sunset point and flag 2 the points from sunset to sunrise
    public void fixFlags() {
        //Set the secondary points for sunset/sunrise if they don't exist
        if (points.size() > 1 && (getSunrisePoint() == null || getSunsetPoint() == null)) {
            // With at least two points and a sun flag missing, the largest rise in average level
            // from a point to its next marks that point as sunrise, and the largest fall marks the
            // point after it as sunset. Without any rise or fall, the first and last points are
            // used. Averages 0, 600, 600, 0 give diffs 600, 0, -600, 0, so the first point becomes
            // sunrise and the fourth sunset.
            Point riseFront = points.get(0);
            Point fallBack = points.get(points.size() - 1);

            int fallDiff = 0, riseDiff = 0;
            for (Point point : points) {
                short front = point.getLightPrimitive().averageValue(null);
                short back = point.next.getLightPrimitive().averageValue(null);
                int diff = back - front;

                // Strict comparisons keep the earliest pair on ties.
                if (diff > riseDiff) {
                    riseFront = point;
                    riseDiff = diff;
                }

                if (diff < fallDiff) {
                    fallBack = point.next;
                    fallDiff = diff;
                }
            }

            // Only the missing flag is assigned; an existing sunrise or sunset point is kept even
            // when the other is inferred.
            if (getSunrisePoint() == null)
                riseFront.set((byte) 6);
            if (getSunsetPoint() == null)
                fallBack.set((byte) 10);
        }

        Point sunrise = getSunrisePoint();
        Point sunset = getSunsetPoint();

        // Flag 2 is then synced to the sun points as judged by TimeUtilities.timeIsBetween; a
        // point matching neither test keeps its flag.
        if (sunrise != null && sunset != null)
            for (Point point : points) {
                if (TimeUtilities.timeIsBetween(point.time, sunset.time, sunrise.time))
                    point.set((byte) 2);
                else if (TimeUtilities.timeIsBetween(point.time, sunrise.time, sunset.time))
                    point.unset((byte) 2);
            }
    }

    /**
     * First point in list order carrying the flag, or null.
     */
    public Point getSunrisePoint() {
        for (Point point : points)
            if (point.has((byte) 6))
                return point;

        return null;
    }

    public Point getSunsetPoint() {
        for (Point point : points)
            if (point.has((byte) 10))
                return point;

        return null;
    }

    /**
     * Rounds both sun times to whole hours, in minutes, or returns null unless both exist;
     * Math.round rounds halves up, so 510 becomes 540, and 1430 becomes 1440 rather than 0.
     */
    public android.util.Pair<Integer, Integer> getSunriseSunsetHours() {
        Point sunrise = getSunrisePoint();
        Point sunset = getSunsetPoint();

        if (sunrise == null || sunset == null)
            return null;

        return new android.util.Pair<>(Math.round(sunrise.time / 60f) * 60, Math.round(sunset.time / 60f) * 60);
    }

    /**
     * Returns the first point whose next neighbour sits on the same minute but is a different
     * point; updatePoint keeps separating pairs until this returns null.
     */
    private android.util.Pair<Point, Point> getBadPointsToMove() {
        for (Point point : points) {
            if (point.time == point.next.time && !point.equals(point.next))
                return new android.util.Pair<>(point, point.next);
        }

        return null;
    }

    public void updateSelectedPoint(int currentPos, Float snap) {
        updateSelectedPoint(currentPos, false, snap);
    }

    /**
     * currentTime follows the moved point so getSelected keeps finding it under M.MYAI; with
     * nothing selected, the snapped currentPos is still returned.
     */
    public void updateSelectedPoint(int currentPos, boolean sunInvariant, Float snap) {
        Point selected = getSelected();

        this.currentTime = updatePoint(selected, currentPos, sunInvariant, snap);
    }

    public int updatePoint(Point point, int currentPos, Float snap) {
        return updatePoint(point, currentPos, false, snap);
    }

    /**
     * Dragging the sunrise or sunset point takes the constrained path that stretches the rest of
     * the day around it; any other point, or null, is only kept between its neighbours. A null
     * snap means 1-minute steps.
     */
    public int updatePoint(Point point, int currentPos, boolean sunInvariant, Float snap) {
        float minuteIncrements = snap == null ? 1f : snap;

        // Rescaling measures every point from prevTime; sunInvariant refreshes that snapshot from
        // current times, and without it the snapshot left by an earlier call is used.
        if (sunInvariant)
            for (Point p : points)
                p.prevTime = p.time;

        // The anchor is the opposite sun point: sunset when sunrise is dragged, sunrise when
        // sunset is dragged.
        Point sunPoint = point != null && point.has((byte) 6) ? getSunsetPoint() : (point != null && point.has((byte) 10) ? getSunrisePoint() : null);
        if (point != null && sunPoint != null) {
            int newPos = (int) (Math.round(currentPos / minuteIncrements) * minuteIncrements) % 1440;

            // Counts other points inside the arc from the dragged point's previous time to the
            // anchor's (posBelow) and outside it (posAbove), each starting at 1 so even an empty
            // arc reserves a slot.
            int posBelow = 1, posAbove = 1;
            for (Point p : points) {
                if (p.equals(point) || p.equals(sunPoint))
                    continue;
                else if (TimeUtilities.timeIsBetween(p.prevTime, point.prevTime, sunPoint.prevTime))
                    posBelow++;
                else
                    posAbove++;
            }

            // The dragged point must stay at least posAbove minutes after the anchor and posBelow
            // minutes before it. Anchor 1080 with posAbove 3 and posBelow 2 gives lowest 1083 and
            // highest 1078; that range wraps midnight, so newPos 1082 lies in the forbidden gap
            // and goes to the nearer bound, 1083.
            int lowestPos = (sunPoint.time + posAbove * (int) INTERVAL_SM()) % 1440;
            int highestPos = (sunPoint.time + (1440 - posBelow * (int) INTERVAL_SM())) % 1440;

            if (lowestPos < highestPos)
                newPos = Math.min(Math.max(newPos, lowestPos), highestPos);
            else if (newPos > highestPos && newPos < lowestPos) {
                newPos = Math.abs(highestPos - newPos) > Math.abs(lowestPos - newPos) ? lowestPos : highestPos;
            }

            point.time = newPos;

            // Arc lengths forward from the anchor to the dragged point before and after the move,
            // with partnerPrev and partner the rest of the day. Sunset anchor 1080 with sunrise
            // moved from 480 to 420 gives totalPrev 840, partnerPrev 600, total 780, partner 660.
            int totalPrev = (point.prevTime < sunPoint.prevTime ? point.prevTime + 1440 : point.prevTime) - sunPoint.prevTime;
            int partnerPrev = 1440 - totalPrev;
            int total = (point.time < sunPoint.time ? point.time + 1440 : point.time) - sunPoint.time;
            int partner = 1440 - total;

            // Each other point keeps its relative place in its arc: those between the dragged
            // point and the anchor scale by partner/partnerPrev from the dragged point's new time,
            // the rest by total/totalPrev from the anchor. In the example, a point at 540 lies 60
            // after the old sunrise; 60*660/600 is 66, so it moves to 486. Division truncates, and
            // Math.max avoids dividing by zero.
            for (Point p : points) {
                if (p.equals(point) || p.equals(sunPoint))
                    continue;
                else if (TimeUtilities.timeIsBetween(p.prevTime, point.prevTime, sunPoint.prevTime)) {
                    int diff = p.prevTime < point.prevTime ? p.prevTime + 1440 : p.prevTime;
                    diff -= point.prevTime;
                    diff = (diff * partner) / Math.max(partnerPrev, 1);
                    p.time = (point.time + diff) % 1440;
                } else {
                    int diff = p.prevTime < sunPoint.prevTime ? p.prevTime + 1440 : p.prevTime;
                    diff -= sunPoint.prevTime;
                    diff = (diff * total) / Math.max(totalPrev, 1);
                    p.time = (sunPoint.prevTime + diff) % 1440;
                }

                p.time = (int) (Math.round(p.time / INTERVAL_SM()) * INTERVAL_SM());
            }

            // Scaling and truncation can put two points on one minute. For each non-sun point of
            // such a pair, a bound walks outward until it finds a gap over 10 minutes. The run
            // from the collision to that bound then shifts 10 minutes into the gap, and the pair
            // search restarts.
            android.util.Pair<Point, Point> bad = getBadPointsToMove();
            while (bad != null) {
                Point topBound = null, bottomBound = null;

                if (!bad.first.hasAny(new byte[]{6, 10})) {
                    topBound = bad.first;
                }
                if (!bad.second.hasAny(new byte[]{6, 10})) {
                    bottomBound = bad.second;
                }

                while (bottomBound != null || topBound != null) {
                    if (bottomBound != null && TimeUtilities.minuteDifference(bottomBound.next.time, bottomBound.time) > 10) {
                        Point b = bad.second;
                        while (!b.equals(bottomBound.next)) {
                            b.time = (b.time + 10) % 1440;
                            b = b.next;
                        }
                    } else if (topBound != null && TimeUtilities.minuteDifference(topBound.time, topBound.prev.time) > 10) {
                        Point b = bad.first;
                        while (!b.equals(topBound.prev)) {
                            // Adding 1430 modulo 1440 moves back 10 minutes without going
                            // negative.
                            b.time = (b.time + 1430) % 1440;
                            b = b.prev;
                        }
                    } else {
                        // No gap yet: each side widens by one point, and a side stops once its
                        // bound is a sun point, so a sun point is the last bound tried.
                        if (topBound != null) {
                            if (topBound.hasAny(new byte[]{6, 10})) {
                                topBound = null;
                            } else {
                                topBound = topBound.prev;
                            }
                        }
                        if (bottomBound != null) {
                            if (bottomBound.hasAny(new byte[]{6, 10})) {
                                bottomBound = null;
                            } else {
                                bottomBound = bottomBound.next;
                            }
                        }

                        continue;
                    }

                    // After one shift both bounds are cleared so the outer loop re-checks
                    // collisions from scratch.
                    topBound = null;
                    bottomBound = null;
                }

                bad = getBadPointsToMove();
            }

            sort();
            return newPos;
        }

        // Plain path: the snapped minute is not wrapped and is valid only within 0..1440 and,
        // unless the point is alone, between its neighbours' times. Failed candidates retry at
        // alternating, growing offsets; start 600 with step 15 tries 615, 585, 630, 570.
        int newPos = (int) (Math.round(currentPos / minuteIncrements) * minuteIncrements);
        int start = newPos;
        int step = Math.max(1, (int) minuteIncrements);
        boolean valid = false;
        boolean forward = false;
        int count = 0;
        while (!valid && count <= 2 * (Math.abs(start) + 1440)) {
            // The loop stops at a valid time, or once every candidate within the day has been tried.
            valid = newPos >= 0 && newPos <= 1440 && (points.size() == 1
                    || TimeUtilities.timeIsBetween(newPos, point == null ? 0 : point.prev.time, point == null ? 1440 : point.next.time));

            if (!valid) {
                count += step;
                forward = !forward;
                if (forward)
                    newPos += count;
                else
                    newPos -= count;
            }
        }

        // If no candidate passed, the point keeps its old time; a null point leaves the last
        // candidate as the result.
        if (!valid && point != null)
            newPos = point.time;
        if (point != null)
            point.time = newPos;
        sort();
        return newPos;
    }

    /**
     * The first device with a PointSchedule supplies the points, and each visual it lacks is
     * filled at every point's minute from the first device that owns that visual, using its
     * unnormalized interpolated level. The cache key is the CRC list in device order. Returns null
     * when no device has a PointSchedule.
     */
    public static PointSchedule collapsedSchedule(List<TDevice> devices) {
        List<Short> crc = new List<>();
        for (TDevice toCollapse : devices)
            if (toCollapse.visuals != null && toCollapse.schedule instanceof PointSchedule)
                crc.add(toCollapse.schedule.crc(toCollapse, (short)-1));

        //If this collapsed schedule was recently made, return it
        for (Map.Entry<List<Short>, PointSchedule> cached : recentCollapsed) {
            // A hit returns a new PointSchedule built from the cached one, not the cached object.
            if (cached.getKey().elementsEqual(crc))
                return new PointSchedule(cached.getValue());
        }

        // A list of every visual across all the devices
        List<M.VisualID> allVisuals = new List<>();
        // Visuals of every device, without duplicates, in first-seen order.
        for (TDevice toCollapse : devices)
            if (toCollapse.visuals != null)
                for (M.VisualID visual : toCollapse.visuals.values())
                    if (!allVisuals.contains(visual))
                        allVisuals.add(visual);

        //The device to use as the base
        TDevice found = devices.first(it -> it.schedule instanceof PointSchedule);
        if (found != null && found.schedule instanceof PointSchedule) {
            PointSchedule base = (PointSchedule) found.schedule;
            // The base's visuals are read from its first point only.
            List<M.VisualID> baseVisuals = base.points.size() > 0 ? base.points.get(0).getLightPrimitive().visuals() : new List<>();

            // The collapsed schedule that will be returned
            PointSchedule collapsed = new PointSchedule(base);

            // Inter-mix the primitives of the other schedules
            for (M.VisualID it : allVisuals) {
                if (baseVisuals.contains(it))
                    continue;

                // A visual owned only by devices without a PointSchedule finds no source and stays
                // absent.
                TDevice visualsFind = devices.first(t -> t.visuals != null && t.visuals.values().contains(it) && t.schedule instanceof PointSchedule);
                if (visualsFind != null && visualsFind.schedule instanceof PointSchedule) {
                    for (Point point : collapsed.points)
                        point.getLightPrimitive().add(it, ((PointSchedule) visualsFind.schedule).getIntensitiesAtTime(point.time, false).getValue0().get(it));
                }
            }

            //Cache this schedule
            recentCollapsed.add(0, new AbstractMap.SimpleEntry<>(crc, collapsed));

            //Clear out the older schedules
            while (recentCollapsed.size() > 10)
                recentCollapsed.remove(recentCollapsed.size()-1);

            return new PointSchedule(collapsed);
        }

        return null;
    }

    public static PointSchedule defaultSchedule() {
        return defaultSchedule(null);
    }

    /**
     * Builds a preset day over the LED visuals of the given list, or every LED when visuals is
     * null, with Brightness 1000 in every point. Under M.MYAI: off at 08:00 as sunrise, 600 per
     * LED at 09:00 and 18:00, off at 19:00 as sunset.
     */
    public static PointSchedule defaultSchedule(List<M.VisualID> visuals) {
        if (M.MYAI) {
            List<M.VisualID> leds = new List<>();
            if (visuals != null)
                leds = visuals.filter(M.VisualID::isLed);
            else
                Collections.addAll(leds, M.VisualID.allLed());

            Hashtable<M.VisualID, Short> blackVisuals = new Hashtable<M.VisualID, Short>() {{
                put(M.VisualID.Brightness, (short) 1000);
            }};
            leds.each(led -> blackVisuals.put(led, (short) 0));
            LightPrimitive blackLightPrimitive = new LightPrimitive(blackVisuals);

            Hashtable<M.VisualID, Short> fullVisuals = new Hashtable<M.VisualID, Short>() {{
                put(M.VisualID.Brightness, (short) 1000);
            }};
            leds.each(led -> fullVisuals.put(led, (short) 600));
            LightPrimitive fullLightPrimitive = new LightPrimitive(fullVisuals);

            Point point1 = new Point(8 * 60, blackLightPrimitive.copy());
            point1.set((byte) 6);
            Point point2 = new Point(9 * 60, fullLightPrimitive.copy());
            Point point3 = new Point(18 * 60, fullLightPrimitive.copy());
            Point point4 = new Point(19 * 60, blackLightPrimitive.copy());
            point4.set((byte) 10);

            PointSchedule schedule = new PointSchedule(new byte[][]{});
            schedule.add(point1);
            schedule.add(point2);
            schedule.add(point3);
            schedule.add(point4);

            return schedule;
        } else {
            // Otherwise the day goes from off at 08:00 (sunrise) through a mix at 08:30 to full at
            // 09:00, holds until 15:00, shifts to another mix at 15:30 and ends at 16:00 (sunset);
            // moonlight LEDs are 0 while full.
            List<M.VisualID> leds = new List<>();
            if (visuals != null)
                leds = visuals.filter(M.VisualID::isLed);
            else
                Collections.addAll(leds, M.VisualID.allLed());

            Hashtable<M.VisualID, Short> blackVisuals = new Hashtable<M.VisualID, Short>() {{
                put(M.VisualID.Brightness, (short) 1000);
            }};
            leds.each(led -> blackVisuals.put(led, (short) 0));
            LightPrimitive blackLightPrimitive = new LightPrimitive(blackVisuals);

            Hashtable<M.VisualID, Short> fullVisuals = new Hashtable<M.VisualID, Short>() {{
                put(M.VisualID.Brightness, (short) 1000);
            }};
            leds.each(led -> fullVisuals.put(led, (short) (led.isMoonlight() ? 0 : 1000)));
            LightPrimitive fullLightPrimitive = new LightPrimitive(fullVisuals);

            Point point1 = new Point(8 * 60, blackLightPrimitive.copy());
            point1.set((byte) 6);
            Point point2 = new Point(8 * 60 + 30, new LightPrimitive(new Hashtable<M.VisualID, Short>() {{
                put(M.VisualID.Brightness, (short) 1000);
            }}));
            // Listed LEDs get 500 at 08:30; any other LED gets 0.
            for (M.VisualID it : leds) {
                switch (it) {
                    case RoyalBlue:
                    case Blue:
                    case UV:
                    case Violet:
                    case Cyan:
                    case WarmWhite:
                    case BlueAndWhite:
                        point2.getLightPrimitive().add(it, (short) 500);
                        break;
                    default:
                        point2.getLightPrimitive().add(it, (short) 0);
                        break;
                }
            }
            Point point3 = new Point(9 * 60, fullLightPrimitive.copy());
            Point point4 = new Point(15 * 60, fullLightPrimitive.copy());
            Point point5 = new Point(15 * 60 + 30, new LightPrimitive(new Hashtable<M.VisualID, Short>() {{
                put(M.VisualID.Brightness, (short) 1000);
            }}));
            for (M.VisualID it : leds) {
                switch (it) {
                    case RoyalBlue:
                    case Blue:
                    case WarmWhite:
                    case CoolWhite:
                        point5.getLightPrimitive().add(it, (short) 500);
                        break;
                    case UV:
                    case Violet:
                        point5.getLightPrimitive().add(it, (short) 1000);
                        break;
                    case Cyan:
                        point5.getLightPrimitive().add(it, (short) 250);
                        break;
                    default:
                        point5.getLightPrimitive().add(it, (short) 0);
                        break;
                }
            }
            Point point6 = new Point(16 * 60, blackLightPrimitive.copy());
            point6.set((byte) 10);
            // At sunset, non-moonlight LEDs are off and moonlight LEDs stay at 250.
            point6.getLightPrimitive().visuals().filter(M.VisualID::isLed).each(led -> {
                point6.getLightPrimitive().set(led, led.isMoonlight() ? (short) 250 : (short) 0);
            });

            PointSchedule schedule = new PointSchedule(new byte[][]{});
            schedule.intensity = 500;
            schedule.add(point1);
            schedule.add(point2);
            schedule.add(point3);
            schedule.add(point4);
            schedule.add(point5);
            schedule.add(point6);
            // With any moonlight LED, moonlight alone runs at 1000 from 16:30 to 18:30, then
            // everything is off at 19:00.
            if (leds.contains(M.VisualID::isMoonlight)) {
                Point point7 = new Point(16 * 60 + 30, blackLightPrimitive.copy());
                point7.getLightPrimitive().visuals().filter(M.VisualID::isLed).each(led -> {
                    point7.getLightPrimitive().set(led, led.isMoonlight() ? (short) 1000 : (short) 0);
                });
                Point point8 = new Point(18 * 60 + 30, blackLightPrimitive.copy());
                point8.getLightPrimitive().visuals().filter(M.VisualID::isLed).each(led -> {
                    point8.getLightPrimitive().set(led, led.isMoonlight() ? (short) 1000 : (short) 0);
                });
                Point point9 = new Point(19 * 60, blackLightPrimitive.copy());
                schedule.add(point7);
                schedule.add(point8);
                schedule.add(point9);
            }

            return schedule;
        }
    }

    /**
     * Two all-off points over every LED, at 08:00 as sunrise and 16:00 as sunset, with intensity
     * 500.
     */
    public static PointSchedule zeroSchedule() {
        List<M.VisualID> leds = new List<>();
        Collections.addAll(leds, M.VisualID.allLed());

        Hashtable<M.VisualID, Short> blackVisuals = new Hashtable<M.VisualID, Short>() {{
            put(M.VisualID.Brightness, (short) 1000);
        }};
        leds.each(led -> blackVisuals.put(led, (short) 0));
        LightPrimitive blackLightPrimitive = new LightPrimitive(blackVisuals);

        Point point1 = new Point(8 * 60, blackLightPrimitive.copy());
        point1.set((byte) 6);
        Point point2 = new Point(16 * 60, blackLightPrimitive.copy());
        point2.set((byte) 10);

        PointSchedule schedule = new PointSchedule(new byte[][]{});
        schedule.intensity = 500;
        schedule.add(point1);
        schedule.add(point2);

        return schedule;
    }

    /**
     * Any value other than Sinusoidal or Parabolic, null included, takes arcSchedule's linear
     * path.
     */
    public enum CurveType {
        Linear,
        Sinusoidal,
        Parabolic
    }

    /**
     * A raised sine that is 0 at x 0 and 1 and peaks at 1 for x 0.5; x 0.25 gives 0.5.
     */
    static double sinusoidal(double x) {
        return (Math.sin(2 * Math.PI * (x - .25)) / 2) + .5;
    }

    /**
     * Sunrise and sunset default to 08:00 and 17:00 and are off points with Brightness 1000.
     * constrain must be non-null; its visuals decide what every point carries and cap each LED's
     * level.
     */
    public static PointSchedule arcSchedule(Short sunrise, Short sunset, CurveType curveType, LightPrimitive constrain) {
        int minSunrise = sunrise == null ? 8 * 60 : sunrise;
        int minSunset = sunset == null ? 17 * 60 : sunset;

        // Daylight length, wrapping midnight when sunrise is not before sunset; 1320 and 360 give
        // 120 + 360 = 480, and equal times give 1440.
        int sunsetTime = (minSunrise >= minSunset ? (1440 - minSunrise) + minSunset : minSunset - minSunrise);
        List<M.VisualID> leds = constrain.visuals();

        Hashtable<M.VisualID, Short> blackVisuals = new Hashtable<>();
        leds.each(led -> blackVisuals.put(led, (short) 0));
        LightPrimitive blackLightPrimitive = new LightPrimitive(blackVisuals);
        blackLightPrimitive.set(M.VisualID.Brightness, (short) 1000);

        PointSchedule schedule = new PointSchedule(new byte[][]{});

        Point point1 = new Point(minSunrise, blackLightPrimitive.copy());
        point1.set((byte) 6);

        schedule.add(point1);

        // Daylight is cut into 10 equal parts; 480 to 1020 gives 54-minute steps, so marks at 534,
        // 588 and so on.
        int points = 10;
        double timeInc = (sunsetTime / (double) points);

        //Sinusoidal or parabolic
        if (curveType == CurveType.Sinusoidal || curveType == CurveType.Parabolic)
            for (int i = 1; i < points; i++) {
                double inc = Math.min(Math.max((int)(minSunrise + i * timeInc) % 1440, 0), 1440);

                LightPrimitive midLightPrimitive = blackLightPrimitive.copy();
                for (M.VisualID visual : midLightPrimitive.visuals()) {
                    if (visual.isLed() && !visual.isMoonlight()) {
                        double percentage;
                        if (curveType == CurveType.Sinusoidal)
                            percentage = sinusoidal((double) i/points);
                        else
                            percentage = parabolic((double) i/points);

                        // Non-moonlight LEDs get constrain's level scaled by the curve at i/10 and
                        // capped to 0..1000; at i 5 both curves return 1. Moonlight LEDs stay at
                        // 0.
                        midLightPrimitive.set(visual, (short)Math.min(Math.max(0, constrain.get(visual) * percentage), 1000));
                    }
                }

                schedule.add(new Point((int)inc, midLightPrimitive));
            }
        //Linear
        else {
            // Linear places flat constrained levels at the first and ninth marks, so levels ramp
            // straight from sunrise to them and down to sunset.
            int sunRiseSet = Math.min(Math.max((int)(minSunrise + 1 * timeInc) % 1440, 0), 1440);
            int sunSetRise = Math.min(Math.max((int)(minSunrise + (points-1) * timeInc) % 1440, 0), 1440);
            LightPrimitive midLightPrimitive = blackLightPrimitive.copy();
            for (M.VisualID visual : midLightPrimitive.visuals())
                if (visual.isLed() && !visual.isMoonlight())
                    midLightPrimitive.set(visual, (short)Math.min(Math.max(0, constrain.get(visual)), 1000));

            schedule.add(new Point(sunRiseSet, midLightPrimitive.copy()));
            schedule.add(new Point(sunSetRise, midLightPrimitive.copy()));
        }


        Point point6 = new Point(minSunset, blackLightPrimitive.copy());
        point6.set((byte) 10);

        schedule.add(point6);

        return schedule;
    }

    /**
     * Downward parabola, 0 at x 0 and 1 and 1 at x 0.5; x 0.25 gives 1 - 0.0625*4 = 0.75.
     */
    static double parabolic(double x) {
        return -((x - .5) * (x - .5) * 4) + 1;
    }

    @Override
    public float INTERVAL_LG() {
        return 15f;
    }

    /**
     * The 1-minute step rounds new and rescaled points and spaces other points from a dragged sun
     * point.
     */
    @Override
    public float INTERVAL_SM() {
        return 1f;
    }
}
