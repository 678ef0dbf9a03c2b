/*
 * Checks starting the MIDlet: a key skips a splash logo, the splash ends on the main menu, and a
 * host pause and restart keep the same game, paused, on its canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void keySkipsALogoAndTheSplashEndsOnTheMainMenu() {
		Phone.launch();
		SplashCanvas splash = (SplashCanvas) Phone.midlet.display.getCurrent();
		assertEquals(1, splash.phase);
		// A key moves the splash from phase 1 to phase 2 at once.
		Phone.press('5');
		assertEquals(2, splash.phase);
		Phone.waitFor(() -> Phone.midlet.game != null && Phone.midlet.display.getCurrent() == Phone.midlet.game.canvas);
		assertEquals(GameLoopThread.MAIN_MENU, Phone.midlet.game.state);
	}

	@Test
	public void resumeAfterPauseGoesOnWithTheSameGame() throws Exception {
		GameLoopThread g = Phone.play(0, 0);
		Phone.pause();
		MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
		host.pauseApp();
		host.startApp();
		assertSame(g, Phone.midlet.game);
		assertSame(g.canvas, Phone.midlet.display.getCurrent());
		assertEquals(GameLoopThread.PAUSED, g.state);
	}
}
