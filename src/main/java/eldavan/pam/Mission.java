/*
 * Shows a target picture that the player must match with the camera, and scores how closely live
 * frames match it. factory picks a layout by mission number, fills the shape list, and renders it
 * at once into a bitmap that onDraw paints. start schedules a Critic every 250 ms. Each tick
 * registers a listener on the activity's shot view and asks the camera for one preview frame. The
 * listener judges that frame against every shape, averages the results into a quality percentage
 * and counts the clock down one second per four frames. shoot stops the timer and turns the last
 * quality and the time used into a score.
 */
package eldavan.pam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A View that only paints the shared bitmap. The picture itself is drawn once, by render at the
 * end of factory.
 */
public class Mission extends View {

    /**
     * Player-facing task text set by factory, such as "Red square on blue". It stays null if
     * factory matches no case.
     */
    String desc;
    /**
     * Target shapes. render draws them onto the one canvas in list order, and the Critic averages
     * the judge results over them.
     */
    Vector<PShape> shapes = new Vector<PShape>();
    /**
     * Static, so every Mission shares one bitmap. Its size is fixed by the width and height of the
     * first Mission ever built, and later missions only clear and redraw it.
     */
    static Bitmap bitmap = null;
    Canvas canvas = null;
    /**
     * A new Timer per mission. Once stop cancels it, it accepts no more tasks, so start cannot be
     * called again on the same Mission.
     */
    Timer timer = new Timer();
    Critic critic = null;
    PamActivity pam = null;
    /**
     * Index 0 is always the main colour of a description, 1 the second, 2 the third and 3 the
     * background in the four-colour cases. The constructor shuffles the order per mission, and the
     * four stay distinct because the shuffle only swaps entries.
     */
    PShape.PColor[] colors = {PShape.PColor.RED, PShape.PColor.GREEN, PShape.PColor.BLUE, PShape.PColor.YELLOW};
    /**
     * tLeft counts seconds left from 60. quality is the latest averaged judge value. counter
     * counts frames within the current second. missionNr is the zero-based mission number.
     */
    int tLeft = 60, quality = 0, score = 0, missionNr = 0, counter = 0;

