/*
 * Tracks a device's clock and time zone on the phone. The device epoch read at mLoadDate is kept
 * and advanced by the phone's elapsed time, and epoch minus device local time is kept as a
 * millisecond offset. The static methods read Epoch, LocalTime and both zone strings from a
 * response. The instance methods exchange these values with a device through Comm, and successful
 * writes through saveTime and saveTimezone are followed by refresh before the caller's listener
 * runs. Local-time views format date() in a zero-offset zone, and the Gson adapters persist the
 * raw fields.
 */
package com.c2.comm.model;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.javatuples.Triplet;

public class DateTime {
    public static void setupRequest(GetC2AttrFsciRequest request) {
        request.addAttribute(M.C2Attribute.Epoch);
        request.addAttribute(M.C2Attribute.LocalTime);
        request.addAttribute(M.C2Attribute.OlsonTimeZoneLocation);
        request.addAttribute(M.C2Attribute.PosixTimeZoneString);
    }

    /**
     * Returns null unless all four attributes arrived, and uses only the first value of each. Each
     * zone string is cut at its first zero byte, or at the array end, and decoded as UTF-8. The
     * offset passed on is epoch minus local time in seconds: epoch 1000 and local time 4600 give
     * -3600.
     */
    public static DateTime parseRequest(GetC2AttrFsciResponse response) {
        byte[] epochAttribute = null, localTimeAttribute = null, posixAttribute = null, olsonAttribute = null;

        for (Triplet<M.C2Attribute, Integer, List<byte[]>> triplet: response.getAttributeValues()) {
            switch (triplet.getValue0()) {
                case Epoch: epochAttribute = triplet.getValue2().get(0); break;
                case LocalTime: localTimeAttribute = triplet.getValue2().get(0); break;
                case PosixTimeZoneString: posixAttribute = triplet.getValue2().get(0); break;
                case OlsonTimeZoneLocation: olsonAttribute = triplet.getValue2().get(0); break;
            }
        }

        if (epochAttribute == null || localTimeAttribute == null || posixAttribute == null || olsonAttribute == null)
            return null;

        int posixIndex = 0;
        for (; posixIndex < posixAttribute.length; posixIndex++) {
            if (posixAttribute[posixIndex] == 0)
                break;
        }

        String posixString = new String(posixAttribute, 0, posixIndex, StandardCharsets.UTF_8);

        int olsonIndex = 0;
        for (; olsonIndex < olsonAttribute.length; olsonIndex++) {
            if (olsonAttribute[olsonIndex] == 0)
                break;
        }

        String olsonString = new String(olsonAttribute, 0, olsonIndex, StandardCharsets.UTF_8);

        int epoch = ByteUtilities.getInt(epochAttribute);
        int localTime = ByteUtilities.getInt(localTimeAttribute);

        return new DateTime(epoch, epoch - localTime, olsonString, posixString);
    }

    /**
     * Phone time at which mDate was captured; the getters add the phone time elapsed since then.
     */
    private Date mLoadDate;
    /**
     * Device epoch in milliseconds as of mLoadDate.
     */
    private Date mDate;
    /**
     * Epoch minus device local time in milliseconds; subtracting it from an epoch gives device
     * local time.
     */
    private int mOffset = 0;
    private TimeZone mTimeZoneValue;

    /**
     * Fixed byte lengths of the zone-string attributes; outgoing strings are zero-padded or
     * truncated to these lengths.
     */
    private static final int OLSON_LENGTH = 40;
    private static final int POSIX_LENGTH = 40;

    private static final String KEY_LOAD_DATE = "loadDate";
    private static final String KEY_DATE = "date";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_OLSON = "olson";
    private static final String KEY_POSIX = "posix";

    /**
     * Seconds go through NumberUtilities.getUnsignedInt before scaling to milliseconds. The offset
     * arrives in seconds and is stored in milliseconds. mLoadDate is set to now, so elapsed time
     * counts from this construction.
     */
    public DateTime(int seconds, int offset, String olsonString, String posixString) {
        mLoadDate = new Date();
        long epoch = NumberUtilities.getUnsignedInt(seconds) * 1000L;
        mDate = new Date(epoch);
        mOffset = offset * 1000;
        mTimeZoneValue = TimeZone.getTimeZone(olsonString);
    }

    /**
     * Takes values already in milliseconds, as the serializer writes them, so the elapsed-time
     * adjustment continues from the stored load time.
     */
    DateTime(long loadDate, long date, int offset, String olsonString, String posixString) {
        mLoadDate = new Date(loadDate);
        mDate = new Date(date);
        mOffset = offset;
        mTimeZoneValue = TimeZone.getTimeZone(olsonString);
    }

