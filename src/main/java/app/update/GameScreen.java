package app.update;

import java.util.Random;

public final class GameScreen extends TileGameCanvas {

    static final Random random;

    static CasinoRoyale game;
    static boolean active;
    static int difficulty2;
    static int barWidth;
    static int hitCount;
    public static int score2;
    static int frameDelta;
    static int combo;
    static int flags;

    static int bounceCount;
    static boolean isCrouched;
    static boolean finished;
    static int shakeTimer;
    static int currentLevel;
    static int transitionTimer;
    static short cursorCode;
    static int currentAction;
    static boolean isCharging;
    static boolean hasJumped;
    static boolean hintShown;
    static boolean buyMode;
    static boolean crouching;
    static boolean downHeld;
    static boolean bonusActive;
    static boolean bonusActive2;
    static boolean hasKey;

    static boolean cutsceneActive;
    static int playerX;
    static int playerY;
    static int animState2;
    static int fallSpeed;
    static int velocityY;
    static int actionTimer;
    static boolean facingRight;
    static int velocityX;
    static int animFrame;
    static boolean demoMode;
    static boolean attacking;
    static boolean attacking2;
    static boolean busy2;
    static int actionId;
    static int enemyIndexA;
    static int enemyIndexC;
    static int playerState;
    static int bonusTimer2;
    static int combatState;
    static boolean fadeActive;
    static int fadeLevel;
    static int cooldown;

    static int cursorIndex;
    static int[] lineIndices;
    static final int[] drawQueue;
    static int drawCount2;
    static int musicVolume;
    static int linkState;
    static int charIndex;
    static int ceilingTimer;
    static boolean invulnerable;

    static boolean canRoll;

    static int grabbedIndex;
    static int carriedIndex;
    static boolean dirty2;

    static boolean bouncing;
    static boolean showExtra;

    static int difficulty;

    static int abilityTimer;
    static int bannerIndex;
    static int goldMax;
    static int bonusPoints;

    static final byte[] counters;
    static short[] actorAnimIds;
    static int activeCount;
    static int dataCapacity;
    static int collisionState;
    static boolean facingRight2;
    static byte[] actorKind;
    static int[] actorX;
    static int[] actorY;
    static int[] actorTimer;
    static short[] actorHealth;
    static short[] actorHomeX;
    static short[] entryY;
    static short[] entryTop;
    static short[] entryBottom;
    static byte[] actorSubType;
    static byte[] unitOrder;
    static byte[] actorState;
    static int[] actorFlags;
    static short[] attackCooldown2;
    static int[] moveCooldown;
    static short[] baseCooldowns;
    static short[] attackRanges;
    static short[] moveSpeeds;
    static short[] attackDamages;
    static short[] defenses;
    static boolean bossActive;
    public static final short[] abilityCharges;
    public static byte[] frameTable;

    static boolean bossActive2 = false;
    static int bossTimer;
    static boolean bossSpawned;
    static boolean bonusFlag;
    static int pendingAttackFrames;
    static boolean exitOpen;
    public static boolean easyMode;

    static int ballKind;
    static short[] entryStates;

