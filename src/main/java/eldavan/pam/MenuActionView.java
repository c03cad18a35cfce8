/*
 * Shows the mission menu: a mission title and five buttons over a layered background, with Play
 * and the two galleries on one line and Menu and Next on a second. Each button carries its
 * Action's ordinal, and one listener form maps the clicked button back to the Action, passing it
 * with the current mission to the registered MenuListener. setMission sets the title and enables
 * Next only for missions below the activity's openMission.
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

public class MenuActionView extends LinearLayout {

    static enum Action {
        PLAY, LOCAL_GALLERY, GLOBAL_GALLERY, MENU, NEXT
    };

    interface MenuListener {
        void onAction(int mission, Action action);
    }

    Button nextButton;

    MenuListener listener = null;

    int mission = 0;

    TextView title = null;

    PamActivity pam = null;

    MenuActionView(final PamActivity p) {
        super(p);
        pam = p;

        setOrientation(VERTICAL);

        setGravity(Gravity.CENTER);

        Resources r = getResources();
        Drawable[] layers = new Drawable[2];

        layers[0] = r.getDrawable(R.drawable.logo800x640);
        layers[1] = r.getDrawable(R.drawable.customshit);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        setBackgroundDrawable(layerDrawable);

        LayoutParams textPar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textPar.setMargins(0, pam.adHeaderHeight + 10, 0, 0);
        textPar.gravity = Gravity.CENTER_HORIZONTAL;
        title = new TextView(pam);
        title.setText("X");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(10));
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        LinearLayout line1 = new LinearLayout(pam);
        line1.setGravity(Gravity.CENTER);
        LinearLayout line2 = new LinearLayout(pam);
        line2.setGravity(Gravity.CENTER);

        LayoutParams playPar = new LayoutParams(p.ratx(25), p.raty(30));
        playPar.setMargins(p.ratx(1), p.raty(2), p.ratx(1), p.raty(2));
        LayoutParams buttPar = new LayoutParams(p.ratx(30), p.raty(20));
        buttPar.setMargins(p.ratx(1), p.raty(2), p.ratx(1), p.raty(2));

        // Button numbers are Action ordinals, turned back into Actions with Action.values() on
        // click. nextButton below depends on Next staying at index 4.
        Button buttons[] = { new MyButton(pam, "Play", Action.PLAY.ordinal()),
                new MyButton(pam, "Local\nGallery", Action.LOCAL_GALLERY.ordinal()),
                new MyButton(pam, "Global\nGallery", Action.GLOBAL_GALLERY.ordinal()),
                new MyButton(pam, "Menu", Action.MENU.ordinal()), new MyButton(pam, "Next", Action.NEXT.ordinal()) };

        nextButton = buttons[4];

        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                line1.addView(buttons[i], playPar);
            } else {
                line2.addView(buttons[i], buttPar);
            }
            buttons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pam.playClickSound();
                    // Reads the mission field at click time, so the latest setMission value is
                    // sent. listener starts null and is used unchecked, so setMenuListener must be
                    // called before any button is clicked.
                    listener.onAction(mission, Action.values()[((MyButton) v).number]);
                }
            });
        }

        addView(title, textPar);
        addView(line1);
        addView(line2);
    }

    void setMission(int m) {
        mission = m;
        // Next is enabled only below openMission: with openMission 3, mission 2 enables it and
        // mission 3 disables it.
        if (mission < pam.openMission) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
        // Missions are zero-based, so mission 0 is titled Mission #1.
        title.setText("Mission #" + (mission + 1));
    }

    void setMenuListener(MenuListener l) {
        listener = l;
    }

}
