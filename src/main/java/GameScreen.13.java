import java.util.Random;
import javax.microedition.lcdui.Graphics;
import app.graphics.Sprite;
import app.graphics.TileGameCanvas;

public final class GameScreen extends TileGameCanvas {
	static Sprite[] bombSprites;
	static int playerX;

	GameState renderer = new GameState(this);

	static Sprite[] debrisSprites;

	static int currentAction;

	static int playerY;

	static Sprite[] enemies;

	static CasinoRoyale midlet;
	static int selectedIndex;
	public static int gameTime;
	static int textTimer;
	static int menuState;
	static boolean paused;
	static boolean soundOn;
	static int cameraX;
	static int cameraY;
	static int targetX;
	static int targetY;
	static int speedX;
	static int speedY;
	static int viewWidth;
	static int viewHeight;
	static boolean inputLocked;
	static int keyState = 0;
	static int keyPressed;
	static int keyReleased;
	static int cursor;
	static int menuCursor;
	static int menuTop;
	static int menuSize;
	static int dealerScore;
	static int playerScore;
	static int roundCount;
	static int winCount;
	static int lossCount;
	static int stake;
	static int animTimer = 0;
	static int fadeLevel;
	static int goldMax = 100;
	static int brightness;
	static int betAmount2;
	static int fatigue;
	static final byte[] counters = new byte[4];
	static final byte[] keyBufferB = new byte[4];
	static short[] actorAnimIds = new short[9];
	static Sprite[] buttonSprites;
	static int frameDelta;
	static boolean active;
	static int difficulty2;
	public static int textDelay;
	public static boolean textFinished = false;

	public static final int lineKind(byte style) {
		// Bit 128 selects kind 5 and wins over bit 8; otherwise bit 8 selects kind 6, and its
		// absence selects kind 2.
		return (style & (byte) 128) != 0 ? 5 : (style & (byte) 8) == 0 ? 2 : 6;
	}

	public final void layoutText(int[] tags, String text, int x,
								 int y, int wrapWidth, int rows, int maxLines, int colorNonHighlight,
								 int colorHighlight) {
		this.lines = new String[maxLines];
		this.lineTypes = new byte[maxLines];
		this.x = x;
		this.y = y;
		this.wrapWidth = wrapWidth;
		this.rows = rows;
		this.colorNonHighlight = colorNonHighlight;
		this.colorHighlight = colorHighlight;
		GameScreen.textFinished = false;
		GameScreen.textTimer = 0;
		GameScreen.textDelay = 0;
		GameScreen.firstTag = tags[0];
		// Usable width is about 107/128 of wrapWidth; for example, 192 * 107 >> 7 = 160.
		int contentWidth = wrapWidth * 107 >> 7;
		int clipIndex = 0;
		this.markDirty();
		int lineIndex = 0;
		String content = "";
		for (int p = 0; p < tags.length; ++p) {
			// Each tag takes its style byte from the char at the same index of text, so text must
			// be at least as long as tags.
			byte si2 = (byte) text.charAt(p);
			this.setLineFont(lineKind(si2));
			int startCol = 0;
			if (tags[p] >= 0) {
				content = this.getText(tags[p]);
			} else if (tags[p] == -1) {
				this.lines[lineIndex] = "";
				this.lineTypes[lineIndex++] = si2;
				content = "";
			} else if (tags[p] == -2) {
				content = this.getText(59) + "1.0.0";
			} else if (tags[p] == -3) {
				// Tag -3 takes the dialog texts in order, one per occurrence.
				content = this.dialogTexts[clipIndex++];
			}
			int contentLength = content.length();
			int startIndex = 0;
			int currentLength = 0;
			// Leaves 8 pixels of slack, so 160 gives a maximum line width of 152.
			int maxLength = contentWidth - 1 - 7;
			while (startIndex < contentLength) {
				boolean sj = false;
				int currentWidth = 0;
				while (currentWidth <= maxLength && currentLength < contentLength) {
					char c1 = content.charAt(currentLength);
					if (c1 == '\n') {
						sj = true;
						break;
					}
					currentWidth += getCharWidth(c1);
					++currentLength;
				}
				// When firstTag is not -1, the whole first block becomes one line, and
				// firstLineEnd records how many chars fit; drawText shows only that part.
				if (p == 0 && firstTag != -1) {
					firstLineStart = 0;
					firstLineEnd = currentLength;
					firstLineLength = contentLength;
					currentLength = contentLength;
				}
				int k;
				if (sj) {
					k = currentLength;
				} else if (currentLength == contentLength) {
					k = contentLength - 1;
				} else {
					// Breaks after the last space or period that fits. The period is searched one
					// position earlier so that it still lies within the measured width.
					k = Math.max(content.lastIndexOf(32, currentLength),
							content.lastIndexOf(46, currentLength - 1));
					if (k == -1) {
						k = Math.min(currentLength, contentLength - 1);
					} else if (k < startIndex) {
						k = currentLength - 1;
					}
				}
				// Trimming drops the space the line was broken on.
				this.lines[lineIndex] = content.substring(startIndex, k + 1)
						.trim();
				this.lineTypes[lineIndex++] = si2;
				startIndex = k + 1;
				currentLength = startIndex;
			}
		}
		// Adds a trailing blank line, so maxLines must exceed the number of wrapped lines by at
		// least one.
		this.lines[lineIndex++] = "";
		this.lineCount = lineIndex;
		this.firstLine = 0;
		this.atEnd = false;
	}

