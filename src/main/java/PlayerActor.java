import javax.microedition.lcdui.Graphics;

/**
 * Counters used here: 0 health, 1 max health, 4 to 7 and 8 to 11 the primary and secondary weapon
 * id, fire delay, magazine capacity and spare ammo, 15 the active slot, 16 and 17 the loaded
 * rounds.
 */
public final class PlayerActor extends GameActor {
	// CAMERA INPUT
	// Read by moveCamera() and cleared afterwards.
	// - Flag bits (bits 24-31): 0x1000000 keeps the camera X offset, 0x2000000 keeps the camera Y,
	//                           0x80000000 never moves the camera down
	// - bits 0-7:  vertical camera offset, in steps of 11 pixels around 8
	// - bits 8-15: horizontal camera offset, in steps of 11 pixels around 8
	public int pendingInput;

	// DEFAULT CAMERA INPUT
	// Supplies the offset bytes that pendingInput leaves at zero.
	public int defaultInput;

	// WHICH SLOTS HOLD A WEAPON
	// 0: none
	// 1: primary only
	// 2: secondary only
	// 3: both
	private static byte stance = 0;

	// Actions passed to StartAction().
	private static final byte[] idleFrames = new byte[] { 0, 1 };
	
	// Remaining invulnerability frames.
	private static byte invulnTimer = 0;
	
	// Set when the player was hit; starts the invulnerability frames.
	public static boolean damageFlag = false;
	
	// Effect frames for shots. [kind][tier]: kind 0 = no target, 1 = target hit; tier by weapon stat 7 (<20, <40, >=40).
	private static final byte[][] hitFrames = new byte[][] { { 19, 20, 21 }, { 22, 23, 24 } };
	
	// time of the last shot
	public static long lastFireTime = -1L;

	public static GameActor sharedActor;

	/**
	 * Init method for player-type objects
	 * @param args	array of parameters
	 */
	public final void load(int[] args)
	{
		super.Reset();
		// The array is kept, not copied, so counter changes write straight into the caller's
		// array.
		ActionCounter = args;
		startIdle();
		// Must run after ActionCounter is set, because it reads the weapon ids.
		initStance();
	}
	
	/**
	 * Derives the stance from the equipped weapons (ActionCounter 4 and 8) and picks the active slot (counter 15).
	 */
	private final void initStance() {
		// A weapon id below 0 means an empty slot; primary becomes active when both are armed.
		if (ActionCounter[4] >= 0) {
			if (ActionCounter[8] >= 0) {
				stance = 3;
			} else {
				stance = 1;
			}
			ActionCounter[15] = 0;
		} else {
			if (ActionCounter[8] >= 0) {
				stance = 2;
				ActionCounter[15] = 1;
			} else {
				stance = 0;
				// With slot -1, the slot getters return -1 and the slot setters change nothing.
				ActionCounter[15] = -1;
			}
		}
	}

	private void startIdle() {
		SetStatus(0);
		StartAction(idleFrames[0]);
		WorkFlags |= 0x1000001;
	}

	/**
	 * Sets the action and resets the default camera input.
	 * @see GameActor#SetStatus(int)
	 */
	public final boolean SetStatus(int actionId) {
		if (!super.SetStatus(actionId)) {
			return false;
		}
		// 1548 is 0x060C: horizontal byte 6 gives offset (6 - 8) * 11 = -22, so camera X = player
		// X + 22; vertical byte 12 gives camera Y = player Y - (12 - 8) * 11 = player Y - 44.
		this.defaultInput = 1548;
		return true;
	}
	
