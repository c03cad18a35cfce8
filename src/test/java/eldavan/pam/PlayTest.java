/*
 * Plays missions end to end with synthetic camera frames. The tests cover the statement countdown,
 * live quality and time while frames arrive, and shooting by tap or when time runs out. They also
 * check feedback scores, the local top ten and its photo, saving a decorated picture, and pausing
 * and resuming the camera. The rules for opening the next mission or level are checked last.
 * Frames are either solid mission colours or the mission's own picture drawn by GameHarness.paint.
 */
package eldavan.pam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import eldavan.pam.MenuActionView.Action;
import eldavan.pam.PamActivity.Phase;

public class PlayTest extends GameHarness {

	/** A frame of the mission's first colour. */
	Bitmap own() {
		// Mission 1 judges a solid frame in its first colour at 100%.
		return solid(rgb(pam.mission.color(0)));
	}

	static String text(android.widget.TextView view) {
		return view.getText().toString();
	}

	@Test
	public void missionOnePlaysFromStatementToFeedbackAndIntoTheLocalTopTen() throws Exception {
		launch();
		toActionMenu(0);
		action(Action.PLAY);
		idleFor(10);
		assertEquals(Phase.MISSION_STATEMENT, pam.phase);
		assertEquals("Mission 1", text(pam.missionStatement.missionNumber));
		assertEquals("5", text(pam.missionStatement.countNumber));
		idleFor(1000);
		assertEquals("4", text(pam.missionStatement.countNumber));

		pam.frameLayout.performClick();
		assertEquals(Phase.MISSION_PLAY, pam.phase);
		frame(own());
		assertEquals("100%", text(pam.quality));
		// missions 1 to 10 don't use their third colour
		frame(solid(rgb(pam.mission.color(2))));
		assertEquals("0%", text(pam.quality));
		assertEquals("1:00", text(pam.time));
		frame(own());
		frame(own());
		assertEquals("0:59", text(pam.time));

		shoot(own());
		assertEquals(Phase.MISSION_FEEDBACK, pam.phase);
		assertEquals("Quality 100% in 1 s", text(pam.feedbackView.quality));
		assertEquals("21908", text(pam.feedbackView.missionScore));

		pam.feedbackView.goonButton.performClick();
		assertSame(pam.hiscoreView, pam.mainFrameContent);
		// The top-ten row shows the time as minutes and unpadded seconds, 0:1. The shot's file
		// exists in app storage.
		assertTrue(text(pam.hiscoreView.texts[0]).startsWith("1. 100% (0:1) 21908"));
		assertTrue(pam.getFileStreamPath(pam.hiscoreView.entries.get(0).file).exists());
		assertNotNull(pam.hiscoreView.images[0].getDrawable());
		assertEquals(1, pam.openMission);
		assertEquals("Mission 2 opened.", ShadowToast.getTextOfLatestToast());
		assertTrue(pam.menuActionView.nextButton.isEnabled());
	}

	@Test
	public void aTopTenRowWhosePhotoWasNotWrittenShowsNoPhoto() throws Exception {
		launch();
		play(0);
		shootIn(0);
		pam.feedbackView.goonButton.performClick();
		assertNotNull(((BitmapDrawable) pam.hiscoreView.images[0].getDrawable()).getBitmap());
		// as when saveShot fails and the entry keeps no file
		pam.hiscoreView.entries.get(0).file = null;
		// configure(0) rebuilds row 0 from its entry. With no file the drawable holds no bitmap,
		// while the text is still shown.
		pam.hiscoreView.configure(0);
		assertNull(((BitmapDrawable) pam.hiscoreView.images[0].getDrawable()).getBitmap());
		assertTrue(text(pam.hiscoreView.texts[0]).startsWith("1. 100%"));
	}

	@Test
	public void statementStartsPlayAfterFiveSecondsAndBackLeavesStatementPlayAndFeedback() throws Exception {
		launch();
		toActionMenu(0);
		action(Action.PLAY);
		idleFor(10);
		// Back during the statement returns to the main menu and cancels the countdown: six
		// seconds later play still has not started.
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);
		idleFor(6000);
		assertEquals(Phase.MENU_MAIN, pam.phase);

