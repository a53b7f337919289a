import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

public final class GameScreen extends TileGameCanvas {
    static final Random random = new Random();
    static CasinoRoyale game;
    static boolean initialized;
    static int difficulty;
    static int inputMode;
    static int dialogMode;
    static int stateCode;
    public static int currentLevel;
    static int levelCount;
    static int combo;
    static int screenId;
    static int flags;
    static int actionCooldown;
    static int chipCount;
    static int frameDelta;
    static boolean isCrouched;
    static boolean finished;
    static int mapWidth;
    static int targetIndex = -1;
    static int shakeTimer;
    static short cursorCode;
    static int currentAction;
    static boolean cameraLocked;
    static boolean isCharging;
    static boolean hasJumped;
    static boolean crouching;
    static boolean fireHeld;
    static boolean downHeld;
    static boolean bonusActive;
    static boolean hasKey;
    static boolean animating;
    static boolean cutsceneActive;
    static boolean demoMode;
    static boolean attacking;
    static boolean busy;
    static boolean canStand;
    static boolean cacheDirty;
    static int playerX;
    static int playerY;
    static int bounceCount;
    static int velocityX;
    static int velocityY;
    static int cameraX;
    static int cameraY;
    static int actionTimer;
    static int airborneTicks;
    static int tileIndex;
    static int rotation;
    static int animIndex;
    static int fadeTimer;
    static int activeTool;
    static int comboTimer;
    static int fallStartY;
    static boolean keyHeld;
    static int baseHeight = 0;
    static int arcRadius;
    static int bonusTimer;
    static int cooldown;
    static int cursorIndex;
    static int charIndex;
    static int angle;
    static int hitIndex;
    static int difficultyLevel;
    static int abilityTimer;
    static boolean bouncing;
    static boolean dirty;
    static boolean showExtra;
    static boolean chargeReady;
    static int bannerIndex;
    static int collisionState;
    static int selectedEnemy = -1;
    static int anchorX;
    static int anchorY;
    static int lastHitIndex = -1;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int lineHeight;
    static int pauseTicks = 0;
    static int checkpointCount;
    static boolean introduced;
    static int checkpointIndex;
    static int columnPending;
    static int gridCount;
    static int flashTime;
    static int[] lineIndices;
    static int[] projectileTable;
    static final int[] drawQueue = new int[4];
    static int firstLine;
    static int lineStart;
    static int messageDelay;
    static int messageOffsetY;
    static int bossTimer;
    static boolean messageDone;
    static boolean introDone = true;
    static int bossCountdown;
    static int gridCellsTotal;
    static int cheatCode;
    static int pendingItem = -1;
    public static int score;
    static boolean atEnd;
    static boolean messageAnimating;
    static boolean hasDoneBonus;
    static int bonusCount;
    static int bonusLevel;
    static int bonusX;
    static int bonusY;
    static boolean facingRight;
    static int lives = 1;
    static int ammo;
    static int coins;
    static int health = 100;
    static int armor;
    static int experience;
    static int playerLevel;
    static int skillPoints;
    static final byte[] keyBufferA = new byte[4];
    static final byte[] keyBufferB = new byte[4];
    static int barWidth;
    static int[] mapData;
    static int mapColumns;
    static int mapRows;
    static short[] levelRecords;
    static short[] actorDefsX;
    static short[] actorDefsY;
    static short[] actorAnimIds = new short[9];
    static final String[] labelTexts = new String[11];
    static int activeCount;
    static int spawnIndex;
    static int waveIndex;
    static int waveTimer;
    static int killCount;
    static boolean bossActive;
    static byte[] actorKind;
    static int[] actorX;
    static int[] actorY;
    static int[] actorTimer;
    static short[] actorHealth;
    static short[] actorHomeX;
    static short[] entryY;
    static short[] entryLeft;
    static short[] entryRight;
    static short[] entryTop;
    static short[] entryBottom;
    static byte[] cellTypes;
    static byte[] actorSubType;
    static byte[] unitOrder;
    static byte[] actorState;
    static int[] actorFlags;
    static short[] attackCooldown2;
    static int[] moveCooldown;
    static short[] objectFlipX;
    static short[] baseCooldowns;
    static short[] attackRanges;
    static short[] moveSpeeds;
    static short[] damageRange;
    static short[] damageBase;
    static short[] attackDamages;
    static short[] defenses;
    static boolean spritesLoaded;
    static Sprite[] playerSprites;
    static Sprite[] weaponSprites;
    static Sprite[] effectSprites;
    static Sprite[] itemSprites;
    static Sprite[] iconSprites;
    static Sprite[] bulletSprites;
    static Sprite[] explosionSprites;
    static Sprite[] tileSprites;
    static Sprite[] backgroundSprites;
    static Sprite[] hudSprites;
    static Sprite[] digitSprites;
    static Sprite[] fontSprites;
    static Sprite[] dialogSprites;
    static Sprite[] menuSprites;
    static Sprite[] titleSprites;
    static Sprite[] buttonSprites;
    static Sprite[] cardSprites;
    static Sprite[] chipSprites;
    static Sprite[] tableSprites;
    static Sprite[] bossSprites;
    static Sprite[] debrisSprites;
    static Sprite[] lightSprites;
    static Sprite[] enemies;
    static Sprite[] bombSprites;
    static Sprite[] fontHeader;
    static Sprite[] endSprites;
    static Sprite[] bonusSprites;
    static int frameCounter;
    static int tickCount;
    static int animFrame;
    public static int[] cameraBuffer = new int[4];
    public static int[] actorBuffer = new int[4];
    static int selectedRow = -1;
    static int selectedColumn = -1;
    static int menuTop;
    static int menuBottom;
    static int menuCount;
    static int cursorX;
    static int cursorY;
    static int cursorTimer;
    static int cursorFrame;
    static boolean cursorVisible;
    static int pageIndex;
    static int pageCount;
    static int scrollOffset;
    static int scrollLimit;
    static int scrollStep;
    public static int statKills;
    public static int statShots;
    public static int statHits;
    public static int statDeaths;
    public static int statTime;
    public static int statBonus;
    public static final int[] levelResults = new int[3];
    public static int weaponCount = 2;
    public static int weaponIndex;
    public static int weaponLevel;
    public static final short[] upgradeLevels = new short[12];
    public static int missionIndex;
    public static int missionTimer;
    public static int missionTarget;
    public static int missionProgress;
    public static int missionState;
    static int effectX;
    static int effectY;
    static int effectTimer;
    static int effectType;
    static int shakeX;
    static int shakeY;
    static int shakeAmount;
    static String[] lines;
    static String[] dialogTexts;
    static byte[] textBytes;
    static int textLength;
    static int textOffset;
    static int textWidth;
    static int textHeight;
    static boolean textScrolling;
    static boolean textWrapped;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static boolean popupVisible;
    public static byte[] frameTable;
    static int[] tempRect = new int[4];
    static int[] clipRect = new int[4];
    static boolean vibrationOn = false;
    static boolean soundOn = false;
    static int fadeLevel;
    static int fadeStep;
    static int fadeTarget;
    static int fadeColor;
    static byte[] saveData;
    static boolean saveDirty;
    static boolean loadPending;
    static int loadProgress;
    static boolean loadDone;
    static boolean paused;
    public static int highScore;
    static int scoreDisplay;
    public static int totalScore = 0;
    public static int levelScore;
    static int bonusScore;
    static Image logoImage;
    static Sprite[] overlaySprites;
    static short[] overlayFrames;
    static int overlayX;
    static int overlayY;
    static int overlayTimer;
    static final short[] menuIds = {0, 5, 8, 9, 10, 11, -32768, 2, 3, 12, -32768, -32768, -32768, -32768, 4, 14, 15, 12,
            -32768, -32768, -32768, 26, 27, 12, -32768, -32768, -32768, -32768, 67, 14, 11, -32768, -32768, -32768,
            -32768, 17, 16, 8203, -32768, -32768, -32768, -32768};
    static int menuOffset;
    static final byte[] menuFlags = new byte[15];
    static int menuSelection;
    static int menuScroll;
    static int menuSize;
    static short[] pathX;
    static short[] pathY;
    static short[] pathSpeed;
    static short[] pathDelay;
    static short[] pathType;
    static short[] pathLength;
    public static boolean storeOpened;
    public static final int[] promptLayout = {10, 105, -2, 60};
    public static final int[] promptOffsets = {-1, 86};
    public static final int[] confirmKeys = {26, 62, -1};
    public static final int[] cancelKeys = {27, 61, -1};
    public static int promptState = 0;
    public static int promptIndex = 0;
    public static int promptTimer = 0;
    static String[] helpLines;
    static String[] aboutLines;
    static int helpPage;
    static int helpPageCount;
    static int helpScroll;
    static int helpX;
    static int helpY;
    static int helpWidth;
    static int helpHeight;
    static int helpLineCount;
    static int helpLineHeight;
    static int helpTimer = 0;
    static boolean helpVisible = false;
    static String[] creditLines;
    static int creditScroll;
    static short[] creditOffsets;
    static int creditTimer;
    public static int chipsTotal;
    public static int chipsBet;
    public static int chipsWon;
    public static int chipsLost;
    public static int chipsBonus;
    public static boolean exit = false;
    static int tableIndex;
    static byte[] tableData;
    public static byte[] recordData;
    static int recordCount;
    static short[] trailX;
    static short[] trailY;
    static short[] trailLife;
    static int[] trailColor;
    static int trailCount;
    static byte[] lineBuffer = new byte[240];
    static int[] pixelBuffer = new int[240];
    static Sprite[] particleSprites;
    static int particleCount;
    static int particleIndex;
    static boolean transitionActive;
    public static boolean gameOver;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int bestIndex;
    private Image cachedImage;
    static int bossX;
    static int bossY;
    static short[] bossPathX;
    static short[] bossPathY;
    static short[] bossFrames;
    static short[] bossDelays;
    static short[] bossAttacks;
    static short[] bossHits;
    static short[] bossFlags;
    static short[] bossTimers;
    static short[] bossTargets;
    static short[] bossPhases;
    static int[] bossHealth;
    static short[] bossOffsets;
    static int[] hitBoxX;
    static int[] hitBoxY;
    static short hitWidth;
    static short hitHeight;
    static short[] npcX;
    static short[] npcY;
    static short[] npcDirection;
    static short[] npcSpeed;
    static short[] npcFrame;
    static short[] npcState;
    static short[] npcTimer;
    static short[] npcType;
    static short[] npcTarget;
    static short[] npcRange;
    static byte[] npcFlags;
    static int npcCount;
    static final short[] slotX = new short[11];
    static final short[] slotY = new short[11];
    static final short[] slotType = new short[11];
    static final short[] slotValue = new short[11];
    static short[] entryStates;
    static short[] doorX;
    static short[] doorY;
    static int focusIndex = -1;
    static int lastFocusIndex = -1;
    static int listSelection;
    static int listCount;
    static boolean listLocked;
    static int hintX;
    static int hintY;
    static int hintTimer;
    static int hintType;
    static short[] pickupX;
    static short[] pickupY;
    static short[] pickupType;
    static int pickupCount;
    static boolean[] pickupTaken;
    static final int[] keyStates = new int[4];
    public static final short[] keyCodes = {51, 50, 52, 53};
    private static int savedWidth;
    private static int savedHeight;
    private byte[] resourceBuffer;
    private int resourceOffset;
    private int resourceLength;
    private int resourceId;
    boolean firstPaint = true;
    ScreenModule module = new ScreenModule(this);
    static final String[] itemNames = new String[]{"无敌007", "技能升级", "极限装备"};
    static final String[] actionLabels = {"生命复活", "开启关卡"};
    static int purchaseStep = 1;
    static final String[] menus = {

        "确定",
        "返回",

    "退出",
        "发送中",
        "商店",

        "下载",
        "上传积分",
        "返回游戏",
        "查看排名",
        "删除"};
    int inputLength = 0;
    StringBuffer inputText = new StringBuffer();
    final String websiteUrl;
    final String mobileUrl;
    static String[][] deviceNames = {{"Nokia", "Motorola", "sonyericsson", "Samsung", "LG"},
            {"N7210", "N7610", "N7260", "N6101", "N6230i", "N7370", "N73", "V600", "E680", "C650", "E398", "E2", "V8",
            "L7", "L6", "E6", "K1", "K700c", "K506c", "K790c", "S700c", "K300c", "E108", "D508", "D608", "E258",
            "KG90n", "KG77"}};
    String appCode;
    final int pageLeft;
    final int pageRight;
    final int pageLimit;
    Image backgroundImage;
    Image backgroundImage2;
    final int pageHeight;
    static boolean adEnabled = false;
    static boolean showBottomText = false;
    static int bannerTimer = 0;
    static Font font = Font.getFont(0, 0, 8);
    static int fontHeight = font.getHeight();
    static int charWidth = font.charWidth('\u6797');
    static int margin = 10;
    static int textAreaWidth = 240 - charWidth - (margin << 1);
    static final int textAreaTop = 60 - fontHeight;
    Image frameImage;
    static boolean uploadPending = false;
    String uploadInfo;
    String rankInfo;
    String rulesInfo;
    String promoInfo;
    static String[] wrappedLines;
    static String[] qqMenuLabels = {"\u6e38\u620f\u79ef\u5206", "QQ\u624b\u6e38\u5e73\u53f0PK", "\u79ef\u5206\u89c4\u5219",
            "\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de\u83dc\u5355",
            "\u662f\u5426\u91cd\u65b0\u5f00\u59cb\uff0c\u6e38\u620f\u4f1a\u56e0\u6b64\u4e22\u5931\u6240\u6709\u901a\u5173\u8bb0\u5f55\u3002",
            "\u6e29\u99a8\u63d0\u793a"};
    static int qqMenuIndex = 0;
    static int qqMenuScroll = 0;
    boolean qqMenuOpen;
    static ScreenService service;
    static int messageCount = 0;
    static int messageIndex = 0;

