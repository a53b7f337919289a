// Player and actor movement, targeting, collision handling and stage transitions.
public final class GameScreen extends TileGameCanvas {
	
	
	static CasinoRoyale game;
	static boolean active;
	static int difficulty2;
	public static int score2;
	static int frameDelta;
	static int combo ;
	static int screenId ;
	static int flags ;
	static int phase ;
	
	static int bonusTimer5;
	static int bounceCount;
	static boolean isCrouched;
	static boolean finished;
	static int shakeTimer;
	static int currentLevel= -1;
	
	static int transitionTimer;
	static boolean hasJumped ;
	static boolean buyMode ;
	static boolean crouching;
	static boolean fireHeld;
	static boolean downHeld;
	static boolean bonusActive;
	static boolean bonusActive2;
	static int collisionMask;
	static int bonusTimer;
	static int collisionMask3;
	static int colCount;
	static int playerX ;
	static int playerY ;
	static int animState2;
	static int cameraX2;
	static int climbSpeed;
	static int velocityY;
	static int fallSpeed;
	static int actionTimer;
	static int airborneTicks;
	static boolean facingRight ;
	static int  velocityX = 0;
	static int animFrame;
	static int cooldown2;
	static boolean demoMode ;
	static boolean attacking;
	static boolean busy2;
	static int actionId ;
	static int targetX;
	static int baseHeight;
	static int heldKeys2;
	static int arcRadius;
	static int playerState;
	static int bonusTimer2 = 0;
	static int combatState;
	static boolean bouncing;	
	static int focusActor; 
	static int carriedIndex = -1;
	public static int attackCooldown;
	GameState renderer = new GameState(this);
	static int bannerIndex; 
	static int goldMax = 100;
	
	static int deathCount = 0;
	static int activeCount, anchorY, anchorX;
	static boolean facingRight2 ;
	static byte[] actorKind;
	static int[] actorX, actorY;
	static byte[] actorSubType, unitOrder, actorState;
	static int[] actorFlags;
	static boolean bossActive;
  static int mapWidth, mapHeight;
  static public boolean easyMode;
public static int [] cellFlags2;
private static int mapWidth2;
private static int mapHeight2;

