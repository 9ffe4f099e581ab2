/*
 * Maps the device protocol's numeric codes to enums and back, and holds the per-model and per-mode
 * tables that callers read. Nearly every enum encodes a value as its declaration position, often
 * with an offset, and decodes through at, which yields null for codes outside the table instead of
 * throwing. Inserting or reordering constants therefore changes what goes on the wire. The pump
 * types chain together: a PrimitiveType's bit mask picks the PumpModes a device offers, each
 * PumpMode lists the PumpParameterEntry values it sends, and each entry packs its value into
 * little-endian bytes and narrows its slider settings per device. Display names come from the
 * constant names through words.
 */
package com.c2.comm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.ImageView;

import com.c2.comm.model.TDevice;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import org.javatuples.Pair;
import org.javatuples.Quartet;

import java.util.Collection;
import java.util.Collections;

import static com.c2.comm.M.PrimitiveType.*;

/**
 * Protocol constants and model tables. Wire values that the device does not fix elsewhere are
 * chosen here once, and the device stand-in uses the same ones.
 */
public class M {
    public static final boolean MYAI = false;
    public static final boolean BETA = false;
    public static final String WILL_RESIGN_ACTIVE_NOTIFICATION = "com.c2.comm.WILL_RESIGN_ACTIVE";
    public static final String DID_BECOME_ACTIVE_NOTIFICATION = "com.c2.comm.DID_BECOME_ACTIVE";

    /** Hidden literals are not decoded: the argument is handed back. */
    public static String b4(String s) { return s; }

    /**
     * Returns null instead of throwing for any index out of range. A decoder that subtracts an
     * offset therefore maps code 0 to index -1 and to null.
     */
    static <T> T at(T[] a, int i) { return i >= 0 && i < a.length ? a[i] : null; }