    public GameScreen(CasinoRoyale game) {
        super(game);
        websiteUrl = "http://" + "g." + "qq.com/g/s?aid=g_index&cid=kjavagame";
        mobileUrl = "http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile";

        appCode = "YOUR_APP_CODE";

        pageLeft = 0;
        pageRight = 1 + 5;
        pageLimit = pageRight + 8;

        pageHeight = 35 + 25;

        frameImage = null;
        uploadInfo = "\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)\nQQ\u6e38\u620f\u79ef\u5206\uff0c\u6311\u6218QQ\u624b\u6e38PK\u53f0\uff0c\n\u524d50\u540d\u6709\u673a\u4f1a\u8d62\u53d6\u4e30\u539a\u7684\u793c\u54c1\uff0c\u66f4\u53efPK\u699c\u4e3b\uff0c\u8d62\u53d6N73,PSP\u5927\u5956\uff01\n\u7d2f\u8ba1\u6700\u9ad8\u79ef\u5206\uff1a";
        rankInfo = "\u70b9\u51fb\u201c\u67e5\u770b\u6392\u540d\u201d\n\u53ef\u67e5\u770b\u81ea\u5df1\u7684QQ\u6e38\u620f\u79ef\u5206\u6392\u540d";
        rulesInfo = "\u7d2f\u8ba1\u6700\u9ad8\u5206\u548cQQ\u6e38\u620f\u79ef\u5206\u5151\u6362\u89c4\u5219\uff1a\nqq\u4e0a\u4f20\u79ef\u5206 = \u5f53\u524d\u5df2\u901a\u8fc7\u5173\u6570x100/14";
        promoInfo = "\u83b7\u5956\u65e0\u6570\u8de8\u5e73\u53f0\u5927\u4f5c\uff0c\u7d22\u5c3cPS2\u6218\u795e-\u80cc\u53db\uff0c\u624b\u6267\u96c5\u5178\u5a1c\u4e4b\u5203\u6311\u6218\u5965\u6797\u5339\u514b\u4f17\u795e\uff01\u73a9\u6218\u795e\u505a\u4e00\u4e2a\u5f11\u795e\u7684\u7537\u4eba\uff01\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
        qqMenuOpen = false;
        GameScreen.game = game;

        setMaxFrameMillis(120);
        setTargetFrameMillis(20);
        screenId = 1;
        initialized = true;
        difficulty = 1;
        inputMode = 0;
        levelRecords = new short[14];
        transitionActive = false;
        dialogMode = 0;
        stateCode = 303;
    }

