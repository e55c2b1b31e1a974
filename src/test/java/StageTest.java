/*
 * Takes one game along the whole path with real key presses: stage one cleared, the reward and the
 * shop, stage two won, a new game reset, and a loss. Dice fixed at 10 make every punch land. The
 * tests depend on their name order, each starting where the last left the game.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	@BeforeClass
	public static void toMenu() {
		Phone.toMenu();
		Phone.dice(10);
	}

	/** Gives the enemy in the fight one hit point left and knocks it out. */
	private static void knockOut(int state) {
		GameCanvas.enemyHp = 10;
		// Keeps punching until stateCodes[1] reaches the expected state, since a fight key may
		// need two presses.
		Phone.pressUntil('5', "state " + state, () -> GameCanvas.stateCodes[1] == state);
	}

	@Test
	public void a_stageClearedGivesTheRewardThenTheShopThenStageTwo() {
		Phone.startFight();
		// enemyIndex 3 makes this the last enemy of stage one, so the knockout leads to the
		// reward, state 35.
		GameCanvas.enemyIndex = 3;
		knockOut(35);
		assertEquals(2, GameCanvas.level);
		// Coins start at 1000, as b checks, and the reward is 1000 times the new level 2, which
		// gives 3000. The light punch's 10 score goes into totalScore.
		assertEquals("1000 x stage", 3000, GameCanvas.coins);
		assertEquals(10, GameCanvas.totalScore);
		Phone.paint();

		// rewardState 2 is the shop. LEFT then '5' buys max hit points, 200 to 220 for 600 coins.
		// Three DOWNs reach the last row, which sets skillUnlocked3 for 900 coins, leaving 1500.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("shop", 2, GameCanvas.rewardState);
		Phone.paint();
		Phone.press(Phone.LEFT);
		Phone.press('5');
		assertEquals(220, GameCanvas.playerMaxHp);
		assertEquals(2400, GameCanvas.coins);
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press('5');
		assertTrue(GameCanvas.skillUnlocked3);
		assertEquals(1500, GameCanvas.coins);
		Phone.paint();

		// RIGHT picks continue, and '5' starts stage two with enemy type 2 and the score reset to
		// 0.
		Phone.press(Phone.RIGHT);
		Phone.press('5');
		Phone.until("stage 2", () -> GameCanvas.stateCodes[1] == 34, 3000);
		assertEquals(2, GameCanvas.enemyType);
		assertEquals(0, GameCanvas.score);
		Phone.until("fight", () -> GameCanvas.enemyFighting, 20000);
		Phone.paint();
	}

	@Test
	public void b_winAfterStageTwoThenANewGameStartsFromScratch() {
		// Here enemyIndex 5 is stage two's last enemy, so the knockout wins the game, state 37,
		// and totalScore grows to 20.
		GameCanvas.enemyIndex = 5;
		knockOut(37);
		assertEquals(20, GameCanvas.totalScore);
		Phone.paint();
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);

		// A new game starts from scratch: level, enemy type, max hit points, coins, totalScore and
		// bought skills are all reset.
		Phone.startFight();
		assertEquals(1, GameCanvas.level);
		assertEquals(1, GameCanvas.enemyType);
		assertEquals(200, GameCanvas.playerMaxHp);
		assertEquals(1000, GameCanvas.coins);
		assertEquals(0, GameCanvas.totalScore);
		assertFalse("bought skills are gone", GameCanvas.skillUnlocked3);
	}

	@Test
	public void c_lossWhenHitPointsRunOut() {
		// An enemy strike costs 10 hit points, as PlayTest shows, so with 10 left the next strike
		// ends the game in state 36, the loss.
		GameCanvas.playerHp = 10;
		Phone.until("lost", () -> GameCanvas.stateCodes[1] == 36, 8000);
		Phone.paint();
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("main menu", () -> GameCanvas.stateCodes[1] == 3, 2000);
	}
}
