/*
 * Decodes an update confirm frame. Byte 1 selects a COMMAND, and for the two status commands byte
 * 2 carries a STATE. The constructor copies the source response and then runs validate().
 * validate() sets command and fills at most one of firmwareStatus or installStatus. Check and
 * Install frames need only the command byte. FirmwareStatus carries four length-prefixed fields,
 * which fieldEnd walks one after another. InstallStatus is a fixed 28-byte record with two
 * firmware bitmasks. A frame that matches no branch is marked GENERAL_ERROR.
 */
package com.c2.comm.responses;

import com.c2.comm.M;
import com.c2.comm.requests.WifiUpdateRequest.COMMAND;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;

public class WifiUpdateResponse extends FsciConfirmResponse {
    /**
     * Ordinals are the wire values: byte 0 is Idle and byte 5 is UpdateError.
     */
    public enum STATE {
        Idle,
        Checking,
        CheckTimeout,
        CheckError,
        Updating,
        UpdateError;

        /**
         * Matches the byte against ordinals, so a negative byte or one past the last ordinal (such
         * as 6) gives null. validate() treats null as a malformed status frame.
         */
        public static STATE getState(final byte value) {
            for (STATE type : values()) {
                if (type.ordinal() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * This default is visible before validate() runs, and it stays when a frame fails every
     * branch.
     */
    public COMMAND command = COMMAND.Check;
    public WifiFirmwareStatus firmwareStatus = null;
    public WifiInstallStatus installStatus = null;

    public WifiUpdateResponse(final Response other) {
        super(other);
        validate();
    }

    @Override
    protected void validate() {
        super.validate();

        // A status command also needs byte 2 to be a valid STATE. A FirmwareStatus or
        // InstallStatus frame that fails this check is neither Check nor Install, so it falls to
        // the last else and is marked GENERAL_ERROR.
        if (mData.length > 2 &&
                COMMAND.getCommand(mData[1]) != null &&
                (COMMAND.getCommand(mData[1]) == COMMAND.FirmwareStatus ||
                        COMMAND.getCommand(mData[1]) == COMMAND.InstallStatus) &&
                STATE.getState(mData[2]) != null) {

            command = COMMAND.getCommand(mData[1]);
            STATE state = STATE.getState(mData[2]);

            if (command == COMMAND.FirmwareStatus) {
                // Each field is a length byte followed by that many bytes, and start always points
                // at the current length byte. Example: mData[3]=2 gives end=6, version is
                // mData[4..6), and the manifest length is read at index 6.
                int start = 3;
                int end = fieldEnd(start);
                if (end < 0) {
                    // A truncated or negative length leaves firmwareStatus null. command stays
                    // FirmwareStatus and response_code is left as it is.
                    return;
                }
                byte[] version = Arrays.copyOfRange(mData, start + 1, end);
                start = end;

                end = fieldEnd(start);
                if (end < 0) {
                    return;
                }
                // new String decodes the bytes with the platform default charset.
                String manifest = new String(Arrays.copyOfRange(mData, start + 1, end));
                start = end;

                end = fieldEnd(start);
                if (end < 0) {
                    return;
                }
                String changelog = new String(Arrays.copyOfRange(mData, start + 1, end));
                start = end;

                end = fieldEnd(start);
                if (end < 0) {
                    return;
                }
                byte[] release = Arrays.copyOfRange(mData, start + 1, end);
                firmwareStatus = new WifiFirmwareStatus(state, version, manifest, changelog, release);

            } else if (command == COMMAND.InstallStatus) {
                // Byte 3 is the firmware type, followed by six 4-byte ints at 4, 8, 12, 16, 20 and
                // 24, so the record ends exactly at 28.
                if (mData.length != 28) {
                    return;
                }

                if (M.FirmwareType.getFirmwareType(mData[3]) == null) {
                    return;
                }
                M.FirmwareType firmware = M.FirmwareType.getFirmwareType(mData[3]);
                int will = ByteUtilities.getInt(Arrays.copyOfRange(mData, 4, 4 + 4));
                List<M.FirmwareType> willInstall = new List<>();
                int fin = ByteUtilities.getInt(Arrays.copyOfRange(mData, 8, 8 + 4));
                List<M.FirmwareType> finished = new List<>();

                // Bit n of each mask selects the FirmwareType whose ordinal is n. For example,
                // will = 5 (binary 101) adds ordinals 0 and 2 to willInstall.
                for (int i = 0; i < M.FirmwareType.values().length; i++) {
                    M.FirmwareType fw = M.FirmwareType.values()[i];
                    int type = (int) Math.pow(2, fw.ordinal());
                    if ((will & type) == type) {
                        willInstall.add(fw);
                    }

                    if ((fin & type) == type) {
                        finished.add(fw);
                    }
                }
                int totalDownloaded = ByteUtilities.getInt(Arrays.copyOfRange(mData, 12, 12 + 4));
                int totalImages = ByteUtilities.getInt(Arrays.copyOfRange(mData, 16, 16 + 4));
                int imagesDownloaded = ByteUtilities.getInt(Arrays.copyOfRange(mData, 20, 20 + 4));
                int totalImagesToDownload = ByteUtilities.getInt(Arrays.copyOfRange(mData, 24, 24 + 4));
                // Arguments are passed by position: totalImages fills totalSize, imagesDownloaded
                // fills partDownloaded, and totalImagesToDownload fills partSize.
                installStatus = new WifiInstallStatus(state, firmware, willInstall, finished, totalDownloaded, totalImages, imagesDownloaded, totalImagesToDownload);
            }

        } else if (mData.length > 1 &&
                COMMAND.getCommand(mData[1]) != null &&
                (COMMAND.getCommand(mData[1]) == COMMAND.Check ||
                        COMMAND.getCommand(mData[1]) == COMMAND.Install)) {

            command = COMMAND.getCommand(mData[1]);

        } else {
            response_code = ResponseCode.GENERAL_ERROR;
        }
    }

    /**
     * Returns the index one past the field whose length byte sits at lengthIndex, which is also
     * where the next length byte lives. It returns -1 if the length byte is missing, reads as
     * negative (0x80 and above), or declares more bytes than remain.
     */
    private int fieldEnd(final int lengthIndex) {
        if (lengthIndex >= mData.length || mData[lengthIndex] < 0) {
            return -1;
        }
        int end = lengthIndex + 1 + mData[lengthIndex];
        return end > mData.length ? -1 : end;
    }

    /**
     * Holds the decoded FirmwareStatus fields; version and release keep their raw bytes.
     */
    class WifiFirmwareStatus {
        public final STATE state;
        public final byte[] version;
        public final String manifest;
        public final String changelog;
        public final byte[] release;

        public WifiFirmwareStatus(final STATE state,
                                  final byte[] version,
                                  final String manifest,
                                  final String changelog,
                                  final byte[] release) {
            this.state = state;
            this.version = version;
            this.manifest = manifest;
            this.changelog = changelog;
            this.release = release;
        }
    }

    /**
     * Progress snapshot from an InstallStatus frame. Both lists come from the bitmasks and list
     * firmware types in ordinal order.
     */
    public class WifiInstallStatus {
        public final STATE state;
        public final M.FirmwareType firmware;
        public final List<M.FirmwareType> willInstall;
        public final List<M.FirmwareType> finished;
        public final int totalDownloaded;
        public final int totalSize;
        public final int partDownloaded;
        public final int partSize;


        public WifiInstallStatus(final STATE state,
                                 final M.FirmwareType firmware,
                                 final List<M.FirmwareType> willInstall,
                                 final List<M.FirmwareType> finished,
                                 final int totalDownloaded,
                                 final int totalSize,
                                 final int partDownloaded,
                                 final int partSize) {
            this.state = state;
            this.firmware = firmware;
            this.willInstall = willInstall;
            this.finished = finished;
            this.totalDownloaded = totalDownloaded;
            this.totalSize = totalSize;
            this.partDownloaded = partDownloaded;
            this.partSize = partSize;
        }
    }
}
