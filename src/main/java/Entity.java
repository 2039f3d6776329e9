import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every game object: squad members (Follower), enemies (Unit), objects, triggers, objective nodes,
 * projectiles, the cursor and the HUD sprites.
 *
 * Animation set s (index animSet) is loaded by GameCanvas.loadAnimationSlot:
 * spriteIds[s] = the AnimatedSprite in GameCanvas.animations the frames are cut from;
 * codeRecords[s] = 4 bytes per animation code {code high, code low, sequence, flags (1 = loop)},
 * a code without a record plays sequence 0;
 * sequenceSteps[s][stepOffsets[s][q] .. stepOffsets[s][q + 1]] = the steps of sequence q,
 * 4 bytes each {frame, ticks, 0, 0};
 * frameParts[s][partOffsets[s][f] .. partOffsets[s][f + 1]] = the parts of frame f,
 * 4 bytes each {sprite frame, dx, dy, 0} drawn at (posX + dx, posY + dy), mirrored when flags & 1.
 * animCode is the code playing, stepIndex the step in its sequence.
 */
public class Entity {
    /**
     * Eight directions clockwise from up, with screen y growing downward: 0 up, 2 right, 4 down, 6
     * left; dir 1 steps (+1, -1).
     */
    public static final byte[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    public static final byte[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};
    // 12 directions of a mount, sin and cos of dir * 30 degrees, scaled by 256
    public static final short[] facingX = {0, 128, 222, 256, 222, 128};
    public static final short[] facingY = {256, 222, 128, 0, -128, -222};
    /**
     * The third array handed to GameCanvas.castLine in perceivedDistance; it is shared by every
     * entity.
     */
    public static int[] hitPoint = new int[2];
    public static int offsetX;
    public static int offsetY;
    public static int absX;
    public static int absY;
    public static int tmpDir;
    public static int tmpId;
    public static byte opcode;
    public static Vector units = new Vector();
    public static Vector foes = new Vector();
    public static Vector pickups = new Vector();
    public static Vector pendingList = new Vector();
    public static Vector instances = new Vector();
    public static int totalA;
    public static int totalB;
    public static int totalC;
    public static int totalD;
    public static int totalCount;
    public static int liveCount;
    public static int eventCount;
    public static int defeatedCount;
    public static int[] spriteIds;
    public static byte[][] codeRecords;
    public static byte[][] sequenceSteps;
    public static byte[][] frameParts;
    public static short[][] stepOffsets;
    public static short[][] partOffsets;
    private static short[] boundsBuf = new short[4];
    /**
     * seqStart, seqEnd and seqLoop are shared by all entities and hold only until the next
     * loadSequence call by any of them.
     */
    private static int seqStart;
    private static int seqEnd;
    private static boolean seqLoop;

    public short posX;
    public short posY;
    public short kind;
    public short id;
    public int flags;
    public short[] stats;
    public short[] bounds;
    public byte animSet;
    public byte placedCode;
    public int spritePalette;
    public int hp;
    public int status;
    public int targetLock;
    public int animId;
    public int animCode;
    public int stepIndex;
    public int nextAnim = -1;
    public boolean finished;
    public int dir;
    public byte velX;
    public byte velY;
    public int backDir = -1;
    public byte[] routeNodes = {-1, -1};
    public int steps = 5;
    public int lastStepDir;
    public boolean moveBlocked;
    public int targetX;
    public int targetY;
    public int slideStep;
    public int scriptPos;
    public short scriptCounter;
    public Entity nextInCell;
    public Entity nextNode;
    public Entity prevNode;
    public int stepTimer;
    public int gridRow = -1;
    public int gridCol;
    public int pushDir;
    public int pushForce;
    public int[] snapshot;

    // finds the sequence of animCode in set animSet; false when the set has none
    private boolean loadSequence() {
        byte[] codes = codeRecords[animSet];
        if (codes == null) return false;

        // A code with no record plays sequence 0 and does not loop.
        int seq = 0;
        seqLoop = false;
        for (int i = 0; i < codes.length; i += 4) {
            // The code is big-endian over two unsigned bytes, so {0x02, 0x05} matches 517; masking
            // stops bytes above 127 turning negative.
            if (((codes[i] & 0xff) << 8 | codes[i + 1] & 0xff) == animCode) {
                seq = codes[i + 2] & 0xff;
                seqLoop = (codes[i + 3] & 1) != 0;
                break;
            }
        }

        // Offsets are in bytes, and stepOffsets[s] needs one more entry than there are sequences,
        // because the end is read from q + 1.
        seqStart = stepOffsets[animSet][seq];
        seqEnd = stepOffsets[animSet][seq + 1];
        return seqEnd > seqStart;
    }

    public final void playCode(int code) {
        animCode = code;
        stepIndex = 0;
        finished = false;
        // Byte 1 of a step is its tick count. Without a usable sequence the timer is 1.
        stepTimer = loadSequence() ? sequenceSteps[animSet][seqStart + 1] & 0xff : 1;
    }

    // codes below 512 have five directions (up .. down), the left side mirrored;
    // 512 + c has two facings, c and c + 1 (mirrored); 1024 + c has none
    public final void setAnimation(int anim, int dir) {
        int code;
        // Codes from 1024 leave the mirror bit as it is.
        if (anim >= 1024) {
            code = anim & 0x1ff;
        } else {
            // Below 512 the left side reuses the right side. For example, dir 6 (left) gives 8 - 6
            // = 2 (right), and dir 7 gives 1, both drawn mirrored.
            int side = anim >= 512 ? (dir > 4 ? 1 : 0) : (dir > 4 ? 8 - dir : dir);
            code = (anim & 0x1ff) + side;
            if (dir > 4) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
        }

        // Asking again for the code already playing keeps its step and timer instead of restarting
        // it.
        if (code != animCode) playCode(code);
    }

    /**
     * Leaves stepTimer and finished as they are and does not re-file the grid cell; callers call
     * syncPosition. stepIndex may lie past the sequence end.
     */
    public void showAt(int code, int step, int x, int y) {
        animCode = code;
        stepIndex = step;
        posX = (short) x;
        posY = (short) y;
    }

    // the next step when this one's ticks are out; past the last step: finished, and a loop starts again
    public final void advance() {
        if (!loadSequence()) return;

        // The subtraction binds before the shift, so 12 bytes give 3 steps.
        int count = seqEnd - seqStart >> 2;
        // A stepIndex at or past the end skips the countdown and wraps or holds at once. A tick
        // count of 0 acts like 1.
        if (stepIndex < count && --stepTimer > 0) return;
        if (++stepIndex >= count) {
            // finished is set on every pass over the end: once per lap in a loop, and on every
            // expiry of the held last step otherwise.
            finished = true;
            stepIndex = seqLoop ? 0 : count - 1;
        }
        stepTimer = sequenceSteps[animSet][seqStart + (stepIndex << 2) + 1] & 0xff;
    }

    public final void drawEntity(Graphics g, boolean screen) {
        if (!loadSequence()) return;
        AnimatedSprite sprite = GameCanvas.animations[spriteIds[animSet]];
        if (sprite == null) return;

        // a stepIndex past the end (showAt) wraps in a loop and holds the last step otherwise
        int count = seqEnd - seqStart >> 2;
        int step = seqLoop ? stepIndex % count : stepIndex < count ? stepIndex : count - 1;
        int frame = sequenceSteps[animSet][seqStart + (step << 2)] & 0xff;
        int x = posX;
        int y = posY;
        // With screen true, posX/posY are already screen coordinates. Otherwise the view offset is
        // taken off.
        if (!screen) {
            x -= GameCanvas.viewX;
            y -= GameCanvas.viewY;
        }

        sprite.selectPalette(spritePalette);
        byte[] parts = frameParts[animSet];
        for (int p = partOffsets[animSet][frame]; p < partOffsets[animSet][frame + 1]; p += 4) {
            int image = parts[p] & 0xff;
            // dx and dy are signed bytes.
            int dx = parts[p + 1];
            if ((flags & 1) != 0) {
                if (image < sprite.frameCount) {
                    sprite.loadFrameSize(image);
                    // Mirrors the part about posX. A part at dx 3 and 10 px wide moves to dx -13,
                    // so it still covers the same columns on the other side.
                    dx = -dx - AnimatedSprite.curWidth;
                }
                sprite.draw(g, image, x + dx, y + parts[p + 2], DirectGraphics.FLIP_HORIZONTAL);
            } else {
                sprite.draw(g, image, x + dx, y + parts[p + 2], 0);
            }
        }
    }

    public void draw(Graphics g) {
        // In normal play the entity is hidden where getTile with mask 32 reports anything but 0.
        if (GameCanvas.debugView || GameCanvas.getTile(posX, posY, true, 32) == 0) {
            drawEntity(g, false);
        }
    }

    // the per-frame update; projectiles (kind 14) fly to their target, wait out their fuse
    // (stats[5], -1 from a nearby blast) and explode
    public void update() {
        advance();

        if (kind == 14) {
            // With flag 0x80 the projectile only waits for its animation to end, then leaves the
            // grid.
            if ((flags & 0x80) != 0) {
                if (finished) destroy();
            } else if (stats[5] >= 0 && (posX != targetX || posY != targetY)) {
                int dx = targetX - posX;
                int dy = targetY - posY;
                int dist = GameCanvas.approxDistance(dx, dy);
                // A target within 6 px is snapped to, so the last step neither overshoots nor
                // divides by a distance of 0.
                if (dist <= 6) {
                    posX = (short) targetX;
                    posY = (short) targetY;
                } else {
                    // Moves 6 px along the line, truncated. For dx 30, dy 40 and a distance of 50,
                    // that is 3 and 4.
                    posX += dx * 6 / dist;
                    posY += dy * 6 / dist;
                }
                syncPosition();
            } else if (--stats[5] < 0) {
                GameCanvas.detonate(this);
                playCode(5);
            }
        }
    }

    // first activation (restoring false) of a level entity, or again after restoreState (true)
    public void activate(boolean restoring) {
        if (!restoring) {
            status = 0;
            hp = 100;
            nextAnim = -1;
            scriptPos = -8;
            scriptCounter = 0;
            // Restarts the placed code from its first step.
            playCode(animCode);

            if (kind == 22) {
                // objective node: initLevel links them
                GameCanvas.objectiveNodes.addElement(this);
                return;
            }
            // Objective nodes never enter the grid.
            enterCell();
        }

        // On restore, state and the grid cell were already set by restoreState.
        syncPosition();
        if ((flags & 8) != 0) {
            joinGroup();
        }
    }

    public void saveState() {
        // Allocated once. stats must keep its length between saves, or the copy overruns.
        if (snapshot == null) {
            snapshot = new int[14 + stats.length];
        }
        int[] s = snapshot;
        s[0] = posX;
        s[1] = posY;
        s[2] = hp;
        s[3] = flags;
        s[4] = status;
        s[5] = animId;
        s[6] = animCode;
        s[7] = stepIndex;
        s[8] = dir;
        s[9] = targetLock;
        s[10] = scriptPos;
        s[11] = scriptCounter;
        s[12] = targetX;
        s[13] = targetY;
        for (int i = 0; i < stats.length; i++) {
            s[14 + i] = stats[i];
        }
    }

    public void restoreState() {
        // saveState must have run first. With no snapshot this throws a NullPointerException.
        int[] s = snapshot;
        hp = s[2];
        flags = s[3];
        status = s[4];
        animId = s[5];
        dir = s[8];
        targetLock = s[9];
        scriptPos = s[10];
        scriptCounter = (short) s[11];
        targetX = s[12];
        targetY = s[13];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = (short) s[14 + i];
        }
        nextAnim = -1;
        finished = false;
        velX = velY = 0;
        pushForce = 0;

        // Must leave the cell before showAt moves the position, because leaveCell finds the list
        // through gridRow/gridCol.
        leaveCell();
        // stepTimer is not in the snapshot and keeps its current value.
        showAt(s[6], s[7], s[0], s[1]);
        // Destroyed entities (0x8000) and objective nodes stay out of the grid.
        if (kind != 22 && (flags & 0x8000) == 0) {
            enterCell();
        }
        syncPosition();
    }