    public String dateString() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // date() already holds the device's local time, so format it in a zone with zero offset
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));

        return dateFormat.format(date());
    }

    /**
     * Uses the same zero-offset zone as dateString, with the default locale's short time style.
     */
    public String timeString() {
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));

        return dateFormat.format(date());
    }

    /**
     * Returns "?" when no zone is set.
     */
    public String timezone(Context context) {
        return (mTimeZoneValue == null) ? "?" : mTimeZoneValue.toString(context);
    }

    /**
     * Takes the first prime time zone whose display text for this context equals the given string;
     * with no match, the current zone is kept.
     */
    public void setTimezone(Context context, String timezone) {
        for (TimeZone tz: TimeZone.getPrimeTimeZones()) {
            if (tz.toString(context).equals(timezone)) {
                mTimeZoneValue = tz;
                break;
            }
        }
    }

    /**
     * Device epoch now: the stored epoch plus the phone time elapsed since mLoadDate.
     */
    public Date epochDate() {
        return new Date(mDate.getTime() + (new Date().getTime() - mLoadDate.getTime()));
    }

    /**
     * Device local time encoded as if it were UTC. With epoch 1000 s and offset -3600 s this gives
     * 1000000 + 3600000 = 4600000 ms, plus elapsed time, which is the local time of 4600 s.
     */
    public Date date() {
        return new Date(mDate.getTime() - mOffset + (new Date().getTime() - mLoadDate.getTime()));
    }

    /**
     * Passes date() and the zero-offset zone to TimeUtilities.minuteFromDate.
     */
    public int minuteOfDay() {
        java.util.TimeZone defaultTimeZone = java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]);
        return TimeUtilities.minuteFromDate(date(), defaultTimeZone);
    }

    /**
     * Sends through the first connected non-Cowboy device of the group when Comm.getRoute gives an
     * empty route for the target and such a device exists; otherwise it sends to the target
     * directly. The same routing is used by saveTime and saveTimezone.
     */
    public void refresh(Context context, CommDevice device, ResponseListener listener) {
        List<CommDevice> rootDevices = Comm.findConnectedDevices(device.group).filter(x -> x.model != M.Model.Cowboy);
        CommDevice commDevice = (Comm.getRoute(device).isEmpty() && !rootDevices.isEmpty()) ? rootDevices.get(0) : device;

        // Fields change only on NO_ERROR with both Epoch and LocalTime present, and the zone is
        // not re-read. The listener is called in every case with the parsed response.
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(commDevice, x -> {
            GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(x);
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                Triplet<M.C2Attribute, Integer, List<byte[]>> epochAttribute = null;
                Triplet<M.C2Attribute, Integer, List<byte[]>> localTimeAttribute = null;

                for (Triplet<M.C2Attribute, Integer, List<byte[]>> attribute : response.getAttributeValues()) {
                    if (attribute.getValue0() == M.C2Attribute.Epoch) {
                        epochAttribute = attribute;
                    } else if (attribute.getValue0() == M.C2Attribute.LocalTime) {
                        localTimeAttribute = attribute;
                    }
                }

                if (epochAttribute != null && localTimeAttribute != null) {
                    // Reset before mDate changes so that epochDate() and date() count elapsed time
                    // from this response.
                    mLoadDate = new Date();

                    int epoch = ByteUtilities.getInt(epochAttribute.getValue2().get(0));
                    int localTime = ByteUtilities.getInt(localTimeAttribute.getValue2().get(0));
                    long actual = NumberUtilities.getUnsignedInt(epoch) * 1000L;

                    System.out.println("Load Epoch: " + epoch);

                    mDate = new Date(actual);
                    mOffset = (int)(epoch - localTime) * 1000;
                }
            }

            listener.handleResponse(response);
        });

        request.addAttribute(M.C2Attribute.LocalTime);
        request.addAttribute(M.C2Attribute.Epoch);

        Comm.sendRequest(context, request);
    }

    /**
     * Writes only Epoch, as four little-endian bytes holding epochDate() in whole seconds. On
     * NO_ERROR, refresh reads the clock back and then calls the listener; on any other code, the
     * listener receives the raw response.
     */
    public void saveTime(Context context, CommDevice device, boolean toGroup, ResponseListener listener) {
        List<CommDevice> rootDevices = Comm.findConnectedDevices(device.group).filter(x -> x.model != M.Model.Cowboy);
        CommDevice commDevice = (Comm.getRoute(device).isEmpty() && !rootDevices.isEmpty()) ? rootDevices.get(0) : device;

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(commDevice, x -> {
            FsciConfirmResponse response = new FsciConfirmResponse(x);

            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                refresh(context, device, listener);
            } else {
                listener.handleResponse(x);
            }
        });

        ByteBuffer epochBuffer = ByteBuffer.allocate(4);
        epochBuffer.order(ByteOrder.LITTLE_ENDIAN);
        epochBuffer.putInt((int)(epochDate().getTime() / 1000));
        request.addAttribute(M.C2Attribute.Epoch, new byte[][] { epochBuffer.array() });

        // With toGroup and a non-null group, the request is broadcast to the group instead of sent
        // to the one chosen device.
        request.setGroup((byte)1);
        if (toGroup && device.group != null)
            Comm.broadcast(device.group, request);
        else
            Comm.sendRequest(context, request);
    }

    /**
     * Completes the same way as saveTime. Both zone strings go out in 40-byte buffers, zero-padded
     * or cut to 40 bytes. A full 40-byte string has no terminating zero, which parseRequest
     * handles by stopping at the array end. With no zone set, both buffers stay all zero bytes.
     */
    public void saveTimezone(Context context, CommDevice device, boolean toGroup, ResponseListener listener) {
        List<CommDevice> rootDevices = Comm.findConnectedDevices(device.group).filter(x -> x.model != M.Model.Cowboy);
        CommDevice commDevice = (Comm.getRoute(device).isEmpty() && !rootDevices.isEmpty()) ? rootDevices.get(0) : device;

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(commDevice, x -> {
            FsciConfirmResponse response = new FsciConfirmResponse(x);

            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                refresh(context, device, listener);
            } else {
                listener.handleResponse(x);
            }
        });

        byte[] posixValue = new byte[POSIX_LENGTH], olsonValue = new byte[OLSON_LENGTH];

        if (mTimeZoneValue != null) {
            System.arraycopy(mTimeZoneValue.getPosixString().getBytes(), 0, posixValue, 0, Math.min(POSIX_LENGTH, mTimeZoneValue.getPosixString().getBytes().length));
            System.arraycopy(mTimeZoneValue.getOlsonString().getBytes(), 0, olsonValue, 0, Math.min(OLSON_LENGTH, mTimeZoneValue.getOlsonString().getBytes().length));
        }

        request.addAttribute(M.C2Attribute.PosixTimeZoneString, new byte[][] { posixValue });
        request.addAttribute(M.C2Attribute.OlsonTimeZoneLocation, new byte[][] { olsonValue });

        request.setGroup((byte)1);
        if (toGroup && device.group != null)
            Comm.broadcast(device.group, request);
        else
            Comm.sendRequest(context, request);
    }

    /**
     * Picks the zone to send from the phone's default zone, then runs a chain. saveTimezone writes
     * the zones, and its success path calls refresh, which hands its response to the callback
     * below. On NO_ERROR, the callback sets mDate and mLoadDate to the phone's current time and
     * calls saveTime, whose success path refreshes again before the caller's listener runs.
     */
    public void saveTimeAsNow(Context context, CommDevice device, boolean toGroup, ResponseListener listener) {
        java.util.TimeZone nativeTimezone = java.util.TimeZone.getDefault();
        String defaultID = nativeTimezone.getID();
        TimeZone[] timezones = TimeZone.getPrimeTimeZones();
        AtomicBoolean correctOffset = new AtomicBoolean(false);

        // Orders prime zones by the distance of their raw offset from the phone's. correctOffset
        // records that at least one comparison ran with both zones resolved.
        Arrays.sort(timezones, (x, y) -> {
            java.util.TimeZone xTimeZone = java.util.TimeZone.getTimeZone(x.getOlsonString());
            java.util.TimeZone yTimeZone = java.util.TimeZone.getTimeZone(y.getOlsonString());

            if (xTimeZone != null && yTimeZone != null) {
                correctOffset.set(true);
                return Integer.compare(Math.abs(xTimeZone.getRawOffset() - nativeTimezone.getRawOffset()), Math.abs(yTimeZone.getRawOffset() - nativeTimezone.getRawOffset()));
            }

            return 0;
        });

        boolean found = false;
        // An exact match with the phone's zone ID takes priority over the sorted order.
        for (TimeZone timezone: timezones) {
            if (timezone.getOlsonString().equals(defaultID)) {
                mTimeZoneValue = timezone;
                found = true;
                break;
            }
        }

        // No exact match: fall back to the zone with the closest raw offset
        if (!found && correctOffset.get()) {
            mTimeZoneValue = timezones[0];
        }

        saveTimezone(context, device, toGroup, x -> {
            FsciConfirmResponse response = new FsciConfirmResponse(x);
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                mLoadDate = new Date();
                // Replaces the values refresh just read, so saveTime sends the phone's current
                // time.
                mDate = new Date();

                saveTime(context, device, toGroup, listener);
            } else {
                listener.handleResponse(x);
            }
        });
    }

    /**
     * Goes straight to the given device, with no routing, broadcast or follow-up refresh, so the
     * listener receives the write confirmation itself. The single request carries both zone
     * strings, padded as in saveTimezone, plus Epoch computed as in epochDate().
     */
    public void saveTimeToAddedDevice(Context context, CommDevice device, ResponseListener listener) {
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, listener);
        byte[] posixValue = new byte[POSIX_LENGTH], olsonValue = new byte[OLSON_LENGTH];

        if (mTimeZoneValue != null) {
            System.arraycopy(mTimeZoneValue.getPosixString().getBytes(), 0, posixValue, 0, Math.min(POSIX_LENGTH, mTimeZoneValue.getPosixString().getBytes().length));
            System.arraycopy(mTimeZoneValue.getOlsonString().getBytes(), 0, olsonValue, 0, Math.min(OLSON_LENGTH, mTimeZoneValue.getOlsonString().getBytes().length));
        }

        request.addAttribute(M.C2Attribute.PosixTimeZoneString, new byte[][] { posixValue });
        request.addAttribute(M.C2Attribute.OlsonTimeZoneLocation, new byte[][] { olsonValue });

        long epochDate = mDate.getTime() + (new Date().getTime() - mLoadDate.getTime());
        ByteBuffer epochBuffer = ByteBuffer.allocate(4);
        epochBuffer.order(ByteOrder.LITTLE_ENDIAN);
        epochBuffer.putInt((int)(epochDate / 1000));
        request.addAttribute(M.C2Attribute.Epoch, new byte[][] { epochBuffer.array() });

        Comm.sendRequest(context, request);
    }

    /**
     * Reads a Calendar field from date() in the zero-offset zone, so the field reflects device
     * local time.
     */
    public int get(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));
        calendar.setTime(date());

        return calendar.get(field);
    }

    /**
     * Edits one field of device local time and converts the result back to an epoch. The
     * calendar's millis are local time, and adding mOffset gives epoch milliseconds: local 4600000
     * with offset -3600000 gives 1000000. mLoadDate is reset so elapsed time starts from this
     * edit. Nothing is sent to the device.
     */
    public void set(int field, int value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(java.util.TimeZone.getTimeZone(java.util.TimeZone.getAvailableIDs(0)[0]));
        calendar.setTime(date());

        calendar.set(field, value);

        mLoadDate = new Date();
        long time = calendar.getTimeInMillis();
        mDate = new Date(time + mOffset);

        System.out.println(mDate.getTime());
    }

    /**
     * Treats the given date as device local time, as date() returns it, and stores it as an epoch
     * by adding mOffset.
     */
    public void setDate(Date date) {
        this.mLoadDate = new Date();
        this.mDate = new Date(date.getTime() + mOffset);
    }

    public String getOlson() {
        return (mTimeZoneValue == null) ? "" : mTimeZoneValue.getOlsonString();
    }

    public String getPosix() {
        return (mTimeZoneValue == null) ? "" : mTimeZoneValue.getPosixString();
    }

    /**
     * All five keys must be present or the result is null; the values go unchanged to the
     * millisecond constructor.
     */
    public static class DateTimeDeserializer implements JsonDeserializer<DateTime> {
        @Override
        public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();

                if (object.has(KEY_LOAD_DATE) && object.has(KEY_DATE) && object.has(KEY_OFFSET) && object.has(KEY_OLSON) && object.has(KEY_POSIX)) {
                    return new DateTime(object.get(KEY_LOAD_DATE).getAsLong(), object.get(KEY_DATE).getAsLong(), object.get(KEY_OFFSET).getAsInt(), object.get(KEY_OLSON).getAsString(), object.get(KEY_POSIX).getAsString());
                }
            }

            return null;
        }
    }

    /**
     * Writes the raw epoch, load time and millisecond offset rather than elapsed-adjusted values,
     * so a restored object keeps advancing from the original load time. An unset zone is written
     * as empty strings.
     */
    public static class DateTimeSerializer implements JsonSerializer<DateTime> {
        @Override
        public JsonElement serialize(DateTime src, Type type, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            object.addProperty(KEY_LOAD_DATE, src.getLoadDate().getTime());
            object.addProperty(KEY_DATE, src.getRawDate().getTime());
            object.addProperty(KEY_OFFSET, src.getOffset());
            object.addProperty(KEY_OLSON, src.getOlson());
            object.addProperty(KEY_POSIX, src.getPosix());

            return object;
        }
    }

    public Date getLoadDate() {
        return mLoadDate;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Returns the stored Date object itself: the epoch as of getLoadDate(), with no elapsed time
     * added.
     */
    public Date getRawDate() {
        return mDate;
    }
}
