/*
 * Keeps a 365-day table of sun and moon settings plus an enabled switch, and moves it between the
 * pump, CSV text and JSON. Pump reads and writes run in eight chunks whose spans ranges() computes
 * over two device attributes, the first 255 days in InsolationTable1 and the last 110 in
 * InsolationTable2; setupRequest and save build each chunk's request, and parseRequest puts
 * returned entries back at the matching day index. crc folds the enabled byte and all entry bytes
 * into a CRC-16, and the Gson adapters persist the same data together with the last CRC.
 */
package com.c2.comm.model.schedule;

import android.util.Base64;

import com.c2.comm.M.C2Attribute;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.InsolationEntry.InsolationVariable;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.javatuples.Pair;
import org.javatuples.Triplet;

import static com.c2.comm.M.C2Attribute.InsolationEnabled;
import static com.c2.comm.M.C2Attribute.InsolationTable1;
import static com.c2.comm.M.C2Attribute.InsolationTable2;

public class Insolation extends Feature
{
	static final int totalChunks = 8;

	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_TABLE = "table";
	private static final String KEY_LAST_CRC = "";

	public boolean enabled;

	public List<InsolationEntry> table = new List<>();

	/**
	 * A fixed non-leap year that sums to 365, matching the table size; getIndex and getDate use it
	 * to convert between a zero-based month and day and a table index.
	 */
	public static final int[] daysInMonth = {
			31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
	};

	public static int getIndex (int month, int day)
	{
		int i = 0;
		for (int m = 0; m < daysInMonth.length; m++)
		{
			if (month == m)
			{
				// Days past a month's end clamp to its last day, so month 1, day 30 gives 31 + 27
				// = 58; a month outside 0 to 11 returns 0.
				return i + Math.min(day, daysInMonth[month] - 1);
			}
			i += daysInMonth[m];
		}
		return 0;
	}

	public static Pair<Integer, Integer> getDate (Integer index)
	{
		int i = 0;
		for (int m = 0; m < daysInMonth.length; m++)
		{
			// Inverse of getIndex: index 58 falls in February's span from 31 to 58 and yields (1,
			// 27); an index below 0 or above 364 falls back to (0, 0).
			if (index >= i && index < i + daysInMonth[m])
			{
				return new Pair<>(m, index - i);
			}
			i += daysInMonth[m];
		}
		return new Pair<>(0, 0);
	}

	public Insolation(boolean enabled)
	{
		this.enabled = enabled;
		// Every day starts as a default entry, so later set calls by day index stay inside the
		// list.
		for(int i = 0; i < 365; i++)
		{
			this.table.add(new InsolationEntry());
		}
	}

	public static boolean checkSupport (TDevice pump)
	{
		short[] ids1 = pump.supportedIndexes(InsolationTable1);
		short[] ids2 = pump.supportedIndexes(InsolationTable2);
		// The supported index counts must equal the two table halves, 255 and 110, that ranges and
		// parseRequest assume.
		return (AccountSettings.hasPermission(512L)
			&& pump.isSupported(InsolationEnabled)
			&& pump.isSupported(InsolationTable1) && ids1 != null && ids1.length == 255
			&& pump.isSupported(InsolationTable2) && ids2 != null && ids2.length == 110);
	}

	// Splits the table into chunks of up to 45 entries; the first 255 days live in
	// InsolationTable1, the remaining 110 in InsolationTable2.
	private static List<List<Pair<C2Attribute, Pair<Integer, Integer>>>> ranges ()
	{
		// Traced through the loop: chunks 0 to 4 take InsolationTable1 spans of 45 from 0 to 225,
		// chunk 5 takes 225 to 255 plus InsolationTable2 0 to 15, chunk 6 takes InsolationTable2
		// 15 to 60, and the final chunk takes the rest, 60 to 110.
		List<List<Pair<C2Attribute, Pair<Integer, Integer>>>> items = new List<>();
		int consumed = 0;
		for (int i = 0; i < totalChunks; i++)
		{
			List<Pair<C2Attribute, Pair<Integer, Integer>>> list = new List<>();
			int sub = 0;
			if (consumed < 255)
			{
				int start = consumed;
				int end = Math.min(consumed + 45, 255);
				list.add(new Pair<>(InsolationTable1, new Pair<>(start, end)));
				sub += end - start;
				consumed += sub;
			}
			if (consumed >= 255 && sub < 45)
			{
				if (i == totalChunks - 1)
				{
					list.add(new Pair<>(InsolationTable2, new Pair<>(consumed - 255, 110)));
				}
				else
				{
					int start = consumed - 255;
					int end = Math.min(start + 45 - sub, 110);
					list.add(new Pair<>(InsolationTable2, new Pair<>(start, end)));
					consumed += end - start;
				}
			}
			items.add(list);
		}
		return items;
	}

