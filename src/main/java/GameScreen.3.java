import app.graphics.Sprite;
import app.graphics.TileGameCanvas;
import java.util.Random;

public final class GameScreen extends TileGameCanvas
{
	static final Random random = new Random();
	static CasinoRoyale midlet;
	static boolean active;
	static int phase;
	static int combo;
	static int bounceCount;
	public static int score2;
	static int loadingPhase;
	static int animationTimer;
	static int screenId;
	static int mapWidth;
	static int mapHeight;
	static int backgroundType;
	static int bonusTimer2;
	static boolean ready;
	static int abilityTimer2;
	static int currentLevel = -1;
	static int transitionTimer;
	static int currentAction;
	static boolean isCharging;
	static boolean hasJumped;
	static boolean hintShown;
	static boolean buyMode;
	static boolean crouching;
	static boolean fireHeld;
	static boolean downHeld;
	static boolean bonusActive;
	static boolean bonusActive2;
	static boolean hasKey;
	static boolean animating;
	static boolean cutsceneActive;
	static boolean hasEffects;
	static boolean busy;
	static boolean canStand;
	static int collisionMask;
	static int bonusTimer;
	static int collisionMask3;
	static int tileIndex;
	static int playerX;
	static int playerY;
	static int velocityY;
	static boolean facingRight;
	static int velocityX = 0;
	static int animFrame;
	static int cameraX3;
	static boolean demoMode;
	static boolean attacking;
	static int fadeTimer;
	static int activeTool = -1;
	static int enemyIndexA;
	static int comboTimer2;
	static int enemyIndexC = -1;
	static int cacheDirty;
	static int fallStartY;
	static int targetX;
	static int baseHeight;
	static int heldKeys2;
	static int arcRadius;
	static int playerState;
	static int combatState;
	static int cooldown;
	static int cursorIndex;
	static int comboTimer;
	static final int[] drawQueue = new int[4];
	static int drawCount2;
	static int musicVolume;
	static int charIndex;
	static int ceilingTimer;
	static boolean invulnerable;
	static int grabbedIndex;
	static int hitCount;
	static int focusActor;
	static int carriedIndex = -1;
	static boolean dirty2;
	static int angle;
	static int hitIndex;
	static int downloadProgress;
	static int downloadTotal;
	static int difficulty = 1;
	static int abilityTimer;
	static final byte[] counters = new byte[4];
	static short[] actorAnimIds = new short[9];
	static int activeCount;
	static byte[] actorKind;
	static int[] actorX;
	static int[] actorY;
	static byte[] unitOrder;
	static byte[] actorState;
	static int[] actorFlags;
	static boolean bossActive;
	static Sprite[] sprites2;
	static int checkpointCount;
	static int checkpointIndex;
	public static int[] checkpointX = new int[4];
	public static int[] alphaTable = new int[4];
	static int activeSprite = -1;
	static int columnPending = -1;
	public static int bonusValue;
	public static int bonusTimer4;
	public static final short[] abilityCharges = new short[12];
	public static int abilityDelay;
	public static int abilityStep;
	static int pendingSlot;
	static boolean hasDoneBonus;
	static boolean bossSpawned;
	public static int cursorX;
	public static boolean easyMode;
	static boolean markerActive;
	public static int[] cellFlags;
	static short[] cellA;
	static short[] cellB;
	static short[] cellC;
	static short[] cellD;
	static short[] cellE;
	static short[] cellF;
	static short[] blockXs;
	static short[] blockYs;
	static int[] blockAttrs;
	static short[] blockX;
	static short[] dialogText;
	static short[] dialogCodes;
	static short[] entryStates;
	static int controlMask;
	static final int[] hitBox = new int[4];

