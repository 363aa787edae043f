/*
 * Runs several kinds of actors from one GameActor subclass: Update, gated on MainCanvas.state 4,
 * picks a behaviour by ClassID, and Paint draws the current animation frame and then, through
 * drawIfActive and drawAt, a ring overlay built from arcs, lines and image pieces. Classes
 * 0x28..0x2C and 0x4C run either a per-slot state machine (updateState) or a simpler loop
 * (updateRun) that shows a shot effect and then damages MainCanvas.crosshair. A class 0x15 actor
 * registers itself as PlayerActor.sharedActor, moves the camera and ends the mission; class 0x16
 * signals it, class 0x1F actors flag hits on it, and classes 0x1A and 0x1B measure distance to it
 * and spawn bolts. Flag 0x40080000 triggers one-time setup and is then cleared, flag 0x40100000
 * marks a hit, and many transitions wait for flag 0x44000000. The statics pendingSpawn, idleTicks,
 * frameRow, subTick, subCount, chargeActive and chargeTimer are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * VelX and VelY are added to PosX and PosY unscaled, so they share their 8 fractional bits;
 * Attributes, Values and ActionCounter hold per-actor settings whose meaning depends on the branch
 * ClassID selects.
 */
public final class Shooter extends GameActor {
    /**
     * Shared by every class 0x8 instance: updateIdle zeroes idleTicks and sets pendingSpawn when
     * any of them enters status 1.
     */
    public static int idleTicks = 0;
    public static boolean pendingSpawn = false;

    /**
     * Action ids for updateRun: index 0 on setup, 1 while repeating, 2 while firing, 3 on a hit.
     */
    public static final short[] frameIds = new short[]{0, 1, 2, 3};

    /**
     * Handle from AddEffect for the shot effect, or -1 when none is shown; spawnShot adds one only
     * at -1 and releaseShot removes it and restores -1, so at most one exists per actor.
     */
    private int shotHandle = -1;
    /**
     * Aim column from the last Damage call, -1 when cleared; the hit branch of updateState indexes
     * a three-entry state-4 row with it, so it must then be 0, 1 or 2.
     */
    private byte aimIndex = -1;

    /**
     * Indexed by spawnBullet's kind, so kinds 0 to 3 are valid; updateIdle passes 3, updateRun 1
     * and updateState its modeFlag.
     */
    public static final byte[] spriteIds = new byte[]{0, 1, 2, 31};
    /**
     * drawAt reads col[0][0] in state 0 and col[1][0] in state 1 as 0xRRGGBB values for
     * Graphics.setColor.
     */
    private static final int[][] col = new int[][]{{0x4F8FFF}, {0x07FF07}, {0xBFFF07, 0xFFFF07, 0xFFCF07, 0xFFA707, 0xBFFF07}, {0xFF0707}};
    /**
     * Source rectangles {x, y, width, height} cut from an image by drawRings; row 0 is drawn above
     * and below the centre, row 4 left and right, and rows 1 to 3 at four angles each.
     */
    private static final byte[][] rects = {
            {0, 0, 5, 20}, {5, 1, 8, 19}, {13, 0, 14, 14},
            {27, 0, 19, 9}, {13, 15, 20, 5}
    };
    /**
     * Outer ring radius in pixels for drawAt; the setup branch of updateState puts it back to 100.
     */
    private byte ringRadius = 100;


    /**
     * Counts repeats of state 2 in updateState or status 1 in updateRun against Attributes[3];
     * resetCounters zeroes it.
     */
    private short stepCount = 0;
    /**
     * Counts frame starts in updateState's state 3, from 0 up to Attributes[8] - 1; state 5 zeroes
     * it.
     */
    private short fireTimer = 0;

    /**
     * Keeps the actor while the box GetWorldBox(1) writes to temp0 intersects the area GetArea
     * writes to temp1 for ID; otherwise it frees the actor's MainCanvas slot and destroys it.
     * States 2 and 3 of updateState call it last each tick, so it may remove the actor right after
     * that tick's transition.
     */
    private final void updateTarget() {
        GetWorldBox(1, temp0);
        GetArea(ID, temp1);
        if (MathUtil.intersects(temp0, temp1)) {
            return;
        }
        MainCanvas.releaseSlot(ID);
        Destroy(false);

    }

    // Row: slot from Attributes[13]; column: state index; values: animation ids (-1 = none).
    public static final short[][][] frameTable = {
            {{4}, {3}, {0}, {11}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{4}, {1}, {1}, {10}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{5}, {3}, {0}, {11}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{5}, {1}, {1}, {10}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{7}, {7}, {7}, {8}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{7}, {4}, {7}, {8}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{7}, {4}, {1}, {10}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{7}, {7}, {5}, {10}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{9}, {9}, {1}, {10}, {13, 14, 15}, {17, 17, 18}, {20}},
            {{6}, {2}, {2}, {12}, {16, 16, 16}, {19, 19, 19}, {-1}}
    };

