/*
 * Folds each byte into a 16-bit CRC, low bit first. The result lies in 0 to 0xFFFF, and an empty
 * array gives 0.
 */
package net.obderia;

/**
 * CRC-16 (ARC: polynomial 0xA001 reflected, initial value 0) that the tracking protocol puts
 * after a text message and after each image chunk.
 */
public class Checksum {

    public static int compute(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // The mask stops negative bytes from sign-extending into the upper bits.
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