	public final void updateVerticalMotion()
	{
		if (abilityTimer <= 0 && focusActor < 0 && playerState != 17)
		{
			if ((hintShown || buyMode) && combatState == 8)
			{
				combatState = 0;
				setAction(72);
				bossActive = true;
				return;
			}

			if (buyMode && animFrame != 1)
			{
				if (velocityY <= 0 && facingRight)
				{
					setAction(0);

					// 3328 is 13 pixels in the 8-bit fixed-point scale used for positions.
					velocityY = 3328;
				}

				facingRight = true;
			}
			else if (hintShown && animFrame != -1)
			{
				if (velocityY >= 0 && !facingRight)
				{
					setAction(0);

					velocityY = -3328;
				}

				facingRight = false;
			}
		}
	}

	public void checkDeathFall()
	{
		// Collision bit 8388608 marks the tile that triggers the spin, and the spin only starts
		// when no actor is found by findNearest(44).
		if ((collisionMask & 8388608) != 0)
		{
			if ((hasKey || animating || currentAction == 1) && playerState == 0)
			{
				if (findNearest(44) < 0)
				{
					bonusValue = 2;
					bonusTimer4 = 0;

					startSpin();

					if (currentLevel == 5)
					{
						cursorX = 291;
					}
					else
					{
						cursorX = 294;
					}

					hasKey = false;
					bonusActive = false;
				}
			}
			else
			{
				showMessage(16384, 196, 128);
			}
		}
	}

	public final void checkItemCollisions(int x, int y)
	{
		if ((collisionMask & 131072) != 0 && (bonusActive || hasKey))
		{
			for (int i = 0; blockX != null && i < blockX.length; i++)
			{
				drawSpriteEntry(sprites2, 65 + i, blockX[i], dialogText[i], 0, hitBox);

				if (contains(x, y, hitBox))
				{
					// Bit 0 of a dialog code marks the item as collected or open, bit 1 marks it
					// as touched, and bits 3 and up hold its kind. Kind k needs a charge in
					// abilityCharges[k + 4].
					int kind = dialogCodes[i] >> 3;

					if ((dialogCodes[i] & 0x1) != 0)
					{
						alignToGround(x);
						setAction(40);
					}
					else if (kind >= 2 && abilityCharges[kind - 2 + 6] > 0)
					{
						dialogCodes[i] |= 2;

						bonusActive = false;
					}
					else if (kind == 1)
					{
						if (grabbedIndex < 0 && activeTool < 0)
						{
							bonusValue = 0;
							bonusTimer4 = i;

							startSpin();

							cursorX = 293;
							hasKey = false;
						}
					}
					else if (!hasKey && kind != 0)
					{
						showMessage(512, 110, 121);

						// For example kind 3 sets pendingSlot 2 and abilityStep 5.
						pendingSlot = kind - 2 + 1;
						abilityDelay = 2000;
						abilityStep = 4 + (kind - 2);

						bonusActive = false;
					}

					// Only the first overlapping item is handled per call.
					return;
				}
			}
		}

		if ((collisionMask & 65536) != 0 && bonusActive)
		{
			for (int i = 0; blockX != null && i < blockX.length; i++)
			{
				drawSpriteEntry(sprites2, 65 + i, blockX[i], dialogText[i], 0, hitBox);

				if (contains(x, y, hitBox))
				{
					if ((dialogCodes[i] & 0x1) != 0)
					{
						if (!bossSpawned)
						{
							alignToGround(x);

							setAction(40);
						}
					}
					else
					{
						dialogCodes[i] |= 2;
					}

					bonusActive = false;
				}
			}
		}
	}

