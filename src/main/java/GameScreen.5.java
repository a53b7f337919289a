import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

public final class GameScreen extends TileGameCanvas {

    static CasinoRoyale game;
    static boolean active;
    static int abilityTimer;
    static int climbSpeed;
    static int fallStartY;
    public static int score2;
    static int frameDelta;
    static int phase;
    static int screenId;
    static int combo;
    static int hitCount;
    static int totalTime;
    static int bossEnemyId = -1;
    static int transitionTimer;
    static short cursorCode;
    static int keyCode;
    static boolean isCharging;
    static boolean hasJumped;
    static boolean hintShown;
    static boolean buyMode;
    static boolean specialHeld;
    static boolean crouching;
    static boolean downHeld;
    static boolean bonusActive;
    static boolean fireHeld;
    static boolean hasKey;
    static boolean collisionUp;
    static boolean busy;
    static boolean canStand;
    static int collisionMask;
    static int collisionMask3;
    static int colCount;
    static int tileIndex;
    // player position in 24.8 fixed point
    static int playerX;
    static int playerY;
    static int animState2;
    static int startY;
    static int velocityY;
    static int fallSpeed;
    static int airborneTicks;
    static boolean facingRight;
    static int velocityX = 0;
    static int animFrame;
    static int landingTicks;
    static int cameraX3;
    static int shakeTimer;
    static int fuseTimer;
    static boolean attacking2;
    static boolean busy2;
    static int actionId;
    static int animIndex;
    static int comboTimer2;
    static int enemyIndexC = -1;
    static int cooldown;
    static int ceilingTimer;
    static int playerState;
    static int combatState;
    static int attackCooldown;
    static int stunTimer;
    static int carriedIndex = -1;
    static int angle;
    static int difficulty = 1;
    static int actionLock;
    static int activeCount;
    static byte[] unitOrder;
    static byte[] actorState;
    static int[] actorFlags;
    static Sprite[] sprites2;
    static int checkpointCount;
    static int checkpointIndex;
    public static int[] checkpointX = new int[4];
    public static int[] alphaTable = new int[4];
    static int columnPending = -1;
    static int cameraTimer;
    static boolean cameraLocked;
    static int gridCellsTotal;
    static int difficultyLevel;
    public static final short[] abilityCharges = new short[12];
    static boolean bossActive2 = false;
    static int bossPhase;
    static boolean markerActive;
    public static int[] cellFlags2;
    static short[] cellX;
    static short[] cellY;
    static short[] cellSprites;
    static short[] blockAttrs;
    static short[] cellStates;
    static short[] cellMarks;
    static int[] cellFlags;
    static int[] cellTimerFlags;
    static int[] cellTimers;
    static short[] blockX;
    static short[] dialogCodes;
    static byte[] soundBuffer;
    static final short[] enemyAlive = new short[11];
    static final short[] enemyTimers = new short[11];
    static short[] badgeX;
    static short[] coinIds;
    static int coinCount;
    static final int[] hitBox = new int[4];

