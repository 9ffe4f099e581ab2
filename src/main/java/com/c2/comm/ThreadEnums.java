/*
 * Defines byte-coded enums for Thread network settings. Each constant stores its integer code
 * narrowed to a byte. `DeviceRole`, `DeviceType` and `ScanType` also map a raw byte back to a
 * constant by a linear search over `values()`, returning null when no constant matches.
 */
package com.c2.comm;

public class ThreadEnums {

    public enum SteeringEuiMask {
        AllZeros(0x00),
        AllFFs(0x01),
        ExpectedJoiners(0x02);

        final byte value;

        SteeringEuiMask(int value) {
            // The cast keeps only the low 8 bits. Every code declared here is small enough to
            // survive it unchanged.
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum DeviceRole {
        Disconnected(0),
        SleepyEndDevice(1),
        MinimalEndDevice(2),
        FullEndDevice(3),
        RouterEligibleEndDevice(4),
        Router(5),
        Leader(6);

        final byte value;

        DeviceRole(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Compares against each role's stored byte in declaration order. For example, 5 yields
         * `Router` and 7 yields null.
         */
        public static DeviceRole getThreadDeviceRole(byte role) {
            for (DeviceRole devRole : DeviceRole.values()) {
                if (devRole.getValue() == role)
                    return devRole;
            }

            // An unknown byte gives null rather than an exception, so callers must check before
            // using the result.
            return null;
        }
    }

    public enum DeviceType {
        EndNode(0x00),
        Combo(0x01);

        final byte value;

        DeviceType(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Same lookup as for roles. Only 0x00 and 0x01 resolve; any other byte returns null.
         */
        public static DeviceType getThreadDeviceType(byte devType) {
            for (DeviceType devRole : DeviceType.values()) {
                if (devRole.getValue() == devType)
                    return devRole;
            }
            return null;
        }
    }

    public enum ScanType {
        EnergyDetect(0x01),
        ActiveScan(0x02),
        EnergyDetectAndActiveScan(0x03);

        final byte value;

        ScanType(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * No constant has code 0, so a zero byte, like any undeclared value, returns null.
         */
        public static ScanType getScanType(byte type) {
            for (ScanType scanType : ScanType.values()) {
                if (scanType.getValue() == type)
                    return scanType;
            }

            return null;
        }
    }
}
