/*
 * Builds the mission-picker screen for one block of ten missions starting at base, laid out as two
 * rows of five numbered buttons under a title and above a Main Menu button. Buttons beyond
 * pam.openMission start disabled, and refreshOpenMissions later enables those that have opened.
 * Clicks play the click sound and report to the MenuListener from setMenuListener, which has to be
 * set before any click. onMission gets the button's mission index, and onUp comes from Main Menu.
 */
package eldavan.pam;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eldavan.pamlite.R;

public class MenuMissionView extends LinearLayout {

	PamActivity pam = null;
	
	MenuListener listener = null;	// what to be called for events
	
	int base = 0;	// index of the first mission of this level
	
	MyButton[] buttons = new MyButton[10];  // Mission buttons

	
	MenuMissionView(PamActivity activity, int baseNumber) {
		super(activity);
		pam = activity;
		base = baseNumber;
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		Resources r = getResources();	
		Drawable[] layers = { r.getDrawable(R.drawable.logo800x640), r.getDrawable(R.drawable.customshit) };

		LayerDrawable layerDrawable = new LayerDrawable(layers);
		setBackgroundDrawable(layerDrawable);
		
		TextView title = new TextView(pam);
		title.setText("Choose mission");
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams titlePar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titlePar.setMargins(0, pam.adHeaderHeight+10, 0, 0);
		titlePar.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout row1 = new LinearLayout(activity); 
		row1.setGravity(Gravity.CENTER);

		LinearLayout row2 = new LinearLayout(activity); 
		row2.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(activity.ratx(15), activity.raty(20));
		layoutParams.setMargins(activity.ratx(1), activity.raty(1), activity.ratx(1), activity.raty(1));
		
		for (int ix = 0; ix < 10; ix++) {
			// Labels are 1-based and numbers 0-based: with base 20, the first button reads "21"
			// and carries 20.
			buttons[ix] = new MyButton(pam, ""+(base+ix+1), base+ix);
			// disable buttons which are not open
			if (base+ix >  pam.openMission) {
				buttons[ix].setEnabled(false);
			}
		}

		// Buttons 0-4 go in the top row and 5-9 in the bottom row, so missions read left to right,
		// then top to bottom.
		for (int ix = 0; ix < 5; ix++) {
			row1.addView(buttons[ix], layoutParams);
			row2.addView(buttons[ix+5], layoutParams);
		}

		// Last row with main menu
		Button mainMenu = new MyButton(pam, "Main Menu", 0);

		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(activity.ratx(40), activity.raty(20));
		layoutParams2.setMargins(activity.ratx(1), activity.raty(2), activity.ratx(1), activity.raty(2));


		addView(title, titlePar);
		addView(row1);
		addView(row2);
		addView(mainMenu, layoutParams2);
		
		
		for (int ix = 0; ix < 10; ix++) {
			buttons[ix].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Perform action on click
					pam.playClickSound();
					listener.onMission(((MyButton) v).number);
				} 
			});
		}
		mainMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				pam.playClickSound();
				listener.onUp();
			} 
		});
	}
	
	// Enable mission buttons according to what is open 
	void refreshOpenMissions() {

		// This only enables buttons and never disables one, so it assumes openMission does not go
		// down between calls.
		for (int ix = 0; ix < 10; ix++) {
			if (base+ix <=  pam.openMission) {
				buttons[ix].setEnabled(true);
			}
		}

	}

	void setMenuListener(MenuListener menuListener) {
		listener = menuListener;
	}

	interface MenuListener {
		
		void onMission(int mission);
		
		void onUp();
	}

}
