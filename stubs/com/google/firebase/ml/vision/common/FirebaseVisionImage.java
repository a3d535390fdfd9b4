// Stand-in for the unserved firebase-ml-vision: a frame's bytes with its metadata.
package com.google.firebase.ml.vision.common;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    /**
     * Public here, unlike in the real FirebaseVisionImage.
     */
    public final ByteBuffer buffer;
    public final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
        this.buffer = buffer;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromByteBuffer(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(buffer, metadata);
    }
}
