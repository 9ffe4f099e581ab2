/*
 * Holds one device's identity, its readable state, its loaded-feature bookkeeping and one field
 * per optional feature, and converts the device to and from JSON. The class-keyed methods get, set
 * and key form three parallel tables: the Gson adapters walk Feature.all() through them, so a
 * feature reaches the stored JSON only if key returns a name for it. featuresLoaded is a separate,
 * never-serialized list of (feature class, flag) pairs that loaded and clearLoaded maintain.
 * TDeviceSerializer writes what TDeviceDeserializer reads, including a default attribute index it
 * leaves out. json builds a separate short-keyed export object for one tank.
 */
package com.c2.comm.model;

import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.InvalidClassException;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.javatuples.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//This class represents a Device
public class TDevice extends CommDevice
{
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ALTERNATE_SERIAL = "alternateSerial";
    private static final String KEY_ALTERNATE_SERIAL_ERROR_DISMISSED = "alternateSerialErrorDismissed";
    private static final String KEY_ATTRIBUTES = "attributes";
    private static final String KEY_ATTRIBUTE_TABLE_VERSION = "attributeTableVersion";
    private static final String KEY_COWBOY = "cowboy";
    private static final String KEY_DEVICE_SPECIFIC_DATA = "deviceSpecificData";
    private static final String KEY_EPOCH = "epoch";
    private static final String KEY_ERROR_DISMISSED = "errorDismissed";
    private static final String KEY_ERROR_STATE = "errorState";
    private static final String KEY_ERROR_STATE_LAST_LOADED = "errorStateLastLoaded";
    private static final String KEY_ERROR_STATE_LOADED = "errorStateLoaded";
    private static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_GROUP = "group";
    private static final String KEY_HARDWARE_INFO = "hardwareInfo";
    private static final String KEY_MODEL = "model";
    private static final String KEY_NAME = "name";
    private static final String KEY_OP_CODE_VERSION = "opCodeVersion";
    private static final String KEY_PAN_ID = "panId";
    private static final String KEY_PRIMITIVE = "primitive";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_SERIAL = "serialNumber";
    private static final String KEY_SUPPORTED_OP_CODES = "supportedOpCodes";
    private static final String KEY_TABLE_VERSION = "tableVersion";
    private static final String KEY_UPDATE_ATTRIBUTES = "updateAttributes";
    private static final String KEY_UPDATE_BASIC_INFO = "updateBasicInfo";

    /**
     * Serialized as its numeric value. When a stored device has no "primitive", the deserializer
     * leaves it Undefined unless the model is Nero5, which gets PumpV1.
     */
    public M.PrimitiveType primitive = M.PrimitiveType.Undefined;
    public boolean    selected             = false;
    /**
     * Nothing in this class reads or writes this field, and neither JSON adapter stores it.
     */
    public Boolean    connected            = null;

    /**
     * Stored only when TankList.IS_INTERNAL is set, and read back through
     * M.ErrorState.getErrorState.
     */
    public M.ErrorState errorDismissed = M.ErrorState.NoError;
    /**
     * Both update flags start true on a new device and are restored from JSON only when the keys
     * are present, so a missing key leaves them true.
     */
    public boolean updateAttributes = true;
    /**
     * One (feature class, loaded flag) entry per class, kept that way by loaded(Class, Boolean)
     * updating in place. Being transient and skipped by the serializer, it starts empty after
     * every deserialization.
     */
    public final transient List<Pair<Class <? extends Feature>, Boolean>> featuresLoaded = new List<>();
    public boolean updateBasicInfo = true;

    /**
     * Both error-state fields are only written when TankList.IS_INTERNAL is set, and are otherwise
     * left at false and 0 on reload.
     */
    public boolean             errorStateLoaded     = false;
    public long                errorStateLastLoaded = 0L;

    /**
     * When non-null and valid, checkForAutomaticSerialFix swaps this in for serialNumber across
     * the device's tank.
     */
    public String alternateSerial = null;
    public boolean alternateSerialErrorDismissed = false;

    public boolean isCowboy = false;