	public static void setupRequest (GetC2AttrFsciRequest request, boolean enableOnly, int chunk)
	{
		// With enableOnly the request gets no attributes; otherwise the enabled flag goes only
		// with chunk 0, and each span adds its attribute with a start index and an entry count.
		if (!enableOnly)
		{
			if (chunk == 0) request.addAttribute(InsolationEnabled);
			for (Pair<C2Attribute, Pair<Integer, Integer>> p : ranges().get(chunk))
			{
				request.addAttribute(p.getValue0(), (short) (byte) (int) p.getValue1().getValue0(), (short) (byte) (int) (p.getValue1().getValue1() - p.getValue1().getValue0()));
			}
		}
	}

	public static Feature parseRequest (TDevice pump, boolean useDevice, List<Triplet<C2Attribute, Integer, List<byte[]>>> items, Feature existing)
	{
		if (useDevice)
		{
			// With useDevice the pump's own copy is returned and items are ignored.
			return pump.insolation;
		}
		else
		{
			Insolation insolation = existing instanceof Insolation ? (Insolation) existing : null;

			Triplet<C2Attribute, Integer, List<byte[]>> enabled = items.find(a -> a.getValue0() == InsolationEnabled);
			Triplet<C2Attribute, Integer, List<byte[]>> table1 = items.find(a -> a.getValue0() == InsolationTable1);
			Triplet<C2Attribute, Integer, List<byte[]>> table2 = items.find(a -> a.getValue0() == InsolationTable2);

			// An enabled item replaces any existing object with a fresh default table, and a first
			// byte greater than zero means enabled. Without it and without an existing Insolation,
			// the table items are dropped and null is returned.
			if (enabled != null) insolation = new Insolation(enabled.getValue2().get(0)[0] > 0);
			if (table1 != null && insolation != null)
			{
				for (int i = 0; i < table1.getValue2().size(); i++)
				{
					insolation.table.set(table1.getValue1() + i, new InsolationEntry(table1.getValue2().get(i)));
				}
			}
			if (table2 != null && insolation != null)
			{
				for (int i = 0; i < table2.getValue2().size(); i++)
				{
					// InsolationTable2 indexes count from its own start, so they shift by 255 into
					// the day table.
					insolation.table.set(255 + table2.getValue1() + i, new InsolationEntry(table2.getValue2().get(i)));
				}
			}
			return insolation;
		}
	}

	public static List<C2Attribute> crcAttributes (TDevice pump)
	{
		return new List<C2Attribute>()
		{{
			add(InsolationEnabled);
			add(InsolationTable1);
			add(InsolationTable2);
		}};
	}

	@Override
	public short crc (TDevice pump, short lastCrc)
	{
		// The enabled byte comes first, then each day's entry bytes in table order, all chained on
		// from lastCrc.
		List<Byte> data = new List<>();
		data.add(enabled ? (byte) 1 : (byte) 0);
		for (InsolationEntry e : table)
		{
			data.addAll(ByteUtilities.classify(e.data()));
		}
		return Crc.crc16(ByteUtilities.declassify(data), lastCrc);
	}

	public boolean saveEnableOnly = false;

	@Override
	public ResponseListener save (SetC2AttrFsciRequest request, int chunk)
	{
		request.setTimeout(4000 * 2);
		if (saveEnableOnly)
		{
			request.addAttribute(InsolationEnabled, new byte[][] {{(byte) (enabled ? 1 : 0)}});
		}
		else
		{
			if (chunk == 0) request.addAttribute(InsolationEnabled, new byte[][] {{(byte) (enabled ? 1 : 0)}});
			for (Pair<C2Attribute, Pair<Integer, Integer>> p : ranges().get(chunk))
			{
				int start = p.getValue1().getValue0();
				int end = p.getValue1().getValue1();
				// InsolationTable1 spans index the day table directly, while InsolationTable2
				// spans are offset by 255, the same shift parseRequest applies when reading.
				if (p.getValue0() == InsolationTable1)
				{
					request.addAttribute(p.getValue0(), (short) (byte) start, ByteUtilities.collapse(table.subList(start, end).map(InsolationEntry::data)));
				}
				else
				{
					request.addAttribute(p.getValue0(), (short) (byte) start, ByteUtilities.collapse(table.subList(start + 255, end + 255).map(InsolationEntry::data)));
				}
			}
		}
		return r ->
		{
			// A failed chunk marks the feature dirty; only success on the last chunk, or on an
			// enable-only save, clears it. The enable-only mode is reset after each response
			// either way.
			if (r.response_code != Response.ResponseCode.NO_ERROR)
			{
				setDirty(true);
			}
			else if (chunk == totalChunks - 1 || saveEnableOnly)
			{
				setDirty(false);
			}
			saveEnableOnly = false;
		};
	}

	public static int chunkCount (TDevice pump)
	{
		return totalChunks;
	}

