/*
 * Scans an ID card barcode through the ZXing IntentIntegrator and returns it parsed. Once the
 * camera permission is held, initiateScan opens SmallCaptureActivity as the capture screen. The
 * scanned text comes back in onActivityResult, where decodeBarcode turns it into a
 * BarcodeCedulaDTO. That object is sent back with RESULT_OK under "BARCODE_OBJECT", together with
 * "BARCODE_TYPE" set to "cedula". Parsing follows the same fixed-offset steps as
 * BarcodeActivity.decodeBarcode.
 */
package co.com.misania.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.com.misania.suredplugin.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class BarcodeCedulaActivity extends AppCompatActivity {

    /**
     * Request code for the permission prompt; the scan starts only when a grant arrives with this
     * code.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final String NUMBERREGEX="[0-9]";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_cedula);
        int rc = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        // The scan starts here when the camera is already granted, else after the grant.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            initiateScan();
        } else {
            requestCameraPermission();
        }

    }

    private void initiateScan() {
        // The scanner's result is delivered to this activity's onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(SmallCaptureActivity.class);
        integrator.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, CAMERA, is checked, as in BarcodeActivity.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initiateScan();
        }
        // A denied request starts no scan, and this activity stays open on its own layout.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void requestCameraPermission() {
        Log.w("myApp", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // When no rationale is needed the prompt opens at once; otherwise an indefinite Snackbar
        // waits for its OK action to send the same request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(findViewById(android.R.id.content), R.string.permission_camera,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok_uppercase, listener)
                .show();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not belong to the scanner request,
        // and those go to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled; the toast shows but the activity is not
            // finished.
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("BARCODE_TYPE", "cedula");
                // decodeBarcode returns null for text of 150 characters or fewer, and text that is
                // not laid out like an ID card gives null too, so BARCODE_OBJECT can be null.
                BarcodeCedulaDTO cedula = null;
                try {
                    // A StringIndexOutOfBoundsException from a cut past the end of the text is
                    // caught, which leaves cedula null.
                    cedula = decodeBarcode(result.getContents());
                } catch (StringIndexOutOfBoundsException e) {
                }
                intent.putExtra("BARCODE_OBJECT", cedula);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Strips leading copies of trim by counting matched characters in r; the first mismatch moves
     * index to the end to stop. Example: ("0000123", "0") returns "123".
     */
    public static String trimLeft(String param, String trim){
        int index = 0;
        int r = 0;
        int ltrimLen = trim.length();
        while (index + ltrimLen <= param.length()) {
            String temp = param.substring(index,index + ltrimLen);
            if (temp.equals(trim)){
                index += trim.length();
                r +=trim.length();
            } else {
                index = param.length();
            }
        }
        if ( r > 0 ){
            return param.substring(r);
        }
        return param;
    }

    /**
     * Parses the ID card text by fixed offsets and returns null when the cleaned text has 150
     * characters or fewer.
     */
    public BarcodeCedulaDTO decodeBarcode(String barcodeStr) {

        char[] ch = barcodeStr.toCharArray();

        // Characters with code 0 or 65533 turn into spaces, which the space search and the trims
        // below rely on.
        for (int i=0;i<ch.length;i++){
            if (ch[i]==0){
                ch[i]=' ';
            }
            if (ch[i]==65533){
                ch[i]=' ';
            }
        }

        barcodeStr = new String(ch);
        if (barcodeStr.length()>150) {

            barcodeStr=barcodeStr.toUpperCase();

            BarcodeCedulaDTO data = new BarcodeCedulaDTO();
            int position = barcodeStr.indexOf("PUBDSK");

            // Without a "PUBDSK" marker, the data starts 3 characters after the last space in
            // the first 24 characters.
            if (position>=0){
                barcodeStr = barcodeStr.substring(position);
            }else {
                position = barcodeStr.substring(0, 24).lastIndexOf(' ');
                barcodeStr = barcodeStr.substring(position +3);
            }
            // The ID number is the 10 characters at offsets 24 to 33 with leading zeros removed,
            // e.g. "0012345678" gives "12345678".
            data.setCedula(trimLeft(barcodeStr.substring(24, 34),"0"));
            barcodeStr = barcodeStr.substring(34);
            // Each name takes 20 characters, trimmed and stripped of digits. The cursor then skips
            // the name and one separator, and trim drops the leftover padding.
            data.setPrimerApellido(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(data.getPrimerApellido().length() + 1).trim();
            data.setSegundoApellido(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(data.getSegundoApellido().length() + 1).trim();
            data.setPrimerNombre(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(data.getPrimerNombre().length() + 1).trim();
            data.setSegundoNombre(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            // A second given name must be letters only; otherwise it is cleared and the cursor is
            // not moved.
            if (data.getSegundoNombre().matches("[a-zA-Z]+")){
                barcodeStr = barcodeStr.substring(data.getSegundoNombre().length() + 1).trim();
            }else{
                data.setSegundoNombre("");
            }
            // After sex (2 characters) comes the 8-character birth date. The blood type is at
            // offsets 14 and 15 from the date's start, with "¡" or "]" read as "+" and "/" as "-".
            data.setSexo(barcodeStr.substring(0, 2).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(2).trim();
            data.setFechaNacimiento(barcodeStr.substring(0, 8));
            data.setRh(barcodeStr.substring(14, 16).trim().replace("¡", "+").replace("]", "+").replace("/", "-"));
            return data;
        }
        return null;
    }


}