    /**
     * One slot per optional feature. Each is reached generically through get and set by its class,
     * and null means the feature is absent or not yet read.
     */
    public Schedule schedule;
    public LunarInfo lunar;
    public AcclimationInfo acclimation;
    public DoseInfo doseInfo;
    public VectraInfo vectraInfo;
    public CoffeeInfo coffeeInfo;
    public MotorPower motorPower;
    public Scenes scenes;
    public BoostedBattery boostedBattery;
    public MaxPower maxPower;

    public PIN pin;
    public Visuals visuals;
    public BatterySpeed batterySpeed;
    public AdvancedFeatures advancedFeatures;
    public FlowRange flowRange;
    public Calibration calibration;
    public NormalPower normalPower;
    public BaseStation baseStation;
    public Insolation insolation;
    public InsolationSchedule insolationSchedule;

    /**
     * Written as "group" only when M.MYAI is false. A null value is written as JSON null, which
     * the deserializer skips, leaving this null.
     */
    public Long groupMask = null;
    /**
     * A random whole number from 0 to 100000 inclusive, drawn per instance and not stored in JSON.
     * A reloaded device therefore gets a new id, and two devices can draw the same one.
     */
    public long id = Math.round(Math.random() * 100000.0);

    /**
     * Builds a device from serial and model alone, with pan id 0, epoch 0, default flags, no
     * device-specific data and firmware 0.
     */
    public TDevice(String arg_serial, M.Model arg_type)
    {
        super(arg_serial, arg_type, (short) 0, 0, new Peripheral.Flags(), 0, 0);
    }
    public TDevice(String arg_serial, M.Model arg_type, short arg_panId, int arg_epoch, Peripheral.Flags arg_flags, int arg_specificData, int arg_curFirmwareVersion)
    {
        super(arg_serial, arg_type, arg_panId, arg_epoch, arg_flags, arg_specificData, arg_curFirmwareVersion);
    }
    public TDevice(Peripheral arg_bleNode) throws InvalidClassException
    {
        super(arg_bleNode);
    }
    public TDevice(byte[] arg_advertisement, int arg_advertisementOffset) throws InvalidClassException
    {
        super(arg_advertisement, arg_advertisementOffset);
    }
    public TDevice(byte[] arg_advertisement, byte[] arg_response) throws InvalidClassException
    {
        super(arg_advertisement, arg_response);
    }

    /**
     * Falls back to model name plus the upper-cased serial when the name is empty. For example, an
     * unnamed device with serial "ab12" shows as its model name followed by " (AB12)".
     */
    public String toString()
    {
        if(name.isEmpty())
            return model.getName()+" ("+serialNumber.toUpperCase()+")";
        else
            return name;
    }

