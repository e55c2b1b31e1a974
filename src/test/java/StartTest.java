/*
 * Follows one start from the splash screen through loading to the main menu. It checks
 * GameCanvas's static state at each step and reads one pixel to confirm that the loading bar is
 * drawn full.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
	@Test
	public void splashLoadingAndAKeyReachTheMainMenu() {
		Phone.start();
		Phone.until("splash", () -> GameCanvas.stateCodes[1] == 1, 5000);
		// A key on the splash moves splashStage from 1 to 2 at once.
		assertEquals(1, GameCanvas.splashStage);
		Phone.paint();
		Phone.press('5');
		assertEquals(2, GameCanvas.splashStage);

		Phone.until("loading screen", () -> GameCanvas.stateCodes[1] == 2, 20000);
		// Loading takes four steps, ending when loadProgress equals loadTotal. By then the three
		// text tables and the first resource hold their data.
		Phone.until("loading script run", () -> GameCanvas.loadProgress == GameCanvas.loadTotal, 5000);
		assertEquals(4, GameCanvas.loadTotal);
		for (int i = 0; i < 3; i++)
			assertNotNull(GameCanvas.textTables[i].strings);
		assertNotNull(GameCanvas.resources[0].data);
		Image loading = Phone.paint();
		// The corner pixel has the bar's colour 0xcccccc only when the bar is drawn at full
		// length.
		assertEquals("full loading bar", 0xcccccc,
				Phone.pixel(loading, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1));
		// The loading screen does not leave on its own: 300 ms later the state is still 2, until a
		// key is pressed.
		Phone.sleep(300);
		assertEquals("waits for a key", 2, GameCanvas.stateCodes[1]);

		Phone.press('5');
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 5000);
		assertEquals("开始游戏", GameCanvas.textTables[0].strings[GameCanvas.menuItems[1]]);
		Phone.paint();
	}
}
