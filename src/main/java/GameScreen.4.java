import java.util.Random;
import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

public final class GameScreen extends TileGameCanvas {

    static final Random random = new Random();
    static CasinoRoyale game;
    static int difficulty2;
    static int barWidth;
    static int hitCount;
    public static int score2;
    static int frameDelta;
    static int combo;
    static int screenId;
    static int flags;
    static int phase;
    static int bonusTimer5;
    static int bounceCount;
    static boolean isCrouched;
    static boolean finished;
    static int shakeTimer;
    static int currentLevel = -1;
    static int transitionTimer;
    static int currentAction;
    static boolean hintShown;
    static boolean buyMode;
    static boolean crouching;
    static boolean fireHeld;
    static boolean downHeld;
    static boolean bonusActive;
    static boolean bonusActive2;
    static boolean hasKey;
    static boolean animating;
    static boolean cutsceneActive;
    static int collisionMask;
    static int bonusTimer;
    static int collisionMask3;
    static int colCount;
    static int tileIndex;
    static int tileColumn;
    static int cameraX;
    static int playerX;
    static int playerY;
    static int animState2;
    static int cameraX2;
    static int climbSpeed;
    static int velocityY;
    static int fallSpeed;
    static int actionTimer;
    static int airborneTicks;
    static boolean facingRight;
    static int velocityX = 0;
    static int animFrame;
    static int cooldown2;
    static boolean demoMode;
    static boolean attacking;
    static boolean busy2;
    static int actionId;
    static int activeTool = -1;
    static int playerState;
    static int bonusTimer2 = 0;
    static int combatState;
    static boolean bouncing;
    static int dialogChoice;
    static int cooldown;
    static int cursorIndex;
    static int comboTimer;
    static int[] lineIndices;
    static int[] projectileTable;
    static final int[] drawQueue = new int[4];
    static int drawCount2;
    static int linkState;
    static int charIndex;
    static int ceilingTimer;
    static boolean invulnerable;
    static boolean canRoll = true;
    static int grabbedIndex;
    static int hitStreak;
    static boolean dirty2;
    static boolean introDone;
    static boolean showExtra;
    static int downloadTotal;
    static int difficulty = 1;
    static int abilityTimer;
    static int bannerIndex;
    static int goldMax = 100;
    static final byte[] counters = new byte[4];
    static short[] actorAnimIds = new short[9];
    static int activeCount;
    static byte[] actorKind;
    static int[] actorY;
    static short[] actorHealth;
    static byte[] unitOrder;
    static byte[] actorState;
    static int[] actorFlags;
    static boolean bossActive;
    static Sprite[] sprites2;
    static Sprite[] backSprites;
    static int mapWidth;
    static int mapHeight;
    static int cameraOriginX;
    static int cameraOriginY;
    static int flashTime;
    public static final short[] abilityCharges = new short[12];
    public static int abilityDelay;
    public static int abilityStep;
    public static int menuCursor = 0;
    static short[] animFramesH;
    static short[] animFramesFlip;
    static short[] animFramesDelay;
    public static boolean easyMode;
    static int comboState;
    static int effectKind;
    static int effectCell;
    static int effectTimer;
    static int effectColor;
    static int effectX;
    static int effectY;
    public static int[] cellFlags2;
    static short[] blockXs;
    static short[] blockYs;
    static int[] blockAttrs;
    static short[] cellL;
    static int[] cellFlags;
    static short[] bubbleFlags;
    static short[] cellIndex;
    static short[] blockX;
    static short[] dialogText;
    static short[] dialogCodes;
    static final short[] enemyAlive = new short[11];
    static final short[] itemSlots = new short[11];
    static int exitCellA = -1;
    static int exitCellB = -1;
    static int bonusKind;
    static boolean bonusTriggered;
    static int controlMask;
    static final int[] hitBox = new int[4];
    private static int mapWidth2;