	public static Insolation parse (byte[] data)
	{
		List<List<String>> rows = new List<>();
		// The input is read as lines of comma-separated fields, each trimmed, decoded with the
		// platform default charset.
		String[] lines = new String(data).split(Pattern.quote("\n"));
		for (String line : lines)
		{
			String[] values = line.split(Pattern.quote(","));
			rows.add(new List<String>()
			{{
				addAll(values);
			}}.map(String::trim));
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

		boolean gotData = false;
		Insolation i = new Insolation(true);
		for (List<String> row : rows)
		{
			// Columns are month, day, sunrise, sunset, sun intensity, moonrise, moonset and moon
			// intensity; shorter rows are skipped and extra columns are ignored.
			if (row.size() < 8) continue;
			// A parse failure drops only its own row; days with no accepted row keep their default
			// entry, and null comes back when no row was accepted.
			try
			{
				Byte eventMonth = Byte.parseByte(row.get(0));
				Byte eventDay = Byte.parseByte(row.get(1));
				// Month and day are one-based in the file and the day must fit the month, so a row
				// for month 2, day 29 is rejected.
				if (eventMonth == 0 || eventMonth > daysInMonth.length || eventDay == 0 || eventDay > daysInMonth[eventMonth - 1]) continue;
				Date sunrise = sdf.parse(row.get(2));
				Date sunset = sdf.parse(row.get(3));
				Short sunIntensity = Short.parseShort(row.get(4));
				Date moonrise = sdf.parse(row.get(5));
				Date moonset = sdf.parse(row.get(6));
				Short moonIntensity = Short.parseShort(row.get(7));
				// Intensities are percentages from 0 to 100 and are stored times ten, so 75
				// becomes 750.
				if (sunIntensity < 0 || sunIntensity > 100 || moonIntensity < 0 || moonIntensity > 100) continue;
				// For example month 3, day 15 maps to index 31 + 28 + 14 = 73.
				int day = getIndex(eventMonth - 1, eventDay - 1);
				InsolationEntry e = new InsolationEntry();
				e.set((byte) 1);
				e.set(InsolationVariable.Sunrise, (short) (TimeUtilities.minuteFromDate(sunrise)));
				e.set(InsolationVariable.Sunset, (short) (TimeUtilities.minuteFromDate(sunset)));
				e.set(InsolationVariable.SunIntensity, (short) (sunIntensity * 10));
				e.set(InsolationVariable.Moonrise, (short) (TimeUtilities.minuteFromDate(moonrise)));
				e.set(InsolationVariable.Moonset, (short) (TimeUtilities.minuteFromDate(moonset)));
				e.set(InsolationVariable.MoonIntensity, (short) (moonIntensity * 10));
				i.table.set(day, e);
				gotData = true;
			}
			catch (Exception ex)
			{
			}
		}

		return gotData ? i : null;
	}

	public static com.google.gson.JsonSerializer getSerializer ()
	{
		return new InsolationSerializer();
	}

	public static com.google.gson.JsonDeserializer getDeserializer ()
	{
		return new InsolationDeserializer();
	}

	public static class InsolationSerializer implements com.google.gson.JsonSerializer<Insolation>
	{
		@Override
		public com.google.gson.JsonElement serialize (Insolation insolation, Type type, com.google.gson.JsonSerializationContext jsonSerializationContext)
		{
			com.google.gson.JsonObject object = new com.google.gson.JsonObject();
			object.addProperty(KEY_ENABLED, insolation.enabled);
			// Masking stores the short CRC as an unsigned number from 0 to 65535.
			object.addProperty(KEY_LAST_CRC, insolation.lastCrc() & 0xFFFF);
			com.google.gson.JsonArray serialArray = new com.google.gson.JsonArray();
			insolation.table.each(d -> serialArray.add(Base64.encodeToString(d.data(), Base64.NO_WRAP)));
			object.add(KEY_TABLE, serialArray);
			return object;
		}
	}

	public static class InsolationDeserializer implements com.google.gson.JsonDeserializer<Insolation>
	{
		@Override
		public Insolation deserialize (com.google.gson.JsonElement jsonElement, Type type, com.google.gson.JsonDeserializationContext jsonDeserializationContext) throws com.google.gson.JsonParseException
		{
			if (jsonElement.isJsonObject())
			{
				com.google.gson.JsonObject object = (com.google.gson.JsonObject) jsonElement;
				// Both the enabled and CRC keys must be present, or null is returned. The table
				// array fills entries by position, extra elements beyond 365 are skipped and days
				// it does not reach keep their defaults.
				if (object.has(KEY_ENABLED) && object.has(KEY_LAST_CRC))
				{
					boolean enabled = object.get(KEY_ENABLED).getAsBoolean();
					short lastCrc = object.get(KEY_LAST_CRC).getAsShort();
					Insolation insolation = new Insolation(enabled);
					insolation._lastCrc = lastCrc;
					com.google.gson.JsonArray serialArray = object.getAsJsonArray(KEY_TABLE);
					for (int i = 0; i < (serialArray).size(); i++)
					{
						byte[] data = Base64.decode(serialArray.get(i).getAsString(), Base64.NO_WRAP);
						if (i < insolation.table.size()) insolation.table.set(i, new InsolationEntry(data));
					}
					return insolation;
				}
			}
			return null;
		}
	}
}