    // into the update list (GameCanvas.actorList)
    public void joinGroup() {
        flags |= 8;
        // The contains check keeps a second join from listing the entity twice.
        if (!GameCanvas.actorList.contains(this)) {
            GameCanvas.actorList.addElement(this);
        }
    }

    // out of the update list: updateGame drops it
    public void leaveGroup() {
        flags &= ~8;
    }

    public final void remove() {
        // Kinds 6 and 10 are never taken out of actorList here.
        if (kind != 6 && kind != 10) {
            GameCanvas.actorList.removeElement(this);
        }
    }

    public final void destroy() {
        // Stays in actorList. Only the grid link goes.
        flags |= 0x8000;
        leaveCell();
    }

    // out of play: not updated, not drawn
    public final void reset() {
        leaveCell();
        flags &= ~(8 | 0x200);
    }

    // used up (an object used, a trigger fired): done (the objectives are checked again), and no longer enabled;
    // a door (kind 7) opens its cells (map bit 16, as Unit's script opcodes 4/5 do), or closes them again
    public final void setTriggered(boolean on) {
        // Door cells are marked before the status changes.
        if (kind == 7) GameCanvas.markRect(getBounds(), 16, on);
        if (on) {
            status = 1;
            flags &= ~0x10;
            GameCanvas.advancePending = true;
        } else {
            status = 0;
            flags |= 0x10;
        }
    }

