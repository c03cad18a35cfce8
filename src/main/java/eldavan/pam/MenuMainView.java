/*
 * Builds the main menu screen: a title, a row of four mission-block buttons, and a row with two
 * gallery buttons around a help button, all over a two-layer background. Every button click plays
 * the activity's click sound and then reports to the MenuListener given to setMenuListener. That
 * listener must be set before any click, because the handlers call it without a null check. Level
 * buttons pass their stored number to onLevels, and refreshOpenMissions enables them from
 * pam.openMission.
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

public class MenuMainView extends LinearLayout {

	PamActivity pam = null;
	
	MenuListener listener = null;	// what to be called for events

	/**
	 * Index k holds the block whose number is 10*k, and refreshOpenMissions relies on that order.
	 */
	MyButton[] buttons = new MyButton[4];  // Mission buttons

	
	MenuMainView(PamActivity activity) {
		super(activity);
		pam = activity;
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		Resources r = getResources();	
		Drawable[] layers = { r.getDrawable(R.drawable.logo800x640), r.getDrawable(R.drawable.customshit) };

		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// LayerDrawable paints its layers in array order, so the second drawable is drawn over the
		// logo.
		setBackgroundDrawable(layerDrawable);

		LinearLayout.LayoutParams titlePar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The top margin adds 10 to pam.adHeaderHeight so the title sits below that header space.
		titlePar.setMargins(0, pam.adHeaderHeight+10, 0, 0);
		titlePar.gravity = Gravity.CENTER_HORIZONTAL;
		TextView title = new TextView(pam);
		title.setText(getResources().getString(R.string.app_name));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);


		LinearLayout row1 = new LinearLayout(activity); 
		row1.setGravity(Gravity.CENTER);

		LinearLayout row2 = new LinearLayout(activity); 
		row2.setGravity(Gravity.CENTER);


		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(activity.ratx(20), activity.raty(25));
		layoutParams.setMargins(activity.ratx(1), activity.raty(2), activity.ratx(1), activity.raty(2));
		// row of 4 levels

		buttons[0] = new MyButton(pam, "1-10", 0);
		// Each value is the index of the block's first mission, one less than the label's start:
		// "11-20" carries 10, the base that MenuMissionView turns into labels 11 to 20.
		buttons[1] = new MyButton(pam, "11-20", 10);
		buttons[2] = new MyButton(pam, "21-30", 20);
		buttons[3] = new MyButton(pam, "31-40", 30);

		row1.addView(buttons[0], layoutParams); 
		row1.addView(buttons[1], layoutParams); 
		row1.addView(buttons[2], layoutParams); 
		row1.addView(buttons[3], layoutParams);

		// row with galleries and help

		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(activity.ratx(30), activity.raty(35));
		layoutParams2.setMargins(activity.ratx(1), activity.raty(2), activity.ratx(1), activity.raty(2));

		// These non-level buttons get value 0, which their click handlers never read.
		Button localMix = new MyButton(pam, "Local Mix\nGallery", 0);
		row2.addView(localMix, layoutParams2);
		
		LinearLayout.LayoutParams helpPar = new LinearLayout.LayoutParams(activity.ratx(21), activity.raty(35));
		helpPar.setMargins(activity.ratx(1), activity.raty(2), activity.ratx(1), activity.raty(2));
		Button help = new MyButton(pam, "Help", 0);
		row2.addView(help, helpPar);
		
		Button globalMix = new MyButton(pam, "Global Mix\nGallery", 0);
		row2.addView(globalMix, layoutParams2);

		
		addView(title, titlePar);
		addView(row1);
		addView(row2);
		
		// Only the four level buttons share this handler. It reads the number from the clicked
		// view, so one listener class serves all four.
		for (int ix = 0; ix < 4; ix++) {
			buttons[ix].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Perform action on click
					pam.playClickSound();
					listener.onLevels(((MyButton) v).number);
				} 
			});
		}
		localMix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				pam.playClickSound();
				listener.onLocalMix();
			} 
		});
		globalMix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				pam.playClickSound();
				listener.onGlobalMix();
			} 
		});
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				pam.playClickSound();
				listener.onHelp();
			} 
		});

	}
	
	// Enable level buttons according to what is open 
	void refreshOpenMissions() {

		// Block 0 is enabled unconditionally, and each later block is enabled once openMission
		// reaches its first index. For example, openMission 15 enables blocks 0 and 1 and leaves 2
		// and 3 disabled.
		buttons[0].setEnabled(true);
		buttons[1].setEnabled(false);
		buttons[2].setEnabled(false);
		buttons[3].setEnabled(false);

		if (pam.openMission > 9) {
			buttons[1].setEnabled(true);
		}
		if (pam.openMission > 19) {
			buttons[2].setEnabled(true);
		}
		if (pam.openMission > 29) {
			buttons[3].setEnabled(true);
		}

	}

	void setMenuListener(MenuListener menuListener) {
		listener = menuListener;
	}

	/**
	 * Receiver for menu choices; onLevels gets the block's first mission index (0, 10, 20 or 30).
	 */
	interface MenuListener {
		void onLevels(int n);
		void onLocalMix();
		void onGlobalMix();
		void onHelp();
	}


}
