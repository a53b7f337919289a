import java.util.Random;
import javax.microedition.lcdui.Graphics;
import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

/** Main game screen: actors, camera, combat rolls, the key minigame and message paging. */
public final class GameScreen extends TileGameCanvas {

    static final Random RNG = new Random();
    static CasinoRoyale midlet;
    static boolean active;
    static int turnAngle;
    static int audioMode;
    static int barWidth;
    static int heroTx;
    public static int heroTy;
    static int frameDelta;
    static int items;
    static int screenId;
    static int phase;
    static int bounceCount;
    static int enemyIndexB;
    static int currentLevel = -1;
    static int bonusTimer2;
    static short cursorCode;
    static int currentAction;
    static boolean hasEffects;
    static boolean playerBusy;
    static boolean actorTouchGround;
    static boolean actorTouchCeiling;
    static boolean sceneLocked;
    static boolean inputLocked;
    static boolean hintShown;
    static boolean levelCleared;
    static boolean pauseRequested;
    static boolean cutsceneActive;
    static boolean doorOpen;
    static boolean gameOver;
    static boolean soundEnabled;
    static int actorDecX;
    static int actorIncX;
    static int targetX;
    static int targetY;
    static int spawnTimer;
    static int playerX;
    static int playerY;
    static int scrollSpeed;
    static int actorIncY;
    static int actorDecY;
    static boolean heroFacing;
    static int introStep = 0;
    static int menuIndex;
    static boolean demoMode;
    static boolean attacking;
    static int enemyIndexA;
    static int comboTimer2;
    static int enemyIndexC = -1;
    static int cacheDirty;
    static int fallStartY;
    static int playerState;
    static int tipIndex = 0;
    static int combatState;
    static boolean bouncing;
    static int charIndex;
    static int ceilingTimer;
    static boolean invulnerable;
    static int grabbedIndex;
    static int angle;
    static int downloadTotal;
    static int difficulty = 1;
    static int abilityTimer;
    static int goldMax = 100;
    static int brightness;
    static int betAmount2;
    static int fatigue;
    static final byte[] counters = new byte[4];
    static short[] stats = new short[9];
    static int actorCount;
    static byte[] actorKind;
    static int[] actorX;
    static int[] actorY;
    static int[] actorTimer;
    static byte[] cellTypes;
    static byte[] unitOrder;
    static byte[] actorState;
    static int[] actorFlags;
    static int[] moveCooldown;
    static boolean bossActive;
    static Sprite[] bossSprites;
    static Sprite[] sprites2;
    static Sprite[] barrierSprites;
    static int lineHeight;
    static int mapWidth;
    static int mapHeight;
    static int cameraOriginX;
    static int cameraOriginY;
    public static int score;
    public static int chipIndex;
    public static int chipFade;
    public static int bonusTimer3;
    public static int difficulty3;
    public static int shakeFlag;
    public static final int[] bonusTable = new int[3];
    public static int bonusMultiplier = 2;
    public static int minigameTarget;
    public static int minigameIndex;
    public static final short[] abilityCharges = new short[12];
    public static int eventTimer;
    public static int eventStage;
    public static int bonusPoints;
    public static int damageLimit;
    public static int damageTotal;
    static int fireCooldown;
    static int burstCount;
    static String[] lines;
    static boolean messageDone;
    static int messageDelay;
    static int lineStart;
    static int messageOffsetY;
    static int pendingSlot;
    static boolean outroDone = false;
    static int bossPhase;
    static int dirtyCount;
    static byte[] buffer;
    static boolean bossSpawned;
    static boolean muted;
    static int answerIndex;
    public static int menuCursor = 0;
    public static int fadeTimer2;
    static int ballKind;
    static int ballSubKind;
    public static boolean shopBuying;
    public static int[] cellFlags2;
    static int startX;
    static int startY;
    static int[] objectFlags;
    static short[] blockX;
    static short[] dialogText;
    static short[] dialogCodes;
    static byte[] soundBuffer;
    static int extraCount;
    static final short[] enemyAlive = new short[11];
    static final short[] floatingX = new short[11];
    static final short[] enemyTimers = new short[11];
    static final short[] itemSlots = new short[11];
    static short[] barrierX;
    static short[] barrierY;
    static int pendingAction;
    static final int[] boundsBuffer = new int[4];