	/**
	 * Moves the camera according to the player's position and the pending input,
	 * then keeps the player inside the camera bounds.
	 */
	public final void moveCamera()
	{
		int flag_actions = pendingInput & 0xFF000000;
		int istsGrowthRange;
		// Input with offset bytes and no flags is used as is, even with one byte at zero; flagged
		// or zero input takes each zero offset byte from defaultInput.
		if ((pendingInput != 0) && ( (flag_actions) == 0 ))
		{
			istsGrowthRange = pendingInput;
		}
		else
		{
			// offsets missing from pendingInput come from defaultInput
			int lowerY = flag_actions | ((pendingInput & 0xFF) != 0 ? (pendingInput) : (defaultInput)) & 0xFF;
			istsGrowthRange = lowerY |
								((pendingInput & 0xFF00) != 0 ? (pendingInput) : (defaultInput)) & 0xFF00;
		}
	
		final int M = 11;
		final int SHIFT_BITS = 8;					// 256
		
		// Y AXIS
		// flag 0x2000000 keeps the current camera Y, else offset from the player's Y.
		int posY;
		if ((istsGrowthRange & 0x2000000) != 0) {
			posY = MainCanvas.targetY;
		} else {
			// Positions carry 8 fractional bits, hence the shift to whole pixels.
			posY = ((this.PosY >> SHIFT_BITS) - ((istsGrowthRange & 0xFF) - 0x8) * M);
			
			// flag 0x80000000: never move the camera down
			if (((istsGrowthRange & 0x80000000) != 0) && (MainCanvas.targetY < posY)) {
				posY = MainCanvas.targetY;
			}
		}
		// X AXIS 
		int posX;
		final int MAX_GROWTHRATE = 0x800;
		final int RIGHT_MULT = -MAX_GROWTHRATE;		
		// This offset, subtracted below, puts camera X back at targetX.
		if ((istsGrowthRange & 0x1000000) != 0) {
			// keep the current offset to the camera X
			posX = (this.PosX >> SHIFT_BITS) - MainCanvas.targetX;
		} else {
			// ((byte << 8) - 0x800) >> 8 equals byte - 8, so byte 6 gives (6 - 8) * 11 = -22.
			posX = (((istsGrowthRange & 0xFF00)  + (RIGHT_MULT)) >> SHIFT_BITS) * M;
		}

		// Camera X = player world X minus offset
		posX = (this.PosX >> SHIFT_BITS) - posX;
		MainCanvas.setCamera(posX, posY);
		MainCanvas.updateCamera(false);

		clampToBounds(true);
		// Input lasts one call and must be written again each frame.
		this.pendingInput = 0;
	}
	
	/**
	 * Keeps the player's X inside the camera box and stops the movement at the border.
	 */
	public final void clampToBounds(boolean flag) {
		int border = 10;
		// Clamps only while moving toward the border, so the player can still move away; indices 0
		// and 2 serve as the left and right limits, with a 10-pixel margin.
		if (PosX <= (MainCanvas.cameraBox[0] + border) << 8 && VelX <= 0) {
			PosX = (MainCanvas.cameraBox[0] + border) << 8;
			this.AccX = 0;
			VelX = 0;
			return;
		}
		
		if (PosX >= (MainCanvas.cameraBox[1 * 2] - border) << 8 && VelX >= 0) {
			PosX = (MainCanvas.cameraBox[1 * 2] - border) << 8;
			this.AccX = 0;
			VelX = 0;
		}
	}

	/**
	 * Per-frame update: slot switching, the counter 13 action, then firing, movement and invulnerability.
	 */
	public final void Update()
	{
		// 0x40 = switch slot, 0x10 = spawn actor using counter 13
		if  (KeyInput.isPressed(0x40)) {
			switchSlot();
		} else if (KeyInput.isPressed(0x10))
		{
			// These returns also skip tick(), so firing and movement do not run this frame.
			if (ActionCounter[12] == 23) {
				return;
			}
			
			if (ActionCounter[13] <= 0) {
				return;
			}
				ActionCounter[13]--;
				throwGrenade();
				KeyInput.clearPressed();
		}
		this.tick();
	}

	private final void throwGrenade() {
		// Shift binds looser than +, so this is (camX + 88) << 8.
		GameActor entity = GameActor.SpawnAt(8, 2, MainCanvas.camX + 88 << 8, MainCanvas.targetY << 8, false);
		entity.Set_Add(1241513984);

		entity.StartAction(2);
		entity.SetStatus(0);
	}

	private final void switchSlot() {
		// switching needs both slots armed
		if (stance < 3) {
			return;
		}
		
		// swap active item slot between primary(0) and secondary(1) 
		if (ActionCounter[15] == 0) {
			ActionCounter[15] = 1;
			return;
		}
		
		if (ActionCounter[15] == 1) {
			ActionCounter[15] = 0;
		}
	}

	/**
	 * fire delay counter of the active slot (ActionCounter[15])
	 */
	private final int getFireDelay() {
		// Any slot other than 0, including -1, reads the secondary delay.
		if (ActionCounter[15] == 0) {
			return ActionCounter[5];
		}
		
		return ActionCounter[9];
	}
	
