/*
 * Checks score uploads against a score server run as its own process on a free loopback port,
 * which the emulator's HTTP reaches through the proxy properties. Each accepted upload prints one
 * line that the tests read in order from the shared reader. Online mode is switched on through
 * Setup, and a port with no server is used to make an upload fail.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {
	static Process server;
	static BufferedReader kept;
	static int serverPort;
	GameLoopThread g;

	static int freePort() throws Exception {
		// Port 0 asks the system for a free port, and the socket is closed at once so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in score server and points the emulator's HTTP at it, as the README does. */
	@BeforeClass
	public static void startServer() throws Exception {
		serverPort = freePort();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/scoreserver/ScoreServer.java", "" + serverPort)
				.redirectErrorStream(true).start();
		kept = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The server's first line confirms that it is bound before any test sends to it.
		assertEquals("listening on " + serverPort, kept.readLine());
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** Turns Upload Score on in Setup and starts a time mode game. */
	void playOnline(int proxyPort) {
		// Each test sets the proxy port, so one that has no server makes the upload fail.
		System.setProperty("http.proxyPort", "" + proxyPort);
		g = Phone.menu();
		if (!g.onlineMode)
			Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.BACK);
		g = Phone.play(0, 0);
	}

	/** Passes the level and answers 1 to "Upload score in level?". */
	void passLevelAndUpload() {
		Phone.pause();
		g.remainingFires = 0;
		Phone.press(Phone.BACK);
		// subState 2 is where the level-up screen takes SELECT, which leads to the upload
		// question.
		Phone.waitFor(() -> g.state == GameLoopThread.LEVEL_UP && g.subState >= 2);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> g.state == GameLoopThread.ASKFORUPLOAD_LEVEL);
		Phone.press('1');
	}

	@Test
	public void newRecordIsUploadedWithItsName() throws Exception {
		Phone.newRun(true);
		playOnline(serverPort);
		Phone.pause();
		g.score = 300;
		g.timeLeft = 50;
		Phone.press(Phone.BACK);
		Phone.enterName("Bo");
		Phone.waitFor(() -> g.state == GameLoopThread.ASKFORUPLOAD && Phone.midlet.display.getCurrent() == g.canvas);
		Phone.press('1');
		Phone.waitFor(() -> g.subState > 1);
		assertEquals(2, g.subState);
		// A new record is sent with Gate -1, while a level upload sends Gate 1.
		assertEquals("rocket Bo 300 -1 0|0", kept.readLine());
		Phone.press('5');
		Phone.assertOnMenuItem(0);
	}

	@Test
	public void levelScoreIsUploadedAndTheNextLevelStarts() throws Exception {
		playOnline(serverPort);
		passLevelAndUpload();
		Phone.enterName("Cy");
		Phone.waitFor(() -> g.subState > 1);
		assertEquals(2, g.subState);
		assertEquals("rocket Cy 0 1 0|0", kept.readLine());
		Phone.press('5');
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME);
		assertEquals(2, g.level);
	}

	@Test
	public void uploadWithNoServerFailsAndTheGameGoesOn() throws Exception {
		playOnline(freePort());
		passLevelAndUpload();
		Phone.enterName("Di");
		Phone.waitFor(() -> g.subState > 1);
		// subState 3 marks a failed upload, and the game still goes on after a key.
		assertEquals(3, g.subState);
		Phone.press('5');
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME);
	}
}
