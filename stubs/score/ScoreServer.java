/*
 * Stand-in for the game's score server (scores.example:8008), which can't be had: plain Java,
 * JDK only. It serves GET /gs/score_0928.php on this machine and takes requests in proxy form,
 * so the emulator reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * It keeps each name's best score and answers, in UTF-8, with the ranking as
 * GameCanvas.submitScore reads it: bg=names;scores (best first, at most l rows), then #ni= and a
 * notice with the sender's place.
 *
 * Run: java stubs/score/ScoreServer.java PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	private static final Map<String, Integer> best = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("score server on 127.0.0.1:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}
	}

	private static void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		// a request line is ASCII: the game percent-encodes a name's UTF-8 bytes
		String[] request = readLine(in).split(" ");
		while (!readLine(in).isEmpty())
			; // headers
		String target = request.length > 1 ? request[1] : "";
		int at = target.indexOf("/gs/score_0928.php");
		String status = "200 OK", reply = "";
		if (!request[0].equals("GET") || at < 0)
			status = "404 Not Found";
		else
			reply = rank(query(target.substring(at)));
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.US_ASCII);
	}

	/** The game percent-encodes & = # % + ?, space and the non-ASCII bytes of a value. */
	private static Map<String, String> query(String path) {
		Map<String, String> query = new HashMap<>();
		int q = path.indexOf('?');
		for (String pair : q < 0 ? new String[0] : path.substring(q + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String rank(Map<String, String> query) {
		// the reply's separators can't stand in a name
		String name = query.getOrDefault("ud", "").replaceAll("[,;#=]", " ").trim();
		int score = Integer.parseInt(query.getOrDefault("pn", "0"));
		int rows = Integer.parseInt(query.getOrDefault("l", "10"));
		synchronized (best) {
			best.merge(name, score, Math::max);
			List<Map.Entry<String, Integer>> ranking = new ArrayList<>(best.entrySet());
			ranking.sort((a, b) -> b.getValue() - a.getValue());
			StringBuilder names = new StringBuilder(), scores = new StringBuilder();
			int place = 0;
			for (int i = 0; i < ranking.size(); i++) {
				if (ranking.get(i).getKey().equals(name))
					place = i + 1;
				if (i < rows) {
					names.append(i > 0 ? "," : "").append(ranking.get(i).getKey());
					scores.append(i > 0 ? "," : "").append(ranking.get(i).getValue());
				}
			}
			return "bg=" + names + ";" + scores + "#ni=" + name + "，你的最好成绩" + best.get(name) + "分，排名第"
					+ place + "，共" + ranking.size() + "人";
		}
	}
}
