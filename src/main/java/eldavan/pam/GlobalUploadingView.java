/*
 * Shows the state of a shot's upload as one vertical column: a title, a mission and rank line, a
 * spinning progress bar, a status line and a Continue button. configure() puts the view into its
 * waiting state with the bar shown and the button disabled, and setOk() switches it to success,
 * hiding the bar and enabling the button. Pressing the enabled button plays a click and hands
 * control back through pam.uploadingGoon().
 */
package eldavan.pam;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * This view is shown while the application uploads a shot to the
 * global gallery. It indicates upload status.
 */
public class GlobalUploadingView extends LinearLayout {
	int rank; // The rank the shot got.
	int mission;
	
	PamActivity pam = null;
	TextView missionRank, info;
	Button goonButton;
	ProgressBar bar;
	
	GlobalUploadingView(PamActivity _pam) {
		super(_pam);
		pam = _pam;
		
		// Initialization!
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		TextView title = new TextView(pam);
		title.setText("Uploading photo..");
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		title.setTextColor(MissionFeedbackView.M_GREEN);
		title.setShadowLayer(2.0f, 2.0f, 2.0f, MissionFeedbackView.M_YELLOW);
		title.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only the title uses lp, so this top margin (in pixels) sits above the title alone.
		lp.topMargin = 54;

		missionRank = new TextView(pam);
		missionRank.setText("X");
		missionRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
		missionRank.setTextColor(MissionFeedbackView.M_GREEN);
		missionRank.setShadowLayer(2.0f, 2.0f, 2.0f, MissionFeedbackView.M_YELLOW);
		missionRank.setGravity(Gravity.CENTER);
		// Despite its name, this square size is given to the progress bar below, not to
		// missionRank.
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
				pam.raty(30), pam.raty(30));
		
		bar = new ProgressBar(pam);

	    info = new TextView(pam);
		info.setText("X");
		info.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
		info.setTextColor(MissionFeedbackView.M_GREEN);
		info.setShadowLayer(2.0f, 2.0f, 2.0f, MissionFeedbackView.M_YELLOW);
		info.setGravity(Gravity.CENTER);

		// The "Continue" button.
		LinearLayout goonLayout = new LinearLayout(pam);
		goonLayout.setOrientation(LinearLayout.HORIZONTAL);
		goonLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams goonParams = new LinearLayout.LayoutParams(
				pam.ratx(30), pam.raty(20));
		goonButton = new MyButton(pam, "Continue", 0);
		goonLayout.addView(goonButton, goonParams);
		goonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { pam.playClickSound(); pam.uploadingGoon(); }
		});
		// The order of these calls sets the top-to-bottom order on screen.
		addView(title, lp);
		addView(missionRank);
		addView(bar, rlp);
		addView(info);
		addView(goonLayout);
	}
	
	void configure(int _mission, int _rank) {
		mission = _mission;
		rank = _rank;
		// mission is zero-based, so mission 0 with rank 3 reads "Mission #1 rank #3".
		missionRank.setText("Mission #" + (mission+1) + " rank #" + rank);
		bar.setVisibility(View.VISIBLE);
		info.setText("");
		// The button stays disabled until setOk() runs.
		goonButton.setEnabled(false);
	}
	
	void setOk() {
		info.setText("Upload succeeded");
		// INVISIBLE keeps the bar's space, so the text and button below do not shift.
		bar.setVisibility(View.INVISIBLE);
		goonButton.setEnabled(true);
	}
}
