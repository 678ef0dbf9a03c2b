/*
 * Drives the real game through Phone's simulated keys and checks the main menu, pause menu,
 * saving, best scores, Setup, Help, About and per-tick sound. Each test takes its game from
 * Phone.menu, play or newRun and keeps it in g. While the game is paused it sets game fields
 * directly, then resumes it, presses keys and asserts the state and menu index that result.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
	GameLoopThread g;

	/**
	 * Opens an existing store without creating it, so a name the game never made fails the test
	 * rather than reading 0.
	 */
	static int records(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	@Test
	public void mainMenuWrapsAndQuitEndsTheMidlet() {
		g = Phone.menu();
		// Up from item 0 wraps to the last item, index 6, and Down wraps back to 0.
		Phone.press(Phone.UP);
		assertEquals(6, g.canvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, g.canvas.menuIndex);
		// Item 6 quits, so the test waits until the emulator's current MIDlet is no longer the
		// game.
		Phone.press(Phone.UP, Phone.SELECT);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof FiremanMIDlet));
	}

	@Test
	public void pauseDoesNotChargeTheTimer() throws Exception {
		g = Phone.play(0, 0);
		Phone.pause();
		long left = g.timeLeft;
		// While paused, 800 ms pass with timeLeft unchanged; after resuming, 200 ms must cost
		// under 500 ms, so the paused time was not charged later.
		Thread.sleep(800);
		assertEquals(left, g.timeLeft);
		Phone.press(Phone.BACK);
		assertEquals(GameLoopThread.PLAYING_GAME, g.state);
		Thread.sleep(200);
		assertTrue(g.timeLeft > left - 500);
	}

	@Test
	public void pauseMenuResumesTriesAgainAndLeaves() {
		g = Phone.play(0, 0);
		// SELECT during play opens the pause menu, and SELECT on its first item resumes.
		Phone.press(Phone.SELECT);
		assertEquals(GameLoopThread.PAUSE_MENU, g.state);
		Phone.press(Phone.SELECT);
		assertEquals(GameLoopThread.PLAYING_GAME, g.state);
		Phone.pause();
		g.score = 99;
		// Resume, open the pause menu and take its second item: the level restarts, so the planted
		// score of 99 drops to 0.
		Phone.press(Phone.BACK, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME && g.score == 0);
		Phone.press(Phone.SELECT, Phone.UP, Phone.UP, Phone.SELECT);
		Phone.assertOnMenuItem(0);
	}

	@Test
	public void savedGameResumesInTheNextRunAndASecondSaveOverwrites() throws Exception {
		// On empty stores there is no save, so the second main menu item shows an info screen that
		// any key, here '1', closes.
		g = Phone.newRun(true);
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(GameLoopThread.INFOSCREEN, g.state);
		Phone.press('1');
		Phone.assertOnMenuItem(0);
		g = Phone.play(1, 1);
		// Saves twice, at levels 3 and 4, through the pause menu's third item; play goes on after
		// each save.
		for (int level = 3; level < 5; level++) {
			Phone.pause();
			g.level = level;
			g.lastScore = level * 40;
			Phone.press(Phone.BACK, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
			assertEquals(GameLoopThread.PLAYING_GAME, g.state);
		}
		// Two saves leave one record, so the second save overwrote the first.
		assertEquals(1, records("Save"));
		// A run on the same store id reads the save back, and the resumed score is lastScore, 4 *
		// 40 = 160, not score.
		g = Phone.newRun(false);
		assertTrue(g.hasSave);
		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME);
		assertEquals(1, g.world);
		assertEquals(1, g.stage);
		assertEquals(4, g.level);
		assertEquals(160, g.score);
		assertEquals(2, g.speed);
		assertEquals(13, g.remainingFires);
	}

	@Test
	public void newRecordIsNamedKeptAcrossRunsAndShown() throws Exception {
		g = Phone.newRun(true);
		// A fresh run already holds four best-score records.
		assertEquals(4, records("Score"));
		g = Phone.play(0, 0);
		Phone.pause();
		g.score = 250;
		// With 50 ms left, the timer runs out right after resuming, and 250 is a new best, so the
		// game asks for a name.
		g.timeLeft = 50;
		Phone.press(Phone.BACK);
		Phone.enterName("Ann");
		Phone.waitFor(() -> g.state == GameLoopThread.MAIN_MENU && Phone.midlet.display.getCurrent() == g.canvas);
		g = Phone.newRun(false);
		assertEquals("Ann", g.playerNames[0]);
		assertEquals(250, g.bestScores[0]);
		// Unfilled slots come back as the string "null".
		assertEquals("null", g.playerNames[2]);
		// Still four records, so the new best replaced a slot instead of adding one.
		assertEquals(4, records("Score"));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(GameLoopThread.BESTSCORE, g.state);
		Phone.press(Phone.DOWN);
		assertEquals(1, g.canvas.menuIndex);
		Phone.press(Phone.UP);
		assertEquals(0, g.canvas.menuIndex);
		Phone.press(Phone.BACK);
		Phone.assertOnMenuItem(2);
	}

	@Test
	public void setupTogglesSoundAndUploadThenReturnsToTheMenu() {
		g = Phone.menu();
		// Starting values are kept so the toggles are checked whatever state earlier tests left.
		boolean sound = g.soundOn, online = g.onlineMode;
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(GameLoopThread.GAME_SETUP, g.state);
		Phone.press(Phone.SELECT);
		assertEquals(!sound, g.soundOn);
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.BACK);
		assertEquals(!online, g.onlineMode);
		Phone.assertOnMenuItem(3);
	}

	@Test
	public void helpTurnsPagesWithWrapAndReturnsWhereItCameFrom() {
		g = Phone.menu();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(GameLoopThread.HELP_INFORMATION, g.state);
		Phone.press(Phone.UP);
		// Up from page 0 wraps to page 10.
		assertEquals(10, g.canvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, g.canvas.menuIndex);
		Phone.press(Phone.SELECT);
		Phone.assertOnMenuItem(4);
		g = Phone.play(0, 0);
		// Help opened from the pause menu records PAUSE_MENU in returnState; BACK goes back there
		// and clears it to 0.
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(GameLoopThread.PAUSE_MENU, g.returnState);
		Phone.press(Phone.BACK);
		assertEquals(GameLoopThread.PAUSE_MENU, g.state);
		assertEquals(0, g.returnState);
	}

	@Test
	public void aboutReturnsToTheMenuOnAnyKey() {
		g = Phone.menu();
		Phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(GameLoopThread.ABOUT, g.state);
		Phone.press('7');
		Phone.assertOnMenuItem(5);
	}

	@Test
	public void soundPlaysEachTickOnlyWhileSetupHasItOn() throws Exception {
		g = Phone.play(0, 0);
		g.soundOn = true;
		Phone.pause();
		// 14010 ms puts the next whole-second tick at 14000, below 15 s, where a tone with
		// priority 1 should start.
		g.timeLeft = 14010;
		g.player = null;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.player != null && g.soundPriority == 1);
		// From the pause menu this enters Setup, turns sound off and goes back to the pause menu.
		Phone.press(Phone.SELECT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT, Phone.SELECT, Phone.BACK);
		assertFalse(g.soundOn);
		assertEquals(GameLoopThread.PAUSE_MENU, g.state);
		g.timeLeft = 13010;
		g.player = null;
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(GameLoopThread.PLAYING_GAME, g.state);
		// The 13000 tick passes during the 300 ms, but player stays null, so no tone was made with
		// sound off.
		Thread.sleep(300);
		assertTrue(g.timeLeft < 13000);
		assertNull(g.player);
	}
}
