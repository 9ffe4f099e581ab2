// One stand-in aquarium device (tests only): its attribute table and its answers to the library's FSCI frames.
package stubs.device;

import com.c2.comm.FsciHelper;
import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.model.TDevice;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.Crc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.javatuples.Pair;

import static com.c2.comm.M.C2Attribute.*;
import static org.robolectric.Shadows.shadowOf;

public final class Device {
    static final String COMMON = "Name:32 ErrorState:2 OperationState:1 AttributeTableVersion:1 GroupBitmap:8 PanID:2 Reset:1 Signal:1"
            + " Epoch:4 LocalTime:4 OlsonTimeZoneLocation:40 PosixTimeZoneString:40 SupportedAttributesCRC:2",
            THREAD = " MeshLocalAddresses:16 NetworkedThreadDevices:0 MLPrefix:24 MeshCopActiveTimestamp:8 NVMRestoreAutoStart:1"
            + " NetworkMasterKey:16 Channel:1 NetworkName:16 ExtendedPanID:8 IsDeviceCommissioned:1 DeviceRole:1 ConfiguredThreadChannel:1",
            WIFI = " SSID:32 Passphrase:64 Security:1 WifiAction:1 WifiStatus:1";

    public final M.Model model;
    public final String serial;
    final String address;
    /** Advertisement flags byte (bit1 = not legacy) and device-specific data. */
    public byte flags = 2;
    public int specificData = 0, rssi = -50;
    /** Not on: neither advertises nor accepts connections. Not answering: connects but ignores every frame. */
    volatile boolean on = true;
    public volatile boolean answering = true;
    /** Wi-Fi networks the device sees: SSID -> passphrase ("" = open). */
    public final Map<String, String> wifi = new LinkedHashMap<>();
    final TreeMap<Short, List<byte[]>> table = new TreeMap<>();
    final List<Devices.Link> links = new CopyOnWriteArrayList<>();
    private long epochAt = System.currentTimeMillis();
    /** An update being received: KW image and its current block; QCA file asked for, its window, the config. */
    private byte[] image, config;
    private int imageAt, block, win, file = -1;
    private final ByteArrayOutputStream qca = new ByteArrayOutputStream();

    Device(M.Model model, String serial, String address) {
        this.model = model;
        this.serial = serial;
        this.address = address;
        defaults();
    }

    /** The factory table: basics, time, Thread network (not Bluetooth-only models) and Wi-Fi (QCA models). */
    void defaults() {
        table.clear();
        for (String s : (COMMON + (model.bluetoothOnly() ? "" : THREAD) + (model.isQca() ? WIFI : "")).split(" ")) {
            int w = Integer.parseInt(s.substring(s.indexOf(':') + 1));
            set(C2Attribute.valueOf(s.substring(0, s.indexOf(':'))), w == 0 ? new byte[0][] : new byte[][]{new byte[w]});
        }
        set(SerialNumber, serial.getBytes());
        set(Model, le(model.getValue(), 2));
        byte[][] fw = new byte[model.isQca() ? 5 : 2][];
        Arrays.fill(fw, new byte[]{4, 2, 0});
        set(FirmwareVersion, fw);
        set(HardwareRevision, new byte[]{model.isQca() ? M.RadioType.QCA4020.getValue() : 0}, new byte[1], new byte[1], new byte[1], new byte[1], new byte[1]);
        set(PrimitiveType, new byte[]{(byte) model.primitiveGuess().ordinal()});
        set(AttributeTableVersion, new byte[]{1});
        set(Epoch, le(System.currentTimeMillis() / 1000, 4));
        set(OlsonTimeZoneLocation, Arrays.copyOf("UTC".getBytes(), 40));
        set(PosixTimeZoneString, Arrays.copyOf("UTC0".getBytes(), 40));
    }

    /** Replaces the attribute's whole array (the attribute becomes supported). */
    public Device set(C2Attribute a, byte[]... values) {
        table.put(a.getValue(), new ArrayList<>(Arrays.asList(values)));
        if (a == Epoch) epochAt = System.currentTimeMillis();
        return this;
    }

    /** The attribute's array as the device would read it; null when unsupported. */
    public byte[][] get(C2Attribute a) {
        List<byte[]> v = read(a.getValue());
        return v == null ? null : v.toArray(new byte[0][]);
    }