	public final void checkEnemyCollisions(int x, int y)
	{
		if (playerState != 17 && (collisionMask & 8192) != 0)
		{
			showMessage(128, 114, 123);

			if (bonusActive || hasKey || (currentAction == 27 && playerState == 0))
			{
				for (int i = 0; blockXs != null && i < blockXs.length; i++)
				{
					if (drawSpritesInArea(x, y, blockXs[i], blockYs[i], 66, 66) && (blockAttrs[i] & 1024) == 0)
					{
						// Bits 11 and up hold the block kind: 0 is entered freely, 1 starts the
						// spin, and 2 or more needs a charge in abilityCharges[kind + 4].
						int i3 = blockAttrs[i] >> 11;

						if (bonusActive && (i3 == 0 || (i3 >= 2 && abilityCharges[(i3 - 2) + 6] > 0)))
						{
							getSpriteTop(i);
						}
						else if (i3 == 1)
						{
							if (grabbedIndex < 0 && activeTool < 0)
							{
								bonusValue = 1;
								bonusTimer4 = i;

								startSpin();

								cursorX = 292;
								hasKey = false;
							}
						}
						else if (bonusActive)
						{
							abilityDelay = 2000;
							abilityStep = 4 + (i3 - 2);
						}

						bonusActive = false;
						return;
					}
				}
			}
		}
		else if (playerState == 17 && columnPending == -1 && (bonusActive || bonusActive2))
		{
			// Moving down needs a place above 0, and moving up needs a place below checkpointCount
			// - 1; at either end the current block is marked used (bit 1024) and the column is
			// left.
			if ((bonusActive2 && checkpointIndex > 0) || (bonusActive && checkpointIndex < checkpointCount - 1))
			{
				playerState = bonusActive2 ? 19 : 18;
				transitionTimer = 1000;
				setEntityState((short) (bonusActive2 ? 2 : 1));
			}
			else
			{
				blockAttrs[alphaTable[checkpointIndex]] |= 1024;
				columnPending = 1;
			}
		}
		else if ((fireHeld || downHeld) && playerState == 17)
		{
			facingRight = downHeld;
		}
	}

	public void getSpriteTop(int i)
	{
		blockAttrs[i] |= 1024;
		columnPending = 0;

		setAction(2);

		playerState = 17;

		// blockAttrs packs the group id (bits 0-2), this block's place in the group (bits 3-5) and
		// the group size (bits 6-8). For example 0x5A gives group 2, place 3 and size 1.
		checkpointIndex = (blockAttrs[i] >> 3) & 7;

		// The group table is only rebuilt when a different group is entered; re-entering the same
		// group keeps the earlier offsets.
		if(GameScreen.activeSprite != (blockAttrs[i] & 7))
		{
			checkpointCount = (blockAttrs[i] >> 6) & 7;
			activeSprite = blockAttrs[i] & 7;

			// The offset keeps the player's height above each block the same as above the block
			// that was touched, so moving between blocks keeps that distance.
			int offset = (playerY >> 8) - blockYs[i];

			// Collect every block of the same group, indexed by its position in the group
			for (int j = 0; j < blockAttrs.length; j++)
			{
				if ((blockAttrs[j] & 7) == activeSprite)
				{
					// (attr & 63) >> 3 is the place in the group, so alphaTable maps a place to a
					// block index. Places above 3 would go past the 4-entry tables.
					alphaTable[((blockAttrs[j] & 63) >> 3)] = j;
					checkpointX[((blockAttrs[j] & 63) >> 3)] = blockYs[j] + offset;
				}
			}
		}
	}

	public final void handleDirectionInput(int x, int y)
	{
		if (playerState != 17 && playerState != 15)
		{
			if (playerState == 9)
			{
				if ((fireHeld && !facingRight) || (downHeld && facingRight))
				{
					velocityY = (facingRight ? 64 : -64);

					setAction(48);
				}
				else if (fireHeld || downHeld)
				{
					facingRight = !facingRight;
				}
			}
			else if (bonusActive)
			{
				if (velocityX < 0)
				{
					return;
				}

				if ((collisionMask & 32) != 0)
				{
					setAction(55);

					performAction(x, y);
				}
				else if ((collisionMask & 1) == 0)
				{
					if ((collisionMask & 256) != 0)
					{
						setAction(46);
					}
					else
					{
						velocityY = (facingRight ? 64 : -64);

						setAction(48);
					}
				}
			}
			else if (currentAction == 49)
			{
				facingRight = false;
				velocityY = -64;

				setAction(48);
			}
			else if (currentAction == 51)
			{
				facingRight = true;
				velocityY = 64;

				setAction(48);
			}
		}
	}

