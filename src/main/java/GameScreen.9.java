import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import app.update.UpdateConfig;

public final class GameScreen extends TileGameCanvas {
    static CasinoRoyale midlet;
    static boolean optionFlag;
    static int optionLevel;
    static int gameMode;
    static int posState;
    static int posY;
    static int posX;
    public static int selectedValue;
    static int frameTime;
    static int keyRepeatTimer;
    static int score;
    static int loadingStep;
    static int savedScore;
    static int clearedCount;
    static int currentLevel = -1;
    static int tickCount;
    static short soundId;
    static int pressedAction;
    static boolean paused;
    static boolean gameOver;
    static boolean levelComplete;
    static boolean dialogOpen;
    static boolean hintShown;
    static boolean loadingDone;
    static boolean repaintAll;
    static int cameraX;
    static int cameraY;
    static int playerX;
    static int playerY;
    static int playerSpeedX;
    static int playerSpeedY;
    static int animFrame;
    static int animTimer;
    static int shakeTimer;
    static int flashTimer;
    static int scrollX;
    static int scrollY;
    static int viewWidth;
    static int viewHeight;
    static int mapWidth;
    static int mapHeight;
    static int tileColumns;
    static int tileRows;
    static int bonusTimer;
    static int comboCount;
    static boolean bonusActive;
    static boolean bossActive;
    static int deathTimer;
    static int elapsedTime = 0;
    static int menuType;
    static int lives = 1;
    static int menuDelay;
    static int health;
    static int maxHealth = 100;
    static int playerLevel;
    static int skillPoints;
    static int experience;
    static int selectedSkill;
    static final byte[] skillLevels = new byte[4];
    static final byte[] savedSkillLevels = new byte[4];
    static int statsPage;
    static int[] levelResources;
    static short[] loadSlots = new short[9];
    static int dataSize;
    static int bufferSize;
    static int[] stageCounters;
    static Sprite[] playerSprites;
    static Sprite[] objectSprites;
    static Sprite[] effectSprites;
    static Sprite[] enemySprites;
    static Sprite[] tileSprites;
    static Sprite[] itemSprites;
    static Sprite[] bulletSprites;
    static Sprite[] hudSprites;
    static Sprite[] bonusSprites;
    static Sprite[] doorSprites;
    static Sprite[] trapSprites;
    static Sprite[] iconSprites;
    static Sprite[] titleSprites;
    public static final short[] counters = new short[12];
    static int pageStartLine;
    static int lineCount;
    static int visibleLines;
    static String[] textLines;
    static String[] menuLabels;
    static int scrollLine;
    static int bufferPos;
    static byte[] dataBuffer;
    static boolean bufferReady;
    static int splashTimer;
    static Image splashImage;
    static Sprite[] menuSprites;
    static short[] currentMenuItems;
    static int menu;
    static int menuIndex;
    static int menuSize;
    static int lastMenuIndex;
    static final byte[] reset = new byte[15];
    static int loopDirection;
    static int loop;
    static short[] objectX;
    static short[] objectY;
    static short[] objectLength;
    public static boolean isFirstLevel;
    public static final int[] NQOY_CHANTU_STRING = {-1, 86};
    public static final int[] HELP_TEXT_IDS = {26, 62, -1};
    public static final int[] ABOUT_TEXT_IDS = {27, 61, -1};
    static String[] statLabels;
    static String[] statValues;
    static int splashFrames = 0;
    static boolean splashReady = false;
    static String[] menuTexts;
    static int menuTextWidth;
    static short[] menuTextStart;
    public static int dialogOffset;
    public static int scrollShift;
    public static int scrollPos;
    public static int scrollEnd;
    public static int scrollTimer;
    public static boolean duration = false;
    public static int[] tileFlags;
    public static int levelType;
    static short[] objectTypes;
    static int[] objectFlags;
    static short[] bossData;
    static int levelKind;
    static int activeSwitch;
    static boolean restarting;
    static int spawnGroup;
    boolean newGame = true;
    GameState gameRenderer = new GameState(this);
    static int resultType = 1;
    String resultText;
    static String[] resultLines;
    static int resultScroll = 0;
    static int resultPage = 0;
    boolean isKey4;