    // a copy of this template at (x, y) with the given flags, playing code
    public final Entity spawn(short x, short y, int flags, int code) {
        // id -1: a spawned copy belongs to no level slot. It is in neither the grid nor actorList
        // until the caller adds it.
        Entity e = new Entity();
        e.id = -1;
        e.kind = kind;
        e.flags = flags;
        e.animSet = animSet;
        e.placedCode = placedCode;
        e.spritePalette = spritePalette;
        // bounds is the template's own array, shared; stats is copied so each copy changes its
        // own.
        e.bounds = bounds;
        e.stats = new short[stats.length];
        System.arraycopy(stats, 0, e.stats, 0, stats.length);
        e.posX = x;
        e.posY = y;
        e.playCode(code);
        return e;
    }

    public void takeDamage(Entity source, int amount) {
        // A dead entity takes no more damage. An amount with bit 0x400 is ignored entirely.
        if (hp <= 0 || (amount & 0x400) != 0) return;

        // Only the low byte is damage: 0x11E takes 30.
        hp -= amount & 0xff;
        if (hp <= 0) {
            hp = 0;
            status = 1;
            GameCanvas.advancePending = true;
        }
    }

    // throws projectile type (GameCanvas.projectileTemplates[type]) owned by entity owner at (x, y); near: dropped there
    public final void attackAt(int dir, short x, short y, short owner, byte type, boolean near) {
        // Starts at the thrower with flag 0x200. The template's stats must reach index 6.
        Entity p = GameCanvas.projectileTemplates[type].spawn(posX, posY, 0x200, 0);
        p.stats[6] = owner;
        p.targetX = x;
        p.targetY = y;
        // Starting at the target skips the flight: update goes straight to the fuse.
        if (near) {
            p.posX = x;
            p.posY = y;
        }
        p.dir = dir;
        p.setAnimation(0, dir);
        p.enterCell();
        p.joinGroup();
    }