    /** Power/range: off drops the connections and stops advertising. */
    public void setOn(boolean on) {
        this.on = on;
        if (!on) disconnect();
    }

    /** Ends every BLE connection from the device's side. */
    public void disconnect() {
        for (Devices.Link l : links) Devices.post(() -> shadowOf(l.gatt).notifyDisconnection(address), 0);
    }

    short panId() {
        return ByteBuffer.wrap(first(PanID)).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    byte[] first(C2Attribute a) {
        List<byte[]> v = table.get(a.getValue());
        return v == null || v.isEmpty() ? new byte[8] : v.get(0);
    }

    /** 25-byte version 2 manufacturer data in a flags + manufacturer-specific scan record. */
    byte[] scanRecord() {
        ByteBuffer b = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 2, flags}).putShort(model.getValue()).put((byte) 0).putInt(specificData).putShort(panId());
        return b.put(Arrays.copyOf(serial.getBytes(), 14)).array();
    }

    /** Devices on the same Thread network (same valid PAN id and key, with a mesh address). */
    List<Device> mesh() {
        List<Device> m = new ArrayList<>();
        for (Device d : Devices.all)
            if (d.on && !d.model.bluetoothOnly() && d.panId() == panId() && panId() != 0 && panId() != -1 && d.first(IsDeviceCommissioned)[0] != 0
                    && Arrays.equals(d.first(NetworkMasterKey), first(NetworkMasterKey)) && !Arrays.equals(d.first(MeshLocalAddresses), new byte[16]))
                m.add(d);
        return m;
    }

    /** Reads, with the computed attributes: running clock, local time, neighbours, table CRC. */
    List<byte[]> read(short id) {
        List<byte[]> v = table.get(id);
        if (v == null || id == NetworkedThreadDevices.getValue()) return v == null ? null : neighbours();
        long epoch = (ByteBuffer.wrap(first(Epoch)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL) + (System.currentTimeMillis() - epochAt) / 1000;
        if (id == Epoch.getValue()) return List.of(le(epoch, 4));
        if (id == LocalTime.getValue())
            return List.of(le(epoch + TimeZone.getTimeZone(new String(first(OlsonTimeZoneLocation)).trim()).getOffset(epoch * 1000) / 1000, 4));
        if (id == SupportedAttributesCRC.getValue()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (short a : table.keySet()) {
                o.writeBytes(le(a, 2));
                o.write(count(a));
                for (int i = 0; i < count(a); i++) o.write(i);
            }
            return List.of(le(Crc.crc16(o.toByteArray()), 2));
        }
        return v;
    }

    int count(short id) {
        return id == NetworkedThreadDevices.getValue() ? neighbours().size() : table.get(id).size();
    }

    List<byte[]> neighbours() {
        List<byte[]> n = new ArrayList<>();
        if (table.containsKey(MeshLocalAddresses.getValue()))
            for (Device d : mesh())
                if (d != this) n.add(ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put(d.first(MeshLocalAddresses), 8, 8).putInt(0)
                        .putShort(d.model.getValue()).put(d.serial.getBytes(), 0, 14).array());
        return n;
    }

    /** The reply to a request frame relayed by the cloud, where no BLE link carries events. */
    public byte[] answer(byte[] f) {
        return answer(f, null);
    }

    /** The reply frame to a request frame (null: no reply); events and indications go out on link afterwards. */
    byte[] answer(byte[] f, Devices.Link link) {
        if (!on || !answering || !FsciHelper.isValidMessage(f)) return null;
        Response q = Response.create(null, f);
        int g = q.getOpGroup() & 0xFF, c = q.getOpCode() & 0xFF;
        byte[] d = q.getData(), out;
        if (g == 0xDE) {
            out = c == 0x17 || c == 0x1C ? get(d, c == 0x1C ? 2 : 1)
                    : c == 0x18 || c == 0x1D ? set(d, c == 0x1D ? 2 : 1, (f[5] & 0xFF) >> 2, link)
                    : c == 0x25 || c == 0x20 ? elements(d, c == 0x20 ? 2 : 1)
                    : c == 0x19 ? coap(d, link) : new byte[]{1};
        } else if (g == 0xBE) {
            out = new byte[]{0};
            if (link != null) qca(c, d, link);
        } else if (g == 0xCE) {
            out = new byte[]{0};
            if (c == 0x1B) network(link);
            if (c == 0x1C) join(link);
        } else return null;
        return (f[6] & 1) != 0 ? null : frame(g | 1, c, q.getMessageId(), out);
    }

    private byte[] get(byte[] d, int w) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        for (int p = 0; p + 2 + 2 * w <= d.length; p += 2 + 2 * w) {
            short id = (short) num(d, p, 2);
            int off = num(d, p + 2, w), n = num(d, p + 2 + w, w);
            List<byte[]> v = read(id);
            if (v == null) return new byte[]{7};
            if (n == (w == 1 ? 0xFF : 0xFFFF)) n = Math.max(0, v.size() - off);
            if (off + n > v.size()) return new byte[]{20};
            int width = 0;
            for (int i = 0; i < n; i++) width = Math.max(width, v.get(off + i).length);
            o.writeBytes(le(id, 2));
            o.writeBytes(le(off, w));
            o.writeBytes(le(n, w));
            o.writeBytes(le(width, w));
            for (int i = 0; i < n; i++) o.writeBytes(Arrays.copyOf(v.get(off + i), width));
        }
        return o.toByteArray();
    }

    private byte[] set(byte[] d, int w, int group, Devices.Link link) {
        Set<C2Attribute> done = new HashSet<>();
        for (int p = 0; p + 2 + 3 * w <= d.length; ) {
            short id = (short) num(d, p, 2);
            int off = num(d, p + 2, w), n = num(d, p + 2 + w, w), width = num(d, p + 2 + 2 * w, w);
            p += 2 + 3 * w;
            List<byte[]> v = table.get(id);
            if (v == null && group == 0) return new byte[]{7};
            // A group write goes on to the mesh's members whatever this device holds.
            if (v == null) {
                p += n * width;
                continue;
            }
            for (int i = 0; i < n; i++, p += width) {
                while (v.size() <= off + i) v.add(new byte[width]);
                v.set(off + i, Arrays.copyOfRange(d, p, p + width));
            }
            done.add(C2Attribute.getAttribute(id));
        }
        if (done.contains(Epoch)) epochAt = System.currentTimeMillis();
        if (done.contains(Reset) && first(Reset)[0] == M.Reset.Factory.getValue()) defaults();
        // Pump calibration: the motor runs at the speed asked for; the max flow set is that speed, and the pump is calibrated.
        byte[] cal = first(CalibrationCommand);
        if (done.contains(CalibrationCommand) && cal[0] == M.CalibrationCommand.GoToSpeed.ordinal()) set(MotorSpeed, Arrays.copyOfRange(cal, 1, 3));
        if (done.contains(CalibrationCommand) && cal[0] == M.CalibrationCommand.SetMaxFlow.ordinal())
            set(MaxCalibratedSpeed, first(MotorSpeed)).set(IsCalibrated, new byte[]{1}).set(CalibrationStatus, new byte[]{1}).set(LastCalibrationTime, read(Epoch.getValue()).get(0));
        // Light calibration: once the LEDs' low ends are set, the high end is measured and the calibration completes.
        if (done.contains(CalibrationCommand) && cal[0] == M.CalibrationCommand.LedHighEnd.ordinal()) set(CalibrationStatus, new byte[]{1});
        // Back to the schedule: a running scene ends.
        if (done.contains(OperationState) && first(OperationState)[0] == M.OperationState.Schedule.getValue() && table.containsKey(CurrentScene.getValue()))
            set(CurrentScene, new byte[first(CurrentScene).length]);
        if (done.contains(WifiAction) && first(WifiAction)[0] == M.WifiAction.ScanNetworks.ordinal() && link != null) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            int i = 0;
            for (Map.Entry<String, String> e : wifi.entrySet()) {
                o.write(e.getKey().length());
                o.writeBytes(e.getKey().getBytes());
                o.writeBytes(new byte[]{0x0A, 0, 0, 0, 0, (byte) ++i, 6, -40, (byte) (e.getValue().isEmpty() ? 0 : 1)});
            }
            Devices.post(() -> link.send(frame(0xDF, 0x2A, 0, o.toByteArray())), 50);
        } else if (done.contains(WifiAction)) {
            String pass = wifi.get(new String(first(SSID)).trim());
            set(WifiStatus, new byte[]{(byte) (pass != null && (pass.isEmpty() || pass.equals(new String(first(Passphrase)).trim())) ? 1 : 0)});
        }
        if (group != 0)
            for (Device m : mesh())
                if (m != this && (ByteBuffer.wrap(m.first(GroupBitmap)).order(ByteOrder.LITTLE_ENDIAN).getLong() >> (group - 1) & 1) != 0) m.set(d, w, 0, null);
        return new byte[]{0};
    }

    private byte[] elements(byte[] d, int w) {
        Set<Short> ids = new TreeSet<>();
        for (int p = 0; p + 2 <= d.length; p += 2) ids.add((short) num(d, p, 2));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        for (short id : d.length == 0 ? table.keySet() : ids) {
            if (!table.containsKey(id)) continue;
            o.writeBytes(le(id, 2));
            o.writeBytes(le(count(id), w));
            for (int i = 0; i < count(id); i++) o.writeBytes(le(i, w));
        }
        return o.toByteArray();
    }

    /** A CoAP-tunnelled frame for another device on the mesh; its reply comes back as a DF 1A indication. */
    private byte[] coap(byte[] d, Devices.Link link) {
        byte[] addr = Arrays.copyOf(d, 16), ip = addr.clone();
        for (int i = 0; i < 16; i++) ip[i] = addr[15 - i];
        byte[] inner = Arrays.copyOfRange(d, 25, 25 + num(d, 22, 2));
        for (Device t : mesh())
            if (Arrays.equals(t.first(MeshLocalAddresses), ip)) {
                byte[] r = t.answer(inner, null);
                if (r != null && link != null)
                    Devices.post(() -> link.send(frame(0xDF, 0x1A, 0, ByteBuffer.allocate(25 + r.length).order(ByteOrder.LITTLE_ENDIAN)
                            .put(addr).put(d, 16, 4).putShort((short) 205).putShort((short) r.length).put((byte) 2).put(r).array())), 20);
            }
        return new byte[]{0};
    }

    /** Create: a new network on the written PAN id (CF 51 Success), or Failed without one. */
    private void network(Devices.Link link) {
        boolean ok = panId() != 0 && panId() != -1 && table.containsKey(MeshLocalAddresses.getValue());
        if (ok) {
            Random r = new Random();
            byte[] key = new byte[16], ext = new byte[8], prefix = new byte[8];
            r.nextBytes(key);
            r.nextBytes(ext);
            r.nextBytes(prefix);
            prefix[0] = (byte) 0xFD;
            set(NetworkMasterKey, key).set(ExtendedPanID, ext).set(Channel, new byte[]{(byte) (11 + r.nextInt(16))}).set(DeviceRole, new byte[]{6});
            joined(prefix);
        }
        event(link, 0x51, ok ? 1 : 2);
    }

    /** Join: JoinSuccess when a commissioned device of the written network is on, else JoinFailed. */
    private void join(Devices.Link link) {
        Device leader = null;
        if (first(IsDeviceCommissioned)[0] != 0)
            for (Device d : mesh()) if (d != this) leader = d;
        if (leader != null) {
            set(DeviceRole, new byte[]{5});
            joined(Arrays.copyOf(leader.first(MLPrefix), 8));
        }
        event(link, 0x52, leader != null ? 2 : 3);
    }

    private void joined(byte[] prefix) {
        set(MLPrefix, Arrays.copyOf(prefix, 24)).set(IsDeviceCommissioned, new byte[]{1});
        set(MeshLocalAddresses, ByteBuffer.allocate(16).put(prefix).put(serial.getBytes(), 6, 8).array());
    }

    private void event(Devices.Link link, int code, int status) {
        if (link != null) Devices.post(() -> link.send(frame(0xCF, code, 0, new byte[]{0, (byte) status, 0, 0, 0})), 50);
    }

    /** A KW radio (not QCA): has the OTAP service. */
    boolean kw() {
        return first(HardwareRevision)[0] == 0;
    }

    /** KW OTAP: null = indications on (asks for the new image's info, or again for the awaited block); 03 image info; 05 a chunk. */
    void otap(byte[] v, Devices.Link l) {
        if (!on || !answering) return;
        if (v == null && image == null) l.indicate(new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        else if (v == null || v[0] == 3) {
            if (v != null) image = new byte[ByteBuffer.wrap(v, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            if (v != null) imageAt = 0;
            block = imageAt;
            l.indicate(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).putShort((short) 0).putInt(imageAt)
                    .putInt(Math.min(1024, image.length - imageAt)).putShort((short) 128).array());
        } else if (v[0] == 5 && image != null) {
            int n = Math.min(v.length - 2, image.length - imageAt);
            System.arraycopy(v, 2, image, imageAt, n);
            imageAt += n;
            if (imageAt - block >= 1024 && imageAt < image.length) otap(null, l);
            if (imageAt < image.length) return;
            ByteBuffer h = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
            M.FirmwareType t = null;
            List<Pair<M.FirmwareType, M.ImageId>> types = new TDevice(serial, model).installableImages();
            if (h.getInt(0) == 0x0B1EF11E && types != null)
                for (Pair<M.FirmwareType, M.ImageId> p : types) if (p.getValue1().getValue() == h.getShort(12)) t = p.getValue0();
            l.indicate(new byte[]{6, image[12], image[13], (byte) (t == null ? 0x13 : 0)});
            if (t != null) install(t, new byte[]{image[16], image[15], image[14]});
            image = null;
        }
    }

    /** QCA update: 01 start (asks for the config file), 03 a chunk of the window asked for, 06 ready again after a missed chunk. */
    private void qca(int c, byte[] d, Devices.Link l) {
        if (c == 1) {
            config = null;
            file = -1;
            ask(l, "config", 0);
        } else if (c == 6) ask(l, null, win);
        if (c != 3) return;
        if (num(d, 0, 2) == 0) {
            byte[] keep = Arrays.copyOf(qca.toByteArray(), win);
            qca.reset();
            qca.writeBytes(keep);
        }
        qca.writeBytes(Arrays.copyOfRange(d, 4, d.length));
        if (num(d, 0, 2) + 1 < num(d, 2, 2)) return;
        if (config == null) config = qca.toByteArray();
        else if (qca.size() < ByteBuffer.wrap(config, 161 + 168 * file, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) {
            ask(l, null, qca.size());
            return;
        } else if (!Arrays.equals(md5(qca.toByteArray()), Arrays.copyOfRange(config, 169 + 168 * file, 185 + 168 * file))) {
            status(l, 0, 1022);
            return;
        }
        if (++file < config[16]) ask(l, new String(config, 29 + 168 * file, 128).trim(), 0);
        else {
            status(l, 17, 0);
            install(M.FirmwareType.QCA4020Firmware, new byte[]{config[6], config[5], config[4]});
        }
    }

    /** Asks for a 4 KiB window of a file (BF 02); a null name: the current file. */
    private void ask(Devices.Link l, String name, int offset) {
        if (name != null) qca.reset();
        win = offset;
        byte[] n = Arrays.copyOf((name != null ? name : file < 0 ? "config" : new String(config, 29 + 168 * file, 128).trim()).getBytes(), 16);
        Devices.post(() -> l.send(frame(0xBF, 2, 0, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put(n).putInt(offset).putInt(4096).array())), 20);
    }

    private void status(Devices.Link l, int state, int status) {
        Devices.post(() -> l.send(frame(0xBF, 4, 0, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(state).putInt(status).array())), 20);
    }

    static byte[] md5(byte[] b) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs: reboots and advertises "installing" for a while, then runs the new version. */
    private void install(M.FirmwareType t, byte[] version) {
        Devices.post(() -> {
            flags |= 4;
            disconnect();
        }, 100);
        Devices.post(() -> {
            List<byte[]> v = table.get(FirmwareVersion.getValue());
            while (v.size() <= t.ordinal()) v.add(new byte[3]);
            v.set(t.ordinal(), version);
            flags &= ~4;
        }, 2500);
    }

    static byte[] frame(int group, int code, int msgId, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 11).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) group).put((byte) code).putShort((short) msgId).putShort((short) 0).putShort((short) payload.length).put(payload);
        return b.putShort(Crc.crc16(Arrays.copyOfRange(b.array(), 1, payload.length + 9))).array();
    }

    static int num(byte[] d, int p, int w) {
        return w == 1 ? d[p] & 0xFF : (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
    }

    static byte[] le(long v, int w) {
        byte[] b = new byte[w];
        for (int i = 0; i < w; i++) b[i] = (byte) (v >> 8 * i);
        return b;
    }
}