  public final boolean seekTarget()
	{
		focusActor = -1;
		// The cooldown is only decremented while non-negative, so it bottoms out at the first
		// value below zero instead of running down without limit.
		GameScreen.attackCooldown -= GameScreen.attackCooldown < 0 ? 0 : GameScreen.frameDelta;
		if ( playerState == 5 || playerState == 0)
		{
			if (!GameScreen.attacking)
				for ( int idx = 0; idx < activeCount; idx++ )
				{
					byte unit = unitOrder[ idx ];
					if (actorKind[unit] != 5
						&& !((( actorFlags[ unit ] & 1 ) != 0) ^ (actorX[ unit ] < GameScreen.playerX))
						&& ( actorFlags[ unit ] & 4) != 0 	&& actorY[ unit ] == GameScreen.playerY
						&& intersects(getScreenCoords( -1 ), getScreenCoords( unit ) ) )
					{
						focusActor = unit;
						return true;
					}
				}
			return  false;
		}   
		if (playerState == 1 || playerState == 6)
		{
			for ( int idx = 0; idx < activeCount; idx++ )
			{
				byte unit = unitOrder[ idx ];
				// States 7 and 8 are excluded here and in findNearest, so actors in those states
				// can never be focused or picked up.
				if ( actorState[ unit ] != 7 && actorState[ unit ] != 8
					&& actorKind[ unit ] != 5
					&& ( !(facingRight ^ actorX[unit] > GameScreen.playerX)
					   || ( ( actorX[unit] < animState2 ^ actorX[unit] < GameScreen.playerX )  && actorY[unit] == GameScreen.playerY ) )
						&& (intersects(getScreenCoords( -1 ), getScreenCoords( unit ) ) ||
						   (   ( actorX[unit] < animState2 ^ actorX[unit] < GameScreen.playerX )  && actorY[unit] == GameScreen.playerY )) )
				 	{
					focusActor = unit;
					// Pickup requires state 1, a kind other than 3 or 4, easy mode off and nothing
					// already carried; carriedIndex below zero means empty hands.
					if ( GameScreen.playerState == 1 && actorKind[unit] != 3 && actorKind[unit] != 4 && !easyMode &&  carriedIndex < 0 && facingRight ^ (( actorFlags[unit] & 1) != 0) 
							)
						if ( actorY[unit] == GameScreen.playerY )
							if ( attackCooldown <= 0 && rollChance() > 0 )
							{
								// pick the actor up and carry it in front of the player
								attackCooldown = 1000;
								carriedIndex = unit;
								setAction( 75 );
								applyState( -1, 4, unit);
								actorState[unit] = 10;
								// 4864 is 19 << 8, which holds the carried actor 19 pixels ahead
								// of the player in fixed point.
								actorX[unit] = GameScreen.playerX + (facingRight ? 4864 : -4864);
								return true;
							}
							else
							{
								// A running cooldown is left as it is; only an expired one is
								// reset to 1000.
								attackCooldown = attackCooldown <= 0 ? 1000 : attackCooldown;
								// Positions are fixed point with 8 fraction bits, so 17 << 8 puts
								// the player 17 pixels behind the actor, for example actor at 5000
								// facing right gives 5000 - 4352 = 648.
								GameScreen.playerX = actorX[unit] + (( facingRight ? -1 : 1 )*17 << 8);
								setAction( GameScreen.playerState == 1 ? 2 : 4 );
								return true;
							}
						else if (playerY < actorY[unit])
						{
							// No shift is applied here, so this nudge is 22 subpixels, under one
							// pixel, unlike the 17 << 8 offsets above.
							actorX[unit] += (facingRight ? 2 : -2) * 11;
							return false; 
						}
					GameScreen.playerX = actorX[unit] + (( facingRight ? -1 : 1 )*17 << 8);
					setAction( playerState == 1 ? 2 : 4 );
					return true;
				}
			}
		}
		
		if (GameScreen.playerState == 2 || GameScreen.playerState == 3)
		{
			for ( int idx = 0; idx < activeCount; idx++ )
			{
				byte unit = unitOrder[ idx ];
				if (actorState[ unit ] != 7)
				{
					if ( actorKind[ unit ] != 5
						&&  intersects(getScreenCoords( -1 ), getScreenCoords( unit ) )
							&& ! (facingRight ^ actorX[unit] > GameScreen.playerX)
							)
					{
						focusActor = unit;
						playerX =  actorX[unit] + (( actorX[unit] > GameScreen.playerX ? -1:1 )*17 << 8);	
						setAction( 47 );
	
						// In state 3 the attack only fires when the vertical gap to actionTimer
						// exceeds 44 pixels, 44 << 8 in fixed point.
						if ( playerState == 3 && actionTimer > 0 && Math.abs( actionTimer-actorY[unit] ) > 44 << 8 )
						{	
								playerX =  actorX[unit];
								attack( 3, unit, true);
						}
						
						return true;
					}
				}
			}
		}
		return  false;
	}

	public final boolean handleMove(int x, int y) {
		boolean success = true;
		if ((GameScreen.collisionMask & 2) != 0)
		{	
			// Flag bit 2 pushes the player one 22-pixel tile back against the facing direction and
			// counts as handled.
			playerX += (facingRight ? -22 : 22) << 8;
			return success;
		}
		else if ( ((GameScreen.collisionMask3 & 0x400) != 0 && !facingRight)
				|| ((GameScreen.collisionMask3 & 0x800) != 0  && facingRight) )
		{
			setAction(65);
			moveSprite(x, y, false);
		}
		else
		if (( (GameScreen.collisionMask & 0x400) != 0 && facingRight)
				|| ((GameScreen.collisionMask & 0x800) != 0  && !facingRight) )
		{	
				setAction(62);
				moveSprite(x, y, true);
		}
		else
				if (isBlocked(y))
				{
					// With neither flag 0x21 below at depth 2 nor 3, the player turns around;
					// otherwise it holds position with action 47.
					if ((neighborTileFlags(0, 2) & 0x21) == 0 && (neighborTileFlags(0, 3) & 0x21) == 0) {
						// turn around
						facingRight = !facingRight;
						setYAt(x, 11 + (facingRight ? 1 : -1) * 9, -1);
						setAction(61);
					} else  {
						setAction(47);	
						setYAt(x, 11 + (facingRight ? 1 : -1) * 4, -1);					
					}			
					
					return success;
				}
				else {
					
						success = false;
						
						// Tiles are 22 pixels wide, so nextX is the neighbouring column in the
						// facing direction.
						int nextX = x + (facingRight ? 1 : -1) * 22; 
						int col = facingRight ? 1 : -1;
						int colIndex = neighborTileFlags(col, -1);
						if ((colIndex & 0x01) != 0)
						{
							success = true;
							setAction(60);
							// A flag 0x01 wall ahead climbs two tiles, y - 44; the colCount check
							// below climbs one, y - 22.
							setPosition(nextX, y - 44, (facingRight ? 2 : 20), 21, -1);
						} 
						else if ((colCount & 1) != 0)
						{		
							success = true;
							setAction(60);
							setPosition(nextX, y - 22, (facingRight ? 2 : 20), 21, -1);
						}
						else if ((colCount & 2) != 0 || playerState == 1 && (colIndex & 0x2) != 0 )
						{   
							 success = true;
							landOn( x);
						}
				}
	
		return success;
	}
	
