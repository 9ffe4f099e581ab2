/*
 * Accepts any frame: validate() sets NO_ERROR whatever the length, and no fields are decoded.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;

public class QcaMissedChunkResponse extends Response {
    public QcaMissedChunkResponse(Response other) {
        super(other);
    }

    @Override
    protected void validate() {
        response_code = ResponseCode.NO_ERROR;
    }
}