		toActionMenu(0);
		action(Action.PLAY);
		idleFor(5000);
		assertEquals("0", text(pam.missionStatement.countNumber));
		assertEquals(Phase.MISSION_PLAY, pam.phase);
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);

		play(0);
		shoot(own());
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);
		assertEquals(-1, pam.frameLayout.indexOfChild(pam.feedbackView));
	}

	@Test
	public void timeRunningOutShoots() throws Exception {
		launch();
		play(0);
		frame(own());
		// With one unit of time left, the next frames use up the clock and move the game to
		// waiting for a shot. The frame after that is taken as the shot, reported at 60 s.
		pam.mission.tLeft = 1;
		for (int i = 0; i < 3; i++)
			frame(own());
		assertEquals(Phase.MISSION_WAITING_SHOT, pam.phase);
		frame(own());
		assertEquals(Phase.MISSION_FEEDBACK, pam.phase);
		assertEquals("Quality 100% in 60 s", text(pam.feedbackView.quality));
	}

	@Test
	public void savePicWritesTheDecoratedShotUnderDcimWithACupOnlyWhenRanked() throws Exception {
		launch();
		play(0);
		frame(own());
		shoot(solid(Color.BLUE));
		pam.feedbackView.saveButton.performClick();
		assertFalse(pam.feedbackView.saveButton.isEnabled());
		assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Pam").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		Bitmap pic = BitmapFactory.decodeStream(new java.io.FileInputStream(saved[0]));
		assertEquals(640, pic.getWidth());
		// At the cup's position the saved picture keeps the blue of the shot. getDecoratedBitmap
		// with second argument 3 puts a pixel of one fixed colour there instead.
		int cupPoint = pic.getPixel(640 - 38, 60);
		assertTrue(Color.blue(cupPoint) > 200 && Color.red(cupPoint) < 50);

		cupPoint = pam.getDecoratedBitmap(640, 3).getPixel(640 - 38, 60);
		assertEquals(0xffffc828, cupPoint);
	}

	@Test
	public void pausingDuringPlayAbandonsItAndReleasesTheCameraAndResumingReopensIt() throws Exception {
		launch();
		SurfaceHolder holder = pam.videoView.getHolder();
		// Called by hand. With a camera already set, it starts the preview.
		pam.videoView.surfaceCreated(holder);
		assertTrue(shadowOf(pam.camera).isPreviewing());
		play(0);
		frame(own());
		Camera before = pam.camera;
		// Pausing releases the camera and abandons play: the main menu shows and the mission view
		// leaves the frame layout. Resume hands a new camera to the camera view, and its preview
		// runs again because the view still holds the surface.
		controller.pause();
		assertTrue(shadowOf(before).isReleased());
		assertSame(pam.menuMainView, pam.mainFrameContent);
		assertEquals(-1, pam.frameLayout.indexOfChild(pam.mission));

		controller.resume();
		assertNotSame(before, pam.camera);
		assertSame(pam.camera, pam.videoView.camera);
		assertTrue(shadowOf(pam.camera).isPreviewing());
	}

	@Test
	public void seventyFivePercentOnTheHighestOpenMissionOpensTheNextLevel() throws Exception {
		prefs().edit().putInt(PamActivity.OPEN_MISSION, 9).commit();
		launch();
		assertFalse(pam.menuMainView.buttons[1].isEnabled());
		play(9);
		// The mission's own picture is painted at the play area's size, videoWidth by dispHeight,
		// so each shape lies where it judges.
		Bitmap picture = paint(pam.mission, pam.videoWidth, pam.dispHeight);
		frame(picture);
		assertTrue(text(pam.quality), Integer.parseInt(text(pam.quality).replace("%", "")) >= 75);
		shoot(picture);
		pam.feedbackView.goonButton.performClick();
		// OPEN_MISSION 9 is mission 10, the last of level 1. Reaching 75% there raises openMission
		// to 10, enables level 2 and stores the value.
		assertEquals(10, pam.openMission);
		assertEquals("Mission 11 opened.", ShadowToast.getTextOfLatestToast());
		assertTrue(pam.menuMainView.buttons[1].isEnabled());
		assertTrue(pam.menuActionView.nextButton.isEnabled());
		assertEquals(10, prefs().getInt(PamActivity.OPEN_MISSION, 0));
	}

	@Test
	public void onlyTheHighestOpenMissionOpensAndAPoorShotReturnsToTheActionMenu() throws Exception {
		prefs().edit().putInt(PamActivity.OPEN_MISSION, 2).commit();
		launch();
		play(0);
		shootIn(0);
		pam.feedbackView.goonButton.performClick();
		// Mission 1 is below open mission index 2, so even a good shot there leaves openMission at
		// 2.
		assertEquals(2, pam.openMission);

		pam.highscoreDone();
		// Two Next taps from mission 1 reach mission 3, the highest open one. There a third-colour
		// shot falls short of 75%, and go-on returns to the action menu without opening anything.
		action(Action.NEXT);
		action(Action.NEXT);
		playFromActionMenu();
		shootIn(2);
		assertEquals("(75% required to open next level)", text(pam.feedbackView.missionOpen));
		pam.feedbackView.goonButton.performClick();
		assertEquals(2, pam.openMission);
		assertSame(pam.menuActionView, pam.mainFrameContent);
	}
}
