// Stand-in for the unserved firebase-ml-vision: one barcode that zxing core found.
package com.google.firebase.ml.vision.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class FirebaseVisionBarcode {

    /** Format flags: one bit per zxing BarcodeFormat. */
    public static final int FORMAT_QR_CODE = 1 << BarcodeFormat.QR_CODE.ordinal();
    public static final int FORMAT_PDF417 = 1 << BarcodeFormat.PDF_417.ordinal();

    private final Result result;

    FirebaseVisionBarcode(Result result) {
        this.result = result;
    }

    public int getFormat() {
        return 1 << result.getBarcodeFormat().ordinal();
    }

    public String getRawValue() {
        return result.getText();
    }
}
