import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.update.UpdateConfig;

public final class GameScreen extends TileGameCanvas {

    static CasinoRoyale game;

    static boolean started;

    static int frameCount;

    static int barWidth;

    static int tickCount;

    public static int clock;

    static int timer2;

    static int blinkTimer;

    static int gameState;

    static int menuIndex;

    static int subState;

    static int prevState;

    static int nextState;

    static boolean soundOn;

    static boolean vibrationOn;

    static int unlockedLevel;

    static int currentLevel = -1;

    static int loadStep;

    static short panelY;

    static int menuTop;

    static boolean keyLocked;

    static boolean gameOver;

    static boolean hintShown;

    static boolean buyMode;

    static int stageX;

    static int stageY;

    static int stageWidth;

    static int stageHeight;

    static int stageIndex;

    static boolean stageLoaded;

    static int resultCode;

    static boolean hudHidden;

    static boolean loading;

    static int overlayState = -1;

    static int betAmount;

    static int waveTimer = 0;

    static int hudMode;

    static final int[] flyTargets = new int[4];

    static int flyCount;

    static int bondDone;

    static int flyTimer;

    static int difficulty = 1;

    static int energy;

    static int maxEnergy = 100;

    static int money;

    static int optionRow;

    static final byte[] optionLevels = new byte[4];

    static int optionMode;

    static short[] bestScores;

    static boolean hudDirty;

    static Sprite[] bossSprites;
    static Sprite[] chipSprites;

    static Sprite[] buttonSprites;

    static Sprite[] endSprites;

    static int lineHeight;

    public static final short[] items = new short[12];

    static int bossTimer;

    static int bossCountdown;

    static boolean panelShown;

    static boolean bonusFlag;

    public static int introOffsetX = 0;

    public static int introBlink = 0;

    static String[] optionNames;

    static String[] optionValues;

    boolean showHint = true;

    static final String[] menuLabels = {"", "", ""};

    static int menuCursor = 1;

    int dotTimer = 0;

    static Font smallFont = Font.getFont(0, 0, 8);

    static int fontHeight2 = smallFont.getHeight();

    static int charWidth = smallFont.charWidth('\u6797');

    static final int textTop = 60 - fontHeight2;

    Image picture;
    static boolean agreed = false;

    static String[] lines;

    static int helpPage = 0;

    boolean selecting;

    static InputScreen dialog;

    static int menuSelection = 0;

    static int pendingMode = 0;

