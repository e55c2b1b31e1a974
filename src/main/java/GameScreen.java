/*
 * Runs a full-screen game as a state machine driven by one loop. Each pass of run() sleeps about
 * 100 ms and applies any requested state: leaveState() frees the old state's data and update()
 * initialises the new one. It then calls tick() for per-state logic and repaints, while paint()
 * and keyPressed() dispatch on the current state in state[1]. Nearly all data sits in static
 * fields shared by these handlers: image and resource slots, sprite tables parsed from binary
 * files, and tick counters that pace animation. Play cycles through encounter set-up (33),
 * fighting (34), a shop (35), results (36, 37) and a pause notice (38), and a form plus a
 * background thread upload the score.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Extends the vendor FullCanvas so paint() owns the whole display, and implements Runnable so
 * run() can serve as the game loop on its own thread. Only midlet, commandListener, playerState
 * and attackKind are per instance; every other field is static and is shared with the anonymous
 * command listener and the upload thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Supplies display, canvas and destroyApp(): used to show the score form, to hand the display
     * back to this canvas, and to exit from the main menu.
     */
    private Base midlet;

    /**
     * One generator for combat rolls, the upload codes and random characters.
     */
    public static Random random;

    /**
     * True while a game is under way. initPlay sets it, so a menu opened from play becomes a pause
     * menu whose first item resumes (action 6) and which paints the play scene behind it; it is
     * cleared on the way to the main menu, the shop and the result screens.
     */
    public static boolean menuMode;

    /**
     * Counts loop ticks for the intro splashes; countFrame keeps it within 0 to 65536 and
     * paintIntro resets it at each splash change.
     */
    public static int frameCounter;

    /**
     * Cached from the canvas size in the constructor; most centring and clipping uses these rather
     * than fixed sizes.
     */
    public static short screenWidth;

    public static short screenHeight;

    /**
     * Computed once by initMenu: [0] to [3] are the menu box x, y, width and height, [4] and [5]
     * the left and right soft-key label x, [6] the soft-key label y. Text, play, shop and score
     * screens read [4] to [6] as well, and they are all reached through the menu.
     */
    public static short[] layout;

    // [0] requested state, [1] current state, [2] state to return to
    public static byte[] state;

    /**
     * Gates repaint() in run(); set true by the constructor.
     */
    public static boolean repaintEnabled;

    /**
     * Last key as mapped by mapKey, 0 for none. Codes 1 to 4 are up, down, left and right, 5 is
     * fire, 21 and 22 the left and right soft keys. States 2 and 3 poll it from tick(), so it
     * stays set until the key is released or a handler clears it.
     */
    public static byte keyCode;

    /**
     * Image slots; slot n is loaded from /img/n.png. Ranges are swapped as screens change: 0 for
     * the menu, 1 to 10 as per-stage pairs, 11 for the boss sequence, 19 to 21 and 75 to 103
     * during play, 22 to 33 in the shop, 34 for the bonus sheet.
     */
    public static Image[] images;

    /**
     * String tables. Slot 0 supplies menu and soft-key labels, slots 1 and 2 the text screens
     * picked by textMode, and slot 3 is the table loaded alongside the loading script.
     */
    public static StringTable[] texts;

    /**
     * Readers indexed by file number n of bin/n.bin. Most loaders release and null their slot
     * right after parsing, but readers opened by runScript stay open, which readBytes relies on
     * for slot 0.
     */
    public static ResourceReader[] resources;

    /**
     * Pairs of (action, index into texts[0]) read from resource 0, so the item count is length /
     * 2. initMenu overwrites the first pair to choose between starting and resuming a game.
     */
    public static byte[] menuItems;

    public static byte menuIndex;

    /**
     * Action picked this tick, or -1. updateMenu acts on it and resets it before returning, so a
     * selection never carries over to the next tick.
     */
    public static byte menuAction;

    /**
     * Every text screen, label and the line spacing of the text list are based on this one large
     * system font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Splash images for the intro; releaseTitleImages drops these three once the loading state
     * begins.
     */
    public static Image titleImage;

    public static Image bbxImage;

    public static Image textImage;

    /**
     * Frame of the menu box; its width and height fix layout[2] and layout[3], so it must be
     * loaded before initMenu first runs.
     */
    public static Image menuImage;

    /**
     * Loss or win picture chosen by onResult and drawn full screen by paintResult.
     */
    public static Image resultImage;

    /**
     * Stage backdrop drawn at the shake offset each play paint; stageImage2 is drawn 128 pixels
     * below it on stage 4 only.
     */
    public static Image stageImage;

    public static Image stageImage2;

    /**
     * Which splash the intro shows (1 to 3); initMenu sets it back to 0.
     */
    public static byte screenState;

    /**
     * Number of (type, id) entries in the loading script.
     */
    public static byte scriptCount;

    /**
     * Next script entry to run; it also sizes the loading progress bar.
     */
    public static byte scriptIndex;

    /**
     * Picks the script file n.res; when 0, a finished script continues to the main menu instead of
     * state[2].
     */
    public static byte scriptNumber;

    public static byte[] scriptData;

    /**
     * Set from the form's text field with newlines turned into spaces and ends trimmed, then
     * passed through GameCanvas.encodeQueryValue into the upload query.
     */
    public static String playerName;

    public static Form scoreForm;

    public static TextField nameField;

    public static Command okCommand;

    /**
     * Written by the upload thread only after parsing has finished; paintScore leaves its waiting
     * step as soon as this becomes non-null. A failed request leaves it null.
     */
    public static String serverResponse;

    /**
     * Upload screen step: 0 ready to send, 1 waiting for the server, 2 showing the ranking and
     * notice.
     */
    public static byte scoreState = 0;

    /**
     * Response split on '#'; each element is checked for the bg= and ni= prefixes.
     */
    public static String[] responseLines;

    public static String[] pairParts;

    public static String[] rankRows;

    public static String[] niParts;

    public static String notice;

    /**
     * Rows of fields parsed from the bg= line; null when no such line arrived, in which case
     * paintScore shows its no-ranking text.
     */
    public static String[][] ranking;

    /**
     * Random 0 to 9999 from randomInt(4); both scoreCode and code are derived from it.
     */
    public static int randomSeed;

    public static int scoreCode;

    public static String code;

    /**
     * Sprite group counts per sprite set: index 0 is the player, 1 to 5 the enemy kinds. The
     * loaders read exactly this many groups and skip the file's own leading short.
     */
    public static byte[] groupCounts = new byte[] {32, 22, 27, 33, 19, 33, 4};

    /**
     * Sprite row counts in the same order as groupCounts; loadGameAssets uses index 0 and
     * loadEnemies the enemy kind.
     */
    public static byte[] rowCounts = new byte[] {9, 5, 7, 7, 7, 7, 1};

    /**
     * Background group count per stage, indexed directly by the 1-based stageNumber.
     */
    public static byte[] stageCounts = new byte[] {-1, 9, 7, 11, 3, 9};

    /**
     * Background layer rows per stage by stageNumber. drawBackground uses the row number to index
     * stageOffsetsX and stageOffsetsY, so each count must equal the length of those stage rows (3,
     * 3, 1, 1, 4).
     */
    public static byte[] waveCounts = new byte[] {-1, 3, 3, 1, 1, 4};

    /**
     * Four bytes per bonus sprite: source x offset, source y offset, clip width and clip height
     * within images[34]. Twelve bytes give three entries.
     */
    public static byte[] bonusFrames = new byte[] {0, 3, 5, 4, 5, 1, 6, 6, 11, 0, 8, 7};

    /**
     * Current stage, counted from 1; nextStage advances it, and going past stageTable.length wins
     * the game.
     */
    public static byte stageNumber = 1;

    /**
     * True while an enemy is on screen: key combat, enemy strikes and enemy animation only run
     * then.
     */
    public static boolean hudVisible = false;

    /**
     * True while the boss sequence plays before an enemy appears; drawBoss ends it and starts the
     * fight.
     */
    public static boolean bossWarning = false;

    /**
     * Lets a defeat advance the encounter only once; initPlay and loadEnemies set it again for the
     * next encounter.
     */
    public static boolean stageActive = false;

    /**
     * Set by nextStage when a stage's last enemy falls; the next play tick or paint requests the
     * shop.
     */
    public static boolean stageEnding = false;

    /**
     * Shows the bonus sprites after the player has been hit; updatePlayer clears it when animTimer
     * passes 10.
     */
    public static boolean bonusActive = false;

    /**
     * Forces initPlay to reload enemy and stage data; set for a new game and when the shop is
     * left.
     */
    public static boolean firstLoad = false;

    /**
     * Makes loadGameAssets run on the first initPlay only; the session's sprite tables are kept
     * after that.
     */
    public static boolean needAssets = true;

    /**
     * The matching control hint stays on screen until that attack is first used.
     */
    public static boolean showHint1 = true;

    public static boolean showHint2 = true;

    /**
     * Frame index shared by all background rows, stepped by updatePlayer.
     */
    public static byte animPhase = 0;

    /**
     * Counts ticks 1 to 13 and paces animPhase, bossPhase and bossStep.
     */
    public static int actionTick = 0;

    /**
     * Frame within the idle row.
     */
    public static int idleFrame = 0;

    /**
     * Frame within the current action row; reset to 0 when an action ends or the player is hit.
     */
    public static int attackFrame = 0;

    /**
     * Ticks spent in the current action; updatePlayer uses it both to step frames and to return to
     * idle.
     */
    public static int attackTimer = 0;

    /**
     * Frame of the extra idle layer shown only for enemy kind 2.
     */
    public static int enemyIdleTick = 0;

    public static int enemyFrame = 0;

    /**
     * Counts ticks; enemy frames advance once it passes 3.
     */
    public static int enemyFrameTimer = 0;

    /**
     * Shared counter: updatePlayer counts ticks up to the boss sequence with it, then drawBoss
     * counts paints until the fight starts.
     */
    public static int bossTimer = 0;

    /**
     * Ticks since the enemy last landed a strike.
     */
    public static int hitTimer = 0;

    /**
     * With kickTimer, punchTimer and specialTimer, counts key presses that reach that branch of
     * handlePlayKey, limiting how often each move can fire.
     */
    public static int comboTimer = 0;

    public static int kickTimer = 0;

    public static int punchTimer = 0;

    public static int specialTimer = 0;

    /**
     * Shop page: 0 stage summary, 1 only the continue label, 2 the item list.
     */
    public static byte shopPage = 0;

    /**
     * Counts ticks while an enemy is shown; crossing 10 hides the bonus sprites.
     */
    public static byte animTimer = 0;

    /**
     * Drives the blinking of the control hints in paintPlay.
     */
    public static byte hintTimer = 0;

    /**
     * Successful moves since the player was last hit; from the third on, each move scores more.
     */
    public static byte comboCount = 0;

    /**
     * Current frame of the main menu animation.
     */
    public static byte menuFrame = 0;

    /**
     * Notice scroll position; the notice is drawn at x = 3 * scrollX.
     */
    public static short scrollX = 0;

    /**
     * Set when the gauge reaches gaugeMax; it swaps the HUD icon from images[19] to images[20].
     * Using a skill clears it.
     */
    public static boolean specialReady = false;

    /**
     * Bought as shop item 3; enables the key-1 skill, which costs 25 gauge.
     */
    public static boolean skillUnlocked3 = false;

    /**
     * Bought as shop item 2; enables the key-3 skill, which costs 20 gauge.
     */
    public static boolean skillUnlocked2 = false;

    /**
     * 1 is idle; 0, 3, 4, 5, 6, 7 and 8 are actions whose player row is attackTable[playerState].
     * In state 8 enemy strikes do no damage.
     */
    public byte playerState;

    /**
     * Selects the enemy's reaction row: 0 idle, 2 striking, 4 after a player miss, 5 and 6 hit, 7
     * defeated.
     */
    public byte attackKind;

    /**
     * Enemy kind of the current encounter (1 to 5) from stageTable; it selects the enemy files,
     * hit points, draw anchor and the kind's block in stageRefs.
     */
    public static byte stageKind = -1;

    /**
     * Frame table for the menu animation: five shorts per frame (image slot, source x, source y,
     * width, height). playerFrames, enemyFrames, bossFrames and stageFrames use the same layout.
     */
    public static short[] menuFrames;

    /**
     * Groups of (frame index, x, y) triples that are drawn together as one animation frame.
     */
    public static short[][] menuSprites;

    /**
     * Rows of group indices; a row is one animation and each byte one of its frames.
     */
    public static byte[][] menuSpriteRefs;

    public static short[] playerFrames;

    public static short[][] playerSprites;

    public static byte[][] playerSpriteRefs;

    public static short[] enemyFrames;

    public static short[][] enemySprites;

    public static byte[][] enemySpriteRefs;

    public static short[] bossFrames;

    public static short[][] bossSprites;

    /**
     * Boss group index for each bossPhase value.
     */
    public static byte[] bossRefs;

    public static short[] stageFrames;

    public static short[][] stageSprites;

    public static byte[][] stageSpriteRefs;

    /**
     * One byte per (enemy kind, attackKind) pair giving the enemy row: entry (stageKind - 1) * 8 +
     * attackKind.
     */
    public static byte[] stageRefs;

    /**
     * One row per stage listing the enemy kinds met in order; two rows mean two stages are played
     * before the win screen.
     */
    public static byte[][] stageTable = new byte[][] {
        new byte[] {1, 1, 1, 1},
        new byte[] {2, 2, 2, 2, 2},
    };

    /**
     * Position within the current stage row; nextStage advances it and wraps it to 0 at a new
     * stage.
     */
    public static byte stageIndex = 0;

    /**
     * Item prices, matching the money checks in handleShopKey.
     */
    public static short[] shopPrices = new short[] {600, 500, 800, 900};

    /**
     * Cursor y for each of the four item rows; its length also limits shopCursor.
     */
    public static short[] shopYs = new short[] {58, 89, 119, 150};

    public static byte shopCursor = 0;

    /**
     * Button cursor x for row 0 (buy) and row 1 (continue), next to images[29] and images[30].
     */
    public static short[] shopCursorX = new short[] {80, 114};

    public static byte shopCursorRow = 0;

    /**
     * Purchases per item; initPlay clears it, so the limits apply per shop visit.
     */
    public static byte[] shopBought = new byte[4];

    public static short hpCurrent = 100;

    public static short hpMax = 100;

    public static short stageScore = 0;

    public static short totalScore = 0;

    /**
     * Capped at 9999 by finishStage so drawNumber never needs more than four digits.
     */
    public static short money = 1000;

    /**
     * Special gauge; attacks and being hit fill it, skills spend it, and reaching gaugeMax sets
     * specialReady.
     */
    public static short gaugeCurrent = 10;

    public static short gaugeMax = 100;

    /**
     * Damage comes in steps of 10 from 100, 200 or 300, so the value 1 only arises from the defeat
     * branch, and checkHit treats it as the defeated marker.
     */
    public static short enemyHp;

    public static short enemyHpMax;

    /**
     * Maps playerState to a player row: idle (1) uses row 5, state 0 row 7, 3 row 0, 4 row 1, 5
     * row 2, 6 row 3, 7 row 8, 8 row 4.
     */
    public static byte[] attackTable = new byte[] {7, 5, 6, 0, 1, 2, 3, 8, 4};

    /**
     * Scratch values for one sprite part; every draw routine sets them before reading them.
     */
    public static byte spriteIndex;

    public static byte spriteImage;

    public static short spriteX;

    public static short spriteY;

    public static short spriteOffX;

    public static short spriteOffY;

    public static short spriteW;

    public static short spriteH;

    public static short bossX;

    public static short bossY;

    public static short bossOffX;

    public static short bossOffY;

    public static short bossW;

    public static short bossH;

    /**
     * Anchor of the current action row, chosen per playerState in drawPlayer.
     */
    public static short playerDrawX;

    public static short playerDrawY;

    /**
     * Anchor of the enemy's current row, chosen per attackKind and stageKind in drawEnemies.
     */
    public static short enemyDrawX;

    public static short enemyDrawY;

    /**
     * Horizontal jolt applied to the backdrop; checkHit sets it and updateShakeTick walks it back
     * to 0.
     */
    public static byte shakeX = 0;

    public static byte shakeY = 0;

    /**
     * Screen offset of each background row, indexed by stageNumber and then row.
     */
    public static short[][] stageOffsetsX = new short[][] {
        new short[0],
        new short[] {28, 138, 128},
        new short[] {18, 60, 138},
        new short[] {128},
        new short[] {78},
        new short[] {50, 65, 60, 40},
    };

    public static short[][] stageOffsetsY = new short[][] {
        new short[0],
        new short[] {85, 55, 125},
        new short[] {85, 30, 40},
        new short[] {68},
        new short[] {158},
        new short[] {155, 148, 163, 160},
    };

    /**
     * For each stage (stageNumber - 1), three (x, y) anchors used for bossStep 0, 1 and 2.
     */
    public static short[][] bossOffsets = new short[][] {
        new short[] {60, 180, 100, 190, 40, 200},
        new short[] {40, 180, 100, 190, 60, 200},
        new short[] {60, 180, 100, 190, 40, 200},
        new short[] {60, 135, 100, 150, 40, 170},
        new short[] {60, 140, 50, 160, 80, 180},
    };

    /**
     * Index into bossRefs, cycled 1, 2, 0 by updatePlayer.
     */
    public static short bossPhase = 0;

    /**
     * Position step of the boss sequence: 0 to 2 draw at different anchors, 3 ends it.
     */
    public static short bossStep = 0;

    public static int bonusIndex;

    public static short[] bonusList;

    /**
     * Which texts[] table the text list shows: 1 or 2 from the menu, 3 while loading.
     */
    public static byte textMode;

    /**
     * x, y, width and height of the text area.
     */
    public static short[] textLayout;

    /**
     * First visible line of the text list.
     */
    public static byte textScroll;

    public static byte textVisible;

    public static byte textTotal;

    /**
     * Font height plus one pixel.
     */
    public static byte textLineH;

    /**
     * 5 centres every line across the screen; any other value starts lines at textLayout[0].
     */
    public static byte textAlign;

    /**
     * Set when a down press finds no more lines; it hides the more-below marks.
     */
    public static boolean textAtEnd;

    /**
     * Routes log() to standard output.
     */
    public static boolean debugLog = true;

    /**
     * Handles the score form's OK command; it is installed by initScoreForm.
     */
    private CommandListener commandListener;


    /**
     * Caches the screen size, allocates 104 image slots, 4 string tables and 43 resource slots,
     * and queues the intro.
     */
    public GameScreen(Base midlet) {
        this.playerState = 1;
        this.attackKind = 0;
        // Only OK on the score form is handled: it copies the name and hands the display back to
        // the canvas, where state 4 still shows paintScore.
        this.commandListener = new CommandListener() {
                public final void commandAction(Command command, Displayable displayable) {
                    if (displayable == GameScreen.scoreForm && command == GameScreen.okCommand) {
                        GameScreen.playerName = GameScreen.nameField.getString().replace(
                                '\n',
                                ' ')
                                        .trim();
                        midlet.display.setCurrent(midlet.canvas);
                    }


                }


            };

        this.midlet = midlet;
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        keyCode = 0;
        random = new Random();
        menuMode = false;
        images = new Image[104];
        texts = new StringTable[4];
        resources = new ResourceReader[43];
        frameCounter = 0;
        repaintEnabled = true;
        scriptNumber = 0;
        // Requests state 1 while current is 0: the first loop pass sees them differ, calls
        // leaveState (nothing for 0) and update loads the intro.
        state = new byte[] {1, 0, -1};
    }


    /**
     * Never returns. A pass takes about 100 ms, plus another 100 ms when a state change is
     * applied, so counters measured in ticks elsewhere use that unit.
     */
    public final void run() {
        do {
            // A positive state[0] is a pending request; update() sets it back to -1 once applied.
            if (state[0] > 0) {
                // A request for the current state skips leaveState but still reruns its
                // initialiser; this is how leaving the pause menu rebuilds state 3 as the main
                // menu.
                if (state[1] != state[0]) {
                    pause((short)100);
                    leaveState();
                }
                update();
            }
            pause((short)100);
            tick();
            if (repaintEnabled)
                repaint();

        }
        while (true);
    }


    /**
     * Sleeps; an interruption just ends the sleep early.
     */
    private static void pause(short millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }


    /**
     * Releases a reader and empties its slot; an empty slot is left alone, so repeated calls do
     * nothing more.
     */
    private static void unloadResource(byte index) {
        if (resources[index] != null) {
            resources[index].release();
            resources[index] = null;
        }
    }


    /**
     * When the canvas is hidden during play, the current state is switched straight to 38 (the
     * notice) without a request, and 34 is remembered in state[2]; other states carry on
     * unchanged.
     */
    public final void hideNotify() {
        if (state[1] == 34) {
            state[2] = state[1];
            state[1] = 38;
        }


    }


    /**
     * Nothing resumes on showing; the notice's keys decide what happens next.
     */
    public final void showNotify() {}


    /**
     * Runs the initialiser for the requested state, then makes it current and clears the request.
     * States with no case here (34, 38, 39) become current with no set-up, so requesting 34
     * resumes play with everything intact.
     */
    private void update() {
        if (state[0] == -1)
            return;

        switch (state[0]) {
        case 1:
            loadTitleImages();
            break;

        case 2:
            loadMenuData();
            break;

        case 3:
            initMenu();
            break;

        case 4:
            initScoreForm();
            break;

        // States 5 and 6 share one text screen; textMode, set by the menu, chooses the table.
        case 6:

        case 5:
            setupTextScreen();
            break;

        case 33:
            initPlay();
            break;

        case 35:
            finishStage();
            break;

        case 36:

        case 37:
            onResult();
            break;
        }


        // This must follow the initialiser, since onResult reads state[0] to tell a loss (36) from
        // a win (37).
        state[1] = state[0];
        state[0] = -1;
    }


    /**
     * Frees data of the state being left: the intro images for 1, the script and texts[3] for 2.
     * Other states keep theirs, and the next initialiser frees whatever it replaces.
     */
    private void leaveState() {
        switch (state[1]) {
        case 1:
            releaseTitleImages();
            break;

        case 2:
            unloadScript();
            break;
        }


    }


    /**
     * Per-tick logic for the states that animate or poll keyCode; the rest react only to
     * keyPressed.
     */
    private void tick() {
        switch (state[1]) {
        case 1:
            countFrame();
            break;

        case 2:
            runScript();
            break;

        case 3:
            updateMenu();
            break;

        case 34:
            playUpdate();
            break;
        }


    }


    /**
     * Draws the current state; play, notice and pause menu all reuse paintPlay for the scene.
     */
    public final void paint(Graphics grfx) {
        switch (state[1]) {
        case 1:
            paintIntro(grfx);
            break;

        case 2:
            paintLoading(grfx);
            break;

        case 3:
            paintMenu(grfx);
            break;

        case 6:

        case 5:
            paintText(grfx);
            break;

        case 38:

        case 39:
            paintEnd(grfx);
            break;

        case 36:

        case 37:
            paintResult(grfx);
            break;

        // After the play scene the clip is reset, because the sprite routines leave it narrowed to
        // the last part drawn.
        case 34:
            grfx.setFont(font);
            paintPlay(grfx);
            grfx.setClip(0, 0, screenWidth, screenHeight);
            drawSoftKeys(grfx, 9, 5);
            break;

        case 35:
            paintShop(grfx);
            break;

        case 4:
            paintScore(grfx);
            break;
        }


    }


    /**
     * keyCode is set before dispatch so handlers can read it; states 2 and 3 have no case here and
     * read keyCode in tick() instead.
     */
    public final void keyPressed(int rawKey) {
        keyCode = mapKey(rawKey);
        switch (state[1]) {
        case 1:
            introNext();
            break;

        case 6:

        case 5:
            handleTextKey();
            break;

        case 38:

        case 39:
            endNotice();
            break;

        case 36:

        case 37:
            resultKey();
            break;

        case 34:
            handlePlayKey();
            break;

        case 35:
            handleShopKey();
            break;

        case 4:
            submitScore();
            break;
        }


    }


    /**
     * The mapped value is overwritten at once, so releasing any key leaves keyCode at 0 and
     * tick-driven handlers see a key only while it is held.
     */
    public final void keyReleased(int rawKey) {
        keyCode = mapKey(rawKey);
        keyCode = 0;
    }


    /**
     * Soft keys give 21 (left) and 22 (right); digits 2, 8, 4, 6 and 5 share codes 1 to 5 with the
     * joystick, and 1, 3, 7, 9, 0, * and # get 6 to 12. A key matched by neither switch gives 0.
     */
    private byte mapKey(int rawKey) {
        switch (rawKey) {
        case -6:
            return 21;

        case -7:
            return 22;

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


        // Keys without a fixed code fall back to the device's game action; a joystick left gives
        // 3, the same as digit 4.
        switch (this.getGameAction(rawKey)) {
        case LEFT:
            return 3;

        case RIGHT:
            return 4;

        case DOWN:
            return 2;

        case UP:
            return 1;

        case FIRE:
            return 5;

        default:
            return 0;
        }
    }


    /**
     * Runs while the intro is current; the value stays within 0 to 65536 inclusive.
     */
    private static void countFrame() {
        frameCounter = frameCounter < 65536 ? frameCounter + 1 : 0;
    }


    private static void fillScreen(Graphics grfx, int color) {
        grfx.setColor(color);
        grfx.fillRect(0, 0, screenWidth, screenHeight);
    }


    private static void log(String s) {
        if (debugLog)
            System.out.println(s);


    }


    /**
     * Draws labels from texts[0] in white; a negative index leaves that side blank, as paintResult
     * does on the right. Anchor 20 is TOP|LEFT, which is why layout[5] leaves room for two wide
     * glyphs.
     */
    private static void drawSoftKeys(Graphics grfx, int leftText, int rightText) {
        grfx.setColor(16777215);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        if (leftText >= 0)
            grfx.drawString(texts[0].strings[leftText], 0, layout[6], 20);


        if (rightText >= 0)
            grfx.drawString(texts[0].strings[rightText], layout[5], layout[6], 20);


    }


    /**
     * Rewinds the reader, reads a short count (or two shorts multiplied when twoDimensional) and
     * then that many bytes; a header of 3 and 4 yields 12 bytes. The slot must still be open.
     */
    private static byte[] readBytes(byte index, boolean twoDimensional) {
        resources[index].pos = 0;
        short count;
        byte[] array = new byte[twoDimensional ? (count = resources[index].readShort())
                * resources[index].readShort()
                : resources[index].readShort()];
        for (int i = 0; i < array.length; ++i)
            array[i] = resources[index].readByte();


        return array;
    }


    /**
     * Example: a 16-pixel font gives textLineH 17, and a 176-pixel-high area shows 176 / 17 = 10
     * lines.
     */
    private static void setupText(byte tableIndex, byte textAlign) {
        textScroll = 0;
        textAtEnd = false;
        textTotal = (byte)texts[tableIndex].strings.length;
        textLineH = (byte)(font.getHeight() + 1);
        textVisible = (byte)(textLayout[3] / textLineH);
        GameScreen.textAlign = textAlign;
    }


    /**
     * Draws textVisible lines from textScroll, textLineH apart, leaving slots past textTotal
     * blank. With align 5 each line's x is (screenWidth - width) >> 1, since the shift binds after
     * the subtraction.
     */
    private static void drawTextList(Graphics grfx, byte tableIndex, int color) {
        grfx.setFont(font);
        grfx.setColor(color);
        int y = textLayout[1] + 1;
        for (byte line = 0; line < textVisible; ++line) {
            if (textScroll + line < textTotal)
                grfx.drawString(
                        texts[tableIndex].strings[textScroll + line],
                        GameScreen.textAlign == 5
                        ? screenWidth - font.stringWidth(
                        texts[tableIndex].strings[textScroll
                        + line]) >> 1
                        : textLayout[0],
                        y,
                        20);


            y += textLineH;
        }
    }


    /**
     * Any upward press clears textAtEnd, which brings the more-below marks back in paintText.
     */
    private static void scrollUp() {
        if (textScroll > 0)
            --textScroll;


        textAtEnd = false;
    }


    /**
     * textScroll stops at textTotal - textVisible: with 15 lines and 10 visible it stops at 5, and
     * the next down press only sets textAtEnd.
     */
    private static void scrollDown() {
        if (textScroll + textVisible < textTotal)
            ++textScroll;
        else
            textAtEnd = true;
    }


    /**
     * Loads the splash images and menuImage, which initMenu needs later. One try covers all loads,
     * so a failure skips the rest of the block.
     */
    private static void loadTitleImages() {
        try {
            titleImage = Image.createImage("/YD.png");
            bbxImage = Image.createImage("/BBX.png");
            textImage = Image.createImage("/TXT.png");
            Image.createImage("/MF.png");
            menuImage = Image.createImage("/menu.png");
        }
        catch (IOException ex) {}
        // Starts the first splash with a fresh tick count.
        screenState = 1;
        frameCounter = 0;
    }


    /**
     * menuImage is kept because the menu is drawn with it.
     */
    private static void releaseTitleImages() {
        titleImage = null;
        bbxImage = null;
        textImage = null;
    }


    /**
     * Splash changes happen here in paint, not in tick: each image, centred on white, stays until
     * frameCounter passes 28 (about three seconds), and the third then requests the loading state.
     */
    private static void paintIntro(Graphics grfx) {
        switch (screenState) {
        case 1:
            fillScreen(grfx, 16777215);
            grfx.drawImage(
                    titleImage,
                    screenWidth - titleImage.getWidth() >> 1,
                    screenHeight - titleImage.getHeight()
                    >> 1,
                    20);
            if (frameCounter > 28) {
                screenState = 2;
                frameCounter = 0;
            }


            break;

        case 2:
            fillScreen(grfx, 16777215);
            grfx.drawImage(
                    bbxImage,
                    screenWidth - bbxImage.getWidth() >> 1,
                    screenHeight - bbxImage.getHeight()
                    >> 1,
                    20);
            if (frameCounter > 28) {
                screenState = 3;
                frameCounter = 0;
            }


            break;

        case 3:
            fillScreen(grfx, 16777215);
            grfx.drawImage(
                    textImage,
                    screenWidth - textImage.getWidth() >> 1,
                    screenHeight - textImage.getHeight()
                    >> 1,
                    20);
            if (frameCounter > 28)
                state[0] = 2;


            break;
        }
    }


    /**
     * Any mapped key jumps to the next splash without resetting frameCounter, so that splash only
     * gets the ticks still left; the third still waits for its own time.
     */
    private static void introNext() {
        if (screenState < 3 && keyCode > 0)
            ++screenState;


    }


    /**
     * The script file starts with a two-byte length followed by (type, id) byte pairs, which is
     * why data is read from offset 2. scriptCount is the pair count, so 10 bytes give 5 entries.
     */
    private void loadMenuData() {
        ResourceReader res;
        // The file's first short is the entry data length in bytes, and the copy starts at offset
        // 2 to skip it.
        scriptData = new byte[(res = new ResourceReader(scriptNumber + ".res"))
                .readShort()];
        scriptCount = (byte)(scriptData.length >> 1);
        for (int i = 0; i < scriptData.length; ++i)
            scriptData[i] = res.data[2 + i];


        res.release();
        scriptIndex = 0;
        // The loading screen's string table; unloadScript frees it when state 2 is left.
        ResourceReader textRes = new ResourceReader(
                new StringBuffer().append("txt/").append(3).append(".txt")
                .toString());
        (texts[3] = new StringTable()).parseStrings(textRes.data);
        textRes.release();
        if (textLayout != null)
            textLayout = null;


        // Text area ten wide glyphs across and eleven lines high, 8 pixels from the top and
        // centred: glyph width 16 on a 176-pixel screen gives width 160 at x 8.
        textLayout = new short[4];
        textLayout[2] = (short)(font.stringWidth("田") * 10);
        textLayout[3] = (short)(font.getHeight() * 11);
        textLayout[1] = 8;
        textLayout[0] = (short)(screenWidth - textLayout[2] >> 1);
        setupText((byte)3, (byte)5);
        textMode = 3;
    }


    /**
     * Loads data that lasts the whole session: play and HUD images, player and boss sprite tables,
     * stageRefs and bonusList. Each reader is released once its table is parsed.
     */
    private void loadGameAssets() {
        if (images[34] == null)
            try {
                images[34] = Image.createImage("/img/34.png");
            }
            catch (IOException ex) {}


        for (int i = 19; i < 22; ++i) {
            if (images[i] == null)
                try {
                    images[i] = Image.createImage(
                            new StringBuffer().append("/img/")
                                    .append(i)
                                    .append(".png")
                                    .toString());
                }
                catch (IOException ex) {}

        }


        for (int i = 75; i < 104; ++i) {
            if (images[i] == null)
                try {
                    images[i] = Image.createImage(
                            new StringBuffer().append("/img/")
                                    .append(i)
                                    .append(".png")
                                    .toString());
                }
                catch (IOException ex) {}

        }


        // Frame tables begin with two shorts whose product is the number of shorts that follow,
        // five per frame.
        if (resources[34] == null) {
            resources[34] = new ResourceReader("bin/34.bin");
            int count;
            playerFrames = new short[count = resources[34].readShort()
                    * resources[34].readShort()];
            for (short i = 0; i < count; ++i)
                playerFrames[i] = resources[34].readShort();


            resources[34].release();
            resources[34] = null;
        }


        // groupCounts[0] and rowCounts[0] give the player's group and row counts.
        if (resources[35] == null) {
            resources[35] = new ResourceReader("bin/35.bin");
            playerSprites = new short[groupCounts[0]][];
            // The group file's leading short is skipped; each group is then a short n followed by
            // n (frame, x, y) triples.
            resources[35].readShort();
            for (int i = 0; i < groupCounts[0]; ++i) {
                short length;
                playerSprites[i] = new short[(length = resources[35].readShort()) * 3];
                for (int j = 0; j < length * 3; ++j)
                    playerSprites[i][j] = resources[35].readShort();


            }


            unloadResource((byte)35);
        }


        if (resources[36] == null) {
            resources[36] = new ResourceReader("bin/36.bin");
            playerSpriteRefs = new byte[rowCounts[0]][];
            // Row files: leading short skipped, then per row a byte length and that many group
            // indices.
            resources[36].readShort();
            for (int i = 0; i < rowCounts[0]; ++i) {
                byte length = resources[36].readByte();
                playerSpriteRefs[i] = new byte[length];
                for (int j = 0; j < length; ++j)
                    playerSpriteRefs[i][j] = resources[36].readByte();


            }


            unloadResource((byte)36);
        }


        // Emptying the slot first makes the load below run on every call, so boss data is always
        // re-read.
        if (resources[31] != null)
            resources[31] = null;


        if (resources[31] == null) {
            resources[31] = new ResourceReader("bin/31.bin");
            int count;
            bossFrames = new short[count = resources[31].readShort()
                    * resources[31].readShort()];
            for (short i = 0; i < count; ++i)
                bossFrames[i] = resources[31].readShort();


            resources[31].release();
            resources[31] = null;
        }


        if (resources[32] != null)
            resources[32] = null;


        if (resources[32] == null) {
            resources[32] = new ResourceReader("bin/32.bin");
            // Exactly four boss groups are read from the file.
            bossSprites = new short[4][];
            resources[32].readShort();
            for (int i = 0; i < 4; ++i) {
                short length;
                bossSprites[i] = new short[(length = resources[32].readShort()) * 3];
                for (int j = 0; j < length * 3; ++j)
                    bossSprites[i][j] = resources[32].readShort();


            }


            unloadResource((byte)32);
        }


        if (resources[33] != null)
            resources[33] = null;


        if (resources[33] == null) {
            resources[33] = new ResourceReader("bin/33.bin");
            short count;
            bossRefs = new byte[count = resources[33].readShort()];
            for (short i = 0; i < count; ++i)
                bossRefs[i] = resources[33].readByte();


            unloadResource((byte)33);
        }


        // stageRefs holds one byte per (kind, attackKind) pair and is read by updatePlayer and
        // drawEnemies.
        if (resources[37] == null) {
            resources[37] = new ResourceReader("bin/37.bin");
            short count;
            stageRefs = new byte[count = resources[37].readShort()];
            for (short i = 0; i < count; ++i)
                stageRefs[i] = resources[37].readByte();


            resources[37].release();
            resources[37] = null;
        }


        // bonusList holds shorts in triples of (bonus index, x, y).
        if (resources[39] == null) {
            resources[39] = new ResourceReader("bin/39.bin");
            short count;
            bonusList = new short[count = resources[39].readShort()];
            for (short i = 0; i < count; ++i)
                bonusList[i] = resources[39].readShort();


            resources[39].release();
            resources[39] = null;
        }


    }


    /**
     * Called when the loading state is left; texts[3] is cleared and dropped along with the
     * script.
     */
    private static void unloadScript() {
        scriptData = null;
        scriptIndex = 0;
        scriptCount = 0;
        texts[3].clear();
        texts[3] = null;
    }


    /**
     * Runs one script entry per tick, so the progress bar moves between entries.
     */
    private static void runScript() {
        // After the last entry, any key leaves. It goes to the main menu when scriptNumber is 0, or
        // otherwise to the state saved in state[2].
        if (scriptIndex >= scriptCount) {
            if (keyCode != 0) {
                if (scriptNumber == 0)
                    state[0] = 3;
                else
                    state[0] = state[2];


                return;
            }
        }
        else {
            byte type = scriptData[scriptIndex << 1];
            byte id = scriptData[(scriptIndex << 1) + 1];
            switch (type) {
            // Type 3 opens bin/id.bin into resources[id] and leaves it open for later readers such
            // as readBytes.
            case 3:
                resources[id] = new ResourceReader(
                        new StringBuffer().append("bin/")
                        .append(id)
                        .append(".bin")
                        .toString());
                break;

            // Type 2 parses txt/id.txt into texts[id] and releases the file; entries of other
            // types are passed over.
            case 2:
                ResourceReader res = new ResourceReader(
                        new StringBuffer().append("txt/")
                        .append(id)
                        .append(".txt")
                        .toString());
                (texts[id] = new StringTable()).parseStrings(res.data);
                res.release();
                break;
            }


            ++scriptIndex;
        }
    }


    private static void paintLoading(Graphics grfx) {
        fillScreen(grfx, 0);
        grfx.setFont(font);
        grfx.setColor(13421772);
        // Anchor 24 is TOP|RIGHT, so the status text ends at the right edge, one line above the
        // bottom.
        if (scriptIndex >= scriptCount)
            grfx.drawString(
                    "按任意键开始",
                    screenWidth,
                    screenHeight - font.getHeight(),
                    24);
        else
            grfx.drawString(
                    "正在读取资源",
                    screenWidth,
                    screenHeight - font.getHeight(),
                    24);
        // 3 of 5 entries on a 176-pixel screen gives 176 * 3 / 5 = 105 pixels of bar along the
        // bottom row.
        int progress = screenWidth * scriptIndex / scriptCount;
        grfx.setColor(13421772);
        grfx.fillRect(0, screenHeight - 1, progress, 1);
    }


    /**
     * Prepares the main menu or, with menuMode set, the pause menu. Upload leftovers are dropped
     * first so a later upload starts clean.
     */
    private void initMenu() {
        if (serverResponse != null)
            serverResponse = null;


        if (responseLines != null)
            responseLines = null;


        if (pairParts != null)
            pairParts = null;


        if (rankRows != null)
            rankRows = null;


        if (notice != null)
            notice = null;


        // Menu animation data is loaded only when no game is in progress, since the pause menu
        // shows the play scene instead.
        if (!menuMode) {
            if (images[0] == null)
                try {
                    images[0] = Image.createImage("/img/0.png");
                }
                catch (Exception ex) {}


            // bin/40 is a frame table, bin/41 holds eight groups and bin/42 one row of group
            // indices forming the menu animation.
            if (resources[40] == null) {
                resources[40] = new ResourceReader("bin/40.bin");
                int count;
                menuFrames = new short[count = resources[40].readShort()
                        * resources[40].readShort()];
                for (short i = 0; i < count; ++i)
                    menuFrames[i] = resources[40].readShort();


                resources[40].release();
                resources[40] = null;
            }


            if (resources[41] == null) {
                resources[41] = new ResourceReader("bin/41.bin");
                menuSprites = new short[8][];
                resources[41].readShort();
                for (int i = 0; i < 8; ++i) {
                    short length;
                    menuSprites[i] = new short[(length = resources[41].readShort()) * 3];
                    for (int j = 0; j < length * 3; ++j)
                        menuSprites[i][j] = resources[41].readShort();


                }


                unloadResource((byte)41);
            }


            if (resources[42] == null) {
                resources[42] = new ResourceReader("bin/42.bin");
                menuSpriteRefs = new byte[1][];
                resources[42].readShort();
                for (int i = 0; i < 1; ++i) {
                    byte length = resources[42].readByte();
                    menuSpriteRefs[i] = new byte[length];
                    for (int j = 0; j < length; ++j)
                        menuSpriteRefs[i][j] = resources[42].readByte();


                }


                unloadResource((byte)42);
            }


        }


        // Built once from menuImage: the box is centred and sits 56 pixels above the bottom edge,
        // and soft-key labels sit one font height above the bottom.
        if (layout == null) {
            layout = new short[36];
            layout[2] = (short)menuImage.getWidth();
            layout[3] = (short)menuImage.getHeight();
            layout[0] = (short)(screenWidth - layout[2] >> 1);
            layout[1] = (short)(screenHeight - layout[3] - 56);
            layout[4] = 0;
            layout[5] = (short)(screenWidth - (font.stringWidth("天") << 1));
            layout[6] = (short)(screenHeight - font.getHeight());
            layout[7] = 11;
            layout[8] = 3;
            layout[9] = 131;
            layout[10] = 10;
        }


        screenState = 0;
        // Resource 0 must still be open from the loading script the first time this runs.
        if (GameScreen.menuItems == null)
            GameScreen.menuItems = readBytes((byte)0, false);


        menuAction = -1;
        // First item: action 6 (resume) with label 1 during a game, otherwise action 1 (start)
        // with label 0.
        if (menuMode) {
            GameScreen.menuItems[0] = 6;
            GameScreen.menuItems[1] = 1;
        }
        else {
            GameScreen.menuItems[0] = 1;
            GameScreen.menuItems[1] = 0;
        }


        menuIndex = 0;
        keyCode = 0;
    }


    /**
     * Right and left move through the items with wrap-around, so with 5 items right from index 4
     * goes to 0; fire or the left soft key takes the item's action.
     */
    private void updateMenu() {
        switch (keyCode) {
        case 4:
            if (menuIndex < (menuItems.length >> 1) - 1)
                ++menuIndex;
            else
                menuIndex = 0;


            break;

        case 3:
            if (menuIndex > 0)
                --menuIndex;
            else
                menuIndex = (byte)((menuItems.length >> 1) - 1);


            break;

        case 5:

        case 21:
            menuAction = menuItems[menuIndex << 1];
            break;
        }


        // Clearing keyCode makes a held key move the cursor once rather than on every tick.
        keyCode = 0;
        switch (menuAction) {
        case 2:
            state[0] = 5;
            textMode = 1;
            break;

        case 3:
            state[0] = 6;
            textMode = 2;
            break;

        // From the main menu progress is reset first; with menuMode set the current progress is
        // kept.
        case 1:
            if (!menuMode)
                resetGameState();


            state[0] = 33;
            break;

        case 4:
            state[0] = 4;
            break;

        // Sets the current state directly, bypassing update, so play resumes exactly where it was
        // paused.
        case 6:
            state[1] = 34;
            break;

        // From the pause menu this returns to the main menu, which is rebuilt with menuMode false
        // and loads its animation; from the main menu it exits the application.
        case 5:
            if (menuMode) {
                menuMode = false;
                state[0] = 3;
            }
            else {
                menuMode = false;
                state[1] = 3;
                midlet.destroyApp(true);
            }


            break;
        }


        menuAction = -1;
    }


    private void paintMenu(Graphics grfx) {
        log("menu paint");
        if (menuMode) {
            grfx.setClip(0, 0, screenWidth, screenHeight);
            fillScreen(grfx, 16777215);
            // The pause menu paints the play scene underneath and blanks a 72 by 23 area inside
            // the box.
            paintPlay(grfx);
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.setColor(16777215);
            grfx.fillRect(layout[0] + 5, layout[1] + 8, 72, 23);
            grfx.setColor(0);
        }
        else {
            fillScreen(grfx, 0);
            advanceMenuFrame();
            drawMenuSprites(grfx);
            grfx.setColor(16777215);
        }


        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.drawImage(menuImage, layout[0], layout[1], 20);
        grfx.setFont(font);
        grfx.setColor(16711680);
        // Only the selected item's label is shown, centred in the box; the yellow triangles at
        // each side mark left and right browsing.
        String s = texts[0].strings[menuItems[(menuIndex << 1) + 1]];
        grfx.drawString(
                s,
                layout[0] + (layout[2] - font.stringWidth(s) >> 1),
                layout[1]
                + (layout[3] - font.getHeight() >> 1)
                + 4,
                20);
        grfx.setColor(16776960);
        grfx.drawLine(
                layout[0] + 6,
                layout[1] + 17,
                layout[0] + 8,
                layout[1] + 15);
        grfx.drawLine(
                layout[0] + 6,
                layout[1] + 17,
                layout[0] + 8,
                layout[1] + 19);
        grfx.drawLine(
                layout[0] + 8,
                layout[1] + 15,
                layout[0] + 8,
                layout[1] + 19);
        grfx.drawLine(
                layout[0] + 83 - 8,
                layout[1] + 17,
                layout[0] + 83 - 10,
                layout[1] + 15);
        grfx.drawLine(
                layout[0] + 83 - 8,
                layout[1] + 17,
                layout[0] + 83 - 10,
                layout[1] + 19);
        grfx.drawLine(
                layout[0] + 83 - 10,
                layout[1] + 15,
                layout[0] + 83 - 10,
                layout[1] + 19);
        grfx.setColor(16777215);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        // The running total score is shown at the top left on both menus.
        grfx.drawString(
                new StringBuffer().append("当前积分：").append(totalScore)
                        .toString(),
                20,
                20,
                20);
    }


    /**
     * Draws one group by clipping to each part's width and height and drawing the whole sheet
     * shifted back by the part's source offset, so only that part shows. The fixed shift of (87,
     * 78) places the group without using screenWidth: a part at (10, 5) clips from (97, 83).
     */
    private static void drawMenuSprites(Graphics grfx) {
        log("drawMenu");
        for (int i = 0; i < menuSprites[menuSpriteRefs[0][menuFrame]].length / 3; ++i) {
            spriteIndex = (byte)menuSprites[menuSpriteRefs[0][menuFrame]][i
                    * 3];
            spriteX = menuSprites[menuSpriteRefs[0][menuFrame]][i * 3 + 1];
            spriteY = menuSprites[menuSpriteRefs[0][menuFrame]][i * 3 + 2];
            spriteImage = (byte)menuFrames[spriteIndex * 5];
            spriteOffX = menuFrames[spriteIndex * 5 + 1];
            spriteOffY = menuFrames[spriteIndex * 5 + 2];
            spriteW = menuFrames[spriteIndex * 5 + 3];
            spriteH = menuFrames[spriteIndex * 5 + 4];
            grfx.setClip(
                    spriteX + 176 - 89,
                    spriteY + 208 - 130,
                    spriteW,
                    spriteH);
            grfx.drawImage(
                    images[spriteImage],
                    spriteX + 176 - 89 - spriteOffX,
                    spriteY + 208 - 130 - spriteOffY,
                    20);
        }
    }


    /**
     * One frame per paint, wrapping after the last frame of row 0.
     */
    private static void advanceMenuFrame() {
        ++menuFrame;
        if (menuFrame > menuSpriteRefs[0].length - 1)
            menuFrame = 0;


    }


    /**
     * Starts a new game: stage 1 with 200 hit points, a gauge of 10 of 100, no skills and all
     * timers cleared. firstLoad makes initPlay reload enemy and stage data.
     */
    private void resetGameState() {
        log("flashP****************");
        stageNumber = 1;
        stageScore = 0;
        totalScore = 0;
        firstLoad = true;
        showHint1 = true;
        showHint2 = true;
        skillUnlocked3 = false;
        skillUnlocked2 = false;
        gaugeMax = 100;
        playerState = 1;
        hpMax = 200;
        hpCurrent = 200;
        gaugeCurrent = 10;
        specialReady = false;
        stageIndex = 0;
        shakeX = 0;
        animPhase = 0;
        actionTick = 0;
        idleFrame = 0;
        attackFrame = 0;
        attackTimer = 0;
        enemyIdleTick = 0;
        enemyFrame = 0;
        enemyFrameTimer = 0;
        bossTimer = 0;
        hitTimer = 0;
        comboTimer = 0;
        kickTimer = 0;
        punchTimer = 0;
        specialTimer = 0;
        shopPage = 0;
    }


    /**
     * Text area twelve wide glyphs across, from y 4 down to eight pixels above the soft-key row.
     */
    private void setupTextScreen() {
        if (textLayout != null)
            textLayout = null;


        textLayout = new short[4];
        textLayout[2] = (short)(font.stringWidth("田") * 12);
        textLayout[3] = (short)(screenHeight - font.getHeight() - 8);
        textLayout[1] = 4;
        textLayout[0] = (short)(screenWidth - textLayout[2] >> 1);
        setupText(textMode, (byte)5);
    }


    private void paintText(Graphics grfx) {
        fillScreen(grfx, 16777215);
        grfx.setFont(font);
        drawTextList(grfx, textMode, 0);
        // For textMode 1, three stacked "v" marks at the bottom centre show that more lines
        // follow, until scrolling reaches the end.
        if (textMode == 1 && !textAtEnd)
            for (byte i = 0; i < 3; ++i)
                grfx.drawString(
                        "v",
                        screenWidth - font.stringWidth("v") >> 1,
                        screenHeight - font.getHeight() - i,
                        20);


        grfx.setColor(0);
        grfx.drawString("返回", layout[4], layout[6], 20);
    }


    /**
     * Runs once per press, so each up or down press scrolls one line; either soft key returns to
     * the menu.
     */
    private void handleTextKey() {
        switch (keyCode) {
        case 21:

        case 22:
            state[0] = 3;
            break;

        case 1:
            scrollUp();
            break;

        case 2:
            scrollDown();
            break;
        }


    }


    /**
     * Shows the frozen play scene with string 11 in the middle and soft-key labels 7 and 6.
     */
    private void paintEnd(Graphics grfx) {
        paintPlay(grfx);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.setColor(16777215);
        grfx.setFont(font);
        String s = texts[0].strings[11];
        grfx.drawString(
                s,
                screenWidth - font.stringWidth(s) >> 1,
                screenHeight >> 1,
                20);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys(grfx, 7, 6);
    }


    /**
     * Left soft or fire quits to the main menu; right soft requests 34, which update makes current
     * with no set-up, so play resumes.
     */
    private static void endNotice() {
        if (keyCode == 21 || keyCode == 5) {
            menuMode = false;
            state[0] = 3;
        }
        else if (keyCode == 22) {
            menuMode = true;
            state[0] = 34;
        }


        keyCode = 0;
    }


    /**
     * Prepares one encounter; it runs at every new enemy and after the shop. Large loads happen
     * only on the first call (needAssets) and at stage starts (firstLoad).
     */
    private void initPlay() {
        log("play init start!");
        if (images[0] != null)
            images[0] = null;


        // Frees the shop images that finishStage loaded.
        for (int i = 22; i < 34; ++i)
            images[i] = null;


        if (needAssets) {
            loadGameAssets();
            needAssets = false;
        }


        // Reloads play images that finishStage freed; slots still loaded are kept.
        for (int i = 19; i < 22; ++i) {
            if (images[i] == null)
                try {
                    images[i] = Image.createImage(
                            new StringBuffer().append("/img/")
                                    .append(i)
                                    .append(".png")
                                    .toString());
                }
                catch (IOException ex) {}

        }


        for (int i = 75; i < 104; ++i) {
            if (images[i] == null)
                try {
                    images[i] = Image.createImage(
                            new StringBuffer().append("/img/")
                                    .append(i)
                                    .append(".png")
                                    .toString());
                }
                catch (IOException ex) {}

        }


        bossPhase = 0;
        bossStep = 0;
        animPhase = 0;
        shopPage = 0;
        hudVisible = false;
        bossWarning = false;
        bonusActive = false;
        // From here on the menu acts as a pause menu.
        menuMode = true;
        for (int i = 0; i < shopBought.length; ++i)
            shopBought[i] = 0;


        stageActive = true;
        attackKind = 0;
        // stageIndex picks the encounter within the stage row: stageNumber 2 and stageIndex 3 give
        // kind 2.
        stageKind = stageTable[stageNumber - 1][stageIndex];
        // Kinds 1 and 2 get 100 hit points, 3 and 4 get 200, kind 5 gets 300.
        switch (stageKind) {
        case 1:
            enemyHpMax = 100;
            enemyHp = 100;
            break;

        case 2:
            enemyHpMax = 100;
            enemyHp = 100;
            break;

        case 3:
            enemyHpMax = 200;
            enemyHp = 200;
            break;

        case 4:
            enemyHpMax = 200;
            enemyHp = 200;
            break;

        case 5:
            enemyHpMax = 300;
            enemyHp = 300;
            break;
        }


        // Enemy and stage data load only at a stage start; each stage row repeats one kind, so
        // later encounters reuse it.
        if (firstLoad) {
            loadEnemies();
            loadStageImages();
            firstLoad = false;
        }


        keyCode = 0;
        state[0] = 34;
    }


    /**
     * Loads the current stage's background: the backdrop, a frame table, groups and rows from
     * bin/16+3(n-1) to bin/18+3(n-1), and image slots n and n+5. Stage 2 uses bin/19, bin/20 and
     * bin/21 with 7 groups and 3 rows.
     */
    private void loadStageImages() {
        stageImage = null;
        stageFrames = null;
        stageSprites = null;
        stageSpriteRefs = null;
        for (int i = 12; i < 18; ++i)
            images[i] = null;


        switch (stageNumber) {
        case 1:
            try {
                stageImage = Image.createImage("/img/12.png");
            }
            catch (Exception ex) {}

            break;

        case 2:
            try {
                stageImage = Image.createImage("/img/13.png");
            }
            catch (Exception ex) {}

            break;

        case 3:
            try {
                stageImage = Image.createImage("/img/14.png");
            }
            catch (Exception ex) {}

            break;

        // Stage 4 also has a second image, which paintPlay draws 128 pixels lower.
        case 4:
            try {
                stageImage = Image.createImage("/img/16.png");
            }
            catch (Exception ex) {}

            try {
                stageImage2 = Image.createImage("/img/15.png");
            }
            catch (Exception ex) {}

            break;

        case 5:
            try {
                stageImage = Image.createImage("/img/17.png");
            }
            catch (Exception ex) {}

            break;
        }


        if (resources[16 + (stageNumber - 1) * 3] != null)
            resources[16 + (stageNumber - 1) * 3] = null;


        resources[16 + (stageNumber - 1) * 3] = new ResourceReader(
                new StringBuffer().append("bin/")
                .append(16 + (stageNumber - 1) * 3)
                .append(".bin")
                .toString());
        int count;
        stageFrames = new short[count = resources[16 + (stageNumber - 1) * 3].readShort()
                * resources[16 + (stageNumber - 1) * 3].readShort()];
        for (short i = 0; i < count; ++i)
            stageFrames[i] = resources[16 + (stageNumber - 1) * 3].readShort();


        resources[16 + (stageNumber - 1) * 3].release();
        resources[16 + (stageNumber - 1) * 3] = null;
        if (resources[17 + (stageNumber - 1) * 3] != null)
            resources[17 + (stageNumber - 1) * 3] = null;


        resources[17 + (stageNumber - 1) * 3] = new ResourceReader(
                new StringBuffer().append("bin/")
                .append(17 + (stageNumber - 1) * 3)
                .append(".bin")
                .toString());
        // Group and row counts come from stageCounts and waveCounts by stageNumber; the files'
        // leading shorts are skipped.
        stageSprites = new short[stageCounts[stageNumber]][];
        resources[17 + (stageNumber - 1) * 3].readShort();
        for (int i = 0; i < stageCounts[stageNumber]; ++i) {
            short length;
            stageSprites[i] = new short[(length = resources[17 + (stageNumber - 1)
                    * 3].readShort())
                    * 3];
            for (int j = 0; j < length * 3; ++j)
                stageSprites[i][j] = resources[17 + (stageNumber - 1) * 3].readShort();


        }


        unloadResource((byte)(17 + (stageNumber - 1) * 3));
        if (resources[18 + (stageNumber - 1) * 3] != null)
            resources[18 + (stageNumber - 1) * 3] = null;


        resources[18 + (stageNumber - 1) * 3] = new ResourceReader(
                new StringBuffer().append("bin/")
                .append(18 + (stageNumber - 1) * 3)
                .append(".bin")
                .toString());
        stageSpriteRefs = new byte[waveCounts[stageNumber]][];
        resources[18 + (stageNumber - 1) * 3].readShort();
        for (int i = 0; i < waveCounts[stageNumber]; ++i) {
            byte length;
            stageSpriteRefs[i] = new byte[length = resources[18 + (stageNumber - 1)
                    * 3].readByte()];
            for (int j = 0; j < length; ++j)
                stageSpriteRefs[i][j] = resources[18 + (stageNumber - 1) * 3]
                        .readByte();


        }


        unloadResource((byte)(18 + (stageNumber - 1) * 3));
        // Slots 1 to 10 are emptied so only this stage's pair n and n+5 remains loaded.
        for (int i = 1; i < 11; ++i)
            images[i] = null;


        switch (stageNumber) {
        case 1:
            if (images[1] == null)
                try {
                    images[1] = Image.createImage("/img/1.png");
                }
                catch (IOException ex) {}


            if (images[6] == null) {
                try {
                    images[6] = Image.createImage("/img/6.png");
                }
                catch (IOException ex) {}
            }


            break;

        case 2:
            if (images[1] != null)
                images[1] = null;


            if (images[6] != null)
                images[6] = null;


            if (images[2] == null)
                try {
                    images[2] = Image.createImage("/img/2.png");
                }
                catch (IOException ex) {}


            if (images[7] == null) {
                try {
                    images[7] = Image.createImage("/img/7.png");
                }
                catch (IOException ex) {}
            }


            break;

        case 3:
            if (images[2] != null)
                images[2] = null;


            if (images[7] != null)
                images[7] = null;


            if (images[3] == null)
                try {
                    images[3] = Image.createImage("/img/3.png");
                }
                catch (IOException ex) {}


            if (images[8] == null) {
                try {
                    images[8] = Image.createImage("/img/8.png");
                }
                catch (IOException ex) {}
            }


            break;

        case 4:
            if (images[3] != null)
                images[3] = null;


            if (images[8] != null)
                images[8] = null;


            if (images[4] == null)
                try {
                    images[4] = Image.createImage("/img/4.png");
                }
                catch (IOException ex) {}


            if (images[9] == null) {
                try {
                    images[9] = Image.createImage("/img/9.png");
                }
                catch (IOException ex) {}
            }


            break;

        case 5:
            if (images[4] != null)
                images[4] = null;


            if (images[9] != null)
                images[9] = null;


            if (images[5] == null)
                try {
                    images[5] = Image.createImage("/img/5.png");
                }
                catch (IOException ex) {}


            if (images[10] == null) {
                try {
                    images[10] = Image.createImage("/img/10.png");
                }
                catch (IOException ex) {}
            }


            break;
        }
    }


    /**
     * Kind k reads frames from bin/k, groups from bin/(k+5) and rows from bin/(k+10), so kind 2
     * uses bin/2, bin/7 and bin/12. Entry 0 of groupCounts and rowCounts belongs to the player,
     * so the counts for kind k are at index k.
     */
    private void loadEnemies() {
        log("load enemy start");
        stageActive = true;
        enemyFrames = null;
        enemySprites = null;
        enemySpriteRefs = null;
        stageKind = stageTable[stageNumber - 1][stageIndex];
        switch (stageKind) {
        case 1:
            enemyHpMax = 100;
            enemyHp = 100;
            break;

        case 2:
            enemyHpMax = 100;
            enemyHp = 100;
            break;

        case 3:
            enemyHpMax = 200;
            enemyHp = 200;
            break;

        case 4:
            enemyHpMax = 200;
            enemyHp = 200;
            break;

        case 5:
            enemyHpMax = 300;
            enemyHp = 300;
            break;
        }


        if (resources[stageKind] != null)
            resources[stageKind] = null;


        resources[stageKind] = new ResourceReader(
                new StringBuffer().append("bin/")
                .append(stageKind)
                .append(".bin")
                .toString());
        int count;
        enemyFrames = new short[count = resources[stageKind].readShort()
                * resources[stageKind].readShort()];
        for (short i = 0; i < count; ++i)
            enemyFrames[i] = resources[stageKind].readShort();


        resources[stageKind].release();
        resources[stageKind] = null;
        if (resources[stageKind + 5] != null)
            resources[stageKind + 5] = null;


        resources[stageKind + 5] = new ResourceReader(
                new StringBuffer().append("bin/")
                .append(stageKind + 5)
                .append(".bin")
                .toString());
        // Counts come from groupCounts and rowCounts at the kind's index, not from the skipped
        // header short.
        enemySprites = new short[groupCounts[stageKind]][];
        resources[stageKind + 5].readShort();
        for (int i = 0; i < groupCounts[stageKind]; ++i) {
            short length;
            enemySprites[i] = new short[(length = resources[stageKind + 5].readShort()) * 3];
            for (int j = 0; j < length * 3; ++j)
                enemySprites[i][j] = resources[stageKind + 5].readShort();


        }


        unloadResource((byte)(stageKind + 5));
        if (resources[stageKind + 10] != null)
            resources[stageKind + 10] = null;


        resources[stageKind + 10] = new ResourceReader(
                new StringBuffer().append("bin/")
                .append(stageKind + 10)
                .append(".bin")
                .toString());
        enemySpriteRefs = new byte[rowCounts[stageKind]][];
        resources[stageKind + 10].readShort();
        for (int i = 0; i < rowCounts[stageKind]; ++i) {
            byte length;
            enemySpriteRefs[i] = new byte[length = resources[stageKind + 10].readByte()];
            for (int j = 0; j < length; ++j)
                enemySpriteRefs[i][j] = resources[stageKind + 10].readByte();


        }


        unloadResource((byte)(stageKind + 10));
        // The enemy starts on its idle row.
        attackKind = 0;
        log("load enemy over");
    }


    /**
     * A finished stage hands over to the shop before any combat logic runs.
     */
    private void playUpdate() {
        if (stageEnding) {
            state[0] = 35;
            return;
        }


        updatePlayer();
        checkHit();
    }


    private void paintPlay(Graphics grfx) {
        log("play paint start");
        fillScreen(grfx, 0);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        // Past stage 2 the win result is requested and the frame stays black.
        if (stageNumber > 2) {
            state[0] = 37;
            return;
        }


        if (stageEnding) {
            state[0] = 35;
            return;
        }


        if (stageNumber == 4) {
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.drawImage(stageImage, shakeX, shakeY, 20);
            drawBackground(grfx);
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.drawImage(stageImage2, shakeX, 128 + shakeY, 20);
        }
        else {
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.drawImage(stageImage, shakeX, shakeY, 20);
            drawBackground(grfx);
        }


        // Layers go backdrop, background rows, boss sequence or enemy, player and HUD, hints,
        // bonus sprites, demo label, each covering the ones before.
        if (bossWarning)
            drawBoss(grfx);


        // images[11] belongs to the boss sequence and is dropped once the enemy shows.
        if (hudVisible) {
            if (images[11] != null)
                images[11] = null;


            drawEnemies(grfx);
        }


        drawPlayer(grfx);
        // the control hints blink: hidden on every fifth frame
        ++hintTimer;
        if (hintTimer % 5 != 0) {
            if (showHint1) {
                grfx.setColor(16711680);
                grfx.setClip(0, 0, screenWidth, screenHeight);
                grfx.drawString("6键和方向键右：轻拳", 15, 120, 20);
                grfx.drawString("或 5键和OK键：轻拳", 17, 140, 20);
            }


            if (showHint2) {
                grfx.setColor(16711680);
                grfx.setClip(0, 0, screenWidth, screenHeight);
                grfx.drawString("4键和方向键左：重拳", 15, 170, 20);
            }


        }
        // Resetting at 100 keeps the byte counter below its 127 limit.
        if (hintTimer >= 100)
            hintTimer = 0;


        drawBonus(grfx);
        grfx.setColor(16711680);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.setFont(font);
        grfx.drawString("IT'S DEMO!", 55, 60, 20);
        log("play paint over");
    }


    /**
     * Combat only works while an enemy is shown. Each branch has a press counter that only
     * advances on presses reaching it. The up branch acts only on a matching key; the fire branch,
     * once its counter passes 1, takes every press; the left and down branches reset on a
     * non-matching press and let it fall through.
     */
    private void handlePlayKey() {
        if (hudVisible) {
            ++comboTimer;
            // Up while idle enters state 0, adds 5 gauge and 10 points, 15 from the third combo
            // move on.
            if (comboTimer > 1 && keyCode == 1) {
                if (playerState == 1) {
                    playerState = 0;
                    gaugeCurrent += 5;
                    ++comboCount;
                    stageScore = (short)(stageScore + (comboCount >= 3 ? 15 : 10));
                    if (gaugeCurrent >= gaugeMax) {
                        gaugeCurrent = gaugeMax;
                        specialReady = true;
                    }


                }


                comboTimer = 0;
                return;
            }


            ++kickTimer;
            if (kickTimer > 1) {
                if (keyCode == 4 || keyCode == 5) {
                    // Hits 8 times in 10 (rolls 3 to 10 of 1 to 10). Against kinds 4 and 5 the hit
                    // reaction is row 6 with chance 4 in 10, otherwise row 5.
                    if (Math.abs(random.nextInt() % 10) + 1 >= 3) {
                        attackKind = (byte)(((stageKind == 4 || stageKind == 5)
                                    && Math.abs(random.nextInt() % 10) + 1
                                        < 5)
                                ? 6 : 5);
                        enemyHp -= 10;
                        ++comboCount;
                        stageScore = (short)(stageScore + (comboCount >= 3 ? 15 : 10));
                        // The defeating blow pins enemyHp at 1 and switches the enemy to its
                        // defeat row; nextStage runs once per encounter thanks to stageActive.
                        if (enemyHp <= 0) {
                            attackKind = 7;
                            enemyHp = 1;
                            if (stageActive)
                                nextStage();


                        }


                    }
                    else {
                        attackKind = 4;
                    }


                    // The fire attack starts even when another action is playing.
                    playerState = 3;
                    if (showHint1)
                        showHint1 = false;


                }


                kickTimer = 0;
                return;
            }


            ++punchTimer;
            if (punchTimer > 2) {
                if (keyCode == 3) {
                    if (playerState == 1) {
                        // Left hits 4 times in 10 (rolls 7 to 10), dealing 20 damage and adding 10
                        // gauge only on a hit; it works only from idle.
                        if (Math.abs(random.nextInt() % 10) + 1 >= 7) {
                            attackKind = (byte)(((stageKind == 4 || stageKind == 5)
                                        && Math.abs(random.nextInt() % 10) + 1
                                            < 5)
                                    ? 6 : 5);
                            gaugeCurrent += 10;
                            if (gaugeCurrent >= gaugeMax) {
                                gaugeCurrent = gaugeMax;
                                specialReady = true;
                            }


                            enemyHp -= 20;
                            ++comboCount;
                            stageScore = (short)(stageScore + (comboCount >= 3 ? 22 : 15));
                            if (enemyHp <= 0) {
                                attackKind = 7;
                                enemyHp = 1;
                                if (stageActive)
                                    nextStage();


                            }


                        }
                        else {
                            attackKind = 4;
                        }


                        playerState = 4;
                        if (showHint2)
                            showHint2 = false;


                    }


                    punchTimer = 0;
                    return;
                }


                punchTimer = 0;
            }


            ++specialTimer;
            if (specialTimer > 1) {
                // Down while idle enters state 8, during which enemy strikes do no damage.
                if (keyCode == 2) {
                    if (playerState == 1)
                        playerState = 8;


                    specialTimer = 0;
                    return;
                }


                specialTimer = 0;
            }


            // Key 1 costs 25 gauge for 30 damage once the skill is bought; the press is taken even
            // when the player is busy.
            if (skillUnlocked3 && gaugeCurrent > 25 && keyCode == 6) {
                if (playerState == 1) {
                    attackKind = (byte)(((stageKind == 4 || stageKind == 5)
                                && Math.abs(random.nextInt() % 10) + 1
                                    < 5)
                            ? 6 : 5);
                    playerState = 5;
                    enemyHp -= 30;
                    ++comboCount;
                    stageScore = (short)(stageScore + (comboCount >= 3 ? 30 : 20));
                    if (enemyHp <= 0) {
                        attackKind = 7;
                        enemyHp = 1;
                        if (stageActive)
                            nextStage();


                    }


                    gaugeCurrent -= 25;
                    specialReady = false;
                }


                return;
            }


            // Key 3 costs 20 gauge for 20 damage; against kind 2 it uses state 6 and always
            // reaction row 5, otherwise state 7.
            if (skillUnlocked2 && gaugeCurrent > 20 && keyCode == 8) {
                if (playerState == 1) {
                    if (stageKind == 2) {
                        attackKind = 5;
                        playerState = 6;
                        enemyHp -= 20;
                        ++comboCount;
                        stageScore = (short)(stageScore + (comboCount >= 3 ? 30 : 20));
                        if (enemyHp <= 0) {
                            attackKind = 7;
                            enemyHp = 1;
                            if (stageActive)
                                nextStage();


                        }


                    }
                    else {
                        attackKind = (byte)(((stageKind == 4 || stageKind == 5)
                                    && Math.abs(random.nextInt() % 10) + 1
                                        < 5)
                                ? 6 : 5);
                        playerState = 7;
                        enemyHp -= 20;
                        ++comboCount;
                        stageScore = (short)(stageScore + (comboCount >= 3 ? 30 : 20));
                        if (enemyHp <= 0) {
                            attackKind = 7;
                            enemyHp = 1;
                            if (stageActive)
                                nextStage();


                        }


                    }


                    gaugeCurrent -= 20;
                    specialReady = false;
                }


                return;
            }


        }


        // Left soft opens the pause menu, since initPlay left menuMode set; right soft shows the
        // end notice with menuMode cleared.
        if (keyCode == 21) {
            state[0] = 3;
        }
        else if (keyCode == 22) {
            menuMode = false;
            state[0] = 38;
        }


    }


    /**
     * Stage 1 has four entries, so the fourth defeat makes stageIndex 4, which moves to stage 2 at
     * index 0 and flags the shop. After stage 2's fifth defeat stageNumber becomes 3, beyond the
     * two rows, and the win result is requested.
     */
    private static void nextStage() {
        stageActive = false;
        if (stageIndex < stageTable[stageNumber - 1].length)
            ++stageIndex;


        if (stageIndex == stageTable[stageNumber - 1].length) {
            ++stageNumber;
            stageIndex = 0;
            if (stageNumber > GameScreen.stageTable.length) {
                state[0] = 37;
            }
            else {
                stageEnding = true;
                hudVisible = false;
            }


        }
    }


    /**
     * Draws every layer row with its group at the shared animPhase, placed at stageOffsetsX and
     * stageOffsetsY for that stage and row; stage 1 draws three layers at (28, 85), (138, 55) and
     * (128, 125).
     */
    private static void drawBackground(Graphics grfx) {
        grfx.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < stageSpriteRefs.length; ++i) {
            for (int n = 0; n < stageSprites[stageSpriteRefs[i][animPhase]].length / 3; ++n) {
                spriteIndex = (byte)stageSprites[stageSpriteRefs[i][animPhase]][n
                        * 3];
                spriteX = stageSprites[stageSpriteRefs[i][animPhase]][n * 3
                        + 1];
                spriteY = stageSprites[stageSpriteRefs[i][animPhase]][n * 3
                        + 2];
                spriteImage = (byte)stageFrames[spriteIndex * 5];
                spriteOffX = stageFrames[spriteIndex * 5 + 1];
                spriteOffY = stageFrames[spriteIndex * 5 + 2];
                spriteW = stageFrames[spriteIndex * 5 + 3];
                spriteH = stageFrames[spriteIndex * 5 + 4];
                grfx.setClip(
                        spriteX + stageOffsetsX[stageNumber][i],
                        spriteY + stageOffsetsY[stageNumber][i],
                        spriteW,
                        spriteH);
                grfx.drawImage(
                        images[spriteImage],
                        spriteX + stageOffsetsX[stageNumber][i] - spriteOffX,
                        spriteY + stageOffsetsY[stageNumber][i] - spriteOffY,
                        20);
            }
        }
    }


    /**
     * Idle draws two fixed groups from rows 5 and 6 at (170,205) and (20,200). Every other state
     * draws row attackTable[playerState] at the position chosen in the switch, frame attackFrame, and
     * draws nothing once attackFrame runs past the row.
     */
    private void drawPlayer(Graphics grfx) {
        // Idle is not listed because it uses the fixed positions below, not playerDrawX and
        // playerDrawY.
        switch (playerState) {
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
            break;
        }


        if (playerState == 1) {
            for (int i = 0; i < playerSprites[playerSpriteRefs[5][idleFrame]].length / 3; ++i) {
                spriteIndex = (byte)playerSprites[playerSpriteRefs[5][idleFrame]][i * 3];
                spriteX = playerSprites[playerSpriteRefs[5][idleFrame]][i * 3 + 1];
                spriteY = playerSprites[playerSpriteRefs[5][idleFrame]][i * 3 + 2];
                spriteImage = (byte)playerFrames[spriteIndex * 5];
                spriteOffX = playerFrames[spriteIndex * 5 + 1];
                spriteOffY = playerFrames[spriteIndex * 5 + 2];
                spriteW = playerFrames[spriteIndex * 5 + 3];
                spriteH = playerFrames[spriteIndex * 5 + 4];
                grfx.setClip(spriteX + 170, spriteY + 205, spriteW, spriteH);
                grfx.drawImage(
                        images[spriteImage],
                        spriteX + 170 - spriteOffX,
                        spriteY + 205 - spriteOffY,
                        20);
            }


            for (int j = 0; j < playerSprites[playerSpriteRefs[6][idleFrame]].length / 3; ++j) {
                spriteIndex = (byte)playerSprites[playerSpriteRefs[6][idleFrame]][j * 3];
                spriteX = playerSprites[playerSpriteRefs[6][idleFrame]][j * 3 + 1];
                spriteY = playerSprites[playerSpriteRefs[6][idleFrame]][j * 3 + 2];
                spriteImage = (byte)playerFrames[spriteIndex * 5];
                spriteOffX = playerFrames[spriteIndex * 5 + 1];
                spriteOffY = playerFrames[spriteIndex * 5 + 2];
                spriteW = playerFrames[spriteIndex * 5 + 3];
                spriteH = playerFrames[spriteIndex * 5 + 4];
                grfx.setClip(spriteX + 20, spriteY + 200, spriteW, spriteH);
                grfx.drawImage(
                        images[spriteImage],
                        spriteX + 20 - spriteOffX,
                        spriteY + 200 - spriteOffY,
                        20);
            }


        }
        else if (attackFrame < playerSpriteRefs[attackTable[playerState]].length) {
            for (int k = 0; k < playerSprites[playerSpriteRefs[attackTable[playerState]][attackFrame]].length
                    / 3; ++k) {
                spriteIndex = (byte)playerSprites[playerSpriteRefs[attackTable[playerState]][attackFrame]][k
                    * 3];
                spriteX = playerSprites[playerSpriteRefs[attackTable[playerState]][attackFrame]][k
                        * 3 + 1];
                spriteY = playerSprites[playerSpriteRefs[attackTable[playerState]][attackFrame]][k
                        * 3 + 2];
                spriteImage = (byte)playerFrames[spriteIndex * 5];
                spriteOffX = playerFrames[spriteIndex * 5 + 1];
                spriteOffY = playerFrames[spriteIndex * 5 + 2];
                spriteW = playerFrames[spriteIndex * 5 + 3];
                spriteH = playerFrames[spriteIndex * 5 + 4];
                grfx.setClip(
                        spriteX + playerDrawX,
                        spriteY + playerDrawY,
                        spriteW,
                        spriteH);
                grfx.drawImage(
                        images[spriteImage],
                        spriteX + playerDrawX - spriteOffX,
                        spriteY + playerDrawY - spriteOffY,
                        20);
            }


        }


        // HUD: the gauge icon changes when the special is ready, and both bars are 53 pixels wide;
        // 150 of 200 hit points fills 150 * 53 / 200 = 39 pixels.
        grfx.setClip(0, 0, screenWidth, screenHeight);
        if (!specialReady)
            grfx.drawImage(images[19], 6, 3, 20);
        else
            grfx.drawImage(images[20], 6, 1, 20);


        grfx.setClip(31, 9, 85, 20);
        grfx.setColor(16759040);
        grfx.fillRect(32, 11, 53, 4);
        grfx.fillRect(32, 19, 53, 2);
        grfx.setColor(16711680);
        grfx.fillRect(32, 12, hpCurrent * 53 / hpMax, 4);
        grfx.fillRect(32, 19, gaugeCurrent * 53 / gaugeMax, 2);
    }


    /**
     * bonusList holds triples (bonus index, x, y). Each index selects four bytes of bonusFrames.
     */
    private static void drawBonus(Graphics grfx) {
        // Drawn only while bonusActive. Index 1 draws images[34] shifted back by (5, 1) through a
        // 6 by 6 clip at (x, y).
        if (bonusActive)
            for (int i = 0; i < bonusList.length / 3; ++i) {
                bonusIndex = bonusList[3 * i];
                short x = bonusList[3 * i + 1];
                short y = bonusList[3 * i + 2];
                byte offX = bonusFrames[bonusIndex * 4];
                byte offY = bonusFrames[bonusIndex * 4 + 1];
                grfx.setClip(x, y, bonusFrames[bonusIndex * 4 + 2],
                        bonusFrames[bonusIndex * 4 + 3]);
                grfx.drawImage(images[34], x - offX, y - offY, 20);
            }


    }


    /**
     * Loads its sheet on first use. For bossStep 0 to 2 it draws group bossRefs[bossPhase] at that
     * step's anchor pair for the stage, so the figure jumps between three spots as bossStep
     * advances once per 13-tick cycle.
     */
    private static void drawBoss(Graphics grfx) {
        if (images[11] == null) {
            try {
                images[11] = Image.createImage("/img/11.png");
            }
            catch (IOException ex) {}


        }
        if (bossStep >= 0 && bossStep < 3)
            for (int i = 0; i < bossSprites[bossRefs[bossPhase]].length / 3; ++i) {
                spriteIndex = (byte)bossSprites[bossRefs[bossPhase]][i * 3];
                bossX = bossSprites[bossRefs[bossPhase]][i * 3 + 1];
                bossY = bossSprites[bossRefs[bossPhase]][i * 3 + 2];
                spriteImage = (byte)bossFrames[spriteIndex * 5];
                bossOffX = bossFrames[spriteIndex * 5 + 1];
                bossOffY = bossFrames[spriteIndex * 5 + 2];
                bossW = bossFrames[spriteIndex * 5 + 3];
                bossH = bossFrames[spriteIndex * 5 + 4];
                switch (bossStep) {
                case 0:
                    grfx.setClip(
                            bossX + bossOffsets[stageNumber - 1][0],
                            bossY + bossOffsets[stageNumber - 1][1],
                            bossW,
                            bossH);
                    grfx.drawImage(
                            images[spriteImage],
                            bossX + bossOffsets[stageNumber - 1][0] - bossOffX,
                            bossY + bossOffsets[stageNumber - 1][1] - bossOffY,
                            20);
                    break;

                case 1:
                    grfx.setClip(
                            bossX + bossOffsets[stageNumber - 1][2],
                            bossY + bossOffsets[stageNumber - 1][3],
                            bossW,
                            bossH);
                    grfx.drawImage(
                            images[spriteImage],
                            bossX + bossOffsets[stageNumber - 1][2] - bossOffX,
                            bossY + bossOffsets[stageNumber - 1][3] - bossOffY,
                            20);
                    break;

                case 2:
                    grfx.setClip(
                            bossX + bossOffsets[stageNumber - 1][4],
                            bossY + bossOffsets[stageNumber - 1][5],
                            bossW,
                            bossH);
                    grfx.drawImage(
                            images[spriteImage],
                            bossX + bossOffsets[stageNumber - 1][4] - bossOffX,
                            bossY + bossOffsets[stageNumber - 1][5] - bossOffY,
                            20);
                    break;
                }


            }


        // bossTimer was reset when the warning began and has counted paints since, so once
        // bossStep reaches 3 after about 39 ticks it is normally past 15 and the fight starts on
        // that paint.
        ++bossTimer;
        if (bossTimer > 15 && bossStep == 3) {
            bossWarning = false;
            hudVisible = true;
            bossTimer = 0;
        }


    }


    /**
     * Per-tick play animation and pacing: background and boss phases, player action frames, the
     * countdown to the boss sequence and the enemy's reaction frames.
     */
    private void updatePlayer() {
        ++actionTick;
        // actionTick cycles through 1..13. Odd ticks step animPhase and bossPhase, and tick 13 resets
        // both. The highest animPhase set for each stage must stay below every row length of that
        // stage's stageSpriteRefs: 5 for stages 1 and 3 (6 on stage 3), 3 for stage 2, 2 for
        // stages 4 and 5.
        switch (actionTick) {
        case 1:
            animPhase = 1;
            bossPhase = 1;
            break;

        case 3:
            bossPhase = 2;
            animPhase = 2;
            break;

        case 5:
            bossPhase = 0;
            if (stageNumber == 1 || stageNumber == 2 || stageNumber == 3)
                animPhase = 3;


            break;

        case 7:
            if (stageNumber == 1 || stageNumber == 3)
                animPhase = 4;


            bossPhase = 1;
            break;

        case 9:
            bossPhase = 2;
            if (stageNumber == 1 || stageNumber == 3)
                animPhase = 5;


            break;

        case 11:
            if (stageNumber == 3)
                animPhase = 6;


            bossPhase = 0;
            break;

        case 13:
            animPhase = 0;
            actionTick = 0;
            // bossStep moves once per 13-tick cycle while the boss sequence runs.
            if (bossStep < 4 && bossWarning)
                ++bossStep;


            break;
        }


        // Idle loops through attackTable[1] (row 5) with idleFrame, wrapping to 0 after the last frame.
        if (playerState == 1) {
            if (idleFrame < playerSpriteRefs[attackTable[playerState]].length
                        - 1) {
                ++idleFrame;
                if (idleFrame
                        > playerSpriteRefs[attackTable[playerState]].length
                            - 1)
                    idleFrame = playerSpriteRefs[attackTable[playerState]].length
                        - 1;


            }
            else {
                idleFrame = 0;
            }


        }
        else if (attackFrame < playerSpriteRefs[attackTable[playerState]].length - 1) {
            // attackTimer is not reset when a frame advances. The first step comes after 5 ticks and
            // later steps every tick. For a four-frame row, attackFrame reaches 3 on tick 7. State 3 then
            // returns to idle on tick 9 (attackTimer > 8); other attacks return on tick 13 (attackTimer > 12).
            ++attackTimer;
            if (attackTimer > 4) {
                ++attackFrame;
                if (attackFrame
                        > playerSpriteRefs[attackTable[playerState]].length
                            - 1)
                    attackFrame = playerSpriteRefs[attackTable[playerState]].length
                        - 1;


            }


        }
        else {
            // Holds the last frame while attackTimer runs out.
            attackFrame = playerSpriteRefs[attackTable[playerState]].length - 1;
            if (playerState == 3) {
                ++attackTimer;
                if (attackTimer > 8) {
                    attackFrame = 0;
                    playerState = 1;
                    attackTimer = 0;
                }


            }
            else {
                ++attackTimer;
                if (attackTimer > 12) {
                    attackFrame = 0;
                    playerState = 1;
                    attackKind = 0;
                    attackTimer = 0;
                }


            }


        }
        // Between encounters the boss sequence starts after 41 ticks, about four seconds.
        if (!hudVisible && !bossWarning) {
            ++bossTimer;
            if (bossTimer > 40) {
                bossWarning = true;
                bossTimer = 0;
            }


        }
        if (hudVisible) {
            // Reaction rows other than defeat hold their last frame for four ticks, then return
            // the enemy to idle row 0, but only when the player is idle.
            if (attackKind != 7) {
                // Each enemy kind owns a block of eight rows in stageRefs, one per attackKind
                // 0..7. Kind 2 with attackKind 5 uses stageRefs[(2-1)*8+5] = stageRefs[13]. Enemy
                // frames step every four ticks (enemyFrameTimer > 3).
                if (enemyFrame < enemySpriteRefs[stageRefs[
                            (stageKind - 1) * 8 + attackKind]].length
                            - 1) {
                    ++enemyFrameTimer;
                    if (enemyFrameTimer > 3) {
                        ++enemyFrame;
                        enemyFrameTimer = 0;
                    }


                }
                else {
                    enemyFrame = enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                            + attackKind]].length
                            - 1;
                    ++enemyFrameTimer;
                    if (enemyFrameTimer > 3) {
                        if (playerState == 1) {
                            attackKind = 0;
                            enemyFrame = 0;
                        }


                        enemyFrameTimer = 0;
                    }


                }


            }
            else if (enemyFrame < enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                        + attackKind]].length - 1) {
                if (enemyFrame == 0) {
                    ++enemyFrameTimer;
                    if (enemyFrameTimer > 3) {
                        ++enemyFrame;
                        enemyFrameTimer = 0;
                    }


                }
                else {
                    ++enemyFrameTimer;
                    if (enemyFrameTimer > 3) {
                        ++enemyFrame;
                        enemyFrameTimer = 0;
                    }


                }


            }
            else {
                enemyFrame = enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                        + attackKind]].length
                        - 1;
                ++enemyFrameTimer;
                if (enemyFrameTimer > 3) {
                    enemyFrame = 0;
                    enemyFrameTimer = 0;
                    hudVisible = false;
                    state[0] = 33;
                }


            }


            // Kind 2 has an extra idle layer looping one frame per tick on stageRefs[9], which is
            // (2 - 1) * 8 + 1, and its defeat requests the next encounter at once.
            if (stageKind == 2) {
                ++enemyIdleTick;
                if (enemyIdleTick > enemySpriteRefs[stageRefs[9]].length - 1)
                    enemyIdleTick = 0;


                if (stageKind == 2 && attackKind == 7)
                    state[0] = 33;


            }


            // animTimer counts on every tick while the enemy shows, whether or not the bonus is
            // active, so the bonus can vanish in fewer than 11 ticks.
            ++animTimer;
            if (animTimer > 10) {
                bonusActive = false;
                animTimer = 0;
            }


        }
    }


    /**
     * Draws the enemy and its hit-point bar; clearing bossWarning ends the boss sequence once the
     * enemy is shown. Reactions 1 and 6 have no case, so they keep the anchor from the previous
     * call.
     */
    private void drawEnemies(Graphics grfx) {
        bossWarning = false;
        switch (attackKind) {
        case 0:

        case 3:

        case 4:

        case 5:
            switch (stageKind) {
            case 1:
                enemyDrawX = 110;
                enemyDrawY = 190;
                break;

            case 2:
                enemyDrawX = 90;
                enemyDrawY = 110;
                break;

            case 3:
                enemyDrawX = 100;
                enemyDrawY = 190;
                break;

            case 4:
                enemyDrawX = 90;
                enemyDrawY = 180;
                break;

            case 5:
                enemyDrawX = 100;
                enemyDrawY = 100;
                break;
            }


            break;

        case 2:
            switch (stageKind) {
            case 1:
                enemyDrawX = 110;
                enemyDrawY = 190;
                break;

            case 2:
                enemyDrawX = 90;
                enemyDrawY = 110;
                break;

            case 3:
                enemyDrawX = 100;
                enemyDrawY = 190;
                break;

            case 4:
                enemyDrawX = 90;
                enemyDrawY = 170;
                break;

            case 5:
                enemyDrawX = 100;
                enemyDrawY = 100;
                break;
            }


            break;

        case 7:
            switch (stageKind) {
            case 1:
                enemyDrawX = 110;
                enemyDrawY = 190;
                break;

            case 2:
                enemyDrawX = 90;
                enemyDrawY = 190;
                break;

            case 3:
                enemyDrawX = 100;
                enemyDrawY = 200;
                break;

            case 4:
                enemyDrawX = 90;
                enemyDrawY = 180;
                break;

            case 5:
                enemyDrawX = 100;
                enemyDrawY = 100;
                break;
            }


            break;
        }


        // Kind 2's extra idle layer is drawn first at (40, 140), except during defeat.
        if (stageKind == 2 && attackKind != 7) {
            for (int i = 0; i < enemySprites[enemySpriteRefs[stageRefs[9]][enemyIdleTick]].length / 3; ++i) {
                spriteIndex = (byte)enemySprites[enemySpriteRefs[stageRefs[9]][enemyIdleTick]][i * 3];
                spriteX = enemySprites[enemySpriteRefs[stageRefs[9]][enemyIdleTick]][i * 3 + 1];
                spriteY = enemySprites[enemySpriteRefs[stageRefs[9]][enemyIdleTick]][i * 3 + 2];
                spriteImage = (byte)enemyFrames[spriteIndex * 5];
                spriteOffX = enemyFrames[spriteIndex * 5 + 1];
                spriteOffY = enemyFrames[spriteIndex * 5 + 2];
                spriteW = enemyFrames[spriteIndex * 5 + 3];
                spriteH = enemyFrames[spriteIndex * 5 + 4];
                grfx.setClip(spriteX + 40, spriteY + 140, spriteW, spriteH);
                grfx.drawImage(
                        images[spriteImage],
                        spriteX + 40 - spriteOffX,
                        spriteY + 140 - spriteOffY,
                        20);
            }


        }


        if (attackKind > 7)
            attackKind = 7;


        // attackKind may have switched to a shorter row since enemyFrame was advanced, so enemyFrame is
        // clamped before indexing.
        if (enemyFrame > enemySpriteRefs[stageRefs[(stageKind - 1) * 8 + attackKind]].length - 1)
            enemyFrame = enemySpriteRefs[stageRefs[(stageKind - 1) * 8 + attackKind]].length - 1;


        for (int i = 0; i < enemySprites[enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                + attackKind]][enemyFrame]].length / 3; ++i) {
            spriteIndex = (byte)enemySprites[enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                    + attackKind]][enemyFrame]][i * 3];
            spriteX = enemySprites[enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                    + attackKind]][enemyFrame]][i * 3 + 1];
            spriteY = enemySprites[enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                    + attackKind]][enemyFrame]][i * 3 + 2];
            spriteImage = (byte)enemyFrames[spriteIndex * 5];
            spriteOffX = enemyFrames[spriteIndex * 5 + 1];
            spriteOffY = enemyFrames[spriteIndex * 5 + 2];
            spriteW = enemyFrames[spriteIndex * 5 + 3];
            spriteH = enemyFrames[spriteIndex * 5 + 4];
            grfx.setClip(
                    spriteX + enemyDrawX,
                    spriteY + enemyDrawY,
                    spriteW,
                    spriteH);
            grfx.drawImage(
                    images[spriteImage],
                    spriteX + enemyDrawX - spriteOffX,
                    spriteY + enemyDrawY - spriteOffY,
                    20);
        }


        // The bar is 48 pixels wide, so 60 of 100 hit points fills 28.
        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.drawImage(images[21], 107, 7, 20);
        grfx.setClip(119, 10, 168, 16);
        grfx.setColor(16759040);
        grfx.fillRect(119, 10, 48, 5);
        grfx.setColor(16711680);
        grfx.fillRect(119, 10, enemyHp * 48 / enemyHpMax, 5);
    }


    /**
     * Runs every play tick. The enemy strikes once hitTimer exceeds 30, about three seconds. The
     * timer is reset only when damage lands, so a blocked strike is retried on the next tick once
     * attackKind is back to 0.
     */
    private void checkHit() {
        updateShakeTick();
        if (hudVisible) {
            ++hitTimer;
            if (hitTimer > 30) {
                switch (attackKind) {
                // During defeat the next encounter is requested when the defeat row reaches its
                // last frame; execution then falls into case 3 and stops.
                case 7:
                    if (enemyFrame == enemySpriteRefs[stageRefs[(stageKind - 1) * 8
                            + attackKind]].length - 1)
                        state[0] = 33;


                case 3:
                    break;

                // Enemy on its idle row: enemyHp 1 means it is already down, so the next encounter
                // is requested; otherwise it strikes and attackKind becomes 2.
                case 0:
                    if (enemyHp == 1) {
                        state[0] = 33;
                        return;
                    }


                    attackKind = 2;
                    // Unless the player is in state 8: 10 damage, 10 points lost (not below 0),
                    // combo reset, bonus sprites, 10 gauge and a shake.
                    if (playerState != 8) {
                        hpCurrent -= 10;
                        stageScore -= 10;
                        comboCount = 0;
                        if (stageScore <= 0)
                            stageScore = 0;


                        bonusActive = true;
                        idleFrame = 0;
                        attackFrame = 0;
                        gaugeCurrent += 10;
                        if (gaugeCurrent >= gaugeMax) {
                            gaugeCurrent = gaugeMax;
                            specialReady = true;
                        }


                        shakeX = -2;
                        hitTimer = 0;
                        // Hit points are pinned at 1 and the loss result is requested.
                        if (hpCurrent <= 0) {
                            hpCurrent = 1;
                            state[0] = 36;
                            return;
                        }


                    }


                    break;

                // The timer is already above 30 and keeps growing, so a strike follows on the
                // first tick after attackKind returns to 0.
                case 5:
                    hitTimer += 5;
                    break;

                case 4:

                case 2:
                    break;
                }


            }


        }
    }


    /**
     * Drives the hit shake. shakeX steps -2, 2, -1, 1, 0 over four ticks,
     * and paintPlay offsets the stage image by it. Values other than these four and 0 would stay
     * forever.
     */
    private static void updateShakeTick() {
        if (shakeX != 0) {
            switch (shakeX) {
            case -2:
                shakeX = 2;
                break;

            case -1:
                shakeX = 1;
                break;

            case 2:
                shakeX = -1;
                break;

            case 1:
                shakeX = 0;
                break;
            }


        }
    }


    /**
     * Sets up the shop after a stage: swaps play images for shop images, refills hit points and
     * pays 1000 times stageNumber. nextStage has already advanced stageNumber, so finishing stage
     * 1 pays 2000.
     */
    private void finishStage() {
        for (int i = 19; i < 22; ++i)
            images[i] = null;


        for (int i = 75; i < 104; ++i)
            images[i] = null;


        for (int i = 22; i < 34; ++i) {
            if (images[i] == null)
                try {
                    images[i] = Image.createImage(
                            new StringBuffer().append("/img/")
                                    .append(i)
                                    .append(".png")
                                    .toString());
                }
                catch (IOException ex) {}

        }


        menuMode = false;
        stageEnding = false;
        playerState = 1;
        hpCurrent = hpMax;
        money += 1000 * stageNumber;
        // The stage score joins the total here; handleShopKey then resets stageScore for the next
        // stage.
        totalScore += stageScore;
        // Keeps money within drawNumber's four digits.
        if (money >= 10000)
            money = 9999;


        // The cursor starts on the first item with the continue button selected.
        shopCursor = 0;
        shopCursorRow = 1;
    }


    private static void paintShop(Graphics grfx) {
        if (images[33] == null)
            log("theImg[H.IMG_PASS]=null");


        // Page 0 summarises the stage reward and scores; page 2 lists the four items with prices,
        // the two buttons and the money left.
        switch (shopPage) {
        case 0:
            grfx.setClip(0, 0, screenWidth, screenHeight);
            fillScreen(grfx, 0);
            grfx.drawImage(images[33], 0, 0, 20);
            grfx.setColor(255, 0, 0);
            grfx.drawString("奖励", 10, 30, 20);
            drawNumber(grfx, 1000 * stageNumber, 10, 50);
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.setColor(16777215);
            grfx.drawString(
                    new StringBuffer().append("本关积分 ：").append(stageScore)
                            .toString(),
                    50,
                    80,
                    20);
            grfx.drawString(
                    new StringBuffer().append("累计积分 ：").append(totalScore)
                            .toString(),
                    50,
                    110,
                    20);
            grfx.drawString("进入武馆", (short)(screenWidth - 64), layout[6], 20);
            break;

        case 1:
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.setColor(16711680);
            grfx.drawString("进入武馆", (short)(screenWidth - 64), layout[6], 20);
            break;

        case 2:
            grfx.setClip(0, 0, screenWidth, screenHeight);
            grfx.drawImage(images[23], 0, 0, 20);
            // images[31] marks the selected item row and images[32] the button chosen by
            // shopCursorRow.
            grfx.drawImage(images[31], 28, shopYs[shopCursor], 20);
            grfx.drawImage(images[25], 31, 63, 20);
            grfx.drawImage(images[26], 31, 94, 20);
            grfx.drawImage(images[28], 31, 124, 20);
            grfx.drawImage(images[27], 31, 155, 20);
            grfx.drawImage(images[32], shopCursorX[shopCursorRow], 179, 20);
            grfx.drawImage(images[29], 85, 188, 20);
            grfx.drawImage(images[30], 119, 188, 20);
            drawNumber(grfx, shopPrices[0], 100, 67);
            drawNumber(grfx, shopPrices[1], 100, 98);
            drawNumber(grfx, shopPrices[2], 100, 128);
            drawNumber(grfx, shopPrices[3], 100, 159);
            drawNumber(grfx, money, 23, 185);
            break;
        }


    }


    /**
     * From the summary the right soft key opens the item list.
     */
    private static void handleShopKey() {
        switch (shopPage) {
        case 0:
            if (keyCode == 22)
                shopPage = 2;


            break;

        case 1:
            if (keyCode == 22)
                shopPage = 2;


            break;

        case 2:
            // Either soft key or fire acts on the selected button: row 0 buys the selected item,
            // row 1 continues. With 2000 money item 0 can be bought three times, leaving 200.
            if (keyCode == 21 || keyCode == 22 || keyCode == 5)
                if (shopCursorRow == 0) {
                    switch (shopCursor) {
                    case 0:
                        if (money >= 600 && shopBought[0] < 4) {
                            hpCurrent += 20;
                            hpMax += 20;
                            ++shopBought[0];
                            money -= 600;
                            break;
                        }
                        break;

                    case 1:
                        if (money >= 500 && shopBought[1] < 3) {
                            gaugeCurrent += 5;
                            gaugeMax += 5;
                            ++shopBought[1];
                            money -= 500;
                            break;
                        }
                        break;

                    case 2:
                        if (money >= 800 && !skillUnlocked2
                                && shopBought[2] < 1) {
                            skillUnlocked2 = true;
                            ++shopBought[2];
                            money -= 800;
                            break;
                        }
                        break;

                    case 3:
                        if (money >= 900 && !skillUnlocked3
                                && shopBought[3] < 1) {
                            skillUnlocked3 = true;
                            ++shopBought[3];
                            money -= 900;
                            break;
                        }
                        break;
                    }


                }
                else if (shopCursorRow == 1) {
                    // Continuing reloads stage data for the advanced stageNumber and starts that
                    // stage's first encounter.
                    firstLoad = true;
                    stageScore = 0;
                    state[0] = 33;
                }


            // Up and down move the item cursor within 0 to 3; left and right both flip between the
            // two buttons.
            if (keyCode == 1) {
                --shopCursor;
                if (shopCursor < 0)
                    shopCursor = 0;


            }


            if (keyCode == 2) {
                ++shopCursor;
                if (shopCursor > GameScreen.shopYs.length - 1)
                    shopCursor = (byte)(GameScreen.shopYs.length - 1);


            }


            if (keyCode == 3)
                shopCursorRow = shopCursorRow == 1 ? (byte)0 : (byte)1;


            if (keyCode == 4)
                shopCursorRow = shopCursorRow == 0 ? (byte)1 : (byte)0;


            break;
        }


    }


    /**
     * Draws digits from the strip images[22], 12 pixels per digit, by clipping a 12 by 14 cell and
     * shifting the strip left by 12 times the digit, then images[24] after the last digit. Only 0,
     * 100 to 999 and 1000 upward are drawn; 1 to 99 return without drawing. 600 shifts by 72, 0
     * and 0 and puts images[24] at x + 36.
     */
    private static void drawNumber(Graphics grfx, int value, int x, int y) {
        if (value == 0) {
            grfx.setClip(x, y, 12, 14);
            grfx.drawImage(images[22], x, y, 20);
            grfx.setClip(x + 12, y, 13, 13);
            grfx.drawImage(images[24], x + 12, y, 20);
        }


        if (value < 1000 && value >= 100) {
            grfx.setClip(x, y, 12, 14);
            grfx.drawImage(images[22], x - 12 * (value / 100), y, 20);
            grfx.setClip(x + 12, y, 12, 14);
            grfx.drawImage(images[22], x + 12 - 12 * (value / 10 % 10), y, 20);
            grfx.setClip(x + 24, y, 12, 14);
            grfx.drawImage(images[22], x + 24 - 12 * (value % 10), y, 20);
            grfx.setClip(x + 36, y, 13, 13);
            grfx.drawImage(images[24], x + 36, y, 20);
        }
        else {
            if (value < 1000) {
                return;
            }


            grfx.setClip(x, y, 12, 14);
            grfx.drawImage(images[22], x - 12 * (value / 1000), y, 20);
            grfx.setClip(x + 12, y, 12, 14);
            grfx.drawImage(images[22], x + 12 - 12 * (value / 100 % 10), y, 20);
            grfx.setClip(x + 24, y, 12, 14);
            grfx.drawImage(images[22], x + 24 - 12 * (value / 10 % 10), y, 20);
            grfx.setClip(x + 36, y, 12, 14);
            grfx.drawImage(images[22], x + 36 - 12 * (value % 10), y, 20);
            grfx.setClip(x + 48, y, 13, 13);
            grfx.drawImage(images[24], x + 48, y, 20);
        }


    }


    /**
     * Runs inside update while state[0] still holds the request, which picks the loss or win
     * image; it also adds the last stage score to the total.
     */
    private static void onResult() {
        if (state[0] == 36) {
            menuMode = false;
            try {
                resultImage = Image.createImage("/img/lost.png");
            }
            catch (Exception ex) {}

        }
        else if (state[0] == 37) {
            menuMode = false;
            try {
                resultImage = Image.createImage("/img/win.png");
            }
            catch (Exception ex) {}

        }


        totalScore += stageScore;
    }


    private static void paintResult(Graphics grfx) {
        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.drawImage(resultImage, 0, 0, 20);
        grfx.setColor(16777215);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.drawString(
                new StringBuffer().append("本关积分 :").append(stageScore)
                        .toString(),
                20,
                70,
                20);
        grfx.drawString(
                new StringBuffer().append("累计积分 ：").append(totalScore)
                        .toString(),
                20,
                100,
                20);
        drawSoftKeys(grfx, 9, -1);
    }


    /**
     * Only the left soft key leaves, to the main menu; menuMode is cleared so the menu loads its
     * animation.
     */
    private static void resultKey() {
        menuMode = false;
        if (state[1] == 37) {
            if (keyCode == 21)
                state[0] = 3;


        }
        else if (keyCode == 21) {
            state[0] = 3;
        }


    }


    // when viaProxy is set the request goes through the WAP gateway with the real host in X-Online-Host
    private static String httpGet(boolean viaProxy, String host) {
        // Returns the response body, or null on a non-200 status or any exception.
        HttpConnection conn = null;
        String text = null;
        int responseCode = 0;
        DataInputStream stream = null;
        try {
            if (!viaProxy) {
                // The final true asks for timeout exceptions.
                conn = (HttpConnection)Connector.open(
                        new StringBuffer().append("http://").append(host)
                                .toString(),
                        Connector.READ_WRITE,
                        true);
            }
            else {
                conn = (HttpConnection)Connector.open(
                        "http://10.0.0.172:80",
                        Connector.READ_WRITE,
                        true);
                conn.setRequestProperty("X-Online-Host", host);
            }


            System.out.println("submit-----------");
            conn.setRequestMethod("GET");
            if (conn != null) {
                responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    System.out.println("出错");
                }
                else {
                    stream = conn.openDataInputStream();
                    StringBuffer buffer = new StringBuffer();
                    int ch;
                    // Each byte becomes one char, so multi-byte text arrives as ISO-8859-1
                    // characters and the caller re-decodes it.
                    while ((ch = stream.read()) != -1) {
                        System.out.println((char)ch);
                        buffer.append((char)ch);
                    }


                    text = buffer.toString();
                }


            }


        }
        catch (Exception ex) {}
        finally {
            // Stream and connection are closed whether or not reading succeeded.
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }


                if (conn != null) {
                    conn.close();
                    conn = null;
                }


            }
            catch (IOException ex2) {}
        }


        return text;
    }


    /**
     * The form replaces the canvas until OK is pressed. The name field takes at most 10
     * characters.
     */
    private void initScoreForm() {
        log("Score_Init 1");
        scoreForm = null;
        nameField = null;
        okCommand = null;
        scoreForm = new Form("分数");
        log("Score_Init 2");
        nameField = new TextField(null, "玩家：", 10, TextField.ANY);
        okCommand = new Command("确定", Command.OK, 1);
        scoreForm.addCommand(okCommand);
        scoreForm.append(new StringBuffer().append("分数:").append(totalScore)
                .toString());
        log("Score_Init 3");
        scoreForm.append(nameField);
        scoreForm.setCommandListener(this.commandListener);
        // Control returns to the canvas through the listener built in the constructor.
        midlet.display.setCurrent(scoreForm);
        log("Score_Init 4");
    }


    private static void paintScore(Graphics grfx) {
        log(new StringBuffer().append("updown step=").append(scoreState)
                .toString());
        fillScreen(grfx, 16777215);
        grfx.setFont(font);
        grfx.setColor(0);
        grfx.setClip(0, 0, screenWidth, screenHeight);
        // Step 0 shows the name and the score, right-aligned 14 pixels from the edge, with the
        // send label on the left soft key.
        switch (scoreState) {
        case 0:
            grfx.drawString(playerName, 20, 4, 20);
            grfx.drawString(
                    new StringBuffer().append("分数：   ").append(totalScore)
                            .toString(),
                    screenWidth - 14 - font.stringWidth("分数：   ")
                            - font.stringWidth(
                            new StringBuffer().append(
                            totalScore).toString()),
                    4,
                    20);
            grfx.setColor(255, 0, 0);
            grfx.drawString("上传", 0, layout[6], 20);
            break;

        case 1:
            grfx.drawString(
                    "网络忙，请稍候再试",
                    screenWidth - font.stringWidth("网络忙，请稍候再试") >> 1,
                    30,
                    20);
            // Moves on only once the thread stores a response; after a failed request
            // serverResponse stays null and the waiting text remains until the right soft key.
            if (serverResponse != null)
                scoreState = 2;


            break;

        case 2:
            if (ranking != null) {
                grfx.drawString(
                        "排行榜",
                        screenWidth - font.stringWidth("排行榜") >> 1,
                        4,
                        20);
                // Entry i is drawn 25 pixels further right and its field j 16 pixels further down.
                for (int i = 0; i < ranking.length; ++i) {
                    for (int j = 0; j < ranking[i].length; ++j) {
                        grfx.drawString(
                                ranking[i][j],
                                i * 25 + 20,
                                j * 16 + 10,
                                20);
                        log(new StringBuffer().append("paihang:")
                                .append(ranking[i][j])
                                .toString());
                    }


                }


            }
            else {
                grfx.drawString(
                        "目前无排行榜",
                        screenWidth - font.stringWidth("目前无排行榜") >> 1,
                        4,
                        20);
            }


            if (notice != null) {
                // The notice scrolls left three pixels per paint. It restarts at scrollX 65 once
                // stringWidth(notice) + 3 * scrollX drops below zero.
                grfx.drawString(notice, 3 * scrollX, 172, 20);
                --scrollX;
                if (font.stringWidth(notice) + 3 * scrollX < 0)
                    scrollX = 65;


            }


            break;
        }


        grfx.setClip(0, 0, screenWidth, screenHeight);
        grfx.setColor(255, 0, 0);
        grfx.drawString("取消", layout[5], layout[6], 20);
    }


    /**
     * The right soft key cancels from any step; the switch still runs afterwards, but steps 0 and
     * 2 act only on the left soft key.
     */
    private void submitScore() {
        if (keyCode == 22) {
            state[0] = 3;
            scoreState = 0;
        }


        switch (scoreState) {
        case 0:
            if (keyCode != 21)
                return;


            // randomSeed is 0 to 9999; scoreCode is built from it and totalScore, and code from it
            // alone.
            randomSeed = randomInt(4);
            scoreCode = randomChar((char)randomSeed, (char)totalScore);
            code = buildCode(randomSeed);
            // The request runs on a thread of its own, so the key thread stays free. The response
            // is stored only once it has been parsed, and paintScore then moves to step 2.
            new Thread() {
                public void run() {
                    String response = httpGet(
                            false,
                            new StringBuffer().append(
                                    "www.scores.example:8008/gs/score_0928.php?v=21&cd=CHANNEL_ID&pd=PRODUCT_ID&ud=")
                                    .append(GameCanvas.encodeQueryValue(playerName)).append("&pn=")
                                    .append(totalScore)
                                    .append("&en=")
                                    .append(scoreCode)
                                    .append("&k=")
                                    .append(code)
                                    .append("&ts=")
                                    .append(0)
                                    .append("&l=")
                                    .append(5)
                                    .toString());
                    try {
                        // Re-decodes the byte-per-char text from httpGet as UTF-8; when response
                        // is null the exception is caught and it stays null.
                        response = new String(
                                response.getBytes("ISO_8859_1"),
                                "UTF-8");
                    }
                    catch (Exception ex) {}

                    // A line bg=a,10;b,8 gives ranking {{a, 10}, {b, 8}}, and a line ni=text sets
                    // the notice; only the text between the first and second '=' is used.
                    if (response != null) {
                        responseLines = GameScreen.splitString(response, '#');
                        for (int i = 0; i < responseLines.length; ++i) {
                            log(new StringBuffer().append("getpost_temp1[")
                                    .append(i)
                                    .append("]=\"")
                                    .append(responseLines[i])
                                    .append("\"")
                                    .toString());
                            if (responseLines[i].startsWith("bg=")
                                    && responseLines[i].indexOf(";") >= 0) {
                                log("paihang doing");
                                pairParts = GameScreen.splitString(responseLines[i], '=');
                                rankRows = GameScreen.splitString(pairParts[1], ';');
                                ranking = new String[rankRows.length][];
                                for (int j = 0; j < ranking.length; ++j)
                                    ranking[j] = GameScreen.splitString(
                                            rankRows[j],
                                            ',');


                            }


                            if (responseLines[i].startsWith("ni=")) {
                                niParts = GameScreen.splitString(responseLines[i], '=');
                                notice = niParts[1];
                                notice = notice.trim();
                                log(new StringBuffer().append("post_string:")
                                        .append(notice)
                                        .toString());
                            }


                        }


                    }
                    serverResponse = response;
                }
            }.start();


            scoreState = 1;
            return;

        case 1:
            return;

        case 2:
            if (keyCode == 21) {
                state[0] = 3;
                scoreState = 0;
            }


            return;
        }


    }


    /**
     * Splits on every separator and keeps empty parts: "a#b#" gives "a", "b" and an empty last
     * part, and a string with no separator gives one part. positions holds -1, each separator
     * index and the length, so part k lies between positions[k] and positions[k+1].
     */
    private static String[] splitString(String string, char separator) {
        int length = string.length();
        char[] charArray = string.toCharArray();
        int count = 0;
        for (int i = 0; i < length; ++i) {
            if (charArray[i] == separator)
                ++count;


        }


        int[] positions;
        (positions = new int[count + 2])[0] = -1;
        positions[count + 1] = length;
        int pos = 1;
        for (int j = 0; j < length; ++j) {
            if (charArray[j] == separator) {
                positions[pos] = j;
                ++pos;
            }


        }


        String[] parts = new String[count + 1];
        for (int k = 0; k < count + 1; ++k)
            parts[k] = String.valueOf(
                    charArray,
                    positions[k] + 1,
                    positions[k + 1] - positions[k] - 1);


        return parts;
    }


    // letter first, then each digit of value followed by a random digit
    private static String buildCode(int value) {
        // Value 42 gives five chars: a letter, '4', a random digit, '2', a random digit.
        char[] digits;
        char[] chars = new char[(digits = String.valueOf(value).toCharArray())
                .length
                * 2
                + 1];
        chars[0] = randomChar('A', 'Z');
        for (int i = 0; i < digits.length; ++i) {
            chars[i * 2 + 1] = digits[i];
            chars[i * 2 + 2] = randomChar('0', '9');
        }


        return String.valueOf(chars);
    }


    /**
     * Returns a char from from to to inclusive; ('0', '9') gives one of ten digits.
     */
    private static char randomChar(char from, char to) {
        return (char)(from + 
                Math.abs(random.nextInt())
                        % (to - from + 1));
    }


    /**
     * Returns 0 to 10^digits - 1; randomInt(4) gives 0 to 9999.
     */
    private static int randomInt(int digits) {
        int bound = 1;
        for (int i = 0; i < digits; ++i)
            bound *= 10;


        return Math.abs(random.nextInt()) % bound;
    }


}