    public static void alertNearby(int i) {
        int i2 = 44;
        for (int i3 = 0; i3 < actorCount; i3++) {
            byte b = unitOrder[i3];
            int i4 = actorX[i] - actorX[b] >> 8;
            int abs = i4 > 0 ? i4 : -i4;
            if (actorKind[b] != 5 && i != b && actorState[b] != 7 && (actorFlags[b] & 65536) == 0 && abs < i2 && actorY[i] == actorY[b]) {
                actorState[b] = 2;
            }
        }
    }

    public static final void markDirty(int i) {
        for (int i2 = 0; i2 < dirtyCount; i2++) {
            if (buffer[i2] == i) {
                return;
            }
        }
        buffer[dirtyCount] = (byte) i;
        dirtyCount++;
    }


    public static final void clearDirty(int i) {
        boolean z = false;
        for (int i2 = 0; i2 < dirtyCount; i2++) {
            if (buffer[i2] == i) {
                z = true;
                buffer[i2] = buffer[dirtyCount - 1];
                break;
            }
        }
        dirtyCount -= z ? 1 : 0;
        if (dirtyCount == 0 && !shopBuying) {
            bossSpawned = false;
            if (!outroDone && bossPhase == 1) {
                bossPhase = 2;
            }
        }
    }


    public static final void removeCell(int i) {
        byte b = unitOrder[i];
        moveCooldown[b] = actorTimer[b];
        unitOrder[i] = unitOrder[actorCount - 1];
        actorCount--;
        unitOrder[actorCount] = -1;
    }


    public final void addCellSprite(int i) {
        if (extraCount >= 11) {
            return;
        }
        startAnimation(100 + extraCount, 1026, cellTypes[i]);
        enemyAlive[extraCount] = (short) (-(cellTypes[i] + 1));
        floatingX[extraCount] = (short) (snapToTile(actorX[i] >> 8) + 11);
        enemyTimers[extraCount] = (short) snapToTile((actorY[i] >> 8) + 2);
        int tileIndexAt = tileIndexAt(floatingX[extraCount], enemyTimers[extraCount]);
        if ((cellFlags2[tileIndexAt] & 1) == 0) {
            if (actorX[i] < playerX) {
                i = 1;
            } else {
                i = -1;
            }
            floatingX[extraCount] = (short) (floatingX[extraCount] + (i * 22));
            tileIndexAt += i;
        }
        itemSlots[extraCount] = (short) tileIndexAt;
        int[] iArr = cellFlags2;
        iArr[tileIndexAt] = iArr[tileIndexAt] | 32768;
        extraCount++;
    }


    public final void addTileSprite(int i) {
        dialogCodes[i] = (short) (dialogCodes[i] | 4);
        startAnimation(100 + extraCount, 1026, soundBuffer[i]);
        enemyAlive[extraCount] = (short) (-(soundBuffer[i] + 1));
        floatingX[extraCount] = (short) snapToTile(blockX[i] + 22);
        enemyTimers[extraCount] = (short) snapToTile(dialogText[i] + sprites2[16].spanHeight + 2);
        int tileIndexAt = tileIndexAt(floatingX[extraCount], enemyTimers[extraCount]);
        itemSlots[extraCount] = (short) tileIndexAt;
        int[] iArr = cellFlags2;
        iArr[tileIndexAt] = iArr[tileIndexAt] | 32768;
        extraCount++;
    }

    // Returns true if (x,y) is more than 352 horizontal or 220 vertical pixels away from the player.

    public static final boolean isOffscreen(int i, int i2) {
        int i3 = i - playerX;
        if (i3 > 0) {
            i3 = i3;
        } else {
            i3 = -i3;
        }
        int i4 = i3 >> 8;
        int i5 = i2 - playerY;
        if (i5 > 0) {
            i3 = i5;
        } else {
            i3 = -i5;
        }
        return i4 > 352 || (i3 >> 8) > 220;
    }


    public static boolean inView(int i, int i2, int i3, int i4) {
        return (i - cameraOriginX) < 240 && ((i - cameraOriginX) + i3) >= 0 && (i2 - cameraOriginY) < 303 && ((i2 - cameraOriginY) + i4) >= 0;
    }


    public static boolean inView(int[] iArr) {
        return inView(iArr[0], iArr[1], iArr[2], iArr[3]);
    }

    public static int scaledSpeed(int i, int i2, int i3) {
        return (baseSpeed(i) * (128 - chanceFor(i2, i3))) >> 7;
    }