    public final void applyState(int frame, int action, int index) {
        if (frame != -1) {
            this.setTarget(frame, index);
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
                        int offset = random.nextInt() & 1;
                        this.setTarget(frameTable[entry] + offset, index);
                        return;
                    }

                    this.setTarget(frameTable[entry], index);
                    break;
                case 3:
                    if (action == 15) {
                        if (actorHealth[index] <= 0) {
                            this.setTarget(frameTable[entry] + 1, index);
                            return;
                        }

                        this.setTarget(frameTable[entry], index);
                        return;
                    }

                    this.setTarget(frameTable[entry], index);
                    break;
                case 4:
                    if (action != 10 && action != 15) {
                        if (actorHealth[index] <= 0) {
                            this.setTarget(10, index);
                            return;
                        }

                        this.setTarget(frameTable[entry] + (exitOpen ? 1 : 0), index);
                        break;
                    }

                    this.setTarget(frameTable[entry] + (exitOpen ? 1 : 0) + (actorHealth[index] > 0 ? 0 : 2), index);
                    break;
                default:
                    this.setTarget(frameTable[entry], index);
            }
        }

    }

    public final void setAction(int action) {
        if (action > 1 && action < 6) {
            action += combatState;
        }

        queueEvent(0, 1027, action);
        actionId = action;
        this.changeState2(action);
        if (combatState == 8) {
            if (action >= 10 && action <= 27) {
                this.playEffect(action - 10, difficulty);
            } else {
                bouncing = true;
            }
        } else if (action != 30 && action != 29 && action != 28) {
            bouncing = true;
        } else {
            showExtra = true;
            this.playEffect(action - 10, 1);
        }

    }

    public void changeState2(int action) {
        if (playerState == 17) {
            return;
        }

        switch (action) {
            case 0:
            case 1:
                velocityX = 0;
                animFrame = 0;
                playerState = 1;
                combatState = 0;
                break;
            case 2:
            case 6:
            case 10:
                busy2 = true;
            case 5:
            case 9:
            case 13:
                attacking = false;
                velocityY = 0;
                fallSpeed = 0;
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
                if (difficulty == 1) {
                    abilityTimer = 500;
                    effect = 5;
                }

                if (difficulty == 2) {
                    abilityTimer = 100;
                    effect = 8;
                }

                if (difficulty == 3) {
                    abilityTimer = 300;
                    effect = 9;
                }

                if (difficulty == 4) {
                    abilityTimer = 1500;
                    effect = 9;
                }

                if (enemyIndexA + enemyIndexC == -2 && abilityCharges[5] > 0) {
                    if (Math.abs(abilityCharges[5] - 1000) < 50) {
                        abilityCharges[5] = 1000;
                    } else {
                        abilityCharges[5]--;
                    }
                }

                bossActive = true;
                dirty2 = false;
                if (difficulty != 4) {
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
                    charIndex = -1;
                } else {
                    fallSpeed = 0;
                    actionTimer = playerY;
                    playerState = 20;
                }

                if (combatState == 8 && difficulty == 4) {
                    combatState = 0;
                    return;
                }
                break;
            case 31:
                queueEvent(3, 1028, 0);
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
                cooldown = 500;
                bossActive = true;
                if (invulnerable) {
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
                fallSpeed = 0;
            case 48:
                playerState = 2;
                combatState = 0;
                actionTimer = -1;
                return;
            case 47:
                fallSpeed = 0;
                if (playerState != 3) {
                    actionTimer = playerY;
                }

                playerState = 3;
                break;
            case 49:
            case 50:
                fallSpeed = 0;
                velocityY = 0;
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
                fallSpeed = 0;
                playerState = 8;
                return;
            case 55:
                busy2 = true;
                velocityY = 0;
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
                        busy2 = false;
                        playerState = 4;
                        return;
                    case 65:
                    case 66:
                    case 67:
                        velocityX = 1;
                        busy2 = false;
                        playerState = 4;
                }
        }

    }

    public final void playEffect(int effect, int variant) {
        if (variant == 1) {
            queueEvent(2, 1033, effect);
        } else if (variant == 2) {
            queueEvent(2, 1034, effect);
        } else if (variant == 3) {
            queueEvent(2, 1031, effect);
        } else {
            queueEvent(2, 1032, effect);
        }

        bouncing = false;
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
            actorAnimIds[6]++;
            invulnerable = true;
            fadeActive = true;
            fadeLevel = 128;
            actorFlags[grabbedIndex] |= 268435456;
            this.setXAt(playerY >> 8, 21, -1);
            if (facingRight) {
                actorFlags[grabbedIndex] &= -2;
            } else {
                actorFlags[grabbedIndex] |= 1;
            }

            // hold the grabbed actor 22 pixels in front of the player
            actorX[grabbedIndex] = playerX + ((facingRight ? 22 : -22) << 8);
            this.setAction(lineIndices[(ceilingTimer - 1) * 2]);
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

        cursorIndex = 0;
        canRoll = true;
        invulnerable = false;
        ceilingTimer = -1;
        linkState = -1;
        musicVolume = 0;

        for (int index = 0; index < drawCount2 && drawQueue[index] != 0; ++index) {
            drawQueue[index] = 0;
        }

        drawCount2 = 0;
        if (fadeActive) {
            fadeLevel = -128;
        }
    }

    public final void spawnUnit(int index) {
        actorX[index] = actorHomeX[index] << 8;
        actorY[index] = entryY[index] << 8;
        actorState[index] = actorSubType[index];
        actorFlags[index] |= 32768;
        moveCooldown[index] = 0;
        attackCooldown2[index] = 0;
        actorHealth[index] = baseCooldowns[actorKind[index]];
        unitOrder[activeCount++] = (byte) index;
        this.scanGround(actorHomeX[index], entryY[index], index);
        if (actorKind[index] == 4) {
            pendingAttackFrames = 4;
            exitOpen = false;
        }

        if (activeCount != 16) {
            unitOrder[activeCount] = -1;
        }

        if (actorState[index] == 8) {
            this.applyState(3, -1, index);
            actorFlags[index] |= 67108864;
        } else {
            this.applyState(-1, 0, index);
        }

        if (!easyMode) {
            actorFlags[index] |= (random.nextInt() & 1) != 0 ? 1 : 0;
        } else if (entryStates[index] == 7) {
            this.applyState(-1, 2, index);
            actorFlags[index] |= 5;
        }

    }

    public final void updateTick() {
        if (bossSpawned) {
            bossTimer -= frameDelta;
            if (bossTimer <= 0 && bonusFlag) {
                if (!demoMode) {
                    if (!GameProgress.levelCompleted[currentLevel] && currentLevel != 0) {
                        --GameProgress.lives;
                    }

                    GameProgress.outcome = 1;
                    this.buildItems();
                }

                bossSpawned = false;
                bossActive2 = false;
                this.resetRound();
            }
        }

        if (activeCount < dataCapacity) {
            for (int index = 0; index < dataCapacity; index++) {
                if ((actorFlags[index] & 16384) != 0 && actorTimer[index] > 0) {
                    moveCooldown[index] -= frameDelta;
                    if (moveCooldown[index] <= 0) {
                        actorFlags[index] = 0;
                        this.spawnUnit(index);
                    }
                } else if ((actorFlags[index] & 16384) == 0 && (actorFlags[index] & 32768) == 0
                        && this.inView(actorHomeX[index] - entryTop[index], entryY[index] - entryBottom[index], entryTop[index] << 1, entryBottom[index] << 1)) {
                    this.spawnUnit(index);
                }
            }
        }

        for (int slot = 0; slot < activeCount && unitOrder[slot] != -1; slot++) {
            this.moveActor(unitOrder[slot]);
        }

        for (int slot = 0; slot < activeCount; slot++) {
            byte index = unitOrder[slot];
            if ((actorFlags[index] & 16384) != 0) {
                this.removeCell(slot);
            }
        }

    }

    public final void setTarget(int frame, int index) {
        queueEvent(6 + index, getSoundId(actorKind[index]), frame);
        collisionState = frame;
    }

    public static final int getSoundId(int kind) {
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
            facingRight2 = (actorFlags[index] & 1) != 0;
            int left = (actorX[index] >> 8) - (facingRight2 ? 0 : entryTop[index]);
            int top = (actorY[index] >> 8) - (entryBottom[index] >> 1);
            if (playerState == 12) {
                if (this.intersects(playerX >> 8, playerY >> 8, left, top, entryTop[index] >> 1, entryBottom[index]) && rollChance(index)) {
                    this.setAction(41);
                    return true;
                }
                return false;
            }

            if (this.findPathStep(actorX[index] >> 8, playerX >> 8, (actorY[index] >> 8) - 22) >= 0) {
                return false;
            }

            if (playerState != 7 && playerState != 8 && playerState != 10) {
                return this.intersects(playerX >> 8, playerY >> 8, left, top, entryTop[index], entryBottom[index]);
            }

            // in these states the player's box sits 70 pixels lower
            return this.intersects(playerX >> 8, (playerY >> 8) + 70, left, top, entryTop[index], entryBottom[index]);
        }

        return false;
    }

    public static final boolean rollChance(int index) {
        int level = counters[3];
        if (actorKind[index] == 2) {
            level -= level > 2 ? 2 : 0;
        } else if (actorKind[index] == 1) {
            level -= level > 1 ? 1 : 0;
        }

        return (random.nextInt() & 127) < 10 - level;
    }

    public final void decideAction(int hitType, int index) {
        if (easyMode && index != -1) {
            if (entryStates[index] != 7) {
                this.scatterSprites((actorX[index] + (playerX - actorX[index] >> 1) >> 8) - 60, (actorY[index] >> 8) - 76, 180, 80, 200);
            }

            hitType = 3;
        }

        int roll = random.nextInt();
        int effect = -1;
        if (playerState != 12 && !attacking2) {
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
                if (exitOpen && ((roll & 3) == 0 || playerState == 5 || playerState == 6)) {
                    this.applyState(19, -1, index);
                } else {
                    this.applyState(27 + (exitOpen ? 1 : 0), -1, index);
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
                if (actorKind[index] == 4 && exitOpen && ((roll & 3) == 0 || playerState == 5 || playerState == 6)) {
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
                        damage = this.computeDamage(attackRanges[kind], defenses[kind], attackDamages[kind], counters[2], 0);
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
                                damage = goldMax << 4;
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
                        playerX = animState2 - (facingRight ? 2816 : -2816);
                        nextAction = playerState != 6 && playerState != 5 ? 18 : 20;
                        break resolved;
                    }

                    nextAction = 20;
                    break resolved;
                }

                if (hitType == 7) {
                    playerX = animState2 - (facingRight ? 5632 : -5632);
                    nextAction = 18;
                }
                break resolved;
            }

            damage += this.scaledSpeed(moveSpeeds[kind], counters[2], 0);
            nextAction = hitType == 17 ? 43 : hitType == 3 ? 42 : 19;
            if (ceilingTimer > 0 && nextAction == 42) {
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
            this.startJump();
        }

        if (difficulty2 == 2) {
            damage += damage >> 1;
        } else if (difficulty2 == 0) {
            damage -= damage >> 1;
        }

        if (!GameProgress.levelCompleted[currentLevel]) {
            if (GameProgress.lives >= 0 && bannerIndex <= 0) {
                GameProgress.outcome = 0;
                goldMax = 100;
                bannerIndex = 100;
                this.getSpriteLeft(3);
                return;
            }

            bannerIndex -= damage;
        } else if (playerState == 3) {
            bannerIndex -= damage;
        }

        bossActive = true;
        if (bannerIndex <= 0) {
            if (!GameProgress.levelCompleted[currentLevel] && currentLevel != 0) {
                --GameProgress.lives;
            }

            GameProgress.outcome = 0;
            this.buildItems();
        } else if (damage > 2) {
            this.handleKeyRepeat(1, 2);
        } else if (hitType == 0) {
            this.handleKeyRepeat(1, 10);
        }

        if (easyMode && index != -1) {
            if (entryStates[index] == 7) {
                playerX -= 11264;
            }

            bonusPoints += 10;
            actorFlags[index] |= 16384;
            if (entryStates[index] == 7) {
                this.showMessage(-2, 285, 286);
            } else {
                this.showMessage(-2, 287, 288);
            }

            ballKind = 4;
        }
    }

    static {
        random = new Random();
        currentLevel = -1;

        velocityX = 0;

        enemyIndexC = -1;

        bonusTimer2 = 0;

        drawQueue = new int[4];

        canRoll = true;
        carriedIndex = -1;

        difficulty = 1;

        goldMax = 100;

        counters = new byte[4];

        actorAnimIds = new short[9];

        abilityCharges = new short[12];
    }
}
