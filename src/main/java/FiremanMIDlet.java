/*
 * Starts the MIDlet by showing the splash canvas and running it on its own thread, waits for that
 * thread to finish, then hands the display to a new game loop run on a second thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FiremanMIDlet extends MIDlet {
	SplashCanvas splash;
	Display       display;
	Thread        thread;
	GameLoopThread    game;
	public FiremanMIDlet() {
		display = Display.getDisplay(this);
		splash  = new SplashCanvas(); 	     
	}

	protected void destroyApp(boolean flag) {
	}

	protected void pauseApp() {
	}


	protected void startApp() {
		// A resume after pauseApp goes on with the game loop that already runs.
		if (game != null)
			return;
	    display.setCurrent(splash);
	    thread = new Thread(splash);
		thread.start();
		
		// The join holds startApp until the splash loop has stopped, and any interruption is
		// ignored.
		try { thread.join(); } catch (Exception ex) {}
		
		splash = null;
		thread = null;
		
		game = new GameLoopThread(this, display); 
		thread = new Thread(game);
		thread.start();
		
        System.gc();
	}
}
