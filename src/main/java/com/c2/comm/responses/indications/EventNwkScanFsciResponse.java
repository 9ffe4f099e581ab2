/*
 * Decodes a scan event whose little-endian header holds 1 status byte, 2 length, 2 instance id, 4
 * channel mask, 1 duration and 2 scan type, with list data from index 13. The scan type at index
 * 10 picks the layout. An active scan has its count at 13 and 6-byte entries from 14. An energy
 * scan has its count at 13 and one byte per value from 14. The combined scan puts the energy list
 * first, followed by an active count and its entries.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.ThreadEnums;
import com.c2.comm.responses.Response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class EventNwkScanFsciResponse extends Response {

    public EventNwkScanFsciResponse(Response response) {
        super(response);
    }

    @Override
    protected void validate() {
        // At least 15 bytes are required, so index 13 and the first list byte at index 14 exist.
        if (getData().length <= 14) {
            setResponseCode(ResponseCode.GENERAL_ERROR);
        }
    }

    public void parse() {
        // Reads the 12 header bytes in order, little-endian, ending with the scan type at indices
        // 10 and 11.
        ByteBuffer buf = ByteBuffer.wrap(getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        byte status = buf.get();
        short event_length = buf.getShort();

        short instance_id = buf.getShort();

        int channel_mask = buf.getInt();

        byte scan_duration = buf.get();

        short scan_type = buf.getShort();
    }

    public ThreadEnums.ScanType getScanType() {
        // Takes only the low byte of the scan type at index 10.
        byte scan_type = getData()[10];
        return ThreadEnums.ScanType.getScanType(scan_type);
    }

    public int getEnergyListLength() {
        // Any type other than ActiveScan, including unknown ones, reads byte 13 as the energy
        // count.
        if (getScanType() == ThreadEnums.ScanType.ActiveScan) {
            return 0;
        } else {
            return getData()[13] & 0xFF;
        }
    }

    public int getActiveListLength() {
        if (getScanType() == ThreadEnums.ScanType.ActiveScan) {
            return getData()[13] & 0xFF;
        } else if (getScanType() == ThreadEnums.ScanType.EnergyDetectAndActiveScan) {
            // In the combined layout the energy count is at 13 and the energy bytes start at 14,
            // followed by the active count. With 3 energy bytes, the active count is at index 17.
            int active_start = 13 + 1 + getEnergyListLength();
            if (getData().length > active_start) {
                return getData()[active_start] & 0xFF;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public byte[] getEnergyDetectList() {
        if (getScanType() == ThreadEnums.ScanType.EnergyDetect ||
                getScanType() == ThreadEnums.ScanType.EnergyDetectAndActiveScan) {
            int startPosition = 13 + 1;
            // Clamped to the bytes present, so a count larger than the frame yields a shorter
            // array.
            int lenght = Math.min(getEnergyListLength(), getData().length - startPosition);
            return Arrays.copyOfRange(getData(), startPosition, startPosition + lenght);
        } else {
            // Not Supported
            return null;
        }
    }

    public ArrayList<ActiveScanEntry> getActiveScanList() {
        ThreadEnums.ScanType type = getScanType();
        if (type == ThreadEnums.ScanType.ActiveScan || type == ThreadEnums.ScanType.EnergyDetectAndActiveScan) {

            ArrayList<ActiveScanEntry> list = new ArrayList<>();

            // Entries follow the count byte. In the combined example above they start at 18, so
            // two entries fill 18 to 23 and 24 to 29.
            int startPosition = 14;
            if (getScanType() == ThreadEnums.ScanType.EnergyDetectAndActiveScan) {
                startPosition += 1 + getEnergyListLength();
            }

            // Stops at the declared count or at the last whole 6-byte entry the frame holds,
            // whichever comes first.
            for(int i=0;i<getActiveListLength() && startPosition + (i + 1) * 6 <= getData().length;i++){
                list.add(new ActiveScanEntry(Arrays.copyOfRange(getData(),  startPosition + i * 6, startPosition + (i + 1) * 6)));
            }

            return list;
        } else {
            return null;
        }
    }


    /**
     * One 6-byte active-scan record read little-endian: beacon count, PAN id, channel and a
     * reserved byte.
     */
    public class ActiveScanEntry {
        public short num_beacons = 0;
        public short pan_id = 0;
        public byte channel = 0;
        public byte reserved = 0;

        public ActiveScanEntry(byte[] entryData) {
            // Slices of 5 bytes or fewer keep every field at zero; getActiveScanList always passes
            // 6-byte slices.
            if(entryData.length <= 5) return;

            ByteBuffer buf = ByteBuffer.wrap(entryData);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            this.num_beacons = buf.getShort();
            this.pan_id = buf.getShort();
            this.channel = buf.get();
            this.reserved = buf.get();
        }
    }
}