	public static final void clearText() {
		GameScreen.lines = null;
		GameScreen.lineTypes = null;
		GameScreen.dialogTexts = null;
	}


	static int lineHeight;
	static int x;
	static int y;
	static int rows;
	static int colorNonHighlight;
	static int colorHighlight;
	static int wrapWidth;

	static Sprite[] fontHeader;
	static int firstLine;
	static int lineCount;
	static String[] lines;
	static boolean atEnd;
	static String[] dialogTexts;
	public static int creditScroll;
	public static int bonusPoints;
	static byte[] lineTypes;

	// Tag of the first text block; when not -1 only part of its first line is shown
	static int firstTag;
	public static int firstLineStart;
	public static int firstLineEnd;
	public static int firstLineLength;

	public final void scroll(boolean up) {
		if (up) {
			if (this.firstLine > 0) {
				--this.firstLine;
				this.markDirty();
			}
		} else if (this.firstLine < this.lineCount - 1 && !this.atEnd) {
			++this.firstLine;
			this.markDirty();
		}
	}

	public final void drawText(Graphics g, boolean showScrollBar) {

		g.setClip(0, this.y, 240, this.rows);


		// This is nonzero only when every line fits in the box; the scroll bar is drawn only when
		// it is zero.
		int wrapContent = this.lineCount < this.rows / this.lineHeight ? 4 : 0;
		int topMargin = this.y;
		int lineTypeOffset = 0;
		int l = 0;
		int i = this.firstLine;
		for (; i < this.lineCount && topMargin < this.y + this.rows; ++i) {
			int row = i;
			// The first pass always draws lines[0], so that line stays pinned as a header while
			// the rest scroll.
			if (lineTypeOffset < 1) {
				row = lineTypeOffset;
			}


			byte b = lineTypes[row];
			// The anchors are Graphics LEFT|TOP (20) for lines with bit 2 set and HCENTER|TOP (17)
			// for the rest.
			int anchor = (b & 2) != 0 ? 20 : 17;
			this.setLineFont(lineKind(b));
			// For centred lines with wrapWidth 192, this gives ((185 / 2 + 1) * 9 / 10) - 2 = 81
			// pixels right of x.
			int startX = this.x + ((b & 2) != 0 ? 0 : (this.wrapWidth - 7)
					/ 2 + 1)
					* 9 / 10 - 2;

			g.setColor((lineTypes[row] & 64) != 0 ? this.colorHighlight
					: this.colorNonHighlight);
			String s = i == this.firstLine && firstTag != -1 ? this.lines[row]
					.substring(firstLineStart, firstLineEnd) : this.lines[row];
			this.drawString(g, s, startX, topMargin, anchor);
			// After the header, drawing continues at the fixed offset creditScroll, not one line
			// height lower.
			topMargin = i == this.firstLine ? this.creditScroll : topMargin
					+ this.lineHeight;
			if (lineTypeOffset++ < 1)
				l = topMargin;
		}
		this.atEnd = i == this.lineCount;
		this.setClipArea(g);
		if (wrapContent == 0 && showScrollBar) {
			g.setColor(this.colorNonHighlight);
			int totalHeight = this.rows - (l - this.y) - 2;
			g.drawRect(this.x + this.wrapWidth + (10 - 1), l, 7, totalHeight);
			// The thumb spans the visible share of lines, from firstLine up to the last drawn
			// index i.
			int startY = l + this.firstLine * totalHeight / this.lineCount;
			int endY = l + i * totalHeight / this.lineCount;
			g.fillRect(this.x + this.wrapWidth + 10, startY, 7 - 1, endY - startY);
		}
	}

