/*
 * Serializes a list of QCA image entries into one config blob: signature, version, format and
 * total length, a one-byte image count, each entry's bytes, and finally a SHA-256 digest over all
 * bytes before it.
 */
package com.c2.comm.otap;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QcaConfigGenerator {
    private final int signature = 1413764934;
    public final List<QcaConfigUpdateEntry> images;
    public int version = 0;
    private final int format = 1;

    public QcaConfigGenerator(List<QcaConfigUpdateEntry> images) {
        this.images = images;
    }

    public byte[] data() {
        List<Byte> data = new List();
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(1413764934)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.version)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(1)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(this.imageLen())));
        // Only the low 8 bits of the count are written, so 256 entries would store 0.
        data.add((byte)(this.images.size() & 255));
        this.images.each((image) -> data.addAll(ByteUtilities.classify(image.data())));
        data.addAll(ByteUtilities.classify(md5(ByteUtilities.declassify(data))));

        return ByteUtilities.declassify(data);
    }

    private int imageLen() {
        // The base of 49 matches the 17 header bytes plus the 32-byte SHA-256 digest, provided
        // each int is written as four bytes.
        int len = 49;

        for (QcaConfigUpdateEntry image : this.images) {
            len += image.data().length;
        }

        return len;
    }

    // Computes a SHA-256 digest despite the method name.
    public static byte[] md5(byte[] dataToHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(dataToHash);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }
}
