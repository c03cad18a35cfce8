package eldavan.pam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * One shape of a mission's picture in one of four colours. It draws its outline over the preview
 * and judges a camera frame, in the picture's coordinates, as a percentage from 0 to 100.
 */
public abstract class PShape {

	enum PColor { RED, GREEN, BLUE, YELLOW }

	PColor color;

	PShape(PColor color) {
		this.color = color;
	}

	public abstract void draw(Canvas canvas);

	public abstract int judge(Bitmap bitmap);

	int colorInt() {
		switch (color) {
		case RED:
			return Color.RED;
		case GREEN:
			return Color.GREEN;
		case BLUE:
			return Color.BLUE;
		default:
			return Color.YELLOW;
		}
	}

	/**
	 * 1 when the pixel is (is true) or is not (is false) this shape's colour, else 0. A camera
	 * sees real colours, so the colour is told by hue, given enough saturation and brightness.
	 * A point off the frame is not the colour.
	 */
	int isColor(Bitmap bitmap, int x, int y, boolean is) {
		boolean match = false;
		if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
			int p = bitmap.getPixel(x, y);
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
			if (max >= 60 && max - min >= max * 0.35) {
				float hue;
				if (max == r)
					hue = (60f * (g - b) / (max - min) + 360f) % 360f;
				else if (max == g)
					hue = 60f * (b - r) / (max - min) + 120f;
				else
					hue = 60f * (r - g) / (max - min) + 240f;
				PColor seen = hue < 30 || hue >= 300 ? PColor.RED
						: hue < 90 ? PColor.YELLOW : hue < 180 ? PColor.GREEN : PColor.BLUE;
				match = seen == color;
			}
		}
		return match == is ? 1 : 0;
	}

	/**
	 * The same judgement over the four corners of a small square around (x, y): 1 when at least
	 * three of them agree.
	 */
	int isColorQuad(Bitmap bitmap, int x, int y, boolean is) {
		int n = 0;
		for (int dx = -2; dx <= 2; dx += 4)
			for (int dy = -2; dy <= 2; dy += 4)
				n += isColor(bitmap, x + dx, y + dy, is);
		return n >= 3 ? 1 : 0;
	}
}