	public final void updateEntity(int idx) {
    if (( GameScreen.focusActor == idx && (facingRight2 ^ actorX[idx] > GameScreen.playerX))) {
        applyState(-1, 1, idx);
        return;
    }
    // column next to the anchor in the facing direction
    int probeY = anchorY + (facingRight2 ? 1 : -1) * 22;
    // The probed column is compared against mapWidth; once beyond it the actor is marked with the
    // high flag bit and released.
    if (probeY < 0 || probeY > mapWidth) {
        actorFlags[idx] |= 0x80000000;
        // Only kind 5 with subtype 0 is removed from play; other actors just drop to state 1.
        if (actorKind[idx] == 5 && actorSubType[idx] == 0) {
            removeActor(idx);
            applyState(-1, 0, idx);
        } else {
            actorState[idx] = 1;
            applyState(-1, 0, idx);
        }
        return;
    }
    int colMask = colCount;
    int checkDirTile = facingRight2 ? 1 : -1;
    int colIndex2 = neighborTileFlags(checkDirTile, -2);
    if ( 
    		(colMask & (0x40000 | 0x80 | 0x3)) == 0
			&& (colIndex2 & 0x40002) == 0
    		) {
        if ((GameScreen.collisionMask & (0x80 | 0x3)) != 0 || (GameScreen.collisionMask3 & 0x100000) != 0) {
            actorFlags[idx] |= 0x80000000;
             actorX[idx] += (facingRight2 ? -1 : 1) * 22 << 8; 
        }
    } else {
        actorState[idx] = 1;
        actorFlags[idx] |= 0x80000000;
        applyState(-1, 0, idx);
    }
} 
 
	public final boolean tryJump(int x, int y) {		
		// A non-negative fallSpeed means the player is not rising; a negative one is checked
		// against the tile 70 pixels up, as a head hit.
		if ( fallSpeed >= 0 )
		{
			
			if ((GameScreen.collisionMask & 1) != 0) {
				setXAt(y - 22, 21, -1);
				combatState = 0;
				setAction( 5 );
				return true;
			} else if ( (tileFlagsAt( x, y - 26 ) & 0x0020) == 0 ) {
				setAction(47);
			}
		}
		else if ( fallSpeed < 0 &&
				(tileFlagsAt( x, y - 70) & 0x0020 ) == 0
				) {
			fallSpeed=0;
			setXAt( y, 0, -1 );
			setAction(55);
			return true;
		}
		
		return false;
	}
	
	
	
	public static final void setSpriteY( int idx, int value )
	{
		// The write happens only while collision bits 0x83 are set; otherwise the value is
		// ignored.
		if ( (GameScreen.collisionMask & 0x83) != 0 )
		actorX[ idx ] = value;	
	}
	
	
	public static final void updateCarried( int idx, int value )
	{
		// While blocked, a carried actor in state 10 and the player shift together 11 pixels, so
		// their spacing is kept.
		if ( isBlocked( anchorX ) ) {
			if ( actorState[idx] == 10 ) {
				int dir = (actorFlags[ idx ] & 1) != 0 ? 1 : 0;
				actorX[idx] += (dir != 0 ? 1:-1)*11<<8;
				playerX += (dir != 0 ? 1:-1)*11<<8;
			}
			return;
		}
		if ( actorKind[idx] == 2 && actorState[idx] == 4 )
				{	
			if ((GameScreen.collisionMask & 0x80) != 0 )
			 actorX[idx] = value;	
	
			if ((GameScreen.collisionMask3 & (0x10)) != 0 && GameScreen.facingRight2
					||(GameScreen.collisionMask3 & 0x8) != 0 && !GameScreen.facingRight2) {
				setYAt(GameScreen.anchorY,  (GameScreen.facingRight2 ? 1 : 21), idx);
			}	else if ( ( (actorFlags[idx] & 1) != 0) ^ ( actorX[idx] < GameScreen.playerX)) { 
				actorX[idx] = value;
				return;
			}
	 	 
		}
	}
	
