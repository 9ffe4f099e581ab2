/*
 * Decodes a fixed 24-byte frame: a zero-terminated name in bytes 0 to 15, an int offset at 16 to
 * 19, and an int length at 20 to 23.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class QcaOtapFileResponse extends Response {
    public QcaOtapFileResponse(Response other) {
        super(other);
    }

    @Override
    protected void validate() {
        // This sets the code both ways, so exactly 24 bytes gives NO_ERROR and any other length
        // gives GENERAL_ERROR.
        if (getData().length != 24) {
            response_code = ResponseCode.GENERAL_ERROR;
        } else {
            response_code = ResponseCode.NO_ERROR;
        }
    }

    public String getFileName() {
        int len = 0;
        // Counts bytes up to the first zero anywhere in the frame, then caps the count at 16.
        // Example: "abc" followed by a zero gives "abc", while 16 non-zero name bytes give all 16.
        for (int i = 0; i < getData().length; i++) {
            if (getData()[i] == 0) {
                break;
            } else {
                len++;
            }
        }
        // Decoded with the platform default charset.
        return new String(Arrays.copyOf(getData(), Math.min(16, len)));
    }

    public int getOffset(){
        return ByteUtilities.getInt(Arrays.copyOfRange(getData(), 16, 20));
    }

    public int getLength(){
        return ByteUtilities.getInt(Arrays.copyOfRange(getData(), 20, 24));
    }
}
