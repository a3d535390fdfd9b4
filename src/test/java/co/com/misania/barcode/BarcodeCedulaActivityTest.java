/*
 * Robolectric tests for BarcodeCedulaActivity, which scans through ZXing's IntentIntegrator with
 * SmallCaptureActivity, and for the decodeBarcode of both activities. card builds ID text and
 * assertCard checks the fields that must come out of it; BarcodeActivityTest reuses both helpers.
 * Scan results arrive through receiveResult as a SCAN_RESULT extra. The tests check the finished
 * activity's result Intent, the toast on a cancelled scan, and the camera request with code 2.
 */
package co.com.misania.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCedulaActivityTest {

    /** An ID card's text: NUL-padded fields after the "PUBDSK" marker, then the fingerprint's data. */
    static String card(String prefix, String segundoNombre) {
        // Prefix, then PUBDSK_1, sixteen more characters and the ten-digit card number, then
        // fields of 23 characters each. The tests use a four-character prefix and none, and expect
        // the same fields either way.
        return prefix + "PUBDSK_1" + "2345678901234567" + "0012345678"
                + field("GARCIA") + field("LOPEZ") + field("MARIA") + (segundoNombre.isEmpty() ? "" : field(segundoNombre))
                + field("0F19900521050010O+") + "7A1C3F5B8E2D4F60A9B7C1E3D5F70820";
    }

    private static String field(String value) {
        // Pads with NUL up to 23 characters, e.g. GARCIA gets 17 NULs; longer values pass
        // unchanged.
        while (value.length() < 23) {
            value += '\0';
        }
        return value;
    }

    static void assertCard(BarcodeCedulaDTO card, String segundoNombre) {
        assertEquals("12345678", card.getCedula());
        assertEquals("GARCIA", card.getPrimerApellido());
        assertEquals("LOPEZ", card.getSegundoApellido());
        assertEquals("MARIA", card.getPrimerNombre());
        assertEquals(segundoNombre, card.getSegundoNombre());
        assertEquals("F", card.getSexo());
        assertEquals("19900521", card.getFechaNacimiento());
        assertEquals("O+", card.getRh());
    }

    private static BarcodeCedulaActivity startWithCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(BarcodeCedulaActivity.class).setup().get();
    }

    private static Intent nextScan(Activity activity) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan must open SmallCaptureActivity under IntentIntegrator's request code, so its
        // result is routed back as a scan.
        assertEquals(SmallCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        return scan.intent;
    }

    @Test
    public void scanResultEndsWithParsedCard() {
        BarcodeCedulaActivity activity = startWithCamera();
        // Answers the scan as the capture screen would: RESULT_OK with the text under SCAN_RESULT.
        shadowOf(activity).receiveResult(nextScan(activity), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", card("0123", "JOSE")));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("cedula", result.getStringExtra("BARCODE_TYPE"));
        assertCard((BarcodeCedulaDTO) result.getSerializableExtra("BARCODE_OBJECT"), "JOSE");

        // A long code that is not laid out like an ID card ends with no card, as a short one does.
        activity = startWithCamera();
        shadowOf(activity).receiveResult(nextScan(activity), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "TICKET 0001" + " ".repeat(150)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The activity still answers RESULT_OK; only BARCODE_OBJECT is null.
        assertNull(shadowOf(activity).getResultIntent().getSerializableExtra("BARCODE_OBJECT"));
    }

    @Test
    public void cancelledScanStaysOpen() {
        BarcodeCedulaActivity activity = startWithCamera();
        // A cancelled scan with no data Intent must leave the activity open.
        shadowOf(activity).receiveResult(nextScan(activity), Activity.RESULT_CANCELED, null);

        assertFalse(activity.isFinishing());
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraGrantStartsScan() {
        // No CAMERA grant, so setup requests it with code 2 rather than scanning.
        BarcodeCedulaActivity activity = Robolectric.buildActivity(BarcodeCedulaActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent. Taking it off the queue here lets nextScan see the scan itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // CAMERA granted alone is enough for the scan to start.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        nextScan(activity);
    }

    @Test
    public void decodeBarcodeOfBothActivities() {
        // decodeBarcode needs no lifecycle, so instances made with new are enough.
        BarcodeCedulaActivity cedulaActivity = new BarcodeCedulaActivity();
        BarcodeActivity barcodeActivity = new BarcodeActivity();
        for (String prefix : new String[]{"0123", ""}) {
            assertCard(cedulaActivity.decodeBarcode(card(prefix, "JOSE")), "JOSE");
            assertCard(barcodeActivity.decodeBarcode(card(prefix, "JOSE")), "JOSE");
            assertCard(cedulaActivity.decodeBarcode(card(prefix, "")), "");
            assertCard(barcodeActivity.decodeBarcode(card(prefix, "")), "");
        }
        // Cut to 150 characters the card loses its later fields, and both decoders return null.
        String shortText = card("", "").substring(0, 150);
        assertNull(cedulaActivity.decodeBarcode(shortText));
        assertNull(barcodeActivity.decodeBarcode(shortText));
        // A string made only of the trimmed character trims to empty, not null.
        assertEquals("", BarcodeActivity.trimLeft("0000000000", "0"));
        // The card's characters are not written to the log.
        assertTrue(ShadowLog.getLogsForTag("result").isEmpty());
    }
}