	public final boolean checkObstacles(int x, int y) {
		
		// Checks start 70 pixels above y, at the height the grab tests in this method use.
		int feet  = y - 70;
		int side2   = x + (facingRight ? 1 : -1) * 22;									
		int coord2 = tileFlagsAt(x, feet);
		int coord3 = tileFlagsAt(side2, feet);
		int coord4 = tileFlagsAt(side2, feet + 11);
		boolean success = true;
		// Flag 8 marks grab edges when facing right and 0x10 when facing left.
		int mask01 = facingRight ? 8 : 0x0010;
		if ((coord2 & 0x0040) != 0)
		{
			startAction(x, feet, 54);
		} else if ((collisionMask & 0x20) != 0 && x / 22 != climbSpeed) {
			startAction(x, feet, 55);
			return success;
		} else if ((coord2 & mask01) != 0)										
		{
			startAction( x, feet, 51);
		} 
		else if ((coord3 & mask01) != 0)
		{
			startAction( side2, feet, 51);
		} else if ((coord4 & mask01) != 0) {
			startAction(side2, feet + 11, 51);
		} else if (facingRight && (collisionMask & 0x400) != 0 || !facingRight && (collisionMask & 0x800) != 0) {
			setAction(64);
			setCameraTarget(true, playerY >> 8);
			if ((bonusTimer & 0xc00) != 0)
				playerY -= 22 * 0x100;
			return success;
		}	else 
		{
			success = false;
			
			
			int col = facingRight ? 1 : -1;
			int colIndex = neighborTileFlags(col, -1);
			 
			if ((colIndex & 0x01) != 0)
			{
				success = true;
				setAction(60);
				setPosition(side2, y - 44, (facingRight ? 2 : 20), 21, -1);
			} 
			else if ((colCount & 1) != 0)
			{		
				success = true;
				setAction(60);
				setPosition(side2, y - 22, (facingRight ? 2 : 20), 21, -1);
			}
			
		}
		// When nothing else matched and velocityY is non-zero, an attack on the nearby wall is the
		// last try.
		if (velocityY != 0 && !success)
			success = tryAttack( x, false);
		return success;
	}
	
	public final void startAction( int x, int y, int ar)
	{
		velocityY = 0;
		fallSpeed = 0;
		setAction( ar );
		performAction( x, y);
	}
	
	 public final boolean tryAttack( int x, boolean fast )
		{
			int among = -1;
			int coord7 = neighborTileFlags( facingRight ? 1 : -1, -1 );
			int coord6 = neighborTileFlags( facingRight ? 1 : -1, -2 );
	
			// The tile two rows up is checked even in fast mode; the tile one row up and colCount
			// only when fast is false.
			if ( (coord6 & 0x3) != 0 )
				among = coord6;
			else if ( !fast && (coord7 & 0x3) != 0 )
				among = coord7;
			else if ( !fast && (colCount & 0x3) != 0 )
				among = colCount;
	
			if ( among > -1 )
			{
				if ( actionId != 47 )
				setAction( 47 );
				
				if ( (among & 0x018) != 0 )
				setYAt( x, facingRight ? 20 : 2, -1 );
				else
				{
					setYAt( x, facingRight ? 7 : 15, -1 );
	
					if ( (facingRight && (playerX >> 8) > x || !facingRight && (playerX >> 8) < x) )
						setYAt( x, (facingRight ? -15 : 37), -1 );
				}
					
				return true;
			}
			return false;
		}
	
	public void updateCamera() {
    // The +1 keeps the divisor non-zero when the player started on targetX.
    int totalDist = Math.abs(targetX - heldKeys2) + 1;
    int currentDist = Math.abs(targetX - (playerX >> 8));
    if (currentDist > totalDist) {
        setAction(47);
    } else {
        // Maps progress to 0..90 degrees; for example halfway, currentDist 50 of totalDist 100,
        // gives 45.
        int normalized = (currentDist << 8) * 90 / totalDist >> 8;				// 0 to 90 degrees
        // Speed is 256 plus 8 times the cosine, so the step shrinks toward 256 as the angle nears
        // 90.
        int step = 8 * cosine(normalized) + 256;
        playerX += (facingRight ? step : -step) * frameDelta >> 5;
        // arcRadius must be at least currentDist squared to keep integerSqrt's argument
        // non-negative; the player then follows a circular arc above baseHeight.
        int arcDist = arcRadius - currentDist * currentDist;
        int arcY = integerSqrt(arcDist);
        playerY = (baseHeight + arcY + 30) << 8;
    }
}
	