    public final void update() {
        if (activeTool >= 0) {
            bossActive = true;
            activeTool = -1;
        }
        if (!advanceAnimation(0, frameDelta)) {
            if (ceilingTimer > 0 && invulnerable) {
                int lineSlot = (ceilingTimer - 1) * 2 + linkState;
                if (linkState < 2 && lineIndices[lineSlot] >= 0) {
                    setAction(lineIndices[lineSlot]);
                    linkState++;
                } else {
                    clearSelection();
                }
            } else {
                if (playerState == 4 && (facingRight && !buyMode || !facingRight && !GameScreen.hintShown)) {
                    busy2 = true;
                }
                updateAction();
                showExtra = false;
            }
        }
        int flip = 0;
        int moveX = deltaX << 8;
        int moveY = deltaY << 8;
        if (playerState == 3 || playerState == 20) {
            // During states 3 and 20, fall speed grows with the distance dropped since
            // actionTimer. The 8 fractional bits plus 2 more mean +1 per 4 pixels, so a 40 pixel
            // drop gives 64 + 10 = 74.
            fallSpeed = 64 + (playerY - actionTimer >> 10);
            moveX += Math.abs(velocityY) * frameDelta;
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
            // The position before this step is saved in animState2 and cameraX2. collidesWithEnemy
            // reads them to tell which way the player came from.
            animState2 = playerX;
            cameraX2 = playerY;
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
                if (playerX - 10 < 0) {
                    if (playerState != 1 && playerState != 10) {
                        playerX = 2560;
                    } else {
                        landOn(10);
                    }
                } else if ((playerX >> 8) + 10 >= mapWidth) {
                    if (playerState != 1 && playerState != 10) {
                        playerX = mapWidth - 10 << 8;
                    } else {
                        landOn(mapWidth - 10);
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
                } else if (playerY >= mapHeight << 8) {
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
            // bonusTriggered makes this fire once. Only the first cell whose kind matches
            // bonusKind with low bits 1 has bit 27 toggled.
            if (!bonusTriggered && (collisionMask & 0x1000000) != 0) {
                bonusTriggered = true;
                handleKeyRepeat(2, 16);
                encodeSave();
                for (int idx = 0; cellFlags != null && idx < cellFlags.length; idx++) {
                    if (bonusKind != 0 && (cellFlags[idx] >> 2 & 0x1f) == bonusKind && (cellFlags[idx] & 3) == 1) {
                        cellFlags[idx] ^= 0x8000000;
                        markSprite(idx);
                        break;
                    }
                }
            }
            if (!demoMode && (collisionMask & 0x200) != 0) {
                GameState.bonusPoints = 1;
                // Reaching this cell on a level not yet cleared, other than level 0, costs a skill
                // point before the items are rebuilt.
                if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                    GameState.skillPoints--;
                }
                buildItems();
            }
            if (exitCellA != -1 || exitCellB != -1) {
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
                                stop = clampPosition();
                            } else if (playerState == 18 || playerState == 19) {
                                closeAll();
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
            if (!stop && !invulnerable && seekTarget()) {
                stop = true;
            }
            stop = stop || collidesWithEnemy(tileX, tileY);
            if (stop) {
                // climbSpeed is set to the tile column (22 pixels per tile) where movement
                // stopped.
                climbSpeed = (playerX >> 8) / 22;
            }
            if (!bouncing) {
                interactAt(tileX, tileY);
            }
            if ((collisionMask & 0x20) != 0) {
                showMessage(32768, 129, 130);
            }
        } while (!stop && (moveX > 0 || moveY > 0));
        if (!introDone && (combatState == 8 || showExtra)) {
            advanceAnimation(2, frameDelta);
        }
        if (actionId == 31) {
            advanceAnimation(3, frameDelta);
        }
        if (screenId == 16) {
            frameDelta = 0;
        }
        // Out of gold while not falling, or dropped 60 pixels below the map outside state 19,
        // counts as a lost life. This mirrors the rule above.
        if (!demoMode && (bannerIndex <= 0 && playerState != 3 || playerState != 19 && playerY >> 8 > mapHeight + 60)) {
            if (!GameState.levelCleared[currentLevel] && currentLevel != 0) {
                GameState.skillPoints--;
            }
            buildItems();
        }
        if (!demoMode) {
            // Combat mode 4 is left once no living, unflagged actor is within one tile (5632)
            // vertically of the player.
            if (combatState == 4 && !attacking) {
                int hit = 0;
                for (int idx = 0; idx < activeCount; idx++) {
                    byte unit = unitOrder[idx];
                    if (Math.abs(actorY[unit] - playerY) < 5632 && actorState[unit] != 7 && (actorFlags[unit] & 0x4000) == 0
                            && (actorFlags[unit] & 0x100000) == 0 && (actorFlags[unit] & 0x4000000) == 0) {
                        hit = 1;
                        break;
                    }
                }
                if (hit == 0) {
                    combatState = 0;
                    if (ceilingTimer > -1) {
                        clearSelection();
                    }
                }
            }
            if (combatState != 4 && ceilingTimer > -1) {
                clearSelection();
            }
            if (playerState != 3) {
                airborneTicks = 0;
            }
            if (abilityTimer > 0) {
                abilityTimer -= frameDelta;
                if (abilityTimer <= 0) {
                    abilityTimer = 0;
                }
            }
            if (cooldown > 0) {
                cooldown -= frameDelta;
                if (cooldown <= 0) {
                    cooldown = 0;
                }
            }
            // Three hits inside the combo window end it early and reset ceilingTimer to 0. That
            // lets a new special roll below.
            if (comboTimer > 0) {
                comboTimer -= frameDelta;
                if (comboTimer <= 0) {
                    comboTimer = 0;
                    hitStreak = 0;
                } else if (comboTimer > 0 && hitStreak >= 3) {
                    ceilingTimer = 0;
                    comboTimer = 0;
                    hitStreak = 0;
                }
            }
            // A slot is rolled against the nearest grabbed actor, but only if its health is at
            // least 30. A non-zero result starts the special.
            if (!easyMode && ceilingTimer == 0 && combatState == 4) {
                if (grabbedIndex == -1) {
                    grabbedIndex = findNearest(88);
                }
                if (grabbedIndex > -1 && actorHealth[grabbedIndex] >= 30) {
                    rollSlot(grabbedIndex);
                    if (ceilingTimer > 0) {
                        beginSpecial();
                    }
                }
            } else if (ceilingTimer > 0 && cursorIndex > 0) {
                cursorIndex -= frameDelta;
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                    if (!invulnerable) {
                        clearSelection();
                        releaseItem();
                    }
                }
            }
            if (cooldown2 > 0) {
                cooldown2 -= frameDelta;
            } else if (bannerIndex < goldMax) {
            }
            handleState(tileX, tileY);
        }
        // A negative dialogChoice counts up to 0 and ends bouncing. A positive one counts down
        // only while bouncing.
        if (dialogChoice < 0) {
            dialogChoice = Math.min(0, dialogChoice + frameDelta);
            if (dialogChoice == 0) {
                bouncing = false;
            }
        }
        if (bouncing && dialogChoice > 0) {
            dialogChoice = Math.max(0, dialogChoice - frameDelta);
        }

    }
    /**
     * Caches the tile under (x, y) and the flags of the tiles above, below, and ahead in the
     * facing direction. Tile index 0 always reads as no flags.
     */
    public static void refreshTile(int x, int y, boolean right) {
        tileIndex = tileIndexAt(x, y);
        tileColumn = x / 22;
        cameraX = y / 22;
        if (tileIndex == 0) {
            collisionMask = 0;
        } else {
            collisionMask = cellFlags2[tileIndex];
        }
        bonusTimer = neighborTileFlags(0, -1);
        collisionMask3 = neighborTileFlags(0, 1);
        colCount = neighborTileFlags(right ? 1 : -1, 0);
    }
    public static void beginSpecial() {
        // Higher counters[1] shortens the queue. 0 to 2 give 3 entries and 9 or more give none.
        // The entry after them is always 8, so drawQueue's 4 slots suffice.
        int max = Math.max(0, 3 - counters[1] / 3);
        // projectileTable holds 3 entries per special, indexed from ceilingTimer 1.
        System.arraycopy(projectileTable, (ceilingTimer - 1) * 3, drawQueue, 0, max);
        drawQueue[max] = 8;
        drawCount2 = max + 1;
        cursorIndex = 3000;
        showMessage(16, 111, 127);
    }
    public static final void rollSlot(int slot) {
        // roll is 0 to 127. A larger counters[1] widens the threshold, so the roll succeeds more
        // often. Kinds 3 and 4 only ever produce 0 or 1.
        int roll = random.nextInt() & 127;
        byte counter = counters[1];
        switch (actorKind[slot]) {
            case 0:
            case 1:
                // With canRoll false, the roll always proceeds. Case 38 uses this after a grab.
                if (canRoll && roll > 64 + counter * 3) {
                    break;
                }
                // The unsigned shift keeps the modulo non-negative, giving 0 to 5. Zero means no
                // special.
                ceilingTimer = (random.nextInt() >>> 1) % 6;
                break;
            case 2:
                if (canRoll && roll > 90 + (counter << 1)) {
                    break;
                }
                ceilingTimer = (random.nextInt() >>> 1) % 6;
                break;
            case 3:
            case 4:
                if (canRoll && roll > 116 + counter) {
                    break;
                }
                ceilingTimer = (random.nextInt() >>> 1) % 2;
                break;
            default:
                break;
        }
    }
    public static final int rollChance() {
        // The shift binds before the comparison, so the threshold is (64 + 3 * counter) / 2. With
        // counter 0 that is 32, about a 26% chance.
        return (random.nextInt() & 127) <= 64 + counters[1] * 3 >> 1 ? 1 : 0;
    }
    public static void handlePendingSwitch() {
        // Each pending exit message fires once. Its bit is toggled off and the cell reset to -1.
        if ((cellFlags2[tileIndex] & 0x8000000) != 0) {
            showMessage(-1, exitCellA, exitCellA + 1);
            exitCellA = -1;
            cellFlags2[tileIndex] ^= 0x8000000;
        }
        if ((cellFlags2[tileIndex] & 0x10000000) != 0) {
            showMessage(-1, exitCellB, exitCellB + 1);
            exitCellB = -1;
            cellFlags2[tileIndex] ^= 0x10000000;
        }
    }
    public void interactAt(int x, int y) {
        flashTime -= frameDelta;
        flashTime = flashTime < 0 ? 0 : flashTime;
        // Pickups are sampled half a tile (11 px) below the player position.
        int cell = tileIndexAt(x, y + 11);
        if (cell < 0) {
            return;
        }
        if ((cellFlags2[cell] & 0x8000) != 0 && (playerState == 0 || playerState == 1 || playerState == 6)) {
            // slot can be -1, and enemyAlive[slot] is read before the sign check, so a missing
            // entry must not reach this line.
            int slot = growShortArray(itemSlots, cell);
            short item = enemyAlive[slot];
            if (slot >= 0 && item >= 0) {
                actorAnimIds[7]++;
                if (item >= 1 && item <= 4) {
                    int kind = item - 1;
                    abilityCharges[kind + 6]++;
                    comboState = 1;
                    effectCell = slot;
                    effectKind = 7;
                    effectTimer = 1200;
                    setEffectPosition(item);
                    showMessage(256, 115, 124);
                    screenId = screenId == 16 ? 16 : 17;
                    abilityDelay = 2000;
                    abilityStep = 9 + kind;
                } else if (item == 0) {
                    abilityCharges[5] += 10;
                    showMessage(32, 112, 122);
                } else if (item == 5) {
                    if (bannerIndex < goldMax) {
                        bannerIndex = Math.min(bannerIndex + 40, goldMax);
                    }
                    showMessage(64, 113, 119);
                } else if (item == 8) {
                    abilityCharges[5] += 10;
                    abilityCharges[4] = 1;
                    difficulty = 4;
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
                        difficulty = 2;
                        setAction(16);
                        showMessage(1024, 96, 126);
                    }
                    if (item == 7) {
                        abilityCharges[5] += 10;
                        abilityCharges[3] = 1;
                        difficulty = 3;
                        setAction(16);
                        showMessage(2048, 98, 126);
                    }
                    if (item == 10 || item == 9 || item == 11) {
                        abilityCharges[10]++;
                        setAction(72);
                        int sel = controlMask >> 9 & 31;
                        if (abilityCharges[10] + 3 == sel && item == 10) {
                            showMessage(-1, 204, 206);
                        }
                        abilityDelay = 2000;
                        if (item == 10) {
                            abilityStep = 2;
                        } else if (item == 11) {
                            abilityStep = 8;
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
                enemyAlive[slot] = -100;
                itemSlots[slot] = -1;
                if (growShortArray(itemSlots, cell) == -1) {
                    cellFlags2[cell] &= ~0x8000;
                }
                markDirty();
            }
        }
        if (playerState == 0 || playerState == 5 || playerState == 1) {
            int hitSlot = 0;
            int probe = tileIndexAt(x + (facingRight ? 8 : -8), y + (playerState == 5 ? 0 : -22));
            // Only probes past mapWidth2 check a second, adjacent cell. Otherwise slot 0 is
            // sampled.
            if (probe > mapWidth2) {
                hitSlot = probe + (facingRight ? 1 : -1);
            }
            int cellA = cellFlags2[probe];
            int cellB = cellFlags2[hitSlot];
            // flashTime rate-limits the message. It is set to 500 when a key state changes.
            if (((cellA & 0x80000) != 0 || (cellB & 0x80000) != 0) && flashTime == 0) {
                if ((cellB & 0x80000) != 0) {
                    probe = hitSlot;
                }
                showMessage(8, 109, 120);
                if ((currentAction == 27 || currentAction == 35 || hasKey) && findNearest(44) < 0) {
                    setKeyState(growShortArray(cellIndex, probe), false);
                }
            }
        }
    }
    public void setKeyState(int index, boolean quiet) {
        int found = -1;
        for (int idx = 0; cellFlags != null && idx < cellFlags.length; idx++) {
            // A matching cell must have the same 5-bit id, type 1 or 3, and bit 27 set.
            if ((cellFlags[idx] >> 2 & 0x1f) == (bubbleFlags[index] & 0x1f)
                    && ((cellFlags[idx] & 3) == 1 || (cellFlags[idx] & 3) == 3)
                    && (cellFlags[idx] & 0x8000000) != 0) {
                found = idx;
                break;
            }
        }
        if (found >= 0) {
            flashTime = 500;
            bubbleFlags[index] ^= 0x400;
            if (!quiet) {
                combatState = 0;
                setAction(playerState == 5 ? 39 : 68);
                if (screenId == 13) {
                    screenId = 3;
                    menuCursor = 0;
                    difficulty++;
                    currentAction = 0;
                    animating = false;
                }
            }
            downloadTotal = found;
        }
    }
    public static void startEffect(int cell) {
        handleKeyRepeat(1, 7);
        // The first trigger marks the cell with bit 29 and starts a 1200 ms effect. Later triggers
        // just toggle its bit 27.
        if ((cellFlags[cell] & 0x20000000) == 0) {
            cellFlags[cell] |= 0x20000000;
            comboState = 1;
            effectCell = cell;
            effectKind = 9;
            effectTimer = 1200;
            effectColor = cellFlags[cell];
            // Bit 28 selects the axis along which the length in animFramesDelay runs. The effect
            // is centred along it, offset by 120 and 134.
            effectX = animFramesH[effectCell] - 120
                    + ((cellFlags[effectCell] & 0x10000000) == 0 ? 0 : animFramesDelay[effectCell] >> 1);
            effectY = animFramesFlip[effectCell] - 134
                    + ((cellFlags[effectCell] & 0x10000000) == 0 ? animFramesDelay[effectCell] >> 1 : 0);
            screenId = 17;
        } else {
            cellFlags[cell] ^= 0x8000000;
            markSprite(cell);
        }
        downloadTotal = -1;
    }
    public static void setEffectPosition(int kind) {
        effectX = cameraOriginX;
        effectY = cameraOriginY;
        int found = 0;
        for (int idx = 0; blockX != null && idx < blockX.length; idx++) {
            // blockX entries are searched first, then blockAttrs. If neither matches, the camera
            // origin is kept.
            if (dialogCodes[idx] >> 3 == kind + 1) {
                effectX = blockX[idx] - 120;
                effectY = dialogText[idx] - 134;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            for (int idx = 0; blockAttrs != null && idx < blockAttrs.length; idx++) {
                if (blockAttrs[idx] >> 11 == kind + 1) {
                    effectX = blockXs[idx] - 120;
                    effectY = blockYs[idx] - 134;
                    return;
                }
            }
            return;
        }
    }
    public boolean collidesWithEnemy(int x, int y) {
        for (int idx = 0; animFramesH != null && idx < animFramesH.length; idx++) {
            // Only cells with bit 27 set are solid. Bit 28 picks a horizontal or vertical
            // 1-pixel-thick hazard line.
            if ((cellFlags[idx] & 0x8000000) != 0) {
                getAnimBounds(backSprites, 0, x, y, facingRight ? 0 : 2, hitBox);
                short left = (short) (animFramesH[idx] + (sprites2[cellL[idx]].spanWidth >> 1));
                short top = (short) (animFramesFlip[idx] + (sprites2[cellL[idx]].spanHeight >> 1));
                if ((cellFlags[idx] & 0x10000000) != 0) {
                    if (intersects(left + (sprites2[cellL[idx]].spanWidth >> 1), top, animFramesDelay[idx], 1)
                            && !demoMode && playerState != 16) {
                        // Hitting from above while not falling gives direction 1, otherwise 2.
                        applyDamage(18, -1, cameraX2 >= playerY && playerState != 3 && playerState != 20 && actionId != 61 ? 1 : 2);
                        return true;
                    }
                } else if (intersects(left, top + (sprites2[cellL[idx]].spanHeight >> 1), 1, animFramesDelay[idx])
                        && !demoMode && playerState != 16) {
                    // The player is turned to face away from where they came from. On a tie the
                    // current facing is kept.
                    facingRight = animState2 < playerX || animState2 == playerX && facingRight;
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
                if (downloadTotal >= 0) {
                    startEffect(downloadTotal);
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
                if (downloadTotal >= 0) {
                    startEffect(downloadTotal);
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
                setAction(difficulty == 4 ? 25 : 2);
                break;
            case 15:
                if (abilityTimer == 0) {
                    setAction(11);
                }
                break;
            case 16:
                if (difficulty == 4) {
                    setAction(25);
                    break;
                }
                setAction(dirty2 ? 22 : 10);
                dirty2 = false;
                break;
            case 22:
            case 23:
            case 24:
                if (abilityTimer == 0) {
                    setAction(difficulty == 4 ? actionId + 3 : 10);
                }
                if (difficulty == 4 && downloadTotal >= 0) {
                    startEffect(downloadTotal);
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
                if (invulnerable) {
                    clearSelection();
                }
                attacking = false;
                if (cooldown == 0) {
                    charIndex = -1;
                    setAction(6);
                }
                break;
            case 38:
                attacking = false;
                // Right after a grab, the special roll is armed without a probability check
                // instead of returning to action 6.
                if (ceilingTimer == -1 && grabbedIndex != -1) {
                    canRoll = false;
                    ceilingTimer = 0;
                    break;
                }
                setAction(6);
                break;
            case 43:
                setAction(44);
                break;
            case 44:
                if (!demoMode) {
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
                    actionTimer = playerY;
                    playerState = 3;
                }
                break;
            case 56:
                if (!busy2) {
                    setAction(56);
                    break;
                }
                climbSpeed = (playerX >> 8) / 22;
                setAction(55);
                break;
            case 57:
            case 58:
                if (!busy2) {
                    setAction(58);
                    break;
                }
                climbSpeed = (playerX >> 8) / 22;
                setAction(55);
                break;
            case 61:
                setAction(51);
                break;
            default:
                switch (actionId) {
                    case 62:
                        if (!busy2) {
                            setAction(63);
                        }
                        break;
                    case 63:
                        if (!busy2) {
                            setAction(62);
                        }
                        break;
                    case 65:
                        if (!busy2) {
                            setAction(66);
                            break;
                        }
                        setAction(67);
                        break;
                    case 66:
                        if (!busy2) {
                            setAction(65);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Every action change or repeat restarts the animation from frame 0.
        animFrame = 0;
    }
}
