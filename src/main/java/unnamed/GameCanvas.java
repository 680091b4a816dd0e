/*
 * Runs a MIDP grid puzzle game on one full-screen Canvas. A thread started by the constructor
 * loops about ten times a second: it advances whichever mode and state is current, then requests a
 * repaint, while paint and keyPressed branch on the same mode and state fields from the platform's
 * event thread. A level is a tile map whose codes 17 to 35 become Entity tools. Each play tick
 * moves the hero, the tools, an optional chaser and a rope pulley on a 20-pixel grid. Level
 * resources load in numbered steps, one per tick, and are released by dropping references.
 * Progress and the sound flag live in records 1 and 2 of one record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets the constructor hand this canvas to the game thread. RoutePoints supplies the
 * routePoints table, which the stage-map painters index by level minus one.
 */
public final class GameCanvas extends Canvas implements RoutePoints, Runnable {

    /**
     * Top-level modes held in mode. MODE_MESSAGE is the interruption screen set by hideNotify.
     * MODE_WORDS shows the scrolling word list. MODE_QUIZ gives ticks, paint and keys to
     * quizPanel. MODE_GAME branches again on state.
     */
    private static final int MODE_MESSAGE = 0;
    private static final int MODE_GAME = 1;
    private static final int MODE_WORDS = 2;
    private static final int MODE_QUIZ = 3;
    /**
     * Values of state, used only while mode is MODE_GAME. The values 3 and 12 are also handled, as
     * bare literals. State 3 is a timed image screen that moves to the main menu after 30 ticks,
     * and state 12 paints drawOverScreen.
     */
    private static final int STATE_SPLASH = 1;
    private static final int STATE_LOADING = 2;
    static final int STATE_MAINMENU = 4;
    private static final int STATE_SOUNDSET = 5;
    private static final int STATE_HELP = 6;
    private static final int STATE_ABOUT = 7;
    private static final int STATE_GAME = 10;
    private static final int STATE_PASS = 11;
    private static final int STATE_GAMEMENU = 14;
    private static final int STATE_STAGESELECT = 16;
    private static final int STATE_NEXTSTAGE = 17;
    private static final int STATE_FINISH = 18;
    private MenuController menu;
    private QuizPanel quizPanel;
    /**
     * Set to 240 by 320 in the constructor rather than read from the canvas. Some layouts, such as
     * the word list and the result dialog, use 240 or 320 directly, so the two sizes must agree.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    private Thread gameThread = null;
    public boolean running;
    /**
     * Holds a mode, not a state. hideNotify stores the interrupted mode here, and the '*' key in
     * MODE_MESSAGE restores it.
     */
    private byte savedState;
    private byte mode = MODE_GAME;
    public byte state = 0;
    /**
     * State that -7 returns to from STATE_SOUNDSET, STATE_HELP and STATE_ABOUT. It is
     * STATE_MAINMENU or STATE_GAMEMENU when set and -1 after returnToMenu or the finish screen.
     */
    private byte backState = -1;
    /**
     * Direction key currently held in play, as the mapped code -1 to -4, or 0 once released.
     * updateHero reads it only when the hero sits on a grid point, so a released key still lets
     * the current 20-px step finish.
     */
    private short moveDirection = 0;
    public boolean soundOn;
    private SoundClip[] sounds = null;
    /**
     * Tick count for state 3. The image is drawn 20 px higher for ticks 0 to 14 and centred for 15
     * to 29, and at 30 the run loop moves to the main menu.
     */
    private int frameCounter = 0;
    private Image tempImage = null;
    private Image menuImage = null;
    private Image backImage;
    private Image menuBg;
    private Image menuTitle;
    private Image childImage;
    private Image menuStar;
    private Image bottleImage;
    public Image arrowImage = null;
    private Image okImage = null;
    private Image backButton = null;
    private Image loadingImage = null;
    private Image menuBackImage;
    private Image starOpenImage;
    private Image starCloseImage;
    private Image selectedImage;
    private Image starImage;
    /**
     * Ticks spent in STATE_NEXTSTAGE, 1 to 12; drawNextStage chooses its animation frame from it.
     */
    private int stepCounter;
    private int introTicks;
    /**
     * Maps the main menu cursor position, selectedIndex, to an option number. That number picks
     * the action in keyPressed and the row of the menuBg label strip in paint. With the identity
     * order shown, position and option are equal.
     */
    private int[] optionOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private int selectedIndex = 0;
    private int selectedOption = 0;
    private int hoverIndex = 0;
    /**
     * Cursor row of the in-game menu, 0 to 4. It wraps both ways and is drawn 20 px per row.
     */
    private int menuRow = 0;
    /**
     * Level being played, from 1. It names the map resource (level 3 reads "/3.map"), picks the
     * background track by parity, picks the opening dialog, and selects the stage-map point at
     * index level minus one.
     */
    private int currentLevel = 1;
    /**
     * Highest unlocked level on the stage map. Stage select clamps currentLevel to 1 through this
     * value, and loadProgress turns a stored 0 into 1.
     */
    private int maxPassedLevel = 1;
    /**
     * Step index of the resource loader. In STATE_LOADING, loadStepRes runs for each value 0 to 20
     * and drawLoading shows loadStep/20 of the bar. STATE_NEXTSTAGE copies stepCounter into it.
     */
    private int loadStep = 0;
    /**
     * Diagonal drift of the tiled background, 0 to 35 px. Each drawBackground call advances it by
     * one.
     */
    private int bgOffset = 0;
    /**
     * Scroll state of the help and about text. sliderValue is the y of the first text row. Each
     * down press subtracts sliderStep while text remains, and up never takes it above sliderMax,
     * so 50 is the top of the text.
     */
    private int sliderStep = 20;
    private int sliderMax = 50;
    private int sliderValue = sliderMax;
    /**
     * Written by the text painters and read by the next key press. A scroll key therefore acts on
     * what the last paint found: true while rows remain below the box.
     */
    private boolean hasMoreText = true;
    private char code1;
    private char code2;
    private char code3;
    private int codeIndex1;
    private int codeIndex2;
    private boolean loadingLevel = false;
    /**
     * Current TileMap instance, which carries the camera position. The tile array, map size and
     * tile drawing are reached through the class name, so they are static and TileMap.clear acts
     * on them whatever instance is current.
     */
    private TileMap gameMap;
    private AnimationSet roleAnim = null;
    private AnimationSet daimonAnim = null;
    private AnimationSet effectAnim = null;
    private Image huiImage = null;
    private Image toolImage = null;
    private Image milkImage = null;
    private Image ballImage = null;
    private Image pigImage = null;
    private Image ladderImage = null;
    private Image tanImage = null;
    private Image doorZamenImage = null;
    private Image doorTxImage = null;
    private Image doorButtonImage = null;
    /**
     * Open flags for the three door sets. Index k is opened by a button of type 28+k, and while it
     * is false a door of type 25+k blocks movement.
     */
    private boolean[] doorOpen = {false, false, false};
    /**
     * Holder of each button: -2 for nobody, -1 for the hero, otherwise a tools index.
     */
    private int[] doorOwner = {-2, -2, -2};
    /**
     * Scroll offset of the light strip inside closed doors, 0 up to one third of doorTxImage's
     * height. One counter serves every closed door and advances once for each one drawn.
     */
    private byte doorAnimY = 0;
    private Image barImage = null;
    private Image rope1Image = null;
    private Image rope2Image = null;
    private Image gearImage = null;
    /**
     * The two rope-bar tools (type 34) as tools indexes, with the left bar first after tool setup.
     * It is null on levels without bars. Its free slots hold -1 until filled.
     */
    private int[] ropePair = null;
    /**
     * Starting y of each bar, in map scan order. The level-18 travel limits are derived from these
     * values.
     */
    private int[] ropeSlotA = null;
    /**
     * Upper (A) and lower (B) y limits of bar travel, kept in scan order. The pulley compares the
     * left bar with ropeLimitA[0] and ropeLimitB[0], and the right bar with ropeLimitA[1] and
     * ropeLimitB[1].
     */
    private int[] ropeLimitA = null;
    private int[] ropeLimitB = null;
    /**
     * Map y of the horizontal rope across the top of both bars. Each bar's vertical rope hangs
     * from here.
     */
    private int ropeY = 20;
    private Image magnetImage = null;
    private Image arrowHintImage = null;
    /**
     * What stands on the left (A) and right (B) bar this tick: -1 for the hero, a tools index, or
     * -2 for a free slot. Four slots each. The run loop clears them every play tick, and the
     * pulley moves whatever they list together with the bar.
     */
    private int[] ropeLinkedA = null;
    private int[] ropeLinkedB = null;
    /**
     * One-slot inventory: 0 when empty, 18 after the hero collects a type-18 tool. It is created
     * only on levels that contain such a tool.
     */
    private int[] toolHeld = null;
    private DialogManager dialogManager = null;
    public Image faceImage = null;
    public Image motherImage = null;
    private Image motherSmallImage = null;
    public Image dialogImage = null;
    /**
     * Wall-clock time of the last counted tick. A value of 0 means no reference yet. Non-play
     * states keep refreshing it so their time is not charged to the timers.
     */
    private long lastTickTime = 0L;
    private long elapsedTime = 0L;
    /**
     * elapsedTime also grows while the map is browsed with '#'; levelTime grows only during real
     * play.
     */
    private long levelTime = 0L;
    private Image hpBackImage = null;
    private Image hpImage = null;
    private Image stateBackImage;
    private Image stageNumImage;
    /**
     * Every entity built from the map's tool tiles, in row-major scan order, plus one extra on
     * level 7. Its indexes are stored in ropePair, ropeLinkedA/B, doorOwner and hero.ridingIndex.
     * drawGame orders a separate index array and never reorders this one.
     */
    private Entity[] tools = null;
    private int toolCount = 0;
    /**
     * Player-controlled Mover. It is created once in loading step 5, placed by resetHero, and
     * reused by loadLevel.
     */
    private Mover hero = null;
    /**
     * Enemy created from a type-31 tile. It is null on other levels, which skips its movement and
     * drawing.
     */
    private PlayerSprite chaser = null;
    /**
     * True while a dialog owns the keys. Play and timers freeze, the camera still follows the
     * hero, and -5 or -2 advance the dialog.
     */
    private boolean inputLocked = false;
    /**
     * Map browsing toggled by '#'. The simulation stops, direction keys scroll the camera, and
     * elapsedTime keeps running.
     */
    private boolean pausedByUser = false;
    /**
     * Set when the hero touches a type-32 tool. After 15 ticks of its pose the run loop moves to
     * STATE_PASS.
     */
    private boolean heroDead = false;
    /**
     * Set when elapsedTime reaches 200 s or the chaser touches the hero. After 15 ticks the run
     * loop calls returnToMenu.
     */
    private boolean timeOut = false;
    private int respawnTicks = 0;
    /**
     * Ticks left before resetHero after the hero reaches the map bottom; 0 when none is pending.
     * updateCamera starts it at 5.
     */
    private int resetCountdown = 0;
    /**
     * Lets a type-35 tool lock input once. The first touch clears it, and building a level with
     * such a tool sets it again.
     */
    private boolean toolActive = true;
    /**
     * Scroll direction while browsing: 0 up, 1 down, 2 left, 3 right, -1 none.
     */
    private byte heldDirection = -1;
    /**
     * Map position of the type-17 start tool. The hero drops in from 40 px above it.
     */
    private int startX = 0;
    private int startY = 0;
    private Image wordImage = null;
    private Image passImage = null;
    private Image failImage = null;
    private Image passButtonImage = null;
    private Image numImage = null;
    public Image bgImage = null;
    private Image gamemenuButtonImage = null;
    private Image gamemenuHandImage = null;
    private Image menu2Image = null;
    private Image reservedImage1 = null;
    private Image reservedImage2 = null;
    private SplashScreen splashScreen;
    public PromoDialog promoDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Key points of the main menu intro. titleY and childY hold start and end y, and pathPoints
     * holds the star's start and end. Paint interpolates between them using introTicks.
     */
    private int[] titleY = {20, 92};
    private int[] childY = {286, 193};
    private int[][] pathPoints = {{6, 147}, {104, 3}};
    private int[] pathOrder = new int[3];
    /**
     * Public static flag. When it is set, the next left press on level 10 or 30 sets the hero's
     * speed to zero and clears the flag.
     */
    public static boolean speedReset = false;
    /**
     * Quiz result read by drawPassDialog and the STATE_PASS keys. questionText is split at '|'.
     * answerRight chooses the pass or fail layout and what -6 does next.
     */
    public String chosenWord = "";
    public String questionText = "";
    public boolean answerRight;

    /**
     * Builds the helper objects, each given this canvas, and sets STATE_SPLASH before starting the
     * game thread. Starting the thread last means run's first pass finds splashScreen and the
     * other helpers already assigned.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        splashScreen = new SplashScreen(this);
        confirmDialog = new ConfirmDialog(this);
        promoDialog = new PromoDialog(this);
        menu = new MenuController(this);
        quizPanel = new QuizPanel(this);
        state = STATE_SPLASH;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Resets per-run values before a new game or the stage map: the menu row, level 1, and input
     * locked so level 1 opens on its dialog. enterStage then lets loadProgress overwrite the
     * level.
     */
    private void resetGameVars() {
        menuRow = 0;
        code3 = 'A';
        code2 = 'A';
        code1 = 'A';
        codeIndex2 = 65;
        codeIndex1 = 0;
        currentLevel = 1;
        inputLocked = true;
        pausedByUser = false;
    }