    /**
     * Adds the shot effect (type 4) at the actor's centre relative to its position plus the offset
     * in Attributes[11] and Attributes[12]; nothing happens while a handle is held, so callers
     * release the old effect first to change its kind.
     */
    private void spawnShot(int state) {
        if (shotHandle != -1) {
            return;
        }
        int bulletKind = 0;
        // Kind follows the state passed in: 2 gives kind 2, 3 gives kind 3, anything else kind 0.
        if (state == 2) {
            bulletKind = 2;
        } else if (state == 3) {
            bulletKind = 3;
        }
        short[] sPos = this.GetCenter();
        // PosX and PosY carry 8 fractional bits, so >> 8 gives pixels, e.g. 0x1280 gives 18.
        // Subtracting leaves the screen offset, then Attributes[11] and Attributes[12] add a per-actor
        // offset.
        sPos[0] -= PosX >> 8;
        sPos[1] -= PosY >> 8;
        sPos[0] += this.Attributes[11];
        sPos[1] += this.Attributes[12];
        // The handle is kept so releaseShot can remove this effect later.
        this.shotHandle = AddEffect((short) 4, (short) bulletKind, (short) 0, (short) 0, sPos[0], sPos[1], true, (byte) -1, 90);
    }

    /**
     * Centre minus the pixel position, as spawnShot computes it but without Attributes[11] and
     * Attributes[12]; drawAt adds those itself.
     */
    private final short[] screenOffset() {
        short[] sPos = this.GetCenter();
        sPos[0] -= PosX >> 8;
        sPos[1] -= PosY >> 8;
        return sPos;
    }

    /**
     * Removes the current shot effect if any; resetting the handle to -1 is what lets spawnShot
     * add the next one.
     */
    private void releaseShot() {
        if (shotHandle == -1) {
            return;
        }
        RemoveEffect(shotHandle);
        this.shotHandle = -1;
    }

    /**
     * Narrowed to byte; Damage passes its aim argument here.
     */
    public final void setAim(int aim) {
        this.aimIndex = (byte) aim;
    }

    public final void clearAim() {
        this.aimIndex = -1;
    }

    /**
     * Runs the base Damage first, stores the aim for updateState's hit branch, and only then tests
     * GetHP, so the test sees what the base call leaves.
     */
    @Override
    public final void Damage(GameActor source, int amount, int aim) {
        super.Damage(source, amount, aim);
        this.setAim(aim);
        // At an HP of the mode (Attributes[9] or ActionCounter[0]) of zero or less, a kill is
        // counted and 100 points are added.
        if (GetHP() <= 0) {
            MainCanvas.stats[3]++;
            MainCanvas.addGold(100);
        }
    }

    /**
     * True for exactly the six class ids that Update routes to updateWalk.
     */
    public static final boolean isFireType(int typeId) {
        short cls = GameActor.GetClassID(typeId);
        if ((cls != 0x28) && (cls != 0x29) && (cls != 0x2A) && (cls != 0x2B) && (cls != 0x2C) && (cls != 0x4C)) {
            return false;
        }
        return true;
    }

    /**
     * If the setup flag 0x40080000 is still set after the base reset, Update runs at once (only
     * while MainCanvas.state is 4), so the setup branch of the chosen behaviour takes effect in
     * this call rather than on the next tick.
     */
    @Override
    public final void Reset() {
        super.Reset();
        if (Be_Set(0x40080000)) {
            this.Update();
        }
        return;
    }

    /**
     * Row of frameTable; frameTable has ten rows, so Attributes[13] must be 0 to 9.
     */
    private int getSlot() {
        return this.Attributes[13];
    }

    @Override
    public final void Update() {
        // Nothing runs outside MainCanvas.state 4; class ids without a case below do nothing.
        if (MainCanvas.state != 4) {
            return;
        }
        switch (ClassID) {
            case 0x8:
                this.updateIdle();
                break;

            case 0x15:
                this.updateSpawner();
                break;

            case 0x1A:
            case 0x1B:
                this.updateBoss();
                break;

            case 0x1F:
                this.updateCharged();
                break;

            case 0x16:
                this.signalDoor();
                break;

            case 0x24:
                this.updateSwitch();
                break;

            case 0x28:
            case 0x29:
            case 0x2A:
            case 0x2B:
            case 0x2C:
            case 0x4C:
                this.updateWalk();
                break;

            default:
                break;
        }
        return;
    }

    /**
     * Draws at the pixel position minus the camera, then lets drawIfActive add the overlay at the
     * same point.
     */
    @Override
    public final void Paint(Graphics g) {
        // A negative AnimationID draws nothing, not even the overlay.
        if (this.AnimationID < 0) {
            return;
        }
        SpriteSheet anim = MainCanvas.animations[this.AnimationID];
        // E.g. PosX 0x1280 gives 18 pixels; with camX 10 the frame is drawn at x 8.
        int x = (PosX >> 8) - MainCanvas.camX;
        int y = (PosY >> 8) - MainCanvas.camY;
        anim.drawFrame(g, this.ActionID, this.ActionSequenceID, x, y, Be_Set(0x80000001));
        this.drawIfActive(g, x, y);
        return;
    }

    /**
     * Returns at once without Attributes, so such an actor does not move either.
     */
    private void updateWalk() {
        if (this.Attributes == null) {
            return;
        }

        // Only Attributes[0] 100 changes state; velocity is applied in every case.
        switch (this.Attributes[0]) {
            case 100:
                this.applyMove();
                break;

            default:
                break;
        }
        PosX += this.VelX;
        PosY += this.VelY;
        return;
    }

