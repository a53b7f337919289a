import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends TileGameCanvas {
    static CasinoRoyale midlet;
    static boolean auxFlag;
    static int auxCounter;
    static int viewOffsetY;
    static int panelOffsetY;
    static int hitCount;
    public static int auxValue;
    static int frameDelta;
    static int auxIndex;
    static int auxLevel;
    static int auxMode;
    static int auxStep;
    static int auxTimer;
    static int stageIndex = -1;
    static short auxCode;
    static int auxAmount;
    static boolean auxEnabled;
    static boolean auxVisible;
    static int posX;
    static int posY;
    static int auxLimit;
    static int auxOffset;
    static boolean facingRight;
    static int auxState;
    static boolean playerHidden;
    static int playerAction;
    static int selectedObject;
    static int selectionType = -1;
    static int carriedObject;
    static int pushedObject;
    static int grabbedObject = -1;
    static int targetX;
    static int baseHeight;
    static int actionState;
    static int gameOverState = 0;
    static int equipState;
    static boolean scopeActive;
    static int scopeTransition;
    static int flashTimer;
    static boolean weaponHidden;
    static boolean weaponForced;
    static int weaponType = 1;
    static int weaponState;
    static int actorCount;
    static byte[] actorType;
    static int[] actorX;
    static int[] actorY;
    static short[] actorHealth;
    static byte[] actorState;
    static byte[] actorOrder;
    static byte[] actorAction;
    static int[] actorFlags;
    static short[] actorAlertTimer;
    static short[] maxHealthByType;
    static Sprite[] sceneSprites;
    static Sprite[] overlaySprites;
    static Sprite[] specialSprites;
    static Sprite[] playerSprites;
    static Sprite[] weaponSpritesFirst;
    static Sprite[] weaponSpritesFourth;
    static Sprite[] actionSprites;
    static Sprite[] weaponSpritesSecond;
    static Sprite[] weaponSpritesThird;
    static Sprite[] itemSprites;
    static Sprite[] panelSprites;
    static Sprite[] particleSprites;
    static Sprite[] markerSprites;
    static int lineHeight;
    static int cameraOriginX;
    static int cameraOriginY;
    static int shakeTimer;
    static boolean shakeVertical;
    static int shakeOffset;
    static int highlightPulse;
    static int selectionPulse;
    public static final short[] resultValues = new short[12];
    public static int messageType;
    static int textLastIndex;
    static int textLineCount;
    static int textTailOffset;
    static String[] textLines;
    static int textScroll;
    static int textOffsetY;
    static int tileCount;
    static short[] tileX;
    static short[] tileY;
    static short[] tileId;
    static short[] beamX;
    static short[] beamY;
    static short[] beamLength;
    static int panelLeftIcon;
    static int panelRightIcon;
    static int particleMode;
    static short[] particleFrame;
    static short[] particleX;
    static short[] particleY;
    static int[] particleDelay;
    static int markerX;
    static int markerY;
    static boolean markerVisible;
    public static int mapType;
    static short[] objectX;
    static short[] objectY;
    static short[] objectSprite;
    static short[] deviceX;
    static short[] deviceY;
    static short[] deviceArrow;
    static short[] deviceMark;
    static int[] deviceFlags;
    static short[] beamSpriteId;
    static int[] beamFlags;
    static short boxSprite;
    static short boxOverlaySprite;
    static short[] boxX;
    static short[] boxY;
    static short[] boxFlags;
    static short[] extraTileId;
    static short[] extraTileX;
    static short[] extraTileY;
    static short[] propX;
    static short[] propY;
    static int effectCount;
    static final short[] effectSprite = new short[11];
    static final short[] effectX = new short[11];
    static final short[] effectY = new short[11];
    static short[] itemX;
    static short[] itemY;
    static int timeScore;
    static short[] decalSprite;
    static short[] decalX;
    static short[] decalY;
    static int decalCount;
    static boolean[] tileOnTop;
    static final int[] hitBox = new int[4]; // 当前选中框 x,y,w,h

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
        // hitCount is used as the bar height, so the black bars grow inward from the top and
        // bottom edges of the 303-pixel area.
        g.fillRect(0, 0, 240, 0 + hitCount);
        g.fillRect(0, 303 - hitCount, 240, 0 + hitCount);
        g.setColor(0x767676);
        g.drawLine(0, 0 + hitCount, 240, 0 + hitCount);
        g.drawLine(0, 302 - hitCount, 240, 302 - hitCount);
    }

    public void drawTextPanel(Graphics g) {
        selectFont(2);
        panelSprites[panelLeftIcon].drawTransformed(g, 5, 8, 0);
        if (textLines != null) {
            for (int i = 0; i < 3 && i + textScroll <= textLastIndex; i++) {
                drawText(g, textLines[i + textScroll], 51, 9 + lineHeight * i + textOffsetY, 20);
            }
        }
        // The lower panel is drawn in shifted coordinates, and the shift is undone below so later
        // drawing is unaffected.
        g.translate(0, viewOffsetY + panelOffsetY);
        panelSprites[panelRightIcon].drawTransformed(g, 194, 8, 0);
        for (int row = 0; row < 3; row++) {
            // While more lines remain past the next three, the lower panel shows the lines that
            // follow the top block. Otherwise it shows the last lines, counted back by
            // textTailOffset.
            int line = textScroll + textLastIndex + 3 < textLineCount ? textScroll + textLastIndex + 1 + row : textLineCount - textTailOffset + row;
            if (line < textLineCount) {
                drawText(g, textLines[line], 6, 9 + lineHeight * row, 20);
            }
        }
        g.translate(0, -viewOffsetY - panelOffsetY);
    }

    public final void bakeTiles() {
        // 组合块展开缓冲，每块 4 个 short
        short[] parts = new short[(mapType == 3 ? 163 : 16) << 2];
        // Tiles not flagged as on top are baked in a first pass and flagged tiles in a second
        // pass, so later blits cover earlier ones.
        for (int i = 0; i < tileCount; i++) {
            if (!tileOnTop[i]) {
                bakeTile(sceneSprites, tileId[i], tileX[i], tileY[i], parts);
            }
        }
        for (int i = 0; i < tileCount; i++) {
            if (tileOnTop[i]) {
                bakeTile(sceneSprites, tileId[i], tileX[i], tileY[i], parts);
            }
        }
        for (int i = 0; extraTileId != null && i < extraTileId.length; i++) {
            bakeTile(sceneSprites, extraTileId[i], extraTileX[i], extraTileY[i], parts);
        }
        // Extra tiles are needed only for baking. Their arrays are dropped here, so a second call
        // bakes none of them.
        extraTileY = null;
        extraTileX = null;
        extraTileId = null;
        for (int i = 0; beamX != null && i < beamX.length; i++) {
            bakeTile(sceneSprites, beamSpriteId[i], beamX[i], beamY[i], parts);
        }
        // The tile arrays are released and gc is requested. After this, bakeTiles cannot be run
        // again unless the tile data is reloaded.
        tileY = null;
        tileX = null;
        tileId = null;
        tileOnTop = null;
        tileCount = 0;
        System.gc();
    }

    public final void bakeTile(Sprite[] sprites, short id, short x, short y, short[] parts) {
        if (id >= 0) {
            blitToBuffer(sprites[id], x, y, 0);
        } else {
            // 负 id 为组合块
            int count = loadComposite(parts, -id, 0);
            for (int i = 0; i < count; i++) {
                int base = i << 2;
                blitToBuffer(sprites[parts[base]], x + parts[base + 1], y + parts[base + 2], 0);
            }
        }
    }

    public final void drawScene(Graphics g) {
        int camX = cameraOriginX;
        int camY = cameraOriginY;
        // Positions are fixed-point with 8 fractional bits, so >> 8 gives whole pixels before the
        // camera origin is subtracted; e.g. posX 25600 is pixel 100.
        int screenX = (posX >> 8) - camX;
        int screenY = (posY >> 8) - camY;
        if (shakeTimer > 0) {
            // Bit 7 of the timer picks the sign, so the scene jumps between +2 and -2 pixels each
            // time the timer crosses a multiple of 128.
            shakeOffset = (shakeTimer >> 7 & 1) == 0 ? 2 : -2;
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
        drawBackground(g);
        if (deviceFlags != null) {
            for (int n = 0; n < deviceFlags.length; n++) {
                // Bits 3-5 of the device flags hold the current step and bits 6-8 the step total.
                // The back arrow is drawn only when current > 0, and the forward arrow only when
                // current < total - 1.
                int current = deviceFlags[n] >> 3 & 7;
                int total = deviceFlags[n] >> 6 & 7;
                drawSprite(g, -(80 + n), deviceX[n], deviceY[n], sceneSprites);
                if (current > 0) {
                    int arrow;
                    if (deviceArrow[n] == 2) {
                        arrow = 35;
                    } else {
                        arrow = 85;
                    }
                    drawSprite(g, arrow, deviceX[n], deviceY[n], sceneSprites);
                }
                if (current < total - 1) {
                    int arrow;
                    if (deviceArrow[n] == 1) {
                        arrow = 34;
                    } else {
                        arrow = 33;
                    }
                    drawSprite(g, arrow, deviceX[n], deviceY[n], sceneSprites);
                }
                if (deviceMark[n] == 1) {
                    drawSprite(g, 32, deviceX[n], deviceY[n], sceneSprites);
                }
                if (deviceMark[n] == 2) {
                    drawSprite(g, 32, deviceX[n], deviceY[n] + 7, sceneSprites);
                }
                // A highlight is drawn only when bit 11 is the highest set bit. hitBox still holds
                // the bounds from the drawSprite call just above it, and the box is centred on
                // those bounds.
                if (deviceFlags[n] >> 11 == 1) {
                    int x = deviceX[n] - camX + (hitBox[2] >> 1) - 11;
                    int y = deviceY[n] - camY + (hitBox[3] >> 1);
                    g.setColor(16759315);
                    // Each pulse level adds one rectangle inset 3 pixels further in; e.g. pulse 2
                    // draws sizes 22, 16 and 10.
                    for (int k = 0; k <= highlightPulse; k++) {
                        int inset = k * 3;
                        g.drawRect(x + inset, y + inset, 22 - (inset << 1), 22 - (inset << 1));
                    }
                }
            }
        }
        if (propX != null) {
            for (int n = 0; n < propX.length; n++) {
                drawSprite(g, -(65 + n), propX[n], propY[n], sceneSprites);
            }
        }
        for (int n = 0; n < decalCount; n++) {
            drawSprite(g, decalSprite[n], decalX[n], decalY[n], sceneSprites);
        }
        if (selectionType >= 0 && selectionType != 100) {
            if (objectSprite[selectedObject] > 0) {
                Sprite sprite = sceneSprites[objectSprite[selectedObject]];
                hitBox[0] = objectX[selectedObject] + sprite.offsetX;
                hitBox[1] = objectY[selectedObject] + sprite.offsetY;
                hitBox[2] = sprite.spanWidth;
                hitBox[3] = sprite.spanHeight;
            } else {
                computeCompositeBounds(selectionType == 3 ? specialSprites : sceneSprites, -objectSprite[selectedObject], objectX[selectedObject], objectY[selectedObject], 0, hitBox);
            }
            drawSelection(g);
        }
        // 被推/搬/抓的物体最后绘制
        int held = -1;
        // Held objects are skipped in this loop and drawn after it so they appear on top. Only the
        // last matching index is kept, so if two held indices differ, only one of them is drawn.
        for (int n = 0; objectSprite != null && n < objectSprite.length; n++) {
            if (n != pushedObject && n != carriedObject && n != grabbedObject) {
                drawSprite(g, objectSprite[n], objectX[n], objectY[n], objectSprite[n] == -52 ? specialSprites : sceneSprites);
            } else {
                held = n;
            }
        }
        if (held >= 0) {
            drawSprite(g, objectSprite[held], objectX[held], objectY[held], objectSprite[held] == -52 ? specialSprites : sceneSprites);
        }
        if (boxX != null) {
            for (int n = 0; n < boxX.length; n++) {
                drawSprite(g, boxSprite, boxX[n], boxY[n] + (mapType == 1 ? 33 : 0), sceneSprites);
                // The overlay and selection are drawn only when bits 10 and up of boxFlags are set
                // and the overlay is on screen.
                if (boxFlags[n] >> 10 != 0 && drawSprite(g, boxOverlaySprite, boxX[n], boxY[n] + (mapType == 1 ? 33 : 0), sceneSprites)) {
                    if (boxSprite >= 0) {
                        Sprite sprite = sceneSprites[boxSprite];
                        hitBox[0] = boxX[n] + sprite.offsetX;
                        hitBox[1] = boxY[n] + sprite.offsetY;
                        hitBox[2] = sprite.spanWidth;
                        hitBox[3] = sprite.spanHeight;
                    } else {
                        // The 22 + 11 added here equals the 33 shift that mapType 1 uses when
                        // drawing the box. For other map types the selection box is therefore 33
                        // pixels lower than the box itself.
                        computeCompositeBounds(sceneSprites, -boxSprite, boxX[n], boxY[n] + 22 + 11, 0, hitBox);
                    }
                    drawSelection(g);
                }
            }
        }
        for (int n = 0; itemX != null && n < itemX.length; n++) {
            drawSprite(g, -(90 + n), itemX[n], itemY[n], itemSprites);
        }
        if (markerVisible) {
            drawSprite(g, -4, markerX, markerY, markerSprites);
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
                    int x = beamX[n] - camX + sceneSprites[beamSpriteId[n]].spanWidth;
                    int y = beamY[n] - camY + (sceneSprites[beamSpriteId[n]].spanHeight >> 1);
                    g.setColor(color);
                    g.drawLine(x, y - 1, x + beamLength[n], y - 1);
                    g.drawLine(x, y + 1, x + beamLength[n], y + 1);
                    // Adding 0x00FF00 gives the centre line a green component, so red becomes
                    // yellow and blue becomes cyan.
                    g.setColor(color + 65280);
                    g.drawLine(x, y, x + beamLength[n], y);
                } else {
                    // 纵向光束
                    int x = beamX[n] - camX + (sceneSprites[beamSpriteId[n]].spanWidth >> 1);
                    int y = beamY[n] - camY + sceneSprites[beamSpriteId[n]].spanHeight;
                    g.setColor(color);
                    g.drawLine(x - 1, y, x - 1, y + beamLength[n]);
                    g.drawLine(x + 1, y, x + 1, y + beamLength[n]);
                    g.setColor(color + 65280);
                    g.drawLine(x, y, x, y + beamLength[n]);
                }
            }
        }
        if (!weaponHidden && equipState == 8 && weaponType == 4 && weaponState == 0 && playerAction != 16) {
            drawCrosshair(g);
        }
        if (actionState == 14 || actionState == 15) {
            drawAimLine2(g);
        }
        drawPlayer(g, screenX, screenY);
        byte focused = -1;
        // Actors are drawn in actorOrder sequence. The last one flagged with 0x10080000 is saved
        // so it can be drawn again above the scope bars.
        for (int n = 0; n < actorCount; n++) {
            byte actor = actorOrder[n];
            if ((actorFlags[actor] & 0x10080000) != 0) {
                focused = actor;
            }
            if ((actorFlags[actor] & 0x4000000) == 0) {
                int x = (actorX[actor] >> 8) - camX;
                int y = (actorY[actor] >> 8) - camY;
                if (boxInView(getActorBounds(actor))) {
                    drawComposite(g, getActorSprites(actorType[actor]), 6 + actor, x, y, (actorFlags[actor] & 1) != 0 ? 0 : 2);
                    if (actorAction[actor] != 7) {
                        drawHealthBar(g, actor, x, y);
                        if ((actorFlags[actor] & 0x10000) != 0) {
                            // The alert countdown runs inside the draw pass, so it only advances
                            // while the actor is on screen and not in action 7.
                            actorAlertTimer[actor] -= frameDelta;
                            if (actorAlertTimer[actor] > 0) {
                                // 头顶惊叹号
                                g.setColor(16711680);
                                g.fillRect(x - 2, y - 60 - 10, 1, 2);
                                g.fillRect(x - 3, y - 60 - 20, 3, 8);
                            } else {
                                actorFlags[actor] &= ~0x10000;
                                // When a type 5 actor's alert expires in state 0 and the game is
                                // not already over, the stage ends. stagesLeft is decremented only
                                // for uncleared stages other than stage 0.
                                if (actorType[actor] == 5 && actorState[actor] == 0 && gameOverState == 0) {
                                    if (!Progress.stageCleared[stageIndex] && stageIndex != 0) {
                                        Progress.stagesLeft--;
                                    }
                                    stopGameplay();
                                    Progress.endMode = 1;
                                    startOutro();
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int n = 0; effectSprite != null && n < effectCount; n++) {
            if (effectSprite[n] != -100) {
                drawSprite(g, effectSprite[n] < 0 ? -(100 + n) : (int) effectSprite[n], effectX[n], effectY[n], overlaySprites);
            }
        }
        if (scopeActive) {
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
                drawComposite(g, getActorSprites(actorType[focused]), 6 + focused, x, y, (actorFlags[focused] & 1) != 0 ? 0 : 2);
            }
        }
        if (playerAction == 31) {
            drawComposite(g, actionSprites, 3, screenX, screenY, facingRight ? 0 : 2);
        }
        if (flashTimer > 0) {
            drawFlash(g);
        }
        if (particleFrame != null && particleMode >= 0) {
            // Particle arrays are assumed to hold at least 200 entries. A particle is drawn only
            // when it has a frame and its delay has run out.
            for (int n = 0; n < 200; n++) {
                if (particleFrame[n] > 0 && particleDelay[n] <= 0) {
                    drawSprite(g, -particleFrame[n], particleX[n], particleY[n], particleSprites);
                }
            }
        }
        // This undoes the translate applied at the top of drawScene, using the same shakeOffset,
        // so the HUD below is drawn unshifted. The timer is decremented only after both translates
        // have used it, so the two always match.
        if (shakeTimer > 0) {
            shakeTimer -= frameDelta;
            if (shakeVertical) {
                g.translate(0, -viewOffsetY - shakeOffset);
            } else {
                g.translate(-shakeOffset, -viewOffsetY);
            }
        } else {
            g.translate(0, -viewOffsetY);
        }
        if (messageType != 0) {
            selectFont(2);
            String text = null;
            if (messageType == 2) {
                String head = getText(stageIndex == 4 ? 187 : 186);
                // timeScore >> 9 is shown as the time value; e.g. 5120 shows as 10.
                text = new StringBuffer(head).append(resultValues[10]).append(getText(75)).append(timeScore >> 9).toString();
            } else if (messageType == 8) {
                String head = getText(189);
                text = new StringBuffer(head).append(resultValues[10]).append(getText(75)).append(timeScore >> 9).toString();
            } else if (messageType == 3) {
                if (resultValues[11] > 0) {
                    String head = getText(stageIndex == 5 ? 184 : 185);
                    text = new StringBuffer(head).append(resultValues[11]).toString();
                } else {
                    text = getText(188);
                }
            } else if (messageType >= 4 && messageType <= 7) {
                int textId = 190 + messageType - 4;
                String head = getText(194);
                text = new StringBuffer(head).append(getText(textId)).toString();
            } else if (messageType >= 9 && messageType <= 12) {
                int textId = 190 + messageType - 9;
                text = formatText(getText(195), getText(textId));
            } else if (messageType == 13) {
                text = getText(295);
                selectFont(5);
                drawText(g, "\u656c\u8bf7\u7559\u610f\u7eed\u96c6.",
                        120 - (textWidth("\u656c\u8bf7\u7559\u610f\u7eed\u96c6.") >> 1), 160 + font.getHeight(), 20);
            }
            // Message 13 is centred at y 160, and other messages are drawn at y 80.
            drawText(g, text, 120 - (textWidth(text) >> 1), 320 >> (messageType == 13 ? 1 : 2), 20);
        }
        drawHud(g);
    }

    public void drawPlayer(Graphics g, int x, int y) {
        if (!playerHidden) {
            drawComposite(g, playerSprites, 0, x, y, facingRight ? 0 : 2);
            if (!weaponHidden && (equipState == 8 || weaponForced)) {
                Sprite[] weaponSprites;
                // Weapon type 1, or a forced weapon, always uses the first sprite set. Any type
                // other than 1, 2 or 3 falls through to the fourth set.
                if (weaponType != 1 && !weaponForced) {
                    if (weaponType == 2) {
                        weaponSprites = weaponSpritesSecond;
                    } else if (weaponType == 3) {
                        weaponSprites = weaponSpritesThird;
                    } else {
                        weaponSprites = weaponSpritesFourth;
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
            computeCompositeBounds(sceneSprites, -id, x, y, 0, hitBox);
            // Composite bounds are written into the shared hitBox, which callers read after this
            // returns.
            if (!boxInView(hitBox)) {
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

    public static void drawSelection(Graphics g) {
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
        int fill = actorHealth[actor] * 30 / maxHealthByType[actorType[actor]];
        g.setColor(16711680);
        g.fillRect(x - 15, y - 66 + 1, fill, 2);
    }

    public static void drawAimLine2(Graphics g) {
        g.setColor(0x666633);
        int x1 = (posX >> 8) - cameraOriginX;
        int y1 = (posY >> 8) - 40 - cameraOriginY;
        g.drawLine(x1 - 1, y1, targetX - cameraOriginX - 1, baseHeight - cameraOriginY);
        g.drawLine(x1, y1, targetX - cameraOriginX, baseHeight - cameraOriginY);
    }
}