    /**
     * Loads the five stage-map images for the STATE_NEXTSTAGE animation, each only if missing. One
     * try covers all five, so an IOException stops at the failing image and the later ones stay
     * null.
     */
    private void loadStageImages() {
        try {
            if (menuBackImage == null) {
                menuBackImage = Image.createImage("/menu/back.png");
            }
            if (starImage == null) {
                starImage = Image.createImage("/stage/star.png");
            }
            if (starOpenImage == null) {
                starOpenImage = Image.createImage("/stage/point_open.png");
            }
            if (starCloseImage == null) {
                starCloseImage = Image.createImage("/stage/point_close.png");
            }
            if (selectedImage == null) {
                selectedImage = Image.createImage("/stage/choiced.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves from the main menu to stage select. The menu art is freed and the map art loaded
     * first. resetGameVars runs before loadProgress so that the saved level and unlock count
     * replace its defaults. starImage is not loaded here because only the next-stage animation
     * draws it.
     */
    private void enterStage() {
        freeMenuImages();
        try {
            if (menuBackImage == null) {
                menuBackImage = Image.createImage("/menu/back.png");
            }
            if (starOpenImage == null) {
                starOpenImage = Image.createImage("/stage/point_open.png");
            }
            if (starCloseImage == null) {
                starCloseImage = Image.createImage("/stage/point_close.png");
            }
            if (selectedImage == null) {
                selectedImage = Image.createImage("/stage/choiced.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        resetGameVars();
        loadProgress();
        state = STATE_STAGESELECT;
    }

    /**
     * Reads progress from the record store, or seeds it on first use. Record 1 holds currentLevel
     * then maxPassedLevel as ints, and record 2 the sound flag. A fresh store numbers records from
     * 1, so the two addRecord calls create ids 1 and 2, which saveProgress and saveAndRelease
     * later overwrite with setRecord.
     */
    private void loadProgress() {
        RecordStore rs = null;
        try {
            // Passing true creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore("GiftedBaby", true);
            if (rs.getNumRecords() > 0) {
                // Visits every id below getNextRecordID, but only ids 1 and 2 are decoded. Any
                // exception, including one for an id that has no record, ends the walk at the
                // catch and keeps the values read so far.
                for (int i = 1; i < rs.getNextRecordID(); i++) {
                    byte[] data = rs.getRecord(i);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                    DataInputStream dis = new DataInputStream(bais);
                    if (i == 1) {
                        currentLevel = dis.readInt();
                        maxPassedLevel = dis.readInt();
                        if (maxPassedLevel == 0) {
                            maxPassedLevel = 1;
                        }
                        System.out.println("读取当前玩到的最大关卡 m_nPassedLevel:" + maxPassedLevel);
                    }
                    if (i == 2) {
                        // the stored sound flag is read but not applied
                        dis.readBoolean();
                    }
                }
            } else {
                // Writes the current field values, which after resetGameVars are level 1 and
                // unlock 1, plus the sound flag as it stands.
                for (int i = 1; i <= 2; i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    if (i == 1) {
                        dos.writeInt(currentLevel);
                        dos.writeInt(maxPassedLevel);
                    }
                    if (i == 2) {
                        dos.writeBoolean(soundOn);
                    }
                    dos.flush();
                    dos.close();
                    byte[] data = baos.toByteArray();
                    rs.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ce) {
                }
            }
        }
    }

    /**
     * Loads the main menu art and the shared widgets, each only if still null, so a second call
     * reloads only what was dropped. One try covers all loads, so a failure skips the rest and is
     * printed. bgImage, loadingImage and hpImage are loaded here because the help frame and the
     * loading screen need them before any loading step runs.
     */
    private void loadMenuRes() {
        try {
            if (backImage == null) {
                backImage = Image.createImage("/menu/back.png");
            }
            if (menuBg == null) {
                menuBg = Image.createImage("/menu-1.png");
            }
            if (menuTitle == null) {
                menuTitle = Image.createImage("/menu/title.png");
            }
            if (childImage == null) {
                childImage = Image.createImage("/menu/child.png");
            }
            if (menuStar == null) {
                menuStar = Image.createImage("/menu/star.png");
            }
            if (bottleImage == null) {
                bottleImage = Image.createImage("/menu/bottle.png");
            }
            if (arrowImage == null) {
                arrowImage = Image.createImage("/prenext.png");
            }
            if (okImage == null) {
                okImage = Image.createImage("/ok.png");
            }
            if (backButton == null) {
                backButton = Image.createImage("/back.png");
            }
            if (bgImage == null) {
                bgImage = GraphicsUtil.loadImage("/gamemenu-back.png");
            }
            if (loadingImage == null) {
                loadingImage = GraphicsUtil.loadImage("/loading.png");
            }
            if (hpImage == null) {
                hpImage = GraphicsUtil.loadImage("/hp.png");
            }
            if (stateBackImage == null) {
                stateBackImage = GraphicsUtil.loadImage("/stateBack.png");
            }
            if (stageNumImage == null) {
                stageNumImage = GraphicsUtil.loadImage("/stageNum.png");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // Puts the menu cursor back on the first position and keeps selectedOption matching it.
        selectedIndex = 0;
        selectedOption = optionOrder[selectedIndex];
    }

    /**
     * Drops only the six main-menu pictures. The widgets loaded with them, such as arrowImage,
     * okImage, backButton and bgImage, stay for the loading screen and dialogs. System.gc only
     * asks the VM to collect.
     */
    private void freeMenuImages() {
        if (backImage != null) {
            backImage = null;
        }
        if (menuBg != null) {
            menuBg = null;
        }
        if (menuTitle != null) {
            menuTitle = null;
        }
        if (childImage != null) {
            childImage = null;
        }
        if (menuStar != null) {
            menuStar = null;
        }
        if (bottleImage != null) {
            bottleImage = null;
        }
        System.gc();
    }

    /**
     * Does one slice of level loading per tick, so the loading bar can repaint between slices.
     * Steps 0 to 8 load sounds, map, animations, images, tools, hero, dialog, result images and
     * game-menu images; step 19 starts music and the quiz; other steps do nothing. Later steps
     * rely on earlier ones: tool setup reads the map from step 1 and image sizes from step 3, and
     * the hero needs startX and startY from step 4. A failing step is printed with its number and
     * loading goes on.
     */
    private void loadStepRes() {
        try {
            switch (loadStep) {
                case 0:
                    loadSounds();
                    break;
                case 1:
                    gameMap = new TileMap();
                    gameMap.load("/" + String.valueOf(currentLevel) + ".map");
                    break;
                case 2:
                    roleAnim = new AnimationSet("/animation/role.bin", "/role.png");
                    daimonAnim = new AnimationSet("/animation/daimon.bin", "/daimon.png");
                    effectAnim = new AnimationSet("/animation/effect.bin", "/effect.png");
                    break;
                case 3:
                    huiImage = GraphicsUtil.loadImage("/hui.png");
                    toolImage = GraphicsUtil.loadImage("/tool.png");
                    milkImage = GraphicsUtil.loadImage("/milk.png");
                    ballImage = GraphicsUtil.loadImage("/ball.png");
                    pigImage = GraphicsUtil.loadImage("/pig.png");
                    ladderImage = GraphicsUtil.loadImage("/ladder-2.png");
                    tanImage = GraphicsUtil.loadImage("/tan.png");
                    doorZamenImage = GraphicsUtil.loadImage("/door-zamen.png");
                    doorTxImage = GraphicsUtil.loadImage("/door-tx.png");
                    doorButtonImage = GraphicsUtil.loadImage("/door-button.png");
                    // Doors start closed for every level load.
                    doorOpen = new boolean[]{false, false, false};
                    barImage = GraphicsUtil.loadImage("/bar.png");
                    rope1Image = GraphicsUtil.loadImage("/rope-1.png");
                    rope2Image = GraphicsUtil.loadImage("/rope-2.png");
                    gearImage = GraphicsUtil.loadImage("/gear.png");
                    magnetImage = GraphicsUtil.loadImage("/magnet.png");
                    arrowHintImage = GraphicsUtil.loadImage("/arrow.png");
                    wordImage = GraphicsUtil.loadImage("/word.png");
                    hpBackImage = GraphicsUtil.loadImage("/bg-hp.png");
                    // Timers restart here, so the HP bar starts full and the result dialog counts
                    // from zero.
                    lastTickTime = 0L;
                    elapsedTime = 0L;
                    levelTime = 0L;
                    break;
                case 4: {
                    System.out.println("loadGameRes level = " + currentLevel);
                    // Level 7 reserves one more slot for the extra tool placed after the scan.
                    if (currentLevel == 7) {
                        toolCount = TileMap.countTools() + 1;
                    } else {
                        toolCount = TileMap.countTools();
                    }
                    tools = new Entity[toolCount];
                    int toolIndex = 0;
                    // Scans rows top to bottom and columns left to right. Each tile from 17 to 35
                    // becomes a tool at (column*20, row*20); row 3, column 5 gives (100, 60). The
                    // array was sized from TileMap.countTools, so it must count the same tiles.
                    for (int i = 0; i < TileMap.rows; i++) {
                        for (int j = 0; j < TileMap.cols; j++) {
                            if (TileMap.tiles[i][j] > 16 && TileMap.tiles[i][j] < 36) {
                                tools[toolIndex] = new Entity(2);
                                tools[toolIndex].type = TileMap.tiles[i][j];
                                tools[toolIndex].stop();
                                tools[toolIndex].setPosition(j * 20, i * 20);
                                toolIndex++;
                            }
                        }
                    }
                    if (currentLevel == 7) {
                        // level 7 gets an extra tool that is not in the map
                        int last = toolCount - 1;
                        tools[last] = new Entity(2);
                        tools[last].type = 35;
                        tools[last].stop();
                        tools[last].setPosition(320, 160);
                    }
                    // Per-type setup. Types 17 and 31 are markers: 17 records the hero start and
                    // 31 spawns the chaser on its cell. Setting fixed keeps a tool out of
                    // updateTools' reactions and movement. weight 1 marks tools whose weight
                    // presses on rope bars.
                    for (int i = 0; i < tools.length; i++) {
                        switch (tools[i].type) {
                            case 17:
                                startX = tools[i].x;
                                startY = tools[i].y;
                                tools[i].setFrameCount(0, 2);
                                tools[i].setAction((byte) 0);
                                tools[i].moveState = 4;
                                break;
                            case 18:
                                // A level with a collectible creates the one-slot inventory, which
                                // starts empty (0).
                                toolHeld = new int[1];
                                tools[i].frameCount = 4;
                                // Sizes come from frame strips; pigImage holds two frames, so one
                                // frame is half its width.
                                tools[i].width = pigImage.getWidth() / 2;
                                tools[i].height = pigImage.getHeight();
                                tools[i].fixed = true;
                                tools[i].setInsets(new int[]{0, 0, 0, 0});
                                break;
                            case 19:
                                tools[i].frameCount = 4;
                                tools[i].width = ballImage.getWidth() / 4;
                                tools[i].height = ballImage.getHeight();
                                tools[i].setInsets(new int[]{0, 0, 0, 0});
                                tools[i].weight = 1;
                                break;
                            case 20:
                                tools[i].frameCount = 1;
                                tools[i].width = pigImage.getWidth() / 2;
                                tools[i].height = pigImage.getHeight();
                                tools[i].setInsets(new int[]{0, 0, 0, 2});
                                tools[i].weight = 1;
                                break;
                            case 21:
                                tools[i].frameCount = 1;
                                tools[i].width = pigImage.getWidth() / 2;
                                tools[i].height = pigImage.getHeight();
                                tools[i].setInsets(new int[]{0, 0, 0, 2});
                                tools[i].weight = 1;
                                break;
                            case 22:
                                tools[i].frameCount = 3;
                                tools[i].width = tanImage.getWidth() / 5;
                                tools[i].height = tanImage.getHeight();
                                tools[i].setInsets(new int[]{4, -4, 0, 0});
                                break;
                            case 23:
                            case 24:
                                tools[i].frameCount = 1;
                                tools[i].width = magnetImage.getWidth() / 2;
                                tools[i].height = magnetImage.getHeight();
                                tools[i].setInsets(new int[]{0, 0, 0, 2});
                                tools[i].weight = 1;
                                break;
                            case 25:
                            case 26:
                            case 27:
                                tools[i].frameCount = 4;
                                tools[i].fixed = true;
                                tools[i].width = doorButtonImage.getWidth() / 2;
                                tools[i].height = doorButtonImage.getHeight() / 3;
                                tools[i].setInsets(new int[]{0, 0, 0, 0});
                                break;
                            case 28:
                            case 29:
                            case 30:
                                tools[i].fixed = true;
                                tools[i].width = doorZamenImage.getWidth() / 3;
                                tools[i].height = doorZamenImage.getHeight();
                                tools[i].setInsets(new int[]{3, -3, 0, 0});
                                break;
                            case 31:
                                tools[i].fixed = true;
                                // The chaser is 20 by 20 with four two-frame actions and starts on
                                // the type-31 cell; the marker tool itself stays fixed in place.
                                chaser = new PlayerSprite(4);
                                chaser.width = 20;
                                chaser.height = 20;
                                chaser.setFrameCount(0, 2);
                                chaser.setFrameCount(1, 2);
                                chaser.setFrameCount(2, 2);
                                chaser.setFrameCount(3, 2);
                                chaser.setPosition(tools[i].x, tools[i].y);
                                chaser.setAction((byte) 0);
                                break;
                            case 32:
                                tools[i].frameCount = 3;
                                tools[i].width = milkImage.getWidth() / 3;
                                tools[i].height = milkImage.getHeight();
                                tools[i].moveState = 6;
                                tools[i].fixed = true;
                                tools[i].setInsets(new int[]{5, 5, 0, -29});
                                break;
                            case 34:
                                tools[i].frameCount = 1;
                                tools[i].width = barImage.getWidth();
                                tools[i].height = 20;
                                // The rope arrays are created on the first bar found and filled on
                                // later ones through replaceValue, which writes into the first
                                // free slot: ropePair goes from {-1, -1} to {i, -1} to {i, j}.
                                if (ropePair == null) {
                                    ropePair = new int[2];
                                    ropeSlotA = new int[2];
                                    ropeLinkedA = new int[4];
                                    ropeLinkedB = new int[4];
                                    ropeLimitA = new int[2];
                                    ropeLimitB = new int[2];
                                    ropePair[0] = -1;
                                    ropePair[1] = -1;
                                    for (int j = 0; j < 4; j++) {
                                        ropeLinkedA[j] = -2;
                                        ropeLinkedB[j] = -2;
                                    }
                                }
                                replaceValue(ropePair, i, -1);
                                replaceValue(ropeSlotA, tools[i].y, 0);
                                // Travel limits per level. On 16 and 17 each bar may move 60 px
                                // above or below its start. On 18 they come from both starts:
                                // starts 200 and 140 give ropeLimitA {40, 180} and ropeLimitB
                                // {160, 300}. Other levels keep all limits at 0.
                                switch (currentLevel) {
                                    case 16:
                                        replaceValue(ropeLimitA, tools[i].y - 60, 0);
                                        replaceValue(ropeLimitB, tools[i].y + 60, 0);
                                        break;
                                    case 17:
                                        replaceValue(ropeLimitA, tools[i].y - 60, 0);
                                        replaceValue(ropeLimitB, tools[i].y + 60, 0);
                                        break;
                                    case 18:
                                        ropeLimitA[0] = ropeSlotA[1] - 100;
                                        ropeLimitA[1] = ropeSlotA[0] - 20;
                                        ropeLimitB[0] = ropeSlotA[1] + 20;
                                        ropeLimitB[1] = ropeSlotA[0] + 100;
                                        break;
                                    default:
                                        break;
                                }
                                tools[i].setInsets(new int[]{0, 19, 0, 0});
                                break;
                            case 35:
                                tools[i].frameCount = 1;
                                tools[i].width = toolImage.getWidth() / 3;
                                tools[i].height = toolImage.getHeight();
                                tools[i].fixed = true;
                                toolActive = true;
                                break;
                            default:
                                break;
                        }
                        // Collision sizes are normalised: any width above 19 becomes 20, and any
                        // height below 21 becomes 20. A 30-px-wide frame therefore collides as 20
                        // wide, while a 35-px-tall one keeps 35.
                        if (tools[i].width > 19) {
                            tools[i].width = 20;
                        }
                        if (tools[i].height < 21) {
                            tools[i].height = 20;
                        }
                    }
                    // Puts the left bar in ropePair[0]. The limit arrays keep scan order, so on a
                    // map where the right bar is scanned first the two orders differ.
                    if (ropePair != null && tools[ropePair[0]].x > tools[ropePair[1]].x) {
                        int right = ropePair[0];
                        ropePair[0] = ropePair[1];
                        ropePair[1] = right;
                    }
                    break;
                }
                // Creates the hero with 22 numbered actions; each setFrameCount call sets one
                // action's frame count.
                case 5:
                    moveDirection = 0;
                    hero = new Mover(22);
                    hero.setFrameCount(0, 4);
                    hero.setFrameCount(1, 4);
                    hero.setFrameCount(2, 4);
                    hero.setFrameCount(3, 2);
                    hero.setFrameCount(4, 2);
                    hero.setFrameCount(5, 4);
                    hero.setFrameCount(6, 2);
                    hero.setFrameCount(7, 4);
                    hero.setFrameCount(8, 4);
                    hero.setFrameCount(9, 4);
                    hero.setFrameCount(10, 4);
                    hero.setFrameCount(11, 2);
                    hero.setFrameCount(12, 2);
                    hero.setFrameCount(13, 5);
                    hero.setFrameCount(14, 1);
                    hero.setFrameCount(15, 1);
                    hero.setFrameCount(16, 1);
                    hero.setFrameCount(17, 1);
                    hero.setFrameCount(18, 1);
                    hero.setFrameCount(19, 1);
                    hero.setFrameCount(20, 2);
                    hero.setFrameCount(21, 2);
                    resetHero();
                    // Level 1 starts with the hero hidden and input locked for its opening dialog;
                    // other levels start with him live.
                    if (currentLevel == 1) {
                        inputLocked = true;
                        hero.alive = false;
                    } else {
                        inputLocked = false;
                        hero.alive = true;
                    }
                    // The hero collides as 15 px wide and 35 px tall, taller than one cell, which
                    // is why updateCamera's bottom test subtracts his height.
                    hero.width = 15;
                    hero.height = 35;
                    hero.weight = 1;
                    centerCamera(hero.x, hero.y);
                    break;
                // Dialog art is loaded before the DialogManager is built. Each listed level opens
                // its own dialog from dialogStarts, and level 1 starts at entry 0. Levels 6, 8, 10
                // to 13, 15 and 19 upward print a notice and show none.
                case 6:
                    faceImage = GraphicsUtil.loadImage("/face.png");
                    motherSmallImage = GraphicsUtil.loadImage("/mother-s.png");
                    motherImage = GraphicsUtil.loadImage("/mother.png");
                    dialogImage = GraphicsUtil.loadImage("/dlg.png");
                    dialogManager = new DialogManager(this);
                    switch (currentLevel) {
                        case 1:
                            dialogManager.show(0);
                            break;
                        case 2:
                            dialogManager.show(dialogManager.dialogStarts[2]);
                            break;
                        case 3:
                            dialogManager.show(dialogManager.dialogStarts[3]);
                            break;
                        case 4:
                            dialogManager.show(dialogManager.dialogStarts[4]);
                            break;
                        case 5:
                            dialogManager.show(dialogManager.dialogStarts[5]);
                            break;
                        case 7:
                            dialogManager.show(dialogManager.dialogStarts[6]);
                            break;
                        case 9:
                            dialogManager.show(dialogManager.dialogStarts[7]);
                            break;
                        case 14:
                            dialogManager.show(dialogManager.dialogStarts[8]);
                            break;
                        case 16:
                            dialogManager.show(dialogManager.dialogStarts[9]);
                            break;
                        case 17:
                            dialogManager.show(dialogManager.dialogStarts[10]);
                            break;
                        case 18:
                            dialogManager.show(dialogManager.dialogStarts[11]);
                            break;
                        default:
                            System.out.println("Notice:no dialog!");
                            break;
                    }
                    break;
                case 7:
                    heroDead = false;
                    timeOut = false;
                    pausedByUser = false;
                    passImage = GraphicsUtil.loadImage("/pass.png");
                    failImage = GraphicsUtil.loadImage("/fail.png");
                    passButtonImage = GraphicsUtil.loadImage("/pass-button.png");
                    numImage = GraphicsUtil.loadImage("/num.png");
                    break;
                case 8:
                    if (bgImage == null) {
                        bgImage = GraphicsUtil.loadImage("/gamemenu-back.png");
                    }
                    // The in-game menu strips are loaded last; bgImage is reloaded only if
                    // freeGameRes dropped it.
                    gamemenuButtonImage = GraphicsUtil.loadImage("/gamemenu-button.png");
                    gamemenuHandImage = GraphicsUtil.loadImage("/gamemenu-hand.png");
                    menu2Image = GraphicsUtil.loadImage("/menu-2.png");
                    break;
                case 19:
                    // Level 1 goes straight into its dialog; other levels hand over to
                    // quizPanel first.
                    playBgm();
                    if (currentLevel != 1) {
                        startQuiz();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error:load game resource error on step " + loadStep);
        }
    }

    /**
     * Creates the four clips only where missing, so repeated calls keep existing ones. Clips 0 and
     * 1 are the level tracks, clip 2 plays once on touching a type-32 tool, and clip 3 plays once
     * on a timeout. An exception prints a marker and leaves the later clips null.
     */
    private void loadSounds() {
        if (sounds == null) {
            sounds = new SoundClip[4];
        }
        try {
            if (sounds[0] == null) {
                sounds[0] = new SoundClip("level1");
            }
            if (sounds[1] == null) {
                sounds[1] = new SoundClip("level2");
            }
            if (sounds[2] == null) {
                sounds[2] = new SoundClip("pass");
            }
            if (sounds[3] == null) {
                sounds[3] = new SoundClip("over");
            }
        } catch (Exception e) {
            System.out.println("LoadSound");
        }
    }

    /**
     * Odd levels loop clip 0 and even levels clip 1; level 4 plays clip 1. A loop count of -1
     * tells an MMAPI player to repeat without end.
     */
    private void playBgm() {
        if (currentLevel % 2 == 1) {
            playSound(0, -1);
        } else {
            playSound(1, -1);
        }
    }

    /**
     * Rebuilds the map, tools, hero start and dialog in one call. It reuses the images,
     * animations, hero object and dialogManager made by the loading steps. It works only after a
     * full load through STATE_LOADING and before freeGameRes drops those objects.
     */
    private void loadLevel() {
        // Drops the previous level's map, tools, chaser and rope arrays so the rebuild starts
        // empty. A null ropePair makes the bar setup allocate fresh rope arrays. Images,
        // animations, the hero object and dialogManager are kept.
        tools = null;
        TileMap.clear();
        gameMap = null;
        chaser = null;
        ropePair = null;
        stopSounds();
        System.gc();
        doorOpen = new boolean[]{false, false, false};
        gameMap = new TileMap();
        gameMap.load("/" + String.valueOf(currentLevel) + ".map");
        System.out.println("loadGameRes level = " + currentLevel);
        if (currentLevel == 7) {
            toolCount = TileMap.countTools() + 1;
        } else {
            toolCount = TileMap.countTools();
        }
        tools = new Entity[toolCount];
        int toolIndex = 0;
        for (int i = 0; i < TileMap.rows; i++) {
            for (int j = 0; j < TileMap.cols; j++) {
                if (TileMap.tiles[i][j] > 16 && TileMap.tiles[i][j] < 36) {
                    tools[toolIndex] = new Entity(2);
                    tools[toolIndex].type = TileMap.tiles[i][j];
                    tools[toolIndex].stop();
                    tools[toolIndex].setPosition(j * 20, i * 20);
                    toolIndex++;
                }
            }
        }
        if (currentLevel == 7) {
            int last = toolCount - 1;
            tools[last] = new Entity(2);
            tools[last].type = 35;
            tools[last].stop();
            tools[last].setPosition(320, 160);
        }
        // Applies the same per-type rules as loading step 4, except that a type-18 tool gets a
        // frame count of 1 here.
        for (int i = 0; i < tools.length; i++) {
            switch (tools[i].type) {
                case 17:
                    startX = tools[i].x;
                    startY = tools[i].y;
                    tools[i].setFrameCount(0, 2);
                    tools[i].setAction((byte) 0);
                    tools[i].moveState = 4;
                    break;
                case 18:
                    toolHeld = new int[1];
                    tools[i].frameCount = 1;
                    tools[i].width = pigImage.getWidth() / 2;
                    tools[i].height = pigImage.getHeight();
                    tools[i].fixed = true;
                    tools[i].setInsets(new int[]{0, 0, 0, 0});
                    break;
                case 19:
                    tools[i].frameCount = 4;
                    tools[i].width = ballImage.getWidth() / 4;
                    tools[i].height = ballImage.getHeight();
                    tools[i].setInsets(new int[]{0, 0, 0, 0});
                    tools[i].weight = 1;
                    break;
                case 20:
                    tools[i].frameCount = 1;
                    tools[i].width = pigImage.getWidth() / 2;
                    tools[i].height = pigImage.getHeight();
                    tools[i].setInsets(new int[]{0, 0, 0, 2});
                    tools[i].weight = 1;
                    break;
                case 21:
                    tools[i].frameCount = 1;
                    tools[i].width = pigImage.getWidth() / 2;
                    tools[i].height = pigImage.getHeight();
                    tools[i].setInsets(new int[]{0, 0, 0, 2});
                    tools[i].weight = 1;
                    break;
                case 22:
                    tools[i].frameCount = 3;
                    tools[i].width = tanImage.getWidth() / 5;
                    tools[i].height = tanImage.getHeight();
                    tools[i].setInsets(new int[]{4, -4, 0, 0});
                    break;
                case 23:
                case 24:
                    tools[i].frameCount = 1;
                    tools[i].width = magnetImage.getWidth() / 2;
                    tools[i].height = magnetImage.getHeight();
                    tools[i].setInsets(new int[]{0, 0, 0, 2});
                    tools[i].weight = 1;
                    break;
                case 25:
                case 26:
                case 27:
                    tools[i].frameCount = 4;
                    tools[i].fixed = true;
                    tools[i].width = doorButtonImage.getWidth() / 2;
                    tools[i].height = doorButtonImage.getHeight() / 3;
                    tools[i].setInsets(new int[]{0, 0, 0, 0});
                    break;
                case 28:
                case 29:
                case 30:
                    tools[i].fixed = true;
                    tools[i].width = doorZamenImage.getWidth() / 3;
                    tools[i].height = doorZamenImage.getHeight();
                    tools[i].setInsets(new int[]{3, -3, 0, 0});
                    break;
                case 31:
                    tools[i].fixed = true;
                    chaser = new PlayerSprite(4);
                    chaser.width = 20;
                    chaser.height = 20;
                    chaser.setFrameCount(0, 2);
                    chaser.setFrameCount(1, 2);
                    chaser.setFrameCount(2, 2);
                    chaser.setFrameCount(3, 2);
                    chaser.setPosition(tools[i].x, tools[i].y);
                    chaser.setAction((byte) 0);
                    break;
                case 32:
                    tools[i].frameCount = 3;
                    tools[i].width = milkImage.getWidth() / 3;
                    tools[i].height = milkImage.getHeight();
                    tools[i].moveState = 6;
                    tools[i].fixed = true;
                    tools[i].setInsets(new int[]{5, 5, 0, -29});
                    break;
                case 34:
                    tools[i].frameCount = 1;
                    tools[i].width = barImage.getWidth();
                    tools[i].height = 20;
                    if (ropePair == null) {
                        ropePair = new int[2];
                        ropeSlotA = new int[2];
                        ropeLinkedA = new int[4];
                        ropeLinkedB = new int[4];
                        ropeLimitA = new int[2];
                        ropeLimitB = new int[2];
                        ropePair[0] = -1;
                        ropePair[1] = -1;
                        for (int j = 0; j < 4; j++) {
                            ropeLinkedA[j] = -2;
                            ropeLinkedB[j] = -2;
                        }
                    }
                    replaceValue(ropePair, i, -1);
                    replaceValue(ropeSlotA, tools[i].y, 0);
                    switch (currentLevel) {
                        case 16:
                            replaceValue(ropeLimitA, tools[i].y - 60, 0);
                            replaceValue(ropeLimitB, tools[i].y + 60, 0);
                            break;
                        case 17:
                            replaceValue(ropeLimitA, tools[i].y - 60, 0);
                            replaceValue(ropeLimitB, tools[i].y + 60, 0);
                            break;
                        case 18:
                            ropeLimitA[0] = ropeSlotA[1] - 100;
                            ropeLimitA[1] = ropeSlotA[0] - 20;
                            ropeLimitB[0] = ropeSlotA[1] + 20;
                            ropeLimitB[1] = ropeSlotA[0] + 100;
                            break;
                        default:
                            break;
                    }
                    tools[i].setInsets(new int[]{0, 19, 0, 0});
                    break;
                case 35:
                    tools[i].frameCount = 1;
                    tools[i].width = toolImage.getWidth() / 3;
                    tools[i].height = toolImage.getHeight();
                    tools[i].fixed = true;
                    toolActive = true;
                    break;
                default:
                    break;
            }
            if (tools[i].width > 19) {
                tools[i].width = 20;
            }
            if (tools[i].height < 21) {
                tools[i].height = 20;
            }
        }
        if (ropePair != null && tools[ropePair[0]].x > tools[ropePair[1]].x) {
            int right = ropePair[0];
            ropePair[0] = ropePair[1];
            ropePair[1] = right;
        }
        // The hero object is reset in place rather than rebuilt.
        resetHero();
        if (currentLevel == 1) {
            inputLocked = true;
            hero.alive = false;
        } else {
            inputLocked = false;
            hero.alive = true;
            // Every level except level 1 hands the loop to quizPanel before play.
            // startQuiz switches to MODE_QUIZ and clears lastTickTime, so the time spent
            // there is not counted.
            startQuiz();
        }
        centerCamera(hero.x, hero.y);
        switch (currentLevel) {
            case 1:
                dialogManager.show(0);
                break;
            case 2:
                dialogManager.show(dialogManager.dialogStarts[2]);
                break;
            case 3:
                dialogManager.show(dialogManager.dialogStarts[3]);
                break;
            case 4:
                dialogManager.show(dialogManager.dialogStarts[4]);
                break;
            case 5:
                dialogManager.show(dialogManager.dialogStarts[5]);
                break;
            case 7:
                dialogManager.show(dialogManager.dialogStarts[6]);
                break;
            case 9:
                dialogManager.show(dialogManager.dialogStarts[7]);
                break;
            case 14:
                dialogManager.show(dialogManager.dialogStarts[8]);
                break;
            case 16:
                dialogManager.show(dialogManager.dialogStarts[9]);
                break;
            case 17:
                dialogManager.show(dialogManager.dialogStarts[10]);
                break;
            case 18:
                dialogManager.show(dialogManager.dialogStarts[11]);
                break;
            default:
                System.out.println("Notice:no dialog!");
                break;
        }
        // The end flags and timers are cleared after startQuiz. A restart from STATE_PASS, from
        // '*', or after the next-stage animation therefore begins with full time.
        heroDead = false;
        timeOut = false;
        pausedByUser = false;
        state = STATE_GAME;
        lastTickTime = 0L;
        elapsedTime = 0L;
        levelTime = 0L;
        playBgm();
    }

    /**
     * Releases everything a level loaded by nulling references, then asks for garbage collection.
     * Clips are stopped before being dropped so no player keeps sounding. The static tile data is
     * cleared through TileMap.clear. It also drops bgImage, hpImage and loadingImage, which
     * loadMenuRes loads again.
     */
    private void freeGameRes() {
        if (gameMap != null) {
            TileMap.clear();
            gameMap = null;
        }
        if (roleAnim != null) {
            roleAnim = null;
        }
        if (daimonAnim != null) {
            daimonAnim = null;
        }
        if (effectAnim != null) {
            effectAnim = null;
        }
        // Stops and drops all four clips when the first exists, so it expects the full set that
        // loadSounds creates.
        if (sounds != null && sounds[0] != null) {
            for (int i = 0; i < 4; i++) {
                sounds[i].stop();
                sounds[i] = null;
            }
            sounds = null;
        }
        if (hero != null) {
            hero = null;
        }
        if (tools != null) {
            tools = null;
        }
        if (chaser != null) {
            chaser = null;
        }
        if (doorOpen != null) {
            doorOpen = new boolean[]{false, false, false};
        }
        if (toolImage != null) {
            toolImage = null;
        }
        if (milkImage != null) {
            milkImage = null;
        }
        if (ballImage != null) {
            ballImage = null;
        }
        if (pigImage != null) {
            pigImage = null;
        }
        if (ladderImage != null) {
            ladderImage = null;
        }
        if (hpBackImage != null) {
            hpBackImage = null;
        }
        if (hpImage != null) {
            hpImage = null;
        }
        if (tools != null) {
            tools = null;
        }
        if (hero != null) {
            hero = null;
        }
        if (faceImage != null) {
            faceImage = null;
        }
        if (motherImage != null) {
            motherImage = null;
        }
        if (motherSmallImage != null) {
            motherSmallImage = null;
        }
        if (dialogImage != null) {
            dialogImage = null;
        }
        if (passImage != null) {
            passImage = null;
        }
        if (failImage != null) {
            failImage = null;
        }
        if (passButtonImage != null) {
            passButtonImage = null;
        }
        if (numImage != null) {
            numImage = null;
        }
        if (bgImage != null) {
            bgImage = null;
        }
        if (gamemenuButtonImage != null) {
            gamemenuButtonImage = null;
        }
        if (gamemenuHandImage != null) {
            gamemenuHandImage = null;
        }
        if (menu2Image != null) {
            menu2Image = null;
        }
        if (loadingImage != null) {
            loadingImage = null;
        }
        if (tanImage != null) {
            tanImage = null;
        }
        if (doorZamenImage != null) {
            doorZamenImage = null;
        }
        if (doorTxImage != null) {
            doorTxImage = null;
        }
        if (doorButtonImage != null) {
            doorButtonImage = null;
        }
        if (barImage != null) {
            barImage = null;
        }
        if (rope1Image != null) {
            rope1Image = null;
        }
        if (rope2Image != null) {
            rope2Image = null;
        }
        if (gearImage != null) {
            gearImage = null;
        }
        if (ropePair != null) {
            ropePair = null;
        }
        if (ropeSlotA != null) {
            ropeSlotA = null;
        }
        if (ropeLimitA != null) {
            ropeLimitA = null;
        }
        if (ropeLimitB != null) {
            ropeLimitB = null;
        }
        if (magnetImage != null) {
            magnetImage = null;
        }
        if (arrowHintImage != null) {
            arrowHintImage = null;
        }
        if (toolHeld != null) {
            toolHeld = null;
        }
        if (wordImage != null) {
            wordImage = null;
        }
        System.gc();
    }

    /**
     * Writes the sound flag into record 2, then frees game and menu resources. setRecord needs
     * record 2 to exist, which loadProgress creates on first use. If the write fails the error is
     * printed, and the release still runs because it comes after the try.
     */
    public final void saveAndRelease() {
        String rsName = "GiftedBaby";
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            rs.setRecord(2, data, 0, data.length);
        } catch (Exception ce) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ice) {
                    System.out.println("closeRecordStroe fail!" + ice);
                }
            }
            System.out.println("Error:" + ce.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ce) {
                    System.out.println("Error:" + ce.getMessage());
                }
            }
        }
        freeGameRes();
        freeMenuImages();
    }

    /**
     * Leaves play for the main menu. It frees level resources, waits 100 ms after the collection
     * request, reloads the menu art, and clears backState so no sub-screen returns into play. mode
     * is left as it is; the callers here run in MODE_GAME.
     */
    public final void returnToMenu() {
        try {
            freeGameRes();
            System.gc();
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        loadMenuRes();
        backState = -1;
        state = STATE_MAINMENU;
        // freeGameRes dropped the clips, so they are created again before the track can play.
        loadSounds();
        if (!soundOn) {
            stopSounds();
        } else {
            playBgm();
        }
    }

    /**
     * Empty: coming back on screen does not resume anything. The player leaves the interruption
     * screen with '*'.
     */
    protected final void showNotify() {
    }

    /**
     * Called by the platform when the canvas is hidden. Outside the splash it stops sound and
     * parks the current mode in savedState behind MODE_MESSAGE. The MODE_MESSAGE check stops a
     * second call from overwriting the saved mode with MODE_MESSAGE itself.
     */
    public final void hideNotify() {
        if (mode != MODE_MESSAGE && state != STATE_SPLASH) {
            stopSounds();
            savedState = mode;
            mode = MODE_MESSAGE;
        }
    }

    /**
     * Game loop on its own thread, with no exit condition of its own. Each pass advances the
     * current mode and state once, requests a repaint, sleeps 100 ms and yields, so it runs close
     * to ten ticks a second. Counters such as introTicks, stepCounter and respawnTicks count
     * passes; only elapsedTime and levelTime measure milliseconds.
     */
    public final void run() {
        while (true) {
            switch (mode) {
                case MODE_GAME:
                    switch (state) {
                        case STATE_SPLASH:
                            splashScreen.runIntro();
                            break;
                        case STATE_LOADING:
                            loadStepRes();
                            // loadStep++ compares the old value, so steps 0 to 20 each run once,
                            // 21 passes in all, before play starts and loadStep returns to 0. On
                            // levels other than 1, step 19 switches mode to MODE_QUIZ. From then
                            // on the loop ticks quizPanel instead, and the last step waits until
                            // the mode returns to MODE_GAME.
                            if (loadStep++ == 20) {
                                state = STATE_GAME;
                                loadStep = 0;
                            }
                            break;
                        case 3:
                            if (frameCounter++ >= 30) {
                                state = STATE_MAINMENU;
                                tempImage = null;
                                menuImage = null;
                                System.gc();
                                frameCounter = 0;
                            }
                            break;
                        case STATE_MAINMENU:
                            // introTicks counts the main menu intro ticks and stops at 20. Paint reads
                            // it to place the title, child and star.
                            introTicks++;
                            if (introTicks >= 20) {
                                introTicks = 20;
                            }
                            break;
                        // Menu-like states keep refreshing lastTickTime, so the first play tick
                        // after them adds only about one pass, not the time spent in the menu.
                        case STATE_SOUNDSET:
                            lastTickTime = System.currentTimeMillis();
                            break;
                        case STATE_HELP:
                            lastTickTime = System.currentTimeMillis();
                            break;
                        case STATE_GAME:
                            // Full simulation tick, only while no dialog holds the keys and the
                            // map is not being browsed.
                            if (!inputLocked && !pausedByUser) {
                                try {
                                    // A lastTickTime of 0 means there is no reference time yet.
                                    // The first tick after loading or after startQuiz adds
                                    // nothing. elapsedTime feeds the 200 s limit and the HP bar;
                                    // levelTime is what the result dialog shows.
                                    if (lastTickTime != 0L) {
                                        elapsedTime += System.currentTimeMillis() - lastTickTime;
                                        levelTime += System.currentTimeMillis() - lastTickTime;
                                    }
                                    // The 200 s limit is clamped so the HP bar ends exactly empty,
                                    // and timeOut keeps clip 3 from starting again.
                                    if (elapsedTime >= 200000L && !timeOut) {
                                        elapsedTime = 200000L;
                                        timeOut = true;
                                        playSound(3, 1);
                                    }
                                    // A pending reset counts down here. After reaching the map
                                    // bottom, the hero stays frozen for 5 ticks before dropping in
                                    // at the start again.
                                    if (resetCountdown > 0) {
                                        resetCountdown--;
                                        if (resetCountdown == 0) {
                                            resetHero();
                                        }
                                    }
                                    // Hero and tools move first, using contact flags and weights
                                    // gathered while they move. Those flags are cleared only after
                                    // both have run, ready for the next tick.
                                    updateHero();
                                    updateTools();
                                    // the chaser moves one grid cell at a time towards the hero
                                    if (chaser != null && !heroDead && !timeOut) {
                                        // The chaser picks a new move only on an exact grid point,
                                        // and not while the hero is dropping in. It closes the
                                        // vertical gap first, with 2 meaning down and 1 up, and
                                        // moves sideways only when it has no vertical speed.
                                        // findBlockedY and findBlockedX give the target of each
                                        // move. Every change of direction sets
                                        // PlayerSprite.pauseTicks to 5.
                                        if (chaser.x % 20 == 0 && chaser.y % 20 == 0 && hero.moveState != 6) {
                                            if (chaser.y != hero.y) {
                                                if (chaser.y < hero.y && chaser.canMove(gameMap, (byte) 2)) {
                                                    if (chaser.moveState != 2) {
                                                        PlayerSprite.pauseTicks = 5;
                                                    }
                                                    chaser.moveTo(chaser.x, chaser.findBlockedY(gameMap, (byte) 2), 0, 4);
                                                    chaser.moveState = 2;
                                                } else if (chaser.y > hero.y && chaser.canMove(gameMap, (byte) 1)) {
                                                    if (chaser.moveState != 1) {
                                                        PlayerSprite.pauseTicks = 5;
                                                    }
                                                    chaser.moveTo(chaser.x, chaser.findBlockedY(gameMap, (byte) 1), 0, 4);
                                                    chaser.moveState = 1;
                                                }
                                            }
                                            if (chaser.speedY == 0 && chaser.x != hero.x) {
                                                if (chaser.x > hero.x && chaser.canMove(gameMap, (byte) 3)) {
                                                    if (chaser.moveState != 3) {
                                                        PlayerSprite.pauseTicks = 5;
                                                    }
                                                    chaser.moveTo(chaser.findBlockedX(gameMap, (byte) 3), chaser.y, 4, 0);
                                                } else if (chaser.x < hero.x && chaser.canMove(gameMap, (byte) 4)) {
                                                    if (chaser.moveState != 4) {
                                                        PlayerSprite.pauseTicks = 5;
                                                    }
                                                    chaser.moveTo(chaser.findBlockedX(gameMap, (byte) 4), chaser.y, 4, 0);
                                                }
                                            }
                                        }
                                        chaser.update(gameMap);
                                    }
                                    // Per-tick contact flags are cleared here and rebuilt by the
                                    // next tick's collision passes.
                                    hero.supported = false;
                                    hero.onMobile = false;
                                    hero.rolling = false;
                                    hero.ridingIndex = -1;
                                    // Rope bars lose the weight summed this tick. The loop below
                                    // then gives every movable type, bars included, a base weight
                                    // of 1. Both bars start the next tick equal, so only what
                                    // rests on them can tip the pulley.
                                    if (ropePair != null) {
                                        tools[ropePair[0]].weight = 0;
                                        tools[ropePair[1]].weight = 0;
                                        for (int j = 0; j < 4; j++) {
                                            ropeLinkedA[j] = -2;
                                            ropeLinkedB[j] = -2;
                                        }
                                    }
                                    if (tools != null) {
                                        for (int m = 0; m < tools.length; m++) {
                                            if (tools[m].type == 19
                                                    || tools[m].type == 20
                                                    || tools[m].type == 21
                                                    || tools[m].type == 22
                                                    || tools[m].type == 23
                                                    || tools[m].type == 34) {
                                                tools[m].weight = 1;
                                                if (tools[m].supported) {
                                                    tools[m].supported = false;
                                                }
                                            }
                                        }
                                    }
                                    // The camera recentres on the hero each tick. updateCamera
                                    // then handles the bottom-of-map reset and retires tools that
                                    // fell out of the map.
                                    centerCamera(hero.x, hero.y);
                                    updateCamera();
                                    gameMap.update();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.out.println("game run error!");
                                }
                                lastTickTime = System.currentTimeMillis();
                                // Normal play ends the pass here. The rest runs only while
                                // heroDead or timeOut is set: it holds a pose facing the hero's
                                // way, actions 3 or 4 facing left and 11 or 12 facing right, and
                                // leaves the level after 15 passes.
                                if (!heroDead && !timeOut) {
                                    break;
                                }
                                if (!hero.facingRight) {
                                    if (heroDead) {
                                        hero.setAction((byte) 3);
                                    } else if (timeOut) {
                                        hero.setAction((byte) 4);
                                    }
                                } else if (hero.facingRight) {
                                    if (heroDead) {
                                        hero.setAction((byte) 11);
                                    } else if (timeOut) {
                                        hero.setAction((byte) 12);
                                    }
                                }
                                // The pose's frame is stepped by hand here, since updateHero no
                                // longer runs, and it wraps at frameTable[action][1].
                                if (++hero.frame >= hero.frameTable[hero.action][1]) {
                                    hero.frame = 0;
                                }
                                // After 15 passes, about 1.5 s, heroDead leads to the result
                                // dialog and timeOut to the main menu. Both flags are then cleared
                                // so this branch fires only once.
                                if (++respawnTicks == 15) {
                                    respawnTicks = 0;
                                    if (heroDead) {
                                        state = STATE_PASS;
                                    }
                                    if (timeOut) {
                                        returnToMenu();
                                    }
                                    heroDead = false;
                                    timeOut = false;
                                }
                                break;
                            }
                            // Browsing: elapsedTime keeps growing, so time can run out while
                            // looking around, but levelTime does not. The camera moves 4 px per
                            // pass in the held direction and is clamped to the map. With a
                            // 480-px-tall map and a 320-px screen, cameraY stays within 0 and 160.
                            if (pausedByUser) {
                                if (lastTickTime != 0L) {
                                    elapsedTime += System.currentTimeMillis() - lastTickTime;
                                }
                                if (elapsedTime >= 200000L && !timeOut) {
                                    elapsedTime = 200000L;
                                    timeOut = true;
                                    playSound(3, 1);
                                }
                                switch (heldDirection) {
                                    case 0:
                                        if (gameMap.cameraY > 0) {
                                            gameMap.cameraY -= 4;
                                        }
                                        if (gameMap.cameraY < 0) {
                                            gameMap.cameraY = 0;
                                        }
                                        break;
                                    case 1:
                                        if (gameMap.cameraY + screenHeight < TileMap.pixelHeight) {
                                            gameMap.cameraY += 4;
                                        }
                                        if (gameMap.cameraY + screenHeight > TileMap.pixelHeight) {
                                            gameMap.cameraY = TileMap.pixelHeight - screenHeight;
                                        }
                                        break;
                                    case 2:
                                        if (gameMap.cameraX > 0) {
                                            gameMap.cameraX -= 4;
                                        }
                                        if (gameMap.cameraX < 0) {
                                            gameMap.cameraX = 0;
                                        }
                                        break;
                                    case 3:
                                        if (gameMap.cameraX + screenWidth < TileMap.pixelWidth) {
                                            gameMap.cameraX += 4;
                                        }
                                        if (gameMap.cameraX + screenWidth > TileMap.pixelWidth) {
                                            gameMap.cameraX = TileMap.pixelWidth - screenWidth;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                gameMap.update();
                                lastTickTime = System.currentTimeMillis();
                                break;
                            }
                            // While a dialog is shown, only the camera and the map animation
                            // advance; the hero, tools and timers stay still.
                            if (inputLocked) {
                                centerCamera(hero.x, hero.y);
                                updateCamera();
                                gameMap.update();
                            }
                            break;
                        case STATE_GAMEMENU:
                            lastTickTime = System.currentTimeMillis();
                            break;
                        case STATE_NEXTSTAGE:
                            // loadStep follows stepCounter only as a copy; drawNextStage reads
                            // stepCounter.
                            stepCounter++;
                            loadStep = stepCounter;
                            // stepCounter runs from 1 to 12, one per tick, and drives
                            // drawNextStage. The stage images are dropped before loadLevel
                            // builds the next level.
                            if (stepCounter >= 12) {
                                // maxPassedLevel grows only when the level just won was the
                                // furthest unlocked, so replaying an earlier level leaves it. This
                                // is the same value saveProgress already wrote before the
                                // animation.
                                if (maxPassedLevel == currentLevel) {
                                    maxPassedLevel++;
                                }
                                currentLevel++;
                                menuBackImage = null;
                                starImage = null;
                                starOpenImage = null;
                                starCloseImage = null;
                                selectedImage = null;
                                loadLevel();
                                stepCounter = 0;
                                loadStep = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The quiz gets the pass. state is left untouched until the quiz sets mode back.
                case MODE_QUIZ:
                    quizPanel.tick();
                    break;
                default:
                    break;
            }
            // repaint only requests a paint; paint runs later on the platform's event thread.
            repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
            Thread.yield();
        }
    }

    /**
     * Draws from the same mode and state that run advances. Several painters also advance
     * animations (bgOffset, doorAnimY, tool frames, the hero's dust frame) and set hasMoreText, so
     * every repaint moves those one step.
     */
    public final void paint(Graphics g) {
        g.setFont(HelpText.smallFont);
        if (mode == MODE_MESSAGE) {
            // The loop does nothing in MODE_MESSAGE, and only '*' leaves it.
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(10, 10, screenWidth - 20, screenHeight - 20);
            g.setColor(0xFFFFFF);
            g.drawRect(10, 10, screenWidth - 20, screenHeight - 20);
            g.drawRect(12, 12, screenWidth - 24, screenHeight - 24);
            g.setFont(HelpText.smallFont);
            // Anchor 17 is TOP|HCENTER, so these lines are centred on x = screenWidth/2.
            g.drawString("中断状态", screenWidth >> 1, screenHeight / 2 - 25, 17);
            g.drawString("按“*”键返回", screenWidth >> 1, screenHeight / 2 + 30, 17);
            return;
        }
        switch (mode) {
            case MODE_GAME:
                switch (state) {
                    case STATE_SPLASH:
                        splashScreen.paint(g);
                        break;
                    case STATE_LOADING:
                        drawLoading(g);
                        break;
                    case 3:
                        if (frameCounter < 15) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0xFFFFFF);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            // tempImage is centred horizontally and drawn 20 px above vertical
                            // centre for the first 15 ticks.
                            g.drawImage(tempImage, screenWidth / 2, (screenHeight - tempImage.getHeight()) / 2 - 20, 17);
                            break;
                        }
                        if (frameCounter < 30) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0xFFFFFF);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(tempImage, screenWidth / 2, (screenHeight - tempImage.getHeight()) / 2, 17);
                        }
                        break;
                    case STATE_MAINMENU: {
                        // A visible promoDialog replaces the main menu and receives its keys.
                        if (promoDialog != null && promoDialog.visible) {
                            promoDialog.paint(g);
                            return;
                        }
                        // Over ticks 1 to 5 the title slides down in steps of 18 (y 20, 38, 56,
                        // 74, 92) and the child slides up in steps of 23 (286, 263, 240, 217, 194,
                        // then 193 from tick 6). Anchor 36 is BOTTOM|LEFT, so titleY is the
                        // title's bottom edge. The star then moves 16 px right and 24 px up per
                        // tick from (6, 147), reaching (102, 3) at tick 12 and (104, 3) at tick
                        // 13.
                        int titleX = screenWidth - menuTitle.getWidth() >> 1;
                        int childX = screenWidth - childImage.getWidth() >> 1;
                        int titleStep = (titleY[1] - titleY[0]) / 4;
                        int childStep = (childY[0] - childY[1]) / 4;
                        int starStepX = (pathPoints[1][0] - pathPoints[0][0]) / 6;
                        int starStepY = (pathPoints[0][1] - pathPoints[1][1]) / 6;
                        // menuStar is a strip of three frames; w is the width of one frame.
                        int w = menuStar.getWidth() / 3;
                        int h = menuStar.getHeight();
                        g.drawImage(backImage, 0, 0, 0);
                        // intro: title and child slide in, then the star flies along its path and twinkles
                        if (introTicks >= 1 && introTicks <= 5) {
                            g.drawImage(menuTitle, titleX, titleY[0] + titleStep * (introTicks - 1), 36);
                            g.drawImage(childImage, childX, childY[0] - childStep * (introTicks - 1), 20);
                        } else if (introTicks > 5) {
                            g.drawImage(menuTitle, titleX, titleY[1], 36);
                            g.drawImage(childImage, childX, childY[1], 20);
                        }
                        if (introTicks >= 6 && introTicks <= 12) {
                            GraphicsUtil.drawClip(g, menuStar, pathPoints[0][0] + starStepX * (introTicks - 6),
                                    pathPoints[0][1] - starStepY * (introTicks - 6), 0, 0, 0, w, h);
                        } else if (introTicks == 13) {
                            GraphicsUtil.drawClip(g, menuStar, pathPoints[1][0], pathPoints[1][1], 0, 0, 0, w, h);
                        } else if (introTicks >= 14) {
                            // pathOrder restarts every third index. Because introTicks stops at
                            // 20, index stays at 6, pathOrder becomes {6, 7, 8}, and the first
                            // frame holds.
                            int index = introTicks - 14;
                            if (index % 3 == 0) {
                                pathOrder = new int[]{index, index + 1, index + 2};
                            }
                            if (index == pathOrder[0]) {
                                GraphicsUtil.drawClip(g, menuStar, pathPoints[1][0], pathPoints[1][1], 0, 0, 0, w, h);
                            } else if (index == pathOrder[1]) {
                                GraphicsUtil.drawClip(g, menuStar, pathPoints[1][0], pathPoints[1][1], 0, w, 0, w, h);
                            } else if (index == pathOrder[2]) {
                                GraphicsUtil.drawClip(g, menuStar, pathPoints[1][0], pathPoints[1][1], 0, w << 1, 0, w, h);
                            }
                        }
                        // From tick 15 the bottle and the selected label appear. menuBg holds
                        // eight label rows, and row optionOrder[selectedIndex] is shown, centred
                        // in the first 82 px of the bottle across and in its height down.
                        if (introTicks >= 15) {
                            int bottleX = screenWidth - bottleImage.getWidth() >> 1;
                            g.drawImage(bottleImage, bottleX, 122, 0);
                            int menuW = menuBg.getWidth();
                            int menuH = menuBg.getHeight() / 8;
                            int drawX = bottleX + (82 - menuW) / 2;
                            int drawY = 122 + (bottleImage.getHeight() - menuH) / 2;
                            GraphicsUtil.drawClip(g, menuBg, drawX, drawY, 0, 0, menuH * optionOrder[selectedIndex], menuW, menuH);
                        }
                        break;
                    }
                    case STATE_SOUNDSET: {
                        // A 130 by 160 panel centred on the screen, at (55, 80). The sound label's
                        // row is centred in it by the font height.
                        int panelY = (screenHeight - 160) / 2;
                        int panelX = (screenWidth - 130) / 2;
                        drawFrame(g, panelX, panelY, 130, 160);
                        int textX = panelX + 35;
                        int textY = panelY + (160 - g.getFont().getHeight()) / 2;
                        int cursorX = textX - 15;
                        int cursorY = textY;
                        drawBackground(g);
                        drawFrame(g, (screenWidth - 130) / 2, panelY, 130, 160);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xFFFFFF);
                        g.setFont(HelpText.smallFont);
                        if (soundOn) {
                            g.drawString("声音 ～ 开", screenWidth / 2, textY, 17);
                        } else {
                            g.drawString("声音 ～ 关", screenWidth / 2, textY, 17);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.clipRect(cursorX, cursorY, 6, 11);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // okImage is clipped to 15 by 15 at a bottom corner. On the right it is
                        // drawn from x = screenWidth-30, so the clip shows its second 15-px half;
                        // on the left the first half shows.
                        g.clipRect(0, screenHeight - 15, 15, 15);
                        g.drawImage(okImage, 0, screenHeight - 15, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
                        g.drawImage(okImage, screenWidth - 30, screenHeight - 15, 20);
                        break;
                    }
                    case STATE_HELP: {
                        String[] helpTexts = HelpText.helpTexts;
                        drawBackground(g);
                        // Shift binds after subtraction, so this is (240 - 200) >> 1 = 20. The 200
                        // by 280 box sits at (20, 20), and the text is wrapped 10 px inside it
                        // from y = sliderValue.
                        int dialogX = screenWidth - 200 >> 1;
                        int dialogY = screenHeight - 280 >> 1;
                        drawFrame(g, dialogX, dialogY, 200, 280);
                        drawWrappedText(g, helpTexts, dialogX + 10, dialogY + 10, 180, 260, sliderValue);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
                        g.drawImage(okImage, screenWidth - 30, screenHeight - 15, 20);
                        break;
                    }
                    case STATE_ABOUT:
                        drawBackground(g);
                        // (240 - 220 >> 1) - 10 works out to 0, so the 240-wide frame spans the
                        // screen. The text starts at x 28 and is clipped from y sliderMax (50).
                        drawFrame(g, (screenWidth - 220 >> 1) - 10, screenHeight - 280 >> 1, 240, 280);
                        drawScrollText(g, HelpText.aboutTexts, (screenWidth - 120) / 2 - 32, sliderMax, 220, 280, sliderValue);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
                        g.drawImage(okImage, screenWidth - 30, screenHeight - 15, 20);
                        break;
                    case STATE_GAME:
                        drawGame(g);
                        break;
                    case STATE_PASS:
                        drawPassDialog(g);
                        break;
                    case 12:
                        drawOverScreen(g);
                        break;
                    case STATE_GAMEMENU:
                        if (promoDialog != null && promoDialog.visible) {
                            promoDialog.paint(g);
                            return;
                        }
                        drawGameMenu(g);
                        break;
                    case STATE_STAGESELECT:
                        drawStageMenu(g);
                        break;
                    case STATE_NEXTSTAGE:
                        drawNextStage(g);
                        break;
                    case STATE_FINISH:
                        drawFinish(g);
                        break;
                    default:
                        break;
                }
                // In MODE_GAME a visible confirmDialog is painted over whatever the state drew,
                // and it takes every key too.
                if (confirmDialog.isVisible()) {
                    confirmDialog.paint(g);
                    return;
                }
                break;
            case MODE_WORDS:
                // The word list is drawn over the drifting background, with the right half of
                // okImage in the corner as the back hint.
                menu.canvas.drawBackground(g);
                GraphicsUtil.resetClip(g, 0, 0, 240, 320);
                menu.menuList.paint(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
                g.drawImage(okImage, screenWidth - 30, screenHeight - 15, 20);
                return;
            case MODE_QUIZ:
                quizPanel.paint(g);
                break;
            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (mode != MODE_QUIZ) {
            // number keys act as the direction keys
            int code = keyCode;
            // '2', '8', '4', '6' and '5' become -1 to -5, which play treats as up, down, left,
            // right and fire. In MODE_QUIZ, quizPanel gets the raw codes.
            if (code == KEY_NUM2) {
                keyCode = -1;
            } else if (code == KEY_NUM8) {
                keyCode = -2;
            } else if (code == KEY_NUM4) {
                keyCode = -3;
            } else if (code == KEY_NUM6) {
                keyCode = -4;
            } else if (code == KEY_NUM5) {
                keyCode = -5;
            }
        }
        // Only '*' works on the interruption screen. It restarts the level track, resets
        // lastTickTime so the interruption is not charged to the timer, and restores the saved
        // mode.
        if (mode == MODE_MESSAGE) {
            if (keyCode == KEY_STAR) {
                lastTickTime = System.currentTimeMillis();
                playBgm();
                mode = savedState;
            }
            return;
        }
        switch (mode) {
            case MODE_GAME:
                if (confirmDialog.isVisible()) {
                    confirmDialog.onKey(keyCode);
                    return;
                }
                switch (state) {
                    case STATE_SPLASH:
                        splashScreen.handleKey(keyCode);
                        break;
                    case 3:
                        // A key skips a phase: the first press jumps to the centred image, the
                        // next one to the end.
                        if (frameCounter < 15) {
                            frameCounter = 15;
                        } else {
                            frameCounter = 30;
                        }
                        break;
                    case STATE_MAINMENU:
                        if (promoDialog != null && promoDialog.visible) {
                            promoDialog.handleKey(keyCode);
                            return;
                        }
                        // -10, -6 and -5 all confirm the highlighted option. -4 or -2 move forward
                        // and -3 or -1 back through optionOrder, wrapping at both ends: forward
                        // from position 7 goes to 0.
                        switch (keyCode) {
                            case -10:
                            case -6:
                            case -5:
                                switch (selectedOption) {
                                    case 0:
                                        // A new game always starts at level 1 through the loading
                                        // steps. The menu art is freed first to make room.
                                        freeMenuImages();
                                        resetGameVars();
                                        state = STATE_LOADING;
                                        break;
                                    case 1:
                                        enterStage();
                                        break;
                                    case 2: {
                                        // MODE_WORDS handles only -7, -1 and -2.
                                        menu.menuList = new ScrollList();
                                        // The word table is flattened into one string list and
                                        // shown in the rectangle {3, 5, 228, 300}.
                                        String[][] table = ResourceLoader.getInstance().readTable("/wordRes.dat");
                                        int[] rect = new int[]{3, 5, 228, 300};
                                        String[] arr = ResourceLoader.flatten(table);
                                        menu.menuList.set(rect, arr);
                                        mode = MODE_WORDS;
                                        break;
                                    }
                                    case 3:
                                        confirmDialog.open(ConfirmDialog.OPEN_MORE_GAMES, "访问更多游戏\n需要退出应用,\n是否退出?", 240);
                                        break;
                                    case 4:
                                        backState = STATE_MAINMENU;
                                        state = STATE_HELP;
                                        break;
                                    case 5:
                                        backState = STATE_MAINMENU;
                                        state = STATE_ABOUT;
                                        break;
                                    case 6:
                                        backState = STATE_MAINMENU;
                                        state = STATE_SOUNDSET;
                                        break;
                                    case 7:
                                        // promoDialog then takes this state's paint and keys until
                                        // it hides itself.
                                        promoDialog.visible = true;
                                        promoDialog.state = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                                selectedIndex++;
                                if (selectedIndex >= optionOrder.length) {
                                    selectedIndex = 0;
                                }
                                selectedOption = optionOrder[selectedIndex];
                                break;
                            case -3:
                            case -1:
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = optionOrder.length - 1;
                                }
                                selectedOption = optionOrder[selectedIndex];
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_SOUNDSET:
                        // The toggle takes effect at once: the track for the current level stops
                        // or starts. The flag reaches the store only through saveAndRelease.
                        if (keyCode == -6 || keyCode == -5) {
                            soundOn = !soundOn;
                            if (!soundOn) {
                                stopSounds();
                            } else {
                                playBgm();
                            }
                        }
                        if (keyCode == -7) {
                            state = backState;
                        }
                        break;
                    case STATE_HELP:
                        // Down moves the text 20 px up only while the last paint found more rows.
                        // Up moves it back, capped at sliderMax. Leaving resets the scroll so the
                        // text reopens at its top.
                        if (keyCode == -2 && hasMoreText) {
                            sliderValue -= sliderStep;
                        }
                        if (keyCode == -1 && sliderValue < sliderMax) {
                            sliderValue += sliderStep;
                            if (sliderValue > sliderMax) {
                                sliderValue = sliderMax;
                            }
                        }
                        if (keyCode == -7) {
                            sliderValue = sliderMax;
                            state = backState;
                        }
                        break;
                    case STATE_ABOUT:
                        // Once the last paint found no more rows, down jumps back to the top
                        // instead.
                        if (keyCode == -2) {
                            if (hasMoreText) {
                                sliderValue -= sliderStep;
                            } else {
                                sliderValue = sliderMax;
                            }
                        }
                        if (keyCode == -1 && sliderValue < sliderMax) {
                            sliderValue += sliderStep;
                            if (sliderValue > sliderMax) {
                                sliderValue = sliderMax;
                            }
                        }
                        if (keyCode == -7) {
                            sliderValue = sliderMax;
                            state = backState;
                        }
                        break;
                    case STATE_GAME:
                        handleGameKey(keyCode);
                        break;
                    case STATE_PASS:
                        switch (keyCode) {
                            case -7:
                                // -7 replays the same level through loadLevel, with the quiz first
                                // on levels after 1.
                                loadLevel();
                                break;
                            case -6:
                                // answerRight decides both the dialog layout and this key. With
                                // it, levels below 22 save and then play the stage-point animation
                                // before the next level, and level 22 and above end on the finish
                                // screen. Without it the key returns to the main menu.
                                if (answerRight) {
                                    if (currentLevel < 22) {
                                        saveProgress("GiftedBaby");
                                        loadStageImages();
                                        state = STATE_NEXTSTAGE;
                                    } else {
                                        showLevelOver();
                                    }
                                } else {
                                    returnToMenu();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_GAMEMENU:
                        if (promoDialog != null && promoDialog.visible) {
                            promoDialog.handleKey(keyCode);
                            return;
                        }
                        // The five rows wrap: up from row 0 goes to row 4, and down from 4 goes to
                        // 0. -6 or -5 acts on the row, and -7 resumes play directly.
                        if (keyCode == -1 && --menuRow < 0) {
                            menuRow = 4;
                        }
                        if (keyCode == -2 && ++menuRow > 4) {
                            menuRow = 0;
                        }
                        if (keyCode == -6 || keyCode == -5) {
                            switch (menuRow) {
                                case 0:
                                    state = STATE_GAME;
                                    break;
                                case 1:
                                    // backState becomes STATE_GAMEMENU, so -7 on the help or about
                                    // screen returns to this menu.
                                    backState = state;
                                    state = STATE_HELP;
                                    break;
                                case 2:
                                    soundOn = !soundOn;
                                    if (!soundOn) {
                                        stopSounds();
                                    } else {
                                        playBgm();
                                    }
                                    break;
                                case 3:
                                    backState = state;
                                    state = STATE_ABOUT;
                                    break;
                                case 4:
                                    confirmDialog.open(ConfirmDialog.OPEN_RETURN, "确定返回主菜单？", 240);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keyCode == -7) {
                            state = STATE_GAME;
                        }
                        break;
                    case STATE_STAGESELECT:
                        // Only -5 or '5' starts the chosen level, after dropping the stage images
                        // that play does not use. Right and left change the level within 1 to
                        // maxPassedLevel.
                        switch (keyCode) {
                            case -5:
                                menuBackImage = null;
                                starOpenImage = null;
                                starCloseImage = null;
                                selectedImage = null;
                                state = STATE_LOADING;
                                break;
                            case -4:
                                currentLevel++;
                                if (currentLevel > maxPassedLevel) {
                                    currentLevel = maxPassedLevel;
                                }
                                break;
                            case -3:
                                currentLevel--;
                                if (currentLevel < 1) {
                                    currentLevel = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_FINISH:
                        // Any key returns to the main menu through loadMenuRes.
                        if (keyCode != 0) {
                            try {
                                backImage = null;
                                childImage = null;
                                System.gc();
                                Thread.sleep(0L);
                            } catch (InterruptedException e) {
                                System.out.println("freeGameRes() fail!");
                            }
                            loadMenuRes();
                            backState = -1;
                            state = STATE_MAINMENU;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MODE_WORDS:
                // -7 goes back to MODE_GAME through resumeGame and empties the list; -1 and -2
                // scroll it.
                switch (keyCode) {
                    case -7:
                        menu.canvas.resumeGame();
                        menu.menuList.clear();
                        break;
                    case -2:
                    case -1:
                        menu.menuList.onKey(keyCode);
                        break;
                    default:
                        break;
                }
                break;
            case MODE_QUIZ:
                quizPanel.onKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key in play clears moveDirection, so the hero finishes his cell and stops;
     * while browsing it clears the scroll direction. Other states ignore releases.
     */
    protected final void keyReleased(int keyCode) {
        switch (mode) {
            case MODE_GAME:
                switch (state) {
                    case STATE_GAME:
                        if (!inputLocked && !pausedByUser) {
                            moveDirection = 0;
                            return;
                        }
                        if (pausedByUser) {
                            heldDirection = -1;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Opens the closing screen. It is reached from STATE_PASS when the quiz was answered right on
     * level 22 or higher.
     */
    private void showLevelOver() {
        try {
            // All game resources go, and only the three images drawFinish needs are loaded for
            // STATE_FINISH.
            freeGameRes();
            System.gc();
            Thread.sleep(0L);
        } catch (InterruptedException e) {
            System.out.println("freeGameRes() fail!");
        }
        try {
            if (backImage == null) {
                backImage = Image.createImage("/menu/back.png");
            }
            if (childImage == null) {
                childImage = Image.createImage("/menu/child.png");
            }
            if (wordImage == null) {
                wordImage = GraphicsUtil.loadImage("/word.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        state = STATE_FINISH;
    }

    /**
     * Play-state keys in three exclusive branches: normal play, map browsing, and dialog. The
     * final check runs after any of them, so -6 opens the in-game menu from play or browsing but
     * not while a dialog holds input.
     */
    private void handleGameKey(int keyCode) {
        if (!inputLocked && !pausedByUser) {
            switch (keyCode) {
                case -5:
                    // put down the held tool next to the hero
                    if (toolHeld != null && toolHeld[0] != 0 && hero.moveState == 0) {
                        for (int i = 0; i < tools.length; i++) {
                            if (tools[i].type == 18 && !tools[i].alive) {
                                System.out.println("tool.isAlive = " + tools[i].alive);
                                System.out.println("tool.type = " + tools[i].type);
                                boolean blocked = false;
                                for (int j = 0; j < tools.length; j++) {
                                    if (tools[j].alive && tools[j].type == 34 && hero.action == 14) {
                                        int dx = hero.x - tools[i].x;
                                        int dy = Math.abs(hero.y - tools[i].y);
                                        if (dx < 20 && dy == 100) {
                                            blocked = true;
                                            break;
                                        }
                                    }
                                }
                                if (!blocked) {
                                    tools[i].alive = true;
                                    tools[i].fixed = false;
                                    tools[i].type = 21;
                                    tools[i].frameCount = 1;
                                    tools[i].width = 20;
                                    tools[i].height = 20;
                                    tools[i].setInsets(new int[]{0, 0, 0, 2});
                                    tools[i].weight = 1;
                                    if (hero.action == 14) {
                                        tools[i].setPosition(hero.x - 20, hero.y);
                                    }
                                    if (hero.action == 15) {
                                        tools[i].setPosition(hero.x + 20, hero.y);
                                    }
                                    toolHeld[0] = 0;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case -4:
                    // Direction keys only record the request; updateHero acts on it at the next
                    // grid point.
                    moveDirection = -4;
                    break;
                case -3:
                    moveDirection = -3;
                    break;
                case -2:
                    moveDirection = -2;
                    break;
                case -1:
                    moveDirection = -1;
                    break;
                case KEY_POUND:
                    // '#' switches between play and map browsing; '*' restarts the level.
                    pausedByUser = !pausedByUser;
                    break;
                case KEY_STAR:
                    loadLevel();
                    break;
                default:
                    break;
            }
        } else if (pausedByUser) {
            switch (keyCode) {
                // Browse keys map -1 to -4 onto heldDirection 0 to 3 (up, down, left, right),
                // which the run loop turns into camera movement.
                case -4:
                    heldDirection = 3;
                    break;
                case -3:
                    heldDirection = 2;
                    break;
                case -2:
                    heldDirection = 1;
                    break;
                case -1:
                    heldDirection = 0;
                    break;
                case KEY_POUND:
                    pausedByUser = !pausedByUser;
                    break;
                default:
                    break;
            }
        } else if ((keyCode == -5 || keyCode == -2) && !dialogManager.advance()) {
            inputLocked = false;
            if (dialogManager.current == 5) {
                hero.alive = true;
                startQuiz();
            }
        }
        if (!inputLocked && keyCode == -6) {
            state = STATE_GAMEMENU;
            backState = STATE_GAME;
        }
    }

    /**
     * Centres the camera on a map point and clamps it to the map: cameraX is x - 120, at least 0
     * and at most pixelWidth - 240. x 500 on a 600-px-wide map gives 380, clamped to 360. The
     * upper clamp runs last, so a map narrower than the screen leaves a negative camera. y works
     * the same with 160 and 320.
     */
    private void centerCamera(int x, int y) {
        if (x > screenWidth / 2) {
            gameMap.cameraX = x - screenWidth / 2;
        } else {
            gameMap.cameraX = 0;
        }
        if (gameMap.cameraX > TileMap.pixelWidth - screenWidth) {
            gameMap.cameraX = TileMap.pixelWidth - screenWidth;
        }
        if (y > screenHeight / 2) {
            gameMap.cameraY = y - screenHeight / 2;
        } else {
            gameMap.cameraY = 0;
        }
        if (gameMap.cameraY > TileMap.pixelHeight - screenHeight) {
            gameMap.cameraY = TileMap.pixelHeight - screenHeight;
        }
    }

    /**
     * Sends the hero into dropping-in state 6 with action 13. He starts 40 px above the start tool
     * and moves down to it, and updateHero stops him once he reaches startY or stands on
     * something. The sliding and rolling flags are cleared so no earlier motion carries over.
     */
    private void resetHero() {
        hero.moveState = 6;
        hero.setPosition(startX, startY - 40);
        hero.moveTo(startX, startY, 0, 4);
        hero.setAction((byte) 13);
        hero.rolling = false;
        hero.sliding = false;
    }

    /**
     * Overlap test on the boxes from getBounds; the arithmetic pairs indexes 0-1 as the x edges
     * and 2-3 as the y edges. First check: on both axes the centres are strictly closer than half
     * the summed sizes. Boxes 0..20 and 20..40 have centres 20 apart and a half-sum of 20, so they
     * fail it. Second check: true when either x edge matches and the first box's top or bottom
     * lies strictly inside the second's y range.
     */
    private static boolean isTouching(Entity entity1, Entity entity2) {
        int[] bounds1 = entity1.getBounds();
        int[] bounds2 = entity2.getBounds();
        if (Math.abs((bounds1[0] + bounds1[1]) / 2 - (bounds2[0] + bounds2[1]) / 2)
                < Math.abs((bounds1[1] - bounds1[0] + bounds2[1] - bounds2[0]) / 2)
                && Math.abs((bounds1[2] + bounds1[3]) / 2 - (bounds2[2] + bounds2[3]) / 2)
                < Math.abs((bounds1[3] - bounds1[2] + bounds2[3] - bounds2[2]) / 2)) {
            return true;
        }
        if (bounds1[0] != bounds2[0] && bounds1[1] != bounds2[1]
                || (bounds1[2] <= bounds2[2] || bounds1[2] >= bounds2[3])
                && (bounds1[3] <= bounds2[2] || bounds1[3] >= bounds2[3])) {
            return false;
        }
        return true;
    }

    /**
     * Looser version of the first overlap check, allowing distance up to half the summed size plus
     * 1, so touching and 1-px-gapped boxes count as near. 20-px boxes at x 0 and 21 have centres
     * 10 and 31, and 21 <= 20 + 1; at x 22 the distance is 22, not near.
     */
    private static boolean isNear(Entity entity1, Entity entity2) {
        int[] bounds1 = entity1.getBounds();
        int[] bounds2 = entity2.getBounds();
        if (Math.abs((bounds1[0] + bounds1[1]) / 2 - (bounds2[0] + bounds2[1]) / 2)
                <= Math.abs((bounds1[1] - bounds1[0] + bounds2[1] - bounds2[0]) / 2) + 1
                && Math.abs((bounds1[2] + bounds1[3]) / 2 - (bounds2[2] + bounds2[3]) / 2)
                <= Math.abs((bounds1[3] - bounds1[2] + bounds2[3] - bounds2[2]) / 2) + 1) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the tile directly below the entity's cell. Codes 1 to 13 and 36 hold up
     * anything; 14, 15 and 16 also hold up a Mover such as the hero. Entities resting on other
     * tools rely on their supported flag instead, which is why callers test both.
     */
    private boolean isSupported(Entity role) {
        int col = TileMap.toCol(role.x);
        int row = TileMap.toRow(role.y);
        boolean flag = false;
        if (TileMap.tileAt(col, row + 1) > 0 && TileMap.tileAt(col, row + 1) < 14
                || role instanceof Mover
                && (TileMap.tileAt(col, row + 1) == 14
                || TileMap.tileAt(col, row + 1) == 15
                || TileMap.tileAt(col, row + 1) == 16
                || TileMap.tileAt(col, row + 1) == 36)
                || TileMap.tileAt(col, row + 1) == 36) {
            flag = true;
        }
        return flag;
    }

    /**
     * Handles things leaving the bottom of the map. When the hero's top reaches pixelHeight minus
     * his height (480 - 35 = 445 on a 480-px map) and no reset is pending, he is frozen in state 6
     * and a 5-tick reset starts; the run loop calls resetHero when it ends. Alive tools below the
     * map are retired.
     */
    private void updateCamera() {
        if (hero.y >= TileMap.pixelHeight - hero.height && resetCountdown == 0) {
            hero.moveState = 6;
            hero.speedY = 0;
            hero.targetY = -1;
            resetCountdown = 5;
        }
        if (tools == null) {
            return;
        }
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].alive && tools[i].y > TileMap.pixelHeight) {
                tools[i].alive = false;
            }
        }
    }

    /**
     * Runs when a button is released. A door of a now-closed set that shares its exact position
     * with another tool is put in state 6. drawGame then plays an effect on it and clears its
     * alive flag.
     */
    private void updateDoors() {
        for (int i = 0; i < tools.length; i++) {
            if ((tools[i].type == 25 || tools[i].type == 26 || tools[i].type == 27) && tools[i].alive
                    && !doorOpen[tools[i].type - 25]) {
                for (int j = 0; j < tools.length; j++) {
                    if (i != j && tools[i].x == tools[j].x && tools[i].y == tools[j].y) {
                        tools[i].moveState = 6;
                    }
                }
            }
        }
    }

    /**
     * Draws the hero's current animation frame, offset (12, 24) from his screen position, or (12,
     * 33) for actions 18 and 19. While dustFrame is 1 to 3 the matching third of huiImage is drawn
     * under him. Each paint advances it, and after frame 3 it returns to 0, which lets updateHero
     * accept moves again.
     */
    private void drawHero(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (hero.action) {
            case 18:
            case 19:
                roleAnim.draw(g, gameMap.screenX(hero.x) + 12, gameMap.screenY(hero.y) + 33,
                        roleAnim.frameOf(hero.getAnimAction(), hero.frame));
                break;
            default:
                roleAnim.draw(g, gameMap.screenX(hero.x) + 12, gameMap.screenY(hero.y) + 24,
                        roleAnim.frameOf(hero.getAnimAction(), hero.frame));
                break;
        }
        if (hero.dustFrame > 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawClip(g, huiImage, gameMap.screenX(hero.x - 5), gameMap.screenY(hero.y + 20), 20,
                    (hero.dustFrame - 1) * huiImage.getWidth() / 3, 0, huiImage.getWidth() / 3, huiImage.getHeight());
            if (++hero.dustFrame == 4) {
                hero.dustFrame = 0;
            }
        }
    }

    /**
     * Draws one tool by type at its screen position. Several types then redraw the solid tile just
     * right of the tool so the wall stays in front of it. Some also advance the tool's frame or
     * retire it here, so this is where those animations progress.
     */
    private void drawTool(Graphics g, int i) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (tools[i].type) {
            case 17:
                // While the hero drops in at the start, effect pieces are stacked every 30 px from
                // the screen top down to the start point, with a final piece at its exact height.
                if (hero.alive && hero.moveState == 6 && hero.x == startX && resetCountdown == 0) {
                    for (int j = 0; j < gameMap.screenY(startY) + 14 - 30; j += 30) {
                        effectAnim.draw(g, gameMap.screenX(startX) + 12, j, effectAnim.frameOf(3, tools[i].getFrame()));
                    }
                    int beamY = gameMap.screenY(startY) + 14;
                    effectAnim.draw(g, gameMap.screenX(startX) + 12, beamY, effectAnim.frameOf(3, tools[i].getFrame()));
                    return;
                }
                break;
            case 18:
                // A collected item (state 6) plays effect animation 0, one frame per paint, and is
                // retired at frameCount; a retired item is what the drop key revives. Otherwise
                // frame 1 of toolImage is drawn.
                if (tools[i].moveState == 6) {
                    effectAnim.draw(g, gameMap.screenX(tools[i].x + 6), gameMap.screenY(tools[i].y) + 5 + 10,
                            effectAnim.frameOf(0, tools[i].frame));
                    if (++tools[i].frame == tools[i].frameCount) {
                        tools[i].frame = 0;
                        tools[i].alive = false;
                        return;
                    }
                    break;
                }
                GraphicsUtil.drawClip(g, toolImage, gameMap.screenX(tools[i].x), gameMap.screenY(tools[i].y) + 5, 20,
                        toolImage.getWidth() / 3, 0, toolImage.getWidth() / 3, toolImage.getHeight());
                return;
            case 19:
                GraphicsUtil.drawClip(g, ballImage, gameMap.screenX(tools[i].x - 1), gameMap.screenY(tools[i].y) + 5, 20,
                        tools[i].frame * ballImage.getWidth() / 4, 0, ballImage.getWidth() / 4, ballImage.getHeight());
                // If the column just right of the ball holds a solid tile (1 to 13), that tile is
                // redrawn over the ball.
                if (TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) > 0
                        && TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) < 14) {
                    gameMap.drawTile(g, (tools[i].x + tools[i].width - 1) / 20 + 1, TileMap.toRow(tools[i].y));
                    return;
                }
                break;
            case 20:
                GraphicsUtil.drawClip(g, pigImage, gameMap.screenX(tools[i].x - 4), gameMap.screenY(tools[i].y) + 1, 20,
                        pigImage.getWidth() / 2, 0, pigImage.getWidth() / 2, pigImage.getHeight());
                if (TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) > 0
                        && TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) < 14) {
                    gameMap.drawTile(g, (tools[i].x + tools[i].width - 1) / 20 + 1, TileMap.toRow(tools[i].y));
                    gameMap.drawTile(g, (tools[i].x + tools[i].width - 1) / 20 + 1, TileMap.toRow(tools[i].y + 20));
                    return;
                }
                break;
            case 21:
                GraphicsUtil.drawClip(g, pigImage, gameMap.screenX(tools[i].x - 4), gameMap.screenY(tools[i].y) + 1, 20,
                        0, 0, pigImage.getWidth() / 2, pigImage.getHeight());
                if (TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) > 0
                        && TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) < 14) {
                    gameMap.drawTile(g, (tools[i].x + tools[i].width - 1) / 20 + 1, TileMap.toRow(tools[i].y));
                    gameMap.drawTile(g, (tools[i].x + tools[i].width - 1) / 20 + 1, TileMap.toRow(tools[i].y + 20));
                    return;
                }
                break;
            case 22: {
                // The slab's frame follows its damage, 0 to 2: frames 0, 1, 2 of the five while
                // moving left (state 3), otherwise 0, 3, 4.
                if (tools[i].moveState == 3) {
                    int[] frames = {0, 1, 2};
                    GraphicsUtil.drawClip(g, tanImage, gameMap.screenX(tools[i].x), gameMap.screenY(tools[i].y) - 5, 20,
                            frames[tools[i].damage] * tanImage.getWidth() / 5, 0, tanImage.getWidth() / 5, tanImage.getHeight());
                    return;
                }
                int[] frames = {0, 3, 4};
                try {
                    GraphicsUtil.drawClip(g, tanImage, gameMap.screenX(tools[i].x), gameMap.screenY(tools[i].y) - 5, 20,
                            frames[tools[i].damage] * tanImage.getWidth() / 5, 0, tanImage.getWidth() / 5, tanImage.getHeight());
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            case 23:
            case 24:
                // Type 23 shows the second half of magnetImage and type 24 the first.
                GraphicsUtil.drawClip(g, magnetImage, gameMap.screenX(tools[i].x - 1), gameMap.screenY(tools[i].y) + 8, 20,
                        (1 - (tools[i].type - 23)) * magnetImage.getWidth() / 2, 0, magnetImage.getWidth() / 2,
                        magnetImage.getHeight());
                if (TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) > 0
                        && TileMap.tileAt((tools[i].x + tools[i].width) / 20 + 1, TileMap.toRow(tools[i].y)) < 14) {
                    gameMap.drawTile(g, (tools[i].x + tools[i].width - 1) / 20 + 1, TileMap.toRow(tools[i].y));
                    return;
                }
                break;
            case 25:
            case 26:
            case 27:
                // Every door not in state 6 shows its frame from doorZamenImage. A closed one also
                // shows its third of doorTxImage twice, one band apart inside a one-band clip, so
                // the strip appears to scroll without a gap.
                if (tools[i].moveState != 6) {
                    GraphicsUtil.drawClip(g, doorZamenImage, gameMap.screenX(tools[i].x) + 5, gameMap.screenY(tools[i].y) - 8, 20,
                            (tools[i].type - 25) * doorZamenImage.getWidth() / 3, 0, doorZamenImage.getWidth() / 3,
                            doorZamenImage.getHeight());
                    if (!doorOpen[tools[i].type - 25]) {
                        // scrolling light strip, drawn twice so it wraps around
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.clipRect(gameMap.screenX(tools[i].x) + 3, gameMap.screenY(tools[i].y) + 8, doorTxImage.getWidth(),
                                doorTxImage.getHeight() / 3);
                        g.drawImage(doorTxImage, gameMap.screenX(tools[i].x) + 3,
                                gameMap.screenY(tools[i].y) + 8 + doorAnimY - doorTxImage.getHeight() / 3
                                - (tools[i].type - 25) * doorTxImage.getHeight() / 3, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.clipRect(gameMap.screenX(tools[i].x) + 3, gameMap.screenY(tools[i].y) + 8, doorTxImage.getWidth(),
                                doorTxImage.getHeight() / 3);
                        g.drawImage(doorTxImage, gameMap.screenX(tools[i].x) + 3,
                                gameMap.screenY(tools[i].y) + 8 + doorAnimY - 1
                                - (tools[i].type - 25) * doorTxImage.getHeight() / 3, 20);
                        if (++doorAnimY == doorTxImage.getHeight() / 3) {
                            doorAnimY = 0;
                            return;
                        }
                    }
                }
                break;
            case 28:
            case 29:
            case 30: {
                // doorButtonImage is a grid of 2 columns by 3 rows. The row is the button set
                // (type - 28), and the column is 0 when closed and 1 when open. An open type-29
                // button gives index 3: column 1, row 1.
                int index = (tools[i].type - 28 << 1) + (doorOpen[tools[i].type - 28] ? 1 : 0);
                GraphicsUtil.drawClip(g, doorButtonImage, gameMap.screenX(tools[i].x), gameMap.screenY(tools[i].y) + 16, 20,
                        (index % 2 == 0 ? 0 : 1) * doorButtonImage.getWidth() / 2,
                        index / 2 * doorButtonImage.getHeight() / 3, doorButtonImage.getWidth() / 2,
                        doorButtonImage.getHeight() / 3);
                return;
            }
            case 32:
                // Loops milkImage's three frames, one per paint, drawn 10 px left and 33 px above
                // the tool's cell.
                GraphicsUtil.drawClip(g, milkImage, gameMap.screenX(tools[i].x - 10), gameMap.screenY(tools[i].y) - 33, 20,
                        tools[i].frame * milkImage.getWidth() / 3, 0, milkImage.getWidth() / 3, milkImage.getHeight());
                if (++tools[i].frame == tools[i].frameCount) {
                    tools[i].frame = 0;
                    return;
                }
                break;
            case 34:
                // The hanging rope is tiled down from ropeY and clipped to stop 33 px above the
                // bar's y. A bar at y 120 with 20-px pieces gets pieces at 20, 40 and 60 and a
                // 7-px piece at 80.
                for (int ropeTop = ropeY; ropeTop < tools[i].y - 33; ropeTop += rope2Image.getHeight()) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.clipRect(gameMap.screenX(tools[i].x) + barImage.getWidth() / 2 - 4, gameMap.screenY(ropeTop),
                            rope2Image.getWidth(), Math.min(rope2Image.getHeight(), tools[i].y - 33 - ropeTop));
                    g.drawImage(rope2Image, gameMap.screenX(tools[i].x) + barImage.getWidth() / 2 - 4,
                            gameMap.screenY(ropeTop), 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(barImage, gameMap.screenX(tools[i].x) - 10, gameMap.screenY(tools[i].y) - 33, 20);
                if (TileMap.tileAt((tools[i].x + tools[i].width + 20) / 20 + 1, TileMap.toRow(tools[i].y)) > 0
                        && TileMap.tileAt((tools[i].x + tools[i].width + 20) / 20 + 1, TileMap.toRow(tools[i].y)) < 14) {
                    gameMap.drawTile(g, (tools[i].x + tools[i].width + 20 - 1) / 20 + 1, TileMap.toRow(tools[i].y));
                    return;
                }
                break;
            case 35:
                GraphicsUtil.drawClip(g, toolImage, gameMap.screenX(tools[i].x), gameMap.screenY(tools[i].y) + 5, 20,
                        0, 0, toolImage.getWidth() / 3, toolImage.getHeight());
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame of play: map, tools, hero, rope, chaser and overlays. The hero is drawn
     * once, just before the first non-door tool that is higher than him or to his right on his
     * row. Tools lower on the map come before him and the rest cover him.
     */
    private void drawGame(Graphics g) {
        boolean show = true;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        TileMap.drawMap(g);
        // doors and buttons first, then the other tools
        int[] idx = new int[tools.length];
        int doorCount = 0;
        int j = 0;
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].type >= 25 && tools[i].type <= 30) {
                idx[j] = i;
                j++;
                doorCount++;
            }
        }
        int k = 0;
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].type < 25 || tools[i].type > 30) {
                idx[k + doorCount] = i;
                k++;
            }
        }
        // descending by y
        for (int i = doorCount; i < tools.length; i++) {
            for (int m = i + 1; m < tools.length; m++) {
                if (tools[idx[i]].y < tools[idx[m]].y) {
                    int tmp = idx[i];
                    idx[i] = idx[m];
                    idx[m] = tmp;
                }
            }
        }
        // ascending by x within the same row
        for (int i = doorCount; i < tools.length; i++) {
            // The list is already in descending y, so the inner loop continues only through equal
            // y values. It puts each row in x order without disturbing the rows.
            for (int m = i + 1; m < tools.length && tools[idx[i]].y <= tools[idx[m]].y; m++) {
                if (tools[idx[i]].y == tools[idx[m]].y && tools[idx[i]].x > tools[idx[m]].x) {
                    int tmp = idx[i];
                    idx[i] = idx[m];
                    idx[m] = tmp;
                }
            }
        }
        for (int i = 0; i < tools.length; i++) {
            if (tools[idx[i]].alive) {
                if (hero.alive
                        && (hero.y == tools[idx[i]].y && hero.x < tools[idx[i]].x || hero.y > tools[idx[i]].y)
                        && show && i >= doorCount) {
                    drawHero(g);
                    show = false;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Ladder tiles (36) in the hero's cell and the cells above and below are drawn
                    // over him, with any solid tile just to their right, so he appears behind the
                    // ladder.
                    if (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 36) {
                        g.drawImage(ladderImage, gameMap.screenX(TileMap.toCol(hero.x) * 20) - 2,
                                gameMap.screenY(TileMap.toRow(hero.y) * 20) + 3, 20);
                        if (TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y)) > 0
                                && TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y)) < 14) {
                            gameMap.drawTile(g, TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y));
                        }
                    }
                    if (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y - 20)) == 36) {
                        g.drawImage(ladderImage, gameMap.screenX(TileMap.toCol(hero.x) * 20) - 2,
                                gameMap.screenY(TileMap.toRow(hero.y - 20) * 20) + 3, 20);
                        if (TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y - 20)) > 0
                                && TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y - 20)) < 14) {
                            gameMap.drawTile(g, TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y - 20));
                        }
                    }
                    if (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y + 20)) == 36) {
                        g.drawImage(ladderImage, gameMap.screenX(TileMap.toCol(hero.x) * 20) - 2,
                                gameMap.screenY(TileMap.toRow(hero.y + 20) * 20) + 3, 20);
                        if (TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y + 20)) > 0
                                && TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y + 20)) < 14) {
                            gameMap.drawTile(g, TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y + 20));
                        }
                    }
                    // On a climbable tile (36, 14, 15 or 16), solid tiles just right of his right
                    // edge are redrawn in the row above and his own row, so they cover him.
                    if ((TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 36
                            || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 14
                            || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 15
                            || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 16)
                            && (TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y)) > 0
                            && TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y)) < 14
                            || TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y - 20)) > 0
                            && TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y - 20)) < 14
                            || TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y + 20)) > 0
                            && TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y + 20)) < 14)) {
                        gameMap.drawTile(g, (hero.x + hero.width - 1) / 20 + 1, TileMap.toRow(hero.y - 20));
                        gameMap.drawTile(g, (hero.x + hero.width - 1) / 20 + 1, TileMap.toRow(hero.y));
                    }
                }
                drawTool(g, idx[i]);
            }
        }
        // Doors get a second pass after all tools. A door in state 6 plays effect animation 1 and
        // is retired at frameCount. Any other door is drawn again at offset (-5, 0) instead of
        // (+5, -8), over the tools beside it.
        for (int i = 0; i < doorCount; i++) {
            if (tools[idx[i]].alive && (tools[idx[i]].type == 25 || tools[idx[i]].type == 26 || tools[idx[i]].type == 27)) {
                if (tools[idx[i]].moveState == 6) {
                    effectAnim.draw(g, gameMap.screenX(tools[idx[i]].x + 6), gameMap.screenY(tools[idx[i]].y) + 5 + 10,
                            effectAnim.frameOf(1, tools[idx[i]].frame));
                    if (++tools[idx[i]].frame == tools[idx[i]].frameCount) {
                        tools[idx[i]].frame = 0;
                        tools[idx[i]].alive = false;
                    }
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsUtil.drawClip(g, doorZamenImage, gameMap.screenX(tools[idx[i]].x) - 5,
                            gameMap.screenY(tools[idx[i]].y), 20,
                            (tools[idx[i]].type - 25) * doorZamenImage.getWidth() / 3, 0,
                            doorZamenImage.getWidth() / 3, doorZamenImage.getHeight());
                }
            }
        }
        // If no tool triggered the hero's slot, he is drawn after all tools.
        if (hero.alive && show) {
            drawHero(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 36) {
                g.drawImage(ladderImage, gameMap.screenX(TileMap.toCol(hero.x) * 20) - 2,
                        gameMap.screenY(TileMap.toRow(hero.y) * 20) + 3, 20);
                if (TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y)) > 0
                        && TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y)) < 14) {
                    gameMap.drawTile(g, TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y));
                }
            }
            if (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y - 20)) == 36) {
                g.drawImage(ladderImage, gameMap.screenX(TileMap.toCol(hero.x) * 20) - 2,
                        gameMap.screenY(TileMap.toRow(hero.y - 20) * 20) + 3, 20);
                if (TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y - 20)) > 0
                        && TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y - 20)) < 14) {
                    gameMap.drawTile(g, TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y - 20));
                }
            }
            if (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y + 20)) == 36) {
                g.drawImage(ladderImage, gameMap.screenX(TileMap.toCol(hero.x) * 20) - 2,
                        gameMap.screenY(TileMap.toRow(hero.y + 20) * 20) + 3, 20);
                if (TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y + 20)) > 0
                        && TileMap.tileAt(TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y + 20)) < 14) {
                    gameMap.drawTile(g, TileMap.toCol(hero.x) + 1, TileMap.toRow(hero.y + 20));
                }
            }
            if ((TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 36
                    || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 14
                    || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 15
                    || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 16)
                    && (TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y)) > 0
                    && TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y)) < 14
                    || TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y - 20)) > 0
                    && TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y - 20)) < 14
                    || TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y + 20)) > 0
                    && TileMap.tileAt((hero.x + hero.width) / 20 + 1, TileMap.toRow(hero.y + 20)) < 14)) {
                gameMap.drawTile(g, (hero.x + hero.width - 1) / 20 + 1, TileMap.toRow(hero.y - 20));
                gameMap.drawTile(g, (hero.x + hero.width - 1) / 20 + 1, TileMap.toRow(hero.y));
            }
        }
        // The top rope runs at ropeY from the middle of the left bar to the middle of the right
        // bar, tiled in rope1Image pieces with the last clipped to fit. Frame 0 of gearImage is
        // drawn at each end.
        if (ropePair != null) {
            for (int s = tools[ropePair[0]].x + barImage.getWidth() / 2 - 4;
                    s < tools[ropePair[1]].x + barImage.getWidth() / 2 - 4; s += rope1Image.getWidth()) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(gameMap.screenX(s), gameMap.screenY(ropeY),
                        Math.min(rope1Image.getWidth(), tools[ropePair[1]].x + barImage.getWidth() / 2 - 4 - s),
                        rope1Image.getHeight());
                g.drawImage(rope1Image, gameMap.screenX(s), gameMap.screenY(ropeY), 20);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawClip(g, gearImage, gameMap.screenX(tools[ropePair[0]].x + barImage.getWidth() / 2 - 9),
                    gameMap.screenY(ropeY - 4), 20, 0, 0, gearImage.getWidth() / 2, gearImage.getHeight());
            GraphicsUtil.drawClip(g, gearImage, gameMap.screenX(tools[ropePair[1]].x + 9), gameMap.screenY(ropeY - 4), 20,
                    0, 0, gearImage.getWidth() / 2, gearImage.getHeight());
        }
        if (chaser != null) {
            daimonAnim.draw(g, gameMap.screenX(chaser.x) + 12, gameMap.screenY(chaser.y) + 10,
                    daimonAnim.frameOf(chaser.getAnimAction(), chaser.getFrame()));
        }
        drawHpBar(g);
        drawLevelNumber(g);
        if (inputLocked) {
            try {
                // The dialog is drawn over play only while it holds the keys; a paint error there
                // is ignored.
                dialogManager.paint(g);
            } catch (Exception e) {
            }
        }
        if (timeOut) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // wordImage holds 4 rows. Row 2 is drawn on timeout, and row 1 on the finish screen in
            // drawFinish.
            GraphicsUtil.drawClip(g, wordImage, screenWidth / 2 - wordImage.getWidth() / 2, screenHeight / 2, 20, 0,
                    2 * wordImage.getHeight() / 4, wordImage.getWidth(), wordImage.getHeight() / 4);
        }
        if (pausedByUser) {
            // arrows show where the map can still be scrolled
            if (gameMap.cameraY + screenHeight < TileMap.pixelHeight) {
                g.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawClip(g, arrowHintImage, screenWidth / 2 - arrowHintImage.getWidth() / 8, screenHeight - 20,
                        20, arrowHintImage.getWidth() / 4, 0, arrowHintImage.getWidth() / 4, arrowHintImage.getHeight());
            }
            if (gameMap.cameraY > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawClip(g, arrowHintImage, screenWidth / 2, 8, 20, 0, 0, arrowHintImage.getWidth() / 4,
                        arrowHintImage.getHeight());
            }
            if (gameMap.cameraX + screenWidth < TileMap.pixelWidth) {
                g.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawClip(g, arrowHintImage, screenWidth - 20, screenHeight / 2, 20,
                        3 * arrowHintImage.getWidth() / 4, 0, arrowHintImage.getWidth() / 4, arrowHintImage.getHeight());
            }
            if (gameMap.cameraX > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawClip(g, arrowHintImage, 8, screenHeight / 2, 20, 2 * arrowHintImage.getWidth() / 4, 0,
                        arrowHintImage.getWidth() / 4, arrowHintImage.getHeight());
            }
        }
    }

    /**
     * Draws currentLevel digit by digit from a ten-frame strip, each 2 px after the last from x
     * 204. Level 12 draws frame 1 and then frame 2.
     */
    private void drawLevelNumber(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(stateBackImage, 162, 10, 0);
        String digits = String.valueOf(currentLevel);
        int[] num = new int[digits.length()];
        int imageW = stageNumImage.getWidth() / 10;
        int imageH = stageNumImage.getHeight();
        for (int h = 0; h < num.length; h++) {
            num[h] = digits.charAt(h) - '0';
            GraphicsUtil.drawClip(g, stageNumImage, 204 + (imageW + 2) * h, 18, 0, num[h] * imageW, 0, imageW, imageH);
        }
    }

    /**
     * The bar shrinks with elapsedTime: the visible width is W - W*elapsed/200000, computed in
     * long. At 50 s a 100-px bar shows 75 px, and at the 200 s clamp it shows nothing.
     */
    private void drawHpBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(hpBackImage, 6, 4, 20);
        g.clipRect(24, 17, (int) (hpImage.getWidth() - hpImage.getWidth() * elapsedTime / 200000L), hpImage.getHeight());
        g.drawImage(hpImage, 24, 17, 20);
    }

    /**
     * Draws the stage map: each routePoints entry gets an open or closed point by maxPassedLevel,
     * and currentLevel's point gets the selection mark, anchored TOP|LEFT.
     */
    private void drawStageMenu(Graphics g) {
        g.drawImage(menuBackImage, 0, 0, 0);
        for (int i = 0; i < routePoints.length; i++) {
            if (i <= maxPassedLevel - 1) {
                // Open points cover levels up to maxPassedLevel, with index = level - 1.
                g.drawImage(starOpenImage, routePoints[i][0], routePoints[i][1], 20);
            } else {
                g.drawImage(starCloseImage, routePoints[i][0], routePoints[i][1], 20);
            }
            if (i == currentLevel - 1) {
                g.drawImage(selectedImage, routePoints[i][0], routePoints[i][1], 20);
            }
        }
    }

    /**
     * Same map, but the selection goes on the given level, anchored TOP|HCENTER (17) like
     * drawNextStage's own mark.
     */
    private void drawStagePoints(Graphics g, int level) {
        g.drawImage(menuBackImage, 0, 0, 0);
        for (int i = 0; i < routePoints.length; i++) {
            if (i <= maxPassedLevel - 1) {
                g.drawImage(starOpenImage, routePoints[i][0], routePoints[i][1], 20);
            } else {
                g.drawImage(starCloseImage, routePoints[i][0], routePoints[i][1], 20);
            }
            if (i == level - 1) {
                g.drawImage(selectedImage, routePoints[i][0], routePoints[i][1], 17);
            }
        }
    }

    /**
     * Works on index currentLevel, which is the next level's point because routePoints is indexed
     * by level minus one. Until run raises maxPassedLevel on tick 12, drawStagePoints still shows
     * that point as closed, so the open image is drawn over it explicitly. Tick 12 is never
     * painted here, because run loads the next level on that tick.
     */
    private void drawNextStage(Graphics g) {
        drawStagePoints(g, currentLevel);
        int frameW = starImage.getWidth();
        // starImage is a column of 4 frames. Frames 0 to 3 play on ticks 1 to 4, and 3 to 0 on
        // ticks 5 to 8.
        int frameH = starImage.getHeight() >> 2;
        int stageIndex = currentLevel;
        // These offsets centre a star frame over a point image, (frameW - pointW) >> 1, the shift
        // applying after the subtraction.
        int starCloseX = frameW - starCloseImage.getWidth() >> 1;
        int starCloseY = frameH - starCloseImage.getHeight() >> 1;
        int starOpenX = frameW - starOpenImage.getWidth() >> 1;
        int starOpenY = frameH - starOpenImage.getHeight() >> 1;
        // the next stage point lights up, then the selection moves onto it
        if (stepCounter <= 4) {
            GraphicsUtil.drawClip(g, starImage, routePoints[stageIndex][0] - starCloseX,
                    routePoints[stageIndex][1] - starCloseY, 0, 0, frameH * (stepCounter - 1), frameW, frameH);
        } else if (stepCounter > 4 && stepCounter < 9) {
            g.drawImage(starOpenImage, routePoints[stageIndex][0], routePoints[stageIndex][1], 20);
            GraphicsUtil.drawClip(g, starImage, routePoints[stageIndex][0] - starOpenX,
                    routePoints[stageIndex][1] - starOpenY, 0, 0, frameH * (8 - stepCounter), frameW, frameH);
        } else if (stepCounter == 9) {
            g.drawImage(starOpenImage, routePoints[stageIndex][0], routePoints[stageIndex][1], 20);
        } else if (stepCounter >= 10 && stepCounter < 12) {
            drawStagePoints(g, currentLevel + 1);
            g.drawImage(starOpenImage, routePoints[stageIndex][0], routePoints[stageIndex][1], 20);
            g.drawImage(selectedImage, routePoints[stageIndex][0], routePoints[stageIndex][1], 17);
        }
    }

    /**
     * Closing screen: background, child at its resting y 193, and the second of wordImage's four
     * rows centred 100 px down.
     */
    private void drawFinish(Graphics g) {
        g.drawImage(backImage, 0, 0, 0);
        int childX = screenWidth - childImage.getWidth() >> 1;
        g.drawImage(childImage, childX, childY[1], 20);
        GraphicsUtil.drawClip(g, wordImage, screenWidth - wordImage.getWidth() >> 1, 100, 0, 0,
                1 * wordImage.getHeight() / 4, wordImage.getWidth(), wordImage.getHeight() / 4);
    }

    /**
     * The loading bar is hpImage clipped to loadStep/20 of its width, half at step 10. It tracks
     * steps, not time.
     */
    private void drawLoading(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, 3);
        int barWidth = hpImage.getWidth() * loadStep / 20;
        g.clipRect(screenWidth / 2 - 22, screenHeight / 2 + 3, barWidth, hpImage.getHeight());
        g.drawImage(hpImage, screenWidth / 2 - 22, screenHeight / 2 + 1, 20);
    }

    /**
     * Draws the about text in fixed 20-px rows from y = textOffset, clipped to 220 by 220 at (x,
     * y). It also sets hasMoreText for the next key: below -250 the end counts as reached and the
     * arrow moves from the bottom to the top. From 50, sixteen down presses reach -270, and the
     * next press returns to 50.
     */
    private void drawScrollText(Graphics g, String[] text, int x, int y, int dialogW, int dialogH, int textOffset) {
        g.setClip(x, y, 220, 280);
        g.setColor(0);
        g.setFont(HelpText.smallFont);
        g.setClip(x, y, 220, 220);
        for (int i = 0; i < text.length - 1; i++) {
            g.drawString(text[i], x, textOffset + i * 20, 20);
        }
        if (textOffset < -250) {
            hasMoreText = false;
            g.clipRect(screenWidth / 2 - 10, y, 11, 6);
            g.drawImage(arrowImage, screenWidth / 2 - 10, y, 20);
            return;
        }
        g.clipRect(screenWidth / 2 - 5, y + 280 - 40 - 5 - 20, 11, 16);
        g.drawImage(arrowImage, screenWidth / 2 - 5, y + 280 - 45 - 5 - 20, 20);
        hasMoreText = true;
    }

    /**
     * Wraps the help lines into rows fontHeight apart, from y = scrollOffset to just above the box
     * bottom less 12 px. A row takes characters until their count times sampleCharWidth reaches
     * startX + 120, which is 150 here. With a sample width of 12 that is 13 characters, since 12
     * give only 144. A line counts as done once idx reaches its length minus one. Arrows show text
     * above the box and lines still left, and hasMoreText records the latter.
     */
    private void drawWrappedText(Graphics g, String[] lines, int startX, int startY, int dialogW, int dialogH, int scrollOffset) {
        g.setClip(startX, startY, 180, 260);
        g.setColor(0);
        g.setFont(HelpText.smallFont);
        int lineIndex = 0;
        int idx = 0;
        for (int drawY = scrollOffset; drawY < startY + 260 - 12 - HelpText.fontHeight; drawY += HelpText.fontHeight) {
            int drawX = startX;
            int charCount = 0;
            while (drawX < startX + 180 - 60 && idx + charCount != lines[lineIndex].length()) {
                charCount++;
                drawX = lines[lineIndex].substring(idx, idx + charCount).length() * HelpText.sampleCharWidth;
            }
            g.drawString(lines[lineIndex].substring(idx, idx + charCount), startX, drawY, 20);
            idx += charCount;
            if (idx >= lines[lineIndex].length() - 1) {
                lineIndex++;
                idx = 0;
                if (lineIndex == lines.length) {
                    break;
                }
            }
        }
        if (scrollOffset < startY) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(screenWidth / 2 - 5, startY - 15, 11, 6);
            g.drawImage(arrowImage, screenWidth / 2 - 5, startY - 15, 20);
        }
        if (lineIndex < lines.length - 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(screenWidth / 2 - 5, startY + 260 - 12, 11, 6);
            g.drawImage(arrowImage, screenWidth / 2 - 5, startY + 260 - 12 - 5, 20);
            hasMoreText = true;
            return;
        }
        hasMoreText = false;
    }

    /**
     * Tiles backButton in 36-px steps over a grid of 10 rows by 8 columns starting one tile
     * off-screen at (-36, -36). The grid is shifted by bgOffset on both axes, so the pattern
     * drifts one pixel diagonally per call and repeats every 36 calls.
     */
    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight / 36 + 2; i++) {
            for (int j = 0; j < screenWidth / 36 + 2; j++) {
                g.drawImage(backButton, (j - 1) * 36 + bgOffset, (i - 1) * 36 + bgOffset, 20);
            }
        }
        bgOffset++;
        if (bgOffset == 36) {
            bgOffset = 0;
        }
    }

    /**
     * Draws a nine-slice box from bgImage. The 10 px corners stay fixed, and the edges and middle
     * are tiled in pieces of the image size minus 20, with the last piece cut to fit.
     */
    private void drawFrame(Graphics g, int dialogX, int dialogY, int dialogW, int dialogH) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRegion(bgImage, 0, 0, 10, 10, 0, dialogX, dialogY, 20);
        g.drawRegion(bgImage, bgImage.getWidth() - 10, 0, 10, 10, 0, dialogX + dialogW - 10, dialogY, 20);
        g.drawRegion(bgImage, 0, bgImage.getHeight() - 10, 10, 10, 0, dialogX, dialogY + dialogH - 10, 20);
        g.drawRegion(bgImage, bgImage.getWidth() - 10, bgImage.getHeight() - 10, 10, 10, 0, dialogX + dialogW - 10,
                dialogY + dialogH - 10, 20);
        // With a 40-px-wide bgImage each middle piece is 20 px, so a 130-px box fills its 110-px
        // inner width with five full pieces and one of 10 px. The top edge, bottom edge and centre
        // are drawn per column, each clipped to the piece.
        for (int x = dialogX + 10; x < dialogX + dialogW - 10; x += bgImage.getWidth() - 20) {
            int barWidth = bgImage.getWidth() - 20;
            if (x + barWidth > dialogX + dialogW - 10) {
                barWidth = dialogX + dialogW - 10 - x;
            }
            g.setClip(0, 0, dialogX + dialogW, dialogY + dialogH);
            g.clipRect(x, dialogY, barWidth, dialogH);
            g.drawRegion(bgImage, 10, 0, bgImage.getWidth() - 20, 10, 0, x, dialogY, 20);
            g.drawRegion(bgImage, 10, bgImage.getHeight() - 10, bgImage.getWidth() - 20, 10, 0, x, dialogY + dialogH - 10, 20);
            for (int y = dialogY + 10; y < dialogY + dialogH - 10; y += bgImage.getHeight() - 20) {
                int paneH = bgImage.getHeight() - 20;
                if (y + paneH > dialogY + dialogH - 10) {
                    paneH = dialogY + dialogH - 10 - y;
                }
                g.setClip(0, 0, dialogX + dialogW, dialogY + dialogH);
                g.clipRect(x, y, barWidth, paneH);
                g.drawRegion(bgImage, 10, 10, bgImage.getWidth() - 20, bgImage.getHeight() - 20, 0, x, y, 20);
            }
        }
        // The left and right edges follow in the same vertical steps, clipped to the box.
        for (int y = dialogY + 10; y < dialogY + dialogH - 10; y += bgImage.getHeight() - 20) {
            int sideH = bgImage.getHeight() - 20;
            if (y + sideH > dialogY + dialogH - 10) {
                sideH = dialogY + dialogH - 10 - y;
            }
            g.setClip(dialogX, dialogY, dialogW, dialogH);
            g.clipRect(dialogX, y, dialogW, sideH);
            g.drawRegion(bgImage, 0, 10, 10, bgImage.getHeight() - 20, 0, dialogX, y, 20);
            g.drawRegion(bgImage, bgImage.getWidth() - 10, 10, 10, bgImage.getHeight() - 20, 0, dialogX + dialogW - 10, y, 20);
        }
    }

    /**
     * The 106 by 174 frame sits at (67, 73), and button rows start at y 106, 20 px apart, each
     * clipped to 81 by 15. Labels come from 14-px bands of menu2Image: rows 0 to 2 show bands 0 to
     * 2, and rows 3 and 4 show bands 4 and 5. The sound row shows band 7 instead when sound is
     * off.
     */
    private void drawGameMenu(Graphics g) {
        drawBackground(g);
        int frameY = (screenHeight - 174) / 2;
        int frameX = (screenWidth - 106) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, frameX, frameY, 106, 174);
        int cursorX = frameX + 26;
        int buttonStartY = frameY + 33;
        int cursorYBase = buttonStartY + 3;
        for (int i = 0; i < 5; i++) {
            // label rows in the strip skip one entry after the sound item
            int idx = i;
            if (i >= 3) {
                idx++;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(screenWidth / 2 - 40, buttonStartY + i * 20, 81, 15);
            g.drawImage(gamemenuButtonImage, screenWidth / 2 - 40, buttonStartY + i * 20, 20);
            if (!soundOn && i == 2) {
                g.drawImage(menu2Image, screenWidth / 2, buttonStartY + 1 + 40 - 98, 17);
            } else {
                g.drawImage(menu2Image, screenWidth / 2, buttonStartY + 1 + i * 20 - idx * 14, 17);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Two hand cursors mark the selected row, each clipped to 7 by 7: one 8 px left of x 93
        // and one near the button's right end.
        g.clipRect(cursorX - 8, cursorYBase + menuRow * 20, 7, 7);
        g.drawImage(gamemenuHandImage, cursorX - 8, cursorYBase + menuRow * 20, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(cursorX + gamemenuButtonImage.getWidth() - 26, cursorYBase + menuRow * 20, 7, 7);
        g.drawImage(gamemenuHandImage, cursorX + gamemenuButtonImage.getWidth() - 26 - 7, cursorYBase + menuRow * 20, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, screenHeight - 15, 15, 15);
        g.drawImage(okImage, 0, screenHeight - 15, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
        g.drawImage(okImage, screenWidth - 30, screenHeight - 15, 20);
    }

    /**
     * Result dialog drawn over the frozen game frame. A right answer shows passImage with frames 2
     * and 0 of the six-frame button strip; a wrong one shows failImage with frames 4 and 0. The
     * two question parts and chosenWord follow in blue, 25 px apart, then the level time in whole
     * seconds: 83450 ms shows as 83.
     */
    private void drawPassDialog(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawGame(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int buttonY = screenHeight / 2 + 55;
        // Uses 320 rather than screenHeight; both are 320 here, and the shift applies after the
        // subtraction.
        int dialogY = 320 - passImage.getHeight() >> 1;
        // questionText must contain '|'. The part after it is drawn first and the part before it
        // second. Without '|', indexOf returns -1 and substring throws.
        String answer = questionText.substring(0, questionText.indexOf('|'));
        String word = questionText.substring(questionText.indexOf('|') + 1);
        int passW = passButtonImage.getWidth() / 6;
        if (answerRight) {
            g.drawImage(passImage, screenWidth / 2, screenHeight / 2, 3);
            GraphicsUtil.drawClip(g, passButtonImage, screenWidth / 2 - 70, buttonY, 20, passW * 2, 0, passW, passButtonImage.getHeight());
            GraphicsUtil.drawClip(g, passButtonImage, screenWidth / 2 + 30, buttonY, 20, passW * 0, 0, passW, passButtonImage.getHeight());
        } else {
            g.drawImage(failImage, screenWidth / 2, screenHeight / 2, 3);
            GraphicsUtil.drawClip(g, passButtonImage, screenWidth / 2 + 30, buttonY, 20, passW * 0, 0, passW, passButtonImage.getHeight());
            GraphicsUtil.drawClip(g, passButtonImage, screenWidth / 2 - 70, buttonY, 20, passW * 4, 0, passW, passButtonImage.getHeight());
        }
        int x = screenWidth / 2 - 22;
        g.setColor(0x0000FF);
        int y = dialogY + 35;
        g.drawString(word, x, y, 20);
        y += 25;
        g.drawString(answer, x, y, 20);
        y += 25;
        g.drawString(chosenWord, x, y, 20);
        g.setColor(0xFFFFFF);
        String seconds = String.valueOf(levelTime / 1000L);
        g.drawString(seconds + "秒", x, buttonY - 23, 20);
    }

    private void drawOverScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(HelpText.smallFont);
        g.setColor(0xFFFFFF);
        g.drawString("state OVER!", screenWidth / 2, 40, 17);
    }

    /**
     * Next grid column in a direction on the 20-px grid: 3 (left) gives the line strictly left of
     * pos and 4 (right) the line strictly right of it. Any other direction gives -1. pos 47 gives
     * 40 and 60; pos 40 gives 20 and 60.
     */
    static int nextGridX(int pos, byte dir) {
        int res = -1;
        if (dir == 3) {
            res = (pos / 20 - (pos % 20 == 0 ? 1 : 0)) * 20;
        }
        if (dir == 4) {
            res = (pos / 20 + 1) * 20;
        }
        return res;
    }

    /**
     * Same rule on y: 2 gives the grid line strictly smaller than pos and 1 the one strictly
     * larger. pos 47 gives 40 and 60, and other directions give -1.
     */
    private static int nextGridY(int pos, byte dir) {
        int res = -1;
        if (dir == 2) {
            res = (pos / 20 - (pos % 20 == 0 ? 1 : 0)) * 20;
        }
        if (dir == 1) {
            res = (pos / 20 + 1) * 20;
        }
        return res;
    }

    /*
     * Resolves a sideways meeting of two entities on the same row; returns true when they interacted.
     */
    private boolean resolveCollision(Entity role, Entity tool) {
        // Only non-negative speeds interact; otherwise nothing happens and false is returned.
        if (role.speed >= 0 && tool.speed >= 0) {
            // A Mover meeting a sliding tool: moving the same way, it is kept 16 px from the tool
            // and slides at the tool's speed. Standing still, it is placed 18 px to one side and
            // sent 12 px further that way, which ends its slide and returns false.
            if (tool.sliding && role instanceof Mover) {
                if (role.moveState == tool.moveState) {
                    if (Math.abs(role.x - tool.x) != 16) {
                        if (role.moveState == 4) {
                            role.x = tool.x - 16;
                        }
                        if (role.moveState == 3) {
                            role.x = tool.x + 16;
                        }
                    }
                    hero.sliding = true;
                    hero.speed = tool.speed;
                } else if (role.speed == 0) {
                    if (role.moveState == 4) {
                        role.x = tool.x + 18;
                        role.moveTo(role.x + 12, hero.y, 4, 0);
                        role.sliding = false;
                        hero.lastDirection = role.moveState;
                        return false;
                    }
                    if (role.moveState == 3) {
                        role.x = tool.x - 18;
                        role.moveTo(role.x - 12, hero.y, 4, 0);
                        hero.lastDirection = role.moveState;
                        role.sliding = false;
                        return false;
                    }
                }
                return true;
            }
            // A moving entity meets a stopped one on the side it is heading to. If that one can be
            // pushed, it is sent to the next grid column: a Mover only when its terrain check
            // passes, any other tool only when pushed by a Mover or when it is a ball (type 19).
            // The pusher stops unless it is a Mover whose terrain check fails. If it cannot be
            // pushed, the pusher stops and a Mover is set back 4 px.
            if (role.speed > 0 && tool.speed == 0) {
                if (role.moveState == 4 && role.x < tool.x) {
                    if (tool.canPush(gameMap, tools, (byte) 4)) {
                        if (tool instanceof Mover ? tool.checkTerrain(gameMap) : role instanceof Mover || tool.type == 19) {
                            tool.moveTo(nextGridX(tool.x, (byte) 4), tool.y, 4, 0);
                        }
                        if (!(role instanceof Mover) || role.checkTerrain(gameMap)) {
                            role.stop();
                        }
                        System.out.println(role.x);
                    } else if (!tool.canPush(gameMap, tools, (byte) 4)) {
                        role.stop();
                        if (role instanceof Mover) {
                            role.x -= 4;
                        }
                    }
                    return true;
                }
                if (role.moveState == 3 && role.x > tool.x) {
                    if (tool.canPush(gameMap, tools, (byte) 3)) {
                        if (tool instanceof Mover ? tool.checkTerrain(gameMap) : role instanceof Mover || tool.type == 19) {
                            tool.moveTo(nextGridX(tool.x, (byte) 3), tool.y, 4, 0);
                        }
                        if (!(role instanceof Mover) || role.checkTerrain(gameMap)) {
                            role.stop();
                        }
                    } else if (!tool.canPush(gameMap, tools, (byte) 3)) {
                        role.stop();
                        if (role instanceof Mover) {
                            role.x += 4;
                        }
                    }
                    return true;
                }
                return false;
            }
            // Both moving. In the same direction a faster follower is slowed to the leader's speed
            // and stops if the leader is blocked. Head-on, both stop.
            if (role.speed > 0 && tool.speed > 0) {
                if (role.moveState == tool.moveState) {
                    if (role.speed > tool.speed && (role.x < tool.x && role.moveState == 4 || role.x > tool.x && role.moveState == 3)) {
                        role.speed = tool.speed;
                    }
                    if (role.x < tool.x && !tool.canPush(gameMap, tools, (byte) 4)
                            || role.x > tool.x && !tool.canPush(gameMap, tools, (byte) 3)) {
                        role.stop();
                    }
                    return true;
                }
                if (role.moveState == 3 && role.x > tool.x || role.moveState == 4 && role.x < tool.x) {
                    role.stop();
                    tool.stop();
                    // snap both to the nearest grid column
                    if (role.x % 20 != 0 && !(role instanceof Mover) && !(tool instanceof Mover)) {
                        // Both snap the same way by their own remainders. A role at 47 and a tool
                        // at 63 go to 40 and 60. A role at 55 rounds both up: 55 to 60, and a tool
                        // at 71 to 80.
                        if (role.x % 20 <= 10) {
                            role.x -= role.x % 20;
                            tool.x -= tool.x % 20;
                        } else {
                            role.x += 20 - role.x % 20;
                            tool.x += 20 - tool.x % 20;
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /*
     * Applies the effects of every tool the hero touches; returns true when the hero is blocked sideways.
     */
    private boolean checkCollisions(boolean isStop) {
        // Without tools nothing blocks the hero, so false is returned.
        if (tools == null) {
            System.out.println("toolList is null ");
            return false;
        }
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].alive) {
                // Only tools isNear the hero are examined. A button the hero held and is no longer
                // near closes in the else branch below.
                if (isNear(hero, tools[i])) {
                    switch (tools[i].type) {
                        case 18:
                            // Touching a type-18 tool on the hero's row fills an empty inventory
                            // slot with 18 and puts the tool in state 6 for its pick-up animation.
                            // A full slot is left as it is, since replaceValue fills only a 0.
                            if (isTouching(hero, tools[i]) && tools[i].y == hero.y) {
                                replaceValue(toolHeld, 18, 0);
                                tools[i].moveState = 6;
                            }
                            break;
                        case 19:
                            // Below a touching ball the hero is marked onMobile. Standing on it,
                            // when it is stopped or under him, he is supported and adds to its
                            // weight. Aligned over a ball that can move right and is not over tile
                            // 4, 5 or 6, he starts riding: ridingIndex records the ball, and he is
                            // sent one column opposite his last step, which updateTools makes the
                            // ball follow.
                            if (hero.y > tools[i].y && isTouching(hero, tools[i])) {
                                hero.onMobile = true;
                            }
                            if (hero.y < tools[i].y && isTouching(hero, tools[i])
                                    && (tools[i].speed == 0 || tools[i].x == hero.x)) {
                                hero.supported = true;
                                tools[i].weight++;
                                if (hero.x == tools[i].x && tools[i].canPush(gameMap, tools, (byte) 4)
                                        && tools[i].tileBelow(gameMap) != 4 && tools[i].tileBelow(gameMap) != 5
                                        && tools[i].tileBelow(gameMap) != 6) {
                                    hero.rolling = true;
                                    hero.ridingIndex = i;
                                    if (hero.lastDirection == 3) {
                                        hero.facingRight = false;
                                        hero.moveTo(nextGridX(hero.x, (byte) 4), hero.y, 4, 0);
                                        hero.setAction((byte) 0);
                                    } else if (hero.lastDirection == 4) {
                                        hero.facingRight = true;
                                        hero.moveTo(nextGridX(hero.x, (byte) 3), hero.y, 4, 0);
                                        hero.setAction((byte) 8);
                                    }
                                }
                            }
                            if (hero.y == tools[i].y) {
                                if (resolveCollision(hero, tools[i])) {
                                    isStop = true;
                                }
                            }
                            break;
                        case 20:
                            // Blocks and magnets carry the hero only when they are not moving, and
                            // count his weight only when he stands exactly on their column.
                            if (hero.y > tools[i].y && isTouching(hero, tools[i])) {
                                hero.onMobile = true;
                            }
                            if (hero.y < tools[i].y && isTouching(hero, tools[i]) && tools[i].speed == 0) {
                                if (hero.x == tools[i].x) {
                                    tools[i].weight++;
                                }
                                hero.supported = true;
                            }
                            if (hero.y == tools[i].y && resolveCollision(hero, tools[i])) {
                                isStop = true;
                            }
                            break;
                        case 21:
                            if (hero.y < tools[i].y && isTouching(hero, tools[i]) && tools[i].speed == 0) {
                                hero.supported = true;
                                if (hero.x == tools[i].x) {
                                    tools[i].weight++;
                                }
                            }
                            if (hero.y > tools[i].y) {
                                hero.onMobile = true;
                            }
                            if (hero.y == tools[i].y && resolveCollision(hero, tools[i])) {
                                isStop = true;
                            }
                            break;
                        case 22:
                            // Pushing the slab on its row hands it the hero's direction and sets
                            // both sliding. A push at speed 1 or 4 adds damage, up to 2, and the
                            // hero loses one step of speed per contact. When he is not pushing
                            // into it, both continue in the slab's direction.
                            if (hero.y == tools[i].y) {
                                if (hero.x < tools[i].x + tools[i].width && hero.moveState == 4
                                        || hero.x > tools[i].x && hero.moveState == 3) {
                                    tools[i].moveState = hero.moveState;
                                    hero.sliding = true;
                                    tools[i].sliding = true;
                                    switch (hero.speed) {
                                        case 1:
                                            tools[i].damage++;
                                            if (tools[i].damage >= 2) {
                                                tools[i].damage = 2;
                                            }
                                            break;
                                        case 4:
                                            tools[i].damage++;
                                            if (tools[i].damage >= 2) {
                                                tools[i].damage = 2;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (hero.speed > 0) {
                                        hero.speed--;
                                    }
                                    isStop = true;
                                    break;
                                }
                                hero.applyDirection(tools[i].moveState);
                                tools[i].applyDirection(tools[i].moveState);
                            }
                            break;
                        case 23:
                        case 24:
                            if (hero.y < tools[i].y && isTouching(hero, tools[i]) && tools[i].speed == 0) {
                                hero.supported = true;
                                if (hero.x == tools[i].x) {
                                    tools[i].weight++;
                                }
                            }
                            if (hero.y > tools[i].y) {
                                hero.onMobile = true;
                            }
                            if (hero.y == tools[i].y && resolveCollision(hero, tools[i])) {
                                isStop = true;
                            }
                            break;
                        case 25:
                        case 26:
                        case 27:
                            // A closed door stops the hero when he moves towards it.
                            if (!doorOpen[tools[i].type - 25] && (tools[i].x < hero.x && hero.moveState == 3
                                    || tools[i].x > hero.x && hero.moveState == 4)) {
                                hero.stop();
                            }
                            break;
                        case 28:
                        case 29:
                        case 30:
                            // doorOwner is -2 when free, -1 when the hero holds the button, or the
                            // index of the tool resting on it. A button closes only after its
                            // owner is no longer near, and updateDoors then runs.
                            doorOpen[tools[i].type - 28] = true;
                            doorOwner[tools[i].type - 28] = -1;
                            break;
                        case 32:
                            // The first touch sets heroDead and plays clip 2 once; the
                            // end-of-level branch in run takes over from there.
                            if (!heroDead) {
                                heroDead = true;
                                playSound(2, 1);
                            }
                            break;
                        case 34:
                            // Standing on a bar at its x or one column right adds his weight and
                            // records -1 in that side's linked list, so the pulley carries him.
                            if (hero.y < tools[i].y && isTouching(hero, tools[i])) {
                                hero.supported = true;
                                if (hero.x == tools[i].x || hero.x == tools[i].x + 20) {
                                    tools[i].weight += hero.weight;
                                    if (i == ropePair[0]) {
                                        replaceValue(ropeLinkedA, -1, -2);
                                    } else {
                                        replaceValue(ropeLinkedB, -1, -2);
                                    }
                                }
                            }
                            if (tools[i].y == hero.y) {
                                if (tools[i].x < hero.x && hero.moveState == 3 && isTouching(hero, tools[i])) {
                                    hero.stop();
                                    System.out.println("toolList[i].locy = " + tools[i].y);
                                    System.out.println("role].locy = " + hero.y);
                                    break;
                                }
                                if (tools[i].x > hero.x && hero.moveState == 4 && isTouching(hero, tools[i])) {
                                    hero.stop();
                                }
                            }
                            break;
                        case 35:
                            // The first touch of an active type-35 tool retires it and locks
                            // input, handing the keys to the dialog.
                            if (isTouching(hero, tools[i]) && toolActive) {
                                inputLocked = true;
                                toolActive = false;
                                tools[i].alive = false;
                            }
                            break;
                        default:
                            break;
                    }
                } else if ((tools[i].type == 28 || tools[i].type == 29 || tools[i].type == 30)
                        && doorOwner[tools[i].type - 28] == -1) {
                    doorOpen[tools[i].type - 28] = false;
                    doorOwner[tools[i].type - 28] = -2;
                    updateDoors();
                }
            }
        }
        return isStop;
    }

    /**
     * One hero tick: read input at grid points, finish a drop-in, check the chaser, run
     * collisions, complete interrupted steps, start or end a fall, choose the action, then move.
     * Nothing happens while he is hidden or time is out.
     */
    private void updateHero() {
        if (hero.alive && !timeOut) {
            // New moves start only on exact grid points. Each direction needs the hero not
            // dropping in (6) or falling (5), the dust finished, not sliding, and either a false
            // terrain check or no speed left. Left and right stop at the map edges. Down needs a
            // climbable tile (14, 15, 16 or 36) below him, and up needs one in his own cell.
            if (hero.x % 20 == 0 && hero.y % 20 == 0) {
                int below = hero.tileBelow(gameMap);
                switch (moveDirection) {
                    case -4:
                        if (hero.moveState != 6 && hero.dustFrame == 0 && hero.moveState != 5
                                && (!hero.checkTerrain(gameMap) || hero.speed <= 0)
                                && !hero.sliding && hero.x < TileMap.pixelWidth - 20) {
                            hero.moveState = 4;
                            hero.lastDirection = hero.moveState;
                            hero.moveTo(hero.x + 20, hero.y, 4, 0);
                            hero.facingRight = true;
                        }
                        break;
                    case -3:
                        System.out.println("主角速度：" + hero.speed);
                        System.out.println("判断地形:" + hero.checkTerrain(gameMap));
                        // speedReset affects only levels 10 and 30 and is consumed by the first
                        // left press there.
                        if (speedReset && (currentLevel == 10 || currentLevel == 30)) {
                            hero.speed = 0;
                            speedReset = false;
                        }
                        if (hero.moveState != 6 && hero.dustFrame == 0 && hero.moveState != 5
                                && (!hero.checkTerrain(gameMap) || hero.speed <= 0)
                                && !hero.sliding && hero.x > 0) {
                            hero.moveState = 3;
                            hero.lastDirection = hero.moveState;
                            hero.moveTo(hero.x - 20, hero.y, 4, 0);
                            hero.facingRight = false;
                        }
                        break;
                    case -2:
                        if (hero.moveState != 6 && hero.dustFrame == 0 && hero.moveState != 5
                                && (!hero.checkTerrain(gameMap) || hero.speed <= 0)
                                && !hero.sliding && (below == 14 || below == 15 || below == 16 || below == 36)) {
                            hero.moveState = 2;
                            hero.lastDirection = hero.moveState;
                            hero.moveTo(hero.x, hero.y + 20, 0, 4);
                        }
                        break;
                    case -1:
                        if (hero.moveState != 6 && hero.dustFrame == 0 && hero.moveState != 5
                                && (!hero.checkTerrain(gameMap) || hero.speed <= 0)
                                && !hero.sliding
                                && (TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 14
                                || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 15
                                || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 16
                                || TileMap.tileAt(TileMap.toCol(hero.x), TileMap.toRow(hero.y)) == 36)) {
                            hero.moveState = 1;
                            hero.lastDirection = hero.moveState;
                            hero.moveTo(hero.x, hero.y - 20, 0, 4);
                        }
                        break;
                    case 0:
                        // With no key held he stops, except over tile 7, where his current motion
                        // is left alone.
                        if (hero.moveState != 6 && hero.moveState != 5 && below != 7
                                && (!hero.checkTerrain(gameMap) || hero.speed <= 0) && !hero.sliding) {
                            hero.stop();
                            hero.lastDirection = hero.moveState;
                        }
                        break;
                    default:
                        break;
                }
            } else if (hero.sliding && hero.speed == 0) {
                switch (moveDirection) {
                    case -4:
                        hero.moveState = 4;
                        break;
                    case -3:
                        hero.moveState = 3;
                        break;
                    case -2:
                    case -1:
                    case 0:
                        hero.moveState = 0;
                        break;
                    default:
                        break;
                }
            }
            // A drop-in ends on reaching the start height or landing on a tool; dust then starts
            // and holds input until it finishes.
            if (hero.moveState == 6 && (hero.y == startY || hero.supported)) {
                hero.stop();
                hero.dustFrame++;
            }
            // The chaser catching the hero counts as a timeout. Clip 3 plays once, and the chaser
            // shows action 3 when moving right or action 1 otherwise.
            if (chaser != null && isTouching(chaser, hero)) {
                chaser.setAction(chaser.moveState == 4 ? (byte) 3 : (byte) 1);
                if (!timeOut) {
                    timeOut = true;
                    playSound(3, 1);
                }
            }
            boolean isStop = checkCollisions(false);
            // finish a step that was interrupted between grid columns
            if (hero.x % 20 != 0 && hero.y % 20 == 0 && !hero.sliding
                    && (hero.moveState != hero.lastDirection || hero.speed == 0 && hero.speedY == 0)) {
                // Stopped at x 47 after a right step, he is sent on to 60. A riding hero is sent
                // the opposite way from his last direction.
                switch (hero.lastDirection) {
                    case 1:
                        hero.moveState = 1;
                        hero.moveTo(hero.x, nextGridY(hero.y, (byte) 1), 0, 4);
                        break;
                    case 2:
                        hero.moveState = 2;
                        hero.moveTo(hero.x, nextGridY(hero.y, (byte) 2), 0, 4);
                        break;
                    case 3:
                        if (hero.rolling) {
                            hero.moveState = 4;
                            hero.moveTo(nextGridX(hero.x, (byte) 4), hero.y, 4, 0);
                            break;
                        }
                        hero.moveState = 3;
                        hero.moveTo(nextGridX(hero.x, (byte) 3), hero.y, 4, 0);
                        break;
                    case 4:
                        if (!hero.rolling) {
                            hero.moveState = 4;
                            hero.moveTo(nextGridX(hero.x, (byte) 4), hero.y, 4, 0);
                            break;
                        }
                        hero.moveState = 3;
                        hero.moveTo(nextGridX(hero.x, (byte) 3), hero.y, 4, 0);
                        break;
                    default:
                        break;
                }
            }
            // On a grid point with no supporting tile or tool, he starts falling: state 5, action
            // 6, heading 50 px past the map bottom, where updateCamera catches him. On landing,
            // the state from before the fall is put back into lastMoveState after stop, so the
            // idle pose can follow it, and dust starts.
            if (hero.x % 20 == 0 && hero.y % 20 == 0) {
                if (hero.moveState != 6 && hero.moveState != 5 && !isSupported(hero) && !hero.supported) {
                    hero.lastMoveState = hero.moveState;
                    hero.moveState = 5;
                    hero.setAction((byte) 6);
                    hero.moveTo(hero.x, TileMap.pixelHeight + 50, 0, 10);
                }
                if (hero.moveState == 5 && (isSupported(hero) || hero.supported)) {
                    byte beforeFall = hero.lastMoveState;
                    hero.stop();
                    hero.lastMoveState = beforeFall;
                    hero.dustFrame++;
                }
            }
            // Action by moveState. A standing pose depends on how he arrived: after up 16, after
            // down 17, after a sideways step 14 facing left or 15 facing right, or 1 or 9 when
            // blocked.
            if (!heroDead && !timeOut) {
                switch (hero.moveState) {
                    case 0:
                        if (!hero.sliding) {
                            switch (hero.lastMoveState) {
                                case 1:
                                    hero.setAction((byte) 16);
                                    break;
                                case 2:
                                    hero.setAction((byte) 17);
                                    break;
                                case 3:
                                    if (!hero.onMobile) {
                                        if (hero.facingRight) {
                                            hero.setAction((byte) 15);
                                        } else {
                                            hero.setAction((byte) 14);
                                        }
                                        if (isStop) {
                                            hero.setAction((byte) 1);
                                        }
                                    }
                                    break;
                                case 4:
                                    if (!hero.onMobile) {
                                        if (hero.facingRight) {
                                            hero.setAction((byte) 15);
                                        } else {
                                            hero.setAction((byte) 14);
                                        }
                                        if (isStop) {
                                            hero.setAction((byte) 9);
                                        }
                                    }
                                    break;
                                default:
                                    if (hero.facingRight) {
                                        hero.setAction((byte) 15);
                                        break;
                                    }
                                    hero.setAction((byte) 14);
                                    break;
                            }
                        }
                        break;
                    case 1:
                        hero.setAction((byte) 7);
                        break;
                    case 2:
                        hero.setAction((byte) 5);
                        break;
                    case 3:
                        if (hero.sliding) {
                            if (isStop) {
                                hero.setAction((byte) 1);
                            }
                        } else if (hero.onMobile) {
                            System.out.println("downMobile");
                            hero.setAction((byte) 21);
                        } else if (hero.pulled) {
                            hero.setAction((byte) 18);
                        } else if (isStop) {
                            hero.setAction((byte) 1);
                        } else if (hero.facingRight) {
                            hero.setAction((byte) 8);
                        } else {
                            hero.setAction((byte) 0);
                        }
                        break;
                    case 4:
                        if (hero.sliding) {
                            if (isStop) {
                                hero.setAction((byte) 9);
                            }
                        } else if (hero.onMobile) {
                            hero.setAction((byte) 20);
                        } else if (hero.pulled) {
                            hero.setAction((byte) 19);
                        } else if (isStop) {
                            hero.setAction((byte) 9);
                        } else if (hero.facingRight) {
                            hero.setAction((byte) 8);
                        } else {
                            hero.setAction((byte) 0);
                        }
                        break;
                    case 5:
                        hero.setAction((byte) 6);
                        break;
                    case 6:
                        hero.setAction((byte) 13);
                        break;
                    default:
                        System.out.println("Unexcept role state!");
                        break;
                }
            }
            // Movement itself happens only here, after every decision above.
            hero.update(gameMap);
        }
    }

    /**
     * One tick for every free tool (alive and not fixed): reactions to the hero, reactions to each
     * other tool, falling and landing, then the pulley, then movement. The weights and supported
     * flags gathered here feed the pulley at the end of this call; the run loop clears them
     * afterwards.
     */
    private void updateTools() {
        if (tools == null) {
            return;
        }
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].alive && !tools[i].fixed) {
                // Hero reactions apply only to tools on a row boundary, near the hero and not
                // sliding.
                if (tools[i].y % 20 == 0 && isNear(hero, tools[i]) && !tools[i].sliding) {
                    switch (tools[i].type) {
                        case 19:
                            if (hero.y > tools[i].y && isTouching(hero, tools[i])) {
                                tools[i].supported = true;
                            }
                            // the ball the hero is riding rolls along with him
                            if (i == hero.ridingIndex) {
                                int below = TileMap.tileAt(TileMap.toCol(tools[i].x), TileMap.toRow(tools[i].y) + 1);
                                // At the left edge both ball and hero are moved to x 20. Over tile
                                // 4, 5 or 6 the ball stops instead of following.
                                if (hero.x == 0 && tools[i].x == 0) {
                                    hero.x = 20;
                                    tools[i].x = 20;
                                }
                                if (below != 4 && below != 5 && below != 6) {
                                    if (hero.moveState == 4) {
                                        tools[i].moveTo(nextGridX(tools[i].x, (byte) 4), tools[i].y, 4, 0);
                                        tools[i].moveState = 4;
                                    } else if (hero.moveState == 3) {
                                        tools[i].moveTo(nextGridX(tools[i].x, (byte) 3), tools[i].y, 4, 0);
                                        tools[i].moveState = 3;
                                    } else if (hero.moveState == 0) {
                                        tools[i].stop();
                                    }
                                } else {
                                    tools[i].stop();
                                }
                            }
                            if (hero.y == tools[i].y) {
                                // Here the ball is the mover and the hero the obstacle, the
                                // reverse of checkCollisions.
                                resolveCollision(tools[i], hero);
                            }
                            break;
                        case 20:
                        case 21:
                        case 23:
                        case 24:
                            if (hero.y > tools[i].y && isTouching(tools[i], hero)) {
                                tools[i].supported = true;
                                break;
                            }
                            tools[i].supported = false;
                            break;
                        default:
                            break;
                    }
                }
                // Pairwise reactions, chosen by the other tool's type. Resting on a ball, block,
                // magnet or bar marks this tool supported and passes its weight down when aligned.
                // Side contacts go through resolveCollision, and buttons record this tool as their
                // owner.
                for (int j = 0; j < tools.length; j++) {
                    if (i != j && tools[j].alive && isNear(tools[i], tools[j])) {
                        switch (tools[j].type) {
                            case 19:
                                if (tools[i].y < tools[j].y && isTouching(tools[i], tools[j])) {
                                    tools[i].supported = true;
                                    if (tools[i].x == tools[j].x) {
                                        tools[j].weight += tools[i].weight;
                                    }
                                    break;
                                }
                                if (tools[i].y == tools[j].y) {
                                    resolveCollision(tools[i], tools[j]);
                                }
                                break;
                            case 20:
                            case 21:
                                // A bar above a block counts as supported when the block is at its
                                // x or one column right, with no touch test.
                                if (tools[i].y < tools[j].y && tools[i].type == 34
                                        && (tools[i].x == tools[j].x || tools[i].x + 20 == tools[j].x)) {
                                    tools[i].supported = true;
                                    break;
                                }
                                if (tools[i].y < tools[j].y && isTouching(tools[i], tools[j])) {
                                    tools[i].supported = true;
                                    if (tools[i].x == tools[j].x) {
                                        tools[j].weight += tools[i].weight;
                                    }
                                    break;
                                }
                                if (tools[i].y == tools[j].y) {
                                    resolveCollision(tools[i], tools[j]);
                                }
                                break;
                            // A tool moving into a slab hands it the direction and damages it. At
                            // damage 2 the pusher loses its speed, and a nearby hero moving the
                            // same way is stopped too.
                            case 22:
                                if (tools[i].y == tools[j].y && tools[i].x < tools[j].x + tools[j].width / 2
                                        && tools[i].moveState == 4 || tools[i].x > tools[j].x && tools[i].moveState == 3) {
                                    if (tools[i].speed > 0) {
                                        tools[j].sliding = true;
                                        tools[i].sliding = true;
                                        tools[j].moveState = tools[i].moveState;
                                        switch (tools[i].speed) {
                                            case 1:
                                                tools[j].damage++;
                                                break;
                                            case 4:
                                                if (tools[j].damage < 2) {
                                                    tools[j].damage++;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        if (tools[j].damage == 2) {
                                            tools[i].speed = 0;
                                            if (isNear(hero, tools[i])) {
                                                hero.sliding = true;
                                                if (hero.moveState == tools[i].moveState) {
                                                    hero.speed = 0;
                                                }
                                            }
                                        }
                                        if (tools[i].speed > 0) {
                                            tools[i].speed--;
                                        }
                                        break;
                                    }
                                    if (!isNear(hero, tools[i])) {
                                        tools[i].applyDirection(tools[j].moveState);
                                        tools[j].applyDirection(tools[j].moveState);
                                        break;
                                    }
                                }
                                break;
                            case 23:
                            case 24:
                                if (tools[i].y < tools[j].y && isTouching(tools[i], tools[j])) {
                                    tools[i].supported = true;
                                    if (tools[i].x == tools[j].x) {
                                        tools[j].weight += tools[i].weight;
                                    }
                                    break;
                                }
                                if (tools[i].y == tools[j].y && isTouching(tools[i], tools[j])) {
                                    // When a tool runs into a magnet marked pulled, the magnet is
                                    // shoved one column along; any other magnet simply stops the
                                    // tool.
                                    if (tools[j].pulled) {
                                        if (tools[i].moveState == 4 && tools[i].x < tools[j].x) {
                                            tools[i].stop();
                                            tools[j].moveTo(tools[j].x + 20, tools[j].y, 4, 0);
                                            tools[j].moveState = 4;
                                        }
                                        if (tools[i].moveState == 3 && tools[i].x > tools[j].x) {
                                            tools[i].stop();
                                            tools[j].moveTo(tools[j].x - 20, tools[j].y, 4, 0);
                                            tools[j].moveState = 3;
                                        }
                                        break;
                                    }
                                    tools[i].stop();
                                    break;
                                }
                                if (tools[i].y == tools[j].y && tools[i].x % 20 == 0 && tools[j].x % 20 == 0) {
                                    if (tools[i].type != 23 && tools[i].type != 24) {
                                        // A type-20 block just left of a type-23 magnet, or right
                                        // of a type-24 one, sticks: both stop and both count as
                                        // supported.
                                        if (tools[i].type == 20 && (tools[j].type == 23 && tools[i].x < tools[j].x
                                                && tools[i].y == tools[j].y || tools[j].type == 24
                                                && tools[i].x > tools[j].x && tools[i].y == tools[j].y)) {
                                            tools[i].stop();
                                            tools[j].stop();
                                            tools[i].supported = true;
                                            tools[j].supported = true;
                                            break;
                                        }
                                        if (tools[j].pulled) {
                                            if (tools[i].moveState == 4 && tools[i].x < tools[j].x) {
                                                tools[i].stop();
                                                tools[j].moveTo(tools[j].x + 20, tools[j].y, 4, 0);
                                                tools[j].moveState = 4;
                                            }
                                            if (tools[i].moveState == 3 && tools[i].x > tools[j].x) {
                                                tools[i].stop();
                                                tools[j].moveTo(tools[j].x - 20, tools[j].y, 4, 0);
                                                tools[j].moveState = 3;
                                            }
                                            break;
                                        }
                                        tools[i].stop();
                                        break;
                                    }
                                    // two magnets facing each other push apart
                                    if (tools[i].type == 23 && tools[j].type == 24) {
                                        if (tools[i].x < tools[j].x) {
                                            tools[i].moveTo(tools[i].x - 20, tools[i].y, 4, 0);
                                            tools[i].moveState = 3;
                                            tools[j].moveTo(tools[j].x + 20, tools[j].y, 4, 0);
                                            tools[j].moveState = 4;
                                        } else {
                                            tools[i].stop();
                                            tools[j].stop();
                                        }
                                    } else if (tools[i].type == 24 && tools[j].type == 23) {
                                        if (tools[i].x > tools[j].x) {
                                            tools[i].moveTo(tools[i].x + 20, tools[i].y, 4, 0);
                                            tools[i].moveState = 4;
                                            tools[j].moveTo(tools[j].x - 20, tools[j].y, 4, 0);
                                            tools[j].moveState = 3;
                                        } else {
                                            tools[i].stop();
                                            tools[j].stop();
                                        }
                                    } else if (tools[i].type == 23 && tools[j].type == 23) {
                                        // Two magnets of the same type meet like ordinary tools.
                                        resolveCollision(tools[i], tools[j]);
                                    } else if (tools[i].type == 24 && tools[j].type == 24) {
                                        resolveCollision(tools[i], tools[j]);
                                    }
                                    System.out.println("toolList[i] .type  = " + tools[i].type);
                                    System.out.println("toolList[j] .type  = " + tools[j].type);
                                }
                                break;
                            case 25:
                            case 26:
                            case 27:
                                if (!doorOpen[tools[j].type - 25] && isTouching(tools[i], tools[j])) {
                                    tools[i].stop();
                                }
                                break;
                            case 28:
                            case 29:
                            case 30:
                                // A tool near a button holds it open as its owner. When it moves
                                // away, the else branch below closes the set and calls
                                // updateDoors.
                                doorOpen[tools[j].type - 28] = true;
                                doorOwner[tools[j].type - 28] = i;
                                break;
                            case 34:
                                if (tools[i].y < tools[j].y && isTouching(tools[i], tools[j])) {
                                    tools[i].supported = true;
                                    if (tools[i].x == tools[j].x || tools[i].x == tools[j].x + 20) {
                                        tools[j].weight += tools[i].weight;
                                        if (j == ropePair[0]) {
                                            replaceValue(ropeLinkedA, i, -2);
                                        } else {
                                            replaceValue(ropeLinkedB, i, -2);
                                        }
                                    }
                                }
                                if (tools[i].y == tools[j].y) {
                                    if (tools[i].x < tools[j].x && tools[i].moveState == 4) {
                                        tools[i].stop();
                                    }
                                    if (tools[i].x > tools[j].x && tools[i].moveState == 3) {
                                        tools[i].stop();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if ((tools[j].type == 28 || tools[j].type == 29 || tools[j].type == 30)
                            && i == doorOwner[tools[j].type - 28]) {
                        doorOpen[tools[j].type - 28] = false;
                        doorOwner[tools[j].type - 28] = -2;
                        updateDoors();
                    }
                }
                // Bars (type 34) never fall; they move only with the pulley.
                if (tools[i].type != 34 && tools[i].x % 20 == 0 && tools[i].y % 20 == 0 && tools[i].moveState != 5
                        && !tools[i].supported && !isSupported(tools[i])) {
                    tools[i].lastMoveState = tools[i].moveState;
                    tools[i].moveState = 5;
                    tools[i].moveTo(tools[i].x, TileMap.pixelHeight + 50, 0, 10);
                }
                if (tools[i].moveState == 5 && (isSupported(tools[i]) || tools[i].supported)) {
                    switch (tools[i].type) {
                        case 19: {
                            // a landed ball keeps rolling in the direction it had
                            int below = TileMap.tileAt(TileMap.toCol(tools[i].x), TileMap.toRow(tools[i].y) + 1);
                            if (tools[i].lastMoveState == 4) {
                                if (below != 4 && below != 5 && below != 6 && below != 0) {
                                    tools[i].moveState = 4;
                                    tools[i].moveTo(tools[i].x + 20, tools[i].y, 4, 0);
                                    break;
                                }
                                tools[i].stop();
                                break;
                            }
                            if (tools[i].lastMoveState == 3) {
                                if (below != 4 && below != 5 && below != 6 && below != 0) {
                                    tools[i].moveState = 3;
                                    tools[i].moveTo(tools[i].x - 20, tools[i].y, 4, 0);
                                    break;
                                }
                                tools[i].stop();
                                break;
                            }
                            tools[i].stop();
                            break;
                        }
                        default:
                            tools[i].stop();
                            break;
                    }
                }
            }
        }
        // the heavier side of the rope pulley goes down, the other side goes up with what stands on it
        if (ropePair != null && tools[ropePair[0]].y % 20 == 0 && tools[ropePair[0]].weight != tools[ropePair[1]].weight) {
            // Runs only with the left bar on a grid row. The heavier bar, if not resting on
            // something, moves 20 px down while above its lower limit, and the other moves 20 px
            // up while below its upper limit, each carrying what its linked list holds. With the
            // hero on the left bar the weights are 2 and 1; with limits 260 and 140 and both bars
            // at 200, the left goes to 220 and the right to 180.
            if (tools[ropePair[0]].weight > tools[ropePair[1]].weight && !tools[ropePair[0]].supported) {
                if (tools[ropePair[0]].y < ropeLimitB[0]) {
                    tools[ropePair[0]].moveTo(tools[ropePair[0]].x, tools[ropePair[0]].y + 20, 0, 10);
                    for (int j = 0; j < ropeLinkedA.length; j++) {
                        if (ropeLinkedA[j] == -1) {
                            hero.moveTo(hero.x, hero.y + 20, 0, 10);
                        } else if (ropeLinkedA[j] != -2) {
                            tools[ropeLinkedA[j]].moveTo(tools[ropeLinkedA[j]].x, tools[ropeLinkedA[j]].y + 20, 0, 10);
                        }
                    }
                }
                if (tools[ropePair[1]].y > ropeLimitA[1]) {
                    tools[ropePair[1]].moveTo(tools[ropePair[1]].x, tools[ropePair[1]].y - 20, 0, 10);
                    for (int j = 0; j < ropeLinkedB.length; j++) {
                        if (ropeLinkedB[j] == -1) {
                            hero.moveTo(hero.x, hero.y - 20, 0, 10);
                        } else if (ropeLinkedB[j] != -2) {
                            tools[ropeLinkedB[j]].moveTo(tools[ropeLinkedB[j]].x, tools[ropeLinkedB[j]].y - 20, 0, 10);
                        }
                    }
                }
            } else if (tools[ropePair[0]].weight < tools[ropePair[1]].weight && !tools[ropePair[1]].supported) {
                if (tools[ropePair[0]].y > ropeLimitA[0]) {
                    tools[ropePair[0]].moveTo(tools[ropePair[0]].x, tools[ropePair[0]].y - 20, 0, 10);
                    for (int j = 0; j < ropeLinkedA.length; j++) {
                        if (ropeLinkedA[j] == -1) {
                            hero.moveTo(hero.x, hero.y - 20, 0, 10);
                        } else if (ropeLinkedA[j] != -2) {
                            tools[ropeLinkedA[j]].moveTo(tools[ropeLinkedA[j]].x, tools[ropeLinkedA[j]].y - 20, 0, 10);
                        }
                    }
                }
                if (tools[ropePair[1]].y < ropeLimitB[1]) {
                    tools[ropePair[1]].moveTo(tools[ropePair[1]].x, tools[ropePair[1]].y + 20, 0, 10);
                    for (int j = 0; j < ropeLinkedB.length; j++) {
                        if (ropeLinkedB[j] == -1) {
                            hero.moveTo(hero.x, hero.y + 20, 0, 10);
                        } else if (ropeLinkedB[j] != -2) {
                            tools[ropeLinkedB[j]].moveTo(tools[ropeLinkedB[j]].x, tools[ropeLinkedB[j]].y + 20, 0, 10);
                        }
                    }
                }
            }
        }
        // Movement for every free tool comes last, after all of this tick's reactions.
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].alive && !tools[i].fixed) {
                tools[i].update(gameMap);
            }
        }
    }

    /**
     * Saves progress after a won level, before the stage animation starts.
     */
    private void saveProgress(String rsName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record 1 holds two ints: the current level, then maxPassedLevel as the stage-point
            // animation will leave it, one more only when the furthest level was won.
            // loadProgress reads the same layout. setRecord needs record 1 to exist, which
            // loadProgress creates on first run. A failure is printed, as loadProgress does.
            dos.writeInt(currentLevel);
            dos.writeInt(maxPassedLevel == currentLevel ? maxPassedLevel + 1 : maxPassedLevel);
            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
        } catch (Exception ce) {
            ce.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ce) {
                }
            }
        }
    }

    /**
     * Plays one clip, only while sound is on, after stopping all clips so one sounds at a time.
     * The player goes through the MMAPI states realize, prefetch and start. The loop count is set
     * only when the player is first realized, so a clip keeps the count from its first use.
     * Failures are ignored or printed.
     */
    private void playSound(int index, int loopCount) {
        if (soundOn) {
            stopSounds();
            try {
                SoundClip clip = sounds[index];
                try {
                    if (clip.player.getState() == Player.UNREALIZED) {
                        clip.player.realize();
                        clip.player.setLoopCount(loopCount);
                    }
                    if (clip.player.getState() == Player.REALIZED) {
                        clip.player.prefetch();
                    }
                    if (clip.player.getState() == Player.PREFETCHED) {
                        clip.player.start();
                    }
                } catch (Exception e) {
                }
            } catch (Exception ex) {
                System.out.println("sound exp =" + ex.toString() + "idx = " + index);
            }
            System.err.println("playsound" + index);
        }
    }

    /**
     * Stops every clip that exists. When sounds is null, as after freeGameRes, the first access
     * throws into the catch and nothing is stopped.
     */
    private void stopSounds() {
        try {
            for (int i = 0; i < 4; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception oe) {
            oe.printStackTrace();
        }
    }

    /**
     * Writes newValue into the first slot holding oldValue, and does nothing if none does. The
     * code uses it to append into arrays whose free slots hold a marker (-1, -2 or 0): {5, -1}
     * with newValue 9 and oldValue -1 becomes {5, 9}, and a third call leaves it unchanged.
     */
    private static void replaceValue(int[] arr, int newValue, int oldValue) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == oldValue) {
                arr[i] = newValue;
                return;
            }
        }
    }

    /**
     * Public start-up hook: prepares the clips, starts or silences the level track according to
     * the sound flag, then leaves further start-up to a GameStarter thread given this canvas.
     */
    public final void startGame() {
        running = false;
        loadSounds();
        if (!soundOn) {
            stopSounds();
        } else {
            playBgm();
        }
        new Thread(new GameStarter(this)).start();
    }

    /**
     * Returns to MODE_GAME from another mode. lastTickTime is refreshed first so the time spent
     * away is not charged.
     */
    public final void resumeGame() {
        lastTickTime = System.currentTimeMillis();
        mode = MODE_GAME;
    }

    /**
     * quizPanel is loaded before mode changes, so the next run pass and paint find the quiz ready.
     * Clearing lastTickTime keeps the quiz time out of the timers.
     */
    private void startQuiz() {
        lastTickTime = 0L;
        quizPanel.load();
        mode = MODE_QUIZ;
    }

    /**
     * Package-level bridges that let other classes run the private loaders on a given canvas.
     */
    static void loadProgressFor(GameCanvas canvas) {
        canvas.loadProgress();
    }

    static void loadMenuResFor(GameCanvas canvas) {
        canvas.loadMenuRes();
    }
}
