/*
 * Shows a camera preview on a SurfaceView and saves JPEG snapshots to external storage, reporting
 * each result to the page in the web view through a JavaScript call. createCamera locks the screen
 * to landscape, registers this object as the surface callback and shows the view. The surface
 * callbacks then open the camera when the surface is created, choose a preview size and start the
 * preview when it changes, and stop and release the camera when it is destroyed. mPreviewRunning
 * gates takeSnapshot, so a second request made before the JPEG callback restarts the preview is
 * ignored.
 */
package com.sysatro.profootball;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SysatroCamera implements SurfaceHolder.Callback {
	private Camera mCamera;
	private boolean mPreviewRunning = false;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private byte[] img = null;
	private String m_filename;
	private int m_width = 0;
	private int m_height = 0;

	/**
	 * Writes the picture to Camera_Images/<m_filename>.jpg, then calls onCameraCaptured with the
	 * name on success, or with no argument if any exception was thrown.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			StringBuffer buffer =  new StringBuffer();

			try {
				String dir = Environment.getExternalStorageDirectory() + "/Camera_Images/";
				File dir_f = new File(dir);

				// A plain file carrying the directory's name is deleted so that mkdirs below can
				// create the directory in its place.
				if (!dir_f.isDirectory()) {
					dir_f.delete();
				}

				if (!dir_f.exists()) {
					dir_f.mkdirs();
				}

				File out_f = new File(dir_f, m_filename + ".jpg");

				// The canonical-path check rejects names that resolve outside the directory; for
				// example "../x" throws here and leads to the no-argument callback.
				if (!out_f.getCanonicalPath().startsWith(dir_f.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid file name: " + m_filename);
				}

				FileOutputStream outStream = new FileOutputStream(out_f);
				try {
					outStream.write(data);
				} finally {
					outStream.close();
				}
				Log.e("JPEG", "onPictureTaken - wrote bytes: " + data.length);

				buffer =  new StringBuffer("javascript:widget.multimedia.onCameraCaptured(\"" + m_filename + "\");");
			} catch (Exception e) {
				buffer =  new StringBuffer("javascript:widget.multimedia.onCameraCaptured();");
				e.printStackTrace();
			}

			Log.e("JPEG", "onPictureTaken - jpeg " + buffer);

			m_app.m_webLayout.getWebView().loadUrl(buffer.toString());

			// The preview stops while a picture is taken, so restarting it and setting the flag is
			// what lets takeSnapshot work again.
			mCamera.startPreview();
			mPreviewRunning = true;
		}
	};

	private SysatroActivity m_app;

	public SysatroCamera(SysatroActivity app) {
		m_app = app;
	}

	public void hide() {
		Runnable change_task = new Runnable() {
			public void run() {
				mSurfaceView.setVisibility(android.view.View.GONE);
			}
		};

		m_app.runOnUiThread(change_task);
	}

	public void show() {
		Runnable change_task = new Runnable() {
			public void run() {
				mSurfaceView.setVisibility(android.view.View.VISIBLE);
			}
		};

		m_app.runOnUiThread(change_task);
	}

	/**
	 * Runs the same teardown as a destroyed surface, then releases the orientation lock that
	 * createCamera set.
	 */
	protected void close() {
		surfaceDestroyed(mSurfaceHolder);
		m_app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	protected void createCamera() {
		m_app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mSurfaceView = (SurfaceView) m_app.findViewById(m_app.getResourceInterface().getCameraLayout());
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		show();
	}

	/**
	 * The sizes come from the last surfaceChanged call; with lowRes, an 800x480 surface asks for
	 * the listed size nearest to 400x240.
	 */
	protected void takeSnapshot(String filename, boolean lowRes) {
		if (mPreviewRunning) {
			mPreviewRunning = false;

			m_filename = filename;

			Camera.Parameters p = mCamera.getParameters();
			Camera.Size size;
			if (lowRes) {
				size = supportedSize(p.getSupportedPictureSizes(), m_width / 2, m_height / 2);
			} else {
				size = supportedSize(p.getSupportedPictureSizes(), m_width, m_height);
			}
			p.setPictureSize(size.width, size.height);

			mCamera.setParameters(p);
			mCamera.takePicture(null, null, jpegCallback);
		}
	}

	/** The camera takes only the sizes it lists; this picks the one nearest to w x h. */
	private Camera.Size supportedSize(List<Camera.Size> sizes, int w, int h) {
		Camera.Size best = sizes.get(0);

		for (Camera.Size s : sizes) {
			// Distance is the sum of the width and height differences, and on a tie the earlier
			// entry is kept; for a 640x480 target, 1280x720 scores 880 and 640x480 scores 0, so
			// 640x480 wins.
			if (Math.abs(s.width - w) + Math.abs(s.height - h) < Math.abs(best.width - w) + Math.abs(best.height - h)) {
				best = s;
			}
		}

		return best;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The preview is stopped before its parameters change and is restarted below.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		Camera.Parameters p = mCamera.getParameters();
		Camera.Size size = supportedSize(p.getSupportedPreviewSizes(), w, h);
		p.setPreviewSize(size.width, size.height);

		m_width = w;
		m_height = h;

		mCamera.setParameters(p);

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// Any exception, including the NullPointerException raised when the camera was never
			// opened, is ignored so that hide still runs.
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
		} catch (Exception e) {

		}

		hide();
	}

	protected boolean isRunning() {
		return mPreviewRunning;
	}
}
