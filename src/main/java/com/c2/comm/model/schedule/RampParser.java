/*
 * Turns a byte array of ramp XML into a PointSchedule, or returns null if anything is wrong with
 * it. A pull parser reads a version and a checksum from fixed tag positions, then gathers time,
 * intensity and color tags inside the colors element into Points keyed by time. The result is
 * rejected if the version is out of range, the checksum does not match one computed again from the
 * raw colors text, or there are fewer than two points. Any visual a point lacks is interpolated
 * from its nearest neighbours that have it, or set to zero.
 */
package com.c2.comm.model.schedule;

import android.util.Xml;

import com.c2.comm.M;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * Goal: converting a special XML file into a PointSchedule
 */
public class RampParser {

    /**
     * Only versions 1 through this value pass the check before interpolation.
     */
    private static final int SUPPORTED_RAMP_VERSION = 2;

    /**
     * A null namespace makes require match on the tag name alone, since namespace processing is
     * turned off below.
     */
    private static final String ns = null;

    /**
     * @param data the XML to parse
     * @return a PointSchedule if the XML was parseable, or null on failure
     */
    public static PointSchedule parse(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // A second stream over the same bytes lets getChecksum re-read the raw text after the
            // parser has used up the first one.
            ByteArrayInputStream xml = new ByteArrayInputStream(data);

            List<Point> workingPoints = new List<Point>();
            XmlPullParser parser = Xml.newPullParser();
            {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(bais, null);
                // The version element must be the third start tag; if it is not, require throws
                // and the catch returns null.
                parser.nextTag();
                parser.nextTag();
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, ns, "version");
                int rampVersion = 0;
                if (parser.next() == XmlPullParser.TEXT)
                    rampVersion = Integer.parseInt(parser.getText());
                parser.getText();
                // These calls step past the version end tag to the checksum start tag, which
                // assumes the version element holds text.
                parser.nextTag();
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, ns, "checksum");
                int fileChecksum = 0;
                if (parser.next() == XmlPullParser.TEXT)
                    fileChecksum = Integer.parseInt(parser.getText());
                parser.nextTag();

