/*
 * Covers menu navigation. The stored open mission decides which level and mission buttons are
 * enabled. The tests move between the main, mission and action menus, use Next, check the browser
 * intents for the galleries and the video menu item, read the help text, and check the
 * all-missions mix built from stored high-score rows. A last test presses back on each screen.
 * Buttons are reached by fixed child positions in each view.
 */
package eldavan.pam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;

import eldavan.pam.MenuActionView.Action;
import eldavan.pamlite.R;

public class MenuTest extends GameHarness {

	/**
	 * Checks only as many buttons as flags are given, so trailing buttons go unchecked. A failure
	 * names the button index.
	 */
	static void assertEnabled(MyButton[] buttons, boolean... enabled) {
		for (int i = 0; i < enabled.length; i++)
			assertEquals("button " + i, enabled[i], buttons[i].isEnabled());
	}

	@Test
	public void startShowsMainMenuWithLevelsOpenedAsStored() {
		launch();
		assertSame(pam.menuMainView, pam.mainFrameContent);
		assertEquals(pam.getString(R.string.app_name), ((TextView) pam.menuMainView.getChildAt(0)).getText().toString());
		// With nothing stored only level 1 opens. OPEN_MISSION 25 then enables level buttons 0 to
		// 2, since 25 / 10 = 2. The second launch builds a new activity that reads the updated
		// value.
		assertEnabled(pam.menuMainView.buttons, true, false, false, false);

		prefs().edit().putInt(PamActivity.OPEN_MISSION, 25).commit();
		launch();
		assertEnabled(pam.menuMainView.buttons, true, true, true, false);
	}

	@Test
	public void levelShowsItsTenMissionsUnopenedDisabledAndMainMenuReturns() {
		prefs().edit().putInt(PamActivity.OPEN_MISSION, 12).commit();
		launch();
		pam.menuMainView.buttons[1].performClick();
		assertSame(pam.menuMissionView, pam.mainFrameContent);
		assertEquals("11", pam.menuMissionView.buttons[0].getText().toString());
		assertEquals("20", pam.menuMissionView.buttons[9].getText().toString());
		// OPEN_MISSION 12 is the zero-based index of mission 13, so in level 2 (missions 11 to 20)
		// only buttons for 11, 12 and 13 are enabled.
		assertEnabled(pam.menuMissionView.buttons, true, true, true, false, false, false, false, false, false, false);

		pam.menuMissionView.buttons[2].performClick();
		assertSame(pam.menuActionView, pam.mainFrameContent);
		assertEquals("Mission #13", pam.menuActionView.title.getText().toString());
		// Menu on the action menu returns to the mission menu. The mission menu's fourth child is
		// a button back to the main menu.
		action(Action.MENU);
		assertSame(pam.menuMissionView, pam.mainFrameContent);
		((MyButton) pam.menuMissionView.getChildAt(3)).performClick();
		assertSame(pam.menuMainView, pam.mainFrameContent);
	}

	@Test
	public void nextIsOfferedOnlyBelowTheOpenMission() {
		prefs().edit().putInt(PamActivity.OPEN_MISSION, 1).commit();
		launch();
		toActionMenu(0);
		// Mission 1 (index 0) is below open mission index 1, so Next is enabled. After Next the
		// title is mission 2, which equals the open mission, so Next turns off.
		assertTrue(pam.menuActionView.nextButton.isEnabled());
		action(Action.NEXT);
		assertEquals("Mission #2", pam.menuActionView.title.getText().toString());
		assertFalse(pam.menuActionView.nextButton.isEnabled());
	}

