package co.com.misania.barcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The ZXing capture screen that BarcodeCedulaActivity starts through IntentIntegrator.
 */
public class SmallCaptureActivity extends CaptureActivity {
}
