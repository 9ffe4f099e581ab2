package com.c2.comm.otap;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Firmware image header information parsed from raw OTAP data.
 */
public class FirmwareImage {
    private static final String TAG = "FW";

    /**
     * Field widths in bytes inside the image version data: build, then stack, then hardware id,
     * then end manufacturer, 8 bytes in total.
     */
    public static final int IMAGE_ID_LEN = 2;
    public static final int IMAGE_BUILD_VERSION_LEN = 3;
    public static final int IMAGE_STACK_VERSION_LEN = 1;
    public static final int IMAGE_HARDWARE_ID_LEN = 3;
    public static final int IMAGE_END_MANUFACTURER_LEN = 1;

    private int imageId;

    private byte[] imageVersionData;

    private int buildRev;
    private int buildRevMajor;
    private int buildRevMinor;
    private int buildRevBuildNo;
    private int stackRev;
    private int hardwareId;
    private int endManufacturerId;

    private byte[] fileSizeData;
    private int fileSizeInt;

    private byte[] imageIdData;

    public FirmwareImage() {
        setImageId(0);
        setBuildRev(0);
        setStackRev(0);
        setHardwareId(0);
        setEndManufacturerId(0);
    }

    /**
     * Parses the raw image data.
     *
     * @param imageIdData raw img id data in little endian format
     * @param imageVersionData raw version data in little endian format
     * @param fileSizeData raw file size in little endian format
     */
    public FirmwareImage (byte[] imageIdData, byte[] imageVersionData, byte[] fileSizeData) {
        // Rec Data
        setImageIdData(imageIdData);
        setImageVersionData(imageVersionData);
        setFileSizeData(fileSizeData);

        Log.i(TAG, "Firmware Image Parser: ");

        // Parse Image ID
        if ((getImageIdData() != null) && (getImageIdData().length > 0)) {
            ByteBuffer imageIdByteBuf = ByteBuffer.allocate(getImageIdData().length);
            imageIdByteBuf.order(ByteOrder.LITTLE_ENDIAN);
            imageIdByteBuf.put(getImageIdData());
            // Only the first two bytes are read as a signed little-endian short; values of 0x8000
            // and above are sign-extended to a negative int.
            setImageId(imageIdByteBuf.getShort(0));
            Log.i(TAG, String.format(Locale.getDefault(), "- Image Id: 0x%04X", getImageId() ));
        }

        // Parse Image Version
        if ((getImageVersionData() != null) && (getImageVersionData().length > 0)) {
            // build revision
            ByteBuffer imageBuildRevByteBuf = ByteBuffer.allocate(4);
            imageBuildRevByteBuf.order(ByteOrder.LITTLE_ENDIAN);
            imageBuildRevByteBuf.put(getImageVersionData(), 0, IMAGE_BUILD_VERSION_LEN);
            // A zero fourth byte pads the 3-byte little-endian build value to an int. Bytes 01 02
            // 03 give 0x030201, so major 3, minor 2, build 1.
            imageBuildRevByteBuf.put((byte)0);
            setBuildRev(imageBuildRevByteBuf.getInt(0));
            // Each casts through byte, so a field of 0x80 or above becomes negative.
            setBuildRevMajor((byte)((getBuildRev()&0xFF0000) >> 16));
            setBuildRevMinor((byte)((getBuildRev()&0xFF00) >> 8));
            setBuildRevBuildNo((byte)(getBuildRev()&0xFF));

            String buildNoStr = String.format(Locale.getDefault(),"%d.%d.%d", getBuildRevMajor(), getBuildRevMinor(), getBuildRevBuildNo());
            Log.i(TAG, String.format(Locale.getDefault(), "- Image Version [build]: 0x%06X (%s)", getBuildRev(), buildNoStr));

            // stack revision
            setStackRev(0xFF&(int)getImageVersionData()[IMAGE_BUILD_VERSION_LEN]);
            Log.i(TAG, String.format(Locale.getDefault(), "- Image Version [stack]: 0x%02X", getStackRev() ));

            // hardware id
            ByteBuffer imageHardwareVersionByteBuf = ByteBuffer.allocate(4);
            imageHardwareVersionByteBuf.order(ByteOrder.LITTLE_ENDIAN);
            imageHardwareVersionByteBuf.put(getImageVersionData(), IMAGE_BUILD_VERSION_LEN + IMAGE_STACK_VERSION_LEN,
                    IMAGE_HARDWARE_ID_LEN);
            imageHardwareVersionByteBuf.put((byte)0);
            setHardwareId(imageHardwareVersionByteBuf.getInt(0));
            Log.i(TAG, String.format(Locale.getDefault(), "- Image Version [hardware id]: 0x%06X", getHardwareId() ));

            // end manufacturer id
            setEndManufacturerId(0xFF&(int)getImageVersionData()[IMAGE_BUILD_VERSION_LEN + IMAGE_STACK_VERSION_LEN + IMAGE_HARDWARE_ID_LEN]);
            Log.i(TAG, String.format(Locale.getDefault(), "- Image Version [end manufacturer id]: 0x%02X", getEndManufacturerId() ));
        }

        // Parse file Size
        if ((getFileSizeData() != null) && (getFileSizeData().length > 0)) {
            // getInt(0) needs at least 4 bytes; shorter file size data makes it throw.
            ByteBuffer imageFileSizeByteBuf = ByteBuffer.allocate(fileSizeData.length);
            imageFileSizeByteBuf.order(ByteOrder.LITTLE_ENDIAN);
            imageFileSizeByteBuf.put(getFileSizeData());
            setFileSizeInt(imageFileSizeByteBuf.getInt(0));
            Log.i(TAG, String.format(Locale.getDefault(), "- File size: %d", getFileSizeInt() ));
        }

    }