    public final void applyMove() {
        // Attributes[6] 0 runs the state machine, 1 runs updateRun, anything else leaves the actor as
        // it is.
        short moveMode = this.Attributes[6];
        if (moveMode == 2) {
            return;
        }
        if (moveMode == 1) {
            this.updateRun();
        } else {
            if (moveMode != 0) {
                return;
            }
            // This call passes 0, so the modeFlag == 0 tests in updateState hold for it.
            this.updateState(moveMode);
        }
        return;
    }

    /**
     * Class 0x8: in status 0, flag 0x44000000 plays sound 3, moves to status 1, arms the shared
     * one-shot bullet and calls MainCanvas.updateTargets; status 1 fires that bullet and counts
     * the shared ticks until removal.
     */
    private void updateIdle() {
        switch (Status) {
            case 0:
                if (Be_Set(0x44000000)) {
                    SoundPlayer.play(3);
                    SetStatus(1);
                    pendingSpawn = true;
                    idleTicks = 0;
                    MainCanvas.updateTargets();
                }

                break;

            case 1:
                // pendingSpawn makes the bullet fire once. Both fields are static, so all class
                // 0x8 shooters share them; once 8 ticks are counted in action 1 the actor is
                // removed, also when another one's ticks took the count past 8.
                if (pendingSpawn) {
                    pendingSpawn = false;
                    this.spawnBullet(3);
                }
                idleTicks++;
                if (idleTicks >= 8) {
                    Destroy(false);
                }

                break;
        }
    }

    /**
     * Drive the image row drawAt shows in state 2; being static, all shooters step and reset the
     * same row.
     */
    public static int subTick;
    public static int subCount;
    public static int frameRow = 4;

    /**
     * frameRow 4 starts the row cycle at the left-right pair; since three of these fields are
     * static, any shooter calling this resets the cycle for all. updateState calls it every tick
     * of state 3 and updateRun every tick of status 2.
     */
    private void resetCounters() {
        frameRow = 4;
        subTick = 0;
        subCount = 0;
        stepCount = 0;
    }

    /**
     * Per-tick state machine for slot-based shooters: setup and hit flags are handled first and
     * can change Status, then the switch acts on the updated Status in the same tick. Statuses run
     * 0, 1, 2, then alternate between 2 and 3; a hit with HP left goes through 4 back to 2, one
     * without goes to 5, then 6 or removal.
     */
    private void updateState(int modeFlag) {
        // Setup: restart in status 0 with a full-size ring and the slot's first action.
        if (Be_Set(0x40080000)) {
            Set_Remove(0x40080000);
            SetStatus(0);
            ringRadius = 100;
            StartAction(frameTable[getSlot()][0][0]);
        }

        // The hit flag is cleared first so one hit is handled once.
        if (Be_Set(0x40100000)) {
            Set_Remove(0x40100000);

            if (Attributes[9] <= 0) {
                this.releaseShot();
                SetStatus(5);
                StartAction(frameTable[getSlot()][5][0]);
            } else {
                SetStatus(4);
                StartAction(frameTable[getSlot()][4][this.aimIndex]);
            }
            // Cleared on either branch so the aim of one hit is not reused by the next.
            this.clearAim();
        }

        switch (Status) {
            case 0:
                if (Be_Set(0x44000000)) {
                    SetStatus(1);
                    StartAction(frameTable[getSlot()][1][0]);
                }

                break;

            case 1:
                if (Be_Set(0x44000000)) {
                    SetStatus(2);
                    StartAction(frameTable[getSlot()][2][0]);
                }

                break;

            case 2:
                // The kind 2 shot effect is added on the first state-2 tick; later ticks skip
                // while the handle is held.
                if (modeFlag == 0 && this.shotHandle == -1) {
                    this.spawnShot(Status);
                }
                // Stays in state 2 while stepCount < Attributes[3]. With Attributes[3] = 5, five ticks
                // repeat state 2 and the sixth moves to state 3; with 0 it moves at once.
                // resetCounters in state 3 clears the count.
                if (stepCount <= Attributes[3] - 1) {
                    if (Be_Set(0x44000000)) {
                        StartAction(frameTable[getSlot()][2][0]);
                    }
                    stepCount++;
                } else {
                    // The kind 2 effect is released before switching so spawnShot, which does
                    // nothing while a handle is held, can add the kind 3 one.
                    this.releaseShot();
                    SetStatus(3);
                    StartAction(frameTable[getSlot()][3][0]);
                    if (modeFlag == 0) {
                        this.spawnShot(Status);
                    }
                }
                this.updateTarget();
                break;
            case 3:
                this.resetCounters();
                if (this.IsFrameStart()) {
                    // Attributes[8] must be nonzero or this modulo throws. fireTimer wraps to 0 on
                    // reaching Attributes[8], so the test passes only at 0: with Attributes[8] = 4 a bullet
                    // goes out on ticks 0, 4, 8 while canAdvance holds and the player is not
                    // invulnerable.
                    if (fireTimer % this.Attributes[8] == 0) {
                        PlayerActor player = MainCanvas.crosshair;
                        if (!player.isInvulnerable()) {
                            this.spawnBullet(modeFlag);
                            this.fireAt(player);
                        }
                    }
                    fireTimer++;
                    if (fireTimer >= this.Attributes[8]) {
                        fireTimer = 0;
                    }
                }
                // Back to state 2 when the action ends, swapping the kind 3 effect for a kind 2
                // one; stepCount is already 0 from resetCounters, so state 2 repeats Attributes[3]
                // times again.
                if (Be_Set(0x44000000)) {
                    this.releaseShot();
                    SetStatus(2);
                    StartAction(frameTable[getSlot()][2][0]);
                    if (modeFlag == 0) {
                        this.spawnShot(Status);
                    }
                }
                this.updateTarget();
                break;
            case 4:
                if (Be_Set(0x44000000)) {
                    this.releaseShot();
                    SetStatus(2);
                    StartAction(frameTable[getSlot()][2][0]);
                }

                break;
            case 5:
                if (Be_Set(0x44000000)) {
                    // Slot 9 has -1 in column 6, so its actor is destroyed here instead of playing
                    // a state-6 action.
                    if (frameTable[getSlot()][6][0] == -1) {
                        Destroy(false);
                    } else {
                        SetStatus(6);
                        StartAction(frameTable[getSlot()][6][0]);
                    }
                    // The slot is freed when state 5 ends, whichever branch ran.
                    MainCanvas.releaseSlot(ID);
                }
                fireTimer = 0;
                break;

            case 6:
                if (Be_Set(0x44000000)) {
                    Destroy(false);
                }

                break;
        }
        return;
    }

