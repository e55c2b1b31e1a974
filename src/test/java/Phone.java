/*
 * Boots the game in MicroEmulator's headless mode and lets tests act like a player: keys sent
 * through DisplayAccess, dice with a fixed face, painting into an image, and waits that poll
 * GameCanvas's static fields. start must run first, because every other helper reaches the game
 * through the midlet field it sets. until asserts, so a wait that times out fails the calling test
 * with the reason it was given.
 */
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;

import static org.junit.Assert.assertTrue;

/** Runs Base in MicroEmulator's Headless in this JVM and gives it keys as the emulator does. */
final class Phone {
	/**
	 * Arrow key codes as the game receives them; number keys are sent as their characters, such as
	 * '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** The codes that the loaded device's SOFT1 and SOFT2 buttons send, as for a press on the phone. */
	static int SOFT_LEFT, SOFT_RIGHT;

	static Base midlet;

	static Base start() {
		// The --appclassloader system option loads Base from this JVM's class path, so the
		// GameCanvas statics that the tests read are the same ones the game changes.
		Headless.main(new String[] { "--device", "org/microemu/device/default/soft-keys.xml",
				"--appclassloader", "system", "Base" });
		// Waits up to ten seconds for Base to become the current MIDlet. Only then are the
		// soft-key codes read from the device described by the --device file.
		until("Base runs", () -> MIDletBridge.getCurrentMIDlet() instanceof Base, 10000);
		SOFT_LEFT = J2SEDeviceButtonsHelper.getButton(ButtonName.SOFT1).getKeyCode();
		SOFT_RIGHT = J2SEDeviceButtonsHelper.getButton(ButtonName.SOFT2).getKeyCode();
		// Keeps the instance for display(), paint() and the tests' checks against MIDletBridge.
		return midlet = (Base) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and takes it through the splash and the loading screen to the main menu. */
	static Base toMenu() {
		start();
		// Loading counts as done when stateCodes[1] is 2 and loadProgress equals loadTotal. The
		// '5' press then leaves the loading screen, and state 3 is the main menu.
		until("loading done", () -> GameCanvas.stateCodes[1] == 2
				&& GameCanvas.loadProgress == GameCanvas.loadTotal, 20000);
		press('5');
		until("main menu", () -> GameCanvas.stateCodes[1] == 3, 5000);
		return midlet;
	}

	/** Selects start in the main menu. */
	static void startGame() {
		// Works from any cursor position, since LEFT wraps around the six items. State 34 is the
		// play state that the tests wait on.
		pressUntil(LEFT, "start item", () -> GameCanvas.menuCursor == 0);
		press('5');
		until("play", () -> GameCanvas.stateCodes[1] == 34, 5000);
	}

	/** Starts a game and waits for the fight to begin. */
	static void startFight() {
		startGame();
		until("fight", () -> GameCanvas.enemyFighting, 20000);
	}

	/**
	 * Presses the key until the condition holds, six times at most: some fight keys act on every
	 * other press, and a menu has six items.
	 */
	static void pressUntil(int key, String what, BooleanSupplier condition) {
		// The condition is checked before each press, so no key is sent when it already holds. The
		// final until allows one more second and then fails with what if six presses were not
		// enough.
		for (int i = 0; i < 6 && !condition.getAsBoolean(); i++)
			press(key);
		until(what, condition, 1000);
	}

	/** Makes every roll of GameCanvas.random come out as face (1 to 10). */
	static void dice(final int face) {
		// Only nextInt is overridden, and it always returns face - 1; for dice(10) that is 9. The
		// static field is replaced, so the fixed face also holds for later tests in the same JVM
		// until dice is called again.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return face - 1;
			}
		};
	}

	static DisplayAccess display() {
		// The emulator's access to the MIDlet's display, through which keys and commands arrive as
		// they would from the device.
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Holds the key past one game tick, as a player does. */
	static void press(int key) {
		DisplayAccess display = display();
		// The key goes through the display, so the game handles it on the emulator's own thread.
		// The 150 ms pause after the release lets the release take effect before the next press.
		display.keyPressed(key);
		sleep(250);
		display.keyReleased(key);
		sleep(150);
	}

	/** Paints the canvas as it stands into an image of the screen's size. */
	static Image paint() {
		// Paints on the calling thread into an offscreen image, not onto the emulator's screen. A
		// test can then read pixels, as StartTest does, or just run the drawing code for the
		// current state.
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Graphics g = image.getGraphics();
		midlet.canvas.paint(g);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking off the alpha byte lets a pixel be compared with a plain RGB value such as
		// 0xcccccc.
		return rgb[0] & 0xffffff;
	}

	static void until(String what, BooleanSupplier condition, long millis) {
		// Polls every 50 ms until the condition holds or millis have passed, then checks once
		// more. A condition met right at the deadline still passes.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			sleep(50);
		assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Wraps the interrupt as an unchecked exception, so the helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
