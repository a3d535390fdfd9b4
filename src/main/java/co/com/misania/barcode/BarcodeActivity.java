/*
 * Scans a barcode from the live camera and returns it to the calling activity. Once the camera
 * permission is held, onCreate builds a BarcodeDetectionProcessor for the type in the "EXTRA_TYPE"
 * extra, attaches it to a CameraSource and starts the preview. Without the permission it asks
 * first, and onRequestPermissionsResult repeats those steps. When a frame yields barcodes the
 * processor calls processResults, which sets RESULT_OK with "BARCODE_TYPE" and "BARCODE_OBJECT"
 * extras and finishes. For the "cedula" type decodeBarcode parses the raw text into a
 * BarcodeCedulaDTO; other types return the raw string.
 */
package co.com.misania.barcode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.com.misania.suredplugin.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import java.io.IOException;
import java.util.List;

public class BarcodeActivity extends AppCompatActivity implements VisionImageProcessorEvent {


    /**
     * Created lazily by createCameraSource and kept across calls; set back to null when starting
     * fails, after which startCameraSource does nothing.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private VisionImageProcessor detectionProcessor;
    /**
     * Read from the "EXTRA_TYPE" extra; compared with the two constants below, passed to the
     * processor and the preview, and echoed back as "BARCODE_TYPE".
     */
    String barcodeType;
    public final static String BARCODE_TYPE_QR = "qr";
    public final static String BARCODE_TYPE_CEDULA = "cedula";
    /**
     * Matches one digit; decodeBarcode removes every match from the name and sex fields.
     */
    private static final String NUMBERREGEX="[0-9]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        barcodeType = getIntent().getStringExtra("EXTRA_TYPE");
        preview =  findViewById(R.id.barcode_preview);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // verificationCameraFront only checks that more than one camera exists; with one or
            // none a dialog is shown instead of scanning.
            if (verificationCameraFront()){
                // The processor must exist before createCameraSource, which hands this field to
                // the camera source.
                detectionProcessor = new BarcodeDetectionProcessor(barcodeType, this);
                createCameraSource();
                startCameraSource();
            }else{
                showErrorCameraFront();
            }

        } else {
            requestCameraPermission();
        }

    }
    private void createCameraSource() {

        // An existing source is reused, so on later calls only its frame processor is replaced.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this);
            cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        }


        cameraSource.setFrameProcessor(detectionProcessor);


    }

    private void startCameraSource() {
        // Does nothing while no source exists, for example while the permission prompt is still
        // open.
        if (cameraSource != null) {
            try {
                if (preview== null) {
                    Log.d("", "resume: Preview is null");
                }
                preview.start(cameraSource,barcodeType);
            } catch (IOException e) {
                Log.e("", "Unable to start camera source.", e);
                // Releasing and clearing the source means later onResume calls skip starting until
                // a new source is created.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restarts the preview that onPause stopped; it also runs right after onCreate.
        startCameraSource();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frames stop while the activity is paused, and onResume starts them again.
        preview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            // The source is released only here and after a failed start.
            cameraSource.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("myApp", "Permission granted!");
        if (requestCode == RC_HANDLE_CAMERA_PERM) {
            // grantResults[0] belongs to CAMERA, the first entry of the array sent by
            // requestCameraPermission; the storage result is not checked, and a denial leaves the
            // activity open without scanning.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                if (verificationCameraFront()){
                    detectionProcessor = new BarcodeDetectionProcessor(barcodeType, this);
                    createCameraSource();
                    startCameraSource();
                }else{
                    showErrorCameraFront();
                }
            }


        }
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
    }

    private void showErrorCameraFront(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");

        alertDialog.setMessage(getString(R.string.error_camera_front));
        // OK leaves through onBackPressed without calling setResult, so the caller receives no
        // barcode.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        alertDialog.show();
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i("", "Permission granted: " + permission);
            return true;
        }
        Log.i("", "Permission NOT granted: " + permission);
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void requestCameraPermission() {
        Log.w("myApp", "Camera permission is not granted. Requesting permission");

        // The answers arrive in onRequestPermissionsResult under RC_HANDLE_CAMERA_PERM.
        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // When no rationale is needed the system prompt opens at once; otherwise an indefinite
        // Snackbar is shown and its OK action sends the same request.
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

    private boolean verificationCameraFront(){
        if (Camera.getNumberOfCameras()>1) {
            return true;
        }
        return false;
    }


    @Override
    public void processResults(List<?> results) {
        Log.d("myApp", "******* onSuccess results:" + results.size());
        FirebaseVisionBarcode barcode = (FirebaseVisionBarcode) results.get(0);
        Log.d("result", "onSuccess TIPO:" + barcode.getFormat());
        // Any exception, such as a StringIndexOutOfBoundsException from decodeBarcode on short
        // text, is caught here. No result is set, the activity stays open and later frames can try
        // again.
        try {
            Intent intent = new Intent();
            intent.putExtra("BARCODE_TYPE", barcodeType);
            if (barcodeType.equals(BARCODE_TYPE_CEDULA)){
                // The extra holds a BarcodeCedulaDTO, or null when the cleaned text has 150
                // characters or fewer.
                intent.putExtra("BARCODE_OBJECT", decodeBarcode(barcode.getRawValue()));
            }else{
                intent.putExtra("BARCODE_OBJECT", barcode.getRawValue());
            }

            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {

        }

    }

    /**
     * Removes repeated copies of trim from the start of param. r counts the removed characters,
     * and the first mismatch sets index to the end to stop the loop. Example:
     * trimLeft("0001234567", "0") matches three times, so r = 3 and it returns "1234567"; "0000"
     * returns "".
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
     * Skips every leading icar and returns the rest, e.g. ("007", '0') gives "7"; a string made
     * only of icar gives "".
     */
    String ignoreCharacter(String data, char icar){
        int c=0;
        while (c<data.length() && data.charAt(c)==icar) c++;
        return data.substring(c);
    }
    /**
     * Parses an ID card barcode text by fixed offsets. Returns null when the cleaned text has 150
     * characters or fewer, and throws StringIndexOutOfBoundsException when a cut runs past the
     * end.
     */
    public BarcodeCedulaDTO decodeBarcode(String barcodeStr) {

        char[] ch = barcodeStr.toCharArray();

        // Characters with code 0 or 65533 become spaces, so the space search and the trims below
        // treat them as padding.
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

            // Upper case lets the "PUBDSK" search match the marker in any case.
            barcodeStr=barcodeStr.toUpperCase();

            BarcodeCedulaDTO data = new BarcodeCedulaDTO();
            int position = barcodeStr.indexOf("PUBDSK");

            // The data starts at the marker, wherever it stands.
            if (position>=0){
                barcodeStr = barcodeStr.substring(position);
            }else {
                // With no marker, the data starts 3 characters after the last space in the first
                // 24 characters. A space at index 10 gives a start at 13; with no space there,
                // lastIndexOf gives -1 and the start is 2.
                position = barcodeStr.substring(0, 24).lastIndexOf(' ');
                barcodeStr = barcodeStr.substring(position +3);
            }
            // Characters 24 to 33 of the data hold the ID number, with leading zeros removed.
            data.setCedula(trimLeft(barcodeStr.substring(24, 34),"0"));
            barcodeStr = barcodeStr.substring(34);
            // Each name field takes 20 characters, trims the padding and strips digits. The cursor
            // then moves past the name plus one separator, and trim drops the rest of the padding.
            // Example: "PEREZ" followed by 15 spaces gives "PEREZ", then 6 characters are cut and
            // the spaces trimmed.
            data.setPrimerApellido(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(data.getPrimerApellido().length() + 1).trim();
            data.setSegundoApellido(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(data.getSegundoApellido().length() + 1).trim();
            data.setPrimerNombre(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(data.getPrimerNombre().length() + 1).trim();
            data.setSegundoNombre(barcodeStr.substring(0, 20).trim().replaceAll(NUMBERREGEX, ""));
            // A second given name is kept only if it is made of letters A to Z alone. Otherwise it
            // becomes empty and the cursor stays put, so the sex field is read from the same spot.
            if (data.getSegundoNombre().matches("[a-zA-Z]+")){
                barcodeStr = barcodeStr.substring(data.getSegundoNombre().length() + 1).trim();
            }else{
                data.setSegundoNombre("");
            }
            // Sex is the next 2 characters without digits; the birth date is the 8 characters
            // after them.
            data.setSexo(barcodeStr.substring(0, 2).trim().replaceAll(NUMBERREGEX, ""));
            barcodeStr = barcodeStr.substring(2).trim();
            data.setFechaNacimiento(barcodeStr.substring(0, 8));
            // The blood type sits at characters 14 and 15 counted from the date's start; "¡" and
            // "]" become "+" and "/" becomes "-".
            data.setRh(barcodeStr.substring(14, 16).trim().replace("¡", "+").replace("]", "+").replace("/", "-"));
            return data;
        }
        return null;
    }


}