	/**
	 * Kind 4 keeps the current font. Kinds 5 and other unlisted values load their sprites on first
	 * use.
	 */
	public final void setLineFont(int lineType) {
		if (lineType == 2) {
			this.onSpritesLoaded(this.fontHeader);
		} else if (lineType != 4) {
			if (lineType == 5) {
				if (this.debrisSprites == null) {
					this.debrisSprites = this.loadSprites(10241);
				}
				this.onSpritesLoaded(this.debrisSprites);
			} else if (lineType == 6) {
				this.onSpritesLoaded(this.bombSprites);
			} else {
				if (this.enemies == null) {
					this.enemies = this.loadSprites(10242);
				}
				this.onSpritesLoaded(this.enemies);
			}
		}
		// lineHeight follows the most recently set font, so drawText depends on setLineFont being
		// called before it.
		this.lineHeight = this.getFontHeight() + 1;
	}

	/**
	 * Expects angle in 0..360; it wraps only once after the 90-degree shift.
	 */
	public static int cosine(int angle) {
		angle += 90;
		if (angle > 360) {
			angle -= 360;
		}
		return sine(angle);
	}


	public static int sine(int angle) {
		// Angles above 180 give a negative result. The folding below maps every angle into 0..90.
		int sign = angle <= 180 ? 1 : 0;

		if (angle > 90) {
			if (angle < 270) {
				if (angle < 180) {
					angle = 180 - angle;
				} else {
					angle -= 180;
				}
			} else {
				angle = 360 - angle;
			}
		}

		// Taylor series on a fixed-point angle (804 / 180 is about pi / 180 scaled by 256)
		angle = angle * 804 / 180;
		int cube = angle * angle * angle >> 16;
		int result = angle + (-cube / 6 + (cube * (angle * angle >> 8)) / 120 >> 8);
		if (sign != 0) {
			return result;
		}
		return -result;
	}


	/**
	 * Binary search for the root, starting at 46340, the largest value whose square fits in an
	 * int. Scaling s by 16 and the result by 1/4 keeps two extra bits of precision while
	 * searching. Inputs above 2^27 overflow the shift.
	 */
	public static final int integerSqrt(int s) {
		s <<= 4;
		int n = 46340;
		int b = n >> 1;
		while (b > 0) {
			int tsq = n * n;
			if (tsq == s) {
				break;
			}
			if (tsq > s) n -= b;
			else n += b;
			b >>= 1;
		}
		return n >> 2;
	}

	static int writeIndex = 0;
	public static byte[] save;
	static int currentLevel = -1;
	static int shakeTimer;
	static byte[] buffer;

	/**
	 * Big-endian output: size class 0, 1 and 2 writes 1, 2 and 4 bytes. Writes are dropped once
	 * the index passes 44, which matches the 45-byte progress record.
	 */
	public static final void writeValue(int sizeClass, int value) {
		if (writeIndex > 44) {
			return;
		}

		if (sizeClass == 0) {
			buffer[writeIndex++] = (byte) value;
		} else if (sizeClass == 1) {
			buffer[writeIndex++] = (byte) (value >> 8);
			buffer[writeIndex++] = (byte) value;
		} else if (sizeClass == 2) {
			buffer[writeIndex++] = (byte) (value >> 24);
			buffer[writeIndex++] = (byte) (value >> 16);
			buffer[writeIndex++] = (byte) (value >> 8);
			buffer[writeIndex++] = (byte) value;
		}
	}

	/**
	 * Reads must follow the same order and size classes as the matching writes.
	 */
	public static final int readValue(int sizeClass) {
		int index = writeIndex;
		if (index > 44) {
		}

		if (sizeClass == 0) {
			return buffer[writeIndex++] & 0xFF;
		} else if (sizeClass == 1) {
			return (buffer[writeIndex++] & 0xFF) << 8
					| buffer[writeIndex++] & 0xFF;
		} else if (sizeClass == 2) {
			return (buffer[writeIndex++] & 0xFF) << 24
					| (buffer[writeIndex++] & 0xFF) << 16
					| (buffer[writeIndex++] & 0xFF) << 8
					| buffer[writeIndex++] & 0xFF;
		} else {
			return 0;
		}
	}

