/*
 * Half-disc outline spanning angles 0 to 180 degrees from its center, which on a canvas with y
 * growing downward is the lower half. judge scores a bitmap by sampling just inside and just
 * outside that outline.
 */
package eldavan.pam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PHalfCircleShape extends PShape {
	
	int x;
	int y;
	int r;
	
	
	public PHalfCircleShape(int x, int y, int r, PColor c) {
		super(c);
		this.x = x;
		this.y = y;
		this.r = r;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
        paint.setColor(colorInt());
        paint.setStyle(Paint.Style.STROKE);
        // useCenter true also draws the two radii, so the diameter closes the shape.
        canvas.drawArc(new RectF(x-r, y-r, x+r, y+r), 0, 180, true, paint);

	}

	@Override
	public int judge(Bitmap bitmap) {
		int value = 0;
		int lim = 8;  // check points
		
		// Angles from π/6 in steps of π/6 stay below 3.0 only up to 5π/6, giving five ring points.
		// With the three points 10 pixels below the diameter, that makes the 8 inside checks
		// subtracted later.
		double a = Math.PI/6;
		
		int ir = r - 20; // inside radius
		
		while (a < 3.0) {
			value =  value + isColorQuad(bitmap, (int) (x + ir*Math.cos(a)), (int) (y + ir*Math.sin(a)), true);
			a = a + Math.PI/6;
		}
		value =  value + isColorQuad(bitmap, x, y + 10, true);
		value =  value + isColorQuad(bitmap, x-r+10, y + 10, true);
		value =  value + isColorQuad(bitmap, x+r-10, y + 10, true);
		
		value = value - 8;
		
		int or = r + 20; // outside radius
		
		a = Math.PI/6;
		while (a < 3.0) {
			// Outside checks use isColor rather than isColorQuad: five points 20 pixels beyond the
			// arc and three 10 pixels above the diameter, in the half the arc does not cover.
			value =  value + isColor(bitmap, (int) (x + or*Math.cos(a)), (int) (y + or*Math.sin(a)), false);
			a = a + Math.PI/6;
		}
		
		value =  value + isColor(bitmap, x, y - 10, false);
		value =  value + isColor(bitmap, x-r+10, y - 10, false);
		value =  value + isColor(bitmap, x+r-10, y - 10, false);
		
		if (value < 0) {
			value = 0;
		}
		
		// For example, if all 16 checks add 1, value is 8-8+8 = 8 and the score is 8/8*100 = 100.
		value = (int)(((double)value/(double)lim)*100);
		
		return value;
	}
}
