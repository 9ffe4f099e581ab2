/*
 * Holds what the app knows about one device, validates and decodes serial numbers, and plans
 * firmware updates. A device is built from a raw manufacturer-data block, a parsed peripheral, or
 * advertisement plus scan bytes whose length picks the layout. Later queries fill the version,
 * hardware and attribute tables. isSupported, supportsHmi, installTime and the firmware methods
 * read those tables. Firmware planning runs installableImages, then imageInfo, then
 * latestFirmwarePaths, then latestFirmwareVersionValues, then latestFirmwareVersions, then
 * needsFirmwareUpdate. Versions are compared as integer codes from getFirmwareCode.
 */
package com.c2.comm.model;

import android.app.Application;
import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.http.AvailableFirmwareInfo;
import com.c2.comm.http.AvailableFirmwareList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.javatuples.Pair;
import org.javatuples.Sextet;
import org.javatuples.Triplet;

/**
 * Instances are Serializable, but group is transient and comes back null after deserialization.
 */
public class CommDevice implements Serializable {
    public static final int MAX_NAME_LENGTH = 32;
    /**
     * Each version threshold is a getFirmwareCode value, major * 100000000 + minor * 10000 +
     * patch. This one is 2.0.0, ETM_RADION_FAST_BOOTLOADER_VERSION is 2.1.0, and
     * ETM_RADION_QCA_SERIAL_CACHED is 1.5.25.
     */
    private static final int ETM_PUMP_FAST_BOOTLOADER_VERSION = 200000000;
    private static final int ETM_RADION_FAST_BOOTLOADER_VERSION = 200010000;
    public static final int QCA_MIN_VERSION = 100000000;
    private static final int ETM_RADION_QCA_SERIAL_CACHED = 100050025;
    /**
     * HMI thresholds: 1.1.9 for the dosing pump, 2.0.10 for Nero and Slack models, and 4.1.9 for
     * ETM models.
     */
    private static final int VERSA_HMI_MIN_VERSION = 100010009;
    private static final int NERO_HMI_MIN_VERSION = 200000010;
    private static final int RF_MODULE_HMI_MIN_VERSION = 400010009;

    public String serialNumber;


    public M.Model model;

    /**
     * Set only by the advertisement/scan constructor and null otherwise. The same holds for
     * address.
     */
    public Integer age;

    public IPv6 address;

    public String name = "";

    /**
     * Defaults of -1, 0 and 0 stay in place when the scan constructor or the two-argument
     * constructor is used.
     */
    public short panId = -1;
    public long epoch = 0;
    public int deviceSpecificData = 0;

    public int rssi = 0;

    public Peripheral.Flags flags = new Peripheral.Flags();

    /**
     * Not serialized, so it must be set again after deserialization.
     */
    public transient CommGroup group = null;

    //Device Info
    public byte attributeTableVersion = 0;
    public byte[] opCodeVersion = new byte[0];
    public byte[] supportedOpCodes = new byte[0];
    /**
     * Raw version bytes per firmware type. getFirmwareCode reads at most the first three bytes,
     * and FirmwareType.format turns them into the string that the firmware manifest is matched
     * against.
     */
    public Hashtable<M.FirmwareType, byte[]> firmwareVersion = new Hashtable<>();
    public Hashtable<M.HardwareInfo, byte[]> hardwareInfo = new Hashtable<>();
    public M.ErrorState errorState = M.ErrorState.NoError;

    /**
     * Each pair is an attribute id and the indexes supported for it. attributesCrc and every
     * isSupported overload read this list.
     */
    public List<Pair<Short, short[]>> attributes = new List<>();

