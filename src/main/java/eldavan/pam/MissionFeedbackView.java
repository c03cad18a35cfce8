/*
 * Shows the result of a finished mission: quality and time, score, a hint when the next level
 * stays locked, and optionally the global gallery limit and rank. The constructor builds every
 * view once, and configure refills them for each mission. The two-argument configure also shows
 * the gallery row; when the limit is negative it shows a progress bar and disables Continue until
 * gotRank delivers rank and limit. Continue hands the current rank to pam.feedbackDone, and Save
 * pic writes a decorated bitmap as a JPEG under the DCIM folder.
 */
package eldavan.pam;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MissionFeedbackView extends RelativeLayout {
	
	PamActivity pam;
	
	Mission mission;
	/**
	 * 0-based global rank from gotRank, or -1 after configure until a rank arrives.
	 */
	int rank;
		
	// text we are reusing
	TextView quality, missionOpen;
	TextView missionScoreTitle, missionScore;
	TextView globalLimitTitle, globalLimit;
	TextView globalRankTitle, globalRank;
	
	LinearLayout row2, row3;
	
	ProgressBar bar;
	
	Button goonButton, saveButton;
	
	/**
	 * ARGB colors; values and titles swap them between text and shadow.
	 */
	static final int M_GREEN = 0xFF22BB00;
	static final int M_YELLOW = 0xFF999944;

	public MissionFeedbackView(PamActivity activity) {
		super(activity);
		pam = activity;


	       quality = new TextView(pam);
	       quality.setText("x");
	       quality.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(15));
	       quality.setTextColor(M_GREEN);
	       quality.setShadowLayer(2, 2, 2, M_YELLOW);
	       // Ids 1 to 5 are set so RelativeLayout BELOW rules can refer to these views, so each
	       // must stay unique within this layout.
	       quality.setId(1);
		    RelativeLayout.LayoutParams timePar =
			        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    timePar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			timePar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			timePar.topMargin=54;
		    addView(quality, timePar);
		    
		    missionOpen = new TextView(pam);
		    missionOpen.setText("x");
		    missionOpen.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
		    missionOpen.setTextColor(M_YELLOW);
		    missionOpen.setShadowLayer(2, 2, 2, M_GREEN);
		    missionOpen.setId(2);
		    RelativeLayout.LayoutParams openPar =
			        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    openPar.addRule(RelativeLayout.BELOW, quality.getId());
		    openPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    openPar.setMargins(0, -10, 0, 0);
		    addView(missionOpen, openPar);
		    

		    LinearLayout row1 = new LinearLayout(pam);
		    row1.setGravity(Gravity.CENTER);
		    row1.setId(3);
		        missionScoreTitle = new TextView(pam);
		        missionScoreTitle.setText("Mission score");
		        missionScoreTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		        missionScoreTitle.setTextColor(M_YELLOW);
		        missionScoreTitle.setShadowLayer(2, 2, 2, M_GREEN);
		        // This one LayoutParams object is shared by the three title labels, so changing
		        // its right margin moves all of them.
		        LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        linePar.rightMargin = 80;
			    row1.addView(missionScoreTitle, linePar);
		        missionScore = new TextView(pam);
		        missionScore.setText("x");
		        missionScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(13));
		        missionScore.setTextColor(M_GREEN);
		        missionScore.setShadowLayer(2, 2, 2, M_YELLOW);
			    row1.addView(missionScore);
			    
		    RelativeLayout.LayoutParams row1Par =
			        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    row1Par.addRule(RelativeLayout.BELOW, missionOpen.getId());
		    row1Par.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    row1Par.setMargins(0, -10, 0, 0);
		    addView(row1, row1Par);
		    
		    row2 = new LinearLayout(pam);
		    row2.setGravity(Gravity.CENTER);
		    row2.setId(4);
		        globalLimitTitle = new TextView(pam);
			    globalLimitTitle.setText("Global gallery limit");
		        globalLimitTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		        globalLimitTitle.setTextColor(M_YELLOW);
		        globalLimitTitle.setShadowLayer(2, 2, 2, M_GREEN);
		        row2.addView(globalLimitTitle, linePar);
		        globalLimit = new TextView(pam);
		        globalLimit.setText("x");
		        globalLimit.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		        globalLimit.setTextColor(M_GREEN);
		        globalLimit.setShadowLayer(2, 2, 2, M_YELLOW);
		        row2.addView(globalLimit);
			
		    RelativeLayout.LayoutParams row2Par =
			        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    row2Par.addRule(RelativeLayout.BELOW, row1.getId());
		    row2Par.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    row2Par.setMargins(0, -10, 0, 0);
		    addView(row2, row2Par);

		    
		    bar = new ProgressBar(pam);
			    
			    RelativeLayout.LayoutParams barPar =
				        new RelativeLayout.LayoutParams(pam.raty(30), pam.raty(30));
			    // The bar and row3 are both placed directly below row2, in the same slot;
			    // configure and gotRank switch which one is visible.
			    barPar.addRule(RelativeLayout.BELOW, row2.getId());
			    barPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    addView(bar, barPar);
			    

			    row3 = new LinearLayout(pam);
			    row3.setGravity(Gravity.CENTER);
			        globalRankTitle = new TextView(pam);
				    globalRankTitle.setText("Global gallery rank");
			        globalRankTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
			        globalRankTitle.setTextColor(M_YELLOW);
			        globalRankTitle.setShadowLayer(2, 2, 2, M_GREEN);
			        row3.addView(globalRankTitle, linePar);
			        globalRank= new TextView(pam);
			        globalRank.setText("x");
			        globalRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(13));
			        globalRank.setTextColor(M_GREEN);
			        globalRank.setShadowLayer(2, 2, 2, M_YELLOW);
			        row3.addView(globalRank);
				
			    RelativeLayout.LayoutParams row3Par =
				        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    row3Par.addRule(RelativeLayout.BELOW, row2.getId());
			    row3Par.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    row3Par.setMargins(0, -10, 0, 0);
			    addView(row3, row3Par);
	
			   // buttons
			   saveButton = new MyButton(pam, "Save pic", 0);
			   saveButton.setId(5);
			   
			   RelativeLayout.LayoutParams bottomLeft =
				        new RelativeLayout.LayoutParams(pam.ratx(30), pam.raty(20));
			   bottomLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			   bottomLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			   addView(saveButton, bottomLeft);
			   
			   goonButton = new MyButton(pam, "Continue", 0);
			   RelativeLayout.LayoutParams bottomRight =
				        new RelativeLayout.LayoutParams(pam.ratx(30), pam.raty(20));
			   bottomRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			   bottomRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			   addView(goonButton, bottomRight);
			   
	
		   
    
	    saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				pam.playClickSound();
				// The button is disabled after one save whether or not the save succeeded, and
				// only configure enables it again.
				savePic();
				saveButton.setEnabled(false);
			}
		});
	    // Passes -1 unless gotRank has run since the last configure; Continue stays disabled while
	    // a negative limit is pending.
	    goonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				pam.feedbackDone(rank);
			}
		});

	}

	void configure(Mission mission) {
		quality.setText("Quality " + mission.getQuality() + "% in " + mission.getTime() + " s");
		missionScore.setText("" + mission.getScore());
		// The hint appears only for the mission equal to openMission with quality below 75. For
		// example, quality 74 on that mission shows it, while any quality on an earlier mission
		// clears it.
		if (mission.missionNr == pam.openMission && mission.getQuality() < 75) {
			missionOpen.setText("(75% required to open next level)");
		} else {
			missionOpen.setText("");
		}
		this.mission = mission;

		saveButton.setEnabled(true);
		// Resets per-mission state so a previous result's rank, visible rows and disabled buttons
		// do not carry over.
		rank = -1;
		
		bar.setVisibility(INVISIBLE);
		row2.setVisibility(INVISIBLE);
		row3.setVisibility(INVISIBLE);
		
		goonButton.setEnabled(true);
		
	}

	void configure(Mission mission, int limit) {
		configure(mission);
		
		row2.setVisibility(VISIBLE);
		// A limit of 0 or more is shown at once. A negative limit means it is still unknown, so
		// the bar shows and Continue waits for gotRank.
		if (limit >= 0) {
			globalLimit.setText(""+limit);
		} else {
			globalLimit.setText("Checking..");
			bar.setVisibility(VISIBLE);
			
			goonButton.setEnabled(false);
		}
	}
	
	void gotRank(int rank, int limit) {
		this.rank = rank;
		globalLimit.setText(""+limit);
		// The rank is 0-based, so rank 0 is shown as "1.".
		globalRank.setText(""+(rank+1)+".");
		
		bar.setVisibility(INVISIBLE);
		row3.setVisibility(VISIBLE);
		
		goonButton.setEnabled(true);
	}
	
	void savePic() {
		
		// Passes the 1-based rank, which is 0, and gets no cup, when no rank has arrived.
		Bitmap bitmap = pam.getDecoratedBitmap(640, rank+1);
		
		// Together with the "Pam" prefix this yields names made of date and time down to the
		// second.
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH.mm.ss");
		
		// Pictures go to a Pam folder under DCIM on external storage; mkdirs creates it and any
		// missing parents on first use.
		File path = new File(Environment.getExternalStorageDirectory() + "/" 
				+ Environment.DIRECTORY_DCIM + "/Pam");
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(path, "Pam" + sdf.format(new Date()) + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 90 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			
			// let the gallery know about the new picture
			String[] paths = new String[] { file.getAbsolutePath() };
			// No MIME types or callback are passed; the scan makes the new file visible to gallery
			// apps.
			MediaScannerConnection.scanFile(pam, paths, null, null);

			Toast.makeText(pam, "File saved.", Toast.LENGTH_LONG).show();
		} catch (IOException ex) {
			// A write failure is logged and reported with a toast instead of being thrown to the
			// click handler.
			Log.e("MissionFeedbackView", "savePic", ex);
			Toast.makeText(pam, "Save failed!", Toast.LENGTH_LONG).show();
		}
	}
}
