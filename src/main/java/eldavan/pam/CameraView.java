package eldavan.pam;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The preview starts once both the surface and a camera are there;
 * setCamera hands over the camera reopened after a pause.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	Camera camera = null;
	SurfaceHolder holder = null;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	void setCamera(Camera c) {
		camera = c;
		startPreview();
	}

	void startPreview() {
		if (camera == null || holder == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CameraView", "startPreview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
	}
}
