/*
 * Runs the global gallery flow against a local GalleryServer that each test starts and stops. A
 * qualifying shot is ranked on the server, the player edits details, the shot is uploaded and its
 * local top-ten entry gets a cup. Stopping the server mid-flow brings up the retry and give-up
 * dialogs. A second HTTP server serves a truncated limits page. The helpers poll while the main
 * looper runs what background work posts, and they reach buttons by their position in the view
 * tree.
 */
package eldavan.pam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import eldavan.pam.PamActivity.Phase;
import gallery.GalleryServer;

public class GlobalGalleryTest extends GameHarness {

	GalleryServer server;

	@Before
	public void serve() throws IOException {
		// A fresh server for each test. The tests also call start again on this same object after
		// stopping it.
		server = new GalleryServer().start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Launches and waits until the stand-in's limits are stored. */
	void launchWithLimits() throws Exception {
		launch();
		waitFor(() -> prefs().getString(GlobalGallery.GLOBAL_LIMITS, null) != null);
	}

	String rankText() {
		return pam.feedbackView.globalRank.getText().toString();
	}

	/** The details screen's OK. */
	void ok() {
		((ViewGroup) ((ViewGroup) pam.globalDetailsView.getChildAt(0)).getChildAt(4)).getChildAt(0).performClick();
	}

	/**
	 * Polls until the latest alert dialog carries exactly this message, because the failure is
	 * reported from background work only once the main looper runs it. Every failure dialog must
	 * offer Give up as its negative button.
	 */
	AlertDialog dialog(String message) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Give up", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	/**
	 * The server is restarted before the positive button is pressed, so the repeated request finds
	 * it listening.
	 */
	void retry(String message) throws Exception {
		AlertDialog dialog = dialog(message);
		server.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Give up must land on the high-score screen. highscoreDone is then called directly to move on
	 * from it.
	 */
	void giveUp(String message) throws Exception {
		dialog(message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertSame(pam.hiscoreView, pam.mainFrameContent);
		pam.highscoreDone();
	}

	boolean uploaded() {
		return "Upload succeeded".equals(pam.globalUploadingView.info.getText().toString());
	}

	@Test
	public void aQualifyingShotIsRankedDetailedAndUploadedAndItsLocalEntryGetsTheCup() throws Exception {
		prefs().edit().putString(GlobalDetailsView.GLOBAL_DETAILS, "Ann\nOslo").commit();
		launchWithLimits();
		play(0);
		shootIn(0);
		assertEquals(41, prefs().getString(GlobalGallery.GLOBAL_LIMITS, "").split(" ").length);
		// While the rank check runs, the limit shows a placeholder and go-on stays disabled, so
		// the feedback screen cannot be left before the answer.
		assertEquals("Checking..", pam.feedbackView.globalLimit.getText().toString());
		assertFalse(pam.feedbackView.goonButton.isEnabled());
		waitFor(() -> pam.feedbackView.row3.getVisibility() == View.VISIBLE);
		assertEquals("1.", rankText());
		assertEquals("0", pam.feedbackView.globalLimit.getText().toString());

		pam.feedbackView.goonButton.performClick();
		assertEquals(Phase.GLOBAL_DETAILS, pam.phase);
		assertEquals("Ann", pam.globalDetailsView.name.getText().toString());
		assertEquals("Oslo", pam.globalDetailsView.location.getText().toString());
		// The name is cleared and a comment is set. The upload's fields must then carry an empty
		// name, the kept location, and the comment URL-encoded with its space as %20.
		pam.globalDetailsView.name.setText("");
		pam.globalDetailsView.comment.setText("Found it");
		ok();
		assertFalse(pam.globalUploadingView.goonButton.isEnabled());
		waitFor(this::uploaded);
		assertTrue(pam.globalUploadingView.goonButton.isEnabled());

		GalleryServer.Upload upload = server.uploads(0).get(0);
		// 0xff 0xd8 is the JPEG start-of-image marker, so the uploaded shot must be JPEG data.
		assertEquals((byte) 0xff, upload.jpeg[0]);
		assertEquals((byte) 0xd8, upload.jpeg[1]);
		Map<String, String> fields = upload.fields;
		assertEquals("", fields.get("name"));
		assertEquals("Oslo", fields.get("location"));
		assertEquals("Found%20it", fields.get("comment"));
		assertEquals("100", fields.get("quality"));
		assertEquals("" + pam.mission.getScore(), fields.get("score"));
		assertEquals(pam.mission.colorsCode(), fields.get("colors"));

		pam.globalUploadingView.goonButton.performClick();
		assertSame(pam.hiscoreView, pam.mainFrameContent);
		assertTrue(pam.hiscoreView.entries.get(0).award);
		assertNotNull(pam.hiscoreView.cups[0].getDrawable());
		GlobalDetailsView reloaded = new GlobalDetailsView(pam);
		assertEquals("", reloaded.name.getText().toString());
		assertEquals("Oslo", reloaded.location.getText().toString());
	}

	@Test
	public void withTheStandInDownTheRankCheckAndTheUploadOfferRetry() throws Exception {
		launchWithLimits();
		// The server stops only after the limits have been cached, so the first request to fail is
		// the rank check. The second stop before OK makes the upload fail in turn.
		server.stop();
		play(0);
		shootIn(0);
		retry("Failed to check from server");
		waitFor(() -> "1.".equals(rankText()));

		pam.feedbackView.goonButton.performClick();
		server.stop();
		ok();
		retry("Failed to upload to server");
		waitFor(this::uploaded);
		assertEquals(1, server.uploads(0).size());
		pam.onBackPressed();
		assertSame(pam.hiscoreView, pam.mainFrameContent);
		assertEquals(-1, pam.frameLayout.indexOfChild(pam.globalUploadingView));
	}

	@Test
	public void aShotUnderTheLimitShowsTheLimitWithoutARankCheck() throws Exception {
		launchWithLimits();
		play(0);
		// A shot in the mission's third colour does not reach the shown limit, so no rank check
		// starts: the bar and third row stay invisible and go-on is enabled at once.
		shootIn(2);
		assertEquals("0", pam.feedbackView.globalLimit.getText().toString());
		assertEquals(View.INVISIBLE, pam.feedbackView.bar.getVisibility());
		assertEquals(View.INVISIBLE, pam.feedbackView.row3.getVisibility());
		assertTrue(pam.feedbackView.goonButton.isEnabled());
	}

	@Test
	public void givingUpLeavesTheShotBehindAndTheNextMissionPlays() throws Exception {
		launchWithLimits();
		server.stop();
		play(0);
		shootIn(0);
		giveUp("Failed to check from server");
		assertEquals(pam.mission.getScore(), pam.hiscoreView.entries.get(0).score);
		assertEquals(1, pam.openMission);

		server.start();
		playFromActionMenu();
		shootIn(0);
		waitFor(() -> "1.".equals(rankText()));
		pam.feedbackView.goonButton.performClick();
		server.stop();
		ok();
		giveUp("Failed to upload to server");

		playFromActionMenu();
		shootIn(2);
		assertEquals(Phase.MISSION_FEEDBACK, pam.phase);
		server.start();
	}

	@Test
	public void aLimitsPageWithAOneTokenLineKeepsTheCachedLimits() throws Exception {
		launchWithLimits();
		String cached = prefs().getString(GlobalGallery.GLOBAL_LIMITS, null);
		server.stop();
		// Answers the limits path with a two-byte body, a single token and a newline, to see how
		// the download handles a short page.
		HttpServer truncated = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		truncated.createContext("/pam/limits.php", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("0\n".getBytes());
			ex.close();
		});
		truncated.start();
		try {
			// doInBackground runs synchronously on the test thread. The finally block restores the
			// usual server even if the call throws.
			pam.gallery.new DownloadLimitsTask().doInBackground();
		} finally {
			truncated.stop(0);
			server.start();
		}
		// The short page is rejected: the cached string is unchanged and mission 0's limit still
		// reads 0.
		assertEquals(cached, prefs().getString(GlobalGallery.GLOBAL_LIMITS, null));
		assertEquals(0, pam.gallery.limitOf(0));
	}
}