    /**
     * Frees the actor's MainCanvas slot whenever it is removed.
     */
    @Override
    public final void OnRemove() {
        MainCanvas.releaseSlot(ID);
        return;
    }

    /**
     * Loop used when Attributes[6] is 1: status 0 waits for flag 0x44000000, status 1 restarts
     * frameIds[1] Attributes[3] times, status 2 fires at each frame start and returns to 1 on the
     * flag. A hit always goes to status 4, which removes the actor when its action ends; no HP
     * test or shot effect is involved.
     */
    private final void updateRun() {
        if (Be_Set(0x40080000)) {
            Set_Remove(0x40080000);
            SetStatus(0);
            StartAction(frameIds[0]);
        }

        if (Be_Set(0x40100000)) {
            Set_Remove(0x40100000);
            SetStatus(4);
            StartAction(frameIds[3]);
            this.clearAim();
        }

        switch (Status) {
            case 0:
                if (Be_Set(0x44000000)) {
                    SetStatus(1);
                    StartAction(frameIds[1]);
                }

                break;

            case 1:
                // With Attributes[3] = 2 the ticks with stepCount 0 and 1 restart the action and
                // the third tick moves to status 2; only resetCounters in status 2 clears the
                // count.
                if (stepCount <= Attributes[3] - 1) {
                    Set_Add(0x42000000);
                    StartAction(frameIds[1]);
                    stepCount++;
                } else {
                    SetStatus(2);
                    StartAction(frameIds[2]);
                }

                break;

            case 2:
                this.resetCounters();
                if (this.IsFrameStart()) {
                    PlayerActor player = MainCanvas.crosshair;
                    if (!player.isInvulnerable()) {
                        // No fireTimer spacing here: every frame start while the player is
                        // vulnerable spawns a kind 1 bullet and deals damage.
                        this.spawnBullet(1);
                        this.fireAt(player);
                    }
                }

                if (Be_Set(0x44000000)) {
                    SetStatus(1);
                    StartAction(frameIds[1]);
                }

                break;

            case 3:
                if (Be_Set(0x44000000)) {
                    Destroy(false);
                    MainCanvas.releaseSlot(ID);
                }
                fireTimer = 0;
                break;

            case 4:
                if (Be_Set(0x44000000)) {
                    Destroy(false);
                    MainCanvas.releaseSlot(ID);
                }
                fireTimer = 0;
                break;

            default:
                break;
        }

        return;
    }

    /**
     * takeDamage and damageFlag run in every mode, with 0 damage outside modes 2 and 4.
     */
    private void fireAt(PlayerActor player) {
        int damageVal = 0;
        // Damage is Attributes[7] in mode 2, ActionCounter[7] in mode 4, otherwise 0.
        if (MainCanvas.isMode((byte) 2)) {
            if (this.Attributes != null) {
                damageVal = this.Attributes[7];
            }
        } else if (MainCanvas.isMode((byte) 4)) {
            damageVal = this.ActionCounter[7];
        }
        player.takeDamage(this, damageVal);
        PlayerActor.damageFlag = true;
        return;
    }

    /**
     * Adds a bullet effect at the actor's centre, type 6 for kind 3 and type 5 otherwise, with its
     * sprite from spriteIds[kind]; its handle is not kept, so nothing here removes it.
     */
    private void spawnBullet(int kind) {
        short[] pos = this.GetCenter();
        int typeId = 5;
        if (kind == 3) {
            typeId = 6;
        }
        short spriteId = (short) spriteIds[kind];
        AddEffect((short) typeId, spriteId, pos[0], pos[1], 0, 0, false, (byte) 0x1, 100);
        return;
    }