    // event 1 switches the entity on
    public void handleEvent(int event, int subjectId, int alerterId) {
        if (event == 1) {
            flags |= 0x10;
        }
    }

    // event about entity id: 1 = done (a target reached, a unit dead), 4 = an objective node became current
    // (its target is switched on); stats[9] >= 0 names the level script the entity starts on its next event
    public final void runAction(int event, int id) {
        if (event == 1) {
            status = 1;
            GameCanvas.advancePending = true;
        }
        if (event == 4 && kind == 22 && stats[6] >= 0) {
            // stats[6] of a node is the entities index of its target; -1 means none.
            GameCanvas.entities[stats[6]].handleEvent(1, id, id);
        }
        if (stats[9] >= 0) {
            GameCanvas.currentScript = GameCanvas.levelScripts[stats[9]];
            GameCanvas.scriptLine = 0;
            GameCanvas.scriptFinished = false;
            GameCanvas.activeActor = this;
            GameCanvas.setState((byte) 4, 0);
            // Cleared so the script starts only once.
            stats[9] = -1;
        }
    }

    // bounds are relative to the position
    public short[] getBounds() {
        // Layout {left, top, right, bottom} as offsets. At (100, 50) with {-8, -16, 8, 0} the
        // result is {92, 34, 108, 50}.
        boundsBuf[0] = (short) (posX + bounds[0]);
        boundsBuf[1] = (short) (posY + bounds[1]);
        boundsBuf[2] = (short) (posX + bounds[2]);
        boundsBuf[3] = (short) (posY + bounds[3]);
        // The same static buffer is returned on every call by any entity; copy it before the next
        // getBounds.
        return boundsBuf;
    }

