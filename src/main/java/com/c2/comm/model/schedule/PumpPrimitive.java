/*
 * Reads and writes pump settings packed into a byte list: byte 0 holds the mode, and each
 * parameter of that mode follows in the mode's order, each taking its own size in bytes. range()
 * turns a parameter into its byte span, and get() and set() work through it. They apply a 250
 * offset to time values and store the reverse direction as a negative sign on reversible short
 * values. set() also keeps the minimum speed from exceeding the maximum, and fixParameters()
 * clamps values into a device model's slider limits. master() and validMasters() pick peer devices
 * from the same group.
 */
package com.c2.comm.model.schedule;

import android.util.Pair;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;

import java.util.ArrayList;
import java.util.Arrays;

public class PumpPrimitive extends Primitive {
    private final M.PrimitiveType _primitiveType;

    public M.PumpMode getMode() {
        return M.PumpMode.getPumpMode(data.get(0));
    }

    public void setMode(M.PumpMode mode) {
        // The mode is written before anything else because params(), range() and getReverse() all
        // read it from byte 0.
        data.set(0, mode.getValue());

        // Zeroing first clears the old mode's bytes, so no leftover negative value makes
        // getReverse() negate the defaults set below.
        for (int i = 1; i < data.size(); i++) {
            data.set(i, (byte) 0x00);
        }

        final M.PumpParameterEntry[] params = params();
        for (M.PumpParameterEntry p : params) {
            set(p, p.defaultValue(mode));
        }
    }

    public M.PumpParameterEntry[] params() {
        return getMode().parameters();
    }

    public PumpPrimitive(final M.PrimitiveType primitiveType, final List<Byte> data) {
        this._primitiveType = primitiveType;
        // Keeps the caller's list rather than a copy and pads it with zeros up to the type's size,
        // so the caller sees the padding.
        this.data = data;

        while (data.size() < (int) primitiveType.size()) {
            data.add((byte) 0);
        }
    }

    public PumpPrimitive(final M.PrimitiveType primitiveType, final M.PumpMode mode) {
        this._primitiveType = primitiveType;

        // _primitiveType must already be set because its size drives the padding, and the bytes
        // must exist before setMode() writes into them.
        while (this.data.size() < (int) this._primitiveType.size()) {
            this.data.add((byte) 0);
        }

        setMode(mode);
    }

    public Object get(final M.PumpParameterEntry key) {
        return get(key, true);
    }

    private Object get(final M.PumpParameterEntry key, boolean doShort) {
        final Pair<Integer, Integer> range = range(key);
        if (range != null) {
            final byte[] data = new byte[range.second - range.first];
            for (int i = range.first; i < range.second; i++) {
                data[i - range.first] = this.data.get(i);
            }
            // After parsing, Time gains 250 (a stored 100 reads as 350), StartTime and EndTime
            // gain 250 as shorts, and any other negative short is returned as its magnitude when
            // doShort is set, so -500 reads as 500.
            final Object parse = key.parse(data);

            // Time values are stored offset by 250.
            return key == M.PumpParameterEntry.Time && parse instanceof Integer ? (int) parse + 250 :
                    (key == M.PumpParameterEntry.StartTime || key == M.PumpParameterEntry.EndTime) && parse instanceof Short ? (short) ((short) parse + 250) :
                            parse instanceof Short && (short) parse < 0 && doShort ? (short)Math.abs((short)parse) : parse;
        }

        return null;
    }

    public void set(M.PumpParameterEntry key, Object value) {
        set(key, value, true);
    }

    private void set(M.PumpParameterEntry key, Object value, boolean seekReverse) {
        final Pair<Integer, Integer> range = range(key);
        byte[] data = key.data(value);
        M.PumpSliderSettings sliderSettings = key.sliderSettings(this._primitiveType, this.getMode(), null);
        // Nothing is written when the key is not in this mode or when its encoded width differs
        // from the span's width.
        if (range != null && data.length == range.second - range.first) {
            // These branches exclude each other: a Time of 350 is stored as 100, a value below 250
            // is encoded as given, and on a reversed pump a short for a reversible slider is
            // negated, so 500 is stored as -500.
            if (key == M.PumpParameterEntry.Time && value instanceof Integer && (int)value >= 250) {
                data = key.data((int)value - 250);
            }
            else if ((key == M.PumpParameterEntry.StartTime || key == M.PumpParameterEntry.EndTime) && value instanceof Short && (short)value >= 250) {
                data = key.data((short)((short)value - 250));
            }
            else if (sliderSettings != null && sliderSettings.supportsReverse && seekReverse && this.getReverse() != null && this.getReverse() && value instanceof Short) {
                data = key.data((short)((short)value * -1));
            }

            for (int i = range.first; i < range.second; i++) {
                this.data.set(i, data[i - range.first]);
            }

            // Keep the minimum speed from exceeding the maximum speed.
            Object minSpeed = this.get(M.PumpParameterEntry.MinSpeed);
            Object maxSpeed = this.get(M.PumpParameterEntry.MaxSpeed);
            sliderSettings = M.PumpParameterEntry.MinSpeed.sliderSettings(this.primitiveType(), this.getMode(), null);
            // Both speeds come through get(), so their magnitudes are compared; the nested set()
            // makes the minimum equal to the maximum, so it does not recurse again.
            if (minSpeed instanceof Short && maxSpeed instanceof Short && (short)minSpeed > (short)maxSpeed && sliderSettings != null && (short)maxSpeed > sliderSettings.min) {
                set(M.PumpParameterEntry.MinSpeed, maxSpeed);
            }
        }
    }

