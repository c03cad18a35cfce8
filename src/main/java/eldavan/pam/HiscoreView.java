/*
 * Keeps and shows a top-ten high score table per mission, or a combined table across missions;
 * each row has a line of text, a saved photo and an optional cup image. Scores live in activity
 * preferences under one key per mission as space-separated rows, and photos are JPEG files in the
 * app's private storage, named in those rows. load or loadMix fills entries and sets
 * currentMission, then configure redraws the rows from entries. assimilate inserts a new score,
 * saves its photo, drops the eleventh row and its photo, and writes the table back; hot remembers
 * the highlighted row so award can mark it later.
 */
package eldavan.pam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import eldavan.pamlite.R;

public class HiscoreView extends RelativeLayout {

    /**
     * Prefix of the preferences key; the mission number is appended, so mission 3 is stored under
     * hiscores_3.
     */
    static final String HISCORES = "hiscores_";
    /**
     * Value of currentMission while the combined table from loadMix is shown; it is far above the
     * mission numbers 0 to 39 that loadMix and reset walk.
     */
    static final int MIX = 1000;

    static final int M_GREEN = 0xff229900;
    static final int M_RED = 0xffcc3333;

    PamActivity pam = null;
    /**
     * Rows in rank order, highest score first. After load or reset it holds exactly ten entries,
     * which configure and assimilate index without checks. loadMix may leave more, of which only
     * the first ten are shown.
     */
    Vector<Entry> entries = new Vector<Entry>();
    DateFormat df = DateFormat.getInstance();

    /**
     * Mission whose table is in entries. It is -1 until the first load, so the first setMission or
     * assimilate always loads.
     */
    int currentMission = -1;

    ScrollView scrollView = null;

    TextView title = null;
    TextView[] texts = new TextView[10];
    ImageView[] images = new ImageView[10];
    ImageView[] cups = new ImageView[10];

    Bitmap cup = null;

    /**
     * Index of the row highlighted by the last configure call, or -1 when there is none; award
     * uses it.
     */
    int hot = -1;

    /**
     * One table row. The no-argument form is an empty slot: score 0, no date and no photo file.
     * save writes it with stamp 0, and load reads it back as empty.
     */
    class Entry {

        int mission = -1;
        int score = 0;
        int quality = -1;
        int time = -1;

        Date date = null;
        String file = null;
        boolean award = false;

        Entry() {

        }

        Entry(int m, int s, int q, int t, Date d, String f, boolean a) {
            mission = m;
            score = s;
            quality = q;
            time = t;
            date = d;
            file = f;
            award = a;
        }
    };

    /**
     * HiscoreView constructor: builds hiscore list
     */
    public HiscoreView(PamActivity p) {
        super(p);
        pam = p;

        Resources r = getResources();
        Drawable[] layers = new Drawable[2];
        layers[0] = r.getDrawable(R.drawable.logo800x640);
        layers[1] = r.getDrawable(R.drawable.customshit);
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        setBackgroundDrawable(layerDrawable);

        LinearLayout linear = new LinearLayout(pam);
        linear.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(pam);
        title.setText("Mission");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(15));
        title.setTextColor(M_GREEN);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 50, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        linear.addView(title, lp);