	public final boolean handleFall(int x, int y) {
	
		int mask01 = facingRight ? 8 : 0x0010, mult = facingRight ? 1 : -1;
	
		boolean success = true;
		int coord01 = tileFlagsAt( x, y-70), coord02 = tileFlagsAt( x + mult*11, y-70),
				coord08 = tileFlagsAt( x + mult*11, y-59);
		// A grab is only allowed once the player has fallen more than one tile, 22 pixels, past
		// airborneTicks, and never in demo mode.
		boolean airFall = (y-70 > airborneTicks+22) && !demoMode;
		if (!demoMode && (bonusTimer & 0x20)!=0 )
		{
			playerState = 9;
			startAction( x, y, 55 );
			if ( (coord01 & 0x0020) == 0 )
				playerY += 33 << 8; 
		}
		else if	(airFall && (coord01 & 0x0040) != 0)
		{
			startAction( x, y-70, 54 );
		} 
		
		else if (airFall  && (coord01 & mask01) != 0 ) 											
		{
			startAction( x, y-70, 51);
		} 
		else if (airFall  && (coord02 & mask01) != 0)
		{
			startAction( x + mult*22, y-70, 51 );
		} 
		else if (airFall  && (coord08 & mask01) != 0) 											
		{
			startAction( x + mult*22, y-59, 51 );
			
		} 		
		else if (!demoMode  && facingRight && ((collisionMask & 0x400) != 0 || (colCount & 0x400) != 0 && (collisionMask3 & 1) != 0)
			|| !facingRight  && ((collisionMask & 0x800) != 0 || (colCount & 0x800) != 0 && (collisionMask3 & 1) != 0) )
		{
			if ((collisionMask & 0xc00) == 0 && (collisionMask3 & 1) != 0)
				playerX += (facingRight ? 1 : -1) * 22 << 8;
			setAction(64);
			setCameraTarget(true, y);
		}
		else if (!demoMode  && facingRight && (collisionMask & 0x800) != 0 || !facingRight && (collisionMask & 0x400) != 0)
		{
			setAction(67);
			setCameraTarget(true, y);
		}
		else if ((bonusTimer & 0x3) != 0)
		{
			// Snaps the player to one pixel above the tile top.
			playerY = (snapToTile(y-22)-1)<<8;
			tryAttack( x, true );
			advanceStage( 0 );
		}
		else if ( (collisionMask & 0x03) != 0 )
		{
			playerY = (snapToTile(y)-1)<<8;										// snap to the top
			  tryAttack( x, true);
			advanceStage( 0 );
		
		}
		else {
			success = tryAttack( x, false);
		}
	
		if ( playerState == 4 )
		{
			if ( (collisionMask & 0xc00) != 0 && (bonusTimer & 0xc00) != 0 )
				playerY -= 22<<8;
			advanceStage( velocityX );
	
		}
		return success;
	}
	
	public final boolean checkLanding() {
		boolean success = true;
		if ((collisionMask & 3) != 0) {
			playerY = (snapToTile(playerY >> 8) - 1) << 8;
			playerState = 16;
			advanceStage(1);
		} else if ((collisionMask3 & 3) != 0) {
			// Floor is tile top plus 21, the last pixel row of a 22-pixel tile; the player lands
			// only once it reaches it.
			int floorY = (snapToTile(playerY >> 8) + 21) << 8;
			if (playerY >= floorY) {
				playerY = floorY;
				playerState = 16;
				advanceStage(1);
			}
		} else {
			success = false;
		}
		return success;
	}
	
	public static final void performAction( int x, int y )
	{
		if ( playerState == 8 )
			setXAt( y, 11, -1 );
		else if ( playerState == 9 )
			setYAt( x, 12, -1 );
		else
			setPosition( x, y, facingRight ? -2 : 24, -1, -1 );
	}
	
