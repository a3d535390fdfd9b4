/*
 * Camera preview surface that, for the "cedula" type, paints a card-shaped guide over itself. The
 * constructor registers the view as its holder's callback and enables the drawing cache.
 * surfaceCreated turns drawing on, and draw reads the cache bitmap's size to place white corner
 * marks and a translucent red band. Other types get the plain surface.
 */
package co.com.misania.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private String barcodeType;

    private final SurfaceHolder holder;
    private Paint linePaint;
    private Paint rectPaint;


    public CameraSurfaceView(Context context, String barcodeType) {
        super(context);
        this.barcodeType = barcodeType;
        this.holder = getHolder();
        holder.addCallback(this);
        // draw reads this cache to learn the view's width and height.
        this.setDrawingCacheEnabled(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (barcodeType.equals("cedula")) {
            // Both paints are built together on the first draw, so checking rectPaint covers
            // linePaint.
            if (rectPaint == null) {
                rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                rectPaint.setColor(Color.RED);
                rectPaint.setAlpha(100);

                linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                linePaint.setColor(Color.WHITE);
                linePaint.setAlpha(255);
                linePaint.setStrokeWidth(8);
            }

            Bitmap image = getDrawingCacheBitmap();

            int w = image.getWidth();
            int h = image.getHeight();
            Log.d("myApp", "w:"+ w + "," + h);
            double altoCedula = h - 200;
            Log.d("myApp", "altoCedula:"+ altoCedula);
            double anchoCedula= (altoCedula *1.592592593);
            // The ratio cancels out, so anchoCedula ends as w - 200 and offsetX as 100. Example: w
            // 1080 and h 1920 give altoCedula 1720, anchoCedula 880 and offsetX 100.
            anchoCedula = anchoCedula * ((w - 200) / anchoCedula);
            Log.d("myApp", "anchoCedula:"+ anchoCedula);
            int offsetX = (int) ((w - anchoCedula) / 2);

            // Corner marks of the frame
            canvas.drawLine(offsetX, 100, offsetX + 100, 100, linePaint);
            canvas.drawLine(offsetX, 100, offsetX, 200, linePaint);
            canvas.drawLine(offsetX, h - 200, offsetX, h - 100, linePaint);
            canvas.drawLine(offsetX, h - 100, offsetX + 100, h - 100, linePaint);

            // The right-hand marks mirror the left ones around the view's centre, each L made of
            // two 100-pixel strokes.
            canvas.drawLine(w - offsetX - 100, 100, w - offsetX, 100, linePaint);
            canvas.drawLine(w - offsetX, 100, w - offsetX, 200, linePaint);
            canvas.drawLine(w - offsetX, h - 200, w - offsetX, h - 100, linePaint);
            canvas.drawLine(w - offsetX - 100, h - 100, w - offsetX, h - 100, linePaint);

            // The band spans the width less offsetXFoto plus 100 on each side and sits just above
            // bottomFoto. With w 1080 and h 1920 it runs from x 171 to 909 and from y 1152 to
            // 1629.
            int offsetXFoto = (int) (anchoCedula * 0.081395349);
            int bottomFoto = h - 100 - (int) (altoCedula * 0.111111111);
            int altoFoto = (int) (altoCedula * 0.277777778);
            canvas.drawRect( offsetXFoto+100, bottomFoto - altoFoto, w - offsetXFoto-100 , bottomFoto, rectPaint);
        }
    }

    private Bitmap getDrawingCacheBitmap() {
        return 	getDrawingCache();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView skips draw by default; clearing willNotDraw lets the guide above be painted.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }



}
