package eldavan.pam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gallery.GalleryServer;

/**
 * The start, outside the default test set: launches PamActivity as the launcher does, with the
 * gallery stand-in serving, gives its window the focus and writes what the screen shows to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		GalleryServer server = new GalleryServer().start();
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("eldavan.pamlite");
			ActivityController<PamActivity> controller =
					Robolectric.buildActivity(PamActivity.class, launch).setup();
			controller.windowFocusChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
			View screen = controller.get().getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop();
		}
	}
}
