import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import java.util.Random;

/**
 * Game screen holding all per-level state in static fields; actors live in parallel arrays indexed
 * by actor slot, and positions are fixed-point with 8 fractional bits, so ">> 8" gives map pixels
 * and "<< 8" converts back.
 */
public final class GameScreen extends TileGameCanvas {
    static final Random random = new Random();
    static CasinoRoyale game;
    static int combo;
    static int hitCount;
    static int frameDelta;
    static int shakeTimer;
    static int screenId;
    static int messageTimer;
    static int difficulty2;
    /**
     * Starts at -1 so no level index matches before the first level is loaded.
     */
    static int currentLevel = -1;
    static boolean hasKey;
    static boolean cutsceneActive;
    static boolean hasEffects;
    static boolean buyMode;
    static boolean animating;
    static boolean fireHeld;
    static boolean downHeld;
    static boolean hasJumped;
    static boolean paused;
    static boolean bonusActive;
    static int collisionMask;
    static int playerX;
    static int playerY;
    static boolean facingRight;
    static boolean demoMode;
    static int playerState;
    static boolean invulnerable;
    static int grabbedIndex;
    static int focusActor;
    /**
     * -1 means no actor is carried; attack and setActorState reset it to -1 when the carried actor
     * dies.
     */
    static int carriedIndex = -1;
    static boolean doubleShot;
    /**
     * Selects the damage formula in attack; only the values 1 to 4 produce nonzero damage for
     * attackType 0.
     */
    static int difficulty = 1;
    static final byte[] config = new byte[4];
    static short[] actorAnimIds = new short[9];
    static int collisionState;
    static int anchorY;
    static int anchorX;
    static boolean facingRight2;
    static byte[] actorKind;
    static int[] actorX;
    static int[] actorY;
    static int[] actorTimer;
    static short[] actorHealth;
    static short[] actorHomeX;
    static short[] entryLeft;
    static short[] entryRight;
    static short[] entryTop;
    static byte[] cellTypes;
    static byte[] actorSubType;
    static byte[] actorState;
    static int[] actorFlags;
    static short[] attackCooldown2;
    static int[] moveCooldown;
    static short[] objectFlipX;
    static short[] damageRange;
    static short[] damageBase;
    static Sprite[] backSprites;
    static Sprite[] kindZeroTiles;
    static Sprite[] bgSprites;
    static Sprite[] cloudSprites;
    static Sprite[] kindOneTiles;
    static Sprite[] fireSprites;
    static Sprite[] kindFiveTiles;
    static int mapWidth;
    static int mapHeight;
    /**
     * Reused output buffers for getScreenCoords: the player fills cameraBuffer and every actor
     * shares actorBuffer, so a caller must copy the result before asking for another actor.
     */
    static int[] cameraBuffer = new int[4];
    static int[] actorBuffer = new int[4];
    static boolean bossActive = false;
    static int bossPhase;
    static int bossTimer;
    static int bossTimer2;
    static boolean bossSpawned;
    static boolean bonusFlag;
    static int pendingAttackFrames;
    static boolean exitOpen;
    public static boolean easyMode;
    private static int mapWidth2;

