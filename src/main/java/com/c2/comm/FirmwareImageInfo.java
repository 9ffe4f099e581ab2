/*
 * Reads firmware image metadata from the header of an update image, given as a file URI or an app
 * asset, or from the bytes of a new-image request. Header parsing checks a fixed prefix, then
 * copies fields from fixed offsets into the public fields, and any failure returns null rather
 * than throwing. imageVersionData packs the version fields back into bytes.
 */
package com.c2.comm;

import android.content.Context;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

public class FirmwareImageInfo {
    /**
     * These are the exact bytes the header must start with, checked in this order. Since the
     * length field must equal its constant, every accepted header has the same length.
     */
    private static final byte[] BLE_OTAP_FILE_IDENTIFIER = {0x1E, (byte)0xF1, 0x1E, 0x0B};
    private static final byte[] BLE_OTAP_HEADER_VERSION = {0x00, 0x01};
    private static final byte[] BLE_OTAP_HEADER_LENGTH = {0x3A, 0x00};
    private static final byte[] BLE_OTAP_HEADER_FIELD_CONTROL = {0x00, 0x00};

    public short companyId = 0;
    public short imageId = 0;
    public byte revisionBuildNum = 0;
    public byte revisionMinor = 0;
    public byte revisionMajor = 0;
    public byte bleStackVersion = 0;
    public byte[] hardwareId = {};
    public byte manufacturerId = 0;
    public String headerString = "";
    public int fileSize = 0;

    public static FirmwareImageInfo parse(URI fileURL) {
        try {
            // Any exception, such as a missing file, is printed and null is returned.
            FileInputStream in = new FileInputStream(new File(fileURL));
            return parse(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static FirmwareImageInfo parse(Context ctx, String fileName) {
        try {
            InputStream in = ctx.getAssets().open(fileName);
            return parse(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static FirmwareImageInfo parse(InputStream in) {
        FirmwareImageInfo fInfo = null;
        try {
            // At most 500 bytes are read, fewer if available reports less. copyOfRange zero-pads a
            // short array, so a tiny file fails the identifier check.
            int maxSize = 500;
            int amtRead = Math.min(in.available(), maxSize);
            byte[] barray = new byte[amtRead];
            int i = in.read(barray);

            in.close();

            // Not all of the requested bytes could be read.
            if (i < amtRead) {
                return null;
            }

            // Each check advances offset past its slice and returns null on the first mismatch.
            int offset = 0;
            byte[] identifier = Arrays.copyOfRange(barray, offset, offset + BLE_OTAP_FILE_IDENTIFIER.length);
            offset += BLE_OTAP_FILE_IDENTIFIER.length;
            if (!Arrays.equals(identifier, BLE_OTAP_FILE_IDENTIFIER)) {
                return null;
            }

            byte[] version = Arrays.copyOfRange(barray, offset, offset + BLE_OTAP_HEADER_VERSION.length);
            offset += BLE_OTAP_HEADER_VERSION.length;
            if (!Arrays.equals(version, BLE_OTAP_HEADER_VERSION)) {
                return null;
            }

            byte[] totalHeaderLength = Arrays.copyOfRange(barray, offset, offset + BLE_OTAP_HEADER_LENGTH.length);
            offset += BLE_OTAP_HEADER_LENGTH.length;
            if (!Arrays.equals(totalHeaderLength, BLE_OTAP_HEADER_LENGTH)) {
                return null;
            }

            byte[] fieldControl = Arrays.copyOfRange(barray, offset, offset + BLE_OTAP_HEADER_FIELD_CONTROL.length);
            offset += BLE_OTAP_HEADER_FIELD_CONTROL.length;
            if (!Arrays.equals(fieldControl, BLE_OTAP_HEADER_FIELD_CONTROL)) {
                return null;
            }

            // The header is cut to the length in its own length field and offset restarts at zero,
            // so the offsets below count from the first byte of the file.
            int length = ByteUtilities.getShort(totalHeaderLength);
            barray = Arrays.copyOfRange(barray, 0, length);
            offset = 0;

            fInfo = new FirmwareImageInfo();
            // The layout is fixed: bytes 10-11 hold the company id, 12-13 the image id, 14 to 17
            // the build, minor, major and stack version, 18-20 the hardware id and 21 the
            // manufacturer id.
            byte[] manCodeBytes = Arrays.copyOfRange(barray, offset + 10, offset + 12);
            fInfo.companyId = ByteUtilities.getShort(manCodeBytes);
            byte[] fImageTypeBytes = Arrays.copyOfRange(barray, offset + 12, offset + 14);
            fInfo.imageId = ByteUtilities.getShort(fImageTypeBytes);
            fInfo.revisionBuildNum = barray[offset + 14];
            fInfo.revisionMinor = barray[offset + 15];
            fInfo.revisionMajor = barray[offset + 16];
            fInfo.bleStackVersion  = barray[offset + 17];
            fInfo.hardwareId = Arrays.copyOfRange(barray, offset + 18, offset + 21);
            fInfo.manufacturerId = barray[offset + 21];
            // Bytes 22-53 become headerString in the platform default charset, padding bytes
            // included, and bytes 54-57 become the file size.
            fInfo.headerString = new String(Arrays.copyOfRange(barray, 22, 54));
            fInfo.fileSize = ByteUtilities.getInt(Arrays.copyOfRange(barray, 54, 58));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fInfo;
    }

    /**
     * Request bytes follow the header layout shifted down by 11, starting at the image id. data
     * needs at least 11 bytes, or an index exception escapes.
     */
    public static FirmwareImageInfo parseNewImageRequest(byte[] data) {
        FirmwareImageInfo info = new FirmwareImageInfo();
        info.imageId = ByteUtilities.getShort(Arrays.copyOfRange(data, 1, 3));
        info.revisionBuildNum = data[3];
        info.revisionMinor = data[4];
        info.revisionMajor = data[5];
        info.bleStackVersion = data[6];
        info.hardwareId = Arrays.copyOfRange(data, 7, 10);
        info.manufacturerId = data[10];

        return info;
    }

    /**
     * Entries follow the same order as request bytes 3-10, so a 3-byte hardwareId gives 8 entries.
     */
    public List<Byte> imageVersionData() {
        List<Byte> data = new List<>();
        data.add(this.revisionBuildNum);
        data.add(this.revisionMinor);
        data.add(this.revisionMajor);
        data.add(this.bleStackVersion);
        data.addAll(ByteUtilities.classify(this.hardwareId));
        data.add(this.manufacturerId);
        return data;
    }
}
