/*
 * Builds a form where the user enters a name, location and comment to upload a ranked result. Name
 * and location are kept in the activity's private preferences as one newline-separated string.
 * They are loaded in the constructor to prefill the fields and saved again when OK is pressed.
 * configure sets the rank and clears the comment before the form is shown. OK passes all three
 * texts through cleanText and hands them with the rank to pam.upload, while Cancel calls
 * pam.dontUpload.
 */
package eldavan.pam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.StringTokenizer;

import eldavan.pamlite.R;

/* --------------------------------------------------------
 * Private Airwaves Monitor
 * GUI for entering details for uploading to global gallery
 */

public class GlobalDetailsView extends RelativeLayout
{
	TextView rank = null;
	EditText name = null;
	EditText location = null;
	EditText comment = null;
	ScrollView scrollView = null;
	PamActivity pam = null;
	
	/**
	 * Raw, uncleaned values; nameStr and locationStr mirror what is stored in preferences, while
	 * commentStr is only set when OK is pressed.
	 */
	String nameStr = "";
	String locationStr = "";
	String commentStr = "";
	/**
	 * Stays -1 until configure is called, and that is the value upload receives if it never is.
	 */
	int rankNr = -1;
	
	/**
	 * Preference key whose value has the form name, newline, location.
	 */
	static final String GLOBAL_DETAILS = "global_details";	

	static final String disclaimerContent = "Upload to public global gallery. Entries are moderated.";
	
	GlobalDetailsView(PamActivity pam)
	{
		super(pam);
		this.pam = pam;

		// Must run after pam is assigned, since it reads pam's preferences, and before the fields
		// are built, since they are prefilled from nameStr and locationStr.
		loadDetails();
				
		// Vertical layout for contents
		LinearLayout vert = new LinearLayout(pam);
		vert.setOrientation(LinearLayout.VERTICAL);
		vert.setGravity(Gravity.CENTER);
		{
		    // Header with cup image and rank text
		    RelativeLayout rel = new RelativeLayout(pam);
		    {
		    	ImageView cup = new ImageView(pam);
		    	Bitmap cupMap = BitmapFactory.decodeResource(pam.getResources(), R.drawable.cup);
		    	cup.setImageBitmap(cupMap);
		    	LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    	rel.addView(cup,lp);
		    	
		    	rank = new TextView(pam);
		        rank.setText("X");
		        rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
		        rank.setTextColor(MissionFeedbackView.M_GREEN);
		        rank.setShadowLayer(2f,2f,2f,MissionFeedbackView.M_YELLOW);
		        rank.setGravity(Gravity.CENTER);
		        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    	rel.addView(rank,lp);		    	
		    }		    
		    // Panel for Name and Location
		    LinearLayout nameLocPanel = new LinearLayout(pam);
		    nameLocPanel.setGravity(Gravity.FILL_HORIZONTAL);
		    {
		    	// Name
		    	name = new EditText(pam);
		        name.setHint(R.string.global_name_hint);
		        name.setText(nameStr);
		        name.setSingleLine();
		        // The 20-character cap applies to raw input only; cleanText can lengthen it,
		        // because each space becomes three characters.
		        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		    	
		        // Location
		        location = new EditText(pam);
		        location.setHint(R.string.global_location_hint);
		        location.setText(locationStr);
		        location.setSingleLine();
		        location.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		        
		        // Set params for name and location
		        LinearLayout.LayoutParams layoutPar = new LinearLayout.LayoutParams(pam.ratx(50), LayoutParams.WRAP_CONTENT);		    
		        // Add name and location
		        nameLocPanel.addView(name, layoutPar);
		        nameLocPanel.addView(location, layoutPar);
		    }		    
		    // Comment
		    comment = new EditText(pam);
		    comment.setHint(R.string.global_comment_hint);
		    // The comment has no prefill and is never saved; configure empties it each time.
		    comment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		    
			// Disclaimer
		    TextView disclaimer = new TextView(pam);
			disclaimer.setText(disclaimerContent);
	        disclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
	        disclaimer.setTextColor(MissionFeedbackView.M_GREEN);
	        disclaimer.setShadowLayer(2f,2f,2f,MissionFeedbackView.M_YELLOW);
	        disclaimer.setGravity(Gravity.CENTER);
			
		    // OK/Cancel panel
		    LinearLayout okCancelPanel = new LinearLayout(pam);
		    okCancelPanel.setGravity(Gravity.CENTER);
		    {
		    	LinearLayout.LayoutParams layoutPar = new LinearLayout.LayoutParams(pam.ratx(30), pam.raty(20));
		        layoutPar.setMargins(pam.ratx(1),pam.raty(2),pam.ratx(1),pam.raty(2));
		        
		    	MyButton btnOK = new MyButton(pam, "OK", 0);
		    	MyButton btnCancel = new MyButton(pam, "Cancel", 0);
		    	okCancelPanel.addView(btnOK, layoutPar);
		    	okCancelPanel.addView(btnCancel, layoutPar);
		    	
		    	// OK button
		    	btnOK.setOnClickListener(new View.OnClickListener()
		        {
		    		public void onClick(View v) 
		    		{
		    			GlobalDetailsView.this.pam.playClickSound();
		    			if (nameStr!=name.getText().toString() || locationStr!=location.getText().toString()) {
		    				nameStr = name.getText().toString();
		    				locationStr = location.getText().toString();
		    				// Only name and location are persisted here; the comment is not saved.
		    				saveDetails();
		    			}
		    			commentStr = comment.getText().toString();
		    			// Preferences keep the raw text, and only the values sent to upload are
		    			// cleaned.
		    			GlobalDetailsView.this.pam.upload( cleanText(nameStr), cleanText(locationStr), cleanText(commentStr), rankNr );
		    		}
		     	});
		    	
		    	// Cancel button
		    	btnCancel.setOnClickListener(new View.OnClickListener()
		        {
		    		public void onClick(View v) 
		    		{
		    			GlobalDetailsView.this.pam.playClickSound();
		    			GlobalDetailsView.this.pam.dontUpload();
		    		}
		     	});	    			        
		    }		    	    

		    // The header row's height is raty(16) plus a fixed 50 pixels, leaving room for the cup
		    // image above the rank text.
		    LinearLayout.LayoutParams layoutPar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, pam.raty(16) + 50);
			vert.addView(rel, layoutPar);
			vert.addView(nameLocPanel);
			vert.addView(comment);
		    vert.addView(disclaimer);
			vert.addView(okCancelPanel);
		}
		