    /**
     * Applies one hit of the given attack type to an actor, subtracts health unless easyMode is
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
            if ((actorSubType[actorIndex] == 1) && ((mapWidth - (actorX[actorIndex] >> 8)) <= 22)) {
                attackType = 0;
                reset = true;
                actorHealth[actorIndex] = 0;
                resetLevel(true);
            } else {
                return;
            }
        }
        byte k = actorKind[actorIndex];
        int damage = 0;
        // Type 0 damage depends on difficulty; any difficulty outside 1 to 4 leaves damage at 0.
        if (attackType == 0) {
            if (difficulty == 1) {
                damage = calcDamage(config[0], 2, 0, damageBase[k], damageRange[k]);
            }
            if (difficulty == 2) {
                damage = calcDamage(config[0], 2, 2, damageBase[k], damageRange[k]);
            }
            if (difficulty == 3) {
                damage = calcDamage(config[0], 1, 1, damageBase[k], damageRange[k]);
            }
            if (difficulty == 4) {
                damage = calcDamage(config[0], 0, 0, damageBase[k], damageRange[k]);
                // doubleShot is consumed by one hit: it kills any kind except 3 and 4 outright and
                // doubles damage for those two.
                if (doubleShot) {
                    if (actorKind[actorIndex] != 3 && actorKind[actorIndex] != 4) {
                        damage = actorHealth[actorIndex];
                    } else {
                        damage = 2 * damage;
                    }
                    doubleShot = false;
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
                damage = scaledSpeed(config[1], damageBase[k], damageRange[k]);
            }
        }
        if (!easyMode) {
            actorHealth[actorIndex] -= damage;
        }
        // Bonus points follow the computed damage even when easyMode keeps health unchanged.
        addBonusPoints(damage);
        // A fatal hit turns into death state 6, except attack type 5, which keeps its own state;
        // killing the carried actor releases it and uses state 13 with the removal path forced on.
        if (!invulnerable && actorHealth[actorIndex] <= 0 && attackType != 5) {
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
                // Type 0 reacts only once per 2000 units of attackCooldown2; during the cooldown
                // the actor just gets flag 4.
                if (attackCooldown2[actorIndex] <= 0) {
                    attackCooldown2[actorIndex] = 2000;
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
                actorAnimIds[4]++;
            } else {
                actorAnimIds[1 + actorKind[actorIndex]]++;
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
            if (cellTypes[actorIndex] >= 0 && actorTimer[actorIndex] == 0) {
                addCellSprite(actorIndex);
            }
        }
    }

    /**
     * Returns the animation bounds of the player (negative index) or of an actor, in one of the
     * shared buffers. Actor animation ids are offset by 6 from the actor index.
     */
    public int[] getScreenCoords(int actorIndex) {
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
        getAnimBounds(actorIndex < 0 ? backSprites : getTileLayer(actorKind[actorIndex]),
                animationId, mapX, mapY, flip, actorIndex < 0 ? cameraBuffer : actorBuffer);
        return actorIndex < 0 ? cameraBuffer : actorBuffer;
    }