    public static int chanceFor(int i, int i2) {
        int i3 = 0;
        if (i2 == 0) {
            i3 = 32 + (i * 3);
        } else if (i2 == 2) {
            i3 = 6 + (i * 5);
        } else if (i2 == 1) {
            i3 = 6 + (i * 5);
        } else if (i2 == 3) {
            i3 = 6 + (i * 5) + 10;
        }
        return i3;
    }

    public static int baseSpeed(int i) {
        return 15 + ((i * 3) >> 1);
    }


    public static int calcDamage(int i, int i2, int i3, int i4, int i5) {
        int outcome = rollOutcome(i, i3);
        if (outcome == 1) {
            return 0;
        }
        int attack = attackBase(i, i2);
        int defense = defenseFactor(i4, i5);
        int i6;
        if (outcome != 0 && i5 != 0) {
            i6 = (attack * 3 * (128 - defense)) >> 7;
        } else {
            i6 = (attack * (128 - defense)) >> 7;
        }
        return i6;
    }


    public static int defenseFactor(int i, int i2) {
        int i3 = 0;
        if (i2 == 0) {
            i3 = 32 + (i * 3);
        } else if (i2 == 2) {
            i3 = 0 + (i * 5);
        } else if (i2 == 1) {
            i3 = 25 + (5 * i);
        } else if (i2 == 3) {
            i3 = 25 + (i * 5) + 30;
        }
        return i3;
    }

    public static int attackBase(int i, int i2) {
        int i3 = 0;
        if (i2 == 0) {
            i3 = 47 + (i * 5);
        } else if (i2 == 1) {
            i3 = 27 + (i << 1);
        } else if (i2 == 2) {
            i3 = 17 + i;
        }
        return i3;
    }


    // Returns 1 for a miss, 2 for a strong hit and 0 for a normal hit.
    public static int rollOutcome(int i, int i2) {
        int high = highChance(i, i2);
        if ((RNG.nextInt() & 127) > high) {
            return 1;
        }
        int low = lowChance(i, i2);
        if ((RNG.nextInt() & 127) < low) {
            return 2;
        }
        return 0;
    }


    public static int lowChance(int i, int i2) {
        int i3 = 0;
        if (i2 == 0) {
            i3 = 6 + (i << 1);
        } else if (i2 == 1) {
            i3 = 1 + i;
        } else if (i2 == 2) {
            i3 = 0 + (i >> 1);
        }
        return i3;
    }

    public static int highChance(int i, int i2) {
        int i3 = 0;
        if (i2 == 0) {
            i3 = 116 + i;
        } else if (i2 == 1) {
            i3 = 103 + (i << 1);
        } else if (i2 == 2) {
            i3 = 90 + (i * 3);
        }
        return i3;
    }


    public static void addBonusPoints(int i) {
        if (brightness < 15) {
            fatigue += (i >> 4) + 1;
        }
    }

