/*
 * Base class for game actors. Each actor holds a position, velocity and acceleration in fixed
 * point (pixels shifted left by 8), a flag word WorkFlags, an animation cursor that
 * UpdateAnimation advances, and a HitGrid of body and attack boxes that UpdateBoxes refreshes from
 * the current sprite frame. Actors with a scene record (ID >= 0) keep persistent data in
 * MainCanvas.sceneShorts through GetRecord and PutRecord. Movement runs through Move:
 * ResolveTerrain optionally clips the move against tiles, ScanTerrain fills the static terrain
 * flags for the box at its new place, and CheckCarrier merges in collision with a carrying actor.
 * Static scratch boxes temp0 and temp1, the terrain flags and the aiming state are shared by all
 * actors, so each result must be read before another actor's call overwrites it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameActor {

	/**
	 * Actor whose body CheckCarrier treats as solid during Move; null means none.
	 */
	public GameActor Carrier;
	/**
	 * Set by UpdateAim to the actor the aim ray hit, or null; UpdateCursor only counts a shot when
	 * this is non-null.
	 */
	public static GameActor AimTarget;
	/**
	 * Actor moved by UpdateCursor; it is destroyed and set to null when aiming is switched off.
	 */
	public static GameActor Cursor;
	/**
	 * Slot index while active; any negative value means inactive. Activate refuses an actor whose
	 * State is >= 0, Release sets -1, and Destroy hands this value to MainCanvas.despawnActor.
	 */
	public int State;
	/**
	 * Index of this actor's scene record; a negative ID means no record, so GetRecord reads 0 and
	 * PutRecord does nothing.
	 */
	public int ID;
	public int ClassID;
	/**
	 * Position in fixed point with 8 fraction bits: pixel 40 is stored as 10240. PosY and the
	 * velocity and acceleration fields use the same scale.
	 */
	public int PosX;
	public int PosY;
	public int PreX;
	public int VelX;
	public int VelY;
	public int AccX;
	public int AccY;
	public int Depth;
	public int Timer;
	public int StartActionID;
	public int Status;
	public int AnimationID;
	public int ActionID;
	public int whatspace_BEATable = -1;
	public int ActionSequenceID;
	public int LoopTimer;
	/**
	 * Offsets in pixels from the position: 0 to 3 are the body box (left, top, right, bottom), 4
	 * to 7 the attack box, 8 and 9 the front and back body edges, 10 and 11 the body centre.
	 * GetWorldBox copies either group of four.
	 */
	public short[] HitGrid = new short[12];
	/**
	 * Scratch boxes shared by every actor; a result left in them is overwritten by the next box
	 * query.
	 */
	public static short temp0[] = new short[4];
	public static short temp1[] = new short[4];
	/**
	 * General slots zeroed by Reset; FireWeapon fills indices 0 to 7 of a bullet (1 range, 2 type,
	 * 3 power, 5 trail, 6 impact action, 7 knockback).
	 */
	public int Values[] = new int[23];
	/**
	 * Indices read here: 0 hit points, 4 the WeaponStats row in use, 5 and 6 the sub-weapon, 9
	 * clip size, 10 reserve rounds, 11 loaded rounds, 12 number of weapon slots, 13 current item
	 * id, 14 a fourth weapon value.
	 */
	public int ActionCounter[] = new int[18];
	/**
	 * Saved counters for two weapons, one row each, in the order clip size, reserve, loaded,
	 * fourth value, matching ActionCounter 9, 10, 11 and 14.
	 */
	public int[][] WeaponStats = new int[2][4];
	public int HitFlags;
	/**
	 * Three slots of item id and count; -1 as item id marks an empty slot, and slot 2 holds the
	 * sub-weapon.
	 */
	public static byte WeaponSlots[][] = new byte[3][3];
	public int m_oldStatus;
	public int WorkFlags;
	public int NextActionID;
	public int KeyIndex = 0;
	public int MoveVelX;
	public int MoveVelY;
	/**
	 * Body box in world pixels captured at the start of a Move with terrain resolution.
	 */
	public short[] MoveBox = new short[4];
	/**
	 * Limits in pixels for SweepTiles; SetBounds(null) opens them to plus and minus 32767 and
	 * clears HasBounds.
	 */
	public short[] Bounds = new short[4];
	public boolean HasBounds;
	/**
	 * Bits read by Move and ResolveTerrain: 0x1000000 turns on terrain resolution, 1 probes for
	 * ground while VelY is 0, 4 sweeps actors, 8 stops on an unblocked probe, 0x10 trims blocked
	 * steps to keep direction, 0x40 skips integration.
	 */
	public int MoveFlags;
	/**
	 * One-shot push in fixed point that ResolveTerrain adds to the velocity and then clears.
	 */
	public int PushX;
	public int PushY;
	public boolean GravityUp;
	/**
	 * Results of ResolveTerrain and GroundHeight: 1 probe still falling, 2 probe stopped, 4
	 * horizontal block, 8 vertical block or ground found, 0x40 or 0x80 slope side, 0x100 half-step
	 * slope.
	 */
	public int CollideFlags;
	private int[] targetBox = new int[4];
	private int[] startBox = new int[4];
	private short[] testBox = new short[4];
	// tile step and pixel correction per box edge (left, top, right, bottom)
	private static final short[] EDGE_TILE_STEP = {1, 1, 0, 0};
	private static final short[] EDGE_PIXEL_ADJUST = {0, 0, -1, -1};

	// terrain flags filled by ScanTerrain
	public static boolean DeadlyGround;
	public static boolean FrontWall;
	public static boolean FrontWallTop;
	public static boolean BackWall;
	public static boolean Ceiling;
	public static boolean OnGround;
	public static boolean GroundCenter;
	public static boolean GroundFront;
	public static boolean GroundBack;
	public static boolean LedgeFront;
	public static boolean LedgeFrontAlt;
	/**
	 * Fixed-point grab point written by the ledge, ladder-below and ladder-head checks; when
	 * several match in one scan, the last check to run wins.
	 */
	public static int GrabX;
	public static int GrabY;
	public static int SpareX;
	public static int SpareY;
	public static boolean LedgeBelow;
	public static boolean LadderHead;
	public static boolean LadderBelow;
	public static int LedgeBelowX;
	public static int LedgeBelowY;
	public static int LedgeBelowDir;
	public static boolean StepEdge;
	public static int StepEdgeX;
	public static boolean SpareFlag;
	public static boolean FrontSpecial;
	public static boolean OverPlatformTile;
	public static int PlatformTileX;

	/**
	 * Set by CollideSolid to 10 on each side found touching and to -1 otherwise.
	 */
	public byte HitLeft;
	public byte HitTop;
	public byte HitRight;
	public byte HitBottom;
	/**
	 * Count for Every; SetStatus resets it to -1 so a new status starts counting from zero.
	 */
	public int TickCounter = -1;
	/**
	 * Fixed-point point where the last CastRay stopped.
	 */
	public int RayEndX;
	public int RayEndY;
	/**
	 * Aim angle in degrees, kept between 30 and 150 by UpdateAim.
	 */
	public static int AimAngle;
	/**
	 * Cursor acceleration, growing by 256 each frame a direction is held, up to plus or minus
	 * 2304.
	 */
	public static int CursorAccelX;
	public static int CursorAccelY;
	/**
	 * 0 while not aiming, 1 while aiming.
	 */
	public static byte AimMode;
	/**
	 * When true, the next UpdateCursor call skips acceleration once and clears the flag.
	 */
	public static boolean SkipAccel = false;
	/**
	 * Sway counters for the idle cursor; each runs up to 8 and wraps to -8, moving the cursor one
	 * pixel back or forth per frame.
	 */
	private static short swayX;
	private static short swayY;
	/**
	 * Output of TraceLine: the pixel where a blocked line stopped, or the end point.
	 */
	public static int[] RayHit = new int[2];
	public static boolean AimFired;
	public static int RayDX;
	public static int RayDY;
	/**
	 * TraceLine takes two samples per 2 to this power pixels along the longer axis.
	 */
	public static byte RayStepShift = 4;
	/**
	 * Frame on which ApplyAttackFrame last applied its delay; StartAction resets it to -1 so the
	 * first hit of an action always applies.
	 */
	public int LastHitFrame;
	public short[] SuitInfo;
	/**
	 * Ten effect slots; AddEffect fills the first null entry and PaintEffects clears the ones that
	 * report finished.
	 */
	public Effect[] Effects = new Effect[10];
	public short[] Attributes;

	/**
	 * Copies the stats of each filled weapon slot into WeaponStats (ItemData columns 4, 5, 4 again
	 * and 10). ActionCounter[4] becomes 0 when slot 0 is filled. With one slot counted and slot 0
	 * empty, slot 1 is loaded and selected instead. WeaponSlots is static, so every actor reads the
	 * same slots.
	 */
	public final void LoadWeapons() {
		for (int i = 0; i < ActionCounter[12]; i++) {
			byte item;
			if ((item = WeaponSlots[i][0]) != -1) {
				WeaponStats[i][0] = GameData.itemData[item][4];
				WeaponStats[i][1] = GameData.itemData[item][5];
				WeaponStats[i][2] = GameData.itemData[item][4];
				WeaponStats[i][3] = GameData.itemData[item][10];
				ActionCounter[4] = 0;
			} else {
				byte nextItem;
				// The else branch only reaches slot 1 with a single counted slot, since the loop
				// then runs for i = 0 alone.
				if (ActionCounter[12] == 1 && (nextItem = WeaponSlots[i + 1][0]) != -1) {
					WeaponStats[i + 1][0] = GameData.itemData[nextItem][4];
					WeaponStats[i + 1][1] = GameData.itemData[nextItem][5];
					WeaponStats[i + 1][2] = GameData.itemData[nextItem][4];
					WeaponStats[i + 1][3] = GameData.itemData[nextItem][10];
					ActionCounter[4] = i + 1;
				}
			}
		}
	}

	/**
	 * Loads the live ammo counters for a weapon slot. An empty slot zeroes clip size, reserve and
	 * loaded rounds. Class type 1 actors only record the slot number in ActionCounter[13] and keep
	 * their counters. For other actors the slot's item id goes into ActionCounter[13], where
	 * FireWeapon and ApplyWeaponSuit look it up in GameData.itemData.
	 */
	public final void SelectWeapon(int slot) {
		if (!IsClassType(1)) {
			if (WeaponSlots[slot][0] == -1) {
				ActionCounter[9] = 0;
				ActionCounter[10] = 0;
				ActionCounter[11] = 0;
				return;
			}
			ActionCounter[13] = WeaponSlots[slot][0];
			if (ActionCounter[13] >= 0) {
				ActionCounter[9] = WeaponStats[slot][0];
				ActionCounter[10] = WeaponStats[slot][1];
				ActionCounter[14] = WeaponStats[slot][3];
				ActionCounter[11] = WeaponStats[slot][2];
			}
			ApplyWeaponSuit();
			return;
		}
		ActionCounter[13] = slot;
	}

	/**
	 * Stores the live counters into one WeaponStats row and loads the other. Row 0 is saved and
	 * row 1 loaded when ActionCounter[4] is nonzero, and the reverse otherwise. ActionCounter[4]
	 * is not changed here. Counters whose [9] is 0 are not saved.
	 */
	public final void SwitchWeapon(int slot) {
		if (!IsClassType(1)) {
			if (WeaponSlots[slot][0] == -1) {
				return;
			}
			ActionCounter[13] = WeaponSlots[slot][0];
			if (ActionCounter[13] >= 0) {
				if (ActionCounter[4] != 0) {
					if (ActionCounter[9] != 0) {
						WeaponStats[0][0] = ActionCounter[9];
						WeaponStats[0][1] = ActionCounter[10];
						WeaponStats[0][2] = ActionCounter[11];
						WeaponStats[0][3] = ActionCounter[14];
					}
					ActionCounter[9] = WeaponStats[1][0];
					ActionCounter[10] = WeaponStats[1][1];
					ActionCounter[14] = WeaponStats[1][3];
					ActionCounter[11] = WeaponStats[1][2];
				} else {
					if (ActionCounter[9] != 0) {
						WeaponStats[1][0] = ActionCounter[9];
						WeaponStats[1][1] = ActionCounter[10];
						WeaponStats[1][2] = ActionCounter[11];
						WeaponStats[1][3] = ActionCounter[14];
					}
					ActionCounter[9] = WeaponStats[0][0];
					ActionCounter[10] = WeaponStats[0][1];
					ActionCounter[14] = WeaponStats[0][3];
					ActionCounter[11] = WeaponStats[0][2];
				}
				// The suit is refreshed only while the canvas is in mode 1.
				if (MainCanvas.getMode() == 1) {
					ApplyWeaponSuit();
				}
			}
			return;
		}
		ActionCounter[13] = slot;
	}

	/**
	 * Tops up the loaded rounds from the reserve. With clip 10, loaded 3: reserve 25 gives loaded
	 * 10 and reserve 18; reserve 4 (4 + 3 < 10) moves all 4, giving loaded 7 and reserve 0;
	 * reserve 8 (8 + 3 >= 10) gives loaded 10 and reserve 1. Items 6 and 7 move one round per call
	 * instead.
	 */
	public void Reload() {
		int weapon;
		if ((weapon = ActionCounter[13]) != 6 && weapon != 7) {
			if (ActionCounter[10] > 0) {
				int loaded = ActionCounter[11];
				if (ActionCounter[10] / ActionCounter[9] > 0) {
					ActionCounter[11] += ActionCounter[9] - loaded;
					ActionCounter[10] -= ActionCounter[9] - loaded;
				} else if (ActionCounter[10] + ActionCounter[11] < ActionCounter[9]) {
					ActionCounter[11] += ActionCounter[10];
					ActionCounter[10] = 0;
				} else {
					ActionCounter[11] += ActionCounter[9] - loaded;
					ActionCounter[10] -= ActionCounter[9] - loaded;
				}
				if (ActionCounter[10] < 0) {
					ActionCounter[10] = 0;
				}
			}
		} else if (ActionCounter[10] > 0) {
			// these weapons load one round at a time
			ActionCounter[11]++;
			ActionCounter[10]--;
			if (ActionCounter[10] < 0) {
				ActionCounter[10] = 0;
				return;
			}
		}
	}

	/**
	 * True only when some reserve is left and the loaded rounds are below the clip size.
	 */
	public boolean CanReload() {
		if (ActionCounter[10] == 0) {
			return false;
		}
		if (ActionCounter[10] > 0 && ActionCounter[11] < ActionCounter[9]) {
			return true;
		}
		return false;
	}

	/**
	 * Copies sub-weapon slot 2 into ActionCounter 5 (count) and 6 (item); an empty slot leaves
	 * both as they were.
	 */
	public final void LoadSubWeapon() {
		if (WeaponSlots[2][0] == -1) {
			return;
		}
		ActionCounter[5] = WeaponSlots[2][1];
		ActionCounter[6] = WeaponSlots[2][0];
	}

	/**
	 * Clears motion, hit flags and Values, takes the depth from the class table and restarts the
	 * current ActionID.
	 */
	public void Reset() {
		VelX = 0;
		VelY = 0;
		AccX = 0;
		AccY = 0;
		HitFlags = 0;
		Depth = MainCanvas.classDepths[ClassID];
		Timer = 0;
		// This flag is set before StartAction because StartAction only calls LoadMotion when it is
		// already set, so the action's starting velocity is loaded.
		Set_Add(1090519040);
		PreX = PosX;
		for (int i = 0; i < Values.length; i++) {
			Values[i] = 0;
		}
		NextActionID = -1;
		StartAction(ActionID);
		Set_Add(1074266112);
	}

	/**
	 * Binds an inactive actor to slot ac and record eID. For a record, flags, class, position
	 * (stored as pixels and shifted to fixed point), animation and action are read from it. An ID
	 * below 0 gets a fixed flag word instead. Returns false, leaving State unchanged, when the
	 * actor is already active.
	 */
	public final boolean Activate(int ac, int eID, boolean bKeepCurr) {
		if (this.State >= 0) {
			return false;
		}
		this.ID = eID;
		if (this.ID >= 0) {
			WorkFlags = GetRecord(2);
			// Destroy sets this flag and writes it back to record field 2, so a destroyed record
			// is not activated again unless bKeepCurr is true.
			if (!bKeepCurr && Be_Set(-2147483646)) {
				return false;
			}
			ClassID = GetRecord(0);
			PosX = GetRecord(8) << 8;
			PosY = GetRecord(9) << 8;
			AnimationID = MainCanvas.classAnims[ClassID];
			if (Debug.verbose && Be_Set(-2147483640) && AnimationID > 0 && MainCanvas.animations[AnimationID] == null) {
				System.out.println("you are a foolish pig");
				System.out.println("m_classID>>=" + ClassID + "   Animationsi's flag is not seleceted");
			}
			ActionID = GetRecord(7);
		} else {
			WorkFlags = -2147483636;
		}
		this.State = ac;
		return true;
	}

	public void OnRemove() {
	}

	/**
	 * Mirrors the actor while keeping its body box in place on screen. With left -4 and right 12
	 * at pixel 100, the position moves to 108 and the box becomes -12 to 4, still covering 96 to
	 * 112. The attack box is mirrored about the new position, the edge anchors are negated, and
	 * facing and horizontal motion are reversed.
	 */
	public final void TurnAround() {
		short left = HitGrid[0];
		short right = HitGrid[2];
		PosX += left + right << 8;
		SetBox(0, -right);
		SetBox(2, -left);
		short anchorFront = HitGrid[8];
		short anchorBack = HitGrid[9];
		SetBox(8, -anchorFront);
		SetBox(9, -anchorBack);
		short attackLeft = HitGrid[4];
		short attackRight = HitGrid[6];
		SetBox(4, -attackRight);
		SetBox(6, -attackLeft);
		SetFacing(-H_DIR());
		VelX = -VelX;
		AccX = -AccX;
	}

	/**
	 * Default accepts every hit; subclasses decide what a hit does.
	 */
	public boolean OnAttacked(GameActor attacker, int damage) {
		return true;
	}

	/**
	 * Tests this actor's attack box against the target's body box, both in world pixels; only on
	 * overlap is target.OnAttacked called, and its result is returned.
	 */
	public final boolean Attack(GameActor target, int damage) {
		if (target != null) {
			GetWorldBox(2, temp0);
			target.GetWorldBox(1, temp1);
			if (MathUtil.intersects(temp0, temp1)) {
				return target.OnAttacked(this, damage);
			}
		}
		return false;
	}

	/**
	 * Rejects -1. Otherwise keeps the previous status in m_oldStatus, restarts Timer and resets
	 * the Every counter.
	 */
	public boolean SetStatus(int status) {
		if (status == -1) {
			return false;
		}
		TickCounter = -1;
		m_oldStatus = this.Status;
		this.Status = status;
		Timer = 0;
		return true;
	}

	/**
	 * Flags are added before StartAction so that they affect how the action starts; a sequence
	 * other than -1 then overrides the starting frame.
	 */
	public final void PlayAction(int action, int sequence, int flags) {
		Set_Add(flags);
		StartAction(action);
		if (sequence != -1) {
			this.ActionSequenceID = sequence;
		}
	}

	/**
	 * Starts an action on this actor's sprite sheet and returns false when there is no animation
	 * or the action is negative. It resets the frame cursor and loop timer, clears the marker
	 * UpdateAnimation sets at the end of playback, refreshes the boxes and, when that flag is set,
	 * reloads the action's motion.
	 */
	public final boolean StartAction(int action) {
		if (AnimationID >= 0 && action >= 0) {
			LastHitFrame = -1;
			SpriteSheet anim = MainCanvas.animations[AnimationID];
			this.ActionID = action;
			StartActionID = action;
			// reverse playback starts from the last frame
			if (Be_Set(1207959552)) {
				ActionSequenceID = anim.frameCounts[this.ActionID] - 1;
			} else {
				ActionSequenceID = 0;
			}
			// With this flag set UpdateAnimation does not advance the timer, so -1 keeps the frame
			// from timing out.
			if (Be_Set(1342177280)) {
				LoopTimer = -1;
			} else {
				LoopTimer = 0;
			}
			Set_Remove(1140850688);
			UpdateBoxes();
			if (Be_Set(1090519040)) {
				MoveVelY = 0;
				MoveVelX = 0;
				LoadMotion();
			}
			Set_Add(1090519040);
			return true;
		}
		return false;
	}

	/**
	 * Advances the frame cursor by FrameStep each call, forward or, with the reverse flag,
	 * backward. On passing either end it sets the end-of-playback marker and then either holds the
	 * last frame shown (flag 1107296256) or wraps around. Boxes are refreshed whenever the frame
	 * changes.
	 */
	public final void UpdateAnimation() {
		if (AnimationID >= 0 && ActionID >= 0) {
			SpriteSheet anim = MainCanvas.animations[AnimationID];
			if (!Be_Set(1207959552)) {
				if (!Be_Set(1342177280)) {
					LoopTimer += FrameStep();
				} else {
					Set_Add(1140850688);
				}
				// A frame is held until LoopTimer reaches three times its duration field: a field
				// of 4 waits 12 ticks, four calls when FrameStep returns 3.
				short offset = anim.frameOffsets[ActionID];
				try {
					// frame duration is kept in bits 10-14 of the frame data
					if (LoopTimer < (anim.frameData[offset + (ActionSequenceID << 1)] >> 10 & 0x1f) * 3) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("classID===" + ClassID + "&&&m_animationID=" + AnimationID + "***m_actionID="
							+ ActionID + "$$$m_actorID==" + ID);
					System.out.println("m_actionSequenceID =" + ActionSequenceID);
					System.out.println("offset =" + offset);
					System.out.println("count=" + anim.frameCounts[ActionID]);
				}
				LoopTimer = 0;
				ActionSequenceID++;
				if (ActionSequenceID < anim.frameCounts[ActionID]) {
					UpdateBoxes();
					return;
				}
				// Past the last frame: hold on it if the hold flag is set, otherwise restart from
				// frame 0.
				Set_Add(1140850688);
				if (Be_Set(1107296256)) {
					ActionSequenceID--;
					return;
				}
				ActionSequenceID = 0;
				UpdateBoxes();
				return;
			}
			// reverse playback
			if (!Be_Set(1342177280)) {
				LoopTimer += FrameStep();
			} else {
				Set_Add(1140850688);
			}
			short offset = anim.frameOffsets[ActionID];
			try {
				if (LoopTimer < (anim.frameData[offset + (ActionSequenceID << 1)] >> 10 & 0x1f) * 3) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("classID===" + ClassID + "&&&m_animationID=" + AnimationID + "***m_actionID="
						+ ActionID + "$$$m_actorID==" + ID);
				System.out.println("m_actionSequenceID =" + ActionSequenceID);
				System.out.println("offset =" + offset);
				System.out.println("count=" + anim.frameCounts[ActionID]);
			}
			LoopTimer = 0;
			ActionSequenceID--;
			if (ActionSequenceID >= 0) {
				UpdateBoxes();
				return;
			}
			// Before the first frame: hold on frame 0 if the hold flag is set, otherwise jump back
			// to the last frame.
			Set_Add(1140850688);
			if (Be_Set(1107296256)) {
				ActionSequenceID++;
				return;
			}
			ActionSequenceID = anim.frameCounts[ActionID] - 1;
			UpdateBoxes();
			return;
		}
	}

	/**
	 * Marks the actor inactive and returns true, unless it is already inactive, a scene script is
	 * still driving it, or the flag tested here is set.
	 */
	public final boolean Release() {
		if (State < 0) {
			return false;
		}
		if (MainCanvas.activeScene >= 0 && NextActionID >= 0) {
			return false;
		}
		if (Be_Set(-2147483392)) {
			return false;
		}
		State = -1;
		return true;
	}

	/**
	 * Negative sets the facing flag (left), positive clears it, and zero leaves facing unchanged.
	 */
	public final void SetFacing(int dir) {
		if (dir < 0) {
			Set_Add(-2147483647);
			return;
		}
		if (dir > 0) {
			Set_Remove(-2147483647);
		}
	}

	public final void FaceTo(GameActor other) {
		SetFacing(other.PosX - PosX);
	}

	public final int H_DIR() {
		if (Be_Set(-2147483647)) {
			return -1;
		}
		return 1;
	}

	/**
	 * The sign of the XOR is negative when the offset to the other actor and the facing differ in
	 * sign. With the other actor to the right (offset negative) and facing 1 the result is true.
	 * At equal positions, 0 XOR 1 is false and 0 XOR -1 is true.
	 */
	public final boolean IsFacing(GameActor other) {
		if ((PosX - other.PosX ^ H_DIR()) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * The top two bits of the argument are dropped, so a negative constant tests its low 30 bits:
	 * -2147483647 tests bit value 1, the facing bit read by H_DIR. All masked bits must be set; a
	 * constant whose low 30 bits are zero always tests true.
	 */
	public final boolean Be_Set(int flag) {
		int mask = flag & 0x3fffffff;
		if ((WorkFlags & mask) == mask) {
			return true;
		}
		return false;
	}

	/**
	 * Set_Add and Set_Remove drop the same top two bits, so they pair with Be_Set.
	 */
	public final void Set_Add(int flag) {
		WorkFlags |= flag & 0x3fffffff;
	}

	public final void Set_Remove(int flag) {
		WorkFlags &= ~(flag & 0x3fffffff);
	}

	/**
	 * True when the class type table shares any bit with type.
	 */
	public final boolean IsClassType(int type) {
		if ((MainCanvas.classTypes[ClassID] & type) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes field index (low 8 bits) of this actor's record. Actors with ID < 0 have no record,
	 * so writes are dropped and GetRecord reads 0.
	 */
	public final void PutRecord(short index, int value) {
		if (ID < 0) {
			return;
		}
		if (ID >= 0) {
			MainCanvas.sceneShorts[(index & 0xff) + MainCanvas.actorOffsets[ID]] = (short) value;
		}
	}

	/**
	 * The low 8 bits of index select a field inside this actor's record, which starts at
	 * MainCanvas.actorOffsets[ID].
	 */
	public final short GetRecord(int index) {
		if (ID < 0) {
			return 0;
		}
		return MainCanvas.sceneShorts[(index & 0xff) + MainCanvas.actorOffsets[ID]];
	}

	/**
	 * Moves the actor along scene script NextActionID. The loop walks KeyIndex back or forward
	 * until the key's time equals MainCanvas.scriptTime or scriptTime falls between two keys. A
	 * matching key applies its flags, position and action. Between keys, an actor with no motion
	 * is placed by straight-line interpolation; an actor with motion integrates its velocity
	 * instead.
	 */
	public final void PlayScript() {
		byte[] keys;
		// every key frame takes 9 bytes: time, action, x, y, flags
		int keyCount = (keys = MainCanvas.scripts[MainCanvas.activeScene][NextActionID]).length / 9;
		int base;
		while (true) {
			base = KeyIndex * 9;
			byte keyFlags = keys[base + 8];
			if (MainCanvas.scriptTime == MainCanvas.toShort(keys[base + 0], keys[base + 0 + 1])) {
				// The key is applied only on ticks that are a multiple of 3, so a key is not
				// applied again on the ticks between script steps.
				if (MainCanvas.scriptTicks % 3 == 0) {
					if ((keyFlags & 2) == 2) {
						Set_Remove(-2147483640);
					} else {
						Set_Add(-2147483640);
					}
					if ((keyFlags & 1) == 1) {
						Set_Add(-2147483647);
					} else {
						Set_Remove(-2147483647);
					}
					if ((keyFlags & 8) == 8) {
						NextActionID = -1;
						return;
					}
					// Flag 8 ends the script for this actor; flag 4 ends it and destroys the
					// actor, except for the script owner.
					if ((keyFlags & 4) == 4 && ID != MainCanvas.scriptOwner) {
						NextActionID = -1;
						Destroy(false);
						return;
					}
					int action = keys[base + 2] & 0xff;
					PosX = MainCanvas.toShort(keys[base + 4], keys[base + 4 + 1]) << 8;
					PosY = MainCanvas.toShort(keys[base + 6], keys[base + 6 + 1]) << 8;
					// For class 1 the actions 9 to 13 also drive screen shake and HUD visibility
					// before the action starts.
					if (ClassID == 1) {
						if (action != 1 && action != 2 && action == 3) {
							MainCanvas.scriptFlag = 0;
						}
						if (action == 9) {
							MainCanvas.shakeDir = 1;
							MainCanvas.shakeAmt = 8;
						} else if (action == 10) {
							MainCanvas.shakeDir = -1;
						} else if (action == 11) {
							MainCanvas.shakeDir = -1;
						} else if (action == 12) {
							MainCanvas.hudVisible = false;
						} else if (action == 13) {
							MainCanvas.hudVisible = true;
						}
					}
					StartAction(action);
				}
				break;
			}
			// The search stops when scriptTime is past the last key or lies between this key and
			// the next one.
			if (MainCanvas.scriptTime > (MainCanvas.toShort(keys[keys.length - 9 + 0], keys[keys.length - 9 + 0 + 1]) & 0xffff)
					|| MainCanvas.scriptTime > MainCanvas.toShort(keys[base + 0], keys[base + 0 + 1])
							&& MainCanvas.scriptTime < MainCanvas.toShort(keys[base + 0 + 9], keys[base + 0 + 1 + 9])) {
				break;
			}
			// Before this key's time, step back; running out of keys hides the actor and restarts
			// from the first key.
			if (MainCanvas.scriptTime < MainCanvas.toShort(keys[base + 0], keys[base + 0 + 1])) {
				KeyIndex--;
				if (KeyIndex < 0) {
					Set_Remove(-2147483640);
					KeyIndex = 0;
					return;
				}
				continue;
			}
			if (MainCanvas.scriptTime >= MainCanvas.toShort(keys[base + 0 + 9], keys[base + 0 + 1 + 9])) {
				KeyIndex++;
			}
		}
		// Example: keys at times 10 and 14 with x 100 and 140 give a duration of 12 ticks; at
		// scriptTicks 36, elapsed is 6 and x is 100 + 40 * 6 / 12 = 120 pixels, stored shifted to
		// fixed point.
		if (VelX == 0 && VelY == 0 && AccX == 0 && AccY == 0) {
			// interpolate between this key frame and the next one
			if (KeyIndex < keyCount - 1) {
				short startX = MainCanvas.toShort(keys[base + 4], keys[base + 4 + 1]);
				short startY = MainCanvas.toShort(keys[base + 6], keys[base + 6 + 1]);
				short endX = MainCanvas.toShort(keys[base + 4 + 9], keys[base + 4 + 9 + 1]);
				short endY = MainCanvas.toShort(keys[base + 6 + 9], keys[base + 6 + 9 + 1]);
				int duration = (MainCanvas.toShort(keys[base + 0 + 9], keys[base + 0 + 1 + 9])
						- MainCanvas.toShort(keys[base + 0], keys[base + 0 + 1])) * 3;
				int elapsed = MainCanvas.scriptTicks - MainCanvas.toShort(keys[base + 0], keys[base + 0 + 1]) * 3;
				PosX = startX + (endX - startX) * elapsed / duration << 8;
				PosY = startY + (endY - startY) * elapsed / duration << 8;
			}
			return;
		}
		VelX += AccX;
		VelY += AccY;
		PosX += VelX;
		PosY += VelY;
	}

	/**
	 * Body-to-body overlap in world pixels, tested with MathUtil.intersects.
	 */
	public final boolean Touches(GameActor other) {
		GetWorldBox(1, temp0);
		other.GetWorldBox(1, temp1);
		return MathUtil.intersects(temp0, temp1);
	}

	/**
	 * Tests the other actor's body against this actor's stored area (record fields 10 to 13), so
	 * this actor needs a record.
	 */
	public final boolean InArea(GameActor other) {
		other.GetWorldBox(1, temp0);
		GetArea(ID, temp1);
		return MathUtil.intersects(temp0, temp1);
	}

	/**
	 * Reads the body and attack boxes of the current frame from the sprite sheet. Vertical edges
	 * are copied as they are. When facing left the horizontal edges are negated and swapped so
	 * that left stays below right: body 2 to 10 becomes -10 to -2. Index 8 is always the front
	 * body edge and 9 the back.
	 */
	public final void UpdateBoxes() {
		SpriteSheet anim;
		short[] body = (anim = MainCanvas.animations[AnimationID]).getBox((byte) 1, ActionID, ActionSequenceID);
		short[] attack = anim.getBox((byte) 2, ActionID, ActionSequenceID);
		SetBox(1, body[1]);
		SetBox(3, body[3]);
		SetBox(5, attack[1]);
		SetBox(7, attack[3]);
		SetBox(11, body[1] + body[3] >> 1);
		if (H_DIR() == -1) {
			SetBox(0, -body[2]);
			SetBox(2, -body[0]);
			SetBox(4, -attack[2]);
			SetBox(6, -attack[0]);
			SetBox(8, -body[2]);
			SetBox(9, -body[0]);
			SetBox(10, -(body[2] + body[0] >> 1));
			return;
		}
		SetBox(0, body[0]);
		SetBox(2, body[2]);
		SetBox(4, attack[0]);
		SetBox(6, attack[2]);
		SetBox(8, body[2]);
		SetBox(9, body[0]);
		SetBox(10, body[2] + body[0] >> 1);
	}

	public final void SetBox(int index, int value) {
		HitGrid[index] = (short) value;
	}

	/**
	 * Type 1 selects the body box, any other value the attack box; the result is offset by the
	 * position in whole pixels.
	 */
	public final void GetWorldBox(int type, short[] out) {
		int start = type == 1 ? 0 : 4;
		System.arraycopy(HitGrid, start, out, 0, 4);
		MathUtil.offset(out, PosX >> 8, PosY >> 8);
	}

	public final void GetLocalBox(int type, short[] out) {
		int start = type == 1 ? 0 : 4;
		System.arraycopy(HitGrid, start, out, 0, 4);
	}

	/**
	 * Each motion entry is 5 bytes; the first four are velocity and acceleration in whole pixels,
	 * shifted to fixed point (3 becomes 768) and mirrored horizontally when facing left.
	 */
	public final void LoadMotion() {
		SpriteSheet anim;
		byte[] motion = (anim = MainCanvas.animations[AnimationID]).motionData;
		int base = anim.motionIndex[ActionID] * 5;
		VelX = motion[base + 0] << 8;
		VelY = motion[base + 1] << 8;
		AccX = motion[base + 2] << 8;
		AccY = motion[base + 3] << 8;
		if (Be_Set(-2147483647)) {
			VelX = -VelX;
			AccX = -AccX;
		}
	}

	/**
	 * Copies record fields 10 to 13 of actor id, the area that StoreArea writes.
	 */
	public static final short[] GetArea(int id, short[] out) {
		System.arraycopy(MainCanvas.sceneShorts, MainCanvas.actorOffsets[id] + 10, out, 0, 4);
		return out;
	}

	/**
	 * Writes only when index carries bit 0x4000; its low 8 bits select the field.
	 */
	public static final void PutRecordShared(int id, short index, int value) {
		if ((index & 0x4000) == 16384) {
			MainCanvas.sceneShorts[(index & 0xff) + MainCanvas.actorOffsets[id]] = (short) value;
		}
	}

	/**
	 * Effects are cleared in game mode 2 even for an inactive actor. The next slot is read before
	 * releaseActor so that MainCanvas.drawCursor can skip the removed slot. Flags are written back after
	 * OnRemove too, so its changes persist.
	 */
	public final void Destroy(boolean permanent) {
		if (MainCanvas.isMode((byte) 2)) {
			ClearEffects();
		}
		if (this.State < 0) {
			return;
		}
		Set_Add(-2147483616);
		Set_Remove(-2147483392);
		Set_Add(-2147483646);
		if (permanent) {
			Set_Add(-2147483632);
		}
		VelX = 0;
		if (ID >= 0) {
			PutRecord((short) 2, WorkFlags & 0x300000ff);
		}
		int slot = this.State;
		int nextSlot = MainCanvas.nextActive[slot];
		if (MainCanvas.despawnActor(this.State) != null) {
			OnRemove();
			if (MainCanvas.drawCursor == slot) {
				MainCanvas.drawCursor = nextSlot;
			}
		}
		PutRecord((short) 2, WorkFlags & 0x300000ff);
	}

	public abstract void Update();

	public abstract void Paint(Graphics g);

	/**
	 * Clears movement options and pushes and removes the bounds, so the next Move integrates plain
	 * velocity.
	 */
	public final void ResetMovement() {
		MoveFlags = 0;
		PushX = 0;
		PushY = 0;
		CollideFlags = 0;
		SetBounds(null);
	}

	/**
	 * Copies four limits into Bounds and turns them on; null restores the open limits.
	 */
	public final void SetBounds(short[] bounds) {
		if (bounds == null) {
			Bounds[0] = -32767;
			Bounds[1] = -32767;
			Bounds[2] = 32767;
			Bounds[3] = 32767;
			HasBounds = false;
			return;
		}
		System.arraycopy(bounds, 0, Bounds, 0, 4);
		HasBounds = true;
	}

	private void CaptureMoveBox() {
		GetWorldBox(1, MoveBox);
	}

	/**
	 * With terrain resolution on, ResolveTerrain computes the clipped move into MoveVelX and
	 * MoveVelY; otherwise the raw velocity is used. The body box shifted by that move is handed to
	 * ScanTerrain, so the terrain flags describe where the actor is going. Position and velocity
	 * are integrated only in mode 1 and without MoveFlags bit 0x40.
	 */
	public final void Move() {
		if ((MoveFlags & 0x1000000) != 0) {
			CaptureMoveBox();
			ResolveTerrain();
		} else {
			CollideFlags = 0;
			MoveVelX = VelX;
			MoveVelY = VelY;
		}
		GetWorldBox(1, temp0);
		// The probe uses the scaled move: MoveVelX 768 becomes 256 after ScaleSpeed, a one-pixel
		// shift.
		if (MoveVelX != 0) {
			temp0[0] += ScaleSpeed(MoveVelX) >> 8;
			temp0[2] += ScaleSpeed(MoveVelX) >> 8;
		}
		if (MoveVelY != 0) {
			temp0[1] += ScaleSpeed(MoveVelY) >> 8;
			temp0[3] += ScaleSpeed(MoveVelY) >> 8;
		}
		ScanTerrain(temp0, H_DIR(), 0);
		if (MainCanvas.isMode((byte) 1)) {
			CheckCarrier();
			if ((MoveFlags & 0x40) == 0) {
				PosX += ScaleSpeed(MoveVelX);
				PosY += ScaleSpeed(MoveVelY);
				VelX += ScaleSpeed(AccX);
				VelY += ScaleSpeed(AccY);
			}
		}
	}

	/**
	 * Works out how far the body box can move this step. A box with zero width or height is
	 * skipped, leaving MoveVelX and MoveVelY from the previous call. Only the two leading edges
	 * are swept through the tiles, the step is trimmed and corrected for ground, and the result
	 * goes into MoveVelX and MoveVelY.
	 */
	public final void ResolveTerrain() {
		CollideFlags = 0;
		if (MoveBox[0] != MoveBox[2] && MoveBox[1] != MoveBox[3]) {
			int moveX = VelX + PushX;
			int moveY = VelY + PushY;
			// Standing still with MoveFlags bit 1, the move becomes a 20-pixel probe (5120 >> 8)
			// down, or up with GravityUp, and CollideFlags bit 1 marks it.
			if (VelY == 0 && (MoveFlags & 1) != 0) {
				CollideFlags |= 1;
				moveY = GravityUp ? -5120 : 5120;
			}
			// The leading edges are right (2) for moveX >= 0 and left (0) otherwise, bottom (3)
			// for moveY >= 0 and top (1) otherwise; only those edges of testBox are extended, by
			// the whole pixels of the move.
			int edgeX = moveX >= 0 ? 2 : 0;
			int edgeY = moveY >= 0 ? 3 : 1;
			System.arraycopy(MoveBox, 0, testBox, 0, 4);
			testBox[edgeX] += moveX >> 8;
			testBox[edgeY] += moveY >> 8;
			int tileFlags = SweepTiles(MoveBox, testBox, edgeX, edgeY);
			CollideFlags |= tileFlags;
			targetBox[0] = testBox[0];
			targetBox[1] = testBox[1];
			targetBox[2] = testBox[2];
			targetBox[3] = testBox[3];
			if ((MoveFlags & 4) != 0) {
				int actorFlags = SweepActors(MoveBox, testBox, edgeX, edgeY);
				CollideFlags |= actorFlags;
			}
			startBox[0] = MoveBox[0];
			startBox[1] = MoveBox[1];
			startBox[2] = MoveBox[2];
			startBox[3] = MoveBox[3];
			targetBox[0] = testBox[0];
			targetBox[1] = testBox[1];
			targetBox[2] = testBox[2];
			targetBox[3] = testBox[3];
			// How far each leading edge really got after clipping, in pixels.
			int stepX = targetBox[edgeX] - startBox[edgeX];
			int stepY = targetBox[edgeY] - startBox[edgeY];
			// Trimming happens only with MoveFlags bit 0x10 and a block reported in bits 0x3c; a
			// zero step on one axis zeroes the other.
			if ((MoveFlags & 0x10) != 0 && (CollideFlags & 0x3c) != 0) {
				// keep the direction of movement when blocked
				if (stepX == 0) {
					stepY = 0;
				} else if (stepY == 0) {
					stepX = 0;
				} else {
					// The ratios are the fixed-point move per pixel of step. Move 1024 and 512
					// clipped to steps 2 and 2 give ratios 512 and 256; as ratioX is larger, stepY
					// becomes 512 / 512 = 1, keeping the 2 to 1 direction. A ratio under 256 stops
					// both axes.
					int ratioX = moveX / stepX;
					int ratioY = moveY / stepY;
					if (ratioX >= 256 && ratioY >= 256) {
						if (ratioX < ratioY) {
							stepX = moveX / ratioY;
						} else if (ratioX > ratioY) {
							stepY = moveY / ratioX;
						}
					} else {
						stepX = 0;
						stepY = 0;
					}
				}
			}
			// If the probe ran its full length without a block, MoveFlags bit 8 stops it and
			// trades bit 1 for bit 2; if something blocked it, bit 1 is cleared.
			boolean falling = (CollideFlags & 1) != 0;
			if (falling) {
				if (stepY == moveY >> 8) {
					if ((MoveFlags & 8) != 0) {
						stepX = 0;
						stepY = 0;
						CollideFlags &= ~1;
						CollideFlags |= 2;
					}
				} else {
					CollideFlags &= ~1;
				}
			}
			// When not rising, the foot point after the step is checked against sloped or flat
			// ground, and the vertical step is adjusted so the foot lands on the surface.
			if (VelY >= 0) {
				int footX = (PosX >> 8) + stepX;
				int footY = (PosY >> 8) + stepY;
				int ground;
				if ((ground = GroundHeight(footX, footY)) >= 0) {
					stepY += ground - footY;
					CollideFlags |= 8;
				}
			}
			// When the step matches the whole-pixel move, the full fixed-point value, fraction
			// included, is kept; otherwise the clipped step is used.
			if (moveX >> 8 == stepX) {
				MoveVelX = moveX;
			} else {
				MoveVelX = stepX << 8;
			}
			if (moveY >> 8 == stepY) {
				MoveVelY = moveY;
			} else {
				MoveVelY = stepY << 8;
			}
			PushX = 0;
			PushY = 0;
			return;
		}
	}

	/**
	 * Sweeps the leading edges of a box from 'from' to 'to' across 16-pixel tiles and clips 'to'
	 * in place where TileBlockFlags reports a block. Returns 4 for a horizontal clip, 8 for a
	 * vertical one, or both, and 0 when nothing moved. Bounds, when on, clamp the target edges
	 * before the sweep.
	 */
	public final int SweepTiles(short[] from, short[] to, int edgeX, int edgeY) {
		int result = 0;
		if (to[edgeX] == from[edgeX] && to[edgeY] == from[edgeY]) {
			return 0;
		}
		if (HasBounds) {
			if (to[edgeX] < Bounds[0] || to[edgeX] > Bounds[2]) {
				to[edgeX] = Bounds[edgeX];
				result = 4;
			}
			if (to[edgeY] < Bounds[1] || to[edgeY] > Bounds[3]) {
				to[edgeY] = Bounds[edgeY];
				result |= 8;
			}
		}
		short fromX = from[edgeX];
		short fromY = from[edgeY];
		short backX = from[2 - edgeX];
		short backY = from[4 - edgeY];
		short toX = to[edgeX];
		short toY = to[edgeY];
		int tileFromX = fromX >> 4;
		int tileBackX = backX >> 4;
		int tileToX = toX >> 4;
		int tileFromY = fromY >> 4;
		int tileBackY = backY >> 4;
		int tileToY = toY >> 4;
		// Edge indices become tile steps: right (2) gives +1 and left (0) gives -1; bottom (3)
		// gives +1 and top (1) gives -1.
		int dirX = edgeX - 1;
		int dirY = edgeY - 2;
		int inNewCol;
		// When the row stays the same, columns start one past the leading column; otherwise they
		// start at the trailing column so newly entered rows are checked across the whole width.
		// inNewCol and inNewRow mark cells beyond the starting edge, the only ones that can clip
		// on that axis.
		int col = (inNewCol = tileFromY == tileToY ? 1 : 0) != 0 ? tileFromX + dirX : tileBackX;
		int endCol = tileToX + dirX;
		int endRow = tileToY + dirY;
		for (; col != endCol; col += dirX) {
			if (inNewCol == 0) {
				inNewCol = col == tileFromX + dirX ? 1 : 0;
			}
			int inNewRow = inNewCol == 0 ? 1 : 0;
			for (int row = inNewCol != 0 ? tileBackY : tileFromY + dirY; row != endRow; row += dirY) {
				if (inNewRow == 0) {
					inNewRow = row == tileFromY + dirY ? 1 : 0;
				}
				int block = TileBlockFlags(col, row, MoveFlags);
				if (inNewRow != 0 && (block & 8) != 0) {
					result |= 8;
					// Clip to the tile boundary: moving down into row r gives r * 16 - 1, the last
					// pixel above it, so row 5 gives 79; moving up gives (r + 1) * 16, the first
					// pixel below it. Later rows are dropped by shortening endRow.
					to[edgeY] = (short) ((row + EDGE_TILE_STEP[edgeY] << 4) + EDGE_PIXEL_ADJUST[edgeY]);
					endRow = row + dirY;
					break;
				}
				if (inNewCol != 0 && (block & 4) != 0) {
					int hit = result | 4;
					to[edgeX] = (short) ((col + EDGE_TILE_STEP[edgeX] << 4) + EDGE_PIXEL_ADJUST[edgeX]);
					return hit;
				}
			}
		}
		return result;
	}

	/**
	 * The tile id is used as a bit index: ids 10, 11, 15 and 16 block sideways (4), and ids 7, 10,
	 * 11, 13, 15 and 16 block vertically (8).
	 */
	public final int TileBlockFlags(int tileX, int tileY, int flags) {
		int tileBit = 1 << TileMap.tileAt(tileX, tileY);
		int result = 0;
		if ((tileBit & 0x18c00) != 0) {
			result = 4;
		}
		if ((tileBit & 0x1ac80) != 0) {
			result |= 8;
		}
		return result;
	}

	public final int SweepActors(short[] from, short[] to, int edgeX, int edgeY) {
		return 0;
	}

	/**
	 * Returns the pixel y of the ground surface at pixel (x, y), or -1 when there is none. It
	 * checks the tile holding y - 1, just above the foot, and looks at the tile at y only when y
	 * lies exactly on a tile boundary. Ground tiles are the ids in mask 0x3f0, ids 4 to 9.
	 */
	public final int GroundHeight(int x, int y) {
		int tileX = x >> 4;
		int tileY = y - 1 >> 4;
		int tile = TileMap.tileAt(tileX, tileY);
		int tileBit;
		if (((tileBit = 1 << tile) & 0x3f0) == 0) {
			if ((y & 0xf) != 0) {
				return -1;
			}
			tileY = y >> 4;
			tile = TileMap.tileAt(tileX, tileY);
			if (((tileBit = 1 << tile) & 0x3f0) == 0) {
				return -1;
			}
		} else if ((tileBit & 0x80) != 0) {
			tileY--;
			tile = TileMap.tileAt(tileX, tileY);
			if (((tileBit = 1 << tile) & 0x3f0) == 0) {
				tileY++;
				tile = TileMap.tileAt(tileX, tileY);
				tileBit = 1 << tile;
			}
		}
		int groundY;
		// Ids 4 to 6 rise by a third per pixel: height above the tile bottom is ((6 - id) * 16 +
		// offset) / 3, so id 4 at offset 8 gives 13. Ids 8 and 9 use halves: id 8 at offset 8
		// gives 12. Id 7 returns the tile top. The offset is mirrored when bit 0x80 of
		// TileMap.lastTile is clear.
		if ((tileBit & 0x370) != 0) {
			// slope tiles: height depends on the x position inside the tile
			int offset = x & 0xf;
			if ((TileMap.lastTile & 0x80) == 0) {
				offset = 16 - offset;
				CollideFlags |= 0x40;
			} else {
				CollideFlags |= 0x80;
			}
			if ((tileBit & 0x70) != 0) {
				groundY = (tileY + 1 << 4) - ((6 - tile << 4) + offset) / 3;
			} else {
				groundY = (tileY + 1 << 4) - ((9 - tile << 4) + offset) / 2;
				CollideFlags |= 0x100;
			}
		} else {
			groundY = tileY << 4;
		}
		return groundY;
	}

	/**
	 * One Move with a 100-pixel downward velocity (25600 >> 8) so that terrain resolution can
	 * settle the actor on the ground; vertical speed is zero afterwards.
	 */
	public final void DropToGround() {
		VelY = 25600;
		Move();
		VelY = 0;
	}

	public static final void ClearTerrainFlags() {
		DeadlyGround = false;
		FrontWall = false;
		BackWall = false;
		Ceiling = false;
		OnGround = false;
		GroundCenter = false;
		GroundFront = false;
		GroundBack = false;
		LedgeBelow = false;
		LedgeFront = false;
		LedgeFrontAlt = false;
		StepEdge = false;
		SpareFlag = false;
		LadderHead = false;
		LadderBelow = false;
		FrontSpecial = false;
		FrontWallTop = false;
		OverPlatformTile = false;
	}

	/**
	 * Fills the static terrain flags for a box in world pixels, with dir as facing. A box whose
	 * bottom lies outside the map rows only sets DeadlyGround. Otherwise map edges count as walls,
	 * and the columns beyond the front and back edges and the rows below and above the box are
	 * read from TileMap.tiles, where a low-7-bit code of 10 or more is solid. It writes only
	 * statics and clamps box[1] in place.
	 */
	public static final void ScanTerrain(short[] box, int dir, int flags) {
		ClearTerrainFlags();
		if (box[3] < TileMap.pixelHeight - 1 && box[3] >= 1) {
			if (box[1] < 1) {
				box[1] = 1;
			}
			if (box[0] <= 1) {
				if (dir > 0) {
					BackWall = true;
				} else {
					FrontWall = true;
					FrontWallTop = true;
				}
			}
			if (box[2] >= TileMap.pixelWidth - 1) {
				if (dir < 0) {
					BackWall = true;
				} else {
					FrontWall = true;
					FrontWallTop = true;
				}
			}
			int leftTile = box[0] / 16;
			int rightTile = box[2] / 16;
			int topTile = box[1] / 16;
			int bottomTile = box[3] / 16;
			int centerTileX = (box[0] + box[2]) / 32;
			int centerTileY = (box[1] + box[3]) / 32;
			int outerLeftTile = (box[0] - 1) / 16;
			int outerRightTile = (box[2] + 1) / 16;
			int outerTopTile = (box[1] - 1) / 16;
			int outerBottomTile = (box[3] + 1) / 16;
			int frontTile;
			int backTile;
			int frontOuterTile;
			int backOuterTile;
			int frontEdge;
			if (dir > 0) {
				frontTile = rightTile;
				backTile = leftTile;
				frontOuterTile = outerRightTile;
				backOuterTile = outerLeftTile;
				frontEdge = 15;
			} else {
				frontTile = leftTile;
				backTile = rightTile;
				frontOuterTile = outerLeftTile;
				backOuterTile = outerRightTile;
				frontEdge = 0;
			}
			int topRow = topTile * TileMap.widthInTiles;
			int bottomRow = bottomTile * TileMap.widthInTiles;
			int stepCell = bottomRow + frontTile;
			// Code 3 at the front cell of the bottom row with a solid cell next to it in the
			// facing direction marks a step; StepEdgeX is that tile's front pixel, (6 * 16 + 15)
			// << 8 for tile 6 facing right.
			if ((TileMap.tiles[stepCell] & 0x3f) == 3 && (TileMap.tiles[stepCell + dir] & 0x7f) >= 10) {
				StepEdge = true;
				StepEdgeX = frontTile * 16 + frontEdge << 8;
			}
			// walls in front
			int wallCell = topRow + frontOuterTile;
			int wallRow = topTile - 1;
			while (wallRow != bottomTile) {
				wallRow++;
				byte tile;
				if (((tile = TileMap.tiles[wallCell]) & 0x7f) >= 10) {
					FrontWall = true;
					if (wallRow == topTile) {
						FrontWallTop = true;
					}
				}
				if ((tile & 0x7f) == 13) {
					FrontSpecial = true;
				}
				wallCell += TileMap.widthInTiles;
			}
			// ledges in front of the upper half
			int ledgeCell = topRow + frontOuterTile;
			int ledgeRow = topTile - 1;
			while (ledgeRow != centerTileY) {
				ledgeRow++;
				byte tile;
				// Code 11, or code 16, in the front column of the upper half with a non-solid cell
				// above gives a grab point one pixel above that row.
				if (((tile = TileMap.tiles[ledgeCell]) & 0x3f) == 11) {
					if ((TileMap.tiles[ledgeCell - TileMap.widthInTiles] & 0x7f) < 10) {
						LedgeFront = true;
						GrabX = frontTile * 16 + frontEdge << 8;
						GrabY = ledgeRow * 16 - 1 << 8;
					}
				} else if ((tile & 0x3f) == 16 && (TileMap.tiles[ledgeCell - TileMap.widthInTiles] & 0x7f) < 10) {
					LedgeFrontAlt = true;
					GrabX = frontTile * 16 + frontEdge << 8;
					GrabY = ledgeRow * 16 - 1 << 8;
				}
				ledgeCell += TileMap.widthInTiles;
			}
			// ground below
			int floorCell = bottomRow + frontTile;
			// The floor row is the one under the box only when box[3] is the last pixel row of its
			// tile (box[3] % 16 == 15); otherwise it is the box's own bottom row.
			if (outerBottomTile > bottomTile) {
				floorCell += TileMap.widthInTiles;
			}
			// floorCol starts one tile beyond the front and steps back before each read, so
			// columns from frontTile through backTile are checked, front first.
			int floorCol = frontTile + dir;
			while (floorCol != backTile) {
				floorCol -= dir;
				byte tile;
				if (((tile = TileMap.tiles[floorCell]) & 0x3f) == 11) {
					LedgeBelow = true;
					LedgeBelowDir = (TileMap.tiles[floorCell + dir] & 0x3f) < 10 ? -dir : dir;
					LedgeBelowY = outerBottomTile * 16 - 1 << 8;
					LedgeBelowX = floorCol * 16 + (LedgeBelowDir > 0 ? -1 : 16) << 8;
				}
				if ((tile & 0x3f) == 2) {
					LadderBelow = true;
					GrabX = floorCol * 16 + 8 << 8;
					GrabY = bottomTile * 16 + 16 - 1 << 8;
				}
				if ((tile & 0x7f) >= 10 || IsSlope(tile)) {
					OnGround = true;
					if (floorCol == frontTile) {
						GroundFront = true;
					}
					if (floorCol == backTile) {
						GroundBack = true;
					}
					if (floorCol == centerTileX) {
						GroundCenter = true;
					}
					if ((tile & 0x3f) == 14) {
						DeadlyGround = true;
					}
				}
				if ((tile & 0x7f) == 1 && floorCol == centerTileX) {
					OverPlatformTile = true;
					PlatformTileX = floorCol * 16 + 8 << 8;
				}
				floorCell -= dir;
			}
			// walls behind
			int backCell = topRow + backOuterTile;
			int backRow = topTile - 1;
			while (backRow != bottomTile) {
				backRow++;
				if ((TileMap.tiles[backCell] & 0x7f) >= 10) {
					BackWall = true;
				}
				backCell += TileMap.widthInTiles;
			}
			// This loop only leaves lastRow equal to bottomTile, which the ladder-head grab point
			// uses.
			int lastRow;
			for (lastRow = topTile - 1; lastRow != bottomTile; lastRow++) {
			}
			// ceiling above
			int headCell = topRow + frontTile;
			int ladderCell = topRow + frontTile;
			// The ceiling row is the one above the box only when box[1] is the first pixel row of
			// its tile; the ladder check keeps the box's top row.
			if (outerTopTile < topTile) {
				headCell -= TileMap.widthInTiles;
			}
			int headCol = frontTile + dir;
			while (headCol != backTile) {
				headCol -= dir;
				byte head = TileMap.tiles[headCell];
				if ((TileMap.tiles[ladderCell] & 0x3f) == 2) {
					LadderHead = true;
					GrabX = headCol * 16 + 8 << 8;
					GrabY = (lastRow + 1) * 16 - 1 << 8;
				}
				if ((head & 0x7f) >= 10) {
					Ceiling = true;
				}
				headCell -= dir;
				ladderCell -= dir;
			}
			// After the loop headCell + dir is the back column of the ceiling row; a solid cell
			// there with a ceiling cancels the ledge grab.
			if (Ceiling && LedgeFront && (TileMap.tiles[headCell + dir] & 0x7f) >= 10) {
				LedgeFront = false;
			}
			return;
		}
		DeadlyGround = true;
	}

	/**
	 * Codes 4 to 9 in the low 6 bits count as ground in the floor scan.
	 */
	private static boolean IsSlope(int tile) {
		if ((tile & 0x3f) >= 4 && (tile & 0x3f) <= 9) {
			return true;
		}
		return false;
	}

	/**
	 * Fixed-point x that would put this actor's grid point index on the other's grid point
	 * otherIndex. Example: other at pixel 100 with HitGrid[otherIndex] 10 and own HitGrid[index]
	 * -6 gives pixel 116.
	 */
	public final int AlignX(short index, GameActor other, short otherIndex) {
		return other.PosX + (other.HitGrid[otherIndex] - HitGrid[index] << 8);
	}

	/**
	 * Uses the front edge (8) of each actor when it faces the other and the back edge (9)
	 * otherwise.
	 */
	public int ContactX(GameActor other) {
		return AlignX(IsFacing(other) ? (short) 8 : (short) 9, other, other.IsFacing(this) ? (short) 8 : (short) 9);
	}

	/**
	 * Returns the first active class type 1 actor, other than this one and the player and with
	 * flag -2147483640 set, whose body box contains this actor's position in pixels.
	 */
	public final GameActor FindActorAtPosition() {
		for (int slot = MainCanvas.activeHead; slot >= 0; slot = MainCanvas.nextActive[slot]) {
			GameActor actor;
			if ((actor = MainCanvas.actors[slot]).IsClassType(1) && actor != this && actor != MainCanvas.player
					&& actor.Be_Set(-2147483640)) {
				actor.GetWorldBox(1, temp1);
				if (MathUtil.contains(temp1, PosX >> 8, PosY >> 8)) {
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Box is in pixels relative to fixed-point point (x, y); it is moved into this actor's local
	 * space and tested against the body box grown by margin on every side. A box with zero width
	 * never overlaps.
	 */
	public final boolean OverlapsAt(int x, int y, short[] box, int margin) {
		if (box[0] == box[2]) {
			return false;
		}
		GetLocalBox(1, temp0);
		short[] own = temp0;
		int dx = x - PosX >> 8;
		int dy = y - PosY >> 8;
		if (dx + box[0] <= own[2] + margin && dy + box[1] <= own[3] + margin) {
			if (dx + box[2] >= own[0] - margin && dy + box[3] >= own[1] - margin) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Reach is signed pixels. Candidates must be class type 4, flagged, on the reach side or level
	 * with this actor (the XOR is not negative), and of classID unless it is -1. The own body box
	 * is extended by reach on that side before the overlap test.
	 */
	public final GameActor FindAhead(int reach, int classID) {
		for (int slot = MainCanvas.activeHead; slot >= 0; slot = MainCanvas.nextActive[slot]) {
			GameActor actor;
			if ((actor = MainCanvas.actors[slot]).IsClassType(4) && actor != this && (reach ^ actor.PosX - PosX) >= 0
					&& actor.Be_Set(-2147483640) && (actor.ClassID == classID || classID == -1)) {
				GetWorldBox(1, temp0);
				actor.GetWorldBox(1, temp1);
				if (reach > 0) {
					temp0[2] += reach;
				} else {
					temp0[0] += reach;
				}
				if (MathUtil.intersects(temp0, temp1)) {
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Offsets are fixed point; the x offset is mirrored when flip is set.
	 */
	public final GameActor Spawn(int classID, int action, boolean flip, int offsetX, int offsetY) {
		return SpawnAt(classID, action, PosX + (flip ? -offsetX : offsetX), PosY + offsetY, flip);
	}

	/**
	 * Spawns an actor with no record (id -1), places it, sets class, action, animation (none for a
	 * negative class) and facing, resets it, and sets flag -2147483640, which FindActorAtPosition
	 * and FindAhead require of candidates.
	 */
	public static final GameActor SpawnAt(int classID, int action, int x, int y, boolean flip) {
		GameActor actor;
		(actor = MainCanvas.spawnActor(-1, true)).PosX = x;
		actor.PosY = y;
		actor.ClassID = classID;
		actor.ActionID = action;
		actor.AnimationID = classID < 0 ? -1 : MainCanvas.classAnims[actor.ClassID];
		actor.SetFacing(flip ? -1 : 1);
		actor.Reset();
		if (action != -1) {
			actor.StartAction(action);
		}
		actor.Set_Add(-2147483640);
		return actor;
	}

	/**
	 * Nearest actor of classID or of any class type bit in classMask within maxDist pixels, or at
	 * any distance when maxDist is 0 or less. dirX and dirY choose half planes: dirX 1 gives minX
	 * 0 and maxX MAX_VALUE, so only actors strictly to the right qualify; 0 allows both sides.
	 */
	public final GameActor FindNearest(int classID, int classMask, int maxDist, int dirX, int dirY) {
		GameActor nearest = null;
		int best = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		if (dirX >= 0) {
			maxX = Integer.MAX_VALUE;
		}
		if (dirX <= 0) {
			minX = Integer.MIN_VALUE;
		}
		if (dirY >= 0) {
			maxY = Integer.MAX_VALUE;
		}
		if (dirY <= 0) {
			minY = Integer.MIN_VALUE;
		}
		for (int slot = MainCanvas.activeHead; slot >= 0; slot = MainCanvas.nextActive[slot]) {
			GameActor actor;
			if (((actor = MainCanvas.actors[slot]).ClassID == classID || (classMask & MainCanvas.classTypes[actor.ClassID]) != 0) && actor != this) {
				int dx = actor.PosX - PosX;
				int dy = actor.PosY - PosY;
				int dist;
				if (dx > minX && dx < maxX && dy > minY && dy < maxY
						&& (dist = MathUtil.distance(dx >> 8, dy >> 8)) < best) {
					nearest = actor;
					best = dist;
				}
			}
		}
		return nearest;
	}

	/**
	 * Treats the other actor's body as solid and pushes this one out of it, returning true on
	 * overlap or exact contact. Falling onto the top lifts the actor one pixel clear and stops all
	 * motion; rising into the bottom stops vertical motion. Without vertical speed only exact
	 * contact above or below is reported. Otherwise the horizontal side is resolved.
	 */
	public final boolean CollideSolid(GameActor other) {
		if (other == null) {
			return false;
		}
		HitLeft = -1;
		HitRight = -1;
		HitTop = -1;
		HitBottom = -1;
		int dx = PosX - other.PosX >> 8;
		int dy = PosY - other.PosY >> 8;
		other.GetLocalBox(1, temp0);
		short[] box = temp0;
		// Overlap is checked in the other actor's local space; dy + HitGrid[3] + 1 lets a box
		// resting one pixel above still count.
		if (dx + HitGrid[0] <= box[2] && dx + HitGrid[2] >= box[0]) {
			if (dy + HitGrid[1] <= box[3] && dy + HitGrid[3] + 1 >= box[1]) {
				// Landing example: bottom 21 against top 20 gives depth 256; with VelY of at least
				// 256 the actor moves up by 512, so its bottom sits at 19.
				if (VelY > 0) {
					int depth;
					if (dy + HitGrid[3] >= box[1] && (depth = dy + HitGrid[3] - box[1] << 8) <= VelY) {
						PosY -= depth;
						PosY -= 256;
						HitBottom = 10;
						MoveVelX = 0;
						VelX = 0;
						MoveVelY = 0;
						VelY = 0;
						AccY = 0;
						return true;
					}
				} else if (VelY < 0) {
					int depth;
					if (dy + HitGrid[1] <= box[3] && (depth = dy + HitGrid[1] - box[3] << 8) >= VelY) {
						PosY -= depth;
						PosY += 256;
						HitTop = 10;
						VelY = 0;
						return true;
					}
				} else {
					if (dy + HitGrid[3] + 1 == box[1]) {
						HitBottom = 10;
						return true;
					}
					if (dy + HitGrid[1] == box[3]) {
						HitTop = 10;
						return true;
					}
				}
				// The side is the one where this box sticks out past the other; when it sticks out
				// on neither side, facing decides.
				if (dx + HitGrid[0] < box[0]) {
					if (dx > box[2]) {
						HitLeft = 10;
					} else {
						HitRight = 10;
					}
				} else if (dx + HitGrid[2] > box[2]) {
					if (dx < box[0]) {
						HitRight = 10;
					} else {
						HitLeft = 10;
					}
				} else if (Be_Set(-2147483647)) {
					HitLeft = 10;
				} else {
					HitRight = 10;
				}
				if (HitLeft == 10) {
					if (HitRight <= 10) {
						PosX -= dx + HitGrid[0] - box[2] << 8;
						PosX += 256;
						MoveVelX = 0;
						VelX = 0;
					}
				} else if (HitRight == 10 && HitLeft <= 10) {
					PosX -= dx + HitGrid[2] - box[0] << 8;
					PosX -= 256;
					MoveVelX = 0;
					VelX = 0;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Whole pixels to fixed point; a zero argument keeps the existing push on that axis.
	 */
	public final void Push(int x, int y) {
		if (x != 0) {
			PushX = x << 8;
		}
		if (y != 0) {
			PushY = y << 8;
		}
	}

	/**
	 * Lowering LoopTimer keeps the current frame on screen for that many extra ticks.
	 */
	public final void AddFrameDelay(int ticks) {
		LoopTimer -= ticks;
	}

	/**
	 * Returns true once every period calls: with period 3, false, false, true, and again.
	 */
	public final boolean Every(int period) {
		if (TickCounter < 0) {
			TickCounter = 0;
		}
		if (++TickCounter < period) {
			return false;
		}
		TickCounter = 0;
		return true;
	}

	/**
	 * Steps a fixed-point point toward (toX, toY). The parameters shadow the fields and hold the
	 * moving point. Returns the ID of the first class type 8 actor it enters (a hidden player is
	 * skipped), -1 when a solid tile or the screen rectangle stops it, or -2 after the full
	 * length. The stopping point is stored in the fields.
	 */
	public final int CastRay(int RayEndX, int RayEndY, int toX, int toY, boolean hitActors) {
		int stepX = 0;
		int stepY = 0;
		int lastTileX = -1;
		int lastTileY = -1;
		int hit = -2;
		// Steps are half the longer axis distance in pixels, about 2 pixels each: a 40-pixel ray
		// takes 20 steps, and with zero steps -2 is returned at once.
		int steps = Math.max(Math.abs(toX - RayEndX), Math.abs(toY - RayEndY)) / 2 >> 8;
		int top = MainCanvas.camY;
		if (steps > 0) {
			stepX = (toX - RayEndX) / steps;
			stepY = (toY - RayEndY) / steps;
		}
		for (int step = 0; step < steps; step++) {
			int tileX = (RayEndX >> 8) / 16;
			int tileY = (RayEndY >> 8) / 16;
			if (tileX != lastTileX || tileY != lastTileY) {
				// stop at solid tiles or when leaving the visible area
				if (TileMap.tileAt(tileX, tileY) >= 10 || RayEndX >> 8 <= MainCanvas.camX
						|| RayEndX >> 8 >= MainCanvas.camX + 176 || RayEndY >> 8 <= top
						|| RayEndY >> 8 >= MainCanvas.camY + 188) {
					hit = -1;
					break;
				}
				lastTileX = tileX;
				lastTileY = tileY;
			}
			if (hitActors) {
				int slot = MainCanvas.activeHead;
				while (slot >= 0) {
					GameActor actor = MainCanvas.actors[slot];
					if (actor.IsClassType(8) && actor != this && RayEndX >= actor.PosX + (actor.HitGrid[0] << 8)
							&& RayEndX <= actor.PosX + (actor.HitGrid[2] << 8)
							&& RayEndY >= actor.PosY + (actor.HitGrid[1] << 8)
							&& RayEndY <= actor.PosY + (actor.HitGrid[3] + 1 << 8)) {
						if (actor == MainCanvas.player && MainCanvas.player.hidden) {
							slot = MainCanvas.nextActive[slot];
							continue;
						}
						hit = actor.ID;
						this.RayEndX = RayEndX;
						this.RayEndY = RayEndY;
						return hit;
					}
					slot = MainCanvas.nextActive[slot];
				}
			}
			RayEndX += stepX;
			RayEndY += stepY;
		}
		this.RayEndX = RayEndX;
		this.RayEndY = RayEndY;
		return hit;
	}

	/**
	 * Casts from the body centre in direction (dx, dy). The end point is (dx << 8) / length,
	 * shifted by a further 9, so the ray reaches 512 pixels along the direction when
	 * MathUtil.distance gives the vector length. A trail line is added unless the ray ran its full
	 * length or trail is negative.
	 */
	public final GameActor FireRay(int dx, int dy, boolean hitActors, int trail) {
		if (dx == 0 && dy == 0) {
			return null;
		}
		GetWorldBox(1, temp0);
		int startX = temp0[0] + temp0[2] << 7;
		int startY = temp0[1] + temp0[3] << 7;
		int length = MathUtil.distance(dx, dy);
		int hit;
		if ((hit = CastRay(startX, startY, startX + ((dx << 8) / length << 9), startY + ((dy << 8) / length << 9),
				hitActors)) != -2 && trail >= 0) {
			MainCanvas.addLine(trail, startX >> 8, startY >> 8, RayEndX >> 8, RayEndY >> 8);
		}
		if (hit >= 0) {
			return MainCanvas.actors[MainCanvas.actorSlots[hit]];
		}
		return null;
	}

	/**
	 * Activates record id if it is not already in a slot, resets it, and gives it an area joining
	 * both records' boxes, stored in its record and turned into its mask. Returns the actor in
	 * that slot, or null when spawning fails.
	 */
	public final GameActor ActivateActor(int id, boolean flag) {
		if (MainCanvas.actorSlots[id] < 0) {
			GameActor actor;
			if ((actor = MainCanvas.spawnActor(id, flag)) == null) {
				return null;
			}
			actor.Reset();
			MainCanvas.readActorBox(id, temp0);
			MainCanvas.readActorBox(ID, temp1);
			MainCanvas.unionBox(temp0, temp1);
			actor.StoreArea(temp0);
			MainCanvas.actorMasks[actor.ID] = MainCanvas.buildMask(temp0);
		}
		return MainCanvas.actors[MainCanvas.actorSlots[id]];
	}

	public final void StoreArea(short[] area) {
		PutRecord((short) 10, area[0]);
		PutRecord((short) 11, area[1]);
		PutRecord((short) 12, area[2]);
		PutRecord((short) 13, area[3]);
	}

	/**
	 * Animation ticks per update: mode 1 gives 1; mode 2 gives 1 except for class 0; mode 0 gives
	 * 1 only for class 0; anything else gives 3.
	 */
	public final int FrameStep() {
		if (MainCanvas.lastMode == 1) {
			return 1;
		}
		if (MainCanvas.lastMode == 2) {
			if (ClassID != 0) {
				return 1;
			}
		} else if (MainCanvas.lastMode == 0 && ClassID == 0) {
			return 1;
		}
		return 3;
	}

	/**
	 * Must run after ScanTerrain, which clears the flags this merges in; Move calls it in that
	 * order.
	 */
	public final void CheckCarrier() {
		if (Carrier != null && CollideSolid(Carrier)) {
			if (HitTop == 10) {
				Ceiling = true;
			}
			if (HitBottom == 10) {
				OnGround = true;
			}
		}
	}

	/**
	 * With lastMode at 0 or more speeds are cut to a third, truncated toward zero: 512 becomes
	 * 170.
	 */
	public final int ScaleSpeed(int value) {
		if (MainCanvas.lastMode >= 0) {
			return value / 3;
		}
		return value;
	}

	/**
	 * Clamps the aim angle, turns it into a direction with MathUtil.trig, mirrored when facing
	 * left, shows the aim frame and casts the aim ray, keeping what it hits in AimTarget.
	 */
	public final void UpdateAim() {
		if (AimAngle < 30) {
			AimAngle = 30;
		}
		if (AimAngle > 150) {
			AimAngle = 150;
		}
		int dirX = MathUtil.trig(0, AimAngle);
		int dirY = -MathUtil.trig(1, AimAngle);
		if (H_DIR() == -1) {
			dirX = -dirX;
		}
		// The frame is (angle - 20) / 20: 30 degrees gives frame 0 and 150 gives 6.
		PlayAction(ActionID, (AimAngle - 20) / 20, 1342177280);
		AimTarget = FireRay(dirX << 8, dirY << 8, true, 16265264);
	}

	/**
	 * Moves the shared Cursor from held keys, sways it while aiming and idle, keeps it near the
	 * player with a clear line, clamps it away from the map edges, and handles switching aim on
	 * and off and firing.
	 */
	public static final void UpdateCursor() {
		boolean left = KeyInput.isHeld(4);
		boolean right = KeyInput.isHeld(8);
		boolean up = KeyInput.isHeld(1);
		boolean down = KeyInput.isHeld(2);
		int moveX = 0;
		int moveY = 0;
		// Held keys move 5 pixels (1280) per frame plus acceleration: the first frame left gives
		// -1536, 6 pixels, and the speed reaches 14 pixels. Holding both left and right lets right
		// win the move while the acceleration nets out.
		if (left) {
			moveX = -1280;
			if (CursorAccelX > -2304) {
				CursorAccelX -= 256;
			}
		}
		if (right) {
			moveX = 1280;
			if (CursorAccelX < 2304) {
				CursorAccelX += 256;
			}
		}
		if (up) {
			moveY = -1280;
			if (CursorAccelY > -2304) {
				CursorAccelY -= 256;
			}
		}
		if (down) {
			moveY = 1280;
			if (CursorAccelY < 2304) {
				CursorAccelY += 256;
			}
		}
		if (!SkipAccel) {
			if (moveX == 0) {
				CursorAccelX = 0;
			} else {
				moveX += CursorAccelX;
			}
			if (moveY == 0) {
				CursorAccelY = 0;
			} else {
				moveY += CursorAccelY;
			}
		} else {
			SkipAccel = false;
		}
		// idle sway while aiming
		if (moveX == 0 && moveY == 0 && AimMode == 1) {
			if (++swayX <= 0) {
				moveX = -256;
			} else {
				moveX = 256;
				if (swayX > 8) {
					swayX = -8;
				}
			}
			if (++swayY <= 0) {
				moveY = -256;
			} else {
				moveY = 256;
				if (swayY > 8) {
					swayY = -8;
				}
			}
		}
		int nextX = moveX + Cursor.PosX;
		int nextY = moveY + Cursor.PosY;
		// A move is accepted only within 60 to 150 pixels horizontally and 150 vertically of the
		// player, with no solid tile on the line from the player's head.
		if (MainCanvas.player.InRange(nextX >> 8, nextY >> 8, 150, 60) && !TraceLine(MainCanvas.player.PosX >> 8,
				(MainCanvas.player.PosY >> 8) + MainCanvas.player.HitGrid[1], nextX >> 8, nextY >> 8, RayHit)) {
			Cursor.PosX = nextX;
			Cursor.PosY = nextY;
		}
		// Keeps the cursor at least 52 pixels from each side of the map; 13312 is pixel 52.
		if ((Cursor.PosX >> 8) + 52 >= TileMap.pixelWidth) {
			Cursor.PosX = TileMap.pixelWidth - 52 << 8;
		}
		if ((Cursor.PosX >> 8) - 52 < 0) {
			Cursor.PosX = 13312;
		}
		int hasTarget = AimTarget != null ? 1 : 0;
		// Key 1024 toggles aiming. While aiming, a press of the keys in 20480 with a target and
		// loaded rounds uses one round and sets AimFired.
		if (AimMode == 0) {
			if (KeyInput.isPressed(1024)) {
				Cursor.Status = 0;
				AimMode = 1;
				MainCanvas.setEffect(1, 1);
				Player.aiming = true;
				swayX = 0;
				swayY = -4;
				return;
			}
		} else if (AimMode == 1) {
			Cursor.Status = 0;
			if (KeyInput.isPressed(1024)) {
				MainCanvas.player.SetStatus(0);
				MainCanvas.player.StartAction(ActionTable.ids[0][0]);
				MainCanvas.setFrozen(false);
				MainCanvas.needRefresh = true;
				Player.aiming = false;
				KeyInput.clearPressed();
				MainCanvas.setEffect(0, 1);
				AimMode = 0;
				Cursor.Destroy(false);
				Cursor = null;
				return;
			}
			if (hasTarget != 0 && KeyInput.isPressed(20480) && MainCanvas.player.ActionCounter[11] > 0) {
				MainCanvas.player.ActionCounter[11]--;
				AimFired = true;
			}
		}
	}

	/**
	 * Horizontal distance in pixels must lie from minDist to maxDist; vertical distance must not
	 * exceed maxDist, with no minimum.
	 */
	public final boolean InRange(int x, int y, int maxDist, int minDist) {
		int distX;
		if ((distX = PosX >> 8 > x ? (PosX >> 8) - x : x - (PosX >> 8)) <= maxDist && distX >= minDist) {
			int distY;
			if ((distY = PosY >> 8 > y ? (PosY >> 8) - y : y - (PosY >> 8)) > maxDist) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Samples the line from pixel (fromX, fromY) in 12-bit fixed point. Steps are twice the longer
	 * axis >> RayStepShift, plus one; with shift 4 a 40-pixel line gives 5 steps of 8 pixels, of
	 * which 4 samples are checked. Returns true at the first solid tile with out set to that
	 * pixel, otherwise false with out set to the target.
	 */
	public static final boolean TraceLine(int fromX, int fromY, int toX, int toY, int[] out) {
		RayDX = toX - fromX;
		RayDY = toY - fromY;
		int steps = Math.max(Math.abs(RayDX) >> RayStepShift, Math.abs(RayDY) >> RayStepShift) << 1;
		steps++;
		int x;
		out[0] = x = fromX << 12;
		int y;
		out[1] = y = fromY << 12;
		int stepX = (RayDX << 12) / steps;
		int stepY = (RayDY << 12) / steps;
		for (int step = 0; step < steps - 1; step++) {
			x += stepX;
			y += stepY;
			out[0] += stepX;
			out[1] += stepY;
			if (TileMap.tileAt((x >> 12) / 16, (y >> 12) / 16) >= 10) {
				out[0] >>= 12;
				out[1] >>= 12;
				return true;
			}
		}
		out[0] = toX;
		out[1] = toY;
		return false;
	}

	/**
	 * Samples twice per 16 pixels along the longer axis, at least once, up to and including the
	 * end point. Tile id 1 blocks sight as well as solid tiles: dx 40 gives 4 steps of 10 pixels.
	 */
	public static final boolean HasLineOfSight(int fromX, int fromY, int toX, int toY) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		int doubled;
		int steps = (doubled = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1) < 1 ? 1 : doubled;
		int stepX = (dx << 8) / steps;
		int stepY = (dy << 8) / steps;
		int x = fromX << 8;
		int y = fromY << 8;
		for (int step = 0; step < steps; step++) {
			x += stepX;
			y += stepY;
			int tile;
			if ((tile = TileMap.tileAt((x >> 8) / 16, (y >> 8) / 16)) >= 10 || tile == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies the current attack frame's push, hit delay and reaction action. The delay for both
	 * actors and the target's reaction happen once per frame through LastHitFrame, while the push
	 * repeats on every call; a target whose ActionCounter[0] is not positive gets no reaction. For
	 * class 0 with Player.comboStep nonzero, LastHitFrame is left unchanged.
	 */
	public final void ApplyAttackFrame(GameActor target) {
		SpriteSheet anim = MainCanvas.animations[AnimationID];
		int push = H_DIR() * anim.getPushX(ActionID, ActionSequenceID);
		int delay = anim.getHitDelay(ActionID, ActionSequenceID);
		int reaction = anim.getHitAction(ActionID, ActionSequenceID);
		if (LastHitFrame != ActionSequenceID) {
			AddFrameDelay(delay);
		}
		Push(push, 0);
		if (target.ActionCounter[0] > 0) {
			if (LastHitFrame != ActionSequenceID) {
				target.StartAction(reaction);
				target.AddFrameDelay(delay);
			}
			target.Push(push, 0);
		}
		if (ClassID != 0 || Player.comboStep == 0) {
			LastHitFrame = ActionSequenceID;
		}
	}

	/**
	 * Keeps a grid point fixed in the world across the action change. Old anchor 10 and new anchor
	 * 4 move the position by +6 pixels, so the point stays at PosX + 10.
	 */
	public final void StartActionAnchored(int StartActionID, int anchorX, int anchorY) {
		if (anchorX != -1) {
			PosX += HitGrid[anchorX] << 8;
		}
		if (anchorY != -1) {
			PosY += HitGrid[anchorY] << 8;
		}
		this.StartActionID = StartActionID;
		StartAction(StartActionID);
		if (anchorX != -1) {
			PosX -= HitGrid[anchorX] << 8;
		}
		if (anchorY != -1) {
			PosY -= HitGrid[anchorY] << 8;
		}
	}

	/**
	 * Spawns a bullet at the attack box centre with stats from the current item's itemData row and
	 * the projectile table, plus a muzzle effect and, except for class type 1, an ejected shell.
	 * Only the player is stopped, returning null, when the muzzle is inside a solid tile.
	 */
	public final GameActor FireWeapon() {
		if (!IsClassType(1)) {
			ActionCounter[11]--;
		}
		// Item column 13 is a 1-based row of GameData.projectiles.
		int projectile = GameData.itemData[ActionCounter[13]][13] - 1;
		short bulletAction = GameData.projectiles[projectile][3];
		short muzzleAction = GameData.projectiles[projectile][0];
		short trailAction = GameData.projectiles[projectile][2];
		short impactAction = GameData.projectiles[projectile][1];
		short attackPower = GameData.itemData[ActionCounter[13]][12];
		short attackRange = GameData.itemData[ActionCounter[13]][17];
		short attackType = GameData.itemData[ActionCounter[13]][7];
		short knockback = GameData.itemData[ActionCounter[13]][16];
		GetWorldBox(2, temp0);
		// Sum << 7 is the average in fixed point: edges 10 and 20 give 3840, pixel 15.
		int originX = temp0[0] + temp0[2] << 7;
		int originY = temp0[1] + temp0[3] << 7;
		if (MainCanvas.player == this && TileMap.tileAtPosition(originX, originY) >= 10) {
			return null;
		}
		GameActor bullet;
		(bullet = SpawnAt(10, bulletAction, originX, originY, Be_Set(-2147483647))).Values[2] = attackType;
		bullet.Values[3] = attackPower;
		bullet.Values[1] = attackRange;
		bullet.Values[5] = trailAction;
		bullet.Values[6] = impactAction;
		bullet.Values[7] = knockback;
		if (GameData.itemData[ActionCounter[13]][11] >= 0) {
			if (!Be_Set(-2147483647)) {
				bullet.VelX = GameData.itemData[ActionCounter[13]][11] << 8;
			} else {
				bullet.VelX = -GameData.itemData[ActionCounter[13]][11] << 8;
			}
		}
		ApplySpread(bullet);
		if (IsClassType(1)) {
			bullet.Values[0] = 1;
		}
		if (muzzleAction >= 0) {
			SpawnAt(10, muzzleAction, originX, originY, Be_Set(-2147483647));
		}
		if (!IsClassType(1)) {
			// ejected shell
			GameActor shell;
			(shell = SpawnAt(10, 76, originX, originY, Be_Set(-2147483647))).Depth = 100;
			// The shell goes against the facing at one of three sideways speeds, upward at 3
			// pixels with 2 pixels of gravity.
			int spread = MathUtil.random(0, 2);
			if (!Be_Set(-2147483647)) {
				if (spread == 1) {
					shell.VelX = -256;
				} else if (spread == 2) {
					shell.VelX = -512;
				} else {
					shell.VelX = -180;
				}
			} else if (spread == 1) {
				shell.VelX = 256;
			} else if (spread == 2) {
				shell.VelX = 512;
			} else {
				shell.VelX = 180;
			}
			shell.VelY = -768;
			shell.AccY = 512;
		}
		return bullet;
	}

	/**
	 * Places an impact at the target's body edge facing the bullet (left edge for a bullet moving
	 * right) at the height of the bullet's attack box centre. The action comes from this actor's
	 * Values[6], where FireWeapon stores a bullet's impact action.
	 */
	public final GameActor SpawnImpact(GameActor bullet, GameActor target) {
		target.GetWorldBox(1, temp0);
		int x = bullet.VelX > 0 ? temp0[0] << 8 : temp0[2] << 8;
		bullet.GetWorldBox(2, temp0);
		int y = temp0[1] + temp0[3] << 7;
		GameActor impact;
		(impact = SpawnAt(10, Values[6], x, y, Be_Set(-2147483647))).Depth = 100;
		return impact;
	}

	/**
	 * Item column 15 is a chance and column 14 an offset in pixels. While key 16384 is held and
	 * MathUtil.random(0, 100) is at most the chance, the bullet shifts up or down by the offset; a
	 * chance of 0 or less disables it.
	 */
	public final void ApplySpread(GameActor bullet) {
		short spread = GameData.itemData[ActionCounter[13]][14];
		short chance;
		if ((chance = GameData.itemData[ActionCounter[13]][15]) <= 0) {
			return;
		}
		if (KeyInput.isHeld(16384) && MathUtil.random(0, 100) <= chance) {
			if (MathUtil.random(0, 100) <= 50) {
				bullet.PosY += spread << 8;
				return;
			}
			bullet.PosY -= spread << 8;
		}
	}

	/**
	 * Pushes by the source's Values[7] pixels in the direction the source faces.
	 */
	public final void Knockback(GameActor source) {
		int force = source.Values[7];
		PushX = (source.H_DIR() == 1 ? force : -force) << 8;
	}

	/**
	 * Steps down 16 pixels at a time until a solid tile, then, if still inside the map, aligns to
	 * the top of that tile row.
	 */
	public final void SnapToGround() {
		for (int tile = TileMap.tileAtPosition(PosX, PosY); !IsSolid(tile); tile = TileMap.tileAtPosition(PosX, PosY)) {
			PosY += 4096;
		}
		if (PosY >> 8 >= TileMap.heightInTiles * 16) {
			return;
		}
		PosY = (PosY >> 8) / 16 * 16 << 8;
	}

	public static final boolean IsSolid(int tile) {
		if (tile >= 10) {
			return true;
		}
		return false;
	}

	/**
	 * Throws the actor 8 pixels per tick in the player's facing, upward at a sixth of
	 * Player.jumpSpeed, with 2 pixels of gravity.
	 */
	public final void Launch() {
		SetStatus(0);
		VelX = MainCanvas.player.Be_Set(-2147483647) ? -2048 : 2048;
		VelY = -Player.jumpSpeed / 6;
		AccY = 512;
	}

	/**
	 * True when the pixel position lies outside MainCanvas.cameraBox grown by the margins.
	 */
	public final boolean IsOffScreen(int marginX, int marginY) {
		int x = PosX >> 8;
		int y = PosY >> 8;
		if (x >= MainCanvas.cameraBox[0] - marginX && x <= MainCanvas.cameraBox[2] + marginX && y >= MainCanvas.cameraBox[1] - marginY
				&& y <= MainCanvas.cameraBox[3] + marginY) {
			return false;
		}
		return true;
	}

	/**
	 * Applies the current item's suit columns 18 and 19 with palette 0.
	 */
	public final void ApplyWeaponSuit() {
		short[] suit = GetSuitOf(ActionCounter[13]);
		SetSuit(suit[0], suit[1], 0);
	}

	/**
	 * Creates SuitInfo from the sprite sheet on first use. Each entry packs the suit into the high
	 * byte and the palette into the low byte: suit 3 with palette 0 gives 768.
	 */
	private void SetSuit(int part, int suit, int palette) {
		if (SuitInfo == null && AnimationID != -1) {
			SuitInfo = MainCanvas.animations[AnimationID].createSuitInfo();
		}
		if (SuitInfo == null) {
			if (Debug.traceEnabled) {
				System.out.println("setSuit() -> suitInfo = null!!");
			}
			return;
		}
		SuitInfo[part] = (short) (suit << 8 | palette & 0xff);
	}

	public static final short[] GetSuitOf(int item) {
		short[] suit;
		(suit = new short[2])[0] = GameData.itemData[item][18];
		suit[1] = GameData.itemData[item][19];
		return suit;
	}

	/**
	 * Returns the slot used, or -1 when all ten are full.
	 */
	public final int AddEffect(short id, short offsetX, short offsetY, short duration, int color, int speed,
			boolean floating, byte style, int value) {
		for (int i = 0; i < Effects.length; i++) {
			if (Effects[i] == null) {
				Effects[i] = new Effect(id, offsetX, offsetY, duration, color, speed, floating, style, value);
				return i;
			}
		}
		return -1;
	}

	public final void ClearEffects() {
		for (int i = 0; i < Effects.length; i++) {
			RemoveEffect(i);
		}
	}

	public final void RemoveEffect(int index) {
		if (Effects[index] != null) {
			Effects[index] = null;
		}
	}

	/**
	 * Effects draw relative to the fixed-point position and are removed when updateAndPaint
	 * returns true.
	 */
	public final void PaintEffects(Graphics graphics) {
		for (int i = 0; i < Effects.length; i++) {
			if (Effects[i] != null && Effects[i].updateAndPaint(graphics, PosX, PosY)) {
				RemoveEffect(i);
			}
		}
	}

	/**
	 * Same steps as Reset, followed by storing the attribute array.
	 */
	public final void ResetWith(short[] attributes) {
		VelX = 0;
		VelY = 0;
		AccX = 0;
		AccY = 0;
		HitFlags = 0;
		Depth = MainCanvas.classDepths[ClassID];
		Timer = 0;
		Set_Add(1090519040);
		PreX = PosX;
		for (int i = 0; i < Values.length; i++) {
			Values[i] = 0;
		}
		NextActionID = -1;
		StartAction(ActionID);
		Set_Add(1074266112);
		SetAttributes(attributes);
	}

	/**
	 * The actor keeps the caller's array itself, so later changes are shared; Damage and GetHP use
	 * index 9 of it in mode 2.
	 */
	public final void SetAttributes(short[] Attributes) {
		this.Attributes = new short[Attributes.length];
		this.Attributes = Attributes;
	}

	/**
	 * True only on the first tick of a key frame, when the timer has just been reset.
	 */
	public final boolean IsFrameStart() {
		boolean keyFrame = MainCanvas.animations[AnimationID].isKeyFrame(ActionID, ActionSequenceID);
		if (LoopTimer == 0 && keyFrame) {
			return true;
		}
		return false;
	}

	/**
	 * Class id from field 0 of the record; -1 for a negative id.
	 */
	public static final short GetClassID(int id) {
		if (id < 0) {
			System.out.println("ERROR! at get actor class id, actor's id is negative!");
			return -1;
		}
		return MainCanvas.sceneShorts[MainCanvas.actorOffsets[id] + 0];
	}

	/**
	 * Record fields 8 and 9 in pixels; Activate shifts them to fixed point.
	 */
	public static final short[] GetPosition(int id) {
		short[] pos;
		(pos = new short[2])[0] = MainCanvas.sceneShorts[MainCanvas.actorOffsets[id] + 8];
		pos[1] = MainCanvas.sceneShorts[MainCanvas.actorOffsets[id] + 9];
		return pos;
	}

	/**
	 * Copies 18 record fields starting at field 14.
	 */
	public static final short[] GetParams(int id) {
		short[] params = new short[18];
		System.arraycopy(MainCanvas.sceneShorts, MainCanvas.actorOffsets[id] + 14, params, 0, 18);
		return params;
	}

	/**
	 * Record field 17, or 1000 for an actor without a record.
	 */
	public static final short GetLimit(int id) {
		if (id < 0) {
			return 1000;
		}
		return MainCanvas.sceneShorts[MainCanvas.actorOffsets[id] + 17];
	}

	/**
	 * Mode 0 triples the amount. The damage comes off Attributes[9] in canvas mode 2 and off
	 * ActionCounter[0] in mode 4; in other modes nothing is subtracted, but the flag is still set.
	 */
	public void Damage(GameActor attacker, int amount, int mode) {
		int damage = amount;
		if (mode == 0) {
			damage *= 3;
		}
		if (MainCanvas.isMode((byte) 2)) {
			Attributes[9] -= damage;
		} else if (MainCanvas.isMode((byte) 4)) {
			System.out.println("decrease!");
			ActionCounter[0] -= damage;
		}
		Set_Add(1074790400);
	}

	/**
	 * Passes the current hit points with mode 0, so they are tripled: 10 hit points end at -20.
	 */
	public final void Kill() {
		Damage(null, GetHP(), 0);
	}

	/**
	 * Attributes[9] in canvas mode 2, otherwise ActionCounter[0].
	 */
	public final int GetHP() {
		if (MainCanvas.isMode((byte) 2)) {
			return Attributes[9];
		}
		if (MainCanvas.isMode((byte) 4)) {
			return ActionCounter[0];
		}
		return ActionCounter[0];
	}

	/**
	 * Body centre from HitGrid 10 and 11 in world pixels, in a new array.
	 */
	public final short[] GetCenter() {
		short[] center = new short[2];
		System.arraycopy(HitGrid, 10, center, 0, center.length);
		center[0] = (short) ((PosX >> 8) + center[0]);
		center[1] = (short) ((PosY >> 8) + center[1]);
		return center;
	}
}