    /** Splits the text into lines that fit the screen width; '|' marks where the visible page starts. */
    public void splitText(String text) {
        int length = text.length();
        int lineTotal = 0;
        int lineWidth = 0;
        int pos = 0;
        int lastSpace = 0;
        int lineEnd = 0;
        int lineStart = 0;
        int pageBreak = 0;
        pageStartLine = 0;
        while (pos < length) {
            int breakLine = 0;
            char charAt = text.charAt(pos);
            if (charAt == ' ') {
                int spacePos = pos;
                lineWidth += charWidth(charAt);
            } else if (charAt != '\n' && charAt != '|') {
                lineWidth += charWidth(charAt);
            } else {
                breakLine = 1;
                lineEnd = pos;
                if (charAt == '|') {
                    pageBreak = 1;
                    lineEnd--;
                    pageStartLine = lineTotal;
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
                textLines[lineTotal++] = text.substring(lineStart, lineEnd + 1);
                lineWidth = 0;
                pos = lineEnd + (pageBreak != 0 ? 2 : 1);
                pageBreak = 0;
                lineStart = pos;
                continue;
            }
            pos++;
        }
        lineCount = lineTotal;
        visibleLines = Math.min(lineCount - pageStartLine - 1, 3);
        scrollLine = 0;
    }

    public final void initStatsText() {
        if (statLabels == null || statValues == null) {
            statLabels = new String[3];
            statValues = new String[3];
        }
        for (int i = 0; i < 3; i++) {
            statLabels[i] = getText("".charAt(i));
        }
        statValues[0] = String.valueOf(playerLevel);
        statValues[1] = new StringBuffer().append(experience).append(getText(75)).append(expForLevel(playerLevel + 1)).toString();
        statValues[2] = new StringBuffer().append(health).append(getText(75)).append(maxHealth).toString();
    }

    public void handleStatsInput() {
        if (pressedAction != 0) {
            requestRepaint();
        }
        int canConfirm = 1;
        int changed = 0;
        while (playerLevel < 15 && experience >= expForLevel(playerLevel + 1)) {
            levelUp();
            canConfirm = 0;
            changed = 1;
            requestRepaint();
        }
        if (statsPage == 0 && (pressedAction == 2 || pressedAction == 5 || pressedAction == 8)) {
            statsPage = 2;
            changed = 1;
        }
        if (pressedAction == 1 && selectedSkill > 0) {
            selectedSkill--;
            changed = 1;
        } else {
            if (pressedAction == 5 && skillPoints == 0 && skillLevels[selectedSkill] < 10 && GameState.progress < 2) {
                GameState.dialogType = 10;
                GameState.menuState = 4;
                GameState.keyState = 4;
                showOverlay(true, true);
                goToScene(35);
                suspendGame();
                return;
            }
            if (pressedAction == 6 && selectedSkill < 3) {
                selectedSkill++;
                changed = 1;
            } else if (pressedAction != 5 && pressedAction != 8 || skillPoints <= 0 || skillLevels[selectedSkill] >= 10) {
                if (pressedAction == 2 && skillLevels[selectedSkill] > savedSkillLevels[selectedSkill]) {
                    skillPoints++;
                    skillLevels[selectedSkill]--;
                    changed = 1;
                } else if (pressedAction == 27 && canConfirm != 0) {
                    if (savedScore != 2 || (menuMapping[0] & 0x2000) == 0) {
                        refreshStats();
                    }
                    requestRepaint();
                    if (savedScore == 2) {
                        popState();
                    } else {
                        System.arraycopy(skillLevels, 0, savedSkillLevels, 0, 4);
                        if (currentLevel == 14) {
                            currentLevel--;
                            menuSelect(0, 0);
                            goToScene(2);
                            isKey4 = false;
                        } else {
                            goToScene(15);
                        }
                    }
                } else if (pressedAction == 29) {
                    changed = 1;
                    statsPage = statsPage == 2 ? 1 : 2;
                }
            } else {
                skillPoints--;
                skillLevels[selectedSkill]++;
                changed = 1;
            }
        }
        if (changed != 0) {
            requestRepaint();
            String labels;
            if (statsPage != 2) {
                labels = "";
                statValues[0] = String.valueOf(playerLevel);
                StringBuffer buffer = new StringBuffer();
                buffer.append(experience);
                buffer.append(getText(75));
                buffer.append(expForLevel(playerLevel + 1));
                statValues[1] = buffer.toString();
                StringBuffer buffer4 = new StringBuffer();
                buffer4.append(health);
                buffer4.append(getText(75));
                buffer4.append(maxHealth);
                statValues[2] = buffer4.toString();
            } else if (selectedSkill == 0) {
                labels = "";
                StringBuffer buffer = new StringBuffer();
                buffer.append(powerValue(skillLevels[selectedSkill], 0) * 100 >> 7);
                buffer.append(getText(74));
                statValues[0] = buffer.toString();
                statValues[1] = String.valueOf(rangeValue(skillLevels[selectedSkill], 2));
                StringBuffer buffer3 = new StringBuffer();
                buffer3.append(rateValue(skillLevels[selectedSkill], 0) * 100 >> 7);
                buffer3.append(getText(74));
                statValues[2] = buffer3.toString();
            } else if (selectedSkill == 1) {
                labels = "";
                statValues[0] = String.valueOf(healthBonus(skillLevels[selectedSkill]));
                statValues[1] = String.valueOf(Math.max(0, 3 - skillLevels[1] / 3) + 1);
                StringBuffer buffer = new StringBuffer();
                buffer.append((64 + skillLevels[1] * 3) * 100 >> 7);
                buffer.append(getText(74));
                statValues[2] = buffer.toString();
            } else if (selectedSkill == 2) {
                labels = "";
                statValues[0] = String.valueOf(defenseValue(skillLevels[selectedSkill], 0) * 100 >> 7);
                statValues[1] = String.valueOf(recoveryValue(skillLevels[selectedSkill], 0) * 100 >> 7);
                statLabels[2] = "";
                statValues[2] = "";
            } else {
                labels = "";
                statValues[0] = String.valueOf(Math.min(2, (skillLevels[selectedSkill] + 2) / 3));
                StringBuffer buffer = new StringBuffer();
                buffer.append(10 - skillLevels[selectedSkill]);
                buffer.append(getText(74));
                statValues[1] = buffer.toString();
                StringBuffer buffer3 = new StringBuffer();
                buffer3.append((13 + skillLevels[selectedSkill] * 7) * 100 >> 7);
                buffer3.append(getText(74));
                statValues[2] = buffer3.toString();
            }
            for (int i = 0; i < labels.length(); i++) {
                statLabels[i] = getText(labels.charAt(i));
            }
        }
        refreshStats();
    }

    public final void updateMenuTimers(int keys) {
        keyRepeatTimer += frameTime;
        if (keyRepeatTimer >= 50) {
            keyRepeatTimer = 0;
            if ((keys & 0x1000040) != 0) {
                scrollList(false);
            }
            if ((keys & 0x40002) != 0) {
                scrollList(true);
            }
        }
        scrollTimer += frameTime;
        if ((duration && scrollTimer >= 100 || scrollTimer > 1000) && scrollPos < scrollEnd) {
            duration = true;
            scrollTimer = 0;
            scrollShift++;
            scrollPos++;
            requestRepaint();
        } else if (scrollPos == scrollEnd && scrollTimer > 1000) {
            duration = false;
            scrollTimer = 0;
            scrollPos -= scrollShift;
            scrollShift = 0;
            requestRepaint();
        }
    }

    public final void updateSplash() {
        splashFrames++;
        if (splashFrames <= 3) {
            requestRepaint();
            splashReady = false;
            return;
        }
        splashReady = true;
        splashTimer -= frameTime;
        if (pressedAction != 0) {
            splashTimer = 0;
        }
        if (splashTimer <= 0 && loadingStep >= 16) {
            requestRepaint();
            splashTimer = 2000;
            score++;
            if (score <= 2) {
                splashImage = null;
                if (score == 1) {
                    splashImage = loadImage(9233);
                } else {
                    initMenu();
                    score = 2;
                    menuSelect(0, 0);
                    setMenuActive(false);
                }
            }
        }
    }

    public void menuSelect(int menu, int menuIndex) {
        GameScreen.menu = menu;
        GameScreen.menuIndex = menuIndex;
        short[] items = new short[8];
        menuSize = 0;
        // the first menu holds 8 entries, the others 7; hidden entries carry bit 0x2000
        for (int i = 0; i < (GameScreen.menu == 0 ? 8 : 7); i++) {
            short item = menuMapping[GameScreen.menu * 7 + i];
            if (item == -32768) {
                break;
            }
            if ((item & 0x2000) == 0) {
                items[menuSize] = item;
                menuSize++;
            }
        }
        if (menuSize > 0) {
            currentMenuItems = new short[menuSize];
            System.arraycopy(items, 0, currentMenuItems, 0, menuSize);
            refreshView();
            return;
        }
    }

    public static void pushState() {
        if (lastMenuIndex <= 2) {
            reset[lastMenuIndex * 5] = (byte) menu;
            reset[lastMenuIndex * 5 + 1] = (byte) menuIndex;
            reset[lastMenuIndex * 5 + 2] = (byte) score;
            lastMenuIndex++;
        }
    }

    public void popState() {
        if (lastMenuIndex > 0) {
            lastMenuIndex--;
            menu = reset[lastMenuIndex * 5];
            menuIndex = reset[lastMenuIndex * 5 + 1];
            score = reset[lastMenuIndex * 5 + 2];
            if (score == 2) {
                menuSelect(menu, menuIndex);
            }
        } else {
            requestRepaint();
            score = 10;
            clearMenuItems(NQOY_CHANTU_STRING, "");
        }
    }

    public void executeMenuItem(int item) {
        switch (item) {
            case 0:
                newGame = false;
                setMenuActive(true);
                splashImage = null;
                goToScene(15);
                break;
            case 1:
                try {
                    midlet.platformRequest(UpdateConfig.url);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                midlet.notifyDestroyed();
                break;
            case 4:
                prepareStats();
                pushState();
                savedScore = score;
                score = 14;
                statsPage = 0;
                setMenuActive(true);
                initStatsText();
                break;
            case 5:
                if (currentMenuItems != null && currentMenuItems.length == 8) {
                    isKey4 = true;
                }
                if (isKey4) {
                    goToScene(42);
                    showOverlay(true, true);
                    suspendGame();
                    return;
                }
                newGame = true;
                skillPoints = GameState.progress * 10;
                if (GameState.options[0] && GameState.unlockedLevel < 5) {
                    GameState.unlockedLevel = 5;
                }
                lives = 1;
                startGame();
                splashImage = null;
                goToScene(15);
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
                    showInfo("");
                    break;
                }
            case 11:
                if (menu == 4) {
                    posX = 0;
                    posY = 303;
                    posState = 0;
                    lastMenuIndex = 0;
                    setMenuActive(false);
                    goToScene(15);
                    break;
                }
                requestRepaint();
                score = 10;
                clearMenuItems(NQOY_CHANTU_STRING, "");
                break;
            case 12:
                if (menu == 2) {
                    saveSettings();
                }
                popState();
                if (score != 3 && score != 12 && score != 13) {
                    break;
                }
                applySettings();
                break;
            case 13:
                gameMode++;
                if (gameMode > 2) {
                    gameMode = 0;
                }
                if (gameMode == 0) {
                    applySettings();
                    break;
                }
                applySettings();
                break;
            case 14:
                optionFlag = !optionFlag;
                break;
            case 15:
                optionLevel++;
                optionLevel = optionLevel > 2 ? 0 : optionLevel;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 248:
            case 249:
            case 250:
                gameMode = menuIndex;
                initMenu();
                menuSelect(0, 0);
                applySettings();
                break;
            case 26:
                clearMenuItems(HELP_TEXT_IDS, "");
                score = 7;
                break;
            case 27:
                clearMenuItems(ABOUT_TEXT_IDS, "");
                score = 7;
                break;
            case 67:
                popState();
                applySettings();
                if (menuType == 8) {
                    menuDelay = 200;
                }
                break;
            case 312:
                if (GameState.progress >= 2 && GameState.levelsDone[currentLevel] && GameState.options[2]) {
                    return;
                }
                suspendGame();
                if (GameState.levelsDone[currentLevel]) {
                    resultType = 1;
                } else {
                    resultType = 1;
                }
                GameState.dialogType = 0;
                goToScene(38);
                showOverlay(true, true);
                break;
            case 313:
                {
                    resultPage = 1;
                    resultScroll = 0;
                    goToScene(39);
                    suspendGame();
                    int percent = clearedCount * 100 / 14;
                    GameState.bestPercent = percent > GameState.bestPercent ? percent : GameState.bestPercent;
                    gameRenderer.save();
                    resultLines = splitLines(new StringBuffer().append(resultText).append(clearedCount).append("").append(GameState.bestPercent)
                            .toString());
                    showOverlay(true, true);
                    break;
                }
            default:
                break;
        }
    }

    public void handleKeyPress(int key) {
        if (key != 0) {
            requestRepaint();
            System.out.println(new StringBuffer().append("").append(key).toString());
            switch (key) {
                case 1:
                    if (menu == 4) {
                        menuIndex = menuIndex > 0 ? menuIndex - 1 : menuSize - 1;
                        break;
                    }
                    if (menu == 5) {
                        menuIndex = menuIndex > 0 ? 0 : 2;
                        break;
                    }
                    loop = 128;
                    loopDirection = 2;
                    duration = true;
                    break;
                case 6:
                    if (menu == 4) {
                        menuIndex = menuIndex >= menuSize - 1 ? 0 : menuIndex + 1;
                        break;
                    }
                    if (menu == 5) {
                        menuIndex = menuIndex > 0 ? 0 : 1;
                        System.out.println(new StringBuffer().append("").append(menu).append(menuIndex).toString());
                        break;
                    }
                    loop = 128;
                    loopDirection = 1;
                    duration = true;
                    break;
                case 8:
                case 27:
                    executeMenuItem(currentMenuItems[menuIndex]);
                    loopDirection = 0;
                    if (score == 2) {
                        refreshView();
                    }
                    break;
                case 29:
                    executeMenuItem(12);
                    loopDirection = 0;
                    break;
                default:
                    break;
            }
        } else if (loopDirection == 0 && menu != 5 && menu != 4 && menuTextStart[menuIndex] != 0) {
            // scroll the text of the highlighted entry while no key is pressed
            if (duration) {
                resetTextScroll();
            }
            scrollTimer += frameTime;
            if (scrollTimer >= 100 && scrollPos != scrollEnd) {
                scrollTimer = 0;
                scrollShift++;
                scrollPos++;
                requestRepaint();
            } else if (scrollPos == scrollEnd && scrollTimer > 1000) {
                duration = true;
                requestRepaint();
            }
        }
    }

    public final void resetTextScroll() {
        duration = false;
        scrollTimer = -1000;
        scrollEnd = menuTexts[menuIndex].length();
        scrollShift = 0;
        scrollPos = menuTextStart[menuIndex];
        requestRepaint();
    }

    public final void initMenu() {
        if (isOptionSet(1)) {
            menuMapping[0] &= ~0x2000;
        } else {
            menuMapping[0] |= 0x2000;
        }
        if (menuSprites == null) {
            menuSprites = loadSprites(7168);
            menuTextWidth = menuSprites[5].width - 12;
            loadData((DataInputStream) null);
        }
        loopDirection = 0;
    }

    public final void showLevelIntro() {
        if (!restarting) {
            freeResources();
            releaseSprites();
            titleSprites = null;
            System.gc();
        }
        menuLabels = new String[3];
        menuLabels[0] = getText(131 + (currentLevel << 1));
        menuLabels[1] = "";
        menuLabels[2] = getText(132 + (currentLevel << 1));
        int[] ids = new int[3];
        int index = 0;
        while (index < 3) {
            ids[index++] = -3;
        }
        clearMenuItems(ids, "");
        keyRepeatTimer = 0;
        score = 5;
        requestRepaint();
    }

    public static final void startLevel(int level) {
        score = 19;
        loadingStep = 0;
        GameScreen.currentLevel = level;
    }

    public final void loadLevelStep(int index) {
        int levelIndex = index < 0 ? 0 : index;
        switch (loadingStep) {
            case 1:
                {
                    freeResources();
                    dataSize = 0;
                    int slot = 0;
                    while (slot < 9) {
                        loadSlots[slot++] = 0;
                    }
                    loadSlots = new short[9];
                    break;
                }
            case 2:
                releaseSprites();
                tileSprites = loadSprites(1040);
                hudSprites = loadSprites(1041);
                playerSprites = loadSprites(1038);
                itemSprites = loadSprites(1047);
                trapSprites = loadSprites(1043);
                enemySprites = loadSprites(1035);
                iconSprites = loadSprites(1042);
                bulletSprites = loadSprites(1046);
                doorSprites = loadSprites(1045);
                bonusSprites = loadSprites(1048);
                effectSprites = loadSprites(1039);
                preloadResource(1027);
                preloadResource(1028);
                preloadResource(1033);
                preloadResource(1034);
                preloadResource(1031);
                preloadResource(1032);
                preloadResource(1026);
                preloadResource(1029);
                break;
            case 3:
            case 4:
                if (levelIndex >= 0 && levelIndex < 14) {
                    int resourceId = levelResources[levelIndex];
                    loadLevelData(loadingStep == 3 ? openResource(resourceId) : null, loadingStep - 3);
                }
                break;
            case 7:
                {
                    bufferSize = dataSize;
                    loadData((DataInputStream) null);
                    resetObjects();
                    dataBuffer = new byte[bufferSize];
                    bufferPos = 0;
                    bufferReady = false;
                    break;
                }
            case 10:
                // link paired objects (same id in bits 2..6) and mark the tiles they cover
                for (int obj = 0; objectFlags != null && obj < objectFlags.length; obj++) {
                    if ((objectFlags[obj] & 3) == 1) {
                        for (int other = 0; other < objectX.length; other++) {
                            if (obj != other && (objectFlags[obj] >> 2 & 0x1f) == (objectFlags[other] >> 2 & 0x1f)) {
                                objectLength[obj] = (short) (objectY[other] - objectY[obj] - objectSprites[objectTypes[obj]].height - 1);
                                break;
                            }
                        }
                        objectFlags[obj] |= 0x8000000;
                        markObjectTiles(obj);
                    } else if ((objectFlags[obj] & 3) != 0 && (objectFlags[obj] & 3) == 3) {
                        for (int other = 0; other < objectX.length; other++) {
                            if (obj != other && (objectFlags[obj] >> 2 & 0x1f) == (objectFlags[other] >> 2 & 0x1f)) {
                                objectLength[obj] = (short) (objectX[other] - objectX[obj] - objectSprites[objectTypes[other]].width);
                                break;
                            }
                        }
                        objectFlags[obj] |= 0x18000000;
                        markObjectTiles(obj);
                    }
                    if (!restarting && activeSwitch != 0 && activeSwitch == (objectFlags[obj] >> 2 & 0x1f)) {
                        objectFlags[obj] &= 0xf7ffffff;
                    }
                }
                activateGroup(spawnGroup);
                finishLoading();
                break;
            case 13:
                if (levelKind == 14 || levelKind == 15) {}
                if (bossData == null && levelType != 0 && levelType == 2) {}
                if (currentLevel != 7 && currentLevel == 13) {}
                elapsedTime = 0;
                health = maxHealth;
                counters[10] = 0;
                for (int i = 0; i < 16; i++) {
                    stageCounters[i] = 0;
                }
                break;
            case 14:
                {
                    isFirstLevel = currentLevel == 0;
                    loadData((DataInputStream) null);
                    setPlayerPosition(240, 303);
                    startPlay();
                    break;
                }
            default:
                break;
        }
        loadingStep++;
    }

    public static final void markObjectTiles(int obj) {
        int x = objectX[obj];
        int y = objectY[obj];
        int remaining = objectLength[obj];
        int horizontal = (objectFlags[obj] & 0x10000000) != 0 ? 1 : 0;
        while (remaining >= 0) {
            int tile = tileIndex(x, y);
            if ((objectFlags[obj] & 0x8000000) != 0) {
                tileFlags[tile] |= 0x40000;
            } else {
                tileFlags[tile] &= ~0x40000;
            }
            remaining -= horizontal != 0 ? 22 : 22;
            x += horizontal != 0 ? 22 : 0;
            y += horizontal != 0 ? 0 : 22;
        }
    }

    public void clearMenuItems(int[] ids, String text) {
        openDialog(ids, text, 20, 15, 192, 266, 100, 16777215, 0);
        dialogOffset = 59;
    }

    public final void showDialog(String line1, String line2, String line3, String line4) {
        menuLabels = new String[4];
        menuLabels[3] = line4;
        int[] ids = new int[4];
        int index = 0;
        while (index < 4) {
            ids[index++] = -3;
        }
        menuLabels[0] = line1;
        menuLabels[1] = line2;
        menuLabels[2] = line3;
        openDialog(ids, "", 20, 15, 192, 291, 100, 16777215, 16777215);
        dialogOffset = 160;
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
}
