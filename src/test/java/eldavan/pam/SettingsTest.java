/*
 * Robolectric tests of the settings screen, all driving the activity `pam` set up by GameHarness.
 * They reach the screen from the options menu and from help, persist the global gallery switch,
 * and run the reset. settings() asserts the SETTINGS phase before it casts mainFrameContent, so
 * any helper call fails at once when another view is showing. press() clicks into the view's third
 * child, a row with OK first and reset second.
 */
package eldavan.pam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Test;

import eldavan.pamlite.R;

public class SettingsTest extends GameHarness {

	SettingsView settings() {
		assertEquals(PamActivity.Phase.SETTINGS, pam.phase);
		return (SettingsView) pam.mainFrameContent;
	}

	/** OK, or with ok false the reset. */
	void press(SettingsView view, boolean ok) {
		((ViewGroup) view.getChildAt(2)).getChildAt(ok ? 0 : 1).performClick();
	}

	@Test
	public void settingsOpenFromTheOptionsMenuAndFromHelp() {
		launch();
		assertTrue(shadowOf(pam).clickMenuItem(R.id.settings));
		settings();
		pam.onBackPressed();
		pam.menuMainView.listener.onHelp();
		// The help page is a ScrollView whose first child holds the rows; child 1 of the second
		// row is the control that leads to settings.
		ViewGroup help = (ViewGroup) ((ScrollView) ((ViewGroup) pam.mainFrameContent).getChildAt(0)).getChildAt(0);
		((ViewGroup) help.getChildAt(1)).getChildAt(1).performClick();
		settings();
	}

	@Test
	public void theGlobalGallerySwitchIsStoredAndOffSendsNoShotForRanking() throws Exception {
		launch();
		pam.toSettingsView();
		assertTrue(settings().global.isChecked());
		settings().global.setChecked(false);
		press(settings(), true);
		assertSame(pam.menuMainView, pam.mainFrameContent);
		assertNull(pam.gallery);

		// A fresh launch still has no gallery, so the stored switch, not just the in-memory state,
		// decides it.
		launch();
		assertNull(pam.gallery);
		play(0);
		shootIn(0);
		// With the switch off, a shot leaves the feedback's second row invisible.
		assertEquals(View.INVISIBLE, pam.feedbackView.row2.getVisibility());
		pam.onBackPressed();

		pam.toSettingsView();
		assertFalse(settings().global.isChecked());
		settings().global.setChecked(true);
		press(settings(), true);
		assertNotNull(pam.gallery);
		assertTrue(prefs().getBoolean(PamActivity.ENABLE_GLOBAL, false));
	}

	@Test
	public void resetClosesTheOpenedMissionsAndEmptiesTheLocalGalleries() throws Exception {
		// A nonzero open mission is stored first so that the reset's return to 0 can be seen.
		prefs().edit().putInt(PamActivity.OPEN_MISSION, 12).commit();
		launch();
		play(0);
		shootIn(0);
		pam.feedbackView.goonButton.performClick();
		// Going on after the shot leaves one local file, which the reset must delete.
		assertEquals(1, pam.fileList().length);

		pam.toSettingsView();
		press(settings(), false);
		assertSame(pam.menuMainView, pam.mainFrameContent);
		assertEquals(0, prefs().getInt(PamActivity.OPEN_MISSION, -1));
		assertFalse(pam.menuMainView.buttons[1].isEnabled());
		assertEquals(0, pam.fileList().length);
		// After the reset, the hiscore view shows no text for mission 0.
		pam.hiscoreView.setMission(0);
		assertEquals("", pam.hiscoreView.texts[0].getText().toString());
	}
}