                parser.nextTag();
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, ns, "colors");

                parser.nextTag();

                // These values carry over from one point to the next, so a point that leaves out a
                // tag reuses the last value seen.
                int time = 0;
                short intensity = 0;
                M.VisualID color = M.VisualID.CoolWhite;

                // If the document ends before a colors tag, getName returns null and the resulting
                // exception makes the method return null.
                while (!parser.getName().equals("colors")) {
                    String currentName = parser.getName();
                    System.out.println("Found Tag: " + currentName);
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (currentName.equals("time")) {
                            if (parser.next() == XmlPullParser.TEXT) time = Integer.parseInt(parser.getText());
                        } else if (currentName.equals("intensity")) {
                            if (parser.next() == XmlPullParser.TEXT) intensity = Short.parseShort(parser.getText());
                        } else if (M.VisualID.colorFromAiString(currentName) != null) {
                            color = M.VisualID.colorFromAiString(currentName);
                        }
                    } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                        // When a point closes, it is merged into any existing Point with the same
                        // time, so repeated times add visuals to one Point.
                        if (currentName.equals("point")) {
                            // The lambda needs an effectively final copy of time.
                            int finalTime = time;
                            Point inCollection = workingPoints.first(p -> p.time == finalTime);
                            if (inCollection != null) {
                                inCollection.getLightPrimitive().add(color, intensity);
                            } else {
                                // Every new Point starts with Brightness at 1000 before its color
                                // is added.
                                Point toAdd = new Point(time, new LightPrimitive(new Hashtable<M.VisualID, Short>() {{
                                    put(M.VisualID.Brightness, (short) 1000);
                                }}));
                                toAdd.getLightPrimitive().add(color, intensity);
                                workingPoints.add(toAdd);
                            }
                        }
                    }
                    parser.nextTag();
                }

                // The checksum is computed again from the untouched byte stream, so it covers
                // exactly the colors text in the file.
                if (rampVersion > SUPPORTED_RAMP_VERSION || rampVersion <= 0 || fileChecksum != getChecksum(xml) || workingPoints.size() <= 1) {
                    // this XML is no good
                    return null;
                }

                // The parser has now done its job and filled workingPoints with Points which may
                // be missing LightPrimitive visuals. We need to interpolate any missing colors between
                // entries.

                PointSchedule snapshot = new PointSchedule(new byte[0][]);

                // First get a list of all the visuals that are in any point in the snapshot.
                List<M.VisualID> allVisualsInSnapshot = new List<>();
                for (Point p : workingPoints) {
                    for (M.VisualID visual : p.getLightPrimitive().unorderedVisuals()) {
                        if (!allVisualsInSnapshot.contains(visual)) {
                            allVisualsInSnapshot.add(visual);
                        }
                    }
                }

                // Go through each point in the snapshot. If it doesn't have all visuals, find the
                // nearest neighbor above and below that supports that visual, then interpolate and
                // add that visual to the current point.
                for (Point point : workingPoints) {
                    // Each pass adds one missing visual, so the loop ends once the point has every
                    // visual in the union.
                    M.VisualID missingVisual = allVisualsInSnapshot.first(v -> !point.getLightPrimitive().visuals().contains(v));
                    while (missingVisual != null) {
                        Point above = null;
                        Point below = null;
                        for (Point otherPoint : workingPoints) {
                            // The point itself lacks the visual, so it is never chosen as its own
                            // neighbour.
                            if (!otherPoint.equals(below) && otherPoint.getLightPrimitive().visuals().contains(missingVisual)) {
                                if (below == null || TimeUtilities.minuteDifference(point.time, otherPoint.time) < TimeUtilities.minuteDifference(point.time, below.time)) {
                                    below = otherPoint;
                                }
                            }
                            if (!otherPoint.equals(above) && otherPoint.getLightPrimitive().visuals().contains(missingVisual)) {
                                if (above == null || TimeUtilities.minuteDifference(otherPoint.time, point.time) < TimeUtilities.minuteDifference(above.time, point.time)) {
                                    above = otherPoint;
                                }
                            }
                        }
                        if (above != null && below != null) {
                            // Both times are placed relative to point.time using minuteDifference.
                            // For example, with the point at 120, a neighbour 60 minutes below at
                            // intensity 100 and one 60 minutes above at 300, belowTime is 60 and
                            // aboveTime is 180. The slope is then 200/120 and the intercept 0,
                            // which gives 200.
                            double belowTime = point.time - TimeUtilities.minuteDifference(point.time, below.time);
                            double aboveTime = point.time + TimeUtilities.minuteDifference(above.time, point.time);
                            double slope = ((double) above.getLightPrimitive().get(missingVisual) - (double) below.getLightPrimitive().get(missingVisual)) / (aboveTime - belowTime);
                            double yIntercept = above.getLightPrimitive().get(missingVisual) - aboveTime * slope;

                            // The line is clamped to the range 0 to 2000 before narrowing to
                            // short.
                            int interpolatedIntensity = (int) Math.max(Math.min(2000, slope * point.time + yIntercept), 0);
                            point.getLightPrimitive().add(missingVisual, (short) interpolatedIntensity);
                        } else {
                            // We weren't able to interpolate any value for this visual, so just
                            // set this point to zero for this visual.
                            point.getLightPrimitive().add(missingVisual, (short) 0);
                        }

                        missingVisual = allVisualsInSnapshot.first(v -> !point.getLightPrimitive().visuals().contains(v));
                    }
                }

                // Points are added in the order they first appeared in the XML.
                for (Point point : workingPoints) {
                    snapshot.add(point);
                }

                snapshot.fixFlags();
                return snapshot;
            }
        } catch (Exception e) {
            // Parse errors, number errors and a missing colors section all end here as null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resets the stream to its start, decodes all of it as UTF-8, and checksums the span from the
     * first "<colors>" through the end of "</colors>", which is 9 characters long.
     */
    private static int getChecksum(InputStream inputStream) throws Exception {
        inputStream.reset();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024]; // we need to convert the bytearrayinputstream into a string :)
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        String xmlData = result.toString("UTF-8");
        // If either literal tag is missing, indexOf returns -1 and substring throws.
        return checksum(xmlData.substring(xmlData.indexOf("<colors>"), xmlData.indexOf("</colors>") + 9));
    }

    /**
     * Strips all whitespace, then applies d = d*31 + c for each character, with int overflow
     * wrapping. For example, "ab" gives 97*31 + 98 = 3105.
     */
    private static int checksum(String a) {
        String s = a.replaceAll("\\s+", "");
        char t[] = s.toCharArray();
        int d = 0;
        for (char c : t) {
            d = ((d << 5) - d) + c;
        }
        // Because ~d equals -d - 1, a result of -1 becomes 0 and Integer.MIN_VALUE becomes
        // Integer.MAX_VALUE, so the returned value is never negative.
        if (d < 0) {
            return ~d;
        } else {
            return d;
        }
    }
}
