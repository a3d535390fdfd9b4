/*
 * Robolectric tests that drive BarcodeActivity through its camera preview. They register fake
 * cameras and grant or withhold CAMERA. They create the preview surface by hand and feed NV21
 * frames holding a ZXing-drawn code through the opened camera's preview callback. OpenedCamera
 * records the camera the activity opens so sendFrame can reach it, and setUp clears it with the
 * camera info before each test. The checks cover the result Intent, pause, resume and destroy
 * effects on the camera, the permission request with code 2, the rationale snackbar, and the alert
 * shown with a single camera.
 */
package co.com.misania.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import co.com.misania.suredplugin.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * Installs OpenedCamera as the shadow of Camera for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeActivityTest.OpenedCamera.class)
public class BarcodeActivityTest {

    /** ShadowCamera that keeps the camera last opened, so that the test can hand it frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static, so it outlives each activity; setUp resets it so one test's camera never leaks
         * into the next.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open and remembers the camera it returns.
            return last = ShadowCamera.open(cameraId);
        }
    }

    @Before
    public void setUp() {
        // Camera info is static shadow state, so it is cleared so each test sees only the cameras
        // it adds.
        ShadowCamera.clearCameraInfo();
        OpenedCamera.last = null;
    }

    /** Cameras mounted as phones have them: sensors a quarter turn from the portrait display. */
    private static void addCameras(int count) {
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 is the back camera and every later id is a front one, so addCameras(2) gives
            // one of each.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // With display rotation 0, CameraSource computes (90 - 0 + 360) % 360 = 90 for the
            // back camera. Frames therefore carry rotation 90 / 90 = 1.
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static ActivityController<BarcodeActivity> start(String type) {
        // The type goes in as EXTRA_TYPE; the tests expect it back unchanged as BARCODE_TYPE.
        return Robolectric.buildActivity(BarcodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarcodeActivity.class).putExtra("EXTRA_TYPE", type));
    }

    /** Starts the activity with CAMERA and two cameras, and creates its preview surface as Android would. */
    private static BarcodeActivity scanning(String type) {
        addCameras(2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup runs create, start and resume, so the permission check happens before any surface
        // exists.
        BarcodeActivity activity = start(type).setup().get();
        // The preview starts the camera only after surfaceCreated, so that must come after setup.
        createSurface(activity);
        return activity;
    }

    private static void createSurface(BarcodeActivity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.barcode_preview);
        // Child 0 is the CameraSurfaceView that CameraSourcePreview.start added. Its shadow's fake
        // holder keeps the callbacks registered on it, including the preview itself.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Hands the camera an NV21 frame in which the code, if any, stands upright once the frame is turned for the display. */
    private static void sendFrame(BitMatrix code) {
        // Same preview size that CameraSource put into FrameMetadata, so the frame matches the
        // sizes the detector reads it with.
        Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        // NV21 is a full Y plane followed by interleaved chroma at a quarter size each. That makes
        // width * height * 3 / 2 bytes, e.g. 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // White luminance everywhere, so only the code's dark modules show.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // 128 is neutral chroma, so the frame carries no colour.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Module (x, y) goes to row height-1-x, column y. This undoes the clockwise
                    // quarter turn the detector applies for rotation 1, so the code reads upright.
                    // E.g. with height 480, module (0, 0) lands at row 479, column 0. The code's
                    // width must not exceed the preview height, nor its height the preview width.
                    frame[(size.height - 1 - x) * size.width + y] = 0;
                }
            }
        }
        // Calls the callback CameraSource registered, as the camera does with each new frame.
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
        // Runs work posted to the main looper so the frame's outcome is in place before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrFrameEndsWithCodeText() throws Exception {
        BarcodeActivity activity = scanning("qr");
        sendFrame(new MultiFormatWriter().encode("https://example.com/pago/123", BarcodeFormat.QR_CODE, 300, 300));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("qr", result.getStringExtra("BARCODE_TYPE"));
        assertEquals("https://example.com/pago/123", result.getStringExtra("BARCODE_OBJECT"));
    }

    @Test
    public void cedulaFrameEndsWithParsedCard() throws Exception {
        BarcodeActivity activity = scanning("cedula");
        // The card text shared with BarcodeCedulaActivityTest, here without a second name, so
        // assertCard expects an empty segundoNombre.
        sendFrame(new MultiFormatWriter().encode(BarcodeCedulaActivityTest.card("0123", ""), BarcodeFormat.PDF_417, 460, 300));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("cedula", result.getStringExtra("BARCODE_TYPE"));
        BarcodeCedulaActivityTest.assertCard((BarcodeCedulaDTO) result.getSerializableExtra("BARCODE_OBJECT"), "");
    }

    @Test
    public void frameWithoutCodeOrOfOtherFormatStaysOpen() throws Exception {
        BarcodeActivity activity = scanning("cedula");
        sendFrame(null);
        // Neither frame may finish the activity: the blank one holds no code, and a QR code is not
        // what a cedula scan takes.
        sendFrame(new MultiFormatWriter().encode("not a card", BarcodeFormat.QR_CODE, 300, 300));

        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseStopsPreviewResumeRestartsItDestroyReleasesCamera() {
        addCameras(2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeActivity> controller = start("qr").setup();
        createSurface(controller.get());
        // Taken once and reused, since stop keeps the same camera open across pause and resume.
        ShadowCamera camera = shadowOf(OpenedCamera.last);
        assertTrue(camera.isPreviewing());

        controller.pause();
        assertFalse(camera.isPreviewing());
        controller.resume();
        assertTrue(camera.isPreviewing());
        // Release is checked only after destroy; pause alone left the camera open.
        controller.pause().stop().destroy();
        assertTrue(camera.isReleased());
    }

    @Test
    public void cameraRequestDenialThenGrant() {
        addCameras(2);
        // No CAMERA grant here, so setup ends in a permission request instead of a preview.
        BarcodeActivity activity = start("qr").setup().get();
        CameraSourcePreview preview = activity.findViewById(R.id.barcode_preview);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));

        // Results line up with the requested permissions: CAMERA denied, storage granted. The
        // activity stays open and adds no surface view, so the preview has no children.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        assertEquals(0, preview.getChildCount());

        // Only CAMERA granted now; the storage denial does not keep the preview from starting once
        // the surface exists.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        createSurface(activity);
        assertTrue(shadowOf(OpenedCamera.last).isPreviewing());
    }

    @Test
    public void rationaleSnackbarAsksOnOk() {
        addCameras(2);
        // With a rationale due, setup shows a snackbar instead of requesting at once, hence no
        // request is recorded yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        BarcodeActivity activity = start("qr").setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_camera), text.getText().toString());
        // Tapping the snackbar action makes the request, again with code 2.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tooFewCamerasAlertLeaves() {
        // A single back camera and no front one, so the alert appears and no camera is ever
        // opened.
        addCameras(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeActivity activity = start("qr").setup().get();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_camera_front), shadowOf(alert).getMessage().toString());
        // The neutral button leaves the activity; idling lets the finish run before it is checked.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(OpenedCamera.last);
    }
}
