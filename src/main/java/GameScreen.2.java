import javax.microedition.lcdui.Image;
import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import app.update.UpdateConfig;

public final class GameScreen extends TileGameCanvas {
    static CasinoRoyale game;
    static boolean active;
    static int viewWidth;
    static int menuState;
    static int barWidth;
    static int hitCount;
    public static int elapsedTime;
    static int frameDelta;
    static int stateTimer;
    static int screenId;
    static int subState;
    static int phase;
    static int previousScreen;
    static int bounceCount;
    static boolean isCrouched;
    static int score;
    static int currentLevel = -1;
    static short cursorCode;
    static int currentAction;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean gamePaused;
    static boolean cutsceneActive;
    static boolean hasEffects;
    static boolean levelLoaded;
    static boolean inputLocked;
    static int cameraX;
    static int playerX;
    static int playerY;
    static int targetX;
    static int targetY;
    static int spriteX;
    static int spriteY;
    static int mapWidth;
    static int mapHeight;
    static int tileColumns;
    static int tileRows;
    static int frameIndex;
    static int animIndex;
    static boolean keySlots;
    static int roundCount;
    static int minutes;
    static int chipStack;
    static int betAmount;
    static int landingTicks;
    static int actorDirection;
    static int cameraY;
    static int difficulty;
    static boolean gameOver;
    static boolean visible;
    static boolean messageShown;
    static int cursorMode;
    static int activeTool = -1;
    static int enemyIndexA;
    static int comboTimer2;
    static int enemyIndexC = -1;
    static int goldCur;
    static int unitOrder;
    static int playerState;
    static int endTimer = 0;
    static int bonusCounter;
    static int downloadTotal;
    static int tier = 1;
    static int bannerIndex;
    static int goldMax = 100;
    static int betAmount2;
    static int stageProgress;
    static int settingsRow;
    static int objectCount;
    static byte[] actorTypes;
    static byte[] objectActors;
    static boolean bossActive;
    static Sprite[] enemies;
    static int cheatCode;
    public static int answerTimer;
    public static int bonusTimer3;
    public static int bonusFreeze;
    public static final short[] abilityCharges = new short[12];
    public static int abilityDelay;
    public static int abilityStep;
    public static int damageLimit;
    public static int damageTotal;
    static String[] messageLines;
    static boolean muted;
    static int answerIndex;
    static int bannerTimer;
    static Image splashImage;
    static Sprite[] bonusItems;
    static int menuPage;
    static int menuIndex;
    static int menuCount;
    static int keyCount;
    static int keyTimerA;
    public static int introOffsetX = 0;
    public static int introOffsetY = 0;
    public static int introBlink = 0;
    static int ballKind;
    static int ballSubKind;
    static int comboState;
    static int effectKind;
    static int effectCell;
    static int effectTimer;
    static int effectColor;
    static int effectX;
    static int effectY;
    static int playTime;
    static short[] cellC;
    static short[] cellD;
    static int[] cellFlags;
    static boolean bonusTriggered;
    static int savedPos;
    static int savedTargetPos;
    boolean firstFrame = true;
    GameState renderer = new GameState(this);
    static int difficulty4 = 1;
    static boolean adEnabled = false;
    Image banner;
    static boolean bannerReady = false;
    String introText;
    String rankHelpText;
    String exchangeText;
    static String[] bodyLines;
    static int dialogIndex = 0;
    static int dialogMode = 0;
    boolean backPending;
    static QqInputScreen dialog;
    static int menuRow = 0;
    static int deathCount = 0;

