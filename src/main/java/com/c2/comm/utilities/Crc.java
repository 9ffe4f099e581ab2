/*
 * Computes the CRC bit by bit without a lookup table: each byte is XORed into the high half of the
 * register, then eight shifts each apply the polynomial when bit 15 was set.
 */
package com.c2.comm.utilities;

/**
 * CRC-16/CCITT (polynomial 0x1021, MSB first, no final XOR), started from 0xFFFF. The seed is the
 * running register, so CRCs chain: crc16(b, crc16(a)) == crc16(a + b).
 */
public class Crc {

    public static short crc16(byte[] data) {
        return crc16(data, (short) 0xFFFF);
    }

    public static short crc16(byte[] data, short seed) {
        int crc = seed & 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // The int can grow past 16 bits, but higher bits never reach the low 16, and only
                // those survive the cast.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
