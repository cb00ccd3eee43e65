/*
 * Runs a barcode scan for a calling activity. onCreate installs a bare SurfaceView, surfaceCreated
 * opens the camera and starts the preview with this activity as the frame callback, and each frame
 * goes through decode until one yields text. The camera field is shared state released from four
 * paths: an open failure, a decoded frame, surface destruction and pause. releaseCamera nulls the
 * field, so repeated calls do nothing. Pausing finishes the activity, so a scan never resumes
 * after the screen is left.
 */
package com.seldalor.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dormedor.aam.util.Log;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames until a barcode is read; answers RESULT_OK with
 * the String extra "code". Without a camera it answers RESULT_CANCELED.
 */
public class ExpertBarcodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String CLASSTAG = ExpertBarcodeScanActivity.class.getSimpleName();

	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Only the displayed preview is rotated; the frame bytes passed to onPreviewFrame keep
			// the sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(CLASSTAG, "No camera: " + e.getMessage());
			// Frees a half-opened camera, for example when setPreviewDisplay throws after open
			// succeeded.
			releaseCamera();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
		// Skips finish when it is already under way, such as after a decoded frame set the result.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		String code = decode(data, size.width, size.height);
		if (code != null) {
			// Released before finish so that no further frames arrive and deliver a second result.
			releaseCamera();
			setResult(RESULT_OK, new Intent().putExtra("code", code));
			finish();
		}
	}

	/** Decodes one NV21 preview frame (its luminance plane); null when it holds no barcode. */
	private String decode(byte[] yuv, int width, int height) {
		try {
			// The crop covers the whole frame (left and top 0, full width and height) without
			// mirroring; the source reads only the first width times height bytes, which is the Y
			// plane.
			return reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false)))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Resets the reader after every frame, whether decoding succeeded or threw, so each
			// frame starts fresh.
			reader.reset();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame is delivered to a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
