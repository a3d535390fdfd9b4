/*
 * Runs ML Kit barcode detection on camera frames and reports hits to a VisionImageProcessorEvent.
 * The constructor limits the detector to PDF417 for "cedula" or QR for "qr"; any other type leaves
 * the formats unset on the builder. process wraps each NV21 frame with its width, height and
 * rotation and starts an asynchronous detection. shouldThrottle drops incoming frames while a
 * detection is pending, and both listeners clear it. Only non-empty result lists reach
 * processResults.
 */
package co.com.misania.barcode;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeDetectionProcessor implements VisionImageProcessor {

    private final FirebaseVisionBarcodeDetector detector;
    /**
     * Receives each non-empty result list; set once in the constructor.
     */
    VisionImageProcessorEvent visionImageProcessorEvent;
    /**
     * True while a detection is running; read by process and cleared by the success and failure
     * listeners.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);

    public BarcodeDetectionProcessor(final String barcodeType, VisionImageProcessorEvent visionImageProcessorEvent) {
        this.visionImageProcessorEvent=visionImageProcessorEvent;
        // Restrict detection to the barcode format of the requested type.
        FirebaseVisionBarcodeDetectorOptions.Builder optionsBuilder =
                new FirebaseVisionBarcodeDetectorOptions.Builder();
        if (barcodeType.equals(BarcodeActivity.BARCODE_TYPE_CEDULA)){
            optionsBuilder.setBarcodeFormats(
                    FirebaseVisionBarcode.FORMAT_PDF417);
        }

        if (barcodeType.equals(BarcodeActivity.BARCODE_TYPE_QR)){
            optionsBuilder.setBarcodeFormats(
                    FirebaseVisionBarcode.FORMAT_QR_CODE);
        }

        FirebaseVisionBarcodeDetectorOptions options = optionsBuilder.build();
        detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    @Override
    public void stop() {
        // Closing releases the detector; an IOException is only logged.
        try {
            detector.close();
        } catch (IOException e) {
            Log.e("", "Exception thrown while trying to close Face Detector: " + e);
        }
    }

    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata) {
        // Frames that arrive while a detection is pending are dropped, not queued.
        if (shouldThrottle.get()) {
            return;
        }
        // The buffer is read as NV21 with the frame's width, height and rotation, so frameMetadata
        // must describe the same frame.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .setRotation(frameMetadata.getRotation())
                .build();
        FirebaseVisionImage image = FirebaseVisionImage.fromByteBuffer(data, metadata);
        detectInVisionImage(image, frameMetadata);
    }

    private void detectInVisionImage(FirebaseVisionImage image, final FrameMetadata metadata) {

        detector.detectInImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                            @Override
                            public void onSuccess(final List<FirebaseVisionBarcode> results) {
                                shouldThrottle.set(false);
                                // Empty lists are not forwarded, so processResults can read the
                                // first element.
                                if (results.size()>0) {
                                    visionImageProcessorEvent.processResults(results);
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                shouldThrottle.set(false);
                                // A failed frame is only logged; since the throttle is cleared,
                                // the next frame is processed.
                                Log.d("result", "onFailure e:"+e);

                            }
                        });
        // Begin throttling until this frame of input has been processed, either in onSuccess or
        // onFailure.
        shouldThrottle.set(true);
    }



}