	public static void moveSprite( int x, int y, boolean reverse )
	{
		int offset;
		if ( facingRight )
			offset = reverse ? -7 : 7;
		else
			offset = reverse ? 29 : 15;
		setPosition( x, y, offset, 21, -1 );
	}
	
	public static void setCameraTarget(boolean extra, int y) {
    // Column at or below 11 means the left half of the tile, which picks the offset table.
    int column = ((playerX >> 8) % 22);			// pixel column of the player within its tile
    int m;
    int offset;
    if (column <= 11)
    {
        if (GameScreen.velocityX < 0) {
            m = facingRight ? 4 : 7;
            offset = facingRight ? -11 : 0;
            if (extra && !facingRight)
                offset -= 22;
        } else {
            m = facingRight ? 7 : 4;		
            offset = facingRight ? 0 : -11;
            if (extra && facingRight)
                offset -= 22;
        }
    } else {
        if (GameScreen.velocityX < 0) {
            m = facingRight ? 15 : 18;
            offset = facingRight ? 0 : -11;
            if (extra && facingRight)
                offset -= 22;
        } else {
            m = facingRight ? 18 : 15;
            offset = facingRight ? -11 : 0;
            if (extra && !facingRight)
                offset -= 22;
        }
    }
    setPosition(playerX >> 8, y, m, 11 + 10 + offset, -1);
}
	
	public static void alignToGround(int y) {
	  
			if (( neighborTileFlags( 1, 0 ) & 0x30004 ) != 0)
				setYAt( y, 11+ 11 + (facingRight ? 1 : -1) * 11, -1 );    
			else if ( ( neighborTileFlags( -1, 0 ) & 0x30004 ) != 0 )
				setYAt( y, (facingRight ? 22 : 0) - 11, -1 );
		}
	
	public final void landOn( int x )
	{
		int feet = snapToTile( x );
		playerX = (feet + (facingRight ? 22 : 0) + (facingRight ? -15 : 15) )<<8;
		animFrame = facingRight ? 1 : -1;
		velocityY = 0;
		if      ( playerState == 1 )
			setAction( 2 );
		else if ( playerState == 10 )
			setAction( 54 );
	}
	
	public static final void setPosition( int x, int y, int value, int offset, int flag)
	{
		// Note the naming: setYAt writes the X coordinate and setXAt the Y coordinate; an actor
		// below zero means the player.
		setYAt( x, value, flag );
		setXAt( y, offset, flag );
	}
	
	
	
	public static void setXAt( int pos, int offset, int actor )
	{
			int snapped = snapToTile( pos);
	
			if ( actor < 0 )
				playerY = (snapped + offset)<<8;
			else
				actorY[actor] = (snapped + offset)<<8;
		}
	
	public static void setYAt( int pos, int offset, int actor )
	{
			int snapped = snapToTile( pos);
	
			if ( actor < 0 )
				playerX = (snapped + offset)<<8;
			else
				actorX[actor] = (snapped + offset)<<8;
		}
	
	public final static boolean isBlocked( int stoic )
	{
		if ( (neighborTileFlags( 0, 1 ) & 0xc03) == 0 )
			return true;
	
		// Open ground below always counts as blocked; otherwise blocked only above the tile's last
		// pixel row.
		return stoic < snapToTile( stoic ) + 21;
	}
	
	// moves y up or down a tile at a time until it rests on solid ground
	public final static void scanGround( int x, int y, int actor )
	{
			boolean where = false;
		int stone = 0;
	
		// The loop has no other exit, so it relies on solid ground being found or y passing
		// mapHeight.
		do
		{
			y += stone*22;
			if ( y > mapHeight )
				return;
	
			int floor = tileFlagsAt( x, y );
			int column = tileFlagsAt( x, y+22 );
	
			if        ( ((floor & 1) == 0) && ((column & 1) != 0) ) {
				// Rests one pixel above the solid tile beneath the first empty one.
				setXAt( y+22, -1, actor );
				break;
			} else if ((floor & 1) != 0) {
				stone = -1;
			} else if ((floor & 1) == 0 && ((column & 1) == 0)) {
				stone = 1;
			}
		}
		while( !where );
	}
	
