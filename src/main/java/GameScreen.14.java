import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends TileGameCanvas {

    static CasinoRoyale game;
    static boolean demoMode;
    public static int score;
    static int combo;
    static int phase;
    static int currentLevel = -1;
    static boolean hintShown;
    static boolean busy;
    static boolean animating;
    static boolean fireHeld;
    static boolean facingRight;
    static int cacheDirty;
    static int minutes;
    static int chipStack;
    static int betAmount;
    static int landingTicks;
    static int cameraY;
    static int animIndex;
    static boolean downHeld;
    static boolean bonusTriggered;
    static int activeTool = -1;
    static int dialogGoal;
    static int hitCount;
    static int activeCount;
    static byte[] actorKind;
    static int[] actorTimer;
    static short[] actorHomeX;
    static short[] entryY;
    static short[] entryLeft;
    static short[] entryRight;
    static short[] entryTop;
    static short[] entryBottom;
    static byte[] cellTypes;
    static byte[] actorSubType;
    static Sprite[] dialogSprites;
    static Sprite[] sprites2;
    static Sprite[] backSprites;
    static Sprite[] overlaySprites;
    static Sprite[] altSprites;
    static Sprite[] bonusSprites;
    static Sprite[] bulletSprites;
    static Sprite[] itemSprites;
    static Sprite[] headerSprites;
    static Sprite[] chipSprites;
    static Sprite[] iconSprites;
    static Sprite[] iconSprites2;
    static Sprite[] bossSprites;
    static Sprite[] effectSprites;
    static Sprite[] frontSprites;
    static Sprite[] kindZeroTiles;
    static Sprite[] bgSprites;
    static Sprite[] cloudSprites;
    static Sprite[] kindOneTiles;
    static Sprite[] fireSprites;
    static Sprite[] kindFiveTiles;
    static int activeSprite = -1;
    static int hitBottom;
    public static int difficulty3;
    public static final short[] abilityCharges = new short[12];
    public static int abilityDelay;
    static boolean hasDoneBonus;
    static boolean bossActive2 = false;
    static boolean outroDone = false;
    static boolean bonusFlag;
    static int eventIndex;
    static short[] animFramesX;
    static short[] animFramesY;
    static short[] animFramesW;
    static short[] animFramesHandle;
    static short[] animFramesFlip;
    static short[] animFramesDelay;
    static short[] effectIds;
    static short[] effectX2;
    static short[] effectY2;
    static int[] effectDelays;
    static int hintX;
    static int hintY;
    static boolean markerActive;
    public static boolean shopBuying;

    public static int layerFlags[];

    public static int cellFlags2[];

    public static int cellTotal;
    private Image background;

    static int startX;

    static int startY;
    static short[] cellA;
    static short[] cellB;
    static short[] cellC;
    static short[] cellD;
    static short[] cellE;
    static short[] cellF;
    static short[] blockXs;
    static short[] blockYs;
    static short[] cellI;
    static short[] cellJ;
    static int[] blockAttrs;
    static short[] cellL;
    static int[] cellFlags;
    static int[] cellN;
    static short keyCodeA;
    static short keyCodeB;
    static short[] bubbleX;
    static short[] bubbleY;
    static short[] bubbleFlags;
    static short[] cellIndex;
    static short[] delayedIds;
    static short[] delayedX;
    static short[] delayedY;
    static short[] blockX;
    static short[] dialogText;
    static short[] dialogCodes;
    static byte[] soundBuffer;
    static int extraCount;
    static final short[] enemyAlive = new short[11];
    static final short[] floatingX = new short[11];
    static final short[] enemyTimers = new short[11];
    static final short[] itemSlots = new short[11];
    static short[] entryStates;
    static short[] badgeX;
    static short[] badgeY;
    static int exitCellA = -1;
    static int exitCellB = -1;
    static int pendingAction;
    static int bonusKind;
    static boolean bossPhase;
    static int exitX;
    static int exitY;
    static int controlMask;

    static int pathLength;

    static short[] coinIds;
    static short[] coinX;
    static short[] coinY;
    static int coinCount;
    static boolean effectFlags[];
    static final int[] hitBox = new int[4];
    public static final short[] effectBase = {51,50,52,53};

    private static int mapWidth2;

    public void releaseCache() {
        kindZeroTiles = null;
        kindOneTiles = null;
        bgSprites = null;
        fireSprites = null;
        cloudSprites = null;
        kindFiveTiles = null;
        sprites2 = null;
        altSprites = null;
        effectSprites = null;
        iconSprites2 = null;
        backSprites = null;
        bonusSprites = null;
        headerSprites = null;
        dialogSprites = null;
        itemSprites = null;
        iconSprites = null;
        chipSprites = null;
        bulletSprites = null;
        bossSprites = null;
        frontSprites = null;
        overlaySprites = null;

        // The view is reset only when a background was loaded, and this has to happen before the
        // image reference is dropped.
        if (background != null) {
            setViewOffset(-1, -1);
            beginSprites(0);
        }
        background = null;
        clearAnimations();
        layerFlags = null;
        cellFlags2 = null;
        blockXs = null;
        blockYs = null;
        blockAttrs = null;
        cellI = null;
        cellJ = null;
        activeSprite = -1;
        cellL = null;
        animFramesFlip = null;
        animFramesHandle = null;
        cellFlags = null;
        cellN = null;
        bubbleX = null;
        bubbleY = null;
        bubbleFlags = null;
        delayedIds = null;
        delayedX = null;
        delayedY = null;
        blockX = null;
        dialogText = null;
        dialogCodes = null;
        soundBuffer = null;
        eventIndex = 0;
        animFramesW = null;
        animFramesX = null;
        animFramesY = null;
        cellF = null;
        cellA = null;
        cellE = null;
        cellC = null;
        cellD = null;
        cellB = null;
        cacheDirty = 0;
        badgeX = null;
        badgeY = null;
        bonusKind = 0;
        bossPhase = false;
        bossActive2 = false;
        outroDone = false;
        markerActive = false;
        exitCellB = -1;
        exitCellA = -1;
        abilityDelay = 0;
        effectIds = null;
        effectX2 = null;
        effectY2 = null;
        effectDelays = null;
        for (int i = 0; i < enemyAlive.length; i++) {
            // -100 marks an empty enemy slot, which is different from the -1 a level can store.
            enemyAlive[i] = -100;
            floatingX[i] = enemyTimers[i] = itemSlots[i] = 0;
        }
        extraCount = 0;
        exitY = -1;
        exitX = -1;
        pathLength = 0;
        coinIds = null;
        coinY = null;
        coinX = null;
        coinCount = 0;
        effectFlags = null;
        shopBuying = false;
        hasDoneBonus = false;

        // Only charges 6 to 9 are reset here. The other slots keep their values across levels.
        abilityCharges[9] = 0;
        abilityCharges[8] = 0;
        abilityCharges[7] = 0;
        abilityCharges[6] = 0;

        activeTool = -1;
        phase = 0;
        // Every large array and sprite set was dropped above, so this collection can reclaim them
        // before the next level loads.
        System.gc();
    }

    public void loadLayers(int i, int j) {
        layerFlags = new int[j];
        for (int k = 0; k < j; k++)
            layerFlags[k] = readFlags();

        byte imageBytes[] = null;
        if (cellTotal == 2)
            imageBytes = loadImageBytes(0x0c0c);
        int resource;
        if (cellTotal == 1)
            resource = 0x1003;
        else if (cellTotal == 0 || cellTotal == 2)
            resource = 0xc03;
        else if (cellTotal == 3)
            resource = 0x1403;
        else {
            sprites2 = null;
            return;
        }
        background = loadImageWithOverlay(resource, imageBytes);
    }

    public int readFlags() {
        int i = 0;
        // Bit j of the result is set when the j-th single bit read is 1, so the value is always in
        // the range 0 to 7.
        for (int j = 0; j < 3; j++)
            i |= readBits(1) == 1 ? 1 << j : 0;

        return i;
    }

    public void readHeader(int i) {
        cellTotal = readBits(2);
        difficulty3 = readBits(3);
        // A 3-bit field plus 12 keeps pendingAction between 12 and 19.
        pendingAction = readBits(3) + 13 - 1;
        hitBottom = readBits(10);
        landingTicks = 1000;
        // split the value into minutes, tens and units of seconds
        minutes = hitBottom / 60;
        // Seconds are taken as units plus tens; for example 754 gives minutes 12, betAmount 4 and
        // chipStack (754 - 720 - 4) / 10 = 3.
        betAmount = hitBottom % 10;
        chipStack = (hitBottom - minutes * 60 - betAmount) / 10;
        int j = 1 == readBits(1) ? 1 : 0;
        bonusFlag = 1 == readBits(1);

        // A nonzero 5-bit count is lowered by one, so the stored values 0 and 1 both give 0.
        int k = readBits(5);
        if (k > 0)
            k--;
        // The same off-by-one storage applies here, and only a nonzero stored value turns on
        // shopBuying.
        abilityCharges[11] = (short)readBits(5);
        if (abilityCharges[11] > 0) {
            abilityCharges[11]--;
            shopBuying = true;
        }

        // The extra fields are read only for header kind 11, so controlMask keeps its previous
        // value for every other kind.
        if (i == 11)
        {
            int l = readBits(5);
            int i1 = readBits(3);
            bossActive2 = outroDone = readBits(1) == 1;
            // Bit layout: bit 0 is the flag, bits 1 to 5 hold l, bits 6 to 8 hold i1 and bits 9 to
            // 13 hold k; each part fits its field because it was read with that width.
            controlMask = (j!=0?1:0) | l<<1 | i1 << 6 | k << 9; 
        }

        sprites2 = null;
        int j1 = 0x1001;
        int k1 = 0x1000;
        // cellTotal 0 and 2 share the same resource set, and 3 has its own; any other value keeps
        // the 0x1000 set.
        if (cellTotal == 0 || cellTotal == 2) {
            j1 =  0x0c02;
            k1 =  0x0c00;
        }
        if (cellTotal == 3) {
            j1 =  0x1401;
            k1 =  0x1400;
        }
        sprites2 = loadSprites(j1);
        loadAnimation(k1);
    }

    public void parseSection(int i, int j, int xs[], int ys[]) {
        int kind = 0;
        short emptyFrames[] = new short[0];
        // The cases fall through on purpose. Each label starts the chain at a different depth, so
        // 0 gives kind 5, 8 gives 4, 13 gives 3, 20 gives 2, 15 gives 1 and 23 gives 0.
        switch (i) {
            case 0:
                kind++;
            case 8:
                kind++;
            case 13:
                kind++;
            case 20:
                kind++;
            case 15:
                kind++;
            case 23:
            {
                byte kindId = (byte)kind;
                byte imageBytes[] = null;
                int j2 = 0;
                switch (kindId) {
                    case 0:
                        kindZeroTiles = loadSprites(0x0807);
                        j2 = 0x0803;
                        break;

                    case 1:
                        kindOneTiles = loadSprites(0x0804);
                        j2 = 0x0800;
                        break;

                    case 2:
                        if (currentLevel == 2 || currentLevel == 0) {
                            if (currentLevel == 0)
                            {
                                effectSprites = loadSprites(0x040d); 
                                loadAnimation(0x0401);
                            }
                            imageBytes = loadImageBytes(0x080c);
                        }
                        bgSprites = loadSpriteSheet(0x0805, imageBytes);
                        j2 = 0x0801;
                        break;

                    case 3:
                        if (currentLevel == 10)
                            imageBytes = loadImageBytes(0x080e);
                        cloudSprites = loadSpriteSheet(0x0806, imageBytes);
                        j2 = 0x0802;
                        break;

                    case 4:
                        fireSprites = loadSprites(0x2004);
                        j2 = 0x2001;
                        break;

                    case 5:
                        kindFiveTiles = loadSprites(0x2003);
                        j2 = 0x2000;
                        break;
                }
                loadAnimation(j2);
                // Actors are appended at activeCount across calls, so the actor arrays must
                // already be sized for the running total.
                for (int k2 = 0; k2 < j; k2++) {
                    actorKind[activeCount] = (byte)kindId;
                    actorHomeX[activeCount] = (short)xs[k2];
                    entryY[activeCount] = (short)ys[k2];
                    entryStates[activeCount] = (short)readBits(5);
                    actorSubType[activeCount] = (byte)readBits(4);

                    // Bounds are stored in 10-bit units scaled by 22, so the largest value is 1023
                    // * 22 = 22506, which still fits in a short.
                    entryLeft[activeCount] = (short)(readBits(10) * 22);
                    entryRight[activeCount] = (short)(readBits(10) * 22);
                    entryTop[activeCount] = (short)(readBits(10) * 22);
                    entryBottom[activeCount] = (short)(readBits(10) * 22);

                    // The timer is read in whole units and stored times 1000, so 10 bits give at
                    // most 1,023,000.
                    actorTimer[activeCount] = readBits(10) * 1000;
                    // A stored 0 becomes -1 here.
                    cellTypes[activeCount] = (byte)(readBits(4) - 1);
                    activeCount++;
                }
                break;
            }

            case 2:
                cellF = new short[j];
                cellA = new short[j];
                for (int i2 = 0; i2 < j; i2++) {
                    // Bits 0 to 4 get the 5-bit value, bits 5 and 6 the 2-bit value, and bit 8 the
                    // single flag, so bit 7 is always clear.
                    cellF[i2] |= readBits(5);
                    cellF[i2] |= readBits(1) << 8;
                    cellF[i2] |= readBits(2) << 5;
                    int l2 = tileIndexAt(xs[i2], ys[i2]);
                    cellFlags2[l2] |= 0x1000;
                    cellA[i2] = (short)l2;
                }

                break;

            case 3:
                cellC = new short[j];
                cellD = new short[j];
                cellE = new short[j];
                cellB = new short[j];
                for (int j2 = 0; j2 < j; j2++) {
                    cellB[j2] = (short)(readBits(5));
                    cellC[j2] = (short)xs[j2];
                    cellD[j2] = (short)ys[j2];
                    switch (readBits(2)) {
                        case 0:
                            cellE[j2] = 0xe;
                            if (cellTotal == 0 || cellTotal == 2)
                                cellE[j2] = 0x36;
                            else if (cellTotal == 3) {
                                // Negative cellE values mark animation handles, and the matching
                                // animation is started with the negated id, which here is 0x21.
                                cellE[j2] = (short)-0x21;
                                startAnimation(-cellE[j2], 0x1400, 3);
                            }
                            break;

                        case 1:
                            cellE[j2] = 0x24;
                            break;

                        case 2:
                            cellE[j2] = 0xc;
                            if (cellTotal == 0 || cellTotal == 2)
                                cellE[j2] = 7;
                            break;

                        case 3:
                            altSprites = loadSprites(0x0414); 
                            effectSprites = loadSprites(0x040d);
                            loadAnimation(0x0406);
                            loadAnimation(0x0401);
                            // Id 52 needs the 0x0406 animation loaded just above before
                            // startAnimation runs.
                            cellE[j2] = (short) -52;
                            startAnimation(-cellE[j2], 0x0406, 0);
                            break;
                    }
                }

                break;

            case 4:
            case 6:
            case 19:
                {
                    pathLength += j;
                    coinCount = 0;
                    eventIndex = 0;
                    animFramesW = new short[j];
                    animFramesX = new short[j];
                    animFramesY = new short[j];
                    effectFlags = new boolean[j];
                    // The id width is 6 bits when cellTotal is 1 and 7 bits for cellTotal 0, 2 and
                    // 3.
                    int j1 = 6;
                    if (cellTotal == 0 || cellTotal == 2)
                        j1 = 7;
                    if (cellTotal == 3)
                        j1 = 7;
                    for (int k1 = 0; k1 < j; k1++) {
                        int k2 = (short)readBits(j1);

                        boolean flag = readBits(1) == 1;
                        int flags = 0;
                        int aa = 1;
                        int a = -1;
                        int s2 = -1;
                        if (cellTotal == 1) {
                            s2 = 0x1000;
                            if (k2 == 5) {
                                a = 12;
                                flags |= 0x20;
                            } else if (k2 == 29) {
                                a = 13;
                                flags |= 0x40;
                            } else if (k2 == 13) {
                                a = 3;
                                // This entry is moved down one 22-unit row before its tile flags
                                // are set, and the caller's ys array is changed as well.
                                ys[k1] += 22;
                            } else if (k2 == 3) {
                                a = 0;
                            } else if (k2 == 9) {
                                a = 1;
                            } else if (k2 == 10) {
                                a = 2;
                            }

                        }
                        else if (cellTotal == 0 || cellTotal == 2) {
                            s2 = 0xc00;
                            if (k2 == 87) {
                                a = 9;
                            } else if (k2 == 98) {
                                a = 10;
                            } else if (k2 == 102) {
                                a = 12;
                            } else if (k2 == 103) {
                                a = 11;
                            } else if (k2 == 104) {
                                a = 13;
                            } else if (k2 == 83) {
                                flags |= 0x20;
                            } else if (k2 == 82) {
                                flags |= 0x40;
                            }
                            // This second check runs whether or not one of the earlier branches
                            // matched, so ids 5 and 61 always take a = 7 and a = 8.
                            if (k2 == 5) {
                                a = 7;
                            } else if (k2 == 61) {
                                a = 8;
                            }
                        } else if (cellTotal == 3) {
                            s2 = 0x1400;
                            if (k2 == 62) {
                                a = 0;
                            } else if (k2 == 77) {
                                a = 1;
                            } else if (k2 == 98) {
                                a = 2;
                            }
                            if (k2 == 59) {
                                a = 5;
                            } else if (k2 == 72) {
                                a = 4;
                            }
                            if (k2 == 19 || k2 == 6) {
                                flags |= 1;
                            } else if (k2 == 58) {
                                flags |= 0x20;
                            }
                        }

                        // Flags are OR-ed into the tile and never cleared, so a shared tile
                        // collects flags from several entries.
                        cellFlags2[tileIndexAt(xs[k1], ys[k1])] |= flags;

                        if (a != -1) {
                            startAnimation(a + 30, s2, a);
                            // After startAnimation the id is stored as a negative value, which
                            // marks it as an animation handle rather than a tile id.
                            k2 = -(a + 30);
                            // In cellTotal 0 and 2, animations outside ids 10 to 13 are counted as
                            // coins and do not add to the path length.
                            if (((cellTotal == 0) || (cellTotal == 2)) && (a < 10 || a > 13))
                            {
                                pathLength--;
                                coinCount++;
                                aa = 0;
                            } else
                                pathLength += fillAnimSprites(emptyFrames, -k2, 0) - 1;
                        }
                        // coins are filled in from the end of the arrays and copied out below
                        int ii = aa != 1 ? j - coinCount : eventIndex;
                        animFramesW[ii] = (short)k2;
                        animFramesX[ii] = (short)xs[k1];
                        animFramesY[ii] = (short)ys[k1];
                        effectFlags[ii] = flag;
                        eventIndex += aa == 1 ? 1 : 0;
                    }

                    // With no coins, coinIds keeps whatever value it had before, which is null
                    // after releaseCache.
                    if (coinCount > 0) {
                        int l3 = j - coinCount;
                        coinIds = new short[coinCount];
                        coinX = new short[coinCount];
                        coinY = new short[coinCount];
                        System.arraycopy(animFramesW, l3, coinIds, 0, coinCount);
                        System.arraycopy(animFramesX, l3, coinX, 0, coinCount);
                        System.arraycopy(animFramesY, l3, coinY, 0, coinCount);
                    }
                }

                break;

            case 5:
                blockXs = new short[j];
                blockYs = new short[j];
                blockAttrs = new int[j];
                cellI = new short[j];
                cellJ = new short[j];
                for (int i3 = 0; i3 < j; i3++) {
                    blockXs[i3] = (short)xs[i3];
                    blockYs[i3] = (short)ys[i3];
                    int l1 = readBits(3);
                    int j3 = readBits(3);
                    int l3 = readBits(3);
                    int j4 = readBits(3);
                    // The four 3-bit fields are packed as j4 in bits 11 to 13, l1 in bits 6 to 8,
                    // j3 in bits 3 to 5 and l3 in bits 0 to 2, which leaves bits 9 and 10 empty.
                    blockAttrs[i3] = j4 << 11 | l1 << 6 | j3 << 3 | l3;
                    // Block i uses animation slot 80 + i. The same slot is then read back for its
                    // hit box, so the order of these two calls matters.
                    startAnimation(80 + i3, 0xc00, 4);
                    getAnimBounds(sprites2, 80 + i3, xs[i3], ys[i3], 0, hitBox);
                    setFlagsInRegion(0x2000, hitBox[0], hitBox[1], hitBox[2], hitBox[3], true);
                    cellJ[i3] = 0;
                    cellI[i3] = 0;
                }

                break;

            case 7:
                extraCount = j;
                // The fixed arrays hold 11 entries, so a section count over 11 throws
                // ArrayIndexOutOfBoundsException.
                for (int i1 = 0; i1 < extraCount; i1++) {
                    enemyAlive[i1] = (short)(readBits(4) - 1);
                    floatingX[i1] = (short)xs[i1];
                    enemyTimers[i1] = (short)ys[i1];
                    int k3 = tileIndexAt(xs[i1], ys[i1]);
                    itemSlots[i1] = (short)k3;
                    cellFlags2[k3] |= 0x8000;
                }

                break;

            case 9:
                pathLength += j;
                animFramesHandle = new short[j];
                animFramesFlip = new short[j];
                animFramesDelay = new short[j];
                cellL = new short[j];
                cellFlags = new int[j];
                cellN = new int[j];
                for (int l2 = 0; l2 < j; l2++) {
                    int i4 = readBits(5);
                    int k4 = readBits(2);
                    // The 2-bit selector picks one of four characters, and each is used as its
                    // numeric code. cellTotal 0 and 2 use effectBase instead.
                    cellL[l2] = (short)"!\"\u001e\u001f".charAt(k4);
                    if (cellTotal == 0 || cellTotal == 2)
                        cellL[l2] = effectBase[k4];
                    int l4 = readBits(10);
                    int i5 = readBits(10);
                    animFramesHandle[l2] = (short)xs[l2];
                    animFramesFlip[l2] = (short)ys[l2];
                    // The packed word holds i5 in bits 17 and up, l4 in bits 7 to 16, i4 in bits 2
                    // to 6 and k4 in bits 0 and 1.
                    cellFlags[l2] = i5 << 17 | l4 << 7 | i4 << 2 | k4;
                    // The two 10-bit values are summed and scaled by 100, so for example 3 and 5
                    // give 800.
                    cellN[l2] = (l4 * 100 + i5 * 100);
                }

                break;

            case 10:
                bubbleX = new short[j];
                bubbleY = new short[j];
                bubbleFlags = new short[j];
                cellIndex = new short[j];
                if (cellTotal == 1) {
                    keyCodeA = (short)-34;
                    keyCodeB = (short)-35;
                    startAnimation(-keyCodeB, 0x1000, 5);
                    startAnimation(-keyCodeA, 0x1000, 4);
                } else {
                    keyCodeA = 49;
                    keyCodeB = 48;
                }
                for (int j3 = 0; j3 < j; j3++) {
                    bubbleX[j3] = (short)xs[j3];
                    bubbleY[j3] = (short)ys[j3];
                    // Bit 0x400 is always set on top of the 5-bit value.
                    bubbleFlags[j3] = (short)(readBits(5) | 0x400);
                    int k5 = tileIndexAt(xs[j3], ys[j3]);
                    cellFlags2[k5] |= 0x80000;
                    cellIndex[j3] = (short)k5;
                }

                break;

            case 12:
                blockX = new short[j];
                dialogText = new short[j];
                dialogCodes = new short[j];
                soundBuffer = new byte[j];
                for (int k3 = 0; k3 < j; k3++) {
                    blockX[k3] = (short)xs[k3];
                    dialogText[k3] = (short)ys[k3];
                    int j5 = readBits(1) == 1 ? 1 : 0;
                    int l5 = readBits(3);
                    soundBuffer[k3] = (byte)(readBits(4) - 1);
                    dialogCodes[k3] = (short)((j5!=0?1:0) | l5 << 3);
                    // The frame is 3 when the flag is set and 1 when it is clear, minus 1 when l5
                    // is 0, so it is always between 0 and 3.
                    startAnimation(65 + k3, 0xc00, (j5!=0?3:1) - (l5 == 0 ? 1 : 0));
                    getAnimBounds(sprites2, 65 + k3, xs[k3], ys[k3], 0, hitBox);
                    setFlagsInRegion(l5 != 0 ? 0x20000 : 0x10000, hitBox[0], hitBox[1], hitBox[2], hitBox[3], true);
                }

                break;

            case 14:
                // The exit point is the middle entry, so with j equal to 0 this throws
                // ArrayIndexOutOfBoundsException.
                exitX = xs[j >> 1];
                exitY = ys[j >> 1];
                for (int l3 = 0; l3 < j; l3++) {
                    int a = tileIndexAt(xs[l3], ys[l3]);
                    cellFlags2[a] |= 0x1000000;
                    // The value is read once per entry, and only the last one read is kept.
                    bonusKind = readBits(5);
                }

                break;

            case 16:
                iconSprites2 = loadSprites(0x040c);
                loadAnimation(1024);
                badgeX = new short[j];
                badgeY = new short[j];
                for (int i4 = 0; i4 < j; i4++) {
                    badgeX[i4] = (short)xs[i4];
                    // The badge is drawn half of a 22-unit tile above its anchor, but its hit box
                    // uses the unshifted position.
                    badgeY[i4] = (short)(ys[i4] - 11);
                    startAnimation(90 + i4, 1024, 0);
                    getAnimBounds(iconSprites2, 90 + i4, xs[i4], ys[i4], 0, hitBox);
                    setFlagsInRegion(0x800000, hitBox[0], hitBox[1], hitBox[2], hitBox[3], true);
                }

                break;

            case 17:
                for (int j4 = 0; j4 < j; j4++) {
                    int a = tileIndexAt(xs[j4], ys[j4]);
                    for (int k4 = 0; k4 < 10; k4++)
                        cellFlags2[a] |= readBits(1)==1?1<<k4:0;

                    if (readBits(1) == 1) {
                        startX = xs[j4];
                        startY = ys[j4];
                    }
                    if (readBits(1) == 1) {
                        cellFlags2[a] |= 0x400000;
                        // The tile below is flagged as well, and no bounds check is made here.
                        cellFlags2[a + mapWidth2] |= 0x400000;
                        hintX = xs[j4];
                        hintY = ys[j4] + 22;
                    }
                }
                
                break;

            case 18:
            {
                pathLength += j;
                delayedIds = new short[j];
                delayedX = new short[j];
                delayedY = new short[j];
                for (int i5 = 0; i5 < j; i5++) {
                    int k5 = readBits(1) == 1 ? 1 : 0;
                    int i6 = readBits(1) == 1 ? 1 : 0;
                    int j5 = readBits(1) == 1 ? 1 : 0;
                    if (cellTotal == 1) {
                        int a;
                        if (i6 != 0)
                            a = k5 != 0 ? 6 : 9;
                        else if (j5 != 0)
                            a = k5 != 0 ? 8 : 11;
                        else
                            a = k5 != 0 ? 7 : 10;
                        delayedIds[i5] = (short)-(30 + a);
                        startAnimation(-delayedIds[i5], 0x1000, a);
                        pathLength += fillAnimSprites(emptyFrames, -delayedIds[i5], 0) - 1;
                    } else {
                        delayedIds[i5] = (short)(k5 != 0 ? 105 : 106);
                    }
                    delayedX[i5] = (short)xs[i5];
                    delayedY[i5] = (short)ys[i5];
                    int a = tileIndexAt(xs[i5], ys[i5]);
                    int blank = 0x80 | (k5 != 0 ? 0x400 : 0x800);
                    cellFlags2[a] |= blank;
                    
                    // The tile below is marked only when it is inside the map and the i6 bit is
                    // clear. The tile above gets only 0x80, and index 0 is left out because the
                    // check is > 0.
                    if (a + mapWidth2 < cellFlags2.length  && i6 == 0)
                        cellFlags2[a + mapWidth2] |= blank;
                    if (a - mapWidth2 > 0)
                        cellFlags2[a - mapWidth2] |= 0x80;
                    
                }
                break;
            }
            case 22:
                for (int k5 = 0; k5 < j; k5++) {
                    int l5 = readBits(3);
                    int a = tileIndexAt(xs[k5], ys[k5]);
                    if(k5 == 0) {
                        // The exit ids are 209 plus twice the 3-bit value, so the even ids run
                        // from 209 to 223. Level 2 moves the second exit up by a further 2.
                        exitCellA = 209 + (l5 << 1);
                        cellFlags2[a] |= 0x8000000;
                    } else {
                        exitCellB = 209 + (l5 << 1);
                        cellFlags2[a] |= 0x10000000;
                        if(currentLevel == 2)
                            exitCellB += 2;
                    }
                }
                break;
        }
    }
}
