/*
 * Starts the camera only once two things are both true: a start was asked for, and the surface
 * exists. Either one may come second. The startRequested and surfaceAvailable flags let start and
 * surfaceCreated arrive in either order. stop clears the request, so a surface created later does
 * not restart the camera.
 */
package co.com.misania.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Holds the CameraSurfaceView that shows the camera preview, and starts the camera source once
 * that surface exists.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {

    private CameraSurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource, String barcodeType) throws IOException {
        this.cameraSource = cameraSource;
        // Only one surface view is ever added, so repeated starts reuse it and its registered
        // callback.
        if (surfaceView == null) {
            surfaceView = new CameraSurfaceView(getContext(), barcodeType);
            surfaceView.getHolder().addCallback(this);
            addView(surfaceView);
        }
        // Surface already there, as on resume after a pause, so start at once; otherwise
        // surfaceCreated starts it later.
        if (surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
        }
        // Reached only if the camera start did not throw, so a failed start is not remembered as a
        // request.
        startRequested = true;
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        if (startRequested) {
            try {
                cameraSource.start(holder);
            } catch (IOException e) {
                Log.e("", "Unable to start camera source.", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag clears here; the camera source is not stopped.
        surfaceAvailable = false;
    }
}