	@Test
	public void browserLinksOpenTheGalleriesAndTheTrailer() {
		launch();
		toActionMenu(0);
		action(Action.GLOBAL_GALLERY);
		Intent intent = shadowOf(pam).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://gallery.example/pam/gallery.php?mission=0", intent.getDataString());

		// Two backs return from the action menu to the main menu. There the third button of the
		// third child opens the gallery page without a mission parameter.
		pam.onBackPressed();
		pam.onBackPressed();
		((MyButton) ((android.view.ViewGroup) pam.menuMainView.getChildAt(2)).getChildAt(2)).performClick();
		assertEquals("http://gallery.example/pam/gallery.php", shadowOf(pam).getNextStartedActivity().getDataString());

		assertTrue(shadowOf(pam).clickMenuItem(R.id.video));
		assertEquals("http://www.youtube.com/watch?v=4qJ6JzHiWQw", shadowOf(pam).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpShowsVersionedTextWithLinksAndBackReturns() {
		launch();
		((MyButton) ((android.view.ViewGroup) pam.menuMainView.getChildAt(2)).getChildAt(1)).performClick();
		assertTrue(pam.mainFrameContent instanceof HelpView);
		// On the help screen onPrepareOptionsMenu returns false, so no options menu is offered
		// there.
		assertFalse(pam.onPrepareOptionsMenu(null));
		android.view.ViewGroup vertical = (android.view.ViewGroup) ((ScrollView) ((HelpView) pam.mainFrameContent).getChildAt(0)).getChildAt(0);
		Spanned text = (Spanned) ((TextView) vertical.getChildAt(0)).getText();
		assertTrue(text.toString().contains("Version 1.0"));
		// The help text's links and its one inline image come out as spans in the first text view.
		assertEquals(4, text.getSpans(0, text.length(), URLSpan.class).length);
		assertEquals(1, text.getSpans(0, text.length(), android.text.style.ImageSpan.class).length);

		((MyButton) ((android.view.ViewGroup) vertical.getChildAt(1)).getChildAt(0)).performClick();
		assertSame(pam.menuMainView, pam.mainFrameContent);
	}

	static String row(int score, long stamp) {
		// Builds one stored row: the score, then fixed values that show as 80% and 0:20, the
		// stamp, null and false.
		return score + " 80 20 " + stamp + " null false\n";
	}

	@Test
	public void localMixGalleryRanksTheBestShotsOfAllMissions() {
		String empty = row(0, 0);
		// Missions 0 and 5 show as #1 and #6. The mix orders all shots by score: 900, 700, 500.
		// The zero-score padding rows produce no fourth line.
		prefs().edit().putString(HiscoreView.HISCORES + 0, row(900, 1000000) + row(500, 1000000) + empty.repeat(8))
				.putString(HiscoreView.HISCORES + 5, row(700, 2000000) + empty.repeat(9)).commit();
		launch();
		((MyButton) ((android.view.ViewGroup) pam.menuMainView.getChildAt(2)).getChildAt(0)).performClick();
		assertSame(pam.hiscoreView, pam.mainFrameContent);
		assertEquals("All Missions Mix", pam.hiscoreView.title.getText().toString());
		assertTrue(pam.hiscoreView.texts[0].getText().toString().startsWith("1. #1 80% (0:20) 900"));
		assertTrue(pam.hiscoreView.texts[1].getText().toString().startsWith("2. #6 80% (0:20) 700"));
		assertTrue(pam.hiscoreView.texts[2].getText().toString().startsWith("3. #1 80% (0:20) 500"));
		assertEquals("", pam.hiscoreView.texts[3].getText().toString());

		pam.hiscoreView.performClick();
		assertSame(pam.menuMainView, pam.mainFrameContent);
	}

	@Test
	public void backWalksEveryScreenToTheMainMenuAndThenLeaves() {
		launch();
		toActionMenu(0);
		action(Action.LOCAL_GALLERY);
		assertEquals("Mission #1", pam.hiscoreView.title.getText().toString());
		pam.onBackPressed();
		assertSame(pam.menuActionView, pam.mainFrameContent);
		pam.onBackPressed();
		assertSame(pam.menuMissionView, pam.mainFrameContent);
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);

		// Mix and help open through the main menu's listener and settings through toSettingsView.
		// Back from each returns to the main menu.
		pam.menuMainView.listener.onLocalMix();
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);
		pam.menuMainView.listener.onHelp();
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);
		pam.toSettingsView();
		pam.onBackPressed();
		assertSame(pam.menuMainView, pam.mainFrameContent);

		// Only back on the main menu itself finishes the activity.
		assertFalse(pam.isFinishing());
		pam.onBackPressed();
		assertTrue(pam.isFinishing());
	}
}