	/**
	 * Subtracts damage from the player's health.
	 * If health is already at or below 0, deactivates the player, marks the mission lost and switches to state 8.
	 */
	public final boolean takeDamage(GameActor actor, int dmg)
	{
		// Health is checked before subtracting, so the hit that takes it to 0 or below is still
		// applied; death follows on the next hit.
		if (ActionCounter[0] <= 0) {
			Destroy(false);
			MainCanvas.setMissionLost(true);
			MainCanvas.setState(8);
			return false;
		}
		// Health is not floored and can go negative.
		ActionCounter[0] -= dmg;
		return true;
	}

	/**
	 * Render current animation frame of the player.
	 */
	public final void Paint(Graphics g) {
	    // A negative AnimationID means nothing is drawn.
	    if (AnimationID < 0) {
	        return;
	    }
	    
	    SpriteSheet animation = MainCanvas.animations[AnimationID];
        final int worldPosX = (this.PosX >> 8);
        final int worldPosY = (this.PosY >> 8);
	    int screenX = worldPosX - MainCanvas.camX;
	    int screenY = worldPosY - MainCanvas.camY;
	    
	    animation.drawFrame(g, this.ActionID, this.ActionSequenceID,
	    		screenX, screenY, Be_Set(-2147483647), 
	    	this.SuitInfo);
	}
	
	private void moveBy(int xMov, int yMov) {
		// No movement skips both the block check and the clamp.
		if (xMov == 0) {
			if (yMov == 0) return;
		}
		
		// A move blocked on one axis is dropped on both.
		boolean blocked = isBlocked(xMov, yMov);
		
		if (blocked) {
			return;
		}
		
		PosX += xMov << 8;
		PosY += yMov << 8;
		
		// Convert world coordinates to screen coordinates
		int screenX = (PosX >> 8) - MainCanvas.camX;
		int screenY = (PosY >> 8) - MainCanvas.camY;
		
		// clamp to the screen
		if (screenX <= 0) {
			screenX = 0;
		} else if (screenX >= 176) {
			screenX = 176;
		}
		
		if (screenY <= 0) {
			screenY = 0;
		} else if (screenY >= 208) {
			screenY = 208;
		}
		
		// Convert back to world coordinates and update position
		PosX = (screenX + MainCanvas.camX) << 8;
		PosY = (screenY + MainCanvas.camY) << 8;
	}