	static short[] actorTypes;

	/**
	 * The first two bytes are the 2, 45 header that checkSlot tests. Positions keep only bits 8 to
	 * 23, so their low byte is lost on restore.
	 */
	public final void encodeSave() {
		writeIndex = 0;
		buffer = new byte[17];
		writeValue(0, 2);
		writeValue(0, 45);
		writeValue(1, this.playerX >> 8);
		writeValue(1, this.playerY >> 8);
		writeValue(2, abilityCharges[5]);
		writeValue(0, abilityCharges[2]);
		writeValue(0, abilityCharges[3]);
		writeValue(0, abilityCharges[4]);
		writeValue(1, actorAnimIds[6]);
		save = buffer;
	}

	public final void decodeSave() {
		if (save != null) {
			buffer = save;
			// Skips the two-byte header.
			writeIndex = 2;
			this.playerX = readValue(1) << 8;
			this.playerY = readValue(1) << 8;
			abilityCharges[5] = (short) readValue(2);
			abilityCharges[2] = (short) readValue(0);
			abilityCharges[3] = (short) readValue(0);
			abilityCharges[4] = (short) readValue(0);
			actorAnimIds[6] = (short) readValue(1);
		}
	}

	/**
	 * Layout is header (2) + level and shakeTimer (2) + 14 actor types (28) + bonus (2) + flags
	 * (1) + charges (4) + goldMax (1) + fatigue (2) + brightness (1) + counters (2), which totals
	 * 45 bytes.
	 */
	public final void encodeProgress() {
		writeIndex = 0;
		buffer = new byte[45];
		writeValue(0, 2);
		writeValue(0, 45);
		writeValue(0, currentLevel);
		writeValue(0, shakeTimer);

		for (int l = 0; l < 14; ++l) {
			writeValue(1, actorTypes[l]);
		}

		writeValue(1, bonusPoints);
		// Packs three charges into bits 2, 1 and 0, so each must be 0 or 1.
		writeValue(0, (abilityCharges[2] << 2) + (abilityCharges[3] << 1)
				+ abilityCharges[4]);
		writeValue(2, abilityCharges[5]);
		writeValue(0, goldMax);
		writeValue(1, fatigue);
		writeValue(0, brightness & 15);
		// Two counters share one byte as nibbles, so each counter must be in 0..15.
		writeValue(0, (counters[0] << 4) + counters[1]);
		writeValue(0, (counters[2] << 4) + counters[3]);
		boolean ss = writeStore(1, buffer);
	}

	public final boolean checkSlot(int slot) {
		buffer = null;
		buffer = readStore(slot);
		return buffer != null && buffer.length >= 2 && buffer[0] == 2
				&& buffer[1] == 45;
	}

	public final void encodeFlags() {
		writeIndex = 0;
		buffer = new byte[3];
		writeValue(0, 2);
		writeValue(0, 45);
		int flags = 0;
		// Bit 2 holds active; difficulty2 starts at bit 3.
		flags |= (active ? 4 : 0);
		flags |= this.difficulty2 << 3;
		writeValue(0, flags);
		boolean ss = writeStore(2, buffer);
	}

	public final void loadProgress(boolean keepLevel) {
		if (checkSlot(1)) {
			writeIndex = 2;
			int level = readValue(0);
			// With keepLevel false, the current level is kept, but it is still capped by the
			// stored shakeTimer.
			currentLevel = keepLevel ? level : currentLevel;
			shakeTimer = readValue(0);
			// Caps shakeTimer at 13 and keeps the level no higher than it.
			shakeTimer = Math.min(shakeTimer, 13);
			currentLevel = Math.min(currentLevel, shakeTimer);

			for (int l = 0; l < 14; ++l) {
				actorTypes[l] = (short) readValue(1);
			}

			bonusPoints = readValue(1);
			int misc = readValue(0);
			abilityCharges[0] = abilityCharges[1] = 1;
			abilityCharges[2] = (short) (misc >> 2 & 1);
			abilityCharges[3] = (short) (misc >> 1 & 1);
			abilityCharges[4] = (short) (misc & 1);
			abilityCharges[5] = (short) readValue(2);
			goldMax = readValue(0);
			fatigue = readValue(1);
			brightness = readValue(0);
			byte k = (byte) readValue(0);
			counters[0] = (byte) (k >> 4 & 15);
			counters[1] = (byte) (k & 15);
			k = (byte) readValue(0);
			counters[2] = (byte) (k >> 4 & 15);
			counters[3] = (byte) (k & 15);
			// keyBufferB receives a copy of the loaded counters.
			System.arraycopy(counters, 0, keyBufferB, 0, 4);
			renderer.loadState();
			this.computeSkillCost();
		} else {
			initBoard();
		}
	}

