package eldavan.pam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives PamActivity as a player and the system would: launch, taps, camera frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {

	ActivityController<PamActivity> controller;
	PamActivity pam;

	/** The activity's preferences, which a test may fill before the launch. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("eldavan.pam.PamActivity",
				Context.MODE_PRIVATE);
	}

	/** Launched and given the window focus, which builds the camera and shot views. */
	PamActivity launch() {
		controller = Robolectric.buildActivity(PamActivity.class).setup();
		controller.windowFocusChanged(true);
		pam = controller.get();
		return pam;
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for background work (timer, network) while the main looper runs what it posts. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** From the main menu through a level and the mission menu to mission m's action menu. */
	void toActionMenu(int m) {
		pam.menuMainView.buttons[m / 10].performClick();
		pam.menuMissionView.buttons[m % 10].performClick();
	}

	/** The action menu's button for the action, as laid out: Play and the galleries, then Menu and Next. */
	void action(MenuActionView.Action action) {
		int i = action.ordinal();
		((ViewGroup) pam.menuActionView.getChildAt(i < 3 ? 1 : 2)).getChildAt(i % 3).performClick();
	}

	/** Plays mission m from the main menu. */
	void play(int m) {
		toActionMenu(m);
		playFromActionMenu();
	}

	/** Play, then a tap once the statement shows. */
	void playFromActionMenu() {
		action(MenuActionView.Action.PLAY);
		idleFor(10);
		pam.frameLayout.performClick();
	}

	/** One preview frame showing the picture, as soon as the game asks for one. */
	void frame(Bitmap picture) throws InterruptedException {
		waitFor(() -> pam.shotView.listener != null);
		shadowOf(pam.camera).invokePreviewCallback(nv21(picture));
	}

	/** Shoots with a tap and delivers the frame that it asks for. */
	void shoot(Bitmap picture) throws InterruptedException {
		pam.frameLayout.performClick();
		frame(picture);
	}

	/** Judges a frame and shoots, both of the mission's colour of that index. */
	void shootIn(int index) throws InterruptedException {
		int color = rgb(pam.mission.color(index));
		frame(solid(color));
		shoot(solid(color));
	}

	static int rgb(PShape.PColor color) {
		return new PRectangleShape(0, 0, 0, 0, color, 0).colorInt();
	}

	static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** The picture as the camera delivers it: NV21 at the preview size. */
	byte[] nv21(Bitmap picture) {
		Camera.Size size = pam.camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		int[] px = new int[w * h];
		Bitmap.createScaledBitmap(picture, w, h, true).getPixels(px, 0, w, 0, 0, w, h);
		byte[] out = new byte[w * h * 3 / 2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int p = px[j * w + i], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				out[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (i % 2 == 0 && j % 2 == 0) {
					out[w * h + j / 2 * w + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					out[w * h + j / 2 * w + i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return out;
	}

	/** The mission's picture with its shapes filled in their colours on black, backgrounds first, holes black. */
	static Bitmap paint(Mission mission, int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint();
		for (int pass = 0; pass < 2; pass++) {
			for (PShape s : mission.shapes) {
				boolean background = s instanceof PRectangleShape
						&& (((PRectangleShape) s).flags & PRectangleShape.BACKGROUND) != 0;
				if (background != (pass == 0))
					continue;
				boolean hole = s instanceof PCircleShape && (((PCircleShape) s).flags & PCircleShape.CHECKOUT_REVERSE) != 0;
				paint.setColor(hole ? Color.BLACK : s.colorInt());
				if (s instanceof PRectangleShape) {
					PRectangleShape r = (PRectangleShape) s;
					canvas.drawRect(r.x, r.y, r.x + r.width + 1, r.y + r.height + 1, paint);
				} else if (s instanceof PCircleShape) {
					PCircleShape c = (PCircleShape) s;
					canvas.drawCircle(c.x, c.y, c.r, paint);
				} else {
					PHalfCircleShape c = (PHalfCircleShape) s;
					canvas.drawArc(new RectF(c.x - c.r, c.y - c.r, c.x + c.r, c.y + c.r), 0, 180, true, paint);
				}
			}
		}
		return b;
	}
}