        for (int i = 0; i < 10; i++) {
            texts[i] = new TextView(pam);
            texts[i].setText("" + (i + 1));
            texts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, pam.raty(8));
            texts[i].setTextColor(M_GREEN);
            linear.addView(texts[i]);
            FrameLayout frameLayout = new FrameLayout(pam);
            images[i] = new ImageView(pam);
            cups[i] = new ImageView(pam);
            FrameLayout.LayoutParams cupLayout = new FrameLayout.LayoutParams(100, 100,
                    Gravity.RIGHT);
            cupLayout.setMargins(0, 10, 20, 0);
            frameLayout.addView(images[i]);
            frameLayout.addView(cups[i], cupLayout);
            linear.addView(frameLayout);
        }

        LayoutParams center = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView = new ScrollView(pam);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(linear);
        addView(scrollView, center);

        LayoutParams goonPar = new LayoutParams(pam.ratx(10), pam.raty(20));
        goonPar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        goonPar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        MyButton goon = new MyButton(pam, ">", 0);
        addView(goon, goonPar);

        goon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pam.playClickSound();
                pam.highscoreDone();
            }
        });
    }

    /**
     * add new score
     */
    public boolean assimilate(int mission, int score, int quality, int time) {

        // A table for another mission is loaded first, so the insert below works on that mission's
        // ten rows.
        if (mission != currentMission) {
            load(mission);
        }

        Entry hit = new Entry(mission, score, quality, time, new Date(), null, false);

        // The new score takes the first rank it strictly beats, so a tie stays below the older
        // entry. For example, with scores 900, 800 and 700 on top, 850 goes in at index 1, every
        // lower row moves down one, and the row pushed to index 10 is removed along with its
        // photo.
        for (int i = 0; i < 10; i++) {
            if (score > entries.elementAt(i).score) {
                // The photo is saved before the insert, so the entry already carries its file name
                // when save writes the table.
                saveShot(hit);
                entries.insertElementAt(hit, i);
                removeShot(entries.remove(10));
                configure(i);
                save(currentMission);
                return true;
            }
        }
        // No rank was beaten, so the table is redrawn with no highlight and nothing is saved.
        configure(-1);
        return false;
    }

    /**
     * mission select
     */
    void setMission(int mission) {
        if (mission != currentMission) {
            load(mission);
            configure(-1);
        }
    }

    /**
     * select the mix of all missions
     */
    void setMix() {
        if (currentMission != MIX) {
            loadMix();
            configure(-1);
        }
    }

    /**
     * mark mission as awarded
     */
    void award() {
        // Acts only when configure marked a row. The flag is persisted right away, and the cup
        // bitmap is decoded once and reused by every row that shows it.
        if (hot >= 0) {
            entries.elementAt(hot).award = true;
            save(currentMission);

            if (cup == null) {
                cup = BitmapFactory.decodeResource(pam.getResources(), R.drawable.cup);
            }
            cups[hot].setImageBitmap(cup);
        }
    }

    /**
     * configure screen
     */
    void configure(final int hot) {

        this.hot = hot;

        if (currentMission == MIX) {
            title.setText("All Missions Mix");
        } else {
            title.setText("Mission #" + (currentMission + 1));
        }

        // With no highlighted row the list starts at the top; otherwise the delayed runnable below
        // handles the scroll.
        if (hot < 0) {
            scrollView.scrollTo(0, 0);
        }

        for (int i = 0; i < 10; i++) {
            Entry e = entries.elementAt(i);
            // A score of 0 marks an empty slot, which is shown blank with no photo or cup.
            if (e.score > 0) {
                if (currentMission == MIX) {
                    // Row text: for example, rank 3 of mission 5 with quality 87, time 42 and
                    // score 5230 gives "3. #5 87% (0:42) 5230, " followed by the formatted date.
                    // The per-mission table omits the mission part.
                    texts[i].setText((i + 1) + ". #" + (e.mission + 1) + " " + e.quality + "% (0:" + e.time + ") " + e.score + ", " + df.format(e.date));
                } else {
                    texts[i].setText((i + 1) + ". " + e.quality + "% (0:" + e.time + ") " + e.score + ", " + df.format(e.date));
                }
                // A null file, left by a failed save, is looked up as "null", the text that save
                // stores for it, and so is not found like any other missing photo.
                try (FileInputStream fis = pam.openFileInput(String.valueOf(e.file))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    images[i].setImageBitmap(bitmap);
                    if (e.award) {
                        if (cup == null) {
                            cup = BitmapFactory.decodeResource(pam.getResources(), R.drawable.cup);
                        }
                        cups[i].setImageBitmap(cup);
                    } else {
                        cups[i].setImageBitmap(null);
                    }
                } catch (IOException ex) {
                    Log.e("HiscoreView", "configure", ex);
                    // No photo or cup is left over from the entry that held this row before.
                    images[i].setImageBitmap(null);
                    cups[i].setImageBitmap(null);
                }
            } else {
                texts[i].setText("");
                images[i].setImageBitmap(null);
                cups[i].setImageBitmap(null);
            }
            if (i == hot) {
                texts[i].setTextColor(M_RED);
                final int hotOne = i;
                // Posted with a delay so it runs after this call returns and layout has had a
                // chance to place the rows with their new text. getTop then gives the row's
                // position, and subtracting 70 leaves some space above it.
                Runnable r = new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, texts[hotOne].getTop() - 70);
                    }
                };
                pam.mHandler.postDelayed(r, 100);
            } else {
                texts[i].setTextColor(M_GREEN);
            }
        }
    }

    /**
     * number of open levels derived from the top score
     */
    int openLevels() {
        // Top score divided by 10000, rounded down: 25000 gives 2, and anything under 10000 gives
        // 0. It needs at least one entry, as there is after load.
        return (entries.elementAt(0).score / 10000);
    }

    /**
     * save entries
     */
    void save(int mission) {

        // Negative missions, such as the initial -1, are not written.
        if (mission >= 0) {
            String data = "";

            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.elementAt(i);
                long stamp = 0;
                if (e.date != null) {
                    stamp = e.date.getTime();
                }
                // One line per entry: score, quality, time, date in milliseconds or 0, file name
                // or the text null, and the award flag. File names from saveShot hold no spaces,
                // so each field stays one token for load.
                String row = e.score + " " + e.quality + " " + e.time + " " + stamp + " " + e.file + " " + e.award
                        + "\n";
                data += row;
            }

            SharedPreferences prefs = pam.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(HISCORES + mission, data);
            editor.commit();
        }
    }

    /**
     * load entries
     */
    void load(int mission) {

        // Reads exactly ten rows of six tokens each; StringTokenizer splits on both the spaces and
        // the newlines that save writes.
        entries.clear();
        SharedPreferences prefs = pam.getPreferences(Activity.MODE_PRIVATE);
        String data = prefs.getString(HISCORES + mission, null);

        if (data != null) {
            StringTokenizer st = new StringTokenizer(data);

            for (int i = 0; i < 10; i++) {
                String score = st.nextToken();
                String quality = st.nextToken();
                String time = st.nextToken();
                String stamp = st.nextToken();
                String file = st.nextToken();
                String award = st.nextToken();

                // A one-character stamp, the "0" that save writes for an entry without a date,
                // marks an empty slot; its other fields are dropped and a blank Entry is used
                // instead.
                if (stamp.length() > 1) {
                    entries.add(new Entry(mission, Integer.parseInt(score), Integer.parseInt(quality),
                            Integer.parseInt(time), new Date(Long.parseLong(stamp)), file, Boolean.parseBoolean(award)));
                } else {
                    entries.add(new Entry());
                }
            }
        } else {
            for (int i = 0; i < 10; i++) {
                entries.add(new Entry());
            }
        }

        currentMission = mission;
    }

    /**
     * load the best entries of all missions
     */
    void loadMix() {

        entries.clear();

        for (int i = 0; i < 10; i++) {
            entries.add(new Entry());
        }

        SharedPreferences prefs = pam.getPreferences(Activity.MODE_PRIVATE);

        // Scans missions 0 to 39 and places each stored row at the first rank it strictly beats,
        // starting from ten empty rows. Rows are inserted without removing any, so entries can
        // grow past ten; configure shows only the top ten.
        for (int m = 0; m < 40; m++) {

            String data = prefs.getString(HISCORES + m, null);

            if (data != null) {
                StringTokenizer st = new StringTokenizer(data);

                for (int i = 0; i < 10; i++) {
                    int scoreInt = Integer.parseInt(st.nextToken());
                    String quality = st.nextToken();
                    String time = st.nextToken();
                    String stamp = st.nextToken();
                    String file = st.nextToken();
                    String award = st.nextToken();

                    boolean hit = false;

                    if (stamp.length() > 1) {
                        for (int rank = 0; rank < 10; rank++) {
                            if (scoreInt > entries.elementAt(rank).score) {
                                entries.insertElementAt(new Entry(m, scoreInt, Integer.parseInt(quality), Integer
                                        .parseInt(time), new Date(Long.parseLong(stamp)), file, Boolean
                                        .parseBoolean(award)), rank);
                                hit = true;
                                break;
                            }
                        }
                    }

                    // entries of a mission are sorted, so the rest cannot make the top ten either
                    if (!hit) {
                        break;
                    }
                }
            }
        }

        currentMission = MIX;
    }

    /**
     * reset all high scores
     */
    void reset() {
        // Deletes every file in the app's private file list, not only photos, then writes ten
        // empty rows for each of the 40 missions. currentMission is left as it was, so the redraw
        // shows the empty table under the old title.
        entries.clear();

        String[] files = pam.fileList();
        for (int i = 0; i < files.length; i++) {
            pam.deleteFile(files[i]);
        }

        for (int i = 0; i < 10; i++) {
            entries.add(new Entry());
        }

        for (int m = 0; m < 40; m++) {
            save(m);
        }
        configure(-1);
    }

    /**
     * save a picture for the entry
     */
    void saveShot(Entry entry) {

        System.gc();
        Bitmap bitmap = pam.getShotView().getBitmap();

        // Images wider than 640 pixels are scaled to width 640 with the same aspect ratio; for
        // example, 1280 by 960 becomes 640 by 480.
        if (bitmap.getWidth() > 640) {
            int height = (int) (((double) bitmap.getHeight() / bitmap.getWidth()) * 640);
            bitmap = Bitmap.createScaledBitmap(bitmap, 640, height, false);
        }

        // The file name is built from the current time to the second. It contains no spaces, which
        // the row format in save relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH.mm.ss");
        String fileName = "Pam" + sdf.format(new Date()) + ".jpg";

        try {
            FileOutputStream fos = pam.openFileOutput(fileName, Activity.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            // Set only after a successful write; on failure the entry keeps a null file.
            entry.file = fileName;
        } catch (IOException ex) {
            Log.e("MissionFeedbackView", "savePic", ex);
        }
    }

    /**
     * remove a picture from an entry
     */
    void removeShot(Entry entry) {

        // Deletes the photo of an entry pushed out of the table; an entry with no file is left
        // alone.
        if (entry.file != null) {
            pam.deleteFile(entry.file);
            entry.file = null;
        }
    }

    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                FileInputStream fis = pam.openFileInput(source);
                if (fis != null) {
                    drawable = new BitmapDrawable(getResources(), fis);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            } catch (FileNotFoundException e) {
                Log.d("HiscoreView", "getDrawable FileNotFoundException");
                e.printStackTrace();

            } catch (IOException e) {
                Log.d("HiscoreView", "getDrawable IOException");
                e.printStackTrace();

            }
            source.compareTo("isologo.png");
            return drawable;
        }
    };

}
