/*
 * Reads an XML document of data points into a PointSchedule of visual points by walking its tags
 * with a pull parser. Each DataPoint element opens a Point that its child elements fill with a
 * time, flag bits or per-visual light levels, and its end tag stores the point. Once the list is
 * built, each point is padded to the same set of visuals before the points are added and the
 * schedule's flags are fixed up. Any exception, or fewer than two points, yields null.
 */
package com.c2.comm.model.schedule;

import android.util.Xml;

import com.c2.comm.M.PrimitiveType;
import com.c2.comm.M.VisualID;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class EtgParser
{
	private static final String ns = null;

	public static PointSchedule parse (byte[] data)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("", Locale.getDefault());

		try
		{
			InputStream in = new ByteArrayInputStream(data);
			List<Point> points = new List<>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature("", false);
			parser.setInput(in, null);
			// Two tag steps pass the root element and land on DataPoints, which require then
			// checks.
			parser.nextTag();
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, ns, "DataPoints");
			parser.nextTag();

			Point p = null;
			// Runs until the DataPoints end tag; nextTag at the bottom stops only on start and end
			// tags, while element text is read inside the cases through next.
			while (!parser.getName().equals("DataPoints"))
			{
				String name = parser.getName();
				System.out.println(name);
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					switch (name)
					{
						case "DataPoint":
							p = new Point(PrimitiveType.VisualV1);
							break;
						case "EventTimeString":
							if (p != null && parser.next() == XmlPullParser.TEXT)
							{
								p.time = TimeUtilities.minuteFromDate(sdf.parse(parser.getText()), TimeZone.getDefault());
							}
							break;
						case "IsStartDay":
							if (p != null && parser.next() == XmlPullParser.TEXT && parser.getText().equals("true"))
							{
								p.set((byte) 0x0006);
							}
							break;
						case "IsStartNight":
							if (p != null && parser.next() == XmlPullParser.TEXT && parser.getText().equals("true"))
							{
								p.set((byte) 0x000A);
							}
							break;
						case "NightMode":
							if (p != null && parser.next() == XmlPullParser.TEXT && parser.getText().equals("true"))
							{
								p.set((byte) 0x0002);
							}
							break;
						default:
							VisualID c = VisualID.colorFromEtmString(name);
							String val = "";
							if (parser.next() == XmlPullParser.TEXT)
							{
								val = parser.getText();
							}
							if (c != null && p != null)
							{
								double d = Double.parseDouble(val);
								// Levels outside 0 to 2 are dropped and kept ones scale by 500, so
								// 1.5 becomes 750. An element that maps to a visual but has no
								// text leaves val empty, parseDouble throws and the whole parse
								// returns null.
								if (d >= 0 && d <= 2)
								{
									p.getLightPrimitive().add(c, (short) (d * 500));
								}
							}
							break;
					}
				}
				else if (parser.getEventType() == XmlPullParser.END_TAG)
				{
					if (name.equals("DataPoint"))
					{
						// Copied into a local that is never reassigned so the lambda can capture
						// it; when two points share a time only the first one is kept.
						Point point = p;
						if (p != null && !points.contains(a -> a.time == point.time))
						{
							points.add(p);
						}
						p = null;
					}
				}

				parser.nextTag();
			}

			if (points.size() > 1)
			{
				PointSchedule sched = new PointSchedule(new byte[0][]);
				List<VisualID> allVisuals = new List<>();
				for (Point point : points)
				{
					for (VisualID id : point.getLightPrimitive().unorderedVisuals())
					{
						if (!allVisuals.contains(id))
						{
							allVisuals.add(id);
						}
					}
				}
				// Give every point a zero level for each visual that only other points define
				for (Point point : points)
				{
					VisualID vd = allVisuals.first(v -> !point.getLightPrimitive().visuals().contains(v));
					while (vd != null)
					{
						point.getLightPrimitive().add(vd, (short) 0);
						vd = allVisuals.first(v -> !point.getLightPrimitive().visuals().contains(v));
					}
				}
				for (Point point : points)
				{
					sched.add(point);
				}
				sched.fixFlags();
				return sched;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