	// first column strictly between the two columns whose cell lacks flag 0x100000; -1 if none, -2 if out of the map
	public static int findPathStep(int x1, int x2, int y )
	{
		int fromCol = x1 / 22;
		int toCol = x2 / 22;
		int row = y / 22;
	
		// Bounds use mapWidth2 and mapHeight2 inclusively.
		if (fromCol < 0 || toCol < 0 || fromCol > mapWidth2 || toCol > mapWidth2 || row < 0 || row > mapHeight2)
			return -2;
		
		boolean fromAtLeftOfDest = fromCol <= toCol;
		int rowStartIndex = row*mapWidth2;
	
		// When both columns are equal, the first step already passes toCol, so the loop never
		// reaches its stop condition.
		for ( int r52 = fromCol+(fromAtLeftOfDest ? 1:-1); r52 != toCol; r52 += (fromAtLeftOfDest ? 1:-1))
			if ( (cellFlags2[ rowStartIndex + r52 ] & 0x100000) == 0 )
				return r52;
	
		return -1;
	}
	
	// closest actor in front of the player on the same row within range
	public static int findNearest( int range )
	{
		int smallest = 0;
		byte nearest = -1;
	
		for ( int idx = 0; idx < activeCount; idx++ )
		{
			byte unit = unitOrder[idx];
			if (! ( actorState[unit] != 7 && actorState[unit] != 8 ) )
				continue;
			if (! ( actorY[ unit ] == GameScreen.playerY ) )
				continue;
					if (! !(facingRight ^ actorX[unit] > GameScreen.playerX) )
						continue;
					if (! (Math.abs( actorX[unit]-GameScreen.playerX ) <= range<<8) )
						continue;
	
					int dist = Math.abs( GameScreen.playerX - actorX[unit] );
	
					// Zero smallest marks "none yet", so an actor at exactly the player's X can be
					// replaced by a later one.
					if ( dist < smallest || smallest == 0 ) {
						smallest = dist;
						nearest = unit;
					}
		}
	
		return nearest;
	}
	
	public final void advanceStage( int mode )
	{
		if ( actionTimer < 0 )
			return;
	
		if ( bannerIndex > 0 && !demoMode )
		{
			// Overshoot in pixels past 88, four tiles, costs banner points one per pixel.
			int overshoot = (playerY-actionTimer)>>8;
			if ( overshoot > 88 )
			{
				bannerIndex -= overshoot - 88;
				bossActive = true;
				if ( overshoot <= 264 && bannerIndex > 0 )
				{
					if ( mode == 0 )
						setAction(50);
				}
				else if ( mode >= 0 )
				{
					GameState.bonusPoints = 1;
					buildItems();
				}
				else if ( mode == -1 )
				{
					bannerIndex = 0;
					demoMode = true;
					startJump();
				}
			}
			else if (mode == 0)
			{
				setAction(49);
			}
	
			handleKeyRepeat( 1, 4 );
			return;
		}
	
		// Leaving an uncleared level other than 0 costs a skill point before buildItems checks the
		// remaining count.
		if ( !GameState.levelCleared[currentLevel] && currentLevel != 0 )
			GameState.skillPoints--;
	
		buildItems();
	}
	
	public final void buildItems()
	{
		if ( currentLevel != 0 )
		{
			GameState.sentCount = 1;
	
			if ( GameState.bonusPoints == 0 )
			{
				if (  GameState.levelCleared[currentLevel] && playerState != 3 )
				{	
					goldMax = 100;
					bannerIndex = 100;   
					getSpriteLeft( 3 );
				return;
				}
				else if ( GameState.skillPoints >= 0 && playerState != 3 )
				{
					goldMax = 100;
					bannerIndex = 100;
					getSpriteLeft( 3 );
					renderer.refresh();
					return;
				}
				else if ( GameState.skillPoints < 0 )
				{
					// Negative skill points reset the death count and go to level 1.
					deathCount = 0;
					GameState.sentCount = 1;
					GameState.lastLevel = 1;
	
					setTextVisibility( true, true );
					getSpriteLeft( 35 );
					loadImages();
					renderer.refresh( );
					return;
				}
			}
			else
				GameState.bonusPoints = 0;
		}
	
		renderer.refresh();
		bouncing = false;
		bannerIndex = 0;
		demoMode = true;
		velocityY = 0;
		releaseItem();
		clearSelection();
		
		if ( GameScreen.actionId != 44 && GameScreen.actionId != 43 )
			setAction( 44 );
		// The wave is only built when bonusTimer2 is zero, and 2048 then blocks a rebuild until it
		// clears.
		if ( bonusTimer2 == 0 )
		{
			bonusTimer2 = 2048;
			buildWave();
		}
	
		handleKeyRepeat( 1<<0, 1<<0 );
	}

}
