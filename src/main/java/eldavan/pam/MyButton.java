/*
 * Button with the app's custom background and black text that also carries an int, number, which
 * click handlers read to tell buttons apart.
 */
package eldavan.pam;

import android.graphics.Color;
import android.widget.Button;

import eldavan.pamlite.R;

public class MyButton extends Button {
	public int number; 
	
	MyButton(PamActivity activity, String text, int value) {
		super(activity);
		number = value;

		setBackgroundResource(R.drawable.custombutton);
		
		setTextColor(Color.BLACK);
		setTextSize(activity.raty(4));
		setText(text);
	}
}