	/**
	 * Check if player is at screen boundary in requested direction
	 */
	private boolean isBlocked(int dx, int dy) {
		// Blocks only when already at or past the edge in the direction of travel; a step that
		// overshoots is clamped by moveBy.
		int border = 0;
		
		int screenX = (PosX >> 8) - MainCanvas.camX;
		int screenY = (PosY >> 8) - MainCanvas.camY;
		
		if (dx < 0) {
			if (screenX <= border) {
				return true;
			}
		} else if (dx > 0) {
			if (screenX >= 176 - border) {
				return true;
			}
		}
		
		if (dy < 0) {
			if (screenY <= border) {
				return true;
			}
		} else if (dy > 0) {
			if (screenY >= 208 - border) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Tick method for player actor: firing, movement, invulnerability.
	 */
	private void tick()
	{
		handleFire();
		handleMovement();
		updateInvuln();
	}

	private void updateInvuln() {
		// A hit restarts the full 20-frame window; the countdown starts on the next frame.
		if (damageFlag) {
			MainCanvas.setEffect(1, 11);
			damageFlag = false;
			invulnTimer = 20;
			return;
		}
		
		if (invulnTimer > 0) {
			invulnTimer--;
		}
	}
	
	public final boolean isInvulnerable() {
		final int INVULN_FRAME_MAX = 20;
		// has an invuln, and still running
		if (invulnTimer > 0 && invulnTimer <= INVULN_FRAME_MAX) {
			return true;
		}
		
		// not invuln or done with invuln
		return false;
	}
	
	/**
	 * add to the loaded rounds of the active slot
	 */
	private void addLoaded(int f) {
				
		// With slot -1 nothing changes.
		if (ActionCounter[15] == 0) {
			ActionCounter[16] += f;
			return;
		}
		
		if (ActionCounter[15] == 1) {
			ActionCounter[17] += f;
		}
	}

	// add to the spare ammo of the active slot
	private void addSpare(int val)
	{
		if (ActionCounter[15] == 0) {
			ActionCounter[7] += val;
			return;
		}
		
		if (ActionCounter[15] == 1)
		{
			ActionCounter[11] += val;
		}
	}
	
	private void clearSpare() {
		if (ActionCounter[15] == 0)
		{
			ActionCounter[7] = 0;
			return;
		}
		
		if (ActionCounter[15] == 1) {
			ActionCounter[11] = 0;
		}
	}

	/**
	 * loaded rounds of the active slot
	 * @return	the count, or -1 if no slot is active
	 */
	private int getLoaded() {
		
		if (ActionCounter[15] == 0) {
			return ActionCounter[16];
		}
		
		if (ActionCounter[15] == 1) {
			return ActionCounter[17];
		}
				
		return -1;
	}
	
	/**
	 * set the loaded rounds of the active slot from weapon stat 4
	 */
	public final void refillLoaded() {
		if (ActionCounter[15] == 0) {
			ActionCounter[16] = weaponStat(getWeaponId(), 4);
			return;
		}
		
		if (ActionCounter[15] == 1) {
			ActionCounter[17] = weaponStat(getWeaponId(), 4);
		}
	}
	
	/**
	 * set the spare ammo of the active slot from weapon stat 5
	 */
	public final void refillSpare() {
		if (ActionCounter[15] == 0) {
			ActionCounter[7] = weaponStat(getWeaponId(), 5);
			return;
		}
		
		if (ActionCounter[15] == 1) {
			ActionCounter[11] = weaponStat(getWeaponId(), 5);
		}
	}
	
	public final void heal(int amount) {
		ActionCounter[0] += amount;
			// Caps health at counter 1.
			if (ActionCounter[0] > ActionCounter[1]) {
				ActionCounter[0] = ActionCounter[1];
		}
	}

	/**
	 * spare ammo of the active slot
	 * @return	the count, or -1 if no slot is active
	 */
	private int getSpare() {
		
		if (ActionCounter[15] == 0) {
			return ActionCounter[7];
		}
		
		if (ActionCounter[15] == 1) {
			return ActionCounter[11];
		}
		
		return -1;
	}
	
	/**
	 * weapon id of the active slot, or -1
	 */
	private int getWeaponId() {
		
		if (ActionCounter[15] == 0) {
			return ActionCounter[4];
		}
		
		if (ActionCounter[15] == 1) {
			return ActionCounter[8];
		}
		
		return -1;
	}
	
	/**
	 * magazine capacity of the active slot
	 * @return	the capacity, or -1 if no slot is active
	 */
	private int getMaxClip() {
		
		if (ActionCounter[15] == 0) {
			return ActionCounter[6];
		}
		
		if (ActionCounter[15] == 1) {
			return ActionCounter[10];
		}
		
		return -1;
	}

	/**
	 * true when spare ammo is left and the loaded rounds are below capacity
	 */
	public final boolean canLoadMagazine() {
		if (getSpare() <= 0) {
			return false;
		}
		
		if (getLoaded() < getMaxClip()) {
			return true;
		}
		
		return false;
	}

	// shoot at the current target, or show a miss effect
	private void shoot() {
		// No target: only the miss effect is shown and no damage is done.
		GameActor target = MainCanvas.findTarget();
		if (target == null) {
			spawnShot(0);
			return;
		}
		
		hitTarget(target, getDamage());
	}

	// just read a stat property from table
	private int getDamage() {
		// Needs an active slot, because getWeaponId() is used as the table index.
		return GameData.itemData[getWeaponId()][7];
	}	
	
	/**
	 * reads a weapon stat
	 * @param id weapon id
	 * @param arrayPos stat index
	 */
	private int weaponStat(int id, int arrayPos) {
		return GameData.itemData[id][arrayPos];
	}

	private final void hitTarget(GameActor actor, int damage) {
		if (actor == null) {
			return;
		}
		
		short[] srcBox = getAttackBox();
		actor.GetWorldBox(1, GameActor.temp1);
		
		int hit;
		// Damage and the hit effect happen only when the target's box 1 and the player's box 2
		// give a hit index of 0 or more.
		if ((hit = MathUtil.findHit(GameActor.temp1, srcBox)) >= 0) {
			spawnShot(1);
			actor.Damage(this, damage, hit);
		}
	}
	
	// pick the effect frame by kind and by the tier of weapon stat 7
	private final int pickFrame(int instruction)
	{
		int actorType;
		int baseOffset = 0;

		int statRead = GameData.itemData[getWeaponId()][7];
		// Example: stat 7 of 25 gives tier 1, so a hit shows frame 23 and a miss frame 20.
		if( statRead < 20 ) {
				actorType = baseOffset;
		} else if( statRead < 40 ) {
			  actorType = 1;
		} else {
				actorType = 2;
		} 
		
		return hitFrames[instruction][actorType];
	}
	
	private final void spawnShot(int instruction)
	{
		int offsetX = 0,
			offsetY = 0;
		
		this.AddEffect( (short)6, (short) pickFrame(instruction), (short) (PosX >> 8), 
				(short) (PosY >> 8), offsetX, offsetY, false, (byte) 1, 90);
	}

	public final short[] getAttackBox()
	{
		// A new array on each call, so callers may keep it.
		short[] rect = new short[4];
		this.GetWorldBox(2, rect);
		return rect; 
	}
	

	public final void nudge( int i1, int i2 )
	{
		PosX += i1 << 8;	// PosX position
		PosY += i2 << 8;	// PosY position
	}
	
	private short[] readDirection() {
		final int TILT_GROWTH = 0x100;
		final int SPEED = 0x500;
		final int TILT_LIMIT = 0x900;
		boolean left = KeyInput.isHeld(0x4);
		boolean right = KeyInput.isHeld(0x8);
		boolean up = KeyInput.isHeld(0x1);
		boolean down = KeyInput.isHeld(0x2);
		
		short x = 0;
		short y = 0;
		
		if (left != false)
		{
			x = -SPEED;
			if (GameActor.CursorAccelX > -TILT_LIMIT ) {
				GameActor.CursorAccelX -= TILT_GROWTH;
			}			
		}
		
		// Right overrides left when both are held; down likewise overrides up.
		if (right != false)
		{
			x = SPEED;
			if (GameActor.CursorAccelX < TILT_LIMIT) {
				GameActor.CursorAccelX += TILT_GROWTH;
			}
		}
		
		if (up != false)
		{
			y = -SPEED;
			if (GameActor.CursorAccelY > -TILT_LIMIT ) {
				GameActor.CursorAccelY -= TILT_GROWTH;
			}			
		}
		
		if (down != false)
		{
			y = SPEED;
			if (GameActor.CursorAccelY < TILT_LIMIT ) {
				GameActor.CursorAccelY += TILT_GROWTH;
			}			
		}
		
		// While skipInput is set, tilt is neither applied nor reset for one frame, and the flag is
		// then cleared.
		if (!GameActor.SkipAccel) {
		// Releasing an axis resets its tilt, so the ramp starts again from zero.
		if ((x) == 0) {
				GameActor.CursorAccelX = 0;
			} else {
				x += GameActor.CursorAccelX;
			}
		
			if ((y) == 0) {
				GameActor.CursorAccelY = 0;
			} else {
				y += GameActor.CursorAccelY;
			}
		} else {
			GameActor.SkipAccel = false;
		}
		
		// Values are in 1/256 pixel: 0x500 >> 8 = 5 pixels per frame, rising by 1 per held frame
		// to 0xE00 >> 8 = 14 at full tilt.
		return new short[] {(short) (x >> 8), (short) (y >> 8)};
	}		
		
	/**
	 * handles the action and reload keys, then moves the player
	 */
	private void handleMovement() {
		
		short[] coords = readDirection();
		
		short xDelta = coords[0];
		short yDelta = coords[1];
		
		if ((stance) > 0) {
			// The action key takes priority over reload; both need at least one armed slot.
			if ((KeyInput.isPressed(0x5000)) || (KeyInput.isHeld(0x5000)) ) {		
				SetStatus(1);
			} else if ((KeyInput.isPressed(0x20) || (KeyInput.isHeld(0x20)) )) {
				if (canLoadMagazine() == true) {
					loadMagazine();
				}
			}
		}
		
		moveBy(xDelta, yDelta);
	}

	private boolean hasAmmo() {
		// Out of ammo only when loaded and spare rounds are both zero.
		if ((getLoaded() == 0) && (getSpare() == 0)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Fires when the delay has passed and the fire key is down, reloads when the loaded rounds are used up.
	 */
	private void handleFire() {
		if ((stance) == 0) 
		{
			return;
		}
		
		if (hasAmmo() == false)
		{
			spawnMuzzle();
			handleIdle();
			return;
		}
		
		// Loaded rounds used up with spare ammo left: reload instead of firing.
		if (getLoaded() <= 0) {
			spawnMuzzle();
			loadMagazine();
			return;
		}
		
		// check wait for rate period and keys held
		if ((MainCanvas.frameStartMs - lastFireTime) <= (getFireDelay()  * 300)) {
			return;
		}
		if ((!(KeyInput.isPressed(0x4000))) && (!(KeyInput.isHeld(0x4000)))) {
			return;
		}
		
		playFireSound();
		lastFireTime = MainCanvas.frameStartMs;
		SetStatus(0);
		StartAction(idleFrames[0]); 
		// Spends one loaded round before the hit is resolved.
		addLoaded(-1);
		shoot();
		return;	
	}
	
	/**
	 * play the fire sound of the active slot
	 */
	private void playFireSound() {
		if (ActionCounter[15] == 0) {
			SoundPlayer.play(1);
			return;
		}
		
		if (ActionCounter[15] == 1) {
			SoundPlayer.play(2);
		}
	}

	/**
	 * effect at a fixed offset from the camera
	 */
	private void spawnMuzzle()
	{
		int x = 0,
			y = 0;
		
		int animI = 4,
			animK = 4;
		
		// effect (sprite, frame, x, y, x offset, y offset, follows, loops, rate).
		x = MainCanvas.camX + 50;
		y = MainCanvas.camY + 70;
		this.AddEffect((short) animK, (short) animI, (short) x, (short) y, 0, 0, false, (byte) 1, 90);
	}

	/**
	 * restarts the idle action when the flags 1140850688 are set
	 */
	private void handleIdle() {
		if (Be_Set(1140850688) == true) {
			SetStatus(0);
			StartAction(idleFrames[0]);
		}
	}

	/**
	 * weapon id of the active slot, or -1
	 */
	public final int getWeapon() {
		
		if (ActionCounter[15] == 0) {
			return ActionCounter[4];
		}
		
		if (ActionCounter[15] == 1) {
			return ActionCounter[8];
		}
		
		return -1;
	}
	
	
	/**
	 * stat 4 of the active weapon @see GameData.itemData
	 */
	private int getWeaponRate() {
		int id = 0;
		
		if (ActionCounter[15] == 0) {
			id = ActionCounter[4];
		} else if (ActionCounter[15] == 1){
			id = ActionCounter[8];
		}
			
		// With no active slot, weapon 0 is used, unlike getWeaponId(), which returns -1.
		return GameData.itemData[id][4];
	}
	
	/**
	 * Moves spare ammo of the active slot into its loaded rounds.
	 */
	public final void loadMagazine() {
		int leftOverClip;
		int curr = 0;
		int weaponId = getWeapon();
		int rate = getWeaponRate();
		int clipSizeClass;
		
		// weapons 6 and 7 load one round at a time
		if ((weaponId == 7) || (weaponId == 6)) {
			if (getSpare() > 0) {
				addLoaded(1);
				addSpare(-1);
			} else { return; }
			if (getSpare() < 0) {
				clearSpare();
			} else {
				return;
			}			
		}
		
		 if (getSpare() > 0) {
				curr = getLoaded();
				
				// spare ammo holds at least one full magazine
				clipSizeClass = getSpare()/getMaxClip();
				// getMaxClip() must not be 0. Example: spare 25, capacity 10 gives 2, so loaded 4
				// takes 6 and the spare falls to 19.
				if (clipSizeClass > 0) {
					leftOverClip = (getMaxClip() - curr);
					addLoaded(leftOverClip);
					addSpare( -leftOverClip );
				} else
				{
					// Example: spare 3, capacity 10, stat 4 of 20: 13 < 20, so 10 rounds are added
					// to what is loaded and the spare goes to 0.
					if ((getSpare() + getMaxClip()) < rate) {
						// load a full magazine and clear the spare ammo
						leftOverClip = (getMaxClip());
						addLoaded(leftOverClip);
						clearSpare();
					} else {
						// Example: loaded 4, spare 8, capacity 10, stat 4 of 15: 6 rounds are
						// added and the spare falls to 2.
						leftOverClip = (getMaxClip() - curr);
						addLoaded(leftOverClip);
						addSpare( -leftOverClip );
					}
				}
				// A top-up larger than the spare leaves it negative; it is reset to 0.
				if (getSpare() < 0) clearSpare();

		 } return;
				
	}
	


}