	public static void initBoard() {
		currentLevel = 0;

		for (int j = 0; j < 14; ++j) {
			actorTypes = new short[14];
		}

		shakeTimer = 0;
		goldMax = 100 + (brightness << 3);
		fatigue = 0;
		brightness = 0;
		counters[0] = 0;
		counters[1] = 0;
		counters[2] = 0;
		counters[3] = 0;
		betAmount2 = 0;
		abilityCharges[0] = 1;
		abilityCharges[1] = 1;
		abilityCharges[2] = 0;
		abilityCharges[3] = 0;
		abilityCharges[4] = 0;
		if (abilityCharges[5] != 1000) {
			abilityCharges[5] = 0;
		}
		bonusPoints = 0;
	}

	static short[] effectIds;

	static short[] effectX2;
	static short[] effectY2;
	static int[] effectDelays;
	static int effectIndex;

	/**
	 * Each slot gets a distinct id of 111 plus its index. Setting k to 200 ends the search. When
	 * all 200 slots are busy, nothing is spawned.
	 */
	public void spawnSprite(int x, int y, int variant, int timeOffset) {
		if (effectIds == null) {
			this.effectIndex = -1;
			effectIds = new short[200];
			effectX2 = new short[200];
			effectY2 = new short[200];
			effectDelays = new int[200];
		}
		int l = Math.max(0, this.effectIndex + 1);
		if (l >= 200) {
			l = 0;
		}
		// Search the ring buffer for a free slot, starting after the last one used
		for (int k = 0; k < 200; ++k) {
			if (effectIds[l] == 0) {
				effectIds[l] = (short) (111 + l);
				effectX2[l] = (short) x;
				effectY2[l] = (short) y;
				effectDelays[l] = timeOffset;
				this.startAnimation(effectIds[l], 1025, variant);
				k = 200;
				this.effectIndex = l;
			} else {
				++l;
				if (l >= 200) {
					l = 0;
				}
			}
		}
	}

	static final Random random = new Random();

	public void updateSprites() {
		if (effectIds != null) {
			int l = 0;
			for (int k = 0; k < 200; ++k) {
				if (effectIds[k] > 0) {
					// Effects still waiting out their delay count as live, but they are not
					// advanced.
					if (effectDelays[k] > 0) {
						++l;
						effectDelays[k] -= frameDelta;
						if (effectDelays[k] <= 0) {
							effectDelays[k] = 0;
						}
					} else if (!advanceAnimation(effectIds[k], frameDelta)) {
						effectIds[k] = 0;
					} else {
						++l;
					}
				}
			}
			// With no live effects, the next spawn starts its search at slot 0.
			if (l == 0) {
				this.effectIndex = -1;
			}
		}
	}

	public void scatterSprites(int baseX, int baseY, int rangeX, int rangeY, int count) {
		count = Math.min(count, 200);
		for (int k = 0; k < count; ++k) {
			// rangeX and rangeY must be nonzero. Folding variant 3 into 0 makes variant 0 twice as
			// likely as the others.
			int x = Math.abs(random.nextInt() % rangeX);
			int y = Math.abs(random.nextInt() % rangeY);
			int variant = random.nextInt() & 3;
			if (variant > 2) {
				variant = 0;
			}
			this.spawnSprite(baseX + x, baseY + y, variant, random.nextInt() & 1023);
		}
	}

	static byte[] shopCache = new byte[240];
	static int[] shopCacheIndex = new int[240];
	static int shopSelected;