    /**
     * Per-frame dispatch on the current action id. Cases 0 and 1 fall into the grounded group once
     * canStand is set, so the action switches to 2 and the full grounded update still runs in the
     * same frame.
     */
    public void handleState(int x, int y)
    {
        tileIndex = tileIndexAt(x, y);
        collisionMask = cellFlags2[tileIndex];
        switch (actionId)
        {
            case 0:
            case 1:
                if (canStand)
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
                if (stunTimer <= 0 && screenId != 18)
                {
                    updateVerticalMotion();
                }

                updateTileAction(x, y);
                checkEnemyCollisions(x, y);
                checkItemCollisions(x, y);
                handleCrouch(x);
                checkDeathFall();
                handleDirectionInput(x, y);
                handleClimbInput();

                handleSpecialAttack();

                cycleAbility(false);
                break;

            case 3:
            case 7:
            case 11:
            case 14:
                if (stunTimer <= 0 && (crouching || downHeld) && actionLock == 0)
                {
                    // Pressing the side the player already faces starts action 14, and the
                    // opposite side only flips facing. Without the actionId check, action 14 would
                    // be restarted every frame the key is held.
                    if (downHeld == facingRight)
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
                else if (bonusActive)
                {
                    if ((neighborTileFlags(0, -1) & 3) == 0)
                    {
                        setAction(5);
                    }
                }
                else if (!hasKey && !specialHeld || playerState == 17)
                {
                    if (fireHeld)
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
                            setYAt(x, facingRight ? -2 : 24, -1);
                            setAction(61);
                        }
                    }
                }
                else
                {
                    int found = findNearest(44);
                    // Uses action 39 when a key is held and either a type 44 object is found or
                    // charge slot 5 is used up. Otherwise, on any difficulty but 4 with charges
                    // left, combat state 8 and action 15 start.
                    if (hasKey && (found > -1 || abilityCharges[5] <= 0))
                    {
                        velocityY = 0;
                        setAction(39);
                    }
                    else if (difficulty != 4 && found < 0 && abilityCharges[5] > 0)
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
                    checkEnemyCollisions(x, y);
                    break;
                }
                if (playerState == 12)
                {
                    handleGrab();
                    // While grabbing in state 12, pressing the side the player is not facing only
                    // turns them. Fire, or pressing the side already faced, releases into action
                    // 41.
                    if (!fireHeld && (!crouching || facingRight) && (!downHeld || !facingRight))
                    {
                        if (crouching && facingRight)
                        {
                            facingRight = false;
                            break;
                        }
                        if (downHeld && !facingRight)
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
                if (isCharging && angle > -80)
                {
                    // The angle changes by 2 plus frameDelta/64 per frame, so turning keeps pace
                    // with a long frame. For example, frameDelta 128 gives a step of 4. The angle
                    // is held within about -80..80.
                    angle -= 2 + (frameDelta >> 6);
                }
                else if (hasJumped && angle < 80)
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
                if (!crouching && !downHeld)
                {
                    // Keys 49 and 51 launch left or right at ±64 into action 48, which applies
                    // only with no side held.
                    if (keyCode == 49)
                    {
                        facingRight = false;
                        velocityY = -64;
                        setAction(48);
                    }
                    else if (keyCode == 51)
                    {
                        facingRight = true;
                        velocityY = 64;
                        setAction(48);
                    }
                }
                else if (downHeld == facingRight)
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
                if (bonusActive)
                {
                    setAction(59);
                    break;
                }
                if (fireHeld)
                {
                    startJump();
                    break;
                }
                if (facingRight && crouching || !facingRight && downHeld)
                {
                    facingRight = !facingRight;
                    startJump();
                    // A reverse jump keeps the sign of velocityY matched to the new facing, at 64
                    // per unit.
                    velocityY = 64 * (facingRight ? 1 : -1);
                }
                break;
            case 53:
                if (canStand)
                {
                    setAction(54);
                    // Stores the column under the player. The position is 24.8 fixed point, so >>8
                    // gives pixels and /22 gives tiles.
                    startY = (playerX >> 8) / 22;
                }
                // falls through
            case 54:
                if (buyMode)
                {
                    // buyMode and hintShown drive motion at ±3328 (13 px per unit in 24.8). The
                    // action drops back to 53 when the previous velocity was zero or pointed the
                    // other way.
                    if (velocityY <= 0)
                    {
                        setAction(53);
                    }
                    velocityY = 3328;
                    facingRight = true;
                }
                else if (hintShown)
                {
                    if (velocityY >= 0)
                    {
                        setAction(53);
                    }
                    velocityY = -3328;
                    facingRight = false;
                }
                if (fireHeld)
                {
                    startJump();
                }
                break;
            case 55:
                handleDirectionInput(x, y);
                if (playerState == 15 && (bonusActive || fireHeld))
                {
                    setAction(47);
                    velocityY = 0;
                    break;
                }
                if (isCharging)
                {
                    busy2 = false;
                    setAction(56);
                    fallSpeed = -3328;
                    break;
                }
                if (hasJumped)
                {
                    busy2 = false;
                    setAction(57);
                    fallSpeed = 3328;
                    break;
                }
                if (crouching)
                {
                    facingRight = false;
                    break;
                }
                if (downHeld)
                {
                    facingRight = true;
                }
                break;
            case 56:
            case 57:
            case 58:
                if (busy)
                {
                    busy2 = true;
                }
                if (isCharging && fallSpeed < 0 || hasJumped && fallSpeed > 0)
                {
                    busy2 = false;
                }
                break;
            case 75:
                // stunTimer must be below zero, not just at zero, for this branch to start action
                // 35.
                if (attackCooldown <= 0 && hasKey && playerState != 17 && stunTimer < 0)
                {
                    setAction(35);
                    break;
                }
                if (facingRight && crouching || !facingRight && downHeld)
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
                        if (canStand)
                        {
                            velocityY = 0;
                        }
                        // busy2 gates the turnaround so it happens once per arming. Flipping
                        // facing also negates velocityX and re-picks the walk animation and camera
                        // target.
                        if (buyMode && velocityY <= 0 && busy2)
                        {
                            busy2 = false;
                            velocityY = 3328;
                            if (!facingRight)
                            {
                                facingRight = true;
                                velocityX = -velocityX;
                                selectWalkAnim(facingRight);
                                setCameraTarget(false, playerY >> 8);
                            }
                        }
                        if (hintShown && velocityY >= 0 && busy2)
                        {
                            busy2 = false;
                            velocityY = -3328;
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
                        velocityY = 0;
                        busy2 = true;
                        if (buyMode || hintShown)
                        {
                            if (buyMode && !facingRight || hintShown && facingRight)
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

    public void startJump()
    {
        // Moves the player 70 px (17920 / 256) down the y axis, then records the tile-snapped
        // pixel row as airborneTicks before switching to action 47.
        playerY += 17920;
        airborneTicks = snapToTile(playerY >> 8);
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
     * Advances all per-frame animations. Negative ids in coinIds, cellSprites and enemyAlive mark
     * an entry as animating, with the animation id being the negated value.
     */
    public final void resetCursor()
    {
        int handled = 0;
        for (int idx = 0; idx < coinCount; ++idx)
        {
            if (coinIds[idx] < 0)
            {
                if (-coinIds[idx] == 39)
                {
                    // only the first such entry drives the boss animation
                    if (bossActive2 && handled == 0)
                    {
                        handled = 1;
                        if (bossPhase != 0)
                        {
                            if (!advanceAnimation(-coinIds[idx], frameDelta))
                            {
                                if (bossPhase == 2)
                                {
                                    bossPhase = 0;
                                    bossActive2 = false;
                                }
                                else
                                {
                                    // Boss phase 1 restarts its effect each time the animation
                                    // ends, and phase 2 ends the boss.
                                    spawnEffect(-coinIds[idx], 3072, 9);
                                }
                            }
                        }
                    }
                }
                else if (!advanceAnimation(-coinIds[idx], frameDelta) && -coinIds[idx] == 37)
                {
                    // An entry with animation 37 returns to the static value 5 when its animation
                    // ends. It restarts once bits 3..10 of score2 fall below 3.
                    coinIds[idx] = 5;
                }
            }
            else if (coinIds[idx] == 5 && (GameScreen.score2 >> 3 & 0xff) < 3)
            {
                coinIds[idx] = -37;
            }
        }
        for (int idx = 0; cellFlags != null && idx < cellFlags.length; ++idx)
        {
            if ((cellFlags[idx] & 0x400) != 0)
            {
                int id = 80 + idx;
                if (!advanceAnimation(id, frameDelta))
                {
                    // Bit 0x400 marks a column as animating, and bit 0x200 records that its first
                    // half has played. The first completion sets 0x200 and starts effect 5. The
                    // second clears both bits and plays effect 4.
                    int toggled = (cellFlags[idx] & 0x200) != 0 ? 1 : 0;
                    if (toggled == 0)
                    {
                        if (columnPending == 1)
                        {
                            setAction(41);
                            attacking2 = false;
                            playerState = 0;
                        }
                        else if (columnPending == 0)
                        {
                            setAction(40);
                            attacking2 = true;
                            playerState = 17;
                            // Puts the player beside the block, 44 px when facing right and 22 px
                            // otherwise, converted to 24.8 fixed point.
                            playerX = blockAttrs[idx] + (facingRight ? 44 : 22) << 8;
                            // At the first checkpoint with more above, state 18 starts a ride
                            // forward. At the last checkpoint with more than one, state 19 rides
                            // back. Both last 1000 ms of transitionTimer.
                            if (checkpointIndex == 0 && checkpointIndex < checkpointCount - 1)
                            {
                                playerState = 18;
                                transitionTimer = 1000;
                                setEntityState((short) 1);
                            }
                            else if (checkpointIndex == checkpointCount - 1 && checkpointIndex > 0)
                            {
                                playerState = 19;
                                transitionTimer = 1000;
                                setEntityState((short) 2);
                            }
                        }
                    }
                    if (toggled != 0)
                    {
                        cellFlags[idx] &= ~0x400;
                        cellFlags[idx] &= ~0x200;
                        spawnEffect(id, 3072, 4);
                    }
                    else
                    {
                        cellFlags[idx] |= 0x200;
                        spawnEffect(id, 3072, 5);
                    }
                    // Cleared whenever a column animation finishes, so each columnPending request
                    // is taken up by exactly one completion.
                    columnPending = -1;
                }
            }
        }
        for (int idx = 0; dialogCodes != null && idx < dialogCodes.length; ++idx)
        {
            if ((dialogCodes[idx] & 2) != 0 && !advanceAnimation(65 + idx, frameDelta))
            {
                dialogCodes[idx] &= ~2;
                int on = (dialogCodes[idx] & 1) != 0 ? 1 : 0;
                // Bit 0 is the on/off state, bit 1 marks an animation in progress, bit 2
                // suppresses the tile sprite, and bits 3 and up give a variant. Variant 0 plays
                // effects 0 and 2 rather than 1 and 3.
                int variant = dialogCodes[idx] >> 3;
                if (on != 0)
                {
                    dialogCodes[idx] &= ~1;
                    spawnEffect(65 + idx, 3072, 1 - (variant == 0 ? 1 : 0));
                }
                else
                {
                    dialogCodes[idx] |= 1;
                    spawnEffect(65 + idx, 3072, 3 - (variant == 0 ? 1 : 0));
                    setYAt(blockX[idx], (facingRight ? 22 : 0) + 11, -1);
                    setAction(40);
                    if (soundBuffer[idx] >= 0 && (dialogCodes[idx] & 4) == 0)
                    {
                        addTileSprite(idx);
                    }
                }
            }
        }
        for (int idx = 0; cellTimerFlags != null && idx < cellTimerFlags.length; ++idx)
        {
            // The period is bits 7..16 in tenths of a second, so a value of 5 gives 500 timer
            // units. Only modes 1 and 3 run the timer. On expiry, bit 27 toggles.
            if ((cellTimerFlags[idx] >> 7 & 0x3ff) != 0 && ((cellTimerFlags[idx] & 3) == 1 || (cellTimerFlags[idx] & 3) == 3))
            {
                cellTimers[idx] -= frameDelta;
                if (cellTimers[idx] < 0)
                {
                    cellTimers[idx] = (cellTimerFlags[idx] >> 7 & 0x3ff) * 100;
                    cellTimerFlags[idx] ^= 0x8000000;
                    markSprite(idx);
                }
            }
        }
        for (int idx = 0; cellSprites != null && idx < cellSprites.length; ++idx)
        {
            if (cellSprites[idx] < 0)
            {
                advanceAnimation(-cellSprites[idx], frameDelta);
            }
        }
        if (animIndex >= 0)
        {
            stepDown();
        }
        if (comboTimer2 >= 0)
        {
            updateSliding();
        }
        if (enemyIndexC >= 0)
        {
            flush();
        }
        if (badgeX != null)
        {
            for (int idx = 0; idx < badgeX.length; ++idx)
            {
                advanceAnimation(90 + idx, frameDelta);
            }
        }
        // Both values come straight from packed bits of score2 each frame. difficultyLevel is 4
        // minus bits 7..8, giving a range of 1..4.
        difficultyLevel = 4 - (GameScreen.score2 >> 7 & 3);
        gridCellsTotal = GameScreen.score2 >> 9 & 3;
        updateSprites();
        if (markerActive)
        {
            advanceAnimation(4, frameDelta);
        }
        for (int idx = 0; idx < enemyAlive.length; ++idx)
        {
            if (enemyAlive[idx] < 0 && enemyAlive[idx] != -100)
            {
                boolean hit = advanceAnimation(100 + idx, frameDelta);
                // deltaY is added every frame while the animation plays. When it ends, the value
                // goes from -n back to n-1. -100 is excluded as a resting value.
                enemyTimers[idx] += deltaY;
                if (hit) continue;
                enemyAlive[idx] = (short) (-enemyAlive[idx] - 1);
            }
        }
    }

    public void stepDown()
    {
        // The fall speed grows with the distance fallen from ceilingTimer at half rate, starting
        // at 22 and capped at 102. The step scales by frameDelta/256.
        cooldown = 22 + (cellY[animIndex] - ceilingTimer >> 1);
        cooldown = Math.min(102, cooldown);
        int step = cooldown * frameDelta >> 8;
        cellY[animIndex] += step;
        short spriteId = cellSprites[animIndex];
        Sprite sprite = sprites2[spriteId];
        hitBox[0] = cellX[animIndex];
        hitBox[1] = cellY[animIndex];
        hitBox[2] = sprite.spanWidth;
        hitBox[3] = sprite.spanHeight;
        // Side 2 stretches the hit box upward over the distance just fallen, so units passed
        // through in one long frame are still hit.
        searchSorted(hitBox, 2, step);
        int x = cellX[animIndex] + (sprite.spanWidth >> 1);
        int y = cellY[animIndex] + sprite.spanHeight - 11;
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
            cellY[animIndex] = (short) snapToTile(landY);
            cellSprites[animIndex] = -36;
            spawnEffect(-cellSprites[animIndex], 3072, 6);
            animIndex = -1;
            ceilingTimer = -1;
            shakeTimer = 2000;
            setCameraLock(true);
        }
    }

    public void updateSliding()
    {
        // Sliding waits until score2 has reached cameraX3 + 350. The sign of cooldown gives the
        // direction, and the leading edge is used when moving right.
        if (GameScreen.score2 < cameraX3 + 350)
        {
            return;
        }
        int step = cooldown * frameDelta >> 8;
        int startX = cellX[comboTimer2];
        cellX[comboTimer2] += step;
        int endX = cellX[comboTimer2];
        int y = cellY[comboTimer2] - 5;
        short spriteId = cellSprites[comboTimer2];
        Sprite sprite = sprites2[spriteId];
        hitBox[0] = cellX[comboTimer2];
        hitBox[1] = cellY[comboTimer2];
        hitBox[2] = sprite.spanWidth;
        hitBox[3] = sprite.spanHeight;
        searchSorted(hitBox, cooldown > 0 ? 4 : 3, Math.abs(step));
        if (cooldown > 0)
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
                cellX[comboTimer2] = (short) snapToTile(startX + (cooldown > 0 ? 0 : 22));
                if (cooldown > 0)
                {
                    cellX[comboTimer2] -= sprite.spanWidth;
                }
                comboTimer2 = -1;
                shakeTimer = 2000;
                setCameraLock(false);
                return;
            }
            startX += cooldown > 0 ? 22 : -22;
        } while (((cooldown > 0 ? 1 : 0) ^ (startX >= endX ? 1 : 0)) != 0);
    }

    public void flush()
    {
        if (fuseTimer > 0)
        {
            fuseTimer -= frameDelta;
            if (fuseTimer <= 0)
            {
                fuseTimer = 0;
                spawnEffect(-cellSprites[enemyIndexC], 1030, 4);
                // The blast covers 132×66 px centred horizontally above the object. The scatter
                // area starts 10 px higher than the hit box.
                scatterSprites(cellX[enemyIndexC] - 66, cellY[enemyIndexC] - 76, 132, 66, 35);
                hitBox[0] = cellX[enemyIndexC] - 66;
                hitBox[1] = cellY[enemyIndexC] - 66;
                hitBox[2] = 132;
                hitBox[3] = 66;
                searchSorted(hitBox, 0, 0);
                shakeTimer = 2000;
                setCameraLock(true);
                enemyIndexC = -1;
            }
        }
        // Re-arms a 400-unit fuse with effect 3 whenever it is idle and a target is set, so the
        // explosion follows one fuse period after enemyIndexC is assigned.
        if (fuseTimer <= 0 && enemyIndexC >= 0)
        {
            spawnEffect(-cellSprites[enemyIndexC], 1030, 3);
            fuseTimer = 400;
        }
    }

    // grows the box by the moved distance on the given side, then hits every active unit inside it
    public void searchSorted(int[] bounds, int side, int amount)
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
            byte id = unitOrder[index];
            // Units in state 7 are skipped. Every other active unit overlapping the box takes
            // attack 6.
            if (actorState[id] == 7) continue;
            if (!intersects(bounds, getScreenCoords(id))) continue;
            attack(6, id, true);
        }
    }

    public static final void setCameraLock(boolean locked)
    {
        GameScreen.cameraLocked = locked;
        // Every lock change restarts the 400-unit camera timer.
        cameraTimer = 400;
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

    public static final void closeAll()
    {
        int next;
        int dir;
        transitionTimer -= frameDelta;
        if (transitionTimer <= 0)
        {
            setEntityState((short) 0);
            if (playerState == 18)
            {
                checkpointIndex++;
            }
            else
            {
                checkpointIndex--;
            }
            // On arrival the player is snapped exactly onto the checkpoint, and columnPending 1
            // makes the next column completion release them into action 41.
            playerY = checkpointX[checkpointIndex] << 8;
            playerState = 17;
            columnPending = 1;
            cellFlags[alphaTable[checkpointIndex]] |= 0x400;
        }
        else
        {
            if (playerState == 18)
            {
                next = checkpointIndex + 1;
                dir = -1;
            }
            else
            {
                next = checkpointIndex - 1;
                dir = 1;
            }
            // Each frame moves about 1/1024 of the span per frameDelta plus 5 px, but never more
            // than the distance left, so the player cannot overshoot. A dir of -1 moves toward the
            // higher index, because y decreases upward.
            int min = Math.min(Math.abs((checkpointX[checkpointIndex] - checkpointX[next]) * frameDelta >> 10) + 5, Math.abs((playerY >> 8) - checkpointX[next]));
            playerY += (min << 8) * dir;
        }
    }

    public static void setEntityState(short state)
    {
        for (int index = 0; index < alphaTable.length; ++index)
        {
            cellStates[alphaTable[index]] = state;
        }
        // All checkpoint cells get the state, and the current one's mark is set too.
        cellMarks[alphaTable[checkpointIndex]] = state;
    }

    public final boolean placeTile(int x, int y, boolean flag)
    {
        boolean placed = false;
        if (flag && (colCount & 0xc00) == 0 && (collisionMask3 & 0xc00) != 0)
        {
            int column = x % 22;
            // A placement is accepted only when the player stands in the tile half matching the
            // facing: past the centre (11) facing right, or at or before it facing left.
            if ((facingRight && column > 11) || (!facingRight && column <= 11))
            {
                setPosition(x, y - ((collisionMask & 0xc00) != 0 ? 22 : 0), facingRight ? 22 : -1, 21, -1);
                placed = true;
            }
        }
        else if (!flag && (collisionMask3 & 0xc00) == 0 && (collisionMask & 0xc00) == 0)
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
        // Steering is needed when on a 0x40 tile without flag 2 in colCount. An open side on the
        // wrong half of the tile also forces it. A move is 11 px (2816 / 256), and state 10 jumps
        // instead.
        if ((colCount & 2) == 0 && (collisionMask & 0x40) != 0 && (dir != -1 || (x % 22) >= 11) && (dir != 1 || (x % 22) <= 11))
        {
            return false;
        }
        if (playerState == 10)
        {
            startJump();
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
        // Places the player from the relative side of animState2. The offsets are asymmetric
        // because the player width covers from the tile edge.
        if ((collisionMask & 0x82) != 0)
        {
            setYAt(x, animState2 < playerX ? -15 : 37, -1);
        }
        else if ((collisionMask & 0xc03) == 0 && (collisionMask3 & 0xc03) == 0)
        {
            setAction(47);
            setYAt(x, animState2 < playerX ? 15 : 7, -1);
        }
        else if (animState2 != playerX)
        {
            ok = false;
            if ((neighborTileFlags(animState2 < playerX ? 1 : -1, 0) & 0x82) != 0)
            {
                ok = true;
                setYAt(x, animState2 < playerX ? 7 : 15, -1);
                animFrame = facingRight ? 1 : -1;
            }
        }
        return ok;
    }

}
