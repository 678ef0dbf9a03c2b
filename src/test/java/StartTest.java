import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void keySkipsALogoAndTheSplashEndsOnTheMainMenu() {
		Phone.launch();
		SplashCanvas splash = (SplashCanvas) Phone.midlet.display.getCurrent();
		assertEquals(1, splash.phase);
		Phone.press('5');
		assertEquals(2, splash.phase);
		Phone.waitFor(() -> Phone.midlet.game != null && Phone.midlet.display.getCurrent() == Phone.midlet.game.canvas);
		assertEquals(GameLoopThread.MAIN_MENU, Phone.midlet.game.state);
	}
}
