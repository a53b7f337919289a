import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

public final class GameScreen extends TileGameCanvas {

    static CasinoRoyale game;

    static boolean active;

    static int difficulty2;

    static int inputMode;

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

    static boolean fireHeld;

    static boolean downHeld;

    static int playerX;

    static int playerY;

    static int animState2;

    static int cameraX2;

    static int climbSpeed;

    static int airborneTicks;

    static boolean facingRight;

    static int minutes;

    static int chipStack;

    static int betAmount;

    static int cooldown2;

    static int playerState;

    static int bonusTimer2 = 0;

    static int angle;

    static int hitIndex;

    static int downloadProgress;

    static boolean doubleShot;

    static int mapRows2;

    static int mapCols;

    static short[] actorTypes;

    static short[] actorDefsX;

    static short[] actorDefsY;

    static short[] actorAnimIds = new short[9];

    static final String[] stringTable = new String[11];

    static int activeCount;

    static byte[] unitOrder;

    static byte[] actorState;

    static Sprite[] sprites2;

    static Sprite[] chipSprites;

    static Sprite[] itemsG;

    static Sprite[] buttonSprites;

    static int lineHeight;

    static int gridCount;

    static int cameraOriginX;

    static int cameraOriginY;

    public static int score;

    public static int chipIndex;

    public static int chipFade;

    public static int bonusTimer3;

    public static final int[] bonusTable = new int[3];

    public static int bonusMultiplier = 2;

    public static int abilityStep;

    public static int damageLimit;

    public static int damageTotal;

    public static int cursorX;

    static Image backgroundImage;

    static Sprite[] bonusItems;

    static short[] fontWidths;

    static int fontHeight;

    static int fontSpacing;

    static int fontBaseline;

    static int keyCount;

    static int keyTimerA;

    static int ballKind;

    static int ballSubKind;

    static boolean blinking = false;

    static String[] creditLines;

    static int creditCount;

    static short[] creditFrames;

    public static int comboCount;

    public static int comboLevel;

    public static boolean comboActive = false;

    public static int[] cellFlags2;

    static short keyCodeA;

    static short[] bubbleX;

    static short[] bubbleY;

    static short[] bubbleFlags;

    static short[] cellIndex;

    static final int[] hitBox = new int[4];

