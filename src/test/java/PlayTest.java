/*
 * Plays the first stage with real key presses: the intro and the fight, punches with fixed dice,
 * the enemy's strike, the in-play menu and the pause prompt. The tests run in name order on one
 * game. Test a starts the fight, b goes from that fight to the main menu, and c starts a fresh
 * fight of its own.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void toMenu() {
		Phone.toMenu();
	}

	@Test
	public void a_introThenFightWithKeysAndTheEnemyStrikingBack() {
		Phone.startGame();
		// Stage one begins with enemy type 1 and the player at 200 hit points.
		assertEquals(1, GameCanvas.enemyType);
		assertEquals(200, GameCanvas.playerHp);
		Phone.paint();
		// An enemy intro comes before the fight, and each phase is painted once to run its drawing
		// code.
		Phone.until("enemy intro", () -> GameCanvas.enemyIntro, 8000);
		Phone.paint();
		Phone.until("fight", () -> GameCanvas.enemyFighting, 12000);
		Phone.paint();

		// With every roll at 10 each punch lands. A light punch ('5') takes 10 hit points and
		// gives 10 score; a heavy one (LEFT) takes 20 and gives 15. That is 100 to 90 to 70 hit
		// points and 10 to 25 score.
		Phone.dice(10);
		GameCanvas.hitTimer = -100000; // the enemy's strike waits for the punches
		// pressUntil is used because a fight key may act only on every other press.
		Phone.pressUntil('5', "a light punch", () -> GameCanvas.enemyHp < 100);
		assertEquals(90, GameCanvas.enemyHp);
		assertEquals(10, GameCanvas.score);
		// Waits until playerAction is back to 1, the idle player, before the next attack.
		Phone.until("idle", () -> Phone.midlet.canvas.playerAction == 1, 5000);
		Phone.pressUntil(Phone.LEFT, "a heavy punch", () -> GameCanvas.enemyHp < 90);
		assertEquals(70, GameCanvas.enemyHp);
		assertEquals(25, GameCanvas.score);
		Phone.paint();

		// Hit points and score are saved before the strike is let through, because its cost is
		// checked against them: 10 of each.
		short hp = GameCanvas.playerHp, score = GameCanvas.score;
		GameCanvas.hitTimer = 0;
		Phone.until("the enemy strikes", () -> GameCanvas.playerHp < hp, 8000);
		assertEquals(hp - 10, GameCanvas.playerHp);
		assertEquals(score - 10, GameCanvas.score);
		assertTrue("drops shown", GameCanvas.showItems);
		Phone.paint();
	}

	@Test
	public void b_inPlayMenuContinuesOrExitsToTheMainMenu() {
		// The left soft key in play opens the in-play menu: state 3 with subMenuOpen set, and a
		// continue item where the main menu has start.
		Phone.pressUntil(Phone.SOFT_LEFT, "in-play menu", () -> GameCanvas.stateCodes[1] == 3);
		assertTrue(GameCanvas.subMenuOpen);
		assertEquals("继续游戏", GameCanvas.textTables[0].strings[GameCanvas.menuItems[1]]);
		Phone.paint();
		// '5' on continue returns to state 34 with the fight still on.
		Phone.press('5');
		Phone.until("back in the fight", () -> GameCanvas.stateCodes[1] == 34, 2000);
		assertTrue(GameCanvas.enemyFighting);

		Phone.pressUntil(Phone.SOFT_LEFT, "in-play menu", () -> GameCanvas.stateCodes[1] == 3);
		// LEFT wraps from continue to the last item, which leads to the main menu: subMenuOpen is
		// cleared and the start label is back.
		Phone.press(Phone.LEFT);
		Phone.press('5');
		Phone.until("main menu", () -> !GameCanvas.subMenuOpen && GameCanvas.stateCodes[1] == 3, 2000);
		assertEquals("开始游戏", GameCanvas.textTables[0].strings[GameCanvas.menuItems[1]]);
	}

	@Test
	public void c_pausePromptFreezesTheFight() {
		Phone.startFight();
		// Showing a Form over the canvas makes the game's hideNotify open the prompt, state 38.
		Display display = Display.getDisplay(Phone.midlet);
		display.setCurrent(new Form("来电"));
		Phone.until("prompt on hideNotify", () -> GameCanvas.stateCodes[1] == 38, 2000);
		display.setCurrent(Phone.midlet.canvas);
		// Even with the canvas shown again, actionTick must not move in 400 ms while the prompt is
		// up.
		int tick = GameCanvas.actionTick;
		Phone.sleep(400);
		assertEquals("frozen", tick, GameCanvas.actionTick);
		Phone.paint();
		// The right soft key on the prompt resumes play.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until("back to play", () -> GameCanvas.stateCodes[1] == 34, 2000);

		// In play the right soft key opens the same prompt. '5' on the prompt quits straight to
		// the main menu, not to the in-play menu.
		Phone.pressUntil(Phone.SOFT_RIGHT, "prompt", () -> GameCanvas.stateCodes[1] == 38);
		Phone.press('5');
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);
		assertFalse(GameCanvas.subMenuOpen);
	}
}