    /**
     * Returns a three-state answer. For a feature Feature.checkSupport accepts, the result is the
     * flag last stored for that class, or null if none was ever stored. For an unsupported
     * feature, the result is null while there are no attributes and false once attributes exist.
     */
    public Boolean loaded(Class <? extends Feature> o)
    {
        if(Feature.checkSupport(o, this))
        {
            // Classes are compared by identity, so an entry for a subclass does not match its
            // parent class.
            Pair<Class<? extends Feature>, Boolean> found = featuresLoaded.find((entry) -> entry.getValue0() == o);
            return found != null ? found.getValue1() : null;
        }
        else
            return attributes == null || attributes.size() == 0 ? null : false;
    }
    /**
     * Upserts the flag for a class. javatuples pairs are immutable, so setAt1 builds a new pair
     * that replaces the old one at the same index, and the list never gains a second entry for
     * that class.
     */
    public void loaded(Class <? extends Feature> o, Boolean loaded)
    {
        Integer index = featuresLoaded.firstIndex((entry) -> entry.getValue0() == o);
        if(index != null)
            featuresLoaded.set(index, featuresLoaded.get(index).setAt1(loaded));
        else
            featuresLoaded.add(new Pair<>(o, loaded));
    }
    /**
     * A null argument drops every entry at once. Otherwise every entry for that class is removed,
     * and the others keep their order.
     */
    public void clearLoaded(Class <? extends Feature> o)
    {
        if(o == null)
            featuresLoaded.clear();
        else
        {
            // The index is searched again after each removal because removing shifts later entries
            // down, which makes an earlier index stale. The loop ends when no matching entry
            // remains.
            Integer index = featuresLoaded.firstIndex((Pair<Class<? extends Feature>, Boolean> entry) -> entry.getValue0() == o);
            while(index != null)
            {
                featuresLoaded.remove(index.intValue());
                index = featuresLoaded.firstIndex((Pair<Class<? extends Feature>, Boolean> entry) -> entry.getValue0() == o);
            }
        }
    }
    /**
     * Class-to-field lookup used by the serializer. BasicInfoProcess and any unlisted class yield
     * null, the same as a feature that is simply unset.
     */
    public Feature get(Class <? extends Feature> o)
    {
        if(o == BasicInfoProcess.class)
            return null;
        else if(o == DoseInfo.class)
            return doseInfo;
        else if(o == VectraInfo.class)
            return vectraInfo;
        else if(o == CoffeeInfo.class)
            return coffeeInfo;
        else if(o == MotorPower.class)
            return motorPower;
        else if(o == LunarInfo.class)
            return lunar;
        else if(o == AcclimationInfo.class)
            return acclimation;
        else if(o == Scenes.class)
            return scenes;
        else if(o == InsolationSchedule.class)
            return insolationSchedule;
        else if(o == Schedule.class)
            return schedule;
        else if(o == BoostedBattery.class)
            return boostedBattery;
        else if(o == MaxPower.class)
            return maxPower;
        else if(o == PIN.class)
            return pin;
        else if(o == Visuals.class)
            return visuals;
        else if(o == BatterySpeed.class)
            return batterySpeed;
        else if(o == AdvancedFeatures.class)
            return advancedFeatures;
        else if(o == FlowRange.class)
            return flowRange;
        else if(o == Calibration.class)
            return calibration;
        else if(o == NormalPower.class)
            return normalPower;
        else if(o == BaseStation.class)
            return baseStation;
        else if(o == Insolation.class)
            return insolation;
        else
            return null;
    }
    /**
     * Stores only when the class matches and the value is of that type or null, so passing null
     * clears the slot. A mismatched pair, such as Schedule.class with a PIN value, falls through
     * every branch and changes nothing.
     */
    public void set(Class <? extends Feature> o, Feature feature)
    {
        if(o == DoseInfo.class && (feature instanceof DoseInfo || feature == null))
            doseInfo = (DoseInfo) feature;
        else if(o == VectraInfo.class && (feature instanceof VectraInfo || feature == null))
            vectraInfo = (VectraInfo) feature;
        else if(o == CoffeeInfo.class && (feature instanceof CoffeeInfo || feature == null))
            coffeeInfo = (CoffeeInfo) feature;
        else if (o == MotorPower.class && (feature instanceof MotorPower || feature == null))
            motorPower = (MotorPower) feature;
        else if (o == LunarInfo.class && (feature instanceof LunarInfo || feature == null))
            lunar = (LunarInfo) feature;
        else if(o == AcclimationInfo.class && (feature instanceof AcclimationInfo || feature == null))
            acclimation = (AcclimationInfo) feature;
        else if(o == Scenes.class && (feature instanceof Scenes || feature == null))
            scenes = (Scenes) feature;
        else if(o == InsolationSchedule.class && (feature instanceof InsolationSchedule || feature == null))
            insolationSchedule = (InsolationSchedule) feature;
        else if(o == Schedule.class && (feature instanceof Schedule || feature == null))
            schedule = (Schedule) feature;
        else if(o == BoostedBattery.class && (feature instanceof BoostedBattery || feature == null))
            boostedBattery = (BoostedBattery) feature;
        else if (o == MaxPower.class && (feature instanceof MaxPower || feature == null))
            maxPower = (MaxPower) feature;
        else if(o == PIN.class && (feature instanceof PIN || feature == null))
            pin = (PIN) feature;
        else if(o == Visuals.class && (feature instanceof Visuals || feature == null))
            visuals = (Visuals) feature;
        else if(o == BatterySpeed.class && (feature instanceof BatterySpeed || feature == null))
            batterySpeed = (BatterySpeed) feature;
        else if(o == AdvancedFeatures.class && (feature instanceof AdvancedFeatures || feature == null))
            advancedFeatures = (AdvancedFeatures) feature;
        else if(o == FlowRange.class && (feature instanceof FlowRange || feature == null))
            flowRange = (FlowRange) feature;
        else if(o == Calibration.class && (feature instanceof Calibration || feature == null))
            calibration = (Calibration) feature;
        else if(o == NormalPower.class && (feature instanceof NormalPower || feature == null))
            normalPower = (NormalPower) feature;
        else if(o == BaseStation.class && (feature instanceof BaseStation || feature == null))
            baseStation = (BaseStation) feature;
        else if(o == Insolation.class && (feature instanceof Insolation || feature == null))
            insolation = (Insolation) feature;
    }
    /**
     * JSON property name for each feature class, shared by both adapters. MotorPower has no entry
     * here, so the adapters neither write nor read motorPower, even though get and set handle it.
     */
    public String key(Class <? extends Feature> o)
    {
        if(o == BasicInfoProcess.class)
            return null;
        else if (o == DoseInfo.class)
            return "doseInfo";
        else if(o == VectraInfo.class)
            return "vectraInfo";
        else if (o == CoffeeInfo.class)
            return M.b4("c2tpbW1lckluZm8=");
        else if(o == LunarInfo.class)
            return "lunarInfo";
        else if(o == AcclimationInfo.class)
            return "acclimationInfo";
        else if(o == Scenes.class)
            return "scenes";
        else if(o == InsolationSchedule.class)
            return "insolationSchedule";
        else if(o == Schedule.class)
            return "schedule";
        else if(o == BoostedBattery.class)
            return "boostedBattery";
        else if (o == MaxPower.class)
            return "maxPower";
        else if(o == PIN.class)
            return "pin";
        else if(o == Visuals.class)
            return "visuals";
        else if(o == BatterySpeed.class)
            return "batterySpeed";
        else if (o == AdvancedFeatures.class)
            return "advancedFeatures";
        else if(o == FlowRange.class)
            return "flowRange";
        else if(o == Calibration.class)
            return "calibration";
        else if(o == NormalPower.class)
            return "normalPower";
        else if(o == BaseStation.class)
            return "baseStation";
        else if(o == Insolation.class)
            return "insolation";

        else
            return null;
    }