    /**
     * Overlay body: clip set to a 176 by 208 area, outer ring at radius, inner ring 4 pixels
     * inside, and tick wedges on the outer radius; each ring also gets its compass marks and dots.
     */
    private void drawBody(Graphics g, int x, int y, int radius, int color) {
        g.setClip(0, 0, 176, 208);
        this.drawRing(g, x, y, radius, color);
        this.drawRing(g, x, y, radius - 4, color);
        this.drawTicks(g, x, y, radius, color);
        return;
    }

    private void drawRing(Graphics g, int x, int y, int radius, int color) {
        // The colour is saved and restored so the caller's colour is unchanged.
        int prev = g.getColor();
        g.setColor(color);
        // radius << 1 is the diameter: radius 30 gives a 60-pixel box from x - 30, so the circle
        // is centred on x, y.
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);

        this.drawCross(g, x, y, radius);

        g.setColor(prev);
    }

    /**
     * Five-line wedges at the top and bottom of the ring pointing inward: the centre line is 15
     * long, the lines one pixel out 10, two pixels out 5.
     */
    private void drawTicks(Graphics g, int x, int y, int radius, int color) {
        int prev = g.getColor();
        g.setColor(color);
        g.drawLine(x, y - radius, x, y - radius + 15);
        g.drawLine(x - 1, y - radius, x - 1, y - radius + 10);
        g.drawLine(x - 2, y - radius, x - 2, y - radius + 5);
        g.drawLine(x + 1, y - radius, x + 1, y - radius + 10);
        g.drawLine(x + 2, y - radius, x + 2, y - radius + 5);

        g.drawLine(x, y + radius, x, y + radius - 15);
        g.drawLine(x - 1, y + radius, x - 1, y + radius - 10);
        g.drawLine(x - 2, y + radius, x - 2, y + radius - 5);
        g.drawLine(x + 1, y + radius, x + 1, y + radius - 10);
        g.drawLine(x + 2, y + radius, x + 2, y + radius - 5);

        g.setColor(prev);
    }

    /**
     * Three-pixel marks at the four compass points in the colour drawRing set; each runs in the
     * positive direction from the ring, so top and left marks point inward and bottom and right
     * ones outward.
     */
    private void drawCross(Graphics g, int x, int y, int radius) {
        g.drawLine(x, y - radius, x, y - radius + 2);
        g.drawLine(x, y + radius, x, y + radius + 2);
        g.drawLine(x - radius, y, x - radius + 2, y);
        g.drawLine(x + radius, y, x + radius + 2, y);

        this.drawDots(g, x, y, radius);
    }

    /**
     * With 256 angle units per turn, as drawRings uses, i * 16 gives sixteen evenly spaced points;
     * indexes 0, 4, 8 and 12 are skipped as drawCross already marks those four points.
     */
    private void drawDots(Graphics g, int x, int y, int radius) {
        int cos;
        int sin;
        for (int i = 0; i < 16; i++) {
            if ((i != 0) && (i != 4) && (i != 8) && (i != 12)) {
                cos = MathUtil.cosine(radius, i * 16);
                sin = MathUtil.sine(radius, i * 16);
                // Each point is a one-pixel line; only points with both cosine and sine negative
                // are shifted one pixel right.
                if (cos < 0) {
                    if (sin < 0) {
                        g.drawLine((x + cos) + 1, (y + sin), (x + cos) + 1, (y + sin));
                    } else {
                        g.drawLine((x + cos), (y + sin), (x + cos), (y + sin));
                    }
                } else if (sin < 0) {
                    g.drawLine((x + cos), (y + sin), (x + cos), (y + sin));
                } else {
                    g.drawLine((x + cos), (y + sin), (x + cos), (y + sin));
                }
            }
        }
        return;
    }

    /**
     * Draws only row index of rects from MainCanvas.images[imgIdx], the loop passing over every
     * other row; nothing is drawn if the image slot is null. Each copy is centred on its point by
     * subtracting half its width and height: row 0 (5 by 20) with x 88 and rx 30 is drawn at x 86,
     * y - 40 and y + 20.
     */
    private void drawRings(Graphics g, int x, int y, int rx, int index, int imgIdx) {
        Image img = MainCanvas.images[imgIdx];
        if (img == null) {
            return;
        }

        for (int i = 0; i < rects.length; i++) {
            if (i != index) {
                continue;
            }
            byte sx = rects[i][0];
            byte sy = rects[i][1];
            byte vx = rects[i][2];
            byte vy = rects[i][3];

            if (i == 0) {
                MainCanvas.drawImageRotated(g, img, sx, sy, vx, vy, x - vx / 2, y - rx - vy / 2, 0, 0);
                MainCanvas.drawImageRotated(g, img, sx, sy, vx, vy, x - vx / 2, y + rx - vy / 2, 0, 0);
                continue;
            } else if (i == 4) {
                MainCanvas.drawImageRotated(g, img, sx, sy, vx, vy, x - rx - vx / 2, y - vy / 2, 0, 0);
                MainCanvas.drawImageRotated(g, img, sx, sy, vx, vy, x + rx - vx / 2, y - vy / 2, 0, 0);
                continue;
            }
            int[] offsetArr = {5, 0, 5, 0};
            // Angle steps (sixteenths of a turn) for rows 1..3.
            int[][] angles = {{3, 5, 11, 13}, {2, 6, 10, 14}, {1, 7, 9, 15}};
            for (int j = 0; j < 4; j++) {
                // Step 3 gives 256 * 3 / 16 = 48 units; each row's four steps mirror each other
                // across both axes, e.g. 3, 5, 11, 13 around 4 and 12.
                int drawX = MathUtil.cosine(rx, 256 * angles[i - 1][j] / 16);

                int drawY = MathUtil.sine(rx, 256 * angles[i - 1][j] / 16);

                MainCanvas.drawImageRotated(g, img, sx, sy, vx, vy, x + drawX - vx / 2, y + drawY - vy / 2, 0, offsetArr[j]);
            }
        }

        return;
    }

    /**
     * Draws the overlay only for state-machine shooters (Attributes[0] 100, Attributes[6] 0); x
     * and y arrive as the screen position from Paint and are moved by the same offset spawnShot
     * uses. States 0 and 1 draw the shrinking ring in two colours with row 0 of image 0, state 2
     * the cycling row, other states nothing.
     */
    public final void drawAt(Graphics g, int x, int y) {
        if (this.Attributes == null) {
            return;
        }
        switch (this.Attributes[0]) {
            case 100:
                if (this.Attributes[6] != 0) {
                    return;
                }
                short[] off = this.screenOffset();
                x += off[0];
                y += off[1];
                x += this.Attributes[11];
                y += this.Attributes[12];

                switch (this.Status) {
                    case 0:
                        this.drawBody(g, x, y, ringRadius, col[0][0]);
                        // Each shooter's ring starts at 100 in state 0 and shrinks by 10 per draw,
                        // 100, 90 and so on down to 30, then holds.
                        if (ringRadius > 30) {
                            ringRadius -= 10;
                        }
                        this.drawRings(g, x, y, 30, 0, 0);
                        break;
                    case 1:
                        this.drawBody(g, x, y, ringRadius, col[1][0]);
                        if (ringRadius > 30) {
                            ringRadius -= 10;
                        }
                        this.drawRings(g, x, y, 30, 0, 0);
                        break;

                    case 2:
                        // Even rows (4, 2, 0) come from image 1 and odd rows from image 0.
                        if (frameRow % 2 == 0) {
                            this.drawRings(g, x, y, 30, frameRow, 1);
                        } else {
                            this.drawRings(g, x, y, 30, frameRow, 0);
                        }

                        {
                            // The row steps only after subTick reaches Attributes[3] % 4, then once
                            // every Attributes[3] / 4 calls. With Attributes[3] = 10 both are 2: the row
                            // goes 4, 3, 2, 1, 0, then back to 4, one step every second call.
                            int minReps = this.Attributes[3] / 4;
                            int maxReps = this.Attributes[3] % 4;
                            subTick++;
                            if (subTick >= maxReps) {
                                subTick = maxReps;
                                if (subCount == minReps) {
                                    frameRow--;
                                    subCount = 0;
                                    if (frameRow < 0) {
                                        frameRow = 4;
                                    }
                                }
                                subCount++;
                            }
                        }
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
        return;
    }

    /**
     * Passes to drawAt only when Attributes is present with at least two entries.
     */
    private void drawIfActive(Graphics g, int x, int y) {

        if (this.Attributes != null) {
            // drawAt runs only when Attributes has at least two entries.
            int size = this.Attributes.length;

            if (size >= 2) {

                this.drawAt(g, x, y);
                return;
            }
        }
        return;
    }

    /**
     * Static, so one hit on any spawner freezes movement of every class 0x15 actor; updateSpawner
     * sets chargeActive and tickCharge ends it.
     */
    public static boolean chargeActive = false;
    public static int chargeTimer = 20;

    /**
     * Counts chargeTimer down from 20; on the tick it reaches -1 it is reset to 20 and
     * chargeActive cleared. As the hit tick already counts once, movement is skipped for 20 ticks
     * including that one, and a second hit while active does not restart the count.
     */
    private void tickCharge() {
        if (chargeActive) {
            chargeTimer--;
            if (chargeTimer < 0) {
                chargeTimer = 20;
                chargeActive = false;
            }
        }
    }

    /**
     * Class 0x15: setup loads its HP into ActionCounter[0], registers it as
     * PlayerActor.sharedActor and starts a MainCanvas transition; each tick it handles hits, steps
     * its action groups, moves unless frozen, passes its pixel position to setCamera and checks
     * for leaving the map.
     */
    public final void updateSpawner() {
        if (Be_Set(0x40080000)) {
            ActionCounter[0] = this.GetRecord(0x400E);
            // Registering here lets signalDoor, updateBoss and updateCharged find this actor.
            PlayerActor.sharedActor = this;
            MainCanvas.startTransition(true, 1, 201, 0, 0, 6, ActionCounter[0] / 3, 5, ActionCounter[0] / 3 - 1, 255, 4, 0, 0);
            Set_Remove(0x40080000);
        }

        if (Be_Set(0x40100000)) {
            Set_Remove(0x40100000);
            chargeActive = true;
            // A bolt hit takes the 10 it passes to Attack; with no HP left the mission is lost.
            ActionCounter[0] -= 10;
            if (ActionCounter[0] <= 0) {
                MainCanvas.setMissionLost(true);
                MainCanvas.setState(8);
            }
        }

        tickCharge();

        boolean bothChanged = Be_Set(0x44000000);
        // ActionID runs in groups of four; groups 0..3, 4..7 and 12..15 advance on 0x44000000 and
        // keep ActionID % 4.
        if (ActionID >= 0 && ActionID <= 3) {
            if (bothChanged) {
                StartAction(ActionID + 4);
            }
        } else if (ActionID >= 4 && ActionID <= 7) {
            if (bothChanged) {
                StartAction(ActionID + 4);
            }
        } else if (ActionID >= 8 && ActionID <= 11) {
            // Group 8..11 waits for signalDoor to set Values[7]; Values[8] then picks
            // group 16..19 or 20..23. Clearing Values[7] makes one signal switch only once.
            if (Values[7] == 1) {
                if (Values[8] == 1) {
                    StartAction((ActionID + 8));
                } else {
                    // Maps into 20..23 in reverse order: ActionID 8 gives 20, ActionID 9 gives 20
                    // + 3 = 23.
                    StartAction((20 + (4 - ActionID % 4) % 4));
                }
                Values[7] = 0;
            }
        } else if (ActionID >= 12 && ActionID <= 15) {
            if (bothChanged) {
                StartAction(ActionID % 4);
            }
        } else if (ActionID >= 16 && ActionID <= 19) {
            // 16 gives 9, 17 gives 10, 18 gives 11 and 19 gives 8.
            if (bothChanged) {
                StartAction((ActionID - 16 + 1) % 4 + 8);
            }
        } else if (ActionID >= 20 && ActionID <= 23) {
            if (bothChanged) {
                // 20 gives 11, 21 gives 10, 22 gives 9 and 23 gives 8, so both paths end back in
                // group 8..11.
                StartAction((3 - (ActionID - 20)) % 4 + 8);
            }
        }

        // Acceleration feeds velocity before velocity feeds position; neither changes while
        // frozen.
        if (!chargeActive) {
            this.VelX += this.AccX;
            this.VelY += this.AccY;
            PosX += this.VelX;
            PosY += this.VelY;
        }
        // Runs every tick, frozen or not.
        MainCanvas.setCamera(PosX >> 8, PosY >> 8);
        // Driven off the right edge of the map, the escort wins the mission.
        if (PosX >> 8 > Camera.width) {
            MainCanvas.setMissionLost(false);
            MainCanvas.setState(8);
        }
    }

    /**
     * Class 0x16: once PlayerActor.sharedActor is inside this actor's area it hands that actor a
     * one-time signal and removes itself; before any actor has registered it does nothing.
     */
    public final void signalDoor() {
        GameActor target = PlayerActor.sharedActor;
        if (target == null) {
            return;
        }
        if (this.InArea(target)) {
            target.Values[7] = 1;
            // Values[8] is 1 only when this actor's ActionID is 0; updateSpawner reads both
            // values on its next tick.
            target.Values[8] = (ActionID == 0) ? 1 : 0;
            Destroy(false);
            return;
        }
        return;
    }

    /**
     * Classes 0x1A and 0x1B: setup loads ActionCounter[0] and Values[0..2]; actions come in groups
     * of three, 0..2 measuring distance, 3..5 firing, 6..8 after a hit, 9..11 ending, with 0xC
     * moving until GameActor.OnGround and 0xD ending in removal. Branches only set StartActionID,
     * applied once at the end.
     */
    public final void updateBoss() {

        if (Be_Set(0x40080000)) {
            ActionCounter[0] = this.GetRecord(0x400E);
            Values[0] = this.GetRecord(0x400F);
            Values[1] = this.GetRecord(0x4010);
            Values[2] = this.GetRecord(0x4011);
            Set_Remove(0x40080000);

            // Values[0] is expected to be 0 or 1; it scales the subtype of the spawned actor
            // below.
            if ((this.Values[0]) > 1 || (this.Values[0]) < 0) {
                System.out.println("---------------патроны!!!");
            }
            // Timer starts at Values[1] and grows by the move speed every tick.
            this.Timer = this.Values[1];
        }

        this.Timer += this.FrameStep();

        // A hit keeps the variant: action 4 goes to 7 with HP left, to 10 with none.
        if (Be_Set(0x40100000)) {
            Set_Remove(0x40100000);
            if (ActionCounter[0] <= 0) {
                // Actions come in groups of three; % 3 keeps the variant. With ActionCounter[0] at or
                // below zero it goes to 9..11, otherwise to 6..8.
                StartAction(ActionID % 3 + 9);
            } else {
                StartAction(ActionID % 3 + 6);
            }
        }

        StartActionID = this.ActionID;
        boolean pulse = Be_Set(0x44000000);
        GameActor target;
        // Without a registered sharedActor the method stops here, after setup and hit handling but
        // before any action change.
        if ((target = PlayerActor.sharedActor) == null) {
            return;
        }
        switch (this.ActionID) {
            case 0:
            case 1:
            case 2:
                // Values[4] keeps the last distance measured here; the firing branch reuses it as
                // its base angle.
                this.Values[4] = MathUtil.hypot(target.PosX - this.PosX, target.PosY - this.PosY);
                if (this.Values[4] > 128) {
                    break;
                }

                // Within 128 the distance picks a variant: 128 / 42 = 3, so distance 90 gives 2,
                // or 5 once Timer reaches three times Values[1].
                StartActionID = this.Values[4] / 42;
                if (this.Timer >= this.Values[1] * 3) {
                    StartActionID += 3;
                }
                break;
            case 3:
            case 4:
            case 5:
                // A bolt spawns only when entries 0 and 2 of temp1 differ and entries 1 and 3
                // differ; it starts at entries 0 and 1 shifted into fixed point.
                this.GetWorldBox(2, temp1);
                if ((temp1[0] != temp1[2]) && (temp1[1] != temp1[3])) {
                    // Java's % keeps the sign, so the jitter is -4 to 4: with Values[4] 64 and
                    // Values[0] 0 the angle is 60 to 68 and the subtype 3 or 4.
                    int aimA = this.Values[4] + MathUtil.random.nextInt() % 5;
                    GameActor bolt = GameActor.SpawnAt(31, this.Values[0] * 16 + aimA / 16, temp1[0] << 8, temp1[1] << 8, false);
                    if (bolt != null) {
                        // Values[2] is shifted into the same 8-bit fixed point as PosX.
                        bolt.VelX = MathUtil.cosine(this.Values[2] << 8, aimA);
                        bolt.VelY = MathUtil.sine(this.Values[2] << 8, aimA);
                    }
                }
                if (pulse) {
                    // Clearing the flag counts each pulse once; after three pulses it returns to
                    // the idle variant and Timer restarts.
                    this.Set_Remove(0x44000000);
                    this.Values[3] += 1;
                    if (this.Values[3] >= 3) {
                        this.StartActionID = this.ActionID % 3;
                        this.Timer = 0;
                        this.Values[3] = 0;
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
                if (pulse) {
                    this.Values[3] = 0;
                    this.StartActionID = this.ActionID % 3;
                }

                break;
            case 9:
            case 10:
            case 11:
                if (pulse) {
                    // Only class 0x1B continues to action 0xC on the pulse; others are removed and
                    // return before the final StartAction.
                    if (this.ClassID == 0x1B) {
                        this.StartActionID = 0xC;
                    } else {
                        Destroy(false);
                        return;
                    }
                }
                break;
            case 0xC:
                this.Move();
                // On landing the 0xD action starts anchored and is removed on its next pulse;
                // leaving the screen by 10 first removes it instead.
                if (GameActor.OnGround) {
                    this.StartActionAnchored(0xD, -1, 3);
                } else if (this.IsOffScreen(10, 10)) {
                    Destroy(false);
                    return;
                }
                break;

            case 0xD:
                if (pulse) {
                    Destroy(false);
                    return;
                }

                break;

            default:
                break;
        }

        // StartActionID defaults to the current action, so an action restarts only when a branch
        // chose another.
        if (this.StartActionID != this.ActionID) {
            StartAction(this.StartActionID);
        }

        return;
    }

    /**
     * Class 0x1F: returns on the setup tick without moving, then each tick adds acceleration and
     * velocity, is removed once off screen by 15, and on a successful Attack on
     * PlayerActor.sharedActor raises that actor's hit flag and removes itself.
     */
    public final void updateCharged() {
        if (Be_Set(0x40080000)) {
            Set_Remove(0x40080000);
            return;
        }
        GameActor target = PlayerActor.sharedActor;
        this.VelX += this.AccX;
        this.VelY += this.AccY;
        PosX += this.VelX;
        PosY += this.VelY;

        // Off-screen removal comes before the target check, so it applies even when no actor is
        // registered.
        if (this.IsOffScreen(15, 15)) {
            this.Destroy(false);
            return;
        }
        if (target == null) {
            return;
        }
        if (this.Attack(target, 10)) {
            target.Set_Add(0x40100000);
            this.Destroy(false);
            return;
        }
        return;
    }

    /**
     * Class 0x24: setup loads Values[0..2]; actions 0x42, 0x44 and 0x46 act on touching
     * MainCanvas.crosshair (refillLoaded and refillSpare, heal by Values[0], addGold of Values[1])
     * and move to the next action, which removes the actor on flag 0x44000000.
     */
    public final void updateSwitch() {
        if (Be_Set(0x40080000)) {
            Values[0] = this.GetRecord(0x400E);
            Values[1] = this.GetRecord(0x400F);
            Values[2] = this.GetRecord(0x4010);
            Set_Remove(0x40080000);
        }

        PlayerActor target = MainCanvas.crosshair;
        if ((ActionID == 0x42) || (ActionID == 0x44) || (ActionID == 0x46)) {
            if (Touches(target)) {
                if (ActionID == 0x42) {
                    // With getWeapon() below 0 the refill is skipped and the action not advanced,
                    // so the item stays until touched again.
                    if (target.getWeapon() < 0) {
                        return;
                    }
                    target.refillLoaded();
                    target.refillSpare();
                } else if (ActionID == 0x44) {
                    target.heal(Values[0]);
                } else if (ActionID == 0x46) {
                    MainCanvas.addGold(Values[1]);
                }

                // ActionID + 1 gives 0x43, 0x45 or 0x47, which the else branch waits on, so each
                // item pays out once.
                StartAction(ActionID + 1);
            }
        } else if (((ActionID == 0x43) || (ActionID == 0x45) || (ActionID == 0x47)) && Be_Set(0x44000000)) {
            Destroy(false);
        }
        return;
    }
}
