/*
 * Reads a new serial number for a device from Data Matrix codes seen by the back camera and passes
 * it to a SerialFixerDialog bottom sheet. The device arrives as JSON in the intent, or in the
 * saved state after recreation. Once camera permission is granted, preview and analysis are bound
 * to the lifecycle, and analyze receives frames on a single-thread executor, with alternate frames
 * converted to inverted grayscale. A scanned value is passed on only if it is a valid serial for
 * the device's model and no listed device already uses it. The dialog's callback puts the outcome
 * into intent extras and finishes the activity.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialFixerActivity extends BaseActivity implements ImageAnalysis.Analyzer, SerialFixerDialog.Listener {

    /**
     * Extra and state key under which the device travels as JSON, encoded with TankList's Gson.
     */
    public final static String KEY_DEVICE = "KEY_DEVICE";

    /**
     * Matched in onRequestPermissionsResult to recognise the camera request.
     */
    private final int REQUEST_CODE_PERMISSIONS = 10;

    private TDevice device;
    private BarcodeScanner scanner;
    private ExecutorService cameraExecutor;

    public Camera camera;
    private SerialFixerDialog dialog;
    
    /**
     * Kept across frames and touched only by analyze on the camera executor, so successive frames
     * alternate between plain and inverted.
     */
    boolean doInvert = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_serial_scanner);

        // Saved state takes priority over the intent; if the saved bundle lacks the key, device
        // stays null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_DEVICE)) {
                device = TankList.getGson().fromJson(savedInstanceState.getString(KEY_DEVICE), TDevice.class);
            }
        }
        else if (getIntent() != null) {
            Intent i = getIntent();
            if (i.hasExtra(KEY_DEVICE)) {
                device = TankList.getGson().fromJson(i.getStringExtra(KEY_DEVICE), TDevice.class);
            }
        }

// Data Matrix barcodes only

        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(16).build());

        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS);
        }

        // Created after startCamera is called, but startCamera's listener runs later on the main
        // executor, so cameraExecutor is set by the time setAnalyzer uses it.
        cameraExecutor = Executors.newSingleThreadExecutor();

// Reuse the dialog if it already exists

        if (getSupportFragmentManager().findFragmentByTag("DIALOG") == null) {
            dialog = SerialFixerDialog.create(device);
            dialog.show(getSupportFragmentManager(), "DIALOG");
        }
        else {
            dialog = (SerialFixerDialog) getSupportFragmentManager().findFragmentByTag("DIALOG");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_DEVICE, TankList.getGson().toJson(device));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            }
        }
    }

    @Override
    public void analyze(ImageProxy imageProxy) {

        // When the activity is not active, the frame is closed at once; the analyzer receives no
        // further frame until the current one is closed.
        if (!active) {
            imageProxy.close();
            return;
        }

        Image mediaImage = imageProxy.getImage();

        if (mediaImage != null) {
            InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            Bitmap bitmap = getBitmap(mediaImage);

            // Alternate between the plain and the inverted frame
            if (doInvert) {
                 bitmap = invert(bitmap);
            }

            // Flips for every frame that has an image, so if this frame was plain the next one is
            // inverted.
            doInvert = !doInvert;

            // The bitmap is scanned as decoded from the sensor frame, with rotation 0.
            scanner.process(bitmap, 0)
                    .addOnSuccessListener(barcodes -> {
                        if (barcodes.size() > 0) {
                            // Only the first barcode is checked. A value that is invalid for the
                            // model, or already used by a listed device, is ignored and scanning
                            // continues with later frames.
                            if (CommDevice.isValidSerialForModel(device.model, barcodes.get(0).getDisplayValue()) && !TankList.list(getApplicationContext()).allDevices().contains(device -> device.serialNumber.equals(barcodes.get(0).getDisplayValue()))) {
                                if (dialog != null) {
                                    dialog.setSerialNumber(barcodes.get(0).getDisplayValue());
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> {

                    })
                    .addOnCompleteListener(task -> {
                        // Runs after both success and failure, so the frame is always released and
                        // the next one can arrive.
                        imageProxy.close();
                    });
        }
    }


    /**
     * Builds an NV21 buffer with the Y plane first, followed by the bytes of plane 2 as the
     * interleaved VU data. For example, an unpadded 640×480 frame puts 307,200 Y bytes first. The
     * buffer is then compressed to JPEG at quality 50 and decoded into a Bitmap.
     */
    private Bitmap getBitmap(Image image) {

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer(); // VU

        int ySize = yBuffer.remaining();
        int vuSize = vuBuffer.remaining();

        byte[] nv21 = new byte[ySize + vuSize];

        yBuffer.get(nv21, 0, ySize);
        vuBuffer.get(nv21, ySize, vuSize);

        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 50, out);

        byte[] imageBytes = out.toByteArray();

        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }


    /**
     * Draws the source into a new ARGB_8888 bitmap through one color filter. Because of preConcat,
     * the grayscale step applies first and the inversion second: each channel c becomes 255 − c
     * and alpha is kept, so a gray level of 200 becomes 55.
     */
    public Bitmap invert(Bitmap bmpResult) {
        Bitmap bmpInverted = Bitmap.createBitmap(bmpResult.getWidth(), bmpResult.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpInverted);
        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrix matrixInvert = new ColorMatrix();
        matrixInvert.set(new float[] {
                -1,  0,  0,  0, 255,
                0, -1,  0,  0, 255,
                0,  0, -1,  0, 255,
                0,  0,  0,  1,   0});

        matrixInvert.preConcat(matrix);

        paint.setColorFilter(new ColorMatrixColorFilter(matrixInvert));
        canvas.drawBitmap(bmpResult, 0f, 0f, paint);

        return bmpInverted;
    }
    

    /**
     * Obtains the camera provider asynchronously and binds on the main thread. unbindAll runs
     * first so that a second call, such as the one after a permission grant, does not stack use
     * cases. Exceptions are only printed.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                PreviewView previewView = findViewById(R.id.viewFinder);
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // With KEEP_ONLY_LATEST, frames arriving while one is still being analyzed are
                // dropped, and only the newest waits.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();

                imageAnalysis.setAnalyzer(cameraExecutor, this);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (Exception exc) {
                System.out.println(exc.getLocalizedMessage());
            }

        }, ContextCompat.getMainExecutor(this));
    }

    private boolean allPermissionsGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analyzer thread that setAnalyzer was given.
        cameraExecutor.shutdown();
    }
    
    @Override
    public void callback(boolean didChange, String serialNumber) {
        
        // The caller reads whether the serial changed, and the new value, from these two extras.
        Intent intent = new Intent();
        intent.putExtra("KEY_ACTIVITY_UPDATE_SERIAL_SUCCESS", didChange);
        intent.putExtra("KEY_ACTIVITY_UPDATE_SERIAL_VALUE", serialNumber);

        setResult(RESULT_CANCELED, intent);

        finish();
    }
}
