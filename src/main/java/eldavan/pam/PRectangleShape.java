package eldavan.pam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Rectangle from its left, top, width and height, judged in PCircleShape's scheme: points inside
 * must be the colour, points just outside must not.
 */
public class PRectangleShape extends PShape {

	int x;
	int y;
	int width;
	int height;

	int flags = 0;
	/**
	 * Bit flags, combined with OR in the constructor's flags argument. BACKGROUND marks a
	 * rectangle under other shapes: only inside points near its border are judged, and with
	 * BACKGROUND_CORNERS only its corners.
	 */
	static final int CHECKOUT_LEFTRIGHT = 0x01;
	static final int CHECKOUT_ABOVEBELOW = 0x02;
	static final int BACKGROUND_CORNERS = 0x04;
	static final int BACKGROUND = 0x08;

	public PRectangleShape(int x, int y, int width, int height, PColor color, int flags) {
		super(color);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.flags = flags;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(colorInt());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	// Three by three points 20 px inside the edges must be the colour; the ones 20 px outside the
	// checked edges, beside them, are subtracted when they are the colour too.
	@Override
	public int judge(Bitmap bitmap) {
		int[] xs = { x + 20, x + width / 2, x + width - 20 };
		int[] ys = { y + 20, y + height / 2, y + height - 20 };
		int value = 0;
		int lim = 0; // check points

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boolean middle = i == 1 && j == 1;
				boolean edge = i == 1 || j == 1;
				if ((flags & BACKGROUND) != 0 && (middle || (flags & BACKGROUND_CORNERS) != 0 && edge))
					continue;
				value = value + isColorQuad(bitmap, xs[i], ys[j], true);
				lim++;
			}
		}

		for (int k = 0; k < 3; k++) {
			if ((flags & CHECKOUT_LEFTRIGHT) != 0) {
				value = value - isColorQuad(bitmap, x - 20, ys[k], true);
				value = value - isColorQuad(bitmap, x + width + 20, ys[k], true);
			}
			if ((flags & CHECKOUT_ABOVEBELOW) != 0) {
				value = value - isColorQuad(bitmap, xs[k], y - 20, true);
				value = value - isColorQuad(bitmap, xs[k], y + height + 20, true);
			}
		}
		if (value < 0) {
			value = 0;
		}

		value = (int) (((double) value / (double) lim) * 100);
		return value;
	}
}