    /**
     * Does nothing unless alternateSerial is set, the group is a Tank, and the alternate is valid
     * and differs from the current serial.
     */
    public void checkForAutomaticSerialFix()
    {
        //If we have a valid alternate serial, replace the current serial with it throughout the tank
        if(alternateSerial != null && group instanceof Tank)
        {
            Tank tank = ((Tank)group);
            if(!serialNumber.equals(alternateSerial) && CommDevice.isValidSerial(alternateSerial))
            {
                // Widgets are rewritten first because the device loop below can change this
                // device's own serialNumber. If the loops were swapped, this loop would look for
                // the new serial and miss the old references.
                for(WidgetItem widget : tank.widgets)
                {
                    if(widget.serials != null && widget.serials.contains(serialNumber))
                    {
                        // Only the first occurrence in each widget's serial list is replaced,
                        // since indexOf finds one position.
                        int index = widget.serials.indexOf(serialNumber);
                        widget.serials.set(index, alternateSerial);
                    }
                }
                // Every device in the tank carrying the old serial gets the alternate, including
                // this device when it is in that list.
                for(TDevice dev : tank.devices)
                    if(dev.serialNumber.equals(serialNumber))
                        dev.serialNumber = alternateSerial;
            }
        }
    }

    //////////////////////
    //Export API Parsing//
    //////////////////////
    public JSONObject json(String androidId, Tank tank)
    {
        // Builds the export object with abbreviated keys: uid, pid, tn, sn, dn, ipv6, es, v and
        // sc. Any JSONException discards the partial object and yields an empty one.
        try
        {
            JSONObject o = new JSONObject();
            o.put("uid", androidId);
            // The tank's pan id is a signed short and is exported unsigned, so -1 becomes 65535.
            o.put("pid", NumberUtilities.getUnsignedShort(tank.getPanId()));
            o.put("tn" , tank.getName());
            o.put("sn", serialNumber);
            o.put("dn", name);
            // A missing address is exported as an empty string, not omitted.
            o.put("ipv6", address == null ? "" : address.prettyPrint());
            o.put("es", errorState.name());

            // "v" prefers the OS firmware entry and falls back to the QCA4020 entry. Both are
            // formatted with the OS formatter, and "v" is left out when neither is present.
            byte[] v = firmwareVersion.get(M.FirmwareType.OS);
            byte[] q = firmwareVersion.get(M.FirmwareType.QCA4020Firmware);
            if(v != null)
                o.put("v", M.FirmwareType.OS.format(v));
            else if(q != null)
                o.put("v", M.FirmwareType.OS.format(q));

            // "sc" is always present and stays an empty object when the device has no schedule.
            JSONObject s = new JSONObject();
            if(schedule != null)
            {
                s.put("pr", schedule.primitiveType.name());
                JSONArray ptsArr = new JSONArray();
                for(Point pt : schedule.points)
                {
                    JSONObject ptObj = new JSONObject();
                    ptObj.put("t", pt.time);
                    ptObj.put("f", pt.flags);
                    // Each point's primitive data is exported as a printed byte string, not as a
                    // JSON array.
                    ptObj.put("d", ByteUtilities.prettyPrint(ByteUtilities.declassify(pt.primitiveData)));
                    ptsArr.put(ptObj);
                }

                s.put("pts", ptsArr);
            }

            o.put("sc", s);

            return o;
        }
        catch (JSONException e1){}

        return new JSONObject();
    }

