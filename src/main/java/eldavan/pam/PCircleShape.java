/*
 * Stroke-only circle shape that draws itself and scores a bitmap by sampling rings of points
 * inside and outside its radius. Two flag bits change which answer counts on each ring and whether
 * the center is sampled.
 */
package eldavan.pam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class PCircleShape extends PShape {

	int x;
	int y;
	int r;
	
	int flags = 0;
	/**
	 * With CHECKOUT_REVERSE, the inside and outside rings swap the boolean passed to isColorQuad.
	 */
	static final int CHECKOUT_REVERSE = 0x01;
	static final int CHECKIN_NOCENTER = 0x02;
	
	public PCircleShape(int x, int y, int r, PColor color, int flags) {
		super(color);
		this.x = x;
		this.y = y;
		this.r = r;
		this.flags = flags;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
        paint.setColor(colorInt());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, r, paint);

	}

	// Scores points inside the circle (and its center) against points outside it
	@Override
	public int judge(Bitmap bitmap) {
		int value = 0;
		int lim = 12;  // check points

		double a = 0;

		int ir = r - 20; // inside radius

		// Points 20 pixels inside the radius are sampled every 30 degrees. Subtracting 12
		// afterwards means the inside results must add up to more than 12 before the outside ring
		// can raise the total.
		value = 0;
		while (a < 2*Math.PI) {
			value =  value + isColorQuad(bitmap, (int) (x + ir*Math.cos(a)), (int) (y + ir*Math.sin(a)), (flags&CHECKOUT_REVERSE) == 0);
			a = a + 2*Math.PI/12;
		}
		if ((flags&CHECKIN_NOCENTER) == 0) {
			lim++;
			value =  value + isColorQuad(bitmap, x, y, (flags&CHECKOUT_REVERSE) == 0);
		}
		value = value - 12;

		int or = r + 20; // outside radius

		a = 0;
		while (a < 2*Math.PI) {
			value =  value + isColorQuad(bitmap, (int) (x + or*Math.cos(a)), (int) (y + or*Math.sin(a)), ((flags&CHECKOUT_REVERSE) == 0) == false);
			a = a + 2*Math.PI/12;
		}
		if (value < 0) {
			value = 0;
		}

		// lim is 12, or 13 when the center is sampled. For example, if every sample adds 1, with
		// 12 per ring and the center included, value is 12+1-12+12 = 13 and the score is 13/13*100
		// = 100.
		value = (int)(((double)value/(double)lim)*100);
		return value;
	}


}
