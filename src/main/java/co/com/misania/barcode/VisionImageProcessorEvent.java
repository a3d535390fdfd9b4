/*
 * Callback through which BarcodeDetectionProcessor hands a frame's detected barcodes to an
 * activity.
 */
package co.com.misania.barcode;

import java.util.List;

public interface VisionImageProcessorEvent {
    void processResults(List<?> results);
}
