/*
 * Shows the mission number, its description and a five-second countdown. configure fills the
 * texts, resets count to 5, and posts Countdown on pam.mHandler after one second. Each run lowers
 * count, posts itself again while count is still positive, and shows the new value. The display
 * therefore goes 5, 4, 3, 2, 1, 0 in one-second steps and then stops.
 */
package eldavan.pam;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MissionStatement extends LinearLayout {

	TextView missionNumber = null;
	TextView missionDescription = null;
	TextView countNumber = null;
	Countdown countdown = new Countdown();
	int count = 5;
	PamActivity pam = null;
	
	public MissionStatement(PamActivity activity) {
		super(activity);
		pam = activity;
		

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout missionNumberLayout = new LinearLayout(pam);
		missionNumberLayout.setOrientation(HORIZONTAL);
		missionNumberLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		missionNumber = new TextView(pam);
		missionNumber.setText("Mission x/x");
		missionNumber.setTextSize(25);
		missionNumber.setTextColor(Color.WHITE);
		missionNumber.setShadowLayer(2,2, 2, Color.BLACK);
		missionNumberLayout.addView(missionNumber);
		
		missionDescription = new TextView(pam);
		missionDescription.setText("Xxx");
		missionDescription.setTextSize(35);
		missionDescription.setTextColor(Color.WHITE);
		missionDescription.setShadowLayer(2,2, 2, Color.BLACK);
		
		
		
		LinearLayout countNumberLayout = new LinearLayout(pam);
		countNumberLayout.setOrientation(HORIZONTAL);
		countNumberLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		countNumber = new TextView(pam);
		countNumber.setText("X");
		countNumber.setTextSize(25);
		countNumber.setTextColor(Color.WHITE);
		countNumber.setShadowLayer(2,2, 2, Color.BLACK);
		countNumberLayout.addView(countNumber);
		
		addView(missionNumberLayout);
		addView(missionDescription);
		addView(countNumberLayout);
			
	}
	
	void configure(int m, String desc) {
		// m is 0-based, so m = 0 shows "Mission 1".
		missionNumber.setText("Mission "+(m+1));
		missionDescription.setText(desc);
		countNumber.setText("5");
		count = 5;
		pam.mHandler.postDelayed(countdown, 1000);
	}
	
	class Countdown implements Runnable {
		@Override
		public void run() {
			count--;
			// The re-post check comes before the text update, so the run that reaches 0 still
			// shows "0" but schedules nothing more.
			if (count > 0) {
				pam.mHandler.postDelayed(countdown, 1000);
			}
			countNumber.setText(""+count);
		}
	}
}