	public final void handleCrouch(int x)
	{
		if (bonusActive && playerState != 17 && (bonusTimer & 32) == 0)
		{
			bonusTimer = neighborTileFlags(0, 0);

			if ((bonusTimer & 4) != 0)
			{
				if (bossSpawned)
				{
					return;
				}

				alignToGround(x);

				if (combatState == 4)
				{
					combatState = 0;
					bossActive = true;
				}

				setAction(40);

				bonusActive = false;
			}
		}
	}

	public final void handleClimbInput()
	{
		if (bonusActive2)
		{
			collisionMask3 = neighborTileFlags(0, 1);

			if((collisionMask3 & 24) != 0)
			{
				if( ((collisionMask3 & 8) != 0 && !facingRight) || ((collisionMask3 & 16) != 0 && facingRight) )
				{
					facingRight = !facingRight;
				}
				
				setAction(61);
				
				setYAt(playerX >> 8, facingRight ? -2 : 24, -1);
			}
			else
				setAction(4);
		}
	}

	public void handleSpecialAttack()
	{
		if (downloadTotal < 0 && screenId != 18)
		{
			if ((hasKey || crouching) && playerState != 17 && !attacking)
			{
				int i = findNearest(44);

				// The inner check repeats this condition, so it is always true here.
				if ((i <= -1 && abilityCharges[5] > 0))
				{
					if (i < 0 && abilityCharges[5] > 0)
					{
						if (combatState != 8 && hasKey)
						{
							setAction(16);

							if (difficulty != 4)
							{
								dirty2 = true;
							}
						}
						else if (combatState == 8 && abilityTimer <= 0)
						{
							setAction(22);
						}

						bossActive = true;
					}
				}
				else
				{
					velocityY = 0;
					combatState = 4;

					if (hasKey)
					{
						// Cycle through the action codes held in the string
						charIndex++;

						// The string is read as a list of action codes, so charIndex wraps at its
						// length.
						if (charIndex >= "! \"".length())
						{
							charIndex = 0;
						}

						setAction("! \"".charAt(charIndex));
					}

					bossActive = true;
				}
			}
		}
	}

	public final void handleGrab()
	{
		if (hasKey && abilityTimer == 0)
		{
			int i = findNearest(44);

			if (i > -1)
			{
				attacking = true;
				combatState = 4;
				cooldown = 1500;
				grabbedIndex = i;

				actorFlags[grabbedIndex] |= 268435456;

				setAction(38);
			}
			else if (abilityCharges[5] > 0)
			{
				difficulty = 1;
				combatState = 8;
				abilityTimer = 500;

				setAction(21);
			}

			bossActive = true;
		}
	}