		addView(vert);
	}	
	
	// Show the achieved rank and clear the comment
	void configure(int rankNr)
    {
		this.rankNr = rankNr;
		// Replaces the placeholder "X" set in the constructor.
		rank.setText("Congratulations! Achieved rank#" + rankNr);
		comment.setText("");
    }

	// Keep letters and digits, encode chars 32-47 as %xx and drop everything else
	String cleanText(String input) {
		// Example: "Bob Jr." gives "Bob%20Jr%2e", because space is 32 (hex 20) and '.' is 46 (hex
		// 2e); toHexString yields lowercase. ':' (58) or '_' (95) are dropped, non-ASCII letters
		// such as 'é' are kept, and empty input returns "".
		String returnStr = "";
		for (int i=0; i<input.length(); i++) {
			if ( Character.isLetterOrDigit( input.charAt(i) ) )
				returnStr += input.charAt(i);
			else {
				// Scans the 16 codes 32 to 47; at most one can match the current character.
				for (int c=32; c<48; c++) {
					if (input.charAt(i)==c) {
				        returnStr += "%" + Integer.toHexString(c);
					}
				}
			}
		}
		return returnStr;
	}
	
	/**
	 * Returns the cleaned form of the last saved name, leaving the stored raw value unchanged.
	 */
	String getNameStr() {
		return cleanText(nameStr);
	}
	
	String getLocationStr() {
		return cleanText(locationStr);
	}
	
	String getCommentStr() {
		return cleanText(commentStr);
	}
	
	// Load saved name & location
	void loadDetails() {
		SharedPreferences settings = pam.getPreferences(Context.MODE_PRIVATE);
		// With no saved entry, the null default leaves nameStr and locationStr as empty strings.
		String load = settings.getString(GLOBAL_DETAILS,null);
		
		if (load!=null) {
			// StringTokenizer skips empty tokens, so a saved "Anonymous" plus newline yields one
			// token and the location stays "".
			StringTokenizer st = new StringTokenizer(load,"\n");
			if (st.hasMoreTokens()) {
				nameStr = st.nextToken();
				// Turns the placeholder back into an empty name so the hint shows; a user who
				// literally typed "Anonymous" also loads as empty.
				if (nameStr.compareTo("Anonymous")==0) {
					nameStr = "";
				}
				if (st.hasMoreTokens()) {
					locationStr = st.nextToken();
				}
			}
		}
	}
	
	// Save current name and location, an empty name is stored as "Anonymous"
	void saveDetails() {
		SharedPreferences settings = pam.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String tmpNameStr = nameStr;
		// The placeholder keeps the name token non-empty; otherwise the tokenizer would read the
		// location as the name.
		if (tmpNameStr.compareTo("")==0) { tmpNameStr = "Anonymous"; }
		editor.putString(GLOBAL_DETAILS, tmpNameStr + "\n" + locationStr);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
		
}
