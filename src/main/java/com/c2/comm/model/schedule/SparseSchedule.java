package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.utilities.TimeUtilities;

import org.javatuples.Pair;

/**
 * Block schedule of single dose points whose durations are kept in seconds
 */
public class SparseSchedule extends BlockSchedule {

    public SparseSchedule(byte[][] bytes) {
        super(M.PrimitiveType.DoseV1, bytes);
    }

    public SparseSchedule(Schedule other) {
        super(other);
    }

    @Override
    public void delete(Point point) {
        if (point == null) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i) == point) {
                points.remove(i);
                break;
            }
        }
        sort();
    }

    /**
     * Sums the dose volume of every point except exclude, which is matched by reference; pass null
     * to count all points.
     */
    public int dailyDosage(Point exclude) {
        int dosageTotal = 0;
        for (Point pt : points) {
            if (exclude == pt) {
                continue;
            }
            Object dose = pt.getDosePrimitive().get(M.PumpParameterEntry.DoseVolume);
            if (dose instanceof Integer) {
                // A point carrying entry 32 treats DoseVolume as a per-unit rate, so it is
                // multiplied by the point's duration; otherwise DoseVolume is already the whole
                // dose.
                if (pt.getDosePrimitive().has(DosePrimitive.FLAG_CONSTANT)) {
                    dosageTotal += (int) dose * pt.getDuration();
                } else {
                    dosageTotal += (int) dose;
                }
            }
        }
        return dosageTotal;
    }

    /**
     * Total of DoseDuration in seconds over all points except exclude; it unboxes directly, so a
     * point without a DoseDuration entry fails here.
     */
    public int dailyDuration(Point exclude) {
        int duration = 0;   //In seconds
        for (Point pt : points) {
            if (exclude == pt) {
                continue;
            }
            duration += (Integer) pt.getDosePrimitive().get(M.PumpParameterEntry.DoseDuration);
        }
        return duration;
    }

    public int doseBetween(int minute, int end) {
        int dosageTotal = 0;
        for (Point pt : points) {
            // An end of 0 is read as midnight at the end of the day (1440), so a point running up
            // to midnight still overlaps late ranges.
            int between = TimeUtilities.overlap(minute, end, pt.getStart(), pt.getEnd() == 0 ? 1440 : pt.getEnd());
            if (0 < between) {
                Object dose = pt.getDosePrimitive().get(M.PumpParameterEntry.DoseVolume);
                if (pt.getDosePrimitive().has(DosePrimitive.FLAG_CONSTANT) && dose instanceof Integer) {
                    dosageTotal += (int) dose * between;
                } else if (0 < pt.getDuration()) {
                    // Without entry 32 the dose is spread evenly over the point's duration, so
                    // only the overlapping share is counted; points with no duration add nothing.
                    dosageTotal += (int) dose * between / pt.getDuration();
                }
            }
        }
        return dosageTotal;
    }

    /**
     * Splits dosageExtra across the points in proportion to their DoseDuration. With dosageExtra
     * 100 and durations 600 and 1800, the points get 25 and 75. Each duration counts as at least
     * 1, so a zero-length point still gets a share.
     */
    public void redistributeDosage(int dosageExtra, Point exclude) {
        double duration = dailyDuration(exclude);
        if (duration == 0) {
            for (Point pt : points) {
                if (pt != exclude) {
                    duration++;
                }
            }
        }
        for (Point pt : points) {
            if (pt == exclude) {
                continue;
            }
            int ptDuration = (int) pt.getDosePrimitive().get(M.PumpParameterEntry.DoseDuration);
            // If every other point has duration 0, each counts as 1, so the extra dose is split
            // evenly among them.
            double dosageShare = (double) dosageExtra * Math.max(1, ptDuration) / duration;
            pt.getDosePrimitive().set(M.PumpParameterEntry.DoseVolume, (int) Math.round(dosageShare));
        }
    }

    public Pair<Integer, Integer> getInsertTime(int startMinute, float snapInterval) {
        return this.getInsertTime(startMinute, 5, snapInterval);
    }

    /**
     * Get next available insert time (minute) based on existing points
     *
     * @param startMinute  minute of day
     * @param increment    length of the inserted range in minutes
     * @param snapInterval step in minutes that times snap to
     * @return (start, end)
     */
    public Pair<Integer, Integer> getInsertTime(int startMinute, int increment, float snapInterval) {
        //Try `attemptRange` minutes before and after, spreading outward by the snap interval
        int attemptRange = 1440; // The whole day
        int time = startMinute;
        // Centres the range on startMinute, wrapping below midnight. With startMinute 2 and
        // increment 5, from is 1440 + 2 - 2 = 1440 and to is 2 + 3 = 5.
        int from = Math.min((time - increment / 2 + 1440) % 1440, 1440);
        int to = (time + (increment - increment / 2)) % 1440;
        int fromSnap = (int) (Math.round(Math.max(0, from) / snapInterval) * snapInterval) % 1440;
        int toSnap = (int) (Math.round(to / snapInterval) * snapInterval) % 1440;
        boolean before = true;  //Alternate offsets on either side of startMinute
        int dt = 0;
        // Tries offsets dt, then 1440 - dt, for the same dt, so the search moves out by one snap
        // step on alternate sides until a free slot is found or a whole day has been tried.
        for (; !isTimeValid(null, (fromSnap + (before ? dt : 1440 - dt)) % 1440, (toSnap + (before ? dt : 1440 - dt)) % 1440) && dt < attemptRange; before = !before) {
            if (before) {
                dt += (int) snapInterval;
            }
        }
        int from2 = (fromSnap + (before ? dt : (1440 - dt))) % 1440;
        int to2 = (toSnap + (before ? dt : (1440 - dt))) % 1440;
        // The loop can end because the range ran out rather than because a slot was found, so the
        // final candidate is checked again.
        if (!isTimeValid(null, from2, to2)) {
            return null;
        }
        return new Pair<>(from2, to2);
    }

    /**
     * Moves the point to the nearest free slot, keeping its duration
     */
    public void move(final Point point, int rawStart, float snapInterval) {
        //Try `range` minutes before and after, spreading outward by the snap interval
        int range = 1440;   //Entire day
        // Leftover seconds in the end time mean the true end is inside the next minute, so the
        // trial range is one minute longer to cover it.
        int second = point.getSecondEnd() % 60;
        int from = Math.min(rawStart, 1440);
        int fromSnap = (int) (Math.round(Math.max(0, from) / snapInterval) * snapInterval) % 1440;
        int to = (fromSnap + point.getDuration() + (second > 0 ? 1 : 0)) % 1440;
        boolean before = true;  //Alternate before and after
        int delta = 0;
        for (; !isTimeValid(point, (fromSnap + (before ? delta : 1440 - delta)) % 1440, (to + (before ? delta : 1440 - delta)) % 1440) && delta < range; before = !before) {
            if (before) {
                delta += (int) snapInterval;
            }
        }
        int from2 = (fromSnap + (before ? delta : (1440 - delta))) % 1440;
        int to2 = (to + (before ? delta : (1440 - delta))) % 1440;
        // Takes back the extra minute added for leftover seconds before the times are stored.
        if (second > 0) {
            to2 = (to2 - 1 + 1440) % 1440;     //Pick up missed second
        }
        if (isTimeValid(point, from2, to2)) {
            setPointTimes(point, from2, to2);
            //Correct duration if adjusting for end time truncation
            int duration = (int) point.getDosePrimitive().get(M.PumpParameterEntry.DoseDuration);
            // setPointTimes keeps only whole minutes, so the leftover seconds are added back to
            // the duration.
            point.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, duration + second);
            sort();
        }
    }

    /**
     * Automatically updates duration to match new times, assumes volume constant
     *
     * @param point the point to update
     * @param start Minute of day
     * @param end   Minute of day
     */
    @Override
    public void setPointTimes(final Point point, final Integer start, final Integer end) {
        if (start != null && end != null) {
            point.setStart(start);
            // The duration wraps past midnight. A start of 1380 and an end of 60 give (1440 - 1380
            // + 60) % 1440 = 120 minutes, which is 7200 seconds. Equal start and end give 0.
            int duration = (1440 - point.getStart() + end) % 1440 * 60;
            point.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, duration);
        } else if (start != null) {
            int second = point.getSecondEnd() % 60;
            int oldEnd = point.getEnd();
            point.setStart(start);
            // When only the start changes, the old end and its leftover seconds are kept.
            int duration = (1440 - point.getStart() + oldEnd) % 1440 * 60 + second;
            point.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, duration);
        } else if (end != null) {
            int duration = (1440 - point.getStart() + end) % 1440 * 60;
            point.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, duration);
        }
    }

    @Override
    protected boolean isTimeValid(Point exclude, int start, int end) {
        boolean invalid = false;
        // Only ranges that go forward within the day and are not empty are accepted.
        if (start != end && start <= end) {
            for (Point other : points) {
                int fromInt = other.getStart();
                int toInt = other.getEnd();
                // A point whose end has leftover seconds takes up part of its next minute, so its
                // end is pushed forward by one minute for the overlap test.
                if (other.getSecondEnd() % 60 > 0) {
                    toInt = (toInt + 1) % 1440;     //Catch last second
                }
                boolean startOverEnd = fromInt >= toInt;
                if (other == exclude) {
                    continue;
                }
                if (fromInt == toInt) {
                    // An existing point whose start equals its end is treated as filling the whole
                    // day, so nothing else can fit.
                    return invalid;     //Point spans the whole day
                }
                if (startOverEnd) {
                    //Point wraps past midnight
                    if (start < end && (checkBoundOverlap(0, toInt, start, end) || checkBoundOverlap(fromInt, 1440, start, end))) {
                        return invalid;
                    }
                    // Because of the check at the top, start is never greater than end here, so
                    // this branch and the one under the else below are never reached.
                    if (start > end) {
                        return invalid;
                    }
                } else {
                    if (start < end && checkBoundOverlap(fromInt, toInt, start, end)) {
                        return invalid;  //Intersects, don't add
                    }
                    if (start > end && (checkBoundOverlap(fromInt, toInt, start, 1440) || checkBoundOverlap(fromInt, toInt, 0, end))) {
                        return invalid;
                    }
                }
            }
            return true;
        }
        return invalid;
    }

    @Override
    public float INTERVAL_LG() {
        return 15.0F;
    }

    @Override
    public float INTERVAL_SM() {
        return 1.0F;
    }
}
