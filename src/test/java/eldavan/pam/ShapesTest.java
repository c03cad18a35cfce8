/*
 * Tests for how PShape judges 640 by 480 frames. The frame that paint() draws for each of the 40
 * missions must score at least 75, and four of them exactly 100. Other checks cover single-colour
 * frames, background rectangles, telling colours apart, points off the frame and stray pixels.
 * quality() averages the shapes' judgements with integer division, like the mission's critic. The
 * tests build bitmaps with full() and setPixel and call judge, isColor and isColorQuad on them
 * directly.
 */
package eldavan.pam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShapesTest extends GameHarness {

	static final int W = 640, H = 480;

	static Mission mission(int nr) {
		return Mission.factory(nr, RuntimeEnvironment.getApplication(), W, H, null);
	}

	/** The average of the shapes' judgements, as Mission.Critic takes it. */
	static int quality(Mission m, Bitmap frame) {
		int q = 0;
		for (PShape shape : m.shapes)
			q += shape.judge(frame);
		// Integer division truncates: judgements 100, 50 and 50 average to 66. A mission with no
		// shapes would divide by zero.
		return q / m.shapes.size();
	}

	static Bitmap full(int color) {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void framesOfAllFortyPicturesScoreEnoughToOpenTheNextAndOtherColoursLow() {
		for (int nr = 0; nr < 40; nr++) {
			Mission m = mission(nr);
			int q = quality(m, paint(m, W, H));
			if (nr == 0 || nr == 2 || nr == 3 || nr == 5)
				assertEquals("mission " + (nr + 1), 100, q);
			assertTrue("mission " + (nr + 1) + ": " + q, q >= 75);
		}
		// These missions use only their first two colours, so a frame filled with color(2) must
		// stay below 25.
		for (int nr : new int[] { 0, 2, 3, 5, 4, 9, 12, 24 }) {
			Mission m = mission(nr);
			// these missions use their first two colours only
			assertTrue("mission " + (nr + 1), quality(m, full(rgb(m.color(2)))) < 25);
		}
	}

	@Test
	public void oneColourEverywhereScoresLowUnlessNothingOutsideIsChecked() {
		Mission fullScreen = mission(0);
		assertEquals(100, quality(fullScreen, full(fullScreen.shapes.get(0).colorInt())));
		Mission square = mission(5);
		// The square checks outside itself, so one colour everywhere scores 0; the full-screen
		// shape of mission 0 has no outside and scores 100.
		assertEquals(0, quality(square, full(square.shapes.get(0).colorInt())));
		Mission ball = mission(4);
		assertTrue(quality(ball, full(ball.shapes.get(0).colorInt())) < 25);
	}

	@Test
	public void backgroundsAreJudgedNearTheirBorderOrOnlyAtTheirCorners() {
		Bitmap frame = full(Color.RED);
		// Blue fills every pixel that is strictly inside 60 of either axis's margins, so red is
		// left only in the four corner blocks where x and y are both within the margins.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if (x > 60 && x < W - 60 || y > 60 && y < H - 60)
					frame.setPixel(x, y, Color.BLUE);
		// red only in the corners
		assertEquals(100, new PRectangleShape(0, 0, W - 1, H - 1, PShape.PColor.RED, 12).judge(frame));
		// The same red rectangle scores 100 with last argument 12 and 50 with 8.
		assertEquals(50, new PRectangleShape(0, 0, W - 1, H - 1, PShape.PColor.RED, 8).judge(frame));
		// blue covers the middle and the middles of the edges
		assertEquals(50, new PRectangleShape(0, 0, W - 1, H - 1, PShape.PColor.BLUE, 8).judge(frame));
		assertEquals(55, new PRectangleShape(0, 0, W - 1, H - 1, PShape.PColor.BLUE, 0).judge(frame));
	}

	@Test
	public void coloursAreToldByHueWithEnoughSaturationAndBrightness() {
		Bitmap b = full(Color.BLACK);
		// Entry i must match only PColor.values()[i], so this array follows the enum's order.
		int[] seen = { 0xffc83c28, 0xff3c8c3c, 0xff2850b4, 0xffd2c83c };
		PShape.PColor[] colors = PShape.PColor.values();
		for (int i = 0; i < 4; i++) {
			b.setPixel(0, 0, seen[i]);
			for (int j = 0; j < 4; j++)
				assertEquals(colors[j] + " on " + i, i == j ? 1 : 0,
						new PCircleShape(0, 0, 1, colors[j], 0).isColor(b, 0, 0, true));
		}
		PShape red = new PCircleShape(0, 0, 1, PShape.PColor.RED, 0);
		// Each of these pixels fails the strict test (true) yet passes with false.
		for (int dull : new int[] { 0xff808080, 0xff300000, 0xffc8a0a0 }) {
			b.setPixel(0, 0, dull);
			assertEquals(0, red.isColor(b, 0, 0, true));
			assertEquals(1, red.isColor(b, 0, 0, false));
		}
	}

	@Test
	public void pointsOffTheFrameAreNotTheColourAndOneStrayPixelIsOutvoted() {
		Bitmap b = full(Color.RED);
		PShape red = new PCircleShape(0, 0, 1, PShape.PColor.RED, 0);
		// Off the frame, the result is 0 with the flag true and 1 with false.
		assertEquals(0, red.isColor(b, -1, 5, true));
		assertEquals(1, red.isColor(b, 5, H, false));
		// mission 28's outer balls are checked beyond the frame's edges
		Mission balls = mission(27);
		// Mission 28's first shape still scores 100 although its checks reach beyond the edges.
		assertEquals(100, balls.shapes.get(0).judge(paint(balls, W, H)));

		b.setPixel(50, 50, Color.GREEN);
		b.setPixel(52, 52, Color.GREEN);
		// Two green pixels among the samples around (50, 50) still leave red in the majority; the
		// third one at (48, 52) tips it to 0.
		assertEquals(1, red.isColorQuad(b, 50, 50, true));
		b.setPixel(48, 52, Color.GREEN);
		assertEquals(0, red.isColorQuad(b, 50, 50, true));
	}
}