    public void renderGame(Graphics graphics) {
        drawStatusBar(graphics);
        if (isStageReady()) {
            hudDirty = true;
        }
        switch (gameState) {
            case 0:
            case 1:
                if (isStageReady()) {
                    drawBackground2(graphics);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("",
                        (240 -
                         (Font.getDefaultFont().charWidth('\u6797') << 2)) >>
                        1, 160, 20);
                return;
            case 2:
                drawHud2(graphics);
                return;
            case 3:
                renderScene(graphics);
                drawHud(graphics);
                if (waveTimer > 0) {
                    drawWave(graphics);
                }
                if (GameState.bonusPoints < 10) {
                    if (GameState.bonusPoints < 0) {
                        GameState.bonusPoints = 0;
                    }
                    graphics.drawString( (new StringBuffer()).append("").append( (GameState.bonusPoints + 1)).toString(),
                                        getWidth(), 0, 24);
                } else {
                    graphics.drawString("", getWidth(), 0, 24);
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
                    switch (gameState) {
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
                if (!isStageReady() && (blinkTimer & 256) == 0 &&
                    ( (blinkTimer + 60) & 256) == 0) {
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
                paintStage(graphics);
                drawHud(graphics);
                return;
            case 14:
                drawOptions(graphics);
                return;
            case 15:
                drawSelection(graphics);
                return;
            case 16:
                renderScene(graphics);
                drawLetterbox(graphics);
                hudDirty = true;
                drawHud(graphics);
                if (subState == 3) {
                    drawMessages(graphics);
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
                drawFooter(graphics);
                drawSlotBar(graphics, menuIndex + 2, 16, true);
                return;
            case 20:
                render(graphics);
                return;
            case 21:
                drawFooter(graphics);
                setLineFont(6);
                drawLabel(graphics, getText(227), 120, 318, 33);
                return;
            case 28:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                clipDraw(graphics, 203 + introOffsetX, 96, introBlink);
                return;
            case 29:
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 240, 320);
                return;
            case 30:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                clipDraw(graphics, 88, 96, 19);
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
                drawBackground3(graphics);

                graphics.drawString( (new StringBuffer()).append(titles[3]).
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
                drawBackground3(graphics);

                boolean compact = false;
                int xOffset = (240 - ((charWidth << 1) + (charWidth << 2))) >>
                              1;
                int yOffset = 320 - (fontHeight2 << 2) >> 1;
                graphics.setColor(1393512);
                graphics.setColor(2128015);
                graphics.fillRect( (compact ? 0 : 25), yOffset + menuCursor * (compact ? fontHeight2 + 5 : fontHeight2 << 1), (compact ? 128 : 190),
                                  fontHeight2);
                graphics.setColor( -1);
                graphics.drawString(titles[4],
                                    240 - (charWidth << 1) >> 1, 10, 20);
                for (int row = 1; row < menuLabels.length; row++) {
                    if ( (row != 2 || !GameState.menuHidden[2]) &&
                        (row != 0 || !GameState.levelHidden[currentLevel])) {
                        if (row == 1) {
                            if (GameState.currentLevel >= 2) {
                                menuLabels[row] = "";
                            }
                        }
                        graphics.drawString(menuLabels[row], xOffset,
                                            yOffset < 60 ? 60 : yOffset + row *
                                            (compact ? fontHeight2 + 5 : fontHeight2 << 1),
                                            20);
                    }
                }
                drawLabels(graphics, 0,1);
                return;
            case 39:
                drawBackground3(graphics);
                graphics.drawString(headers[helpPage],
                                    (getWidth() -
                                     (charWidth << (helpPage == 1 ? 1 : 1))) >> 1, 10,
                                    17);
                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                for (int row = 0; row < lines.length; row++) {
                    graphics.drawString(lines[row], 0, 60 + 20 * row, 20);
                }
                if (!UpdateConfig.enabled) {
                    graphics.drawString( (new StringBuffer()).append(helpPage + 1).
                                        append("/3").toString(),
                                        0,
                                        getHeight() - 40, 20);
                }
                if (helpPage == 1) {
                    drawLabels(graphics, 8, 7);
                    return;
                } else {
                    drawLabels(graphics, 6, 7);
                }
                return;
            case 40:
                drawBackground3(graphics);
                graphics.drawString("",
                                    (getWidth() - (charWidth << 1)) >> 1, 10, 17);
                if (graphics.getFont() != smallFont) {
                    graphics.setFont(smallFont);
                }
                graphics.drawImage(picture, (getWidth() - picture.getWidth()) >> 1, 60,
                                   20);
                for (int i = 0; i < lines.length; i++) {
                    graphics.drawString(lines[i], 5,
                                        60 + picture.getHeight() + 5 + (20 * i), 20);
                }
                if (agreed) {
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
                graphics.drawImage(dialog.buffer, 0, 0, 20);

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
                drawBackground3(graphics);

                graphics.drawString("",
                                    (getWidth() - (charWidth << 1)) >> 1, 10,
                                    17);
                graphics.drawString("", 5,
                                    (getHeight() >> 1) -
                                    graphics.getFont().getHeight(), 20);
                graphics.drawString("\u5c06\u6e05\u9664\u6240\u6709\u5df2\u901a\u5173\u8bb0\u5f55", 5, getHeight() >> 1, 20);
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
                drawBackground3(graphics);

                graphics.drawString(headers[7],
                                    (getWidth() - (charWidth << 1)) >> 1, 10,
                                    17);
                int sc = 16711680;
                int un = -1;

                int l = lines.length;

                graphics.setColor(un);
                drawLabels(graphics, 0, 1);
                for (int i = 0; i < lines.length; i++) {
                    graphics.drawString(lines[i], 0, 60 + (fontHeight2 * i), 20);
                }
                // the selected entry is drawn in red
                graphics.setColor( ( (menuSelection == 0) ? sc : un));
                graphics.drawString(headers[3], getWidth() - (charWidth << 2) >> 1,
                                    60 + (fontHeight2 * (l + 1)), 20);

                graphics.setColor( ( (menuSelection == 1) ? sc : un));
                graphics.drawString(headers[4], getWidth() - (charWidth << 2) >> 1,
                                    60 + (fontHeight2 * (l + 2)), 20);

                graphics.setColor( ( (menuSelection == 2) ? sc : un));
                graphics.drawString(headers[5],
                                    getWidth() - (charWidth << 2) >> 1,
                                    60 + (fontHeight2 * (l + 3)),
                                    20);
                return;
            default:
        }
    }

    public void showStatus() {
        String icon = getText(65);
        icon = icon + (currentLevel + 1);
        String progress = "";
        if (bestScores[currentLevel] > 0) {
            progress = "\n" + getText(297) + bestScores[currentLevel];
        }
        showLabels(getText(64), icon, getText(131 + (currentLevel << 1)), progress);
    }

    public void drawSelection(Graphics graphics) {
        if (isStageReady()) {
            drawBackground(graphics);
            drawBar(graphics, unlockedLevel + 1, currentLevel, 14);
            drawText(graphics, false);
            drawSoftKeys(graphics, 57, 92);
        } else {
            drawBar(graphics, unlockedLevel + 1, currentLevel, 14);
        }
    }

    public void drawBar(Graphics graphics, int selected, int slot, int count) {
        int y = 80;
        int x = -((buttonSprites[7]).spanWidth * count >> 1) + 120;
        if (isStageReady()) {
            buttonSprites[6].drawTransformed(graphics, 0, y, 0);
        }
        (hintShown ? buttonSprites[9] :
         buttonSprites[11]).drawTransformed(graphics, x -
                                            (hintShown ? buttonSprites[9] :
                                             buttonSprites[11]).spanWidth, y,
                                            0);
        (buyMode ? buttonSprites[10] :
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

    public void onKey(int key) {
        showHint = false;
        switch (key) {
            case 1:
            case 2:
                currentLevel = Math.max(0, currentLevel - 1);
                showStatus();
                break;
            case 5:
            case 6:
                if (currentLevel < unlockedLevel) {
                    currentLevel++;
                }
                showStatus();
                break;
            case 8:
            case 27:
                if (currentLevel != 0 && GameState.bonusPoints < 0) {
                    pendingMode = 1;
                    GameState.entryMode = 1;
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
                selecting = false;
                clearText();
                getSpriteLeft(2);
                loadTiles();
                loadMenu(0, 0);
                break;
        }
    }

    public void drawOptions(Graphics graphics) {
        if (isStageReady()) {
            drawBackground(graphics);
            setLineFont(6);
            drawLabel(graphics, getText(159), 120, 15, 17);
            setLineFont(2);
            drawLabel(graphics, getText(optionMode == 2 ? 172 : 173), 120, 55, 17);
            for (int row = 0; row < 3; row++) {
                int y = 75 + 20 * row;
                drawLabel(graphics, optionNames[row], 25, y, 20);
                drawLabel(graphics, optionValues[row], 165, y, 20);
            }
            int y = 180 + optionRow * 20;
            buttonSprites[6].drawTransformed(graphics, 0, y, 0);
        }
        int y = 180 + optionRow * 20;
        (hintShown ? buttonSprites[9] :
         buttonSprites[11]).drawTransformed(graphics, 125 -
                                            (hintShown ? buttonSprites[9] :
                                             buttonSprites[11]).spanWidth, y,
                                            0);
        (buyMode ? buttonSprites[10] :
         buttonSprites[12]).drawTransformed(graphics, 125 +
                                            (buttonSprites[8]).spanWidth * 10 -
                                            10, y, 0);
        if (isStageReady()) {
            int y2 = 145;
            drawLabel(graphics, getText(163), 25, y2, 20);
            drawLabel(graphics, String.valueOf(money), 125, y2, 20);
            for (int row = 0; row < 4; row++) {
                y = 180 + row * 20;
                drawLabel(graphics, getText("\u00a4\u00a5\u00a6\u00a7".charAt(row)), 25, y - lineHeight / 3, 20);
                for (int col = 0; col < 10; col++) {
                    Sprite sprite = col < optionLevels[row] ? buttonSprites[8] : buttonSprites[7];
                    sprite.drawTransformed(graphics, 120 + 5 + col * (sprite.spanWidth - 1), y, 0);
                }
            }
            drawSoftKeys(graphics, 57, optionMode == 2 ? 175 : 174);
        }
    }

    public static final void drawBoard(Graphics graphics) {
        int sp = (240 - (chipSprites[1].spanWidth * flyCount)) >> 1;
        int sy = ( (barWidth) >> 2);
        if (flyTimer > 0 && bondDone < flyCount) {
            for (int i = 0; i < flyCount; i++) {
                if (flyTargets[i] == 0) {
                    break;
                }
                char chip = "".charAt(flyTargets[i] - 1);
                if (i < bondDone) {
                    chip++;
                }
                Sprite s = chipSprites[chip];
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
        graphics.translate(0, 320);
        Sprite s = bossSprites[27];
        short h = (short) (s.spanHeight + 1);
        // slide the panel in or out
        if (bonusFlag && panelShown) {
            if (panelY == -1) {
                panelY = h;
            } else if (panelY > 0) {
                panelY -= (16 * timer2) >> 8;
                if (panelY < 0) {
                    panelY = 0;
                }
            }
        } else {
            if (panelY < 0 || panelY > h) {
                panelY = -1;
            } else {
                panelY += (16 * timer2) >> 8;
            }
        }
        if (panelY >= 0 && !hudHidden && gameState != 13) {
            graphics.setColor(485817);
            int len = ( (bossTimer * s.frameIndex) / bossCountdown);
            s.drawTransformed(graphics, 0, panelY, 0);
            if (panelY > 0) {
                hudDirty = true;
            }
            graphics.fillRect(s.offsetX + s.anchorX + s.frameIndex - len,
                              s.offsetY + s.anchorY + panelY, len, s.frameCount);
        }
        if (hudDirty) {
            Sprite ptr = bossSprites[0];

            ptr.drawTransformed(graphics, 0, 0, 0);
            int repeat = (energy << 8) * 22 / maxEnergy >> 8;
            int startX = ptr.anchorX + ptr.frameIndex;
            for (int i = 0; i < repeat; i++) {
                bossSprites[12].drawTransformed(graphics, startX - 5 * i, 0, 0);
            }
            bossSprites[22].drawTransformed(graphics, 0, 0, 0);
            bossSprites[4].drawTransformed(graphics, 0, 0, 0);
        }
        bossSprites[2].drawTransformed(graphics, 0, 0, 0);

        if (overlayState < 0) {
            bossSprites[1].drawTransformed(graphics, 0, 0, 0);
            if (hudMode == 8) {
                Sprite hpDigit = null;
                if (difficulty == 2) {
                    hpDigit = bossSprites[19];
                }
                if (difficulty == 3) {
                    hpDigit = bossSprites[20];
                }
                if (difficulty == 4) {
                    hpDigit = bossSprites[21];
                }
                if (difficulty == 1) {
                    hpDigit = bossSprites[18];
                }
                hpDigit.drawTransformed(graphics, 0, 0, 0);
            }
            if (hudDirty) {
                drawNumber(graphics, String.valueOf(items[5]), endSprites);
                if (gameState != 16) {
                    bossSprites[6].drawTransformed(graphics, 0, 0, 0);
                    bossSprites[10].drawTransformed(graphics, 0, 0, 0);
                    bossSprites[11].drawTransformed(graphics, 0, 0, 0);
                }
            }
        } else if (gameState == 3) {
            bossSprites[(clock >> 8 & 1) == 0 ? 24 : 23].drawTransformed(graphics, 0, 0, 0);
            bossSprites[25].drawTransformed(graphics, 0, 0, 0);
            bossSprites[26].drawTransformed(graphics, 0, 0, 0);
        }
        if (hudDirty && gameState != 16) {
            bossSprites[7].drawTransformed(graphics, 0, 0, 0);
            bossSprites[8].drawTransformed(graphics, 0, 0, 0);
        }
        graphics.translate(0, -320);
        hudDirty = false;
    }

}
