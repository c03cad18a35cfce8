/*
 * Builds the in-game help screen: static HTML text with the app version filled in and an inline
 * logo, then a row with Back and Settings buttons, all inside one scroll view. An image getter
 * supplies the logo, scaled to the width passed to the constructor, so that width must be stored
 * before the HTML is parsed. Back hands control to the activity's back handling, and Settings asks
 * the activity to switch to the settings view.
 */
package eldavan.pam;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eldavan.pamlite.R;

public class HelpView extends RelativeLayout {

    /**
     * Help text as HTML. VERSION is a placeholder that is replaced with the app_version string
     * resource when the view is built. The single img tag names isologo.png, the only source the
     * image getter resolves. The text view's movement method makes the links tappable.
     */
    static final String html = "<img src=\"isologo.png\"/>Version VERSION<br>"
            + "by Sample Studio<p>" + "Creative photo shooting game where " + "surrounding reality is the playground and "
            + "only your imagination sets the limits.<p>"
            + "Watch <a href=\"http://video.example/watch?v=trailer\">trailer video</a> at YouTube.<p>"
            + "Click level number button to enter mission menu. " + "Click Play to start. " + "Your mission is given. "
            + "If mission is e.g. \"Red ball\" then you need to find a red ball " + "in your surrounding environment "
            + "and take photo of it. " + "Ball have to match figure shown on screen. "
            + "Try to be as fast as possible as you will get more points. "
            + "You can use max one minute. " + "Percentage number on top left (below remaining time) "
            + "shows current photo quality. Try to find bright colors in good lightning. "
            + "Try to reach 100%. " + "Take photo by tapping somewhere on screen. "
            + "You need to reach 75% quality " + "to open next mission.<p>"
            + "After taking photo your score is shown. "
            + "You are able to save photo by tapping Save button. "
            + "Use Gallery application to share best shots with your friends. <p>"
            + "If Global Gallery is enabled in Settings and you got good enough score "
            + "then game asks whether you want to upload your artwork to public Global Gallery. "
            + "By uploading picture you agree that it will be shown publicly "
            + "in Photo Art Maniac global Art Gallery. "
            + "You agree not to upload any sexually explicit, violent or unlawful content. "
            + "All entries will be subject to moderation before publishing "
            + "and after publishing may be removed anytime "
            + "for any reason without further notice."
            + "<br>" + "<p>"
            + "From mission menu you can also access Local and Global Galleries for that mission. "
            + "Via Android Menu button you can access settings. " + "<p>"
            + "Global Gallery is available using any computer in "
            + "<a href=\"http://studio.example/pam\">http://studio.example/pam</a> " + "and you may want to visit "
            + "<a href=\"http://social.example/photo-art-maniac\">Photo Art Maniac in Faceboook</a> "
            + "as well." + "<p>" + "Privacy policy is available "
            + "<a href=\"http://studio.example/pam/privacy_policy.html\">online</a>." + "<p>";

    /**
     * Target width in pixels for the inline logo. It is set from the constructor argument and read
     * by the image getter while the HTML is parsed.
     */
    int width = 0;

    /**
     * Supplies drawables for img tags during Html.fromHtml. Only isologo.png yields a drawable,
     * scaled to the stored width with its height following the logo's aspect ratio; for example, a
     * 400 by 100 logo and width 800 give bounds of 800 by 200. Any other source gets null.
     */
    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            if (source.compareTo("isologo.png") == 0) {
                drawable = getResources().getDrawable(R.drawable.isologo);
                double ratio = (double) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, width, (int) (width * ratio));
            }
            return drawable;
        }
    };

    public HelpView(final PamActivity pam, int w) {
        super(pam);
        // This must come before the text is set below, because fromHtml calls the image getter
        // while parsing and the getter reads this field; left at zero, the logo would get zero
        // bounds.
        width = w;
        setBackgroundResource(R.drawable.customshit);
        System.gc();

        final LinearLayout vertical = new LinearLayout(pam);
        vertical.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(pam);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml(html.replace("VERSION", getResources().getString(R.string.app_version)), imgGetter,
                null));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(6));
        text.setTextColor(Color.BLACK);
        text.setLinkTextColor(Color.BLUE);

        vertical.addView(text);

        // Back is pinned to the left edge of this row and Settings to the right edge, both with
        // the same size and margins.
        RelativeLayout row = new RelativeLayout(pam);

        LayoutParams lp = new LayoutParams(pam.ratx(30), pam.raty(20));
        lp.setMargins(pam.ratx(2), pam.raty(2), pam.ratx(2), pam.raty(2));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        Button butt = new MyButton(pam, "Back", 0);
        row.addView(butt, lp);

        lp = new LayoutParams(pam.ratx(30), pam.raty(20));
        lp.setMargins(pam.ratx(2), pam.raty(2), pam.ratx(2), pam.raty(2));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        Button settings = new MyButton(pam, "Settings", 0);
        row.addView(settings, lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 0, 0, pam.raty(2));
        vertical.addView(row, lp2);

        LayoutParams center = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ScrollView scrollView = new ScrollView(pam);
        // The scroll view takes the whole column as its one child, so the help text and the
        // buttons scroll together.
        scrollView.addView(vertical);
        addView(scrollView, center);

        butt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pam.onBackPressed();
            }
        });

        settings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pam.toSettingsView();
            }
        });
    }
}
