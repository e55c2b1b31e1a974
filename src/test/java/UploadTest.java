/*
 * Tests the score upload by pointing the game's HTTP proxy at a local port, so whatever listens
 * there answers its requests. In name order, a runs with nothing listening, b with a socket that
 * accepts but never answers, and c with ScoreServer started as a separate process. The server
 * keeps its best scores across c's two uploads and is destroyed after the class.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
	private static String port;
	private static Process server;

	@BeforeClass
	public static void toMenu() throws IOException {
		// Binding port 0 gets a free port number, and the socket is closed at once so that later
		// tests can bind the port or leave it empty.
		try (ServerSocket free = new ServerSocket(0)) {
			port = String.valueOf(free.getLocalPort());
		}
		// the setting that points the game's host name at this machine, as ./play gives it
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		Phone.toMenu();
	}

	@AfterClass
	public static void stopServer() {
		// Only c sets server, so the process is destroyed only when c has started it.
		if (server != null)
			server.destroy();
	}

	/** Upload in the menu, the name typed in the form, OK: the ranking screen, still unsent. */
	private static void fillTheForm(String name, int total) {
		// Sets the score that the form shows, which is then checked as 分数: followed by the number.
		GameCanvas.totalScore = (short) total;
		// The fifth item, index 4, is upload, and '5' opens the name form in place of the canvas.
		Phone.pressUntil(Phone.RIGHT, "upload item", () -> GameCanvas.menuCursor == 4);
		Phone.press('5');
		Display display = Display.getDisplay(Phone.midlet);
		Phone.until("the form", () -> display.getCurrent() == GameCanvas.scoreForm, 3000);
		assertEquals("分数:" + total, ((StringItem) GameCanvas.scoreForm.get(0)).getText());
		GameCanvas.nameField.setString(name);
		// Fires OK through the display as a user would. The game returns to the canvas in state 4,
		// the ranking screen, with the typed name in playerName and nothing sent yet.
		Phone.display().commandAction(GameCanvas.okCommand, GameCanvas.scoreForm);
		Phone.until("the ranking screen", () -> display.getCurrent() == Phone.midlet.canvas, 3000);
		assertEquals(4, GameCanvas.stateCodes[1]);
		assertEquals(name, GameCanvas.playerName);
		Phone.paint();
	}

	@Test
	public void a_serverDownKeepsTheBusyNoticeUntilTheRightSoftKey() {
		fillTheForm("玩家：甲", 50);
		// The left soft key sends, and scoreStep goes to 1, the busy notice, at once. With nothing
		// listening, responseText stays null and scoreStep is still 1 after 300 ms. Only the right
		// soft key returns to the menu, resetting scoreStep to 0.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, GameCanvas.scoreStep);
		assertNull(GameCanvas.responseText);
		Phone.sleep(300);
		assertEquals("网络忙", 1, GameCanvas.scoreStep);
		Phone.paint();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);
		assertEquals(0, GameCanvas.scoreStep);
	}

	@Test
	public void b_aServerThatDoesNotAnswerLeavesTheKeysFree() throws IOException {
		// The socket is bound but never accepts, so the connection waits in the backlog and no
		// reply ever comes. The right soft key must still reach the main menu, which shows that
		// sending does not hold up key handling.
		try (ServerSocket silent = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getByName("127.0.0.1"))) {
			fillTheForm("玩家：丙", 70);
			Phone.press(Phone.SOFT_LEFT);
			Phone.until("the busy notice", () -> GameCanvas.scoreStep == 1, 1000);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);
		}
	}

	@Test
	public void c_uploadsShowTheRankingBestFirst() throws IOException {
		// Starts ScoreServer in its own JVM from its source file; the wait allows 30 s for it to
		// start listening.
		server = new ProcessBuilder("java", "stubs/score/ScoreServer.java", port).inheritIO().start();
		Phone.until("the score server", UploadTest::serverUp, 30000);

		fillTheForm("玩家：乙", 120);
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("the ranking", () -> GameCanvas.scoreStep == 2, 3000);
		// rankings holds names in row 0 and scores in row 1, as parsed from the reply.
		assertArrayEquals(new String[][] { { "玩家：乙" }, { "120" } }, GameCanvas.rankings);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);

		// A name with a space and & must be percent-encoded so that the & does not split the
		// query, and it must come back whole.
		fillTheForm("阿强 & 小明", 300);
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("the ranking", () -> GameCanvas.scoreStep == 2, 3000);
		// The server keeps both names, with the higher 300 first, and scrollText carries the
		// sender's place: first of two.
		assertArrayEquals(new String[][] { { "阿强 & 小明", "玩家：乙" }, { "300", "120" } }, GameCanvas.rankings);
		assertTrue(GameCanvas.scrollText, GameCanvas.scrollText.contains("排名第1，共2人"));
		Phone.paint();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);
	}

	private static boolean serverUp() {
		// Connecting succeeds once the server listens. The socket then closes without a request,
		// which the server's loop answers with a 404 or an error it prints, and it keeps serving.
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