    /**
     * Leaves the advertising fields at their defaults and address and age null.
     */
    public CommDevice(String serialNumber, M.Model model) {
        this.serialNumber = serialNumber;
        this.model = model;
    }
    /**
     * The int epoch is widened into the long field. The flags object is stored as passed,
     * replacing the default instance.
     */
    public CommDevice(String serialNumber, M.Model model, short panId, int epoch, Peripheral.Flags flags,
                      int deviceSpecificData, int rssi) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.panId = panId;
        this.epoch = epoch;
        this.flags = flags;
        this.deviceSpecificData = deviceSpecificData;
        this.rssi = rssi;
    }

    /**
     * Fails with InvalidClassException when the peripheral's manufacturer data cannot be parsed.
     * The signal strength is read from the peripheral, not from the data block.
     */
    public CommDevice(Peripheral peripheral) throws InvalidClassException {
        Peripheral.ManufacturerData manufacturerData = Peripheral.parseManufactureData(peripheral.getManufacturerData());
        if(manufacturerData == null) throw new InvalidClassException("Failed to Create Comm Device Class Instance");

        this.serialNumber = manufacturerData.serial;
        this.model = manufacturerData.model;
        this.panId = manufacturerData.panId;
        this.epoch = manufacturerData.epoch;
        this.flags = manufacturerData.flags;
        this.deviceSpecificData = manufacturerData.deviceSpecificData;
        this.rssi = peripheral.getRssi();
    }

    /**
     * Same decoding as the Peripheral constructor, but the caller supplies rssi.
     */
    public CommDevice(byte[] manufacturerData, int rssi) throws InvalidClassException {
        Peripheral.ManufacturerData parseManufactureData = Peripheral.parseManufactureData(manufacturerData);
        if(parseManufactureData == null) throw new InvalidClassException("Failed to Create Comm Device Class Instance");

        this.serialNumber = parseManufactureData.serial;
        this.model = parseManufactureData.model;
        this.panId = parseManufactureData.panId;
        this.epoch = parseManufactureData.epoch;
        this.flags = parseManufactureData.flags;
        this.deviceSpecificData = parseManufactureData.deviceSpecificData;
        this.rssi = rssi;
    }

    /**
     * The scan length alone picks the layout, and any other length is rejected. Each layout must
     * yield a known model, a serial with a nonzero byte and an address with a nonzero byte. panId,
     * epoch and flags keep their defaults.
     */
    public CommDevice(byte[] advertisementData, byte[] scanData) throws InvalidClassException {
        // 36-byte layout: model (bytes 0–1), 14-byte text serial (2–15), 16-byte address (16–31),
        // age (32–35). advertisementData is not read.
        if(scanData.length == 36) {
            M.Model model = M.Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(scanData, 0, 2)));
            byte[] tSerial = Arrays.copyOfRange(scanData, 2, 16);
            // new String uses the platform default charset, and trailing zero bytes stay in the
            // string.
            String serial = new String(tSerial);
            IPv6 address = new IPv6(Arrays.copyOfRange(scanData, 16, 32));
            int age = ByteUtilities.getInt(Arrays.copyOfRange(scanData, 32, 36));

            if(model == null ||
                    !ByteUtilities.classify(tSerial).contains(value -> value != 0) ||
                    !ByteUtilities.classify(address.bytes).contains(value -> value != 0))
                throw new InvalidClassException("Failed to Create Comm Device Class Instance");

            this.serialNumber = serial;
            this.model = model;
            this.address = address;
            this.age = age;
        }else if(scanData.length == 28) {
            IPv6 address = new IPv6(ByteUtilities.concat(advertisementData, Arrays.copyOfRange(scanData, 0, 8)));
            int age = ByteUtilities.getInt(Arrays.copyOfRange(scanData, 8, 12));
            M.Model model = M.Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(scanData, 12, 14)));
            byte[] tSerial = Arrays.copyOfRange(scanData, 14, 28);
            String serial = new String(tSerial);

            if(model == null ||
                    !ByteUtilities.classify(tSerial).contains(value -> value != 0) ||
                    !ByteUtilities.classify(address.bytes).contains(value -> value != 0))
                throw new InvalidClassException("Failed to Create Comm Device Class Instance");

            this.serialNumber = serial;
            this.model = model;
            this.address = address;
            this.age = age;
        }else if(scanData.length == 27) {
            M.Model model = M.Model.getModel(ByteUtilities.getShort(Arrays.copyOfRange(scanData, 0, 2)));
            byte[] tSerial = Arrays.copyOfRange(scanData, 2, 7);
            String serial = ByteUtilities.bytesToHex(tSerial);
            IPv6 address = new IPv6(Arrays.copyOfRange(scanData, 7, 23));
            int age = ByteUtilities.getInt(Arrays.copyOfRange(scanData, 23, 27));

            if(model == null ||
                    !ByteUtilities.classify(tSerial).contains(value -> value != 0) ||
                    !ByteUtilities.classify(address.bytes).contains(value -> value != 0))
                throw new InvalidClassException("Failed to Create Comm Device Class Instance");

            this.serialNumber = serial;
            this.model = model;
            this.address = address;
            this.age = age;
        } else throw new InvalidClassException("Failed to Create Comm Device Class Instance");
    }

    /**
     * Serializes each attribute as the bytes of its id, then one count byte, then one byte per
     * index, and takes a CRC-16 over the whole sequence. The count and each index are cast to
     * byte, so a value of 300 contributes 300 & 0xFF = 44. An empty list yields the CRC of zero
     * bytes.
     */
    public short attributesCrc() {
        List<Byte> attributesData = new List<>();
        for(Pair<Short, short[]> attribute : attributes) {
            attributesData.addAll(ByteUtilities.classify(ByteUtilities.getBytes(attribute.getValue0())));
            attributesData.add((byte) attribute.getValue1().length);
            for(short index : attribute.getValue1()) attributesData.add((byte) index);
        }

        return Crc.crc16(ByteUtilities.declassify(attributesData));
    }

    public boolean isSupported(M.C2Attribute attribute) {
        return isSupported(attribute, null);
    }

    public boolean isSupported(M.C2Attribute attribute, Short index) {
        return isSupported(attribute.getValue(), index);
    }

    /**
     * A null index asks only whether the attribute id is present. Otherwise the id must be present
     * and its index array must contain the index. The Short id unboxes, so == compares values.
     */
    public boolean isSupported(short attr, Short index) {
        if(index != null) return attributes.contains(tuple ->
                tuple.getValue0() == attr && NumberUtilities.contains(tuple.getValue1(), index));
        else return attributes.contains(tuple -> tuple.getValue0() == attr);
    }

    /**
     * Returns the stored array itself, not a copy, or null when the attribute is absent.
     */
    public short[] supportedIndexes(M.C2Attribute attribute) {
        Pair<Short, short[]> attr = attributes.find(tuple -> tuple.getValue0() == attribute.getValue());
        return attr == null ? null : attr.getValue1();
    }

    /**
     * Writes to standard output, one line per attribute, with a trailing ", " after every index.
     */
    public void printSupported() {
        if (attributes != null) {
            for (Pair<Short, short[]> supportedAttribute : attributes) {
                StringBuilder supported = new StringBuilder();
                for (short attribute : supportedAttribute.getValue1()) {
                    supported.append(attribute).append(", ");
                }
                System.out.println("ATTR: " + supportedAttribute.getValue0() + " - [" + supported + "]");
            }
        }
    }

    /**
     * A saddle model needs two attributes on this device and BladeBleAddressArray on the other
     * device. Any other model whose type supports this needs nothing more.
     */
    public boolean supportsCowboy(TDevice device) {
        if(!model.supportsCowboy()) return false;
        else if (model.isSaddle()) return isSupported(M.C2Attribute.MxmBleAddress)
                && isSupported(M.C2Attribute.BladeShortAddress)
                && device.isSupported(M.C2Attribute.BladeBleAddressArray);
        else return true;
    }

    /**
     * A missing OS version is read as an empty array, which gives firmware code 0. The dosing
     * pump, ETM and Nero/Slack branches then fail their version checks while the other listed
     * models still pass. For example, a Nero3 reporting OS bytes [2,0,9] gives code 200000009,
     * which is below 200000010, so the result is false.
     */
    public boolean supportsHmi() {
        byte[] osVersion = firmwareVersion.get(M.FirmwareType.OS);
        if(model.isQca() || model.isSaddle() || model == M.Model.Cowboy || (model == M.Model.DosingPump &&
                getFirmwareCode(osVersion != null ? osVersion : new byte[0]) >= VERSA_HMI_MIN_VERSION) || (model.isEtm()
                && getFirmwareCode(osVersion != null ? osVersion : new byte[0]) >= RF_MODULE_HMI_MIN_VERSION) || ((
                model == M.Model.Nero5 || model == M.Model.Nero3 || model == M.Model.Slack) && (getFirmwareCode(osVersion == null ? new byte[0] : osVersion) >= NERO_HMI_MIN_VERSION)) ||
                model.isTurtle() || model == M.Model.Alpaca2 || model == M.Model.Alpaca4 || model == M.Model.Coffee1 || model == M.Model.Coffee2) return true;
        else return false;
    }

    /**
     * Judged by model alone, with no version check.
     */
    public boolean canSupportHmi() {
        return model.isQca() || model.isEtm() || model == M.Model.Nero3 || model == M.Model.Nero5 ||
                model == M.Model.Slack || model.isTurtle() || model.isSaddle() || model == M.Model.Cowboy ||
                model == M.Model.Alpaca2 || model == M.Model.Alpaca4 || model == M.Model.Coffee1 || model == M.Model.Coffee2;
    }

    /**
     * Compares only the first byte of the RadioType entry with the QCA4020 radio value, so any
     * other radio type, QCA4024 included, returns false.
     */
    public boolean supportsWifi() {
        return hardwareInfo.containsKey(M.HardwareInfo.RadioType) &&
                Objects.requireNonNull(hardwareInfo.get(M.HardwareInfo.RadioType))[0] == M.RadioType.QCA4020.getValue();
    }

    /**
     * Models that do not pass isQca only need model.canSetSerial(). QCA models also need a known
     * QCA4020 firmware version of at least 1.5.25. For example, [1,5,24] gives 100050024, which
     * fails.
     */
    public boolean canSetSerial() {
        return model.canSetSerial() && (!model.isQca() || (firmwareVersion.get(M.FirmwareType.QCA4020Firmware) != null &&
                getFirmwareCode(Objects.requireNonNull(firmwareVersion.get(M.FirmwareType.QCA4020Firmware))) >= ETM_RADION_QCA_SERIAL_CACHED));
    }

    /**
     * Only firmware types present in both the current and the latest lists are compared, by
     * getFirmwareCode on their formatted strings. A null latest list, for example when no image
     * applies, gives an empty list, not null.
     */
    public List<M.FirmwareType> needsFirmwareUpdate(Context context) {
        List<Pair<M.FirmwareType, String>> current = currentFirmwares();
        List<Pair<M.FirmwareType, String>> latest = latestFirmwareVersions(context);
        if(latest != null) {
            List<M.FirmwareType> updatable = new List<>();
            for(Pair<M.FirmwareType, String> item : latest) {
                Pair<M.FirmwareType, String> firmware = current.find(test -> test.getValue0() == item.getValue0());
                if(firmware != null && getFirmwareCode(firmware.getValue1()) < getFirmwareCode(item.getValue1())) updatable.add(firmware.getValue0());
            }
            return updatable;
        }

        return new List<>();
    }


    /**
     * A version stored under FirmwareType.Unknown takes priority over the OS version.
     */
    public String currentFirmware() {
        byte[] saveFile = firmwareVersion.get(M.FirmwareType.Unknown);
        byte[] firmwareVers = firmwareVersion.get(M.FirmwareType.OS);
        if(saveFile != null) return M.FirmwareType.Unknown.format(saveFile);
        else if(firmwareVers != null) return M.FirmwareType.OS.format(firmwareVers);
        else return null;
    }

    /**
     * Hashtable iteration order is unspecified, so the order of the pairs is too.
     */
    public List<Pair<M.FirmwareType, String>> currentFirmwares() {
        List<Pair<M.FirmwareType, String>> firmwareVersions = new List<>();
        for(Map.Entry<M.FirmwareType, byte[]> entry : firmwareVersion.entrySet())
            firmwareVersions.add(new Pair<>(entry.getKey(),entry.getKey().format(entry.getValue())));

        return firmwareVersions;
    }

    /**
     * Returns, per model, the firmware types that are installed, each with a fixed Long duration
     * and a Boolean flag. Unlisted models get only the OS entry.
     */
    public List<Triplet<M.FirmwareType, Long, Boolean>> installTime() {
        switch (model) {
            case VectraS1:
            case VectraM1:
            case VectraL1:
            case VectraS2:
            case VectraM2:
            case VectraL2:
            case VorTechMP10wQD:
            case VorTechMP40wQD:
            case VorTechMP60wQD:
            case VorTechMP40wG3QD: {
                byte[] mbVersionArray = firmwareVersion.get(M.FirmwareType.MainMicroBootloader);
                // Only a known bootloader version under 2.0.0 selects the slower main-micro figure
                // (660000 rather than 85000). A missing bootloader version takes the faster
                // branch, and [2,0,0] is not below the threshold.
                if(mbVersionArray != null && getFirmwareCode(mbVersionArray) < ETM_PUMP_FAST_BOOTLOADER_VERSION) {
                    return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.OS, 45000L,true));
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.MainMicroOS, 660000L,false));
                    }};
                }else {
                    return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.OS, 45000L,true));
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.MainMicroOS, 85000L,false));
                    }};
                }
            }
            case RadionXR30w:
            case RadionXR30wG2:
            case RadionXR30wPro:
            case RadionXR30wG3:
            case RadionXR30wG3Pro:
            case RadionXR30wG4:
            case RadionXR30wG4Pro:
            case RadionXR30wFWPro:
            case RadionXR30wPrototype:
            case RadionXR15wG3Pro:
            case RadionXR15wFW:
            case RadionXR15wG4Pro:
            case RadionXR15wFWPro: {
                byte[] mbVersionArray = firmwareVersion.get(M.FirmwareType.MainMicroBootloader);
                // Same rule with a 2.1.0 threshold, so a Radion bootloader at [2,0,0] (200000000)
                // still takes the 660000 figure.
                if(mbVersionArray != null && getFirmwareCode(mbVersionArray) < ETM_RADION_FAST_BOOTLOADER_VERSION) {
                    return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.OS, 45000L,true));
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.MainMicroOS, 660000L,false));
                    }};
                }else {
                    return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.OS, 45000L,true));
                        add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.MainMicroOS, 75000L,false));
                    }};
                }
            }
            case RadionXR30wG5Blue:
            case BeefChalupa:
            case RadionXR15wG5Blue:
            case CrunchwrapSupreme:
            case RadionXR30wG5Pro:
            case RadionXR15wPrototype:
            case RadionXR15G5Pro:
            case SteakTaco:
            case BeefyMeltBurrito:
            case SteakQuesadilla:
            case SteakNachoFriesBurrito: {
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.QCA4020Firmware, 30000L,false));
                }};
            }
            case Quesarito:
            case PrimeSixteenHD:
            case HydraThirtyTwoHD:
            case HydraSixtyFourHD:
            case PrimeSixteenHdFuge:
            case PrimeSixteenHdFw:
            case PrimeSixteenHdSol: {
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.QCA4020Firmware, 20000L,false));
                }};
            }
            case DosingPump: {
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.XMC1402Firmware, 20000L,false));
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.OS, 45000L,true));
                }};
            }
            case Chalupa: {
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.QCA4020Firmware, 10000L,false));
                }};
            }
            case Saddle:
            case SaddleD:
            case SaddleA:
            case SaddleM:
            case SaddleF:
            case SaddleR:
            case SaddleG:
            case SaddleGF: {
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.Esp32C3Firmware, 10000L, false));
                }};
            }
            case Muffler:
            case Coffee1:
            case Coffee2: {
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.Esp32H2Firmware, 10000L, false));
                }};
            }
            case AlfalfaRS:
            case AlfalfaRL:
            case AlfalfaFS:
            case AlfalfaFL:{
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.Esp32C6Firmware, 10000L, false));
                }};
            }
            case Hera:{
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.Esp32S3Firmware, 10000L, false));
                }};
            }
            case HeraBack:{
                return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.Esp32C6Firmware, 10000L, false));
                }};
            }
            default: return new List<Triplet<M.FirmwareType, Long, Boolean>>() {{
                    add(new Triplet<M.FirmwareType, Long, Boolean>(M.FirmwareType.OS, 45000L,true));
                }};
        }
    }

    /**
     * Maps the model to the firmware types it can flash and the image for each. Models not listed
     * give null, which makes imageInfo and the later steps return null. Some cases return directly
     * instead of breaking, with the same result.
     */
    public List<Pair<M.FirmwareType, M.ImageId>> installableImages() {
        List<Pair<M.FirmwareType, M.ImageId>> device;
        switch(model) {
            case RadionXR30w:
            case RadionXR30wG2:
            case RadionXR30wPro:
            case RadionXR30wG3:
            case RadionXR30wG3Pro:
            case RadionXR30wG4:
            case RadionXR30wG4Pro:
            case RadionXR30wFWPro:
            case RadionXR30wPrototype:
            case RadionXR15wG3Pro:
            case RadionXR15wFW:
            case RadionXR15wG4Pro:
            case RadionXR15wFWPro:
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.OS, M.ImageId.RfModuleKw41));
                    add(new Pair<>(M.FirmwareType.MainMicroOS, M.ImageId.RadionDriverKl26));
                }};
                break;
            case RadionXR30wG5Blue:
            case BeefChalupa:
            case RadionXR15wG5Blue:
            case CrunchwrapSupreme:
            case RadionXR30wG5Pro:
            case RadionXR15wPrototype:
            case RadionXR15G5Pro:
            case SteakTaco:
            case BeefyMeltBurrito:
            case SteakQuesadilla:
            case SteakNachoFriesBurrito: {
                // The first RadioType byte chooses the QCA4024 image. Any other value, or no
                // RadioType entry, falls back to the QCA4020 image.
                device = hardwareInfo.containsKey(M.HardwareInfo.RadioType) &&
                        Objects.requireNonNull(hardwareInfo.get(M.HardwareInfo.RadioType))[0] == M.RadioType.QCA4024.getValue() ? new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.QCA4020Firmware, M.ImageId.RadionQCA4024));
                }} : new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.QCA4020Firmware, M.ImageId.RadionQCA4020));
                }};
                break;
            }
            case Quesarito:
            case PrimeSixteenHD:
            case PrimeSixteenHdFuge:
            case PrimeSixteenHdFw:
            case PrimeSixteenHdSol:
            case HydraThirtyTwoHD:
            case HydraSixtyFourHD:
                device = hardwareInfo.containsKey(M.HardwareInfo.RadioType) &&
                        Objects.requireNonNull(hardwareInfo.get(M.HardwareInfo.RadioType))[0] == M.RadioType.QCA4024.getValue() ? new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.QCA4020Firmware, M.ImageId.AiLightQCA4024));
                }} : new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.QCA4020Firmware, M.ImageId.AiLightQCA4020));
                }};
                break;
            case VectraS1:
            case VectraM1:
            case VectraL1:
            case VectraS2:
            case VectraM2:
            case VectraL2:
            case VorTechMP10wQD:
            case VorTechMP10wES:
            case VorTechMP40wQD:
            case VorTechMP60wQD:
            case VorTechMP40wG3QD:
                // A K32W radio swaps the OS image. The MainMicroOS image is the same either way.
                device = hardwareInfo.containsKey(M.HardwareInfo.RadioType) &&
                        Objects.requireNonNull(hardwareInfo.get(M.HardwareInfo.RadioType))[0] == M.RadioType.K32W.getValue() ? new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.OS, M.ImageId.RfModuleK32w));
                    add(new Pair<>(M.FirmwareType.MainMicroOS, M.ImageId.QuietDriveDriver));
                }} : new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.OS, M.ImageId.RfModuleKw41));
                    add(new Pair<>(M.FirmwareType.MainMicroOS, M.ImageId.QuietDriveDriver));
                }};
                break;
            case DosingPump: {
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.OS, M.ImageId.DosingPumpKw41));
                    add(new Pair<>(M.FirmwareType.XMC1402Firmware, M.ImageId.DosingPumpBaseStation));
                }};
                break;
            }
            case Chalupa: {
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.QCA4020Firmware, M.ImageId.Chalupa));
                }};
                break;
            }
            case Saddle:
            case SaddleD:
            case SaddleA:
            case SaddleM:
            case SaddleF:
            case SaddleR:
            case SaddleG:
            case SaddleGF: {
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.Esp32C3Firmware, M.ImageId.Saddle));
                }};
                break;
            }
            case Muffler:{
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.Esp32H2Firmware, M.ImageId.Muffler));
                }};
                break;
            }
            case Coffee1:
            case Coffee2:{
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.Esp32H2Firmware, M.ImageId.Coffee));
                }};
                break;
            }
            case AlfalfaRS:
            case AlfalfaRL:
            case AlfalfaFS:
            case AlfalfaFL:{
                return new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.Esp32C6Firmware, M.ImageId.Alfalfa));
                }};
            }
            case Hera:{
                return new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.Esp32S3Firmware, M.ImageId.Hera));
                }};
            }
            case HeraBack:{
                return new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.Esp32C6Firmware, M.ImageId.HeraBack));
                }};
            }
            case Nero5:
            case Nero3:
            case Slack:
            case Turtle1:
            case Turtle2:
            case Turtle3:
            case Turtle4:
            case Alpaca2:
            case Alpaca4: {
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.OS, M.ImageId.AiPumpKw41));
                }};
                break;
            }
            case Cowboy: {
                device = new List<Pair<M.FirmwareType, M.ImageId>>() {{
                    add(new Pair<>(M.FirmwareType.OS, M.ImageId.Cowboy));
                }};
                break;
            }
            default: device = null;
        }

        return device;
    }

    /**
     * Drops image types with no recorded version, because the current version string is needed to
     * match the manifest. Returns null rather than an empty list when nothing remains.
     */
    public List<Triplet<M.FirmwareType, M.ImageId, String>> imageInfo() {
        List<Pair<M.FirmwareType, M.ImageId>> types = installableImages();
        if(types == null) return null;

        types = types.filter(item -> firmwareVersion.keySet().contains(item.getValue0()));
        if(types.size() == 0) return null;

        return types.map(item -> new Triplet<>(item.getValue0(), item.getValue1(), item.getValue0().format(firmwareVersion.get(item.getValue0()))));
    }

    /**
     * Each result holds the firmware type, the local file URI, the image, three version bytes, the
     * changelog URL and the manifest id.
     */
    public List<Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>> latestFirmwarePaths(Context context) {
        List<Triplet<M.FirmwareType, M.ImageId, String>> types = imageInfo();
        if(types == null) return null;

        AvailableFirmwareList manifest = AvailableFirmwareList.list(context);
        List<Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>> latest = new List<>();
        for(Triplet<M.FirmwareType, M.ImageId, String> triplet : types) {
            // A manifest entry applies only when its image matches and its previousVersion equals
            // the device's current formatted version exactly, so an entry is offered only for a
            // single starting version.
            AvailableFirmwareInfo result = manifest.list.find(item -> item.image == triplet.getValue1() &&
                    item.previousVersion.equals(triplet.getValue2()));
            if(result == null || result.localFile == null || result.newVersion == null) continue;

            List<String> components = new List<>();
            // The new version is split on '.' or '-' and each part is converted with
            // ByteUtilities.parse. For example, "2.1.7" becomes [2,1,7], while "2.1.7-rc" has four
            // parts and is skipped.
            Collections.addAll(components, result.newVersion.split("[.-]"));
            List<Byte> version = components.map(item -> ByteUtilities.parse(item, (byte) 0));
            URL changelog = null;
            try {
                // A changelog string that fails to parse as a URL leaves changelog null, and the
                // entry is still kept.
                changelog = new URL(result.changelog);
            } catch (Exception ignore) { }
            if(version.size() != 3) continue;
            latest.add(new Sextet<>(triplet.getValue0(), result.localFile, triplet.getValue1(), ByteUtilities.declassify(version), changelog, result.id));
        }

        return latest;
    }

    public List<Pair<M.FirmwareType, byte[]>> latestFirmwareVersionValues(Context context) {
        List<Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>> firmware = latestFirmwarePaths(context);
        if(firmware == null) return null;

        return firmware.map(item -> new Pair<>(item.getValue0(), item.getValue3()));
    }

    /**
     * Uses only the first entry, so with several installable images the result depends on the
     * order from installableImages.
     */
    public String latestFirmwareVersion(Application application) {
        List<Pair<M.FirmwareType, String>> versions = latestFirmwareVersions(application);
        Pair<M.FirmwareType, String> firmwareVer = versions != null ? versions.first() : null;

        return firmwareVer != null ? firmwareVer.getValue1() : null;
    }

    /**
     * Package-private. It converts the version bytes back to strings with the type's own format,
     * and needsFirmwareUpdate compares those strings.
     */
    List<Pair<M.FirmwareType, String>> latestFirmwareVersions(Context context) {
        List<Pair<M.FirmwareType, byte[]>> versions = latestFirmwareVersionValues(context);

        if(versions != null) return versions.map(version -> new Pair<>(version.getValue0(), version.getValue0().format(version.getValue1())));
        else return null;
    }

    /**
     * Packs major, minor and patch into one comparable int as major * 100000000 + minor * 10000 +
     * patch. For example, [1,5,25] gives 100050025. Missing parts count as 0, and bytes past the
     * third are ignored. Byte values are signed.
     */
    public static int getFirmwareCode(byte[] version) {
        int code = 0;
        if(version.length > 0) code += version[0] * 100000000;
        if(version.length > 1) code += version[1] * 10000;
        if(version.length > 2) code += version[2];
        return code;
    }

    /**
     * "2.0.10" splits into [2,0,10] and gives 200000010. "2.0" gives 200000000.
     */
    public static int getFirmwareCode(String version) {
        String[] components = version.split("[.-]");
        List<String> componentList = new List<>();
        Collections.addAll(componentList, components);
        return getFirmwareCode(ByteUtilities.declassify(componentList.map(item -> ByteUtilities.parse(item, (byte) 0))));
    }

    public static boolean isValidSerial(String serialNumber) {
        return isValidEtmSerial(serialNumber) || isValidMobiusSerial(serialNumber);
    }

    /**
     * A model that is both ETM and QCA accepts only the Mobius serial format. Every other model
     * accepts either format.
     */
    public static boolean isValidSerialForModel(M.Model model, String serialNumber) {
        if(model.isEtm() && model.isQca()) return CommDevice.isValidMobiusSerial(serialNumber);
        else return CommDevice.isValidSerial(serialNumber);
    }

    /**
     * ETM format: 14 characters in A–Z or 0–9, the first 11 characters all digits. Each digit is
     * multiplied by its 1-based position, and the sum mod 256 must equal the last three characters
     * read as a decimal number. For example, ten zeros then 1 sums to 1 * 11 = 11, so
     * "00000000001011" passes. A letter in the first 11 characters fails, and an all-zero sum
     * fails.
     */
    static boolean isValidEtmSerial(String serialNumber) {
         if (serialNumber.length() != 14) return false;
         if (Pattern.compile("[^A-Z0-9]").matcher(serialNumber).find()) return false;

         Integer adjustedAdds = 0;
         for (int offset = 0; offset < 11; offset++) {
             Integer digit;
             try {
                 digit = Integer.parseInt(serialNumber.substring(offset, offset + 1));
             } catch (Exception ignore) {
                 adjustedAdds = null;
                 break;
             }
             adjustedAdds += digit * (offset + 1);
         }

         int validationDigits = 0;
         try {
             // Check digits that do not parse leave validationDigits at 0.
             validationDigits = Integer.parseInt(serialNumber.substring(11, 14));
         } catch (Exception ignore) {}

         return adjustedAdds != null && adjustedAdds > 0 && adjustedAdds % 256 == validationDigits;
    }

    /**
     * Mobius format: 14 characters in A–Z or 0–9. The character codes of the first 12 are summed,
     * and the sum mod 256 must equal the last two characters read as hex. For example, twelve '0'
     * characters sum to 12 * 48 = 576, and 576 mod 256 = 64 = 0x40, so "00000000000040" passes.
     */
    static boolean isValidMobiusSerial(String serialNumber) {
         if (serialNumber.length() != 14) return false;
         if (Pattern.compile("[^A-Z0-9]").matcher(serialNumber).find()) return false;

         Integer adjustedAdds = 0;
         for (char letter : serialNumber.substring(0, 12).toCharArray())
             adjustedAdds += (int) NumberUtilities.getUnsignedShort((short) letter);

         Integer validationDigits = null;
         try {
             validationDigits = Integer.parseInt(serialNumber.substring(12, 14), 16);
         } catch (Exception ignore) {}

         return validationDigits != null && adjustedAdds % 256 == validationDigits;
     }

     /**
      * ETM validity is checked first, so a string valid in both formats is decoded as ETM. The
      * other parseSerial dispatchers follow the same order and return null for an invalid serial.
      */
     public static Date parseSerialDate(String serialNumber) {
         Date date;

         if(CommDevice.isValidEtmSerial(serialNumber)) date = CommDevice.parseEtmSerialDate(serialNumber);
         else if(CommDevice.isValidMobiusSerial(serialNumber)) date = CommDevice.parseMobiusSerialDate(serialNumber);
         else date = null;

         return date;
     }

    private static String parseEtmSerialSpecificData(String serialNumber) {
        return null;
    }

    /**
     * Characters 2–5 are read as decimal and reprinted as four hex digits. The first two digits
     * are the day, the third the month and the fourth a year offset. For example, 2945 becomes
     * 0B81, which gives day 11, month 8 and offset 1. Month and day are both reduced by one before
     * reaching the calendar. Any parse failure returns null.
     */
    private static Date parseEtmSerialDate(String serialNumber) {
         try {
             String dateValue = String.format("%04X", Integer.parseInt(serialNumber.substring(2, 6), 10));
             int day = Integer.parseInt(dateValue.substring(0, 2), 16);
             int month = Integer.parseInt(dateValue.substring(2, 3), 16);
             int yearStub = Integer.parseInt(dateValue.substring(3, 4), 16);
             return new GregorianCalendar(2008 + yearStub, month - 1, day - 1).getTime();
         } catch (Exception ignore) { return null; }
     }

     /**
      * The first two characters are read in base 36, and each unit adds 10080 * 60000 = 604800000
      * ms to the fixed base time. For example, "0A" = 10 adds 6048000000 ms.
      */
     private static Date parseMobiusSerialDate(String serialNumber) {
         try {
             return new Date(1514764800000L + (Integer.parseInt(serialNumber.substring(0, 2), 36) * 10080 * 60000L));
         } catch (Exception ignore) { return null; }
     }

     public static M.Model parseSerialModel(String serialNumber) {
         M.Model model;

         if(CommDevice.isValidEtmSerial(serialNumber)) model = CommDevice.parseEtmSerialModel(serialNumber);
         else if(CommDevice.isValidMobiusSerial(serialNumber)) model = CommDevice.parseMobiusSerialModel(serialNumber);
         else model = null;

         return model;
     }

    public static String parseSerialUniqueID(String serialNumber) {
        String uniqueID;

        if(CommDevice.isValidEtmSerial(serialNumber)) uniqueID = CommDevice.parseEtmSerialUniqueID(serialNumber);
        else if(CommDevice.isValidMobiusSerial(serialNumber)) uniqueID = CommDevice.parseMobiusSerialUniqueID(serialNumber);
        else uniqueID = null;

        return uniqueID;
    }

    /**
     * The first two characters are read as a decimal code for M.getEtmModelInfo, which gives the
     * model here and the production type in parseEtmSerialProductionType.
     */
    static M.Model parseEtmSerialModel(String serialNumber) {
         try {
             Pair<M.Model, M.ProductionType> modelPair = M.getEtmModelInfo(Short.parseShort(serialNumber.substring(0, 2)));
             return modelPair == null ? null : modelPair.getValue0();
         } catch (Exception ignore) { return null; }
     }

     /**
      * Characters 2–3 are read in base 36, so "1Z" gives 71. M.Model.Unknown is reported as null.
      */
     static M.Model parseMobiusSerialModel(String serialNumber) {
         try {
             M.Model model = M.Model.getModel(Short.parseShort(serialNumber.substring(2, 4), 36));
             return model == M.Model.Unknown ? null : model;
         } catch (Exception ignore) { return null; }
    }

    /**
     * ETM unique ID is characters 6–10. The Mobius ID is characters 4–9.
     */
    private static String parseEtmSerialUniqueID(String serialNumber) {
        return serialNumber.substring(6, 11);
    }

    private static String parseMobiusSerialUniqueID(String serialNumber) {
        return serialNumber.substring(4, 10);
    }

    public static M.ProductionType parseSerialProductionType(String serialNumber) {
        M.ProductionType productionType;

        if(CommDevice.isValidEtmSerial(serialNumber)) productionType = CommDevice.parseEtmSerialProductionType(serialNumber);
        else if(CommDevice.isValidMobiusSerial(serialNumber)) productionType = CommDevice.parseMobiusSerialProductionType(serialNumber);
        else productionType = null;

        return productionType;
    }

    private static M.ProductionType parseEtmSerialProductionType(String serialNumber) {
        try {
            Pair<M.Model, M.ProductionType> modelPair = M.getEtmModelInfo(Short.parseShort(serialNumber.substring(0, 2)));
            return modelPair == null ? null : modelPair.getValue1();
        } catch (Exception ignore) { return null; }
    }

    /**
     * The Mobius production type is the single character at position 10.
     */
    private static M.ProductionType parseMobiusSerialProductionType(String serialNumber) {
        return M.ProductionType.getProductionType(serialNumber.substring(10, 11));
    }

    public static String parseSerialSpecificData(String serialNumber) {
        String dataInfo;

        if(CommDevice.isValidEtmSerial(serialNumber)) dataInfo = CommDevice.parseEtmSerialSpecificData(serialNumber);
        else if(CommDevice.isValidMobiusSerial(serialNumber)) dataInfo = CommDevice.parseMobiusSerialSpecificData(serialNumber);
        else dataInfo = null;

        return dataInfo;
    }

    /**
     * Character 11 means different things by family. QCA models use 1 and 2 for the colours,
     * saddle models use a number passed to convertSaddleCount and suffixed " in", and other models
     * use B and W. Unmatched codes and unknown models give null.
     */
    private static String parseMobiusSerialSpecificData(String serialNumber) {
        M.Model model = CommDevice.parseMobiusSerialModel(serialNumber);
        if(model == null) return null;

        String code = serialNumber.substring(11, 12);
        if(model.isQca()) {
            switch (code) {
                case "1": return "Black";
                case "2": return "White";
                default: return null;
            }
        } else if(model.isSaddle()) {
            try {
                return M.Model.convertSaddleCount(Integer.parseInt(code)) + " in";
            }catch (Exception ignore) {
                return null;
            }
        } else {
            switch (code) {
                case "B": return "Black";
                case "W": return "White";
                default: return null;
            }
        }
    }

    /**
     * Devices are equal when their serials match ignoring case, or when this device has an address
     * equal to the other's. Two scanned entries with different serial text but the same address
     * therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof CommDevice) {
            CommDevice other = (CommDevice) o;
            return other.serialNumber.equalsIgnoreCase(serialNumber) || (address != null && address.equals(other.address));
        }else return false;
    }

    /**
     * The name is cut to 32 characters, then by whole characters until its bytes fit, and sent as
     * a fixed 32-byte value, zero-padded after the name bytes. The local name is updated before
     * the request is sent, whatever the reply.
     */
    public void saveName(Context context, String nameStr, ResponseListener listener) {
        if(nameStr.length() > MAX_NAME_LENGTH) name = nameStr.substring(0, MAX_NAME_LENGTH);
        else name = nameStr;

        byte[] valueData = new byte[CommDevice.MAX_NAME_LENGTH];
        byte[] nameData = name.getBytes();
        while(nameData.length > CommDevice.MAX_NAME_LENGTH) {
            // Drops the last whole code point rather than the last char, so a surrogate pair is
            // never split. For example, 32 characters that are 2 bytes each in UTF-8 make 64 bytes
            // and are cut to 16 characters. The name field is updated too, so it matches what is
            // sent.
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
            nameData = name.getBytes();
        }
        // Bytes after the name stay zero, so a 5-byte name is followed by 27 zero bytes.
        System.arraycopy(nameData, 0, valueData, 0, nameData.length);

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(this, listener);
        request.addAttribute(M.C2Attribute.Name, new byte[][]{valueData});
        Comm.sendRequest(context, request);
    }
}