    /**
     * Maps an actor kind 0 to 5 to its sprite set; any other kind gives null.
     */
    public static final Sprite[] getTileLayer(int kind) {
        switch (kind) {
            case 0:
                return kindZeroTiles;

            case 1:
                return kindOneTiles;

            case 2:
                return bgSprites;

            case 3:
                return cloudSprites;

            case 4:
                return fireSprites;

            case 5:
                return kindFiveTiles;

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

        int xn2;

        int yn;

        int startX = actorX[actorIndex];
        xn2 = 0;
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
        boolean shouldAttack = checkCollision(actorIndex + 6, frameDelta);
        // In demo mode animation advances but no movement or AI runs.
        if (demoMode) {
            return;
        }

        facingRight2 = (actorFlags[actorIndex] & 1) != 0;

        xn = deltaX << 8;
        if (!facingRight2) {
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
                if ((deltaX > heightDeltaAbs && (xn2 + 1) * 22 > deltaX) || (deltaX < heightDeltaAbs && (xn2 + 1) * 22 > heightDeltaAbs)) {
                    break;
                }

                if (facingRight2) {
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
                xn2++;
                if ((tileFlagsAt(mapX + stepX, mapY + stepY) & 0x40083) != 0) {
                    wallEncountered = true;
                    break;
                } else if (mapX < 22 || mapX > (mapWidth2 - 1) * 22) {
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
                } else if (actorX[actorIndex] >= mapWidth << 8) {
                    actorX[actorIndex] = mapWidth << 8;
                }
            }
            if (yn != 0) {
                actorY[actorIndex] += yn;
                if (actorY[actorIndex] < 0) {
                    actorY[actorIndex] = 0;
                } else if (actorY[actorIndex] >= mapHeight << 8) {
                    actorY[actorIndex] = mapHeight << 8;
                }
            }
        }
        int state = actorState[actorIndex];

        int distanceX = (actorX[actorIndex] - playerX) >> 8;
        int distanceY = (actorY[actorIndex] - playerY) >> 8;

        int absDeltaX = distanceX > 0 ? distanceX : -distanceX;
        int absDeltaY = distanceY > 0 ? distanceY : -distanceY;

        // The anchor names are swapped: anchorY holds the actor's x and anchorX its y, and
        // refreshTile is called with them in that order.
        anchorY = actorX[actorIndex] >> 8;
        anchorX = actorY[actorIndex] >> 8;

        // Cooldowns count down by frame time and never go below the amount subtracted.
        moveCooldown[actorIndex] -= moveCooldown[actorIndex] > 0 ? frameDelta : 0;
        attackCooldown2[actorIndex] -= attackCooldown2[actorIndex] > 0 ? frameDelta : 0;

        int p = -1;

        switch (state) {
            case 0:
                if (actorKind[actorIndex] == 5) {
                    // Kind 5 in its idle state waits near the right edge; elsewhere it reacts to
                    // the distance from the player measured against entryTop.
                    if (anchorY >= mapWidth - 22) {
                        updateFacingToTarget(actorIndex);
                        if (!shouldAttack && moveCooldown[actorIndex] <= 0) {
                            applyState(p, 0, actorIndex);
                            moveCooldown[actorIndex] = 2000;
                        }
                    } else if ((absDeltaX < entryTop[actorIndex] && absDeltaY != 0) || (absDeltaX > entryTop[actorIndex] && absDeltaX < 242 && absDeltaY == 0)) {
                        actorState[actorIndex] = 5;
                        actorFlags[actorIndex] |= 1;
                        applyState(p, 2, actorIndex);
                    } else if ((absDeltaX > entryTop[actorIndex] || absDeltaY != 0) && playerX < actorX[actorIndex]) {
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

                        if (!easyMode) {
                            // Outside easyMode, idle actors turn around at random about half the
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
                        if (mapWidth - (actorX[actorIndex] >> 8) > 22) {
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
                    // pixels of actorHomeX, others must get inside their entryLeft/entryRight
                    // patrol range.
                    if ((actorFlags[actorIndex] & 0x200000) != 0) {
                        if (actorSubType[actorIndex] == 0) {
                            if (actorX[actorIndex] >= (actorHomeX[actorIndex] - 22) << 8 && actorX[actorIndex] < (actorHomeX[actorIndex] + 22) << 8) {
                                actorFlags[actorIndex] &= ~0x200000;
                                actorState[actorIndex] = actorSubType[actorIndex];
                            }
                        } else {
                            if (actorX[actorIndex] >= (actorHomeX[actorIndex] - entryLeft[actorIndex]) << 8 && actorX[actorIndex] < (actorHomeX[actorIndex] + entryRight[actorIndex]) << 8) {
                                actorFlags[actorIndex] &= ~0x200000;
                            }
                        }
                    } else if (actorX[actorIndex] < (actorHomeX[actorIndex] - entryLeft[actorIndex]) << 8 || actorX[actorIndex] > (actorHomeX[actorIndex] + entryRight[actorIndex]) << 8) {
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
                        objectFlipX[actorIndex] = 2000;
                        actorFlags[actorIndex] |= 0x00010000;
                        if (actorSubType[actorIndex] == 0) {
                            bonusFlag = true;
                            bossSpawned = true;
                            bossTimer2 = 2000;
                            bossTimer = 2000;
                        }
                    }
                    if (actorSubType[actorIndex] == 0) {
                        if ((absDeltaY != 0
                                && playerX < actorX[actorIndex]
                                && playerState != 2
                                && playerState != 3)
                                || (absDeltaY == 0 && absDeltaX > 176)) {
                            actorFlags[actorIndex] &= ~0x00010000;
                            actorState[actorIndex] = 0;
                            bossSpawned = false;
                            bonusFlag = false;
                        }
                    }
                } else {
                    updateFacingToTarget(actorIndex);
                    if ((actorFlags[actorIndex] & 0x100) == 0) {
                        alertNearby(actorIndex);
                        applyState(p, 3, actorIndex);
                        if ((actorFlags[actorIndex] & 0x00010000) == 0) {
                            objectFlipX[actorIndex] = 2000;
                            actorFlags[actorIndex] |= 0x00010000;

                            if (!bossSpawned) {
                                if (bonusFlag) {
                                    showMessage(4, 207, 208);
                                }

                                bossTimer = 10000;
                                bossTimer2 = bossTimer;
                                bossSpawned = true;
                                bossActive = true;
                                bossPhase = 1;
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
                                    || (absDeltaX > 61 && actorKind[actorIndex] == 4 && exitOpen)) {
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
                        && actorX[actorIndex] >> 8 >= actorHomeX[actorIndex] - entryLeft[actorIndex]
                        && actorX[actorIndex] >> 8 <= actorHomeX[actorIndex] + entryRight[actorIndex])) {
                    actorState[actorIndex] = 1;
                    actorFlags[actorIndex] |= 0x200000;
                    actorFlags[actorIndex] &= ~0x100;
                    updateFacingFromStart(actorIndex);
                    if (collisionState != 2 && !shouldAttack) {
                        applyState(p, 2, actorIndex);
                    }
                } else if (absDeltaX <= 176 && (absDeltaX <= 39 || actorKind[actorIndex] != 0)
                        && (absDeltaX <= 61 || actorKind[actorIndex] != 4 || !exitOpen)) {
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
                    } else if (focusActor != actorIndex && (actorFlags[actorIndex] & 0x10) != 0) {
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
                        if (absDeltaX <= entryTop[actorIndex] && absDeltaY == 0) {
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
                    if (collisionState == 3) {
                        actorState[actorIndex] = 8;
                        actorFlags[actorIndex] |= 0x04000000;
                        // Returns at once so the tile refresh and follow-ups are skipped this
                        // frame.
                        return;
                    } else if (collisionState == 4) {
                        updateFacingToTarget(actorIndex);
                        decideAction(0, actorIndex);
                        actorFlags[actorIndex] |= 0x00010000;
                    }
                }
                if ((collisionMask & 4) != 0 && moveCooldown[actorIndex] <= 0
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

        facingRight2 = (actorFlags[actorIndex] & 1) != 0;

        refreshTile(anchorY, anchorX, facingRight2);

        if ((flags & 0x10) != 0) {
            updateCarried(actorIndex, startX);
        } else if ((flags & 4) != 0) {
            updateEntity(actorIndex);
        } else if ((flags & 0x80) != 0) {
            setSpriteY(actorIndex, startX);
        }
    }

    /**
     * AI for kind 4 in attack range. While exitOpen is false and pendingAttackFrames is used up,
     * it opens the exit once the player is at least 39 away; otherwise it picks ranged or melee
     * actions by distance.
     */
    public void updateActorAi(int actorIndex, int absDeltaX, int absDeltaY, boolean shouldAttack) {
        if (pendingAttackFrames <= 0 && !exitOpen) {
            if (absDeltaX >= 39) {
                applyState(24, -1, actorIndex);
                exitOpen = true;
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
                    if (exitOpen) {
                        actorState[actorIndex] = 2;
                    } else {
                        decideAction(0, actorIndex);
                        // Each ranged action uses one pending attack until the opening action runs
                        // again.
                        pendingAttackFrames--;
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
                    applyState(29 + (exitOpen ? 1 : 0), -1, actorIndex);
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
}