    private Pair<Integer, Integer> range(M.PumpParameterEntry param) {
        // Each offset is the sum of the sizes of the parameters before it, e.g. sizes 2 and 1
        // place the first at (1, 3) and the second at (3, 4).
        int start = 1; // Start after the mode specifier
        final M.PumpParameterEntry[] params = params();
        for (M.PumpParameterEntry p : params) {
            if (param == p) {
                return new Pair<>(start, start + param.size());
            }

            start += p.size();
        }

        return null;
    }

    public void fixParameters(CommDevice device) {
        final M.PumpParameterEntry[] params = params();
        for (M.PumpParameterEntry k : params) {
            M.PumpSliderSettings p = k.sliderSettings(this.primitiveType(), this.getMode(), device.model);
            if (p != null) {
                // Values are compared unsigned against the model's limits, so a 1-byte 0xFF reads
                // as 255 and, with a max of 100, is rewritten as 100.
                if (k.size() == 1 && get(k) instanceof Byte) {
                    int val = NumberUtilities.getUnsignedByte((Byte) get(k));
                    if (val < p.min) {
                        set(k, (byte) p.min.intValue());
                    } else if (val > p.max) {
                        set(k, (byte) p.max.intValue());
                    }
                } else if (k.size() == 2 && get(k) instanceof Short) {
                    int val = NumberUtilities.getUnsignedShort((Short) get(k));
                    if (val < p.min) {
                        set(k, (short) p.min.intValue());
                    } else if (val > p.max) {
                        set(k, (short) p.max.intValue());
                    }
                } else if (k.size() == 4 && get(k) instanceof Integer) {
                    long val = NumberUtilities.getUnsignedInt((Integer) get(k));
                    if (val < p.min) {
                        set(k, p.min.intValue());
                    } else if (val > p.max) {
                        set(k, p.max.intValue());
                    }
                }
            }
        }
    }

    public Boolean getReverse() {
        final M.PumpParameterEntry[] params = params();
        for(final M.PumpParameterEntry p : params) {
            final M.PumpSliderSettings s = p.sliderSettings(this.primitiveType(), this.getMode(), null);
            // doShort is false here so the raw sign survives; the first reversible short parameter
            // decides, and null means the mode has none.
            final Object v = get(p, false);

            if (s != null && s.supportsReverse && v instanceof Short) {
                return (short)v < 0;
            }
        }

        return null;
    }

    public void setReverse(final boolean reverse) {
        final M.PumpParameterEntry[] params = params();
        for(final M.PumpParameterEntry p : params) {
            final M.PumpSliderSettings s = p.sliderSettings(this.primitiveType(), this.getMode(), null);
            Object v = get(p);
            int absV = 0;
            if (s != null && s.supportsReverse) {
                if (v instanceof Short) {
                    // get() already returns the magnitude, which is negated for reverse and then
                    // written with seekReverse false so that set() does not negate it a second
                    // time.
                    absV = Math.abs((short) v);
                    if (reverse) {
                        absV *= -1;
                    }

                    set(p, (short) absV, false);
                }
            }
        }
    }

    public PumpPrimitive copy() {
        return new PumpPrimitive(primitiveType(), data.map((x) -> x));
    }

    public TDevice master(final TDevice device) {
        final CommGroup group = device.group;
        final Object masterObj = get(M.PumpParameterEntry.Master);

        // The Master parameter is matched against the last eight address bytes of each TDevice in
        // the device's group; no group, a value that is not a byte[], or no match gives null.
        if (group != null && masterObj instanceof byte[]) {
            byte[] master = (byte[])masterObj;
            for(final CommDevice d : group.getCommDevices()) {
                if (d instanceof TDevice && d.address != null && Arrays.equals(d.address.last8(), master)) {
                    return (TDevice) d;
                }
            }
        }
        return null;
    }

    public static ArrayList<TDevice> validMasters(final TDevice device) {
        final ArrayList<TDevice> devices = new ArrayList<>();
        final CommGroup group = device.group;

        if (group != null) {
            for(final CommDevice d : group.getCommDevices()) {
                // Candidates are other TDevices in the same group that have an address and the
                // same primitive as the given device; with no group the list is empty.
                if (d instanceof TDevice && !d.equals(device) && d.address != null && device.primitive == ((TDevice) d).primitive) {
                    devices.add((TDevice) d);
                }
            }
        }
        return devices;
    }

    // region Gets/Sets
    @Override
    public M.PrimitiveType primitiveType() { return this._primitiveType; }
    // endregion
}