    public final boolean isNear(int x, int y, int range) {
        // A square, with the edge included: at range 10 an offset of (10, -10) is near.
        return Math.abs(x - posX) <= range && Math.abs(y - posY) <= range;
    }

    // distance to t, or -1 when t is beyond range or limit, or not perceived:
    // mode 0 sees ahead only, 1 all round, both need a clear line; 2 hears
    public final int perceivedDistance(Entity t, int range, int mode, int limit) {
        int dx = t.posX - posX;
        int dy = t.posY - posY;
        int dist = GameCanvas.approxDistance(dx, dy);
        // range and limit both cap the distance.
        if (dist > range || dist > limit) return -1;
        if (mode == 0 && !GameCanvas.isAhead(dir, dx, dy)) return -1;
        // A true from castLine means the line is blocked. Hearing (mode 2) needs no line.
        if (mode != 2 && GameCanvas.castLine(posX, posY, t.posX, t.posY, 6, 55, hitPoint)) return -1;
        return dist;
    }

    // user works the mounted weapon mount: on turns the mount (12 directions) and the user towards (x, y);
    // letting go leaves the mount as it points
    public final void aimAt(Entity user, Entity mount, boolean on, int x, int y) {
        if (on) {
            mount.dir = GameCanvas.directionCode(12, x - mount.posX, y - mount.posY);
            user.dir = GameCanvas.directionCode(8, x - user.posX, y - user.posY);
        }
    }

    // moves by velX/velY where the map lets it; mark: keeps the unit mark (8) of its cell;
    // slide: when blocked, tries the x and the y part alone
    public final boolean tryStep(boolean mark, boolean slide) {
        int x = posX + velX;
        int y = posY + velY;
        // A map value above 1 under mask 23 blocks. Sliding tries the x part before the y part.
        if (GameCanvas.getTile(x, y, true, 23) > 1) {
            if (slide && velX != 0 && GameCanvas.getTile(x, posY, true, 23) <= 1) {
                y = posY;
            } else if (slide && velY != 0 && GameCanvas.getTile(posX, y, true, 23) <= 1) {
                x = posX;
            } else {
                moveBlocked = true;
                return false;
            }
        }

        // the last step direction and how many steps went that way (GameCanvas.getPathDir keeps to it for 5)
        int stepDir = GameCanvas.directionCode(8, x - posX, y - posY);
        if (stepDir == lastStepDir) {
            // steps starts at 5, so a fresh entity already counts as settled in lastStepDir.
            ++steps;
        } else {
            lastStepDir = stepDir;
            steps = 0;
        }
        moveBlocked = false;
        // The two markArea calls must bracket the move: the first takes the old position, the
        // second the new.
        if (mark) GameCanvas.markArea(posX, posY, posX, posY, 8, true);
        posX = (short) x;
        posY = (short) y;
        if (mark) GameCanvas.markArea(posX, posY, posX, posY, 8, false);
        syncPosition();
        return true;
    }

