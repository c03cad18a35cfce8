package eldavan.pam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

/**
 * Receives the preview frames that the mission asks for and shows the last one. A frame, NV21 at
 * the preview size, becomes a colour bitmap at the mission picture's size, so the shapes judge it
 * in their own coordinates.
 */
public class ShotView extends View implements Camera.PreviewCallback {

	interface ShotViewListener {
		void gotShot();
	}

	int width, height, previewWidth, previewHeight;
	int[] argb;
	Bitmap bitmap = null;
	volatile ShotViewListener listener = null;

	ShotView(Context context, int width, int height, int previewWidth, int previewHeight) {
		super(context);
		this.width = width;
		this.height = height;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		argb = new int[previewWidth * previewHeight];
	}

	/**
	 * The listener is called once, for the next frame.
	 */
	void setListener(ShotViewListener l) {
		listener = l;
	}

	/**
	 * Frames that no listener asked for are left alone. The listener is taken before it is
	 * called, so one that it sets for the next frame is kept.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		ShotViewListener l = listener;
		if (l == null)
			return;
		listener = null;

		int frameSize = previewWidth * previewHeight;
		for (int j = 0, p = 0; j < previewHeight; j++) {
			int uvp = frameSize + (j >> 1) * previewWidth;
			for (int i = 0; i < previewWidth; i++, p++) {
				int y = Math.max(0, (data[p] & 0xff) - 16) * 1192;
				int v = (data[uvp + (i & ~1)] & 0xff) - 128;
				int u = (data[uvp + (i & ~1) + 1] & 0xff) - 128;
				int r = Math.min(262143, Math.max(0, y + 1634 * v));
				int g = Math.min(262143, Math.max(0, y - 833 * v - 400 * u));
				int b = Math.min(262143, Math.max(0, y + 2066 * u));
				argb[p] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		Bitmap frame = Bitmap.createBitmap(argb, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
		bitmap = Bitmap.createScaledBitmap(frame, width, height, true);
		invalidate();
		l.gotShot();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
	}

	Bitmap getBitmap() {
		return bitmap;
	}
}