    public static void setupLevel() {
        if (brightness >= 15) {
            return;
        }
        int levelCost = levelCost(brightness);
        if (fatigue >= levelCost) {
            brightness++;
            fatigue -= levelCost;
            goldMax = 100 + (brightness << 3);
            betAmount2 += 1 + (brightness >> 2);
            if (brightness == 15) {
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

    public static final boolean inRect(int i, int i2, int i3, int i4, int i5, int i6) {
        return i >= i3 && i2 >= i4 && i < i3 + i5 && i2 < i4 + i6;
    }

    public static final boolean contains(int i, int i2, int[] iArr) {
        if (iArr.length != 4) {
            return false;
        }
        return inRect(i, i2, iArr[0], iArr[1], iArr[2], iArr[3]);
    }


    public final void recenterView(boolean z) {
        int walkDirSign;
        if (heroFacing) {
            walkDirSign = 1;
        } else {
            walkDirSign = 3;
        }
        scrollTo((playerX >> 8) - (60 * walkDirSign), (playerY >> 8) - (barWidth >> 1) - 24, z);
    }


    public final void scrollTo(int i, int i2, boolean z) {
        // Clamp target scroll position to map bounds
        if (i < 0) {
            i = 0;
        } else if (i + 240 > mapWidth) {
            i = mapWidth - 240;
        }
        if (i2 < 0) {
            i2 = 0;
        } else if (i2 + barWidth > mapHeight) {
            i2 = mapHeight - barWidth;
        }
        if (z) {
            cameraOriginX = i;
            cameraOriginY = i2;
        } else {
            int i3 = i - cameraOriginX;
            if (i3 != 0) {
                int i4;
                if (i3 < 0) {
                    i4 = -1;
                    i3 = -i3;
                } else {
                    i4 = 1;
                }
                int i5 = 16;
                if (i3 > 240) {
                    i5 = 128;
                }
                int i6 = i3 >> (i3 > 3 ? 2 : 1);
                int max = Math.max(i6, (frameDelta * i5) >> 8);
                if (max == 0 || max > i3) {
                    max = 1;
                }
                cameraOriginX += i4 * max;
            }
            int i7 = i2 - cameraOriginY;
            if (i7 != 0) {
                int i8;
                if (i7 < 0) {
                    i8 = -1;
                    i7 = -i7;
                } else {
                    i8 = 1;
                }
                int i9 = 16;
                if (i7 > barWidth) {
                    i9 = 128;
                }
                int i10 = i7 >> (i7 > 3 ? 2 : 1);
                int max2 = Math.max(i10, (frameDelta * i9) >> 8);
                if (max2 == 0 || max2 > i7) {
                    max2 = 1;
                }
                cameraOriginY += i8 * max2;
            }

            muted = i3 != 0 || i7 != 0;
        }
        setScroll(-cameraOriginX, -cameraOriginY);
    }


    public final void finishStage() {
        // Resets the per-stage state and centers the camera on the player.
        handleKeyRepeat(0, pendingAction);
        setYAt(startX, 0, -1);
        setXAt(startY, 21, -1);
        scrollTo((playerX >> 8) - 60, (playerY >> 8) - (barWidth >> 1) - 24, true);
        attacking = true;
        playerState = 0;
        actorDecY = 0;
        actorIncY = 0;
        heroFacing = true;
        if (currentLevel == 1 || currentLevel == 11 || currentLevel == 12) {
            heroFacing = false;
        }
        actorCount = 0;
        abilityTimer = 0;
        demoMode = false;
        cursorCode = -1;
        difficulty = 1;
        combatState = 0;
        setAction(2);
        attacking = false;
        screenId = 3;
        syncState();
        bouncing = false;
        enemyIndexA = -1;
        comboTimer2 = -1;
        enemyIndexC = -1;
        cacheDirty = 0;
        fallStartY = -1;
        charIndex = -1;
        ceilingTimer = -1;
        grabbedIndex = -1;
        downloadTotal = -1;
        invulnerable = false;
        lines = new String[32];
        angle = 0;
    }


    public final void startSpin() {
        setAction(68);
        screenId = 12;
        score = 0;
        for (int i = 0; i < 3; i++) {
            bonusTable[i] = (((RNG.nextInt() >>> 1) % 5) << 1);
        }
        chipIndex = -4;
        chipFade = 100;
        bonusTimer3 = 30000 - (difficulty3 * 3000);
        shakeFlag = 2;
        bonusMultiplier = 0;
        bonusMultiplier = (Math.min(2, (counters[3] + 2) / 3));
        syncState();
        handleKeyRepeat(2, 13);
    }


    public final void updateSpin() {
        answerIndex = -1;
        if (shakeFlag == 1 && chipIndex < -1 && currentAction == 8) {
            shakeFlag = 0;
            chipIndex = 0;
            chipFade = 1300 - (difficulty3 * 30);
            return;
        }
        if (chipFade <= 0) {
            syncState();
            if (shakeFlag == 2) {
                chipFade = 1300 - (difficulty3 * 30);
                shakeFlag = 1;
            } else if (chipIndex < -1) {
                chipIndex++;
                chipFade = 1300 - (difficulty3 * 30);
                if (chipIndex == -1) {
                    shakeFlag = 0;
                    chipIndex = 0;
                }
            } else {
                if (score >= 100) {
                    answerIndex = 1;
                    return;
                }
                if (bonusTable[chipIndex] == -1 || (bonusTable[chipIndex] & 1) == 0) {
                    score -= 5;
                    if (score < 0) {
                        score = 0;
                    }
                }
                bonusTable[chipIndex] = ((((RNG.nextInt() >>> 1) % 5) << 1));
                chipIndex++;
                if (chipIndex >= 3) {
                    chipIndex -= 3;
                }
                chipFade = 1300 - (difficulty3 * 30);
            }
        }
        if (bonusTimer3 <= 0) {
            answerIndex = 0;
            return;
        }
        if (chipIndex >= 0) {
            if (bonusTable[chipIndex] >= 0 && "\b\u0001\u0005\u0006\u0002".charAt(bonusTable[chipIndex] >> 1) == currentAction) {
                syncState();
                (bonusTable[chipIndex])++;
                score += 10;
                if (score > 100) {
                    score = 100;
                }
                chipFade = 256;
                if (bonusTimer3 < 256) {
                    bonusTimer3 = 256;
                }
            } else if (currentAction == 29) {
                endSpin();
            } else if (currentAction != 0 && (bonusTable[chipIndex] & 1) == 0) {
                syncState();
                chipFade = 256;
                bonusTable[chipIndex] = -1;
            }
        }
    }


    public void finishMinigame(boolean z) {
        if (z) {
            syncState();
            screenId = 3;
            setAction(2);
            if (audioMode == 2) {
                handleKeyRepeat(0, pendingAction);
            }
            if (audioMode == 1) {
                handleKeyRepeat(1, 11);
            }
        } else {
            stats[8]++;
            if (audioMode == 2) {
                handleKeyRepeat(0, pendingAction);
            } else if (audioMode == 1) {
                handleKeyRepeat(1, 12);
            }
            fatigue += 5;
            difficulty3 = Math.min(difficulty3 + 1, 5);
            screenId = 3;
            if (minigameTarget == 0) {
                dialogCodes[minigameIndex] |= 2;
            } else if (minigameTarget == 1) {
                objectFlags[minigameIndex] &= 0x7ff;
                refreshObject(minigameIndex);
            } else if (minigameTarget == 2) {
                abilityCharges[11]--;
                if (abilityCharges[11] <= 1 && currentLevel == 1) {
                    if (abilityCharges[11] == 1) {
                        showMessage(-1, 203, 205);
                    }
                } else {
                    eventTimer = 2000;
                    eventStage = 3;
                }
                for (int i = 0; i < barrierX.length; i++) {
                    getSpriteBounds(barrierSprites, 90 + i, barrierX[i], barrierY[i] + 11, 0, boundsBuffer);
                    if (overlapsBounds(getActorRect(-1))) {
                        // Clear the blocking flag on every tile the barrier covers
                        for (int i1 = boundsBuffer[1]; i1 < boundsBuffer[1] + boundsBuffer[3]; i1 += 22) {
                            int i2 = tileIndexAt(boundsBuffer[0], i1);
                            int i3 = boundsBuffer[0];
                            while (i3 < boundsBuffer[0] + boundsBuffer[2]) {
                                cellFlags2[i2] &= ~0x800000;
                                i3 += 22;
                                i2++;
                            }
                        }
                        if (currentLevel == 5) {
                            startAnimation(90 + i, 1024, 1);
                        } else {
                            barrierX[i] = -128;
                        }
                        i = barrierX.length;
                    }
                }
            }
            minigameTarget = -1;
        }
    }


    public void checkSpecials() {
        if (abilityCharges[4] + abilityCharges[2] + abilityCharges[3] <= 0) {
            return;
        }
        screenId = 13;
        menuCursor = 1;
        difficulty--;
        cycleAbility(true);
        syncState();
    }


    public void updateFade() {
        if (menuCursor == 1) {
            if (fadeTimer2 == 0) {
                if (cutsceneActive) {
                    int i = difficulty;
                    cycleAbility(true);
                    if (i != difficulty) {
                        bossActive = true;
                        fadeTimer2 = 128;
                        return;
                    }
                    return;
                }
                if (currentAction == 29) {
                    endSpin();
                    return;
                } else if (currentAction != 0) {
                    menuCursor = 0;
                    screenId = 3;
                    if (playerState == 0 || playerState == 1 || playerState == 5) {
                        if (difficulty >= 1 && difficulty <= 4) {
                            if (playerState == 5) {
                                if (difficulty != 4) {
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
                    syncState();
                    return;
                } else {
                    return;
                }
            }
            if (fadeTimer2 > 0) {
                fadeTimer2 -= frameDelta;
                bossActive = true;
                if (fadeTimer2 < 0) {
                    fadeTimer2 = 0;
                }
            }
        }
    }


    /** Draws the special selection strip and its two text lines. */
    public void paintStage(Graphics graphics) {
        if (menuCursor != 1) {
            return;
        }
        // The strip is drawn 320 pixels down; the captions are drawn after shifting back.
        graphics.translate(0, 320);
        Sprite paint2 = bossSprites[3];
        Sprite paint = paint2;
        if (bossActive) {
            graphics.setColor(0);
            graphics.fillRect(0, paint2.offsetY, 240, paint.spanHeight);
            paint.drawTransformed(graphics, 0, 0, 0);
        }
        int i = paint2.spanWidth >> 2;
        int i2 = (fadeTimer2 * i) >> 7;
        int i3 = -paint2.frameCount;
        int i4 = difficulty;
        while (true) {
            i4++;
            if (i4 > 4) {
                i4 = 1;
            }
            int i5 = abilityCharges[i4] == 0 ? -4 : 0;
            Sprite paint3 = bossSprites[17 + i5 + i4];
            int i6 = i + i2;
            if (i4 == difficulty) {
                if (fadeTimer2 == 0) {
                    i3 = 0;
                    i6 = 0;
                    i2 = 0;
                } else if (fadeTimer2 > 0) {
                    i6 = (fadeTimer2 * i) >> 7;
                    i3 = -((fadeTimer2 * paint2.frameCount) >> 7);
                }
            }
            paint3.drawTransformed(graphics, i6, i3, 0);
            i2 = i6;
            if (i4 == difficulty) {
                graphics.translate(0, -320);
                setLineFont(2);
                drawText(graphics, getText(289), 120, 80, 17);
                drawText(graphics, getText(290), 120, 80 + lineHeight, 17);
                return;
            }
        }
    }


    public final void endSpin() {
        pushState();
        screenId = 2;
        loadMenu(4, 0);
        refresh();
        syncState();
    }


    public void updateMessage() {
        if (damageLimit > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            if (damageLimit == 102 || damageLimit == 107 || damageLimit == 108) {
                stringBuffer.append(getText(106));
            }
            stringBuffer.append(getText(damageLimit));
            if (damageTotal >= 0) {
                stringBuffer.append('|');
                if (damageTotal == 116) {
                    stringBuffer.append(fillPlaceholder(getText(damageTotal), getText(117)));
                } else {
                    stringBuffer.append(getText(damageTotal));
                }
            }
            if (damageLimit == 110) {
                String text;
                if (pendingSlot == 2) {
                    text = getText(191);
                } else if (pendingSlot == 1) {
                    text = getText(190);
                } else if (pendingSlot == 4) {
                    text = getText(193);
                } else {
                    text = getText(192);
                }
                stringBuffer = new StringBuffer(fillPlaceholder(stringBuffer.toString(), text));
            }
            layoutText(stringBuffer.toString());
            if (lineStart + 3 <= fireCooldown) {
                messageDelay = 2000;
            } else {
                messageDelay = 0;
            }
            messageDone = false;
            messageOffsetY = 0;
            damageLimit = 0;
            syncState();
        } else {
            if (messageDelay > 0) {
                messageDelay -= frameDelta;
                if (messageDelay <= 0) {
                    messageDone = true;
                }
            }
            if (messageDone) {
                messageOffsetY -= 2;
                if (messageOffsetY <= (-lineHeight)) {
                    advancePage();
                }
            }
            if (currentAction == 29) {
                syncState();
                phase = 2;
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

    public static String fillPlaceholder(String str, String str2) {
        int indexOf = str.indexOf("%1");
        if (indexOf < 0) {
            return str;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(str.substring(0, indexOf));
        stringBuffer.append(str2);
        stringBuffer.append(str.substring(indexOf + 2));
        return stringBuffer.toString();
    }

    // Opens a message; a non-negative flag bit lets it show only once, a flag below -1 shows it even when messages are off.
    public static void showMessage(int i, int i2, int i3) {
        if (active || i < -1) {
            if (i < 0 || (bonusPoints & i) == 0) {
                if (i >= 0) {
                    bonusPoints |= i;
                }
                bounceCount = 3;
                screenId = 16;
                damageLimit = i2;
                damageTotal = i3;
                ballKind = 1;
                ballSubKind = 0;
            }
        }
    }

    public void advancePage() {
        messageOffsetY = 0;
        lineStart++;
        messageDone = false;
        if (lineStart + 3 < fireCooldown + 1) {
            messageDelay = 2000;
            return;
        }
        messageDelay = 0;
        if (currentAction != 0 && lineStart + 3 > fireCooldown + 1 && fireCooldown + 1 + lineStart + 3 > burstCount) {
            syncState();
            phase = 2;
        }
    }

    public static void retreatPage() {
        messageOffsetY = 0;
        lineStart--;
        messageDone = false;
        if (lineStart < 0) {
            lineStart = 0;
        }
    }
}