    public final void drawAimLine2(Graphics g) {
        // Folds a negative angle into 0..359 for the cosine and sine lookups, so an angle of -30
        // becomes 330; the signed angle is still used below to choose the start height.
        int a = angle >= 0 ? angle : 360 + angle;
        collectSprites(itemsG, 2, playerX >> 8, playerY >> 8, facingRight ? 0 : 2, hitBox);
        // A one-pixel-wide or one-pixel-high box from collectSprites means no usable muzzle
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
            // at the map edge instead of indexing past cellFlags2.
            int cellVal = cellIdx >= 0 && cellIdx <= gridCount - 1 ? cellFlags2[cellIdx] : 0;
            // Bit 0x100000 marks a cell the line may pass through. The walk ends at the first cell
            // without it.
            if ((cellVal & 1048576) == 0) {
                break;
            }
            // Bit 0x80000 marks a cell that holds a bubble. downloadProgress keeps the index of
            // the bubble the line touches, or -1 once the line moves over a cell without one.
            if ((cellVal & 524288) != 0) {
                int k = growShortArray(cellIndex, cellIdx);
                if ((bubbleFlags[k] & 1024) != 0) {
                    // A negative keyCodeA encodes its sprite type as -keyCodeA - 30, so -31
                    // selects type 1.
                    int type = keyCodeA < 0 ? -keyCodeA - 30 : keyCodeA;
                    // The bubble's hit box is widened by one pixel on each side to its sprite's
                    // span, so a line grazing the edge still counts.
                    hitBox[0] = bubbleX[k] - 1;
                    hitBox[1] = bubbleY[k];
                    hitBox[2] = sprites2[type].spanWidth + 2;
                    hitBox[3] = sprites2[type].spanHeight;
                    if (contains(rxEnd, ryEnd, hitBox)) {
                        downloadProgress = k;
                        break;
                    }
                }
            } else {
                downloadProgress = -1;
            }
            // hitIndex and doubleShot are cleared on every step, so they describe only the point
            // where the walk stops.
            hitIndex = -1;
            doubleShot = false;
            for (int u = 0; u < activeCount; u++) {
                byte id = unitOrder[u];
                // Actors in state 7 or 8 are skipped, so the line passes through them.
                if (actorState[id] == 7 || actorState[id] == 8) {
                    continue;
                }
                int[] coords = getScreenCoords(id);
                if (contains(rxEnd, ryEnd, coords)) {
                    hitIndex = id;
                    // A hit within 16 pixels of the actor's top turns the rest of the line red and
                    // sets doubleShot.
                    if (ryEnd - coords[1] < 16) {
                        g.setColor(0xff0000);
                        doubleShot = true;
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
            int cellY = frameY + gap;
            int cellX = frameX + gap;
            int cell;
            // In fill mode the first filled cells are solid and the rest dark. Otherwise every
            // cell is dark except index filled, which is highlighted as a single marker.
            if (fillMode) {
                for (cell = 0; cell < filled; cell++) {
                    g.fillRect(cellX, cellY, cellWidth, cellHeight);
                    cellX += cellWidth + gap;
                }
            }

            g.setColor(screenId != 12 ? -10921648 : 4456448);
            for (cell = fillMode ? filled : 0; cell < total; cell++) {
                if (!fillMode) {
                    g.setColor(cell == filled ? -1 : -10921648);
                }

                g.fillRect(cellX, cellY, cellWidth, cellHeight);
                cellX += cellWidth + gap;
            }
        }

    }

    public static final void drawBackground2(Graphics g) {
        // Screen 0 shows the image only while blinking is set and a plain white fill otherwise.
        // Other screens always try the image and draw nothing when it is null.
        if (screenId != 0 || blinking) {
            Image background = backgroundImage;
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
     * Builds one display line per entry of fontWidths, appending the current option value to
     * option labels 13, 14 and 15. It also records where a line overflows creditCount pixels so it
     * can be scrolled.
     */
    public final void buildTextLines() {
        setLineFont(6);

        creditLines = new String[fontBaseline];
        creditFrames = new short[fontBaseline];
        comboActive = false;

        for (int line = 0; line < fontBaseline; line++) {
            short textId = fontWidths[line];
            String text = getText(textId);
            int suffixId;
            if (textId == 13) {
                suffixId = inputMode == 0 ? 17 : (inputMode == 1 ? 18 : 19);
                text = new StringBuffer().append(text).append(getText(suffixId)).toString();
            } else if (textId == 14) {
                suffixId = active ? 16 : 17;
                text = new StringBuffer().append(text).append(getText(suffixId)).toString();
            } else if (textId == 15) {
                if (difficulty2 == 0) {
                    suffixId = 20;
                } else if (difficulty2 == 1) {
                    suffixId = 21;
                } else {
                    suffixId = 22;
                }

                text = new StringBuffer().append(text).append(getText(suffixId)).toString();
            }

            creditLines[line] = text;
            // Menu modes 4 and 5 draw every line in full, so overflow is measured only in the
            // other modes.
            if (fontHeight != 5 && fontHeight != 4) {
                int length = text.length();
                int width = 0;

                // Remember where the line gets too wide so it can be scrolled
                for (int ch = 0; ch < length; ch++) {
                    width += measureChar(text.charAt(ch));
                    if (width > creditCount) {
                        // Stores the index of the last character that still fits. A line whose
                        // second character already overflows stores 0, which reads the same as a
                        // line that fits.
                        creditFrames[line] = (short) (ch - 1);
                        comboActive = true;
                        break;
                    }
                }
            }
        }


        // A combo reset is triggered only when at least one line overflowed.
        if (comboActive) {
            resetCombo();
        }

    }

    public final void drawHud2(Graphics g) {
        int y0;
        int idx;
        int i;
        if (fontHeight != 4 && fontHeight != 5) {
            if (isPrevDirty()) {
                for (i = 0; i < 8; i++) {
                    bonusItems[i].drawTransformed(g, 0, 0, 0);
                }

                for (i = 3; i < 6; i++) {
                    buttonSprites[i].drawTransformed(g, 0, 0, 0);
                }

                drawSoftKeys(g, 25, fontHeight == 0 ? 11 : 12);
            }

            // keyTimerA > 0 means the list is still animating, so the wheel is redrawn every frame
            // until it settles.
            if (isPrevDirty() || keyTimerA > 0) {

                int xl = bonusItems[5].offsetX + (bonusItems[5].spanWidth >> 3);
                y0 = bonusItems[5].offsetY + bonusItems[5].anchorY;
                idx = 0;
                if (keyCount == 0) {
                    bonusItems[2].drawTransformed(g, 0, 0, 0);
                    bonusItems[3].drawTransformed(g, 0, 0, 0);
                    bonusItems[6].drawTransformed(g, 0, 0, 0);
                    bonusItems[7].drawTransformed(g, 0, 0, 0);

                    for (i = 0; i < 3; i++) {
                        int x = xl + (i - 1) * 8;
                        int y = y0 + (i - 1) * 25;
                        setLineFont(i == 1 ? 6 : 1);
                        // The list wraps around: the line before the first is the last. This
                        // single correction is enough because i - 1 is only -1..2 away from a
                        // valid index.
                        int line = fontSpacing - 1 + i;
                        if (line < 0) {
                            line += fontBaseline;
                        }

                        if (line >= fontBaseline) {
                            line -= fontBaseline;
                        }

                        // The selected line, when it overflows, shows only the
                        // comboCount..comboLevel slice, which the scroll logic advances.
                        if (creditFrames[line] != 0 && line == fontSpacing) {
                            drawText(g, creditLines[line].substring(comboCount, comboLevel), x, y, 20);
                        } else {
                            drawText(g, creditLines[line], x, y, 20);
                        }
                    }
                } else {
                    int clipHeight;
                    if (keyCount == 1) {
                        bonusItems[2].drawTransformed(g, 0, 0, 0);
                        bonusItems[3].drawTransformed(g, 0, 0, 0);
                        clipHeight = bonusItems[2].spanHeight + bonusItems[3].spanHeight + bonusItems[5].spanHeight;
                        g.setClip(bonusItems[2].offsetX, bonusItems[2].offsetY, bonusItems[2].spanWidth, clipHeight);

                        for (i = 0; i < 4; i++) {
                            setLineFont(1);
                            int timer = keyTimerA;
                            // keyTimerA counts down from 128. The rows slide from one 25-pixel row
                            // below toward their resting place, so at 64 they are half a row off.
                            int y = y0 + i * 25 - ((128 - timer) * 25 >> 7);
                            int line = fontSpacing - 1 + i;
                            if (line < 0) {
                                line += fontBaseline;
                            }

                            if (line >= fontBaseline) {
                                line -= fontBaseline;
                            }

                            drawText(g, creditLines[line], xl + (i - 1) * 8 - ((128 - timer) * 8 >> 7), y, 20);
                        }

                        bonusItems[5].drawTransformed(g, 0, 0, 0);
                        setLineFont(6);
                        // The highlight is revealed top-down in proportion to keyTimerA -
                        // frameDelta over 256.
                        clipHeight = (keyTimerA - frameDelta) * bonusItems[5].spanHeight >> 8;
                        g.setClip(bonusItems[5].offsetX, bonusItems[5].offsetY, bonusItems[5].spanWidth, clipHeight);
                        drawText(g, creditLines[fontSpacing], xl, y0 + 25, 20);
                        clipHeight = bonusItems[2].spanHeight + bonusItems[3].spanHeight + bonusItems[5].spanHeight;
                        g.setClip(bonusItems[2].offsetX, bonusItems[2].offsetY, bonusItems[2].spanWidth, clipHeight);
                        bonusItems[6].drawTransformed(g, 0, 0, 0);
                        bonusItems[9].drawTransformed(g, 0, 0, 0);
                    } else {
                        bonusItems[2].drawTransformed(g, 0, 0, 0);
                        bonusItems[3].drawTransformed(g, 0, 0, 0);
                        bonusItems[5].drawTransformed(g, 0, 0, 0);
                        bonusItems[8].drawTransformed(g, 0, 0, 0);
                        bonusItems[7].drawTransformed(g, 0, 0, 0);
                        clipHeight = bonusItems[2].spanHeight + bonusItems[3].spanHeight + bonusItems[5].spanHeight;
                        g.setClip(bonusItems[2].offsetX, bonusItems[2].offsetY, bonusItems[2].spanWidth, clipHeight);

                        for (i = 0; i < 4; i++) {
                            setLineFont(1);
                            int timer = keyTimerA;
                            int y = y0 + i * 25 - (timer * 25 >> 7);
                            // The opposite scroll direction starts one line earlier and slides the
                            // rows the other way.
                            int line = fontSpacing - 2 + i;
                            if (line < 0) {
                                line += fontBaseline;
                            }

                            if (line >= fontBaseline) {
                                line -= fontBaseline;
                            }

                            drawText(g, creditLines[line], xl + (i - 1) * 8 - (timer * 8 >> 7), y, 20);
                        }

                        bonusItems[5].drawTransformed(g, 0, 0, 0);
                        setLineFont(6);
                        // The highlight here is clipped from the bottom up, less 5 pixels.
                        clipHeight = (keyTimerA * bonusItems[5].spanHeight >> 8) - 5;
                        g.setClip(bonusItems[5].offsetX, bonusItems[5].offsetY + (bonusItems[5].spanHeight - clipHeight), bonusItems[5].spanWidth, clipHeight);
                        drawText(g, creditLines[fontSpacing], xl, y0 + 25, 20);
                        bonusItems[8].drawTransformed(g, 0, 0, 0);
                        bonusItems[7].drawTransformed(g, 0, 0, 0);
                    }
                }

            }
        } else {
            if (isPrevDirty()) {
                drawBackground(g);
                drawMenuList(g);
                i = fontHeight != 0 && fontHeight != 5 ? 12 : 11;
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
     * and damageTotal placed one above damageLimit. Only a loss ends the round at once.
     */
    public final void resetLevel(boolean won) {
        if (won) {
            bounceCount = 11;

            screenId = 16;
            ballKind = 1;
            ballSubKind = 0;
            // Level 3 sets subkind 2 with kind 0 here; its kind is not touched by the chain below.
            damageLimit = 255 + (currentLevel << 1);
            if (currentLevel == 3) {
                ballKind = 0;
                ballSubKind = 2;
            }

            if (currentLevel == 4) {
                ballKind = 3;
            } else if (currentLevel == 6) {
                ballKind = 0;
                ballSubKind = 1;
            } else if (currentLevel == 7) {
                ballKind = 3;
            } else if (currentLevel == 8) {
                ballKind = 3;
            } else if (currentLevel == 9) {
                ballKind = 3;
            } else if (currentLevel == 10) {
                ballKind = 3;
            } else if (currentLevel == 11) {
                ballKind = 5;
            } else if (currentLevel == 13) {
                bounceCount = 22;
                ballKind = 5;
            }

            damageTotal = damageLimit + 1;
        } else {
            endRound(won);
        }

    }

    public final void endRound(boolean won) {
        combo = 0;
        screenId = 11;
        flags = 1;
        isCrouched = won;
        // Slot 0 of the tally is a time bonus, minutes * 60 + chipStack * 10 + betAmount, floored
        // at 0. For 2, 3 and 5 that gives 155.
        actorAnimIds[0] = (short) Math.max(0, minutes * 60 + chipStack * 10 + betAmount);
        mapCols = 0;

        int i;
        for (i = 0; i < 9; i++) {
            // Each of the 9 tally rows is count times weight, and the total is doubled per
            // difficulty step through the shift. The per-row text shows the unshifted product.
            mapCols += actorAnimIds[i] * actorDefsX[i] << difficulty2;
            stringTable[i] = String.valueOf(actorAnimIds[i] * actorDefsX[i]);
        }

        stringTable[9] = String.valueOf(mapCols);
        if (won) {
            mapRows2 = 0;

            // Sums the best scores of every unlocked level, at most 14. The current level's best
            // is replaced when the new total beats it, and finished records that.
            for (i = 0; i < Math.min(shakeTimer + 1, 14); i++) {
                if (currentLevel == i) {
                    finished = mapCols > actorTypes[i];
                    actorTypes[i] = finished ? (short) mapCols : actorTypes[i];
                    mapRows2 += finished ? mapCols : (int) actorTypes[i];
                } else {
                    mapRows2 += actorTypes[i];
                }
            }

            stringTable[10] = String.valueOf(mapRows2);
            ++currentLevel;
            // Unlocks the next level, capped at 13.
            if (currentLevel > shakeTimer) {
                shakeTimer = Math.min(shakeTimer + 1, 13);
            }

            abilityStep = 0;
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
        int titleId = !isCrouched ? 73 : (currentLevel == 14 ? 295 : 72);
        drawText(g, getText(titleId), 120, 16, 17);
        String difficultyName = getText(20 + difficulty2);
        drawText(g, new StringBuffer(difficultyName).append(": ").append(getText(302)).append(" X ").append(1 + difficulty2).toString(), 30, 56 + rowHeight + 2, 20);
        if (flags > 2 && isCrouched) {
            row = 1;
            drawText(g, stringTable[9], 210, 91 + row * rowHeight, 24);
            drawText(g, getText(actorDefsY[9]), 30, 91 + row * rowHeight, 20);
        }

        if (flags >= 3 && isCrouched) {
            row = 2;
            drawText(g, getText(actorDefsY[10]), 30, 91 + row * rowHeight, 20);
            drawText(g, stringTable[10], 210, 91 + row * rowHeight, 24);
        }

        // Bit 256 of combo + 60 toggles every 256 ticks, so the new-record text blinks out of
        // phase with the prompt below.
        if (flags > 2 && isCrouched && finished && (combo + 60 & 256) != 0) {
            drawText(g, getText(238), 120, 56, 17);
        }

        if (flags == 4) {
            int promptY = 318;
            if ((combo & 256) != 0) {
                drawText(g, getText(76), 120, promptY, 33);
            }
        }

    }

    public final void drawCountdown(Graphics g) {
        if (phase == 3) {
            int seconds = bonusTimer3 / 1000;
            setLineFont(2);
            int margin = 240 - 180 >> 1;
            int centerX = 120;
            int rowY = 320 - hitCount;
            int chip = chipIndex + 1;
            // chip cycles through 0..2, starting one past chipIndex.
            if (chip >= 3) {
                chip -= 3;
            }

            if (chipIndex >= 0 && bonusTable[chipIndex] >= 0) {
                Sprite sprite = chipSprites[bonusTable[chipIndex]];
                sprite.drawTransformed(g, centerX - (sprite.spanWidth >> 1), rowY, 0);
            } else if (chipIndex < -1) {
                // A chipIndex below -1 is shown as a number, -(chipIndex + 1), so -4 shows 3.
                drawText(g, new StringBuffer().append("").append(-(chipIndex + 1)).toString(), centerX, rowY, 20);
                chip = 0;
            }

            int chipX = centerX - 20;
            int chipY = rowY;
            for (int slot = 0; slot < bonusMultiplier; slot++) {
                Sprite sprite = chipSprites[bonusTable[chip]];
                int startX = slot == 0 ? centerX : chipX;
                chipX -= sprite.spanWidth + 5;
                int slide = 0;
                // Chips slide in from the previous slot while chipFade rises to 256. At 128 a chip
                // has covered half the gap.
                if (chipIndex >= 0 && ((bonusTable[chipIndex] & 1) == 1 || bonusTable[chipIndex] == -1) || chipIndex == -2 && chipFade <= 256) {
                    slide += (256 - chipFade) * (startX - chipX) >> 8;
                }

                sprite.drawTransformed(g, chipX + slide, chipY, 0);
                if (++chip >= 3) {
                    chip -= 3;
                }
            }

            String secondsText = new StringBuffer().append("").append(seconds).toString();
            int textWidth = measureString(secondsText);
            int labelX = centerX - (textWidth >> 1) - measureString(getText(71));
            int textY = rowY + chipSprites[0].spanHeight;
            drawText(g, getText(71), labelX, textY, 20);
            int valueX = centerX - (textWidth >> 1);
            drawText(g, secondsText, valueX, textY, 20);
            drawText(g, getText(70), valueX + textWidth, textY, 20);
            int barY = hitCount - 16;
            int barBase = 310;
            // Shifts drawing so the bar, which always sits at y = 310, lands 16 pixels above
            // hitCount. The translate is undone right after.
            g.translate(0, barY - barBase);
            // score / 5 cells of 20 are filled, so a score of 100 fills the bar.
            drawSlotBar(g, score / 5, 20, true);
            g.translate(0, barBase - barY);
            drawText(g, getText(cursorX), 120, barY - lineHeight, 33);
        }

    }

    public final void drawMenuList(Graphics g) {
        int centerX = 120;
        int frameX = 30;
        int frameWidth = 240 - (frameX << 1);
        String title = getText(fontHeight == 4 ? 66 : 247);
        boolean scrolling = false;
        setLineFont(6);
        g.setColor(-1);
        drawText(g, title, 120, 15, 17);
        // scrolling is always false here, so every line is drawn in font 2 with no wrap.
        if (!scrolling) {
            setLineFont(2);
        }

        int visible = fontBaseline;
        if (scrolling) {
            visible = Math.min(3, fontBaseline);
        }

        int centerY = 160;

        for (int row = 0; row < visible; row++) {
            int line = row;
            int value;
            if (scrolling) {
                value = fontSpacing - (visible >> 1) + row;
                if (value < 0) {
                    value += fontBaseline;
                }

                if (value >= fontBaseline) {
                    value -= fontBaseline;
                }

                line = value;
            }

            value = centerY + (row - (visible >> 1)) * (lineHeight + 10) + 1;
            // Odd counts move up half a row so the middle row stays centred on y = 160.
            if ((visible & 1) == 1) {
                value -= lineHeight + 10 >> 1;
            }

            if (fontSpacing == line) {
                drawFrame(g, frameX, value - 2, frameWidth, lineHeight);
            }

            g.setColor(-1);
            drawText(g, creditLines[line], centerX, value, 17);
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



}
