package co.com.misania.barcode;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.firebase.ml.common.FirebaseMLException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens the camera of the chosen facing, shows its preview and hands each NV21 preview frame to
 * the frame processor.
 */
public class CameraSource {

    private final Activity activity;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private VisionImageProcessor frameProcessor;
    private Camera camera;
    private FrameMetadata frameMetadata;

    public CameraSource(Activity activity) {
        this.activity = activity;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setFrameProcessor(VisionImageProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    /**
     * Opens the camera on the first call; every call shows the preview on the holder's surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            openCamera();
        }
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    private void openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        int id = 0;
        for (; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                break;
            }
        }
        if (id == count) {
            throw new IOException("No camera of facing " + facing);
        }
        camera = Camera.open(id);
        // Degrees the frame must turn clockwise to stand upright on the display as it is rotated now.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int angle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - angle) % 360);
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(angle);
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        Camera.Size size = parameters.getPreviewSize();
        frameMetadata = new FrameMetadata(size.width, size.height, angle / 90);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                try {
                    frameProcessor.process(ByteBuffer.wrap(data), frameMetadata);
                } catch (FirebaseMLException e) {
                    Log.e("", "Frame not processed.", e);
                }
            }
        });
    }

    /**
     * Stops the preview; the camera stays open for the next start.
     */
    public void stop() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Releases the camera and stops the frame processor.
     */
    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        frameProcessor.stop();
    }
}
