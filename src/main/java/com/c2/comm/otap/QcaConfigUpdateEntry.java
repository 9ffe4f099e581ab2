package com.c2.comm.otap;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class QcaConfigUpdateEntry {

    private final int signature = 0x54445746;
    private final int imageId;
    private final int version;
    public final String filename;
    private int diskSize = 0;
    private int imageLen = 0;
    private final int hashType = 1; // Only MD5
    private final byte[] hash;
    byte[] fileData = new byte[0];

    //      uint32_t signature;        /* firmware signature 0x54445746 */
    //      uint32_t image_id;         /* image ID */
    //      uint32_t version;          /* version number */
    //      char filename[128];        /* image filename */
    //      uint32_t disk_size;        /* calculated size of the image (sectors * sector length). The upper layer needs this value to resize the entry appropriately in the flash. */
    //      uint32_t image_len;        /* actual length of the image in memory */
    //      uint32_t hash_type;        /* hash type */
    //      unsigned char hash[16];   /* hash */

    /**
     * Create a new Qca Entry
     *
     * @param key Entry Key
     * @param version Version byte[] data, reversed and padded to an int
     * @param imageLocation Location of the image file, or null for an empty image
     * @param filename Name written into the entry
     */
    QcaConfigUpdateEntry(int key, byte[] version, URI imageLocation, String filename) {
        List<Byte> bytes = ByteUtilities.classify(ByteUtilities.reverse(version));
        bytes.add((byte) 0);
        imageId = key;
        this.version = ByteUtilities.getInt(ByteUtilities.declassify(bytes));
        this.filename = filename;

        if (imageLocation != null) {
            try {
                InputStream fin = new FileInputStream(new File(imageLocation));
                fileData = new byte[fin.available()];
                fin.read(fileData);
                fin.close();

                imageLen = fileData.length;
                int blockSize = 4096;
                int blockCount = (int)Math.ceil((double)imageLen / (double)blockSize);

                int dataBlockSize = blockCount * blockSize;

                diskSize = dataBlockSize;
                imageLen = dataBlockSize;
                byte[] fileData = this.fileData;

                if (fileData.length < dataBlockSize) {
                    this.fileData = new byte[dataBlockSize];
                    Arrays.fill(this.fileData, (byte)0xff);
                    System.arraycopy(fileData, 0, this.fileData, 0, fileData.length);
                }
            }
            catch (Exception e) {
                throw new IllegalArgumentException("Unable to read image file: " + imageLocation, e);
            }
        }

        if (fileData.length == 0) {
            int blockSize = 4 * 1024;
            diskSize = blockSize * 8;
            imageLen = diskSize;

            fileData = new byte[blockSize * 8];
            Arrays.fill(fileData, (byte)0xff);
        }

        try {
            hash = MessageDigest.getInstance("MD5").digest(fileData);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get data representation of the entry
     * @return The assembled data.
     */
    public byte[] data() {
        List<Byte> data = new List<>();
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(signature)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(imageId)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(version)));
        List<Byte> filenameBytes = ByteUtilities.classify(filename.getBytes());
        while(filenameBytes.size() < 128) {
            filenameBytes.add((byte) 0);
        }
        data.addAll(filenameBytes);
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(diskSize)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(imageLen)));
        data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(hashType)));
        data.addAll(ByteUtilities.classify(hash));
        return  ByteUtilities.declassify(data);
    }
}