    /**
     * Check that this image is newer then passed in image.
     * @param otherImage passed in image
     * @return true if this image is newer than passed in image
     */
    public boolean isNewerThan(FirmwareImage otherImage ) {
        // Each field is one byte, read back unsigned, so the weights 65536 and 256 keep the fields
        // apart and versions compare in major, minor, build order.
        int currentBuildNoToCompare = ((getBuildRevMajor() & 0xFF)*65536) + ((getBuildRevMinor() & 0xFF)*256) + (getBuildRevBuildNo() & 0xFF);
        int otherImageBuildNoToCompare = ((otherImage.getBuildRevMajor() & 0xFF)*65536) + ((otherImage.getBuildRevMinor() & 0xFF)*256) + (otherImage.getBuildRevBuildNo() & 0xFF);

        // Images are only compared when the hardware ids match; a different hardware id always
        // makes the result false.
        return getHardwareId() == otherImage.getHardwareId() && currentBuildNoToCompare > otherImageBuildNoToCompare;
    }

    /**
     * Return version of the image as string
     * @return Image version as string
     */
    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"%d.%d.%d", getBuildRevMajor(), getBuildRevMinor(), getBuildRevBuildNo());
    }

    /**
     * Return Image ID representing this Firmware as array of char.
     *
     * @return Return Image ID representing this Firmware as array of char.
     */
    public char[] getImageIdDataAsChar(){
        // Each signed byte is widened to char, so a byte of 0x80 or above becomes a char in the
        // 0xFF80 to 0xFFFF range, not 0x80 to 0xFF.
        char[] imageIdDataChar = new char[imageIdData.length];
        for (int i = 0; i < imageIdData.length; i++) {
            imageIdDataChar[i] = (char)(imageIdData[i]);
        }
        return  imageIdDataChar;
    }

    /**
     * Get Image ID as array list
     * @return Image ID as array list
     */
    public List<Byte> getImageIdDataAsList() {
        // Throws when imageIdData is null, as it is after the no-argument constructor; the same
        // holds for the version and file size lists below.
        List<Byte> barray = new ArrayList<>();
        for (byte b : imageIdData)
            barray.add(b);
        return  barray;
    }

    /**
     *
     * @return Return Image version representing this Firmware as list of bytes.
     */
    public List<Byte> getImageVersionDataAsList(){
        List<Byte> barray = new ArrayList<>();
        for (byte b : imageVersionData)
            barray.add(b);

        return barray;
    }

    /**
     * Return file size associated with the image as list of bytes.
     * @return file size associated with the image as list of bytes.
     */
    public List<Byte> getFileSizeDataAsList(){
        List<Byte> barray = new ArrayList<>();
        for (byte b : fileSizeData)
            barray.add(b);

        return barray;
    }

    public int getBuildRev() {
        return buildRev;
    }

    public int getBuildRevBuildNo() {
        return buildRevBuildNo;
    }

    public int getBuildRevMajor() {
        return buildRevMajor;
    }

    public int getBuildRevMinor() {
        return buildRevMinor;
    }

    public int getEndManufacturerId() {
        return endManufacturerId;
    }

    public byte[] getFileSizeData() {
        return fileSizeData;
    }

    public int getFileSizeInt() {
        return fileSizeInt;
    }

    public int getHardwareId() {
        return hardwareId;
    }

    public int getImageId() {
        return imageId;
    }

    public byte[] getImageIdData() {
        return imageIdData;
    }

    public byte[] getImageVersionData() {
        return imageVersionData;
    }

    public int getStackRev() {
        return stackRev;
    }

    public void setBuildRev(int buildRev) {
        this.buildRev = buildRev;
    }

    public void setBuildRevBuildNo(int buildRevBuildNo) {
        this.buildRevBuildNo = buildRevBuildNo;
    }

    public void setBuildRevMajor(int buildRevMajor) {
        this.buildRevMajor = buildRevMajor;
    }

    public void setBuildRevMinor(int buildRevMinor) {
        this.buildRevMinor = buildRevMinor;
    }

    public void setEndManufacturerId(int endManufacturerId) {
        this.endManufacturerId = endManufacturerId;
    }

    public void setFileSizeData(byte[] fileSizeData) {
        this.fileSizeData = fileSizeData;
    }

    public void setFileSizeInt(int fileSizeInt) {
        this.fileSizeInt = fileSizeInt;
    }

    public void setHardwareId(int hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setImageIdData(byte[] imageIdData) {
        this.imageIdData = imageIdData;
    }

    public void setImageVersionData(byte[] imageVersionData) {
        this.imageVersionData = imageVersionData;
    }

    public void setStackRev(int stackRev) {
        this.stackRev = stackRev;
    }
}
