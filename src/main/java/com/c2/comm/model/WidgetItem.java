/*
 * Describes one dashboard widget. Its WidgetType sets the category, the device features it needs,
 * its labels, its icon and its colour. One selector ties it to devices of the tank currently
 * selected in TankList: device serials, a lighting group byte, or scene ids. devices() and
 * scenes() resolve that selector afresh on every call, and title, titleColor, isLoading and
 * isFailed are all built on devices(). The nested Serializer and Deserializer turn an item into a
 * small Gson object, and back, holding the type plus at most one selector, checked in the order
 * serials, group, scenes.
 */
package com.c2.comm.model;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M.DoseApplication;
import com.c2.comm.M.PrimitiveType;
import com.c2.comm.R;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.UIColor;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public class WidgetItem {

    /**
     * JSON keys shared by Serializer and Deserializer, so renaming one breaks reading of items
     * already saved under the old name.
     */
    private static final String KEY_TYPE     = "type";
    private static final String KEY_SERIALS  = "serials";
    private static final String KEY_GROUP    = "group";
    private static final String KEY_SCENES   = "scenes";

    public enum  WidgetCategory {
        Universal,
        Lighting,
        Flow,
        Dosing;

        /**
         * Each call builds a fresh list, so callers may change it freely; Universal falls to the
         * default branch and gets an empty list.
         */
        public List<PrimitiveType> supportedPrimitives() {
            switch (this) {
                case Lighting: return new List<PrimitiveType>() {{ add(PrimitiveType.VisualV1); }};
                case Flow:     return new List<PrimitiveType>() {{ add(PrimitiveType.PumpV1);
                                                add(PrimitiveType.VorTechV1);
                                                add(PrimitiveType.VectraV1);
                                                add(PrimitiveType.AlpacaV1);
                                                add(PrimitiveType.TurtleV1);
                                                add(PrimitiveType.CoffeeV1); }};
                case Dosing:   return new List<PrimitiveType>() {{ add(PrimitiveType.DoseV1); }};
                default:       return new List<>();
            }
        }
        
        /**
         * Returns a string resource id; Dosing is labelled with the health string and Universal
         * with the tank string, and the default 0 is not a valid resource.
         */
        public int string() {
            switch (this) {
                case Lighting:  return R.string.lighting;
                case Flow:      return R.string.flow;
                case Dosing:    return R.string.health;
                case Universal: return R.string.tank;
                default:        return 0;
            }
        }
    }

    public enum WidgetType {
        Empty          (0),
        LightCycle     (1),
        ContainerVolume(2),
        MoonCycle      (3),
        Acclimation    (4),
        CurrentDosage  (5),
        FlowRate       (6),
        LightIntensities(7),
        SupportChat     (8),
        Time           (9),
        FavoriteScenes (10),
        FlowWattage    (11);

        /**
         * The persisted code written by Serializer under the type key; the constructor narrows the
         * int to a byte, which holds all twelve codes 0 to 11.
         */
        final byte value;
        WidgetType(int i) {
            value = (byte)i;
        }
        public byte getValue() {return value;}
        /**
         * Linear scan over values(). A byte that matches no constant, for example 42, yields Empty
         * rather than null.
         */
        public static WidgetType get(byte index) {
            for(WidgetType f : values())  {
                if(f.getValue() == index) return f;
            }
            return Empty;
        }

        public WidgetCategory category(){
            switch(this) {
                case Empty          :           case SupportChat    : case Time         : case FavoriteScenes: return WidgetCategory.Universal;
                case ContainerVolume: case CurrentDosage: return WidgetCategory.Dosing;
                case FlowRate: case FlowWattage: return WidgetCategory.Flow;
                case LightIntensities: case LightCycle:       case MoonCycle:                     case Acclimation: return WidgetCategory.Lighting;
                default: return WidgetCategory.Universal;
            }
        }

        /**
         * Feature classes a widget needs before it can draw. isLoading and isFailed test each of
         * them against every resolved device; an empty list makes both report false.
         */
        public List<Class<? extends Feature>> featuresRequired() {
            switch(this) {
                //Universal
                case Empty:          case SupportChat:   case Time: return new List<>();
                case FavoriteScenes: return new List<Class<? extends Feature>>() {{add(Scenes.class);}};
                //Lighting
                case LightIntensities: return new List<Class<? extends Feature>>() {{
                    add(Schedule.class);
                    add(LunarInfo.class);
                    add(AcclimationInfo.class);
                }};
                //Dosing
                case ContainerVolume: return new List<Class<? extends Feature>>() {{
                    add(DoseInfo.class);
                    add(SparseSchedule.class);
                }};
                case CurrentDosage: return new List<Class<? extends Feature>>() {{
                    add(DoseInfo.class);
                    add(SparseSchedule.class);
                }};
                //Flow
                case FlowRate: return new List<Class<? extends Feature>>() {{
                    add(FlowRange.class);
                  }};
                case FlowWattage: return new List<Class<? extends Feature>>() {{
                    add(MotorPower.class);
                }};
                //Lighting
                case LightCycle: return new List<Class<? extends Feature>>() {{
                    add(Schedule.class);
                }};
                case MoonCycle: return new List<Class<? extends Feature>>() {{
                    add(LunarInfo.class);
                }};
                case Acclimation: return new List<Class<? extends Feature>>() {{
                    add(AcclimationInfo.class);
                }};
                default: return new List<>();
            }
        }
        
        /**
         * Features worth refreshing while the widget is shown. For dosing types this is DoseInfo
         * alone, without SparseSchedule, so it is narrower than featuresRequired; lighting and
         * universal types return empty lists.
         */
        public List<Class<? extends Feature>> featuresForUpdate() {
            switch(this) {
                //Universal
                case Empty:          case SupportChat:   case Time: return new List<>();
                case FavoriteScenes: return new List<>();
                //Lighting
                case LightIntensities: return new List<>();
                //Dosing
                case ContainerVolume:  return new List<Class<? extends Feature>>() {{add(DoseInfo.class);}};
                case CurrentDosage:    return new List<Class<? extends Feature>>() {{add(DoseInfo.class);}};
                //Flow
                case FlowRate: return new List<Class<? extends Feature>>() {{
                    add(FlowRange.class);
                }};
                case FlowWattage: return new List<Class<? extends Feature>>() {{
                    add(MotorPower.class);
                }};
                //Lighting
                case LightCycle: return new List<>();
                case MoonCycle : return new List<>();
                case Acclimation: return new List<>();
                default: return new List<>();
            }
        }

        /**
         * Every type currently asks for a single column.
         */
        public int desiredWidth() {
            return 1;
        }

        public int string() {
            switch(this) {
                case Empty          :           return R.string.empty_string;
                case LightCycle     :           return R.string.sunrisesunset;
                case ContainerVolume:           return R.string.container_volume;
                case MoonCycle      :           return R.string.lunar_phase;
                case Acclimation    :           return R.string.acclimation;
                case CurrentDosage  :           return R.string.current_dosage;
                case FlowRate       :           return R.string.pump_flow;
                case LightIntensities:          return R.string.current_intensities;
                case SupportChat:               return R.string.support;
                case Time:                      return R.string.time_date;
                case FavoriteScenes:            return R.string.scenes;
                case FlowWattage:               return R.string.watts;
                default:                        return 0;
            }
        }

        /**
         * String resource with the longer explanation of each type; Empty reuses the empty string
         * resource and the default returns 0.
         */
        public int description() {
            switch(this) {
                case FavoriteScenes:                    {return R.string.show_your_favorite_scenes_for_quick_access_on_the_dashboard;}
                case Empty:                             { return R.string.empty_string;
                }
                case LightCycle:{return R.string.shows_the_sunrise_sunset_times_for_the_lighting_schedule;}
                case ContainerVolume:{return R.string.shows_the_current_volume_of_the_dose_additive;}
                case MoonCycle:{return R.string.shows_the_current_lunar_phase_based_on_your_location_and_the_amount_of_lighting_reduction;}
                case Acclimation:{return R.string.shows_the_current_progress_in_the_acclimation_cycle_and_the_amount_of_lighting_reduction;}
                case CurrentDosage:{return R.string.shows_the_current_amount_dosed_for_the_day;}
                case FlowRate:{return R.string.shows_the_current_flow_rate;}
                case LightIntensities:                  {return R.string.shows_the_light_intensities_at_the_current_time_in_the_schedule;}
                case SupportChat:{return R.string.provides_quick_access_to_support_resources;}
                case Time:                              { return R.string.show_the_current_date_and_time_on_your_devices;
                }
                case FlowWattage:                  {return R.string.shows_the_current_watt_usage;}
                default:                                { return 0;
                }
            }
        }
    }

    /**
     * Fixed at construction; the serial, group and scene selectors are left mutable.
     */
    public final WidgetType type;
    /**
     * Package-private, unlike the other selectors; when non-null it wins over group and sceneIds
     * in the Serializer.
     */
    List<String>       serials;
    public               Byte             group     = null;
    public List<Short> sceneIds = null;
    /**
     * Layout width held in memory only, since the Serializer shown does not write it.
     */
    public int columns = 1;

    /**
     * Group takes precedence. With a group it keeps only VisualV1 devices whose groupMask equals
     * the bitmap built from the tank's group and this group. Otherwise FavoriteScenes gets every
     * tank device, and serials filter by serial number. With no selected tank the result is an
     * empty list.
     */
    public List<TDevice> devices() {
        Tank tank = TankList.list(Comm.context()).getSelectedTank();
        if(group != null && tank != null) {
            return tank.devices.filter(d -> d.groupMask != null && d.groupMask == Tank.createGroupBitmap(tank.group, group) && d.primitive == PrimitiveType.VisualV1);
        } else if(tank != null && type == WidgetType.FavoriteScenes) {
            return tank.devices;
        } else if(tank != null && serials != null) { return tank.devices.filter(d-> serials.contains(d.serialNumber));}
        else {return new List<>();}
    }

    /**
     * Keeps the order of sceneIds. For each id it takes the first device whose scene list holds
     * that id, then pulls the matching Scene from it. Ids found on no device are skipped, so the
     * result may be shorter than sceneIds.
     */
    public List<Scene> scenes() {
        Tank tank = TankList.list(Comm.context()).getSelectedTank();
        List<Scene> scenes = new List<>();
        if (tank != null && sceneIds != null) {
            sceneIds.each(s->{
                TDevice d = tank.devices.find(device -> device.scenes != null && device.scenes.scenes.contains(i -> i.id == s));
                if(d != null && d.scenes != null) {
                    Scene match = d.scenes.scenes.find(i -> i.id == s);
                    if(match != null){
                        scenes.add(match);
                    }
                }
            });
        }
        return scenes;
    }

    /**
     * Each constructor fills at most one selector, matching the single selector the Serializer
     * writes.
     */
    public WidgetItem(WidgetType t){
        type = t;
    }
    public WidgetItem(WidgetType t, List<String> serials){
        type = t;
        this.serials = serials;
    }
    public WidgetItem(WidgetType t, Byte group){
        type = t;
        this.group = group;
    }
    /**
     * Always stores FavoriteScenes, so a deserialized item with a scenes array loses whatever type
     * byte it carried.
     */
    public WidgetItem(List<Short> sceneIds) {
        type = WidgetType.FavoriteScenes;
        this.sceneIds = sceneIds;
    }

    /**
     * Only the favourite scenes widget hides its header row.
     */
    public boolean hasHeader() {
        switch(type) {
            case FavoriteScenes: return false;
            default: return true;
        }
    }

    /**
     * Calls devices() again for each use, each time re-reading the selected tank. For dosing, an
     * empty device name falls back to the model name when the application is Other, to the
     * application label when doseInfo exists, and to an empty string otherwise.
     */
    public String title(Context context) {
        switch(type) {
            case ContainerVolume:  case CurrentDosage:{
                if(devices().size() > 0) {
                    TDevice d = devices().get(0);
                    return d.name.isEmpty() ? d.doseInfo != null && d.doseInfo.application == DoseApplication.Other ? d.model.getName() : d.doseInfo != null ? context.getString(d.doseInfo.application.label()) : "" : d.name;
                } else return context.getString(R.string.empty_string);
            }
            // Uses only the first resolved device; an unnamed pump shows its model's name prefix.
            case FlowRate: case FlowWattage:{
                if(devices().size() > 0) {
                    TDevice d = devices().get(0);
                    return d.name.isEmpty() ? d.model.getNamePrefix() : d.name;
                } else return context.getString(R.string.empty_string);
            }
            // Uses the tank's name for the resolved group of lights when getGroupName returns one,
            // else the generic lighting label.
            case LightIntensities: case LightCycle: case MoonCycle: case Acclimation:{
                Tank t = TankList.list(context).getSelectedTank();
                if(t != null) {
                    String groupName = t.getGroupName(devices());
                    if(groupName != null) {
                        return groupName;
                    }
                }
                return context.getString(R.string.lighting);
            }
            case Empty:             return context.getString(R.string.empty_string);
            case SupportChat:       return context.getString(R.string.support);
            case Time:              return context.getString(R.string.time_date);
            case FavoriteScenes:    return context.getString(R.string.scenes);
            default:                return context.getString(R.string.empty_string);
        }
    }

    /**
     * The dosing colour comes from the first device's doseInfo. With no device or no doseInfo, and
     * for unknown types, it returns -1.
     */
    public int titleColor() {
        switch(type) {
            case Empty:             return UIColor.create(0xEDEDED);
            case ContainerVolume:
            case CurrentDosage:
                if(devices().first() != null && devices().first().doseInfo != null) {
                    return devices().first().doseInfo.uicolor();
                } else return -1;
            case LightCycle:       case MoonCycle:         case Acclimation:
            case LightIntensities: return UIColor.create(0xFFE400);
            case FlowRate:
            case FlowWattage:      return UIColor.create(0x00C2D5);
            case Time:             return UIColor.create(0xEDEDED);
            case SupportChat:      return UIColor.create(0xEDEDED);
            case FavoriteScenes:   return UIColor.create(0xEDEDED);
            default:                return -1;
        }
    }

    /**
     * Null means no icon, for Empty and for any unmatched type; SupportChat and FavoriteScenes
     * share the info icon.
     */
    public Integer titleIcon()   {
        switch(type) {
            case ContainerVolume: case CurrentDosage:    return R.drawable.icon_health;
            case Empty: return null;
            case LightCycle: case MoonCycle: case Acclimation: case LightIntensities: return R.drawable.icon_lighting;
            case FlowRate: case FlowWattage: return R.drawable.icon_flow;
            case Time:return R.drawable.icon_time;
            case SupportChat:
            case FavoriteScenes:return R.drawable.icon_info;
            default: return null;
        }
    }

    /**
     * True when any required feature has a device that supports it but whose loaded(c) is still
     * null. Example: LightCycle needs Schedule, so one VisualV1 light with an unanswered schedule
     * request makes the widget load.
     */
    public boolean isLoading() {
        WidgetType t = type;
            return t.featuresRequired().contains(c->devices().contains(d ->Feature.checkSupport(c,d) && d.loaded(c) == null));
    }

    /**
     * Failed means a supporting device has no value for the feature and loaded(c) is explicitly
     * false. A null loaded(c) counts as loading instead, so a device is never both loading and
     * failed for the same feature.
     */
    public boolean isFailed() {
        WidgetType t = type;
            return t.featuresRequired().contains(c->devices().contains(d ->Feature.checkSupport(c,d) && d.get(c) == null && d.loaded(c) != null && !d.loaded(c)));
    }

    public static class Serializer implements JsonSerializer<WidgetItem> {
        /**
         * Writes the type code, then only the first non-null selector among serials, group and
         * sceneIds.
         */
        @Override public JsonElement serialize(WidgetItem item, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject j = new JsonObject();
            j.addProperty(KEY_TYPE, (byte)item.type.value);
            if(item.serials != null) {
                JsonArray a = new JsonArray();
                item.serials.each(i->a.add(i));
                j.add(KEY_SERIALS, a);
            } else if(item.group != null) {
                j.addProperty(KEY_GROUP, item.group);
            } else if(item.sceneIds != null) {
                JsonArray a = new JsonArray();
                // Each scene id goes through NumberUtilities.getUnsignedShort before being added
                // to the JSON array.
                item.sceneIds.each(i->a.add(NumberUtilities.getUnsignedShort(i)));
                j.add(KEY_SCENES, a);
            }
            return j;
        }
    }
    public static class Deserializer implements JsonDeserializer<WidgetItem> {
        /**
         * Returns null, after logging, when the element is not an object or lacks the type key.
         * Callers must expect a null item.
         */
        @Override public WidgetItem deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) throws JsonParseException {
            if (jsonElement.isJsonObject()) {
                JsonObject j = jsonElement.getAsJsonObject();
                if(j.has(KEY_TYPE)) {
                    // Unknown codes already map to Empty inside WidgetType.get.
                    WidgetType t = WidgetType.get(j.get(KEY_TYPE).getAsByte());
                    if(t == null) {
                        t = WidgetType.Empty;
                    }
                    // Same precedence as the Serializer: serials, then group, then scenes. A
                    // non-array serials or scenes value is ignored and the next key is tried.
                    if(j.has(KEY_SERIALS) && j.get(KEY_SERIALS).isJsonArray()) {
                        List<String> serials = new List<>();
                        JsonArray a = j.getAsJsonArray(KEY_SERIALS);
                        for (int i = 0; i < a.size(); i++) {
                            serials.add(a.get(i).getAsString());
                        }
                        return new WidgetItem(t,serials);
                    } else if(j.has(KEY_GROUP)) {
                        Byte group = j.get(KEY_GROUP).getAsByte();
                        return new WidgetItem(t,group);
                    } else if(j.has(KEY_SCENES) && j.get(KEY_SCENES).isJsonArray()) {
                        List<Short> sceneIds = new List<>();
                        JsonArray a = j.getAsJsonArray(KEY_SCENES);
                        for (int i = 0; i < a.size(); i++) {
                            sceneIds.add(a.get(i).getAsShort());
                        }
                        return new WidgetItem(sceneIds);
                    }
                    // A type with no selector, such as Time or SupportChat, is rebuilt with every
                    // selector left null.
                    return new WidgetItem(t);
                }
            }
            System.out.println("Failed to Parse WidgetItem");
            return null;
        }
    }
}
