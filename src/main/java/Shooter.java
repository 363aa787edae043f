import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shooter extends GameActor {
    public static int idleTicks = 0;
    public static boolean pendingSpawn = false;

    public static final short[] frameIds = new short[]{0, 1, 2, 3};

    private int shotHandle = -1;
    private byte aimIndex = -1;

    public static final byte[] spriteIds = new byte[]{0, 1, 2, 31};
    private static final int[][] col = new int[][]{{0x4F8FFF}, {0x07FF07}, {0xBFFF07, 0xFFFF07, 0xFFCF07, 0xFFA707, 0xBFFF07}, {0xFF0707}};
    private static final byte[][] rects = {
            {0, 0, 5, 20}, {5, 1, 8, 19}, {13, 0, 14, 14},
            {27, 0, 19, 9}, {13, 15, 20, 5}
    };
    private static byte ringRadius = 100;


    private short stepCount = 0;
    private short fireTimer = 0;

    private final void updateTarget() {
        copyBox(1, tmpBoxB);
        readSlot(actorId, tmpBoxA);
        // The actor stays while box 1 overlaps its slot box; otherwise it frees the slot and
        // removes itself.
        if (MathUtil.boxesOverlap(tmpBoxB, tmpBoxA)) {
            return;
        }
        MainCanvas.releaseSlot(actorId);
        deactivate(false);

    }

    // Row: slot from stats[13]; column: state index; values: animation ids (-1 = none).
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

    private void spawnShot(int state) {
        // One shot effect per shooter at most; -1 means none. Callers release the old one before
        // spawning a new kind.
        if (shotHandle != -1) {
            return;
        }
        int bulletKind = 0;
        if (state == 2) {
            bulletKind = 2;
        } else if (state == 3) {
            bulletKind = 3;
        }
        short[] sPos = this.getScreenPos();
        // posX and posY carry 8 fractional bits, so >> 8 gives pixels, e.g. 0x1280 gives 18.
        // Subtracting leaves the screen offset, then stats[11] and stats[12] add a per-actor
        // offset.
        sPos[0] -= posX >> 8;
        sPos[1] -= posY >> 8;
        sPos[0] += (short) this.stats[11];
        sPos[1] += (short) this.stats[12];
        this.shotHandle = addEffect((short) 4, (short) bulletKind, (short) 0, (short) 0, sPos[0], sPos[1], true, (byte) -1, 90);
    }

    private final short[] screenOffset() {
        short[] sPos = this.getScreenPos();
        sPos[0] -= posX >> 8;
        sPos[1] -= posY >> 8;
        return sPos;
    }

    private void releaseShot() {
        if (shotHandle == -1) {
            return;
        }
        clearEffect(shotHandle);
        this.shotHandle = -1;
    }

    public final void setAim(int aim) {
        this.aimIndex = (byte) aim;
    }

    public final void clearAim() {
        this.aimIndex = (byte) (-1);
    }

    @Override
    public final void applyDamage(GameActor source, int amount, int aim) {
        super.applyDamage(source, amount, aim);
        this.setAim(aim);
        // At stats[9] of zero or less, a kill is counted and 100 points are added.
        if (stats[9] <= 0) {
            MainCanvas.stats[3]++;
            MainCanvas.addScore(100);
        }
    }

    public static final boolean isFireType(int typeId) {
        short cls = GameActor.getActorClassId(typeId);
        // These are the same class ids that update sends to updateWalk.
        if ((cls != 0x28) && (cls != 0x29) && (cls != 0x2A) && (cls != 0x2B) && (cls != 0x2C) && (cls != 0x4C)) {
            return false;
        }
        return true;
    }

    @Override
    public final void resetState() {
        super.resetState();
        // Runs one update at once when 0x40080000 is set, so the first-tick setup happens during
        // reset.
        if (hasFlag(0x40080000)) {
            this.update();
        }
        return;
    }

    private int getSlot() {
        return this.stats[13];
    }

    @Override
    public final void update() {
        // Nothing updates unless MainCanvas.state is 4.
        if (MainCanvas.state != 4) {
            return;
        }
        switch (classId) {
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

    @Override
    public final void draw(Graphics g) {
        // A negative animId draws nothing, not even the overlay.
        if (this.animId < 0) {
            return;
        }
        SpriteSheet anim = MainCanvas.animations[this.animId];
        int x = (posX >> 8) - MainCanvas.camX;
        int y = (posY >> 8) - MainCanvas.camY;
        anim.drawFrame(g, this.actionId, this.sequenceIndex, x, y, hasFlag(0x80000001));
        this.drawIfActive(g, x, y);
        return;
    }

    private void updateWalk() {
        if (this.stats == null) {
            return;
        }

        // Only stats[0] 100 changes state; velocity is applied in every case.
        switch (this.stats[0]) {
            case 100:
                this.applyMove();
                break;

            default:
                break;
        }
        posX += this.velX;
        posY += this.velY;
        return;
    }

    public final void applyMove() {
        // stats[6] 0 runs the state machine, 1 runs updateRun, anything else leaves the actor as
        // it is.
        short moveMode = this.stats[6];
        if (moveMode == 2) {
            return;
        }
        if (moveMode == 1) {
            this.updateRun();
        } else {
            if (moveMode != 0) {
                return;
            }
            this.updateState(moveMode);
        }
        return;
    }

    private void updateIdle() {
        switch (nextAction) {
            case 0:
                if (hasFlag(0x44000000)) {
                    SoundPlayer.play(3);
                    setAction(1);
                    pendingSpawn = true;
                    idleTicks = 0;
                    MainCanvas.updateTargets();
                }

                break;

            case 1:
                // pendingSpawn makes the bullet fire once. Both fields are static, so all class
                // 0x8 shooters share them; after 8 ticks in action 1 the actor is removed.
                if (pendingSpawn) {
                    pendingSpawn = false;
                    this.spawnBullet(3);
                }
                idleTicks++;
                if (idleTicks == 8) {
                    deactivate(false);
                }

                break;
        }
    }

    public static int subTick;
    public static int subCount;
    public static int frameRow = 4;

    private void resetState3() {
        frameRow = 4;
        subTick = 0;
        subCount = 0;
        stepCount = 0;
    }

    private void updateState(int modeFlag) {
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            setAction(0);
            startAction(frameTable[getSlot()][0][0]);
        }

        if (hasFlag(0x40100000)) {
            clearFlag(0x40100000);

            if (stats[9] <= 0) {
                this.releaseShot();
                setAction(5);
                startAction(frameTable[getSlot()][5][0]);
            } else {
                setAction(4);
                // aimIndex must be 0..2 here, since row 4 holds three ids. applyDamage sets it
                // before this runs; after clearAim it is -1, which would index out of bounds.
                startAction(frameTable[getSlot()][4][this.aimIndex]);
            }
            this.clearAim();
        }

        switch (nextAction) {
            case 0:
                if (hasFlag(0x44000000)) {
                    setAction(1);
                    startAction(frameTable[getSlot()][1][0]);
                }

                break;

            case 1:
                if (hasFlag(0x44000000)) {
                    setAction(2);
                    startAction(frameTable[getSlot()][2][0]);
                }

                break;

            case 2:
                if (modeFlag == 0 && this.shotHandle == -1) {
                    this.spawnShot(nextAction);
                }
                // Stays in state 2 while stepCount < stats[3]. With stats[3] = 5, five ticks
                // repeat state 2 and the sixth moves to state 3; with 0 it moves at once.
                // resetState3 in state 3 clears the count.
                if (stepCount <= stats[3] - 1) {
                    if (hasFlag(0x44000000)) {
                        startAction(frameTable[getSlot()][2][0]);
                    }
                    stepCount++;
                } else {
                    this.releaseShot();
                    setAction(3);
                    startAction(frameTable[getSlot()][3][0]);
                    if (modeFlag == 0) {
                        this.spawnShot(nextAction);
                    }
                }
                this.updateTarget();
                break;
            case 3:
                this.resetState3();
                if (this.canAdvance()) {
                    // stats[8] must be nonzero or this modulo throws. fireTimer wraps to 0 on
                    // reaching stats[8], so the test passes only at 0: with stats[8] = 4 a bullet
                    // goes out on ticks 0, 4, 8 while canAdvance holds and the player is not
                    // invulnerable.
                    if (fireTimer % this.stats[8] == 0) {
                        PlayerActor player = MainCanvas.mage;
                        if (!player.isInvulnerable()) {
                            this.spawnBullet(modeFlag);
                            this.fireAt(player);
                        }
                    }
                    fireTimer++;
                    if (fireTimer >= this.stats[8]) {
                        fireTimer = 0;
                    }
                }
                if (hasFlag(0x44000000)) {
                    this.releaseShot();
                    setAction(2);
                    startAction(frameTable[getSlot()][2][0]);
                    if (modeFlag == 0) {
                        this.spawnShot(nextAction);
                    }
                }
                this.updateTarget();
                break;
            case 4:
                if (hasFlag(0x44000000)) {
                    this.releaseShot();
                    setAction(2);
                    startAction(frameTable[getSlot()][2][0]);
                }

                break;
            case 5:
                if (hasFlag(0x44000000)) {
                    // Row 9 holds -1 for state 6, so that slot is removed at once instead of
                    // playing a state 6 animation.
                    if (frameTable[getSlot()][6][0] == -1) {
                        deactivate(false);
                    } else {
                        setAction(6);
                        startAction(frameTable[getSlot()][6][0]);
                    }
                    MainCanvas.releaseSlot(actorId);
                }
                fireTimer = 0;
                break;

            case 6:
                if (hasFlag(0x44000000)) {
                    deactivate(false);
                }

                break;
        }
        return;
    }

    @Override
    public final void onUpdate() {
        MainCanvas.releaseSlot(actorId);
        return;
    }

    private final void updateRun() {
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            setAction(0);
            startAction(frameIds[0]);
        }

        if (hasFlag(0x40100000)) {
            clearFlag(0x40100000);
            setAction(4);
            startAction(frameIds[3]);
            this.clearAim();
        }

        switch (nextAction) {
            case 0:
                if (hasFlag(0x44000000)) {
                    setAction(1);
                    startAction(frameIds[1]);
                }

                break;

            case 1:
                if (stepCount <= stats[3] - 1) {
                    setFlag(0x42000000);
                    startAction(frameIds[1]);
                    stepCount++;
                } else {
                    setAction(2);
                    startAction(frameIds[2]);
                }

                break;

            case 2:
                this.resetState3();
                if (this.canAdvance()) {
                    PlayerActor player = MainCanvas.mage;
                    if (!player.isInvulnerable()) {
                        this.spawnBullet(1);
                        this.fireAt(player);
                    }
                }

                if (hasFlag(0x44000000)) {
                    setAction(1);
                    startAction(frameIds[1]);
                }

                break;

            case 3:
                if (hasFlag(0x44000000)) {
                    deactivate(false);
                    MainCanvas.releaseSlot(actorId);
                }
                fireTimer = 0;
                break;

            case 4:
                if (hasFlag(0x44000000)) {
                    deactivate(false);
                    MainCanvas.releaseSlot(actorId);
                }
                fireTimer = 0;
                break;

            default:
                break;
        }

        return;
    }

    private void fireAt(PlayerActor player) {
        int damageVal = 0;
        // Damage is stats[7] in mode 2, counters[7] in mode 4, otherwise 0.
        if (MainCanvas.isMode((byte) 2)) {
            if (this.stats != null) {
                damageVal = this.stats[7];
            }
        } else if (MainCanvas.isMode((byte) 4)) {
            damageVal = this.counters[7];
        }
        player.canInteract(this, damageVal);
        PlayerActor.damageFlag = true;
        return;
    }

    private void spawnBullet(int kind) {
        short[] pos = this.getScreenPos();
        int typeId = 5;
        // kind indexes spriteIds, so it must be 0..3; kind 3 uses effect type 6.
        if (kind == 3) {
            typeId = 6;
        }
        short spriteId = (short) spriteIds[kind];
        addEffect((short) typeId, spriteId, pos[0], pos[1], 0, 0, false, (byte) 0x1, 100);
        return;
    }

    private void drawBody(Graphics g, int x, int y, int radius, int color) {
        // Resets the clip to the full 176x208 screen so an earlier clip does not cut the rings.
        g.setClip(0, 0, 176, 208);
        this.drawRing(g, x, y, radius, color);
        this.drawRing(g, x, y, radius - 4, color);
        this.drawTicks(g, x, y, radius, color);
        return;
    }

    private void drawRing(Graphics g, int x, int y, int radius, int color) {
        // Restores the caller's color afterwards.
        int prev = g.getColor();
        g.setColor(color);
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);

        this.drawCross(g, x, y, radius);

        g.setColor(prev);
    }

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

    private void drawCross(Graphics g, int x, int y, int radius) {
        g.drawLine(x, y - radius, x, y - radius + 2);
        g.drawLine(x, y + radius, x, y + radius + 2);
        g.drawLine(x - radius, y, x - radius + 2, y);
        g.drawLine(x + radius, y, x + radius + 2, y);

        this.drawDots(g, x, y, radius);
    }

    private void drawDots(Graphics g, int x, int y, int radius) {
        int cos;
        int sin;
        for (int i = 0; i < 16; i++) {
            // Sixteen points at i * 16 units of a 256-unit turn; the quarter points are skipped,
            // where drawCross draws its marks.
            if ((i != 0) && (i != 4) && (i != 8) && (i != 12)) {
                cos = MathUtil.cosine(radius, i * 16);
                sin = MathUtil.sine(radius, i * 16);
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

    private void drawRings(Graphics g, int x, int y, int rx, int index, int imgIdx) {
        Image img = MainCanvas.images[imgIdx];
        if (img == null) {
            return;
        }

        // Only row index is drawn; an index outside 0..4 draws nothing.
        for (int i = 0; i < rects.length; i++) {
            if (i != index) {
                continue;
            }
            byte sx = rects[i][0];
            byte sy = rects[i][1];
            byte vx = rects[i][2];
            byte vy = rects[i][3];

            if (i == 0) {
                // Row 0 is drawn above and below the centre, row 4 left and right, each image
                // centred on its point.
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
                // Angle steps are sixteenths scaled to 256 units: step 3 gives 48.
                int drawX = MathUtil.cosine(rx, 256 * angles[i - 1][j] / 16);

                int drawY = MathUtil.sine(rx, 256 * angles[i - 1][j] / 16);

                MainCanvas.drawImageRotated(g, img, sx, sy, vx, vy, x + drawX - vx / 2, y + drawY - vy / 2, 0, offsetArr[j]);
            }
        }

        return;
    }

    public final void drawAt(Graphics g, int x, int y) {
        if (this.stats == null) {
            return;
        }
        switch (this.stats[0]) {
            case 100:
                if (this.stats[6] != 0) {
                    return;
                }
                short[] off = this.screenOffset();
                x += off[0];
                y += off[1];
                x += this.stats[11];
                y += this.stats[12];

                switch (this.nextAction) {
                    case 0:
                        this.drawBody(g, x, y, ringRadius, col[0][0]);
                        // ringRadius is static, so all shooters share it. It shrinks by 10 per
                        // draw, 100, 90 and so on down to 30, then holds.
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
                        // frameRow is static and runs from 4 down to 0. Even rows draw from image
                        // 1, odd rows from image 0.
                        if (frameRow % 2 == 0) {
                            this.drawRings(g, x, y, 30, frameRow, 1);
                        } else {
                            this.drawRings(g, x, y, 30, frameRow, 0);
                        }

                        {
                            // The row steps only after subTick reaches stats[3] % 4, then once
                            // every stats[3] / 4 calls. With stats[3] = 10 both are 2: the row
                            // goes 4, 3, 2, 1, 0, then back to 4, one step every second call.
                            int minReps = this.stats[3] / 4;
                            int maxReps = this.stats[3] % 4;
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

    private void drawIfActive(Graphics g, int x, int y) {

        if (this.stats != null) {
            // drawAt runs only when stats has at least two entries.
            int size = this.stats.length;

            if (size >= 2) {

                this.drawAt(g, x, y);
                return;
            }
        }
        return;
    }

    public static boolean chargeActive = false;
    public static int chargeTimer = 20;

    /**
     * While chargeActive, movement in updateSpawner pauses. chargeTimer counts 20 down to -1, so a
     * charge lasts 21 ticks before the timer is reset.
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

    public final void updateSpawner() {
        if (hasFlag(0x40080000)) {
            counters[0] = this.getAttr(0x400E);
            PlayerActor.sharedActor = this;
            MainCanvas.startTransition(true, 1, 201, 0, 0, 6, counters[0] / 3, 5, counters[0] / 3 - 1, 255, 4, 0, 0);
            clearFlag(0x40080000);
        }

        if (hasFlag(0x40100000)) {
            clearFlag(0x40100000);
            chargeActive = true;
        }

        tickCharge();

        boolean bothChanged = hasFlag(0x44000000);
        // actionId runs in groups of four; groups 0..3, 4..7 and 12..15 advance on 0x44000000 and
        // keep actionId % 4.
        if (actionId >= 0 && actionId <= 3) {
            if (bothChanged) {
                startAction(actionId + 4);
            }
        } else if (actionId >= 4 && actionId <= 7) {
            if (bothChanged) {
                startAction(actionId + 4);
            }
        } else if (actionId >= 8 && actionId <= 11) {
            // Group 8..11 waits for signalDoor to set attributes[7]; attributes[8] then picks
            // group 16..19 or 20..23. Clearing attributes[7] makes one signal switch only once.
            if (attributes[7] == 1) {
                if (attributes[8] == 1) {
                    startAction((actionId + 8));
                } else {
                    // Maps into 20..23 in reverse order: actionId 8 gives 20, actionId 9 gives 20
                    // + 3 = 23.
                    startAction((20 + (4 - actionId % 4) % 4));
                }
                attributes[7] = 0;
            }
        } else if (actionId >= 12 && actionId <= 15) {
            if (bothChanged) {
                startAction(actionId % 4);
            }
        } else if (actionId >= 16 && actionId <= 19) {
            if (bothChanged) {
                // 16..19 go to the next action of 8..11, wrapping: 17 gives 10, 19 gives 8.
                startAction((actionId - 16 + 1) % 4 + 8);
            }
        } else if (actionId >= 20 && actionId <= 23) {
            if (bothChanged) {
                // 20..23 go to 8..11 in reverse: 20 gives 11, 23 gives 8.
                startAction((3 - (actionId - 20)) % 4 + 8);
            }
        }

        if (!chargeActive) {
            this.velX += this.accelX;
            this.velY += this.accelY;
            posX += this.velX;
            posY += this.velY;
        }
        // The camera follows this actor every tick, also while movement is paused.
        MainCanvas.setCamera(posX >> 8, posY >> 8);
    }

    public final void signalDoor() {
        GameActor target = PlayerActor.sharedActor;
        if (target == null) {
            return;
        }
        if (this.overlapsActorAt(target)) {
            target.attributes[7] = 1;
            // attributes[8] is 1 only when this actor's actionId is 0; updateSpawner reads both
            // values on its next tick.
            target.attributes[8] = (actionId == 0) ? 1 : 0;
            deactivate(false);
            return;
        }
        return;
    }

    public final void updateBoss() {

        if (hasFlag(0x40080000)) {
            counters[0] = this.getAttr(0x400E);
            attributes[0] = this.getAttr(0x400F);
            attributes[1] = this.getAttr(0x4010);
            attributes[2] = this.getAttr(0x4011);
            clearFlag(0x40080000);

            // attributes[0] is expected to be 0 or 1; it scales the subtype of the spawned actor
            // below.
            if ((this.attributes[0]) > 1 || (this.attributes[0]) < 0) {
                System.out.println("---------------патроны!!!");
            }
            // elapsed starts at attributes[1] and grows by the move speed every tick.
            this.elapsed = this.attributes[1];
        }

        this.elapsed += this.getMoveSpeed();

        if (hasFlag(0x40100000)) {
            clearFlag(0x40100000);
            if (counters[0] <= 0) {
                // Actions come in groups of three; % 3 keeps the variant. With counters[0] at or
                // below zero it goes to 9..11, otherwise to 6..8.
                startAction(actionId % 3 + 9);
            } else {
                startAction(actionId % 3 + 6);
            }
        }

        lastAction = this.actionId;
        boolean pulse = hasFlag(0x44000000);
        GameActor target;
        if ((target = PlayerActor.sharedActor) == null) {
            return;
        }
        switch (this.actionId) {
            case 0:
            case 1:
            case 2:
                this.attributes[4] = MathUtil.hypot(target.posX - this.posX, target.posY - this.posY);
                if (this.attributes[4] > 128) {
                    break;
                }

                // Within 128 the distance picks a variant: 128 / 42 = 3, so distance 90 gives 2,
                // or 5 once elapsed reaches three times attributes[1].
                lastAction = this.attributes[4] / 42;
                if (this.elapsed >= this.attributes[1] * 3) {
                    lastAction += 3;
                }
                break;
            case 3:
            case 4:
            case 5:
                this.copyBox(2, tmpBoxA);
                // Only spawns when box 2 has nonzero width and height.
                if ((tmpBoxA[0] != tmpBoxA[2]) && (tmpBoxA[1] != tmpBoxA[3])) {
                    // Java's % keeps the sign of the dividend, so the jitter is -4..4.
                    int aimA = this.attributes[4] + MathUtil.random.nextInt() % 5;
                    GameActor bolt = GameActor.spawnActor(31, this.attributes[0] * 16 + aimA / 16, tmpBoxA[0] << 8, tmpBoxA[1] << 8, false);
                    if (bolt != null) {
                        // attributes[2] is shifted into the same 8-bit fixed point as posX.
                        bolt.velX = MathUtil.cosine(this.attributes[2] << 8, aimA);
                        bolt.velY = MathUtil.sine(this.attributes[2] << 8, aimA);
                    }
                }
                if (pulse) {
                    // Clearing the flag counts each pulse once; after three pulses it returns to
                    // the idle variant and elapsed restarts.
                    this.clearFlag(0x44000000);
                    this.attributes[3] += 1;
                    if (this.attributes[3] >= 3) {
                        this.lastAction = this.actionId % 3;
                        this.elapsed = 0;
                        this.attributes[3] = 0;
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
                if (pulse) {
                    this.attributes[3] = 0;
                    this.lastAction = this.actionId % 3;
                }

                break;
            case 9:
            case 10:
            case 11:
                if (pulse) {
                    // Only class 0x1B goes on to action 0xC after the death group; other classes
                    // are removed.
                    if (this.classId == 0x1B) {
                        this.lastAction = 0xC;
                    } else {
                        deactivate(false);
                        return;
                    }
                }
                break;
            case 0xC:
                this.moveAndCollide();
                if (GameActor.solidHit) {
                    this.setOffsetPos(0xD, -1, 3);
                } else if (this.isOutsideArea(10, 10)) {
                    deactivate(false);
                    return;
                }
                break;

            case 0xD:
                if (pulse) {
                    deactivate(false);
                    return;
                }

                break;

            default:
                break;
        }

        // lastAction defaults to the current action, so an action restarts only when a branch
        // chose another.
        if (this.lastAction != this.actionId) {
            startAction(this.lastAction);
        }

        return;
    }

    public final void updateCharged() {
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            return;
        }
        GameActor target = PlayerActor.sharedActor;
        this.velX += this.accelX;
        this.velY += this.accelY;
        posX += this.velX;
        posY += this.velY;

        // The area check comes before the hit test, so an actor leaving the area cannot hit.
        if (this.isOutsideArea(15, 15)) {
            this.deactivate(false);
            return;
        }
        if (target == null) {
            return;
        }
        if (this.tryInteract(target, 10)) {
            // Sets the hit flag on the shared actor; when that is a spawner, updateSpawner turns
            // it into chargeActive.
            target.setFlag(0x40100000);
            this.deactivate(false);
            return;
        }
        return;
    }

    public final void updateSwitch() {
        if (hasFlag(0x40080000)) {
            attributes[0] = this.getAttr(0x400E);
            attributes[2] = this.getAttr(0x400F);
            attributes[2] = this.getAttr(0x4010);
            clearFlag(0x40080000);
        }

        PlayerActor target = MainCanvas.mage;
        if ((actionId == 0x42) || (actionId == 0x44) || (actionId == 0x46)) {
            if (overlapsActor(target)) {
                if (actionId == 0x42) {
                    // Without a weapon it returns before startAction, so the pickup stays.
                    if (target.getWeapon() < 0) {
                        return;
                    }
                    target.refillReserve();
                    target.refillClip();
                } else if (actionId == 0x44) {
                    target.heal(attributes[0]);
                } else if (actionId == 0x46) {
                    MainCanvas.addScore(attributes[1]);
                }

                // Moves to the closing action 0x43, 0x45 or 0x47, which removes the actor once
                // 0x44000000 is set.
                startAction(actionId + 1);
            }
        } else if (((actionId == 0x43) || (actionId == 0x45) || (actionId == 0x47)) && hasFlag(0x44000000)) {
            deactivate(false);
        }
        return;
    }
}
