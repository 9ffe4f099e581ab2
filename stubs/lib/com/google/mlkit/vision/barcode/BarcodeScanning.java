// Stand-in for ML Kit barcode scanning (its detector is native Android code that cannot run on this host): called members only, decoding by zxing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
