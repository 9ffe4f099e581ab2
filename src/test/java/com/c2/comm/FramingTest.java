/*
 * Unit tests that build FSCI frames by hand and parse them through Response.create. They check
 * framing and message ids, rejection of bad CRCs and lengths, attribute reply parsing, schedule
 * point round trips, point snapping, power table equality and the commissioning event status.
 * frame writes the layout a device sends. reply wraps such a frame in a GetC2AttrFsciResponse
 * after setting NO_ERROR, as a received reply would carry. Every test frames against the same
 * CommDevice.
 */
package com.c2.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.c2.comm.model.CommDevice;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.indications.EventNwkCommissioningFsciResponse;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.javatuples.Pair;
import org.junit.Test;

/** The rules that the library's jobs rest on: FSCI framing, the CRC check, attribute replies, schedule bytes, power tables, indications. */
public class FramingTest {
    /**
     * The model is picked by its position in M.Model, so reordering that enum changes which model
     * every test uses.
     */
    private final CommDevice device = new CommDevice("M1A0000000001", M.Model.values()[1]);

    /** Frames a reply the way a device does: 02 | group code id reserved len | payload | crc16(group..payload). */
    static byte[] frame(int group, int code, short id, byte[] payload) {
        // The frame adds 11 bytes to the payload: start, group, code, two-byte id, two reserved
        // bytes, two-byte length and two-byte CRC. A 3-byte payload makes a 14-byte frame.
        ByteBuffer b = ByteBuffer.allocate(payload.length + 11).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) group).put((byte) code).putShort(id).putShort((short) 0).putShort((short) payload.length).put(payload);
        // The CRC covers the group byte through the last payload byte and leaves out the start
        // byte. For a 3-byte payload it covers indices 1 to 11 and is written little-endian at 12
        // and 13.
        b.putShort(Crc.crc16(Arrays.copyOfRange(b.array(), 1, payload.length + 9)));
        return b.array();
    }

    /** A reply as the connection hands it on: parsed from its frame and marked as received. */
    private GetC2AttrFsciResponse reply(byte[] payload) {
        // Uses group 0xDF, code 0x17 and message id 7, then sets the response code that the
        // connection sets on receipt.
        Response response = Response.create(device, frame(0xDF, 0x17, (short) 7, payload));
        response.response_code = Response.ResponseCode.NO_ERROR;
        return new GetC2AttrFsciResponse(response);
    }

    @Test
    public void requestFramedIsParsedBackAndADamagedFrameIsRefused() {
        // The request is only framed, never sent, so no callback is given.
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, null);
        request.addAttribute(M.C2Attribute.values()[0]);
        byte[] data = request.getData(true);

        Response parsed = Response.create(device, data);
        assertEquals((byte) 0xDE, parsed.getOpGroup());
        assertEquals((byte) 0x17, parsed.getOpCode());
        assertEquals(request.getMessageId(), parsed.getMessageId());
        // Expects the attribute id's low byte, a zero high byte, then bytes 0 and 1. This holds
        // only while the first attribute's id fits in one byte.
        assertArrayEquals(new byte[]{(byte) M.C2Attribute.values()[0].getValue(), 0, 0, 1}, parsed.getData());

        // Flipping one bit past the header leaves the stored CRC wrong, so parsing yields null.
        data[10] ^= 0x01;
        assertNull(Response.create(device, data));
        // Byte 8 is the upper byte of the little-endian length at bytes 7 and 8.
        data[8] = (byte) 0x80; // a length with its high bit set
        assertNull(Response.create(device, data));
    }

    @Test
    public void attributeReplyIsReadAndAReplyThatOverrunsIsAnError() {
        short attr = M.C2Attribute.values()[0].getValue();
        // After a leading zero, the layout matches what AppTest.write walks: the attribute id as a
        // little-endian short, one byte, a value count of 1, a value length of 2, then the value
        // 0x34 0x12.
        byte[] ok = {0, (byte) attr, (byte) (attr >> 8), 0, 1, 2, 0x34, 0x12};
        GetC2AttrFsciResponse reply = reply(ok);
        assertEquals(Response.ResponseCode.NO_ERROR, reply.getResponseCode());
        // The value comes back as raw bytes in the order received, not as a number.
        assertArrayEquals(new byte[]{0x34, 0x12}, reply.getAttributeValue(attr).get(0));

        // Dropping the last byte makes the declared 2-byte value run past the payload's end, and
        // the reply must report GENERAL_ERROR.
        byte[] shortOne = Arrays.copyOf(ok, ok.length - 1);
        reply = reply(shortOne);
        assertEquals(Response.ResponseCode.GENERAL_ERROR, reply.getResponseCode());
    }

    @Test
    public void scheduleWrittenToAttributeBytesIsReadBack() {
        PointSchedule schedule = PointSchedule.defaultSchedule();
        byte[][] bytes = new byte[schedule.points.size()][];
        // Each point's getData is one value of the schedule attribute; Schedule rebuilds the
        // points from the array of these values and the primitive type.
        for (int i = 0; i < bytes.length; i++) bytes[i] = schedule.points.get(i).getData();

        Schedule read = new Schedule(schedule.primitiveType, bytes);
        assertEquals(schedule.points.size(), read.points.size());
        for (int i = 0; i < bytes.length; i++) {
            Point a = schedule.points.get(i), b = read.points.get(i);
            assertEquals(a.time, b.time);
            assertEquals(a.primitiveData, b.primitiveData);
        }
    }

    /**
     * The timeout makes an updatePoint call that never returns fail the test instead of hanging
     * it.
     */
    @Test(timeout = 10000)
    public void pointMovedBetweenNeighboursCloserThanTheSnapStaysPut() {
        PointSchedule schedule = PointSchedule.defaultSchedule();
        Point first = schedule.points.get(1);
        Point moved = new Point(first.time + 5, first.getLightPrimitive().copy());
        schedule.add(moved);
        schedule.add(new Point(first.time + 10, first.getLightPrimitive().copy()));
        // The points sit at first.time, first.time + 5 and first.time + 10. Moving the middle one
        // to + 7 with 15 passed would land within that distance of both neighbours, so it must
        // keep + 5.
        assertEquals(first.time + 5, schedule.updatePoint(moved, first.time + 7, 15f));
    }

    @Test
    public void powerTablesDifferWhenEitherHoldsAnEntryTheOtherLacks() {
        List<Pair<Byte, Integer>> one = new List<>(), two = new List<>();
        one.add(new Pair<>((byte) 1, 900));
        two.add(new Pair<>((byte) 1, 900));
        two.add(new Pair<>((byte) 2, 400));
        // Asserted both ways, because an entry held on only one side must count as a difference
        // whichever side equals is called on.
        assertNotEquals(new MaxPower(one), new MaxPower(two));
        assertNotEquals(new MaxPower(two), new MaxPower(one));
        assertNotEquals(new MaxPower(new List<>()), new MaxPower(one));
        assertNotEquals(new NormalPower(one), new NormalPower(two));
        // Tables built from distinct Pair objects with equal values must compare equal, so
        // equality goes by entry values, not identity.
        assertEquals(new MaxPower(two), new MaxPower(two.map(e -> new Pair<>(e.getValue0(), e.getValue1()))));
    }

    @Test
    public void commissioningEventIsReadWithItsOwnCodes() {
        // Group 0xCF, code 0x55, id 0 and a three-byte payload whose middle byte 0x08 must read as
        // JoinerAccepted in the event's own Status codes, not as a Response.ResponseCode.
        Response response = Response.create(device, frame(0xCF, 0x55, (short) 0, new byte[]{0, 0x08, 0}));
        response.response_code = Response.ResponseCode.NO_ERROR;
        assertEquals(EventNwkCommissioningFsciResponse.Status.JoinerAccepted, new EventNwkCommissioningFsciResponse(response).getStatus());
    }
}
