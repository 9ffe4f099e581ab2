/*
 * Wraps one scanned Bluetooth peripheral: its CommDevice, the platform BluetoothDevice, its signal
 * strength and the raw advertisement, plus device-information strings that are filled in later
 * from byte arrays. Equality and hashing go through the CommDevice serial number, so a new scan
 * result for the same device matches an existing entry, and update() can then copy the new scan
 * fields across and refresh lastSeen. The static getManufacturerData walks the advertisement's
 * length-type-data structures to find the manufacturer-specific block. parseManufactureData
 * decodes that block into a ManufacturerData record, choosing a layout by the block's length and
 * version byte.
 */
package com.c2.comm.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.c2.comm.M.Model;
import com.c2.comm.model.CommDevice;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.NumberUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Peripheral {
	private BluetoothDevice mBluetoothDevice;
	private String mSerialNumber;
	private int mRssi = 0;
    /**
     * Set at construction and reset to the current time by each update(); stillAdvertising
     * measures against it.
     */
    public Date lastSeen = new Date();

	private String mManufacturerName;
	private String mModelNumber;
	private String mHardwareRevision;
	private String mFirmwareRevision;
	private byte[] mScanRecord;
	private CommDevice mDevice;
	
	public Peripheral(CommDevice commDevice, BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
		setDevice(commDevice);
		setBluetoothDevice(bluetoothDevice);
		setRssi(rssi);
		setScanRecord(scanRecord);
    }

    // If we've seen from the peripheral in the last twenty seconds, it's still advertising.

    public boolean stillAdvertising() {
        Date now = new Date();
        // The window is 20000 milliseconds and the comparison is strict: a peripheral last seen
        // 19999 ms ago still counts, one seen 20000 ms ago does not.
        return now.getTime() - lastSeen.getTime() < 20000;
    }
    /**
     * Copies the scan-derived fields from another instance, normally one equal to this. The
     * interrogated strings are left untouched, and lastSeen is set to now rather than taken from
     * the other instance.
     */
    public void update(Peripheral peripheral) {
        setBluetoothDevice(peripheral.getBluetoothDevice());
        setRssi(peripheral.getRssi());
        setScanRecord(peripheral.getScanRecord());
        setDevice(peripheral.getDevice());
        this.lastSeen  = new Date();
    }

	@Override
	public int hashCode() {
		// Precondition: getDevice() and its serialNumber must be non-null, or a
		// NullPointerException is thrown; equals places the same requirement on both objects.
		return getDevice().serialNumber.hashCode();
	}
	
	@Override
	public boolean equals(Object object)
	{
		return object != null && object instanceof Peripheral && ((Peripheral)object).getDevice().serialNumber.equals(getDevice().serialNumber);
	}
	
	/**
	 * Each device-information setter decodes raw characteristic bytes as UTF-8; isInterrogated
	 * only becomes true after all five setters have run.
	 */
	public void setManufacturerName(byte[] bytes) {
		mManufacturerName = new String(bytes, StandardCharsets.UTF_8);
	}
	
	public void setModelNumber(byte[] bytes) {
		mModelNumber = new String(bytes, StandardCharsets.UTF_8);
	}
	
	public void setSerialNumber(byte[] bytes) {
		mSerialNumber = new String(bytes, StandardCharsets.UTF_8);
	}

	public void setHardwareRevision(byte[] bytes) {
		mHardwareRevision = new String(bytes, StandardCharsets.UTF_8);
	}

	public void setFirmwareRevision(byte[] bytes) {
		mFirmwareRevision = new String(bytes, StandardCharsets.UTF_8);
	}

	private void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		mBluetoothDevice = bluetoothDevice;
	}
	
	private void setRssi(int rssi) {
		mRssi = rssi;
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}
	
	public CommDevice getDevice() {
		return mDevice;
	}
	
	public String getFirmwareRevision() {
		return mFirmwareRevision;
	}
	
	public String getHardwareRevision() {
		return mHardwareRevision;
	}
	
	public String getManufacturerName() {
		return mManufacturerName;
	}
	
	public String getModelNumber() {
		return mModelNumber;
	}
	
	public int getRssi() {
		return mRssi;
	}
	
	public byte[] getScanRecord() {
		return mScanRecord;
	}
	
	/**
	 * Returns null when no scan record is held, but an empty array when a record exists and has no
	 * manufacturer block, so callers can tell the two cases apart.
	 */
	public byte[] getManufacturerData() {
		if (mScanRecord != null) {
			return getManufacturerData(getScanRecord());
		}
		return null;
	}
	
	/**
	 * Each AD structure is [length][type][length-1 data bytes], where length counts the type byte
	 * plus the data. Example: for 02 01 06 03 FF AA BB, the first structure (type 01) moves offset
	 * to 3; the second has length 3 and type FF, so bytes 5..6 (AA BB) are returned.
	 */
	public static byte[] getManufacturerData(byte[] scanRecord) {
		if (scanRecord != null) {
			int offset = 0;
			while (offset < scanRecord.length) {
				// The first byte of the AD is the length. If it's 0 we're done.
				int length = NumberUtilities.getUnsignedByte(scanRecord[offset]);
				// Stops on zero-length padding, or when the type byte would fall past the end of
				// the record.
				if (length == 0 || offset + 1 >= scanRecord.length) {
					break;
				}
				
				byte type = scanRecord[offset + 1];
				if (type == 0) {
					break;
				}
				
				// A structure that runs past the end of the record ends the walk; no truncated
				// data is returned.
				if (scanRecord.length >= offset + length + 1) {
					byte[] data = Arrays.copyOfRange(scanRecord, offset + 2, offset + length + 1);
					// 0xFF is the manufacturer specific data type
					if (type == (byte) 0xff) {
						return data;
					}
				} else {
					break;
				}
				
				offset += length + 1;
			}
		}
		// An empty array, not null, means the input was null or held no manufacturer-specific
		// block.
		return new byte[0];
	}
	
	
	/**
	 * The defaults are an empty serial, Model.Unknown, epoch 0 and Flags() with legacy false; each
	 * layout overwrites only the fields it carries.
	 */
	public static class ManufacturerData
	{
		public String serial = "";
		public Model model = Model.Unknown;
		public long epoch = 0;
		public short panId = 0;
		public int deviceSpecificData = 0;
		public Flags flags = new Flags();

	}
	
	/**
	 * Bit layout of the flag byte: bit 0 is pending notifications, bit 1 set means not legacy, bit
	 * 2 is installing, bit 3 is manual discovery and bit 4 is error. Example: 0x15 (10101) gives
	 * pending, legacy, installing and hasError, and value() returns 0x15 again. Bits 5 to 7 are
	 * dropped.
	 */
	public static class Flags
	{
		public boolean pendingNotifications;
		public boolean legacy;
		/**
		 * These three fields are final, so only the byte constructor sets them; every layout
		 * except version 2 leaves them false.
		 */
		public final boolean installing;
		public final boolean manualDiscovery;
		public final boolean hasError;
		
		public Flags() {
			this((byte)2);
		}
		
		public Flags(byte flags)
		{
			pendingNotifications = (flags & 0b00000001) == 1;
			legacy = !((flags & 0b00000010) == 2);
			installing = (flags & 0b00000100) == 4;
			manualDiscovery = (flags & 0b00001000) == 8;
			hasError = (flags & 0b00010000) == 16;
		}
		
		public byte value()
		{
			byte value = 0;
			
			value |= pendingNotifications ? 0b00000001 : 0;
			// Legacy is stored as an inverted bit, matching the constructor.
			value |= !legacy ? 0b00000010 : 0;
			value |= installing ? 0b00000100 : 0;
			value |= manualDiscovery ? 0b00001000 : 0;
			value |= hasError ? 0b00010000 : 0;
			
			return value;
		}
	}
	/**
	 * Dispatches on data length. Lengths 19 and 16 require version 1; lengths 18, 25 and 28 accept
	 * versions 1 and 2, and any other version falls out of the switch to null; length 12 has no
	 * version byte. Multi-byte fields are decoded by ByteUtilities in whatever byte order it uses.
	 */
	public static ManufacturerData parseManufactureData(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		if (data.length == 19)
		{
			byte version = data[0];

			if (version != 0x01)
			{
				return null;
			}

			Flags flags = new Flags();
			// Only the pending-notification byte is read here; every other flag keeps its Flags()
			// default.
			flags.pendingNotifications = data[1] > 0;

			Model model = Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(data, 2, 4)));

			// Bytes 4 to 7 hold the epoch as a 32-bit value, which is read signed and widened
			// unsigned below.
			int epochTime = ByteUtilities.getInt(Arrays.copyOfRange(data, 4, 8));

			int deviceSpecificData = ByteUtilities.getInt(Arrays.copyOfRange(data, 8, 12));

			short panId = ByteUtilities.getShort(Arrays.copyOfRange(data, 12, 14));

			// The serial is the hex text of the last five bytes.
			String serial = ByteUtilities.bytesToHex(Arrays.copyOfRange(data, 14, 19));

			ManufacturerData manufacturerData = new ManufacturerData();
			manufacturerData.serial = serial;
			manufacturerData.model = model;
			// Masking makes the epoch unsigned: an int of -1 becomes 4294967295.
			manufacturerData.epoch = epochTime & 0xFFFFFFFFL;
			manufacturerData.panId = panId;
			manufacturerData.deviceSpecificData = deviceSpecificData;
			manufacturerData.flags = flags;
			return manufacturerData;
		}
		else if (data.length == 16)
		{
			byte version = data[0];

			if (version != 0x01)
			{
				return null;
			}

			Flags flags = new Flags();
			flags.pendingNotifications = data[1] > 0;

			Model model = Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(data, 2, 4)));

			// In this layout byte 4 is skipped and there is no epoch, so the later fields sit
			// three bytes earlier than in the 19-byte layout.
			int deviceSpecificData = ByteUtilities.getInt(Arrays.copyOfRange(data, 5, 9));

			short panId = ByteUtilities.getShort(Arrays.copyOfRange(data, 9, 11));

			String serial = ByteUtilities.bytesToHex(Arrays.copyOfRange(data, 11, 16));

			ManufacturerData manufacturerData = new ManufacturerData();
			manufacturerData.serial = serial;
			manufacturerData.model = model;
			manufacturerData.epoch = 0;
			manufacturerData.panId = panId;
			manufacturerData.deviceSpecificData = deviceSpecificData;
			manufacturerData.flags = flags;
			return manufacturerData;
		}

		else if (data.length == 18 || data.length == 25 || data.length == 28)
		{
			byte version = data[0];
			switch(version)
			{
				case 0x01:
				{
					Flags flags = new Flags();
					flags.pendingNotifications = data[1] > 0;

					Model model = Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(data, 2, 4)));

					byte reserved = data[4];

					// Byte 7 falls inside the deviceSpecificData span (bytes 5 to 8). Legacy is
					// set only when that byte is zero and the model reports isEtm.
					flags.legacy = data[7] == 0 && model.isEtm();

					int deviceSpecificData = ByteUtilities.getInt(Arrays.copyOfRange(data, 5, 9));

					short panId = ByteUtilities.getShort(Arrays.copyOfRange(data, 9, 11));

					String serial = null;

					if (data.length == 18)
					{
						serial = "";
						// Builds a decimal serial from byte 11 (2 digits), bytes 12–13 (4 digits),
						// bytes 14–16 (5 digits) and byte 17 (3 digits). Example: 01, 00 2A, 00 00
						// 07, 05 gives "01004200007005". The widths are minimums, so larger values
						// lengthen the string.
						serial += String.format(Locale.ENGLISH, "%02d", data[11] & 0xFF);
						// The bytes are masked with 0xFF before shifting, so values of 0x80 or more
						// stay positive here, as in the 12-byte branch.
						serial += String.format(Locale.ENGLISH, "%04d", ((data[12] & 0xFF) << 8) | (data[13] & 0xFF));
						serial += String.format(Locale.ENGLISH, "%05d", ((data[14] & 0xFF) << 16 | (data[15] & 0xFF) << 8 | (data[16] & 0xFF)));
						serial += String.format(Locale.ENGLISH, "%03d", data[17] & 0xFF);
					}
					else
					{
						// Lengths 25 and 28 take bytes 11 to 24 as text in the platform default
						// charset; for 28 bytes the final three bytes are not read.
						serial = new String(Arrays.copyOfRange(data, 11, 25));
					}

					ManufacturerData manufacturerData = new ManufacturerData();
					manufacturerData.serial = serial;
					manufacturerData.model = model;
					manufacturerData.epoch = 0;
					manufacturerData.panId = panId;
					manufacturerData.deviceSpecificData = deviceSpecificData;
					manufacturerData.flags = flags;
					return manufacturerData;
				}
				case 0x02:
				{
					// Version 2 decodes all five flag bits from byte 1 instead of only the pending
					// flag.
					Flags flags = new Flags(data[1]);

					Model model = Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(data, 2, 4)));

					int deviceSpecificData = ByteUtilities.getInt(Arrays.copyOfRange(data, 5, 9));

					short panId = ByteUtilities.getShort(Arrays.copyOfRange(data, 9, 11));

					String serial = new String(Arrays.copyOfRange(data, 11, 25));


					ManufacturerData manufacturerData = new ManufacturerData();
					manufacturerData.serial = serial;
					manufacturerData.model = model;
					manufacturerData.epoch = 0;
					manufacturerData.panId = panId;
					manufacturerData.deviceSpecificData = deviceSpecificData;
					manufacturerData.flags = flags;
					return manufacturerData;
				}
			}
		}
		else if (data.length == 12)
		{
			// This layout has no version byte: the model comes from byte 2, and an unrecognised
			// model rejects the block. Epoch and panId keep their zero defaults.
			Model model = Model.legacyModel(data[2]);

			if (model == null)
			{
				return null;
			}

			Flags flags = new Flags();
			flags.legacy = true;

			String serial = "";
			// Same decimal scheme as the 18-byte layout, taken from bytes 3 to 9.
			serial += String.format(Locale.ENGLISH, "%02d", (int) (data[3] & 0xFF));
			serial += String.format(Locale.ENGLISH, "%04d", (int) ((data[4] & 0xFF) << 8 | (data[5] & 0xFF)));
			serial += String.format(Locale.ENGLISH, "%05d", (int) ((data[6] & 0xFF) << 16 | ((data[7] & 0xFF) << 8) | (data[8] & 0xFF)));
			serial += String.format(Locale.ENGLISH, "%03d", (int) (data[9] & 0xFF));

			ManufacturerData manufacturerData = new ManufacturerData();
			manufacturerData.serial = serial;
			manufacturerData.model = model;
			manufacturerData.deviceSpecificData = 0;
			manufacturerData.flags = flags;
			return manufacturerData;
		}

		// Any length not handled above yields null.
		return null;
	}
	
	public boolean isInterrogated() {
		return mManufacturerName != null && mModelNumber != null && mHardwareRevision != null && mFirmwareRevision != null && mSerialNumber != null;
	}
	
	public void setDevice(CommDevice device) {
		mDevice = device;
	}
	
	public void setScanRecord(byte[] scanRecord) {
		mScanRecord = scanRecord;
	}
	public String getSerialNumber() {
		return mSerialNumber;
	}
}
