package co.com.misania.barcode;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

/**
 * Abstract interface to classes that can process images.
 */
public interface VisionImageProcessor {

    /** Processes the image data held in the given buffer. */
    void process(ByteBuffer data, FrameMetadata frameMetadata) throws FirebaseMLException;

    /** Stops the underlying machine learning model and release resources. */
    void stop();
}
