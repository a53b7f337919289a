import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

public final class GameScreen extends TileGameCanvas {
    static CasinoRoyale game;
    public static int score2;
    static int lineHeight;
    static int gridCount;
    static int mapWidth;
    static int mapHeight;
    public static int[] layerFlags;
    public static int[] cellFlags2;
    static boolean adEnabled = false;
    static boolean showBottomText = false;
    StringBuffer messageBuffer = new StringBuffer();
    private Image background;
    private static int mapWidth2;
    private static int mapHeight2;
    private byte[] inputData;
    private int inputPos;
    private int bitBuffer;
    private int bitsLeft;
    static final String[] itemNames = { "无敌007", "技能升级", "极限装备" };
    static final String[] actionLabels = { "生命复活", "开启关卡" };
    String appCode;
    Image backgroundImage2;
    Image frameImage;
    static Font smallFont = Font.getFont(0, 0, 8);
    static int fontHeight2 = smallFont.getHeight();
    static int charWidth = smallFont.charWidth('\u6797');
    static int marginSize = 10;
    /**
     * The panel is a 240-pixel screen minus one character width and a margin on each side.
     */
    static int panelWidth = 240 - charWidth - (marginSize << 1);
    static boolean isCharging;
    static boolean active;
    static boolean hasJumped;
    static boolean fireHeld;
    static boolean downHeld;
    static boolean bonusActive;
    static boolean bonusActive2;
    /**
     * Rounds down to a multiple of the 22-pixel tile size, for example 50 becomes 44. Negative
     * values round toward zero.
     */
    public static int snapToTile(int pos) {
        return pos / 22 * 22;
    }

    public static void setFlagsInRegion(int flags, int x, int y, int w, int h, boolean set) {
        // Steps by one tile (22 px) in each direction; the index is advanced in step with col, so
        // a run that passes the right edge spills into the next row.
        for (int row = y; row < y + h; row += 22) {
            int index = tileIndexAt(x, row);
            if (index >= 0) {
                int col = x;
                while (col < x + w) {
                    if (set) cellFlags2[index] |= flags;
                    else cellFlags2[index] &= ~flags;
                    col += 22;
                    index++;
                }
            }
        }
    }

    public static void markEmptyTiles() {
        int index = 0;
        for (int col = 0; col < mapWidth2; col++) {
            for (int row = 0; row < mapHeight2; row++) {
                // Cells with neither of the two low flag bits get 0x100000. The loops only count
                // cells, so the order of row and column has no effect.
                if ((cellFlags2[index] & 3) == 0) cellFlags2[index] |= 0x100000;
                index++;
            }
        }
    }

    static int tileIndex;
    static int tileCol;
    static int cameraX;
    static boolean facingRight;

    public static int tileIndexAt(int x, int y) {
        tileCol = x / 22;
        // Despite its name, cameraX holds the tile row here; neighborTileFlags relies on tileCol
        // and cameraX left by the last call.
        cameraX = y / 22;
        // Out-of-range coordinates map to index 0 rather than -1, so callers' index >= 0 checks
        // always pass and such positions alias the top-left tile. Negative coordinates are not
        // rejected.
        if (tileCol < mapWidth2 && cameraX < mapHeight2) return cameraX * mapWidth2 + tileCol;
        return 0;
    }

    public static int tileFlagsAt(int x, int y) {
        int index = tileIndexAt(x, y);
        if (index >= 0 && index <= gridCount - 1) return cellFlags2[index];
        return 0;
    }

    public static int neighborTileFlags(int dx, int dy) {
        // Index 0 is treated as "no current tile", so the top-left tile itself never reports
        // neighbours.
        if (tileIndex == 0) return 0;
        // Off the left, right or bottom edge counts as flag 2; above the top is not tested and
        // falls through to the index range check.
        if (tileCol + dx < 0 || tileCol + dx >= mapWidth2 || (cameraX + dy >= mapHeight2)) return 2;
        int index = tileIndex + dy * mapWidth2 + dx;
        if (index > gridCount - 1 || index < 0) return 0;
        return cellFlags2[index];
    }

