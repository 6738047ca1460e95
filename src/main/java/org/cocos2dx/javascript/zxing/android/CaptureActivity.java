/*
 * Runs a one-shot QR scan. The activity holds the camera between onResume and onPause, shows its
 * preview on a SurfaceView once the surface exists, and feeds each preview frame to a
 * QRCodeReader. The first frame that decodes sets RESULT_OK with the text and finishes, and frames
 * without a code are dropped. If no camera opens, the activity finishes at once without setting a
 * result, so the caller sees RESULT_CANCELED.
 */
package org.cocos2dx.javascript.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The QR scanner: shows the camera preview, decodes its frames and, on the first QR code, finishes
 * with RESULT_OK and the code's text under DECODED_CONTENT_KEY. Back cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String TAG = "CaptureActivity";

    /**
     * Reused for every frame and reset after each decode, so no state carries over between frames.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera = null;
    /**
     * Read in onResume and used to size each frame; onPreviewFrame relies on it being set before
     * frames arrive.
     */
    private Camera.Size mPreviewSize = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() picks the first back-facing camera and returns null when there is
            // none; a camera held elsewhere throws instead.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera unavailable", e);
        }
        if (mCamera == null) {
            finish();
            return;
        }
        // Turns the shown preview 90 degrees for portrait; decoding still reads the sensor's
        // unrotated frame.
        mCamera.setDisplayOrientation(90);
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // Frames start flowing only after startPreview in surfaceCreated.
        mCamera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before stopping so that no frame reaches a released camera.
            // Nulling mCamera makes surfaceCreated skip a later surface.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera, onResume has already called finish.
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "no preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reads only the first width*height bytes, the luminance plane of the frame. The crop
        // covers the whole frame, and false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width,
                mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Cleared at once so that frames queued behind this one do not decode and finish
            // again.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra(DECODED_CONTENT_KEY, result.getText()));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        } finally {
            // Runs after both outcomes.
            mReader.reset();
        }
    }
}