    /**
     * Builds an empty mission with shuffled colours. The shapes and desc come only from factory,
     * so factory is the way to make a usable one.
     */
    Mission(Context context, int width, int height, PamActivity p, int nr) {
        super(context);
        // The first construction allocates the bitmap. Later ones reuse it and erase it to fully
        // transparent pixels, so nothing of the previous target remains before render draws the
        // new one.
        if (bitmap == null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        else bitmap.eraseColor(0);
        canvas = new Canvas(bitmap);
        pam = p;
        missionNr = nr;
        // shuffle the mission colors with two random swaps
        for (int i=0; i<2; i++) {
            // Each index lies in 0..3. For example, c1=0 and c2=3 swap red and yellow, giving
            // YELLOW, GREEN, BLUE, RED. When both indices match, that round changes nothing, so
            // the order can stay unshuffled.
            int c1 = (int)(Math.random()*4), c2 = (int)(Math.random()*4);
            if (c1 != c2) {
                PShape.PColor tmp = colors[c1];
                colors[c1] = colors[c2];
                colors[c2] = tmp;
            }
        }
    }
    /**
     * Draws every shape onto the canvas that wraps the shared bitmap. The view shows the result
     * only when onDraw next runs.
     */
    void render() {
        for (PShape shape : shapes) shape.draw(canvas);
    }
    /**
     * Schedules the critic with no delay and a 250 ms period, then resets the on-screen clock and
     * clears the quality readout. Each call makes a new Critic on the same timer, so one call per
     * mission is expected.
     */
    void start() {
        critic = new Critic();
        timer.schedule(critic,0,250);
        pam.getTimeView().setText("1:00");
        pam.getQualityView().setText("");
    }
    void stop() {
        // If start() never ran, critic is null. Cancelling stops any further frame requests, and
        // the cancelled timer ends its thread.
        if (critic != null) critic.cancel();
        timer.cancel();
    }
    /**
     * Freezes the timer first, so quality and tLeft no longer change while the score is computed
     * from them.
     */
    void shoot() {
        stop();
        // faster shots and later missions score higher
        score = (int)((double)quality * (2-(60-(double)tLeft)/120) * (missionNr+11) * 10);
    }
    /**
     * The parameter hides the field canvas. The field only draws into the bitmap, and this canvas
     * copies that bitmap to the screen at the top-left corner.
     */
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap,0,0,null);
    }
    /**
     * idx must be 0..3, the length of colors, or array indexing throws.
     */
    PShape.PColor color(int idx) {
        return colors[idx];
    }
    /**
     * Lower-case colour names for use in the middle of a description.
     */
    String colorStr(int idx) {
        String s;
        switch(colors[idx]) {
        case RED:
            s = "red";
            break;
        case GREEN:
            s = "green";
            break;
        case BLUE:
            s = "blue";
            break;
        case YELLOW:
            s = "yellow";
            break;
        default:
            s = "unknown";
        }
        return s;
    }
    /**
     * Capitalised colour names for descriptions that begin with a colour.
     */
    String colorStrC(int idx) {
        String s;
        switch(colors[idx]) {
        case RED:
            s = "Red";
            break;
        case GREEN:
            s = "Green";
            break;
        case BLUE:
            s = "Blue";
            break;
        case YELLOW:
            s = "Yellow";
            break;
        default:
            s = "Unknown";
        }
        return s;
    }
    /**
     * One-letter colour codes, joined by colorsCode.
     */
    String colorCode(int idx) {
        String s;
        switch(colors[idx]) {
        case RED:
            s = "r";
            break;
        case GREEN:
            s = "g";
            break;
        case BLUE:
            s = "b";
            break;
        case YELLOW:
            s = "y";
            break;
        default:
            s = "unknown";
        }
        return s;
    }
    /**
     * Creates mission nr (zero-based) at the given size and renders it immediately. The switch
     * uses nr+1, so mission 0 runs case 1. The cases are not in numeric order in the source, which
     * does not affect the switch. A value outside 1..40 leaves shapes empty and desc null.
     */
    static Mission factory(int nr, Context context, int width, int height, PamActivity pam) {
        Mission miss = new Mission(context,width,height,pam,nr);
        switch(nr+1) {
        case 1:
            // A single full-frame rectangle: the whole view must show colour 0. Its third and
            // fourth arguments are the width and height of the frame less one.
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(0),0));
            miss.desc = "Color "+miss.colorStr(0);
            break;
        case 2:
            // Two halves side by side. With width 800 the left starts at 0 and the right at 400,
            // each 399 wide.
            miss.shapes.add(new PRectangleShape(0,0,width/2-1,height-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/2,0,width/2-1,height-1,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.desc = "Colors "+miss.colorStr(0)+" and "+miss.colorStr(1);
            break;
        case 22:
            // Centred cross built from two overlapping bars in one colour. With width 800 and
            // height 600, this vertical bar starts at x 400-75=325 and y 300-240=60, and is 150
            // wide by 480 high. The horizontal bar swaps those sizes. height/5*2 divides before it
            // multiplies.
            miss.shapes.add(new PRectangleShape(width/2-height/8,height/2-height/5*2,height/4,height/5*4,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/2-height/5*2,height/2-height/8,height/5*4,height/4,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" cross";
            break;
        case 3:
            miss.shapes.add(new PRectangleShape(width/3,0,width/3,height-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.desc = "Vertical "+miss.colorStr(0)+" stripe";
            break;
        case 4:
            miss.shapes.add(new PRectangleShape(0,height/8*3,width-1,height/4,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = "Horizontal "+miss.colorStr(0)+" stripe";
            break;
        case 5:
            miss.shapes.add(new PCircleShape(width/2,height/2,height/3,miss.color(0),0));
            miss.desc = "One "+miss.colorStr(0)+" ball";
            break;
        case 6:
            // The square's side is two thirds of the height and it is centred, so with height 600
            // the side is 400, starting 200 left of centre.
            miss.shapes.add(new PRectangleShape(width/2-height/3,height/2-height/3,height/3*2,height/3*2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" square";
            break;
        case 7:
            miss.shapes.add(new PRectangleShape(width/2-width/3,height/2-height/3,width/3*2,height/3*2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" rectangle";
            break;
        case 8:
            // Three vertical thirds. The outer two use colour 1 and the middle uses colour 0,
            // matching "X stripe on Y".
            miss.shapes.add(new PRectangleShape(0,0,width/3-1,height-1,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/3,0,width/3-1,height-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/3*2,0,width/3,height-1,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.desc = miss.colorStrC(0)+" stripe on "+miss.colorStr(1);
            break;
        case 9:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height/8*3-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/8*3,width-1,height/4-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/8*5,width-1,height/8*3-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" stripe on "+miss.colorStr(1);
            break;
        case 10:
            miss.shapes.add(new PCircleShape(width/2,height/2,height/3,miss.color(0),0));
            // The circle is added before the full-frame background rectangle. Any difference in
            // how the BACKGROUND-flagged rectangle draws is handled inside PRectangleShape.
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND));
            miss.desc = miss.colorStrC(0)+" ball on "+miss.colorStr(1);
            break;
        case 11:
            miss.shapes.add(new PRectangleShape(width/2-height/3,height/2-height/3,height/3*2,height/3*2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND));
            miss.desc = miss.colorStrC(0)+" square on "+miss.colorStr(1);
            break;
        case 12:
            miss.shapes.add(new PRectangleShape(width/2-width/3,height/2-height/3,width/3*2,height/3*2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND));
            miss.desc = miss.colorStrC(0)+" rectangle on "+miss.colorStr(1);
            break;
        case 13:
            miss.shapes.add(new PHalfCircleShape(width/2,height/2,height/3,miss.color(0)));
            miss.desc = miss.colorStrC(0)+" half ball";
            break;
        case 14:
            miss.shapes.add(new PRectangleShape(0,0,width/3-1,height-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/3,0,width/3-1,height-1,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/3*2,0,width/3,height-1,miss.color(2),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.desc = "Colors "+miss.colorStr(0)+", "+miss.colorStr(1)+" and "+miss.colorStr(2);
            break;
        case 15:
            miss.shapes.add(new PRectangleShape(0,height/5,width-1,height/5,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/5*3,width-1,height/5,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = "Two horizontal "+miss.colorStr(0)+" stripes";
            break;
        case 16:
            miss.shapes.add(new PCircleShape(width/4,height/2,height/4,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/4*3,height/2,height/4,miss.color(0),0));
            miss.desc = "Two "+miss.colorStr(0)+" balls";
            break;
        case 17:
            // Two squares of side height/2, centred at a quarter and three quarters of the width.
            miss.shapes.add(new PRectangleShape(width/4-height/4,height/2-height/4,height/4*2,height/4*2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(width/4*3-height/4,height/2-height/4,height/4*2,height/4*2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = "Two "+miss.colorStr(0)+" squares";
            break;
        case 18:
            miss.shapes.add(new PRectangleShape(width/2-width/3,height/6,width/3*2,height/3-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(width/2-width/3,height/6*3,width/3*2,height/3,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" and "+miss.colorStr(1)+" rectangles";
            break;
        case 19:
            miss.shapes.add(new PRectangleShape(width/2-height/10,0,height/5,height-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(0,height/10*4,width-1,height/5,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" cross";
            break;
        case 20:
            // Five bands of height/5 each, alternating colour 1 and colour 0 from the top, which
            // gives two colour-0 stripes.
            miss.shapes.add(new PRectangleShape(0,0,width-1,height/5-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/5,width-1,height/5-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/5*2,width-1,height/5-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/5*3,width-1,height/5-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/5*4,width-1,height/5-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = "Two horizontal "+miss.colorStr(0)+" stripes on "+miss.colorStr(1);
            break;
        case 21:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),0));
            miss.shapes.add(new PCircleShape(width/4,height/2,height/4,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/4*3,height/2,height/4,miss.color(0),0));
            miss.desc = "Two "+miss.colorStr(0)+" balls on "+miss.colorStr(1);
            break;
        case 23:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND));
            miss.shapes.add(new PHalfCircleShape(width/2,height/2,height/3,miss.color(0)));
            miss.desc = miss.colorStrC(0)+" half ball on "+miss.colorStr(1);
            break;
        case 24:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(2),PRectangleShape.BACKGROUND));
            // Two squares of side height/2 that meet at the vertical centre line, left in colour 0
            // and right in colour 1.
            miss.shapes.add(new PRectangleShape(width/2-height/2,height/2-height/4,height/2,height/2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(width/2,height/2-height/4,height/2,height/2,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" and "+miss.colorStr(1)+" squares on "+miss.colorStr(2);
            break;
        case 25:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND|PRectangleShape.BACKGROUND_CORNERS));
            miss.shapes.add(new PRectangleShape(width/2-height/10,0,height/5,height-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(0,height/10*4,width-1,height/5,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" cross on "+miss.colorStr(1);
            break;
        case 26:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(2),PRectangleShape.BACKGROUND));
            miss.shapes.add(new PRectangleShape(width/2-width/3,height/6,width/3*2,height/3-1,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(width/2-width/3,height/6*3,width/3*2,height/3,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" and "+miss.colorStr(1)+" rectangles on "+miss.colorStr(2);
            break;
        case 27:
            miss.shapes.add(new PRectangleShape(0,height/7,width-1,height/7,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*3,width-1,height/7,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*5,width-1,height/7,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = "Three horizontal "+miss.colorStr(0)+" stripes";
            break;
        case 28:
            // Three balls of radius height/5. The outer two sit height/4 outside the third-lines
            // of the width, and the middle one sits at the centre.
            miss.shapes.add(new PCircleShape(width/3-height/4,height/2,height/5,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/5,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/3*2+height/4,height/2,height/5,miss.color(0),0));
            miss.desc = "Three "+miss.colorStr(0)+" balls";
            break;
        case 29:
            // Uses all four shuffled colours, with colour 3 as the background and the three
            // squares placed left to right in colours 0, 1 and 2.
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(3),PRectangleShape.BACKGROUND|PRectangleShape.BACKGROUND_CORNERS));
            miss.shapes.add(new PRectangleShape(width/2-height/4*3,height/2-height/4,height/2-1,height/2,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(width/2-height/4,height/2-height/4,height/2-1,height/2,miss.color(1),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(width/2+height/4,height/2-height/4,height/2,height/2,miss.color(2),PRectangleShape.CHECKOUT_LEFTRIGHT|PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+", "+miss.colorStr(1)+" and "+miss.colorStr(2)+" squares on "+miss.colorStr(3);
            break;
        case 30:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND));
            miss.shapes.add(new PRectangleShape(width/2-height/8,height/2-height/5*2,height/4,height/5*4,miss.color(0),PRectangleShape.CHECKOUT_LEFTRIGHT));
            miss.shapes.add(new PRectangleShape(width/2-height/5*2,height/2-height/8,height/5*4,height/4,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+" cross on "+miss.colorStr(1);
            break;
        case 31:
            // Both circles use colour 0. The donut shape comes from the flags on the outer circle
            // (radius height/3) and the inner circle (radius height/7), not from a second colour.
            miss.shapes.add(new PCircleShape(width/2,height/2,height/3,miss.color(0),PCircleShape.CHECKIN_NOCENTER));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/7,miss.color(0),PCircleShape.CHECKOUT_REVERSE));
            miss.desc = "One "+miss.colorStr(0)+" donut";
            break;
        case 32:
            // Seven bands of height/7 alternating colour 1 and colour 0, giving three colour-0
            // stripes. The last band is one pixel taller to reach the bottom edge.
            miss.shapes.add(new PRectangleShape(0,0,width-1,height/7-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7,width-1,height/7-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*2,width-1,height/7-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*3,width-1,height/7-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*4,width-1,height/7-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*5,width-1,height/7-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*6,width-1,height/7,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = "Three horizontal "+miss.colorStr(0)+" stripes on "+miss.colorStr(1);
            break;
        case 33:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),PRectangleShape.BACKGROUND));
            miss.shapes.add(new PCircleShape(width/3-height/4,height/2,height/5,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/5,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/3*2+height/4,height/2,height/5,miss.color(0),0));
            miss.desc = "Three "+miss.colorStr(0)+" balls on "+miss.colorStr(1);
            break;
        case 34:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(1),0));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/3,miss.color(0),PCircleShape.CHECKIN_NOCENTER));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/7,miss.color(0),PCircleShape.CHECKOUT_REVERSE));
            miss.desc = miss.colorStrC(0)+" donut on "+miss.colorStr(1);
            break;
        case 35:
            miss.shapes.add(new PRectangleShape(0,height/7,width-1,height/7,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*3,width-1,height/7,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*5,width-1,height/7,miss.color(2),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+", "+miss.colorStr(1)+" and "+miss.colorStr(2)+" horizontal stripes";
            break;
        case 36:
            miss.shapes.add(new PCircleShape(width/3-height/4,height/2,height/5,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/5,miss.color(1),0));
            miss.shapes.add(new PCircleShape(width/3*2+height/4,height/2,height/5,miss.color(2),0));
            miss.desc = miss.colorStrC(0)+", "+miss.colorStr(1)+" and "+miss.colorStr(2)+" balls";
            break;
        case 37:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(2),PRectangleShape.BACKGROUND));
            // Three layers: a background in colour 2, a ring in colour 1 and a solid centre ball
            // in colour 0.
            miss.shapes.add(new PCircleShape(width/2,height/2,height/3,miss.color(1),PCircleShape.CHECKIN_NOCENTER));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/7,miss.color(0),0));
            miss.desc = miss.colorStrC(0)+" ball on "+miss.colorStr(1)+" donut on "+miss.colorStr(2);
            break;
        case 38:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height/7-1,miss.color(3),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7,width-1,height/7-1,miss.color(0),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*2,width-1,height/7-1,miss.color(3),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*3,width-1,height/7-1,miss.color(1),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*4,width-1,height/7-1,miss.color(3),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*5,width-1,height/7-1,miss.color(2),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.shapes.add(new PRectangleShape(0,height/7*6,width-1,height/7,miss.color(3),PRectangleShape.CHECKOUT_ABOVEBELOW));
            miss.desc = miss.colorStrC(0)+", "+miss.colorStr(1)+" and "+miss.colorStr(2)+" stripes on "+miss.colorStr(3);
            break;
        case 39:
            miss.shapes.add(new PRectangleShape(0,0,width-1,height-1,miss.color(3),PRectangleShape.BACKGROUND|PRectangleShape.BACKGROUND_CORNERS));
            miss.shapes.add(new PCircleShape(width/3-height/4,height/2,height/5,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/2,height/2,height/5,miss.color(1),0));
            miss.shapes.add(new PCircleShape(width/3*2+height/4,height/2,height/5,miss.color(2),0));
            miss.desc = miss.colorStrC(0)+", "+miss.colorStr(1)+" and "+miss.colorStr(2)+" balls on "+miss.colorStr(3);
            break;
        case 40:
            // Two eyes of radius height/7, set height/3-height/7 either side of centre and
            // 2·height/7 above it. A half circle of radius height/3 forms the mouth.
            miss.shapes.add(new PCircleShape(width/2-height/3+height/7,height/2-height/7*2,height/7,miss.color(0),0));
            miss.shapes.add(new PCircleShape(width/2+height/3-height/7,height/2-height/7*2,height/7,miss.color(0),0));
            miss.shapes.add(new PHalfCircleShape(width/2,height/2,height/3,miss.color(0)));
            miss.desc = miss.colorStrC(0)+" smile face";
            break;
        }
        // Draws the chosen shapes into the shared bitmap before the view is shown, so onDraw has
        // the target ready.
        miss.render();
        return miss;
    }
    int getQuality() {
        return quality;
    }
    /**
     * Seconds counted so far, derived from the countdown. For example, tLeft 45 gives 15.
     */
    int getTime() {
        return 60-tLeft;
    }
    int getScore() {
        return score;
    }
    /**
     * Four letters giving the shuffled colour order. For example, the unshuffled order gives
     * "rgby".
     */
    String colorsCode() {
        return colorCode(0)+colorCode(1)+colorCode(2)+colorCode(3);
    }
    // runs every 250 ms: judges the latest camera frame, four runs count down one second
    class Critic extends TimerTask {
        /**
         * Each tick installs a fresh listener on the shot view and asks the camera for a single
         * preview frame delivered to that view. The countdown and quality only advance when a
         * frame arrives and gotShot runs. A tick with no camera requests no frame.
         */
        public void run() {
            pam.getShotView().setListener(new ShotView.ShotViewListener() {
                public void gotShot() {
                    quality = 0;
                    // Every shape judges the same frame bitmap, and the scores are summed.
                    for (PShape shape : shapes) quality += shape.judge(pam.getShotView().getBitmap());
                    // Integer mean over the shapes. For example, scores of 90, 70 and 80 give
                    // 240/3 = 80, shown as "80%".
                    quality /= shapes.size();
                    pam.getQualityView().setText(quality+"%");
                    // The clock follows frames, not wall time: four judged frames, about one
                    // second at the 250 ms period, remove one second and reset the frame count.
                    counter++;
                    if (counter == 4) {
                        tLeft--;
                        // Shows the remaining seconds after "0:", for example "0:45".
                        pam.getTimeView().setText("0:"+tLeft);
                        counter = 0;
                        // Once the countdown reaches zero, the activity plays its click sound and
                        // feedback on that frame.
                        if (tLeft <= 0) {
                            pam.playClickSound();
                            pam.play2Feedback();
                        }
                    }
                    // Only in the first mission, after ten counted seconds, the tap hint is shown.
                    // The check runs on every frame while tLeft is 50, so it may repeat.
                    if (missionNr == 0 && tLeft == 50) pam.tapHint.setVisibility(VISIBLE);
                }
            });
            // The camera may be null, for example when none is available. In that case this tick
            // requests no frame.
            Camera cam = pam.getCamera();
            if (cam != null) cam.setOneShotPreviewCallback(pam.getShotView());
        }
    }
}
