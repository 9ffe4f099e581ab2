// Stand-in for ML Kit barcode scanning (its detector is native Android code that cannot run on this host): called members only, decoding by zxing.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