	public void updateTileAction(int x, int y)
	{
		if ((cellFlags[tileIndex] & 4096) != 0)
		{
			int index = growShortArray(cellA, tileIndex);

			if (index == -1)
			{
				return;
			}

			// Bit 8 of the cell code gives the facing the player needs; the tile is ignored when
			// the facing does not match.
			if ((cellF[index] & 256) != 0 != facingRight)
			{
				return;
			}

			bossActive = true;

			// The cell code packs a target cell (bits 0-4) and a tool type (bits 5-7); only types
			// 0 to 3 are handled.
			int cell = cellF[index] & 31;
			int type = (cellF[index] & 224) >> 5;

			if (type >= 0 && type <= 3)
			{
				activeTool = type;

				fadeTimer = growShortArray(cellB, cell);

				if (fadeTimer == -1)
				{
					return;
				}

				boolean acted = false;

				if (type == 0)
				{
					showMessage(1, 102, 116);

					if (animating)
					{
						if (cellE[fadeTimer] > 0)
						{
							hitBox[2] = sprites2[cellE[fadeTimer]].spanWidth;
							hitBox[3] = sprites2[cellE[fadeTimer]].spanHeight;
						}
						else
						{
							hitBox[2] = 0;
							hitBox[3] = 0;
						}

						targetX = cellC[fadeTimer] + (hitBox[2] >> 1);
						baseHeight = cellD[fadeTimer] + (hitBox[3] >> 1);

						int abs = Math.abs(targetX - (playerX >> 8));
						int dy = ((playerY >> 8) - 62) - baseHeight;

						// arcRadius is the squared distance, with no square root; for example dx
						// 30 and dy 40 give 2500.
						arcRadius = abs * abs + dy * dy;
						heldKeys2 = playerX >> 8;

						setAction(55);

						playerState = 15;

						acted = true;
					}
				}

				if (type == 1)
				{
					showMessage(2, 107, 116);

					if (animating)
					{
						enemyIndexA = fadeTimer;
						cacheDirty = 0;
						fallStartY = cellD[enemyIndexA];
						combatState = 8;
						difficulty = 1;

						setAction(24);

						abilityTimer = 1500;
						acted = true;
					}
				}

				if (type == 2)
				{
					if (animating)
					{
						comboTimer2 = fadeTimer;
						cacheDirty = 85 * (facingRight ? 1 : -1);

						setAction(37);

						acted = true;
					}
				}

				if (type == 3)
				{
					showMessage(8192, 108, 116);

					if (animating)
					{
						enemyIndexC = fadeTimer;
						combatState = 8;
						difficulty = 1;

						setAction(22);

						abilityTimer = 1500;
						acted = true;
					}
				}

				if (acted)
				{
					// Tools other than 0 are used once: the flag is cleared on every tile linked
					// to the cell. Tool 0 counts only the first use.
					if (activeTool != 0)
					{
						actorAnimIds[5]++;
						activeTool = -1;

						bossActive = true;

						clearTileFlag(cell);

						screenId = 18;
						cameraX3 = score2;
					}
					else if (!hasDoneBonus)
					{
						hasDoneBonus = true;
						actorAnimIds[5]++;
					}

					animating = false;
					cutsceneActive = false;
				}
			}
		}
		else
		{
			int s = findNearest(44);

			if (s >= 0 && ((actorFlags[s] & 1) != 0) == facingRight && (actorState[s] == 1 || actorState[s] == 0) && !easyMode && actorKind[s] != 3 && actorKind[s] != 5 && actorKind[s] != 4)
			{
				activeTool = 100;

				if (animating)
				{
					actorAnimIds[5]++;

					// The chance is (13 + 7 × counters[3]) out of 128; for example with
					// counters[3] = 2 that is 27/128.
					if ((random.nextInt() & 0x7f) < 13 + counters[3] * 7)
					{
						actorX[s] = playerX + ((facingRight ? 22 : -22) << 8);
						grabbedIndex = s;

						setAction(31);
					}
					else
					{
						setAction(75);
						carriedIndex = s;

						applyState(-1, 4, s);

						actorState[s] = 10;
						actorX[s] = playerX + ((facingRight ? 19 : -19) << 8);

						ceilingTimer = 3;
						grabbedIndex = s;

						beginSpecial();
					}

					animating = false;
					cutsceneActive = false;
				}
			}
		}
	}

	public static void clearTileFlag(int tile)
	{
		for (int i = 0; i < cellF.length; i++)
		{
			if ((cellF[i] & 31) == tile)
			{
				short index = cellA[i];

				cellFlags[index] &= ~4096;
			}
		}
	}

