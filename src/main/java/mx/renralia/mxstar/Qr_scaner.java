package mx.renralia.mxstar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Activity that scans QR codes with the camera and, on the first code containing
 * AppConfig.deep_url, hands the whole raw value to MainActivity under the extra "deeplink" and
 * finishes.
 */
public class Qr_scaner extends AppCompatActivity {
    private BarcodeDetector barcodeDetector;
    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Cleared on the first matching code so later detection frames cannot launch MainActivity a
     * second time; it is never set back to true.
     */
    private boolean scan = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scaner);

        // Initialize the barcode detector and camera source
        surfaceView = findViewById(R.id.surface_view);
        // The detector only reports QR codes, so other barcode formats never reach the processor
        // below.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();

        // Set up the surface holder callback for the camera
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Check if the camera permission is granted
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // If not, request the permission from the user
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    // Otherwise, start the camera
                    startCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Nothing to do in this case
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stop the camera when the surface is destroyed
                cameraSource.stop();
            }
        });

        // Set up the barcode detector processor to handle detected barcodes
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                // Nothing to do in this case
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Get the first detected barcode (if any)
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // An empty frame is ignored; only the first item of a non-empty frame is checked,
                // so with several codes in view the others are skipped.
                if (barcodes.size() > 0) {
                    Barcode barcode = barcodes.valueAt(0);
                    // Check if the barcode contains a deep link URL
                    if (barcode.rawValue.contains(AppConfig.deep_url) && scan) {
                        scan = false;
                        // Launch the Main Activity with the deep link URL as an extra parameter
                        Intent intent = new Intent(Qr_scaner.this, MainActivity.class);
                        // CLEAR_TOP reuses an existing MainActivity in the task and drops
                        // activities above it, instead of stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("deeplink", barcode.rawValue);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 100 must match the request code passed to requestPermissions in surfaceCreated.
        if (requestCode == 100) {
            // Check if the camera permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If so, start the camera
                startCamera();
            } else {
                // Otherwise, show an error message
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Start failures are only logged; the preview stays blank and no message is shown.
     */
    private void startCamera() {
        try {
            cameraSource.start(surfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop and release the camera source when the activity is destroyed
        cameraSource.stop();
        // Release follows stop because a released camera source cannot be stopped or restarted.
        cameraSource.release();
    }


}