	public static void buildWave() {
		shopSelected = 0;
		int i;
		for (i = 0; i < 240; ++i) {
			shopCache[i] = (byte) 0;
			shopCacheIndex[i] = 0;
		}
		// Three bands of 80 columns each get a random amplitude from 3 to 48. The angle runs from
		// -180 to about 178 across a band.
		for (int j = 0; j < 3; ++j) {
			int amplitude = 3 + (Math.abs(random.nextInt()) & 15) * 3;
			for (i = 0; i < 80; ++i) {
				int angle = 180 * (i + i - 80) / 89;
				int height = 106 + (128 * sine(angle + 90) >> 8)
						+ (20 * sine(2 * angle + 90) >> 8);
				shopCache[j * 80 + i] = (byte) Math.min(255, Math.max(0,
						height * amplitude >> 8));
			}
		}
	}

	public static void drawWave(Graphics g) {
		g.setColor(12582912);
		int offset = shopSelected * 320 >> 11;
		for (int i = 0; i < 240; ++i) {
			// Each column accumulates its speed times frameDelta; the height drawn is that sum >>
			// 10.
			shopCacheIndex[i] += (shopCache[i] & 255) * (frameDelta);
		}
		for (int j = 0; j < 240; j += 2) {
			int left = shopCacheIndex[j] >> 10;
			int right = shopCacheIndex[j + 1] >> 10;
			g.drawLine(j, 0, j, offset + left);
			g.drawLine(j + 1, offset + right, j + 1, offset + right);
		}
	}

	public void enterStage(int stage) {
		this.clearAnimations();
		// Only stages 0, 3 and 9 (codes 0, 30 and 90) have content; any other stage sets cheatCode
		// to -1, which updateMenu2 and render treat as done.
		cheatCode = 10 * stage;
		this.layoutRows();
		setAction(20);
	}

	public void updateMenu2() {
		if (cheatCode == -1) {
			activeImages = null;
			this.openSettings();
		} else {
			if (currentAction == 29) {
				activeImages = null;
				setAction(15);
			}

			if (currentAction != 8 && currentAction != 27) {
				this.tickAnimation(currentAction);
			} else {
				clearText();
				activeImages = null;
				this.openSettings();
			}
		}
	}

	static int cheatCode;
	public static final short[] abilityCharges = new short[12];

	public void layoutRows() {
		int id1 = -1;
		int id2 = -1;
		if (cheatCode == 0) {
			id1 = 197;
			id2 = 198;
		} else if (cheatCode == 30) {
			id1 = 199;
			id2 = 200;
			activeImages = loadSpriteSheet(2054, loadImageBytes(2061));
			loadAnimation(2050);
			startAnimation(5, 2050, 1);
		} else if (cheatCode == 90) {
			id1 = 201;
			id2 = 202;
			activeImages = loadSpriteSheet(8197, loadImageBytes(8201));
			loadAnimation(8194);
			startAnimation(5, 8194, 0);
		} else {
			cheatCode = -1;
			return;
		}

		dialogTexts = new String[3];
		dialogTexts[0] = "";
		dialogTexts[1] = this.getText(id1) + "\n" + this.getText(id2);
		dialogTexts[2] = "";
		int[] tags = new int[3];
		for (int i = 0; i < 3; ++i) {
			tags[i] = -3;
		}

		tags[0] = -1;
		// Style chars 0x85 and 0x84 both have bit 128 set, giving font kind 5, and both lack bit
		// 2, so all lines are centred.
		this.layoutText(tags, "\u0085\u0084\u0084", 20, 15, 192, 291, 10, 0, 0);
		if (cheatCode == 0) {
			this.creditScroll = 143;
		} else {
			this.creditScroll = 59;
		}
	}

	static Sprite[] activeImages;
	static final int[] hitBox = new int[4];

	public void render(Graphics g) {
		if (cheatCode == -1) {
			return;
		}
		g.setColor(0);
		// A full redraw clears the whole screen; otherwise only the animation band plus a 10-pixel
		// margin is cleared.
		if (isPrevDirty()) {
			g.fillRect(0, 0, 240, 320);
		} else if (activeImages != null) {
			this.getAnimBounds(activeImages, 5, 0, 240, 0, hitBox);
			g.fillRect(0, hitBox[1] - 10, 240, hitBox[3] + 20);
		}
		if (isPrevDirty()) {
			int m = 6;
			for (int j = 0; j < m; ++j) {
				this.buttonSprites[j].drawTransformed(g, 0, j > 2 ? 0 : 0, 0);
			}
			this.drawText(g, true);
			drawSoftKeys(g, 57, 12);
		}
		if (activeImages != null) {
			this.drawAnimation(g, activeImages, 5, 120, 240, 0);
		}
	}

}