    // Reads a resource as a table of big-endian ints.
    final int[] selectPage(int id) {
        byte[] bytes = loadImageBytes(id);
        // Each int takes 4 bytes; a trailing 1-3 bytes that do not fill a whole int are dropped,
        // so an 11-byte resource yields 2 values and an empty resource yields an empty array.
        int[] values = new int[bytes.length >> 2];
        for (int index = 0; index < values.length; index++) {
            int offset = index << 2;
            // The first byte is left unmasked so its sign fills the top bits; the other three are
            // masked with 0xff so sign extension cannot smear over the bytes above them. Bytes
            // 0x12 0x34 0x56 0x78 give 0x12345678, and 0xFF 0xFF 0xFF 0xFE gives -2.
            values[index] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
        }
        return values;
    }

    // Reads a resource as a table of big-endian shorts.
    final short[] ensureCharBuffer(int id) {
        byte[] bytes = loadImageBytes(id);
        // Each short takes 2 bytes; an odd final byte is ignored, so a 5-byte resource yields 2
        // values.
        short[] values = new short[bytes.length >> 1];
        for (int index = 0; index < values.length; index++) {
            int offset = index << 1;
            // The high byte keeps its sign and the low byte is masked; the cast then keeps the low
            // 16 bits, so 0x80 0x01 reads as -32767 and 0x01 0x80 as 384.
            values[index] = (short) (bytes[offset] << 8 | bytes[offset + 1] & 0xff);
        }
        return values;
    }