    /**
     * The order matters. The frame delta and elapsed time are taken before input is read, so every
     * handler below sees the same frameDelta and currentAction for this frame.
     */
    public final void updateFrame() {
        frameDelta = computeFrameDelta();
        GameScreen.elapsedTime += frameDelta;
        readKeys();
        int heldKeys = getHeldKeys();
        beginFrame();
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
                            score = 0;
                            currentLevel = 0;
                            settingsRow = 0;
                            this.openSettings();
                            // Owning purchase 0 guarantees at least 5 skill points but never
                            // lowers a higher value.
                            if (GameState.purchaseFlags[0] && GameState.skillPoints < 5) {
                                GameState.skillPoints = 5;
                            }
                            firstFrame = true;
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
                            this.backPending = false;
                            getSpriteLeft(2);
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
                tier = 1;
                initBoard();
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
                firstFrame = true;
                if (GameState.purchaseFlags[2]) {
                    abilityCharges[0] = 1;
                    abilityCharges[1] = 1;
                    abilityCharges[2] = 1;
                    abilityCharges[3] = 1;
                    abilityCharges[4] = 1;
                    abilityCharges[5] = 1000;
                }
            } else if (currentAction == 29) {
                this.backPending = false;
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
                            bodyLines = this.wrapText(introText + score + "\nQQ游戏积分：" + GameState.skillLevel);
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
                            bodyLines = this.wrapText(introText + score + "\nQQ游戏积分：" + GameState.skillLevel);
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
                        this.backPending = false;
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
                    this.banner = null;
                    // The back key behaves differently depending on bannerReady. If it is set,
                    // back returns to the menu; if not, the application is closed.
                    if (bannerReady) {
                        this.backPending = false;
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
                        this.loadMenu(4, 0);
                        this.resetCombo();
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
                                bodyLines = this.wrapText(tipTexts[6]);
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
                                goldMax = 100;
                                bannerIndex = 100;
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
                                bodyLines = this.wrapText(introText + score + "\nQQ游戏积分：" + GameState.skillLevel
                                        + "\n\u5151\u6362\u89c4\u5219:\nqq\u4e0a\u4f20\u79ef\u5206=\u5f53\u524d\u5df2\u901a\u8fc7\u5173\u6570 * 100/14");
                            } else {
                                bodyLines = this.wrapText(introText + score + "\nQQ游戏积分：" + GameState.skillLevel);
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
                splashImage = this.getImage(9233);
                bannerTimer = 2000;
                subState = 0;
                // The splash image loaded in case -1 is then shown under screen 0.
                screenId++;
                this.markDirty();
                break;
            }
            case 0:
            case 1: {
                // The screen is cleared only during the first 16 sub-states.
                if (subState < 16) {
                    this.clearAll();
                }
                this.tickTimers();
                break;
            }
            case 2: {
                // keyCount records a pending move: 1 means next and 2 means previous. The move is
                // applied once keyTimerA has run out, and it wraps around the ends of the list.
                if (keyCount != 0) {
                    keyTimerA -= frameDelta;
                    if (keyTimerA <= 0) {
                        this.markDirty();
                        keyTimerA = 0;
                        if (keyCount == 1) {
                            menuIndex = menuIndex == menuCount - 1 ? 0 : menuIndex + 1;
                            keyCount = 0;
                        }
                        else if (keyCount == 2) {
                            menuIndex = menuIndex == 0 ? menuCount - 1 : menuIndex - 1;
                            keyCount = 0;
                        }
                    }
                }
                this.handleSoftKey(currentAction);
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
                        this.resetLevel(false);
                        this.markDirty();
                        break;
                    }
                    playTime += frameDelta;
                }
                // countdown clock: milliseconds, seconds, tens of seconds, minutes
                if (minutes >= 0) {
                    landingTicks -= frameDelta;
                    // The loop rather than a single check lets a frame longer than one second
                    // advance the clock by several ticks. betAmount rolls over from 0 to 9,
                    // chipStack from 0 to 5, and minutes going below 0 stops the countdown.
                    while (landingTicks < 0) {
                        landingTicks += 1000;
                        betAmount--;
                        if (betAmount < 0) {
                            betAmount = 9;
                            chipStack--;
                            if (chipStack < 0) {
                                chipStack = 5;
                                minutes--;
                                if (minutes < 0) {}
                            }
                        }
                    }
                }
                this.updateInputState(heldKeys);
                if (hasEffects) {
                    this.endSpin();
                }
                // Special checks run only when no tool is active, downloadTotal is negative,
                // cutsceneActive is set, no end delay is pending and the player is not in state
                // 15.
                if (activeTool < 0 && downloadTotal < 0 && cutsceneActive && endTimer == 0 && playerState != 15) {
                    this.checkSpecials();
                }
                // abilityStep stays set only until abilityDelay runs out in milliseconds.
                if (abilityStep != 0) {
                    abilityDelay -= frameDelta;
                    if (abilityDelay <= 0) {
                        abilityStep = 0;
                    }
                }
                this.update();
                this.updateTick();
                this.updateMessage();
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
                this.backPending = false;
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
                // Progress is saved and encoded only when firstFrame is set.
                if (firstFrame) {
                    GameState.bonusPoints = 0;
                    this.computeSkillCost();
                    this.renderer.saveState();
                    this.encodeProgress();
                }
                // A bonus restart removes every object whose actor type is 3 or 4. It then
                // rebuilds the level and restores the saved tile and object positions instead of
                // starting the level afresh.
                if (bonusTriggered) {
                    for (int i = 0; i < objectCount; i++) {
                        byte actor = objectActors[i];
                        if (actorTypes[actor] == 4 || actorTypes[actor] == 3) {
                            releaseSlot(i);
                            this.resetActor(actor);
                        }
                    }
                    this.rebuildLevel();
                    bannerIndex = goldMax;
                    gameOver = false;
                    playerState = 0;
                    screenId = 3;
                    placeTile(savedPos, 0, -1);
                    placeObject(savedTargetPos, 21, -1);
                    cursorMode = 2;
                    messageLines = new String[32];
                    queueMessage(2, 16);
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
                    this.backPending = false;
                }
                break;
            }
            case 11: {
                stateTimer += frameDelta;
                // The sub-states step every 1000 ms: 1 -> 2 -> 3 -> 4 when isCrouched is set,
                // otherwise straight to 4. Sub-state 4 then waits for a confirm key.
                switch (subState) {
                    case 1: {
                        if (stateTimer > 1000) {
                            subState = isCrouched ? 2 : 4;
                            stateTimer = 0;
                            this.markDirty();
                        }
                        break;
                    }
                    case 2: {
                        this.markDirty();
                        if (stateTimer > 1000) {
                            subState = isCrouched ? 3 : 4;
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
                            if (!bonusTriggered) {
                                this.releaseCache();
                            }
                            subState = 4;
                            stateTimer = 0;
                            this.markDirty();
                        }
                        break;
                    }
                    case 4: {
                        if (currentAction != 8 && currentAction != 27) {
                            break;
                        }
                        if (isCrouched) {
                            if (bonusTriggered) {
                                this.releaseCache();
                            }
                            bonusTriggered = false;
                            previousScreen = screenId;
                            screenId = 14;
                            stageProgress = 0;
                            this.beginStage();
                            this.markDirty();
                            break;
                        }
                        settingsRow = 0;
                        this.openSettings();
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
                this.updateMenu();
                break;
            }
            case 15: {
                this.updateInputState(heldKeys);
                if (currentAction != 0) {
                    this.onKey(currentAction);
                    this.markDirty();
                }
                break;
            }
            case 16: {
                this.updatePhase();
                currentAction = 0;
                this.updateInputState(0);
                this.update();
                this.updateMessage();
                this.recenterView(true);
                break;
            }
            case 17: {
                if (comboState == 1) {
                    this.scrollTo(effectX, effectY, false);
                }
                else {
                    this.recenterView(false);
                }
                if (effectKind == 9) {
                    if (!muted) {
                        effectTimer -= frameDelta;
                        if (effectTimer > 200) {
                            // Above 200 ms the cell's flag bit is toggled whenever bit 7 of the
                            // timer is clear, which makes it blink. After that it is held steady
                            // at effectColor with the bit flipped until the timer runs out.
                            if ((effectTimer & 0x80) == 0) {
                                cellFlags[effectCell] ^= 0x8000000;
                            }
                            break;
                        }
                        if (effectTimer > 0) {
                            cellFlags[effectCell] = effectColor ^ 0x8000000;
                            break;
                        }
                        // With comboState 1, the effect's end moves the combo on to state 2 and
                        // stays on screen 17. Otherwise play returns to screen 3.
                        if (comboState == 1) {
                            comboState = 2;
                            break;
                        }
                        screenId = 3;
                        markSprite(effectCell);
                    }
                    break;
                }
                if (effectKind == 7 && !muted) {
                    effectTimer -= frameDelta;
                    if (effectTimer < 0) {
                        if (comboState == 1) {
                            comboState = 2;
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
                this.updateMessage();
                this.updatePhase();
                if (phase == 2) {
                    this.recenterView(false);
                }
                else if (comboTimer2 >= 0) {
                    // The camera follows the first valid index among comboTimer2, enemyIndexA and
                    // enemyIndexC. The vertical offset also depends on half the current barWidth.
                    this.scrollTo(cellC[comboTimer2] - 120, cellD[comboTimer2] - (barWidth >> 1) - 10, true);
                }
                else if (enemyIndexA >= 0) {
                    this.scrollTo(cellC[enemyIndexA] - 120, cellD[enemyIndexA] - (barWidth >> 1) + 20, true);
                }
                else if (enemyIndexC >= 0) {
                    this.scrollTo(cellC[enemyIndexC] - 120, cellD[enemyIndexC] - (barWidth >> 1) - 20, true);
                }
                bossActive = true;
                break;
            }
            case 19: {
                this.advanceStep(currentLevel);
                break;
            }
            case 21: {
                // This completes a switch requested through getSpriteLeft. The destination was
                // stored in bounceCount, and any per-destination setup below runs exactly once, on
                // this frame.
                screenId = bounceCount;
                this.markDirty();
                // Leaving for screen 15 drops the bonus-item and enemy sprite arrays and the cache
                // before the status view is built. Code that still reads enemies or bonusItems
                // afterwards must handle null.
                if (bounceCount == 15) {
                    bonusItems = null;
                    enemies = null;
                    this.releaseCache();
                    this.showStatus();
                    break;
                }
                // Returning to screen 2 reloads tiles and restores the menu page and index saved
                // in menuPage and menuIndex.
                if (bounceCount == 2) {
                    this.loadTiles();
                    this.loadMenu(menuPage, menuIndex);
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
                introOffsetY++;
                if (introOffsetY >= 2) {
                    screenId = 30;
                    introOffsetY = 0;
                }
                break;
            }
            case 30: {
                introOffsetY += 4;
                // The last intro step reloads tiles and opens menu page 0 on screen 2.
                if (introOffsetY >= 164) {
                    screenId = 30;
                    introOffsetY = 0;
                    loadTiles();
                    screenId = 2;
                    loadMenu(0, 0);
                    markDirty();
                }
                break;
            }
            default: {
                if (screenId == 20) {
                    // The effect only advances on screen 20 while cheatCode is 30 or 90.
                    if (cheatCode == 30 || cheatCode == 90) {
                        stepEffect(5, frameDelta);
                    }
                    this.updateMenu2();
                }
                if (screenId == 13) {
                    this.updateInputState(heldKeys);
                    this.updateFade();
                }
                break;
            }
        }
    }

    /**
     * The phase cycle is 0 -> 1 (bar slides in) -> 3 (hold while the screen works) -> 2 (bar
     * slides out) -> 0. Screens 12, 16 and 18 drive this each frame.
     */
    public void updatePhase() {
        switch (phase) {
            case 0: {
                if (screenId == 16) {
                    this.updateDialogue();
                }
                phase = 1;
                break;
            }
            case 1: {
                // The fill rate is proportional to how far barWidth is above 151. For example,
                // barWidth 303 and frameDelta 50 give (152 * 50) >> 8 = 29 steps of hitCount. As
                // the bar narrows, the step shrinks.
                int n = (barWidth - 151) * frameDelta >> 8;
                // Integer rounding would give 0 near the end and stall the slide, so at least 1
                // step is forced while barWidth is still above 151.
                if (barWidth > 151 && n == 0) {
                    n = 1;
                }
                hitCount += n;
                // hitCount is capped at 76, which makes barWidth exactly 303 - 152 = 151. The
                // phase then moves from 1 to 3.
                if (hitCount >= 76) {
                    hitCount = 76;
                    phase = 3;
                }
                this.updateBarWidth();
                break;
            }
            case 2: {
                // The retract speed grows with how far barWidth is below 303. For example,
                // barWidth 151 and frameDelta 50 give (152 * 50 * 3) >> 9 = 44. This is faster
                // than the fill for the same distance.
                int n = (303 - barWidth) * frameDelta * 3 >> 9;
                // A minimum step of 1 keeps the retraction moving once the rounded step reaches 0.
                if (303 - barWidth > 0 && n == 0) {
                    n = 1;
                }
                hitCount -= n;
                if (hitCount <= 0) {
                    hitCount = 0;
                    phase = 0;
                }
                this.updateBarWidth();
                // The bar is now fully retracted. What happens next depends on the screen that
                // started the bar: 16 ends the round or returns to play, 12 reports the answer,
                // and 18 returns to screen 3.
                if (phase == 0) {
                    if (screenId == 16) {
                        if (bounceCount == 11) {
                            endRound(true);
                            break;
                        }
                        // Screen 17 is only entered while an effect still has time left; otherwise
                        // play resumes on screen 3.
                        screenId = effectTimer > 0 ? 17 : 3;
                        break;
                    }
                    if (screenId == 12) {
                        this.onRoundEnd(answerIndex == 0);
                        break;
                    }
                    if (screenId == 18) {
                        screenId = 3;
                        bossActive = true;
                    }
                }
                break;
            }
            case 3: {
                if (screenId == 16) {
                    this.updateDialogue();
                    // updateDialogue may have set phase to 2 during this call. These checks
                    // intercept that to chain further dialogue steps instead of letting the bar
                    // retract.
                    if (phase == 2 && bounceCount == 22) {
                        phase = 3;
                        bounceCount = 24;
                        damageLimit = 283;
                        damageTotal = damageLimit + 1;
                        ballKind = 5;
                        ballSubKind = 0;
                        break;
                    }
                    if (phase == 2 && bounceCount == 24) {
                        bounceCount = 11;
                        phase = 3;
                        abilityStep = 13;
                        // The delay is so large that the frame-based countdown in screen 3
                        // effectively never reaches zero. abilityStep therefore stays set until
                        // other code clears it.
                        abilityDelay = 0x40000000;
                    }
                    break;
                }
                if (screenId == 12) {
                    if (bonusFreeze == 0) {
                        bonusTimer3 -= frameDelta;
                    }
                    answerTimer -= frameDelta;
                    this.updateSpin();
                    // An answer having been chosen (answerIndex not -1) starts the retraction. The
                    // timers above only run while no answer is set.
                    if (answerIndex != -1) {
                        phase = 2;
                    }
                    break;
                }
                // Screen 18 holds until cameraY has counted down to zero in milliseconds, then
                // retracts.
                if (screenId == 18 && cameraY > 0) {
                    cameraY -= frameDelta;
                    if (cameraY <= 0) {
                        phase = 2;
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
        // hitCount ranges from 0 to 76. menuState mirrors it, and barWidth runs from 303 down to
        // 151, two pixels per step.
        menuState = 0 + hitCount;
        barWidth = 303 - (hitCount << 1);
        this.markDirty();
    }

    // Schedules the given screen; screen 21 switches to it on the next frame.
    public static void getSpriteLeft(int spriteLeft) {
        // Screen changes are deferred rather than immediate. The target is kept in bounceCount,
        // screenId becomes the transition screen 21, and the next frame's case 21 copies
        // bounceCount into screenId. So, for example, calling this with 35 shows screen 35 one
        // frame later.
        GameScreen.bounceCount = spriteLeft;
        // stateTimer restarts from zero so the destination screen's timed sub-states count from
        // the moment of the switch.
        stateTimer = 0;
        screenId = 21;
    }
}
