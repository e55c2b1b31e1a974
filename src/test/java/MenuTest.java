/*
 * Drives the main menu through Phone's emulated key presses and checks GameCanvas's static state
 * after each step. The tests run in name order on one MIDlet, which toMenu starts once, so each
 * test begins where the previous one left the game. Test a leaves the cursor on the about item,
 * and c ends the MIDlet, so c must run last.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import javax.microedition.media.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void toMenu() {
		Phone.toMenu();
	}

	/**
	 * The label of the item under the cursor. menuItems holds two entries per item, and the odd
	 * one, at 2*cursor+1, indexes the strings of text table 0. For cursor 3 this is menuItems[7],
	 * the entry that b reads for the sound item.
	 */
	private static String label() {
		return GameCanvas.textTables[0].strings[GameCanvas.menuItems[(GameCanvas.menuCursor << 1) + 1]];
	}

	@Test
	public void a_helpAndAboutOpenScrollAndComeBack() {
		// RIGHT moves the cursor from start to help, the second of the six labels that c lists,
		// and '5' opens it.
		Phone.press(Phone.RIGHT);
		Phone.press('5');
		Phone.until("help", () -> GameCanvas.stateCodes[1] == 5, 3000);
		assertEquals(1, GameCanvas.textTableIdx);
		assertEquals("操作说明", GameCanvas.textTables[1].strings[0]);
		// '8' and DOWN both scroll down, taking textScroll from the top to 2, and '2' scrolls back
		// one line.
		Phone.press('8');
		Phone.press(Phone.DOWN);
		assertEquals(2, GameCanvas.textScroll);
		Phone.press('2');
		assertEquals(1, GameCanvas.textScroll);
		// Painting runs the drawing code for this screen; the image itself is not checked.
		Phone.paint();
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("menu after help", () -> GameCanvas.stateCodes[1] == 3, 3000);

		// The left soft key left help with the cursor still on help, so one RIGHT reaches about,
		// which the left soft key also opens.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("about", () -> GameCanvas.stateCodes[1] == 6, 3000);
		assertEquals(2, GameCanvas.textTableIdx);
		assertEquals("关于", GameCanvas.textTables[2].strings[0]);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.textScroll);
		Phone.press(Phone.UP);
		assertEquals(0, GameCanvas.textScroll);
		Phone.paint();
		// About closes with the right soft key, and the menu returns with the cursor still on
		// about, index 2.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until("menu after about", () -> GameCanvas.stateCodes[1] == 3, 3000);
		assertEquals(2, GameCanvas.menuCursor);
	}

	/**
	 * Steps right until the cursor is on the fourth item, sound, and then selects it. This works
	 * from any cursor position, because pressUntil's six presses cover the whole menu.
	 */
	private static void selectSound() {
		Phone.pressUntil(Phone.RIGHT, "sound item", () -> GameCanvas.menuCursor == 3);
		Phone.press('5');
	}

	@Test
	public void b_soundItemSwitchesItsLabelAndTheLoopingPlayer() {
		selectSound();
		// The label flips as soon as the key is handled, but the looping player starts later. The
		// wait allows ten seconds and also needs the cursor back on item 0.
		assertEquals("声音：开", GameCanvas.textTables[0].strings[GameCanvas.menuItems[7]]);
		Phone.until("player", () -> GameCanvas.sounds[0] != null && GameCanvas.menuCursor == 0, 10000);
		Player player = GameCanvas.sounds[0].player;
		assertEquals(Player.STARTED, player.getState());
		selectSound();
		assertEquals("声音：关", GameCanvas.textTables[0].strings[GameCanvas.menuItems[7]]);
		// Switching sound off clears sounds[0], and the player reference kept from before shows
		// that the started player was closed.
		Phone.until("player released", () -> GameCanvas.sounds[0] == null, 10000);
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void c_menuCyclesTheSixItemsAndExitEndsTheMidlet() {
		// Puts the cursor on start, whatever the earlier tests left.
		Phone.pressUntil(Phone.LEFT, "start item", () -> GameCanvas.menuCursor == 0);
		String[] labels = { "开始游戏", "游戏帮助", "关于", "声音：关", "上传积分", "退出游戏" };
		// Each '6' moves one item on. labels[i % 6] makes the sixth press expect start again, so
		// the menu wraps from exit to start. The sound label reads off because b switched it off.
		for (int i = 1; i <= 6; i++) {
			Phone.press('6');
			assertEquals(labels[i % 6], label());
		}
		// '4' moves one item back, so from start it wraps to exit.
		Phone.press('4');
		assertEquals("wraps to the last item", "退出游戏", label());
		Phone.paint();
		// Selecting exit ends the MIDlet, after which MIDletBridge no longer reports Phone.midlet
		// as the current MIDlet.
		Phone.press(Phone.SOFT_LEFT);
		Phone.until("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 3000);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
