/*
 * Runs a full-screen MIDP game loop and supplies the services a subclass game uses each frame:
 * resource packs, text, sprite sheets, a tile map with sorted sprite drawing, keyframe animations,
 * key input and saved data. Packed resources are read through selectPage/readPage into one byte
 * buffer, and the loader methods slice entries out of it by summing earlier entry sizes. The
 * thread started by showNotify calls updateGame, then repaints through paint, which centres the
 * game area and calls renderGame. Drawing with drawMap needs initTileMap (or setTileset),
 * setViewSize, setScroll and beginSprites/addSprite first. Key events are buffered under the
 * object lock and published by latchKeys.
 */
package app.graphics;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class TileGameCanvas extends FullCanvas implements Runnable {
    /**
     * getText returns this for index 60 and helpText for index 61, so these strings replace the
     * text-table entries at those indices.
     */
    public String aboutText="Z2007 Sampleco. All rights reserved. \n 007皇家赌场手机游戏所有相关的人物、道具、图示等设计均为Sampleco版权所有\n 本游戏中国大陆地区由示例公司独家发行\nPowered by SAMPLEWORKS \n客服电话:\n000-00000000\n客服Email:\nhelp@support.example";
    public String helpText="游戏控制\n右软键/清除键：打开暂停菜单。\n数字键2/上方向键：跳跃，向上攀爬，电梯上行，上楼梯，释放抓钩，开锁，拆除炸弹。\n数字键8/下方向键：蹲伏，向下攀爬，电梯下行，顺缘跳下，释放抓钩。\n数字键4/左方向键：向左移动，楼梯左行。\n数字键6/右方向键：向右移动，楼梯右行。\n数字键5/确定键：开枪，格斗，使用开关，开锁，拆除炸弹。\n数字键0：在不同武器间切换。\n#键/左软键：选择武器，施展邦德动作，使用开关，开锁，拆除炸弹。\n数字键1：向左上方跳跃。\n数字键3：向右上方跳跃。\n\n正版007-大战皇家赌场\n版本：V3.1.1\n007手机游戏所有相关的人物、道具、图示等设计均为Sampleco版权所有\n发行商:\n样例发行公司2009\n客服电话:\n000-00000001."  ;
	/**
	 * drawText draws a string equal to this in red instead of white.
	 */
	String highlightText = "游戏推荐";
	private long lastFrameTime;
	protected MIDlet midlet;
	/**
	 * When set, the game thread runs this after each updateGame call.
	 */
	Runnable tickTask;
	/**
	 * Reads records 1 to getNumRecords() of the store named by the decimal storeNo and joins them
	 * in order, which undoes the splitting done by writeStore. Returns null if the store does not
	 * exist or any read fails.
	 */
	public byte[] readStore(int storeNo) {
		ByteArrayOutputStream byteArrayOutputStream;
		RecordStore store = null;
		byte[] bytes = null;
		try {
			store = RecordStore.openRecordStore(String.valueOf(storeNo), false);
			byteArrayOutputStream = new ByteArrayOutputStream();
			int numRecords = store.getNumRecords();
			for (int i = 1; i <= numRecords; i++) {
				byteArrayOutputStream.write(store.getRecord(i));
			}
			store.closeRecordStore();
			// Clearing the reference stops the cleanup block below from closing the store a second
			// time.
			store = null;
			bytes = byteArrayOutputStream.toByteArray();
		} catch (Throwable t) {
		}
		// Runs on both the normal and the failure path, so a store opened before an exception
		// still gets closed.
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Throwable t) {
		}
		return bytes;
	}

	/**
	 * Deletes the whole store first, so the new data never mixes with old records. Null data just
	 * leaves the store deleted and returns true; otherwise false means opening or adding a record
	 * threw.
	 */
	public boolean writeStore(int storeNo, byte[] data) {
		String storeName = String.valueOf(storeNo);
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Throwable t) {
		}
		boolean ok = true;
		if (data != null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(storeName, true);
				// data is split into records of at most 354 KB each
				int maxRecordBytes = 354 << 10;
				// Rounds up. For example, 800000 bytes with a 362496-byte limit gives 3 records of
				// 362496, 362496 and 75008 bytes.
				int numRecords = (data.length + maxRecordBytes - 1) / maxRecordBytes;
				int i = 0;
				for (int r = 1; r <= numRecords; r++) {
					int recordBytes = 0;
					recordBytes = data.length - i;
					if (recordBytes > maxRecordBytes) {
						recordBytes = maxRecordBytes;
					}
					store.addRecord(data, i, recordBytes);
					i += recordBytes;
				}
			} catch (Throwable t) {
				ok = false;
			}
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Throwable t) {
			}
		}
		return ok;
	}

	private boolean prevDirty;
	private boolean dirty;
	/**
	 * -1 means nothing is loaded, 0 means data came straight from readPage, and a positive value
	 * is the resource group last loaded by selectPage.
	 */
	private int loadedPage = -1;
	/**
	 * Byte size of each entry in the loaded pack; an entry's start is the sum of all sizes before
	 * it.
	 */
	private int[] pageSizes;
	private byte[] pageData;
	protected byte[] pageFlags;
	private byte[] textData;
	private short[] textOffsets;
	private char[] charBuffer;
	public Font font = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Sprite[] sprites;
	private short[] spriteX;
	private short[] spriteY;
	private byte[] spriteLayer;
	/**
	 * Each key packs a sprite position and the sprite's index, so sorting the ints orders sprites
	 * by position.
	 */
	private int[] sortKeys;
	/**
	 * Largest extent along the sort axis of any added sprite; drawSpritesInArea uses it to start
	 * its search early enough to catch sprites that begin before the area but reach into it.
	 */
	private int maxSpriteSize;
	private boolean needsSort;
	private boolean sortByX;
	private int[] visibleIndices;
	private Image tileImage;
	private int[] tileX;
	private int[] tileY;
	private short[] tileMap;
	/**
	 * A negative tileMap value v stands for tileIndexTable[~v], so a cell can refer to a tile
	 * through this table instead of directly.
	 */
	private int[] tileIndexTable;
	private int tileWidth;
	private int tileHeight;
	private int mapColumns;
	private int mapRows;
	// 8 shorts per animation: time, frame, repeats, x, y, sequence, frame data offset, instance
	public short[] animState;
	/**
	 * For each loaded animation: the page index it came from, and where its frames and sequences
	 * begin in frameOffsets and seqOffsets.
	 */
	short[] animIds;
	short[] animFrameBase;
	short[] animSeqBase;
	int animCount;
	/**
	 * Start of each frame record in frameData, across all loaded animations.
	 */
	short[] frameOffsets;
	int frameCount;
	short[] seqOffsets;
	int seqCount;
	byte[] frameData;
	int frameDataSize;
	byte[] seqData;
	int seqDataSize;
	/**
	 * Distinct frame durations; column 2 of frameData holds a one-byte index into this table.
	 */
	short[] frameDurations;
	int durationCount;
	/**
	 * Bit position i of the key masks stands for the key code keyCodeMap[i]; entries left at 0 are
	 * never matched because setKeyState ignores code 0.
	 */
	private static final int[] keyCodeMap;
	/**
	 * Published key state, written by latchKeys and resetKeys and read by the game.
	 */
	private volatile int keyState;
	private volatile int pressedKeys;
	private volatile int releasedKeys;

	/**
	 * frameMillis is the time step reported for the current frame; run keeps it between
	 * targetFrameMillis and maxFrameMillis.
	 */
	private int frameMillis=10;
	private int targetFrameMillis = 10;
	private int maxFrameMillis = 100;
	/**
	 * Set on show, hide and while hidden, so the first frame afterwards uses targetFrameMillis
	 * instead of the long real gap.
	 */
	private boolean justResumed;

	private int gameWidth;
	private int gameHeight;
	private int offsetX;
	private int offsetY;
	private boolean threadStarted;
	private boolean started;
	private boolean exitRequested;
	/**
	 * Raw state written by the key event callbacks; latchKeys moves it into the published fields
	 * above.
	 */
	private volatile int heldKeys;
	private volatile int pendingPressed;
	private volatile int pendingReleased;
	public abstract void updateGame();

	public abstract void renderGame(Graphics g);

	public void onPauseChanged(boolean paused) {
	}

	public final Sprite[] loadSprites(int pageIdx) {
		return loadSpriteSheet(pageIdx, null);
	}

	/**
	 * Reads a sprite-sheet entry: image page id, a skipped byte, block length, a flag word, a
	 * frame count, then blockLen - 4 bytes of packed frame fields. If palette is given, it is
	 * copied over the image bytes at byte 41 before decoding. Returns null if anything throws.
	 */
	public final Sprite[] loadSpriteSheet(int pageIdx, byte[] palette) {
		Sprite[] result;
		try {
			DataInputStream in = openPageStream(pageIdx);
			char imageId = in.readChar();
			in.readByte();
			int blockLen = in.readShort();
			char flags = in.readChar();
			char frameCount = in.readChar();
			byte[] blob = new byte[blockLen - 4];
			in.readFully(blob);

			// A flag bit that is clear marks a group as present or a field as two bytes wide; a
			// set bit means absent or one byte wide.
			boolean[] bits = new boolean[16];
			for (int b = 0; b < 16; ++b)
				bits[b] = 0 == ((flags >> b) & 1);

			// Ten fields come in groups of 2, 4 and 4, switched by bits 0 to 2. Width bits start
			// at bit 5 and are used up only by present groups. For example, flags 0 makes every
			// field a 16-bit value, which is 20 bytes per frame.
			int widthBit = 5;
			int k = 0;
			int[] fieldType = new int[10];
			for (int g = 0; g < 3; ++g)
				for (int c = 0; c < (g != 0 ? 4 : 2); ++c)
					fieldType[k++] = bits[g] ? (bits[widthBit++] ? 2 : 1) : 0;

			Image img;
			if (palette != null) {
				byte[] palData = loadImageBytes(imageId);
				System.arraycopy(palette, 0, palData, 41, palette.length);
				img = Image.createImage(palData, 0, palData.length);
			} else {
				img = loadImage(imageId);
			}

			int p = 0;
			short[] data = new short[10];
			result = new Sprite[frameCount];

			for (int s = 0; s < frameCount; ++s) {
				result[s] = new Sprite(img);
				for (int f = 0; f < data.length; ++f) {
					int v = 0;
					// Two-byte fields are big-endian and read unsigned, then narrowed to short.
					if (fieldType[f] == 2) {
						v = ((blob[p++] & 0xFF) << 8) | (blob[p++] & 0xFF);
					}
					if (fieldType[f] == 1) {
						// One-byte fields keep their sign for fields 0, 1, 6 and 7 and are read as
						// 0 to 255 for the rest; absent fields stay 0.
						v = blob[p++];
						if (f > 1 && f != 6 && f != 7)
							v &= 0xFF;
					}

					data[f] = (short) v;
				}
				result[s].setFrameData(data);
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Same slicing as loadImageBytes, with overlay copied over the entry's bytes from byte 0x29
	 * before decoding; returns null on any failure.
	 */
	public final Image loadImageWithOverlay(int pageIdx, byte[] overlay) {
		Image img;
		try {
			selectPage(pageIdx);
			byte[] imageBytes = loadImageBytes(pageIdx);
			if (overlay != null) {
				System.arraycopy(overlay, 0, imageBytes, 0x29, overlay.length);
			}
			img = Image.createImage(imageBytes, 0, imageBytes.length);
		} catch (Exception e) {
			img = null;
		}
		return img;
	}

	public final Image loadImage(int pageIdx) {
		Image img;
		try {
			selectPage(pageIdx);
			// The low 10 bits give the entry within the group. With sizes 100, 50 and 30, entry 2
			// starts at 150 and is 30 bytes long.
			int index = pageIdx & 0x3FF;
			int length = pageSizes[index];
			int offset = 0;
			while (--index >= 0)
				offset += pageSizes[index];
			img = Image.createImage(pageData, offset, length);
		} catch (Exception e) {
			img = null;
		}
		return img;
	}

	/**
	 * Returns a new array holding just the entry, so callers can patch it without touching the
	 * shared pageData.
	 */
	public final byte[] loadImageBytes(int pageIdx) {
		selectPage(pageIdx);
		int index = pageIdx & 0x3FF;
		byte[] out = new byte[pageSizes[index]];
		int offset = 0;
		while (--index >= 0)
			offset += pageSizes[index];
		System.arraycopy(pageData, offset, out, 0, out.length);
		return out;
	}

	/**
	 * The stream reads the whole pack, skipped forward to the entry start, so nothing stops a
	 * reader at the entry's end.
	 */
	public final DataInputStream openPageStream(int pageIdx) {
		DataInputStream result;
		try {
			selectPage(pageIdx);
			int index = pageIdx & 0x3FF;
			int offset = 0;
			while (--index >= 0)
				offset += pageSizes[index];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pageData));
			in.skip(offset);
			result = in;
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	// upper bits of the index select the resource file, lower 10 bits the entry
	private void selectPage(int pageIdx) {
		// For example, index 2053 is group 2, entry 5. Group 0 keeps whatever readPage last
		// loaded, and a negative group drops the pack.
		int pageGroup = pageIdx >> 10;
		if (pageGroup != 0 && loadedPage != pageGroup) {
			if (pageGroup > 0) {
				try {
					DataInputStream in = new DataInputStream("/RP".getClass().getResourceAsStream("/RP" + pageGroup));
					readPage(in);
					in.close();
				} catch (Throwable t) {
				}
			} else {
				pageSizes = null;
				pageData = null;
				pageFlags = null;
			}
			// Recorded even if loading failed, so the same group is not retried on every call.
			loadedPage = pageGroup;
		}
	}

	/**
	 * Pack layout: a flag choosing int or unsigned 16-bit sizes, an entry count, that many sizes,
	 * all entry bytes back to back, then one flag byte per entry. On failure the previous pack is
	 * already dropped.
	 */
	public boolean readPage(DataInputStream in) {
		boolean result;
		try {
			pageSizes = null;
			pageData = null;
			pageFlags = null;
			if (in == null) {
				loadedPage = -1;
				return false;
			}
			loadedPage = 0;

			boolean wideSizes = in.readBoolean();
			char count = in.readChar();
			pageSizes = new int[count];

			int total = 0;
			for (int i = 0; i < count; ++i) {
				pageSizes[i] = wideSizes ? in.readInt() : in.readChar();
				total += pageSizes[i];
			}

			pageData = new byte[total];
			in.readFully(pageData);

			pageFlags = new byte[count];
			in.readFully(pageFlags);

			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars. The output array is sized by
	 * the byte count, since no sequence gives more chars than bytes. The first loop copies a
	 * leading ASCII run without the switch.
	 */
	private static String decodeUtf8(byte[] src, int off, int len) {
		char[] out = new char[len];
		int outPos = 0;
		int pos = 0;

		while (pos < len) {
			int b = src[off + pos] & 0xFF;
			if (b > 127)
				break;
			++pos;
			out[outPos++] = (char) b;
		}

		while (pos < len) {
			int b = src[off + pos] & 0xFF;
			switch (b >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				++pos;
				out[outPos++] = (char) b;
				break;

			case 12:
			case 13:
				// The position moves past both bytes first, so the trailing byte is read back at
				// pos - 1.
				pos += 2;
				int b1 = src[off + pos - 1];
				out[outPos++] = (char) (((b & 0x1F) << 6) | (b1 & 0x3F));
				break;

			case 14:
				pos += 3;
				b1 = src[off + pos - 2];
				int b2 = src[off + pos - 1];
				out[outPos++] = (char) (((b & 0xF) << 12) | ((b1 & 0x3F) << 6) | ((b2 & 0x3F) << 0));
				break;

			case 8:
			case 9:
			case 10:
			case 11:
			default:
				break;
			}
		}

		return new String(out, 0, outPos);
	}

	/**
	 * Indices 1, 10, 60, 61, 105, 312 and 313 return fixed strings; every other index is decoded
	 * from the text table loaded by loadTextTable. Returns null if the table is missing or the
	 * index is out of range.
	 */
	public final String getText(int index) {
		if (index == 61)
			return helpText;
		if (index == 60)
			return aboutText;
		if (index ==1)
			return "游戏中心";
		if (index ==10)
			return "QQ游戏中心";
		if (index ==313)
			return "QQ积分查询";
		if (index ==312)
			return "商店";
		if (index == 105)
			return "007皇家赌场-电影正版";
		String s = null;
		try {
			int textStart = textOffsets[index];
			// The entry length is the next entry's start minus this one's, which is why
			// textOffsets has one more slot than there are entries.
			s = decodeUtf8(textData, textStart, textOffsets[index + 1] - textStart);
			System.out.println(s+"   序号"+index);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Entry layout: a count, then for each entry a 16-bit length and that many bytes. textData is
	 * the entry size minus 2 * (count + 1) header bytes. For lengths 4, 0 and 6 the offsets become
	 * 0, 4, 4, 10. Passing -1 drops the table.
	 */
	public final void loadTextTable(int pageIdx) {
		if (pageIdx == -1) {
			textData = null;
			textOffsets = null;
		} else {
			try {
				DataInputStream in = openPageStream(pageIdx);
				textOffsets = new short[in.readShort() + 1];
				textData = new byte[pageSizes[pageIdx & 0x3FF] - (textOffsets.length << 1)];
				short offset = 0;
				int i = 0;
				for (; i < textOffsets.length - 1; ++i) {
					textOffsets[i] = offset;
					short length = in.readShort();
					if (length > 0)
						in.readFully(textData, offset, length);
					offset += length;
				}
				textOffsets[i] = offset;
			} catch (Throwable t) {
			}
		}
	}

	public void onSpritesLoaded(Sprite[] parts) {
	}

	/**
	 * The buffer only grows and is shared by the measuring methods, so they are not reentrant.
	 */
	private void ensureCharBuffer(int len) {
		if (charBuffer == null || charBuffer.length < len)
			charBuffer = new char[len];
	}

	public int measureString(String str) {
		return measureSubstring(str, 0, str.length());
	}

	public int measureSubstring(String str, int offset, int len) {
		ensureCharBuffer(len);
		for (int i = 0; i < len; ++i)
			charBuffer[i] = str.charAt(offset + i);
		return measureCharArray(charBuffer, 0, len);
	}

	public int measureChar(char ch) {
		ensureCharBuffer(1);
		charBuffer[0] = ch;
		return measureCharArray(charBuffer, 0, 1);
	}

	public int measureCharArray(char[] chars, int offset, int len) {
		return font.charsWidth(chars, offset, len);
	}

	public int getFontHeight() {
		return font.getHeight();
	}

	/**
	 * Bit 64 (Graphics.BASELINE) lifts y by the baseline and bit 32 (Graphics.BOTTOM) by the font
	 * height. Text is drawn char by char, so each 'Z' can be swapped for the logo image.
	 */
	public void drawText(Graphics g, String str, int x, int y, int anchor) {
		if ((anchor & 64) != 0)
			y -= font.getBaselinePosition();
		else if ((anchor & 32) != 0)
			y -= font.getHeight();
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			// HCENTER is 1 and RIGHT is 8, so the width is shifted by 1 (halved) for centring and
			// by 0 (whole) for right alignment; a 60-pixel string centred at x 120 starts at 90.
			x -= font.stringWidth(str) >> (anchor & Graphics.HCENTER);
		}
		if (str.equals(highlightText)) {
			// setColor takes RGB, so this draws highlightText in red and everything else in white;
			// the next check also makes the fixed string for index 1 red.
			g.setColor(16711680);
		} else
			g.setColor(16777215);
		if (str.equals("游戏中心")) {
			g.setColor(255, 0, 0);
}
		g.setFont(font);
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			// 'Z' is drawn as the logo image
			if (ch == 'Z') {
				g.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);

				// The logo takes a fixed 12-pixel advance, whatever the image's width.
				x += 12;

				continue;
			}
			g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charWidth(ch);
		}
	}

	private int drawCount;

	/**
	 * Resets the draw list and sizes it for capacity sprites. Sorting is by top edge when the map
	 * is taller than wide and by left edge otherwise. Sorting runs on the first draw after this
	 * call.
	 */
	public void beginSprites(int capacity) {
		drawCount = 0;
		sprites = null;
		spriteX = null;
		spriteY = null;
		spriteLayer = null;
		sortKeys = null;
		maxSpriteSize = 0;
		needsSort = true;
		sortByX = getMapRows() * getTileHeight() > getMapColumns() * getTileWidth();
		visibleIndices = null;

		if (capacity > 0) {
			sprites = new Sprite[capacity];
			spriteX = new short[capacity];
			spriteY = new short[capacity];
			spriteLayer = new byte[capacity];
			sortKeys = new int[capacity];
			visibleIndices = new int[capacity];
		}
	}

	/**
	 * The caller must not add more than the capacity passed to beginSprites. Positions are stored
	 * as shorts.
	 */
	public void addSprite(Sprite s, int x, int y, int layer) {
		sprites[drawCount] = s;
		spriteX[drawCount] = (short) x;
		spriteY[drawCount] = (short) y;
		spriteLayer[drawCount] = (byte) layer;

		// sort key: position in the high 16 bits, sprite index in the low 16 bits
		int key = sortByX ? getSpriteTop(drawCount) : getSpriteLeft(drawCount);
		// Position goes in the high 16 bits and the index in the low 16 bits, so ties break by
		// index, and position still orders correctly when negative.
		sortKeys[drawCount] = (key << 16) | drawCount;

		maxSpriteSize = Math.max(maxSpriteSize, sortByX ? sprites[drawCount].spanHeight : sprites[drawCount].spanWidth);

		++drawCount;
	}

	private int getSpriteLeft(int index) {
		return spriteX[index] + sprites[index].getFlippedX(spriteLayer[index]);
	}

	private int getSpriteTop(int index) {
		return spriteY[index] + sprites[index].getFlippedY(spriteLayer[index]);
	}

	// returns the index of key, or the insertion point if it is absent
	private static int searchSorted(int[] keys, int hi, int key) {
		int lo = 0;
		while (lo <= hi) {
			int mid = (lo + hi) >> 1;
			int midKey = keys[mid];
			if (midKey < key)
				lo = mid + 1;
			else if (midKey > key)
				hi = mid - 1;
			else
				return mid;
		}
		return lo;
	}

	private static boolean rectsOverlap(int l1, int t1, int w1, int h1, int l2, int t2, int w2, int h2) {
		// Edges are half-open, so rectangles that only touch do not overlap.
		return l1 < l2 + w2 && l2 < l1 + w1 && t1 < t2 + h2 && t2 < t1 + h1;
	}

	/**
	 * Finds sprites on the sort axis, tests each against the area, then draws the hits in the
	 * order they were added, clipped to the screen rectangle. currentGraphics must be set by the
	 * caller.
	 */
	private void drawSpritesInArea(int mapX, int mapY, int screenX, int screenY, int width, int height) {
		if (needsSort) {
			sortIndices(sortKeys, drawCount);
			needsSort = false;
		}
		// A low 16 bits of 0 makes the search land on the first sprite whose start is at least
		// mapY/mapX minus the largest sprite extent; sprites starting earlier cannot reach the
		// area.
		int startKey = ((sortByX ? mapY : mapX) - maxSpriteSize) << 16;
		int startIdx = searchSorted(sortKeys, drawCount - 1, startKey);
		int visibleCount = 0;

		for (int i = startIdx; i < drawCount; ++i) {
			int key = sortKeys[i];
			int stopCoord = sortByX ? mapY + height : mapX + width;
			// Keys are sorted, so once a sprite starts at or past the far edge, every later one
			// does too.
			if ((key >> 16) >= stopCoord)
				break;

			int spriteIndex = key & 0xFFFF;
			if (rectsOverlap(getSpriteLeft(spriteIndex), getSpriteTop(spriteIndex), sprites[spriteIndex].spanWidth,
					sprites[spriteIndex].spanHeight, mapX, mapY, width, height)) {
				visibleIndices[visibleCount++] = spriteIndex;
			}
		}

		int diffX = mapX - screenX;
		int diffY = mapY - screenY;
		// Sorting the plain indices restores addSprite order, so later-added sprites are painted
		// on top.
		sortIndices(visibleIndices, visibleCount);

		// The caller's clip is saved and restored, so clipping to this area does not leak into
		// later drawing.
		int clipX = currentGraphics.getClipX();
		int clipY = currentGraphics.getClipY();
		int clipW = currentGraphics.getClipWidth();
		int clipH = currentGraphics.getClipHeight();
		currentGraphics.setClip(screenX, screenY, width, height);

		for (int i = 0; i < visibleCount; ++i) {
			int idx = visibleIndices[i];
			sprites[idx].drawTransformed(currentGraphics, spriteX[idx] - diffX, spriteY[idx] - diffY, spriteLayer[idx]);
		}

		currentGraphics.setClip(clipX, clipY, clipW, clipH);
	}

	// comb sort, ascending
	private static void sortIndices(int[] keys, int count) {
		int gap = count;
		int last = count - 1;
		boolean changed;

		do {
			int hi;
			int lo;
			if (gap != 1) {
				gap = (gap * 197) >> 8;
			}
			changed = false;

			for (lo = last - gap, hi = last; lo >= 0; --lo, --hi) {
				if (keys[lo] > keys[hi]) {
					int temp = keys[lo];
					keys[lo] = keys[hi];
					keys[hi] = temp;
					changed = true;
				}
			}
		} while (changed || gap > 1);
	}

	private Graphics currentGraphics;
	private int mapViewWidth;
	private int mapViewHeight;
	private int scrollX;
	private int scrollY;
	public int deltaX;
	public int deltaY;

	public void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public int getMapColumns() {
		return mapColumns;
	}

	public int getMapRows() {
		return mapRows;
	}

	/**
	 * Tiles are drawn first, so sprites in the same area always appear above them.
	 */
	private void drawMapArea(int mapX, int mapY, int screenX, int screenY, int width, int height) {
		drawTileGrid(mapX, mapY, screenX, screenY, width, height);
		drawSpritesInArea(mapX, mapY, screenX, screenY, width, height);
	}

	// draws the visible tiles from the bottom-right corner backwards, clipping the edge tiles
	private void drawTileGrid(int mapX, int mapY, int screenX, int screenY, int width, int height) {
		// Indices of the first and last tile columns and rows the area touches; colCount and
		// rowCount are one less than the number of tiles.
		int startCol = mapX / tileWidth;
		int endCol = (mapX + width - 1) / tileWidth;
		int colCount = endCol - startCol;

		int startRow = mapY / tileHeight;
		int endRow = (mapY + height - 1) / tileHeight;
		int rowCount = endRow - startRow;

		int mapOffset = endCol + endRow * mapColumns;
		int colOffset = mapX % tileWidth;
		int rowOffset = mapY % tileHeight;

		int clipLeft = colOffset;
		int clipTop = rowOffset;
		// Pixels to trim from the right of the last column. With 16-pixel tiles, an offset of 5
		// and a width of 40, -(45) % 16 is -13, so 3 is trimmed.
		int clipRight = -(colOffset + width) % tileWidth;
		if (clipRight < 0)
			clipRight += tileWidth;

		int clipBottom = -(rowOffset + height) % tileHeight;
		if (clipBottom < 0)
			clipBottom += tileHeight;

		int startDestX = screenX - colOffset + tileWidth * colCount;
		int destX = startDestX;
		int destY = screenY - rowOffset + tileHeight * rowCount;

		for (int row = rowCount; row >= 0;) {
			for (int col = colCount; col >= 0;) {
				// mapOffset walks the row backwards; zero means an empty cell, and negative values
				// go through tileIndexTable.
				int tileIndex = tileMap[mapOffset--];
				if (tileIndex < 0)
					tileIndex = tileIndexTable[~tileIndex];

				if (tileIndex > 0) {
					int tile = tileIndex - 1;
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;

					if (col == 0)
						left = clipLeft;
					if (col == colCount)
						right = clipRight;
					if (row == 0)
						top = clipTop;
					if (row == rowCount)
						bottom = clipBottom;

					currentGraphics.drawRegion(tileImage, tileX[tile] + left, tileY[tile] + top,
							tileWidth - left - right, tileHeight - top - bottom, 0,
							destX + left, destY + top, Graphics.TOP | Graphics.LEFT);
				}

				--col;
				destX -= tileWidth;
			}

			--row;
			// Moves from one past the row's first cell to the last cell of the row above, and
			// destX back to the rightmost column.
			mapOffset += 1 + colCount - mapColumns;
			destX += tileWidth * (colCount + 1);
			destY -= tileHeight;
		}
	}

	/**
	 * Cuts the image into tiles row by row: a 64x32 image of 16x16 tiles gives 8 tiles with x 0,
	 * 16, 32, 48 on both rows. If the new set has fewer tiles, the map is blanked and the index
	 * table emptied, so no cell refers to a tile that no longer exists.
	 */
	public void setTileset(Image image, int tileW, int tileH) {
		tileWidth = tileW;
		tileHeight = tileH;
		int oldCount = (tileX != null) ? tileX.length : 0;
		int newCount = (image.getWidth() / tileWidth) * (image.getHeight() / tileHeight);
		if (oldCount > newCount) {
			fillTiles(0, 0, mapColumns, mapRows, 0);
			tileIndexTable = new int[0];
		}
		tileImage = image;
		tileX = new int[newCount];
		tileY = new int[newCount];

		int index = 0;
		for (int y = 0; y < image.getHeight(); y += tileHeight) {
			for (int x = 0; x < image.getWidth(); x += tileWidth) {
				tileX[index] = x;
				tileY[index] = y;
				++index;
			}
		}
	}

	/**
	 * All cells start at 0, which drawTileGrid treats as empty.
	 */
	public void initTileMap(int cols, int rows, Image image, int tileW, int tileH) {
		mapColumns = cols;
		mapRows = rows;
		tileMap = new short[cols * rows];
		tileIndexTable = new int[0];
		setTileset(image, tileW, tileH);
	}

	/**
	 * Writes tileId into the rectangle row by row; there is no bounds check, so the rectangle must
	 * lie inside the map.
	 */
	public void fillTiles(int startX, int startY, int width, int height, int tileId) {
		int offset = startY * mapColumns + startX;

		for (int y = startY; y < startY + height; ++y) {
			int rowOffset = offset;
			for (int x = startX; x < startX + width; ++x)
				tileMap[rowOffset++] = (short) tileId;
			offset += mapColumns;
		}
	}

	/**
	 * A negative size drops the tileset and map; otherwise it sets the screen size used by
	 * drawMap.
	 */
	public void setViewSize(int x, int y) {
		if (x <= -1 || y <= -1) {
			tileImage = null;
			tileX = null;
			tileY = null;
			tileMap = null;
			tileIndexTable = null;
		} else {
			mapViewWidth = x;
			mapViewHeight = y;
		}
	}

	public void setTile(int x, int y, int tileId) {
		tileMap[y * mapColumns + x] = (short) tileId;
	}

	/**
	 * Clips the view to the map. For example, scrollX 10 gives mapX -10, so drawing starts 10
	 * pixels in on screen and the width shrinks by 10; the right edge is trimmed the same way
	 * against the map width.
	 */
	public void drawMap(Graphics g) {
		int screenX = 0;
		int screenY = 0;
		int width = mapViewWidth;
		int height = mapViewHeight;
		int mapX = -scrollX;
		if (mapX < 0) {
			screenX = 0 - mapX;
			width += mapX;
			mapX = 0;
		}
		int extraX = mapX + width - mapColumns * tileWidth;
		if (extraX > 0)
			width -= extraX;
		int mapY = -scrollY;
		if (mapY < 0) {
			screenY = 0 - mapY;
			height += mapY;
			mapY = 0;
		}
		int extraY = mapY + height - mapRows * tileHeight;
		if (extraY > 0)
			height -= extraY;
		if (width > 0 && height > 0) {
			currentGraphics = g;
			drawMapArea(mapX, mapY, screenX, screenY, width, height);
			currentGraphics = null;
		}
	}

	public void clearAnimations() {
		animState = null;
		animIds = null;
		animFrameBase = null;
		animSeqBase = null;
		animCount = 0;

		frameOffsets = null;
		frameCount = 0;
		frameData = null;
		frameDataSize = 0;

		seqOffsets = null;
		seqCount = 0;
		seqData = null;
		seqDataSize = 0;

		frameDurations = null;
		durationCount = 0;
	}

	/**
	 * Appends one animation to the shared tables. The header holds the frame and sequence counts,
	 * the extra frameData and seqData bytes, and a skipped field. The eleven columns that follow
	 * are unpacked into frame records of [repeat, n, n x 5 bytes] and sequence records of [n, n x
	 * 3 bytes].
	 */
	public void loadAnimation(int pageIdx) {
		try {
			DataInputStream in = openPageStream(pageIdx);
			animIds = growShortArray(animIds, animCount + 1);
			animFrameBase = growShortArray(animFrameBase, animCount + 1);
			animSeqBase = growShortArray(animSeqBase, animCount + 1);
			animIds[animCount] = (short) pageIdx;
			animFrameBase[animCount] = (short) frameCount;
			animSeqBase[animCount] = (short) seqCount;
			++animCount;

			int frameTotal = in.readChar() & 32767;
			int seqTotal = in.readChar();
			frameData = growByteArray(frameData, frameDataSize + in.readChar());
			seqData = growByteArray(seqData, seqDataSize + in.readChar());
			frameOffsets = growShortArray(frameOffsets, frameCount + frameTotal);
			seqOffsets = growShortArray(seqOffsets, seqCount + seqTotal);
			in.readChar();

			// 11 delta-encoded columns; column 8 holds plain values
			byte[][] cols = new byte[11][];
			int frameSubTotal = 0;
			int seqSubTotal = 0;

			// Columns 0 and 1 have one value per frame, and column 1 holds entry counts; columns 2
			// to 6 have one per frame entry. Column 7 has one per sequence and holds counts;
			// columns 8 to 10 have one per sequence entry.
			for (int f = 0; f < 11; ++f) {
				byte[] col;
				boolean delta = f != 8;
				int n = frameTotal;
				if (f > 1)
					n = frameSubTotal;
				if (f > 6)
					n = seqTotal;
				if (f > 7)
					n = seqSubTotal;
				cols[f] = col = new byte[n];

				int prevVal = 0;
				for (int i = 0; i < col.length; ++i) {
					short val = in.readByte();
					// -128 escapes to a following 16-bit value. Deltas accumulate, so bytes 3, 2,
					// then -128 followed by 100 give 3, 5, 105.
					if (val == -128 && delta)
						val = in.readShort();

					int accum = prevVal + val;
					if (delta)
						prevVal = accum;
					if (f == 1)
						frameSubTotal += accum;
					if (f == 7)
						seqSubTotal += accum;
					// Column 2 values are replaced by their index in frameDurations, so at most 256
					// distinct durations fit the one-byte field across all loaded animations.
					if (f == 2) {
						int idx;
						for (idx = 0; idx < durationCount && frameDurations[idx] != accum; ++idx)
							;
						if (idx == durationCount) {
							frameDurations = growShortArray(frameDurations, durationCount + 1);
							frameDurations[durationCount++] = (short) accum;
						}
						accum = idx;
					}
					col[i] = (byte) accum;
				}
			}

			int frameSub = 0;
			for (int i = 0; i < frameTotal; ++i) {
				frameOffsets[frameCount++] = (short) frameDataSize;
				int entryCount = cols[1][i] & 255;
				frameData[frameDataSize++] = cols[0][i];
				frameData[frameDataSize++] = (byte) entryCount;
				while (entryCount-- > 0) {
					for (int f = 0; f < 5; ++f)
						frameData[frameDataSize++] = cols[2 + f][frameSub];
					++frameSub;
				}
			}

			int seqSub = 0;
			for (int i = 0; i < seqTotal; ++i) {
				seqOffsets[seqCount++] = (short) seqDataSize;
				int entryCount = cols[7][i] & 255;
				seqData[seqDataSize++] = (byte) entryCount;
				while (entryCount-- > 0) {
					for (int f = 0; f < 3; ++f)
						seqData[seqDataSize++] = cols[8 + f][seqSub];
					++seqSub;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Finds the loaded animation whose page id equals animId and points slot animIdx at its frame
	 * record frameIdx. The repeat count comes from the record, and the sequence shown comes from
	 * the first entry's fifth byte.
	 */
	public void startAnimation(int animIdx, int animId, int frameIdx) {
		int instIdx;
		for (instIdx = 0; instIdx < animCount && animId != animIds[instIdx]; ++instIdx)
			;
		int frameOffset = animFrameBase[instIdx] + frameIdx;
		int base = animIdx * 8;
		animState = growShortArray(animState, base + 8);
		short frameOff = frameOffsets[frameOffset];
		animState[base + 0] = 0;
		animState[base + 1] = 0;
		animState[base + 2] = frameData[frameOff];
		animState[base + 3] = 0;
		animState[base + 4] = 0;

		animState[base + 5] = (short) (frameData[frameOff + 2 + 4] & 0xFF);
		animState[base + 6] = frameOff;
		animState[base + 7] = (short) instIdx;
	}

	/**
	 * Moves the slot on by timeStep and stores the new position and sequence. deltaX and deltaY
	 * are set to the movement since the last call. A repeat of 0 means stopped; a positive value
	 * counts loops down; a negative value loops forever. Returns false once stopped.
	 */
	public boolean advanceAnimation(int animIdx, int timeStep) {
		int base = animIdx * 8;

		int repeat = animState[base + 2];
		if (repeat == 0) {
			deltaX = 0;
			deltaY = 0;
			return false;
		}

		int timer = (animState[base + 0] & 0xFFFF) + timeStep;
		int frameIdx = animState[base + 1];
		int prevX = animState[base + 3];
		int prevY = animState[base + 4];
		int frameOff = animState[base + 6];
		int frameCount = frameData[frameOff + 1] & 0xFF;

		int k = frameOff + 2;
		int bestIdx = frameIdx;
		int bestVal = 0;
		int duration;
		// Durations are stored once in frameDurations; frameData keeps only a one-byte index into
		// that table, so advancing walks whole frame durations until the timer fits inside the
		// current frame.
		while (timer > (duration = (frameDurations[frameData[k + frameIdx * 5 + 0] & 0xFF] & 0xFFFF))) {
			timer -= duration;
			if (++frameIdx == frameCount) {
				// When the last loop ends, the animation holds on the last entry with a full timer
				// instead of wrapping.
				if (repeat > 0 && --repeat == 0) {
					timer = duration;
					--frameIdx;
					break;
				}

				frameIdx = 0;
				// Wrapping subtracts the last entry's offset from the previous position, so the
				// delta stays continuous. For example, a last x of 20 and a prevX of 18 become -2,
				// and an entry-0 x of 1 gives deltaX 3.
				int off = k + (frameCount - 1) * 5 + 1;
				prevX -= frameData[off++];
				prevY -= frameData[off];
			}
			// Among entries passed in this step, the one with the highest low-6-bit value (later
			// wins ties) supplies the sequence.
			int val = frameData[k + frameIdx * 5 + 3] & 0x3F;
			if (val >= bestVal) {
				bestVal = val;
				bestIdx = frameIdx;
			}
		}

		int flags = frameData[k + bestIdx * 5 + 4] & 0xFF;

		int off = k + frameIdx * 5;
		int x = frameData[off + 1];
		int y = frameData[off + 2];

		// interpolate the position from the previous frame
		int mode = frameData[off + 3] >> 6;
		if (mode > 0) {
			off -= 5;
			byte prevValX = 0;
			byte prevValY = 0;
			if (frameIdx != 0) {
				prevValX = frameData[off + 1];
				prevValY = frameData[off + 2];
			}
			// t is the fraction in 1/4096 units. A timer of 50 out of 100 gives 2048, so moving
			// from x 10 to x 30 yields 20. Entry 0 interpolates from 0,0.
			int t = (timer << 12) / duration;
			x = prevValX + (((x - prevValX) * t) >> 12);
			y = prevValY + (((y - prevValY) * t) >> 12);
		}

		animState[base + 0] = (short) timer;
		animState[base + 1] = (short) frameIdx;
		animState[base + 2] = (short) repeat;
		animState[base + 3] = (short) x;
		animState[base + 4] = (short) y;
		animState[base + 5] = (short) flags;

		deltaX = x - prevX;
		deltaY = y - prevY;

		return repeat != 0;
	}

	/**
	 * Writes x, y, width and height of the box around all parts of the slot's current sequence.
	 * Bit 2 of baseFlags mirrors x and bit 1 mirrors y about the base point.
	 */
	public void getAnimBounds(Sprite[] spriteList, int animIdx, int baseX, int baseY, int baseFlags, int[] out) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int base = animIdx * 8;

		int k = seqOffsets[animSeqBase[animState[base + 7]] + animState[base + 5]];
		int count = seqData[k++] & 0xFF;

		while (count-- > 0) {
			int spriteIdx = seqData[k++] & 0xFF;
			byte offX = seqData[k++];
			byte offY = seqData[k++];

			Sprite sprite = spriteList[spriteIdx];

			int x = sprite.offsetX + offX;
			if ((baseFlags & 0x2) != 0)
				x = -x - sprite.spanWidth;

			int y = sprite.offsetY + offY;
			if ((baseFlags & 0x1) != 0)
				y = -y - sprite.spanHeight;

			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + sprite.spanWidth);
			maxY = Math.max(maxY, y + sprite.spanHeight);
		}

		out[0] = baseX + minX;
		out[1] = baseY + minY;
		out[2] = maxX - minX;
		out[3] = maxY - minY;
	}

	/**
	 * Writes 4 shorts per part: sprite index, x and y offsets negated by the flip bits, and
	 * baseFlags. Output stops when out is full, but the full part count is returned.
	 */
	public int fillAnimSprites(short[] out, int animIdx, int baseFlags) {
		int base = animIdx * 8;

		int k = seqOffsets[animSeqBase[animState[base + 7]] + animState[base + 5]];
		int count = seqData[k++] & 0xFF;
		int used = Math.min(count << 2, out.length);

		int signX = 1;
		if ((baseFlags & 2) != 0)
			signX = -1;

		int signY = 1;
		if ((baseFlags & 1) != 0)
			signY = -1;

		int j = 0;
		while (j < used) {
			out[j++] = (short) (seqData[k++] & 0xFF);
			out[j++] = (short) (signX * seqData[k++]);
			out[j++] = (short) (signY * seqData[k++]);
			out[j++] = (short) baseFlags;
		}

		return count;
	}

	public void drawComposite(Graphics g, Sprite[] spriteList, int animIdx, int x, int y, int baseFlags) {
		int base = animIdx * 8;

		int k = seqOffsets[animSeqBase[animState[base + 7]] + animState[base + 5]];
		int count = seqData[k++] & 0xFF;

		while (count-- > 0) {
			int spriteIdx = seqData[k++] & 0xFF;
			byte offX = seqData[k++];
			byte offY = seqData[k++];

			Sprite sprite = spriteList[spriteIdx];
			// Sprites in spriteList are shared, so each offset shift is undone right after
			// drawing; a sprite can appear more than once in a sequence.
			sprite.offsetX += offX;
			sprite.offsetY += offY;
			sprite.drawTransformed(g, x, y, baseFlags);
			sprite.offsetX -= offX;
			sprite.offsetY -= offY;
		}
	}

	/**
	 * A new array gets 2n + 16 slots; growing gives about 9n/8 + 8, so needing 100 yields 120. Old
	 * contents are copied across.
	 */
	private static short[] growShortArray(short[] data, int needed) {
		if (data == null)
			return new short[(needed << 1) + 16];
		if (data.length >= needed)
			return data;
		short[] newData = new short[(needed * 9 >> 3) + 8];
		System.arraycopy(data, 0, newData, 0, data.length);
		return newData;
	}

	private static byte[] growByteArray(byte[] data, int needed) {
		if (data == null)
			return new byte[(needed << 1) + 16];
		if (data.length >= needed)
			return data;
		byte[] newData = new byte[(needed * 9) >> 3];
		System.arraycopy(data, 0, newData, 0, data.length);
		return newData;
	}

	// key bit position -> device key code
	static {
		keyCodeMap = new int[32];
		keyCodeMap[1] = -1;
		keyCodeMap[2] = -3;
		keyCodeMap[3] = 35;
		keyCodeMap[4] = -8;
		keyCodeMap[5] = -4;
		keyCodeMap[6] = -2;
		keyCodeMap[8] = -5;
		keyCodeMap[10] = 42;
		keyCodeMap[15] = -11;
		for (int k = 0; k < 10; ++k)
			keyCodeMap[16 + k] = KEY_NUM0 + k;
		keyCodeMap[27] = -6;
		keyCodeMap[29] = -7;
	}

	/**
	 * Marks everything in the published held state as released and clears the rest, so no key
	 * stays down across hide and show.
	 */
	public synchronized void resetKeys() {
		pendingPressed = 0;
		heldKeys = 0;
		pendingReleased |= keyState;
		keyState = pressedKeys = releasedKeys = 0;
	}

	public int getHeldKeys() {
		return keyState;
	}

	public int getPressedKeys() {
		return pressedKeys;
	}

	/**
	 * Publishes input gathered since the last call: presses become pressedKeys, and released bits
	 * leave heldKeys. A key pressed and released between two calls still shows in keyState for one
	 * latch.
	 */
	public synchronized void latchKeys() {
		pressedKeys = pendingPressed;
		pendingPressed = 0;
		heldKeys &= ~pendingReleased;
		keyState = pressedKeys | heldKeys;
		releasedKeys = pendingReleased;
		pendingReleased = 0;
	}

	/**
	 * Locking on this pairs with the synchronized latchKeys and resetKeys. A press also cancels a
	 * pending release of the same key.
	 */
	private void setKeyState(int keyCode, boolean pressed) {
		if (keyCode == 0)
			return;

		for (int i = 1; i < keyCodeMap.length; ++i) {
			if (keyCodeMap[i] == keyCode) {
				int bit = 1 << i;
				synchronized (this) {
					if (pressed) {
						pendingPressed |= bit;
						heldKeys |= bit;
						pendingReleased &= ~bit;
					} else {
						pendingReleased |= bit;
					}
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		setKeyState(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKeyState(keyCode, false);
	}

	protected void keyRepeated(int keyCode) {
	}
	public void setMaxFrameMillis(int ms) {
		maxFrameMillis = ms;
	}

	public void setTargetFrameMillis(int ms) {
		targetFrameMillis = ms;
	}

	public int getFrameMillis() {
		return frameMillis;
	}

	/**
	 * When the game area is smaller than 240x320, the black borders are painted only on the first
	 * paint after a dirty mark; then drawing is shifted to the area's corner and clipped to it
	 * before renderGame.
	 */
	public void paint(Graphics g) {
		if (g == null)
			return;

		int borderHeight;
		prevDirty = dirty;
		dirty = false;

		boolean scaled = gameWidth != 240 || gameHeight != 320;

		if (scaled) {
			// fill the borders around the centred game area
			if (prevDirty) {
				int borderWidth;
				// Rounds up so the right border also covers an odd leftover pixel: width 201 gives
				// offsetX 19 and a 20-pixel right border from 220.
				borderWidth = ((240 - gameWidth + 1) >>> 1);
				g.setColor(0xFF000000);
				if (borderWidth > 0) {
					g.fillRect(240 - borderWidth, 0, borderWidth, 320);
					if (offsetX > 0)
						g.fillRect(0, 0, offsetX, 320);
				}

				borderHeight = ((320 - gameHeight + 1) >>> 1);
				if (borderHeight > 0) {
					g.fillRect(offsetX, 320 - borderHeight, gameWidth, borderHeight);
					if (offsetY > 0)
						g.fillRect(offsetX, 0, gameWidth, offsetY);
				}
			}
			g.translate(offsetX, offsetY);
		}
		setClipArea(g);
		renderGame(g);
	}

	/**
	 * Sizes outside 1..240 or 1..320 become the full screen, and the area is centred; width 200
	 * gives offsetX 20.
	 */
	public void setGameSize(int w, int h) {
		dirty = true;
		if (w <= 0 || w > 240)
			w = 240;
		if (h <= 0 || h > 320)
			h = 320;
		gameWidth = w;
		gameHeight = h;
		offsetX = (240 - w) / 2;
		offsetY = (320 - h) / 2;
	}

	public void setClipArea(Graphics g) {
		g.setClip(0, 0, gameWidth, gameHeight);
	}

	/**
	 * True when the paint in progress, or the last one, started with the dirty flag set.
	 */
	public boolean isStageReady() {
		return prevDirty;
	}

	public void markDirty() {
		dirty = true;
	}

	// 0 = start, 1 = hide, 2 = show, 3 = exit
	public void onLifecycle(int event) {
		if (event != 3)
			return;

		exitRequested = true;
		midlet.notifyDestroyed();
	}

	public final void hideNotify() {
		if (started)
			onLifecycle(1);
		dirty = true;
		justResumed = true;
		resetKeys();
	}

	public final void showNotify() {
		if (started)
			onLifecycle(2);
		dirty = true;
		justResumed = true;
		resetKeys();
		// Only the first showNotify starts the game thread; later calls just reset input and
		// timing.
		if (!threadStarted) {
			threadStarted = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		onLifecycle(0);
		started = true;

		while (!exitRequested) {
			int delay;
			long now;

			// While hidden, the loop polls every 100 ms and marks resume, so no update runs and no
			// time builds up.
			if (isShown()) {
				now = System.currentTimeMillis();
				if (justResumed) {
					justResumed = false;
					frameMillis = targetFrameMillis;
				} else {
					// Elapsed time is capped at maxFrameMillis. A shorter frame sleeps up to the
					// target, at least 10 ms: target 40 with 25 elapsed sleeps 15 and reports 40.
					delay = (int) (now - lastFrameTime);
					if (delay > maxFrameMillis)
						delay = maxFrameMillis;
					frameMillis = delay;
					if (frameMillis < targetFrameMillis) {
						delay = targetFrameMillis - frameMillis;
						if (delay < 10)
							delay = 10;
						frameMillis = targetFrameMillis;
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
						}
						// The next frame is timed from the end of this sleep, which the padded
						// frame time already holds.
						now = System.currentTimeMillis();
					}
				}
				lastFrameTime = now;

				updateGame();
				if (tickTask != null) {
					tickTask.run();
				}

				// Checked before repainting, so an exit requested during the update skips the
				// final paint.
				if (exitRequested)
					return;
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			} else {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				justResumed = true;
			}
			Thread.yield();
		}
	}

	public TileGameCanvas(MIDlet parent) {
		try {
			// A failed load leaves logoImage null, which drawText then passes to drawImage for
			// each 'Z'.
			logoImage = Image.createImage("/c1.png");
		} catch (Exception e) {
		}
		midlet = parent;
		setGameSize(240, 320);
	}

Image logoImage;
}
