// Stand-in for the unserved firebase-ml-vision: one barcode that zxing core found.
package com.google.firebase.ml.vision.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class FirebaseVisionBarcode {

    /** Format flags: one bit per zxing BarcodeFormat. */
    public static final int FORMAT_QR_CODE = flag(BarcodeFormat.QR_CODE);
    public static final int FORMAT_PDF417 = flag(BarcodeFormat.PDF_417);

    private final Result result;

    FirebaseVisionBarcode(Result result) {
        this.result = result;
    }

    static int flag(BarcodeFormat format) {
        return 1 << format.ordinal();
    }

    public int getFormat() {
        return flag(result.getBarcodeFormat());
    }

    public String getRawValue() {
        return result.getText();
    }
}