	/**
	 * Despite its name this only searches: it returns the first index equal to value, or -1, and
	 * never changes the array.
	 */
	public static int growShortArray(short[] values, int value)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == value)
			{
				return i;
			}
		}

		return -1;
	}

	public final void throwItem()
	{
		if ((hasKey || crouching) && abilityCharges[5] > 0 && abilityTimer <= 0)
		{
			// The angle picks the throw action: within ±26 it is straight, -27 or below uses
			// action 24, and 27 or above uses action 23.
			if (angle < 27 && angle > -27)
			{
				setAction(22);
			}
			else if (angle <= -27)
			{
				setAction(24);
			}
			else
			{
				setAction(23);
			}

			abilityTimer = 1500;
			combatState = 8;
			difficulty = 4;

			if (hitIndex > -1)
			{
				attack(0, hitIndex, false);
			}
			else if (downloadProgress > -1)
			{
				setKeyState(downloadProgress, true);
			}
		}
	}

	public void pickNearestEnemy()
	{
		int x = playerX >> 8;
		// The vertical reference sits 10 pixels above the feet when playerState is 5, and 40
		// otherwise.
		int y = (playerY >> 8) - (playerState == 5 ? 10 : 40);
		int best = 0;
		byte bestIndex = -1;
		
		for (int i = 0; i < activeCount; i++)
		{
			byte unit = unitOrder[i];
			
			if ((actorFlags[unit] & 16384) == 0 && actorState[unit] != 7 && actorState[unit] != 8 && inView(getScreenCoords(unit)))
			{
				if ((!facingRight || actorX[unit] >= playerX) && (facingRight || actorX[unit] <= playerX))
				{
					int ay = actorY[unit] >> 8;

					// A target counts only when its feet are from 0 to 59 pixels below the
					// reference height.
					if(ay - 60 < y && ay >= y)
					{
						int abs = Math.abs(playerX - actorX[unit]);

						// best == 0 means nothing found yet, so a target at exactly the same x can
						// be replaced by a later one.
						if (best == 0 || abs < best)
						{
							best = abs;
							bestIndex = unit;
						}
					}
				}
			}
		}

		if (bestIndex > -1 && findPathStep(x, actorX[bestIndex] >> 8, y) == -1)
		{
			attack(0, bestIndex, false);
		}
	}

	public void updateEnemyHits(int power)
	{
		int x = playerX >> 8;
		int y = playerY >> 8;

		for (int i = 0; i < activeCount; i++)
		{
			byte unit = unitOrder[i];
			int ux = actorX[unit] >> 8;

			if (Math.abs(y - (actorY[unit] >> 8)) <= 22)
			{
				// The hit zone is 44 pixels ahead of the player and within 22 pixels vertically;
				// positions are shifted right by 8 to get pixels.
				if ((facingRight && ux >= x && ux - x < 44) || (!facingRight && x >= ux && x - ux < 44))
				{
					if (ceilingTimer < 0)
					{
						comboTimer = 1000;
						hitCount++;
					}

					startAttack(power, unit);
				}
			}
		}
	}

	public final void cycleAbility(boolean forward)
	{
		if ((cutsceneActive && abilityCharges[5] > 0) || forward)
		{
			combatState = 8;

			// Step to the next ability that still has charges
			do
			{
				difficulty++;

				if (difficulty > 4)
				{
					difficulty = 1;
				}
			}
			while (difficulty >= 1 && difficulty <= 4 && abilityCharges[difficulty] == 0);

			if (playerState == 5)
			{
			}

			if (playerState == 4)
			{
				if (velocityX < 0)
				{
					setAction(64);
				}
				else if (velocityX > 0)
				{
					setAction(67);
				}
			}
			else
			{
				boolean idle = playerState == 0 || playerState == 1;

				if (difficulty <= 4 && difficulty >= 1)
				{
					if (idle && !forward)
					{
						setAction(16);
					}
				}
				else
				{
					difficulty = 1;
					combatState = 0;

					if (idle)
					{
						setAction(72);
					}
				}
			}

			cutsceneActive = false;
		}
	}

	public final void updateInputState(int keys)
	{
		if(invulnerable)
			return;
		
		// Advance through the expected key sequence, or reset it on a wrong key
		if (ceilingTimer > 0 && currentAction != 0)
		{
			if (currentAction == drawQueue[musicVolume] || (musicVolume == drawCount2 - 1 && currentAction == 27))
			{
				cursorIndex = 1200;
				currentAction = 0;
				musicVolume++;

				if (musicVolume == drawCount2)
				{
					beginLink();
				}
			}
			else if (musicVolume > 0)
			{
				clearSelection();
				releaseItem();
			}
		}
		
		// These flags are rebuilt from currentAction every call, so each lasts one update only.
		bonusActive = currentAction == 1;
		bonusActive2 = currentAction == 6;
		fireHeld = currentAction == 2;
		downHeld = currentAction == 5;
		hasKey = currentAction == 8;
		
		cutsceneActive = currentAction == 48 || currentAction == 35 || currentAction == 27;
		animating = currentAction == 35 || currentAction == 27;
		hasEffects = currentAction == 29;

		// Each direction accepts either of two key bits, so two inputs map to the same flag.
		isCharging = (keys & 0x40002) != 0;
		hasJumped = (keys & 0x1000040) != 0;
		hintShown = (keys & 0x100004) != 0;
		buyMode = (keys & 0x400020) != 0;

		if((isCharging || hasJumped || hintShown || buyMode))
		{
			crouching = false;
		}
		else
		{
			// Crouching is only set when no direction flag is active.
			crouching = (keys & 0x200100) != 0;
		}
		canStand = (keys & 0x500024) == 0;
		busy = (keys & 0x1040042) == 0;
		
		// In playerState 4 the pressed direction is taken relative to the sign of velocityX, so
		// left and right swap when moving backwards.
		if (playerState == 4)
		{
			boolean negative = velocityX < 0;

			if (isCharging && negative)
			{
				if (facingRight == negative)
				{
					buyMode = true;
				}
				else
				{
					hintShown = true;
				}

				canStand = false;
			}
			else if (hasJumped)
			{
				if (facingRight == negative)
				{
					hintShown = true;
				}
				else
				{
					buyMode = true;
				}

				canStand = false;
			}
		}
	}

	public void applyControlMask()
	{
		boolean allowed = true;
		boolean ignore = false;
		
		// controlMask packs the conditions: bit 0, an entry id (bits 1-5),
		// an item group (bits 6-8) and a required count (bits 9-13)
		if (!demoMode && playerState != 3)
		{
			if ((controlMask & 1) != 0)
			{
				// With bit 0 set, collision bit 4194304 is required; without it allowed drops, but
				// ignore lets the later checks still run.
				if ((collisionMask & 4194304) == 0)
				{
					allowed = false;
				}
				
				ignore = true;
			}
			
			int id = (controlMask >> 1) & 31;
			
			if ((allowed || ignore) && id > 0)
			{
				for (int i = 0; entryStates != null && i < entryStates.length; i++)
				{
					if (entryStates[i] == id && (actorFlags[i] & 16384) == 0)
					{
						allowed = false;
						// Setting i to the length ends the loop after the first live actor whose
						// entry state matches the id.
						i = entryStates.length;
						ignore = false;
					}
				}
			}
			
			int group = (controlMask >> 6) & 7;
			
			if ((allowed || ignore) && group > 0)
			{
				ignore = false;

				for (int i = 0; dialogCodes != null && i < dialogCodes.length; i++)
				{
					// A group counts as done only when every block code of that group (code >> 3)
					// has bit 0 set; one unset block blocks the reset.
					if ((dialogCodes[i] >> 3) == group && (dialogCodes[i] & 1) == 0)
					{
						allowed = false;
						i = dialogCodes.length;
					}
				}
			}

			int cost = (controlMask >> 9) & 31;
			
			// The count in bits 9-13 is compared with abilityCharges[10]; for example a mask value
			// of 3 << 9 needs at least 3 charges.
			if ((allowed || ignore) && cost > 0 && abilityCharges[10] < cost)
			{
				allowed = false;
				ignore = false;
			}

			// Any charge left in abilityCharges[11] always blocks the reset.
			if ((allowed || ignore) && abilityCharges[11] > 0)
			{
				allowed = false;
				ignore = false;
			}

			// markerActive keeps the cue from repeating every frame while the condition holds.
			if (ignore && !markerActive)
			{
				playCue(4, 1029, 0);

				markerActive = true;
			}

			if (allowed)
			{
				resetLevel(true);
			}
		}
	}
}