    // Stage 0 reads the tile map, stage 1 reads the object placements.
    public void growByteArray(byte[] data, int stage) {
        if (stage == 0) {
            setInputData(data);
            readBits(1);
            readHeader(readBits(10));
            readBits(1);

            int count = readBits(16);
            int bits = readBits(4);
            int[] values = new int[count];
            for (int k = 0; k < count; k++) values[k] = readBits(bits);
            // Each cell's index into values is stored in just enough bits to address count
            // entries.
            int needed = bitsNeeded(count);

            mapWidth2 = readBits(16);
            mapHeight2 = readBits(16);
            gridCount = mapWidth2 * mapHeight2;
            byte[] indices = new byte[gridCount];
            // The cast to byte limits usable palette indices to 0..127; larger values turn
            // negative and would fail the array lookups below.
            for (int k = 0; k < indices.length; k++) indices[k] = (byte) readBits(needed);
            // Must run before the fill loop because that loop reads layerFlags, which is released
            // afterwards.
            loadLayers(readBits(8), count);

            initTileMap(mapWidth2, mapHeight2, background, 22, 22);
            cellFlags2 = new int[gridCount];
            int index = 0;
            for (int row = 0; row < mapHeight2; row++) {
                for (int col = 0; col < mapWidth2; col++) {
                    // Tile numbers are shifted by one, presumably so that 0 stays free for an
                    // empty cell in setTile.
                    setTile(col, row, 1 + values[indices[index]]);
                    cellFlags2[index] |= layerFlags[indices[index]];
                    index++;
                }
            }
            layerFlags = null;
        }

        if (stage == 1) {
            // Stage 1 continues from the bit position where stage 0 stopped, so both stages must
            // be called in order on the same data.
            int remaining = readBits(10);
            mapWidth = mapWidth2 * 22;
            mapHeight = mapHeight2 * 22;
            // Deltas are sized to span the whole flattened pixel area, so one step can jump from
            // any position to any other.
            int needed = bitsNeeded(mapWidth * mapHeight + 1);
            while (remaining-- > 0) {
                int id = readBits(10);
                int count = readBits(16);
                int x = 0;
                int row = 0;
                int[] xs = new int[count];
                int[] rows = new int[count];
                // Positions are stored as deltas along the flattened map.
                for (int k = 0; k < count; k++) {
                    x += readBits(needed);
                    // Carries overflow past the map width into whole rows; row counts pixel rows,
                    // not tiles, because mapWidth is in pixels.
                    while (x >= mapWidth) {
                        x -= mapWidth;
                        row++;
                    }
                    xs[k] = x;
                    rows[k] = row;
                }
                parseSection(id, count, xs, rows);
            }
            // The input is dropped after the last stage; calling either stage again requires
            // setInputData first.
            inputData = null;
        }
    }

    // Number of bits needed to store values from 0 to count - 1.
    private static int bitsNeeded(int count) {
        // Example: count 5 gives 3 bits (values 0 to 4); count 1 and count 0 both give 0 bits, so
        // readBits(0) returns 0 without consuming input.
        int bits = -1;
        while (((count - 1) >> ++bits) > 0) ;
        return bits;
    }

    public void setInputData(byte[] data) {
        inputData = data;
        inputPos = 0;
        bitBuffer = 0;
        bitsLeft = 0;
    }

    // Reads count bits from the input, lowest bits first.
    private int readBits(int count) {
        int result = 0;
        int remaining = count;
        while (remaining > 0) {
            if (bitsLeft == 0) {
                // Throws ArrayIndexOutOfBoundsException if a field runs past the end of the data;
                // no length check is made.
                bitBuffer = inputData[inputPos++] & 0xFF;
                bitsLeft = 8;
            }
            int min = Math.min(remaining, bitsLeft);
            // Extracts min bits starting at the first unread bit of the current byte and places
            // them above the bits already read, so a field spanning bytes is little-endian at bit
            // level.
            result |= ((bitBuffer >> (8 - bitsLeft)) & (~(-1 << min))) << (count - remaining);
            bitsLeft -= min;
            remaining -= min;
        }
        return result;
    }

