/*
 * Builds the settings screen as a vertical stack over a layered background: a title, a global
 * gallery checkbox and a row with OK and reset buttons, each sized through the activity's ratx and
 * raty scaling. Neither button changes any state itself. OK passes the checkbox state to
 * PamActivity.setSettings and reset calls PamActivity.resetData, each after the click sound.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import eldavan.pamlite.R;

/**
 * Settings: whether the global gallery is used, confirmed with OK, and a reset of all data.
 */
public class SettingsView extends LinearLayout {

	PamActivity pam = null;

	CheckBox global = null;

	SettingsView(PamActivity activity) {
		super(activity);
		pam = activity;

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		Resources r = getResources();
		Drawable[] layers = { r.getDrawable(R.drawable.logo800x640), r.getDrawable(R.drawable.customshit) };
		setBackgroundDrawable(new LayerDrawable(layers));

		TextView title = new TextView(pam);
		title.setText("Settings");
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
		title.setTextColor(Color.BLACK);

		global = new CheckBox(pam);
		global.setText("Global Gallery");
		global.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
		global.setTextColor(Color.BLACK);
		// The box opens checked exactly when pam.gallery is non-null, so it shows the setting in
		// effect when the screen is built. Its state is read only when OK is clicked.
		global.setChecked(pam.gallery != null);

		LinearLayout row = new LinearLayout(pam);
		row.setGravity(Gravity.CENTER);
		// Both buttons share this one params object, so they get the same size and margins.
		LinearLayout.LayoutParams buttPar = new LinearLayout.LayoutParams(pam.ratx(30), pam.raty(20));
		buttPar.setMargins(pam.ratx(1), pam.raty(2), pam.ratx(1), pam.raty(2));
		Button ok = new MyButton(pam, "OK", 0);
		Button reset = new MyButton(pam, "Reset all data", 0);
		row.addView(ok, buttPar);
		row.addView(reset, buttPar);

		LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(title, wrap);
		addView(global, wrap);
		addView(row);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pam.playClickSound();
				pam.setSettings(global.isChecked());
			}
		});
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pam.playClickSound();
				pam.resetData();
			}
		});
	}
}
