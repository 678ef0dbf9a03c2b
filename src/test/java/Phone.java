import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real FiremanMIDlet in MicroEmulator's headless host and presses keys as the host does. */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;
	/** The emulator id whose record stores the next launch uses; a new id gives empty stores. */
	static String store = "run" + System.nanoTime();
	static FiremanMIDlet midlet;
	static GameLoopThread game;

	/** Starts a new run of the MIDlet and returns while its splash shows. */
	static void launch() {
		if (game != null)
			game.state = GameLoopThread.MAIN_MENU; // the old run's loop idles
		game = null;
		FiremanMIDlet old = midlet;
		String[] args = {"--rms", "file", "--id", store, "--appclassloader", "system", "FiremanMIDlet"};
		new Thread(() -> Headless.main(args)).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FiremanMIDlet && MIDletBridge.getCurrentMIDlet() != old
				&& ((FiremanMIDlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof SplashCanvas);
		midlet = (FiremanMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** The running game on its main menu; a run is started where none runs. */
	static GameLoopThread menu() {
		if (game == null || MIDletBridge.getCurrentMIDlet() != midlet)
			return newRun(false);
		waitFor(() -> game.state != GameLoopThread.GAME_OVER); // its loop sleeps, then goes to the menu
		game.state = GameLoopThread.MAIN_MENU;
		game.canvas.menuIndex = 0;
		game.returnState = 0;
		midlet.display.setCurrent(game.canvas);
		return game;
	}

	/** A new run on its main menu, past the splash, on the last run's record stores or on empty ones. */
	static GameLoopThread newRun(boolean emptyStores) {
		if (emptyStores)
			store = "run" + System.nanoTime();
		launch();
		press('0', '0', '0');
		waitFor(() -> midlet.game != null && midlet.display.getCurrent() == midlet.game.canvas);
		game = midlet.game;
		return menu();
	}

	/** From the main menu: New game, then the mode and difficulty, until the level plays. */
	static GameLoopThread play(int world, int stage) {
		menu();
		press(SELECT);
		for (int i = 0; i < world; i++) press(DOWN);
		press(SELECT);
		for (int i = 0; i < stage; i++) press(DOWN);
		press(SELECT);
		waitFor(() -> game.state == GameLoopThread.PLAYING_GAME);
		return game;
	}

	static void assertOnMenuItem(int item) {
		assertEquals(GameLoopThread.MAIN_MENU, game.state);
		assertEquals(item, game.canvas.menuIndex);
	}

	/** Types the name into the NameForm that the game shows, and gives its ok command as the host does. */
	static void enterName(String name) {
		waitFor(() -> midlet.display.getCurrent() instanceof NameForm);
		NameForm form = (NameForm) midlet.display.getCurrent();
		form.nameField.setString(name);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(form.okCommand, form);
	}

	/** Pauses play with the right soft key, so the loop leaves the board alone. */
	static void pause() {
		press(BACK);
		waitFor(() -> game.state == GameLoopThread.PAUSED);
	}

	/**
	 * Hands the keys to the display as the host does, and waits until its event thread has run
	 * them and the repaints they asked for, or the MIDlet ended.
	 */
	static void press(int... keys) {
		for (int key : keys)
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			midlet.display.callSerially(done::countDown);
			waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