    public void openDownloadPage() {
        openUrl(new StringBuffer()
                .append("http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=")
                .append(appCode).append("&chargeMethod=S&feeType=F&brand=").append(deviceModels[0][0])
                .append("&series=").append(deviceModels[1][6]).toString());
    }

    public final boolean openUrl(String url) {
        try {
            game.platformRequest(url);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void drawWrappedText(Graphics graphics, String text, int x, int y) {
        if (graphics.getFont() != smallFont) {
            graphics.setFont(smallFont);
            fontHeight2 = graphics.getFont().getHeight();
        }
        // Reversing is only meaningful if text is left over in the buffer; it is normally empty
        // here because each emitted line gets a fresh buffer.
        messageBuffer.reverse();
        drawBackground3(graphics);
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lineY = 0;
        for (int k = 0; k < chars.length; k++) {
            lineWidth += smallFont.charWidth(chars[k]);
            // A line is emitted when the next character would reach the panel width or at the last
            // character, so the final partial line is always drawn.
            if (lineWidth < panelWidth && k != chars.length - 1) {
                messageBuffer.append(chars[k]);
            } else {
                lineWidth = 0;
                lineY += (fontHeight2 + 2);
                messageBuffer.append(chars[k]);
                graphics.drawSubstring(messageBuffer.toString(), 0, messageBuffer.toString().length(),
                        x + GameScreen.marginSize, lineY + y, 20);
                // lineHeight keeps growing across calls and is never reset in this method.
                messageBuffer = null;
                messageBuffer = new StringBuffer();
                lineHeight += fontHeight2;
            }
        }
        drawLabels(graphics, 0, 1);
    }

    private void drawLabels(Graphics graphics, int index, int labelIndex) {
        if (adEnabled) graphics.drawString(menuLabels[index], 0, 320 - fontHeight2, 20);
        if (showBottomText) {
            if (labelIndex < 6 || labelIndex == 9) {
                graphics.drawString(menuLabels[labelIndex], 240 - (charWidth << 1), 320 - fontHeight2, 20);
            } else {
                graphics.drawString(menuLabels[labelIndex], 240 - (charWidth << 2), 320 - fontHeight2, 20);
            }
        }
    }

    void loadImages() {
        try {
            if (backgroundImage2 == null) backgroundImage2 = Image.createImage("/l0.png");
            if (frameImage == null) frameImage = Image.createImage("/l1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void releaseImages() {
        backgroundImage2 = null;
        frameImage = null;
    }

    static void setTextVisibility(boolean adEnabled, boolean showBottomText) {
        GameScreen.adEnabled = adEnabled;
        GameScreen.showBottomText = showBottomText;
    }

    private void drawBackground3(Graphics graphics) {
        if (backgroundImage2 != null) {
            // The background image is drawn once per pixel column, which fills the width only if
            // it is a thin strip.
            for (int x = 0; x < 240; x++) {
                graphics.drawImage(backgroundImage2, x, 0, 20);
            }
            // frameImage holds the top bar (rows 0 to 50) and the bottom bar (rows 51 to 79)
            // stacked; the bottom is placed at y 291 so it ends at 320.
            drawImageClipped(graphics, frameImage, 0, 0, 0, 0, frameImage.getWidth(), 51);
            drawImageClipped(graphics, frameImage, 0, 291, 0, 51, frameImage.getWidth(), 29);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        graphics.setColor(0xFFFFFF);
    }

    static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        // The clip is reset to the full 240x320 screen, not to whatever clip was set before.
        graphics.setClip(0, 0, 240, 320);
    }

    // Splits the text into lines that fit the screen width, breaking at spaces where possible.
    public String[] wrapText(String s) {
        int width = getWidth();
        Vector lines = new Vector();
        int breakPos = 0;
        Font font = smallFont;

        if (s != null && !s.equals("")) {
            String line = new String();
            int length = s.length();
            int pos = 0;
            while (pos < length) {
                if (s.substring(pos, pos + 1).equals("\n")) {
                    if (line.startsWith(" ")) {
                        line = line.substring(1);
                    }

                    lines.addElement(line);
                    line = "";
                    ++pos;
                } else if (font.stringWidth(line) + font.stringWidth(s.substring(pos, pos + 1)) >= width) {
                    if (!s.substring(pos, pos + 1).equals(" ")) {
                        // Assumes line is not empty; a single character wider than the screen
                        // would throw here.
                        if (line.charAt(0) == 32) {
                            line = line.substring(1);
                        }

                        if (line.indexOf(" ") < 0) {
                            breakPos = pos - 1;
                        } else {
                            if (breakPos > line.length()) {
                                breakPos = line.length();
                            }

                            // Rewinds pos so the characters after the last space are carried onto
                            // the next line.
                            pos -= line.length() - breakPos;
                        }

                        try {
                            // The first wrapped line is kept whole, not cut at breakPos.
                            if (lines.size() > 0) {
                                line = line.substring(0, breakPos);
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                        }
                    } else {
                        breakPos = 0;
                    }

                    if (line.startsWith(" ")) {
                        line = line.substring(1);
                    }

                    lines.addElement(line);
                    line = "";
                } else {
                    if (s.substring(pos, pos + 1).equals(" ")) {
                        breakPos = line.length();
                    }

                    line = new StringBuffer().append(line).append(s.charAt(pos)).toString();
                    ++pos;
                }
            }

            if (line.startsWith(" ")) {
                line = line.substring(1);
            }

            lines.addElement(line);
        }

        if (lines.size() > 0) {
            String[] result = new String[lines.size()];
            int index = 0;

            while (index < lines.size()) {
                result[index] = ((String) lines.elementAt(index));
                ++index;
            }

            return result;
        }

        // Returns null, not an empty array, for null or empty input.
        return null;
    }

    private void drawModeTitle(Graphics graphics) {
        graphics.setColor(0xFF0000);
        switch (GameState.lastLevel) {
            case 0:
                graphics.drawString(actionLabels[1], getWidth() - (charWidth << 1) >> 1, 10, 17);
                break;
            case 1:
                graphics.drawString(actionLabels[0], getWidth() - (charWidth << 1) >> 1, 10, 17);
                break;
            case 3:
                graphics.drawString(itemNames[0], getWidth() - (charWidth << 1) >> 1, 10, 17);
                break;
            case 4:
                graphics.drawString(itemNames[1], getWidth() - (charWidth << 1) >> 1, 10, 17);
                break;
            case 5:
                graphics.drawString(itemNames[2], getWidth() - (charWidth << 1) >> 1, 10, 17);
                break;
        }
    }

    private void computeSkillCost() {
        betAmount2 = 0;
        for (int level = 1; level <= brightness; level++) {
            betAmount2 += 1 + (level >> 2);
            // Each level costs 1 plus level/4, and level 15 costs one extra. Example: brightness 4
            // gives 1+1+1+2 = 5.
            if (level == 15) betAmount2++;
        }
        betAmount2 += GameState.experience;
        // Points already spent in the four counters are subtracted, so the result is what remains
        // to spend.
        for (int k = 0; k < 4; k++) betAmount2 -= counters[k];
    }

    static int frameDelta;
    static int velocityX = 0;
    static boolean toggled;
    static boolean pending;
    static boolean ready;
    static int actionId;
    static int timer;
    static int brightness;

    static int betAmount2;
    final static byte[] counters = new byte[4];
    static int dataOffset;
    static Sprite[] itemsJ;
}
