import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import app.update.UpdateConfig;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen holding all per-level state in static fields; actors live in parallel arrays indexed
 * by actor slot, and positions are fixed-point with 8 fractional bits, so ">> 8" gives map pixels
 * and "<< 8" converts back.
 */
public final class GameScreen extends TileGameCanvas {
    static final Random random = new Random();
    static CasinoRoyale game;
    static boolean hintsEnabled;
    static int difficultySetting;
    static int vibrationLevel;
    static int viewOffsetY;
    static int visibleHeight;
    static int levelCount;
    static int stateTimer;
    static int screenId;
    static int screenStep;
    static int actionCooldown;
    static int chipCount;
    static int targetIndex = -1;
    static short cursorCode;
    static int currentAction;
    static boolean cameraLocked;
    static boolean fireHeld;
    static boolean cacheDirty;
    static int rotation;
    static boolean keyHeld;
    static int difficultyLevel;
    static boolean dirty;
    static boolean chargeReady;
    static int selectedEnemy = -1;
    static int lastHitIndex = -1;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int pauseTicks = 0;
    static boolean introduced;
    static int[] finisherActions;
    static int[] finisherKeys;
    static final int[] keySequence = new int[4];
    static boolean introDone = true;
    static int bossCountdown;
    static int pendingItem = -1;
    static boolean messageAnimating;
    static int bonusCount;
    static int bonusLevel;
    static int bonusX;
    static int bonusY;
    /**
     * Selects the damage formula in attack; only the values 1 to 4 produce nonzero damage for
     * attackType 0.
     */
    static int currentWeapon = 1;
    static int abilityTimer;
    static int playerHealth;
    static int maxHealth = 100;
    static int armor;
    static int experience;
    static int playerLevel;
    static int skillPoints;
    static final byte[] skillLevels = new byte[4];
    static final byte[] savedSkillLevels = new byte[4];
    static int[] levelResources;
    static int mapColumns;
    static int mapRows;
    static short[] levelBestScores;
    static short[] tallyWeights;
    static short[] tallyTextIds;
    static short[] tallyCounts = new short[9];
    static final String[] tallyTexts = new String[11];
    static int activeCount;
    static int spawnIndex;
    static int waveIndex;
    static int waveTimer;
    static int killCount;
    static byte[] actorKind;
    static int[] actorX;
    static int[] actorY;
    static int[] actorRespawnDelay;
    static short[] actorHealth;
    static short[] actorHomeX;
    static short[] actorHomeY;
    static short[] patrolLeft;
    static short[] patrolRight;
    static short[] actorReachX;
    static short[] detectHeight;
    static byte[] actorDropItem;
    static byte[] actorHomeState;
    static byte[] activeActors;
    static byte[] actorState;
    static int[] actorFlags;
    static short[] hitReactCooldown;
    static int[] moveCooldown;
    static short[] actorAlertTimers;
    static short[] kindMaxHealth;
    static short[] actorShotLevels;
    static short[] actorMeleeLevels;
    static short[] defenseTypes;
    static short[] actorDefenseLevels;
    static short[] shotRollTypes;
    static short[] actorShotTypes;
    static boolean spritesLoaded;
    static Sprite[] playerSprites;
    static Sprite[] weaponSprites;
    static Sprite[] itemSprites;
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
    static Sprite[] tableSprites;
    static Sprite[] lightSprites;
    static Sprite[] defaultFont;
    static Sprite[] tintedFontSprites;
    static Sprite[] fontHeader;
    static Sprite[] numberSprites;
    static Sprite[] bonusSprites;
    static int frameCounter;
    static int tickCount;
    static int selectedRow = -1;
    static int selectedColumn = -1;
    static int menuTop;
    static int menuBottom;
    static int menuCount;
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
    static int effectType;
    static int shakeX;
    static int shakeY;
    static int shakeAmount;
    static String[] lines;
    static String[] pageTexts;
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
    static int alertedCount;
    static byte[] alertedActors;
    static boolean saveDirty;
    static boolean loadPending;
    static int loadProgress;
    static boolean alarmActive;
    static boolean paused;
    public static int highScore;
    static int scoreDisplay;
    public static int totalScore = 0;
    public static int levelScore;
    static int splashTimer;
    static Image splashImage;
    static Sprite[] mainMenuSprites;
    static short[] currentMenuItems;
    static int menu;
    static int menuIndex;
    static int menuItemCount;
    static final short[] menuIds = {0, 5, 8, 9, 10, 11, -32768, 2, 3, 12, -32768, -32768, -32768, -32768, 4, 14, 15, 12,
            -32768, -32768, -32768, 26, 27, 12, -32768, -32768, -32768, -32768, 67, 14, 11, -32768, -32768, -32768,
            -32768, 17, 16, 8203, -32768, -32768, -32768, -32768};
    static int menuStackDepth;
    static final byte[] menuStack = new byte[15];
    static int menuSelection;
    static int menuScroll;
    static int menuSize;
    static short[] pathX;
    static short[] pathY;
    static short[] pathSpeed;
    static short[] pathDelay;
    static short[] pathType;
    public static boolean trainingLevel;
    public static final int[] promptLayout = {10, 105, -2, 60};
    public static final int[] QUIT_CONFIRM_TEXT_IDS = {-1, 86};
    public static final int[] HELP_TEXT_IDS = {26, 61, -1};
    public static final int[] ABOUT_TEXT_IDS = {27, 60, -1};
    public static int promptState = 0;
    public static int promptIndex = 0;
    public static int promptTimer = 0;
    static String[] statLabels;
    static String[] statValues;
    static int helpPage;
    static int helpPageCount;
    static int helpScroll;
    static int helpX;
    static int helpY;
    static int helpWidth;
    static int helpHeight;
    static int helpLineCount;
    static int helpLineHeight;
    static int splashFrames = 0;
    static boolean splashReady = false;
    static String[] menuItemTexts;
    static int menuTextWidth;
    static short[] menuLineOverflow;
    static int creditTimer;
    public static int bodyStartY;
    public static int scrollShift;
    public static int marqueeSliceEnd;
    public static int scrollEnd;
    public static int scrollTimer;
    public static boolean marqueeFlag = false;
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
    static boolean markerActive;
    public static boolean gameOver;
    public static int[] bestTimes;
    public static int[] mapTileFlags;
    public static int tilesetId;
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
    static short[] actorGroupIds;
    static short[] doorX;
    static short[] bombY;
    static int focusIndex = -1;
    static int lastFocusIndex = -1;
    static int levelSoundId;
    static int checkpointBeamGroup;
    static boolean checkpointReached;
    static int hintTimer;
    static int hintType;
    static short[] pickupX;
    static short[] pickupY;
    static short[] pickupType;
    static int pickupCount;
    static boolean[] pickupTaken;
    static final int[] keyStates = new int[4];
    public static final short[] keyCodes = {51, 50, 52, 53};
    static int mapWidthTiles;
    static int mapHeightTiles;
    private byte[] resourceBuffer;
    private int resourceOffset;
    private int resourceLength;
    private int resourceId;
    boolean newGameStarted = true;
    // Set by the level select's keys and read by no code; newGameStarted is the new-game flag that
    // the level intro (screen 5) saves the fresh progress and lives under.
    boolean showHint = true;
    static final String[] itemNames = { "无敌007", "技能升级", "极限装备" };
    static final String[] actionLabels = { "生命复活", "开启关卡" };
    static int difficulty4 = 1;
    static final String[] labelTexts = {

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
    String websiteUrl;
    String mobileUrl;
    static String[][] deviceNames = {{"Nokia", "Motorola", "sonyericsson", "Samsung", "LG"},
            {"N7210", "N7610", "N7260", "N6101", "N6230i", "N7370", "N73", "V600", "E680", "C650", "E398", "E2", "V8",
            "L7", "L6", "E6", "K1", "K700c", "K506c", "K790c", "S700c", "K300c", "E108", "D508", "D608", "E258",
            "KG90n", "KG77"}};
    String appCode;
    int pageLeft;
    int pageRight;
    int pageLimit;
    Image backgroundImage;
    Image menuBackground;
    int pageHeight;
    static boolean adEnabled = false;
    static boolean showBottomText = false;
    static int bannerTimer = 0;
    static Font smallFont = Font.getFont(0, 0, 8);
    static int smallFontHeight = smallFont.getHeight();
    static int charWidth = smallFont.charWidth('\u6797');
    static int marginSize = 10;
    /**
     * The panel is a 240-pixel screen minus one character width and a margin on each side.
     */
    static int panelWidth = 240 - charWidth - (marginSize << 1);
    static final int textTop = 60 - smallFontHeight;
    Image picture;
    static boolean bannerReady = false;
    String introText;
    String rankHelpText;
    String exchangeText;
    String promoInfo;
    static String[] bodyLines;
    static String[] qqMenuLabels = {"\u6e38\u620f\u79ef\u5206", "QQ\u624b\u6e38\u5e73\u53f0PK", "\u79ef\u5206\u89c4\u5219",
            "\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de\u83dc\u5355",
            "\u662f\u5426\u91cd\u65b0\u5f00\u59cb\uff0c\u6e38\u620f\u4f1a\u56e0\u6b64\u4e22\u5931\u6240\u6709\u901a\u5173\u8bb0\u5f55\u3002",
            "\u6e29\u99a8\u63d0\u793a"};
    static int dialogIndex = 0;
    static int dialogMode = 0;
    boolean confirmRestart;
    static int menuRow = 0;
    static int deathCount = 0;
    static int viewWidth;
    static int letterboxHeight;
    public static int gameClock;
    static int frameDelta;
    static int letterboxPhase;
    static int screenBeforeSkills;
    static int nextScreenId;
    static boolean roundWon;
    static int shakeTimer;
    /**
     * Starts at -1 so no level index matches before the first level is loaded.
     */
    static int currentLevel = -1;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean gamePaused;
    static boolean weaponKeyPressed;
    static boolean pausePressed;
    static boolean levelLoaded;
    static boolean inputLocked;
    // player position in 24.8 fixed point
    static int playerX;
    static int playerY;
    static int targetY;
    static int spriteX;
    static int spriteY;
    static int tileColumns;
    static int tileRows;
    static int frameIndex;
    static boolean keySlots;
    static int roundCount;
    static int minutes;
    static int secondsTens;
    static int secondsUnits;
    static int countdownMillis;
    static int actorDirection;
    static int toolViewTimer;
    static boolean playerDying;
    static boolean visible;
    static boolean messageShown;
    static int actionId;
    static int activeTool = -1;
    static int fallingCell;
    static int slidingCell;
    static int blastTarget = -1;
    static int goldCur;
    static int playerState;
    static int endTimer = 0;
    static int bonusCounter;
    static int pendingBeamIndex;
    static int betAmount2;
    static int statsPage;
    static int settingsRow;
    static boolean hudDirty;
    static int storyCode;
    public static int chipCountdown;
    public static int minigameTimeLeft;
    public static int minigamePhase;
    public static final short[] abilityCharges = new short[12];
    public static int noticeTimer;
    public static int messageType;
    public static int pendingMessageTextId;
    public static int messageBodyTextId;
    static boolean cameraMoving;
    static int minigameResult;
    static int pendingMenuMove;
    static int listScrollTimer;
    public static int introOffsetX = 0;
    public static int introTicks = 0;
    public static int introBlink = 0;
    static int upperPanelSprite;
    static int lowerPanelFrame;
    static int effectCameraPhase;
    static int effectKind;
    static int effectCell;
    static int effectTimer;
    static int savedBeamFlags;
    static int effectCameraX;
    static int effectCameraY;
    static int waveElapsed;
    static short[] toolTargetX;
    static short[] toolTargetY;
    static int[] beamFlags;
    static int respawnX;
    static int respawnY;
    GameState renderer = new GameState(this);
    static QqInputScreen dialog;
	static int combo;
	static int loadingPhase;
	static int animationTimer;
	static int backgroundType;
	static int bonusTimer2;
	static boolean ready;
	static int abilityTimer2;
    static int elevatorRideTimer;
    static boolean upKeyHeld;
    static boolean downKeyHeld;
    static boolean leftKeyHeld;
    static boolean rightKeyHeld;
    static boolean fireKeyHeld;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;
    static boolean firePressed;
    static boolean usePressed;
    static boolean noVerticalKey;
    static boolean noHorizontalKey;
    static int currentTileFlags;
    static int tileAboveFlags;
    static int tileBelowFlags;
    static int tileIndex;
    static int jumpVelocityX;
    static boolean facingRight;
    static int velocityX = 0;
    static int blockedDirection;
    static int toolUseTime;
    static boolean attacking;
    static int toolTargetCell;
    static int cellSpeed;
    static int fallStartY;
    static int targetX;
    static int grappleTargetY;
    static int arcStartX;
    static int arcRadiusSquared;
    static int combatState;
    static int attackCooldown;
    static int finisherInputTimer;
    static int comboTimer;
    static int keySequenceLength;
    static int finisherKeysEntered;
    static int meleeComboStep;
    static int finisherId;
    static boolean finisherLinked;
    static int grabbedIndex;
    static int hitStreak;
    static int touchedActor;
    /**
     * -1 means no actor is carried; attack and setActorState reset it to -1 when the carried actor
     * dies.
     */
    static int carriedIndex = -1;
    static boolean shotQueued;
    static int angle;
    static int hitIndex;
    static int aimedSwitchIndex;
    static Sprite[] sceneSprites;
    static int elevatorStopCount;
    static int elevatorStopIndex;
    public static int[] elevatorStopY = new int[4];
    public static int[] elevatorAtStop = new int[4];
    static int elevatorGroup = -1;
    static int columnPending = -1;
    public static int minigameTarget;
    public static int minigameTargetIndex;
    static int requiredItemKind;
    static boolean toolZeroCounted;
    public static int minigameCaptionId;
    static short[] toolTiles;
    static short[] toolTargetId;
    static short[] toolTargetSprite;
    static short[] toolCodes;
    static short[] elevatorX;
    static short[] elevatorY;
    static int[] elevatorFlags;
    static short[] doorPosX;
    static short[] doorPosY;
    static short[] doorFlags;
    static int levelGoalMask;
    static final int[] hitBox = new int[4];
    static int bonusTimer5;
    static int tileAheadFlags;
    static int tileCol;
    static int tileRow;
    static int prevPlayerX;
    static int prevPlayerY;
    static int lastStopColumn;
    static int fallSpeed;
    static int fallOriginY;
    static int dropStartY;
    static boolean moveKeyReleased;
    static boolean scopeBarsShown;
    static int scopeTransition;
    static int linkState;
    static boolean rollNeedsChance = true;
    static boolean weaponHidden;
    static boolean weaponForced;
    static Sprite[] playerBodySprites;
    static int mapWidthPixels;
    static int mapHeightPixels;
    static int cameraOriginX;
    static int cameraOriginY;
    static int switchCooldown;
    public static int abilitySelectOpen = 0;
    static short[] beamX;
    static short[] beamY;
    static short[] beamLength;
    static short[] beamSprite;
    static short[] switchFlags;
    static short[] switchTiles;
    static final short[] pickupItems = new short[11];
    static final short[] pickupItemTile = new short[11];
    static int firstMessageText = -1;
    static int laterMessageText = -1;
    static int totalTime;
    static int bossEnemyId = -1;
    static boolean collisionUp;
    static int fuseTimer;
    static boolean playerInColumn;
    static int screenShakeTimer;
    static boolean shakeVertical;
    static int elevatorPulse;
    static int selectionPulse;
    static boolean alarmLampOn = false;
    static int alarmLampPhase;
    static short[] elevatorArrowDir;
    static short[] elevatorRideDir;
    static int[] beamTimer;
    static byte[] doorDropKinds;
    static final short[] pickupItemY = new short[11];
    static short[] bombX;
    static short[] propSpriteIds;
    static int propCount;
    public static int pickupCooldown;
    static int actorPixelX;
    static int actorPixelY;
    static boolean actorFacingRight ;
    static int messageTimer;
    static boolean headshot;
    static int lastActorAnim;
    static Sprite[] kindZeroSprites;
    static Sprite[] kindTwoSprites;
    static Sprite[] kindThreeSprites;
    static Sprite[] kindOneSprites;
    static Sprite[] kindFourSprites;
    static Sprite[] kindFiveSprites;
    /**
     * Reused output buffers for getActorBounds: the player fills playerBoundsBuffer and every actor
     * shares actorBuffer, so a caller must copy the result before asking for another actor.
     */
    static int[] playerBoundsBuffer = new int[4];
    static int[] actorBuffer = new int[4];
    static int alarmTimer;
    static int alarmDuration;
    static boolean alarmFatal;
    static int rangedAttacksLeft;
    static boolean bossSecondPhase;
    static int turnAngle;
    static int heroTx;
    public static int heroTy;
    static int items;
    static int enemyIndexB;
    static short panelY;
    static boolean playerBusy;
    static boolean actorTouchGround;
    static boolean actorTouchCeiling;
    static boolean sceneLocked;
    static boolean levelCleared;
    static boolean pauseRequested;
    static boolean doorOpen;
    static int actorDecX;
    static int actorIncX;
    static int introStep = 0;
    static int characterLevel;
    static int experiencePoints;
    static Sprite[] hudPanelSprites;
    static Sprite[] bombSprites;
    static int lineHeight;
    public static int score;
    public static int chipIndex;
    public static int minigameDifficulty;
    public static final int[] chipKeys = new int[3];
    public static int previewChipCount = 2;
    public static int bonusPoints;
    static int splitLineIndex;
    static int textLineCount;
    static boolean messageScrolling;
    static int messageDelay;
    static int lineStart;
    static int messageOffsetY;
    static boolean alarmAlwaysOn = false;
    public static int weaponSlideTimer;
    public static boolean levelHasBombs;
    static int startX;
    static int startY;
    static int itemSlotCount;
    static final short[] pickupItemX = new short[11];
    public static int selectedValue;
    static short soundId;
    static boolean levelComplete;
    static boolean dialogOpen;
    static boolean loadingDone;
    static boolean repaintAll;
    static int playerSpeedX;
    static int playerSpeedY;
    static int animTimer;
    static int flashTimer;
    static int viewHeight;
    static int comboCount;
    static int deathTimer;
    static int selectedSkill;
    static int levelActorCount;
    static Sprite[] pickupSprites;
    static Sprite[] keyPromptSprites;
    static Sprite[] weaponSpritesFirst;
    static Sprite[] rifleSprites;
    static Sprite[] headerSprites;
    static Sprite[] weaponSpritesSecond;
    static Sprite[] weaponSpritesThird;
    static Sprite[] panelSprites;
    static Sprite[] markerSprites;
    static int textTailOffset;
    static int bakedPieceCount;
    static boolean started;
    static int frameCount;
    static int nextState;
    static int loadStep;
    static boolean keyLocked;
    static int stageX;
    static int stageY;
    static int stageWidth;
    static int stageHeight;
    static int stageIndex;
    static boolean stageLoaded;
    static int resultCode;
    static boolean loading;
    int dotTimer = 0;
    static boolean auxFlag;
    static int auxCounter;
    public static int auxValue;
    static int auxIndex;
    static int auxLevel;
    static int auxMode;
    static int auxStep;
    static int auxTimer;
    static short auxCode;
    static int auxAmount;
    static boolean auxEnabled;
    static boolean auxVisible;
    static int auxLimit;
    static int auxOffset;
    static int auxState;
    static Sprite[] blastTargetSprites;
    static Sprite[] effectSprites;
    static int shakeOffset;
    static int decorCount;
    static short[] decorX;
    static short[] decorY;
    static short[] decorTileIds;
    static int effectIndex;
    static short[] effectIds;
    static short[] effectXs;
    static short[] effectYs;
    static int[] effectDelays;
    static int exitMarkerX;
    static int exitMarkerY;
    static short switchSprite;
    static short switchArmedSprite;
    static short[] switchX;
    static short[] switchY;
    static short[] stairTileIds;
    static short[] delayedX;
    static short[] delayedY;
    static short[] propX;
    static short[] propY;
    static boolean decorOnTop[];
    static boolean newRecord;
    static int cooldown2;
    static int totalBestScore;
    static int roundScore;
    static int gridCount;
    static Sprite[] emphasisFontSprites;
	static CasinoRoyale midlet;
	static int selectedIndex;
	public static int gameTime;
    static int textTimer;
	static int menuState;
	static int speedX;
	static int speedY;
	static int keyState = 0;
	static int keyPressed;
	static int keyReleased;
	static int cursor;
	static int dealerScore;
	static int playerScore;
	static int winCount;
	static int lossCount;
	static int stake;
    static int textBoxX;
    static int textBoxY;
    static int textBoxHeight;
    static int colorNonHighlight;
    static int colorHighlight;
    static int wrapWidth;
    static int firstLine;
    static int lineCount;
    static boolean atEnd;
    static byte[] lineTypes;
	// Tag of the first text block; when not -1 only part of its first line is shown
    static int firstTag;
    static int recordCursor = 0;
    public static byte[] checkpointRecord;
    static byte[] recordBuffer;
    static byte[] waveSpeeds = new byte[240];
    static int[] waveColumnDepth = new int[240];
    static Sprite[] storySprites;
    static int dialogGoal;
    static int levelTimeLimit;
    public static int paletteTileFlags[];
    Image background;
    public static final short[] beamSpriteIds = {51,50,52,53};
    StringBuffer messageBuffer = new StringBuffer();
    private byte[] inputData;
    private int inputPos;
    private int bitBuffer;
    private int bitsLeft;
    Image frameImage;
    static boolean toggled;
    static boolean pending;
    static int timer;
    static int dataOffset;
    static Sprite[] itemsJ;



    public GameScreen(CasinoRoyale game) {
        super(game);
        websiteUrl = "http://" + "g." + "qq.com/g/s?aid=g_index&cid=kjavagame";
        mobileUrl = "http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile";

        appCode = "YOUR_APP_CODE";

        pageLeft = 0;
        pageRight = 1 + 5;
        pageLimit = pageRight + 8;

        pageHeight = 35 + 25;

        picture = null;
        introText = "\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)\nQQ\u6e38\u620f\u79ef\u5206\uff0c\u6311\u6218QQ\u624b\u6e38PK\u53f0\uff0c\n\u524d50\u540d\u6709\u673a\u4f1a\u8d62\u53d6\u4e30\u539a\u7684\u793c\u54c1\uff0c\u66f4\u53efPK\u699c\u4e3b\uff0c\u8d62\u53d6N73,PSP\u5927\u5956\uff01\n\u7d2f\u8ba1\u6700\u9ad8\u79ef\u5206\uff1a";
        rankHelpText = "\u70b9\u51fb\u201c\u67e5\u770b\u6392\u540d\u201d\n\u53ef\u67e5\u770b\u81ea\u5df1\u7684QQ\u6e38\u620f\u79ef\u5206\u6392\u540d";
        exchangeText = "\u7d2f\u8ba1\u6700\u9ad8\u5206\u548cQQ\u6e38\u620f\u79ef\u5206\u5151\u6362\u89c4\u5219\uff1a\nqq\u4e0a\u4f20\u79ef\u5206 = \u5f53\u524d\u5df2\u901a\u8fc7\u5173\u6570x100/14";
        promoInfo = "\u83b7\u5956\u65e0\u6570\u8de8\u5e73\u53f0\u5927\u4f5c\uff0c\u7d22\u5c3cPS2\u6218\u795e-\u80cc\u53db\uff0c\u624b\u6267\u96c5\u5178\u5a1c\u4e4b\u5203\u6311\u6218\u5965\u6797\u5339\u514b\u4f17\u795e\uff01\u73a9\u6218\u795e\u505a\u4e00\u4e2a\u5f11\u795e\u7684\u7537\u4eba\uff01\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
        confirmRestart = false;
        GameScreen.game = game;

        setMaxFrameMillis(120);
        setTargetFrameMillis(20);
        screenId = 0;
        hintsEnabled = true;
        difficultySetting = 1;
        vibrationLevel = 0;
        levelBestScores = new short[14];
        markerActive = false;
        viewOffsetY = 0;
        visibleHeight = 303;
    }


    static {
        currentLevel = -1;

        velocityX = 0;

        blastTarget = -1;

        endTimer = 0;


        rollNeedsChance = true;
        carriedIndex = -1;

        currentWeapon = 1;

        maxHealth = 100;


        tallyCounts = new short[9];

    }


    // Reads a resource as a table of big-endian ints.
    final int[] loadIntTable(int id) {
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
    final short[] loadShortTable(int id) {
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
        if (vibrationLevel != 0 && key >= 0 && event != 2 && (vibrationLevel != 1 || event != 1) && vibrationLevel == 2 && event == 0) {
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
                if (vibrationLevel == 2) {
                    newEvent = 0;
                    newMode = levelSoundId;
                }

                // A locked list overrides the selection chosen just above, so key 0x10 is sent
                // while the event stays at whatever the input-mode check left it.
                if (checkpointReached) {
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
                    openPauseMenu();
                }
                markDirty();
                break;
            case 2:
                markDirty();
                refresh();
                break;
            case 0:

                levelResources = loadIntTable(9226);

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
                finisherActions = loadIntTable(9217);
                finisherKeys = loadIntTable(9218);
                // Each of these tables is read from its own resource id as big-endian shorts, so
                // its length is half the resource size in bytes.
                tallyWeights = loadShortTable(9228);
                tallyTextIds = loadShortTable(9229);
                kindMaxHealth = loadShortTable(9224);
                actorShotLevels = loadShortTable(9225);

                actorMeleeLevels = loadShortTable(9222);
                defenseTypes = loadShortTable(9221);
                actorDefenseLevels = loadShortTable(9220);
                shotRollTypes = loadShortTable(9219);
                actorShotTypes = loadShortTable(9223);
                loadSettings();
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
    public final void mapKeysToAction() {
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
    public final void loadStartupStep() {
        {
            int step = screenStep;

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
                numberSprites = loadSprites(10240);
                defaultFont = loadSprites(10242);
                // The bomb sheet reuses the same image resource as the enemy sprites but takes its
                // frame layout from resource 10248.
                tintedFontSprites = loadSpriteSheet(10242, loadImageBytes(10248));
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
                actorHomeY = new short[16];
                patrolLeft = new short[16];
                patrolRight = new short[16];
                actorReachX = new short[16];
                detectHeight = new short[16];
                actorRespawnDelay = new int[16];
                actorDropItem = new byte[16];
                actorHomeState = new byte[16];
                activeActors = new byte[16];
                actorState = new byte[16];
                actorFlags = new int[16];
                moveCooldown = new int[16];
                hitReactCooldown = new short[16];
                actorAlertTimers = new short[16];
                actorGroupIds = new short[16];
            }

            // The counter advances on every call, including calls that match no step, so each step
            // runs only once unless screenStep is reset.
            screenStep++;
        }
    }


    /**
     * The order matters. The frame delta and elapsed time are taken before input is read, so every
     * handler below sees the same frameDelta and currentAction for this frame.
     */
    public final void updateGame() {
        frameDelta = getFrameMillis();
        GameScreen.gameClock += frameDelta;
        latchKeys();
        int heldKeys = getHeldKeys();
        mapKeysToAction();
        // Screens 46, 42 and 39 to 45 are handled here, before the main switch. Most of them
        // return early, so they never reach the per-screen switch below.
        if (screenId == 46) {
            switch (currentAction) {
                case 1:
                case 2: {
                    // The three rows wrap: up from row 0 goes to row 2, and down from row 2 goes
                    // to row 0.
                    if (menuRow <= 0) {
                        menuRow = 2;
                        break;
                    }
                    menuRow--;
                    break;
                }
                case 5:
                case 6: {
                    if (menuRow >= 2) {
                        menuRow = 0;
                        break;
                    }
                    menuRow++;
                    break;
                }
                case 27: {
                    switch (menuRow) {
                        case 0: {
                            deathCount = 0;
                            GameState.sentCount = 1;
                            GameState.lastLevel = 1;
                            this.setTextVisibility(true, true);
                            getSpriteLeft(35);
                            break;
                        }
                        case 1: {
                            shakeTimer = 0;
                            currentLevel = 0;
                            settingsRow = 0;
                            this.showLevelBriefing();
                            // Owning purchase 0 guarantees at least 5 skill points but never
                            // lowers a higher value.
                            if (GameState.purchaseFlags[0] && GameState.skillPoints < 5) {
                                GameState.skillPoints = 5;
                            }
                            newGameStarted = true;
                            betAmount2 = GameState.currentLevel * 10;
                            // Purchase 2 refills the first five ability slots to 1 and slot 5 to
                            // 1000 on every new start.
                            if (GameState.purchaseFlags[2]) {
                                abilityCharges[0] = 1;
                                abilityCharges[1] = 1;
                                abilityCharges[2] = 1;
                                abilityCharges[3] = 1;
                                abilityCharges[4] = 1;
                                abilityCharges[5] = 1000;
                            }
                            GameState.bonusPoints = 0;
                            this.computeSkillCost();
                            this.renderer.saveState();
                            this.encodeProgress();
                            break;
                        }
                        case 2: {
                            this.confirmRestart = false;
                            getSpriteLeft(2);
                            initMenu();
                            menuSelect(0, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (screenId == 42) {
            if (currentAction == 27) {
                currentWeapon = 1;
                resetProgress();
                splashImage = null;
                getSpriteLeft(15);
                if (GameState.purchaseFlags[0] && GameState.skillPoints < 5) {
                    GameState.skillPoints = 5;
                }
                betAmount2 = GameState.currentLevel * 10;
                if (GameState.purchaseFlags[0] && GameState.skillPoints < 5) {
                    GameState.skillPoints = 5;
                }
                betAmount2 = GameState.currentLevel * 10;
                newGameStarted = true;
                if (GameState.purchaseFlags[2]) {
                    abilityCharges[0] = 1;
                    abilityCharges[1] = 1;
                    abilityCharges[2] = 1;
                    abilityCharges[3] = 1;
                    abilityCharges[4] = 1;
                    abilityCharges[5] = 1000;
                }
            } else if (currentAction == 29) {
                this.confirmRestart = false;
                getSpriteLeft(2);
            }
        } else {
            if (screenId == 41) {
                // The input dialog is drawn and fed every key except back, which is handled
                // separately below.
                if (GameScreen.dialog != null) {
                    GameScreen.dialog.drawInput();
                    if (currentAction != 29) {
                        GameScreen.dialog.handleKey(currentAction);
                    }
                }
                if (currentAction == 27) {
                    getSpriteLeft(36);
                    GameState.sentCount = -1;
                    this.renderer.initUpdater();
                } else if (currentAction == 29) {
                    // Back on an empty input leaves for screen 39. On non-empty input it is passed
                    // to the dialog instead, so it edits the text rather than closing.
                    if (QqInputScreen.input.length() == 0) {
                        getSpriteLeft(39);
                    }
                    if (GameScreen.dialog != null) {
                        if (QqInputScreen.input.length() != 0) {
                            GameScreen.dialog.handleKey(29);
                        }
                    }
                }
                return;
            }
            if (screenId == 39) {
                switch (currentAction) {
                    case 2: {
                        // While UpdateConfig.enabled is set, left/right paging is ignored and the
                        // page stays where it is.
                        if (UpdateConfig.enabled) {
                            return;
                        }
                        dialogIndex--;
                        // dialogIndex is clamped to the pages 0 to 2 rather than wrapped.
                        if (dialogIndex < 0) {
                            dialogIndex = 0;
                        }
                        if (dialogIndex == 0) {
                            bodyLines = this.wrapText(introText + shakeTimer + "\nQQ游戏积分：" + GameState.skillLevel);
                        }
                        if (dialogIndex == 1) {
                            bodyLines = this.wrapText(rankHelpText);
                        }
                        if (dialogIndex == 2) {
                            bodyLines = this.wrapText(exchangeText);
                        }
                        break;
                    }
                    case 5: {
                        if (UpdateConfig.enabled) {
                            return;
                        }
                        dialogIndex++;
                        if (dialogIndex > 2) {
                            dialogIndex = 2;
                        }
                        if (dialogIndex == 0) {
                            bodyLines = this.wrapText(introText + shakeTimer + "\nQQ游戏积分：" + GameState.skillLevel);
                        }
                        if (dialogIndex == 1) {
                            bodyLines = this.wrapText(rankHelpText);
                        }
                        if (dialogIndex == 2) {
                            bodyLines = this.wrapText(exchangeText);
                        }
                        break;
                    }
                    case 27: {
                        switch (dialogIndex) {
                            case 0:
                            case 2: {
                                // The dialog is created lazily on first use. Its shared input
                                // buffer is emptied before screen 41 opens.
                                if (GameScreen.dialog == null) {
                                    GameScreen.dialog = new QqInputScreen();
                                }
                                if (GameScreen.dialog != null) {
                                    QqInputScreen.input.setLength(0);
                                    QqInputScreen.input.reverse();
                                }
                                getSpriteLeft(41);
                                this.setTextVisibility(true, true);
                                serviceRepaints();
                                return;
                            }
                            case 1: {
                                openUrl("http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile");
                                serviceRepaints();
                                return;
                            }
                            default:
                                serviceRepaints();
                                return;
                        }
                    }
                    case 29: {
                        // dialogMode 0 means the screen was reached from the update flow, so back
                        // clears the update flag and returns to screen 15 rather than to the menu.
                        if (dialogMode == 0) {
                            UpdateConfig.enabled = false;
                            getSpriteLeft(15);
                            break;
                        }
                        this.confirmRestart = false;
                        getSpriteLeft(2);
                        break;
                    }
                    default:
                        break;
                }
                serviceRepaints();
                return;
            }
            if (screenId == 40) {
                if (currentAction == 27) {
                    this.openDownloadPage();
                } else if (currentAction == 29) {
                    this.picture = null;
                    // The back key behaves differently depending on bannerReady. If it is set,
                    // back returns to the menu; if not, the application is closed.
                    if (bannerReady) {
                        this.confirmRestart = false;
                        getSpriteLeft(2);
                    } else {
                        game.destroyApp(false);
                    }
                }
                return;
            }
            if (screenId == 38) {
                switch (currentAction) {
                    case 1:
                    case 2: {
                        // difficulty4 only takes the values 1 and 2 here. The branches below keep
                        // it in that range, and with purchase 2 owned it stays at 1.
                        if (difficulty4 == 0) {
                            if (GameState.purchaseFlags[2]) {
                                difficulty4 = 1;
                                break;
                            }
                            else {
                                difficulty4 = 2;
                                break;
                            }
                        }
                        else {
                            if (difficulty4 == 1) {
                                if (!GameState.levelCleared[currentLevel]) {
                                    difficulty4 = 1;
                                    break;
                                }
                                if (GameState.purchaseFlags[2]) {
                                    difficulty4 = 1;
                                    break;
                                }
                                difficulty4 = 2;
                                break;
                            }
                            else {
                                --difficulty4;
                                break;
                            }
                        }
                    }
                    case 5:
                    case 6: {
                        if (GameState.purchaseFlags[2]) {
                            if (difficulty4 == 1) {
                                if (!GameState.levelCleared[currentLevel]) {
                                    difficulty4 = 1;
                                    break;
                                }
                                else {
                                    difficulty4 = 1;
                                    break;
                                }
                            } else {
                                ++difficulty4;
                                break;
                            }
                        }
                        else {
                            if (difficulty4 == 2) {
                                if (!GameState.levelCleared[currentLevel]) {
                                    difficulty4 = 1;
                                    break;
                                }
                                else {
                                    difficulty4 = 1;
                                    break;
                                }
                            }
                            else {
                                ++difficulty4;
                                break;
                            }
                        }
                    }
                    case 27: {
                        // Confirming is refused, with nothing changed, when the level is 2 or
                        // higher and difficulty 1 is selected.
                        if (GameState.currentLevel >= 2 && difficulty4 == 1) {
                            return;
                        }
                        // sentCount and lastLevel become 4 or 5. Screen 35 uses these values to
                        // choose its info codes and its back target.
                        GameState.sentCount = 3 + difficulty4;
                        GameState.lastLevel = 3 + difficulty4;
                        this.setTextVisibility(true, true);
                        getSpriteLeft(35);
                        this.loadImages();
                        break;
                    }
                    // Back resets sentCount and switches straight to menu page 4 without the
                    // one-frame transition.
                    case 29: {
                        GameState.sentCount = 0;
                        this.releaseImages();
                        screenId = 2;
                        this.menuSelect(4, 0);
                        this.resetTextScroll();
                        break;
                    }
                    default:
                        break;
                }
                serviceRepaints();
                return;
            }
            if (screenId == 35) {
                // Confirming only proceeds when adEnabled is set. The two info strings depend on
                // which flow (sentCount 1 to 5) opened this screen.
                if (currentAction == 27 && adEnabled) {
                    switch (GameState.sentCount) {
                        case 1: {
                            GameState.extraInfoA = "02";
                            GameState.extraInfoB = "04";
                            break;
                        }
                        case 2: {
                            GameState.extraInfoA = "01";
                            GameState.extraInfoB = "05";
                            break;
                        }
                        case 3: {
                            GameState.extraInfoA = "10";
                            GameState.extraInfoB = "01";
                            break;
                        }
                        case 4: {
                            GameState.extraInfoA = "12";
                            GameState.extraInfoB = "02";
                            break;
                        }
                        case 5: {
                            GameState.extraInfoA = "04";
                            GameState.extraInfoB = "03";
                            break;
                        }
                        default:
                            break;
                    }
                    getSpriteLeft(36);
                    this.renderer.initUpdater();
                } else if (currentAction == 29) {
                    switch (GameState.sentCount) {
                        case 1: {
                            // In flow 1, back shows tip text and screen 46 only while deathCount
                            // is 0; otherwise it returns to screen 15.
                            if (deathCount == 0) {
                                bodyLines = this.wrapText(qqMenuLabels[6]);
                                this.setTextVisibility(true, false);
                                getSpriteLeft(46);
                                break;
                            }
                            this.releaseImages();
                            getSpriteLeft(15);
                            break;
                        }
                        case 2: {
                            this.releaseImages();
                            getSpriteLeft(15);
                            break;
                        }
                        // Cases 3, 4 and 5 fall through on purpose. Each one checks its own
                        // selectedIndex exit first, and if that does not match, control reaches
                        // the difficulty screen setup in case 5.
                        case 3: {
                            if (GameState.selectedIndex == 11) {
                                getSpriteLeft(3);
                                return;
                            }
                        }
                        case 4: {
                            if (GameState.selectedIndex == 10) {
                                getSpriteLeft(14);
                                return;
                            }
                        }
                        case 5: {
                            if (GameState.selectedIndex == 12) {
                                getSpriteLeft(3);
                                return;
                            }
                            this.loadImages();
                            if (GameState.levelCleared[currentLevel]) {
                                difficulty4 = 1;
                            } else {
                                difficulty4 = 1;
                            }
                            getSpriteLeft(38);
                            this.setTextVisibility(true, true);
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.markDirty();
                return;
            }
            if (screenId == 37) {
                // Flow 2 with fewer than 2 coins is forced into the back path, which sends it to
                // screen 35 instead of entering the stage.
                if (GameState.sentCount == 2 && GameState.coins < 2) {
                    currentAction = 29;
                }
                if (currentAction == 29) {
                    switch (GameState.sentCount) {
                        case 1: {
                            if (GameState.bonusPoints == 0) {
                                maxHealth = 100;
                                playerHealth = 100;
                                getSpriteLeft(3);
                                return;
                            }
                            if (GameState.bonusPoints == 1) {
                                this.releaseImages();
                                getSpriteLeft(15);
                            }
                            return;
                        }
                        case 2: {
                            if (GameState.coins >= 2) {
                                this.releaseImages();
                                clearText();
                                enterStage(currentLevel);
                                return;
                            }
                            GameState.sentCount = 2;
                            GameState.lastLevel = 0;
                            this.setTextVisibility(true, true);
                            getSpriteLeft(35);
                            this.loadImages();
                            return;
                        }
                        // Case 3 falls into case 4 when selectedIndex is not 11. Both then leave
                        // the switch to reach the shared check below.
                        case 3: {
                            if (GameState.selectedIndex == 11) {
                                getSpriteLeft(3);
                                return;
                            }
                        }
                        case 4: {
                            if (GameState.selectedIndex == 10) {
                                getSpriteLeft(14);
                                return;
                            }
                            break;
                        }
                        case 5:
                            break;
                        // Any other sentCount opens page 0 of screen 39. The extra text is added
                        // only while UpdateConfig.enabled is set.
                        default: {
                            dialogIndex = 0;
                            this.loadImages();
                            if (UpdateConfig.enabled) {
                                bodyLines = this.wrapText(introText + shakeTimer + "\nQQ游戏积分：" + GameState.skillLevel
                                        + "\n\u5151\u6362\u89c4\u5219:\nqq\u4e0a\u4f20\u79ef\u5206=\u5f53\u524d\u5df2\u901a\u8fc7\u5173\u6570 * 100/14");
                            } else {
                                bodyLines = this.wrapText(introText + shakeTimer + "\nQQ游戏积分：" + GameState.skillLevel);
                            }
                            this.setTextVisibility(true, true);
                            getSpriteLeft(39);
                            return;
                        }
                    }
                    // This point is only reached from cases 4 and 5. selectedIndex 12 goes to
                    // screen 3; otherwise the difficulty screen opens.
                    if (GameState.selectedIndex == 12) {
                        getSpriteLeft(3);
                        return;
                    }
                    this.loadImages();
                    if (GameState.levelCleared[currentLevel]) {
                        difficulty4 = 1;
                    } else {
                        difficulty4 = 1;
                    }
                    getSpriteLeft(38);
                    this.setTextVisibility(true, true);
                }
                return;
            }
            if (screenId == 45) {
                if (currentAction == 29) {
                    switch (GameState.sentCount) {
                        // sentCount -1 marks the update flow started from screen 41. Back from it
                        // returns to screen 39.
                        case -1: {
                            getSpriteLeft(39);
                            this.setTextVisibility(true, true);
                            return;
                        }
                        case 1:
                        case 2: {
                            this.releaseImages();
                            getSpriteLeft(15);
                            return;
                        }
                        case 3: {
                            if (GameState.selectedIndex == 11) {
                                getSpriteLeft(3);
                                return;
                            }
                        }
                        case 4: {
                            if (GameState.selectedIndex == 10) {
                                getSpriteLeft(14);
                                return;
                            }
                            break;
                        }
                        case 5:
                            break;
                        // Unknown flows do nothing on back.
                        default:
                            return;
                    }
                    if (GameState.selectedIndex == 12) {
                        getSpriteLeft(3);
                        return;
                    }
                    this.loadImages();
                    if (GameState.levelCleared[currentLevel]) {
                        difficulty4 = 1;
                    } else {
                        difficulty4 = 1;
                    }
                    getSpriteLeft(38);
                    this.setTextVisibility(true, true);
                }
                return;
            }
        }
        switch (screenId) {
            case -1: {
                splashImage = this.loadImage(9233);
                splashTimer = 2000;
                screenStep = 0;
                // The splash image loaded in case -1 is then shown under screen 0.
                screenId++;
                this.markDirty();
                break;
            }
            case 0:
            case 1: {
                // The screen is cleared only during the first 16 sub-states.
                if (screenStep < 16) {
                    this.loadStartupStep();
                }
                this.updateSplash();
                break;
            }
            case 2: {
                // pendingMenuMove records a pending move: 1 means next and 2 means previous. The move is
                // applied once listScrollTimer has run out, and it wraps around the ends of the list.
                if (pendingMenuMove != 0) {
                    listScrollTimer -= frameDelta;
                    if (listScrollTimer <= 0) {
                        this.markDirty();
                        listScrollTimer = 0;
                        if (pendingMenuMove == 1) {
                            menuIndex = menuIndex == menuItemCount - 1 ? 0 : menuIndex + 1;
                            pendingMenuMove = 0;
                        }
                        else if (pendingMenuMove == 2) {
                            menuIndex = menuIndex == 0 ? menuItemCount - 1 : menuIndex - 1;
                            pendingMenuMove = 0;
                        }
                    }
                }
                this.handleKeyPress(currentAction);
                break;
            }
            case 3: {
                // endTimer is a millisecond delay before the level reset. Playing time only
                // accumulates while that delay is running, and the frame that expires it skips the
                // rest of the update.
                if (endTimer > 0) {
                    endTimer -= frameDelta;
                    if (endTimer <= 0) {
                        endTimer = 0;
                        this.endLevel(false);
                        this.markDirty();
                        break;
                    }
                    waveElapsed += frameDelta;
                }
                // countdown clock: milliseconds, seconds, tens of seconds, minutes
                if (minutes >= 0) {
                    countdownMillis -= frameDelta;
                    // The loop rather than a single check lets a frame longer than one second
                    // advance the clock by several ticks. secondsUnits rolls over from 0 to 9,
                    // secondsTens from 0 to 5, and minutes going below 0 stops the countdown.
                    while (countdownMillis < 0) {
                        countdownMillis += 1000;
                        secondsUnits--;
                        if (secondsUnits < 0) {
                            secondsUnits = 9;
                            secondsTens--;
                            if (secondsTens < 0) {
                                secondsTens = 5;
                                minutes--;
                                if (minutes < 0) {}
                            }
                        }
                    }
                }
                this.updateInputState(heldKeys);
                if (pausePressed) {
                    this.openPauseMenu();
                }
                // Special checks run only when no tool is active, pendingBeamIndex is negative,
                // weaponKeyPressed is set, no end delay is pending and the player is not in state
                // 15.
                if (activeTool < 0 && pendingBeamIndex < 0 && weaponKeyPressed && endTimer == 0 && playerState != 15) {
                    this.openAbilitySelect();
                }
                // messageType stays set only until noticeTimer runs out in milliseconds.
                if (messageType != 0) {
                    noticeTimer -= frameDelta;
                    if (noticeTimer <= 0) {
                        messageType = 0;
                    }
                }
                this.update();
                this.updateTick();
                this.updateObjectAnimations();
                this.applyControlMask();
                this.recenterView(false);
                break;
            }
            case 4:
            case 6:
            case 7:
            case 8: {
                this.handleMenuInput(heldKeys);
                // On these screens, select (8) or back (29) returns to the menu; any other key
                // stays on the screen.
                if (currentAction != 8 && currentAction != 29) {
                    break;
                }
                getSpriteLeft(2);
                this.confirmRestart = false;
                break;
            }
            case 5: {
                this.handleMenuInput(heldKeys);
                if (currentAction != 8 && currentAction != 27) {
                    if (currentAction == 29) {
                        getSpriteLeft(15);
                    }
                    break;
                }
                clearText();
                // Progress is saved and encoded only when newGameStarted is set.
                if (newGameStarted) {
                    GameState.bonusPoints = 0;
                    this.computeSkillCost();
                    this.renderer.saveState();
                    this.encodeProgress();
                }
                // A bonus restart removes every object whose actor type is 3 or 4. It then
                // rebuilds the level and restores the saved tile and object positions instead of
                // starting the level afresh.
                if (checkpointReached) {
                    for (int i = 0; i < activeCount; i++) {
                        byte actor = activeActors[i];
                        if (actorKind[actor] == 4 || actorKind[actor] == 3) {
                            removeCell(i);
                            this.spawnUnit(actor);
                        }
                    }
                    this.decodeSave();
                    playerHealth = maxHealth;
                    playerDying = false;
                    playerState = 0;
                    screenId = 3;
                    snapActorX(respawnX, 0, -1);
                    snapActorY(respawnY, 21, -1);
                    actionId = 2;
                    lines = new String[32];
                    handleKeyRepeat(2, 16);
                    break;
                }
                this.encodeProgress();
                startLevel(currentLevel);
                break;
            }
            case 10: {
                this.handleMenuInput(heldKeys);
                if (currentAction == 8 || currentAction == 27) {
                    // Confirming on screen 10 closes the application.
                    game.destroyApp(false);
                }
                if (currentAction == 29) {
                    getSpriteLeft(2);
                    this.confirmRestart = false;
                }
                break;
            }
            case 11: {
                stateTimer += frameDelta;
                // The sub-states step every 1000 ms: 1 -> 2 -> 3 -> 4 when roundWon is set,
                // otherwise straight to 4. Sub-state 4 then waits for a confirm key.
                switch (screenStep) {
                    case 1: {
                        if (stateTimer > 1000) {
                            screenStep = roundWon ? 2 : 4;
                            stateTimer = 0;
                            this.markDirty();
                        }
                        break;
                    }
                    case 2: {
                        this.markDirty();
                        if (stateTimer > 1000) {
                            screenStep = roundWon ? 3 : 4;
                            stateTimer = 0;
                            this.markDirty();
                        }
                        break;
                    }
                    case 3: {
                        if (stateTimer > 1000) {
                            // When no bonus was triggered, the cache is released as soon as
                            // sub-state 3 ends. Otherwise the release is postponed until the
                            // confirm in sub-state 4.
                            if (!checkpointReached) {
                                this.releaseCache();
                            }
                            screenStep = 4;
                            stateTimer = 0;
                            this.markDirty();
                        }
                        break;
                    }
                    case 4: {
                        if (currentAction != 8 && currentAction != 27) {
                            break;
                        }
                        if (roundWon) {
                            if (checkpointReached) {
                                this.releaseCache();
                            }
                            checkpointReached = false;
                            screenBeforeSkills = screenId;
                            screenId = 14;
                            statsPage = 0;
                            this.initStatsText();
                            this.markDirty();
                            break;
                        }
                        settingsRow = 0;
                        this.showLevelBriefing();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 12: {
                this.updatePhase();
                this.recenterView(true);
                break;
            }
            case 14: {
                this.updateInputState(heldKeys);
                this.handleStatsInput();
                break;
            }
            case 15: {
                this.updateInputState(heldKeys);
                if (currentAction != 0) {
                    this.handleLevelSelectKey(currentAction);
                    this.markDirty();
                }
                break;
            }
            case 16: {
                this.updatePhase();
                currentAction = 0;
                this.updateInputState(0);
                this.update();
                this.updateObjectAnimations();
                this.recenterView(true);
                break;
            }
            case 17: {
                if (effectCameraPhase == 1) {
                    this.scrollTo(effectCameraX, effectCameraY, false);
                }
                else {
                    this.recenterView(false);
                }
                if (effectKind == 9) {
                    if (!cameraMoving) {
                        effectTimer -= frameDelta;
                        if (effectTimer > 200) {
                            // Above 200 ms the cell's flag bit is toggled whenever bit 7 of the
                            // timer is clear, which makes it blink. After that it is held steady
                            // at savedBeamFlags with the bit flipped until the timer runs out.
                            if ((effectTimer & 0x80) == 0) {
                                beamFlags[effectCell] ^= 0x8000000;
                            }
                            break;
                        }
                        if (effectTimer > 0) {
                            beamFlags[effectCell] = savedBeamFlags ^ 0x8000000;
                            break;
                        }
                        // With effectCameraPhase 1, the effect's end moves the combo on to state 2 and
                        // stays on screen 17. Otherwise play returns to screen 3.
                        if (effectCameraPhase == 1) {
                            effectCameraPhase = 2;
                            break;
                        }
                        screenId = 3;
                        markObjectTiles(effectCell);
                    }
                    break;
                }
                if (effectKind == 7 && !cameraMoving) {
                    effectTimer -= frameDelta;
                    if (effectTimer < 0) {
                        if (effectCameraPhase == 1) {
                            effectCameraPhase = 2;
                            break;
                        }
                        screenId = 3;
                    }
                }
                break;
            }
            case 18: {
                this.update();
                this.updateTick();
                this.updateObjectAnimations();
                this.updatePhase();
                if (letterboxPhase == 2) {
                    this.recenterView(false);
                }
                else if (slidingCell >= 0) {
                    // The camera follows the first valid index among slidingCell, fallingCell and
                    // blastTarget. The vertical offset also depends on half the current visibleHeight.
                    this.scrollTo(toolTargetX[slidingCell] - 120, toolTargetY[slidingCell] - (visibleHeight >> 1) - 10, true);
                }
                else if (fallingCell >= 0) {
                    this.scrollTo(toolTargetX[fallingCell] - 120, toolTargetY[fallingCell] - (visibleHeight >> 1) + 20, true);
                }
                else if (blastTarget >= 0) {
                    this.scrollTo(toolTargetX[blastTarget] - 120, toolTargetY[blastTarget] - (visibleHeight >> 1) - 20, true);
                }
                hudDirty = true;
                break;
            }
            case 19: {
                this.loadLevelStep(currentLevel);
                break;
            }
            case 21: {
                // This completes a switch requested through getSpriteLeft. The destination was
                // stored in nextScreenId, and any per-destination setup below runs exactly once, on
                // this frame.
                screenId = nextScreenId;
                this.markDirty();
                // Leaving for screen 15 drops the bonus-item and enemy sprite arrays and the cache
                // before the status view is built. Code that still reads defaultFont or mainMenuSprites
                // afterwards must handle null.
                if (nextScreenId == 15) {
                    mainMenuSprites = null;
                    defaultFont = null;
                    this.releaseCache();
                    this.showStatus();
                    break;
                }
                // Returning to screen 2 reloads tiles and restores the menu page and index saved
                // in menu and menuIndex.
                if (nextScreenId == 2) {
                    this.initMenu();
                    this.menuSelect(menu, menuIndex);
                }
                break;
            }
            case 28: {
                introOffsetX -= 6;
                // The intro slides left 6 pixels per frame and stops at -115; introBlink cycles
                // from 0 to 20.
                if (introOffsetX < -115) {
                    screenId = 29;
                    introOffsetX = -115;
                }
                introBlink++;
                if (introBlink > 20) {
                    introBlink = 0;
                }
                break;
            }
            case 29: {
                introTicks++;
                if (introTicks >= 2) {
                    screenId = 30;
                    introTicks = 0;
                }
                break;
            }
            case 30: {
                introTicks += 4;
                // The last intro step reloads tiles and opens menu page 0 on screen 2.
                if (introTicks >= 164) {
                    screenId = 30;
                    introTicks = 0;
                    initMenu();
                    screenId = 2;
                    menuSelect(0, 0);
                    markDirty();
                }
                break;
            }
            default: {
                if (screenId == 20) {
                    // The effect only advances on screen 20 while storyCode is 30 or 90.
                    if (storyCode == 30 || storyCode == 90) {
                        advanceAnimation(5, frameDelta);
                    }
                    this.updateStoryScreen();
                }
                if (screenId == 13) {
                    this.updateInputState(heldKeys);
                    this.updateAbilitySelect();
                }
                break;
            }
        }
    }


    /**
     * The letterboxPhase cycle is 0 -> 1 (bar slides in) -> 3 (hold while the screen works) -> 2 (bar
     * slides out) -> 0. Screens 12, 16 and 18 drive this each frame.
     */
    public void updatePhase() {
        switch (letterboxPhase) {
            case 0: {
                if (screenId == 16) {
                    this.updateMessage();
                }
                letterboxPhase = 1;
                break;
            }
            case 1: {
                // The fill rate is proportional to how far visibleHeight is above 151. For example,
                // visibleHeight 303 and frameDelta 50 give (152 * 50) >> 8 = 29 steps of letterboxHeight. As
                // the bar narrows, the step shrinks.
                int n = (visibleHeight - 151) * frameDelta >> 8;
                // Integer rounding would give 0 near the end and stall the slide, so at least 1
                // step is forced while visibleHeight is still above 151.
                if (visibleHeight > 151 && n == 0) {
                    n = 1;
                }
                letterboxHeight += n;
                // letterboxHeight is capped at 76, which makes visibleHeight exactly 303 - 152 = 151. The
                // letterboxPhase then moves from 1 to 3.
                if (letterboxHeight >= 76) {
                    letterboxHeight = 76;
                    letterboxPhase = 3;
                }
                this.updateBarWidth();
                break;
            }
            case 2: {
                // The retract speed grows with how far visibleHeight is below 303. For example,
                // visibleHeight 151 and frameDelta 50 give (152 * 50 * 3) >> 9 = 44. This is faster
                // than the fill for the same distance.
                int n = (303 - visibleHeight) * frameDelta * 3 >> 9;
                // A minimum step of 1 keeps the retraction moving once the rounded step reaches 0.
                if (303 - visibleHeight > 0 && n == 0) {
                    n = 1;
                }
                letterboxHeight -= n;
                if (letterboxHeight <= 0) {
                    letterboxHeight = 0;
                    letterboxPhase = 0;
                }
                this.updateBarWidth();
                // The bar is now fully retracted. What happens next depends on the screen that
                // started the bar: 16 ends the round or returns to play, 12 reports the answer,
                // and 18 returns to screen 3.
                if (letterboxPhase == 0) {
                    if (screenId == 16) {
                        if (nextScreenId == 11) {
                            endRound(true);
                            break;
                        }
                        // Screen 17 is only entered while an effect still has time left; otherwise
                        // play resumes on screen 3.
                        screenId = effectTimer > 0 ? 17 : 3;
                        break;
                    }
                    if (screenId == 12) {
                        this.finishMinigame(minigameResult == 0);
                        break;
                    }
                    if (screenId == 18) {
                        screenId = 3;
                        hudDirty = true;
                    }
                }
                break;
            }
            case 3: {
                if (screenId == 16) {
                    this.updateMessage();
                    // updateMessage may have set letterboxPhase to 2 during this call. These checks
                    // intercept that to chain further dialogue steps instead of letting the bar
                    // retract.
                    if (letterboxPhase == 2 && nextScreenId == 22) {
                        letterboxPhase = 3;
                        nextScreenId = 24;
                        pendingMessageTextId = 283;
                        messageBodyTextId = pendingMessageTextId + 1;
                        upperPanelSprite = 5;
                        lowerPanelFrame = 0;
                        break;
                    }
                    if (letterboxPhase == 2 && nextScreenId == 24) {
                        nextScreenId = 11;
                        letterboxPhase = 3;
                        messageType = 13;
                        // The delay is so large that the frame-based countdown in screen 3
                        // effectively never reaches zero. messageType therefore stays set until
                        // other code clears it.
                        noticeTimer = 0x40000000;
                    }
                    break;
                }
                if (screenId == 12) {
                    if (minigamePhase == 0) {
                        minigameTimeLeft -= frameDelta;
                    }
                    chipCountdown -= frameDelta;
                    this.updateSpin();
                    // An answer having been chosen (minigameResult not -1) starts the retraction. The
                    // timers above only run while no answer is set.
                    if (minigameResult != -1) {
                        letterboxPhase = 2;
                    }
                    break;
                }
                // Screen 18 holds until toolViewTimer has counted down to zero in milliseconds, then
                // retracts.
                if (screenId == 18 && toolViewTimer > 0) {
                    toolViewTimer -= frameDelta;
                    if (toolViewTimer <= 0) {
                        letterboxPhase = 2;
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    // The view's top edge and height follow the bar's slide-in amount.
    public void updateBarWidth() {
        // letterboxHeight ranges from 0 to 76. menuState mirrors it, and visibleHeight runs from 303 down to
        // 151, two pixels per step.
        viewOffsetY = 0 + letterboxHeight;
        visibleHeight = 303 - (letterboxHeight << 1);
        this.markDirty();
    }


    // Schedules the given screen; screen 21 switches to it on the next frame.
    public static void getSpriteLeft(int spriteLeft) {
        // Screen changes are deferred rather than immediate. The target is kept in nextScreenId,
        // screenId becomes the transition screen 21, and the next frame's case 21 copies
        // nextScreenId into screenId. So, for example, calling this with 35 shows screen 35 one
        // frame later.
        GameScreen.nextScreenId = spriteLeft;
        // stateTimer restarts from zero so the destination screen's timed sub-states count from
        // the moment of the switch.
        stateTimer = 0;
        screenId = 21;
    }


	public final void updateVerticalMotion()
	{
		if (abilityTimer <= 0 && touchedActor < 0 && playerState != 17)
		{
			if ((leftKeyHeld || rightKeyHeld) && combatState == 8)
			{
				combatState = 0;
				setAction(72);
				hudDirty = true;
				return;
			}

			if (rightKeyHeld && blockedDirection != 1)
			{
				if (jumpVelocityX <= 0 && facingRight)
				{
					setAction(0);

					// 3328 is 13 pixels in the 8-bit fixed-point scale used for positions.
					jumpVelocityX = 3328;
				}

				facingRight = true;
			}
			else if (leftKeyHeld && blockedDirection != -1)
			{
				if (jumpVelocityX >= 0 && !facingRight)
				{
					setAction(0);

					jumpVelocityX = -3328;
				}

				facingRight = false;
			}
		}
	}


	public void checkBarrierTile()
	{
		// Collision bit 8388608 marks the tile that triggers the spin, and the spin only starts
		// when no actor is found by findNearest(44).
		if ((currentTileFlags & 8388608) != 0)
		{
			if ((firePressed || usePressed || currentAction == 1) && playerState == 0)
			{
				if (findNearest(44) < 0)
				{
					minigameTarget = 2;
					minigameTargetIndex = 0;

					startSpin();

					if (currentLevel == 5)
					{
						minigameCaptionId = 291;
					}
					else
					{
						minigameCaptionId = 294;
					}

					firePressed = false;
					upPressed = false;
				}
			}
			else
			{
				showMessage(16384, 196, 128);
			}
		}
	}


	public final void checkItemCollisions(int x, int y)
	{
		if ((currentTileFlags & 131072) != 0 && (upPressed || firePressed))
		{
			for (int i = 0; doorPosX != null && i < doorPosX.length; i++)
			{
				getAnimBounds(sceneSprites, 65 + i, doorPosX[i], doorPosY[i], 0, hitBox);

				if (contains(x, y, hitBox))
				{
					// Bit 0 of a dialog code marks the item as collected or open, bit 1 marks it
					// as touched, and bits 3 and up hold its kind. Kind k needs a charge in
					// abilityCharges[k + 4].
					int kind = doorFlags[i] >> 3;

					if ((doorFlags[i] & 0x1) != 0)
					{
						alignToGround(x);
						setAction(40);
					}
					else if (kind >= 2 && abilityCharges[kind - 2 + 6] > 0)
					{
						doorFlags[i] |= 2;

						upPressed = false;
					}
					else if (kind == 1)
					{
						if (grabbedIndex < 0 && activeTool < 0)
						{
							minigameTarget = 0;
							minigameTargetIndex = i;

							startSpin();

							minigameCaptionId = 293;
							firePressed = false;
						}
					}
					else if (!firePressed && kind != 0)
					{
						showMessage(512, 110, 121);

						// For example kind 3 sets requiredItemKind 2 and messageType 5.
						requiredItemKind = kind - 2 + 1;
						noticeTimer = 2000;
						messageType = 4 + (kind - 2);

						upPressed = false;
					}

					// Only the first overlapping item is handled per call.
					return;
				}
			}
		}

		if ((currentTileFlags & 65536) != 0 && upPressed)
		{
			for (int i = 0; doorPosX != null && i < doorPosX.length; i++)
			{
				getAnimBounds(sceneSprites, 65 + i, doorPosX[i], doorPosY[i], 0, hitBox);

				if (contains(x, y, hitBox))
				{
					if ((doorFlags[i] & 0x1) != 0)
					{
						if (!alarmActive)
						{
							alignToGround(x);

							setAction(40);
						}
					}
					else
					{
						doorFlags[i] |= 2;
					}

					upPressed = false;
				}
			}
		}
	}


	public final void checkColumnBlocks(int x, int y)
	{
		if (playerState != 17 && (currentTileFlags & 8192) != 0)
		{
			showMessage(128, 114, 123);

			if (upPressed || firePressed || (currentAction == 27 && playerState == 0))
			{
				for (int i = 0; elevatorX != null && i < elevatorX.length; i++)
				{
					if (inRect(x, y, elevatorX[i], elevatorY[i], 66, 66) && (elevatorFlags[i] & 1024) == 0)
					{
						// Bits 11 and up hold the block kind: 0 is entered freely, 1 starts the
						// spin, and 2 or more needs a charge in abilityCharges[kind + 4].
						int blockKind = elevatorFlags[i] >> 11;

						if (upPressed && (blockKind == 0 || (blockKind >= 2 && abilityCharges[(blockKind - 2) + 6] > 0)))
						{
							enterColumn(i);
						}
						else if (blockKind == 1)
						{
							if (grabbedIndex < 0 && activeTool < 0)
							{
								minigameTarget = 1;
								minigameTargetIndex = i;

								startSpin();

								minigameCaptionId = 292;
								firePressed = false;
							}
						}
						else if (upPressed)
						{
							noticeTimer = 2000;
							messageType = 4 + (blockKind - 2);
						}

						upPressed = false;
						return;
					}
				}
			}
		}
		else if (playerState == 17 && columnPending == -1 && (upPressed || downPressed))
		{
			// Moving down needs a place above 0, and moving up needs a place below elevatorStopCount
			// - 1; at either end the current block is marked used (bit 1024) and the column is
			// left.
			if ((downPressed && elevatorStopIndex > 0) || (upPressed && elevatorStopIndex < elevatorStopCount - 1))
			{
				playerState = downPressed ? 19 : 18;
				elevatorRideTimer = 1000;
				setEntityState((short) (downPressed ? 2 : 1));
			}
			else
			{
				elevatorFlags[elevatorAtStop[elevatorStopIndex]] |= 1024;
				columnPending = 1;
			}
		}
		else if ((leftPressed || rightPressed) && playerState == 17)
		{
			facingRight = rightPressed;
		}
	}


	public void enterColumn(int i)
	{
		elevatorFlags[i] |= 1024;
		columnPending = 0;

		setAction(2);

		playerState = 17;

		// elevatorFlags packs the group id (bits 0-2), this block's place in the group (bits 3-5) and
		// the group size (bits 6-8). For example 0x5A gives group 2, place 3 and size 1.
		elevatorStopIndex = (elevatorFlags[i] >> 3) & 7;

		// The group table is only rebuilt when a different group is entered; re-entering the same
		// group keeps the earlier offsets.
		if(GameScreen.elevatorGroup != (elevatorFlags[i] & 7))
		{
			elevatorStopCount = (elevatorFlags[i] >> 6) & 7;
			elevatorGroup = elevatorFlags[i] & 7;

			// The offset keeps the player's height above each block the same as above the block
			// that was touched, so moving between blocks keeps that distance.
			int offset = (playerY >> 8) - elevatorY[i];

			// Collect every block of the same group, indexed by its position in the group
			for (int j = 0; j < elevatorFlags.length; j++)
			{
				if ((elevatorFlags[j] & 7) == elevatorGroup)
				{
					// (attr & 63) >> 3 is the place in the group, so elevatorAtStop maps a place to a
					// block index. Places above 3 would go past the 4-entry tables.
					elevatorAtStop[((elevatorFlags[j] & 63) >> 3)] = j;
					elevatorStopY[((elevatorFlags[j] & 63) >> 3)] = elevatorY[j] + offset;
				}
			}
		}
	}


	public final void handleDirectionInput(int x, int y)
	{
		if (playerState != 17 && playerState != 15)
		{
			if (playerState == 9)
			{
				if ((leftPressed && !facingRight) || (rightPressed && facingRight))
				{
					jumpVelocityX = (facingRight ? 64 : -64);

					setAction(48);
				}
				else if (leftPressed || rightPressed)
				{
					facingRight = !facingRight;
				}
			}
			else if (upPressed)
			{
				if (velocityX < 0)
				{
					return;
				}

				if ((currentTileFlags & 32) != 0)
				{
					setAction(55);

					performAction(x, y);
				}
				else if ((currentTileFlags & 1) == 0)
				{
					if ((currentTileFlags & 256) != 0)
					{
						setAction(46);
					}
					else
					{
						jumpVelocityX = (facingRight ? 64 : -64);

						setAction(48);
					}
				}
			}
			else if (currentAction == 49)
			{
				facingRight = false;
				jumpVelocityX = -64;

				setAction(48);
			}
			else if (currentAction == 51)
			{
				facingRight = true;
				jumpVelocityX = 64;

				setAction(48);
			}
		}
	}


	public final void handleCrouch(int x)
	{
		if (upPressed && playerState != 17 && (tileAboveFlags & 32) == 0)
		{
			tileAboveFlags = neighborTileFlags(0, 0);

			if ((tileAboveFlags & 4) != 0)
			{
				if (alarmActive)
				{
					return;
				}

				alignToGround(x);

				if (combatState == 4)
				{
					combatState = 0;
					hudDirty = true;
				}

				setAction(40);

				upPressed = false;
			}
		}
	}


	public final void handleClimbInput()
	{
		if (downPressed)
		{
			tileBelowFlags = neighborTileFlags(0, 1);

			if((tileBelowFlags & 24) != 0)
			{
				if( ((tileBelowFlags & 8) != 0 && !facingRight) || ((tileBelowFlags & 16) != 0 && facingRight) )
				{
					facingRight = !facingRight;
				}
				
				setAction(61);
				
				snapActorX(playerX >> 8, facingRight ? -2 : 24, -1);
			}
			else
				setAction(4);
		}
	}


	public void handleSpecialAttack()
	{
		if (pendingBeamIndex < 0 && screenId != 18)
		{
			if ((firePressed || fireKeyHeld) && playerState != 17 && !attacking)
			{
				int i = findNearest(44);

				// The inner check repeats this condition, so it is always true here.
				if ((i <= -1 && abilityCharges[5] > 0))
				{
					if (i < 0 && abilityCharges[5] > 0)
					{
						if (combatState != 8 && firePressed)
						{
							setAction(16);

							if (currentWeapon != 4)
							{
								shotQueued = true;
							}
						}
						else if (combatState == 8 && abilityTimer <= 0)
						{
							setAction(22);
						}

						hudDirty = true;
					}
				}
				else
				{
					jumpVelocityX = 0;
					combatState = 4;

					if (firePressed)
					{
						// Cycle through the action codes held in the string
						meleeComboStep++;

						// The string is read as a list of action codes, so meleeComboStep wraps at its
						// length.
						if (meleeComboStep >= "! \"".length())
						{
							meleeComboStep = 0;
						}

						setAction("! \"".charAt(meleeComboStep));
					}

					hudDirty = true;
				}
			}
		}
	}


	public final void handleGrab()
	{
		if (firePressed && abilityTimer == 0)
		{
			int i = findNearest(44);

			if (i > -1)
			{
				attacking = true;
				combatState = 4;
				attackCooldown = 1500;
				grabbedIndex = i;

				actorFlags[grabbedIndex] |= 268435456;

				setAction(38);
			}
			else if (abilityCharges[5] > 0)
			{
				currentWeapon = 1;
				combatState = 8;
				abilityTimer = 500;

				setAction(21);
			}

			hudDirty = true;
		}
	}


	public void updateTileAction(int x, int y)
	{
		if ((mapTileFlags[tileIndex] & 4096) != 0)
		{
			int index = indexOfShort(toolTiles, tileIndex);

			if (index == -1)
			{
				return;
			}

			// Bit 8 of the cell code gives the facing the player needs; the tile is ignored when
			// the facing does not match.
			if ((toolCodes[index] & 256) != 0 != facingRight)
			{
				return;
			}

			hudDirty = true;

			// The cell code packs a target cell (bits 0-4) and a tool type (bits 5-7); only types
			// 0 to 3 are handled.
			int cell = toolCodes[index] & 31;
			int type = (toolCodes[index] & 224) >> 5;

			if (type >= 0 && type <= 3)
			{
				activeTool = type;

				toolTargetCell = indexOfShort(toolTargetId, cell);

				if (toolTargetCell == -1)
				{
					return;
				}

				boolean acted = false;

				if (type == 0)
				{
					showMessage(1, 102, 116);

					if (usePressed)
					{
						if (toolTargetSprite[toolTargetCell] > 0)
						{
							hitBox[2] = sceneSprites[toolTargetSprite[toolTargetCell]].spanWidth;
							hitBox[3] = sceneSprites[toolTargetSprite[toolTargetCell]].spanHeight;
						}
						else
						{
							hitBox[2] = 0;
							hitBox[3] = 0;
						}

						targetX = toolTargetX[toolTargetCell] + (hitBox[2] >> 1);
						grappleTargetY = toolTargetY[toolTargetCell] + (hitBox[3] >> 1);

						int abs = Math.abs(targetX - (playerX >> 8));
						int dy = ((playerY >> 8) - 62) - grappleTargetY;

						// arcRadiusSquared is the squared distance, with no square root; for example dx
						// 30 and dy 40 give 2500.
						arcRadiusSquared = abs * abs + dy * dy;
						arcStartX = playerX >> 8;

						setAction(55);

						playerState = 15;

						acted = true;
					}
				}

				if (type == 1)
				{
					showMessage(2, 107, 116);

					if (usePressed)
					{
						fallingCell = toolTargetCell;
						cellSpeed = 0;
						fallStartY = toolTargetY[fallingCell];
						combatState = 8;
						currentWeapon = 1;

						setAction(24);

						abilityTimer = 1500;
						acted = true;
					}
				}

				if (type == 2)
				{
					if (usePressed)
					{
						slidingCell = toolTargetCell;
						cellSpeed = 85 * (facingRight ? 1 : -1);

						setAction(37);

						acted = true;
					}
				}

				if (type == 3)
				{
					showMessage(8192, 108, 116);

					if (usePressed)
					{
						blastTarget = toolTargetCell;
						combatState = 8;
						currentWeapon = 1;

						setAction(22);

						abilityTimer = 1500;
						acted = true;
					}
				}

				if (acted)
				{
					// Tools other than 0 are used once: the flag is cleared on every tile linked
					// to the cell. Tool 0 counts only the first use.
					if (activeTool != 0)
					{
						tallyCounts[5]++;
						activeTool = -1;

						hudDirty = true;

						clearTileFlag(cell);

						screenId = 18;
						toolUseTime = gameClock;
					}
					else if (!toolZeroCounted)
					{
						toolZeroCounted = true;
						tallyCounts[5]++;
					}

					usePressed = false;
					weaponKeyPressed = false;
				}
			}
		}
		else
		{
			int s = findNearest(44);

			if (s >= 0 && ((actorFlags[s] & 1) != 0) == facingRight && (actorState[s] == 1 || actorState[s] == 0) && !trainingLevel && actorKind[s] != 3 && actorKind[s] != 5 && actorKind[s] != 4)
			{
				activeTool = 100;

				if (usePressed)
				{
					tallyCounts[5]++;

					// The chance is (13 + 7 × skillLevels[3]) out of 128; for example with
					// skillLevels[3] = 2 that is 27/128.
					if ((random.nextInt() & 0x7f) < 13 + skillLevels[3] * 7)
					{
						actorX[s] = playerX + ((facingRight ? 22 : -22) << 8);
						grabbedIndex = s;

						setAction(31);
					}
					else
					{
						setAction(75);
						carriedIndex = s;

						applyState(-1, 4, s);

						actorState[s] = 10;
						actorX[s] = playerX + ((facingRight ? 19 : -19) << 8);

						finisherId = 3;
						grabbedIndex = s;

						beginSpecial();
					}

					usePressed = false;
					weaponKeyPressed = false;
				}
			}
		}
	}


	public static void clearTileFlag(int tile)
	{
		for (int i = 0; i < toolCodes.length; i++)
		{
			if ((toolCodes[i] & 31) == tile)
			{
				mapTileFlags[toolTiles[i]] &= ~4096;
			}
		}
	}


	/**
	 * Returns the first index equal to value, or -1; the array is not changed.
	 */
	public static int indexOfShort(short[] values, int value)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == value)
			{
				return i;
			}
		}

		return -1;
	}


	public final void throwItem()
	{
		if ((firePressed || fireKeyHeld) && abilityCharges[5] > 0 && abilityTimer <= 0)
		{
			// The angle picks the throw action: within ±26 it is straight, -27 or below uses
			// action 24, and 27 or above uses action 23.
			if (angle < 27 && angle > -27)
			{
				setAction(22);
			}
			else if (angle <= -27)
			{
				setAction(24);
			}
			else
			{
				setAction(23);
			}

			abilityTimer = 1500;
			combatState = 8;
			currentWeapon = 4;

			if (hitIndex > -1)
			{
				attack(0, hitIndex, false);
			}
			else if (aimedSwitchIndex > -1)
			{
				toggleSwitch(aimedSwitchIndex, true);
			}
		}
	}


	public void pickNearestEnemy()
	{
		int x = playerX >> 8;
		// The vertical reference sits 10 pixels above the feet when playerState is 5, and 40
		// otherwise.
		int y = (playerY >> 8) - (playerState == 5 ? 10 : 40);
		int best = 0;
		byte bestIndex = -1;
		
		for (int i = 0; i < activeCount; i++)
		{
			byte unit = activeActors[i];
			
			if ((actorFlags[unit] & 16384) == 0 && actorState[unit] != 7 && actorState[unit] != 8 && inView(getActorBounds(unit)))
			{
				if ((!facingRight || actorX[unit] >= playerX) && (facingRight || actorX[unit] <= playerX))
				{
					int ay = actorY[unit] >> 8;

					// A target counts only when its feet are from 0 to 59 pixels below the
					// reference height.
					if(ay - 60 < y && ay >= y)
					{
						int abs = Math.abs(playerX - actorX[unit]);

						if (bestIndex < 0 || abs < best)
						{
							best = abs;
							bestIndex = unit;
						}
					}
				}
			}
		}

		if (bestIndex > -1 && findPathStep(x, actorX[bestIndex] >> 8, y) == -1)
		{
			attack(0, bestIndex, false);
		}
	}


	public void updateEnemyHits(int power)
	{
		int x = playerX >> 8;
		int y = playerY >> 8;

		for (int i = 0; i < activeCount; i++)
		{
			byte unit = activeActors[i];
			int ux = actorX[unit] >> 8;

			if (Math.abs(y - (actorY[unit] >> 8)) <= 22)
			{
				// The hit zone is 44 pixels ahead of the player and within 22 pixels vertically;
				// positions are shifted right by 8 to get pixels.
				if ((facingRight && ux >= x && ux - x < 44) || (!facingRight && x >= ux && x - ux < 44))
				{
					if (finisherId < 0)
					{
						comboTimer = 1000;
						hitStreak++;
					}

					startAttack(power, unit);
				}
			}
		}
	}


	public final void cycleAbility(boolean forward)
	{
		if ((weaponKeyPressed && abilityCharges[5] > 0) || forward)
		{
			combatState = 8;

			// Step to the next ability that still has charges
			do
			{
				currentWeapon++;

				if (currentWeapon > 4)
				{
					currentWeapon = 1;
				}
			}
			while (currentWeapon >= 1 && currentWeapon <= 4 && abilityCharges[currentWeapon] == 0);

			if (playerState == 5)
			{
			}

			if (playerState == 4)
			{
				if (velocityX < 0)
				{
					setAction(64);
				}
				else if (velocityX > 0)
				{
					setAction(67);
				}
			}
			else
			{
				boolean idle = playerState == 0 || playerState == 1;

				if (currentWeapon <= 4 && currentWeapon >= 1)
				{
					if (idle && !forward)
					{
						setAction(16);
					}
				}
				else
				{
					currentWeapon = 1;
					combatState = 0;

					if (idle)
					{
						setAction(72);
					}
				}
			}

			weaponKeyPressed = false;
		}
	}


	public final void updateInputState(int keys)
	{
		if(finisherLinked)
			return;
		
		// Advance through the expected key sequence, or reset it on a wrong key
		if (finisherId > 0 && currentAction != 0)
		{
			if (currentAction == keySequence[finisherKeysEntered] || (finisherKeysEntered == keySequenceLength - 1 && currentAction == 27))
			{
				finisherInputTimer = 1200;
				currentAction = 0;
				finisherKeysEntered++;

				if (finisherKeysEntered == keySequenceLength)
				{
					beginLink();
				}
			}
			else if (finisherKeysEntered > 0)
			{
				clearSelection();
				releaseItem();
			}
		}
		
		// These flags are rebuilt from currentAction every call, so each lasts one update only.
		upPressed = currentAction == 1;
		downPressed = currentAction == 6;
		leftPressed = currentAction == 2;
		rightPressed = currentAction == 5;
		firePressed = currentAction == 8;
		
		weaponKeyPressed = currentAction == 48 || currentAction == 35 || currentAction == 27;
		usePressed = currentAction == 35 || currentAction == 27;
		pausePressed = currentAction == 29;

		// Each direction accepts either of two key bits, so two inputs map to the same flag.
		upKeyHeld = (keys & 0x40002) != 0;
		downKeyHeld = (keys & 0x1000040) != 0;
		leftKeyHeld = (keys & 0x100004) != 0;
		rightKeyHeld = (keys & 0x400020) != 0;

		if((upKeyHeld || downKeyHeld || leftKeyHeld || rightKeyHeld))
		{
			fireKeyHeld = false;
		}
		else
		{
			// Crouching is only set when no direction flag is active.
			fireKeyHeld = (keys & 0x200100) != 0;
		}
		noHorizontalKey = (keys & 0x500024) == 0;
		noVerticalKey = (keys & 0x1040042) == 0;
		
		// In playerState 4 the pressed direction is taken relative to the sign of velocityX, so
		// left and right swap when moving backwards.
		if (playerState == 4)
		{
			boolean negative = velocityX < 0;

			if (upKeyHeld)
			{
				if (facingRight == negative)
				{
					rightKeyHeld = true;
				}
				else
				{
					leftKeyHeld = true;
				}

				noHorizontalKey = false;
			}
			else if (downKeyHeld)
			{
				if (facingRight == negative)
				{
					leftKeyHeld = true;
				}
				else
				{
					rightKeyHeld = true;
				}

				noHorizontalKey = false;
			}
		}
	}


	public void applyControlMask()
	{
		boolean allowed = true;
		boolean ignore = false;
		
		// levelGoalMask packs the conditions: bit 0, an entry id (bits 1-5),
		// an item group (bits 6-8) and a required count (bits 9-13)
		if (!playerDying && playerState != 3)
		{
			if ((levelGoalMask & 1) != 0)
			{
				// With bit 0 set, collision bit 4194304 is required; without it allowed drops, but
				// ignore lets the later checks still run.
				if ((currentTileFlags & 4194304) == 0)
				{
					allowed = false;
				}
				
				ignore = true;
			}
			
			int id = (levelGoalMask >> 1) & 31;
			
			if ((allowed || ignore) && id > 0)
			{
				for (int i = 0; actorGroupIds != null && i < actorGroupIds.length; i++)
				{
					if (actorGroupIds[i] == id && (actorFlags[i] & 16384) == 0)
					{
						allowed = false;
						// Setting i to the length ends the loop after the first live actor whose
						// entry state matches the id.
						i = actorGroupIds.length;
						ignore = false;
					}
				}
			}
			
			int group = (levelGoalMask >> 6) & 7;
			
			if ((allowed || ignore) && group > 0)
			{
				ignore = false;

				for (int i = 0; doorFlags != null && i < doorFlags.length; i++)
				{
					// A group counts as done only when every block code of that group (code >> 3)
					// has bit 0 set; one unset block blocks the reset.
					if ((doorFlags[i] >> 3) == group && (doorFlags[i] & 1) == 0)
					{
						allowed = false;
						i = doorFlags.length;
					}
				}
			}

			int cost = (levelGoalMask >> 9) & 31;
			
			// The count in bits 9-13 is compared with abilityCharges[10]; for example a mask value
			// of 3 << 9 needs at least 3 charges.
			if ((allowed || ignore) && cost > 0 && abilityCharges[10] < cost)
			{
				allowed = false;
				ignore = false;
			}

			// Any charge left in abilityCharges[11] always blocks the reset.
			if ((allowed || ignore) && abilityCharges[11] > 0)
			{
				allowed = false;
				ignore = false;
			}

			// markerActive keeps the cue from repeating every frame while the condition holds.
			if (ignore && !markerActive)
			{
				startAnimation(4, 1029, 0);

				markerActive = true;
			}

			if (allowed)
			{
				endLevel(true);
			}
		}
	}



    public final void update() {
        if (activeTool >= 0) {
            hudDirty = true;
            activeTool = -1;
        }
        if (!advanceAnimation(0, frameDelta)) {
            if (finisherId > 0 && finisherLinked) {
                int lineSlot = (finisherId - 1) * 2 + linkState;
                if (linkState < 2 && finisherActions[lineSlot] >= 0) {
                    setAction(finisherActions[lineSlot]);
                    linkState++;
                } else {
                    clearSelection();
                }
            } else {
                if (playerState == 4 && (facingRight && !rightKeyHeld || !facingRight && !GameScreen.leftKeyHeld)) {
                    moveKeyReleased = true;
                }
                updateAction();
                weaponForced = false;
            }
        }
        int flip = 0;
        int moveX = deltaX << 8;
        int moveY = deltaY << 8;
        if (playerState == 3 || playerState == 20) {
            // During states 3 and 20, fall speed grows with the distance dropped since
            // fallOriginY. The 8 fractional bits plus 2 more mean +1 per 4 pixels, so a 40 pixel
            // drop gives 64 + 10 = 74.
            fallSpeed = 64 + (playerY - fallOriginY >> 10);
            moveX += Math.abs(jumpVelocityX) * frameDelta;
            moveY += fallSpeed * frameDelta;
        }
        // The vertical distance is kept positive for the step arithmetic, and flip records that it
        // must be applied upward.
        if (moveY < 0) {
            moveY = -moveY;
            flip = 1;
        }
        // movement is applied in steps of at most one tile (22 << 8 in fixed point)
        int stepX;
        int stepY;
        // Movement is fixed point with 8 fractional bits, and 5632 is 22 << 8, one tile. A step
        // may not exceed that, so collision is checked at least once per tile crossed.
        if (moveX < 5632 && moveY < 5632) {
            stepX = moveX;
            stepY = moveY;
        } else if (moveX >= moveY) {
            stepX = 5632;
            stepY = moveY * stepX / moveX;
        } else {
            stepY = 5632;
            stepX = moveX * stepY / moveY;
        }
        boolean stop = false;
        int tileX = playerX >> 8;
        int tileY = playerY >> 8;
        // Each pass applies one step, then runs tile, pickup and state handlers at the new
        // position. The loop ends when a handler stops movement or both remaining distances reach
        // zero.
        do {
            int prevMoveX = moveX;
            int prevMoveY = moveY;
            // The position before this step is saved in prevPlayerX and prevPlayerY. collidesWithBeam
            // reads them to tell which way the player came from.
            prevPlayerX = playerX;
            prevPlayerY = playerY;
            // The last step is cut to whatever distance remains, so the total moved equals the
            // requested distance.
            if (Math.abs(stepX) > Math.abs(moveX)) {
                stepX = moveX;
            }
            moveX -= stepX;
            if (stepX != 0) {
                playerX += facingRight ? stepX : -stepX;
                // The player is kept 10 pixels inside each horizontal map edge. In states 1 and 10
                // the edge goes through landOn instead of a plain clamp.
                if ((playerX >> 8) - 10 < 0) {
                    if (playerState != 1 && playerState != 10) {
                        playerX = 2560;
                    } else {
                        landOn(10);
                    }
                } else if ((playerX >> 8) + 10 >= mapWidthPixels) {
                    if (playerState != 1 && playerState != 10) {
                        playerX = mapWidthPixels - 10 << 8;
                    } else {
                        landOn(mapWidthPixels - 10);
                    }
                }
            }
            if (Math.abs(stepY) > Math.abs(moveY)) {
                stepY = moveY;
            }
            moveY -= stepY;
            if (stepY != 0) {
                playerY += flip != 0 ? -stepY : stepY;
                // The top is clamped at 60 raw fixed-point units. Falling past the map bottom
                // leaves the loop without further tile checks.
                if (playerY - 60 < 0) {
                    playerY = 60;
                } else if (playerY >= mapHeightPixels << 8) {
                    break;
                }
            }
            // If an axis still has distance left but made no progress, the loop exits rather than
            // spin forever.
            if (moveX > 0 && moveX == prevMoveX || moveY > 0 && moveY == prevMoveY) {
                break;
            }
            int tx = playerX >> 8;
            int ty = playerY >> 8;
            refreshTile(tx, ty, facingRight);
            // checkpointReached makes this fire once. Only the first cell whose kind matches
            // checkpointBeamGroup with low bits 1 has bit 27 toggled.
            if (!checkpointReached && (currentTileFlags & 0x1000000) != 0) {
                checkpointReached = true;
                handleKeyRepeat(2, 16);
                encodeSave();
                for (int idx = 0; beamFlags != null && idx < beamFlags.length; idx++) {
                    if (checkpointBeamGroup != 0 && (beamFlags[idx] >> 2 & 0x1f) == checkpointBeamGroup && (beamFlags[idx] & 3) == 1) {
                        beamFlags[idx] ^= 0x8000000;
                        markObjectTiles(idx);
                        break;
                    }
                }
            }
            if (!playerDying && (currentTileFlags & 0x200) != 0) {
                GameState.bonusPoints = 1;
                // Reaching this cell on a level not yet cleared, other than level 0, costs a skill
                // point before the items are rebuilt.
                if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                    GameState.skillPoints--;
                }
                handlePlayerDeath();
            }
            if (firstMessageText != -1 || laterMessageText != -1) {
                handlePendingSwitch();
            }
            // The per-state handler runs on the tile the step reached. Its result decides whether
            // movement stops this frame.
            if (playerState != 1 && playerState != 6) {
                if (playerState == 2) {
                    stop = checkObstacles(tx, ty);
                } else if (playerState != 10 && playerState != 8) {
                    if (playerState == 3) {
                        stop = handleFall(tx, ty);
                    } else if (playerState == 4) {
                        stop = placeTile(tx, ty, velocityX < 0);
                    } else if (playerState != 13 && playerState != 9) {
                        if (playerState == 15) {
                            updateCamera();
                        } else if (playerState != 16 && !attacking) {
                            if (playerState == 20) {
                                stop = checkLanding();
                            } else if (playerState == 18 || playerState == 19) {
                                moveAlongColumn();
                            }
                        } else {
                            stop = approachTarget(tx);
                        }
                    } else {
                        stop = tryJump(tx, ty);
                    }
                } else {
                    stop = steerAround(tx);
                }
            } else {
                stop = handleMove(tx, ty);
            }
            // The tile is re-read because the state handler may have moved the player.
            tileX = playerX >> 8;
            tileY = playerY >> 8;
            refreshTile(tileX, tileY, facingRight);
            if (!stop && !finisherLinked && seekTarget()) {
                stop = true;
            }
            stop = stop || collidesWithBeam(tileX, tileY);
            if (stop) {
                // lastStopColumn is set to the tile column (22 pixels per tile) where movement
                // stopped.
                lastStopColumn = (playerX >> 8) / 22;
            }
            if (!scopeBarsShown) {
                interactAt(tileX, tileY);
            }
            if ((currentTileFlags & 0x20) != 0) {
                showMessage(32768, 129, 130);
            }
        } while (!stop && (moveX > 0 || moveY > 0));
        if (!weaponHidden && (combatState == 8 || weaponForced)) {
            advanceAnimation(2, frameDelta);
        }
        if (actionId == 31) {
            advanceAnimation(3, frameDelta);
        }
        if (screenId == 16) {
            frameDelta = 0;
        }
        // Out of gold while not falling, or dropped 60 pixels below the map outside state 19,
        // counts as a lost life. This mirrors the rule above. The fall that applyFallDamage starts
        // on a deadly landing on stairs (playerDying while falling) ends here too when it leaves the map.
        if ((!playerDying || playerState == 3) && (playerHealth <= 0 && playerState != 3 || playerState != 19 && playerY >> 8 > mapHeightPixels + 60)) {
            if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                GameState.skillPoints--;
            }
            handlePlayerDeath();
        }
        if (!playerDying) {
            // Combat mode 4 is left once no living, unflagged actor is within one tile (5632)
            // vertically of the player.
            if (combatState == 4 && !attacking) {
                int hit = 0;
                for (int idx = 0; idx < activeCount; idx++) {
                    byte unit = activeActors[idx];
                    if (Math.abs(actorY[unit] - playerY) < 5632 && actorState[unit] != 7 && (actorFlags[unit] & 0x4000) == 0
                            && (actorFlags[unit] & 0x100000) == 0 && (actorFlags[unit] & 0x4000000) == 0) {
                        hit = 1;
                        break;
                    }
                }
                if (hit == 0) {
                    combatState = 0;
                    if (finisherId > -1) {
                        clearSelection();
                    }
                }
            }
            if (combatState != 4 && finisherId > -1) {
                clearSelection();
            }
            if (playerState != 3) {
                dropStartY = 0;
            }
            if (abilityTimer > 0) {
                abilityTimer -= frameDelta;
                if (abilityTimer <= 0) {
                    abilityTimer = 0;
                }
            }
            if (attackCooldown > 0) {
                attackCooldown -= frameDelta;
                if (attackCooldown <= 0) {
                    attackCooldown = 0;
                }
            }
            // Three hits inside the combo window end it early and reset finisherId to 0. That
            // lets a new special roll below.
            if (comboTimer > 0) {
                comboTimer -= frameDelta;
                if (comboTimer <= 0) {
                    comboTimer = 0;
                    hitStreak = 0;
                } else if (comboTimer > 0 && hitStreak >= 3) {
                    finisherId = 0;
                    comboTimer = 0;
                    hitStreak = 0;
                }
            }
            // A slot is rolled against the nearest grabbed actor, but only if its health is at
            // least 30. A non-zero result starts the special.
            if (!trainingLevel && finisherId == 0 && combatState == 4) {
                if (grabbedIndex == -1) {
                    grabbedIndex = findNearest(88);
                }
                if (grabbedIndex > -1 && actorHealth[grabbedIndex] >= 30) {
                    rollSlot(grabbedIndex);
                    if (finisherId > 0) {
                        beginSpecial();
                    }
                }
            } else if (finisherId > 0 && finisherInputTimer > 0) {
                finisherInputTimer -= frameDelta;
                if (finisherInputTimer <= 0) {
                    finisherInputTimer = 0;
                    if (!finisherLinked) {
                        clearSelection();
                        releaseItem();
                    }
                }
            }
            if (cooldown2 > 0) {
                cooldown2 -= frameDelta;
            } else if (playerHealth < maxHealth) {
            }
            handleState(tileX, tileY);
        }
        // A negative scopeTransition counts up to 0 and ends scopeBarsShown. A positive one counts down
        // only while scopeBarsShown.
        if (scopeTransition < 0) {
            scopeTransition = Math.min(0, scopeTransition + frameDelta);
            if (scopeTransition == 0) {
                scopeBarsShown = false;
            }
        }
        if (scopeBarsShown && scopeTransition > 0) {
            scopeTransition = Math.max(0, scopeTransition - frameDelta);
        }

    }

    /**
     * Caches the tile under (x, y) and the flags of the tiles above, below, and ahead in the
     * facing direction. Tile index 0 always reads as no flags.
     */
    public static void refreshTile(int x, int y, boolean right) {
        tileIndex = tileIndexAt(x, y);
        tileCol = x / 22;
        tileRow = y / 22;
        if (tileIndex == 0) {
            currentTileFlags = 0;
        } else {
            currentTileFlags = mapTileFlags[tileIndex];
        }
        tileAboveFlags = neighborTileFlags(0, -1);
        tileBelowFlags = neighborTileFlags(0, 1);
        tileAheadFlags = neighborTileFlags(right ? 1 : -1, 0);
    }

    public static void beginSpecial() {
        // Higher skillLevels[1] shortens the queue. 0 to 2 give 3 entries and 9 or more give none.
        // The entry after them is always 8, so keySequence's 4 slots suffice.
        int max = Math.max(0, 3 - skillLevels[1] / 3);
        // finisherKeys holds 3 entries per special, indexed from finisherId 1.
        System.arraycopy(finisherKeys, (finisherId - 1) * 3, keySequence, 0, max);
        keySequence[max] = 8;
        keySequenceLength = max + 1;
        finisherInputTimer = 3000;
        showMessage(16, 111, 127);
    }

    public static final void rollSlot(int slot) {
        // roll is 0 to 127. A larger skillLevels[1] widens the threshold, so the roll succeeds more
        // often. Kinds 3 and 4 only ever produce 0 or 1.
        int roll = random.nextInt() & 127;
        byte counter = skillLevels[1];
        switch (actorKind[slot]) {
            case 0:
            case 1:
                // With rollNeedsChance false, the roll always proceeds. Case 38 uses this after a grab.
                if (rollNeedsChance && roll > 64 + counter * 3) {
                    break;
                }
                // The unsigned shift keeps the modulo non-negative, giving 0 to 5. Zero means no
                // special.
                finisherId = (random.nextInt() >>> 1) % 6;
                break;
            case 2:
                if (rollNeedsChance && roll > 90 + (counter << 1)) {
                    break;
                }
                finisherId = (random.nextInt() >>> 1) % 6;
                break;
            case 3:
            case 4:
                if (rollNeedsChance && roll > 116 + counter) {
                    break;
                }
                finisherId = (random.nextInt() >>> 1) % 2;
                break;
            default:
                break;
        }
    }

    public static final int rollChance() {
        // The shift binds before the comparison, so the threshold is (64 + 3 * counter) / 2. With
        // counter 0 that is 32, about a 26% chance.
        return (random.nextInt() & 127) <= 64 + skillLevels[1] * 3 >> 1 ? 1 : 0;
    }

    public static void handlePendingSwitch() {
        // Each pending exit message fires once. Its bit is toggled off and the cell reset to -1.
        if ((mapTileFlags[tileIndex] & 0x8000000) != 0) {
            showMessage(-1, firstMessageText, firstMessageText + 1);
            firstMessageText = -1;
            mapTileFlags[tileIndex] ^= 0x8000000;
        }
        if ((mapTileFlags[tileIndex] & 0x10000000) != 0) {
            showMessage(-1, laterMessageText, laterMessageText + 1);
            laterMessageText = -1;
            mapTileFlags[tileIndex] ^= 0x10000000;
        }
    }

    public void interactAt(int x, int y) {
        switchCooldown -= frameDelta;
        switchCooldown = switchCooldown < 0 ? 0 : switchCooldown;
        // Pickups are sampled half a tile (11 px) below the player position.
        int cell = tileIndexAt(x, y + 11);
        if (cell < 0) {
            return;
        }
        if ((mapTileFlags[cell] & 0x8000) != 0 && (playerState == 0 || playerState == 1 || playerState == 6)) {
            // slot can be -1, and pickupItems[slot] is read before the sign check, so a missing
            // entry must not reach this line.
            int slot = indexOfShort(pickupItemTile, cell);
            short item = pickupItems[slot];
            if (slot >= 0 && item >= 0) {
                tallyCounts[7]++;
                if (item >= 1 && item <= 4) {
                    int kind = item - 1;
                    abilityCharges[kind + 6]++;
                    effectCameraPhase = 1;
                    effectCell = slot;
                    effectKind = 7;
                    effectTimer = 1200;
                    setEffectPosition(item);
                    showMessage(256, 115, 124);
                    screenId = screenId == 16 ? 16 : 17;
                    noticeTimer = 2000;
                    messageType = 9 + kind;
                } else if (item == 0) {
                    abilityCharges[5] += 10;
                    showMessage(32, 112, 122);
                } else if (item == 5) {
                    if (playerHealth < maxHealth) {
                        playerHealth = Math.min(playerHealth + 40, maxHealth);
                    }
                    showMessage(64, 113, 119);
                } else if (item == 8) {
                    abilityCharges[5] += 10;
                    abilityCharges[4] = 1;
                    currentWeapon = 4;
                    setAction(16);
                    markDirty();
                    showMessage(4096, 100, 125);
                } else {
                    if (item == 6) {
                        if (!GameState.purchaseFlags[2] && GameState.selectedIndex != 12) {
                            GameState.selectedIndex = 12;
                            GameState.sentCount = 5;
                            GameState.lastLevel = 5;
                            setTextVisibility(true, true);
                            getSpriteLeft(35);
                            loadImages();
                            return;
                        }
                        abilityCharges[5] += 10;
                        abilityCharges[2] = 1;
                        currentWeapon = 2;
                        setAction(16);
                        showMessage(1024, 96, 126);
                    }
                    if (item == 7) {
                        abilityCharges[5] += 10;
                        abilityCharges[3] = 1;
                        currentWeapon = 3;
                        setAction(16);
                        showMessage(2048, 98, 126);
                    }
                    if (item == 10 || item == 9 || item == 11) {
                        abilityCharges[10]++;
                        setAction(72);
                        if (abilityCharges[10] + 3 == (levelGoalMask >> 9 & 31) && item == 10) {
                            showMessage(-1, 204, 206);
                        }
                        noticeTimer = 2000;
                        if (item == 10) {
                            messageType = 2;
                        } else if (item == 11) {
                            messageType = 8;
                        }
                    }
                }
                // Totals over 255 are clamped, except values within 50 of 1000, which snap to
                // 1000.
                if (abilityCharges[5] > 255) {
                    if (Math.abs(abilityCharges[5] - 1000) < 50) {
                        abilityCharges[5] = 1000;
                    } else {
                        abilityCharges[5] = 255;
                    }
                }
                // The item slot is consumed. The cell's pickup bit is cleared only when no other
                // slot still maps to it.
                pickupItems[slot] = -100;
                pickupItemTile[slot] = -1;
                if (indexOfShort(pickupItemTile, cell) == -1) {
                    mapTileFlags[cell] &= ~0x8000;
                }
                markDirty();
            }
        }
        if (playerState == 0 || playerState == 5 || playerState == 1) {
            int hitSlot = 0;
            int probe = tileIndexAt(x + (facingRight ? 8 : -8), y + (playerState == 5 ? 0 : -22));
            // Only probes past mapWidthTiles check a second, adjacent cell. Otherwise slot 0 is
            // sampled.
            if (probe > mapWidthTiles) {
                hitSlot = probe + (facingRight ? 1 : -1);
            }
            int probeFlags = mapTileFlags[probe];
            int nextFlags = mapTileFlags[hitSlot];
            // switchCooldown rate-limits the message. It is set to 500 when a key state changes.
            if (((probeFlags & 0x80000) != 0 || (nextFlags & 0x80000) != 0) && switchCooldown == 0) {
                if ((nextFlags & 0x80000) != 0) {
                    probe = hitSlot;
                }
                showMessage(8, 109, 120);
                if ((currentAction == 27 || currentAction == 35 || firePressed) && findNearest(44) < 0) {
                    toggleSwitch(indexOfShort(switchTiles, probe), false);
                }
            }
        }
    }

    public void toggleSwitch(int index, boolean quiet) {
        int found = -1;
        for (int idx = 0; beamFlags != null && idx < beamFlags.length; idx++) {
            // A matching cell must have the same 5-bit id, type 1 or 3, and bit 27 set.
            if ((beamFlags[idx] >> 2 & 0x1f) == (switchFlags[index] & 0x1f)
                    && ((beamFlags[idx] & 3) == 1 || (beamFlags[idx] & 3) == 3)
                    && (beamFlags[idx] & 0x8000000) != 0) {
                found = idx;
                break;
            }
        }
        if (found >= 0) {
            switchCooldown = 500;
            switchFlags[index] ^= 0x400;
            if (!quiet) {
                combatState = 0;
                setAction(playerState == 5 ? 39 : 68);
                if (screenId == 13) {
                    screenId = 3;
                    abilitySelectOpen = 0;
                    currentWeapon++;
                    currentAction = 0;
                    usePressed = false;
                }
            }
            pendingBeamIndex = found;
        }
    }

    public static void startEffect(int cell) {
        handleKeyRepeat(1, 7);
        // The first trigger marks the cell with bit 29 and starts a 1200 ms effect. Later triggers
        // just toggle its bit 27.
        if ((beamFlags[cell] & 0x20000000) == 0) {
            beamFlags[cell] |= 0x20000000;
            effectCameraPhase = 1;
            effectCell = cell;
            effectKind = 9;
            effectTimer = 1200;
            savedBeamFlags = beamFlags[cell];
            // Bit 28 selects the axis along which the length in beamLength runs. The effect
            // is centred along it, offset by 120 and 134.
            effectCameraX = beamX[effectCell] - 120
                    + ((beamFlags[effectCell] & 0x10000000) == 0 ? 0 : beamLength[effectCell] >> 1);
            effectCameraY = beamY[effectCell] - 134
                    + ((beamFlags[effectCell] & 0x10000000) == 0 ? beamLength[effectCell] >> 1 : 0);
            screenId = 17;
        } else {
            beamFlags[cell] ^= 0x8000000;
            markObjectTiles(cell);
        }
        pendingBeamIndex = -1;
    }

    public static void setEffectPosition(int kind) {
        effectCameraX = cameraOriginX;
        effectCameraY = cameraOriginY;
        int found = 0;
        for (int idx = 0; doorPosX != null && idx < doorPosX.length; idx++) {
            // doorPosX entries are searched first, then elevatorFlags. If neither matches, the camera
            // origin is kept.
            if (doorFlags[idx] >> 3 == kind + 1) {
                effectCameraX = doorPosX[idx] - 120;
                effectCameraY = doorPosY[idx] - 134;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            for (int idx = 0; elevatorFlags != null && idx < elevatorFlags.length; idx++) {
                if (elevatorFlags[idx] >> 11 == kind + 1) {
                    effectCameraX = elevatorX[idx] - 120;
                    effectCameraY = elevatorY[idx] - 134;
                    return;
                }
            }
            return;
        }
    }

    public boolean collidesWithBeam(int x, int y) {
        for (int idx = 0; beamX != null && idx < beamX.length; idx++) {
            // Only cells with bit 27 set are solid. Bit 28 picks a horizontal or vertical
            // 1-pixel-thick hazard line.
            if ((beamFlags[idx] & 0x8000000) != 0) {
                getAnimBounds(playerBodySprites, 0, x, y, facingRight ? 0 : 2, hitBox);
                short left = (short) (beamX[idx] + (sceneSprites[beamSprite[idx]].spanWidth >> 1));
                short top = (short) (beamY[idx] + (sceneSprites[beamSprite[idx]].spanHeight >> 1));
                if ((beamFlags[idx] & 0x10000000) != 0) {
                    if (intersects(left + (sceneSprites[beamSprite[idx]].spanWidth >> 1), top, beamLength[idx], 1)
                            && !playerDying && playerState != 16) {
                        // Hitting from above while not falling gives direction 1, otherwise 2.
                        applyDamage(18, -1, prevPlayerY >= playerY && playerState != 3 && playerState != 20 && actionId != 61 ? 1 : 2);
                        return true;
                    }
                } else if (intersects(left, top + (sceneSprites[beamSprite[idx]].spanHeight >> 1), 1, beamLength[idx])
                        && !playerDying && playerState != 16) {
                    // The player is turned to face away from where they came from. On a tie the
                    // current facing is kept.
                    facingRight = prevPlayerX < playerX || prevPlayerX == playerX && facingRight;
                    applyDamage(7, -1, facingRight ? 4 : 3);
                    return true;
                }
            }
        }
        return false;
    }


    public void updateAction() {
        switch (actionId) {
            case 0:
                setAction(1);
                break;
            case 2:
            case 41:
            case 72:
                setAction(2);
                break;
            case 39:
                attacking = false;
                if (pendingBeamIndex >= 0) {
                    startEffect(pendingBeamIndex);
                }
                // falls through
            case 4:
            case 8:
            case 12:
            case 14:
            case 20:
                setAction(3);
                break;
            case 68:
                if (pendingBeamIndex >= 0) {
                    startEffect(pendingBeamIndex);
                }
                // falls through
            case 5:
            case 9:
            case 18:
            case 19:
            case 42:
            case 49:
            case 50:
                setAction(playerState == 20 ? 47 : 2);
                break;
            case 13:
                setAction(currentWeapon == 4 ? 25 : 2);
                break;
            case 15:
                if (abilityTimer == 0) {
                    setAction(11);
                }
                break;
            case 16:
                if (currentWeapon == 4) {
                    setAction(25);
                    break;
                }
                setAction(shotQueued ? 22 : 10);
                shotQueued = false;
                break;
            case 22:
            case 23:
            case 24:
                if (abilityTimer == 0) {
                    setAction(currentWeapon == 4 ? actionId + 3 : 10);
                }
                if (currentWeapon == 4 && pendingBeamIndex >= 0) {
                    startEffect(pendingBeamIndex);
                }
                break;
            case 35:
                if (playerState == 21) {
                    attacking = false;
                    setAction(75);
                    break;
                }
                // falls through
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
                if (finisherLinked) {
                    clearSelection();
                }
                attacking = false;
                if (attackCooldown == 0) {
                    meleeComboStep = -1;
                    setAction(6);
                }
                break;
            case 38:
                attacking = false;
                // Right after a grab, the special roll is armed without a probability check
                // instead of returning to action 6.
                if (finisherId == -1 && grabbedIndex != -1) {
                    rollNeedsChance = false;
                    finisherId = 0;
                    break;
                }
                setAction(6);
                break;
            case 43:
                setAction(44);
                break;
            case 44:
                if (!playerDying) {
                    setAction(45);
                }
                break;
            case 45:
            case 59:
            case 60:
                if ((tileFlagsAt(playerX >> 8, (playerY >> 8) - 22) & 3) == 0) {
                    setAction(5);
                    break;
                }
                setAction(3);
                break;
            case 46:
                setAction(47);
                break;
            case 48:
                if (playerState != 3) {
                    fallOriginY = playerY;
                    playerState = 3;
                }
                break;
            case 56:
                if (!moveKeyReleased) {
                    setAction(56);
                    break;
                }
                lastStopColumn = (playerX >> 8) / 22;
                setAction(55);
                break;
            case 57:
            case 58:
                if (!moveKeyReleased) {
                    setAction(58);
                    break;
                }
                lastStopColumn = (playerX >> 8) / 22;
                setAction(55);
                break;
            case 61:
                setAction(51);
                break;
            default:
                switch (actionId) {
                    case 62:
                        if (!moveKeyReleased) {
                            setAction(63);
                        }
                        break;
                    case 63:
                        if (!moveKeyReleased) {
                            setAction(62);
                        }
                        break;
                    case 65:
                        if (!moveKeyReleased) {
                            setAction(66);
                            break;
                        }
                        setAction(67);
                        break;
                    case 66:
                        if (!moveKeyReleased) {
                            setAction(65);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Every action change or repeat clears the side the player was blocked on.
        blockedDirection = 0;
    }


    /**
     * Per-frame dispatch on the current action id. Cases 0 and 1 fall into the grounded group once
     * noHorizontalKey is set, so the action switches to 2 and the full grounded update still runs in the
     * same frame.
     */
    public void handleState(int x, int y)
    {
        tileIndex = tileIndexAt(x, y);
        currentTileFlags = mapTileFlags[tileIndex];
        switch (actionId)
        {
            case 0:
            case 1:
                if (noHorizontalKey)
                {
                    setAction(2);
                }
                // falls through
            case 2:
            case 6:
            case 10:
            case 72:
                // Vertical motion is frozen while stunned or on screen 18, but tile, collision and
                // input handling still run every frame.
                if (finisherId <= 0 && screenId != 18)
                {
                    updateVerticalMotion();
                }

                updateTileAction(x, y);
                checkColumnBlocks(x, y);
                checkItemCollisions(x, y);
                handleCrouch(x);
                checkBarrierTile();
                handleDirectionInput(x, y);
                handleClimbInput();

                handleSpecialAttack();

                cycleAbility(false);
                break;

            case 3:
            case 7:
            case 11:
            case 14:
                if (finisherId <= 0 && (leftPressed || rightPressed) && abilityTimer == 0)
                {
                    // Pressing the side the player already faces starts action 14, and the
                    // opposite side only flips facing. Without the actionId check, action 14 would
                    // be restarted every frame the key is held.
                    if (rightPressed == facingRight)
                    {
                        if (actionId != 14)
                        {
                            setAction(14);
                        }
                    }
                    else
                    {
                        facingRight = !facingRight;
                    }
                }
                else if (upPressed)
                {
                    if ((neighborTileFlags(0, -1) & 3) == 0)
                    {
                        setAction(5);
                    }
                }
                else if (!firePressed && !fireKeyHeld || playerState == 17)
                {
                    if (downPressed)
                    {
                        // Bits 0x8 and 0x10 of the tile below each mark a direction. The player is
                        // turned to the marked side before being placed 2 px before or 24 px past
                        // the tile edge.
                        int below = neighborTileFlags(0, 1);
                        if ((below & 0x18) != 0)
                        {
                            if ((below & 8) != 0 && !facingRight || (below & 0x10) != 0 && facingRight)
                            {
                                facingRight = !facingRight;
                            }
                            snapActorX(x, facingRight ? -2 : 24, -1);
                            setAction(61);
                        }
                    }
                }
                else
                {
                    int found = findNearest(44);
                    // Uses action 39 when a key is held and either a type 44 object is found or
                    // charge slot 5 is used up. Otherwise, on any currentWeapon but 4 with charges
                    // left, combat state 8 and action 15 start.
                    if (firePressed && (found > -1 || abilityCharges[5] <= 0))
                    {
                        jumpVelocityX = 0;
                        setAction(39);
                    }
                    else if (currentWeapon != 4 && found < 0 && abilityCharges[5] > 0)
                    {
                        combatState = 8;
                        setAction(15);
                    }
                }
                cycleAbility(false);
                break;
            case 21:
            case 40:
                if (playerState == 17)
                {
                    checkColumnBlocks(x, y);
                    break;
                }
                if (playerState == 12)
                {
                    handleGrab();
                    // While grabbing in state 12, pressing the side the player is not facing only
                    // turns them. Fire, or pressing the side already faced, releases into action
                    // 41.
                    if (!downPressed && (!leftPressed || facingRight) && (!rightPressed || !facingRight))
                    {
                        if (leftPressed && facingRight)
                        {
                            facingRight = false;
                            break;
                        }
                        if (rightPressed && !facingRight)
                        {
                            facingRight = true;
                        }
                        break;
                    }
                    setAction(41);
                }
                break;
            case 25:
            case 26:
            case 27:
                if (upKeyHeld && angle > -80)
                {
                    // The angle changes by 2 plus frameDelta/64 per frame, so turning keeps pace
                    // with a long frame. For example, frameDelta 128 gives a step of 4. The angle
                    // is held within about -80..80.
                    angle -= 2 + (frameDelta >> 6);
                }
                else if (downKeyHeld && angle < 80)
                {
                    angle += 2 + (frameDelta >> 6);
                }
                // Three aim bands: |angle| < 27 picks 25, angle <= -27 picks 27, and angle >= 27
                // picks 26.
                if (Math.abs(angle) < 27)
                {
                    setAction(25);
                }
                else if (angle <= -27)
                {
                    setAction(27);
                }
                else
                {
                    setAction(26);
                }
                if (!leftPressed && !rightPressed)
                {
                    // Keys 49 and 51 launch left or right at ±64 into action 48, which applies
                    // only with no side held.
                    if (currentAction == 49)
                    {
                        facingRight = false;
                        jumpVelocityX = -64;
                        setAction(48);
                    }
                    else if (currentAction == 51)
                    {
                        facingRight = true;
                        jumpVelocityX = 64;
                        setAction(48);
                    }
                }
                else if (rightPressed == facingRight)
                {
                    setAction(0);
                }
                else
                {
                    facingRight = !facingRight;
                }
                throwItem();
                cycleAbility(false);
                break;
            case 32:
            case 33:
            case 34:
                handleSpecialAttack();
                break;
            case 51:
                if (upPressed)
                {
                    setAction(59);
                    break;
                }
                if (downPressed)
                {
                    startDrop();
                    break;
                }
                if (facingRight && leftPressed || !facingRight && rightPressed)
                {
                    facingRight = !facingRight;
                    startDrop();
                    // A reverse jump keeps the sign of jumpVelocityX matched to the new facing, at 64
                    // per unit.
                    jumpVelocityX = 64 * (facingRight ? 1 : -1);
                }
                break;
            case 53:
                if (noHorizontalKey)
                {
                    setAction(54);
                    // Stores the column under the player. The position is 24.8 fixed point, so >>8
                    // gives pixels and /22 gives tiles.
                    lastStopColumn = (playerX >> 8) / 22;
                }
                // falls through
            case 54:
                if (rightKeyHeld)
                {
                    // rightKeyHeld and leftKeyHeld drive motion at ±3328 (13 px per unit in 24.8). The
                    // action drops back to 53 when the previous velocity was zero or pointed the
                    // other way.
                    if (jumpVelocityX <= 0)
                    {
                        setAction(53);
                    }
                    jumpVelocityX = 3328;
                    facingRight = true;
                }
                else if (leftKeyHeld)
                {
                    if (jumpVelocityX >= 0)
                    {
                        setAction(53);
                    }
                    jumpVelocityX = -3328;
                    facingRight = false;
                }
                if (downPressed)
                {
                    startDrop();
                }
                break;
            case 55:
                handleDirectionInput(x, y);
                if (playerState == 15 && (upPressed || downPressed))
                {
                    setAction(47);
                    jumpVelocityX = 0;
                    break;
                }
                if (upKeyHeld)
                {
                    moveKeyReleased = false;
                    setAction(56);
                    fallSpeed = -3328;
                    break;
                }
                if (downKeyHeld)
                {
                    moveKeyReleased = false;
                    setAction(57);
                    fallSpeed = 3328;
                    break;
                }
                if (leftPressed)
                {
                    facingRight = false;
                    break;
                }
                if (rightPressed)
                {
                    facingRight = true;
                }
                break;
            case 56:
            case 57:
            case 58:
                if (noVerticalKey)
                {
                    moveKeyReleased = true;
                }
                if (upKeyHeld && fallSpeed < 0 || downKeyHeld && fallSpeed > 0)
                {
                    moveKeyReleased = false;
                }
                break;
            case 75:
                // attackCooldown must have run out for this branch to start action 35.
                if (attackCooldown <= 0 && firePressed && playerState != 17 && finisherId < 0)
                {
                    setAction(35);
                    break;
                }
                if (facingRight && leftPressed || !facingRight && rightPressed)
                {
                    facingRight = !facingRight;
                    releaseItem();
                }
                break;
            default:
                switch (actionId)
                {
                    case 62:
                    case 63:
                    case 65:
                    case 66:
                        if (noHorizontalKey)
                        {
                            jumpVelocityX = 0;
                        }
                        // moveKeyReleased gates the turnaround so it happens once per arming. Flipping
                        // facing also negates velocityX and re-picks the walk animation and camera
                        // target.
                        if (rightKeyHeld && jumpVelocityX <= 0 && moveKeyReleased)
                        {
                            moveKeyReleased = false;
                            jumpVelocityX = 3328;
                            if (!facingRight)
                            {
                                facingRight = true;
                                velocityX = -velocityX;
                                selectWalkAnim(facingRight);
                                setCameraTarget(false, playerY >> 8);
                            }
                        }
                        if (leftKeyHeld && jumpVelocityX >= 0 && moveKeyReleased)
                        {
                            moveKeyReleased = false;
                            jumpVelocityX = -3328;
                            if (facingRight)
                            {
                                facingRight = false;
                                velocityX = -velocityX;
                                selectWalkAnim(facingRight);
                                setCameraTarget(false, playerY >> 8);
                            }
                        }
                        handleDirectionInput(x, y);
                        cycleAbility(false);
                        // Returns instead of breaking, because these actions live in the nested
                        // switch. Any other unlisted action does nothing.
                        return;
                    case 64:
                    case 67:
                        jumpVelocityX = 0;
                        moveKeyReleased = true;
                        if (rightKeyHeld || leftKeyHeld)
                        {
                            if (rightKeyHeld && !facingRight || leftKeyHeld && facingRight)
                            {
                                velocityX = -velocityX;
                                facingRight = !facingRight;
                            }
                            selectWalkAnim(facingRight);
                            setCameraTarget(false, playerY >> 8);
                        }
                        handleDirectionInput(x, y);
                        cycleAbility(false);
                        return;
                    default:
                        return;
                }
        }
    }


    public void releaseItem()
    {
        if (carriedIndex >= 0)
        {
            setAction(2);
            // Clears bits 29 and 28 and bit 8 on the carried actor, then sets its state to 2.
            // carriedIndex is reset to -1, so a second call does nothing.
            actorFlags[carriedIndex] &= 0xdfffffff;
            actorFlags[carriedIndex] &= 0xefffffff;
            applyState(-1, 1, carriedIndex);
            actorFlags[carriedIndex] &= ~0x100;
            actorState[carriedIndex] = 2;
            carriedIndex = -1;
        }
    }


    public void startDrop()
    {
        // Moves the player 70 px (17920 / 256) down the y axis, then records the tile-snapped
        // pixel row as dropStartY before switching to action 47.
        playerY += 17920;
        dropStartY = snapToTile(playerY >> 8);
        setAction(47);
    }


    public void selectWalkAnim(boolean right)
    {
        // Compares which half of the 22 px tile the player stands in with the given direction.
        // Together with the sign of velocityX, this picks one of the four walk actions 62, 63, 65
        // or 66.
        if ((playerX >> 8) % 22 <= 11 == right)
        {
            setAction(velocityX > 0 ? 66 : 63);
        }
        else
        {
            setAction(velocityX > 0 ? 65 : 62);
        }
    }


    /**
     * Advances all per-frame animations. Negative ids in propSpriteIds, toolTargetSprite and pickupItems mark
     * an entry as animating, with the animation id being the negated value.
     */
    public final void updateObjectAnimations()
    {
        int handled = 0;
        for (int idx = 0; idx < propCount; ++idx)
        {
            if (propSpriteIds[idx] < 0)
            {
                if (-propSpriteIds[idx] == 39)
                {
                    // only the first such entry drives the boss animation
                    if (alarmLampOn && handled == 0)
                    {
                        handled = 1;
                        if (alarmLampPhase != 0)
                        {
                            if (!advanceAnimation(-propSpriteIds[idx], frameDelta))
                            {
                                if (alarmLampPhase == 2)
                                {
                                    alarmLampPhase = 0;
                                    alarmLampOn = false;
                                }
                                else
                                {
                                    // Boss phase 1 restarts its effect each time the animation
                                    // ends, and phase 2 ends the boss.
                                    startAnimation(-propSpriteIds[idx], 3072, 9);
                                }
                            }
                        }
                    }
                }
                else if (!advanceAnimation(-propSpriteIds[idx], frameDelta) && -propSpriteIds[idx] == 37)
                {
                    // An entry with animation 37 returns to the static value 5 when its animation
                    // ends. It restarts once bits 3..10 of gameClock fall below 3.
                    propSpriteIds[idx] = 5;
                }
            }
            else if (propSpriteIds[idx] == 5 && (GameScreen.gameClock >> 3 & 0xff) < 3)
            {
                propSpriteIds[idx] = -37;
            }
        }
        for (int idx = 0; elevatorFlags != null && idx < elevatorFlags.length; ++idx)
        {
            if ((elevatorFlags[idx] & 0x400) != 0)
            {
                int id = 80 + idx;
                if (!advanceAnimation(id, frameDelta))
                {
                    // Bit 0x400 marks a column as animating, and bit 0x200 records that its first
                    // half has played. The first completion sets 0x200 and starts effect 5. The
                    // second clears both bits and plays effect 4.
                    int toggled = (elevatorFlags[idx] & 0x200) != 0 ? 1 : 0;
                    if (toggled == 0)
                    {
                        if (columnPending == 1)
                        {
                            setAction(41);
                            playerInColumn = false;
                            playerState = 0;
                        }
                        else if (columnPending == 0)
                        {
                            setAction(40);
                            playerInColumn = true;
                            playerState = 17;
                            // Puts the player beside the block, 44 px when facing right and 22 px
                            // otherwise, converted to 24.8 fixed point.
                            playerX = elevatorX[idx] + (facingRight ? 44 : 22) << 8;
                            // At the first checkpoint with more above, state 18 starts a ride
                            // forward. At the last checkpoint with more than one, state 19 rides
                            // back. Both last 1000 ms of elevatorRideTimer.
                            if (elevatorStopIndex == 0 && elevatorStopIndex < elevatorStopCount - 1)
                            {
                                playerState = 18;
                                elevatorRideTimer = 1000;
                                setEntityState((short) 1);
                            }
                            else if (elevatorStopIndex == elevatorStopCount - 1 && elevatorStopIndex > 0)
                            {
                                playerState = 19;
                                elevatorRideTimer = 1000;
                                setEntityState((short) 2);
                            }
                        }
                    }
                    if (toggled != 0)
                    {
                        elevatorFlags[idx] &= ~0x400;
                        elevatorFlags[idx] &= ~0x200;
                        startAnimation(id, 3072, 4);
                    }
                    else
                    {
                        elevatorFlags[idx] |= 0x200;
                        startAnimation(id, 3072, 5);
                    }
                    // Cleared whenever a column animation finishes, so each columnPending request
                    // is taken up by exactly one completion.
                    columnPending = -1;
                }
            }
        }
        for (int idx = 0; doorFlags != null && idx < doorFlags.length; ++idx)
        {
            if ((doorFlags[idx] & 2) != 0 && !advanceAnimation(65 + idx, frameDelta))
            {
                doorFlags[idx] &= ~2;
                int on = (doorFlags[idx] & 1) != 0 ? 1 : 0;
                // Bit 0 is the on/off state, bit 1 marks an animation in progress, bit 2
                // suppresses the tile sprite, and bits 3 and up give a variant. Variant 0 plays
                // effects 0 and 2 rather than 1 and 3.
                int variant = doorFlags[idx] >> 3;
                if (on != 0)
                {
                    doorFlags[idx] &= ~1;
                    startAnimation(65 + idx, 3072, 1 - (variant == 0 ? 1 : 0));
                }
                else
                {
                    doorFlags[idx] |= 1;
                    startAnimation(65 + idx, 3072, 3 - (variant == 0 ? 1 : 0));
                    snapActorX(doorPosX[idx], (facingRight ? 22 : 0) + 11, -1);
                    setAction(40);
                    if (doorDropKinds[idx] >= 0 && (doorFlags[idx] & 4) == 0)
                    {
                        addTileSprite(idx);
                    }
                }
            }
        }
        for (int idx = 0; beamFlags != null && idx < beamFlags.length; ++idx)
        {
            // The period is bits 7..16 in tenths of a second, so a value of 5 gives 500 timer
            // units. Only modes 1 and 3 run the timer. On expiry, bit 27 toggles.
            if ((beamFlags[idx] >> 7 & 0x3ff) != 0 && ((beamFlags[idx] & 3) == 1 || (beamFlags[idx] & 3) == 3))
            {
                beamTimer[idx] -= frameDelta;
                if (beamTimer[idx] < 0)
                {
                    beamTimer[idx] = (beamFlags[idx] >> 7 & 0x3ff) * 100;
                    beamFlags[idx] ^= 0x8000000;
                    markObjectTiles(idx);
                }
            }
        }
        for (int idx = 0; toolTargetSprite != null && idx < toolTargetSprite.length; ++idx)
        {
            if (toolTargetSprite[idx] < 0)
            {
                advanceAnimation(-toolTargetSprite[idx], frameDelta);
            }
        }
        if (fallingCell >= 0)
        {
            stepDown();
        }
        if (slidingCell >= 0)
        {
            updateSliding();
        }
        if (blastTarget >= 0)
        {
            updateExplosive();
        }
        if (bombX != null)
        {
            for (int idx = 0; idx < bombX.length; ++idx)
            {
                advanceAnimation(90 + idx, frameDelta);
            }
        }
        // Both values come straight from packed bits of gameClock each frame. difficultyLevel is 4
        // minus bits 7..8, giving a range of 1..4.
        selectionPulse = 4 - (GameScreen.gameClock >> 7 & 3);
        elevatorPulse = GameScreen.gameClock >> 9 & 3;
        updateSprites();
        if (markerActive)
        {
            advanceAnimation(4, frameDelta);
        }
        for (int idx = 0; idx < pickupItems.length; ++idx)
        {
            if (pickupItems[idx] < 0 && pickupItems[idx] != -100)
            {
                boolean hit = advanceAnimation(100 + idx, frameDelta);
                // deltaY is added every frame while the animation plays. When it ends, the value
                // goes from -n back to n-1. -100 is excluded as a resting value.
                pickupItemY[idx] += deltaY;
                if (hit) continue;
                pickupItems[idx] = (short) (-pickupItems[idx] - 1);
            }
        }
    }


    public void stepDown()
    {
        // The fall speed grows with the distance fallen from fallStartY at half rate, starting
        // at 22 and capped at 102. The step scales by frameDelta/256.
        cellSpeed = 22 + (toolTargetY[fallingCell] - fallStartY >> 1);
        cellSpeed = Math.min(102, cellSpeed);
        int step = cellSpeed * frameDelta >> 8;
        toolTargetY[fallingCell] += step;
        Sprite sprite = sceneSprites[toolTargetSprite[fallingCell]];
        hitBox[0] = toolTargetX[fallingCell];
        hitBox[1] = toolTargetY[fallingCell];
        hitBox[2] = sprite.spanWidth;
        hitBox[3] = sprite.spanHeight;
        // Side 2 stretches the hit box upward over the distance just fallen, so units passed
        // through in one long frame are still hit.
        damageUnitsInBox(hitBox, 2, step);
        int x = toolTargetX[fallingCell] + (sprite.spanWidth >> 1);
        int y = toolTargetY[fallingCell] + sprite.spanHeight - 11;
        int landY = -1;
        if ((tileFlagsAt(x, y) & 1) != 0)
        {
            landY = y;
        }
        else if (step >= 22 && (tileFlagsAt(x, y - 22) & 1) != 0)
        {
            landY = y - 22;
        }
        if (landY > -1)
        {
            toolTargetY[fallingCell] = (short) snapToTile(landY);
            toolTargetSprite[fallingCell] = -36;
            startAnimation(-toolTargetSprite[fallingCell], 3072, 6);
            fallingCell = -1;
            fallStartY = -1;
            toolViewTimer = 2000;
            setCameraLock(true);
        }
    }


    public void updateSliding()
    {
        // Sliding waits until gameClock has reached toolUseTime + 350. The sign of cellSpeed gives the
        // direction, and the leading edge is used when moving right.
        if (GameScreen.gameClock < toolUseTime + 350)
        {
            return;
        }
        int step = cellSpeed * frameDelta >> 8;
        int startX = toolTargetX[slidingCell];
        toolTargetX[slidingCell] += step;
        int endX = toolTargetX[slidingCell];
        int y = toolTargetY[slidingCell] - 5;
        Sprite sprite = sceneSprites[toolTargetSprite[slidingCell]];
        hitBox[0] = toolTargetX[slidingCell];
        hitBox[1] = toolTargetY[slidingCell];
        hitBox[2] = sprite.spanWidth;
        hitBox[3] = sprite.spanHeight;
        damageUnitsInBox(hitBox, cellSpeed > 0 ? 4 : 3, Math.abs(step));
        if (cellSpeed > 0)
        {
            endX += sprite.spanWidth;
            startX += sprite.spanWidth;
        }
        // walk the covered tiles one at a time until a blocking one is hit
        do
        {
            if ((tileFlagsAt(startX, y) & 3) != 0)
            {
                // Snaps to the blocking tile. Moving left, it snaps to the tile's right edge
                // (+22). Moving right, it snaps so the sprite's right edge meets the tile.
                toolTargetX[slidingCell] = (short) snapToTile(startX + (cellSpeed > 0 ? 0 : 22));
                if (cellSpeed > 0)
                {
                    toolTargetX[slidingCell] -= sprite.spanWidth;
                }
                slidingCell = -1;
                toolViewTimer = 2000;
                setCameraLock(false);
                return;
            }
            startX += cellSpeed > 0 ? 22 : -22;
        } while (((cellSpeed > 0 ? 1 : 0) ^ (startX >= endX ? 1 : 0)) != 0);
    }


    public void updateExplosive()
    {
        if (fuseTimer > 0)
        {
            fuseTimer -= frameDelta;
            if (fuseTimer <= 0)
            {
                fuseTimer = 0;
                startAnimation(-toolTargetSprite[blastTarget], 1030, 4);
                // The blast covers 132×66 px centred horizontally above the object. The scatter
                // area starts 10 px higher than the hit box.
                scatterSprites(toolTargetX[blastTarget] - 66, toolTargetY[blastTarget] - 76, 132, 66, 35);
                hitBox[0] = toolTargetX[blastTarget] - 66;
                hitBox[1] = toolTargetY[blastTarget] - 66;
                hitBox[2] = 132;
                hitBox[3] = 66;
                damageUnitsInBox(hitBox, 0, 0);
                toolViewTimer = 2000;
                setCameraLock(true);
                blastTarget = -1;
            }
        }
        // Re-arms a 400-unit fuse with effect 3 whenever it is idle and a target is set, so the
        // explosion follows one fuse period after blastTarget is assigned.
        if (fuseTimer <= 0 && blastTarget >= 0)
        {
            startAnimation(-toolTargetSprite[blastTarget], 1030, 3);
            fuseTimer = 400;
        }
    }


    // grows the box by the moved distance on the given side, then hits every active unit inside it
    public void damageUnitsInBox(int[] bounds, int side, int amount)
    {
        if (side == 1)
        {
            bounds[3] += amount;
        }
        else if (side == 2)
        {
            bounds[1] -= amount;
            bounds[3] += amount;
        }
        else if (side == 3)
        {
            bounds[2] += amount;
        }
        else if (side == 4)
        {
            bounds[0] -= amount;
            bounds[2] += amount;
        }
        for (int index = 0; index < activeCount; ++index)
        {
            byte id = activeActors[index];
            // Units in state 7 are skipped. Every other active unit overlapping the box takes
            // attack 6.
            if (actorState[id] == 7) continue;
            if (!intersects(bounds, getActorBounds(id))) continue;
            attack(6, id, true);
        }
    }


    public static final void setCameraLock(boolean locked)
    {
        GameScreen.shakeVertical = locked;
        // Every lock change restarts the 400-unit camera timer.
        screenShakeTimer = 400;
    }


    public static final boolean intersects(int[] rect)
    {
        return rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], rect[0], rect[1], rect[2], rect[3]);
    }


    public static final boolean intersects(int x, int y, int w, int h)
    {
        return rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], x, y, w, h);
    }


    public static final boolean intersects(int[] first, int[] second)
    {
        return rectsOverlap(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }


    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Edges that only touch do not count as overlap, because the comparisons are strict.
        return x1 < x2 + w2 && y1 < y2 + h2 && x1 + w1 > x2 && y1 + h1 > y2;
    }


    public static final void moveAlongColumn()
    {
        int next;
        int dir;
        elevatorRideTimer -= frameDelta;
        if (elevatorRideTimer <= 0)
        {
            setEntityState((short) 0);
            if (playerState == 18)
            {
                elevatorStopIndex++;
            }
            else
            {
                elevatorStopIndex--;
            }
            // On arrival the player is snapped exactly onto the checkpoint, and columnPending 1
            // makes the next column completion release them into action 41.
            playerY = elevatorStopY[elevatorStopIndex] << 8;
            playerState = 17;
            columnPending = 1;
            elevatorFlags[elevatorAtStop[elevatorStopIndex]] |= 0x400;
        }
        else
        {
            if (playerState == 18)
            {
                next = elevatorStopIndex + 1;
                dir = -1;
            }
            else
            {
                next = elevatorStopIndex - 1;
                dir = 1;
            }
            // Each frame moves about 1/1024 of the span per frameDelta plus 5 px, but never more
            // than the distance left, so the player cannot overshoot. A dir of -1 moves toward the
            // higher index, because y decreases upward.
            int min = Math.min(Math.abs((elevatorStopY[elevatorStopIndex] - elevatorStopY[next]) * frameDelta >> 10) + 5, Math.abs((playerY >> 8) - elevatorStopY[next]));
            playerY += (min << 8) * dir;
        }
    }


    public static void setEntityState(short state)
    {
        for (int index = 0; index < elevatorAtStop.length; ++index)
        {
            elevatorArrowDir[elevatorAtStop[index]] = state;
        }
        // All checkpoint cells get the state, and the current one's mark is set too.
        elevatorRideDir[elevatorAtStop[elevatorStopIndex]] = state;
    }


    public final boolean placeTile(int x, int y, boolean flag)
    {
        boolean placed = false;
        if (flag && (tileAheadFlags & 0xc00) == 0 && (tileBelowFlags & 0xc00) != 0)
        {
            int column = x % 22;
            // A placement is accepted only when the player stands in the tile half matching the
            // facing: past the centre (11) facing right, or at or before it facing left.
            if ((facingRight && column > 11) || (!facingRight && column <= 11))
            {
                setPosition(x, y - ((currentTileFlags & 0xc00) != 0 ? 22 : 0), facingRight ? 22 : -1, 21, -1);
                placed = true;
            }
        }
        else if (!flag && (tileBelowFlags & 0xc00) == 0 && (currentTileFlags & 0xc00) == 0)
        {
            setPosition(x, y, 11, 21, -1);
            placed = true;
        }
        if (placed)
        {
            setAction(1);
        }
        return placed;
    }


    public final boolean steerAround(int x)
    {
        int dir = 0;
        if ((neighborTileFlags(-1, 0) & 0x40) == 0)
        {
            dir = -1;
        }
        else if ((neighborTileFlags(1, 0) & 0x40) == 0)
        {
            dir = 1;
        }
        // Steering is needed when on a 0x40 tile without flag 2 in tileAheadFlags. An open side on the
        // wrong half of the tile also forces it. A move is 11 px (2816 / 256), and state 10 jumps
        // instead.
        if ((tileAheadFlags & 2) == 0 && (currentTileFlags & 0x40) != 0 && (dir != -1 || (x % 22) >= 11) && (dir != 1 || (x % 22) <= 11))
        {
            return false;
        }
        if (playerState == 10)
        {
            startDrop();
        }
        else if (dir == -1)
        {
            playerX += 2816;
        }
        else if (dir == 1)
        {
            playerX -= 2816;
        }
        return true;
    }


    public final boolean approachTarget(int x)
    {
        boolean ok = true;
        // Places the player from the relative side of prevPlayerX. The offsets are asymmetric
        // because the player width covers from the tile edge.
        if ((currentTileFlags & 0x82) != 0)
        {
            snapActorX(x, prevPlayerX < playerX ? -15 : 37, -1);
        }
        else if ((currentTileFlags & 0xc03) == 0 && (tileBelowFlags & 0xc03) == 0)
        {
            setAction(47);
            snapActorX(x, prevPlayerX < playerX ? 15 : 7, -1);
        }
        else if (prevPlayerX != playerX)
        {
            ok = false;
            if ((neighborTileFlags(prevPlayerX < playerX ? 1 : -1, 0) & 0x82) != 0)
            {
                ok = true;
                snapActorX(x, prevPlayerX < playerX ? 7 : 15, -1);
                blockedDirection = facingRight ? 1 : -1;
            }
        }
        return ok;
    }


  public final boolean seekTarget()
	{
		touchedActor = -1;
		// The cooldown is only decremented while non-negative, so it bottoms out at the first
		// value below zero instead of running down without limit.
		GameScreen.pickupCooldown -= GameScreen.pickupCooldown < 0 ? 0 : GameScreen.frameDelta;
		if ( playerState == 5 || playerState == 0)
		{
			if (!GameScreen.attacking)
				for ( int idx = 0; idx < activeCount; idx++ )
				{
					byte unit = activeActors[ idx ];
					if (actorKind[unit] != 5
						&& !((( actorFlags[ unit ] & 1 ) != 0) ^ (actorX[ unit ] < GameScreen.playerX))
						&& ( actorFlags[ unit ] & 4) != 0 	&& actorY[ unit ] == GameScreen.playerY
						&& intersects(getActorBounds( -1 ), getActorBounds( unit ) ) )
					{
						touchedActor = unit;
						return true;
					}
				}
			return  false;
		}   
		if (playerState == 1 || playerState == 6)
		{
			for ( int idx = 0; idx < activeCount; idx++ )
			{
				byte unit = activeActors[ idx ];
				// States 7 and 8 are excluded here and in findNearest, so actors in those states
				// can never be focused or picked up.
				if ( actorState[ unit ] != 7 && actorState[ unit ] != 8
					&& actorKind[ unit ] != 5
					&& ( !(facingRight ^ actorX[unit] > GameScreen.playerX)
					   || ( ( actorX[unit] < prevPlayerX ^ actorX[unit] < GameScreen.playerX )  && actorY[unit] == GameScreen.playerY ) )
						&& (intersects(getActorBounds( -1 ), getActorBounds( unit ) ) ||
						   (   ( actorX[unit] < prevPlayerX ^ actorX[unit] < GameScreen.playerX )  && actorY[unit] == GameScreen.playerY )) )
				 	{
					touchedActor = unit;
					// Pickup requires state 1, a kind other than 3 or 4, easy mode off and nothing
					// already carried; carriedIndex below zero means empty hands.
					if ( GameScreen.playerState == 1 && actorKind[unit] != 3 && actorKind[unit] != 4 && !trainingLevel &&  carriedIndex < 0 && facingRight ^ (( actorFlags[unit] & 1) != 0) 
							)
						if ( actorY[unit] == GameScreen.playerY )
							if ( pickupCooldown <= 0 && rollChance() > 0 )
							{
								// pick the actor up and carry it in front of the player
								pickupCooldown = 1000;
								carriedIndex = unit;
								setAction( 75 );
								applyState( -1, 4, unit);
								actorState[unit] = 10;
								// 4864 is 19 << 8, which holds the carried actor 19 pixels ahead
								// of the player in fixed point.
								actorX[unit] = GameScreen.playerX + (facingRight ? 4864 : -4864);
								return true;
							}
							else
							{
								// A running cooldown is left as it is; only an expired one is
								// reset to 1000.
								pickupCooldown = pickupCooldown <= 0 ? 1000 : pickupCooldown;
								// Positions are fixed point with 8 fraction bits, so 17 << 8 puts
								// the player 17 pixels behind the actor, for example actor at 5000
								// facing right gives 5000 - 4352 = 648.
								GameScreen.playerX = actorX[unit] + (( facingRight ? -1 : 1 )*17 << 8);
								setAction( GameScreen.playerState == 1 ? 2 : 4 );
								return true;
							}
						else if (playerY < actorY[unit])
						{
							// No shift is applied here, so this nudge is 22 subpixels, under one
							// pixel, unlike the 17 << 8 offsets above.
							actorX[unit] += (facingRight ? 2 : -2) * 11;
							return false; 
						}
					GameScreen.playerX = actorX[unit] + (( facingRight ? -1 : 1 )*17 << 8);
					setAction( playerState == 1 ? 2 : 4 );
					return true;
				}
			}
		}
		
		if (GameScreen.playerState == 2 || GameScreen.playerState == 3)
		{
			for ( int idx = 0; idx < activeCount; idx++ )
			{
				byte unit = activeActors[ idx ];
				if (actorState[ unit ] != 7)
				{
					if ( actorKind[ unit ] != 5
						&&  intersects(getActorBounds( -1 ), getActorBounds( unit ) )
							&& ! (facingRight ^ actorX[unit] > GameScreen.playerX)
							)
					{
						touchedActor = unit;
						playerX =  actorX[unit] + (( actorX[unit] > GameScreen.playerX ? -1:1 )*17 << 8);	
						setAction( 47 );
	
						// In state 3 the attack only fires when the vertical gap to fallOriginY
						// exceeds 44 pixels, 44 << 8 in fixed point.
						if ( playerState == 3 && fallOriginY > 0 && Math.abs( fallOriginY-actorY[unit] ) > 44 << 8 )
						{	
								playerX =  actorX[unit];
								attack( 3, unit, true);
						}
						
						return true;
					}
				}
			}
		}
		return  false;
	}


	public final boolean handleMove(int x, int y) {
		boolean success = true;
		if ((GameScreen.currentTileFlags & 2) != 0)
		{	
			// Flag bit 2 pushes the player one 22-pixel tile back against the facing direction and
			// counts as handled.
			playerX += (facingRight ? -22 : 22) << 8;
			return success;
		}
		else if ( ((GameScreen.tileBelowFlags & 0x400) != 0 && !facingRight)
				|| ((GameScreen.tileBelowFlags & 0x800) != 0  && facingRight) )
		{
			setAction(65);
			moveSprite(x, y, false);
		}
		else
		if (( (GameScreen.currentTileFlags & 0x400) != 0 && facingRight)
				|| ((GameScreen.currentTileFlags & 0x800) != 0  && !facingRight) )
		{	
				setAction(62);
				moveSprite(x, y, true);
		}
		else
				if (isBlocked(y))
				{
					// With neither flag 0x21 below at depth 2 nor 3, the player turns around;
					// otherwise it holds position with action 47.
					if ((neighborTileFlags(0, 2) & 0x21) == 0 && (neighborTileFlags(0, 3) & 0x21) == 0) {
						// turn around
						facingRight = !facingRight;
						snapActorX(x, 11 + (facingRight ? 1 : -1) * 9, -1);
						setAction(61);
					} else  {
						setAction(47);	
						snapActorX(x, 11 + (facingRight ? 1 : -1) * 4, -1);					
					}			
					
					return success;
				}
				else {
					
						success = false;
						
						// Tiles are 22 pixels wide, so nextX is the neighbouring column in the
						// facing direction.
						int nextX = x + (facingRight ? 1 : -1) * 22; 
						int colIndex = neighborTileFlags(facingRight ? 1 : -1, -1);
						if ((colIndex & 0x01) != 0)
						{
							success = true;
							setAction(60);
							// A flag 0x01 wall ahead climbs two tiles, y - 44; the tileAheadFlags check
							// below climbs one, y - 22.
							setPosition(nextX, y - 44, (facingRight ? 2 : 20), 21, -1);
						} 
						else if ((tileAheadFlags & 1) != 0)
						{		
							success = true;
							setAction(60);
							setPosition(nextX, y - 22, (facingRight ? 2 : 20), 21, -1);
						}
						else if ((tileAheadFlags & 2) != 0 || playerState == 1 && (colIndex & 0x2) != 0 )
						{   
							 success = true;
							landOn( x);
						}
				}
	
		return success;
	}

	
	public final void updateEntity(int idx) {
    if (( GameScreen.touchedActor == idx && (actorFacingRight ^ actorX[idx] > GameScreen.playerX))) {
        applyState(-1, 1, idx);
        return;
    }
    // column next to the anchor in the facing direction
    int probeX = actorPixelX + (actorFacingRight ? 1 : -1) * 22;
    // The probed column is compared against mapWidthPixels; once beyond it the actor is marked with the
    // high flag bit and released.
    if (probeX < 0 || probeX > mapWidthPixels) {
        actorFlags[idx] |= 0x80000000;
        // Only kind 5 with subtype 0 is removed from play; other actors just drop to state 1.
        if (actorKind[idx] == 5 && actorHomeState[idx] == 0) {
            removeActor(idx);
            applyState(-1, 0, idx);
        } else {
            actorState[idx] = 1;
            applyState(-1, 0, idx);
        }
        return;
    }
    int aboveAheadFlags = neighborTileFlags(actorFacingRight ? 1 : -1, -2);
    if ( 
    		(tileAheadFlags & (0x40000 | 0x80 | 0x3)) == 0
			&& (aboveAheadFlags & 0x40002) == 0
    		) {
        if ((GameScreen.currentTileFlags & (0x80 | 0x3)) != 0 || (GameScreen.tileBelowFlags & 0x100000) != 0) {
            actorFlags[idx] |= 0x80000000;
             actorX[idx] += (actorFacingRight ? -1 : 1) * 22 << 8; 
        }
    } else {
        actorState[idx] = 1;
        actorFlags[idx] |= 0x80000000;
        applyState(-1, 0, idx);
    }
}
 
 
	public final boolean tryJump(int x, int y) {		
		// A non-negative fallSpeed means the player is not rising; a negative one is checked
		// against the tile 70 pixels up, as a head hit.
		if ( fallSpeed >= 0 )
		{
			
			if ((GameScreen.currentTileFlags & 1) != 0) {
				snapActorY(y - 22, 21, -1);
				combatState = 0;
				setAction( 5 );
				return true;
			} else if ( (tileFlagsAt( x, y - 26 ) & 0x0020) == 0 ) {
				setAction(47);
			}
		}
		else if ( fallSpeed < 0 &&
				(tileFlagsAt( x, y - 70) & 0x0020 ) == 0
				) {
			fallSpeed=0;
			snapActorY( y, 0, -1 );
			setAction(55);
			return true;
		}
		
		return false;
	}

	
	
	
	public static final void restoreXIfBlocked( int idx, int value )
	{
		// The write happens only while collision bits 0x83 are set; otherwise the value is
		// ignored.
		if ( (GameScreen.currentTileFlags & 0x83) != 0 )
		actorX[ idx ] = value;	
	}

	
	
	public static final void updateCarried( int idx, int value )
	{
		// While blocked, a carried actor in state 10 and the player shift together 11 pixels, so
		// their spacing is kept.
		if ( isBlocked( actorPixelY ) ) {
			if ( actorState[idx] == 10 ) {
				int dir = (actorFlags[ idx ] & 1) != 0 ? 1 : 0;
				actorX[idx] += (dir != 0 ? 1:-1)*11<<8;
				playerX += (dir != 0 ? 1:-1)*11<<8;
			}
			return;
		}
		if ( actorKind[idx] == 2 && actorState[idx] == 4 )
				{	
			if ((GameScreen.currentTileFlags & 0x80) != 0 )
			 actorX[idx] = value;	
	
			if ((GameScreen.tileBelowFlags & (0x10)) != 0 && GameScreen.actorFacingRight
					||(GameScreen.tileBelowFlags & 0x8) != 0 && !GameScreen.actorFacingRight) {
				snapActorX(GameScreen.actorPixelX,  (GameScreen.actorFacingRight ? 1 : 21), idx);
			}	else if ( ( (actorFlags[idx] & 1) != 0) ^ ( actorX[idx] < GameScreen.playerX)) { 
				actorX[idx] = value;
				return;
			}
	 	 
		}
	}

	
	public final boolean checkObstacles(int x, int y) {
		
		// Checks start 70 pixels above y, at the height the grab tests in this method use.
		int feet  = y - 70;
		int aheadX   = x + (facingRight ? 1 : -1) * 22;									
		int headFlags = tileFlagsAt(x, feet);
		int aheadFlags = tileFlagsAt(aheadX, feet);
		int aheadLowerFlags = tileFlagsAt(aheadX, feet + 11);
		boolean success = true;
		// Flag 8 marks grab edges when facing right and 0x10 when facing left.
		int grabEdgeMask = facingRight ? 8 : 0x0010;
		if ((headFlags & 0x0040) != 0)
		{
			startAction(x, feet, 54);
		} else if ((currentTileFlags & 0x20) != 0 && x / 22 != lastStopColumn) {
			startAction(x, feet, 55);
			return success;
		} else if ((headFlags & grabEdgeMask) != 0)										
		{
			startAction( x, feet, 51);
		} 
		else if ((aheadFlags & grabEdgeMask) != 0)
		{
			startAction( aheadX, feet, 51);
		} else if ((aheadLowerFlags & grabEdgeMask) != 0) {
			startAction(aheadX, feet + 11, 51);
		} else if (facingRight && (currentTileFlags & 0x400) != 0 || !facingRight && (currentTileFlags & 0x800) != 0) {
			setAction(64);
			setCameraTarget(true, playerY >> 8);
			if ((tileAboveFlags & 0xc00) != 0)
				playerY -= 22 * 0x100;
			return success;
		}	else 
		{
			success = false;
			
			
			int colIndex = neighborTileFlags(facingRight ? 1 : -1, -1);
			 
			if ((colIndex & 0x01) != 0)
			{
				success = true;
				setAction(60);
				setPosition(aheadX, y - 44, (facingRight ? 2 : 20), 21, -1);
			} 
			else if ((tileAheadFlags & 1) != 0)
			{		
				success = true;
				setAction(60);
				setPosition(aheadX, y - 22, (facingRight ? 2 : 20), 21, -1);
			}
			
		}
		// When nothing else matched and jumpVelocityX is non-zero, an attack on the nearby wall is the
		// last try.
		if (jumpVelocityX != 0 && !success)
			success = tryAttack( x, false);
		return success;
	}

	
	public final void startAction( int x, int y, int ar)
	{
		jumpVelocityX = 0;
		fallSpeed = 0;
		setAction( ar );
		performAction( x, y);
	}

	
	 public final boolean tryAttack( int x, boolean fast )
		{
			int among = -1;
			int flagsOneUp = neighborTileFlags( facingRight ? 1 : -1, -1 );
			int flagsTwoUp = neighborTileFlags( facingRight ? 1 : -1, -2 );
	
			// The tile two rows up is checked even in fast mode; the tile one row up and tileAheadFlags
			// only when fast is false.
			if ( (flagsTwoUp & 0x3) != 0 )
				among = flagsTwoUp;
			else if ( !fast && (flagsOneUp & 0x3) != 0 )
				among = flagsOneUp;
			else if ( !fast && (tileAheadFlags & 0x3) != 0 )
				among = tileAheadFlags;
	
			if ( among > -1 )
			{
				if ( actionId != 47 )
				setAction( 47 );
				
				if ( (among & 0x018) != 0 )
				snapActorX( x, facingRight ? 20 : 2, -1 );
				else
				{
					snapActorX( x, facingRight ? 7 : 15, -1 );
	
					if ( (facingRight && (playerX >> 8) > x || !facingRight && (playerX >> 8) < x) )
						snapActorX( x, (facingRight ? -15 : 37), -1 );
				}
					
				return true;
			}
			return false;
		}

	
	public void updateCamera() {
    // The +1 keeps the divisor non-zero when the player started on targetX.
    int totalDist = Math.abs(targetX - arcStartX) + 1;
    int currentDist = Math.abs(targetX - (playerX >> 8));
    if (currentDist > totalDist) {
        setAction(47);
    } else {
        // Maps progress to 0..90 degrees; for example halfway, currentDist 50 of totalDist 100,
        // gives 45.
        int normalized = (currentDist << 8) * 90 / totalDist >> 8;				// 0 to 90 degrees
        // Speed is 256 plus 8 times the cosine, so the step shrinks toward 256 as the angle nears
        // 90.
        int step = 8 * cosine(normalized) + 256;
        playerX += (facingRight ? step : -step) * frameDelta >> 5;
        // arcRadiusSquared must be at least currentDist squared to keep integerSqrt's argument
        // non-negative; the player then follows a circular arc above grappleTargetY.
        int arcDist = arcRadiusSquared - currentDist * currentDist;
        int arcY = integerSqrt(arcDist);
        playerY = (grappleTargetY + arcY + 30) << 8;
    }
}

	
	public final boolean handleFall(int x, int y) {
	
		int grabEdgeMask = facingRight ? 8 : 0x0010, mult = facingRight ? 1 : -1;
	
		boolean success = true;
		int headFlags = tileFlagsAt( x, y-70), aheadFlags = tileFlagsAt( x + mult*11, y-70),
				aheadLowerFlags = tileFlagsAt( x + mult*11, y-59);
		// A grab is only allowed once the player has fallen more than one tile, 22 pixels, past
		// dropStartY, and never while the player is dying.
		boolean airFall = (y-70 > dropStartY+22) && !playerDying;
		if (!playerDying && (tileAboveFlags & 0x20)!=0 )
		{
			playerState = 9;
			startAction( x, y, 55 );
			if ( (headFlags & 0x0020) == 0 )
				playerY += 33 << 8; 
		}
		else if	(airFall && (headFlags & 0x0040) != 0)
		{
			startAction( x, y-70, 54 );
		} 
		
		else if (airFall  && (headFlags & grabEdgeMask) != 0 ) 											
		{
			startAction( x, y-70, 51);
		} 
		else if (airFall  && (aheadFlags & grabEdgeMask) != 0)
		{
			startAction( x + mult*22, y-70, 51 );
		} 
		else if (airFall  && (aheadLowerFlags & grabEdgeMask) != 0) 											
		{
			startAction( x + mult*22, y-59, 51 );
			
		} 		
		else if (!playerDying  && (facingRight && ((currentTileFlags & 0x400) != 0 || (tileAheadFlags & 0x400) != 0 && (tileBelowFlags & 1) != 0)
			|| !facingRight  && ((currentTileFlags & 0x800) != 0 || (tileAheadFlags & 0x800) != 0 && (tileBelowFlags & 1) != 0)) )
		{
			if ((currentTileFlags & 0xc00) == 0 && (tileBelowFlags & 1) != 0)
				playerX += (facingRight ? 1 : -1) * 22 << 8;
			setAction(64);
			setCameraTarget(true, y);
		}
		else if (!playerDying  && (facingRight && (currentTileFlags & 0x800) != 0 || !facingRight && (currentTileFlags & 0x400) != 0))
		{
			setAction(67);
			setCameraTarget(true, y);
		}
		else if ((tileAboveFlags & 0x3) != 0)
		{
			// Snaps the player to one pixel above the tile top.
			playerY = (snapToTile(y-22)-1)<<8;
			tryAttack( x, true );
			applyFallDamage( 0 );
		}
		else if ( (currentTileFlags & 0x03) != 0 )
		{
			playerY = (snapToTile(y)-1)<<8;										// snap to the top
			  tryAttack( x, true);
			applyFallDamage( 0 );
		
		}
		else {
			success = tryAttack( x, false);
		}
	
		if ( playerState == 4 )
		{
			if ( (currentTileFlags & 0xc00) != 0 && (tileAboveFlags & 0xc00) != 0 )
				playerY -= 22<<8;
			applyFallDamage( velocityX );
	
		}
		return success;
	}

	
	public final boolean checkLanding() {
		boolean success = true;
		if ((currentTileFlags & 3) != 0) {
			playerY = (snapToTile(playerY >> 8) - 1) << 8;
			playerState = 16;
			applyFallDamage(1);
		} else if ((tileBelowFlags & 3) != 0) {
			// Floor is tile top plus 21, the last pixel row of a 22-pixel tile; the player lands
			// only once it reaches it.
			int floorY = (snapToTile(playerY >> 8) + 21) << 8;
			if (playerY >= floorY) {
				playerY = floorY;
				playerState = 16;
				applyFallDamage(1);
			}
		} else {
			success = false;
		}
		return success;
	}

	
	public static final void performAction( int x, int y )
	{
		if ( playerState == 8 )
			snapActorY( y, 11, -1 );
		else if ( playerState == 9 )
			snapActorX( x, 12, -1 );
		else
			setPosition( x, y, facingRight ? -2 : 24, -1, -1 );
	}

	
	public static void moveSprite( int x, int y, boolean reverse )
	{
		int offset;
		if ( facingRight )
			offset = reverse ? -7 : 7;
		else
			offset = reverse ? 29 : 15;
		setPosition( x, y, offset, 21, -1 );
	}

	
	public static void setCameraTarget(boolean extra, int y) {
    // Column at or below 11 means the left half of the tile, which picks the offset table.
    int column = ((playerX >> 8) % 22);			// pixel column of the player within its tile
    int tileOffsetX;
    int offset;
    if (column <= 11)
    {
        if (GameScreen.velocityX < 0) {
            tileOffsetX = facingRight ? 4 : 7;
            offset = facingRight ? -11 : 0;
            if (extra && !facingRight)
                offset -= 22;
        } else {
            tileOffsetX = facingRight ? 7 : 4;		
            offset = facingRight ? 0 : -11;
            if (extra && facingRight)
                offset -= 22;
        }
    } else {
        if (GameScreen.velocityX < 0) {
            tileOffsetX = facingRight ? 15 : 18;
            offset = facingRight ? 0 : -11;
            if (extra && facingRight)
                offset -= 22;
        } else {
            tileOffsetX = facingRight ? 18 : 15;
            offset = facingRight ? -11 : 0;
            if (extra && !facingRight)
                offset -= 22;
        }
    }
    setPosition(playerX >> 8, y, tileOffsetX, 11 + 10 + offset, -1);
}

	
	public static void alignToGround(int y) {
	  
			if (( neighborTileFlags( 1, 0 ) & 0x30004 ) != 0)
				snapActorX( y, 11+ 11 + (facingRight ? 1 : -1) * 11, -1 );    
			else if ( ( neighborTileFlags( -1, 0 ) & 0x30004 ) != 0 )
				snapActorX( y, (facingRight ? 22 : 0) - 11, -1 );
		}

	
	public final void landOn( int x )
	{
		int feet = snapToTile( x );
		playerX = (feet + (facingRight ? 22 : 0) + (facingRight ? -15 : 15) )<<8;
		blockedDirection = facingRight ? 1 : -1;
		jumpVelocityX = 0;
		if      ( playerState == 1 )
			setAction( 2 );
		else if ( playerState == 10 )
			setAction( 54 );
	}

	
	public static final void setPosition( int x, int y, int value, int offset, int flag)
	{
		// Note the naming: snapActorX writes the X coordinate and snapActorY the Y coordinate; an actor
		// below zero means the player.
		snapActorX( x, value, flag );
		snapActorY( y, offset, flag );
	}

	
	
	
	public static void snapActorY( int pos, int offset, int actor )
	{
			int snapped = snapToTile( pos);
	
			if ( actor < 0 )
				playerY = (snapped + offset)<<8;
			else
				actorY[actor] = (snapped + offset)<<8;
		}

	
	public static void snapActorX( int pos, int offset, int actor )
	{
			int snapped = snapToTile( pos);
	
			if ( actor < 0 )
				playerX = (snapped + offset)<<8;
			else
				actorX[actor] = (snapped + offset)<<8;
		}

	
	public final static boolean isBlocked( int stoic )
	{
		if ( (neighborTileFlags( 0, 1 ) & 0xc03) == 0 )
			return true;
	
		// Open ground below always counts as blocked; otherwise blocked only above the tile's last
		// pixel row.
		return stoic < snapToTile( stoic ) + 21;
	}

	
	// moves y up or down a tile at a time until it rests on solid ground
	public final static void scanGround( int x, int y, int actor )
	{
			boolean where = false;
		int stone = 0;
	
		// The loop has no other exit, so it relies on solid ground being found or y passing
		// mapHeightPixels.
		do
		{
			y += stone*22;
			if ( y > mapHeightPixels )
				return;
	
			int floor = tileFlagsAt( x, y );
			int column = tileFlagsAt( x, y+22 );
	
			if        ( ((floor & 1) == 0) && ((column & 1) != 0) ) {
				// Rests one pixel above the solid tile beneath the first empty one.
				snapActorY( y+22, -1, actor );
				break;
			} else if ((floor & 1) != 0) {
				stone = -1;
			} else if ((floor & 1) == 0 && ((column & 1) == 0)) {
				stone = 1;
			}
		}
		while( !where );
	}

	
	// first column strictly between the two columns whose cell lacks flag 0x100000; -1 if none, -2 if out of the map
	public static int findPathStep(int fromX, int toX, int y )
	{
		int fromCol = fromX / 22;
		int toCol = toX / 22;
		int row = y / 22;
	
		if (fromCol < 0 || toCol < 0 || fromCol >= mapWidthTiles || toCol >= mapWidthTiles || row < 0 || row >= mapHeightTiles)
			return -2;
		
		boolean fromAtLeftOfDest = fromCol <= toCol;
		int rowStartIndex = row*mapWidthTiles;
	
		// When both columns are equal, the first step already passes toCol and nothing is scanned.
		for ( int scanColumn = fromCol+(fromAtLeftOfDest ? 1:-1); fromAtLeftOfDest ? scanColumn < toCol : scanColumn > toCol; scanColumn += (fromAtLeftOfDest ? 1:-1))
			if ( (mapTileFlags[ rowStartIndex + scanColumn ] & 0x100000) == 0 )
				return scanColumn;
	
		return -1;
	}

	
	// closest actor in front of the player on the same row within range
	public static int findNearest( int range )
	{
		int smallest = 0;
		byte nearest = -1;
	
		for ( int idx = 0; idx < activeCount; idx++ )
		{
			byte unit = activeActors[idx];
			if (! ( actorState[unit] != 7 && actorState[unit] != 8 ) )
				continue;
			if (! ( actorY[ unit ] == GameScreen.playerY ) )
				continue;
					if (! !(facingRight ^ actorX[unit] > GameScreen.playerX) )
						continue;
					if (! (Math.abs( actorX[unit]-GameScreen.playerX ) <= range<<8) )
						continue;
	
					int dist = Math.abs( GameScreen.playerX - actorX[unit] );
	
					if ( dist < smallest || nearest < 0 ) {
						smallest = dist;
						nearest = unit;
					}
		}
	
		return nearest;
	}

	
	public final void applyFallDamage( int mode )
	{
		if ( fallOriginY < 0 )
			return;
	
		if ( playerHealth > 0 && !playerDying )
		{
			// Overshoot in pixels past 88, four tiles, costs banner points one per pixel.
			int overshoot = (playerY-fallOriginY)>>8;
			if ( overshoot > 88 )
			{
				playerHealth -= overshoot - 88;
				hudDirty = true;
				if ( overshoot <= 264 && playerHealth > 0 )
				{
					if ( mode == 0 )
						setAction(50);
				}
				else if ( mode >= 0 )
				{
					GameState.bonusPoints = 1;
					handlePlayerDeath();
				}
				else if ( mode == -1 )
				{
					playerHealth = 0;
					playerDying = true;
					startDrop();
				}
			}
			else if (mode == 0)
			{
				setAction(49);
			}
	
			handleKeyRepeat( 1, 4 );
			return;
		}
	
		// Leaving an uncleared level other than 0 costs a skill point before handlePlayerDeath checks the
		// remaining count.
		if ( !GameState.levelCleared[currentLevel] && currentLevel != 0 )
			GameState.skillPoints--;
	
		handlePlayerDeath();
	}

	
	public final void handlePlayerDeath()
	{
		if ( currentLevel != 0 )
		{
			GameState.sentCount = 1;
	
			if ( GameState.bonusPoints == 0 )
			{
				if (  GameState.levelCleared[currentLevel] && playerState != 3 )
				{	
					maxHealth = 100;
					playerHealth = 100;   
					getSpriteLeft( 3 );
				return;
				}
				else if ( GameState.skillPoints >= 0 && playerState != 3 )
				{
					maxHealth = 100;
					playerHealth = 100;
					getSpriteLeft( 3 );
					renderer.saveState();
					return;
				}
				else if ( GameState.skillPoints < 0 )
				{
					// Negative skill points reset the death count and go to level 1.
					deathCount = 0;
					GameState.sentCount = 1;
					GameState.lastLevel = 1;
	
					setTextVisibility( true, true );
					getSpriteLeft( 35 );
					loadImages();
					renderer.saveState( );
					return;
				}
			}
			else
				GameState.bonusPoints = 0;
		}
	
		renderer.saveState();
		scopeBarsShown = false;
		playerHealth = 0;
		playerDying = true;
		jumpVelocityX = 0;
		releaseItem();
		clearSelection();
		
		if ( GameScreen.actionId != 44 && GameScreen.actionId != 43 )
			setAction( 44 );
		// The wave is only built when bonusTimer2 is zero, and 2048 then blocks a rebuild until it
		// clears.
		if ( endTimer == 0 )
		{
			endTimer = 2048;
			buildWave();
		}
	
		handleKeyRepeat( 1<<0, 1<<0 );
	}


    /**
     * Applies one hit of the given attack type to an actor, subtracts health unless trainingLevel is
     * on, and hands the resulting state to setActorState. Actors already in state 7 or 8 are
     * ignored.
     */
    public final void attack(int attackType, int actorIndex, boolean reset) {
        if ((actorState[actorIndex] == 7) || (actorState[actorIndex] == 8)) {
            return;
        }
        // Kind 5 actors take damage only when subtype 1 is within 22 pixels of the right map edge;
        // that hit zeroes their health and resets the level, otherwise the hit is dropped.
        if (actorKind[actorIndex] == 5) {
            if ((actorHomeState[actorIndex] == 1) && ((mapWidthPixels - (actorX[actorIndex] >> 8)) <= 22)) {
                attackType = 0;
                reset = true;
                actorHealth[actorIndex] = 0;
                endLevel(true);
            } else {
                return;
            }
        }
        byte k = actorKind[actorIndex];
        int damage = 0;
        // Type 0 damage depends on currentWeapon; any currentWeapon outside 1 to 4 leaves damage at 0.
        if (attackType == 0) {
            if (currentWeapon == 1) {
                damage = calcDamage(skillLevels[0], 2, 0, actorDefenseLevels[k], defenseTypes[k]);
            }
            if (currentWeapon == 2) {
                damage = calcDamage(skillLevels[0], 2, 2, actorDefenseLevels[k], defenseTypes[k]);
            }
            if (currentWeapon == 3) {
                damage = calcDamage(skillLevels[0], 1, 1, actorDefenseLevels[k], defenseTypes[k]);
            }
            if (currentWeapon == 4) {
                damage = calcDamage(skillLevels[0], 0, 0, actorDefenseLevels[k], defenseTypes[k]);
                // headshot is consumed by one hit: it kills any kind except 3 and 4 outright and
                // doubles damage for those two.
                if (headshot) {
                    if (actorKind[actorIndex] != 3 && actorKind[actorIndex] != 4) {
                        damage = actorHealth[actorIndex];
                    } else {
                        damage = 2 * damage;
                    }
                    headshot = false;
                }
            }
            // Weak hits of 2 or less still trigger the feedback call.
            if (damage <= 2) {
                handleKeyRepeat(1, 10);
            }
        } else if (reset) {
            if (actorKind[actorIndex] != 3 && actorKind[actorIndex] != 4) {
                damage = actorHealth[actorIndex];
            } else {
                damage = 50;
            }
        } else {
            handleKeyRepeat(1, 6);
            // An actor the player is carrying (playerState 21) always takes 35.
            if (((playerState == 21)) && actorIndex == carriedIndex) {
                damage = 35;
            } else {
                damage = scaledSpeed(skillLevels[1], actorDefenseLevels[k], defenseTypes[k]);
            }
        }
        if (!trainingLevel) {
            actorHealth[actorIndex] -= damage;
        }
        // Bonus points follow the computed damage even when trainingLevel keeps health unchanged.
        addExperience(damage);
        // A fatal hit turns into death state 6, except attack type 5, which keeps its own state;
        // killing the carried actor releases it and uses state 13 with the removal path forced on.
        if (!finisherLinked && actorHealth[actorIndex] <= 0 && attackType != 5) {
            attackType = 6;
            if (actorIndex == carriedIndex && playerState == 21) {
                carriedIndex = -1;
                attackType = 13;
                reset = true;
                playerState = 0;
            }
        }
        setActorState(attackType, actorIndex, reset);
    }


    /**
     * Moves an actor into its hit reaction: state 6 until moveActor's case 6 picks the next state,
     * clearing flags 0x14 and setting 0x80. When setAnimation is true and health is 0 or less, the
     * actor is counted and removed.
     */
    public final void setActorState(int state, int actorIndex, boolean setAnimation) {
        actorState[actorIndex] = 6;
        actorFlags[actorIndex] &= ~0x14;
        actorFlags[actorIndex] |= 0x80;
        // Kind 3 always plays the death reaction once its health is gone, whatever the attack
        // asked for.
        if (actorKind[actorIndex] == 3 && actorHealth[actorIndex] <= 0) {
            state = 6;
        }
        switch (state) {
            case 0:
                // Type 0 reacts only once per 2000 units of hitReactCooldown; during the cooldown
                // the actor just gets flag 4.
                if (hitReactCooldown[actorIndex] <= 0) {
                    hitReactCooldown[actorIndex] = 2000;
                    applyState(-1, 7, actorIndex);
                } else {
                    actorFlags[actorIndex] |= 4;
                }
                break;

            case 2:
            case 1:
            case 9:
            case 11:
                applyState(-1, 7, actorIndex);
                break;

            case 3:
                applyState(-1, 10, actorIndex);
                break;

            case 5:
                // Type 5 makes the actor face the same way as the player.
                if (facingRight) {
                    actorFlags[actorIndex] |= 1;
                } else {
                    actorFlags[actorIndex] &= ~1;
                }
                applyState(-1, 12, actorIndex);
                break;

            case 6:
                handleKeyRepeat(1, 3);
                applyState(-1, 13, actorIndex);
                actorHealth[actorIndex] = 0;
                // Death always takes the removal path below.
                setAnimation = true;
                break;

            case 10:
                applyState(-1, 8, actorIndex);
                break;

            case 12:
                applyState(-1, 8, actorIndex);
                break;

            case 13:
                applyState(-1, setAnimation ? 11 : 9, actorIndex);
                break;

            case 20:
                applyState(-1, 14, actorIndex);
                break;

            case 21:
                applyState(-1, 15, actorIndex);
                break;

            case 22:
                applyState(-1, 16, actorIndex);
                break;

            default:
                break;
        }
        // Count the kill and remove the actor once its health is gone
        if (setAnimation && actorHealth[actorIndex] <= 0) {
            // Kill counters: kinds 0 to 2 use slots 1 to 3 and every kind from 3 up shares slot 4.
            if (actorKind[actorIndex] >= 3) {
                tallyCounts[4]++;
            } else {
                tallyCounts[1 + actorKind[actorIndex]]++;
            }
            // Clear grab and carry references so no later frame points at a dead slot.
            if (grabbedIndex == actorIndex) {
                grabbedIndex = -1;
            }
            if (carriedIndex == actorIndex) {
                carriedIndex = -1;
            }
            clearDirty(actorIndex);
            actorState[actorIndex] = 7;
            // The cell sprite is added only when a cell type is set (not negative) and the actor
            // timer is zero.
            if (actorDropItem[actorIndex] >= 0 && actorRespawnDelay[actorIndex] == 0) {
                addCellSprite(actorIndex);
            }
        }
    }


    /**
     * Returns the animation bounds of the player (negative index) or of an actor, in one of the
     * shared buffers. Actor animation ids are offset by 6 from the actor index.
     */
    public int[] getActorBounds(int actorIndex) {
        int mapX = 0;
        int mapY = 0;
        boolean flipX = false;
        int animationId = 0;

        if (actorIndex < 0) {
            mapX = playerX >> 8;
            mapY = playerY >> 8;
            flipX = facingRight;
        } else {
            mapX = actorX[actorIndex] >> 8;
            mapY = actorY[actorIndex] >> 8;
            flipX = (actorFlags[actorIndex] & 1) != 0;
            animationId = actorIndex + 6;
        }

        // Flip code is 0 when facing right and 2 otherwise.
        int flip = flipX ? 0 : 2;
        getAnimBounds(actorIndex < 0 ? playerBodySprites : getActorSprites(actorKind[actorIndex]),
                animationId, mapX, mapY, flip, actorIndex < 0 ? playerBoundsBuffer : actorBuffer);
        return actorIndex < 0 ? playerBoundsBuffer : actorBuffer;
    }


    /**
     * Maps an actor kind 0 to 5 to its sprite set; any other kind gives null.
     */
    public static final Sprite[] getActorSprites(int kind) {
        switch (kind) {
            case 0:
                return kindZeroSprites;

            case 1:
                return kindOneSprites;

            case 2:
                return kindTwoSprites;

            case 3:
                return kindThreeSprites;

            case 4:
                return kindFourSprites;

            case 5:
                return kindFiveSprites;

            default:
                break;
        }

        return null;
    }


    /**
     * Per-frame update of one actor: it is frozen when off screen, moved by the animation delta,
     * then its AI state machine runs and flag-driven follow-up runs.
     */
    public final void moveActor(int actorIndex) {
        int xn;

        int stepCount;

        int yn;

        int startX = actorX[actorIndex];
        stepCount = 0;
        // Kind 5 and screen 18 are never frozen for being off screen; dying actors (state 7) still
        // update while off screen.
        if (actorKind[actorIndex] != 5 && isOffscreen(actorX[actorIndex], actorY[actorIndex]) && screenId != 18) {
            actorFlags[actorIndex] |= 0x100000;
        } else {
            actorFlags[actorIndex] &= ~0x100000;
        }
        if ((actorFlags[actorIndex] & 0x100000) != 0
                && actorState[actorIndex] != 7) {
            return;
        }
        boolean shouldAttack = advanceAnimation(actorIndex + 6, frameDelta);
        // While the player is dying animation advances but no movement or AI runs.
        if (playerDying) {
            return;
        }

        actorFacingRight = (actorFlags[actorIndex] & 1) != 0;

        xn = deltaX << 8;
        if (!actorFacingRight) {
            xn = -xn;
        }
        yn = deltaY << 8;

        boolean wallEncountered = false;

        // Moves longer than 22 pixels are stepped tile by tile so a fast actor cannot pass through
        // walls. For example, deltaX 66 and deltaY 0 takes 3 steps of 22 pixels.
        if (deltaX > 22 || deltaY > 22 || deltaY < -22) {
            int heightDeltaAbs = (deltaY > 0 ? deltaY : -deltaY);
            int widthGreaterThanHeight = (deltaX > (deltaY > 0 ? deltaY : -deltaY)) ? 1 : 0;
            int mapX = actorX[actorIndex] >> 8;
            int mapY = actorY[actorIndex] >> 8;
            int stepX = 0;
            int stepY = 0;

            // Walk the move in tile-sized steps and stop at the first blocking tile, map edge or the player
            while (true) {
                mapX += stepX;
                mapY += stepY;
                // Stops after the last whole step fits in the dominant axis. When both deltas are
                // equal neither condition holds and only a blocking hit ends the loop.
                if ((deltaX > heightDeltaAbs && (stepCount + 1) * 22 > deltaX) || (deltaX < heightDeltaAbs && (stepCount + 1) * 22 > heightDeltaAbs)) {
                    break;
                }

                if (actorFacingRight) {
                    // The minor axis step is scaled by the delta ratio: deltaX 66 and deltaY 22
                    // gives stepY 22*22/66 = 7.
                    stepX = widthGreaterThanHeight != 0 ? 22 : 22 * deltaX / heightDeltaAbs;
                } else {
                    stepX = widthGreaterThanHeight != 0 ? -22 : -(22 * deltaX / heightDeltaAbs);
                }
                if (deltaY > 0) {
                    stepY = widthGreaterThanHeight != 0 ? 22 * heightDeltaAbs / deltaX : 22;
                } else {
                    stepY = widthGreaterThanHeight != 0 ? -(22 * heightDeltaAbs / deltaX) : -22;
                }
                stepCount++;
                if ((tileFlagsAt(mapX + stepX, mapY + stepY) & 0x40083) != 0) {
                    wallEncountered = true;
                    break;
                } else if (mapX < 22 || mapX > (mapWidthTiles - 1) * 22) {
                    wallEncountered = true;
                    break;
                } else if ((actorFlags[actorIndex] & 0x4) != 0 && (((playerX > actorX[actorIndex] ? 1 : 0) ^ (playerX > (mapX << 8) ? 1 : 0)) != 0) && playerY == actorY[actorIndex]) {
                    wallEncountered = true;
                    break;
                }
            }
            // When blocked, the actor snaps to the last free step; when not blocked, the full
            // delta is applied and clamped to 0 through the map size.
            if (wallEncountered) {
                actorX[actorIndex] = mapX << 8;
                actorY[actorIndex] = mapY << 8;
            }
        }
        if (!wallEncountered) {
            if (xn != 0) {
                actorX[actorIndex] += xn;
                if (actorX[actorIndex] < 0) {
                    actorX[actorIndex] = 0;
                } else if (actorX[actorIndex] >= mapWidthPixels << 8) {
                    actorX[actorIndex] = mapWidthPixels << 8;
                }
            }
            if (yn != 0) {
                actorY[actorIndex] += yn;
                if (actorY[actorIndex] < 0) {
                    actorY[actorIndex] = 0;
                } else if (actorY[actorIndex] >= mapHeightPixels << 8) {
                    actorY[actorIndex] = mapHeightPixels << 8;
                }
            }
        }
        int state = actorState[actorIndex];

        int distanceX = (actorX[actorIndex] - playerX) >> 8;
        int distanceY = (actorY[actorIndex] - playerY) >> 8;

        int absDeltaX = distanceX > 0 ? distanceX : -distanceX;
        int absDeltaY = distanceY > 0 ? distanceY : -distanceY;

        // refreshTile is called with the actor's pixel position.
        actorPixelX = actorX[actorIndex] >> 8;
        actorPixelY = actorY[actorIndex] >> 8;

        // Cooldowns count down by frame time and never go below the amount subtracted.
        moveCooldown[actorIndex] -= moveCooldown[actorIndex] > 0 ? frameDelta : 0;
        hitReactCooldown[actorIndex] -= hitReactCooldown[actorIndex] > 0 ? frameDelta : 0;

        int p = -1;

        switch (state) {
            case 0:
                if (actorKind[actorIndex] == 5) {
                    // Kind 5 in its idle state waits near the right edge; elsewhere it reacts to
                    // the distance from the player measured against actorReachX.
                    if (actorPixelX >= mapWidthPixels - 22) {
                        updateFacingToTarget(actorIndex);
                        if (!shouldAttack && moveCooldown[actorIndex] <= 0) {
                            applyState(p, 0, actorIndex);
                            moveCooldown[actorIndex] = 2000;
                        }
                    } else if ((absDeltaX < actorReachX[actorIndex] && absDeltaY != 0) || (absDeltaX > actorReachX[actorIndex] && absDeltaX < 242 && absDeltaY == 0)) {
                        actorState[actorIndex] = 5;
                        actorFlags[actorIndex] |= 1;
                        applyState(p, 2, actorIndex);
                    } else if ((absDeltaX > actorReachX[actorIndex] || absDeltaY != 0) && playerX < actorX[actorIndex]) {
                        if (moveCooldown[actorIndex] <= 0) {
                            actorFlags[actorIndex] ^= 1;
                            applyState(p, 0, actorIndex);
                            moveCooldown[actorIndex] = 2000;
                        }
                    } else {
                        updateFacingToTarget(actorIndex);
                        actorState[actorIndex] = 2;
                        applyState(p, 0, actorIndex);
                    }
                } else {
                    if (canAttack(actorIndex)) {
                        actorState[actorIndex] = 2;
                        moveCooldown[actorIndex] = 0;
                    } else if (moveCooldown[actorIndex] <= 0) {
                        applyState(p, 0, actorIndex);

                        if (!trainingLevel) {
                            // Outside trainingLevel, idle actors turn around at random about half the
                            // time, once every 1000 units.
                            if ((random.nextInt() & 1) == 0) {
                                actorFlags[actorIndex] ^= 1;
                            }
                        }

                        moveCooldown[actorIndex] = 1000;
                    }
                }
                break;
            case 1:
                if (actorKind[actorIndex] == 5) {
                    if (absDeltaX < 154) {
                        if (mapWidthPixels - (actorX[actorIndex] >> 8) > 22) {
                            actorFlags[actorIndex] |= 1;

                            if ((actorFlags[actorIndex] & 4) == 0) {
                                applyState(p, 2, actorIndex);
                            }
                        } else {
                            actorState[actorIndex] = 2;
                            applyState(p, 0, actorIndex);
                        }
                    } else {
                        if (absDeltaX > 242 && (actorFlags[actorIndex] & 4) != 0) {
                            updateFacingToTarget(actorIndex);
                            applyState(p, 0, actorIndex);
                            moveCooldown[actorIndex] = 2000;
                        }
                    }
                    if (moveCooldown[actorIndex] <= 0 && !shouldAttack) {
                        actorFlags[actorIndex] ^= 1;
                        applyState(p, 0, actorIndex);
                        moveCooldown[actorIndex] = 2000;
                    }
                } else if (canAttack(actorIndex)) {
                    actorState[actorIndex] = 2;
                } else {
                    // Flag 0x200000 marks an actor returning home: subtype 0 must get within 22
                    // pixels of actorHomeX, others must get inside their patrolLeft/patrolRight
                    // patrol range.
                    if ((actorFlags[actorIndex] & 0x200000) != 0) {
                        if (actorHomeState[actorIndex] == 0) {
                            if (actorX[actorIndex] >= (actorHomeX[actorIndex] - 22) << 8 && actorX[actorIndex] < (actorHomeX[actorIndex] + 22) << 8) {
                                actorFlags[actorIndex] &= ~0x200000;
                                actorState[actorIndex] = actorHomeState[actorIndex];
                            }
                        } else {
                            if (actorX[actorIndex] >= (actorHomeX[actorIndex] - patrolLeft[actorIndex]) << 8 && actorX[actorIndex] < (actorHomeX[actorIndex] + patrolRight[actorIndex]) << 8) {
                                actorFlags[actorIndex] &= ~0x200000;
                            }
                        }
                    } else if (actorX[actorIndex] < (actorHomeX[actorIndex] - patrolLeft[actorIndex]) << 8 || actorX[actorIndex] > (actorHomeX[actorIndex] + patrolRight[actorIndex]) << 8) {
                        if ((actorFlags[actorIndex] & 0x20) == 0) {
                            actorFlags[actorIndex] |= 0x20;

                            if ((actorFlags[actorIndex] & 4) != 0) {
                                applyState(p, 0, actorIndex);
                            }
                        } else if (!shouldAttack) {
                            actorFlags[actorIndex] ^= 1;
                            applyState(p, 2, actorIndex);
                        }
                    } else {
                        actorFlags[actorIndex] &= ~0x20;

                        if (!shouldAttack) {
                            // The top bit requests one turn at the next walk.
                            if ((actorFlags[actorIndex] & 0x80000000) != 0) {
                                actorFlags[actorIndex] &= 0x7fffffff;
                                actorFlags[actorIndex] ^= 1;
                            }
                            applyState(p, 2, actorIndex);
                        }
                    }
                }
                break;
            case 2:
                if (actorKind[actorIndex] == 5) {
                    updateFacingToTarget(actorIndex);
                    if ((actorFlags[actorIndex] & 16) == 0 || !shouldAttack) {
                        applyState(p, 0, actorIndex);
                    }
                    // Flag 0x10000 makes the first sighting start boss timers only once until it
                    // is cleared.
                    if ((actorFlags[actorIndex] & 0x00010000) == 0) {
                        actorAlertTimers[actorIndex] = 2000;
                        actorFlags[actorIndex] |= 0x00010000;
                        if (actorHomeState[actorIndex] == 0) {
                            alarmFatal = true;
                            alarmActive = true;
                            alarmDuration = 2000;
                            alarmTimer = 2000;
                        }
                    }
                    if (actorHomeState[actorIndex] == 0) {
                        if ((absDeltaY != 0
                                && playerX < actorX[actorIndex]
                                && playerState != 2
                                && playerState != 3)
                                || (absDeltaY == 0 && absDeltaX > 176)) {
                            actorFlags[actorIndex] &= ~0x00010000;
                            actorState[actorIndex] = 0;
                            alarmActive = false;
                            alarmFatal = false;
                        }
                    }
                } else {
                    updateFacingToTarget(actorIndex);
                    if ((actorFlags[actorIndex] & 0x100) == 0) {
                        alertNearby(actorIndex);
                        applyState(p, 3, actorIndex);
                        if ((actorFlags[actorIndex] & 0x00010000) == 0) {
                            actorAlertTimers[actorIndex] = 2000;
                            actorFlags[actorIndex] |= 0x00010000;

                            if (!alarmActive) {
                                if (alarmFatal) {
                                    showMessage(4, 207, 208);
                                }

                                alarmTimer = 10000;
                                alarmDuration = alarmTimer;
                                alarmActive = true;
                                alarmLampOn = true;
                                alarmLampPhase = 1;
                            }
                            markDirty(actorIndex);
                        }
                    } else {
                        if (!shouldAttack || (actorFlags[actorIndex] & 0x4) != 0) {
                            if (absDeltaX > 176) {
                                if ((actorFlags[actorIndex] & 0x4) == 0) {
                                    updateFacingToTarget(actorIndex);
                                    applyState(p, 2, actorIndex);
                                }
                            } else if ((absDeltaX > 39 && actorKind[actorIndex] == 0)
                                    || (absDeltaX > 61 && actorKind[actorIndex] == 4 && bossSecondPhase)) {
                                actorState[actorIndex] = 3;
                                actorFlags[actorIndex] &= ~0x1000;
                            } else {
                                // Close enough in height to attack; on the same row the player
                                // must not be in state 7.
                                if (absDeltaY <= 22 && (absDeltaY != 0 || playerState != 7)) {
                                    if (actorKind[actorIndex] != 0 || absDeltaX <= 39) {
                                        actorState[actorIndex] = 4;
                                    }
                                } else if (!shouldAttack) {
                                    applyState(p, 0, actorIndex);
                                }
                            }
                        } else if ((actorFlags[actorIndex] & 0x10) != 0 && absDeltaY == 0 && absDeltaX <= 176) {
                            actorState[actorIndex] = 4;
                        }
                    }
                }
                break;
            case 3:
                // Chasing ends beyond 242 pixels, or when a kind 3 actor is back inside its patrol
                // range; the actor then returns home.
                if (absDeltaX > 242 || (actorKind[actorIndex] == 3
                        && actorX[actorIndex] >> 8 >= actorHomeX[actorIndex] - patrolLeft[actorIndex]
                        && actorX[actorIndex] >> 8 <= actorHomeX[actorIndex] + patrolRight[actorIndex])) {
                    actorState[actorIndex] = 1;
                    actorFlags[actorIndex] |= 0x200000;
                    actorFlags[actorIndex] &= ~0x100;
                    updateFacingFromStart(actorIndex);
                    if (lastActorAnim != 2 && !shouldAttack) {
                        applyState(p, 2, actorIndex);
                    }
                } else if (absDeltaX <= 176 && (absDeltaX <= 39 || actorKind[actorIndex] != 0)
                        && (absDeltaX <= 61 || actorKind[actorIndex] != 4 || !bossSecondPhase)) {
                    // Keep at least 17 pixels from the player on the side the actor is facing.
                    if (absDeltaX < 17) {
                        actorX[actorIndex] = playerX + (((actorFlags[actorIndex] & 1) != 0 ? -1 : 1) * 17 << 8);
                    }

                    if (absDeltaY != 0) {
                        actorState[actorIndex] = 2;
                    } else {
                        actorState[actorIndex] = 4;
                    }
                } else {
                    if ((actorFlags[actorIndex] & 0x1000) == 0) {
                        actorFlags[actorIndex] |= 0x1000;
                        updateFacingToTarget(actorIndex);
                        applyState(p, 2, actorIndex);
                    } else if (touchedActor != actorIndex && (actorFlags[actorIndex] & 0x10) != 0) {
                        applyState(p, 2, actorIndex);
                    }
                }
                break;
            case 4:
                if (actorKind[actorIndex] == 4) {
                    updateActorAi(actorIndex, absDeltaX, absDeltaY, shouldAttack);
                } else if (absDeltaY <= 22 && playerState != 7 && playerState != 6 && playerState != 15) {
                    if (absDeltaX > 176) {
                        actorState[actorIndex] = 3;
                        actorFlags[actorIndex] &= ~0x1000;
                    } else if (moveCooldown[actorIndex] <= 0) {
                        if (absDeltaX > 39) {
                            updateFacingToTarget(actorIndex);
                            if (actorKind[actorIndex] == 0) {
                                actorState[actorIndex] = 2;
                            } else if (actorKind[actorIndex] == 3) {
                                if (absDeltaX > 77) {
                                    decideAction(15, actorIndex);
                                } else {
                                    decideAction(16, actorIndex);
                                }
                            } else if (findPathStep(actorX[actorIndex] >> 8, playerX >> 8, (actorY[actorIndex] >> 8) - 22) == -1) {
                                decideAction(0, actorIndex);
                            } else {
                                applyState(p, 0, actorIndex);
                            }
                        } else {
                            updateFacingToTarget(actorIndex);
                            if ((actorFlags[actorIndex] & 0x10000000) == 0) {
                                if (actorKind[actorIndex] == 2) {
                                    decideAction(3, actorIndex);
                                } else if (actorKind[actorIndex] == 1) {
                                    decideAction(0, actorIndex);
                                } else if (actorKind[actorIndex] == 0) {
                                    decideAction(8, actorIndex);
                                } else if (actorKind[actorIndex] == 3) {
                                    decideAction(14, actorIndex);
                                }
                            }
                        }
                    } else {
                        if (!shouldAttack) {
                            updateFacingToTarget(actorIndex);
                            if (absDeltaX > 176) {
                                actorState[actorIndex] = 3;
                                actorFlags[actorIndex] &= ~0x00001000;
                            } else {
                                applyState(p, 1, actorIndex);
                            }
                        }
                    }
                } else {
                    actorState[actorIndex] = 2;
                }
                break;
            case 5:
                if (actorKind[actorIndex] == 5 || currentLevel == 0) {
                    if (absDeltaX > 242) {
                        if (playerX > actorX[actorIndex]) {
                            updateFacingToTarget(actorIndex);
                            if ((actorFlags[actorIndex] & 4) == 0) {
                                applyState(p, 2, actorIndex);
                            }
                        } else {
                            actorState[actorIndex] = 0;
                            applyState(p, 0, actorIndex);
                            moveCooldown[actorIndex] = 2000;
                        }
                    } else {
                        if (absDeltaX <= actorReachX[actorIndex] && absDeltaY == 0) {
                            updateFacingToTarget(actorIndex);
                            actorState[actorIndex] = 2;
                            applyState(p, 0, actorIndex);
                        }
                    }
                }
                break;
            case 6:
                // Leave the hit reaction once its animation ends; flags 0x20000000 and 0x08000000
                // choose state 10, state 9 or normal chase.
                if (!shouldAttack || (actorFlags[actorIndex] & 4) != 0) {
                    if ((actorFlags[actorIndex] & 0x20000000) != 0) {
                        actorState[actorIndex] = 10;
                    } else if ((actorFlags[actorIndex] & 0x08000000) == 0) {
                        actorState[actorIndex] = 2;
                    } else {
                        actorState[actorIndex] = 9;
                    }
                    actorFlags[actorIndex] &= ~0x80;
                }
                break;
            case 7:
                if (!shouldAttack) {
                    actorFlags[actorIndex] |= 0x4000;
                }
                break;
            case 8:
                // State 8 jumps out only while the player is 72 to 159 pixels away on the same
                // row, and then jumps back to its home x.
                if (moveCooldown[actorIndex] <= 0 && absDeltaX > 71 && absDeltaX <= 159) {
                    if (absDeltaY == 0) {
                        updateFacingToTarget(actorIndex);
                        actorState[actorIndex] = 9;
                        actorFlags[actorIndex] |= 0x08000000;
                        actorFlags[actorIndex] &= 0xfbffffff;
                        actorX[actorIndex] = actorHomeX[actorIndex] << 8;
                        applyState(4, -1, actorIndex);
                        moveCooldown[actorIndex] = 2000;
                    }
                }
                break;
            case 9:
                if (!shouldAttack) {
                    if (lastActorAnim == 3) {
                        actorState[actorIndex] = 8;
                        actorFlags[actorIndex] |= 0x04000000;
                        // Returns at once so the tile refresh and follow-ups are skipped this
                        // frame.
                        return;
                    } else if (lastActorAnim == 4) {
                        updateFacingToTarget(actorIndex);
                        decideAction(0, actorIndex);
                        actorFlags[actorIndex] |= 0x00010000;
                    }
                }
                if ((currentTileFlags & 4) != 0 && moveCooldown[actorIndex] <= 0
                        && (absDeltaY != 0 || absDeltaX <= 55 || absDeltaX >= 143)
                        && (actorFlags[actorIndex] & 0x10000000) == 0
                        && grabbedIndex != actorIndex) {
                    actorFlags[actorIndex] &= 0xf7ffffff;
                    moveCooldown[actorIndex] = 3000;
                    applyState(3, -1, actorIndex);
                } else if (moveCooldown[actorIndex] <= 0) {
                    actorState[actorIndex] = 4;
                }
                break;
            default:
                break;
        }

        int flags = actorFlags[actorIndex];

        actorFacingRight = (actorFlags[actorIndex] & 1) != 0;

        refreshTile(actorPixelX, actorPixelY, actorFacingRight);

        if ((flags & 0x10) != 0) {
            updateCarried(actorIndex, startX);
        } else if ((flags & 4) != 0) {
            updateEntity(actorIndex);
        } else if ((flags & 0x80) != 0) {
            restoreXIfBlocked(actorIndex, startX);
        }
    }


    /**
     * AI for kind 4 in attack range. While bossSecondPhase is false and rangedAttacksLeft is used up,
     * it opens the exit once the player is at least 39 away; otherwise it picks ranged or melee
     * actions by distance.
     */
    public void updateActorAi(int actorIndex, int absDeltaX, int absDeltaY, boolean shouldAttack) {
        if (rangedAttacksLeft <= 0 && !bossSecondPhase) {
            if (absDeltaX >= 39) {
                applyState(24, -1, actorIndex);
                bossSecondPhase = true;
            }
        } else {
            if (absDeltaY != 0) {
                actorState[actorIndex] = 2;
            } else if (absDeltaX > 176) {
                actorState[actorIndex] = 3;
                actorFlags[actorIndex] &= ~0x00001000;
            }
            updateFacingToTarget(actorIndex);
            if (moveCooldown[actorIndex] <= 0) {
                if (absDeltaX > 61) {
                    if (bossSecondPhase) {
                        actorState[actorIndex] = 2;
                    } else {
                        decideAction(0, actorIndex);
                        // Each ranged action uses one pending attack until the opening action runs
                        // again.
                        rangedAttacksLeft--;
                    }
                } else {
                    if (absDeltaX > 39) {
                        if ((actorFlags[actorIndex] & 0x10000000) == 0) {
                            decideAction(19, actorIndex);
                        }
                    } else {
                        if ((actorFlags[actorIndex] & 0x10000000) == 0) {
                            decideAction(3, actorIndex);
                        }
                    }
                }
            } else {
                // There is a 1 in 128 chance per frame for an idle action; flag 0x40000000 blocks
                // repeats until the current animation ends.
                if ((random.nextInt() & 127) == 0 && (actorFlags[actorIndex] & 0x40000000) == 0) {
                    applyState(29 + (bossSecondPhase ? 1 : 0), -1, actorIndex);
                    actorFlags[actorIndex] |= 0x40000000;
                }
                if (!shouldAttack) {
                    actorFlags[actorIndex] &= ~0x40000000;
                    if (absDeltaX > 176) {
                        actorState[actorIndex] = 3;
                        actorFlags[actorIndex] &= ~0x00001000;
                    }
                }
            }
        }
    }



    public static void alertNearby(int i) {
        int alertRange = 44;
        for (int unitSlot = 0; unitSlot < activeCount; unitSlot++) {
            byte b = activeActors[unitSlot];
            int distanceX = actorX[i] - actorX[b] >> 8;
            int abs = distanceX > 0 ? distanceX : -distanceX;
            if (actorKind[b] != 5 && i != b && actorState[b] != 7 && (actorFlags[b] & 65536) == 0 && abs < alertRange && actorY[i] == actorY[b]) {
                actorState[b] = 2;
            }
        }
    }


    public static final void markDirty(int i) {
        for (int dirtyIndex = 0; dirtyIndex < alertedCount; dirtyIndex++) {
            if (alertedActors[dirtyIndex] == i) {
                return;
            }
        }
        alertedActors[alertedCount] = (byte) i;
        alertedCount++;
    }



    public static final void clearDirty(int i) {
        boolean z = false;
        for (int dirtyIndex = 0; dirtyIndex < alertedCount; dirtyIndex++) {
            if (alertedActors[dirtyIndex] == i) {
                z = true;
                alertedActors[dirtyIndex] = alertedActors[alertedCount - 1];
                break;
            }
        }
        alertedCount -= z ? 1 : 0;
        if (alertedCount == 0 && !levelHasBombs) {
            alarmActive = false;
            if (!alarmAlwaysOn && alarmLampPhase == 1) {
                alarmLampPhase = 2;
            }
        }
    }



    public static final void removeCell(int i) {
        byte b = activeActors[i];
        moveCooldown[b] = actorRespawnDelay[b];
        activeActors[i] = activeActors[activeCount - 1];
        activeCount--;
        activeActors[activeCount] = -1;
    }



    public final void addCellSprite(int i) {
        if (itemSlotCount >= 11) {
            return;
        }
        startAnimation(100 + itemSlotCount, 1026, actorDropItem[i]);
        pickupItems[itemSlotCount] = (short) (-(actorDropItem[i] + 1));
        pickupItemX[itemSlotCount] = (short) (snapToTile(actorX[i] >> 8) + 11);
        pickupItemY[itemSlotCount] = (short) snapToTile((actorY[i] >> 8) + 2);
        int tileIndexAt = tileIndexAt(pickupItemX[itemSlotCount], pickupItemY[itemSlotCount]);
        if ((mapTileFlags[tileIndexAt] & 1) == 0) {
            if (actorX[i] < playerX) {
                i = 1;
            } else {
                i = -1;
            }
            pickupItemX[itemSlotCount] = (short) (pickupItemX[itemSlotCount] + (i * 22));
            tileIndexAt += i;
        }
        pickupItemTile[itemSlotCount] = (short) tileIndexAt;
        mapTileFlags[tileIndexAt] |= 32768;
        itemSlotCount++;
    }



    public final void addTileSprite(int i) {
        doorFlags[i] = (short) (doorFlags[i] | 4);
        startAnimation(100 + itemSlotCount, 1026, doorDropKinds[i]);
        pickupItems[itemSlotCount] = (short) (-(doorDropKinds[i] + 1));
        pickupItemX[itemSlotCount] = (short) snapToTile(doorPosX[i] + 22);
        pickupItemY[itemSlotCount] = (short) snapToTile(doorPosY[i] + sceneSprites[16].spanHeight + 2);
        int tileIndexAt = tileIndexAt(pickupItemX[itemSlotCount], pickupItemY[itemSlotCount]);
        pickupItemTile[itemSlotCount] = (short) tileIndexAt;
        mapTileFlags[tileIndexAt] |= 32768;
        itemSlotCount++;
    }


    // Returns true if (x,y) is more than 352 horizontal or 220 vertical pixels away from the player.

    public static final boolean isOffscreen(int i, int posY) {
        int absDelta = i - playerX;
        if (absDelta < 0) {
            absDelta = -absDelta;
        }
        int pixelDistX = absDelta >> 8;
        int signedDeltaY = posY - playerY;
        if (signedDeltaY > 0) {
            absDelta = signedDeltaY;
        } else {
            absDelta = -signedDeltaY;
        }
        return pixelDistX > 352 || (absDelta >> 8) > 220;
    }



    public static boolean inView(int i, int rectY, int rectWidth, int rectHeight) {
        return (i - cameraOriginX) < 240 && ((i - cameraOriginX) + rectWidth) >= 0 && (rectY - cameraOriginY) < 303 && ((rectY - cameraOriginY) + rectHeight) >= 0;
    }



    public static boolean inView(int[] iArr) {
        return inView(iArr[0], iArr[1], iArr[2], iArr[3]);
    }


    public static int scaledSpeed(int i, int reductionLevel, int reductionFormula) {
        return (baseSpeed(i) * (128 - chanceFor(reductionLevel, reductionFormula))) >> 7;
    }


    public static int chanceFor(int i, int formula) {
        int chance = 0;
        if (formula == 0) {
            chance = 32 + (i * 3);
        } else if (formula == 2) {
            chance = 6 + (i * 5);
        } else if (formula == 1) {
            chance = 6 + (i * 5);
        } else if (formula == 3) {
            chance = 6 + (i * 5) + 10;
        }
        return chance;
    }


    public static int baseSpeed(int i) {
        return 15 + ((i * 3) >> 1);
    }



    public static int calcDamage(int i, int attackFormula, int hitFormula, int defenderLevel, int defenseFormula) {
        int outcome = rollOutcome(i, hitFormula);
        if (outcome == 1) {
            return 0;
        }
        int attack = attackBase(i, attackFormula);
        int defense = defenseFactor(defenderLevel, defenseFormula);
        int damage;
        if (outcome != 0 && defenseFormula != 0) {
            damage = (attack * 3 * (128 - defense)) >> 7;
        } else {
            damage = (attack * (128 - defense)) >> 7;
        }
        return damage;
    }



    public static int defenseFactor(int i, int formula) {
        int defense = 0;
        if (formula == 0) {
            defense = 32 + (i * 3);
        } else if (formula == 2) {
            defense = 0 + (i * 5);
        } else if (formula == 1) {
            defense = 25 + (5 * i);
        } else if (formula == 3) {
            defense = 25 + (i * 5) + 30;
        }
        return defense;
    }


    public static int attackBase(int i, int formula) {
        int attack = 0;
        if (formula == 0) {
            attack = 47 + (i * 5);
        } else if (formula == 1) {
            attack = 27 + (i << 1);
        } else if (formula == 2) {
            attack = 17 + i;
        }
        return attack;
    }



    // Returns 1 for a miss, 2 for a strong hit and 0 for a normal hit.
    public static int rollOutcome(int i, int formula) {
        int high = highChance(i, formula);
        if ((random.nextInt() & 127) > high) {
            return 1;
        }
        int low = lowChance(i, formula);
        if ((random.nextInt() & 127) < low) {
            return 2;
        }
        return 0;
    }



    public static int lowChance(int i, int formula) {
        int chance = 0;
        if (formula == 0) {
            chance = 6 + (i << 1);
        } else if (formula == 1) {
            chance = 1 + i;
        } else if (formula == 2) {
            chance = 0 + (i >> 1);
        }
        return chance;
    }


    public static int highChance(int i, int formula) {
        int chance = 0;
        if (formula == 0) {
            chance = 116 + i;
        } else if (formula == 1) {
            chance = 103 + (i << 1);
        } else if (formula == 2) {
            chance = 90 + (i * 3);
        }
        return chance;
    }



    public static void addExperience(int i) {
        if (characterLevel < 15) {
            experiencePoints += (i >> 4) + 1;
        }
    }


    public static void levelUp() {
        if (characterLevel >= 15) {
            return;
        }
        int levelCost = levelCost(characterLevel);
        if (experiencePoints >= levelCost) {
            characterLevel++;
            experiencePoints -= levelCost;
            maxHealth = 100 + (characterLevel << 3);
            betAmount2 += 1 + (characterLevel >> 2);
            if (characterLevel == 15) {
                betAmount2++;
            }
        }
    }


    public static int levelCost(int i) {
        if (i > 15) {
            return 0;
        }
        return ((i + 1) * (i + 1)) << 2;
    }


    public static final boolean inRect(int i, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        return i >= rectX && pointY >= rectY && i < rectX + rectWidth && pointY < rectY + rectHeight;
    }


    public static final boolean contains(int i, int pointY, int[] iArr) {
        if (iArr.length != 4) {
            return false;
        }
        return inRect(i, pointY, iArr[0], iArr[1], iArr[2], iArr[3]);
    }



    public final void recenterView(boolean z) {
        int walkDirSign;
        if (facingRight) {
            walkDirSign = 1;
        } else {
            walkDirSign = 3;
        }
        scrollTo((playerX >> 8) - (60 * walkDirSign), (playerY >> 8) - (visibleHeight >> 1) - 24, z);
    }



    public final void scrollTo(int i, int originY, boolean z) {
        // Clamp target scroll position to map bounds
        if (i < 0) {
            i = 0;
        } else if (i + 240 > mapWidthPixels) {
            i = mapWidthPixels - 240;
        }
        if (originY < 0) {
            originY = 0;
        } else if (originY + visibleHeight > mapHeightPixels) {
            originY = mapHeightPixels - visibleHeight;
        }
        if (z) {
            cameraOriginX = i;
            cameraOriginY = originY;
        } else {
            int distX = i - cameraOriginX;
            if (distX != 0) {
                int signX;
                if (distX < 0) {
                    signX = -1;
                    distX = -distX;
                } else {
                    signX = 1;
                }
                int rateX = 16;
                if (distX > 240) {
                    rateX = 128;
                }
                int easedStepX = distX >> (distX > 3 ? 2 : 1);
                int max = Math.max(easedStepX, (frameDelta * rateX) >> 8);
                if (max == 0 || max > distX) {
                    max = 1;
                }
                cameraOriginX += signX * max;
            }
            int distY = originY - cameraOriginY;
            if (distY != 0) {
                int signY;
                if (distY < 0) {
                    signY = -1;
                    distY = -distY;
                } else {
                    signY = 1;
                }
                int rateY = 16;
                if (distY > visibleHeight) {
                    rateY = 128;
                }
                int easedStepY = distY >> (distY > 3 ? 2 : 1);
                int stepY = Math.max(easedStepY, (frameDelta * rateY) >> 8);
                if (stepY == 0 || stepY > distY) {
                    stepY = 1;
                }
                cameraOriginY += signY * stepY;
            }

            cameraMoving = distX != 0 || distY != 0;
        }
        setScroll(-cameraOriginX, -cameraOriginY);
    }



    public final void finishStage() {
        // Resets the per-stage state and centers the camera on the player.
        handleKeyRepeat(0, levelSoundId);
        snapActorX(startX, 0, -1);
        snapActorY(startY, 21, -1);
        scrollTo((playerX >> 8) - 60, (playerY >> 8) - (visibleHeight >> 1) - 24, true);
        attacking = true;
        playerState = 0;
        fallSpeed = 0;
        jumpVelocityX = 0;
        facingRight = true;
        if (currentLevel == 1 || currentLevel == 11 || currentLevel == 12) {
            facingRight = false;
        }
        activeCount = 0;
        abilityTimer = 0;
        playerDying = false;
        panelY = -1;
        currentWeapon = 1;
        combatState = 0;
        setAction(2);
        attacking = false;
        screenId = 3;
        markDirty();
        scopeBarsShown = false;
        fallingCell = -1;
        slidingCell = -1;
        blastTarget = -1;
        cellSpeed = 0;
        fallStartY = -1;
        meleeComboStep = -1;
        finisherId = -1;
        grabbedIndex = -1;
        pendingBeamIndex = -1;
        finisherLinked = false;
        lines = new String[32];
        angle = 0;
    }



    public final void startSpin() {
        setAction(68);
        screenId = 12;
        score = 0;
        for (int i = 0; i < 3; i++) {
            chipKeys[i] = (((random.nextInt() >>> 1) % 5) << 1);
        }
        chipIndex = -4;
        chipCountdown = 100;
        minigameTimeLeft = 30000 - (minigameDifficulty * 3000);
        minigamePhase = 2;
        previewChipCount = 0;
        previewChipCount = (Math.min(2, (skillLevels[3] + 2) / 3));
        markDirty();
        handleKeyRepeat(2, 13);
    }



    public final void updateSpin() {
        minigameResult = -1;
        if (minigamePhase == 1 && chipIndex < -1 && currentAction == 8) {
            minigamePhase = 0;
            chipIndex = 0;
            chipCountdown = 1300 - (minigameDifficulty * 30);
            return;
        }
        if (chipCountdown <= 0) {
            markDirty();
            if (minigamePhase == 2) {
                chipCountdown = 1300 - (minigameDifficulty * 30);
                minigamePhase = 1;
            } else if (chipIndex < -1) {
                chipIndex++;
                chipCountdown = 1300 - (minigameDifficulty * 30);
                if (chipIndex == -1) {
                    minigamePhase = 0;
                    chipIndex = 0;
                }
            } else {
                if (score >= 100) {
                    minigameResult = 1;
                    return;
                }
                if (chipKeys[chipIndex] == -1 || (chipKeys[chipIndex] & 1) == 0) {
                    score -= 5;
                    if (score < 0) {
                        score = 0;
                    }
                }
                chipKeys[chipIndex] = ((((random.nextInt() >>> 1) % 5) << 1));
                chipIndex++;
                if (chipIndex >= 3) {
                    chipIndex -= 3;
                }
                chipCountdown = 1300 - (minigameDifficulty * 30);
            }
        }
        if (minigameTimeLeft <= 0) {
            minigameResult = 0;
            return;
        }
        if (chipIndex >= 0) {
            if (chipKeys[chipIndex] >= 0 && (chipKeys[chipIndex] & 1) == 0 && "\b\u0001\u0005\u0006\u0002".charAt(chipKeys[chipIndex] >> 1) == currentAction) {
                markDirty();
                (chipKeys[chipIndex])++;
                score += 10;
                if (score > 100) {
                    score = 100;
                }
                chipCountdown = 256;
                if (minigameTimeLeft < 256) {
                    minigameTimeLeft = 256;
                }
            } else if (currentAction == 29) {
                openPauseMenu();
            } else if (currentAction != 0 && (chipKeys[chipIndex] & 1) == 0) {
                markDirty();
                chipCountdown = 256;
                chipKeys[chipIndex] = -1;
            }
        }
    }



    public void finishMinigame(boolean z) {
        if (z) {
            markDirty();
            screenId = 3;
            setAction(2);
            if (vibrationLevel == 2) {
                handleKeyRepeat(0, levelSoundId);
            }
            if (vibrationLevel == 1) {
                handleKeyRepeat(1, 11);
            }
        } else {
            tallyCounts[8]++;
            if (vibrationLevel == 2) {
                handleKeyRepeat(0, levelSoundId);
            } else if (vibrationLevel == 1) {
                handleKeyRepeat(1, 12);
            }
            experiencePoints += 5;
            minigameDifficulty = Math.min(minigameDifficulty + 1, 5);
            screenId = 3;
            if (minigameTarget == 0) {
                doorFlags[minigameTargetIndex] |= 2;
            } else if (minigameTarget == 1) {
                elevatorFlags[minigameTargetIndex] &= 0x7ff;
                enterColumn(minigameTargetIndex);
            } else if (minigameTarget == 2) {
                abilityCharges[11]--;
                if (abilityCharges[11] <= 1 && currentLevel == 1) {
                    if (abilityCharges[11] == 1) {
                        showMessage(-1, 203, 205);
                    }
                } else {
                    noticeTimer = 2000;
                    messageType = 3;
                }
                for (int i = 0; i < bombX.length; i++) {
                    getAnimBounds(bombSprites, 90 + i, bombX[i], bombY[i] + 11, 0, hitBox);
                    if (intersects(getActorBounds(-1))) {
                        // Clear the blocking flag on every tile the barrier covers
                        for (int barrierY = hitBox[1]; barrierY < hitBox[1] + hitBox[3]; barrierY += 22) {
                            int barrierTile = tileIndexAt(hitBox[0], barrierY);
                            int barrierX = hitBox[0];
                            while (barrierX < hitBox[0] + hitBox[2]) {
                                mapTileFlags[barrierTile] &= ~0x800000;
                                barrierX += 22;
                                barrierTile++;
                            }
                        }
                        if (currentLevel == 5) {
                            startAnimation(90 + i, 1024, 1);
                        } else {
                            bombX[i] = -128;
                        }
                        i = bombX.length;
                    }
                }
            }
            minigameTarget = -1;
        }
    }



    public void openAbilitySelect() {
        if (abilityCharges[4] + abilityCharges[2] + abilityCharges[3] <= 0) {
            return;
        }
        screenId = 13;
        abilitySelectOpen = 1;
        currentWeapon--;
        cycleAbility(true);
        markDirty();
    }



    public void updateAbilitySelect() {
        if (abilitySelectOpen == 1) {
            if (weaponSlideTimer == 0) {
                if (weaponKeyPressed) {
                    int i = currentWeapon;
                    cycleAbility(true);
                    if (i != currentWeapon) {
                        hudDirty = true;
                        weaponSlideTimer = 128;
                        return;
                    }
                    return;
                }
                if (currentAction == 29) {
                    openPauseMenu();
                    return;
                } else if (currentAction != 0) {
                    abilitySelectOpen = 0;
                    screenId = 3;
                    if (playerState == 0 || playerState == 1 || playerState == 5) {
                        if (currentWeapon >= 1 && currentWeapon <= 4) {
                            if (playerState == 5) {
                                if (currentWeapon != 4) {
                                    setAction(11);
                                } else {
                                    combatState = 0;
                                    setAction(3);
                                }
                            } else {
                                setAction(16);
                            }
                        }
                    } else {
                        combatState = 0;
                    }
                    markDirty();
                    return;
                } else {
                    return;
                }
            }
            if (weaponSlideTimer > 0) {
                weaponSlideTimer -= frameDelta;
                hudDirty = true;
                if (weaponSlideTimer < 0) {
                    weaponSlideTimer = 0;
                }
            }
        }
    }



    /** Draws the special selection strip and its two text lines. */
    public void drawAbilitySelect(Graphics graphics) {
        if (abilitySelectOpen != 1) {
            return;
        }
        // The strip is drawn 320 pixels down; the captions are drawn after shifting back.
        graphics.translate(0, 320);
        Sprite stripSprite = hudPanelSprites[3];
        Sprite paint = stripSprite;
        if (hudDirty) {
            graphics.setColor(0);
            graphics.fillRect(0, stripSprite.offsetY, 240, paint.spanHeight);
            paint.drawTransformed(graphics, 0, 0, 0);
        }
        int i = stripSprite.spanWidth >> 2;
        int prevX = (weaponSlideTimer * i) >> 7;
        int iconY = -stripSprite.innerHeight;
        int abilitySlot = currentWeapon;
        while (true) {
            abilitySlot++;
            if (abilitySlot > 4) {
                abilitySlot = 1;
            }
            int greyOffset = abilityCharges[abilitySlot] == 0 ? -4 : 0;
            Sprite iconSprite = hudPanelSprites[17 + greyOffset + abilitySlot];
            int iconX = i + prevX;
            if (abilitySlot == currentWeapon) {
                if (weaponSlideTimer == 0) {
                    iconY = 0;
                    iconX = 0;
                    prevX = 0;
                } else if (weaponSlideTimer > 0) {
                    iconX = (weaponSlideTimer * i) >> 7;
                    iconY = -((weaponSlideTimer * stripSprite.innerHeight) >> 7);
                }
            }
            iconSprite.drawTransformed(graphics, iconX, iconY, 0);
            prevX = iconX;
            if (abilitySlot == currentWeapon) {
                graphics.translate(0, -320);
                setLineFont(2);
                drawText(graphics, getText(289), 120, 80, 17);
                drawText(graphics, getText(290), 120, 80 + lineHeight, 17);
                return;
            }
        }
    }



    public final void openPauseMenu() {
        pushState();
        screenId = 2;
        menuSelect(4, 0);
        refresh();
        markDirty();
    }



    public void updateMessage() {
        if (pendingMessageTextId > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            if (pendingMessageTextId == 102 || pendingMessageTextId == 107 || pendingMessageTextId == 108) {
                stringBuffer.append(getText(106));
            }
            stringBuffer.append(getText(pendingMessageTextId));
            if (messageBodyTextId >= 0) {
                stringBuffer.append('|');
                if (messageBodyTextId == 116) {
                    stringBuffer.append(fillPlaceholder(getText(messageBodyTextId), getText(117)));
                } else {
                    stringBuffer.append(getText(messageBodyTextId));
                }
            }
            if (pendingMessageTextId == 110) {
                String text;
                if (requiredItemKind == 2) {
                    text = getText(191);
                } else if (requiredItemKind == 1) {
                    text = getText(190);
                } else if (requiredItemKind == 4) {
                    text = getText(193);
                } else {
                    text = getText(192);
                }
                stringBuffer = new StringBuffer(fillPlaceholder(stringBuffer.toString(), text));
            }
            layoutText(stringBuffer.toString());
            if (lineStart + 3 <= splitLineIndex) {
                messageDelay = 2000;
            } else {
                messageDelay = 0;
            }
            messageScrolling = false;
            messageOffsetY = 0;
            pendingMessageTextId = 0;
            markDirty();
        } else {
            if (messageDelay > 0) {
                messageDelay -= frameDelta;
                if (messageDelay <= 0) {
                    messageScrolling = true;
                }
            }
            if (messageScrolling) {
                messageOffsetY -= 2;
                if (messageOffsetY <= (-lineHeight)) {
                    advancePage();
                }
            }
            if (currentAction == 29) {
                markDirty();
                letterboxPhase = 2;
                return;
            } else if (currentAction == 6 || currentAction == 8 || currentAction == 27) {
                advancePage();
                return;
            } else if (currentAction == 1) {
                retreatPage();
                return;
            } else {
                return;
            }
        }
    }


    public static String fillPlaceholder(String str, String replacement) {
        int indexOf = str.indexOf("%1");
        if (indexOf < 0) {
            return str;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(str.substring(0, indexOf));
        stringBuffer.append(replacement);
        stringBuffer.append(str.substring(indexOf + 2));
        return stringBuffer.toString();
    }


    // Opens a message; a non-negative flag bit lets it show only once, a flag below -1 shows it even when messages are off.
    public static void showMessage(int i, int firstTextId, int secondTextId) {
        if (hintsEnabled || i < -1) {
            if (i < 0 || (bonusPoints & i) == 0) {
                if (i >= 0) {
                    bonusPoints |= i;
                }
                nextScreenId = 3;
                screenId = 16;
                pendingMessageTextId = firstTextId;
                messageBodyTextId = secondTextId;
                upperPanelSprite = 1;
                lowerPanelFrame = 0;
            }
        }
    }


    public void advancePage() {
        messageOffsetY = 0;
        lineStart++;
        messageScrolling = false;
        if (lineStart + 3 < splitLineIndex + 1) {
            messageDelay = 2000;
            return;
        }
        messageDelay = 0;
        if (currentAction != 0 && lineStart + 3 > splitLineIndex + 1 && splitLineIndex + 1 + lineStart + 3 > textLineCount) {
            markDirty();
            letterboxPhase = 2;
        }
    }


    public static void retreatPage() {
        messageOffsetY = 0;
        lineStart--;
        messageScrolling = false;
        if (lineStart < 0) {
            lineStart = 0;
        }
    }


    /** Splits the text into lines that fit the screen width; '|' marks where the visible page starts. */
    public void layoutText(String text) {
        int length = text.length();
        int lineTotal = 0;
        int lineWidth = 0;
        int pos = 0;
        int lastSpace = 0;
        int lineEnd = 0;
        int lineStart = 0;
        int pageBreak = 0;
        splitLineIndex = 0;
        while (pos < length) {
            int breakLine = 0;
            char charAt = text.charAt(pos);
            if (charAt == ' ') {
                int spacePos = pos;
                lineWidth += measureChar(charAt);
            } else if (charAt != '\n' && charAt != '|') {
                lineWidth += measureChar(charAt);
            } else {
                breakLine = 1;
                lineEnd = pos;
                if (charAt == '|') {
                    pageBreak = 1;
                    lineEnd--;
                    splitLineIndex = lineTotal;
                }
            }
            if (lineWidth > 169) {
                breakLine = 1;
                lineEnd = pos;
            }
            if (pos == length - 1) {
                breakLine = 1;
                lineEnd = pos;
            }
            if (breakLine != 0) {
                lines[lineTotal++] = text.substring(lineStart, lineEnd + 1);
                lineWidth = 0;
                pos = lineEnd + (pageBreak != 0 ? 2 : 1);
                pageBreak = 0;
                lineStart = pos;
                continue;
            }
            pos++;
        }
        textLineCount = lineTotal;
        textTailOffset = Math.min(textLineCount - splitLineIndex - 1, 3);
        lineStart = 0;
    }


    public final void initStatsText() {
        if (statLabels == null || statValues == null) {
            statLabels = new String[3];
            statValues = new String[3];
        }
        for (int i = 0; i < 3; i++) {
            statLabels[i] = getText("\u00a0\u00a1\u00a2".charAt(i));
        }
        statValues[0] = String.valueOf(characterLevel);
        statValues[1] = new StringBuffer().append(experiencePoints).append(getText(75)).append(expForLevel(characterLevel + 1)).toString();
        statValues[2] = new StringBuffer().append(playerHealth).append(getText(75)).append(maxHealth).toString();
    }


    public void handleStatsInput() {
        if (currentAction != 0) {
            markDirty();
        }
        int canConfirm = 1;
        int changed = 0;
        while (characterLevel < 15 && experiencePoints >= expForLevel(characterLevel + 1)) {
            levelUp();
            canConfirm = 0;
            changed = 1;
            markDirty();
        }
        if (statsPage == 0 && (currentAction == 2 || currentAction == 5 || currentAction == 8)) {
            statsPage = 2;
            changed = 1;
        }
        if (currentAction == 1 && selectedSkill > 0) {
            selectedSkill--;
            changed = 1;
        } else {
            if (currentAction == 5 && betAmount2 == 0 && skillLevels[selectedSkill] < 10 && GameState.currentLevel < 2) {
                GameState.selectedIndex = 10;
                GameState.sentCount = 4;
                GameState.lastLevel = 4;
                setTextVisibility(true, true);
                getSpriteLeft(35);
                loadImages();
                return;
            }
            if (currentAction == 6 && selectedSkill < 3) {
                selectedSkill++;
                changed = 1;
            } else if (currentAction != 5 && currentAction != 8 || betAmount2 <= 0 || skillLevels[selectedSkill] >= 10) {
                if (currentAction == 2 && skillLevels[selectedSkill] > savedSkillLevels[selectedSkill]) {
                    betAmount2++;
                    skillLevels[selectedSkill]--;
                    changed = 1;
                } else if (currentAction == 27 && canConfirm != 0) {
                    if (screenBeforeSkills != 2 || (menuIds[0] & 0x2000) == 0) {
                        encodeProgress();
                    }
                    markDirty();
                    if (screenBeforeSkills == 2) {
                        popState();
                    } else {
                        System.arraycopy(skillLevels, 0, savedSkillLevels, 0, 4);
                        if (currentLevel == 14) {
                            currentLevel--;
                            menuSelect(0, 0);
                            getSpriteLeft(2);
                            confirmRestart = false;
                        } else {
                            getSpriteLeft(15);
                        }
                    }
                } else if (currentAction == 29) {
                    changed = 1;
                    statsPage = statsPage == 2 ? 1 : 2;
                }
            } else {
                betAmount2--;
                skillLevels[selectedSkill]++;
                changed = 1;
            }
        }
        if (changed != 0) {
            markDirty();
            String labels;
            if (statsPage != 2) {
                labels = "\u00a0\u00a1\u00a2";
                statValues[0] = String.valueOf(characterLevel);
                StringBuffer buffer = new StringBuffer();
                buffer.append(experiencePoints);
                buffer.append(getText(75));
                buffer.append(expForLevel(characterLevel + 1));
                statValues[1] = buffer.toString();
                StringBuffer healthText = new StringBuffer();
                healthText.append(playerHealth);
                healthText.append(getText(75));
                healthText.append(maxHealth);
                statValues[2] = healthText.toString();
            } else if (selectedSkill == 0) {
                labels = "\u00a8\u00a9\u00aa";
                StringBuffer buffer = new StringBuffer();
                buffer.append(highChance(skillLevels[selectedSkill], 0) * 100 >> 7);
                buffer.append(getText(74));
                statValues[0] = buffer.toString();
                statValues[1] = String.valueOf(attackBase(skillLevels[selectedSkill], 2));
                StringBuffer percentText = new StringBuffer();
                percentText.append(lowChance(skillLevels[selectedSkill], 0) * 100 >> 7);
                percentText.append(getText(74));
                statValues[2] = percentText.toString();
            } else if (selectedSkill == 1) {
                labels = "\u00b0\u00b1\u00b2";
                statValues[0] = String.valueOf(baseSpeed(skillLevels[selectedSkill]));
                statValues[1] = String.valueOf(Math.max(0, 3 - skillLevels[1] / 3) + 1);
                StringBuffer buffer = new StringBuffer();
                buffer.append((64 + skillLevels[1] * 3) * 100 >> 7);
                buffer.append(getText(74));
                statValues[2] = buffer.toString();
            } else if (selectedSkill == 2) {
                labels = "\u00b3\u00b4";
                statValues[0] = String.valueOf(defenseFactor(skillLevels[selectedSkill], 0) * 100 >> 7);
                statValues[1] = String.valueOf(chanceFor(skillLevels[selectedSkill], 0) * 100 >> 7);
                statLabels[2] = "";
                statValues[2] = "";
            } else {
                labels = "\u00b5\u00b6\u00b7";
                statValues[0] = String.valueOf(Math.min(2, (skillLevels[selectedSkill] + 2) / 3));
                StringBuffer buffer = new StringBuffer();
                buffer.append(10 - skillLevels[selectedSkill]);
                buffer.append(getText(74));
                statValues[1] = buffer.toString();
                StringBuffer percentText = new StringBuffer();
                percentText.append((13 + skillLevels[selectedSkill] * 7) * 100 >> 7);
                percentText.append(getText(74));
                statValues[2] = percentText.toString();
            }
            for (int i = 0; i < labels.length(); i++) {
                statLabels[i] = getText(labels.charAt(i));
            }
        }
        computeSkillCost();
    }


    public final void handleMenuInput(int keys) {
        stateTimer += frameDelta;
        if (stateTimer >= 50) {
            stateTimer = 0;
            if ((keys & 0x1000040) != 0) {
                scroll(false);
            }
            if ((keys & 0x40002) != 0) {
                scroll(true);
            }
        }
        scrollTimer += frameDelta;
        if ((marqueeFlag && scrollTimer >= 100 || scrollTimer > 1000) && marqueeSliceEnd < scrollEnd) {
            marqueeFlag = true;
            scrollTimer = 0;
            scrollShift++;
            marqueeSliceEnd++;
            markDirty();
        } else if (marqueeSliceEnd == scrollEnd && scrollTimer > 1000) {
            marqueeFlag = false;
            scrollTimer = 0;
            marqueeSliceEnd -= scrollShift;
            scrollShift = 0;
            markDirty();
        }
    }


    public final void updateSplash() {
        splashFrames++;
        if (splashFrames <= 3) {
            markDirty();
            splashReady = false;
            return;
        }
        splashReady = true;
        splashTimer -= frameDelta;
        if (currentAction != 0) {
            splashTimer = 0;
        }
        if (splashTimer <= 0 && screenStep >= 16) {
            markDirty();
            splashTimer = 2000;
            screenId++;
            if (screenId <= 2) {
                splashImage = null;
                if (screenId == 1) {
                    splashImage = loadImage(9233);
                } else {
                    initMenu();
                    screenId = 2;
                    menuSelect(0, 0);
                    loadProgress(false);
                }
            }
        }
    }


    public void menuSelect(int menu, int menuIndex) {
        GameScreen.menu = menu;
        GameScreen.menuIndex = menuIndex;
        short[] items = new short[8];
        menuItemCount = 0;
        // the first menu holds 8 entries, the others 7; hidden entries carry bit 0x2000
        for (int i = 0; i < (GameScreen.menu == 0 ? 8 : 7); i++) {
            short item = menuIds[GameScreen.menu * 7 + i];
            if (item == -32768) {
                break;
            }
            if ((item & 0x2000) == 0) {
                items[menuItemCount] = item;
                menuItemCount++;
            }
        }
        if (menuItemCount > 0) {
            currentMenuItems = new short[menuItemCount];
            System.arraycopy(items, 0, currentMenuItems, 0, menuItemCount);
            buildTextLines();
            return;
        }
    }


    public static void pushState() {
        if (menuStackDepth <= 2) {
            menuStack[menuStackDepth * 5] = (byte) menu;
            menuStack[menuStackDepth * 5 + 1] = (byte) menuIndex;
            menuStack[menuStackDepth * 5 + 2] = (byte) screenId;
            menuStackDepth++;
        }
    }


    public void popState() {
        if (menuStackDepth > 0) {
            menuStackDepth--;
            menu = menuStack[menuStackDepth * 5];
            menuIndex = menuStack[menuStackDepth * 5 + 1];
            screenId = menuStack[menuStackDepth * 5 + 2];
            if (screenId == 2) {
                menuSelect(menu, menuIndex);
            }
        } else {
            markDirty();
            screenId = 10;
            showTextPage(QUIT_CONFIRM_TEXT_IDS, "");
        }
    }


    public void executeMenuItem(int item) {
        switch (item) {
            case 0:
                newGameStarted = false;
                loadProgress(true);
                splashImage = null;
                getSpriteLeft(15);
                break;
            case 1:
                try {
                    game.platformRequest(websiteUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                game.notifyDestroyed();
                break;
            case 4:
                computeSkillCost();
                pushState();
                screenBeforeSkills = screenId;
                screenId = 14;
                statsPage = 0;
                loadProgress(true);
                initStatsText();
                break;
            case 5:
                if (currentMenuItems != null && currentMenuItems[0] == 0) {
                    confirmRestart = true;
                }
                if (confirmRestart) {
                    getSpriteLeft(42);
                    setTextVisibility(true, true);
                    loadImages();
                    return;
                }
                newGameStarted = true;
                if (GameState.purchaseFlags[0] && GameState.skillPoints < 5) {
                    GameState.skillPoints = 5;
                }
                currentWeapon = 1;
                resetProgress();
                betAmount2 = GameState.currentLevel * 10;
                splashImage = null;
                getSpriteLeft(15);
                break;
            case 8:
                pushState();
                menuSelect(2, 0);
                break;
            case 9:
                pushState();
                menuSelect(3, 0);
                break;
            case 10:
                {
                    openUrl("");
                    break;
                }
            case 11:
                if (menu == 4) {
                    letterboxHeight = 0;
                    visibleHeight = 303;
                    viewOffsetY = 0;
                    menuStackDepth = 0;
                    loadProgress(false);
                    getSpriteLeft(15);
                    break;
                }
                markDirty();
                screenId = 10;
                showTextPage(QUIT_CONFIRM_TEXT_IDS, "");
                break;
            case 12:
                if (menu == 2) {
                    saveSettings();
                }
                popState();
                if (screenId != 3 && screenId != 12 && screenId != 13) {
                    break;
                }
                refresh();
                break;
            case 13:
                vibrationLevel++;
                if (vibrationLevel > 2) {
                    vibrationLevel = 0;
                }
                if (vibrationLevel == 0) {
                    refresh();
                    break;
                }
                refresh();
                break;
            case 14:
                hintsEnabled = !hintsEnabled;
                break;
            case 15:
                difficultySetting++;
                difficultySetting = difficultySetting > 2 ? 0 : difficultySetting;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 248:
            case 249:
            case 250:
                vibrationLevel = menuIndex;
                initMenu();
                menuSelect(0, 0);
                refresh();
                break;
            case 26:
                showTextPage(HELP_TEXT_IDS, "");
                screenId = 7;
                break;
            case 27:
                showTextPage(ABOUT_TEXT_IDS, "");
                screenId = 7;
                break;
            case 67:
                popState();
                refresh();
                if (combatState == 8) {
                    abilityTimer = 200;
                }
                break;
            case 312:
                if (GameState.currentLevel >= 2 && GameState.levelCleared[currentLevel] && GameState.purchaseFlags[2]) {
                    return;
                }
                loadImages();
                if (GameState.levelCleared[currentLevel]) {
                    difficulty4 = 1;
                } else {
                    difficulty4 = 1;
                }
                GameState.selectedIndex = 0;
                getSpriteLeft(38);
                setTextVisibility(true, true);
                break;
            case 313:
                {
                    dialogMode = 1;
                    dialogIndex = 0;
                    getSpriteLeft(39);
                    loadImages();
                    int percent = shakeTimer * 100 / 14;
                    GameState.skillLevel = percent > GameState.skillLevel ? percent : GameState.skillLevel;
                    renderer.saveState();
                    bodyLines = wrapText(new StringBuffer().append(introText).append(shakeTimer).append("").append(GameState.skillLevel)
                            .toString());
                    setTextVisibility(true, true);
                    break;
                }
            default:
                break;
        }
    }


    public void handleKeyPress(int key) {
        if (key != 0) {
            markDirty();
            System.out.println(new StringBuffer().append("").append(key).toString());
            switch (key) {
                case 1:
                    if (menu == 4) {
                        menuIndex = menuIndex > 0 ? menuIndex - 1 : menuItemCount - 1;
                        break;
                    }
                    if (menu == 5) {
                        menuIndex = menuIndex > 0 ? 0 : 2;
                        break;
                    }
                    listScrollTimer = 128;
                    pendingMenuMove = 2;
                    marqueeFlag = true;
                    break;
                case 6:
                    if (menu == 4) {
                        menuIndex = menuIndex >= menuItemCount - 1 ? 0 : menuIndex + 1;
                        break;
                    }
                    if (menu == 5) {
                        menuIndex = menuIndex > 0 ? 0 : 1;
                        System.out.println(new StringBuffer().append("").append(menu).append(menuIndex).toString());
                        break;
                    }
                    listScrollTimer = 128;
                    pendingMenuMove = 1;
                    marqueeFlag = true;
                    break;
                case 8:
                case 27:
                    executeMenuItem(currentMenuItems[menuIndex]);
                    pendingMenuMove = 0;
                    if (screenId == 2) {
                        buildTextLines();
                    }
                    break;
                case 29:
                    executeMenuItem(12);
                    pendingMenuMove = 0;
                    break;
                default:
                    break;
            }
        } else if (pendingMenuMove == 0 && menu != 5 && menu != 4 && menuLineOverflow[menuIndex] != 0) {
            // scroll the text of the highlighted entry while no key is pressed
            if (marqueeFlag) {
                resetTextScroll();
            }
            scrollTimer += frameDelta;
            if (scrollTimer >= 100 && marqueeSliceEnd != scrollEnd) {
                scrollTimer = 0;
                scrollShift++;
                marqueeSliceEnd++;
                markDirty();
            } else if (marqueeSliceEnd == scrollEnd && scrollTimer > 1000) {
                marqueeFlag = true;
                markDirty();
            }
        }
    }


    public final void resetTextScroll() {
        marqueeFlag = false;
        scrollTimer = -1000;
        scrollEnd = menuItemTexts[menuIndex].length();
        scrollShift = 0;
        marqueeSliceEnd = menuLineOverflow[menuIndex];
        markDirty();
    }


    public final void initMenu() {
        if (checkSlot(1)) {
            menuIds[0] &= ~0x2000;
        } else {
            menuIds[0] |= 0x2000;
        }
        if (mainMenuSprites == null) {
            mainMenuSprites = loadSprites(7168);
            menuTextWidth = mainMenuSprites[5].width - 12;
            readPage(null);
        }
        pendingMenuMove = 0;
    }


    public final void showLevelBriefing() {
        if (!checkpointReached) {
            releaseCache();
            releaseImages();
            kindFiveSprites = null;
            System.gc();
        }
        pageTexts = new String[3];
        pageTexts[0] = getText(131 + (currentLevel << 1));
        pageTexts[1] = "";
        pageTexts[2] = getText(132 + (currentLevel << 1));
        int[] ids = new int[3];
        int index = 0;
        while (index < 3) {
            ids[index++] = -3;
        }
        showTextPage(ids, "");
        stateTimer = 0;
        screenId = 5;
        markDirty();
    }


    public static final void startLevel(int level) {
        screenId = 19;
        screenStep = 0;
        GameScreen.currentLevel = level;
    }


    public final void loadLevelStep(int index) {
        int levelIndex = index < 0 ? 0 : index;
        switch (screenStep) {
            case 1:
                {
                    releaseCache();
                    activeCount = 0;
                    int slot = 0;
                    while (slot < 9) {
                        tallyCounts[slot++] = 0;
                    }
                    tallyCounts = new short[9];
                    break;
                }
            case 2:
                releaseImages();
                playerBodySprites = loadSprites(1040);
                headerSprites = loadSprites(1041);
                hudPanelSprites = loadSprites(1038);
                weaponSpritesFirst = loadSprites(1047);
                panelSprites = loadSprites(1043);
                keyPromptSprites = loadSprites(1035);
                markerSprites = loadSprites(1042);
                rifleSprites = loadSprites(1046);
                weaponSpritesThird = loadSprites(1045);
                weaponSpritesSecond = loadSprites(1048);
                pickupSprites = loadSprites(1039);
                loadAnimation(1027);
                loadAnimation(1028);
                loadAnimation(1033);
                loadAnimation(1034);
                loadAnimation(1031);
                loadAnimation(1032);
                loadAnimation(1026);
                loadAnimation(1029);
                break;
            case 3:
            case 4:
                if (levelIndex >= 0 && levelIndex < 14) {
                    int resourceId = levelResources[levelIndex];
                    readLevelData(screenStep == 3 ? loadImageBytes(resourceId) : null, screenStep - 3);
                }
                break;
            case 7:
                {
                    levelActorCount = activeCount;
                    readPage(null);
                    markEmptyTiles();
                    alertedActors = new byte[levelActorCount];
                    alertedCount = 0;
                    alarmActive = false;
                    break;
                }
            case 10:
                // link paired objects (same id in bits 2..6) and mark the tiles they cover
                for (int obj = 0; beamFlags != null && obj < beamFlags.length; obj++) {
                    if ((beamFlags[obj] & 3) == 1) {
                        for (int other = 0; other < beamX.length; other++) {
                            if (obj != other && (beamFlags[obj] >> 2 & 0x1f) == (beamFlags[other] >> 2 & 0x1f)) {
                                beamLength[obj] = (short) (beamY[other] - beamY[obj] - sceneSprites[beamSprite[obj]].height - 1);
                                break;
                            }
                        }
                        beamFlags[obj] |= 0x8000000;
                        markObjectTiles(obj);
                    } else if ((beamFlags[obj] & 3) != 0 && (beamFlags[obj] & 3) == 3) {
                        for (int other = 0; other < beamX.length; other++) {
                            if (obj != other && (beamFlags[obj] >> 2 & 0x1f) == (beamFlags[other] >> 2 & 0x1f)) {
                                beamLength[obj] = (short) (beamX[other] - beamX[obj] - sceneSprites[beamSprite[other]].width);
                                break;
                            }
                        }
                        beamFlags[obj] |= 0x18000000;
                        markObjectTiles(obj);
                    }
                    if (!checkpointReached && checkpointBeamGroup != 0 && checkpointBeamGroup == (beamFlags[obj] >> 2 & 0x1f)) {
                        beamFlags[obj] &= 0xf7ffffff;
                    }
                }
                beginSprites(bakedPieceCount);
                bakeTiles();
                break;
            case 13:
                if (levelSoundId == 14 || levelSoundId == 15) {}
                if (bombY == null && tilesetId != 0 && tilesetId == 2) {}
                if (currentLevel != 7 && currentLevel == 13) {}
                endTimer = 0;
                playerHealth = maxHealth;
                abilityCharges[10] = 0;
                for (int i = 0; i < 16; i++) {
                    actorFlags[i] = 0;
                }
                break;
            case 14:
                {
                    trainingLevel = currentLevel == 0;
                    readPage(null);
                    setViewSize(240, 303);
                    finishStage();
                    break;
                }
            default:
                break;
        }
        screenStep++;
    }


    public static final void markObjectTiles(int obj) {
        int x = beamX[obj];
        int y = beamY[obj];
        int remaining = beamLength[obj];
        int horizontal = (beamFlags[obj] & 0x10000000) != 0 ? 1 : 0;
        while (remaining >= 0) {
            int tile = tileIndexAt(x, y);
            if ((beamFlags[obj] & 0x8000000) != 0) {
                mapTileFlags[tile] |= 0x40000;
            } else {
                mapTileFlags[tile] &= ~0x40000;
            }
            remaining -= horizontal != 0 ? 22 : 22;
            x += horizontal != 0 ? 22 : 0;
            y += horizontal != 0 ? 0 : 22;
        }
    }


    public void showTextPage(int[] ids, String text) {
        layoutText(ids, text, 20, 15, 192, 266, 100, 16777215, 0);
        bodyStartY = 59;
    }


    public final void showDialog(String line1, String line2, String line3, String line4) {
        pageTexts = new String[4];
        pageTexts[3] = line4;
        int[] ids = new int[4];
        int index = 0;
        while (index < 4) {
            ids[index++] = -3;
        }
        pageTexts[0] = line1;
        pageTexts[1] = line2;
        pageTexts[2] = line3;
        layoutText(ids, "", 20, 15, 192, 291, 100, 16777215, 16777215);
        bodyStartY = 160;
    }


    public static final void drawBottomBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 290, 240, 30);
        graphics.setColor(10034213);
        graphics.drawLine(0, 290, 240, 290);
    }


    public void clipPanel(Graphics graphics, int x, int y, int anchor) {
        graphics.setClip(x, y, 75, 125);
        graphics.setClip(0, 0, 240, 320);
    }


    public void renderGame(Graphics graphics) {
        setClipArea(graphics);
        if (isStageReady()) {
            hudDirty = true;
        }
        switch (screenId) {
            case 0:
            case 1:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("",
                        (240 -
                         (Font.getDefaultFont().charWidth('\u6797') << 2)) >>
                        1, 160, 20);
                drawSplashImage(graphics);
                return;
            case 2:
                drawMainMenu(graphics);
                return;
            case 3:
                renderScene(graphics);
                drawHud(graphics);
                if (endTimer > 0) {
                    drawWave(graphics);
                }
                if (GameState.skillPoints < 10) {
                    if (GameState.skillPoints < 0) {
                        GameState.skillPoints = 0;
                    }
                    graphics.drawString( (new StringBuffer()).append("").append( (GameState.skillPoints + 1)).toString(),
                                        getWidth(), 0, 24);
                } else {
                    graphics.drawString("", getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
                }
                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                if (isStageReady()) {
                    drawBackground(graphics);
                    drawText(graphics, true);
                    switch (screenId) {
                        case 5:
                            drawSoftKeys(graphics, 78, 12);
                            return;
                        case 10:
                            drawSoftKeys(graphics, 85, 84);
                            return;
                    }
                    drawSoftKeys(graphics, -1, 12);
                }
                return;
            case 11:
                if (!isStageReady() && (stateTimer & 256) == 0 &&
                    ( (stateTimer + 60) & 256) == 0) {
                    return;
                }
                drawBackground(graphics);
                drawResults(graphics);
                return;
            case 12:
                if (isStageReady()) {
                    renderScene(graphics);
                }
                drawLetterbox(graphics);
                drawHud(graphics);
                drawCountdown(graphics);
                return;
            case 13:
                if (isStageReady()) {
                    renderScene(graphics);
                }
                drawAbilitySelect(graphics);
                drawHud(graphics);
                return;
            case 14:
                drawStatsScreen(graphics);
                return;
            case 15:
                drawLevelSelect(graphics);
                return;
            case 16:
                renderScene(graphics);
                drawLetterbox(graphics);
                hudDirty = true;
                drawHud(graphics);
                if (letterboxPhase == 3) {
                    drawTextPanel(graphics);
                }
                return;
            case 17:
                renderScene(graphics);
                drawHud(graphics);
                return;
            case 18:
                renderScene(graphics);
                drawLetterbox(graphics);
                drawHud(graphics);
                return;
            case 19:
                drawBottomBar(graphics);
                drawSlotBar(graphics, screenStep + 2, 16, true);
                return;
            case 20:
                drawStoryScreen(graphics);
                return;
            case 21:
                drawBottomBar(graphics);
                setLineFont(6);
                drawText(graphics, getText(227), 120, 318, 33);
                return;
            case 28:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                clipPanel(graphics, 203 + introOffsetX, 96, introBlink);
                return;
            case 29:
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 240, 320);
                return;
            case 30:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                clipPanel(graphics, 88, 96, 19);
                return;
            case 35:
                if (GameState.lastLevel == 0) {
                    drawWrappedText(graphics,
                                    GameState.messages[GameState.lastLevel] +
                                    "" +
                                    GameState.coins + "" + (2 - GameState.coins < 0 ? 0 : 2 - GameState.coins) +
                                    "", 0, textTop);
                } else {
                    drawWrappedText(graphics,
                                    GameState.messages[GameState.lastLevel], 0,
                                    textTop);
                }
                drawModeTitle(graphics);
                return;
            case 36:
                // one more dot every four frames, up to five
                String dots = "";
                for (int dot = 0; dot < (dotTimer >> 2); dot++) {
                    dots = (new StringBuffer()).append(dots).append(".").
                           toString();
                }
                dotTimer++;
                if ( (dotTimer >> 2) > 5) {
                    dotTimer = 0;
                }
                drawFramedBackground(graphics);

                graphics.drawString( (new StringBuffer()).append(labelTexts[3]).
                                    append(dots)
                                    .toString(),
                                    240 - (charWidth << 2) >> 1, 160, 20);
                return;
            case 37:
            case 45:
                drawWrappedText(graphics, GameState.messages[GameState.lastLevel], 0, 60);
                drawModeTitle(graphics);
                return;
            case 38:
                graphics.setFont(smallFont);
                drawFramedBackground(graphics);

                boolean compact = false;
                int xOffset = (240 - ((charWidth << 1) + (charWidth << 2))) >>
                              1;
                int yOffset = 320 - (smallFontHeight << 2) >> 1;
                graphics.setColor(1393512);
                graphics.setColor(2128015);
                graphics.fillRect( (compact ? 0 : 25), yOffset + difficulty4 * (compact ? smallFontHeight + 5 : smallFontHeight << 1), (compact ? 128 : 190),
                                  smallFontHeight);
                graphics.setColor( -1);
                graphics.drawString(labelTexts[4],
                                    240 - (charWidth << 1) >> 1, 10, 20);
                for (int row = 1; row < itemNames.length; row++) {
                    if ( (row != 2 || !GameState.purchaseFlags[2]) &&
                        (row != 0 || !GameState.levelCleared[currentLevel])) {
                        if (row == 1) {
                            if (GameState.currentLevel >= 2) {
                                itemNames[row] = "";
                            }
                        }
                        graphics.drawString(itemNames[row], xOffset,
                                            yOffset < 60 ? 60 : yOffset + row *
                                            (compact ? smallFontHeight + 5 : smallFontHeight << 1),
                                            20);
                    }
                }
                drawLabels(graphics, 0,1);
                return;
            case 39:
                drawFramedBackground(graphics);
                graphics.drawString(qqMenuLabels[dialogIndex],
                                    (getWidth() -
                                     (charWidth << (dialogIndex == 1 ? 1 : 1))) >> 1, 10,
                                    17);
                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                for (int row = 0; row < bodyLines.length; row++) {
                    graphics.drawString(bodyLines[row], 0, 60 + 20 * row, Graphics.TOP | Graphics.LEFT);
                }
                if (!UpdateConfig.enabled) {
                    graphics.drawString( (new StringBuffer()).append(dialogIndex + 1).
                                        append("/3").toString(),
                                        0,
                                        getHeight() - 40, 20);
                }
                if (dialogIndex == 1) {
                    drawLabels(graphics, 8, 7);
                    return;
                } else {
                    drawLabels(graphics, 6, 7);
                }
                return;
            case 40:
                drawFramedBackground(graphics);
                graphics.drawString("",
                                    (getWidth() - (charWidth << 1)) >> 1, 10, 17);
                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                graphics.drawImage(picture, (getWidth() - picture.getWidth()) >> 1, 60,
                                   20);
                for (int i = 0; i < bodyLines.length; i++) {
                    graphics.drawString(bodyLines[i], 5,
                                        60 + picture.getHeight() + 5 + (20 * i), 20);
                }
                if (bannerReady) {
                    drawLabels(graphics, 5,1);
                } else {
                    drawLabels(graphics, 5,2);
                }
                return;
            case 41:
                graphics.setColor( -1);

                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(0);
                graphics.drawImage(dialog.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (dialog.input.length() != 0) {
                    drawLabels(graphics, 0, 9);
                } else {
                    drawLabels(graphics, 0,1);
                }
                return;
            case 42:
                graphics.setColor( -1);

                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                drawFramedBackground(graphics);

                graphics.drawString("",
                                    (getWidth() - (charWidth << 1)) >> 1, 10,
                                    17);
                graphics.drawString("", 5,
                                    (getHeight() >> 1) -
                                    graphics.getFont().getHeight(), 20);
                graphics.drawString("\u5c06\u6e05\u9664\u6240\u6709\u5df2\u901a\u5173\u8bb0\u5f55", 5, getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u5e76\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff1f", 5,
                                    (getHeight() >> 1) +
                                    graphics.getFont().getHeight(), 20);
                drawLabels(graphics, 0,1);
                return;
            case 46:
                graphics.setColor( -1);
                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                drawFramedBackground(graphics);

                graphics.drawString(qqMenuLabels[7],
                                    (getWidth() - (charWidth << 1)) >> 1, 10,
                                    17);
                int sc = 16711680;
                int un = -1;

                int l = bodyLines.length;

                graphics.setColor(un);
                drawLabels(graphics, 0, 1);
                for (int i = 0; i < bodyLines.length; i++) {
                    graphics.drawString(bodyLines[i], 0, 60 + (smallFontHeight * i), Graphics.TOP | Graphics.LEFT);
                }
                // the selected entry is drawn in red
                graphics.setColor( ( (menuRow == 0) ? sc : un));
                graphics.drawString(qqMenuLabels[3], getWidth() - (charWidth << 2) >> 1,
                                    60 + (smallFontHeight * (l + 1)), 20);

                graphics.setColor( ( (menuRow == 1) ? sc : un));
                graphics.drawString(qqMenuLabels[4], getWidth() - (charWidth << 2) >> 1,
                                    60 + (smallFontHeight * (l + 2)), 20);

                graphics.setColor( ( (menuRow == 2) ? sc : un));
                graphics.drawString(qqMenuLabels[5],
                                    getWidth() - (charWidth << 2) >> 1,
                                    60 + (smallFontHeight * (l + 3)),
                                    20);
                return;
            default:
        }
    }


    public void showStatus() {
        String icon = getText(65);
        icon = icon + (currentLevel + 1);
        String progress = "";
        if (levelBestScores[currentLevel] > 0) {
            progress = "\n" + getText(297) + levelBestScores[currentLevel];
        }
        showDialog(getText(64), icon, getText(131 + (currentLevel << 1)), progress);
    }


    public void drawLevelSelect(Graphics graphics) {
        if (isStageReady()) {
            drawBackground(graphics);
            drawBar(graphics, shakeTimer + 1, currentLevel, 14);
            drawText(graphics, false);
            drawSoftKeys(graphics, 57, 92);
        } else {
            drawBar(graphics, shakeTimer + 1, currentLevel, 14);
        }
    }


    public void drawBar(Graphics graphics, int selected, int slot, int count) {
        int y = 80;
        int x = -((buttonSprites[7]).spanWidth * count >> 1) + 120;
        if (isStageReady()) {
            buttonSprites[6].drawTransformed(graphics, 0, y, 0);
        }
        (leftKeyHeld ? buttonSprites[9] :
         buttonSprites[11]).drawTransformed(graphics, x -
                                            (leftKeyHeld ? buttonSprites[9] :
                                             buttonSprites[11]).spanWidth, y,
                                            0);
        (rightKeyHeld ? buttonSprites[10] :
         buttonSprites[12]).drawTransformed(graphics, x +
                                            (buttonSprites[7]).spanWidth *
                                            count, y, 0);
        if (isStageReady()) {
            for (int i = 0; i < count; i++) {
                int frame;
                if (i == slot) {
                    frame = 13;
                } else if (i < selected) {
                    frame = 8;
                } else {
                    frame = 7;
                }
                buttonSprites[frame].drawTransformed(graphics, x, y, 0);
                x += buttonSprites[frame].spanWidth;
            }
        }
    }


    public void handleLevelSelectKey(int key) {
        showHint = false;
        switch (key) {
            case 1:
            case 2:
                currentLevel = Math.max(0, currentLevel - 1);
                showStatus();
                break;
            case 5:
            case 6:
                if (currentLevel < shakeTimer) {
                    currentLevel++;
                }
                showStatus();
                break;
            case 8:
            case 27:
                if (currentLevel != 0 && GameState.skillPoints < 0) {
                    deathCount = 1;
                    GameState.bonusPoints = 1;
                    GameState.sentCount = 1;
                    GameState.lastLevel = 1;
                    setTextVisibility(true,true);
                    getSpriteLeft(35);
                    loadImages();
                    break;
                }
                if (currentLevel == 1 && GameState.coins < 2) {
                    GameState.sentCount = 2;
                    GameState.lastLevel = 0;
                    setTextVisibility(true,true);
                    getSpriteLeft(35);
                    loadImages();
                    break;
                }
                clearText();
                enterStage(currentLevel);
                break;
            case 29:
                confirmRestart = false;
                clearText();
                getSpriteLeft(2);
                initMenu();
                menuSelect(0, 0);
                break;
        }
    }


    public void drawStatsScreen(Graphics graphics) {
        if (isStageReady()) {
            drawBackground(graphics);
            setLineFont(6);
            drawText(graphics, getText(159), 120, 15, 17);
            setLineFont(2);
            drawText(graphics, getText(statsPage == 2 ? 172 : 173), 120, 55, 17);
            for (int row = 0; row < 3; row++) {
                int y = 75 + 20 * row;
                drawText(graphics, statLabels[row], 25, y, 20);
                drawText(graphics, statValues[row], 165, y, 20);
            }
            int y = 180 + selectedSkill * 20;
            buttonSprites[6].drawTransformed(graphics, 0, y, 0);
        }
        int y = 180 + selectedSkill * 20;
        (leftKeyHeld ? buttonSprites[9] :
         buttonSprites[11]).drawTransformed(graphics, 125 -
                                            (leftKeyHeld ? buttonSprites[9] :
                                             buttonSprites[11]).spanWidth, y,
                                            0);
        (rightKeyHeld ? buttonSprites[10] :
         buttonSprites[12]).drawTransformed(graphics, 125 +
                                            (buttonSprites[8]).spanWidth * 10 -
                                            10, y, 0);
        if (isStageReady()) {
            int betRowY = 145;
            drawText(graphics, getText(163), 25, betRowY, 20);
            drawText(graphics, String.valueOf(betAmount2), 125, betRowY, 20);
            for (int row = 0; row < 4; row++) {
                y = 180 + row * 20;
                drawText(graphics, getText("\u00a4\u00a5\u00a6\u00a7".charAt(row)), 25, y - lineHeight / 3, 20);
                for (int col = 0; col < 10; col++) {
                    Sprite sprite = col < skillLevels[row] ? buttonSprites[8] : buttonSprites[7];
                    sprite.drawTransformed(graphics, 120 + 5 + col * (sprite.spanWidth - 1), y, 0);
                }
            }
            drawSoftKeys(graphics, 57, statsPage == 2 ? 175 : 174);
        }
    }


    public static final void drawKeySequence(Graphics graphics) {
        int sp = (240 - (keyPromptSprites[1].spanWidth * keySequenceLength)) >> 1;
        int sy = ( (visibleHeight) >> 2);
        if (finisherId > 0 && finisherKeysEntered < keySequenceLength) {
            for (int i = 0; i < keySequenceLength; i++) {
                if (keySequence[i] == 0) {
                    break;
                }
                char chip = "\u0002\b\u0000\u0000\u0004\u0006\u0000\u0000".charAt(keySequence[i] - 1);
                if (i < finisherKeysEntered) {
                    chip++;
                }
                Sprite s = keyPromptSprites[chip];
                sp += 3;
                s.drawTransformed(graphics, sp, sy, 0);
                sp += s.spanWidth;
            }
        }
    }


    public static void drawGradient(Graphics graphics, boolean xStep,
                                    int x, int y, int width, int height,
                                    int start, int end) {
        int sr = start & 0xff0000,
            sg = start & 0xff00,
            sb = start & 0xff,
            er = end & 0xff0000,
            eg = end & 0xff00,
            eb = end & 0xff,
            dr = er - sr,
            dg = eg - sg,
            db = eb - sb;
        int stepr = dr == 0 ? 0 : (xStep ? height : width) / (dr >> 16);
        int stepg = dg == 0 ? 0 : (xStep ? height : width) / (dg >> 8);
        int stepb = db == 0 ? 0 : (xStep ? height : width) / (db);
        int adstepr = stepr == 0 && (xStep ? height != 0 : width != 0) ?
                dr / (xStep ? height : width) & 0xFF0000 : 0;
        int adstepg = stepg == 0 && (xStep ? height != 0 : width != 0) ?
                dg / (xStep ? height : width) & 0x00FF00 : 0;
        int adstepb = stepb == 0 && (xStep ? height != 0 : width != 0) ?
                db / (xStep ? height : width) & 0x0000FF : 0;
        int drsign = (stepr < 0) ? -1 : 1,
            dgsign = (stepg < 0) ? -1 : 1,
            dbsign = (stepb < 0) ? -1 : 1;
        int absstepr = drsign * stepr,
            absstepg = dgsign * stepg,
            absstepb = dbsign * stepb;
        int acummstepr = absstepr, acummstepg = absstepg, acummstepb = absstepb;
        for (int dy = 0; dy < (xStep ? height : width); dy++) {
            graphics.setColor(sr | sg | sb);
            graphics.drawLine(x + (xStep ? 0 : dy),
                              y + (xStep ? dy : 0),
                              x + (xStep ? width : dy),
                              y + (xStep ? dy : height));
            if (absstepr == 0) {
                sr += adstepr;
            } else if (--acummstepr == 0) {
                acummstepr = absstepr;
                sr += 65536 * drsign;
            }
            if (absstepg == 0) {
                sg += adstepg;
            } else if (--acummstepg == 0) {
                acummstepg = absstepg;
                sg += 256 * dgsign;
            }
            if (absstepb == 0) {
                sb += adstepb;
            } else if (--acummstepb == 0) {
                acummstepb = absstepb;
                sb += dbsign;
            }
        }
    }


    public static void drawBackground(Graphics graphics) {
        graphics.setColor(921112);
        int height = 320 - buttonSprites[3].spanHeight;
        int topHeight = height * 3 >> 2;
        graphics.fillRect(0, buttonSprites[0].spanHeight, 240, topHeight);
        drawGradient(graphics, true, 0, topHeight, 240, height - topHeight,
                     921112, 9627638);
        for (int i = 0; i < 6; i++) {
            buttonSprites[i].drawTransformed(graphics, 0, i > 2 ? 0 : 0, 0);
        }
    }


    public final void drawHud(Graphics graphics) {
        // The HUD hangs from the screen's bottom edge, below the scene's 303-pixel clip.
        setClipArea(graphics);
        graphics.translate(0, 320);
        Sprite s = hudPanelSprites[27];
        short h = (short) (s.spanHeight + 1);
        // slide the panel in or out
        if (alarmFatal && alarmActive) {
            if (panelY == -1) {
                panelY = h;
            } else if (panelY > 0) {
                panelY -= (16 * frameDelta) >> 8;
                if (panelY < 0) {
                    panelY = 0;
                }
            }
        } else {
            if (panelY < 0 || panelY > h) {
                panelY = -1;
            } else {
                panelY += (16 * frameDelta) >> 8;
            }
        }
        if (panelY >= 0 && !playerDying && screenId != 13) {
            graphics.setColor(485817);
            int len = ( (alarmTimer * s.innerWidth) / alarmDuration);
            s.drawTransformed(graphics, 0, panelY, 0);
            if (panelY > 0) {
                hudDirty = true;
            }
            graphics.fillRect(s.offsetX + s.innerX + s.innerWidth - len,
                              s.offsetY + s.innerY + panelY, len, s.innerHeight);
        }
        if (hudDirty) {
            Sprite ptr = hudPanelSprites[0];

            ptr.drawTransformed(graphics, 0, 0, 0);
            int repeat = (playerHealth << 8) * 22 / maxHealth >> 8;
            int startX = ptr.innerX + ptr.innerWidth;
            for (int i = 0; i < repeat; i++) {
                hudPanelSprites[12].drawTransformed(graphics, startX - 5 * i, 0, 0);
            }
            hudPanelSprites[22].drawTransformed(graphics, 0, 0, 0);
            hudPanelSprites[4].drawTransformed(graphics, 0, 0, 0);
        }
        hudPanelSprites[2].drawTransformed(graphics, 0, 0, 0);

        if (blastTarget < 0) {
            hudPanelSprites[1].drawTransformed(graphics, 0, 0, 0);
            if (combatState == 8) {
                Sprite hpDigit = null;
                if (currentWeapon == 2) {
                    hpDigit = hudPanelSprites[19];
                }
                if (currentWeapon == 3) {
                    hpDigit = hudPanelSprites[20];
                }
                if (currentWeapon == 4) {
                    hpDigit = hudPanelSprites[21];
                }
                if (currentWeapon == 1) {
                    hpDigit = hudPanelSprites[18];
                }
                hpDigit.drawTransformed(graphics, 0, 0, 0);
            }
            if (hudDirty) {
                drawNumber(graphics, String.valueOf(abilityCharges[5]), numberSprites);
                if (screenId != 16) {
                    hudPanelSprites[6].drawTransformed(graphics, 0, 0, 0);
                    hudPanelSprites[10].drawTransformed(graphics, 0, 0, 0);
                    hudPanelSprites[11].drawTransformed(graphics, 0, 0, 0);
                }
            }
        } else if (screenId == 3) {
            hudPanelSprites[(gameClock >> 8 & 1) == 0 ? 24 : 23].drawTransformed(graphics, 0, 0, 0);
            hudPanelSprites[25].drawTransformed(graphics, 0, 0, 0);
            hudPanelSprites[26].drawTransformed(graphics, 0, 0, 0);
        }
        if (hudDirty && screenId != 16) {
            hudPanelSprites[7].drawTransformed(graphics, 0, 0, 0);
            hudPanelSprites[8].drawTransformed(graphics, 0, 0, 0);
        }
        graphics.translate(0, -320);
        hudDirty = false;
    }
 // 当前选中框 x,y,w,h

    public static void drawNumber(Graphics g, String number, Sprite[] digits) {
        int x = 30;
        for (int i = 0; i < number.length(); i++) {
            // Each character must be a digit 0-9, because it is used directly as an index into
            // digits.
            Sprite digit = digits[number.charAt(i) - 48];
            digit.drawTransformed(g, x, -14, 0);
            x += digit.spanWidth + 1;
        }
    }


    /** 电影条 */
    public static void drawLetterbox(Graphics g) {
        g.setColor(0x000000);
        // letterboxHeight is used as the bar height, so the black bars grow inward from the top and
        // bottom edges of the 303-pixel area.
        g.fillRect(0, 0, 240, 0 + letterboxHeight);
        g.fillRect(0, 303 - letterboxHeight, 240, 0 + letterboxHeight);
        g.setColor(0x767676);
        g.drawLine(0, 0 + letterboxHeight, 240, 0 + letterboxHeight);
        g.drawLine(0, 302 - letterboxHeight, 240, 302 - letterboxHeight);
    }


    public void drawTextPanel(Graphics g) {
        setLineFont(2);
        panelSprites[upperPanelSprite].drawTransformed(g, 5, 8, 0);
        if (lines != null) {
            for (int i = 0; i < 3 && i + lineStart <= splitLineIndex; i++) {
                drawText(g, lines[i + lineStart], 51, 9 + lineHeight * i + messageOffsetY, 20);
            }
        }
        // The lower panel is drawn in shifted coordinates, and the shift is undone below so later
        // drawing is unaffected.
        g.translate(0, viewOffsetY + visibleHeight);
        panelSprites[lowerPanelFrame].drawTransformed(g, 194, 8, 0);
        for (int row = 0; row < 3; row++) {
            // While more lines remain past the next three, the lower panel shows the lines that
            // follow the top block. Otherwise it shows the last lines, counted back by
            // textTailOffset.
            int line = lineStart + splitLineIndex + 3 < textLineCount ? lineStart + splitLineIndex + 1 + row : textLineCount - textTailOffset + row;
            if (line < textLineCount) {
                drawText(g, lines[line], 6, 9 + lineHeight * row, 20);
            }
        }
        g.translate(0, -viewOffsetY - visibleHeight);
    }


    public final void bakeTiles() {
        // 组合块展开缓冲，每块 4 个 short
        short[] parts = new short[(tilesetId == 3 ? 163 : 16) << 2];
        // Tiles not flagged as on top are baked in a first pass and flagged tiles in a second
        // pass, so later blits cover earlier ones.
        for (int i = 0; i < decorCount; i++) {
            if (!decorOnTop[i]) {
                bakeTile(sceneSprites, decorTileIds[i], decorX[i], decorY[i], parts);
            }
        }
        for (int i = 0; i < decorCount; i++) {
            if (decorOnTop[i]) {
                bakeTile(sceneSprites, decorTileIds[i], decorX[i], decorY[i], parts);
            }
        }
        for (int i = 0; stairTileIds != null && i < stairTileIds.length; i++) {
            bakeTile(sceneSprites, stairTileIds[i], delayedX[i], delayedY[i], parts);
        }
        // Extra tiles are needed only for baking. Their arrays are dropped here, so a second call
        // bakes none of them.
        delayedY = null;
        delayedX = null;
        stairTileIds = null;
        for (int i = 0; beamX != null && i < beamX.length; i++) {
            bakeTile(sceneSprites, beamSprite[i], beamX[i], beamY[i], parts);
        }
        // The tile arrays are released and gc is requested. After this, bakeTiles cannot be run
        // again unless the tile data is reloaded.
        decorY = null;
        decorX = null;
        decorTileIds = null;
        decorOnTop = null;
        decorCount = 0;
        System.gc();
    }


    public final void bakeTile(Sprite[] sprites, short id, short x, short y, short[] parts) {
        if (id >= 0) {
            addSprite(sprites[id], x, y, 0);
        } else {
            // 负 id 为组合块
            int count = fillAnimSprites(parts, -id, 0);
            for (int i = 0; i < count; i++) {
                int base = i << 2;
                addSprite(sprites[parts[base]], x + parts[base + 1], y + parts[base + 2], 0);
            }
        }
    }


    public final void renderScene(Graphics g) {
        int camX = cameraOriginX;
        int camY = cameraOriginY;
        // Positions are fixed-point with 8 fractional bits, so >> 8 gives whole pixels before the
        // camera origin is subtracted; e.g. playerX 25600 is pixel 100.
        int screenX = (playerX >> 8) - camX;
        int screenY = (playerY >> 8) - camY;
        if (screenShakeTimer > 0) {
            // Bit 7 of the timer picks the sign, so the scene jumps between +2 and -2 pixels each
            // time the timer crosses a multiple of 128.
            shakeOffset = (screenShakeTimer >> 7 & 1) == 0 ? 2 : -2;
            if (shakeVertical) {
                g.translate(0, viewOffsetY + shakeOffset);
            } else {
                g.translate(shakeOffset, viewOffsetY);
            }
        } else {
            g.translate(0, viewOffsetY);
        }
        // The clip is set after translating, so it covers the 240x303 play area in shifted
        // coordinates.
        g.setClip(0, 0, 240, 303);
        drawMap(g);
        if (elevatorFlags != null) {
            for (int n = 0; n < elevatorFlags.length; n++) {
                // Bits 3-5 of the device flags hold the current step and bits 6-8 the step total.
                // The back arrow is drawn only when current > 0, and the forward arrow only when
                // current < total - 1.
                int current = elevatorFlags[n] >> 3 & 7;
                int total = elevatorFlags[n] >> 6 & 7;
                drawSprite(g, -(80 + n), elevatorX[n], elevatorY[n], sceneSprites);
                if (current > 0) {
                    int arrow;
                    if (elevatorArrowDir[n] == 2) {
                        arrow = 35;
                    } else {
                        arrow = 85;
                    }
                    drawSprite(g, arrow, elevatorX[n], elevatorY[n], sceneSprites);
                }
                if (current < total - 1) {
                    int arrow;
                    if (elevatorArrowDir[n] == 1) {
                        arrow = 34;
                    } else {
                        arrow = 33;
                    }
                    drawSprite(g, arrow, elevatorX[n], elevatorY[n], sceneSprites);
                }
                if (elevatorRideDir[n] == 1) {
                    drawSprite(g, 32, elevatorX[n], elevatorY[n], sceneSprites);
                }
                if (elevatorRideDir[n] == 2) {
                    drawSprite(g, 32, elevatorX[n], elevatorY[n] + 7, sceneSprites);
                }
                // A highlight is drawn only when bit 11 is the highest set bit. hitBox still holds
                // the bounds from the drawSprite call just above it, and the box is centred on
                // those bounds.
                if (elevatorFlags[n] >> 11 == 1) {
                    int x = elevatorX[n] - camX + (hitBox[2] >> 1) - 11;
                    int y = elevatorY[n] - camY + (hitBox[3] >> 1);
                    g.setColor(16759315);
                    // Each pulse level adds one rectangle inset 3 pixels further in; e.g. pulse 2
                    // draws sizes 22, 16 and 10.
                    for (int k = 0; k <= elevatorPulse; k++) {
                        int inset = k * 3;
                        g.drawRect(x + inset, y + inset, 22 - (inset << 1), 22 - (inset << 1));
                    }
                }
            }
        }
        if (doorPosX != null) {
            for (int n = 0; n < doorPosX.length; n++) {
                drawSprite(g, -(65 + n), doorPosX[n], doorPosY[n], sceneSprites);
            }
        }
        for (int n = 0; n < propCount; n++) {
            drawSprite(g, propSpriteIds[n], propX[n], propY[n], sceneSprites);
        }
        if (activeTool >= 0 && activeTool != 100) {
            if (toolTargetSprite[toolTargetCell] > 0) {
                Sprite sprite = sceneSprites[toolTargetSprite[toolTargetCell]];
                hitBox[0] = toolTargetX[toolTargetCell] + sprite.offsetX;
                hitBox[1] = toolTargetY[toolTargetCell] + sprite.offsetY;
                hitBox[2] = sprite.spanWidth;
                hitBox[3] = sprite.spanHeight;
            } else {
                getAnimBounds(activeTool == 3 ? blastTargetSprites : sceneSprites, -toolTargetSprite[toolTargetCell], toolTargetX[toolTargetCell], toolTargetY[toolTargetCell], 0, hitBox);
            }
            drawSelectionRing(g);
        }
        // 被推/搬/抓的物体最后绘制
        int held = -1;
        // Held objects are skipped in this loop and drawn after it so they appear on top. Only the
        // last matching index is kept, so if two held indices differ, only one of them is drawn.
        for (int n = 0; toolTargetSprite != null && n < toolTargetSprite.length; n++) {
            if (n != slidingCell && n != fallingCell && n != blastTarget) {
                drawSprite(g, toolTargetSprite[n], toolTargetX[n], toolTargetY[n], toolTargetSprite[n] == -52 ? blastTargetSprites : sceneSprites);
            } else {
                held = n;
            }
        }
        if (held >= 0) {
            drawSprite(g, toolTargetSprite[held], toolTargetX[held], toolTargetY[held], toolTargetSprite[held] == -52 ? blastTargetSprites : sceneSprites);
        }
        if (switchX != null) {
            for (int n = 0; n < switchX.length; n++) {
                drawSprite(g, switchSprite, switchX[n], switchY[n] + (tilesetId == 1 ? 33 : 0), sceneSprites);
                // The overlay and selection are drawn only when bits 10 and up of switchFlags are set
                // and the overlay is on screen.
                if (switchFlags[n] >> 10 != 0 && drawSprite(g, switchArmedSprite, switchX[n], switchY[n] + (tilesetId == 1 ? 33 : 0), sceneSprites)) {
                    if (switchSprite >= 0) {
                        Sprite sprite = sceneSprites[switchSprite];
                        hitBox[0] = switchX[n] + sprite.offsetX;
                        hitBox[1] = switchY[n] + sprite.offsetY;
                        hitBox[2] = sprite.spanWidth;
                        hitBox[3] = sprite.spanHeight;
                    } else {
                        // The 22 + 11 added here equals the 33 shift that tilesetId 1 uses when
                        // drawing the box. For other map types the selection box is therefore 33
                        // pixels lower than the box itself.
                        getAnimBounds(sceneSprites, -switchSprite, switchX[n], switchY[n] + 22 + 11, 0, hitBox);
                    }
                    drawSelectionRing(g);
                }
            }
        }
        for (int n = 0; bombX != null && n < bombX.length; n++) {
            drawSprite(g, -(90 + n), bombX[n], bombY[n], bombSprites);
        }
        if (markerActive) {
            drawSprite(g, -4, exitMarkerX, exitMarkerY, markerSprites);
        }
        for (int n = 0; beamX != null && n < beamX.length; n++) {
            // A beam is drawn only when bit 27 is set. Bit 28 picks horizontal over vertical, and
            // any value in bits 7-16 makes the beam blue instead of red.
            if ((beamFlags[n] & 0x8000000) != 0 && inView(beamX[n], beamY[n], beamX[n] + beamLength[n], beamY[n] + beamLength[n])) {
                int color;
                if ((beamFlags[n] >> 7 & 0x3ff) != 0) {
                    color = 255;
                } else {
                    color = 16711680;
                }
                if ((beamFlags[n] & 0x10000000) != 0) {
                    // 横向光束
                    int x = beamX[n] - camX + sceneSprites[beamSprite[n]].spanWidth;
                    int y = beamY[n] - camY + (sceneSprites[beamSprite[n]].spanHeight >> 1);
                    g.setColor(color);
                    g.drawLine(x, y - 1, x + beamLength[n], y - 1);
                    g.drawLine(x, y + 1, x + beamLength[n], y + 1);
                    // Adding 0x00FF00 gives the centre line a green component, so red becomes
                    // yellow and blue becomes cyan.
                    g.setColor(color + 65280);
                    g.drawLine(x, y, x + beamLength[n], y);
                } else {
                    // 纵向光束
                    int x = beamX[n] - camX + (sceneSprites[beamSprite[n]].spanWidth >> 1);
                    int y = beamY[n] - camY + sceneSprites[beamSprite[n]].spanHeight;
                    g.setColor(color);
                    g.drawLine(x - 1, y, x - 1, y + beamLength[n]);
                    g.drawLine(x + 1, y, x + 1, y + beamLength[n]);
                    g.setColor(color + 65280);
                    g.drawLine(x, y, x, y + beamLength[n]);
                }
            }
        }
        if (!weaponHidden && combatState == 8 && currentWeapon == 4 && abilityTimer == 0 && actionId != 16) {
            drawRifleAimLine(g);
        }
        if (playerState == 14 || playerState == 15) {
            drawGrappleLine(g);
        }
        drawPlayer(g, screenX, screenY);
        byte focused = -1;
        // Actors are drawn in activeActors sequence. The last one flagged with 0x10080000 is saved
        // so it can be drawn again above the scope bars.
        for (int n = 0; n < activeCount; n++) {
            byte actor = activeActors[n];
            if ((actorFlags[actor] & 0x10080000) != 0) {
                focused = actor;
            }
            if ((actorFlags[actor] & 0x4000000) == 0) {
                int x = (actorX[actor] >> 8) - camX;
                int y = (actorY[actor] >> 8) - camY;
                if (inView(getActorBounds(actor))) {
                    drawComposite(g, getActorSprites(actorKind[actor]), 6 + actor, x, y, (actorFlags[actor] & 1) != 0 ? 0 : 2);
                    if (actorState[actor] != 7) {
                        drawHealthBar(g, actor, x, y);
                        if ((actorFlags[actor] & 0x10000) != 0) {
                            // The alert countdown runs inside the draw pass, so it only advances
                            // while the actor is on screen and not in action 7.
                            actorAlertTimers[actor] -= frameDelta;
                            if (actorAlertTimers[actor] > 0) {
                                // 头顶惊叹号
                                g.setColor(16711680);
                                g.fillRect(x - 2, y - 60 - 10, 1, 2);
                                g.fillRect(x - 3, y - 60 - 20, 3, 8);
                            } else {
                                actorFlags[actor] &= ~0x10000;
                                // When a type 5 actor's alert expires in state 0 and the game is
                                // not already over, the stage ends. skillPoints is decremented only
                                // for uncleared stages other than stage 0.
                                if (actorKind[actor] == 5 && actorHomeState[actor] == 0 && endTimer == 0) {
                                    if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                                        GameState.skillPoints--;
                                    }
                                    endAlarm();
                                    GameState.bonusPoints = 1;
                                    handlePlayerDeath();
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int n = 0; pickupItems != null && n < itemSlotCount; n++) {
            if (pickupItems[n] != -100) {
                drawSprite(g, pickupItems[n] < 0 ? -(100 + n) : pickupItems[n], pickupItemX[n], pickupItemY[n], pickupSprites);
            }
        }
        if (scopeBarsShown) {
            // 瞄准镜：上下黑边随过渡收放
            int top = screenY - 80;
            int bottom = screenY + 20;
            // The margin is the smaller of the space above and below the player window, each
            // halved. Note that >> binds looser than -, so the second term is (320 - bottom) >> 1.
            int margin = Math.min(top >> 1, 320 - bottom >> 1);
            int barTop = top - margin;
            int barBottom = bottom + margin;
            // The transition is scaled to 128. The magnitude sets how far the bars move toward 0
            // and 268: a negative transition and a positive one of the same size give mirrored bar
            // positions.
            if (scopeTransition < 0) {
                barTop = -1 * scopeTransition * barTop >> 7;
                barBottom += (128 - -1 * scopeTransition) * (268 - barBottom) >> 7;
            } else if (scopeTransition > 0) {
                barTop = (128 - scopeTransition) * barTop >> 7;
                barBottom += scopeTransition * (268 - barBottom) >> 7;
            }
            g.setColor(0);
            g.fillRect(0, 0, 240, barTop);
            g.fillRect(0, barBottom, 240, 303 - barBottom);
            // Scanlines are drawn only once the transition has settled at 0.
            if (scopeTransition == 0) {
                g.setColor(16711680);
                for (int line = barTop; line < barBottom; line += 2) {
                    g.drawLine(0, line, 240, line);
                }
            }
            // The player is drawn again so it stays visible above the black bars.
            drawPlayer(g, screenX, screenY);
            if (focused >= 0) {
                int x = (actorX[focused] >> 8) - camX;
                int y = (actorY[focused] >> 8) - camY;
                drawComposite(g, getActorSprites(actorKind[focused]), 6 + focused, x, y, (actorFlags[focused] & 1) != 0 ? 0 : 2);
            }
        }
        if (actionId == 31) {
            drawComposite(g, headerSprites, 3, screenX, screenY, facingRight ? 0 : 2);
        }
        if (finisherId > 0) {
            drawKeySequence(g);
        }
        if (effectIds != null && effectIndex >= 0) {
            // Particle arrays are assumed to hold at least 200 entries. A particle is drawn only
            // when it has a frame and its delay has run out.
            for (int n = 0; n < 200; n++) {
                if (effectIds[n] > 0 && effectDelays[n] <= 0) {
                    drawSprite(g, -effectIds[n], effectXs[n], effectYs[n], effectSprites);
                }
            }
        }
        // This undoes the translate applied at the top of renderScene, using the same shakeOffset,
        // so the HUD below is drawn unshifted. The timer is decremented only after both translates
        // have used it, so the two always match.
        if (screenShakeTimer > 0) {
            screenShakeTimer -= frameDelta;
            if (shakeVertical) {
                g.translate(0, -viewOffsetY - shakeOffset);
            } else {
                g.translate(-shakeOffset, -viewOffsetY);
            }
        } else {
            g.translate(0, -viewOffsetY);
        }
        if (messageType != 0) {
            setLineFont(2);
            String text = null;
            if (messageType == 2) {
                // levelGoalMask >> 9 is shown as the time value; e.g. 5120 shows as 10.
                text = new StringBuffer(getText(currentLevel == 4 ? 187 : 186)).append(abilityCharges[10]).append(getText(75)).append(levelGoalMask >> 9).toString();
            } else if (messageType == 8) {
                text = new StringBuffer(getText(189)).append(abilityCharges[10]).append(getText(75)).append(levelGoalMask >> 9).toString();
            } else if (messageType == 3) {
                if (abilityCharges[11] > 0) {
                    text = new StringBuffer(getText(currentLevel == 5 ? 184 : 185)).append(abilityCharges[11]).toString();
                } else {
                    text = getText(188);
                }
            } else if (messageType >= 4 && messageType <= 7) {
                text = new StringBuffer(getText(194)).append(getText(190 + messageType - 4)).toString();
            } else if (messageType >= 9 && messageType <= 12) {
                text = fillPlaceholder(getText(195), getText(190 + messageType - 9));
            } else if (messageType == 13) {
                text = getText(295);
                setLineFont(5);
                drawText(g, "\u656c\u8bf7\u7559\u610f\u7eed\u96c6.",
                        120 - (measureString("\u656c\u8bf7\u7559\u610f\u7eed\u96c6.") >> 1), 160 + font.getHeight(), 20);
            }
            // Message 13 is centred at y 160, and other messages are drawn at y 80.
            drawText(g, text, 120 - (measureString(text) >> 1), 320 >> (messageType == 13 ? 1 : 2), 20);
        }
    }


    public void drawPlayer(Graphics g, int x, int y) {
        if (!playerInColumn) {
            drawComposite(g, playerBodySprites, 0, x, y, facingRight ? 0 : 2);
            if (!weaponHidden && (combatState == 8 || weaponForced)) {
                Sprite[] weaponSprites;
                // Weapon type 1, or a forced weapon, always uses the first sprite set. Any type
                // other than 1, 2 or 3 falls through to the fourth set.
                if (currentWeapon != 1 && !weaponForced) {
                    if (currentWeapon == 2) {
                        weaponSprites = weaponSpritesSecond;
                    } else if (currentWeapon == 3) {
                        weaponSprites = weaponSpritesThird;
                    } else {
                        weaponSprites = rifleSprites;
                    }
                } else {
                    weaponSprites = weaponSpritesFirst;
                }
                drawComposite(g, weaponSprites, 2, x, y, facingRight ? 0 : 2);
            }
        }
    }


    /** 负 id 为组合块；返回是否在屏幕内并已绘制 */
    public boolean drawSprite(Graphics g, int id, int x, int y, Sprite[] sprites) {
        boolean composite = false;
        Sprite sprite = null;
        if (id < 0) {
            composite = true;
            getAnimBounds(sceneSprites, -id, x, y, 0, hitBox);
            // Composite bounds are written into the shared hitBox, which callers read after this
            // returns.
            if (!inView(hitBox)) {
                return false;
            }
        } else {
            sprite = sprites[id];
            if (!inView(x + sprite.offsetX, y + sprite.offsetY, sprite.spanWidth, sprite.spanHeight)) {
                return false;
            }
        }
        int screenX = x - cameraOriginX;
        int screenY = y - cameraOriginY;
        if (composite) {
            drawComposite(g, sprites, -id, screenX, screenY, 0);
        } else {
            sprite.drawTransformed(g, screenX, screenY, 0);
        }
        return true;
    }


    public static void drawSelectionRing(Graphics g) {
        int passes = 2;
        int pulse = selectionPulse;
        // A pulse of 0 draws a single ring. A pulse of 4 is drawn as a single ring at pulse 3. Any
        // other value draws two rings, an outer one and one a step inside it.
        if (selectionPulse == 0) {
            passes = 1;
        }
        if (selectionPulse == 4) {
            pulse--;
            passes = 1;
        }
        for (int n = 0; n < passes; n++) {
            // Each pulse step widens the box by 2 pixels on every side; e.g. pulse 1 on the first
            // pass spreads it by 4.
            int left = hitBox[0] - cameraOriginX - (1 - n + pulse << 1);
            int top = hitBox[1] - cameraOriginY - (1 - n + pulse << 1);
            int right = left + hitBox[2] + (1 - n + pulse << 2);
            int bottom = top + hitBox[3] + (1 - n + pulse << 2);
            g.setColor(12320699);
            g.drawLine(left, top, left, top);
            g.setColor(65280);
            g.drawLine(left, top + 1, left, bottom);
            g.setColor(8322686);
            g.drawLine(left + 1, top, right, top);
            g.setColor(1711331328);
            g.drawLine(right, top + 1, right, bottom - 1);
            g.setColor(107265);
            g.drawLine(left + 1, bottom, right, bottom);
        }
    }


    public static void drawHealthBar(Graphics g, int actor, int x, int y) {
        g.setColor(0);
        g.drawRect(x - 15 - 1, y - 66, 31, 3);
        // The fill is scaled to 30 pixels of the maximum health for the actor's type; e.g. 50 of
        // 100 health gives 15. If the maximum for that type is 0, this division throws.
        int fill = actorHealth[actor] * 30 / kindMaxHealth[actorKind[actor]];
        g.setColor(16711680);
        g.fillRect(x - 15, y - 66 + 1, fill, 2);
    }


    public static void drawGrappleLine(Graphics g) {
        g.setColor(0x666633);
        int x1 = (playerX >> 8) - cameraOriginX;
        int y1 = (playerY >> 8) - 40 - cameraOriginY;
        g.drawLine(x1 - 1, y1, targetX - cameraOriginX - 1, grappleTargetY - cameraOriginY);
        g.drawLine(x1, y1, targetX - cameraOriginX, grappleTargetY - cameraOriginY);
    }


    public final void drawRifleAimLine(Graphics g) {
        // Folds a negative angle into 0..359 for the cosine and sine lookups, so an angle of -30
        // becomes 330; the signed angle is still used below to choose the start height.
        int a = angle >= 0 ? angle : 360 + angle;
        getAnimBounds(rifleSprites, 2, playerX >> 8, playerY >> 8, facingRight ? 0 : 2, hitBox);
        // A one-pixel-wide or one-pixel-high box from rifleSprites means no usable muzzle
        // position, so nothing is drawn.
        if (hitBox[2] == 1 || hitBox[3] == 1) {
            return;
        }
        // The line starts at the front edge of the player's box: the right edge when facing right,
        // the left edge otherwise. The shift binds after the addition, so this is (x + width) <<
        // 8.
        int lineX = facingRight ? hitBox[0] + hitBox[2] << 8 : hitBox[0] << 8;
        int lineY;
        // Within 27 degrees of level the line starts at mid-height. A steeper upward aim starts at
        // the top of the box and a steeper downward aim at the bottom.
        if (Math.abs(angle) < 27) {
            lineY = hitBox[1] + (hitBox[3] >> 1) << 8;
        } else {
            lineY = angle <= -27 ? hitBox[1] << 8 : hitBox[1] + hitBox[3] << 8;
        }
        int x = lineX;
        int y = lineY;
        int rxEnd = x >> 8;
        int ryEnd = y >> 8;
        // rxStart and ryStart stay fixed as the screen-space start of the line, while rxEnd and
        // ryEnd track the last world point that passed every test.
        int rxStart = rxEnd - cameraOriginX;
        int ryStart = ryEnd - cameraOriginY;
        int rxCur = rxStart;
        int ryCur = ryStart;
        // The horizontal step is negated when facing left, so the same angle mirrors across the
        // player.
        int dx = 5 * cosine(a) * (facingRight ? 1 : -1);
        int dy = 5 * sine(a);
        g.setColor(0xff7f00);
        // Step along the aim line until it leaves the open area, meets a bubble or meets a unit
        while (rxEnd - cameraOriginX < 240) {
            int cellIdx = tileIndexAt(rxEnd, ryEnd);
            // Out-of-range cell indices read as 0, which has the open bit clear, so the walk stops
            // at the map edge instead of indexing past mapTileFlags.
            int cellVal = cellIdx >= 0 && cellIdx <= gridCount - 1 ? mapTileFlags[cellIdx] : 0;
            // Bit 0x100000 marks a cell the line may pass through. The walk ends at the first cell
            // without it.
            if ((cellVal & 1048576) == 0) {
                break;
            }
            // Bit 0x80000 marks a cell that holds a bubble. aimedSwitchIndex keeps the index of
            // the bubble the line touches, or -1 once the line moves over a cell without one.
            if ((cellVal & 524288) != 0) {
                int k = indexOfShort(switchTiles, cellIdx);
                if ((switchFlags[k] & 1024) != 0) {
                    // A negative switchSprite encodes its sprite type as -switchSprite - 30, so -31
                    // selects type 1.
                    int type = switchSprite < 0 ? -switchSprite - 30 : switchSprite;
                    // The bubble's hit box is widened by one pixel on each side to its sprite's
                    // span, so a line grazing the edge still counts.
                    hitBox[0] = switchX[k] - 1;
                    hitBox[1] = switchY[k];
                    hitBox[2] = sceneSprites[type].spanWidth + 2;
                    hitBox[3] = sceneSprites[type].spanHeight;
                    if (contains(rxEnd, ryEnd, hitBox)) {
                        aimedSwitchIndex = k;
                        break;
                    }
                }
            } else {
                aimedSwitchIndex = -1;
            }
            // hitIndex and headshot are cleared on every step, so they describe only the point
            // where the walk stops.
            hitIndex = -1;
            headshot = false;
            for (int u = 0; u < activeCount; u++) {
                byte id = activeActors[u];
                // Actors in state 7 or 8 are skipped, so the line passes through them.
                if (actorState[id] == 7 || actorState[id] == 8) {
                    continue;
                }
                int[] coords = getActorBounds(id);
                if (contains(rxEnd, ryEnd, coords)) {
                    hitIndex = id;
                    // A hit within 16 pixels of the actor's top turns the rest of the line red and
                    // sets headshot.
                    if (ryEnd - coords[1] < 16) {
                        g.setColor(0xff0000);
                        headshot = true;
                    }
                    break;
                }
            }
            if (hitIndex > -1) {
                break;
            }
            x += dx;
            y += dy;
            rxCur = (x >> 8) - cameraOriginX;
            ryCur = (y >> 8) - cameraOriginY;
            // The walk stops once the next point leaves the 240x320 screen. The end point is then
            // the first off-screen step, and rxEnd and ryEnd keep the last point inside.
            if (rxCur < 0 || rxCur > 240 || ryCur < 0 || ryCur > 320) {
                break;
            }
            rxEnd = x >> 8;
            ryEnd = y >> 8;
        }
        // The line runs from the start to the last stepped point, including the step that ended
        // the walk by leaving the screen.
        g.drawLine(rxStart, ryStart, rxCur, ryCur);
    }


    /**
     * Draws a row of total cells centred horizontally, with its bottom at y = 310. Nothing is
     * drawn when filled exceeds total.
     */
    public static final void drawSlotBar(Graphics g, int filled, int total, boolean fillMode) {
        if (filled <= total) {
            int cellHeight = 7;
            // Screen 12 draws cells at half height (7 >> 1 = 3) and in red tones instead of white
            // and grey.
            if (screenId == 12) {
                cellHeight >>= 1;
            }

            int cellWidth = 5;
            int gap = 2;
            int frameHeight = cellHeight + (gap << 1) - 1;
            int frameY = 310 - frameHeight;
            // With 20 cells the frame is 20*5 + 21*2 - 1 = 141 pixels wide, giving frameX = (240 -
            // 141) >> 1 = 49.
            int frameWidth = total * cellWidth + (total + 1) * gap - 1;
            int frameX = 240 - frameWidth >> 1;
            g.setColor(-3355444);
            g.drawRect(frameX, frameY, frameWidth, frameHeight);
            g.setColor(screenId != 12 ? -1 : 16711680);
            int barCellY = frameY + gap;
            int barCellX = frameX + gap;
            int cell;
            // In fill mode the first filled cells are solid and the rest dark. Otherwise every
            // cell is dark except index filled, which is highlighted as a single marker.
            if (fillMode) {
                for (cell = 0; cell < filled; cell++) {
                    g.fillRect(barCellX, barCellY, cellWidth, cellHeight);
                    barCellX += cellWidth + gap;
                }
            }

            g.setColor(screenId != 12 ? -10921648 : 4456448);
            for (cell = fillMode ? filled : 0; cell < total; cell++) {
                if (!fillMode) {
                    g.setColor(cell == filled ? -1 : -10921648);
                }

                g.fillRect(barCellX, barCellY, cellWidth, cellHeight);
                barCellX += cellWidth + gap;
            }
        }

    }


    public static final void drawSplashImage(Graphics g) {
        // Screen 0 shows the image only while blinking is set and a plain white fill otherwise.
        // Other screens always try the image and draw nothing when it is null.
        if (screenId != 0 || splashReady) {
            Image background = splashImage;
            if (background != null) {
                g.setColor(-16777216);
                g.fillRect(0, 0, 240, 320);
                int margin = 15;
                int baseY = 320 - background.getHeight();
                int offset = screenId == 0 ? margin : 0;
                int x = 240 - background.getWidth() >> 1;
                // The shift binds after the subtraction, so the image is centred vertically. On
                // screen 0 it is lifted a further 15 / 2 pixels.
                int y = baseY - offset >> 1;
                g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        }

    }


    /**
     * Builds one display line per entry of currentMenuItems, appending the current option value to
     * option labels 13, 14 and 15. It also records where a line overflows menuTextWidth pixels so it
     * can be scrolled.
     */
    public final void buildTextLines() {
        setLineFont(6);

        menuItemTexts = new String[menuItemCount];
        menuLineOverflow = new short[menuItemCount];
        marqueeFlag = false;

        for (int line = 0; line < menuItemCount; line++) {
            short textId = currentMenuItems[line];
            String text = getText(textId);
            int suffixId;
            if (textId == 13) {
                suffixId = vibrationLevel == 0 ? 17 : (vibrationLevel == 1 ? 18 : 19);
                text = new StringBuffer().append(text).append(getText(suffixId)).toString();
            } else if (textId == 14) {
                suffixId = hintsEnabled ? 16 : 17;
                text = new StringBuffer().append(text).append(getText(suffixId)).toString();
            } else if (textId == 15) {
                if (difficultySetting == 0) {
                    suffixId = 20;
                } else if (difficultySetting == 1) {
                    suffixId = 21;
                } else {
                    suffixId = 22;
                }

                text = new StringBuffer().append(text).append(getText(suffixId)).toString();
            }

            menuItemTexts[line] = text;
            // Menu modes 4 and 5 draw every line in full, so overflow is measured only in the
            // other modes.
            if (menu != 5 && menu != 4) {
                int length = text.length();
                int width = 0;

                // Remember where the line gets too wide so it can be scrolled
                for (int ch = 0; ch < length; ch++) {
                    width += measureChar(text.charAt(ch));
                    if (width > menuTextWidth) {
                        // Stores the index of the last character that still fits. A line whose
                        // second character already overflows stores 0, which reads the same as a
                        // line that fits.
                        menuLineOverflow[line] = (short) (ch - 1);
                        marqueeFlag = true;
                        break;
                    }
                }
            }
        }


        // A combo reset is triggered only when at least one line overflowed.
        if (marqueeFlag) {
            resetTextScroll();
        }

    }


    public final void drawMainMenu(Graphics g) {
        int listY;
        int idx;
        int i;
        if (menu != 4 && menu != 5) {
            if (isStageReady()) {
                for (i = 0; i < 8; i++) {
                    mainMenuSprites[i].drawTransformed(g, 0, 0, 0);
                }

                for (i = 3; i < 6; i++) {
                    buttonSprites[i].drawTransformed(g, 0, 0, 0);
                }

                drawSoftKeys(g, 25, menu == 0 ? 11 : 12);
            }

            // listScrollTimer > 0 means the list is still animating, so the wheel is redrawn every frame
            // until it settles.
            if (isStageReady() || listScrollTimer > 0) {

                int xl = mainMenuSprites[5].offsetX + (mainMenuSprites[5].spanWidth >> 3);
                listY = mainMenuSprites[5].offsetY + mainMenuSprites[5].innerY;
                idx = 0;
                if (pendingMenuMove == 0) {
                    mainMenuSprites[2].drawTransformed(g, 0, 0, 0);
                    mainMenuSprites[3].drawTransformed(g, 0, 0, 0);
                    mainMenuSprites[6].drawTransformed(g, 0, 0, 0);
                    mainMenuSprites[7].drawTransformed(g, 0, 0, 0);

                    for (i = 0; i < 3; i++) {
                        int x = xl + (i - 1) * 8;
                        int y = listY + (i - 1) * 25;
                        setLineFont(i == 1 ? 6 : 1);
                        // The list wraps around: the line before the first is the last. This
                        // single correction is enough because i - 1 is only -1..2 away from a
                        // valid index.
                        int line = menuIndex - 1 + i;
                        if (line < 0) {
                            line += menuItemCount;
                        }

                        if (line >= menuItemCount) {
                            line -= menuItemCount;
                        }

                        // The selected line, when it overflows, shows only the
                        // scrollShift..marqueeSliceEnd slice, which the scroll logic advances.
                        if (menuLineOverflow[line] != 0 && line == menuIndex) {
                            drawText(g, menuItemTexts[line].substring(scrollShift, marqueeSliceEnd), x, y, 20);
                        } else {
                            drawText(g, menuItemTexts[line], x, y, 20);
                        }
                    }
                } else {
                    int clipHeight;
                    if (pendingMenuMove == 1) {
                        mainMenuSprites[2].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[3].drawTransformed(g, 0, 0, 0);
                        clipHeight = mainMenuSprites[2].spanHeight + mainMenuSprites[3].spanHeight + mainMenuSprites[5].spanHeight;
                        g.setClip(mainMenuSprites[2].offsetX, mainMenuSprites[2].offsetY, mainMenuSprites[2].spanWidth, clipHeight);

                        for (i = 0; i < 4; i++) {
                            setLineFont(1);
                            int timer = listScrollTimer;
                            // listScrollTimer counts down from 128. The rows slide from one 25-pixel row
                            // below toward their resting place, so at 64 they are half a row off.
                            int y = listY + i * 25 - ((128 - timer) * 25 >> 7);
                            int line = menuIndex - 1 + i;
                            if (line < 0) {
                                line += menuItemCount;
                            }

                            if (line >= menuItemCount) {
                                line -= menuItemCount;
                            }

                            drawText(g, menuItemTexts[line], xl + (i - 1) * 8 - ((128 - timer) * 8 >> 7), y, 20);
                        }

                        mainMenuSprites[5].drawTransformed(g, 0, 0, 0);
                        setLineFont(6);
                        // The highlight is revealed top-down in proportion to listScrollTimer -
                        // frameDelta over 256.
                        clipHeight = (listScrollTimer - frameDelta) * mainMenuSprites[5].spanHeight >> 8;
                        g.setClip(mainMenuSprites[5].offsetX, mainMenuSprites[5].offsetY, mainMenuSprites[5].spanWidth, clipHeight);
                        drawText(g, menuItemTexts[menuIndex], xl, listY + 25, 20);
                        clipHeight = mainMenuSprites[2].spanHeight + mainMenuSprites[3].spanHeight + mainMenuSprites[5].spanHeight;
                        g.setClip(mainMenuSprites[2].offsetX, mainMenuSprites[2].offsetY, mainMenuSprites[2].spanWidth, clipHeight);
                        mainMenuSprites[6].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[9].drawTransformed(g, 0, 0, 0);
                    } else {
                        mainMenuSprites[2].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[3].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[5].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[8].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[7].drawTransformed(g, 0, 0, 0);
                        clipHeight = mainMenuSprites[2].spanHeight + mainMenuSprites[3].spanHeight + mainMenuSprites[5].spanHeight;
                        g.setClip(mainMenuSprites[2].offsetX, mainMenuSprites[2].offsetY, mainMenuSprites[2].spanWidth, clipHeight);

                        for (i = 0; i < 4; i++) {
                            setLineFont(1);
                            int timer = listScrollTimer;
                            int y = listY + i * 25 - (timer * 25 >> 7);
                            // The opposite scroll direction starts one line earlier and slides the
                            // rows the other way.
                            int line = menuIndex - 2 + i;
                            if (line < 0) {
                                line += menuItemCount;
                            }

                            if (line >= menuItemCount) {
                                line -= menuItemCount;
                            }

                            drawText(g, menuItemTexts[line], xl + (i - 1) * 8 - (timer * 8 >> 7), y, 20);
                        }

                        mainMenuSprites[5].drawTransformed(g, 0, 0, 0);
                        setLineFont(6);
                        // The highlight here is clipped from the bottom up, less 5 pixels.
                        clipHeight = (listScrollTimer * mainMenuSprites[5].spanHeight >> 8) - 5;
                        g.setClip(mainMenuSprites[5].offsetX, mainMenuSprites[5].offsetY + (mainMenuSprites[5].spanHeight - clipHeight), mainMenuSprites[5].spanWidth, clipHeight);
                        drawText(g, menuItemTexts[menuIndex], xl, listY + 25, 20);
                        mainMenuSprites[8].drawTransformed(g, 0, 0, 0);
                        mainMenuSprites[7].drawTransformed(g, 0, 0, 0);
                    }
                }

            }
        } else {
            if (isStageReady()) {
                drawBackground(g);
                drawMenuList(g);
                i = menu != 0 && menu != 5 ? 12 : 11;
                drawSoftKeys(g, 25, i);
            }

        }
    }


    public static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        int right = x + width;
        g.setColor(987934);
        g.drawLine(x, y, x + 1, y);
        g.drawLine(right - 1, y, right, y);
        g.setColor(1057072);
        g.drawLine(x + 2, y, x + 3, y);
        g.drawLine(right - 3, y, right - 2, y);
        g.setColor(1192517);
        g.drawLine(x + 4, y, x + 5, y);
        g.drawLine(right - 5, y, right - 4, y);
        g.setColor(1327953);
        g.drawLine(x + 6, y, x + 7, y);
        g.drawLine(right - 7, y, right - 6, y);
        g.setColor(1393512);
        g.drawLine(x + 8, y, right - 8, y);
        g.setColor(2128015);
        g.fillRect(x + 8, y + 1, width - 16, height - 1);
        g.setColor(988705);
        g.fillRect(x, y + 1, 2, height - 1);
        g.fillRect(right - 2, y + 1, 2, height - 1);
        g.setColor(1257019);
        g.fillRect(x + 2, y + 1, 2, height - 1);
        g.fillRect(right - 4, y + 1, 2, height - 1);
        g.setColor(1591900);
        g.fillRect(x + 4, y + 1, 2, height - 1);
        g.fillRect(right - 6, y + 1, 2, height - 1);
        g.setColor(1926778);
        g.fillRect(x + 6, y + 1, 2, height - 1);
        g.fillRect(right - 8, y + 1, 2, height - 1);
        y += height;
        g.setColor(1055012);
        g.drawLine(x, y, x + 1, y);
        g.drawLine(right - 1, y, right, y);
        g.setColor(1522247);
        g.drawLine(x + 2, y, x + 3, y);
        g.drawLine(right - 3, y, right - 2, y);
        g.setColor(1991282);
        g.drawLine(x + 4, y, x + 5, y);
        g.drawLine(right - 5, y, right - 4, y);
        g.setColor(2525339);
        g.drawLine(x + 6, y, x + 7, y);
        g.drawLine(right - 7, y, right - 6, y);
        g.setColor(2859702);
        g.drawLine(x + 8, y, right - 8, y);
    }


    /**
     * On a win this only sets up the transition on screen 16, with a ball kind chosen per level
     * and messageBodyTextId placed one above pendingMessageTextId. Only a loss ends the round at once.
     */
    public final void endLevel(boolean won) {
        if (won) {
            nextScreenId = 11;

            screenId = 16;
            upperPanelSprite = 1;
            lowerPanelFrame = 0;
            // Level 3 sets subkind 2 with kind 0 here; its kind is not touched by the chain below.
            pendingMessageTextId = 255 + (currentLevel << 1);
            if (currentLevel == 3) {
                upperPanelSprite = 0;
                lowerPanelFrame = 2;
            }

            if (currentLevel == 4) {
                upperPanelSprite = 3;
            } else if (currentLevel == 6) {
                upperPanelSprite = 0;
                lowerPanelFrame = 1;
            } else if (currentLevel == 7) {
                upperPanelSprite = 3;
            } else if (currentLevel == 8) {
                upperPanelSprite = 3;
            } else if (currentLevel == 9) {
                upperPanelSprite = 3;
            } else if (currentLevel == 10) {
                upperPanelSprite = 3;
            } else if (currentLevel == 11) {
                upperPanelSprite = 5;
            } else if (currentLevel == 13) {
                nextScreenId = 22;
                upperPanelSprite = 5;
            }

            messageBodyTextId = pendingMessageTextId + 1;
        } else {
            endRound(won);
        }

    }


    public final void endRound(boolean won) {
        stateTimer = 0;
        screenId = 11;
        screenStep = 1;
        roundWon = won;
        // Slot 0 of the tally is a time bonus, minutes * 60 + secondsTens * 10 + secondsUnits, floored
        // at 0. For 2, 3 and 5 that gives 155.
        tallyCounts[0] = (short) Math.max(0, minutes * 60 + secondsTens * 10 + secondsUnits);
        roundScore = 0;

        int i;
        for (i = 0; i < 9; i++) {
            // Each of the 9 tally rows is count times weight, and the total is doubled per
            // difficulty step through the shift. The per-row text shows the unshifted product.
            roundScore += tallyCounts[i] * tallyWeights[i] << difficultySetting;
            tallyTexts[i] = String.valueOf(tallyCounts[i] * tallyWeights[i]);
        }

        tallyTexts[9] = String.valueOf(roundScore);
        if (won) {
            totalBestScore = 0;

            // Sums the best scores of every unlocked level, at most 14. The current level's best
            // is replaced when the new total beats it, and newRecord records that.
            for (i = 0; i < Math.min(shakeTimer + 1, 14); i++) {
                if (currentLevel == i) {
                    newRecord = roundScore > levelBestScores[i];
                    levelBestScores[i] = newRecord ? (short) roundScore : levelBestScores[i];
                    totalBestScore += newRecord ? roundScore : levelBestScores[i];
                } else {
                    totalBestScore += levelBestScores[i];
                }
            }

            tallyTexts[10] = String.valueOf(totalBestScore);
            ++currentLevel;
            // Unlocks the next level, capped at 13.
            if (currentLevel > shakeTimer) {
                shakeTimer = Math.min(shakeTimer + 1, 13);
            }

            messageType = 0;
            encodeProgress();
        } else {
            loadProgress(false);
        }

        refresh();
        markDirty();
    }


    public final void drawResults(Graphics g) {
        setLineFont(2);
        int rowHeight = lineHeight;
        int row = 0;
        g.setColor(16777215);
        // Title 295 is shown only after a win that moved currentLevel to 14, the level past the
        // last.
        int titleId = !roundWon ? 73 : (currentLevel == 14 ? 295 : 72);
        drawText(g, getText(titleId), 120, 16, 17);
        String difficultyName = getText(20 + difficultySetting);
        drawText(g, new StringBuffer(difficultyName).append(": ").append(getText(302)).append(" X ").append(1 << difficultySetting).toString(), 30, 56 + rowHeight + 2, 20);
        if (screenStep > 2 && roundWon) {
            row = 1;
            drawText(g, tallyTexts[9], 210, 91 + row * rowHeight, 24);
            drawText(g, getText(tallyTextIds[9]), 30, 91 + row * rowHeight, 20);
        }

        if (screenStep >= 3 && roundWon) {
            row = 2;
            drawText(g, getText(tallyTextIds[10]), 30, 91 + row * rowHeight, 20);
            drawText(g, tallyTexts[10], 210, 91 + row * rowHeight, 24);
        }

        // Bit 256 of combo + 60 toggles every 256 ticks, so the new-record text blinks out of
        // phase with the prompt below.
        if (screenStep > 2 && roundWon && newRecord && (stateTimer + 60 & 256) != 0) {
            drawText(g, getText(238), 120, 56, 17);
        }

        if (screenStep == 4) {
            int promptY = 318;
            if ((stateTimer & 256) != 0) {
                drawText(g, getText(76), 120, promptY, 33);
            }
        }

    }


    public final void drawCountdown(Graphics g) {
        if (letterboxPhase == 3) {
            int seconds = minigameTimeLeft / 1000;
            setLineFont(2);
            int margin = 240 - 180 >> 1;
            int centerX = 120;
            int rowY = 320 - letterboxHeight;
            int chip = chipIndex + 1;
            // chip cycles through 0..2, starting one past chipIndex.
            if (chip >= 3) {
                chip -= 3;
            }

            if (chipIndex >= 0 && chipKeys[chipIndex] >= 0) {
                Sprite sprite = keyPromptSprites[chipKeys[chipIndex]];
                sprite.drawTransformed(g, centerX - (sprite.spanWidth >> 1), rowY, 0);
            } else if (chipIndex < -1) {
                // A chipIndex below -1 is shown as a number, -(chipIndex + 1), so -4 shows 3.
                drawText(g, new StringBuffer().append("").append(-(chipIndex + 1)).toString(), centerX, rowY, 20);
                chip = 0;
            }

            int chipX = centerX - 20;
            int chipY = rowY;
            for (int slot = 0; slot < previewChipCount; slot++) {
                Sprite sprite = keyPromptSprites[chipKeys[chip]];
                int startX = slot == 0 ? centerX : chipX;
                chipX -= sprite.spanWidth + 5;
                int slide = 0;
                // Chips slide in from the previous slot while chipCountdown rises to 256. At 128 a chip
                // has covered half the gap.
                if (chipIndex >= 0 && ((chipKeys[chipIndex] & 1) == 1 || chipKeys[chipIndex] == -1) || chipIndex == -2 && chipCountdown <= 256) {
                    slide += (256 - chipCountdown) * (startX - chipX) >> 8;
                }

                sprite.drawTransformed(g, chipX + slide, chipY, 0);
                if (++chip >= 3) {
                    chip -= 3;
                }
            }

            String secondsText = new StringBuffer().append("").append(seconds).toString();
            int textWidth = measureString(secondsText);
            int labelX = centerX - (textWidth >> 1) - measureString(getText(71));
            int textY = rowY + keyPromptSprites[0].spanHeight;
            drawText(g, getText(71), labelX, textY, 20);
            int valueX = centerX - (textWidth >> 1);
            drawText(g, secondsText, valueX, textY, 20);
            drawText(g, getText(70), valueX + textWidth, textY, 20);
            int barY = letterboxHeight - 16;
            int barBase = 310;
            // Shifts drawing so the bar, which always sits at y = 310, lands 16 pixels above
            // letterboxHeight. The translate is undone right after.
            g.translate(0, barY - barBase);
            // score / 5 cells of 20 are filled, so a score of 100 fills the bar.
            drawSlotBar(g, score / 5, 20, true);
            g.translate(0, barBase - barY);
            drawText(g, getText(minigameCaptionId), 120, barY - lineHeight, 33);
        }

    }


    public final void drawMenuList(Graphics g) {
        int centerX = 120;
        int frameX = 30;
        int frameWidth = 240 - (frameX << 1);
        String title = getText(menu == 4 ? 66 : 247);
        boolean scrolling = false;
        setLineFont(6);
        g.setColor(-1);
        drawText(g, title, 120, 15, 17);
        // scrolling is always false here, so every line is drawn in font 2 with no wrap.
        if (!scrolling) {
            setLineFont(2);
        }

        int visible = menuItemCount;
        if (scrolling) {
            visible = Math.min(3, menuItemCount);
        }

        int centerY = 160;

        for (int row = 0; row < visible; row++) {
            int line = row;
            int value;
            if (scrolling) {
                value = menuIndex - (visible >> 1) + row;
                if (value < 0) {
                    value += menuItemCount;
                }

                if (value >= menuItemCount) {
                    value -= menuItemCount;
                }

                line = value;
            }

            value = centerY + (row - (visible >> 1)) * (lineHeight + 10) + 1;
            // Odd counts move up half a row so the middle row stays centred on y = 160.
            if ((visible & 1) == 1) {
                value -= lineHeight + 10 >> 1;
            }

            if (menuIndex == line) {
                drawFrame(g, frameX, value - 2, frameWidth, lineHeight);
            }

            g.setColor(-1);
            drawText(g, menuItemTexts[line], centerX, value, 17);
        }

    }


    public final void drawSoftKeys(Graphics g, int leftTextId, int rightTextId) {
        setLineFont(2);
        // -1 leaves that soft key blank.
        if (leftTextId != -1) {
            drawText(g, getText(leftTextId), 5, 317, 36);
        }

        if (rightTextId != -1) {
            drawText(g, getText(rightTextId), 235, 317, 40);
        }

    }


	public static final int lineKind(byte style) {
		// Bit 128 selects kind 5 and wins over bit 8; otherwise bit 8 selects kind 6, and its
		// absence selects kind 2.
		return (style & (byte) 128) != 0 ? 5 : (style & (byte) 8) == 0 ? 2 : 6;
	}


	public final void layoutText(int[] tags, String text, int textBoxX,
								 int textBoxY, int wrapWidth, int textBoxHeight, int maxLines, int colorNonHighlight,
								 int colorHighlight) {
		this.lines = new String[maxLines];
		this.lineTypes = new byte[maxLines];
		this.textBoxX = textBoxX;
		this.textBoxY = textBoxY;
		this.wrapWidth = wrapWidth;
		this.textBoxHeight = textBoxHeight;
		this.colorNonHighlight = colorNonHighlight;
		this.colorHighlight = colorHighlight;
		GameScreen.marqueeFlag = false;
		GameScreen.textTimer = 0;
		GameScreen.scrollTimer = 0;
		GameScreen.firstTag = tags[0];
		// Usable width is about 107/128 of wrapWidth; for example, 192 * 107 >> 7 = 160.
		int contentWidth = wrapWidth * 107 >> 7;
		int clipIndex = 0;
		this.markDirty();
		int lineIndex = 0;
		String content = "";
		for (int p = 0; p < tags.length; ++p) {
			// Each tag takes its style byte from the char at the same index of text, so text must
			// be at least as long as tags.
			byte lineStyle = (byte) (p < text.length() ? text.charAt(p) : 0);
			this.setLineFont(lineKind(lineStyle));
			int startCol = 0;
			if (tags[p] >= 0) {
				content = this.getText(tags[p]);
			} else if (tags[p] == -1) {
				this.lines[lineIndex] = "";
				this.lineTypes[lineIndex++] = lineStyle;
				content = "";
			} else if (tags[p] == -2) {
				content = this.getText(59) + "1.0.0";
			} else if (tags[p] == -3) {
				// Tag -3 takes the dialog texts in order, one per occurrence.
				content = this.pageTexts[clipIndex++];
			}
			int contentLength = content.length();
			int startIndex = 0;
			int currentLength = 0;
			// Leaves 8 pixels of slack, so 160 gives a maximum line width of 152.
			int maxLength = contentWidth - 1 - 7;
			while (startIndex < contentLength) {
				boolean sj = false;
				int currentWidth = 0;
				while (currentWidth <= maxLength && currentLength < contentLength) {
					char nextChar = content.charAt(currentLength);
					if (nextChar == '\n') {
						sj = true;
						break;
					}
					currentWidth += measureChar(nextChar);
					++currentLength;
				}
				// When firstTag is not -1, the whole first block becomes one line, and
				// marqueeSliceEnd records how many chars fit; drawText shows only that part.
				if (p == 0 && firstTag != -1) {
					scrollShift = 0;
					marqueeSliceEnd = currentLength;
					scrollEnd = contentLength;
					currentLength = contentLength;
				}
				int k;
				if (sj) {
					k = currentLength;
				} else if (currentLength == contentLength) {
					k = contentLength - 1;
				} else {
					// Breaks after the last space or period that fits. The period is searched one
					// position earlier so that it still lies within the measured width.
					k = Math.max(content.lastIndexOf(32, currentLength),
							content.lastIndexOf(46, currentLength - 1));
					if (k == -1) {
						k = Math.min(currentLength, contentLength - 1);
					} else if (k < startIndex) {
						k = currentLength - 1;
					}
				}
				// Trimming drops the space the line was broken on.
				this.lines[lineIndex] = content.substring(startIndex, k + 1)
						.trim();
				this.lineTypes[lineIndex++] = lineStyle;
				startIndex = k + 1;
				currentLength = startIndex;
			}
		}
		// Adds a trailing blank line, so maxLines must exceed the number of wrapped lines by at
		// least one.
		this.lines[lineIndex++] = "";
		this.lineCount = lineIndex;
		this.firstLine = 0;
		this.atEnd = false;
	}


	public static final void clearText() {
		GameScreen.lines = null;
		GameScreen.lineTypes = null;
		GameScreen.pageTexts = null;
	}


	public final void scroll(boolean up) {
		if (up) {
			if (this.firstLine > 0) {
				--this.firstLine;
				this.markDirty();
			}
		} else if (this.firstLine < this.lineCount - 1 && !this.atEnd) {
			++this.firstLine;
			this.markDirty();
		}
	}


	public final void drawText(Graphics g, boolean showScrollBar) {

		g.setClip(0, this.textBoxY, 240, this.textBoxHeight);


		// This is nonzero only when every line fits in the box; the scroll bar is drawn only when
		// it is zero.
		int wrapContent = this.lineCount < this.textBoxHeight / this.lineHeight ? 4 : 0;
		int topMargin = this.textBoxY;
		int lineTypeOffset = 0;
		int l = 0;
		int i = this.firstLine;
		for (; i < this.lineCount && topMargin < this.textBoxY + this.textBoxHeight; ++i) {
			int row = i;
			// The first pass always draws lines[0], so that line stays pinned as a header while
			// the rest scroll.
			if (lineTypeOffset < 1) {
				row = lineTypeOffset;
			}


			byte b = lineTypes[row];
			// The anchors are Graphics LEFT|TOP (20) for lines with bit 2 set and HCENTER|TOP (17)
			// for the rest.
			int anchor = (b & 2) != 0 ? 20 : 17;
			this.setLineFont(lineKind(b));
			// For centred lines with wrapWidth 192, this gives ((185 / 2 + 1) * 9 / 10) - 2 = 81
			// pixels right of textBoxX.
			int startX = this.textBoxX + ((b & 2) != 0 ? 0 : (this.wrapWidth - 7)
					/ 2 + 1)
					* 9 / 10 - 2;

			g.setColor((lineTypes[row] & 64) != 0 ? this.colorHighlight
					: this.colorNonHighlight);
			String s = i == this.firstLine && firstTag != -1 ? this.lines[row]
					.substring(scrollShift, marqueeSliceEnd) : this.lines[row];
			this.drawText(g, s, startX, topMargin, anchor);
			// After the header, drawing continues at the fixed offset bodyStartY, not one line
			// height lower.
			topMargin = i == this.firstLine ? this.bodyStartY : topMargin
					+ this.lineHeight;
			if (lineTypeOffset++ < 1)
				l = topMargin;
		}
		this.atEnd = i == this.lineCount;
		this.setClipArea(g);
		if (wrapContent == 0 && showScrollBar) {
			g.setColor(this.colorNonHighlight);
			int totalHeight = this.textBoxHeight - (l - this.textBoxY) - 2;
			g.drawRect(this.textBoxX + this.wrapWidth + (10 - 1), l, 7, totalHeight);
			// The thumb spans the visible share of lines, from firstLine up to the last drawn
			// index i.
			int startY = l + this.firstLine * totalHeight / this.lineCount;
			int endY = l + i * totalHeight / this.lineCount;
			g.fillRect(this.textBoxX + this.wrapWidth + 10, startY, 7 - 1, endY - startY);
		}
	}


	/**
	 * Kind 4 keeps the current font. Kinds 5 and other unlisted values load their sprites on first
	 * use.
	 */
	public final void setLineFont(int lineType) {
		if (lineType == 2) {
			this.onSpritesLoaded(this.fontHeader);
		} else if (lineType != 4) {
			if (lineType == 5) {
				if (this.emphasisFontSprites == null) {
					this.emphasisFontSprites = this.loadSprites(10241);
				}
				this.onSpritesLoaded(this.emphasisFontSprites);
			} else if (lineType == 6) {
				this.onSpritesLoaded(this.tintedFontSprites);
			} else {
				if (this.defaultFont == null) {
					this.defaultFont = this.loadSprites(10242);
				}
				this.onSpritesLoaded(this.defaultFont);
			}
		}
		// lineHeight follows the most recently set font, so drawText depends on setLineFont being
		// called before it.
		this.lineHeight = this.getFontHeight() + 1;
	}


	/**
	 * Expects angle in 0..360; it wraps only once after the 90-degree shift.
	 */
	public static int cosine(int angle) {
		angle += 90;
		if (angle > 360) {
			angle -= 360;
		}
		return sine(angle);
	}



	public static int sine(int angle) {
		// Angles below -90 are taken a turn up first. Angles above 180 give a negative result. The
		// folding below maps every angle into -90..90.
		if (angle < -90) {
			angle += 360;
		}
		int sign = angle <= 180 ? 1 : 0;

		if (angle > 90) {
			if (angle < 270) {
				if (angle < 180) {
					angle = 180 - angle;
				} else {
					angle -= 180;
				}
			} else {
				angle = 360 - angle;
			}
		}

		// Taylor series on a fixed-point angle (804 / 180 is about pi / 180 scaled by 256)
		angle = angle * 804 / 180;
		int cube = angle * angle * angle >> 16;
		int result = angle - cube / 6 + ((cube * (angle * angle >> 8)) / 120 >> 8);
		if (sign != 0) {
			return result;
		}
		return -result;
	}



	/**
	 * Binary search for the root, starting at 46340, the largest value whose square fits in an
	 * int. Scaling s by 16 and the result by 1/4 keeps two extra bits of precision while
	 * searching. Inputs above 2^27 overflow the shift.
	 */
	public static final int integerSqrt(int s) {
		s <<= 4;
		int n = 46340;
		int b = n >> 1;
		while (b > 0) {
			int tsq = n * n;
			if (tsq == s) {
				break;
			}
			if (tsq > s) n -= b;
			else n += b;
			b >>= 1;
		}
		return n >> 2;
	}


	/**
	 * Big-endian output: size class 0, 1 and 2 writes 1, 2 and 4 bytes. Writes are dropped once
	 * the index passes 44, which matches the 45-byte progress record.
	 */
	public static final void writeValue(int sizeClass, int value) {
		if (recordCursor > 44) {
			return;
		}

		if (sizeClass == 0) {
			recordBuffer[recordCursor++] = (byte) value;
		} else if (sizeClass == 1) {
			recordBuffer[recordCursor++] = (byte) (value >> 8);
			recordBuffer[recordCursor++] = (byte) value;
		} else if (sizeClass == 2) {
			recordBuffer[recordCursor++] = (byte) (value >> 24);
			recordBuffer[recordCursor++] = (byte) (value >> 16);
			recordBuffer[recordCursor++] = (byte) (value >> 8);
			recordBuffer[recordCursor++] = (byte) value;
		}
	}


	/**
	 * Reads must follow the same order and size classes as the matching writes.
	 */
	public static final int readValue(int sizeClass) {
		if (sizeClass == 0) {
			return recordBuffer[recordCursor++] & 0xFF;
		} else if (sizeClass == 1) {
			return (recordBuffer[recordCursor++] & 0xFF) << 8
					| recordBuffer[recordCursor++] & 0xFF;
		} else if (sizeClass == 2) {
			return (recordBuffer[recordCursor++] & 0xFF) << 24
					| (recordBuffer[recordCursor++] & 0xFF) << 16
					| (recordBuffer[recordCursor++] & 0xFF) << 8
					| recordBuffer[recordCursor++] & 0xFF;
		} else {
			return 0;
		}
	}


	/**
	 * The first two bytes are the 2, 45 header that checkSlot tests. Positions keep only bits 8 to
	 * 23, so their low byte is lost on restore.
	 */
	public final void encodeSave() {
		recordCursor = 0;
		recordBuffer = new byte[17];
		writeValue(0, 2);
		writeValue(0, 45);
		writeValue(1, this.playerX >> 8);
		writeValue(1, this.playerY >> 8);
		writeValue(2, abilityCharges[5]);
		writeValue(0, abilityCharges[2]);
		writeValue(0, abilityCharges[3]);
		writeValue(0, abilityCharges[4]);
		writeValue(1, tallyCounts[6]);
		checkpointRecord = recordBuffer;
	}


	public final void decodeSave() {
		if (checkpointRecord != null) {
			recordBuffer = checkpointRecord;
			// Skips the two-byte header.
			recordCursor = 2;
			this.playerX = readValue(1) << 8;
			this.playerY = readValue(1) << 8;
			abilityCharges[5] = (short) readValue(2);
			abilityCharges[2] = (short) readValue(0);
			abilityCharges[3] = (short) readValue(0);
			abilityCharges[4] = (short) readValue(0);
			tallyCounts[6] = (short) readValue(1);
		}
	}


	/**
	 * Layout is header (2) + level and shakeTimer (2) + 14 actor types (28) + bonus (2) + flags
	 * (1) + charges (4) + maxHealth (1) + experiencePoints (2) + characterLevel (1) + skillLevels (2), which totals
	 * 45 bytes.
	 */
	public final void encodeProgress() {
		recordCursor = 0;
		recordBuffer = new byte[45];
		writeValue(0, 2);
		writeValue(0, 45);
		writeValue(0, currentLevel);
		writeValue(0, shakeTimer);

		for (int l = 0; l < 14; ++l) {
			writeValue(1, levelBestScores[l]);
		}

		writeValue(1, bonusPoints);
		// Packs three charges into bits 2, 1 and 0, so each must be 0 or 1.
		writeValue(0, (abilityCharges[2] << 2) + (abilityCharges[3] << 1)
				+ abilityCharges[4]);
		writeValue(2, abilityCharges[5]);
		writeValue(0, maxHealth);
		writeValue(1, experiencePoints);
		writeValue(0, characterLevel & 15);
		// Two skillLevels share one byte as nibbles, so each counter must be in 0..15.
		writeValue(0, (skillLevels[0] << 4) + skillLevels[1]);
		writeValue(0, (skillLevels[2] << 4) + skillLevels[3]);
		boolean ss = writeStore(1, recordBuffer);
	}


	public final boolean checkSlot(int slot) {
		recordBuffer = null;
		recordBuffer = readStore(slot);
		return recordBuffer != null && recordBuffer.length >= 2 && recordBuffer[0] == 2
				&& recordBuffer[1] == 45;
	}


	public final void saveSettings() {
		recordCursor = 0;
		recordBuffer = new byte[3];
		writeValue(0, 2);
		writeValue(0, 45);
		int flags = 0;
		// Bit 2 holds hintsEnabled; difficultySetting starts at bit 3.
		flags |= (hintsEnabled ? 4 : 0);
		flags |= this.difficultySetting << 3;
		writeValue(0, flags);
		boolean ss = writeStore(2, recordBuffer);
	}


	public final void loadProgress(boolean keepLevel) {
		if (checkSlot(1)) {
			recordCursor = 2;
			int level = readValue(0);
			// With keepLevel false, the current level is kept, but it is still capped by the
			// stored shakeTimer.
			currentLevel = keepLevel ? level : currentLevel;
			shakeTimer = readValue(0);
			// Caps shakeTimer at 13 and keeps the level no higher than it.
			shakeTimer = Math.min(shakeTimer, 13);
			currentLevel = Math.min(currentLevel, shakeTimer);

			for (int l = 0; l < 14; ++l) {
				levelBestScores[l] = (short) readValue(1);
			}

			bonusPoints = readValue(1);
			int misc = readValue(0);
			abilityCharges[0] = abilityCharges[1] = 1;
			abilityCharges[2] = (short) (misc >> 2 & 1);
			abilityCharges[3] = (short) (misc >> 1 & 1);
			abilityCharges[4] = (short) (misc & 1);
			abilityCharges[5] = (short) readValue(2);
			maxHealth = readValue(0);
			experiencePoints = readValue(1);
			characterLevel = readValue(0);
			byte k = (byte) readValue(0);
			skillLevels[0] = (byte) (k >> 4 & 15);
			skillLevels[1] = (byte) (k & 15);
			k = (byte) readValue(0);
			skillLevels[2] = (byte) (k >> 4 & 15);
			skillLevels[3] = (byte) (k & 15);
			// savedSkillLevels receives a copy of the loaded skillLevels.
			System.arraycopy(skillLevels, 0, savedSkillLevels, 0, 4);
			renderer.loadState();
			this.computeSkillCost();
		} else {
			resetProgress();
		}
	}


	public static void resetProgress() {
		currentLevel = 0;

		for (int j = 0; j < 14; ++j) {
			levelBestScores = new short[14];
		}

		shakeTimer = 0;
		maxHealth = 100 + (characterLevel << 3);
		experiencePoints = 0;
		characterLevel = 0;
		skillLevels[0] = 0;
		skillLevels[1] = 0;
		skillLevels[2] = 0;
		skillLevels[3] = 0;
		betAmount2 = 0;
		abilityCharges[0] = 1;
		abilityCharges[1] = 1;
		abilityCharges[2] = 0;
		abilityCharges[3] = 0;
		abilityCharges[4] = 0;
		if (abilityCharges[5] != 1000) {
			abilityCharges[5] = 0;
		}
		bonusPoints = 0;
	}


	/**
	 * Each slot gets a distinct id of 111 plus its index. Setting k to 200 ends the search. When
	 * all 200 slots are busy, nothing is spawned.
	 */
	public void spawnSprite(int x, int y, int variant, int timeOffset) {
		if (effectIds == null) {
			this.effectIndex = -1;
			effectIds = new short[200];
			effectXs = new short[200];
			effectYs = new short[200];
			effectDelays = new int[200];
		}
		int l = Math.max(0, this.effectIndex + 1);
		if (l >= 200) {
			l = 0;
		}
		// Search the ring buffer for a free slot, starting after the last one used
		for (int k = 0; k < 200; ++k) {
			if (effectIds[l] == 0) {
				effectIds[l] = (short) (111 + l);
				effectXs[l] = (short) x;
				effectYs[l] = (short) y;
				effectDelays[l] = timeOffset;
				this.startAnimation(effectIds[l], 1025, variant);
				k = 200;
				this.effectIndex = l;
			} else {
				++l;
				if (l >= 200) {
					l = 0;
				}
			}
		}
	}


	public void updateSprites() {
		if (effectIds != null) {
			int l = 0;
			for (int k = 0; k < 200; ++k) {
				if (effectIds[k] > 0) {
					// Effects still waiting out their delay count as live, but they are not
					// advanced.
					if (effectDelays[k] > 0) {
						++l;
						effectDelays[k] -= frameDelta;
						if (effectDelays[k] <= 0) {
							effectDelays[k] = 0;
						}
					} else if (!advanceAnimation(effectIds[k], frameDelta)) {
						effectIds[k] = 0;
					} else {
						++l;
					}
				}
			}
			// With no live effects, the next spawn starts its search at slot 0.
			if (l == 0) {
				this.effectIndex = -1;
			}
		}
	}


	public void scatterSprites(int baseX, int baseY, int rangeX, int rangeY, int count) {
		count = Math.min(count, 200);
		for (int k = 0; k < count; ++k) {
			// rangeX and rangeY must be nonzero. Folding variant 3 into 0 makes variant 0 twice as
			// likely as the others.
			int x = Math.abs(random.nextInt() % rangeX);
			int y = Math.abs(random.nextInt() % rangeY);
			int variant = random.nextInt() & 3;
			if (variant > 2) {
				variant = 0;
			}
			this.spawnSprite(baseX + x, baseY + y, variant, random.nextInt() & 1023);
		}
	}


	public static void buildWave() {
		waveElapsed = 0;
		int i;
		for (i = 0; i < 240; ++i) {
			waveSpeeds[i] = 0;
			waveColumnDepth[i] = 0;
		}
		// Three bands of 80 columns each get a random amplitude from 3 to 48. The angle runs from
		// -180 to about 178 across a band.
		for (int j = 0; j < 3; ++j) {
			int amplitude = 3 + (Math.abs(random.nextInt()) & 15) * 3;
			for (i = 0; i < 80; ++i) {
				int angle = 180 * (i + i - 80) / 89;
				int height = 106 + (128 * sine(angle + 90) >> 8)
						+ (20 * sine(2 * angle + 90) >> 8);
				waveSpeeds[j * 80 + i] = (byte) Math.min(255, Math.max(0,
						height * amplitude >> 8));
			}
		}
	}


	public static void drawWave(Graphics g) {
		g.setColor(12582912);
		int offset = waveElapsed * 320 >> 11;
		for (int i = 0; i < 240; ++i) {
			// Each column accumulates its speed times frameDelta; the height drawn is that sum >>
			// 10.
			waveColumnDepth[i] += (waveSpeeds[i] & 255) * (frameDelta);
		}
		for (int j = 0; j < 240; j += 2) {
			int left = waveColumnDepth[j] >> 10;
			int right = waveColumnDepth[j + 1] >> 10;
			g.drawLine(j, 0, j, offset + left);
			g.drawLine(j + 1, 0, j + 1, offset + right);
		}
	}


	public void enterStage(int stage) {
		this.clearAnimations();
		// Only stages 0, 3 and 9 (codes 0, 30 and 90) have content; any other stage sets storyCode
		// to -1, which updateStoryScreen and drawStoryScreen treat as done.
		storyCode = 10 * stage;
		this.layoutRows();
		getSpriteLeft(20);
	}


	public void updateStoryScreen() {
		if (storyCode == -1) {
			storySprites = null;
			this.showLevelBriefing();
		} else {
			if (currentAction == 29) {
				storySprites = null;
				getSpriteLeft(15);
			}

			if (currentAction != 8 && currentAction != 27) {
				this.scrollStoryText(currentAction);
			} else {
				clearText();
				storySprites = null;
				this.showLevelBriefing();
			}
		}
	}


	public void layoutRows() {
		int upperTextId = -1;
		int lowerTextId = -1;
		if (storyCode == 0) {
			upperTextId = 197;
			lowerTextId = 198;
		} else if (storyCode == 30) {
			upperTextId = 199;
			lowerTextId = 200;
			storySprites = loadSpriteSheet(2054, loadImageBytes(2061));
			loadAnimation(2050);
			startAnimation(5, 2050, 1);
		} else if (storyCode == 90) {
			upperTextId = 201;
			lowerTextId = 202;
			storySprites = loadSpriteSheet(8197, loadImageBytes(8201));
			loadAnimation(8194);
			startAnimation(5, 8194, 0);
		} else {
			storyCode = -1;
			return;
		}

		pageTexts = new String[3];
		pageTexts[0] = "";
		pageTexts[1] = this.getText(upperTextId) + "\n" + this.getText(lowerTextId);
		pageTexts[2] = "";
		int[] tags = new int[3];
		for (int i = 0; i < 3; ++i) {
			tags[i] = -3;
		}

		tags[0] = -1;
		// Style chars 0x85 and 0x84 both have bit 128 set, giving font kind 5, and both lack bit
		// 2, so all lines are centred.
		this.layoutText(tags, "\u0085\u0084\u0084", 20, 15, 192, 291, 10, 0, 0);
		if (storyCode == 0) {
			this.bodyStartY = 143;
		} else {
			this.bodyStartY = 59;
		}
	}


	public void drawStoryScreen(Graphics g) {
		if (storyCode == -1) {
			return;
		}
		g.setColor(0);
		// A full redraw clears the whole screen; otherwise only the animation band plus a 10-pixel
		// margin is cleared.
		if (isStageReady()) {
			g.fillRect(0, 0, 240, 320);
		} else if (storySprites != null) {
			this.getAnimBounds(storySprites, 5, 0, 240, 0, hitBox);
			g.fillRect(0, hitBox[1] - 10, 240, hitBox[3] + 20);
		}
		if (isStageReady()) {
			int buttonCount = 6;
			for (int j = 0; j < buttonCount; ++j) {
				this.buttonSprites[j].drawTransformed(g, 0, 0, 0);
			}
			this.drawText(g, true);
			drawSoftKeys(g, 57, 12);
		}
		if (storySprites != null) {
			this.drawComposite(g, storySprites, 5, 120, 240, 0);
		}
	}


    public void releaseCache() {
        kindZeroSprites = null;
        kindOneSprites = null;
        kindTwoSprites = null;
        kindFourSprites = null;
        kindThreeSprites = null;
        kindFiveSprites = null;
        sceneSprites = null;
        blastTargetSprites = null;
        effectSprites = null;
        bombSprites = null;
        pickupSprites = null;
        playerBodySprites = null;
        headerSprites = null;
        hudPanelSprites = null;
        rifleSprites = null;
        weaponSpritesThird = null;
        weaponSpritesSecond = null;
        weaponSpritesFirst = null;
        panelSprites = null;
        markerSprites = null;
        keyPromptSprites = null;

        // The view is reset only when a background was loaded, and this has to happen before the
        // image reference is dropped.
        if (background != null) {
            setViewSize(-1, -1);
            beginSprites(0);
        }
        background = null;
        clearAnimations();
        paletteTileFlags = null;
        mapTileFlags = null;
        elevatorX = null;
        elevatorY = null;
        elevatorFlags = null;
        elevatorArrowDir = null;
        elevatorRideDir = null;
        elevatorGroup = -1;
        beamSprite = null;
        beamY = null;
        beamX = null;
        beamFlags = null;
        beamTimer = null;
        switchX = null;
        switchY = null;
        switchFlags = null;
        stairTileIds = null;
        delayedX = null;
        delayedY = null;
        doorPosX = null;
        doorPosY = null;
        doorFlags = null;
        doorDropKinds = null;
        decorCount = 0;
        decorTileIds = null;
        decorX = null;
        decorY = null;
        toolCodes = null;
        toolTiles = null;
        toolTargetSprite = null;
        toolTargetX = null;
        toolTargetY = null;
        toolTargetId = null;
        cellSpeed = 0;
        bombX = null;
        bombY = null;
        checkpointBeamGroup = 0;
        checkpointReached = false;
        alarmLampOn = false;
        alarmAlwaysOn = false;
        markerActive = false;
        laterMessageText = -1;
        firstMessageText = -1;
        noticeTimer = 0;
        effectIds = null;
        effectXs = null;
        effectYs = null;
        effectDelays = null;
        for (int i = 0; i < pickupItems.length; i++) {
            // -100 marks an empty enemy slot, which is different from the -1 a level can store.
            pickupItems[i] = -100;
            pickupItemX[i] = pickupItemY[i] = pickupItemTile[i] = 0;
        }
        itemSlotCount = 0;
        respawnY = -1;
        respawnX = -1;
        bakedPieceCount = 0;
        propSpriteIds = null;
        propY = null;
        propX = null;
        propCount = 0;
        decorOnTop = null;
        levelHasBombs = false;
        toolZeroCounted = false;

        // Only charges 6 to 9 are reset here. The other slots keep their values across levels.
        abilityCharges[9] = 0;
        abilityCharges[8] = 0;
        abilityCharges[7] = 0;
        abilityCharges[6] = 0;

        activeTool = -1;
        letterboxPhase = 0;
        // Every large array and sprite set was dropped above, so this collection can reclaim them
        // before the next level loads.
        System.gc();
    }


    public void loadLayers(int i, int j) {
        paletteTileFlags = new int[j];
        for (int k = 0; k < j; k++)
            paletteTileFlags[k] = readFlags();

        byte imageBytes[] = null;
        if (tilesetId == 2)
            imageBytes = loadImageBytes(0x0c0c);
        int resource;
        if (tilesetId == 1)
            resource = 0x1003;
        else if (tilesetId == 0 || tilesetId == 2)
            resource = 0xc03;
        else if (tilesetId == 3)
            resource = 0x1403;
        else {
            sceneSprites = null;
            return;
        }
        background = loadImageWithOverlay(resource, imageBytes);
    }


    public int readFlags() {
        int i = 0;
        // Bit j of the result is set when the j-th single bit read is 1, so the value is always in
        // the range 0 to 7.
        for (int j = 0; j < 3; j++)
            i |= readBits(1) == 1 ? 1 << j : 0;

        return i;
    }


    public void readHeader(int i) {
        tilesetId = readBits(2);
        minigameDifficulty = readBits(3);
        // A 3-bit field plus 12 keeps levelSoundId between 12 and 19.
        levelSoundId = readBits(3) + 13 - 1;
        levelTimeLimit = readBits(10);
        countdownMillis = 1000;
        // split the value into minutes, tens and units of seconds
        minutes = levelTimeLimit / 60;
        // Seconds are taken as units plus tens; for example 754 gives minutes 12, secondsUnits 4 and
        // secondsTens (754 - 720 - 4) / 10 = 3.
        secondsUnits = levelTimeLimit % 10;
        secondsTens = (levelTimeLimit - minutes * 60 - secondsUnits) / 10;
        int j = 1 == readBits(1) ? 1 : 0;
        alarmFatal = 1 == readBits(1);

        // A nonzero 5-bit count is lowered by one, so the stored values 0 and 1 both give 0.
        int k = readBits(5);
        if (k > 0)
            k--;
        // The same off-by-one storage applies here, and only a nonzero stored value turns on
        // levelHasBombs.
        abilityCharges[11] = (short)readBits(5);
        if (abilityCharges[11] > 0) {
            abilityCharges[11]--;
            levelHasBombs = true;
        }

        // The extra fields are read only for header kind 11, so levelGoalMask keeps its previous
        // value for every other kind.
        if (i == 11)
        {
            int l = readBits(5);
            int i1 = readBits(3);
            alarmLampOn = alarmAlwaysOn = readBits(1) == 1;
            // Bit layout: bit 0 is the flag, bits 1 to 5 hold l, bits 6 to 8 hold i1 and bits 9 to
            // 13 hold k; each part fits its field because it was read with that width.
            levelGoalMask = (j!=0?1:0) | l<<1 | i1 << 6 | k << 9; 
        }

        sceneSprites = null;
        int spriteSetId = 0x1001;
        int animSetId = 0x1000;
        // tilesetId 0 and 2 share the same resource set, and 3 has its own; any other value keeps
        // the 0x1000 set.
        if (tilesetId == 0 || tilesetId == 2) {
            spriteSetId =  0x0c02;
            animSetId =  0x0c00;
        }
        if (tilesetId == 3) {
            spriteSetId =  0x1401;
            animSetId =  0x1400;
        }
        sceneSprites = loadSprites(spriteSetId);
        loadAnimation(animSetId);
    }


    public void parseSection(int i, int j, int xs[], int ys[]) {
        int kind = 0;
        short emptyFrames[] = new short[0];
        // The cases fall through on purpose. Each label starts the chain at a different depth, so
        // 0 gives kind 5, 8 gives 4, 13 gives 3, 20 gives 2, 15 gives 1 and 23 gives 0.
        switch (i) {
            case 0:
                kind++;
            case 8:
                kind++;
            case 13:
                kind++;
            case 20:
                kind++;
            case 15:
                kind++;
            case 23:
            {
                byte kindId = (byte)kind;
                byte imageBytes[] = null;
                int animSetId = 0;
                switch (kindId) {
                    case 0:
                        kindZeroSprites = loadSprites(0x0807);
                        animSetId = 0x0803;
                        break;

                    case 1:
                        kindOneSprites = loadSprites(0x0804);
                        animSetId = 0x0800;
                        break;

                    case 2:
                        if (currentLevel == 2 || currentLevel == 0) {
                            if (currentLevel == 0)
                            {
                                effectSprites = loadSprites(0x040d); 
                                loadAnimation(0x0401);
                            }
                            imageBytes = loadImageBytes(0x080c);
                        }
                        kindTwoSprites = loadSpriteSheet(0x0805, imageBytes);
                        animSetId = 0x0801;
                        break;

                    case 3:
                        if (currentLevel == 10)
                            imageBytes = loadImageBytes(0x080e);
                        kindThreeSprites = loadSpriteSheet(0x0806, imageBytes);
                        animSetId = 0x0802;
                        break;

                    case 4:
                        kindFourSprites = loadSprites(0x2004);
                        animSetId = 0x2001;
                        break;

                    case 5:
                        kindFiveSprites = loadSprites(0x2003);
                        animSetId = 0x2000;
                        break;
                }
                loadAnimation(animSetId);
                // Actors are appended at activeCount across calls, so the actor arrays must
                // already be sized for the running total.
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    actorKind[activeCount] = kindId;
                    actorHomeX[activeCount] = (short)xs[entryIndex];
                    actorHomeY[activeCount] = (short)ys[entryIndex];
                    actorGroupIds[activeCount] = (short)readBits(5);
                    actorHomeState[activeCount] = (byte)readBits(4);

                    // Bounds are stored in 10-bit units scaled by 22, so the largest value is 1023
                    // * 22 = 22506, which still fits in a short.
                    patrolLeft[activeCount] = (short)(readBits(10) * 22);
                    patrolRight[activeCount] = (short)(readBits(10) * 22);
                    actorReachX[activeCount] = (short)(readBits(10) * 22);
                    detectHeight[activeCount] = (short)(readBits(10) * 22);

                    // The timer is read in whole units and stored times 1000, so 10 bits give at
                    // most 1,023,000.
                    actorRespawnDelay[activeCount] = readBits(10) * 1000;
                    // A stored 0 becomes -1 here.
                    actorDropItem[activeCount] = (byte)(readBits(4) - 1);
                    activeCount++;
                }
                break;
            }

            case 2:
                toolCodes = new short[j];
                toolTiles = new short[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    // Bits 0 to 4 get the 5-bit value, bits 5 and 6 the 2-bit value, and bit 8 the
                    // single flag, so bit 7 is always clear.
                    toolCodes[entryIndex] |= readBits(5);
                    toolCodes[entryIndex] |= readBits(1) << 8;
                    toolCodes[entryIndex] |= readBits(2) << 5;
                    int tile = tileIndexAt(xs[entryIndex], ys[entryIndex]);
                    mapTileFlags[tile] |= 0x1000;
                    toolTiles[entryIndex] = (short)tile;
                }

                break;

            case 3:
                toolTargetX = new short[j];
                toolTargetY = new short[j];
                toolTargetSprite = new short[j];
                toolTargetId = new short[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    toolTargetId[entryIndex] = (short)(readBits(5));
                    toolTargetX[entryIndex] = (short)xs[entryIndex];
                    toolTargetY[entryIndex] = (short)ys[entryIndex];
                    switch (readBits(2)) {
                        case 0:
                            toolTargetSprite[entryIndex] = 0xe;
                            if (tilesetId == 0 || tilesetId == 2)
                                toolTargetSprite[entryIndex] = 0x36;
                            else if (tilesetId == 3) {
                                // Negative toolTargetSprite values mark animation handles, and the matching
                                // animation is started with the negated id, which here is 0x21.
                                toolTargetSprite[entryIndex] = -0x21;
                                startAnimation(-toolTargetSprite[entryIndex], 0x1400, 3);
                            }
                            break;

                        case 1:
                            toolTargetSprite[entryIndex] = 0x24;
                            break;

                        case 2:
                            toolTargetSprite[entryIndex] = 0xc;
                            if (tilesetId == 0 || tilesetId == 2)
                                toolTargetSprite[entryIndex] = 7;
                            break;

                        case 3:
                            blastTargetSprites = loadSprites(0x0414); 
                            effectSprites = loadSprites(0x040d);
                            loadAnimation(0x0406);
                            loadAnimation(0x0401);
                            // Id 52 needs the 0x0406 animation loaded just above before
                            // startAnimation runs.
                            toolTargetSprite[entryIndex] = -52;
                            startAnimation(-toolTargetSprite[entryIndex], 0x0406, 0);
                            break;
                    }
                }

                break;

            case 4:
            case 6:
            case 19:
                {
                    bakedPieceCount += j;
                    propCount = 0;
                    decorCount = 0;
                    decorTileIds = new short[j];
                    decorX = new short[j];
                    decorY = new short[j];
                    decorOnTop = new boolean[j];
                    // The id width is 6 bits when tilesetId is 1 and 7 bits for tilesetId 0, 2 and
                    // 3.
                    int idBits = 6;
                    if (tilesetId == 0 || tilesetId == 2)
                        idBits = 7;
                    if (tilesetId == 3)
                        idBits = 7;
                    for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                        int tileId = (short)readBits(idBits);

                        boolean flag = readBits(1) == 1;
                        int flags = 0;
                        int aa = 1;
                        int a = -1;
                        int animSetId = -1;
                        if (tilesetId == 1) {
                            animSetId = 0x1000;
                            if (tileId == 5) {
                                a = 12;
                                flags |= 0x20;
                            } else if (tileId == 29) {
                                a = 13;
                                flags |= 0x40;
                            } else if (tileId == 13) {
                                a = 3;
                                // This entry is moved down one 22-unit row before its tile flags
                                // are set, and the caller's ys array is changed as well.
                                ys[entryIndex] += 22;
                            } else if (tileId == 3) {
                                a = 0;
                            } else if (tileId == 9) {
                                a = 1;
                            } else if (tileId == 10) {
                                a = 2;
                            }

                        }
                        else if (tilesetId == 0 || tilesetId == 2) {
                            animSetId = 0xc00;
                            if (tileId == 87) {
                                a = 9;
                            } else if (tileId == 98) {
                                a = 10;
                            } else if (tileId == 102) {
                                a = 12;
                            } else if (tileId == 103) {
                                a = 11;
                            } else if (tileId == 104) {
                                a = 13;
                            } else if (tileId == 83) {
                                flags |= 0x20;
                            } else if (tileId == 82) {
                                flags |= 0x40;
                            }
                            // This second check runs whether or not one of the earlier branches
                            // matched, so ids 5 and 61 always take a = 7 and a = 8.
                            if (tileId == 5) {
                                a = 7;
                            } else if (tileId == 61) {
                                a = 8;
                            }
                        } else if (tilesetId == 3) {
                            animSetId = 0x1400;
                            if (tileId == 62) {
                                a = 0;
                            } else if (tileId == 77) {
                                a = 1;
                            } else if (tileId == 98) {
                                a = 2;
                            }
                            if (tileId == 59) {
                                a = 5;
                            } else if (tileId == 72) {
                                a = 4;
                            }
                            if (tileId == 19 || tileId == 6) {
                                flags |= 1;
                            } else if (tileId == 58) {
                                flags |= 0x20;
                            }
                        }

                        // Flags are OR-ed into the tile and never cleared, so a shared tile
                        // collects flags from several entries.
                        mapTileFlags[tileIndexAt(xs[entryIndex], ys[entryIndex])] |= flags;

                        if (a != -1) {
                            startAnimation(a + 30, animSetId, a);
                            // After startAnimation the id is stored as a negative value, which
                            // marks it as an animation handle rather than a tile id.
                            tileId = -(a + 30);
                            // In tilesetId 0 and 2, animations outside ids 10 to 13 are counted as
                            // coins and do not add to the path length.
                            if (((tilesetId == 0) || (tilesetId == 2)) && (a < 10 || a > 13))
                            {
                                bakedPieceCount--;
                                propCount++;
                                aa = 0;
                            } else
                                bakedPieceCount += fillAnimSprites(emptyFrames, -tileId, 0) - 1;
                        }
                        // coins are filled in from the end of the arrays and copied out below
                        int ii = aa != 1 ? j - propCount : decorCount;
                        decorTileIds[ii] = (short)tileId;
                        decorX[ii] = (short)xs[entryIndex];
                        decorY[ii] = (short)ys[entryIndex];
                        decorOnTop[ii] = flag;
                        decorCount += aa == 1 ? 1 : 0;
                    }

                    // With no coins, propSpriteIds keeps whatever value it had before, which is null
                    // after releaseCache.
                    if (propCount > 0) {
                        int propStart = j - propCount;
                        propSpriteIds = new short[propCount];
                        propX = new short[propCount];
                        propY = new short[propCount];
                        System.arraycopy(decorTileIds, propStart, propSpriteIds, 0, propCount);
                        System.arraycopy(decorX, propStart, propX, 0, propCount);
                        System.arraycopy(decorY, propStart, propY, 0, propCount);
                    }
                }

                break;

            case 5:
                elevatorX = new short[j];
                elevatorY = new short[j];
                elevatorFlags = new int[j];
                elevatorArrowDir = new short[j];
                elevatorRideDir = new short[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    elevatorX[entryIndex] = (short)xs[entryIndex];
                    elevatorY[entryIndex] = (short)ys[entryIndex];
                    int l1 = readBits(3);
                    int j3 = readBits(3);
                    int l3 = readBits(3);
                    int blockKind = readBits(3);
                    // The four 3-bit fields are packed as blockKind in bits 11 to 13, l1 in bits 6 to 8,
                    // j3 in bits 3 to 5 and l3 in bits 0 to 2, which leaves bits 9 and 10 empty.
                    elevatorFlags[entryIndex] = blockKind << 11 | l1 << 6 | j3 << 3 | l3;
                    // Block i uses animation slot 80 + i. The same slot is then read back for its
                    // hit box, so the order of these two calls matters.
                    startAnimation(80 + entryIndex, 0xc00, 4);
                    getAnimBounds(sceneSprites, 80 + entryIndex, xs[entryIndex], ys[entryIndex], 0, hitBox);
                    setFlagsInRegion(0x2000, hitBox[0], hitBox[1], hitBox[2], hitBox[3], true);
                    elevatorRideDir[entryIndex] = 0;
                    elevatorArrowDir[entryIndex] = 0;
                }

                break;

            case 7:
                itemSlotCount = j;
                // The fixed arrays hold 11 entries, so a section count over 11 throws
                // ArrayIndexOutOfBoundsException.
                for (int entryIndex = 0; entryIndex < itemSlotCount; entryIndex++) {
                    pickupItems[entryIndex] = (short)(readBits(4) - 1);
                    pickupItemX[entryIndex] = (short)xs[entryIndex];
                    pickupItemY[entryIndex] = (short)ys[entryIndex];
                    int tile = tileIndexAt(xs[entryIndex], ys[entryIndex]);
                    pickupItemTile[entryIndex] = (short)tile;
                    mapTileFlags[tile] |= 0x8000;
                }

                break;

            case 9:
                bakedPieceCount += j;
                beamX = new short[j];
                beamY = new short[j];
                beamLength = new short[j];
                beamSprite = new short[j];
                beamFlags = new int[j];
                beamTimer = new int[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    int i4 = readBits(5);
                    int k4 = readBits(2);
                    // The 2-bit selector picks one of four characters, and each is used as its
                    // numeric code. tilesetId 0 and 2 use beamSpriteIds instead.
                    beamSprite[entryIndex] = (short)"!\"\u001e\u001f".charAt(k4);
                    if (tilesetId == 0 || tilesetId == 2)
                        beamSprite[entryIndex] = beamSpriteIds[k4];
                    int l4 = readBits(10);
                    int i5 = readBits(10);
                    beamX[entryIndex] = (short)xs[entryIndex];
                    beamY[entryIndex] = (short)ys[entryIndex];
                    // The packed word holds i5 in bits 17 and up, l4 in bits 7 to 16, i4 in bits 2
                    // to 6 and k4 in bits 0 and 1.
                    beamFlags[entryIndex] = i5 << 17 | l4 << 7 | i4 << 2 | k4;
                    // The two 10-bit values are summed and scaled by 100, so for example 3 and 5
                    // give 800.
                    beamTimer[entryIndex] = (l4 * 100 + i5 * 100);
                }

                break;

            case 10:
                switchX = new short[j];
                switchY = new short[j];
                switchFlags = new short[j];
                switchTiles = new short[j];
                if (tilesetId == 1) {
                    switchSprite = -34;
                    switchArmedSprite = -35;
                    startAnimation(-switchArmedSprite, 0x1000, 5);
                    startAnimation(-switchSprite, 0x1000, 4);
                } else {
                    switchSprite = 49;
                    switchArmedSprite = 48;
                }
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    switchX[entryIndex] = (short)xs[entryIndex];
                    switchY[entryIndex] = (short)ys[entryIndex];
                    // Bit 0x400 is always set on top of the 5-bit value.
                    switchFlags[entryIndex] = (short)(readBits(5) | 0x400);
                    int tile = tileIndexAt(xs[entryIndex], ys[entryIndex]);
                    mapTileFlags[tile] |= 0x80000;
                    switchTiles[entryIndex] = (short)tile;
                }

                break;

            case 12:
                doorPosX = new short[j];
                doorPosY = new short[j];
                doorFlags = new short[j];
                doorDropKinds = new byte[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    doorPosX[entryIndex] = (short)xs[entryIndex];
                    doorPosY[entryIndex] = (short)ys[entryIndex];
                    int openBit = readBits(1) == 1 ? 1 : 0;
                    int itemKind = readBits(3);
                    doorDropKinds[entryIndex] = (byte)(readBits(4) - 1);
                    doorFlags[entryIndex] = (short)((openBit!=0?1:0) | itemKind << 3);
                    // The frame is 3 when the flag is set and 1 when it is clear, minus 1 when itemKind
                    // is 0, so it is always between 0 and 3.
                    startAnimation(65 + entryIndex, 0xc00, (openBit!=0?3:1) - (itemKind == 0 ? 1 : 0));
                    getAnimBounds(sceneSprites, 65 + entryIndex, xs[entryIndex], ys[entryIndex], 0, hitBox);
                    setFlagsInRegion(itemKind != 0 ? 0x20000 : 0x10000, hitBox[0], hitBox[1], hitBox[2], hitBox[3], true);
                }

                break;

            case 14:
                // The exit point is the middle entry, so with j equal to 0 this throws
                // ArrayIndexOutOfBoundsException.
                respawnX = xs[j >> 1];
                respawnY = ys[j >> 1];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    mapTileFlags[tileIndexAt(xs[entryIndex], ys[entryIndex])] |= 0x1000000;
                    // The value is read once per entry, and only the last one read is kept.
                    checkpointBeamGroup = readBits(5);
                }

                break;

            case 16:
                bombSprites = loadSprites(0x040c);
                loadAnimation(1024);
                bombX = new short[j];
                bombY = new short[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    bombX[entryIndex] = (short)xs[entryIndex];
                    // The badge is drawn half of a 22-unit tile above its anchor, but its hit box
                    // uses the unshifted position.
                    bombY[entryIndex] = (short)(ys[entryIndex] - 11);
                    startAnimation(90 + entryIndex, 1024, 0);
                    getAnimBounds(bombSprites, 90 + entryIndex, xs[entryIndex], ys[entryIndex], 0, hitBox);
                    setFlagsInRegion(0x800000, hitBox[0], hitBox[1], hitBox[2], hitBox[3], true);
                }

                break;

            case 17:
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    int a = tileIndexAt(xs[entryIndex], ys[entryIndex]);
                    for (int flagBit = 0; flagBit < 10; flagBit++)
                        mapTileFlags[a] |= readBits(1)==1?1<<flagBit:0;

                    if (readBits(1) == 1) {
                        startX = xs[entryIndex];
                        startY = ys[entryIndex];
                    }
                    if (readBits(1) == 1) {
                        mapTileFlags[a] |= 0x400000;
                        // The tile below is flagged as well, and no bounds check is made here.
                        mapTileFlags[a + mapWidthTiles] |= 0x400000;
                        exitMarkerX = xs[entryIndex];
                        exitMarkerY = ys[entryIndex] + 22;
                    }
                }
                
                break;

            case 18:
            {
                bakedPieceCount += j;
                stairTileIds = new short[j];
                delayedX = new short[j];
                delayedY = new short[j];
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    int k5 = readBits(1) == 1 ? 1 : 0;
                    int i6 = readBits(1) == 1 ? 1 : 0;
                    int j5 = readBits(1) == 1 ? 1 : 0;
                    if (tilesetId == 1) {
                        int a;
                        if (i6 != 0)
                            a = k5 != 0 ? 6 : 9;
                        else if (j5 != 0)
                            a = k5 != 0 ? 8 : 11;
                        else
                            a = k5 != 0 ? 7 : 10;
                        stairTileIds[entryIndex] = (short)-(30 + a);
                        startAnimation(-stairTileIds[entryIndex], 0x1000, a);
                        bakedPieceCount += fillAnimSprites(emptyFrames, -stairTileIds[entryIndex], 0) - 1;
                    } else {
                        stairTileIds[entryIndex] = (short)(k5 != 0 ? 105 : 106);
                    }
                    delayedX[entryIndex] = (short)xs[entryIndex];
                    delayedY[entryIndex] = (short)ys[entryIndex];
                    int a = tileIndexAt(xs[entryIndex], ys[entryIndex]);
                    int blank = 0x80 | (k5 != 0 ? 0x400 : 0x800);
                    mapTileFlags[a] |= blank;
                    
                    // The tile below is marked only when it is inside the map and the i6 bit is
                    // clear. The tile above gets only 0x80, and index 0 is left out because the
                    // check is > 0.
                    if (a + mapWidthTiles < mapTileFlags.length  && i6 == 0)
                        mapTileFlags[a + mapWidthTiles] |= blank;
                    if (a - mapWidthTiles > 0)
                        mapTileFlags[a - mapWidthTiles] |= 0x80;
                    
                }
                break;
            }
            case 22:
                for (int entryIndex = 0; entryIndex < j; entryIndex++) {
                    int exitTextIndex = readBits(3);
                    int a = tileIndexAt(xs[entryIndex], ys[entryIndex]);
                    if(entryIndex == 0) {
                        // The exit ids are 209 plus twice the 3-bit value, so the even ids run
                        // from 209 to 223. Level 2 moves the second exit up by a further 2.
                        firstMessageText = 209 + (exitTextIndex << 1);
                        mapTileFlags[a] |= 0x8000000;
                    } else {
                        laterMessageText = 209 + (exitTextIndex << 1);
                        mapTileFlags[a] |= 0x10000000;
                        if(currentLevel == 2)
                            laterMessageText += 2;
                    }
                }
                break;
        }
    }

    /**
     * Rounds down to a multiple of the 22-pixel tile size, for example 50 becomes 44. Negative
     * values round toward zero.
     */
    public static int snapToTile(int pos) {
        return pos / 22 * 22;
    }


    public static void setFlagsInRegion(int flags, int x, int y, int w, int h, boolean set) {
        // Steps by one tile (22 px) in each direction; the index is advanced in step with col, so
        // a run that passes the right edge spills into the next row.
        for (int row = y; row < y + h; row += 22) {
            int index = tileIndexAt(x, row);
            if (index >= 0) {
                int col = x;
                while (col < x + w) {
                    if (set) mapTileFlags[index] |= flags;
                    else mapTileFlags[index] &= ~flags;
                    col += 22;
                    index++;
                }
            }
        }
    }


    public static void markEmptyTiles() {
        int index = 0;
        for (int col = 0; col < mapWidthTiles; col++) {
            for (int row = 0; row < mapHeightTiles; row++) {
                // Cells with neither of the two low flag bits get 0x100000. The loops only count
                // cells, so the order of row and column has no effect.
                if ((mapTileFlags[index] & 3) == 0) mapTileFlags[index] |= 0x100000;
                index++;
            }
        }
    }


    public static int tileIndexAt(int x, int y) {
        tileCol = x / 22;
        // neighborTileFlags relies on the tileCol and tileRow left by the last call.
        tileRow = y / 22;
        // Out-of-range coordinates map to index 0 rather than -1, so callers' index >= 0 checks
        // always pass and such positions alias the top-left tile. Negative coordinates are not
        // rejected.
        if (tileCol < mapWidthTiles && tileRow < mapHeightTiles) return tileRow * mapWidthTiles + tileCol;
        return 0;
    }


    public static int tileFlagsAt(int x, int y) {
        int index = tileIndexAt(x, y);
        if (index >= 0 && index <= gridCount - 1) return mapTileFlags[index];
        return 0;
    }


    public static int neighborTileFlags(int dx, int dy) {
        // Index 0 is treated as "no current tile", so the top-left tile itself never reports
        // neighbours.
        if (tileIndex == 0) return 0;
        // Off the left, right or bottom edge counts as flag 2; above the top is not tested and
        // falls through to the index range check.
        if (tileCol + dx < 0 || tileCol + dx >= mapWidthTiles || (tileRow + dy >= mapHeightTiles)) return 2;
        int index = tileIndex + dy * mapWidthTiles + dx;
        if (index > gridCount - 1 || index < 0) return 0;
        return mapTileFlags[index];
    }


    // Stage 0 reads the tile map, stage 1 reads the object placements.
    public void readLevelData(byte[] data, int stage) {
        if (stage == 0) {
            setInputData(data);
            readBits(1);
            readHeader(readBits(10));
            readBits(1);

            int count = readBits(16);
            int bits = readBits(4);
            int[] values = new int[count];
            for (int k = 0; k < count; k++) values[k] = readBits(bits);
            // Each cell's index into values is stored in just enough bits to address count
            // entries.
            int needed = bitsNeeded(count);

            mapWidthTiles = readBits(16);
            mapHeightTiles = readBits(16);
            gridCount = mapWidthTiles * mapHeightTiles;
            byte[] indices = new byte[gridCount];
            // The cast to byte limits usable palette indices to 0..127; larger values turn
            // negative and would fail the array lookups below.
            for (int k = 0; k < indices.length; k++) indices[k] = (byte) readBits(needed);
            // Must run before the fill loop because that loop reads paletteTileFlags, which is released
            // afterwards.
            loadLayers(readBits(8), count);

            initTileMap(mapWidthTiles, mapHeightTiles, background, 22, 22);
            mapTileFlags = new int[gridCount];
            int index = 0;
            for (int row = 0; row < mapHeightTiles; row++) {
                for (int col = 0; col < mapWidthTiles; col++) {
                    // Tile numbers are shifted by one, presumably so that 0 stays free for an
                    // empty cell in setTile.
                    setTile(col, row, 1 + values[indices[index]]);
                    mapTileFlags[index] |= paletteTileFlags[indices[index]];
                    index++;
                }
            }
            paletteTileFlags = null;
        }

        if (stage == 1) {
            // Stage 1 continues from the bit position where stage 0 stopped, so both stages must
            // be called in order on the same data.
            int remaining = readBits(10);
            mapWidthPixels = mapWidthTiles * 22;
            mapHeightPixels = mapHeightTiles * 22;
            // Deltas are sized to span the whole flattened pixel area, so one step can jump from
            // any position to any other.
            int needed = bitsNeeded(mapWidthPixels * mapHeightPixels + 1);
            while (remaining-- > 0) {
                int id = readBits(10);
                int count = readBits(16);
                int x = 0;
                int row = 0;
                int[] xs = new int[count];
                int[] rows = new int[count];
                // Positions are stored as deltas along the flattened map.
                for (int k = 0; k < count; k++) {
                    x += readBits(needed);
                    // Carries overflow past the map width into whole rows; row counts pixel rows,
                    // not tiles, because mapWidthPixels is in pixels.
                    while (x >= mapWidthPixels) {
                        x -= mapWidthPixels;
                        row++;
                    }
                    xs[k] = x;
                    rows[k] = row;
                }
                parseSection(id, count, xs, rows);
            }
            // The input is dropped after the last stage; calling either stage again requires
            // setInputData first.
            inputData = null;
        }
    }


    // Number of bits needed to store values from 0 to count - 1.
    private static int bitsNeeded(int count) {
        // Example: count 5 gives 3 bits (values 0 to 4); count 1 and count 0 both give 0 bits, so
        // readBits(0) returns 0 without consuming input.
        int bits = -1;
        while (((count - 1) >> ++bits) > 0) ;
        return bits;
    }


    public void setInputData(byte[] data) {
        inputData = data;
        inputPos = 0;
        bitBuffer = 0;
        bitsLeft = 0;
    }


    // Reads count bits from the input, lowest bits first.
    private int readBits(int count) {
        int result = 0;
        int remaining = count;
        while (remaining > 0) {
            if (bitsLeft == 0) {
                // Throws ArrayIndexOutOfBoundsException if a field runs past the end of the data;
                // no length check is made.
                bitBuffer = inputData[inputPos++] & 0xFF;
                bitsLeft = 8;
            }
            int min = Math.min(remaining, bitsLeft);
            // Extracts min bits starting at the first unread bit of the current byte and places
            // them above the bits already read, so a field spanning bytes is little-endian at bit
            // level.
            result |= ((bitBuffer >> (8 - bitsLeft)) & (~(-1 << min))) << (count - remaining);
            bitsLeft -= min;
            remaining -= min;
        }
        return result;
    }


    public void openDownloadPage() {
        openUrl(new StringBuffer()
                .append("http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=")
                .append(appCode).append("&chargeMethod=S&feeType=F&brand=").append(deviceNames[0][0])
                .append("&series=").append(deviceNames[1][6]).toString());
    }


    public final boolean openUrl(String url) {
        try {
            game.platformRequest(url);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private void drawWrappedText(Graphics graphics, String text, int x, int y) {
        if (graphics.getFont() != smallFont) {
            graphics.setFont(smallFont);
            smallFontHeight = graphics.getFont().getHeight();
        }
        // Reversing is only meaningful if text is left over in the buffer; it is normally empty
        // here because each emitted line gets a fresh buffer.
        messageBuffer.reverse();
        drawFramedBackground(graphics);
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lineY = 0;
        for (int k = 0; k < chars.length; k++) {
            lineWidth += smallFont.charWidth(chars[k]);
            // A line is emitted when the next character would reach the panel width or at the last
            // character, so the final partial line is always drawn.
            if (lineWidth < panelWidth && k != chars.length - 1) {
                messageBuffer.append(chars[k]);
            } else {
                lineWidth = 0;
                lineY += (smallFontHeight + 2);
                messageBuffer.append(chars[k]);
                graphics.drawSubstring(messageBuffer.toString(), 0, messageBuffer.toString().length(),
                        x + GameScreen.marginSize, lineY + y, 20);
                // lineHeight keeps growing across calls and is never reset in this method.
                messageBuffer = null;
                messageBuffer = new StringBuffer();
                lineHeight += smallFontHeight;
            }
        }
        drawLabels(graphics, 0, 1);
    }


    private void drawLabels(Graphics graphics, int index, int labelIndex) {
        if (adEnabled) graphics.drawString(labelTexts[index], 0, 320 - smallFontHeight, Graphics.TOP | Graphics.LEFT);
        if (showBottomText) {
            if (labelIndex < 6 || labelIndex == 9) {
                graphics.drawString(labelTexts[labelIndex], 240 - (charWidth << 1), 320 - smallFontHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(labelTexts[labelIndex], 240 - (charWidth << 2), 320 - smallFontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    void loadImages() {
        try {
            if (menuBackground == null) menuBackground = Image.createImage("/l0.png");
            if (frameImage == null) frameImage = Image.createImage("/l1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void releaseImages() {
        menuBackground = null;
        frameImage = null;
    }


    static void setTextVisibility(boolean adEnabled, boolean showBottomText) {
        GameScreen.adEnabled = adEnabled;
        GameScreen.showBottomText = showBottomText;
    }


    private void drawFramedBackground(Graphics graphics) {
        if (menuBackground != null) {
            // The background image is drawn once per pixel column, which fills the width only if
            // it is a thin strip.
            for (int x = 0; x < 240; x++) {
                graphics.drawImage(menuBackground, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            // frameImage holds the top bar (rows 0 to 50) and the bottom bar (rows 51 to 79)
            // stacked; the bottom is placed at y 291 so it ends at 320.
            drawImageClipped(graphics, frameImage, 0, 0, 0, 0, frameImage.getWidth(), 51);
            drawImageClipped(graphics, frameImage, 0, 291, 0, 51, frameImage.getWidth(), 29);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        graphics.setColor(0xFFFFFF);
    }


    static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full 240x320 screen, not to whatever clip was set before.
        graphics.setClip(0, 0, 240, 320);
    }


    // Splits the text into lines that fit the screen width, breaking at spaces where possible.
    public String[] wrapText(String s) {
        int width = getWidth();
        Vector lines = new Vector();
        int breakPos = 0;
        Font font = smallFont;

        if (s != null && !s.equals("")) {
            String line = new String();
            int length = s.length();
            int pos = 0;
            while (pos < length) {
                if (s.substring(pos, pos + 1).equals("\n")) {
                    if (line.startsWith(" ")) {
                        line = line.substring(1);
                    }

                    lines.addElement(line);
                    line = "";
                    ++pos;
                } else if (font.stringWidth(line) + font.stringWidth(s.substring(pos, pos + 1)) >= width) {
                    if (!s.substring(pos, pos + 1).equals(" ")) {
                        // Assumes line is not empty; a single character wider than the screen
                        // would throw here.
                        if (line.charAt(0) == 32) {
                            line = line.substring(1);
                        }

                        if (line.indexOf(" ") < 0) {
                            breakPos = pos - 1;
                        } else {
                            if (breakPos > line.length()) {
                                breakPos = line.length();
                            }

                            // Rewinds pos so the characters after the last space are carried onto
                            // the next line.
                            pos -= line.length() - breakPos;
                        }

                        try {
                            line = line.substring(0, breakPos);
                        } catch (StringIndexOutOfBoundsException e) {
                        }
                    } else {
                        breakPos = 0;
                    }

                    if (line.startsWith(" ")) {
                        line = line.substring(1);
                    }

                    lines.addElement(line);
                    line = "";
                } else {
                    if (s.substring(pos, pos + 1).equals(" ")) {
                        breakPos = line.length();
                    }

                    line = new StringBuffer().append(line).append(s.charAt(pos)).toString();
                    ++pos;
                }
            }

            if (line.startsWith(" ")) {
                line = line.substring(1);
            }

            lines.addElement(line);
        }

        if (lines.size() > 0) {
            String[] result = new String[lines.size()];
            int index = 0;

            while (index < lines.size()) {
                result[index] = ((String) lines.elementAt(index));
                ++index;
            }

            return result;
        }

        // Returns null, not an empty array, for null or empty input.
        return null;
    }


    private void drawModeTitle(Graphics graphics) {
        graphics.setColor(0xFF0000);
        switch (GameState.lastLevel) {
            case 0:
                graphics.drawString(actionLabels[1], getWidth() - (charWidth << 1) >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                graphics.drawString(actionLabels[0], getWidth() - (charWidth << 1) >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                graphics.drawString(itemNames[0], getWidth() - (charWidth << 1) >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                graphics.drawString(itemNames[1], getWidth() - (charWidth << 1) >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                graphics.drawString(itemNames[2], getWidth() - (charWidth << 1) >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }


    private void computeSkillCost() {
        betAmount2 = 0;
        for (int level = 1; level <= characterLevel; level++) {
            betAmount2 += 1 + (level >> 2);
            // Each level costs 1 plus level/4, and level 15 costs one extra. Example: characterLevel 4
            // gives 1+1+1+2 = 5.
            if (level == 15) betAmount2++;
        }
        betAmount2 += GameState.experience;
        // Points already spent in the four skillLevels are subtracted, so the result is what remains
        // to spend.
        for (int k = 0; k < 4; k++) betAmount2 -= skillLevels[k];
    }


    public final void applyState(int frame, int action, int index) {
        if (frame != -1) {
            this.playActorAnim(frame, index);
        } else {
            int flagBits = actorFlags[index];
            switch (action) {
                case 0:
                case 1:
                    flagBits = (flagBits | 16) & -5;
                    break;
                case 2:
                    flagBits = (flagBits | 4) & -17;
                    break;
                case 3:
                    flagBits = (flagBits | 256) & -5;
                    break;
                case 4:
                    flagBits = (flagBits | 536870928) & -5;
            }

            actorFlags[index] = flagBits;
            // row of the actor's kind in frameTable, 17 entries per kind
            char kindRow = "\0\u0001\u0002\u0003\u0004\u0005".charAt(actorKind[index]);
            int entry = 17 * kindRow + action;
            switch (actorKind[index]) {
                case 2:
                    if (action == 0) {
                        this.playActorAnim(frameTable[entry] + (random.nextInt() & 1), index);
                        return;
                    }

                    this.playActorAnim(frameTable[entry], index);
                    break;
                case 3:
                    if (action == 15) {
                        if (actorHealth[index] <= 0) {
                            this.playActorAnim(frameTable[entry] + 1, index);
                            return;
                        }

                        this.playActorAnim(frameTable[entry], index);
                        return;
                    }

                    this.playActorAnim(frameTable[entry], index);
                    break;
                case 4:
                    if (action != 10 && action != 15) {
                        if (actorHealth[index] <= 0) {
                            this.playActorAnim(10, index);
                            return;
                        }

                        this.playActorAnim(frameTable[entry] + (bossSecondPhase ? 1 : 0), index);
                        break;
                    }

                    this.playActorAnim(frameTable[entry] + (bossSecondPhase ? 1 : 0) + (actorHealth[index] > 0 ? 0 : 2), index);
                    break;
                default:
                    this.playActorAnim(frameTable[entry], index);
            }
        }

    }


    public final void setAction(int action) {
        if (action > 1 && action < 6) {
            action += combatState;
        }

        startAnimation(0, 1027, action);
        actionId = action;
        this.setStateForAction(action);
        if (combatState == 8) {
            if (action >= 10 && action <= 27) {
                this.playEffect(action - 10, currentWeapon);
            } else {
                weaponHidden = true;
            }
        } else if (action != 30 && action != 29 && action != 28) {
            weaponHidden = true;
        } else {
            weaponForced = true;
            this.playEffect(action - 10, 1);
        }

    }


    public void setStateForAction(int action) {
        if (playerState == 17) {
            return;
        }

        switch (action) {
            case 0:
            case 1:
                velocityX = 0;
                blockedDirection = 0;
                playerState = 1;
                combatState = 0;
                break;
            case 2:
            case 6:
            case 10:
                moveKeyReleased = true;
            case 5:
            case 9:
            case 13:
                attacking = false;
                fallSpeed = 0;
                jumpVelocityX = 0;
                playerState = 0;
                break;
            case 3:
            case 4:
            case 7:
            case 8:
            case 11:
            case 12:
                playerState = 5;
                break;
            case 14:
            case 45:
                playerState = 6;
                break;
            case 15:
            case 21:
            case 22:
            case 23:
            case 24: {
                int effect = 0;
                if (currentWeapon == 1) {
                    abilityTimer = 500;
                    effect = 5;
                }

                if (currentWeapon == 2) {
                    abilityTimer = 100;
                    effect = 8;
                }

                if (currentWeapon == 3) {
                    abilityTimer = 300;
                    effect = 9;
                }

                if (currentWeapon == 4) {
                    abilityTimer = 1500;
                    effect = 9;
                }

                if (fallingCell + blastTarget == -2 && abilityCharges[5] > 0) {
                    if (Math.abs(abilityCharges[5] - 1000) < 50) {
                        abilityCharges[5] = 1000;
                    } else {
                        abilityCharges[5]--;
                    }
                }

                hudDirty = true;
                shotQueued = false;
                if (currentWeapon != 4) {
                    this.pickNearestEnemy();
                }

                this.handleKeyRepeat(1, effect);
                break;
            }
            case 16:
                combatState = 8;
                return;
            case 18:
            case 19:
            case 20:
            case 42:
            case 44:
                if (playerState != 3 && playerState != 2) {
                    playerState = 16;
                    meleeComboStep = -1;
                } else {
                    jumpVelocityX = 0;
                    fallOriginY = playerY;
                    playerState = 20;
                }

                if (combatState == 8 && currentWeapon == 4) {
                    combatState = 0;
                    return;
                }
                break;
            case 31:
                startAnimation(3, 1028, 0);
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
                attacking = true;
                combatState = 4;
                attackCooldown = 500;
                hudDirty = true;
                if (finisherLinked) {
                    this.startAttack(action, grabbedIndex);
                } else if (playerState == 21) {
                    this.startAttack(action, carriedIndex);
                } else {
                    this.updateEnemyHits(action);
                }
                break;
            case 38:
                attacking = true;
                break;
            case 40:
                playerState = 12;
                combatState = 0;
                return;
            case 41:
                playerState = 0;
                return;
            case 46:
                jumpVelocityX = 0;
            case 48:
                playerState = 2;
                combatState = 0;
                fallOriginY = -1;
                return;
            case 47:
                jumpVelocityX = 0;
                if (playerState != 3) {
                    fallOriginY = playerY;
                }

                playerState = 3;
                break;
            case 49:
            case 50:
                jumpVelocityX = 0;
                fallSpeed = 0;
                playerState = 0;
                break;
            case 51:
            case 61:
                combatState = 0;
                playerState = 7;
                return;
            case 53:
                playerState = 10;
                return;
            case 54:
                jumpVelocityX = 0;
                playerState = 8;
                return;
            case 55:
                moveKeyReleased = true;
                fallSpeed = 0;
                playerState = 9;
                combatState = 0;
                return;
            case 56:
            case 57:
                playerState = 13;
                combatState = 0;
                return;
            case 68:
                combatState = 0;
                return;
            case 75:
                playerState = 21;
                combatState = 4;
                return;
            default:
                switch (action) {
                    case 62:
                    case 63:
                    case 64:
                        velocityX = -1;
                        moveKeyReleased = false;
                        playerState = 4;
                        return;
                    case 65:
                    case 66:
                    case 67:
                        velocityX = 1;
                        moveKeyReleased = false;
                        playerState = 4;
                }
        }

    }


    public final void playEffect(int effect, int variant) {
        if (variant == 1) {
            startAnimation(2, 1033, effect);
        } else if (variant == 2) {
            startAnimation(2, 1034, effect);
        } else if (variant == 3) {
            startAnimation(2, 1031, effect);
        } else {
            startAnimation(2, 1032, effect);
        }

        weaponHidden = false;
    }


    public final void startAttack(int action, int target) {
        switch (action) {
            case 29:
                this.attack(21, target, true);
                break;
            case 30:
                this.attack(22, target, true);
                break;
            case 31:
                this.attack(5, target, true);
                break;
            case 32:
                this.attack(11, target, false);
                break;
            case 33:
                this.attack(9, target, false);
                break;
            case 34:
                this.attack(12, target, false);
                break;
            case 35:
                this.attack(13, target, playerState != 21 || target != carriedIndex);
                break;
            case 36:
                this.attack(20, target, true);
                break;
            case 37:
                this.attack(3, target, true);
                break;
            case 38:
                this.attack(13, target, true);
                break;
            case 39:
                this.attack(10, target, false);
        }

    }


    public final void beginLink() {
        if (grabbedIndex > -1) {
            tallyCounts[6]++;
            finisherLinked = true;
            scopeBarsShown = true;
            scopeTransition = 128;
            actorFlags[grabbedIndex] |= 268435456;
            this.snapActorY(playerY >> 8, 21, -1);
            if (facingRight) {
                actorFlags[grabbedIndex] &= -2;
            } else {
                actorFlags[grabbedIndex] |= 1;
            }

            // hold the grabbed actor 22 pixels in front of the player
            actorX[grabbedIndex] = playerX + ((facingRight ? 22 : -22) << 8);
            this.setAction(finisherActions[(finisherId - 1) * 2]);
            linkState = 1;
        } else {
            clearSelection();
        }
    }


    public static final void clearSelection() {
        if (grabbedIndex >= 0) {
            actorFlags[grabbedIndex] &= -268435457;
            grabbedIndex = -1;
        }

        finisherInputTimer = 0;
        rollNeedsChance = true;
        finisherLinked = false;
        finisherId = -1;
        linkState = -1;
        finisherKeysEntered = 0;

        for (int index = 0; index < keySequenceLength && keySequence[index] != 0; ++index) {
            keySequence[index] = 0;
        }

        keySequenceLength = 0;
        if (scopeBarsShown) {
            scopeTransition = -128;
        }
    }


    public final void spawnUnit(int index) {
        actorX[index] = actorHomeX[index] << 8;
        actorY[index] = actorHomeY[index] << 8;
        actorState[index] = actorHomeState[index];
        actorFlags[index] |= 32768;
        moveCooldown[index] = 0;
        hitReactCooldown[index] = 0;
        actorHealth[index] = kindMaxHealth[actorKind[index]];
        activeActors[activeCount++] = (byte) index;
        this.scanGround(actorHomeX[index], actorHomeY[index], index);
        if (actorKind[index] == 4) {
            rangedAttacksLeft = 4;
            bossSecondPhase = false;
        }

        if (activeCount != 16) {
            activeActors[activeCount] = -1;
        }

        if (actorState[index] == 8) {
            this.applyState(3, -1, index);
            actorFlags[index] |= 67108864;
        } else {
            this.applyState(-1, 0, index);
        }

        if (!trainingLevel) {
            actorFlags[index] |= (random.nextInt() & 1) != 0 ? 1 : 0;
        } else if (actorGroupIds[index] == 7) {
            this.applyState(-1, 2, index);
            actorFlags[index] |= 5;
        }

    }


    public final void updateTick() {
        if (alarmActive) {
            alarmTimer -= frameDelta;
            if (alarmTimer <= 0 && alarmFatal) {
                if (!playerDying) {
                    if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                        --GameState.skillPoints;
                    }

                    GameState.bonusPoints = 1;
                    this.handlePlayerDeath();
                }

                alarmActive = false;
                alarmLampOn = false;
                this.endAlarm();
            }
        }

        if (activeCount < levelActorCount) {
            for (int index = 0; index < levelActorCount; index++) {
                if ((actorFlags[index] & 16384) != 0 && actorRespawnDelay[index] > 0) {
                    moveCooldown[index] -= frameDelta;
                    if (moveCooldown[index] <= 0) {
                        actorFlags[index] = 0;
                        this.spawnUnit(index);
                    }
                } else if ((actorFlags[index] & 16384) == 0 && (actorFlags[index] & 32768) == 0
                        && this.inView(actorHomeX[index] - actorReachX[index], actorHomeY[index] - detectHeight[index], actorReachX[index] << 1, detectHeight[index] << 1)) {
                    this.spawnUnit(index);
                }
            }
        }

        for (int slot = 0; slot < activeCount && activeActors[slot] != -1; slot++) {
            this.moveActor(activeActors[slot]);
        }

        for (int slot = 0; slot < activeCount; slot++) {
            if ((actorFlags[activeActors[slot]] & 16384) != 0) {
                this.removeCell(slot);
            }
        }

    }


    public final void playActorAnim(int frame, int index) {
        startAnimation(6 + index, getActorAnimResource(actorKind[index]), frame);
        lastActorAnim = frame;
    }


    public static final int getActorAnimResource(int kind) {
        if (kind == 0) {
            return 2051;
        }
        if (kind == 1) {
            return 2048;
        }
        if (kind == 2) {
            return 2049;
        }
        if (kind == 3) {
            return 2050;
        }
        if (kind == 5) {
            return 8192;
        }
        if (kind == 4) {
            return 8193;
        }
        return 2051;
    }


    public static final void updateFacingToTarget(int index) {
        if (actorX[index] < playerX) {
            actorFlags[index] |= 1;
        } else {
            actorFlags[index] &= -2;
        }

    }


    public static final void updateFacingFromStart(int index) {
        if (actorX[index] >> 8 < actorHomeX[index]) {
            actorFlags[index] |= 1;
        } else {
            actorFlags[index] &= -2;
        }

    }


    public final boolean canAttack(int index) {
        if (playerState != 17 && playerState != 18 && playerState != 19) {
            actorFacingRight = (actorFlags[index] & 1) != 0;
            int left = (actorX[index] >> 8) - (actorFacingRight ? 0 : actorReachX[index]);
            int top = (actorY[index] >> 8) - (detectHeight[index] >> 1);
            if (playerState == 12) {
                if (this.inRect(playerX >> 8, playerY >> 8, left, top, actorReachX[index] >> 1, detectHeight[index]) && rollChance(index)) {
                    this.setAction(41);
                    return true;
                }
                return false;
            }

            if (this.findPathStep(actorX[index] >> 8, playerX >> 8, (actorY[index] >> 8) - 22) >= 0) {
                return false;
            }

            if (playerState != 7 && playerState != 8 && playerState != 10) {
                return this.inRect(playerX >> 8, playerY >> 8, left, top, actorReachX[index], detectHeight[index]);
            }

            // in these states the player's box sits 70 pixels lower
            return this.inRect(playerX >> 8, (playerY >> 8) + 70, left, top, actorReachX[index], detectHeight[index]);
        }

        return false;
    }


    public static final boolean rollChance(int index) {
        int level = skillLevels[3];
        if (actorKind[index] == 2) {
            level -= level > 2 ? 2 : 0;
        } else if (actorKind[index] == 1) {
            level -= level > 1 ? 1 : 0;
        }

        return (random.nextInt() & 127) < 10 - level;
    }


    public final void decideAction(int hitType, int index) {
        if (trainingLevel && index != -1) {
            if (actorGroupIds[index] != 7) {
                this.scatterSprites((actorX[index] + (playerX - actorX[index] >> 1) >> 8) - 60, (actorY[index] >> 8) - 76, 180, 80, 200);
            }

            hitType = 3;
        }

        int roll = random.nextInt();
        int effect = -1;
        if (playerState != 12 && !playerInColumn) {
            if (hitType == 0) {
                moveCooldown[index] = 2000;
                effect = 8;
                if (actorKind[index] == 1 && Math.abs(actorX[index] - playerX) >> 8 < 44) {
                    this.applyState(15, -1, index);
                    effect = 6;
                } else if (actorKind[index] == 4 && ((roll & 1) == 0 || playerState == 5 || playerState == 6)) {
                    this.applyState(18, -1, index);
                } else {
                    this.applyState(-1, 5, index);
                }
            } else if (hitType == 15) {
                moveCooldown[index] = 3000;
                this.applyState(8, -1, index);
            } else if (hitType == 16) {
                moveCooldown[index] = 3000;
                int pick = roll & 3;
                int frame = 9 + (pick == 3 ? 0 : pick);
                this.applyState(frame, -1, index);
                if (frame == 9) {
                    hitType = 17;
                }
            } else if (hitType == 19) {
                moveCooldown[index] = 2000;
                if (bossSecondPhase && ((roll & 3) == 0 || playerState == 5 || playerState == 6)) {
                    this.applyState(19, -1, index);
                } else {
                    this.applyState(27 + (bossSecondPhase ? 1 : 0), -1, index);
                }
            } else if (hitType == 14) {
                effect = 6;
                this.applyState(7, -1, index);
                moveCooldown[index] = 3000;
            } else if (actorKind[index] != 2 && actorKind[index] != 4) {
                if (actorKind[index] == 0) {
                    effect = 6;
                    this.applyState(-1, 6, index);
                    moveCooldown[index] = (short) (1000 + (roll & 7) * 100);
                } else {
                    moveCooldown[index] = 0;
                }
            } else {
                effect = 6;
                if (actorKind[index] == 4 && bossSecondPhase && ((roll & 3) == 0 || playerState == 5 || playerState == 6)) {
                    this.applyState(19, -1, index);
                } else {
                    this.applyState(-1, 6, index);
                }

                moveCooldown[index] = 3000;
            }

            this.handleKeyRepeat(1, effect);
            this.applyDamage(hitType, index, -1);
        } else {
            this.applyState(-1, 1, index);
            moveCooldown[index] = 2000;
        }
    }


    public final void applyDamage(int hitType, int index, int pushDirection) {
        this.releaseItem();
        int nextAction = 0;
        int damage = 0;
        byte kind = index >= 0 ? actorKind[index] : 0;
        if (index >= 0 && playerState != 4) {
            facingRight = playerX <= actorX[index];
        }

        resolved:
        {
            scaled:
            {
                switch (hitType) {
                    case 0:
                        damage = this.calcDamage(actorShotLevels[kind], actorShotTypes[kind], shotRollTypes[kind], skillLevels[2], 0);
                        nextAction = 18;
                        break resolved;
                    case 1:
                    case 3:
                    case 8:
                    case 17:
                        break scaled;
                    case 7:
                        break;
                    case 15:
                    case 19:
                        damage += 10;
                    case 14:
                    case 16:
                        damage += 5;
                        break scaled;
                    case 18:
                        if (playerState != 9 && playerState != 13) {
                            if (pushDirection == 2) {
                                playerY -= 4096;
                                damage = maxHealth << 4;
                            }
                            break;
                        }

                        if (pushDirection == 2) {
                            playerY -= 4096;
                        } else if (pushDirection == 1) {
                            playerY += 4096;
                        }

                        nextAction = 55;
                        break;
                    default:
                        break resolved;
                }

                // hits 7 and 18 push the player depending on the current state
                damage += 20;
                if (playerState != 2 && playerState != 3) {
                    if (playerState != 0 && playerState != 1 && playerState != 6 && playerState != 5) {
                        if (playerState == 13 || playerState == 9) {
                            playerY += 5632;
                        }
                        break resolved;
                    }

                    if (hitType == 7) {
                        playerX = prevPlayerX - (facingRight ? 2816 : -2816);
                        nextAction = playerState != 6 && playerState != 5 ? 18 : 20;
                        break resolved;
                    }

                    nextAction = 20;
                    break resolved;
                }

                if (hitType == 7) {
                    playerX = prevPlayerX - (facingRight ? 5632 : -5632);
                    nextAction = 18;
                }
                break resolved;
            }

            damage += this.scaledSpeed(actorMeleeLevels[kind], skillLevels[2], 0);
            nextAction = hitType == 17 ? 43 : hitType == 3 ? 42 : 19;
            if (finisherId > 0 && nextAction == 42) {
                nextAction = 19;
            }
        }

        if (playerState == 5 && (hitType == 0 || hitType == 1 || hitType == 3 || hitType == 8)) {
            nextAction = 20;
        }

        if (nextAction != 0 && actionId != 68 && playerState != 4 && playerState != 9 && playerState != 13) {
            this.setAction(nextAction);
        }

        if (playerState == 7 || playerState == 8) {
            this.startDrop();
        }

        if (difficultySetting == 2) {
            damage += damage >> 1;
        } else if (difficultySetting == 0) {
            damage -= damage >> 1;
        }

        if (!GameState.levelCleared[currentLevel]) {
            if (GameState.skillPoints >= 0 && playerHealth <= 0) {
                GameState.bonusPoints = 0;
                maxHealth = 100;
                playerHealth = 100;
                this.getSpriteLeft(3);
                return;
            }

            playerHealth -= damage;
        } else if (playerState == 3) {
            playerHealth -= damage;
        }

        hudDirty = true;
        if (playerHealth <= 0) {
            if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                --GameState.skillPoints;
            }

            GameState.bonusPoints = 0;
            this.handlePlayerDeath();
        } else if (damage > 2) {
            this.handleKeyRepeat(1, 2);
        } else if (hitType == 0) {
            this.handleKeyRepeat(1, 10);
        }

        if (trainingLevel && index != -1) {
            if (actorGroupIds[index] == 7) {
                playerX -= 11264;
            }

            experiencePoints += 10;
            actorFlags[index] |= 16384;
            if (actorGroupIds[index] == 7) {
                this.showMessage(-2, 285, 286);
            } else {
                this.showMessage(-2, 287, 288);
            }

            upperPanelSprite = 4;
        }
    }

    // Experience needed to reach the given player level.
    public static int expForLevel(int level) {
        return levelCost(level - 1);
    }

    // The story screen's text box scrolls with up and down.
    public final void scrollStoryText(int action) {
        if (action == 1) {
            scroll(true);
        } else if (action == 6) {
            scroll(false);
        }
    }

    // Ends an alarm: the alarm runs out, no actor stays alerted and the lamp goes back to rest.
    public static void endAlarm() {
        alarmActive = false;
        alarmLampOn = false;
        alarmFatal = false;
        alertedCount = 0;
        alarmLampPhase = 0;
    }

    // Takes an actor out of play; the next tick drops it from the unit order.
    public static void removeActor(int actor) {
        actorFlags[actor] |= 0x4000;
        clearDirty(actor);
    }

    // Reads back the settings that saveSettings keeps in record store 2.
    public final void loadSettings() {
        if (checkSlot(2)) {
            recordCursor = 2;
            int flags = readValue(0);
            hintsEnabled = (flags & 4) != 0;
            difficultySetting = flags >> 3;
        }
    }
}