    // pushed away in dir; fallTick plays the push out
    public final void knockBack(int dir, int force) {
        pushDir = dir;
        pushForce = force;
        flags |= 0x2000000;
    }

    public final void fallTick() {
        if (pushForce <= 0) return;

        // At most 4 px a tick: a force of 10 moves 4, 4, then 2. The flag set by knockBack is not
        // cleared here.
        int step = pushForce > 4 ? 4 : pushForce;
        pushForce -= step;
        int x = posX + dirX[pushDir] * step;
        int y = posY + dirY[pushDir] * step;
        if (GameCanvas.getTile(x, y, true, 23) > 1) {
            // A blocked push ends at once and loses its remaining force.
            pushForce = 0;
            return;
        }
        posX = (short) x;
        posY = (short) y;
        syncPosition();
    }

    // after a move: the 96-px grid cell and the route cells
    public final void syncPosition() {
        // Only entities already in the grid are re-filed. Destroyed ones and objective nodes stay
        // out.
        if (gridRow >= 0 && (cellRow() != gridRow || cellCol() != gridCol)) {
            leaveCell();
            enterCell();
        }
        byte[] cells = GameCanvas.cellsAt(posX, posY, null);
        routeNodes[0] = cells[0];
        routeNodes[1] = cells[1];
    }

    private int cellRow() {
        int row = posY / 96;
        // Positions off the map fall into the edge cells. posY 200 gives row 2.
        return row < 0 ? 0 : row >= GameCanvas.spriteGrid.length ? GameCanvas.spriteGrid.length - 1 : row;
    }

    private int cellCol() {
        int col = posX / 96;
        return col < 0 ? 0 : col >= GameCanvas.spriteGrid[0].length ? GameCanvas.spriteGrid[0].length - 1 : col;
    }

    private void enterCell() {
        gridRow = cellRow();
        gridCol = cellCol();
        // Links at the head of the cell list. The entity must be out of the grid, or it would sit
        // in two lists.
        nextInCell = GameCanvas.spriteGrid[gridRow][gridCol];
        GameCanvas.spriteGrid[gridRow][gridCol] = this;
    }

    private void leaveCell() {
        if (gridRow < 0) return;

        Entity e = GameCanvas.spriteGrid[gridRow][gridCol];
        if (e == this) {
            GameCanvas.spriteGrid[gridRow][gridCol] = nextInCell;
        } else {
            // The entity must be in this cell's list; otherwise the walk runs off the end with a
            // NullPointerException.
            while (e.nextInCell != this) {
                e = e.nextInCell;
            }
            e.nextInCell = nextInCell;
        }
        // nextInCell is kept: a walk of the cell that stands on this entity goes on
        gridRow = -1;
    }

    public static final byte rotateDir(int dir, int steps) {
        // The addition binds before the mask, so negative turns wrap: rotateDir(1, -3) is 6.
        return (byte) (dir + steps & 7);
    }

    // only targets of kind 17 can be shot at, while they stand
    public final boolean acceptsAttacker(Entity attacker) {
        return kind == 17 && hp > 0;
    }

    // done once its hp is gone
    public final void checkDeath() {
        if (hp <= 0) {
            status = 1;
            GameCanvas.advancePending = true;
        }
    }

    // a hit without damage: drops the queued animation
    public final void stopAttack() {
        nextAnim = -1;
    }

    // forgets the move target
    public final void clearTarget() {
        // With the target at its position, a flying projectile stops and starts its fuse.
        targetX = posX;
        targetY = posY;
    }
}
