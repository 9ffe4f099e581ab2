// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.sessionreplay.monitoring;

public class BitmapCompressionException extends Exception {
    public BitmapCompressionException(Throwable cause) {
        super(cause);
    }
}
