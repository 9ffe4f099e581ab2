/*
 * Parses the reply to command -32759 into a list of devices, each with per-firmware install status
 * and, for entries that are installing, download progress. After a ten-byte header whose bytes 6
 * to 7 are the message id, each device record is a serial length byte, the serial, a firmware
 * count n, then n entries of a four-byte id, a firmware type byte and a status byte, with 25 more
 * progress bytes when the status is Installing. hasBytes guards each group of reads; a shortfall
 * sets GENERAL_ERROR and ends parsing, keeping devices already completed.
 */
package com.c2.comm.responses.mcp;

import com.c2.comm.M.FirmwareType;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;

public class McpUpdateStatusResponse extends McpResponse
{
    public enum InstallStatus
    {
        Idle,   // No Updates scheduled.
        NoUpdate, // The node does not support the requested firmware.
        Pending,    // The node has been scheduled for updates and is awaiting update data.
        Installing,   // The node is receiving update data.
        Busy,         // The node is busy with higher priority tasks (battery level, restore mode)
        Completed,    // All update data was applied and node is rebooting.
        Timeout,      // The node did not receive update data within the timeout window.
        NoRoute,     // The node is unreachable.
        Error,        // Node Error
        Maintenance, // Node is in maintenance mode
        Retry;        // Node is going to retry maintenance mode

        /**
         * Maps a byte to the constant whose ordinal equals it, so declaration order is the wire
         * encoding; negative bytes and values 11 and up return null.
         */
        public static InstallStatus get(byte b)
        {
            for (InstallStatus t : InstallStatus.values())
                if (t.ordinal() == b) return t;
            return null;
        }
    }

    /**
     * Progress for one firmware entry in the Installing state; the part lists come from bit masks,
     * and the four counts cover the current part and the whole update.
     */
    public static class InstallData
    {
        public final FirmwareType currentPart;
        public final List<FirmwareType> installParts;
        public final List<FirmwareType> completedParts;
        public final int partDownloaded;
        public final int partSize;
        public final int totalDownloaded;
        public final int totalSize;

        public InstallData(FirmwareType currentFirmwareType, List<FirmwareType> installParts,
                           List<FirmwareType> completedParts, int bytesDownloaded, int bytesToDownload,
                           int totalBytesDownloaded, int totalBytesToDownload)
        {
            this.currentPart = currentFirmwareType;
            this.totalSize = totalBytesToDownload;
            this.totalDownloaded = totalBytesDownloaded;
            this.partSize = bytesToDownload;
            this.partDownloaded = bytesDownloaded;
            this.completedParts = completedParts;
            this.installParts = installParts;
        }
    }

    /**
     * data is filled only for Installing entries and is null otherwise.
     */
    public static class FirmwareInfo
    {
        public final int firmwareId;
        public final FirmwareType firmware;
        public final InstallStatus status;
        public final InstallData data;

        public FirmwareInfo(int id, FirmwareType firmware, InstallStatus status, InstallData data)
        {
            this.firmwareId = id;
            this.firmware = firmware;
            this.status = status;
            this.data = data;
        }
    }

    public static class DeviceInfo
    {
        public final String serial;
        public final List<FirmwareInfo> info;

        public DeviceInfo(String serial, List<FirmwareInfo> info)
        {
            this.serial = serial;
            this.info = info;
        }
    }

    /**
     * Filled by the constructor in wire order; a device whose record is cut short is not added.
     */
    public final List<DeviceInfo> devices = new List<>();

    public McpUpdateStatusResponse(Response response)
    {
        super(response);

        if ((mData.length > 10) && (command == -32759) && (response_code == ResponseCode.NO_ERROR)) {
            setMessageId(ByteUtilities.getShort(Arrays.copyOfRange(mData, 6, 8)));

            int i = 10;
            parse:
            while (i < mData.length)
            {
                byte t = mData[i++];
                // t + 1 covers the serial plus the count byte that follows it.
                if (t < 0 || !hasBytes(i, t + 1))
                {
                    response_code = ResponseCode.GENERAL_ERROR;
                    break;
                }
                String serial = new String(Arrays.copyOfRange(mData, i, i += t));
                byte n = mData[i++];

                List<FirmwareInfo> list = new List<>();

                for (byte j = 0; j < n; j++)
                {
                    // Each entry needs at least six bytes: a four-byte id, the type byte and the
                    // status byte.
                    if (!hasBytes(i, 6))
                    {
                        response_code = ResponseCode.GENERAL_ERROR;
                        break parse;
                    }
                    int id = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i+=4));
                    FirmwareType firmware = FirmwareType.getFirmwareType(mData[i++]);
                    FirmwareType tmpFw = firmware ;

                    // A null from getFirmwareType is stored as FirmwareType.Unknown, so firmware
                    // is non-null in every FirmwareInfo built here.
                    if( tmpFw == null )
                    {
                        tmpFw = FirmwareType.Unknown ;
                    }

                    InstallStatus status = InstallStatus.get(mData[i++]);

                    if ( status == InstallStatus.Installing )
                    {
                        // The progress block is 25 bytes: the current type byte, install and
                        // complete masks of four bytes each, and four four-byte counters.
                        if (!hasBytes(i, 25))
                        {
                            response_code = ResponseCode.GENERAL_ERROR;
                            break parse;
                        }
                        FirmwareType currentFirmwareType = FirmwareType.getFirmwareType(mData[i++]);
                        int installMask = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i += 4));
                        int completeMask = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i += 4));
                        List<FirmwareType> installType = new List<>();
                        List<FirmwareType> completeType = new List<>();

                        for (FirmwareType type : FirmwareType.values())
                        {
                            // Each type is tested at the bit given by its getValue(); a type with
                            // value 3 uses bit 0x08, so an install mask of 0x0A selects the types
                            // valued 1 and 3.
                            int bit = (1 << type.getValue());
                            if ((installMask & bit) == bit) installType.add(type);
                            if ((completeMask & bit) == bit) completeType.add(type);
                        }

                        int bytesDownloaded = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i += 4));
                        int bytesToDownload = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i += 4));
                        int totalBytesDownloaded = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i += 4));
                        int totalBytesToDownload = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i += 4));
                        InstallData data = new InstallData(currentFirmwareType, installType, completeType,
                                bytesDownloaded, bytesToDownload, totalBytesDownloaded, totalBytesToDownload);

                        list.add(new FirmwareInfo(id, tmpFw, status, data));
                    } else
                    {
                        // Entries with an unknown status are dropped, but their six bytes are
                        // still consumed, so the next entry stays aligned.
                        if (status != null) list.add(new FirmwareInfo(id, tmpFw, status, null));
                    }
                }
                // A device is added even when its list is empty, as with n = 0 or every status
                // unknown.
                devices.add(new DeviceInfo(serial, list));
            }

        } else
        {
            response_code = ResponseCode.GENERAL_ERROR;
        }
    }

    private boolean hasBytes(int offset, int count)
    {
        // Comparing offset to length minus count avoids an int sum; for length 18, offset 12 with
        // count 6 passes and count 7 fails.
        return count >= 0 && offset >= 0 && offset <= mData.length - count;
    }
}
