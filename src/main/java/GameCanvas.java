/*
 * Runs a whole MIDP fighting game on one Canvas: once started on a thread, run loops forever,
 * applying any requested screen change, ticking the current screen's logic and repainting. The
 * screen is a small integer state machine kept in stateCodes, and keyPressed, updateState and
 * paint each dispatch on the current state, so splash, loader, menu, text pages, score upload,
 * fight, shop and end screens share one loop. Nearly all data sits in static fields shared by
 * these methods: pictures, sprite tables parsed from ResourceReader files, fight counters and
 * score. Each state's init loads what it needs and drops other data by nulling references. Score
 * upload does its HTTP on a separate thread and hands the parsed results back through static
 * fields that paint polls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Owning MIDlet, used for its display (to swap between this canvas and the score form) and to
	 * exit from the top menu.
	 */
	private Base midlet;
	public static Random random;
	/**
	 * Set by initGame, so a menu opened during play becomes the in-game menu with Continue and the
	 * fight scene behind it; cleared when the game ends or the player backs out to the top menu.
	 */
	public static boolean subMenuOpen;// 是否子循环菜单
	/**
	 * Advanced only in state 1 by tickFrame; the splash uses it to time how long each picture
	 * stays up.
	 */
	public static int frameCounter; // 帧数
	public static short screenWidth;
	/**
	 * Taken as 22 pixels more than getHeight reports; every full-screen fill, clip and
	 * bottom-aligned label uses this enlarged value.
	 */
	public static short screenHeight;
	/**
	 * Menu and label geometry, computed once in initMenu: [0],[1] top-left of the menu box,
	 * [2],[3] its size, [4] and [5] the x of the left and right bottom labels, [6] the y of the
	 * bottom label row.
	 */
	public static short[] layout;
	/**
	 * [0] is a requested state, or -1 once processState has handled it; [1] is the current state
	 * that updateState, paint and keyPressed dispatch on; [2] holds the state to go back to after
	 * the pause overlay or a mid-game load. Code that writes [1] directly changes screen without
	 * running any init or unload step.
	 */
	public static byte[] stateCodes;
	public static boolean repaintEnabled;
	/**
	 * Last key as translated by mapKey: 1 to 12 for digits, star and pound, 21 and 22 for the
	 * device codes ±21 and ±22, 0 for none. keyReleased zeroes it, and several handlers zero it
	 * after use so one press acts once.
	 */
	public static byte keyCode;
	/**
	 * Picture N of the resources, /img/N.png, is always kept in slot N; ranges of this array are
	 * nulled and reloaded per screen and per level.
	 */
	public static Image[] images;
	/**
	 * Table 0 holds the UI strings drawn by index, 1 and 2 the two text pages, 3 the loading
	 * screen text; all but table 3 are filled by runLoadScript from the load script.
	 */
	public static StringTable[] textTables;
	/**
	 * Reader slots by file number. Most loaders open a slot, copy its contents into arrays and
	 * release it at once; type-3 entries of the load script leave a reader open, which is what
	 * loadArray later reads from slot 0.
	 */
	public static ResourceReader[] resources;
	/**
	 * Single music slot, created only while sound is on and released before being replaced.
	 */
	public static MidiPlayer[] sounds;
	public static boolean soundOn; // 声音
	/**
	 * Pairs of bytes: the even index is the action id handled by updateMenu, the odd index the
	 * textTables[0] string shown for it; the entry count is length / 2.
	 */
	public static byte[] menuItems;
	/**
	 * Index of the highlighted pair, not of a byte.
	 */
	public static byte menuCursor;
	/**
	 * -1 means no choice pending; updateMenu sets and clears it in the same pass.
	 */
	public static byte menuChoice;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE); // 字体
	public static Image splashImage;
	public static Image bannerImage;
	public static Image textImage;
	public static Image menuImage;
	public static Image logoImage;
	public static Image resultImage;
	public static Image stageImage;
	public static Image stageImageB;
	/**
	 * Stages 1 to 4 step through the splash pictures; initMenu sets 0.
	 */
	public static byte splashStage; // 动画阶段
	/**
	 * Number of (type, id) pairs in loadScript; loadProgress counts the pairs already handled and
	 * reaching loadTotal ends loading.
	 */
	public static byte loadTotal;
	public static byte loadProgress; // 读取进度
	public static byte loadStage; // 状态
	public static byte[] loadScript; // 存储读取的信息
	public static String playerName; // 玩家名字
	public static Form scoreForm;
	public static TextField nameField;
	public static Command okCommand;
	public static String responseText;
	/**
	 * 0 waits for the upload key, 1 waits for the upload thread, 2 shows the results.
	 */
	public static byte scoreStep = 0;
	/**
	 * The server reply split on '#'; bgParts and rankParts are intermediate splits of the bg=
	 * line, niParts of the ni= line.
	 */
	public static String[] responseLines;
	public static String[] bgParts;
	public static String[] rankParts;
	public static String[] niParts;
	public static String scrollText;
	/**
	 * One row per ';'-separated entry of the bg= reply line, each split on commas.
	 */
	public static String rankings[][];
	/**
	 * scoreSeed is the random number whose digits go into the k token, scoreCheck the en value;
	 * both are rebuilt for every upload.
	 */
	public static int scoreSeed;
	public static int scoreCheck;
	public static String scoreToken;
	// 游戏用
	public static byte[] frameCounts = { 24, 22, 20, 21, 16, 20, 4 };
	/**
	 * Sequence counts of the animation files: index 0 is the player, 1 to 5 the enemy types,
	 * matching frameCounts.
	 */
	public static byte[] animCounts = { 9, 5, 5, 4, 5, 4, 1 };
	/**
	 * Indexed by level 1 to 5 with slot 0 unused: how many frames and how many parallel sequences
	 * each level's background files hold.
	 */
	public static byte[] levelFrameCounts = { -1, 9, 7, 11, 3, 9 };
	public static byte[] levelActionCounts = { -1, 3, 3, 1, 1, 4 };
	/**
	 * Four bytes per drop item: x and y of its cell inside images[34], then clip width and height;
	 * the first field of each itemData triple picks the item.
	 */
	public static byte[] itemSizes = { 0, 3, 5, 4, 5, 1, 6, 6, 11, 0, 8, 7 };

	public static byte level = 1; // 当前关卡
	public static boolean enemyFighting = false;// 是否与敌人战斗
	public static boolean enemyIntro = false;// 敌人是否出场
	public static boolean enemyAlive = false;// 敌人活着
	public static boolean levelClear = false;// 本关已过
	public static boolean showItems = false;// 是否显示掉落物品
	public static boolean newGame = false;// 重新开始
	public static boolean firstLoad = true;// 加载
	public static boolean showHint1 = true;
	public static boolean showHint2 = true;

	public static byte backFrame = 0;
	/**
	 * Runs 1 to 13 in updatePlayerAnim to pace the background and enemy-intro animation.
	 */
	public static int actionTick = 0;// 行动帧
	public static int idleFrame = 0;// 等待行动
	public static int attackFrame = 0;// 攻击动作
	/**
	 * Counts loop passes of the whole current attack, from its start until the player returns to
	 * idle.
	 */
	public static int attackTimer = 0;// 攻击时间
	public static int enemyIdleTick = 0;
	public static int enemyFrame = 0;// 敌方等待行动帧
	public static int enemyFrameTimer = 0;// 敌方行动帧时间
	/**
	 * Counts loop passes before an enemy walks in, then paint calls during the intro itself.
	 */
	public static int introTimer = 0;// 介绍帧
	/**
	 * Counts loop passes between enemy attacks; see checkHit.
	 */
	public static int hitTimer = 0;// 受击时间
	/**
	 * Per-move press counters for handleFightKeys; each is bumped when a press reaches its branch
	 * and must pass a threshold before that move is accepted.
	 */
	public static int comboTimer = 0;
	public static int kickTimer = 0;
	public static int punchTimer = 0;
	public static int specialTimer = 0;
	/**
	 * 0 shows the level summary, 1 only the continue label, 2 the shop.
	 */
	public static byte rewardState = 0;
	/**
	 * Free-running counter during a fight; each time it wraps past 10 the drop items are hidden.
	 */
	public static byte hitEffectTimer = 0;// 受击时间
	/**
	 * Paint counter for blinking the move hints, wrapped at 100.
	 */
	public static byte blinkTimer = 0;
	public static byte comboCount = 0;// 连击技
	public static byte menuAnimIndex = 0;
	public static short scrollX = 0;
	public static boolean superReady = false;// 满能量
	public static boolean skillUnlocked3 = false;// 一指禅
	public static boolean skillUnlocked2 = false;// 枪

	/**
	 * Index into actionToAnim: 1 idle, 0 the up-key move, 3 light punch, 4 heavy punch, 5 the
	 * skillUnlocked3 move, 6 and 7 the skillUnlocked2 move, 8 the down-key move that avoids enemy
	 * hits.
	 */
	public byte playerAction = 1;// 玩家行为
	/**
	 * 0 idle, 2 attacking, 4 missed by the player, 5 hurt, 7 dying; combined with enemyType to
	 * index enemyActionMap.
	 */
	public byte enemyAction = 0;// 敌人行为
	public static byte enemyType = 1;// 敌人类型
	/**
	 * Menu animation tables, in the same sprite, frame and sequence layouts as the fight tables
	 * below.
	 */
	public static short[] menuSprites;
	public static short[][] menuLayouts;
	public static byte[][] menuFrames;
	public static short[] playerSprites;
	public static short[][] playerFrames;
	public static byte[][] playerAnimSeq;
	public static short[] enemySprites;
	public static short[][] enemyFrames;
	public static byte[][] enemyAnimSeq;
	public static short[] introSprites;
	public static short[][] introFrames;
	public static byte[] introSeq;
	public static short[] backSprites;
	public static short[][] backFrames;
	public static byte[][] backSeq;
	/**
	 * Eight entries per enemy type, read at (enemyType - 1) * 8 + enemyAction, each naming a row
	 * of enemyAnimSeq.
	 */
	public static byte[] enemyActionMap;
	/**
	 * One row per level giving the enemy type for each enemyIndex; a row's length is the number of
	 * fights in that level, and its row count is the last level, so reaching level 3 ends the
	 * game.
	 */
	public static byte[][] levelEnemyTypes = { { 1, 1, 1, 1 },
			{ 2, 2, 2, 2, 2, 2 } };
	public static byte enemyIndex = 0;

	public static short[] shopPrices = { 600, 500, 800, 900 }; // 物品价格
	public static short[] shopRowY = { 58, 89, 119, 150 };// 商店UI高度
	public static byte shopSelection = 0;
	public static short[] shopPosX = { 80, 114 };// 商店UI选择横坐标
	public static byte shopChoice = 0;// 当前选中项
	/**
	 * Reset by initGame before every fight, so handleShopKeys' limits apply per shop visit.
	 */
	public static byte[] purchaseCount = new byte[4];// 购买数量

	public static short playerHp = 100;
	public static short playerMaxHp = 100;
	public static short score = 0;
	public static short totalScore = 0;
	/**
	 * Capped at 9999 by onStageWin, which keeps it within the four digits drawNumber can show.
	 */
	public static short coins = 1000;
	public static short energy = 10;
	public static short maxEnergy = 100;// 最大能量
	public static short enemyHp;
	public static short enemyMaxHp;
	/**
	 * Maps playerAction to its row of playerAnimSeq, e.g. action 3 to row 0 and idle (action 1) to
	 * row 5.
	 */
	public static byte[] actionToAnim = { 7, 5, 6, 0, 1, 2, 3, 8, 4 };
	/**
	 * Scratch values reused by every sprite-drawing loop for the part being drawn.
	 */
	public static byte spriteIndex;
	public static short spriteImage;
	public static short spriteX; // 坐标
	public static short spriteY;
	public static short spriteOffX;
	public static short spriteOffY;
	public static short clipW;
	public static short clipH;
	public static short introX; // 坐标
	public static short introY;
	public static short introOffX;
	public static short introOffY;
	public static short introW;
	public static short introH;
	public static short playerDrawX;
	public static short playerDrawY;
	public static short enemyBaseX;
	public static short enemyBaseY;
	/**
	 * Horizontal offset of the stage picture; checkHit starts a shake at -2 and updateShakeTick
	 * walks it back to 0.
	 */
	public static byte shakeX = 0;
	public static byte shakeY = 0;
	/**
	 * Indexed by level, then by background sequence: screen position at which each parallel
	 * background animation is placed; the same layout applies to backOffsetY.
	 */
	public static short[][] backOffsetX = { {}, { 28, 138, 128 },
			{ 18, 60, 138 }, { 128 }, { 78 }, { 50, 65, 60, 40 } };
	public static short[][] backOffsetY = { {}, { 85, 55, 125 },
			{ 85, 30, 40 }, { 68 }, { 158 }, { 155, 148, 163, 160 } };
	/**
	 * One row per level (row level-1): three x, y pairs where the incoming enemy is drawn for
	 * introStep 0, 1 and 2.
	 */
	public static short[][] introOffsets = { { 60, 180, 100, 190, 40, 200 },
			{ 40, 180, 100, 190, 60, 200 }, { 60, 180, 100, 190, 40, 200 },
			{ 60, 135, 100, 150, 40, 170 }, { 60, 140, 50, 160, 80, 180 } };
	/**
	 * introPhase picks the introSeq entry to draw; introStep is which of the three approach
	 * positions is in use, with 3 meaning the approach is finished.
	 */
	public static short introPhase = 0;
	public static short introStep = 0;
	public static int itemIndex;
	/**
	 * Triples of item index, x and y, one per drop item drawn by drawItems.
	 */
	public static short[] itemData;
	public static byte textTableIdx;
	/**
	 * [0] and [1] left and top of the text block, [2] its width, [3] its height; rebuilt by each
	 * screen that shows scrolling text.
	 */
	public static short[] textLayout;
	public static byte textScroll;
	public static byte textVisibleLines;
	public static byte textLineCount;
	public static byte lineHeight;
	public static byte textAlign;
	public static boolean textAtEnd;
	public static boolean logEnabled = true;

	/**
	 * Receives the score form's OK; this is how the name typed there reaches paintRankings and the
	 * upload.
	 */
	private CommandListener commandListener = new CommandListener() {
		public final void commandAction(Command command,
				Displayable displayable) {
			if ((displayable == scoreForm)
					&& (command == okCommand)) {
				String str = nameField.getString();
				// Newlines become spaces and the ends are trimmed before the name is stored.
				playerName = str.replace('\n', ' ').trim();
				// Back on the canvas the state is still 4, so keys go on to submitScore and
				// drawing to paintRankings.
				midlet.display
						.setCurrent(midlet.canvas);
			}
		}
	};

	/**
	 * Sizes all shared tables and queues state 1, so the first pass of run loads the splash
	 * pictures.
	 */
	public GameCanvas(Base midlet) {
		this.midlet = midlet;
		screenWidth = (short) getWidth();
		screenHeight = (short) (getHeight() + 22);
		keyCode = 0;
		random = new Random();
		subMenuOpen = false;

		// These sizes bound every slot used below; for example level 5's background readers take
		// slots 28 to 30 and enemy type 5 takes 5, 10 and 15.
		images = new Image[247];
		textTables = new StringTable[4];
		resources = new ResourceReader[43];
		sounds = new MidiPlayer[1];
		soundOn = false;
		frameCounter = 0;
		repaintEnabled = true;
		loadStage = 0;
		// Requests state 1 while no state is current yet ([1] stays 0); -1 in [2] marks that no
		// state is saved.
		stateCodes = new byte[3];
		stateCodes[0] = 1; // 状态，开机动画，data，主菜单，游戏
		stateCodes[2] = -1;
	}

	/**
	 * Every timer in the fight counts passes of this loop, so the 100 ms sleeps set the game
	 * speed; key handling happens separately in keyPressed.
	 */
	public final void run() {
		while (true) {
			if (stateCodes[0] > 0) {
				if (stateCodes[1] != stateCodes[0]) {// 切换状态时先卸载上一状态的资源
					sleep((short) 100);
					enterState();
				}

				processState(); // 进入状态后要处理的事情,加载之类东西
			}

			sleep((short) 100); // 延时
			updateState(); // 在不同状态下对键值做不同的处理
			if (repaintEnabled) // 是否刷图
				repaint();
		}
	}

	/**
	 * Interruption only cuts the pause short; the loop carries on.
	 */
	private static void sleep(short millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 释放资源读取器
	 * */
	private static void unloadResource(byte idx) {
		// An empty slot is left alone, so callers may call this whether or not the reader was
		// created.
		if (resources[idx] != null) {
			resources[idx].release();
			resources[idx] = null;
		}
	}

	/**
	 * When the canvas is hidden during a fight, the fight state is saved in [2] and the current
	 * state switched straight to 38, the pause overlay; updateState has no case for 38, so fight
	 * timers stop. Other states are left as they are.
	 */
	public final void hideNotify() {
		if (stateCodes[1] == 34) {
			stateCodes[2] = stateCodes[1];
			stateCodes[1] = 38;
		}

	}

	public final void showNotify() {
	}

	/**
	 * 进入新状态时的初始化：加载图片、文字和bin文件
	 */
	private void processState() {
		// Runs the init of the requested state, then makes it current and clears the request.
		// States with no case here, such as 34 and 38, simply become current, which is how
		// resuming a fight skips all loading.
		if (stateCodes[0] == -1)
			return;
		switch (stateCodes[0]) {
		// 1
		case 1:
			loadSplashImages();
			break;
		// 2
		case 2:
			loadGameData(); // 读取
			break;
		// 3
		case 3:
			initMenu(); // 菜单情况下
			break;
		case 4:
			initScoreForm();// 排行榜
			break;
		// 5,6
		case 5:
		case 6:
			initTextScreen();
			break;
		// 33
		case 33:
			initGame(); // 加载游戏图片
			break;

		case 35:
			onStageWin();
			break;

		// 36,37
		case 36:
		case 37:
			initOverScreen();
			break;
		default:
			break;
		}

		// Copying after the switch lets an init redirect: initGame writes 34 into [0], so [1]
		// becomes 34 and state 33 is never current.
		stateCodes[1] = stateCodes[0];
		stateCodes[0] = -1;
	}

	/**
	 * 卸载加载的图片
	 * */
	private void enterState() {
		// Only the splash and the loader free anything on exit; all other cleanup is done by the
		// next state's init.
		switch (stateCodes[1]) {
		case 1:
			unloadSplashImages();
			break;
		case 2:
			unloadScript();
			break;
		}
	}

	/**
	 * 不同状态下做的事情
	 * */
	private void updateState() {
		// Runs once per loop pass; states without a case here (text pages, score form, shop, end
		// screens) only change on key presses.
		switch (stateCodes[1]) {
		case 1:
			tickFrame();
			break;
		case 2:
			runLoadScript();
			break;
		case 3:
			updateMenu();
			break;

		case 34:
			updatePlay();
			break;
		}
	}

	/**
	 * 绘图函数
	 * */
	public final void paint(Graphics g) {
		switch (stateCodes[1]) {
		case 1:
			paintSplash(g);
			break;
		case 2:
			paintLoading(g);
			break;
		case 3:
			paintMenu(g);
			break;
		case 4:
			paintRankings(g);
			break;
		case 5:
		case 6:
			paintTextScreen(g);
			break;
		case 34:
			// Sprite loops leave a small clip behind, so the full clip is restored before the two
			// bottom labels are drawn.
			g.setFont(font);
			paintPlay(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawLabels(g, 9, 5);
			break;
		case 35:
			paintResultScreen(g);
			break;
		case 36:
		case 37:
			paintOverScreen(g);
			break;
		case 38:
		case 39:
			paintTextOverlay(g);
			break;
		}
	}

	/**
	 * 游戏按键处理函数
	 * */
	public final void keyPressed(int keyCode) {
		// Stores the translated key for loop-polled handlers such as the menu and loader, and for
		// per-press screens calls their handler at once.
		GameCanvas.keyCode = mapKey(keyCode);
		switch (stateCodes[1]) {
		case 1:
			advanceSplash();
			break;
		case 4:
			submitScore();
			break;
		case 5:
		case 6:
			updateTextScreen();
			break;
		case 34:
			handleFightKeys();
			break;
		case 35:
			handleShopKeys();
			break;
		case 36:
		case 37:
			handleOverKeys();
			break;
		case 38:
		case 39:
			handleBackKey();
			break;
		}
	}

	public final void keyReleased(int rawKey) // 清空键值
	{
		// Clearing the key stops loop-polled handlers such as updateMenu and runLoadScript from
		// seeing it on later passes.
		keyCode = mapKey(rawKey);
		keyCode = 0;
	}

	/**
	 * 匹配键值
	 * */
	private byte mapKey(int keyCode) {
		// Raw codes are matched first: 48 to 57 are the characters '0' to '9', 35 is '#' and 42
		// '*'. Only unknown codes fall back to getGameAction. Digits are arranged so 2, 8, 4, 6
		// and 5 give the same 1 to 5 as up, down, left, right and fire, so pressing 6 or the right
		// arrow both yield 4.
		switch (keyCode) {
		case -22:
		case 22:
			return 22;
		case -21:
		case 21:
			return 21;
		case 35:
			return 12;
		case 42:
			return 11;
		case 48:
			return 10;
		case 49:
			return 6;
		case 50:
			return 1;
		case 51:
			return 8;
		case 52:
			return 3;
		case 53:
			return 5;
		case 54:
			return 4;
		case 55:
			return 7;
		case 56:
			return 2;
		case 57:
			return 9;
		}
		switch (getGameAction(keyCode)) {// 主要是方向
		case UP: //  上
			return 1;
		case DOWN: // 下
			return 2;
		case LEFT:// 左
			return 3;
		case RIGHT: // 右
			return 4;
		case FIRE: // 中间
			return 5;
		}

		return 0;
	}

	/**
	 * 帧数累计
	 * */
	private static void tickFrame() {
		// Counts to 65536, then wraps to 0; since it is only called in state 1, splash timing is
		// in loop passes.
		frameCounter = (frameCounter < 65536) ? frameCounter + 1 : 0;
	}

	/**
	 * 填充屏幕
	 * */
	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void log(String s) {
		if (logEnabled)
			System.out.println(s);
	}

	/**
	 * Draws textTables[0] strings as bottom labels, the left at x 0 and the right at layout[5],
	 * both at layout[6]; a negative index skips that side. Anchor 20 is TOP|LEFT, used for every
	 * drawImage and drawString with that value.
	 */
	private static void drawLabels(Graphics g, int leftIdx, int rightIdx) {
		g.setColor(16777215);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (leftIdx >= 0)
			g.drawString(textTables[0].strings[leftIdx], 0, layout[6], 20);
		if (rightIdx >= 0)
			g.drawString(textTables[0].strings[rightIdx], layout[5], layout[6], 20);
	}

	private static byte[] loadArray(byte index, boolean twoDimensional) {
		// Rewinds the reader left open in that slot, then reads a byte count from one short, or
		// from two shorts multiplied when twoDimensional: a header of 3 and 4 gives 12 bytes.
		resources[index].pos = 0;
		byte[] array = new byte[!twoDimensional ? resources[index]
				.readShort() : resources[index].readShort()
				* resources[index].readShort()];
		for (int i = 0; i < array.length; i++)
			array[i] = resources[index].readByte();
		return array;
	}

	/**
	 * Resets scrolling for a table and works out how many lines fit. With a font height of 15,
	 * lineHeight is 16, and a block 165 pixels high shows 10 lines. textLayout must be built
	 * before this is called.
	 */
	private static void initText(byte tableIdx, byte align) {
		textScroll = 0;
		textAtEnd = false;
		textLineCount = ((byte) textTables[tableIdx].strings.length);
		lineHeight = ((byte) (font.getHeight() + 1));
		textVisibleLines = ((byte) (textLayout[3] / lineHeight));
		textAlign = align;
	}

	/**
	 * Draws the visible window of lines from textScroll on, one lineHeight apart, starting one
	 * pixel below the block top. Align 5 centres each line on the screen; any other value starts
	 * lines at textLayout[0]. Rows past the last line stay blank.
	 */
	private static void drawText(Graphics g, byte tableIdx,
			int color) {
		g.setFont(font);
		g.setColor(color);
		int i = textLayout[1] + 1;
		for (byte b = 0; b < textVisibleLines; b = (byte) (b + 1)) {
			if (textScroll + b < textLineCount) {
				short j;
				if (textAlign == 5)
					j = (short) (screenWidth - font
							.stringWidth(textTables[tableIdx].strings[(textScroll + b)]) >> 1);
				else
					j = textLayout[0];

				g.drawString(textTables[tableIdx].strings[(textScroll
						+ b)], j, i, 20);
			}
			i += lineHeight;
		}
	}

	/**
	 * 滑动文字
	 * */
	private static void scrollTextUp() {
		// Scrolling up always clears textAtEnd, even when already at the top.
		if (textScroll > 0)
			--textScroll;
		textAtEnd = false;
	}

	/**
	 * textAtEnd only becomes true when down is pressed while the last line is already visible;
	 * paintTextScreen then drops its marker.
	 */
	private static void scrollTextDown() {
		if (textScroll + textVisibleLines < textLineCount)
			++textScroll;
		else
			textAtEnd = true;
	}

	/**
	 * 读取游戏开始动画
	 * */
	private static void loadSplashImages() {
		// A failing load ends the block and is ignored; the splash then starts at stage 1 with the
		// counter reset.
		try {
			splashImage = Image.createImage("/YD.png");
			bannerImage = Image.createImage("/BBX.png");
			textImage = Image.createImage("/TXT.png");
			Image.createImage("/MF.png");
			menuImage = Image.createImage("/menu.png");
			logoImage = Image.createImage("/logo.png");
		} catch (IOException e) {
		}
		splashStage = 1;
		frameCounter = 0;
	}

	/**
	 * menuImage is kept, because the menu box draws it after the splash is gone.
	 */
	private static void unloadSplashImages() {
		splashImage = null;
		bannerImage = null;
		textImage = null;
		logoImage = null;
	}

	/**
	 * 开始动画
	 * */
	private static void paintSplash(Graphics g) {
		// Each stage shows one centred picture until frameCounter passes 28, then resets the
		// counter and moves on; stage 4 requests state 2, the loader. The counter is advanced by
		// the loop, not by paint, so a stage lasts 29 loop passes.
		switch (splashStage) {
		case 1:
			fillScreen(g, 16777215);
			g.drawImage(splashImage, screenWidth
					- splashImage.getWidth() >> 1, screenHeight
					- splashImage.getHeight() >> 1, 20);
			if (frameCounter > 28) {
				splashStage = 2;
				frameCounter = 0;
			}
			break;
		case 2:
			fillScreen(g, 16777215);
			g.drawImage(bannerImage, screenWidth
					- bannerImage.getWidth() >> 1, screenHeight
					- bannerImage.getHeight() >> 1, 20);
			if (frameCounter > 28) {
				splashStage = 3;
				frameCounter = 0;
			}
			break;
		case 3:
			g.drawImage(textImage, screenWidth
					- textImage.getWidth() >> 1, screenHeight
					- bannerImage.getHeight() >> 1, 20);
			if (frameCounter > 28) {
				splashStage = 4;
				frameCounter = 0;
			}
			break;
		case 4:
			fillScreen(g, 16777215);
			g.drawImage(logoImage, 52, 76, 20);
			if (frameCounter > 28)
				stateCodes[0] = 2;
			break;
		}
	}

	/**
	 * Any key moves stages 1 and 2 on but keeps frameCounter, so the next stage gets only the
	 * remaining time: skipping at count 10 leaves that stage 19 more passes.
	 */
	private static void advanceSplash() {
		if ((splashStage < 3) && (keyCode > 0))
			++splashStage;
	}

	/**
	 * Reads the load script named after loadStage: a short length, then that many bytes taken as
	 * (type, id) pairs, so a length of 8 gives loadTotal 4. Also loads text table 3 and sets up a
	 * block 10 wide characters wide and 11 font heights tall, centred near the top.
	 */
	private void loadGameData() {
		ResourceReader scriptReader = new ResourceReader(
				String.valueOf(loadStage) + ".res");
		loadScript = new byte[scriptReader.readShort()];
		// 每两个字节为一项：类型和编号
		loadTotal = ((byte) (loadScript.length >> 1));
		int i = 0;

		while (i < loadScript.length) {
			// The bytes are taken from the raw data starting at offset 2, after the length field.
			loadScript[i] = scriptReader.data[(2 + i)];
			i++;
		}
		scriptReader.release();

		loadProgress = 0;
		textTableIdx = 3;

		ResourceReader reader = new ResourceReader("txt/" + textTableIdx + ".txt");

		// 对文字进行管理
		textTables[3] = new StringTable();
		textTables[3].parseStrings(reader.data);
		reader.release();

		if (textLayout != null) {
			textLayout = null;
		}
		textLayout = new short[4];
		textLayout[2] = ((short) (font.stringWidth("田") * 10));// 田字的宽度变成十个
		textLayout[3] = ((short) (font.getHeight() * 11)); // 文字高度变成11
		textLayout[1] = 8;
		textLayout[0] = ((short) (screenWidth - textLayout[2] >> 1));
		initText((byte) 3, (byte) 5);
	}

	/**
	 * 加载游戏图片
	 * */
	private void loadGameAssets() {

		// Loads everything the fight needs that does not change per enemy or level: HUD and item
		// pictures, the player's tables, the intro tables, the enemy action map and item
		// positions. Sprite files are two shorts whose product is the number of shorts that
		// follow; frame files skip one short, then per frame give a part count and three shorts
		// per part; sequence files skip one short, then per sequence give a byte length and that
		// many frame indices.
		if (images[34] == null)
			try {
				images[34] = Image.createImage("/img/34.png");
			} catch (IOException e) {
			}

		if (images[11] == null)
			try {
				images[11] = Image.createImage("/img/11.png");
			} catch (IOException e) {
			}

		for (int i = 19; i < 22; i++)
			if (images[i] == null)
				try {
					images[i] = Image.createImage("/img/" + i + ".png");
				} catch (IOException e) {
				}

		for (int i = 75; i < 91; i++)
			if (images[i] == null)
				try {
					images[i] = Image.createImage("/img/" + i + ".png");
				} catch (IOException e) {
				}

		if (resources[34] == null) {
			// 这里读取资源文件只是读取而已,包括各种角色bin文件
			resources[34] = new ResourceReader("bin/34.bin");
			int i;
			// Five shorts per sprite, read by the drawing loops as picture index, x and y of the
			// part inside that picture, width and height.
			playerSprites = new short[i = resources[34].readShort()
					* resources[34].readShort()];
			for (short j = 0; j < i; j = (short) (j + 1))
				playerSprites[j] = resources[34].readShort();
			resources[34].release();
			resources[34] = null;
		}

		if (resources[35] == null) {
			resources[35] = new ResourceReader("bin/35.bin");
			// The count comes from frameCounts[0]; the file's own leading short is read and
			// ignored.
			playerFrames = new short[frameCounts[0]][];
			resources[35].readShort();
			for (int i = 0; i < frameCounts[0]; i++) {
				short j = resources[35].readShort();
				playerFrames[i] = new short[j * 3];
				for (int k = 0; k < j * 3; k++)
					playerFrames[i][k] = resources[35].readShort();
			}
			unloadResource((byte) 35);
		}

		if (resources[36] == null) {
			resources[36] = new ResourceReader("bin/36.bin");
			// The sequence count comes from animCounts[0]; the file's leading short is read and
			// ignored.
			playerAnimSeq = new byte[animCounts[0]][];
			resources[36].readShort();
			for (int i = 0; i < animCounts[0]; i++) {
				byte j = resources[36].readByte();
				playerAnimSeq[i] = new byte[j];
				for (int k = 0; k < j; k++)
					playerAnimSeq[i][k] = resources[36].readByte();
			}
			unloadResource((byte) 36);
		}

		if (resources[31] != null) {
			resources[31] = null;
		}

		if (resources[31] == null) {
			resources[31] = new ResourceReader("bin/31.bin");
			int i;
			introSprites = new short[i = resources[31].readShort()
					* resources[31].readShort()];
			for (short j = 0; j < i; j = (short) (j + 1))
				introSprites[j] = resources[31].readShort();
			resources[31].release();
			resources[31] = null;
		}

		if (resources[32] != null) {
			resources[32] = null;
		}

		if (resources[32] == null) {
			resources[32] = new ResourceReader("bin/32.bin");
			introFrames = new short[4][];
			resources[32].readShort();
			for (int i = 0; i < 4; i++) {
				short j = resources[32].readShort();
				introFrames[i] = new short[j * 3];
				for (int k = 0; k < j * 3; k++)
					introFrames[i][k] = resources[32].readShort();
			}
			unloadResource((byte) 32);
		}

		if (resources[33] != null) {
			resources[33] = null;
		}

		if (resources[33] == null) {
			resources[33] = new ResourceReader("bin/33.bin");
			int i;
			introSeq = new byte[i = resources[33].readShort()];
			for (int j = 0; j < i; j++)
				introSeq[j] = resources[33].readByte();
			unloadResource((byte) 33);
		}
		log("load first action 4");

		if (resources[37] == null) {
			resources[37] = new ResourceReader("bin/37.bin");
			int i;
			enemyActionMap = new byte[i = resources[37].readShort()];
			for (short j = 0; j < i; j = (short) (j + 1))
				enemyActionMap[j] = resources[37].readByte();
			resources[37].release();
			resources[37] = null;
		}

		if (resources[39] == null) {
			resources[39] = new ResourceReader("bin/39.bin");
			int i;
			itemData = new short[i = resources[39].readShort()];
			for (short j = 0; j < i; j = (short) (j + 1))
				itemData[j] = resources[39].readShort();
			resources[39].release();
			resources[39] = null;
		}
	}

	/**
	 * Leaving the loader drops its script and text table 3.
	 */
	private static void unloadScript() {
		loadScript = null;
		loadProgress = 0;
		loadTotal = 0;
		textTables[3].clear();
		textTables[3] = null;
	}

	/**
	 * 按读取脚本逐项加载资源，完成后等待按键
	 * */
	private static void runLoadScript() {
		// Handles one script entry per loop pass, so paintLoading can show progress between
		// entries. Type 2 parses text table id, type 3 opens reader slot id and leaves it open,
		// other types are only counted. After the last entry, a held key moves on: to the menu for
		// loadStage 0, otherwise to the state saved in [2].
		if (loadProgress >= loadTotal) {
			// keyCode is only non-zero while a key is held, because keyReleased clears it.
			if (keyCode != 0){
				if (loadStage == 0)
					stateCodes[0] = 3;
				else
					stateCodes[0] = stateCodes[2]; // 进入游戏继续执行
			}
		} else {
			byte b1 = loadScript[(loadProgress << 1)]; //偶数位置：类型
			byte b2 = loadScript[((loadProgress << 1) + 1)]; //奇数位置：编号
			ResourceReader resourceReader; 
			switch (b1) {
			case 2:
				resourceReader = new ResourceReader("txt/" + b2 + ".txt");
				textTables[b2] = new StringTable();
				textTables[b2].parseStrings(resourceReader.data);
				resourceReader.release();
				break;
			case 3:
				resources[b2] = new ResourceReader("bin/" + b2 + ".bin");
				break;
			default:
				break;
			}
			loadProgress++;
		}
	}

	/**
	 * 绘制读取进度
	 * */
	private static void paintLoading(Graphics g) {
		// Anchor 24 is TOP|RIGHT, so the status text ends at the right edge. The one-pixel bar at
		// the bottom grows with progress: 3 of 6 entries on a 176-wide screen gives 88 pixels.
		fillScreen(g, 0);
		g.setFont(font);
		g.setColor(13421772);
		g.drawString(
				loadProgress >= loadTotal ? "按任意键开始" : "正在读取资源",
				screenWidth, screenHeight - font.getHeight(), 24);
		int i = loadProgress * screenWidth / loadTotal;
		g.setColor(13421772);
		g.fillRect(0, screenHeight - 1, i, 1);
	}

	private void initMenu() {
		log("menu init");
		// Clears the previous upload's reply so a new visit to the score screen starts again.
		if (responseText != null)
			responseText = null;
		if (responseLines != null)
			responseLines = null;
		if (bgParts != null)
			bgParts = null;
		if (rankParts != null)
			rankParts = null;
		if (scrollText != null)
			scrollText = null;

		// Only the top menu frees the fight data and all pictures from 6 up; the in-game menu
		// keeps them so that Continue can resume.
		if (!subMenuOpen) { // 从menu 进入游戏
			unloadPlayData();
			stageImage = null;
			for (int i = 6; i < 247; i++) {
				if (images[i] != null)
					images[i] = null;
			}

			if (images[0] == null)
				try {
					images[0] = Image.createImage("/img/0.png"); // 菜单背景
				} catch (Exception e) {
				}

			if (images[1] == null)
				try {
					images[1] = Image.createImage("/img/1.png"); // 房子背景
				} catch (Exception e) {
				}
		}

		if ((images[0] == null) || (images[1] == null))
			log("menu=null");

		if (resources[40] == null) {
			resources[40] = new ResourceReader("bin/40.bin");
			menuSprites = new short[resources[40].readShort() * resources[40].readShort()];
			for (int i = 0; i < menuSprites.length; i++)
				menuSprites[i] = resources[40].readShort();
			resources[40].release();
			resources[40] = null;
		}

		if (resources[41] == null) {
			resources[41] = new ResourceReader("bin/41.bin");
			// Eight frames and a single sequence, in the frame and sequence file layouts used for
			// the fight.
			menuLayouts = new short[8][];
			resources[41].readShort(); // jump one
			for (int i = 0; i < menuLayouts.length; i++) {
				short j = resources[41].readShort();
				menuLayouts[i] = new short[j * 3];
				for (int k = 0; k < j * 3; k++)
					menuLayouts[i][k] = resources[41].readShort();
			}
			unloadResource((byte) 41);
		}

		if (resources[42] == null) {
			resources[42] = new ResourceReader("bin/42.bin");
			menuFrames = new byte[1][];
			resources[42].readShort(); // jump one
			for (int i = 0; i < menuFrames.length; i++) {
				byte j = resources[42].readByte();
				menuFrames[i] = new byte[j];
				for (int k = 0; k < j; k++)
					menuFrames[i][k] = resources[42].readByte();
			}
			unloadResource((byte) 42);
		}

		// Computed once: the box is centred horizontally 56 pixels above the bottom, and the right
		// label leaves room for two wide characters.
		if (layout == null) {
			layout = new short[36];
			layout[2] = (short) menuImage.getWidth();
			layout[3] = (short) menuImage.getHeight();
			layout[0] = ((short) (screenWidth - layout[2] >> 1));
			layout[1] = ((short) (screenHeight - layout[3] - 56));
			layout[4] = 0;
			layout[5] = ((short) (screenWidth - (font.stringWidth("天") << 1)));
			layout[6] = ((short) (screenHeight - font.getHeight()));
			layout[7] = 11;
			layout[8] = 3;
			layout[9] = 131;
			layout[10] = 10;
		}

		splashStage = 0;

		// Read once from reader slot 0, which the load script must have left open.
		if (menuItems == null)
			menuItems = loadArray((byte) 0, false);
		menuChoice = -1;
		if (subMenuOpen) { // 是否要显示下层菜单
			// 0 继续 1 开始
			menuItems[0] = 7;
			menuItems[1] = 1;
			menuCursor = 0;
		} else {// 上层菜单
				// 1 开始 0
			menuItems[0] = 1;
			menuItems[1] = 0;

			// The top menu restarts the music from scratch on every visit when sound is on.
			if (sounds[0] != null) {
				sounds[0].release();
				sounds[0] = null;
			}

			if (soundOn) {
				sounds[0] = new MidiPlayer("snd/0.mid");
			}
		}

		// Index 7 is the text of the fourth pair; 15 or 14 selects the string showing the sound
		// setting.
		menuItems[7] = (byte) (soundOn ? 15 : 14);
		keyCode = 0;
		log("menu init over");
	}

	/**
	 * 移动光标
	 * */
	private void updateMenu() {
		// Polled every loop pass: left and right (3, 4) move the cursor with wrap-around, fire or
		// code 21 picks the action of the current pair, and that action is carried out and cleared
		// in the same pass. With 6 pairs, left from the first entry goes to entry 5.
		switch (keyCode) {
		case 3:
			if (menuCursor > 0)
				menuCursor = (byte) (menuCursor - 1);
			else
				menuCursor = (byte) ((menuItems.length >> 1) - 1);
			break;
		case 4:
			if (menuCursor < (menuItems.length >> 1) - 1)
				menuCursor = (byte) (menuCursor + 1);
			else
				menuCursor = 0;
			break;
		case 21:
			menuChoice = menuItems[(menuCursor << 1)];
			break;
		case 5:
			menuChoice = menuItems[(menuCursor << 1)];
			break;
		}
		keyCode = 0;
		switch (menuChoice) {
		case 7:
			// Sets the current state directly, skipping processState, so nothing is re-initialised
			// and the fight resumes where it stopped.
			stateCodes[1] = 34;
			break;
		case 6:
			// From the in-game menu this drops back to the top menu, whose init frees the fight;
			// from the top menu it exits the application.
			if (subMenuOpen) {
				subMenuOpen = false;
				stateCodes[0] = 3;
			} else {
				subMenuOpen = false;
				stateCodes[1] = 3;
				midlet.destroyApp(true);
			}
			break;
		case 1:
			// resetGameStats runs only from the top menu; the request then goes through initGame.
			if (!subMenuOpen)
				resetGameStats();
			stateCodes[0] = 33;
			break;
		case 2:
			stateCodes[0] = 5;
			textTableIdx = 1;
			break;
		case 3:
			stateCodes[0] = 6;
			textTableIdx = 2;
			break;
		case 4:
			// Toggling sound also rewrites the label and sends the cursor back to the first entry.
			if (soundOn) {
				soundOn = false;
				menuItems[7] = 14;

				if (sounds[0] != null) {
					sounds[0].release();
					sounds[0] = null;
				}
			} else {
				soundOn = true;
				menuItems[7] = 15;

				sounds[0] = new MidiPlayer("snd/0.mid");
			}
			menuCursor = 0;
			break;
		case 5:
			stateCodes[0] = 4;
			break;
		}
		menuChoice = -1;
	}

	/**
	 * The in-game menu draws the fight scene with a white patch behind the menu text; the top menu
	 * draws one step of its animation. Both then draw the menu box, the current entry's text
	 * centred in it, and a small triangle at each side of the box.
	 */
	private void paintMenu(Graphics g) {

		if (subMenuOpen) {
			g.setClip(0, 0, screenWidth, screenHeight);
			fillScreen(g, 16777215);
			paintPlay(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.fillRect(layout[0] + 5, layout[1] + 8, 72, 23);
			g.setColor(0);
		} else {
			fillScreen(g, 0);
			advanceMenuAnim();
			drawMenuSprites(g);
			g.setColor(16777215);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(menuImage, layout[0], layout[1], 20);
		g.setFont(font);
		String str = textTables[0].strings[menuItems[((menuCursor << 1) + 1)]];
		g.drawString(str, layout[0]
				+ (layout[2] - font.stringWidth(str) >> 1),
				layout[1] + (layout[3] - font.getHeight() >> 1) + 2, 20);
		g.drawLine(layout[0] + 6, layout[1] + 17, layout[0] + 8,
				layout[1] + 15);
		g.drawLine(layout[0] + 6, layout[1] + 17, layout[0] + 8,
				layout[1] + 19);
		g.drawLine(layout[0] + 8, layout[1] + 15, layout[0] + 8,
				layout[1] + 19);
		g.drawLine(layout[0] + 83 - 8, layout[1] + 17, layout[0]
				+ 83 - 10, layout[1] + 15);
		g.drawLine(layout[0] + 83 - 8, layout[1] + 17, layout[0]
				+ 83 - 10, layout[1] + 19);
		g.drawLine(layout[0] + 83 - 10, layout[1] + 15, layout[0]
				+ 83 - 10, layout[1] + 19);
	}

	/**
	 * Each frame record is three shorts per part: sprite index, x, y. The clip is set to the
	 * part's screen rectangle and the whole sprite picture drawn shifted back by the part's offset
	 * inside it, so only that part shows. The fixed +176-89 and +208-130 shifts place the
	 * animation: a part at x 10 is clipped from x 97. The fight drawing methods repeat this
	 * technique.
	 */
	private static void drawMenuSprites(Graphics g) {
		log("drawMenu");
		int i = 176;
		int j = 208;
		for (int k = 0; k < menuLayouts[menuFrames[0][menuAnimIndex]].length / 3; k++) {
			spriteIndex = (byte) menuLayouts[menuFrames[0][menuAnimIndex]][(k * 3)];
			spriteX = menuLayouts[menuFrames[0][menuAnimIndex]][(1 + k * 3)];
			spriteY = menuLayouts[menuFrames[0][menuAnimIndex]][(2 + k * 3)];

			spriteImage = (byte) menuSprites[(5 * spriteIndex)];
			spriteOffX = menuSprites[(1 + 5 * spriteIndex)];
			spriteOffY = menuSprites[(2 + 5 * spriteIndex)];
			clipW = menuSprites[(3 + 5 * spriteIndex)];
			clipH = menuSprites[(4 + 5 * spriteIndex)];
			g.setClip(spriteX - 89 + i, spriteY - 130 + j, clipW, clipH);
			g.drawImage(images[spriteImage], spriteX - 89 + i - spriteOffX,
					spriteY - 130 + j - spriteOffY, 20);
		}
	}

	private static void advanceMenuAnim() {
		// Wraps to 0 after the last entry of the single menu sequence.
		menuAnimIndex = (byte) (menuAnimIndex + 1);
		if (menuAnimIndex > menuFrames[0].length - 1)
			menuAnimIndex = 0;
	}

	/**
	 * Starting HP here is 200, not the field default 100; firstLoad and newGame make initGame
	 * reload the player tables, the enemy and the background.
	 */
	private void resetGameStats() {
		level = 1;
		score = 0;
		totalScore = 0;
		newGame = true;
		firstLoad = true;
		showHint1 = true;
		showHint2 = true;
		playerAction = 1;
		playerMaxHp = 200;
		playerHp = 200;
		energy = 10;
		maxEnergy = 100;
		skillUnlocked2 = false;
		skillUnlocked3 = false;
		coins = 1000;
		superReady = false;
		enemyIndex = 0;
		shakeX = 0;
		backFrame = 0;
		actionTick = 0;
		idleFrame = 0;
		attackFrame = 0;
		attackTimer = 0;
		enemyIdleTick = 0;
		enemyFrame = 0;
		enemyFrameTimer = 0;
		introTimer = 0;
		hitTimer = 0;
		comboTimer = 0;
		kickTimer = 0;
		punchTimer = 0;
		specialTimer = 0;
		rewardState = 0;
	}

	/**
	 * A 12-character-wide block from y 4 down to 8 pixels plus one font height above the bottom,
	 * with every line centred.
	 */
	private void initTextScreen() {
		if (textLayout != null)
			textLayout = null;
		textLayout = new short[4];
		textLayout[2] = ((short) (font.stringWidth("田") * 12));
		textLayout[3] = ((short) (screenHeight - font.getHeight() - 8));
		textLayout[1] = 4;
		textLayout[0] = ((short) (screenWidth - textLayout[2] >> 1));
		initText(textTableIdx, (byte) 5);
	}

	private void paintTextScreen(Graphics g) {
		fillScreen(g, 16777215);
		g.setFont(font);
		drawText(g, textTableIdx, 0);
		// Only text page 1 draws the stacked 'v' marker, three copies a pixel apart, and only
		// until the end has been reached.
		if (textTableIdx == 1) {
			if (!textAtEnd) {
				for (byte b = 0; b < 3; b = (byte) (b + 1))
					g.drawString("v", screenWidth
							- font.stringWidth("v") >> 1, screenHeight
							- font.getHeight() - b, 20);
			}
		}
		g.setColor(0);
		g.drawString("返回", layout[4], layout[6], 20);
	}

	private void updateTextScreen() {
		// Up and down scroll one line per press; either of the codes 21 and 22 returns to the
		// menu.
		switch (keyCode) {
		case 1:
			scrollTextUp();
			break;
		case 2:
			scrollTextDown();
			break;
		case 21:
			stateCodes[0] = 3;
			break;
		case 22:
			stateCodes[0] = 3;
			break;
		}
	}

	/**
	 * Pause overlay: the fight scene with string 11 centred on it and labels 7 and 6 at the
	 * bottom.
	 */
	private void paintTextOverlay(Graphics g) {
		paintPlay(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		g.setFont(font);
		String str = textTables[0].strings[11];
		g.drawString(str, screenWidth
				- font.stringWidth(str) >> 1, screenHeight >> 1, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawLabels(g, 7, 6);
	}

	private static void handleBackKey() {
		// 21 or fire leaves for the top menu, clearing subMenuOpen so the menu frees the fight; 22
		// requests 34, which processState makes current without any init, resuming the fight.
		if ((keyCode == 21) || (keyCode == 5)) {
			subMenuOpen = false;
			stateCodes[0] = 3;
		} else if (keyCode == 22)
			stateCodes[0] = 34;
		keyCode = 0;
	}

	/**
	 * Sets up one fight. It runs at the start of a game, after the shop, and after each enemy is
	 * beaten, since every death requests state 33.
	 */
	private void initGame() {
		log("play init start!");
		if (images[0] != null)
			images[0] = null;
		if (images[1] != null)
			images[1] = null;
		// Frees the shop pictures loaded by onStageWin.
		for (int i = 22; i < 34; i++) {
			images[i] = null;
		}

		if (firstLoad) {
			loadGameAssets();
			firstLoad = false;
		}

		// HUD and player pictures are checked again because onStageWin drops them.
		for (int i = 19; i < 22; i++) {
			if (images[i] == null)
				try {
					images[i] = Image.createImage("/img/" + i + ".png");
				} catch (IOException e) {
				}
		}

		for (int i = 75; i < 90; i++)
			if (images[i] == null)
				try {
					images[i] = Image.createImage("/img/" + i + ".png");
				} catch (IOException e) {
				}
		introPhase = 0;
		introStep = 0;
		backFrame = 0;
		rewardState = 0;
		enemyFighting = false;
		enemyIntro = false;
		showItems = false;
		// From here on, a menu opened during play is the in-game menu.
		subMenuOpen = true;

		for (int i = 0; i < purchaseCount.length; i++)
			purchaseCount[i] = 0;

		enemyAlive = true;
		enemyAction = 0;
		// Type and full HP are set for every fight, but the enemy's tables are reloaded only when
		// newGame is set, which happens at a new game and when leaving the shop.
		enemyType = levelEnemyTypes[(level - 1)][enemyIndex];
		switch (enemyType) {

		case 1:
			enemyMaxHp = (enemyHp = 100);
			break;
		case 2:
			enemyMaxHp = (enemyHp = 100);
			break;
		case 3:
			enemyMaxHp = (enemyHp = 200);
			break;
		case 4:
			enemyMaxHp = (enemyHp = 200);
			break;
		case 5:
			enemyMaxHp = (enemyHp = 300);
			break;
		}

		if (newGame) {
			loadEnemy();
			loadBackground();
			newGame = false;
		}

		keyCode = 0;
		stateCodes[0] = 34;
	}

	/*
	 * 加载背景
	 */
	private void loadBackground() {
		// Loads the level's stage picture and its three background files, numbered 16+3*(level-1)
		// to 18+3*(level-1): level 2 uses 19, 20 and 21. It then frees every level's picture range
		// and loads only the current level's range plus its extra picture, 6 for level 1 up to 10
		// for level 5.
		log("load backImg start");
		stageImage = null;
		backSprites = null;
		backFrames = null;
		backSeq = null;
		for (int i = 12; i < 18; i++) {
			if (images[i] != null) {
				images[i] = null;
			}
		}
		switch (level) {
		case 1:
			try {
				stageImage = Image.createImage("/img/12.png");
			} catch (Exception e) {
			}
			break;
		case 2:
			try {
				stageImage = Image.createImage("/img/13.png");
			} catch (Exception e) {
			}
			break;
		case 3:
			try {
				stageImage = Image.createImage("/img/14.png");
			} catch (Exception e) {
			}
			break;
		case 4:
			try {
				stageImage = Image.createImage("/img/16.png");
			} catch (Exception e) {
			}
			try {
				stageImageB = Image.createImage("/img/15.png");
			} catch (Exception e) {
			}
			break;
		case 5:
			try {
				stageImage = Image.createImage("/img/17.png");
			} catch (Exception e) {
			}
		}

		if (resources[16 + 3 * (level - 1)] != null) {
			resources[16 + 3 * (level - 1)] = null;
		}

		resources[16 + (level - 1) * 3] = new ResourceReader("bin/"
				+ (16 + (level - 1) * 3) + ".bin");
		int i;
		backSprites = new short[(i = resources[16 + (level - 1) * 3].readShort()
				* resources[16 + (level - 1) * 3].readShort())];
		for (short k = 0; k < i; k = (short) (k + 1))
			backSprites[k] = resources[16 + (level - 1) * 3].readShort();
		resources[16 + (level - 1) * 3].release();
		resources[16 + (level - 1) * 3] = null;

		if (resources[17 + (level - 1) * 3] != null) {
			resources[17 + (level - 1) * 3] = null;
		}

		resources[17 + (level - 1) * 3] = new ResourceReader("bin/"
				+ (17 + (level - 1) * 3) + ".bin");
		// Frame and sequence counts come from levelFrameCounts and levelActionCounts for this
		// level; the files' leading shorts are skipped.
		backFrames = new short[levelFrameCounts[level]][];
		resources[17 + (level - 1) * 3].readShort();
		for (int m = 0; m < levelFrameCounts[level]; m++) {
			short p = resources[17 + (level - 1) * 3].readShort();
			backFrames[m] = new short[p * 3];
			for (int n = 0; n < p * 3; n++)
				backFrames[m][n] = resources[17 + (level - 1) * 3].readShort();
		}
		unloadResource((byte) (17 + (level - 1) * 3));

		if (resources[18 + (level - 1) * 3] != null) {
			resources[18 + (level - 1) * 3] = null;
		}
		resources[18 + (level - 1) * 3] = new ResourceReader("bin/"
				+ (18 + (level - 1) * 3) + ".bin");
		backSeq = new byte[levelActionCounts[level]][];
		resources[18 + (level - 1) * 3].readShort();
		for (int m = 0; m < levelActionCounts[level]; m++) {
			byte p = resources[18 + (level - 1) * 3].readByte();
			backSeq[m] = new byte[p];
			for (int n = 0; n < p; n++)
				backSeq[m][n] = resources[18 + (level - 1) * 3].readByte();
		}
		unloadResource((byte) (18 + (level - 1) * 3));
		log("load backDig over");

		// All level ranges are cleared before the current one is loaded, so only one level's
		// pictures are held at a time.
		for (int m = 1; m < 11; m++) {
			images[m] = null;
		}
		for (int m = 35; m < 75; m++) {
			images[m] = null;
		}
		for (int m = 104; m < 137; m++) {
			images[m] = null;
		}
		for (int m = 137; m < 172; m++) {
			images[m] = null;
		}
		for (int m = 184; m < 204; m++) {
			images[m] = null;
		}
		for (int m = 212; m < 247; m++) {
			images[m] = null;
		}
		switch (level) {
		case 1:
			for (int m = 35; m < 75; m++)
				if (images[m] == null)
					try {
						images[m] = Image.createImage("/img/" + m + ".png");
					} catch (IOException e) {
					}

			if (images[6] == null)
				try {
					images[6] = Image.createImage("/img/6.png");
				} catch (IOException e) {
				}
			break;
		case 2:
			for (int m = 104; m < 137; m++)
				if (images[m] == null)
					try {
						images[m] = Image.createImage("/img/" + m + ".png");
					} catch (IOException e) {
					}

			if (images[7] == null)
				try {
					images[7] = Image.createImage("/img/7.png");
				} catch (IOException e) {
				}
			break;
		case 3:
			for (int m = 137; m < 172; m++)
				if (images[m] == null)
					try {
						images[m] = Image.createImage("/img/" + m + ".png");
					} catch (IOException e) {
					}

			if (images[8] == null)
				try {
					images[8] = Image.createImage("/img/8.png");
				} catch (IOException e) {
				}
			break;
		case 4:
			for (int m = 184; m < 204; m++)
				if (images[m] == null)
					try {
						images[m] = Image.createImage("/img/" + m + ".png");
					} catch (IOException e) {
					}

			if (images[9] == null)
				try {
					images[9] = Image.createImage("/img/9.png");
				} catch (IOException e) {
				}
			break;
		case 5:
			for (int m = 212; m < 247; m++)
				if (images[m] == null)
					try {
						images[m] = Image.createImage("/img/" + m + ".png");
					} catch (IOException e) {
					}

			if (images[10] == null)
				try {
					images[10] = Image.createImage("/img/10.png");
				} catch (IOException e) {
				}
			break;
		}
	}

	/**
	 * 用来加载敌人图片的
	 * */
	private void loadEnemy() {

		// Loads the current enemy type's sprite, frame and sequence tables from files N, N+5 and
		// N+10 (type 2 uses 2, 7 and 12), with frame and sequence counts from frameCounts and
		// animCounts.
		log("load enemy start");
		enemyAlive = true;
		enemySprites = null;
		enemyFrames = null;
		enemyAnimSeq = null;

		enemyType = levelEnemyTypes[(level - 1)][enemyIndex];
		switch (enemyType) {
		case 1:
			enemyMaxHp = (enemyHp = 100);
			break;
		case 2:
			enemyMaxHp = (enemyHp = 100);
			break;
		case 3:
			enemyMaxHp = (enemyHp = 200);
			break;
		case 4:
			enemyMaxHp = (enemyHp = 200);
			break;
		case 5:
			enemyMaxHp = (enemyHp = 300);
		}
		if (resources[enemyType] != null) {
			resources[enemyType] = null;
		}
		resources[enemyType] = new ResourceReader("bin/" + enemyType + ".bin");

		int i;
		enemySprites = new short[i = resources[enemyType].readShort()
				* resources[enemyType].readShort()];
		for (short k = 0; k < i; k = (short) (k + 1))
			enemySprites[k] = resources[enemyType].readShort();
		resources[enemyType].release();
		resources[enemyType] = null;

		if (resources[enemyType + 5] != null) {
			resources[enemyType + 5] = null;
		}
		resources[enemyType + 5] = new ResourceReader("bin/" + (5 + enemyType)
				+ ".bin");
		enemyFrames = new short[frameCounts[enemyType]][];
		resources[enemyType + 5].readShort();
		for (int m = 0; m < frameCounts[enemyType]; m++) {
			short p = resources[(enemyType + 5)].readShort();
			enemyFrames[m] = new short[p * 3];
			for (int n = 0; n < p * 3; n++)
				enemyFrames[m][n] = resources[(enemyType + 5)].readShort();
		}
		unloadResource((byte) (enemyType + 5));

		if (resources[enemyType + 10] != null) {
			resources[enemyType + 10] = null;
		}
		resources[(enemyType + 10)] = new ResourceReader("bin/"
				+ (10 + enemyType) + ".bin");
		enemyAnimSeq = new byte[animCounts[enemyType]][];
		resources[(enemyType + 10)].readShort();
		for (int m = 0; m < animCounts[enemyType]; m++) {
			byte p = resources[(enemyType + 10)].readByte();
			enemyAnimSeq[m] = new byte[p];
			for (int n = 0; n < p; n++)
				enemyAnimSeq[m][n] = resources[(enemyType + 10)].readByte();
		}
		unloadResource((byte) (enemyType + 10));

		enemyAction = 0;

		log("load enemy over");
	}

	/**
	 * 游戏中的逐帧更新
	 * */
	private void updatePlay() {
		// Once a level is cleared, the loop requests the reward screen instead of advancing the
		// fight.
		if (levelClear) {
			stateCodes[0] = 35;
			return;
		}
		updatePlayerAnim();
		checkHit();
	}

	/**
	 * 绘制游戏画面
	 * */
	private void paintPlay(Graphics g) {
		// Paint also moves the state on: past the last level it requests the win screen, and a
		// cleared level requests the reward screen. Otherwise it draws the stage, its background
		// animation, the incoming enemy or the enemy, the player with the HUD, the blinking hints
		// and any drop items.
		log("play paint start");
		fillScreen(g, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (level > 2) {
			subMenuOpen = false;
			stateCodes[0] = 37;
			return;
		}
		if (levelClear) {
			stateCodes[0] = 35;
			return;
		}
		if (level == 4) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(stageImage, shakeX, shakeY, 20);
			drawBackground(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(stageImageB, shakeX, shakeY + 128, 20);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(stageImage, shakeX, shakeY, 20);
			drawBackground(g);
		}
		if (enemyIntro)
			drawEnemyIntro(g);
		if (enemyFighting) {
			if (images[11] != null)
				images[11] = null;
			drawEnemy(g);
		}
		drawPlayer(g);
		// 操作提示闪烁显示
		if (++blinkTimer % 5 != 0) {
			if (showHint1) {
				g.setColor(16711680);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("6键和方向键右：轻拳", 15, 117, 20);
				g.drawString("或 5键和OK键：轻拳", 17, 137, 20);
			}
			if (showHint2) {
				g.setColor(16711680);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("4键和方向键左：重拳", 15, 167, 20);
			}
		}
		if (blinkTimer >= 100)
			blinkTimer = 0;
		drawItems(g);
		log("play paint over");
	}

	/**
	 * 动画帧推进，包括背景、玩家和敌人
	 * */
	private void updatePlayerAnim() {
		// Advances all fight animation once per loop pass. actionTick runs 1 to 13, stepping the
		// background frame and intro phase on odd ticks; which background frames exist depends on
		// the level, so level 2 only reaches frame 3. Each full cycle also moves the incoming
		// enemy one step closer, up to step 4.
		actionTick += 1;
		switch (actionTick) {
		case 1:
			backFrame = 1;
			introPhase = 1;
			break;
		case 3:
			introPhase = 2;
			backFrame = 2;
			break;
		case 5:
			introPhase = 0;
			if ((level == 1) || (level == 2) || (level == 3))
				backFrame = 3;
			break;
		case 7:
			if ((level == 1) || (level == 3))
				backFrame = 4;
			introPhase = 1;
			break;
		case 9:
			introPhase = 2;
			if ((level == 1) || (level == 3))
				backFrame = 5;
			break;
		case 11:
			if (level == 3)
				backFrame = 6;
			introPhase = 0;
			break;
		case 13:
			backFrame = 0;
			actionTick = 0;
			if ((introStep < 4) && (enemyIntro))
				introStep = ((short) (introStep + 1));
			break;
		}
		// Idle loops through its sequence, one frame per pass.
		if (playerAction == 1) {
			if (idleFrame < playerAnimSeq[(actionToAnim[this.playerAction])].length - 1) {
				idleFrame += 1;
				if (idleFrame > playerAnimSeq[(actionToAnim[this.playerAction])].length - 1)
					idleFrame = (playerAnimSeq[(actionToAnim[this.playerAction])].length - 1);
			} else {
				idleFrame = 0;
			}
		} else if (attackFrame < playerAnimSeq[(actionToAnim[this.playerAction])].length - 1) {
			if ((attackTimer += 1) > 4) {
				attackFrame += 1;
				if (attackFrame > playerAnimSeq[(actionToAnim[this.playerAction])].length - 1)
					attackFrame = (playerAnimSeq[(actionToAnim[this.playerAction])].length - 1);
			}
		} else {
			attackFrame = (playerAnimSeq[(actionToAnim[this.playerAction])].length - 1);
			if (playerAction == 3) {
				if ((attackTimer += 1) > 8) {
					attackFrame = 0;
					playerAction = 1;
					attackTimer = 0;
				}
			} else if ((attackTimer += 1) > 12) {
				attackFrame = 0;
				playerAction = 1;
				enemyAction = 0;
				attackTimer = 0;
			}

		}

		// Outside a fight, the next enemy starts walking in on the 41st pass.
		if ((!enemyFighting) && (!enemyIntro) && ((introTimer += 1) > 40)) {
			enemyIntro = true;
			introTimer = 0;
		}

		// Enemy frames advance every fourth pass.
		if (enemyFighting) {
			if (enemyAction != 7) {
				if (enemyFrame < enemyAnimSeq[(enemyActionMap[(enemyAction + (enemyType - 1) * 8)])].length - 1) {
					if ((enemyFrameTimer += 1) > 3) {
						enemyFrame += 1;
						enemyFrameTimer = 0;
					}
				} else {
					enemyFrame = (enemyAnimSeq[(enemyActionMap[(enemyAction + (enemyType - 1) * 8)])].length - 1);
					// At the end of a reaction the enemy returns to idle only if the player is
					// idle too; otherwise it keeps its last frame.
					if ((enemyFrameTimer += 1) > 3) {
						if (playerAction == 1) {
							enemyAction = 0;
							enemyFrame = 0;
						}
						enemyFrameTimer = 0;
					}
				}
			} else {
				if (enemyFrame < enemyAnimSeq[(enemyActionMap[(enemyAction + (enemyType - 1) * 8)])].length - 1) {
					if (enemyFrame == 0) {
						if ((enemyFrameTimer += 1) > 3) {
							enemyFrame += 1;
							enemyFrameTimer = 0;
						}
					} else if ((enemyFrameTimer += 1) > 3) {
						enemyFrame += 1;
						enemyFrameTimer = 0;
					}

				} else {
					enemyFrame = (enemyAnimSeq[(enemyActionMap[(enemyAction + (enemyType - 1) * 8)])].length - 1);
					if ((enemyFrameTimer += 1) > 3) {
						enemyFrame = 0;
						enemyFrameTimer = 0;
						enemyFighting = false;
						stateCodes[0] = 33;
					}
				}

			}

			// Type 2 has an extra looping layer cycled by enemyIdleTick; entry 9 of enemyActionMap
			// is the type-2 entry for action 1, since (2-1)*8+1 is 9. A type-2 death goes straight
			// to the next fight.
			if (enemyType == 2) {
				enemyIdleTick += 1;
				if (enemyIdleTick > enemyAnimSeq[(enemyActionMap[9])].length - 1)
					enemyIdleTick = 0;
				if ((enemyType == 2) && (enemyAction == 7))
					stateCodes[0] = 33;
			}

			// Because the counter is not reset when items appear, they stay visible for at most 11
			// passes.
			if ((hitEffectTimer += 1) > 10) {
				showItems = false;
				hitEffectTimer = 0;
			}
		}
	}

	/**
	 * 判断是否攻击
	 * */
	private void handleFightKeys() {

		// Only reached on a key press in state 34. Each move branch bumps its own counter and
		// needs it past a threshold; once kickTimer passes 1, the light-punch branch consumes the
		// press whatever the key. From all counters at 0, pressing left repeatedly lands the first
		// heavy punch on the fifth press, because presses 2 and 4 are taken by that branch and
		// punchTimer must reach 3. The light punch starts from any action; the other moves only
		// from idle.
		if (enemyFighting) {
			if ((comboTimer += 1) > 1) {
				if (keyCode == 1) {
					if (playerAction == 1) {
						playerAction = 0;
						energy = ((short) (energy + 5));
						comboCount = ((byte) (comboCount + 1));
						// Up deals no damage, only energy +5 and score. From the third hit in a
						// row (comboCount 3) every move scores more; comboCount resets when the
						// enemy lands a hit.
						score = ((short) (score + (comboCount >= 3 ? 15 : 10)));
						if (energy >= maxEnergy) {
							energy = maxEnergy;
							superReady = true;
						}
					}
					comboTimer = 0;
					return;
				}
			}
			if ((kickTimer += 1) > 1) {
				if ((keyCode == 4) || (keyCode == 5)) {
					// Math.abs(nextInt() % 10) + 1 is 1 to 10, so a light punch lands on 8 of the
					// 10 values and a heavy punch (at least 7) on 4.
					if (Math.abs(random.nextInt() % 10) + 1 >= 3) {
						// 设为受击；敌人类型4、5时多取一次随机数，结果不用
						if (enemyType == 4 || enemyType == 5)
							random.nextInt();
						enemyAction = 5;
						enemyHp = ((short) (enemyHp - 10));
						comboCount = ((byte) (comboCount + 1));
						score = ((short) (score + (comboCount >= 3 ? 15 : 10)));
						// A beaten enemy's HP is set to 1, which checkHit reads as already beaten;
						// clearing enemyAlive in onEnemyDefeated makes it run once per enemy.
						if (enemyHp <= 0) {
							enemyAction = 7;
							enemyHp = 1;
							if (enemyAlive)
								onEnemyDefeated();
						}
					} else {
						enemyAction = 4;
					}
					this.playerAction = 3;
					if (showHint1)
						showHint1 = false;
				}
				kickTimer = 0;
				return;
			}

			if ((punchTimer += 1) > 2) {
				if (keyCode == 3) {
					if (playerAction == 1) {
						if (Math.abs(random.nextInt() % 10) + 1 >= 7) {
							if (enemyType == 4 || enemyType == 5)
								random.nextInt();
							enemyAction = 5;
							energy = ((short) (energy + 10));
							if (energy >= maxEnergy) {
								energy = maxEnergy;
								superReady = true;
							}
							enemyHp = ((short) (enemyHp - 20));
							comboCount = ((byte) (comboCount + 1));
							score = ((short) (score + (comboCount >= 3 ? 22
									: 15)));
							if (enemyHp <= 0) {
								enemyAction = 7;
								enemyHp = 1;
								if (enemyAlive)
									onEnemyDefeated();
							}
						} else {
							enemyAction = 4;
						}
						playerAction = 4;
						if (showHint2)
							showHint2 = false;
					}
					punchTimer = 0;
					return;
				}
				punchTimer = 0;
			}
			if ((specialTimer += 1) > 1) {
				if (keyCode == 2) {
					if (playerAction == 1)
						playerAction = 8;
					specialTimer = 0;
					return;
				}
				specialTimer = 0;
			}

			// The skill moves need more energy than they cost: above 25 for the key-1 move (30
			// damage), above 20 for the key-3 move (20 damage), whose player animation differs
			// against enemy type 2.
			if ((skillUnlocked3) && (energy > 25) && (keyCode == 6)) {
				if (playerAction == 1) {
					if (enemyType == 4 || enemyType == 5)
						random.nextInt();
					enemyAction = 5;
					playerAction = 5;
					enemyHp = ((short) (enemyHp - 30));
					comboCount = ((byte) (comboCount + 1));
					score = ((short) (score + (comboCount >= 3 ? 30 : 20)));
					if (enemyHp <= 0) {
						enemyAction = 7;
						enemyHp = 1;
						if (enemyAlive)
							onEnemyDefeated();
					}
					energy = ((short) (energy - 25));
					superReady = false;
				}
				return;
			}
			if ((skillUnlocked2) && (energy > 20) && (keyCode == 8)) {
				if (playerAction == 1) {
					if (enemyType == 2) {
						enemyAction = 5;
						playerAction = 6;
					} else {
						if (enemyType == 4 || enemyType == 5)
							random.nextInt();
						enemyAction = 5;
						playerAction = 7;
					}
					enemyHp = ((short) (enemyHp - 20));
					comboCount = ((byte) (comboCount + 1));
					score = ((short) (score + (comboCount >= 3 ? 30 : 20)));
					if (enemyHp <= 0) {
						enemyAction = 7;
						enemyHp = 1;
						if (enemyAlive)
							onEnemyDefeated();
					}

					energy = ((short) (energy - 20));
					superReady = false;

				}
				return;
			}
		}
		// Codes 21 and 22 act only on presses no move branch took: 21 opens the in-game menu, 22
		// the pause overlay.
		if (keyCode == 21)
			stateCodes[0] = 3;
		else if (keyCode == 22)
			stateCodes[0] = 38;
	}

	/**
	 * 敌人死亡检测
	 * */
	private static void onEnemyDefeated() {
		// Moves to the next enemy of the level; after the last one it advances the level. Level 1
		// has four fights, so the fourth win sets enemyIndex to 4, level to 2 and levelClear,
		// which sends updatePlay to the reward screen. Passing the last row ends the game with
		// state 37.
		enemyAlive = false;
		if (enemyIndex < levelEnemyTypes[(level - 1)].length)
			enemyIndex += 1;
		if (enemyIndex == levelEnemyTypes[(level - 1)].length) {
			level += 1;
			enemyIndex = 0;
			if (level <= levelEnemyTypes.length) {
				levelClear = true;
				enemyFighting = false;
				
			} else {
				subMenuOpen = false;
				stateCodes[0] = 37;
			}

			return;
		}
	}

	/**
	 * 画背景动画
	 * */
	private static void drawBackground(Graphics g) {
		// Draws every parallel background sequence of the level at its own backOffsetX/Y position,
		// each showing the frame selected by backFrame, with the clip-and-shift technique of
		// drawMenuSprites; each sequence row must have at least backFrame+1 entries.
		g.setClip(0, 0, screenWidth, screenHeight);
		//根据level 绘制出不同的东西
		for (int j = 0; j < backSeq.length; j++)
			for (int k = 0; k < backFrames[backSeq[j][backFrame]].length / 3; k++) {
				spriteIndex = (byte) backFrames[(backSeq[j][backFrame])][(k * 3)];
				spriteX = backFrames[(backSeq[j][backFrame])][(1 + k * 3)];
				spriteY = backFrames[(backSeq[j][backFrame])][(2 + k * 3)];
				spriteImage = (byte) backSprites[(5 * spriteIndex)];
				spriteOffX = backSprites[(1 + 5 * spriteIndex)];
				spriteOffY = backSprites[(2 + 5 * spriteIndex)];
				clipW = backSprites[(3 + 5 * spriteIndex)];
				clipH = backSprites[(4 + 5 * spriteIndex)];

				g.setClip(spriteX + backOffsetX[level][j], spriteY
						+ backOffsetY[level][j], clipW, clipH);

				g.drawImage(images[spriteImage], spriteX
						+ backOffsetX[level][j] - spriteOffX, spriteY
						+ backOffsetY[level][j] - spriteOffY, 20);
			}
	}

	/**
	 * 画玩家、玩家血量、玩家能量等图标
	 * */
	private void drawPlayer(Graphics g) {
		// Moves are drawn at a position chosen per action; action 8 shares 80, 210 with the
		// skills, and action 2 has no position of its own. Idle draws two layers, sequences 5 and
		// 6, at fixed spots around x 170 and x 20. Both HUD bars are 53 pixels when full: 150 of
		// 200 HP draws 39 pixels, 10 of 100 energy draws 5.
		switch (playerAction) {
		case 0:
			playerDrawX = 120;
			playerDrawY = 210;
			break;
		case 3:
			playerDrawX = 125;
			playerDrawY = 220;
			break;
		case 4:
			playerDrawX = 80;
			playerDrawY = 210;
			break;
		case 5:
			playerDrawX = 80;
			playerDrawY = 210;
			break;
		case 6:
			playerDrawX = 80;
			playerDrawY = 210;
			break;
		case 7:
			playerDrawX = 80;
			playerDrawY = 210;
			break;
		case 8:
			playerDrawX = 80;
			playerDrawY = 210;
		case 1:
		case 2:
		}
		int i;
		int j;
		if (playerAction == 1) {
			j = idleFrame;
			for (int k = 0; k < playerFrames[(playerAnimSeq[5][j])].length / 3; k++) {
				spriteIndex = (byte) playerFrames[(playerAnimSeq[5][j])][(k * 3)];
				spriteX = playerFrames[(playerAnimSeq[5][j])][(1 + k * 3)];
				spriteY = playerFrames[(playerAnimSeq[5][j])][(2 + k * 3)];
				spriteImage = (byte) playerSprites[(5 * spriteIndex)];
				spriteOffX = playerSprites[(1 + 5 * spriteIndex)];
				spriteOffY = playerSprites[(2 + 5 * spriteIndex)];
				clipW = playerSprites[(3 + 5 * spriteIndex)];
				clipH = playerSprites[(4 + 5 * spriteIndex)];
				g.setClip(spriteX + 170, spriteY + 205, clipW, clipH);
				g.drawImage(images[spriteImage], spriteX + 170 - spriteOffX,
						spriteY + 205 - spriteOffY, 20);
			}
			for (int k = 0; k < playerFrames[(playerAnimSeq[6][j])].length / 3; k++) {
				spriteIndex = (byte) playerFrames[(playerAnimSeq[6][j])][(k * 3)];
				spriteX = playerFrames[(playerAnimSeq[6][j])][(1 + k * 3)];
				spriteY = playerFrames[(playerAnimSeq[6][j])][(2 + k * 3)];
				spriteImage = (byte) playerSprites[(5 * spriteIndex)];
				spriteOffX = playerSprites[(1 + 5 * spriteIndex)];
				spriteOffY = playerSprites[(2 + 5 * spriteIndex)];
				clipW = playerSprites[(3 + 5 * spriteIndex)];
				clipH = playerSprites[(4 + 5 * spriteIndex)];
				g.setClip(spriteX + 20, spriteY + 200, clipW, clipH);
				g.drawImage(images[spriteImage], spriteX + 20 - spriteOffX,
						spriteY + 200 - spriteOffY, 20);
			}
		} else {
			j = actionToAnim[playerAction];
			if (attackFrame < playerAnimSeq[j].length) {
				i = playerAnimSeq[j][attackFrame];
				for (int k = 0; k < playerFrames[i].length / 3; k++) {
					spriteIndex = (byte) playerFrames[i][(k * 3)];
					spriteX = playerFrames[i][(1 + k * 3)];
					spriteY = playerFrames[i][(2 + k * 3)];
					spriteImage = (byte) playerSprites[(5 * spriteIndex)];
					spriteOffX = playerSprites[(1 + 5 * spriteIndex)];
					spriteOffY = playerSprites[(2 + 5 * spriteIndex)];
					clipW = playerSprites[(3 + 5 * spriteIndex)];
					clipH = playerSprites[(4 + 5 * spriteIndex)];
					g.setClip(spriteX + playerDrawX, spriteY + playerDrawY,
							clipW, clipH);
					g.drawImage(images[spriteImage], spriteX + playerDrawX
							- spriteOffX, spriteY + playerDrawY - spriteOffY, 20);
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The portrait changes while energy is full.
		g.drawImage(superReady ? images[20] : images[19], 6, superReady ? 1 : 3, 0x14);
        g.setClip(31, 9, 85, 20);
        g.setColor(16759040);
        g.fillRect(32, 11, 53,  4);
        g.fillRect(32, 19, 53, 2);
        g.setColor(0xff0000);
        g.fillRect(32, 12, playerHp * 53 / playerMaxHp, 4);
        g.fillRect(32, 19, energy * 53 / maxEnergy, 2);
	}

	private static void drawItems(Graphics g) {
		// Drawn only while showItems is set, which checkHit does when the player is hit; each
		// triple is clipped to its item's size at x, y with images[34] shifted by the cell offset.
		if (showItems) {
			for (int i = 0; i < itemData.length / 3; i++) {
				itemIndex = itemData[(3 * i)];
				short j = itemData[(1 + 3 * i)];
				short k = itemData[(2 + 3 * i)];
				byte b1 = itemSizes[(itemIndex * 4)];
				byte b2 = itemSizes[(1 + itemIndex * 4)];
				g.setClip(j, k, itemSizes[(2 + itemIndex * 4)],
						itemSizes[(3 + itemIndex * 4)]);
				g.drawImage(images[34], j - b1, k - b2, 20);
			}
		}
	}

	/**
	 * 画具体的动作 这里画进入敌人的动作
	 * */
	private static void drawEnemyIntro(Graphics g) {

		// Draws the incoming enemy at one of three positions per level for introStep 0, 1 and 2,
		// and nothing at step 3. Once step 3 is reached, 16 more paints switch to the fight;
		// introTimer is counted here per paint, since updatePlayerAnim stops counting it while the
		// intro runs.
		log("Enemy_Act start");
		if (images[11] == null)
			try {
				images[11] = Image.createImage("/img/11.png");
			} catch (IOException e) {
			}

		if (images[11] == null) {
			log("theImg[11]=null");
			return;
		}

		if (introFrames == null)
			log("beg_Frame=null");

		if (introSeq == null)
			log("beg_Act=null");

		if ((introStep >= 0) && (introStep < 3)) {
			for (int i = 0; i < introFrames[(introSeq[introPhase])].length / 3; i++) {
				spriteIndex = (byte) introFrames[(introSeq[introPhase])][(i * 3)];
				introX = introFrames[(introSeq[introPhase])][(1 + i * 3)];
				introY = introFrames[(introSeq[introPhase])][(2 + i * 3)];
				spriteImage = (byte) introSprites[(5 * spriteIndex)];
				introOffX = introSprites[(1 + 5 * spriteIndex)];
				introOffY = introSprites[(2 + 5 * spriteIndex)];
				introW = introSprites[(3 + 5 * spriteIndex)];
				introH = introSprites[(4 + 5 * spriteIndex)];
				switch (introStep) {
				case 0:
					g.setClip(introX + introOffsets[(level - 1)][0], introY
							+ introOffsets[(level - 1)][1], introW, introH);
					g.drawImage(images[spriteImage], introX
							+ introOffsets[(level - 1)][0] - introOffX, introY
							+ introOffsets[(level - 1)][1] - introOffY, 20);
					break;
				case 1:
					g.setClip(introX + introOffsets[(level - 1)][2], introY
							+ introOffsets[(level - 1)][3], introW, introH);
					g.drawImage(images[spriteImage], introX
							+ introOffsets[(level - 1)][2] - introOffX, introY
							+ introOffsets[(level - 1)][3] - introOffY, 20);
					break;
				case 2:
					g.setClip(introX + introOffsets[(level - 1)][4], introY
							+ introOffsets[(level - 1)][5], introW, introH);
					g.drawImage(images[spriteImage], introX
							+ introOffsets[(level - 1)][4] - introOffX, introY
							+ introOffsets[(level - 1)][5] - introOffY, 20);
					break;
				}
			}
		}

		if (((introTimer += 1) > 15) && (introStep == 3)) {
			enemyIntro = false;
			enemyFighting = true;
			introTimer = 0;
		}
		log("Enemy_Act over");
	}

	/**
	 * 画敌人和敌人血条
	 * */
	private void drawEnemy(Graphics g) {
		// Picks a base position from the enemy's type and action, keeps action and frame within
		// range, then draws the enemy and its HP bar. Clearing enemyIntro ends any intro once the
		// fight has begun. The bar is 48 pixels at full HP, so 60 of 100 draws 28.
		log("draw enemy start");
		enemyIntro = false;
		switch (enemyAction) {
		case 0:
		case 4:
		case 5:
			switch (enemyType) {
			case 1:
				enemyBaseX = 110;
				enemyBaseY = 190;
				break;
			case 2:
				enemyBaseX = 90;
				enemyBaseY = 110;
				break;
			case 3:
				enemyBaseX = 100;
				enemyBaseY = 190;
				break;
			case 4:
				enemyBaseX = 90;
				enemyBaseY = 180;
				break;
			case 5:
				enemyBaseX = 100;
				enemyBaseY = 100;
				break;
			}
			break;
		case 2:
			switch (enemyType) {
			case 1:
				enemyBaseX = 110;
				enemyBaseY = 190;
				break;
			case 2:
				enemyBaseX = 90;
				enemyBaseY = 110;
				break;
			case 3:
				enemyBaseX = 100;
				enemyBaseY = 190;
				break;
			case 4:
				enemyBaseX = 90;
				enemyBaseY = 170;
				break;
			case 5:
				enemyBaseX = 100;
				enemyBaseY = 100;
				break;
			}
			break;
		case 7:
			switch (enemyType) {
			case 1:
				enemyBaseX = 110;
				enemyBaseY = 190;
				break;
			case 2:
				enemyBaseX = 90;
				enemyBaseY = 190;
				break;
			case 3:
				enemyBaseX = 100;
				enemyBaseY = 200;
				break;
			case 4:
				enemyBaseX = 90;
				enemyBaseY = 180;
				break;
			case 5:
				enemyBaseX = 100;
				enemyBaseY = 100;
				break;
			}
			break;
		}
		// Type 2's extra layer is drawn first, at a fixed 40, 140, under the main body.
		if (enemyType == 2 && enemyAction != 7) {
			int frame = enemyAnimSeq[enemyActionMap[9]][enemyIdleTick];
			for (int i = 0; i < enemyFrames[frame].length / 3; i++) {
				spriteIndex = (byte) enemyFrames[frame][(i * 3)];
				spriteX = enemyFrames[frame][(1 + i * 3)];
				spriteY = enemyFrames[frame][(2 + i * 3)];
				spriteImage = enemySprites[(5 * spriteIndex)];
				spriteOffX = enemySprites[(1 + 5 * spriteIndex)];
				spriteOffY = enemySprites[(2 + 5 * spriteIndex)];
				clipW = enemySprites[(3 + 5 * spriteIndex)];
				clipH = enemySprites[(4 + 5 * spriteIndex)];
				log("t_img:" + spriteImage);
				g.setClip(spriteX + 40, spriteY + 140, clipW, clipH);
				g.drawImage(images[spriteImage], spriteX + 40 - spriteOffX,
						spriteY + 140 - spriteOffY, 20);
			}
		}
		if (enemyAction > 7)
			enemyAction = 7;
		int seq = enemyActionMap[(enemyType - 1) * 8 + enemyAction];
		if (enemyFrame > enemyAnimSeq[seq].length - 1)
			enemyFrame = enemyAnimSeq[seq].length - 1;
		int frame = enemyAnimSeq[seq][enemyFrame];
		for (int i = 0; i < enemyFrames[frame].length / 3; i++) {
			spriteIndex = (byte) enemyFrames[frame][(i * 3)];
			spriteX = enemyFrames[frame][(1 + i * 3)];
			spriteY = enemyFrames[frame][(2 + i * 3)];
			spriteImage = enemySprites[(5 * spriteIndex)];
			spriteOffX = enemySprites[(1 + 5 * spriteIndex)];
			spriteOffY = enemySprites[(2 + 5 * spriteIndex)];
			clipW = enemySprites[(3 + 5 * spriteIndex)];
			clipH = enemySprites[(4 + 5 * spriteIndex)];
			log("t_img1:" + spriteImage);
			g.setClip(spriteX + enemyBaseX, spriteY + enemyBaseY, clipW, clipH);
			g.drawImage(images[spriteImage], spriteX + enemyBaseX - spriteOffX,
					spriteY + enemyBaseY - spriteOffY, 20);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(images[21], 107, 7, 20);
		g.setClip(119, 10, 168, 16);
		g.setColor(16759040);
		g.fillRect(119, 10, 48, 5);
		g.setColor(16711680);
		g.fillRect(119, 10, enemyHp * 48 / enemyMaxHp, 5);
		log("draw enemy over");
	}

	/**
	 * 受击实现
	 * */
	private void checkHit() {
		// Runs every pass during a fight. hitTimer counts passes, and once it is above 30 an idle
		// enemy attacks: unless the player is in action 8, the player loses 10 HP, 10 score (never
		// below 0) and the combo, gains 10 energy, sees the drop items and the screen shakes. HP
		// at or below 0 sets it to 1 and ends the game with state 36.
		updateShakeTick();

		if ((enemyFighting) && ((hitTimer += 1) > 30)) {
			switch (enemyAction) {
			case 0:
				// An idle enemy at HP 1 is already beaten (the end of a player move returns the
				// enemy to idle), so the next fight is set up instead of an attack.
				if (enemyHp == 1) {
					stateCodes[0] = 33;
					return;
				}
				enemyAction = 2; // 敌人开始做动作
				// When the player is in action 8, hitTimer is not reset, so the next idle moment
				// brings another attack at once.
				if (this.playerAction != 8) {
					playerHp -= 10;
					score -= 10;
					comboCount = 0;
					if (score <= 0)
						score = 0;
					showItems = true;
					idleFrame = 0;
					attackFrame = 0;
					energy = ((short) (energy + 10));
					if (energy >= maxEnergy) {
						energy = maxEnergy;
						superReady = true;
					}
					shakeX = -2;
					hitTimer = 0;
					if (playerHp <= 0) {
						playerHp = 1;
						subMenuOpen = false;
						stateCodes[0] = 36; // 游戏结束
						return;
					}
				}
				break;
			case 2:
			case 3:
			case 4:
				return;
			case 5:
				// While hurt, the counter is pushed further past 30, so the enemy strikes back as
				// soon as it returns to idle.
				hitTimer += 5;
				return;
			case 7:
				// The next fight is requested once the death sequence reaches its last frame.
				if (enemyFrame == enemyAnimSeq[(enemyActionMap[(enemyAction + (enemyType - 1) * 8)])].length - 1) {
					stateCodes[0] = 33;
				}
				break;
			}
		}
	}

	/**
	 * Steps the shake -2, 2, -1, 1, 0, one step per pass, so the stage picture jolts and settles;
	 * other values are left unchanged.
	 */
	private static void updateShakeTick() {
		if (shakeX != 0) {
			byte b;
			switch (shakeX) {
			case -2:
				b = 2;
				break;
			case -1:
				b = 1;
				break;
			case 1:
				b = 0;
				break;
			case 2:
				b = -1;
				break;
			default:
				return;
			}
			
			shakeX = b;
		}
	}

	/**
	 * 闯关成功
	 * */
	private void onStageWin() {
		// Frees HUD and level pictures and loads the shop's. level was already advanced by
		// onEnemyDefeated, so clearing level 1 pays 1000 * 2 = 2000 coins. HP is refilled, the
		// level score added to the total, and the shop opens on the second button (shopChoice 1),
		// which continues to the next level.
		for (int i = 19; i < 22; i++)
			images[i] = null;
		for (int i = 35; i < 247; i++)
			images[i] = null;

		for (int i = 22; i < 34; i++)
			if (images[i] == null)
				try {
					images[i] = Image.createImage("/img/" + i + ".png");
				} catch (IOException e) {
				}

		subMenuOpen = false;
		levelClear = false;
		this.playerAction = 1;
		playerHp = playerMaxHp;
        coins += 1000 * level;
        if (coins >= 10000) {
            coins = 9999;
        }
        
        totalScore += score;
        shopSelection = 0;
        shopChoice = 1;
        shakeX = 0;
	}

	/**
	 * 绘制闯关奖励
	 * */
	private void paintResultScreen(Graphics g) {

		// rewardState 0 shows the reward (1000 * level, the amount already paid) and both scores;
		// 2 shows the shop with a row cursor at shopRowY, a button cursor at shopPosX, the four
		// prices and the coin total.
		if (images[33] == null)
			log("theImg[H.IMG_PASS]=null");

		switch (rewardState) {
		case 0:
			g.setClip(0, 0, screenWidth, screenHeight);
			fillScreen(g, 0);

			g.drawImage(images[33], 0, 0, 20);
			g.setColor(255, 0, 0);
			g.drawString("奖励", 10, 30, 20);

			drawNumber(g, 1000 * level, 10, 50);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("本关积分 ：" + score, 50, 80, 20);
			g.drawString("累计积分 ：" + totalScore, 50, 110, 20);
			g.drawString("进入武馆", screenWidth - 64, layout[6], 20);
			break;

		case 1:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(16711680);
			g.drawString("进入武馆", screenWidth - 64, layout[6], 20);
			break;
		case 2:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(images[23], 0, 0, 20);
			g.drawImage(images[31], 28, shopRowY[shopSelection], 20);
			g.drawImage(images[25], 31, 63, 20);
			g.drawImage(images[26], 31, 94, 20);
			g.drawImage(images[28], 31, 124, 20);
			g.drawImage(images[27], 31, 155, 20);
			g.drawImage(images[32], shopPosX[shopChoice], 179, 20);
			g.drawImage(images[29], 85, 188, 20);
			g.drawImage(images[30], 119, 188, 20);

			drawNumber(g, shopPrices[0], 100, 67);
			drawNumber(g, shopPrices[1], 100, 98);
			drawNumber(g, shopPrices[2], 100, 128);
			drawNumber(g, shopPrices[3], 100, 159);
			drawNumber(g, coins, 23, 185);
			break;
		}
	}

	/**
	 * 商店处理键值
	 * */
	private static void handleShopKeys() {
		// 22 leaves the summary for the shop. In the shop, 21, 22 or fire act on the highlighted
		// button: the buy button buys the selected row if coins and this visit's limit allow (HP
		// +20 up to four times, energy +5 up to three times, each skill once), and the other
		// starts the next level with a fresh score. Up and down move the row without wrap; left
		// and right swap buttons.
		switch (rewardState) {
		case 0:
			if (keyCode == 22) {
				rewardState = 2;
				return;
			}
			break;
		case 1:
			if (keyCode == 22) {
				rewardState = 2;
				return;
			}
			break;
		case 2:
			if ((keyCode == 21) || (keyCode == 22) || (keyCode == 5)) {
				if (shopChoice == 0) {
					switch (shopSelection) {
					case 0:
						if ((coins >= 600) && (purchaseCount[0] < 4)) {
							playerHp += 20;
							playerMaxHp += 20;
							purchaseCount[0] += 1;
							coins -= 600;
						}
						break;
					case 1:
						if ((coins >= 500) && (purchaseCount[1] < 3)) {
							energy += 5;
							maxEnergy += 5;
							purchaseCount[1] += 1;
							coins -= 500;
						}
						break;
					case 2:
						if ((coins >= 800) && (!skillUnlocked2)
								&& (purchaseCount[2] < 1)) {
							skillUnlocked2 = true;
							purchaseCount[2] += 1;
							coins -= 800;
						}
						break;
					case 3:
						if ((coins >= 900) && (!skillUnlocked3)
								&& (purchaseCount[3] < 1)) {
							skillUnlocked3 = true;
							purchaseCount[3] += 1;
							coins -= 900;
						}
					}
				} else if (shopChoice == 1) {
					newGame = true;
					score = 0;
					stateCodes[0] = 33;
				}
			}
			if (keyCode == 1) {
				shopSelection = ((byte) (shopSelection - 1));
				if (shopSelection < 0)
					shopSelection = 0;
			}
			if (keyCode == 2) {
				shopSelection = ((byte) (shopSelection + 1));
				if (shopSelection > shopRowY.length - 1)
					shopSelection = ((byte) (shopRowY.length - 1));
			}
			if (keyCode == 3)
				shopChoice = ((byte) (shopChoice == 1 ? 0 : 1));
			if (keyCode == 4)
				shopChoice = ((byte) (shopChoice == 0 ? 1 : 0));
		}
	}

	// 用数字图片绘制数值，只处理0和三、四位数
	private static void drawNumber(Graphics g, int value, int x,
			int y) {
		// images[22] is a strip of 12-pixel digit cells: clipping a 12-pixel window and drawing
		// the strip shifted left by 12 * digit shows that digit, so a 7 draws the strip at x - 84.
		// images[24] is drawn in the cell after the digits. 0 shows one digit, 100 to 999 three,
		// 1000 and up four; 1 to 99 and negatives draw nothing.
		if (value == 0) {
			g.setClip(x, y, 12, 14);
			g.drawImage(images[22], x, y, 20);
			g.setClip(x + 12, y, 13, 13);
			g.drawImage(images[24], x + 12, y, 20);
		}
		if ((value < 1000) && (value >= 100)) {
			g.setClip(x, y, 12, 14);
			g.drawImage(images[22], x - 12 * (value / 100),
					y, 20);
			g.setClip(x + 12, y, 12, 14);
			g.drawImage(images[22], x + 12 - 12 * (value / 10 % 10),
					y, 20);
			g.setClip(x + 24, y, 12, 14);
			g.drawImage(images[22], x + 24 - 12 * (value % 10),
					y, 20);
			g.setClip(x + 36, y, 13, 13);
			g.drawImage(images[24], x + 36, y, 20);
		} else if (value < 1000) {
			return;
		} else {
			g.setClip(x, y, 12, 14);
			g.drawImage(images[22], x - 12 * (value / 1000),
					y, 20);
			g.setClip(x + 12, y, 12, 14);
			g.drawImage(images[22],
					x + 12 - 12 * (value / 100 % 10), y, 20);
			g.setClip(x + 24, y, 12, 14);
			g.drawImage(images[22],
					x + 24 - 12 * (value / 10 % 10), y, 20);
			g.setClip(x + 36, y, 12, 14);
			g.drawImage(images[22], x + 36 - 12 * (value % 10),
					y, 20);
			g.setClip(x + 48, y, 13, 13);
			g.drawImage(images[24], x + 48, y, 20);
		}
	}

	/**
	 * 初始化游戏结束界面
	 * */
	private void initOverScreen() {
		// Frees the fight and all level pictures, then picks the lose or win picture from
		// stateCodes[0], which still holds 36 or 37 because processState copies it only after this
		// returns.
		log("over init start");
		unloadPlayData();
		stageImage = null;
		for (int i = 6; i < 247; i++) {
			if (images[i] != null)
				images[i] = null;
		}
		if (stateCodes[0] == 36) {
			subMenuOpen = false;
			try {
				resultImage = Image.createImage("/img/lost.png");
			} catch (Exception e) {
			}
		} else if (stateCodes[0] == 37) {
			subMenuOpen = false;
			try {
				resultImage = Image.createImage("/img/win.png");
			} catch (Exception e) {
			}
		}
		totalScore += score;
		log("over init over");
	}

	private static void paintOverScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(resultImage, 0, 0, 20);
		g.setColor(16777215);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString("本关积分 :" + score, 20, 70, 20);
		g.drawString("累计积分 ：" + totalScore, 20, 100, 20);
		// Only the left label is drawn, matching handleOverKeys, which reacts only to code 21.
		drawLabels(g, 9, -1);
	}

	private static void handleOverKeys() {
		log("over kp");
		subMenuOpen = false;
		if (keyCode == 21)
			stateCodes[0] = 3;
	}

	/**
	 * Drops the references to every fight table; initGame reloads the player tables only after
	 * resetGameStats sets firstLoad again.
	 */
	private static void unloadPlayData() {

		if (playerSprites != null)
			playerSprites = null;
		if (playerFrames != null)
			playerFrames = null;
		if (playerAnimSeq != null)
			playerAnimSeq = null;
		if (introSprites != null)
			introSprites = null;
		if (introFrames != null)
			introFrames = null;
		if (introSeq != null)
			introSeq = null;
		if (enemyActionMap != null)
			enemyActionMap = null;
		if (itemData != null)
			itemData = null;

		if (enemySprites != null)
			enemySprites = null;
		if (enemyFrames != null)
			enemyFrames = null;
		if (enemyAnimSeq != null)
			enemyAnimSeq = null;

		if (backSprites != null)
			backSprites = null;
		if (backFrames != null)
			backFrames = null;
		if (backSeq != null)
			backSeq = null;
	}

	private static String httpGet(boolean useProxy, String url) {
		HttpConnection connection = null;
		DataInputStream stream = null;
		int i = 0;
		StringBuffer buffer = new StringBuffer();
		try {
			// Without the proxy flag the request goes straight to the given host; with it, it goes
			// to a fixed gateway and names the real host in the X-Online-Host header.
			if (!useProxy)
				connection = (HttpConnection) Connector.open("http://"+url, Connector.READ_WRITE, true);
			else {
				connection = (HttpConnection) Connector.open(
						"http://10.0.0.172:80", Connector.READ_WRITE, true);
				connection.setRequestProperty("X-Online-Host", url);
			}
			System.out.println("submit-----------");

			connection.setRequestMethod("GET");

			if (connection != null) {
				i = connection.getResponseCode();
				// Any status other than 200, and any exception, returns null; the finally block
				// still closes stream and connection.
				if (i != 200) {
					System.out.println("出错");
					return null;
				}

				int read;
				stream = connection.openDataInputStream();

				// Each byte is appended as one char from 0 to 255, so multi-byte text must be
				// re-decoded by the caller.
				while ((read = stream.read()) != -1) {
					System.out.println((char) read);
					buffer.append((char) read);
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (IOException e) {
			}
		}
		return buffer.toString();
	}

	/**
	 * 将查询参数按UTF-8编码，对非ASCII字节和会破坏请求的保留字符进行百分号编码，其余字符保持不变
	 * */
	static String encodeQueryValue(String value) {
		// Null gives null, and if UTF-8 is unavailable the value is returned unencoded. Escaped
		// bytes are all 0x20 or above, so toHexString always yields two digits: "a b" becomes
		// "a%20b", and a byte 0xE4 becomes "%E4".
		if (value == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (IOException e) {
			return value;
		}
		for (int i = 0; i < bytes.length; i++) {
			char ch = (char) (bytes[i] & 255);
			if (ch == '&' || ch == '=' || ch == '#' || ch == '%'
					|| ch == '+' || ch == '?' || ch == ' ' || ch > 127) {
				buffer.append('%');
				buffer.append(Integer.toHexString(ch).toUpperCase());
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * 初始化排行榜窗口
	 * */
	private void initScoreForm() {
		// Replaces the canvas with a form showing the total score and a name field of at most 10
		// characters; the listener brings the canvas back on OK.
		log("Score_Init 1");
		scoreForm = null;
		nameField = null;
		okCommand = null;

		scoreForm = new Form("分数");
		log("Score_Init 2");
		nameField = new TextField(null, "玩家：", 10, TextField.ANY);
		okCommand = new Command("确定", Command.OK, 1);
		scoreForm.addCommand(okCommand);

		scoreForm.append("分数:" + totalScore);
		log("Score_Init 3");
		scoreForm.append(nameField);

		scoreForm.setCommandListener(this.commandListener);
		this.midlet.display.setCurrent(scoreForm);
		log("Score_Init 4");
	}

	/**
	 * 显示排行榜: 1、网络忙2，服务器给排行榜3，目前无排行榜
	 * */
	private static void paintRankings(Graphics g) {
		// Step 1 is where the wait for the upload thread ends: the step moves to 2 on the first
		// paint after responseText is set.
		log("updown step=" + scoreStep);
		fillScreen(g, 16777215);
		g.setFont(font);
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (scoreStep) {
		case 0:
			g.drawString(playerName, 20, 4, 20);
			g.drawString(
					"分数：   "
							+ totalScore,
					screenWidth - 14
							- font.stringWidth("分数：   ")
							- font.stringWidth("" + totalScore), 4, 20);
			g.setColor(255, 0, 0);
			g.drawString("上传", 0, layout[6], 20);
			break;
		case 1:
			g.drawString("网络忙，请稍候再试",
					screenWidth - font.stringWidth("网络忙，请稍候再试") >> 1, 30, 20);
			if (responseText != null)
				scoreStep = 2;
			break;
		case 2:
			if (rankings != null) {
				g.drawString("排行榜", screenWidth
						- font.stringWidth("排行榜") >> 1, 4, 20);
				// Each ranking entry is drawn as a column 25 pixels wide, its fields 16 pixels
				// apart.
				for (int i = 0; i < rankings.length; i++) {
					for (int j = 0; j < rankings[i].length; j++) {
						g.drawString(rankings[i][j], 20 + i * 25, 10 + j * 16,
								20);

						log("paihang:" + rankings[i][j]);
					}
				}
			} else
				g.drawString("目前无排行榜",
						screenWidth - font.stringWidth("目前无排行榜") >> 1, 4, 20);
			// The message moves left 3 pixels per paint (x is 3 * scrollX) and restarts at x 195
			// once its right end passes the left edge.
			if (scrollText != null) {
				g.drawString(scrollText, 3 * scrollX, 172, 20);
				scrollX -= 1;
				if (3 * scrollX + font.stringWidth(scrollText) < 0)
					scrollX = 65;
			}
			break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(255, 0, 0);
		g.drawString("取消", layout[5], layout[6], 20);
	}

	private void submitScore() {
        // 22 cancels from any step and resets the flow. In step 0, 21 builds the check values,
        // starts the upload thread and moves to step 1; step 1 ignores keys until paintRankings
        // moves it to 2, where 21 returns to the menu.
        if (keyCode == 22) {
            stateCodes[0] = 3;
            scoreStep = 0;
        }
        switch (scoreStep) {
            case 0:
                if (keyCode == 21) {
                    // scoreSeed is 0 to 9999; buildToken spreads its digits among random filler
                    // characters.
                    scoreSeed = randomInt(4);
                    scoreCheck = randomChar((char)scoreSeed, (char)totalScore);
                    scoreToken = buildToken(scoreSeed);
                    // 联网在单独的线程中进行，不占用按键线程；解析完毕后才设置responseText，由paintRankings转到排行榜
                    new Thread() {
                        public void run() {
                            // Only the player name is encoded; the score, check value and token
                            // are plain digits and letters.
                            String text = httpGet(false, "scores.example:8008/gs/score_0928.php?v=21&cd=CHANNEL_ID&pd=PRODUCT_ID&ud="
                                    + encodeQueryValue(playerName) + "&pn="
                                    + totalScore + "&en=" + scoreCheck
                                    + "&k=" + scoreToken
                                    + "&ts=" + "0" + "&l=5");                    
                            // Re-encoding the byte-per-char text as ISO_8859_1 recovers the raw
                            // bytes, which are then decoded as UTF-8. When httpGet returned null,
                            // this call throws and is swallowed, text stays null, and responseText
                            // stays null, so the screen keeps the busy message.
                            try {
                                text = new String(text.getBytes("ISO_8859_1"), "UTF-8");
                            } catch (Exception e) {
                            }
                            if (text != null) {
                                responseLines = splitString(text, '#');
                                for (int i = 0; i < responseLines.length; i++) {
                                    log("getpost_temp1[" + i + "]=\""
                                            + responseLines[i] + "\"");
                                    // A line "bg=a,b;c,d" yields rankings [[a, b], [c, d]]; a line
                                    // starting "ni=" supplies the scrolling message.
                                    if ((responseLines[i].startsWith("bg="))
                                            && (responseLines[i].indexOf(";") >= 0)) {
                                        log("paihang doing");
                                        bgParts = splitString(responseLines[i], '=');
                                        rankParts = splitString(bgParts[1], ';');
                                        rankings = new String[rankParts.length][];
                                        for (int j = 0; j < rankings.length; j++) {
                                            rankings[j] = splitString(rankParts[j], ',');
                                        }
                                    }
                                    if (responseLines[i].startsWith("ni=")) {
                                        niParts = splitString(responseLines[i], '=');
                                        scrollText = niParts[1];
                                        scrollText = scrollText.trim();
                                        log("post_string:" + scrollText);
                                    }
                                }
                            }
                            responseText = text;
                        }
                    }.start();
                    scoreStep = 1; // 上传
                }
                break;
            case 1:
                break;
            case 2:
                if (keyCode == 21) {
                    stateCodes[0] = 3;
                    scoreStep = 0;
                }
                break;
        }
	}

	/**
	 * Counts the separators, records their positions between sentinels -1 and len, and cuts
	 * between neighbours, so n separators always give n+1 pieces, empty ones included: "a,,b"
	 * gives "a", "", "b" and an empty string gives one empty piece.
	 */
	private static String[] splitString(String str, char flag) {

		int len = str.length();

		char[] chars = str.toCharArray();
		int i = 0;
		for (int j = 0; j < len; j++) {
			if (chars[j] == flag)
				i++;
		}

		int[] sub = new int[i + 2];
		sub[0] = -1;
		sub[(i + 1)] = len;
		i = 1;
		for (int j = 0; j < len; j++) {
			if (chars[j] == flag) {
				sub[i] = j;
				i++;
			}
		}

		String[] result = new String[i];
		for (int j = 0; j < i; j++)
			result[j] = String.valueOf(chars, sub[j] + 1, sub[(j + 1)] - sub[j] - 1);
		return result;
	}

	/**
	 * One random letter A to Z, then each decimal digit of value followed by a random digit: 42
	 * gives a letter, '4', a digit, '2', a digit, five characters in all.
	 */
	private static String buildToken(int value) {
		char[] digits = String.valueOf(value).toCharArray();
		char[] chars = new char[digits.length * 2 + 1];
		chars[0] = randomChar(
				'A', 'Z');
		for (int i = 0; i < digits.length; i++) {
			chars[(i * 2 + 1)] = digits[i];
			chars[(i * 2 + 2)] = randomChar('0', '9');
		}
		return String.valueOf(chars);
	}

	/**
	 * Picks from first to last inclusive: 'A' to 'Z' gives one of 26 letters.
	 */
	private static char randomChar(char first, char last) {
		char ss = (char) (Math.abs(random.nextInt()) % (last
				- first + 1));
		return (char) (first + ss);
	}

	/**
	 * Builds 10 to the power digits as the bound, so 4 gives 10000 and a result from 0 to 9999.
	 */
	private static int randomInt(int digits) {
		int i = 1;
		for (int j = 0; j < digits; j++)
			i *= 10;
		return Math.abs(random.nextInt()) % i;
	}
	
}