    /**
     * Inserts a space at each camel-case boundary. "RoyalBlue" gives "Royal Blue",
     * "LEDChannelShortCircuit" gives "LED Channel Short Circuit", and "MP40wQD" gives "MP40w QD".
     * A digit followed by a lowercase letter is not split.
     */
    static String words(String s) { return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " "); }

    /** ETM serials start with the two-digit ETM code of the model; null for unknown codes. */
    public static Pair<Model, ProductionType> getEtmModelInfo(short code) {
        // Models with etm 0 never match, so code 0 always returns null. Every match is reported as
        // Production; for example, code 10 gives VectraS1.
        for (Model m : Model.values()) if (m.etm != 0 && m.etm == code) return Pair.with(m, ProductionType.Production);
        return null;
    }

    /** Sends the attribute ids and the chained CRC; the device confirms a match or fails with THR_GET_ATTR_FAILED. */
    public static void checkCrc(Context context, TDevice device, List<C2Attribute> attributes, short crc, ResponseListener listener) {
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, listener);
        // CRCAttributes carries one byte array per attribute, made from its short id, and
        // CRCFunction carries the CRC. Both go in the same request, whose response reaches the
        // listener.
        request.addAttribute(C2Attribute.CRCAttributes, attributes.map(a -> ByteUtilities.getBytes(a.getValue())).toArray(new byte[0][]));
        request.addAttribute(C2Attribute.CRCFunction, ByteUtilities.getBytes(crc));
        Comm.sendRequest(context, request);
    }

    /** Attribute id = declaration position + 1. */
    public enum C2Attribute {
        MxmBleAddress, BladeShortAddress, BladeBleAddressArray, Name, CRCAttributes, CRCFunction, ErrorState,
        SerialNumber, Model, Schedule1, Schedule1Intensity, OperationState, LunarPhasesEnabled,
        LunarPhasesCurrentDay, AcclimationStartTime, AcclimationPeriod, AcclimationStartIntensity,
        AcclimationEnabled, DoseApplication, DoseApplicationColor, MaxDoseRate, MaxDosagePerDay,
        DoseScheduleType, DoseSensorType, ContainerMonitorOption, ContainerVolume, ContainerCurrentVolume,
        RunCurrent, HaltState, DailyDosage, PowerOnDelay, ClosedLoop, FeedModeReturnDelay,
        CoffeePowerOnDelay, CoffeeStatusIntensity, CoffeeLedOn, PhysicalValues, ConfiguredScenes,
        LiveDemoScene, LiveDemoSceneNero, CurrentScene, LiveDemoTimer, SceneTimer, LiveDemoTimeout,
        SceneTimeout, BoostedBatteryPower, BoostedBatteryPowerOnTime, BoostedBatteryPowerOffTime, MaxPower,
        PINCode, SupportedColorChannels, BatteryBackupMaxSpeed, BatteryBackupSpeed, MinimumGallonsPerHour,
        MaximumGallonsPerHour, IsCalibrated, LastCalibrationTime, MinCalibratedSpeed, MaxCalibratedSpeed,
        NormalPower, Schedule2, Schedule2Intensity, Epoch, LocalTime, OlsonTimeZoneLocation,
        PosixTimeZoneString, MeshLocalAddresses, PanID, Reset, GroupBitmap, NetworkedThreadDevices, MLPrefix,
        BLEAddress, SerialNumberArray, DeviceModelArray, ShortAddressArray, MeshCopActiveTimestamp,
        NVMRestoreAutoStart, NetworkMasterKey, Channel, NetworkName, ExtendedPanID, IsDeviceCommissioned,
        LegacySerialNumber, SchedulePlayback, LocalControlEnabled, AutoDimTimeout, MaxFanSpeed,
        FanShutdownEnabled, InsolationEnabled, InsolationTable1, CalibrationCommand, CalibrationStatus,
        NumberOfChannelsForCalibration, OperationMode, PumpOverrideMode, Signal, ConfiguredThreadChannel,
        DeviceRole, PingPresentArray, ClockErrorCount, SSID, Passphrase, Security, WifiAction, WifiStatus,
        Primed, MotorSpeed, SupportedAttributesCRC, PumpPosition, PrimitiveType, InsolationTable2,
        HardwareRevision, FirmwareVersion, BaseSerialNumber, AttributeTableVersion;
        /**
         * For example, MxmBleAddress is 1 and Name is 4. getAttribute(0) looks up index -1 and
         * returns null.
         */
        public short getValue() { return (short) (ordinal() + 1); }
        public static C2Attribute getAttribute(short value) { return at(values(), value - 1); }
    }

    /** Value = ordinal: the index in FirmwareVersion and the bit in update masks; also the display order. */
    public enum FirmwareType {
        OS, Bootloader, MainMicroOS, MainMicroBootloader, QCA4020Firmware, XMC1402Firmware, Esp32C3Firmware,
        Esp32H2Firmware, Esp32C6Firmware, Esp32S3Firmware, Unknown;
        public byte getValue() { return (byte) ordinal(); }
        /**
         * A negative byte or a byte past Unknown's position returns null.
         */
        public static FirmwareType getFirmwareType(byte value) { return at(values(), value); }
        public String format(byte[] version) { return ByteUtilities.getVersionFormat(version); }
        /** File-name prefix of an extracted QCA image; Unknown names the QCA config file. */
        public String qcaAbbr() { return this == Unknown ? "config" : name(); }
        /**
         * The QCA image id is the plain ordinal, the same as getValue.
         */
        public int qcaImageId() { return ordinal(); }
        public int icon(Model model) { return model.image(); }
        /**
         * The model is not used. "MainMicroOS" becomes "Main Micro OS" and "Esp32C3Firmware"
         * becomes "Esp32 C3 Firmware".
         */
        public String name(Model model) { return words(name()); }
    }

    public enum VisualID {
        /**
         * The first argument is an ARGB colour. The kind letter sets the predicates below: 'L' is
         * an LED channel, 'M' is moonlight, which also counts as an LED, 'E' is an effect, and '-'
         * is neither.
         */
        Brightness(0xFFFFFFFF, R.string.brightness, R.string.brightness_abbr, '-'),
        UV(0xFF6A0DAD, R.string.uv, R.string.uv, 'L'),
        UV_PLUS(0xFF7B1FA2, R.string.uv_plus, R.string.uv_plus, 'L'),
        Violet(0xFF8F00FF, R.string.violet, R.string.violet_abbr, 'L'),
        RoyalBlue(0xFF2338C8, R.string.royal_blue, R.string.royal_blue_abbr, 'L'),
        DeepBlue(0xFF0D1F8C, R.string.deep_blue, R.string.deep_blue_abbr, 'L'),
        Blue(0xFF1E6FFF, R.string.blue, R.string.blue, 'L'),
        Cyan(0xFF00BCD4, R.string.cyan, R.string.cyan, 'L'),
        BlueAndWhite(0xFF8FB8FF, R.string.blue_and_white, R.string.blue_and_white_abbr, 'L'),
        CoolWhite(0xFFE8F0FF, R.string.cool_white, R.string.cool_white_abbr, 'L'),
        NeutralWhite(0xFFF5F5F0, R.string.neutral_white, R.string.neutral_white_abbr, 'L'),
        White(0xFFFAFAFA, R.string.white, R.string.white, 'L'),
        WarmWhite(0xFFFFE0B0, R.string.warm_white, R.string.warm_white_abbr, 'L'),
        Yellow(0xFFFFE000, R.string.yellow, R.string.yellow_abbr, 'L'),
        Amber(0xFFFFB300, R.string.amber, R.string.amber, 'L'),
        Green(0xFF2EB82E, R.string.green, R.string.green, 'L'),
        Lime(0xFF9ACD32, R.string.lime, R.string.lime, 'L'),
        DeepRed(0xFFB00020, R.string.deep_red, R.string.deep_red_abbr, 'L'),
        Red(0xFFE53935, R.string.red, R.string.red, 'L'),
        FarRed(0xFF7F0000, R.string.far_red, R.string.far_red_abbr, 'L'),
        RedAndWhite(0xFFFF9A9A, R.string.red_and_white, R.string.red_and_white_abbr, 'L'),
        Moonlight(0xFF9FA8DA, R.string.moonlight, R.string.moonlight_abbr, 'M'),
        CloudProbability(0xFF90A4AE, R.string.cloud_probability, R.string.cloud_probability_abbr, 'E'),
        StormProbability(0xFF546E7A, R.string.storm_probability, R.string.storm_probability_abbr, 'E'),
        Unknown(0xFF9E9E9E, R.string.unknown, R.string.unknown_abbr, '-');

        private final int color, colorName, abbreviation;
        private final char kind;

        VisualID(int color, int colorName, int abbreviation, char kind) {
            this.color = color; this.colorName = colorName; this.abbreviation = abbreviation; this.kind = kind;
        }

        /** Channel id byte = declaration position, which is also the display order. */
        public byte getValue() { return (byte) ordinal(); }
        /**
         * Bytes at or past Unknown's position (24) return null, so Unknown is never decoded from a
         * device. Negative bytes also return null.
         */
        public static VisualID getVisualID(byte value) { return value < Unknown.ordinal() ? at(values(), value) : null; }
        public int getPosition() { return ordinal(); }
        public boolean isLed() { return kind == 'L' || kind == 'M'; }
        public boolean isMoonlight() { return kind == 'M'; }
        public boolean isEffect() { return kind == 'E'; }
        public static VisualID[] allLed() {
            List<VisualID> leds = new List<>();
            // Keeps declaration order and includes Moonlight, but leaves out Brightness, the
            // effects and Unknown.
            for (VisualID v : values()) if (v.isLed()) leds.add(v);
            return leds.toArray(new VisualID[0]);
        }
        /** AI ramp files name a channel by its constant name in any case. */
        public static VisualID colorFromAiString(String name) {
            for (VisualID v : allLed()) if (v.name().equalsIgnoreCase(name)) return v;
            return null;
        }
        /** ETM files name a channel by its exact constant name. */
        public static VisualID colorFromEtmString(String name) {
            for (VisualID v : allLed()) if (v.name().equals(name)) return v;
            return null;
        }
        public int getColor() { return color; }
        /** Halfway between the colour and white. */
        public int getLightColor() {
            // Each channel becomes (c + 255) / 2 and the alpha is forced to 0xFF. RoyalBlue
            // 0xFF2338C8 gives 0xFF919BE3: 35 becomes 145, 56 becomes 155 and 200 becomes 227.
            return 0xFF000000 | ((color >> 16 & 0xFF) + 255) / 2 << 16 | ((color >> 8 & 0xFF) + 255) / 2 << 8 | ((color & 0xFF) + 255) / 2;
        }
        public int getColorName() { return colorName; }
        public int getColorAbbreviation() { return abbreviation; }
    }

    public static class PumpSliderSettings {
        public interface Formatter { String format(Context context, int value); }
        /**
         * PERCENT uses integer division on tenths of a percent, so 500 shows "50%" and 255 shows
         * "25%". DEGREES appends a degree sign.
         */
        static final Formatter PERCENT = (c, v) -> v / 10 + "%", TIME = TimeUtilities::formatDuration, DEGREES = (c, v) -> v + "\u00b0";

        public Integer min, max, interval, specialMin;
        public boolean specialZero, supportsReverse, isTime;
        public int label;
        public Formatter formatter;

        PumpSliderSettings(int min, int max, int interval, int specialMin, boolean specialZero, boolean supportsReverse, boolean isTime, int label, Formatter formatter) {
            this.min = min; this.max = max; this.interval = interval; this.specialMin = specialMin; this.specialZero = specialZero;
            this.supportsReverse = supportsReverse; this.isTime = isTime; this.label = label; this.formatter = formatter;
        }

        /**
         * The enum tables hold a single instance each, so sliderSettings hands out copies that
         * callers can narrow freely.
         */
        PumpSliderSettings copy() { return new PumpSliderSettings(min, max, interval, specialMin, specialZero, supportsReverse, isTime, label, formatter); }
    }

    /** Speeds are thousandths (Short), times milliseconds; values are little-endian, size() bytes wide. */
    public enum PumpParameterEntry {
        /**
         * Each default value has the same boxed type that parse returns for that width: Integer
         * for 4 bytes, Short for 2, Byte for 1, and an 8-byte array for Master.
         */
        Time(4, 1000, new PumpSliderSettings(250, 10000, 50, 250, false, false, true, R.string.duration, PumpSliderSettings.TIME)),
        BigTime(4, 10000, new PumpSliderSettings(1000, 600000, 1000, 1000, false, false, true, R.string.duration, PumpSliderSettings.TIME)),
        OnTime(4, 1000, new PumpSliderSettings(250, 60000, 50, 250, false, false, true, R.string.on_time, PumpSliderSettings.TIME)),
        OffTime(4, 1000, new PumpSliderSettings(250, 60000, 50, 250, false, false, true, R.string.off_time, PumpSliderSettings.TIME)),
        StartTime(2, (short) 500, new PumpSliderSettings(250, 30000, 50, 250, false, false, true, R.string.start_time, PumpSliderSettings.TIME)),
        EndTime(2, (short) 2000, new PumpSliderSettings(250, 30000, 50, 250, false, false, true, R.string.end_time, PumpSliderSettings.TIME)),
        MinSpeed(2, (short) 200, new PumpSliderSettings(0, 1000, 10, 0, false, true, false, R.string.min_speed, PumpSliderSettings.PERCENT)),
        MaxSpeed(2, (short) 500, new PumpSliderSettings(0, 1000, 10, 300, true, true, false, R.string.max_speed, PumpSliderSettings.PERCENT)),
        PhaseShift(2, (short) 0, new PumpSliderSettings(0, 350, 10, 0, false, false, false, R.string.phase_shift, PumpSliderSettings.DEGREES)),
        Master(8, new byte[8], null),
        RampType(1, (byte) 0, null),
        DoseDuration(4, 60, null),
        DoseVolume(4, 0, null),
        DoseFlags(1, (byte) 0, null);

        private final int size;
        private final Object defaultValue;
        private final PumpSliderSettings slider;

        PumpParameterEntry(int size, Object defaultValue, PumpSliderSettings slider) {
            this.size = size; this.defaultValue = defaultValue; this.slider = slider;
        }

        public int size() { return size; }

        /** Byte, Short or Integer by size; Master gives its 8 address bytes, RampType a RampType when known. */
        public Object parse(byte[] data) {
            // Master returns a copy of the bytes it was given.
            if (this == Master) return data.clone();
            long n = 0;
            // Builds the number from the last byte down, which makes it little-endian: {0xF4,
            // 0x01} gives 0x01F4 = 500. The loop uses the array's own length, not size().
            for (int i = data.length - 1; i >= 0; i--) n = n << 8 | (data[i] & 0xFF);
            // A RampType byte within range gives the enum. An out-of-range byte falls through and
            // is returned as a plain Byte.
            if (this == RampType && n < M.RampType.values().length) return M.RampType.values()[(int) n];
            // The value is narrowed to the entry's width, so a 2-byte 0xFFFF comes back as the
            // Short -1.
            return size == 1 ? (Object) (byte) n : size == 2 ? (Object) (short) n : (Object) (int) n;
        }

        /** Any number is written at this entry's width; anything else gives no bytes. */
        public byte[] data(Object value) {
            // A byte array is returned as it is, whatever its length.
            if (value instanceof byte[]) return (byte[]) value;
            if (value instanceof M.RampType) value = ((M.RampType) value).ordinal();
            if (!(value instanceof Number)) return new byte[0];
            long n = ((Number) value).longValue();
            byte[] b = new byte[size];
            // Writes the low byte first and drops bits beyond size bytes. Time with 1500 (0x5DC)
            // gives {0xDC, 0x05, 0, 0}.
            for (int i = 0; i < size; i++) b[i] = (byte) (n >> 8 * i);
            return b;
        }

        public Object defaultValue() { return defaultValue; }
        public Object defaultValue(PumpMode mode) { return defaultValue; }

        /**
         * Returns a fresh copy on every call, or null for entries without a slider (Master,
         * RampType and the dose entries).
         */
        public PumpSliderSettings sliderSettings() { return slider == null ? null : slider.copy(); }

        /** Only turtle and alpaca pumps run in reverse; pumps other than ETM ones pulse no faster than 500 ms. */
        public PumpSliderSettings sliderSettings(PrimitiveType primitive, PumpMode mode, Model model) {
            PumpSliderSettings s = sliderSettings();
            if (s == null) return null;
            // &= keeps an already false flag false, and clears it for every primitive other than
            // TurtleV1 and AlpacaV1.
            s.supportsReverse &= primitive == PrimitiveType.TurtleV1 || primitive == PrimitiveType.AlpacaV1;
            // For time sliders on a non-ETM model, min and specialMin are raised to at least 500:
            // OnTime's 250 becomes 500, while BigTime's 1000 stays. A null model leaves them
            // unchanged.
            if (s.isTime && model != null && !model.isEtm()) s.min = s.specialMin = Math.max(s.min, 500);
            return s;
        }

        /** The range that suits every device; the plain settings when there are none. */
        public PumpSliderSettings sliderSettings(PumpMode mode, List<TDevice> devices) {
            if (devices == null || devices.isEmpty()) return sliderSettings();
            PumpSliderSettings r = null;
            for (TDevice d : devices) {
                PumpSliderSettings s = sliderSettings(d.primitive, mode, d.model);
                // A single device whose entry has no slider makes the whole result null.
                if (s == null) return null;
                if (r == null) r = s;
                else {
                    // The first device's copy is narrowed in place: the largest min, the smallest
                    // max, the largest specialMin, and reverse only if every device allows it.
                    // interval, label and formatter come from the first device. An ETM pump and a
                    // non-ETM pump on OnTime give min 500.
                    r.min = Math.max(r.min, s.min);
                    r.max = Math.min(r.max, s.max);
                    r.specialMin = Math.max(r.specialMin, s.specialMin);
                    r.supportsReverse &= s.supportsReverse;
                }
            }
            return r;
        }
    }

    public enum DeviceCategory {
        Lighting(R.string.lighting), Flow(R.string.flow), Health(R.string.health), Other(R.string.other);
        private final int name;
        DeviceCategory(int name) { this.name = name; }
        public int getName() { return name; }
    }

    /** Value = declaration position; modes is a mask of PumpMode ordinals. */
    public enum PrimitiveType {
        Undefined(DeviceCategory.Other, 1, 0),
        VisualV1(DeviceCategory.Lighting, 3, 0),
        DoseV1(DeviceCategory.Health, 9, 0),
        /**
         * Bit n of the mask enables the PumpMode at position n. 0x3BF sets bits 0 to 5 and 7 to 9,
         * so every mode except Gyre. 0x281 sets bits 0, 7 and 9: ConstantSpeed, Feed and
         * Transition. For the pumps, 13 = 1 mode byte + 12 bytes of Sync's Master, MaxSpeed and
         * PhaseShift.
         */
        PumpV1(DeviceCategory.Flow, 13, 0x3BF),
        VectraV1(DeviceCategory.Flow, 13, 0x38F),
        VorTechV1(DeviceCategory.Flow, 13, 0x3BF),
        AlpacaV1(DeviceCategory.Flow, 13, 0x3CF),
        TurtleV1(DeviceCategory.Flow, 13, 0x3CF),
        CoffeeV1(DeviceCategory.Flow, 13, 0x281),
        HotSauceV1(DeviceCategory.Other, 1, 0);

        private final DeviceCategory category;
        private final int size, modes;

        PrimitiveType(DeviceCategory category, int size, int modes) { this.category = category; this.size = size; this.modes = modes; }

        public byte getValue() { return (byte) ordinal(); }
        /**
         * Negative or out-of-range bytes return null.
         */
        public static PrimitiveType getPrimitiveType(byte value) { return at(values(), value); }
        /** Payload bytes of one point: 3 per light channel, the pump mode byte plus its largest parameter set. */
        public Integer size() { return size; }
        public DeviceCategory category() { return category; }
        public String string(Context context) { return context.getString(category.getName()); }
        /**
         * Only Undefined and HotSauceV1, whose category is Other, return false.
         */
        public boolean supportsLiveDemo() { return category != DeviceCategory.Other; }
    }

    /**
     * Model code = 0x40 + declaration position (two base-36 digits in serials). flags: E ETM, Q QCA,
     * A AI light, S saddle, T turtle, B Bluetooth only, C cowboy, N serial can be set, D downgrade,
     * P flow shown as percent only. vis picks the default channel set.
     */
    public enum Model {
        /**
         * Arguments in order: the ETM code (0 for none), the length of the name prefix, the flag
         * letters, the visual-set letter, the primitive and the wattage.
         */
        Unknown(0, 0, "", '-', Undefined, 0),
        Cowboy(0, 0, "", '-', Undefined, 5),
        DosingPump(0, 0, "", '-', DoseV1, 10),
        Nero5(0, 0, "", '-', PumpV1, 30),
        Nero3(0, 0, "", '-', PumpV1, 20),
        Slack(0, 0, "", '-', PumpV1, 40),
        Alpaca2(0, 0, "P", '-', AlpacaV1, 25),
        Alpaca4(0, 0, "P", '-', AlpacaV1, 45),
        Coffee1(0, 0, "P", '-', CoffeeV1, 20),
        Coffee2(0, 0, "P", '-', CoffeeV1, 30),
        Turtle1(0, 0, "TP", '-', TurtleV1, 15),
        Turtle2(0, 0, "TP", '-', TurtleV1, 20),
        Turtle3(0, 0, "TP", '-', TurtleV1, 30),
        Turtle4(0, 0, "TP", '-', TurtleV1, 40),
        Chalupa(0, 0, "QN", 'G', VisualV1, 90),
        VectraS1(10, 6, "ED", '-', VectraV1, 35),
        VectraM1(11, 6, "ED", '-', VectraV1, 80),
        VectraL1(12, 6, "ED", '-', VectraV1, 120),
        VectraS2(13, 6, "ED", '-', VectraV1, 35),
        VectraM2(14, 6, "ED", '-', VectraV1, 80),
        VectraL2(15, 6, "ED", '-', VectraV1, 120),
        VorTechMP10wQD(20, 7, "ED", '-', VorTechV1, 18),
        VorTechMP40wQD(21, 7, "ED", '-', VorTechV1, 40),
        VorTechMP60wQD(22, 7, "ED", '-', VorTechV1, 60),
        VorTechMP40wG3QD(23, 7, "ED", '-', VorTechV1, 40),
        VorTechMP10wES(24, 7, "ED", '-', VorTechV1, 18),
        VorTechMP40wES(25, 7, "ED", '-', VorTechV1, 40),
        VorTechMP60wES(26, 7, "ED", '-', VorTechV1, 60),
        RadionXR30w(30, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wG2(31, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wPro(32, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wG3(33, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wG3Pro(34, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wG4(35, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wG4Pro(36, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wFWPro(37, 6, "ED", 'R', VisualV1, 190),
        RadionXR30wPrototype(38, 6, "ED", 'R', VisualV1, 190),
        RadionXR15wG3Pro(40, 6, "ED", 'R', VisualV1, 95),
        RadionXR15wFW(41, 6, "ED", 'R', VisualV1, 95),
        RadionXR15wG4Pro(42, 6, "ED", 'R', VisualV1, 95),
        RadionXR15wFWPro(43, 6, "ED", 'R', VisualV1, 95),
        RadionXR30wG5Blue(0, 6, "EQN", 'G', VisualV1, 190),
        BeefChalupa(0, 0, "EQN", 'G', VisualV1, 190),
        RadionXR15wG5Blue(0, 6, "EQN", 'G', VisualV1, 95),
        CrunchwrapSupreme(0, 0, "EQN", 'G', VisualV1, 95),
        RadionXR30wG5Pro(0, 6, "EQN", 'G', VisualV1, 190),
        RadionXR15wPrototype(0, 6, "EQN", 'G', VisualV1, 95),
        RadionXR15G5Pro(0, 6, "EQN", 'G', VisualV1, 95),
        SteakTaco(0, 0, "EQN", 'G', VisualV1, 190),
        BeefyMeltBurrito(0, 0, "EQN", 'G', VisualV1, 95),
        SteakQuesadilla(0, 0, "EQN", 'G', VisualV1, 190),
        SteakNachoFriesBurrito(0, 0, "EQN", 'G', VisualV1, 95),
        Quesarito(0, 0, "QAN", 'A', VisualV1, 55),
        PrimeSixteenHD(0, 5, "QAN", 'A', VisualV1, 55),
        HydraThirtyTwoHD(0, 5, "QAN", 'A', VisualV1, 90),
        HydraSixtyFourHD(0, 5, "QAN", 'A', VisualV1, 180),
        PrimeSixteenHdFuge(0, 5, "QAN", 'A', VisualV1, 55),
        PrimeSixteenHdFw(0, 5, "QAN", 'A', VisualV1, 55),
        PrimeSixteenHdSol(0, 5, "QAN", 'A', VisualV1, 55),
        Saddle(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleD(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleA(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleM(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleF(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleR(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleG(0, 0, "SBCN", 'S', VisualV1, 30),
        SaddleGF(0, 0, "SBCN", 'S', VisualV1, 30),
        Muffler(0, 0, "", '-', Undefined, 10),
        AlfalfaRS(0, 7, "C", 'F', VisualV1, 40),
        AlfalfaRL(0, 7, "C", 'F', VisualV1, 80),
        AlfalfaFS(0, 7, "C", 'F', VisualV1, 40),
        AlfalfaFL(0, 7, "C", 'F', VisualV1, 80),
        Hera(0, 0, "BC", 'H', VisualV1, 80),
        HeraBack(0, 0, "C", 'H', VisualV1, 40);

        final int etm;
        private final int split, watts;
        private final String flags;
        private final char vis;
        private final PrimitiveType primitive;

        Model(int etm, int split, String flags, char vis, PrimitiveType primitive, int watts) {
            this.etm = etm; this.split = split; this.flags = flags; this.vis = vis; this.primitive = primitive; this.watts = watts;
        }

        private boolean is(char flag) { return flags.indexOf(flag) >= 0; }

        /**
         * Unknown is 0x40 and Cowboy is 0x41.
         */
        public short getValue() { return (short) (0x40 + ordinal()); }
        public static Model getModel(short value) {
            // Unlike most decoders here, an unmatched code gives Unknown rather than null; for
            // example, 0x3F maps to index -1.
            Model m = at(values(), value - 0x40);
            return m == null ? Unknown : m;
        }
        /** Legacy advertisements carry the ETM code; null when no model has it. */
        public static Model legacyModel(byte value) {
            // Returns the first model with that non-zero code, so 0 always gives null.
            for (Model m : values()) if (m.etm != 0 && m.etm == value) return m;
            return null;
        }
        /** A saddle count code is a number of one-foot segments. */
        public static int convertSaddleCount(int code) { return code * 12; }

        /**
         * split is the length of the name prefix. VorTechMP40wQD with split 7 gives "VorTech" + "
         * " + "MP40w QD". With split 0 the whole name goes through words.
         */
        public String getName() { return split == 0 ? getNameWithoutPrefix() : getNamePrefix() + " " + getNameWithoutPrefix(); }
        public String getNamePrefix() { return name().substring(0, split); }
        public String getNameWithoutPrefix() { return words(name().substring(split)); }
        public String getShortName() { return getNameWithoutPrefix(); }
        /**
         * Every model without the 'A' flag is reported as "ETM", pumps and unknowns included.
         */
        public String getManufacturer() { return is('A') ? "AI" : "ETM"; }
        /**
         * The first word of the unprefixed name; VorTechMP40wQD gives "MP40w".
         */
        public String abbreviation() { return getNameWithoutPrefix().split(" ")[0]; }
        public boolean isEtm() { return is('E'); }
        public boolean isQca() { return is('Q'); }
        public boolean isAiLightQca() { return is('A'); }
        public boolean isSaddle() { return is('S'); }
        public boolean isTurtle() { return is('T'); }
        public boolean bluetoothOnly() { return is('B'); }
        public boolean supportsCowboy() { return is('C'); }
        public boolean canSetSerial() { return is('N'); }
        public boolean canDowngrade() { return is('D'); }
        public boolean onlyShowFlowPercent() { return is('P'); }
        public DeviceCategory categoryGuess() { return primitive.category(); }
        public PrimitiveType primitiveGuess() { return primitive; }

        /** Default channel ids; a new array each call. */
        public byte[] visuals() {
            String set;
            switch (vis) {
                // Each name is looked up with valueOf, so a misspelled name would throw
                // IllegalArgumentException at the first call.
                case 'R': set = "Brightness UV Violet RoyalBlue Blue CoolWhite Green DeepRed Moonlight CloudProbability StormProbability"; break;
                case 'G': set = "Brightness UV Violet RoyalBlue Blue Cyan CoolWhite Green DeepRed Moonlight CloudProbability StormProbability"; break;
                case 'A': set = "Brightness UV Violet RoyalBlue Blue CoolWhite Green DeepRed"; break;
                case 'S': set = "Brightness RoyalBlue Blue CoolWhite"; break;
                case 'F': set = "Brightness Blue CoolWhite WarmWhite DeepRed FarRed"; break;
                case 'H': set = "Brightness RoyalBlue Blue CoolWhite Amber Moonlight"; break;
                default: return new byte[0];
            }
            String[] names = set.split(" ");
            byte[] b = new byte[names.length];
            // The bytes are the channel positions. Set 'S' gives {0, 4, 6, 9} for Brightness,
            // RoyalBlue, Blue and CoolWhite. Models whose set letter is '-' get an empty array.
            for (int i = 0; i < b.length; i++) b[i] = VisualID.valueOf(names[i]).getValue();
            return b;
        }

        public Collection<String> tags() { return Collections.singletonList(abbreviation()); }
        public double wattage() { return watts; }
        /** Dose rates in thousandths of a millilitre per second. */
        public double minDoseRate() { return this == DosingPump ? 17 : 0; }
        public double maxDoseRate() { return this == DosingPump ? 5000 : 0; }

        int image() {
            // The icon follows the primitive's category only, so every model in one category
            // shares an icon.
            switch (categoryGuess()) {
                case Lighting: return R.drawable.icon_lighting;
                case Flow: return R.drawable.icon_flow;
                case Health: return R.drawable.icon_health;
                default: return R.drawable.icon_info;
            }
        }
        public void setImageResource(ImageView view) { view.setImageResource(image()); }
    }

    public enum Connection { BLE, CLOUD, LOCAL }

    /** Image id sent to the cloud = declaration position + 1. */
    public enum ImageId {
        RfModuleKw41, RadionDriverKl26, RadionQCA4024, RadionQCA4020, AiLightQCA4024, AiLightQCA4020,
        RfModuleK32w, QuietDriveDriver, DosingPumpKw41, DosingPumpBaseStation, Chalupa, Saddle, Muffler,
        Coffee, Alfalfa, Hera, HeraBack, AiPumpKw41, Cowboy;
        /**
         * RfModuleKw41 is 1. getImageId(0) returns null.
         */
        public byte getValue() { return (byte) (ordinal() + 1); }
        public static ImageId getImageId(byte value) { return at(values(), value - 1); }
    }

    public interface Optionable {
        int text(Pair<Boolean, Object> state);
        Bitmap getIcon(Resources resources, Pair<Boolean, Object> state);
    }

    /** Mode byte = declaration position, which is also the order offered to the user. */
    public enum PumpMode implements Optionable {
        /**
         * Arguments in order: the ARGB colour, the text and info strings, the repeat width,
         * whether the curve is smoothed, the x,y pairs of the waveform, and the parameter entries
         * the mode sends in this order.
         */
        ConstantSpeed(0xFF2E86DE, R.string.mode_constant_speed, R.string.mode_constant_speed_info, 20, false, new float[]{0, .8f, 1, .8f}, PumpParameterEntry.MaxSpeed),
        ReefCrest(0xFF16A085, R.string.mode_reef_crest, R.string.mode_reef_crest_info, 40, true, new float[]{0, .5f, .25f, .9f, .5f, .5f, .75f, .2f, 1, .5f}, PumpParameterEntry.MaxSpeed),
        Random(0xFF8E44AD, R.string.mode_random, R.string.mode_random_info, 40, false, new float[]{0, .3f, .2f, .9f, .4f, .5f, .6f, 1, .8f, .2f, 1, .3f}, PumpParameterEntry.MinSpeed, PumpParameterEntry.MaxSpeed),
        Pulse(0xFFE67E22, R.string.mode_pulse, R.string.mode_pulse_info, 20, false, new float[]{0, .9f, .5f, .9f, .5f, .2f, 1, .2f}, PumpParameterEntry.MaxSpeed, PumpParameterEntry.OnTime, PumpParameterEntry.OffTime),
        ShortPulse(0xFFD35400, R.string.mode_short_pulse, R.string.mode_short_pulse_info, 10, false, new float[]{0, .9f, .5f, .9f, .5f, .2f, 1, .2f}, PumpParameterEntry.MaxSpeed, PumpParameterEntry.Time),
        ExpandingPulse(0xFFC0392B, R.string.mode_expanding_pulse, R.string.mode_expanding_pulse_info, 30, false, new float[]{0, .9f, .3f, .9f, .3f, .2f, 1, .2f}, PumpParameterEntry.MinSpeed, PumpParameterEntry.MaxSpeed, PumpParameterEntry.StartTime, PumpParameterEntry.EndTime),
        Gyre(0xFF27AE60, R.string.mode_gyre, R.string.mode_gyre_info, 30, true, new float[]{0, .9f, .5f, .1f, 1, .9f}, PumpParameterEntry.MaxSpeed, PumpParameterEntry.BigTime),
        Feed(0xFF7F8C8D, R.string.mode_feed, R.string.mode_feed_info, 0, false, null, PumpParameterEntry.MaxSpeed),
        Sync(0xFF2C3E50, R.string.mode_sync, R.string.mode_sync_info, 0, false, null, PumpParameterEntry.Master, PumpParameterEntry.MaxSpeed, PumpParameterEntry.PhaseShift),
        Transition(0xFFBDC3C7, R.string.mode_transition, R.string.mode_transition_info, 0, false, null, PumpParameterEntry.RampType);

        private final int color, text, info;
        private final float period;
        private final boolean smooth;
        private final float[] graph;
        private final PumpParameterEntry[] parameters;

        PumpMode(int color, int text, int info, float period, boolean smooth, float[] graph, PumpParameterEntry... parameters) {
            this.color = color; this.text = text; this.info = info; this.period = period; this.smooth = smooth; this.graph = graph; this.parameters = parameters;
        }

        public byte getValue() { return (byte) ordinal(); }
        public static PumpMode getPumpMode(byte value) { return at(values(), value); }
        public PumpParameterEntry[] parameters() { return parameters; }
        public boolean isSlaveMode() { return this == Sync; }
        public static List<PumpMode> supportedModes(PrimitiveType primitive) { return supportedModes(primitive, null); }
        /** An open-loop (closedLoop false) pump runs only constant speed, feed and transitions. */
        public static List<PumpMode> supportedModes(PrimitiveType primitive, Boolean closedLoop) {
            List<PumpMode> modes = new List<>();
            for (PumpMode m : values())
                if ((primitive.modes >> m.ordinal() & 1) != 0 && (!Boolean.FALSE.equals(closedLoop) || m == ConstantSpeed || m == Feed || m == Transition)) modes.add(m);
            return modes;
        }
        public int color1() { return color; }
        public int textColor() { return 0xFFFFFFFF; }
        public int text() { return text; }
        public int info() { return info; }
        public int infoShort() { return info; }
        /** Waveform points (unit square), repeat width in dp, smoothed, skipped. */
        public Quartet<PointF[], Float, Boolean, Boolean> graphSection() {
            if (graph == null) return null;
            // The flat array is read as x,y pairs. ConstantSpeed's {0, .8, 1, .8} gives a flat
            // line from (0, .8) to (1, .8), repeated every 20 dp. Feed, Sync and Transition have
            // no graph and return null.
            PointF[] points = new PointF[graph.length / 2];
            for (int i = 0; i < points.length; i++) points[i] = new PointF(graph[2 * i], graph[2 * i + 1]);
            return Quartet.with(points, period, smooth, false);
        }
        /** A plain square in the mode colour. */
        public Bitmap getIcon(Resources resources) {
            // 48 dp in pixels, truncated; density 2.0 gives a 96-pixel square.
            int side = (int) (48 * resources.getDisplayMetrics().density);
            Bitmap icon = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            icon.eraseColor(color);
            return icon;
        }
        /** Sync with a 180 degree phase shift is offered as anti-sync. */
        @Override public int text(Pair<Boolean, Object> state) {
            // Only a Short 180 in the pair's second slot matches; an Integer 180 or a null state
            // keeps the plain Sync text.
            return this == Sync && state != null && state.getValue1() instanceof Short && (short) state.getValue1() == 180 ? R.string.mode_anti_sync : text;
        }
        @Override public Bitmap getIcon(Resources resources, Pair<Boolean, Object> state) { return getIcon(resources); }
    }

    /** Stored as its declaration position in PumpParameterEntry.RampType. */
    public enum RampType implements Optionable {
        Linear(R.string.ramp_linear), Logarithmic(R.string.ramp_logarithmic), Sinusoidal(R.string.ramp_sinusoidal);
        private final int text;
        RampType(int text) { this.text = text; }
        @Override public int text(Pair<Boolean, Object> state) { return text; }
        @Override public Bitmap getIcon(Resources resources, Pair<Boolean, Object> state) { return null; }
    }

    /** Id = declaration position; EmptyScene is 0, the id of a cleared slot. */
    public enum SceneID {
        EmptyScene, AllOn, AllOff, All50, Thunderstorm, Disco, BatteryBackup, FeedMode, ColorCycle, CloudCover;
        public short getValue() { return (short) ordinal(); }
        public static SceneID getSceneID(short value) { return at(values(), value); }
        public String getName(Context context) { return words(name()); }
    }

    /** Sent as the ordinal; items() are the smart applications (all but Other). */
    public enum DoseApplication {
        /**
         * The last argument is the number of doses per day used by autoSchedule. Other has 0
         * doses.
         */
        Other(R.string.other, R.string.other_abbr, "Any additive, dosed on your own schedule", 0x9E9E9E, 0),
        Alkalinity(R.string.alkalinity, R.string.alkalinity_abbr, "Alkalinity, dosed in small amounts around the clock", 0x2E86DE, 24),
        Calcium(R.string.calcium, R.string.calcium_abbr, "Calcium, dosed in small amounts around the clock", 0xF1C40F, 24),
        Magnesium(R.string.magnesium, R.string.magnesium_abbr, "Magnesium, dosed a few times a day", 0x27AE60, 4),
        WaterChange(R.string.water_change, R.string.water_change_abbr, "Automatic water change in small steps", 0x48C9B0, 12);

        private final int label, abbreviation, color, doses;
        private final String description;

        DoseApplication(int label, int abbreviation, String description, int color, int doses) {
            this.label = label; this.abbreviation = abbreviation; this.description = description; this.color = color; this.doses = doses;
        }

        public byte getValue() { return (byte) ordinal(); }
        public static DoseApplication get(byte value) { return at(values(), value); }
        public static DoseApplication[] items() {
            DoseApplication[] all = values();
            // Relies on Other being first: it copies every constant from position 1 onward.
            DoseApplication[] items = new DoseApplication[all.length - 1];
            System.arraycopy(all, 1, items, 0, items.length);
            return items;
        }
        public int label() { return label; }
        public int abbreviation() { return abbreviation; }
        public String description() { return description; }
        public int defaultColor() { return color; }
        /** Evenly spaced doses over the day: (start minute, duration in seconds). */
        public List<Pair<Integer, Integer>> autoSchedule() {
            List<Pair<Integer, Integer>> points = new List<>();
            // Start minutes are i * 1440 / doses with integer division. Alkalinity's 24 doses
            // start every 60 minutes from 0 to 1380, Magnesium's 4 at 0, 360, 720 and 1080. Every
            // dose lasts 300 seconds. Other's 0 doses give an empty list and no division.
            for (int i = 0; i < doses; i++) points.add(Pair.with(i * 1440 / doses, 300));
            return points;
        }
    }

    /** Error code = declaration position; unknown codes read as NoError. */
    public enum ErrorState {
        NoError, LockDetectionCurrentLimit, Stall, StuckInOpenLoop, StuckInClosedLoop, OverCurrent,
        OverVoltage, UnderVoltage, PowerSupply, AbnormalSpeed, FanFault, DoseStartMaxDoseRateExceeded,
        DoseStartMaxDoseVolumeExceeded, DoseStartMinDoseRateExceeded, DoseStartPositionOutOfSync, Thermistor,
        LEDChannelShortCircuit, LEDChannelCurrentLeak, LEDChannelOpenCircuit, LEDClusterThermistor,
        LEDClusterOverTemp;
        public short getValue() { return (short) ordinal(); }
        public static ErrorState getErrorState(short value) {
            ErrorState e = at(values(), value);
            // Negative or out-of-range codes read as NoError, the same as code 0.
            return e == null ? NoError : e;
        }
        public String getName(Context context) { return words(name()); }
    }

    /** Index in HardwareRevision = declaration position. */
    public enum HardwareInfo {
        RadioType, Color, Revision, ProductType, MotorType, Segments;
        public byte getValue() { return (byte) ordinal(); }
        public static HardwareInfo getHardwareInfo(byte value) { return at(values(), value); }
    }

    /** First byte of HardwareInfo.RadioType; 0 is a KW41 radio. */
    public enum RadioType {
        QCA4020, QCA4024, K32W, ESP32C3, ESP32H2, ESP32S3, ESP32C6;
        /**
         * Set per constant from its position, so QCA4020 is 1 and ESP32C6 is 7.
         */
        public final byte value = (byte) (ordinal() + 1);
        public byte getValue() { return value; }
    }

    public enum DoseScheduleType {
        Manual1, Manual2, Auto;
        public static DoseScheduleType get(byte value) { return at(values(), value); }
    }

    public enum DoseSensorType {
        None;
        public static DoseSensorType get(byte value) { return at(values(), value); }
    }

    public enum ContainerMonitorOption {
        None;
        public static ContainerMonitorOption get(byte value) { return at(values(), value); }
    }

    public enum HaltState {
        NoHalt, Pause, Stop;
        public static HaltState get(byte value) { return at(values(), value); }
    }

    public enum CalibrationCommand {
        Start, Resume, ZeroFlowStop, ZeroFlowSkip, ZeroFlowSave, GoToSpeed, SetMaxFlow, LedSetLowEnd,
        LedPreviewLowEnd, LedHighEnd, InitialVolume, InitialDuration, ActualVolume
    }

    /** 1 complete, 2 error; other bytes mean still running. */
    public enum CalibrationStatus {
        Complete, Error;
        /**
         * Byte 1 gives Complete and 2 gives Error. Every other byte gives null.
         */
        public static CalibrationStatus getCalibrationStatus(byte value) { return at(values(), value - 1); }
    }

    public enum SchedulePlaybackAction {
        StartResume, PauseUpdate, Stop;
        public byte getValue() { return (byte) ordinal(); }
    }

    /** The byte is the playback length in seconds. */
    public enum SchedulePlaybackDuration {
        ThirtySeconds;
        /**
         * Always 30, whatever the constant.
         */
        public byte getValue() { return 30; }
    }

    public enum WifiStatus {
        Disconnected, Connected, FailedGetIp;
        public static WifiStatus get(byte value) { return at(values(), value); }
        public String status() { return words(name()); }
    }

    public enum WifiAction { Connect, ScanNetworks }

    public enum Security { None }

    public enum OperationMode {
        BatteryBackup;
        /**
         * Byte 1 gives BatteryBackup. Byte 0 and every other byte give null.
         */
        public static OperationMode getOperationMode(byte value) { return at(values(), value - 1); }
    }

    public enum OperationState {
        Schedule;
        public byte getValue() { return (byte) ordinal(); }
    }

    public enum Reset {
        Soft, Factory, Calibration;
        /**
         * Soft is 1, Factory is 2 and Calibration is 3.
         */
        public byte getValue() { return (byte) (ordinal() + 1); }
    }

    public enum Signal {
        Identify;
        public byte getValue() { return 0x01; }
    }

    public enum PumpOverrideMode {
        None;
        public byte getValue() { return (byte) ordinal(); }
    }

    /** Index in the PhysicalValues attribute. */
    public enum PhysicalValues {
        MotorPower, GallonsPerHour;
        public byte getValue() { return (byte) ordinal(); }
    }

    /** Serial character 10 ("M" for production units). */
    public enum ProductionType {
        Production;
        /**
         * Only an exact "M" matches, and a null code gives null.
         */
        public static ProductionType getProductionType(String code) { return "M".equals(code) ? Production : null; }
    }

    /** Thread device roles, coded as in ThreadEnums.DeviceRole. */
    public enum DeviceRole {
        Disconnected, SleepyEndDevice, MinimalEndDevice, FullEndDevice, RouterEligibleEndDevice, Router, Leader;
        /**
         * Negative or out-of-range bytes return null.
         */
        public static DeviceRole getDeviceRole(byte value) { return at(values(), value); }
        public String text() { return words(name()); }
    }
}