    ///////////////
    //JSON Format//
    ///////////////
    public static class TDeviceDeserializer implements JsonDeserializer<TDevice>
    {
        /**
         * Returns null, after printing the input, when the element is not an object or lacks a
         * required key. Every key outside the guard is optional and keeps its constructor default
         * when missing.
         */
        public TDevice deserialize(JsonElement arg_object, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            if(arg_object.isJsonObject())
            {
                JsonObject object = arg_object.getAsJsonObject();

                // Always required are name, serialNumber, model, selected, either table-version
                // key, firmwareVersion, hardwareInfo and errorState. The panId, epoch and
                // deviceSpecificData keys are required only when TankList.IS_INTERNAL is set,
                // matching what the serializer writes in that mode.
                if(object.has("name") && object.has("serialNumber") && object.has("model") && (object.has("panId") || !TankList.IS_INTERNAL) && (object.has("epoch")|| !TankList.IS_INTERNAL) && (object.has("deviceSpecificData")|| !TankList.IS_INTERNAL) && object.has("selected") && (object.has("tableVersion") || object.has("attributeTableVersion")) && object.has("firmwareVersion") && object.has("hardwareInfo")
                                && object.has("errorState"))
                {
                    // Flags default to an empty Flags when the key is absent, which is the case in
                    // data written without TankList.IS_INTERNAL.
                    Peripheral.Flags f = new Peripheral.Flags();
                    if(object.has("flags"))
                        f = new Peripheral.Flags(object.get("flags").getAsByte());

                    // These three fall back to zero when absent, which is only allowed past the
                    // guard when TankList.IS_INTERNAL is false.
                    short panId            = object.has("panId") ? object.get("panId").getAsShort() : (short) 0;
                    int epoch              = object.has("epoch") ? object.get("epoch").getAsInt() : 0;
                    int specificData       = object.has("deviceSpecificData") ? object.get("deviceSpecificData").getAsInt() : 0;

                    // The current firmware version is passed as 0. The stored per-type firmware
                    // table is filled in further below.
                    TDevice cd =  new TDevice(object.get("serialNumber").getAsString(),
                            M.Model.getModel(object.get("model").getAsShort()), panId, epoch, f, specificData, 0);
                    cd.name = object.get("name").getAsString();

                    if(object.has("primitive")) //Optional if the model is nero5
                        cd.primitive = M.PrimitiveType.getPrimitiveType(object.get("primitive").getAsByte());
                    else if(cd.model == M.Model.Nero5)
                        cd.primitive = M.PrimitiveType.PumpV1;

                    if(object.has("address"))
                        cd.address = context.deserialize(object.get("address"), IPv6.class);

                    if(object.has("errorDismissed"))
                        cd.errorDismissed = M.ErrorState.getErrorState(object.get("errorDismissed").getAsShort());

                    if(object.has("errorStateLoaded"))
                        cd.errorStateLoaded = object.get("errorStateLoaded").getAsBoolean();

                    if(object.has("errorStateLastLoaded"))
                        cd.errorStateLastLoaded = object.get("errorStateLastLoaded").getAsLong();

                    if(object.has("alternateSerial"))
                        cd.alternateSerial = object.get("alternateSerial").getAsString();

                    if(object.has("alternateSerialErrorDismissed"))
                        cd.alternateSerialErrorDismissed = object.get("alternateSerialErrorDismissed").getAsBoolean();

                    // An explicit JSON null for attributes is treated the same as a missing key.
                    if(object.has("attributes") && !object.get("attributes").isJsonNull())
                    {
                        JsonArray attributeArray = object.getAsJsonArray("attributes");

                        for(int i = 0; i < attributeArray.size(); i++)
                        {
                            JsonObject attObj = attributeArray.get(i).getAsJsonObject();
                            // An attribute without "i" gets the single index 0, mirroring the
                            // serializer, which omits "i" exactly when the index is [0].
                            List<Short> index = attObj.has("i") ? new List<Short>() : new List<Short>(){{add((short) 0);}};

                            if(attObj.has("i"))
                            {
                                JsonArray indexArr = attObj.getAsJsonArray("i");
                                for(int j = 0; j < indexArr.size(); j++)
                                    index.add(indexArr.get(j).getAsShort());
                            }

                            // The collected index list is converted into the short[] that each
                            // attribute pair holds, paired with the value from "v".
                            cd.attributes.add(new Pair<>(attObj.get("v").getAsShort(), NumberUtilities.declassifyShort(index)));
                        }
                    }

                    cd.selected = object.get("selected").getAsBoolean();
                    // "attributeTableVersion" wins when both keys exist. The guard ensures at
                    // least one of the two is present.
                    if(object.has("attributeTableVersion"))
                        cd.attributeTableVersion = object.get("attributeTableVersion").getAsByte();
                    else
                        cd.attributeTableVersion = object.get("tableVersion").getAsByte();

                    //Fall back to the flat [type, bytes, type, bytes, ...] array format
                    try
                    {
                        Type fTable = new TypeToken<Hashtable<M.FirmwareType, byte[]>>(){}.getType();
                        cd.firmwareVersion = context.deserialize(object.get("firmwareVersion"), fTable);
                    }
                    catch(Exception e)
                    {
                        // Reached when the typed map read throws. The value is then read as the
                        // flat array the serializer writes, where each type code is followed by
                        // its byte array.
                        JsonArray fArr = object.getAsJsonArray("firmwareVersion");
                        // An odd-length array is skipped entirely, leaving the table as
                        // constructed. Pairs whose type code getFirmwareType does not recognise
                        // are dropped one by one.
                        if(fArr.size() % 2 == 0)
                            for(int i = 0; i < fArr.size(); i+=2)
                            {
                                M.FirmwareType fwType = M.FirmwareType.getFirmwareType(fArr.get(i).getAsByte());
                                JsonArray arr = fArr.get(i+1).getAsJsonArray();
                                byte[] fw = new byte[arr.size()];
                                for(int j = 0; j < arr.size(); j++)
                                    fw[j] = arr.get(j).getAsByte();

                                if(fwType != null)
                                    cd.firmwareVersion.put(fwType, fw);
                            }
                    }

                    //Fall back to the flat [type, bytes, type, bytes, ...] array format
                    try
                    {
                        Type hType = new TypeToken<Hashtable<M.HardwareInfo, byte[]>>(){}.getType();
                        cd.hardwareInfo = context.deserialize(object.get("hardwareInfo"), hType);
                    }
                    catch(Exception e)
                    {
                        // Same flat pairing as firmwareVersion, applied to the hardware info table
                        // with M.HardwareInfo codes.
                        JsonArray fArr = object.getAsJsonArray("hardwareInfo");
                        if(fArr.size() % 2 == 0)
                            for(int i = 0; i < fArr.size(); i+=2)
                            {
                                M.HardwareInfo hType = M.HardwareInfo.getHardwareInfo(fArr.get(i).getAsByte());
                                JsonArray arr = fArr.get(i+1).getAsJsonArray();
                                byte[] fw = new byte[arr.size()];
                                for(int j = 0; j < arr.size(); j++)
                                    fw[j] = arr.get(j).getAsByte();

                                if(hType != null)
                                    cd.hardwareInfo.put(hType, fw);
                            }
                    }

                    cd.errorState = M.ErrorState.getErrorState(object.get("errorState").getAsShort());
                    if(object.has("updateAttributes"))
                        cd.updateAttributes = object.get("updateAttributes").getAsBoolean();
                    if(object.has("updateBasicInfo"))
                        cd.updateBasicInfo = object.get("updateBasicInfo").getAsBoolean();

                    // Each feature is parsed inside its own try, so one malformed feature is
                    // logged and skipped without losing the device. A JSON null under a key passes
                    // null to set, clearing that slot.
                    for(Class <? extends Feature> feature : Feature.all())
                    {
                        String key = cd.key(feature);
                        if(key != null && object.has(key))
                        {
                            try
                            {
                                cd.set(feature, context.deserialize(object.get(key), feature));
                            }
                            catch (Exception e)
                            {
                                System.out.println("        - Failed to Parse: "+feature.getName());
                                System.out.println(object.get(key));
                            }
                        }
                    }
                    // Group and cowboy are read only when M.MYAI is false, the same condition
                    // under which the serializer writes them.
                    if(!M.MYAI && object.has("group") && !object.get("group").isJsonNull())
                        cd.groupMask = object.get("group").getAsLong();
                    if(!M.MYAI && object.has("cowboy"))
                        cd.isCowboy = object.get("cowboy").getAsBoolean();
                    // Byte arrays are stored as unsigned numbers. getAsByte narrows them back, so
                    // a stored 200 becomes the byte -56 that was written.
                    if(object.has("opCodeVersion"))
                    {
                        JsonArray arr = object.getAsJsonArray("opCodeVersion");
                        byte[] bytes = new byte[arr.size()];
                        for(int i = 0; i < arr.size(); i++)
                            bytes[i] = arr.get(i).getAsByte();
                        cd.opCodeVersion = bytes;
                    }
                    if(object.has("supportedOpCodes"))
                    {
                        JsonArray arr = object.getAsJsonArray("supportedOpCodes");
                        byte[] bytes = new byte[arr.size()];
                        for(int i = 0; i < arr.size(); i++)
                            bytes[i] = arr.get(i).getAsByte();
                        cd.supportedOpCodes = bytes;
                    }

                    return cd;
                }
            }

            // Also reached when the object fails the required-key guard, not only when the element
            // is not an object.
            System.out.println("Failed to parse device: "+arg_object);
            return null;
        }
    }
    public static class TDeviceSerializer implements JsonSerializer<TDevice>
    {
        /**
         * Writes the stored form. Enum-like fields go out as numeric codes, and byte-valued data
         * is masked to unsigned so every number in the output is non-negative.
         */
        public JsonElement serialize(TDevice arg_device, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject object = new JsonObject();
            object.addProperty("serialNumber", arg_device.serialNumber);
            object.addProperty("model", arg_device.model.getValue());
            object.addProperty("primitive", arg_device.primitive.getValue());
            object.addProperty("name", arg_device.name);

            // Always written, and a null schedule becomes JSON null.
            object.add("schedule", context.serialize(arg_device.schedule, Schedule.class));

            // These fields are written only in internal mode. The deserializer's guard relaxes its
            // requirement for panId, epoch and deviceSpecificData to match.
            if(TankList.IS_INTERNAL)
            {
                object.addProperty("panId", arg_device.panId);
                object.addProperty("epoch", arg_device.epoch);
                object.addProperty("flags", arg_device.flags.value());
                object.addProperty("deviceSpecificData", arg_device.deviceSpecificData);
                object.addProperty("errorDismissed", arg_device.errorDismissed.getValue());
                object.addProperty("errorStateLoaded", arg_device.errorStateLoaded);
                object.addProperty("errorStateLastLoaded", arg_device.errorStateLastLoaded);
                if(arg_device.alternateSerial != null)
                    object.addProperty("alternateSerial", arg_device.alternateSerial);
                object.addProperty("alternateSerialErrorDismissed", arg_device.alternateSerialErrorDismissed);
            }

            if(arg_device.address != null)
                object.add("address", context.serialize(arg_device.address, IPv6.class));

            JsonArray attributes = new JsonArray();
            for(Pair<Short, short[]> pair : arg_device.attributes)
            {
                JsonObject a = new JsonObject();
                // Masked to unsigned, so a value of -1 is written as 65535.
                a.addProperty("v", pair.getValue0() & 0xffff);
                // The default index [0] is left out to shorten the output. The deserializer
                // restores it when "i" is missing.
                if((pair.getValue1().length != 1 || pair.getValue1()[0] != 0))
                {
                    JsonArray arr = new JsonArray();
                    for(int k : pair.getValue1())
                        arr.add(k & 0xffff);
                    a.add("i", arr);
                }
                attributes.add(a);
            }
            object.add("attributes", attributes);
            object.addProperty("selected", arg_device.selected);
            // Written only under the newer key name. The deserializer still accepts
            // "tableVersion".
            object.addProperty("attributeTableVersion", arg_device.attributeTableVersion & 0xff);

            // Written as one flat array alternating type code and byte array. For example, type 1
            // with bytes {2, 3} gives [1, [2, 3]]. Entries with null bytes are skipped.
            JsonArray firmwareVersionArr = new JsonArray();
            for(M.FirmwareType type : arg_device.firmwareVersion.keySet())
            {
                byte[] fw = arg_device.firmwareVersion.get(type);
                if(fw != null)
                {
                    JsonArray f = new JsonArray();
                    for(byte v : fw)
                        f.add(v & 0xff);

                    firmwareVersionArr.add(type.getValue() & 0xff);
                    firmwareVersionArr.add(f);
                }
            }
            object.add("firmwareVersion", firmwareVersionArr);


            JsonArray hardwareInfoArr = new JsonArray();
            for(M.HardwareInfo type : arg_device.hardwareInfo.keySet())
            {
                byte[] fw = arg_device.hardwareInfo.get(type);
                if(fw != null)
                {
                    JsonArray f = new JsonArray();
                    for(byte v : fw)
                        f.add(v & 0xff);

                    hardwareInfoArr.add(type.getValue() & 0xff);
                    hardwareInfoArr.add(f);
                }
            }
            object.add("hardwareInfo", hardwareInfoArr);

            object.addProperty("errorState", arg_device.errorState.getValue());

            object.addProperty("updateAttributes", arg_device.updateAttributes);
            object.addProperty("updateBasicInfo", arg_device.updateBasicInfo);

            // Every feature that has a key is written, either its serialized value or an explicit
            // JSON null. Reading the null back clears the matching field.
            for(Class <? extends Feature> o : Feature.all())
            {
                Feature f = arg_device.get(o);
                String key = arg_device.key(o);
                if(key != null && f != null)
                    object.add(key, context.serialize(f, o));
                else if(key != null)
                    object.add(key, JsonNull.INSTANCE);
            }

            if(!M.MYAI)
            {
                // A null groupMask is written as JSON null.
                object.addProperty("group", arg_device.groupMask);
                object.addProperty("cowboy", arg_device.isCowboy);
            }

            // Empty op-code arrays are omitted, and the deserializer then keeps whatever arrays
            // the constructor gave the device.
            if(arg_device.opCodeVersion.length > 0)
            {
                JsonArray arr = new JsonArray();
                for(int i : arg_device.opCodeVersion)
                    arr.add(i & 0xff);
                object.add("opCodeVersion", arr);
            }
            if(arg_device.supportedOpCodes.length > 0)
            {
                JsonArray arr = new JsonArray();
                for(int i : arg_device.supportedOpCodes)
                    arr.add(i & 0xff);
                object.add("supportedOpCodes", arr);
            }

            return object;
        }
    }
}