    public static final void handleKeyRepeat(int event, int key) {
        // Every branch of this condition leads to an empty body, so the call has no effect for any
        // event, key or input mode.
        if (inputMode != 0 && key >= 0 && event != 2 && (inputMode != 1 || event != 1) && inputMode == 2 && event == 0) {
        }
    }

    /**
     * Picks the key and event to replay for the current screen: screen 12 always sends 13, screens
     * 3 and 13 only send when the list is locked or the input mode is 2, and every other unlisted
     * screen sends nothing.
     */
    public static final void refresh() {
        int newMode = -1;
        int newEvent = 2;
        switch (screenId) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 14:
            case 15:
            case 20:
            case 21:
                newMode = 0;
                break;
            case 3:
            case 13:
                if (inputMode == 2) {
                    newEvent = 0;
                    newMode = listSelection;
                }

                // A locked list overrides the selection chosen just above, so key 0x10 is sent
                // while the event stays at whatever the input-mode check left it.
                if (listLocked) {
                    newMode = 0x10;
                }
                break;
            case 12:
                newMode = 13;
                break;
            default:
        }

        if (newMode != -1) {
            handleKeyRepeat(newEvent, newMode);
        }
    }

    /**
     * Event 0 loads the data tables, event 1 ends a spin on the spinning screens, and event 2
     * repaints and replays input; every event is passed on to the base class after this switch.
     */
    public final void onLifecycle(final int event) {
        switch (event) {
            case 1:
                // Only these five screen ids have a spin running that has to be ended here.
                if (screenId == 3 || screenId == 16 || screenId == 18 || screenId == 12 || screenId == 13) {
                    endSpin();
                }
                markDirty();
                break;
            case 2:
                markDirty();
                refresh();
                break;
            case 0:

                mapData = selectPage(9226);

                // These writes replace entries of the shared static menu table in place, so they
                // outlast this call and are repeated each time event 0 arrives. The slots not
                // written keep their initial values, and -32768 still marks the empty slots.
                menuIds[0] = 0;
                menuIds[1] = 5;
                menuIds[2] = 1;
                menuIds[3] = 8;
                menuIds[4] = 9;
                menuIds[5] = 11;

                // Slots 28, 29 and 31 are overwritten here; slot 30 keeps its initial value of 11.
                menuIds[28] = 312;
                menuIds[29] = 67;
                menuIds[31] = 14;
                frameTable = loadImageBytes(9216);
                lineIndices = selectPage(9217);
                projectileTable = selectPage(9218);
                // Each of these tables is read from its own resource id as big-endian shorts, so
                // its length is half the resource size in bytes.
                actorDefsX = ensureCharBuffer(9228);
                actorDefsY = ensureCharBuffer(9229);
                baseCooldowns = ensureCharBuffer(9224);
                attackRanges = ensureCharBuffer(9225);

                moveSpeeds = ensureCharBuffer(9222);
                damageRange = ensureCharBuffer(9221);
                damageBase = ensureCharBuffer(9220);
                attackDamages = ensureCharBuffer(9219);
                defenses = ensureCharBuffer(9223);
                // Prints every menu slot with its index after the overrides, as a log of the final
                // table.
                for (int idx = 0; idx < menuIds.length; ++idx) {
                    System.out.println("菜单" + menuIds[idx] + "序号" + idx);
                }
                break;
        }

        super.onLifecycle(event);
    }

    // Maps the pressed key bits to a key code.
    public final void mapKeyToWeapon() {
        // A value of 0 means no key is held, and then the action is reset to 0 instead of keeping
        // the last one.
        final int keyCode = getPressedKeys();
        if (keyCode != 0) {

            // Each mask here combines two or more key bits that lead to the same action.
            if ((keyCode & 2097920) != 0) {
                currentAction = 8;
            }
            if ((keyCode & 4194336) != 0) {
                currentAction = 5;
            }
            if ((keyCode & 1048580) != 0) {
                currentAction = 2;
            }
            if ((keyCode & 262146) != 0) {
                currentAction = 1;
            }

            if ((keyCode & 16777280) != 0) {
                currentAction = 6;
            }
            if ((keyCode & 131072) != 0) {
                currentAction = 49;
            }
            if ((keyCode & 524288) != 0) {
                currentAction = 51;
            }
            if ((keyCode & 8388608) != 0) {
                currentAction = 55;
            }
            if ((keyCode & 33554432) != 0) {
                currentAction = 57;
            }
            if ((keyCode & 65536) != 0) {
                currentAction = 48;
            }
            if ((keyCode & 1024) != 0) {
                currentAction = 42;
            }
            if ((keyCode & 8) != 0) {
                currentAction = 35;
            }

            if ((keyCode & 134217728) != 0) {
                currentAction = 27;
            }

            // This mask covers several bits, and because it is tested last it overrides every
            // earlier match.
            if ((keyCode & 604012560) != 0) {
                currentAction = 29;
            }
        } else {
            currentAction = 0;
        }
    }

    // Runs one loading step per call and advances the step counter.
    public final void clearAll() {
        {
            int step = flags;

            if (step == 0) {
                loadTextTable(9247);
            }

            if (step == 1) {
                buttonSprites = loadSprites(9230);
                // Turning pause off is tied to step 1, right after the button sprites are loaded.
                onPauseChanged(false);
            }

            if (step == 10) {
                fontHeader = loadSprites(10243);
                endSprites = loadSprites(10240);
                enemies = loadSprites(10242);
                // The bomb sheet reuses the same image resource as the enemy sprites but takes its
                // frame layout from resource 10248.
                bombSprites = loadSpriteSheet(10242, loadImageBytes(10248));
            }

            if (step == 3) {
                // All actor arrays hold 16 slots and are indexed in parallel, so any actor index
                // has to stay below 16. Running this step again discards every actor and resets
                // the count to 0.
                activeCount = 0;
                actorKind = new byte[16];
                actorHealth = new short[16];
                actorX = new int[16];
                actorY = new int[16];
                actorHomeX = new short[16];
                entryY = new short[16];
                entryLeft = new short[16];
                entryRight = new short[16];
                entryTop = new short[16];
                entryBottom = new short[16];
                actorTimer = new int[16];
                cellTypes = new byte[16];
                actorSubType = new byte[16];
                unitOrder = new byte[16];
                actorState = new byte[16];
                actorFlags = new int[16];
                moveCooldown = new int[16];
                attackCooldown2 = new short[16];
                objectFlipX = new short[16];
                entryStates = new short[16];
            }

            // The counter advances on every call, including calls that match no step, so each step
            // runs only once unless flags is reset.
            flags++;
        }
    }
}
