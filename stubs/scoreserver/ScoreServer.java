import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's score server, which is not part of this project. It listens on
 * loopback, takes GET /gamscore/addscore.asp?GameName=..&PlayerName=..&Score=..&Gate=..&Kind=..,
 * prints each accepted score as one line (game, name, score, gate, kind), its %XX escapes
 * decoded, and answers OK; a request with no PlayerName, or a Score that is not a number, is
 * answered ERROR.
 * The request line is read from the socket itself, because Kind carries a raw '|'.
 * Run: java stubs/scoreserver/ScoreServer.java PORT
 */
public class ScoreServer {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalPort());
		for (;;) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String request = in.readLine();
				for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
					;
				String body = request == null ? "ERROR" : answer(request);
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
						+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		}
	}

	/** Keeps the score that a request line carries and answers OK, or answers ERROR. */
	static String answer(String request) {
		String[] parts = request.split(" ");
		int query = parts.length == 3 ? parts[1].indexOf("/gamscore/addscore.asp?") : -1;
		if (!parts[0].equals("GET") || query < 0)
			return "ERROR";
		Map<String, String> params = new HashMap<>();
		for (String pair : parts[1].substring(query + "/gamscore/addscore.asp?".length()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String name = params.get("PlayerName");
		String score = params.get("Score");
		if (name == null || name.isEmpty() || score == null || !score.matches("-?\\d+"))
			return "ERROR";
		System.out.println(params.get("GameName") + " " + name + " " + score + " " + params.get("Gate") + " " + params.get("Kind"));
		return "OK";
	}
}
