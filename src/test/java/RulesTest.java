/*
 * Checks the game's rules by calling the canvas's key handlers directly on the test thread and
 * setting GameCanvas's static fields, so fixed dice rather than timing decide each outcome. One
 * fight, started once, serves all four tests in name order. Test a ends by knocking out the first
 * enemy, b fights the next one, c clears the stage into the reward screen, and d shops from there.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of fights, the enemy's strikes, stage progression and the shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	private static GameCanvas canvas;

	@BeforeClass
	public static void toFight() {
		canvas = Phone.toMenu().canvas;
		Phone.startFight();
		GameCanvas.hitTimer = -100000; // no strike back until a test asks for one
	}

	private static void key(int code) {
		// Press and release happen back to back on this thread, so the tests check the result on
		// the very next line.
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** A fight key from an idle player, with the press counters set so that it acts. */
	private static void fightKey(int code, int face) {
		// playerAction 1 is the idle player. The two timers are preset so the key takes effect on
		// this press: kickTimer is 1 for '5' and 0 for the other keys, and punchTimer is 2.
		Phone.dice(face);
		canvas.playerAction = 1;
		GameCanvas.kickTimer = code == '5' ? 1 : 0;
		GameCanvas.punchTimer = 2;
		key(code);
	}

	@Test
	public void a_hitsMissesCombosSkillsAndAKnockOut() {
		GameCanvas.enemyHp = 100;
		GameCanvas.score = 0;
		GameCanvas.comboCount = 0;
		// At face 2 the light punch is dodged (enemyAction 4) and does no damage. At face 3 it
		// lands for 10 each time, taking 100 to 80 and score 0 to 20. The third landing in a row
		// scores 15, which makes 35.
		fightKey('5', 2);
		assertEquals("dodged", 4, canvas.enemyAction);
		assertEquals(100, GameCanvas.enemyHp);
		fightKey('5', 3);
		fightKey('5', 3);
		assertEquals(80, GameCanvas.enemyHp);
		assertEquals(20, GameCanvas.score);
		fightKey('5', 3);
		assertEquals("third of a combo", 35, GameCanvas.score);

		// The heavy punch misses at face 6 and lands at face 7 for 20, taking 70 to 50, and scores
		// 22 (35 to 57). The hit also brings energy from 95 to maxEnergy and sets superReady.
		fightKey('4', 6);
		assertEquals("heavy punch missed", 70, GameCanvas.enemyHp);
		GameCanvas.energy = 95;
		fightKey('4', 7);
		assertEquals(50, GameCanvas.enemyHp);
		assertEquals(57, GameCanvas.score);
		assertEquals(GameCanvas.maxEnergy, GameCanvas.energy);
		assertTrue(GameCanvas.superReady);

		// '1' and '3' do nothing until skillUnlocked3 and skillUnlocked2 are set. After that, '1'
		// takes 30 hit points (50 to 20) for 25 energy (30 to 5), and '3' takes 20 hit points for
		// 20 energy.
		GameCanvas.energy = 30;
		fightKey('1', 10);
		fightKey('3', 10);
		assertEquals("skills not bought", 50, GameCanvas.enemyHp);
		GameCanvas.skillUnlocked3 = true;
		fightKey('1', 10);
		assertEquals(20, GameCanvas.enemyHp);
		assertEquals(5, GameCanvas.energy);
		GameCanvas.skillUnlocked2 = true;
		GameCanvas.energy = 30;
		GameCanvas.enemyHp = 50;
		fightKey('3', 10);
		assertEquals(30, GameCanvas.enemyHp);
		assertEquals("the gun costs 20", 10, GameCanvas.energy);
		// The unlocks are cleared again, so d's check that an unaffordable skill stays locked
		// starts from false.
		GameCanvas.skillUnlocked2 = GameCanvas.skillUnlocked3 = false;

		// A landing blow at 10 hit points knocks the enemy out (enemyAction 7) and moves
		// enemyIndex to 1. The next enemy arrives with 100 hit points, still on level 1.
		GameCanvas.enemyHp = 10;
		fightKey('5', 10);
		assertEquals(7, canvas.enemyAction);
		assertEquals(1, GameCanvas.enemyIndex);
		Phone.until("the next enemy", () -> GameCanvas.enemyAlive && GameCanvas.enemyHp == 100, 5000);
		assertEquals(1, GameCanvas.level);
	}

	@Test
	public void b_strikesCostHpAndScoreDownToZeroButNotWhileGuarding() {
		// Waits for the second enemy's fight, because a ended on a knockout.
		Phone.until("fight", () -> GameCanvas.enemyFighting, 20000);
		GameCanvas.playerHp = 200;
		GameCanvas.score = 5;
		// playerAction 8 is guarding. hitTimer 31 makes a strike come within the two-second wait,
		// and with the guard hit points stay at 200.
		canvas.playerAction = 8;
		canvas.enemyAction = 0;
		GameCanvas.hitTimer = 31;
		Phone.until("a strike", () -> canvas.enemyAction == 2, 2000);
		assertEquals("guarded", 200, GameCanvas.playerHp);

		// Unguarded, the strike costs 10 hit points, and score 5 stops at 0 rather than going to
		// -5. hitTimer is then pushed back so no strike lands during the next tests.
		canvas.playerAction = 1;
		canvas.enemyAction = 0;
		Phone.until("a strike", () -> GameCanvas.playerHp < 200, 2000);
		assertEquals(190, GameCanvas.playerHp);
		assertEquals(0, GameCanvas.score);
		GameCanvas.hitTimer = -100000;
	}

	@Test
	public void c_lastEnemyClearsTheStageAndCoinsStopAt9999() {
		// enemyIndex 3 makes this the stage's last enemy, so the knockout leads to the reward,
		// state 35. Level becomes 2, enemyIndex 0, and hit points refill. Coins of 9500 plus the
		// stage reward would pass 9999, so they stop there.
		GameCanvas.enemyIndex = 3;
		GameCanvas.coins = 9500;
		GameCanvas.totalScore = 100;
		GameCanvas.enemyHp = 10;
		fightKey('5', 10);
		Phone.until("reward", () -> GameCanvas.stateCodes[1] == 35, 3000);
		assertEquals(2, GameCanvas.level);
		assertEquals(0, GameCanvas.enemyIndex);
		assertEquals(9999, GameCanvas.coins);
		assertEquals(100 + GameCanvas.score, GameCanvas.totalScore);
		assertEquals(GameCanvas.playerMaxHp, GameCanvas.playerHp);
	}

	@Test
	public void d_shopSellsWithinCoinsAndPerItemLimits() {
		// The right soft key takes the reward screen to the shop's choice.
		key(Phone.SOFT_RIGHT);
		key(Phone.LEFT); // buy, not continue
		short maxHp = GameCanvas.playerMaxHp, maxEnergy = GameCanvas.maxEnergy;
		// Max hit points sell only four times, 20 each for 600 coins; the fifth press is refused.
		for (int i = 0; i < 5; i++)
			key('5');
		assertEquals(maxHp + 4 * 20, GameCanvas.playerMaxHp);
		key(Phone.DOWN);
		// Energy sells three times out of four presses, 5 each for 500, and the third row sells
		// once for 800. That leaves 9999 - 2400 - 1500 - 800 = 5299 coins.
		for (int i = 0; i < 4; i++)
			key('5');
		assertEquals(maxEnergy + 3 * 5, GameCanvas.maxEnergy);
		key(Phone.DOWN);
		key('5');
		key('5');
		assertEquals(9999 - 4 * 600 - 3 * 500 - 800, GameCanvas.coins);

		GameCanvas.coins = 700;
		// From row 2 one DOWN reaches row 3 and the second changes nothing, so DOWN stops at the
		// last row. Its item costs 900, and with 700 coins nothing is bought and the shop stays in
		// state 35.
		key(Phone.DOWN);
		key(Phone.DOWN);
		assertEquals("last row", 3, GameCanvas.shopSelection);
		key('5');
		assertFalse("900 is more than 700", GameCanvas.skillUnlocked3);
		assertEquals(700, GameCanvas.coins);
		assertEquals(35, GameCanvas.stateCodes[1]);
	}
}
