/*
 * Runs a squad of player-controlled characters: one leader steered by an on-screen cursor, and
 * followers held in a doubly linked chain through next and prev. The static fields hold the
 * squad's shared command state, such as leader, cursor, marker, target, selected, mode,
 * pendingAction, ammo and chainLength. The instance fields hold each member's path goal, slot,
 * chain position and phase. On each tick update() plays any queued animation, then the leader runs
 * handleCommands (which polls input) and every other member runs handleMovement; both return a
 * path direction that update() turns into a velocity and one step. joinGroup must run first,
 * because it creates the leader, cursor placement and marker that the other methods use.
 */
import javax.microedition.lcdui.Graphics;

public final class Follower extends Entity {
    /**
     * Indexed by slot and holding each member's id; the first member to join resets all four
     * entries to -1, and takeDamage ORs 0x800 into the entry of a member who dies.
     */
    public static short[] slotIds = new short[4];
    /**
     * Two shot counters indexed by attack type 0 and 1; attackAt decrements them, and they are
     * zeroed when a new leader forms and in disbandChain.
     */
    public static int[] ammo = new int[2];
    public static Entity target;
    public static boolean isPaused;
    /**
     * Selects the handleInput branch: 0 to 3 are the cursor modes, and 7 is the base mode set by
     * enterBaseMode, which update() handles on its own path.
     */
    public static byte mode;
    /**
     * Ramps by one per tick toward -9 or 9 while a horizontal key is held, and resets to 0 on
     * reversal or release; it is added to the 5-pixel cursor step.
     */
    public static byte cursorAccelX;
    public static byte cursorAccelY;
    /**
     * Set to 5 after each order and counted down by handleCommands; while it is positive,
     * tryMoveTo and actOnTarget do nothing, and any cursor movement zeroes it.
     */
    public static byte cooldown;
    public static Entity marker;
    public static Entity cursor;
    /**
     * Set when the leader is sent to a kind 7 target while carrying ammo, so that handleInput
     * opens the menu once the leader is within 8 pixels of targetPos.
     */
    public static boolean attackPending = false;
    public static boolean cursorOnTarget = false;
    public static boolean inputEnabled;
    public static Entity base;
    public static Entity selected;
    private static byte lastFacing;
    public static boolean stalking;
    /**
     * Current member count; formationDirs is indexed by it, so it must stay in the range 0 to 4.
     */
    public static int chainLength;
    /**
     * Decremented on every handleInput tick; a mode 3 shot needs it at zero or below and then sets
     * it to 10.
     */
    public static int dropCooldown;
    public static Follower leader;
    /**
     * Bit set read by handleCommands: bit 1 means travel in progress, 0x40 a timed pickup, 4 a
     * shot fired on arrival, 0x100 a regroup, and 0x400 a line-up at a kind 12 target.
     */
    public static int pendingAction;
    /**
     * Passed as the order to issueOrder; handleInput sets it to 5 whenever mode 1 runs.
     */
    public static byte commandType;
    /**
     * Source of each joining member's slot; leaveGroup never lowers it, and only a new leader or
     * disbandChain resets it.
     */
    public static int nextSlot;
    public Entity attackTarget;
    /**
     * Pixel goal this member walks to; targetCell holds the matching route cells from cellsAt, and
     * the two must be updated together.
     */
    public short[] targetPos = new short[2];
    public byte[] targetCell = new byte[2];
    public Follower next;
    public Follower prev;
    public int slot;
    public Entity indicator;
    public Entity healthBar;
    public int throwDir = -1;
    /**
     * Behaviour state: 1 travelling or trailing prev, 2 walking to a formation spot, 3 idle, 4
     * walking to a line-up spot, 5 holding cover, 6 follow mode, 8 base mode.
     */
    public byte phase;
    /**
     * Written by saveState as slot, chainIndex, targetPos x and y; restoreState reads back only
     * the last two.
     */
    public int[] savedState = new int[4];
    public static int pickupDelayMax;
    /**
     * Phase counters for the idle aim-mode cursor drift; startAim seeds wiggleY at -4, so the two
     * axes do not reverse on the same tick.
     */
    private static short wiggleX;
    private static short wiggleY;
    /**
     * Position in the chain counted from the leader at 0; leaveGroup renumbers it, and regroup and
     * planLineUp use it to place each member.
     */
    private int chainIndex;
    /**
     * Pickup countdown in ticks; -1 means no pickup is running, and timers[10] mirrors the
     * remaining count for display.
     */
    public static int pickupTimer;
    public static boolean followMode;
    /**
     * Indexed by chainLength and then chainIndex, giving the direction offset that rotateDir
     * applies to the squad facing for each member; with three members, indexes 0, 1 and 2 get
     * offsets 0, 3 and 5.
     */
    private static final byte[][] formationDirs = {{0}, {0}, {0, 4}, {0, 3, 5}, {0, 2, 6, 4}};
    private int retargetTimer;
    /**
     * Seeded to slot*20 in joinGroup, so members reach the 50-tick look change at staggered times.
     */
    private int lookTimer;
    /**
     * Reset to 0 when follow mode toggles; findNearestFoe is not consulted until more than 5 ticks
     * have passed since then.
     */
    private static int ticksSinceToggle = 0;
    /**
     * Cycles through -1, 0 and 1 (lookStep flips its sign at each end), so an idle follow-mode
     * member sweeps its facing around the formation direction.
     */
    private int lookOffset;
    private int lookStep = 1;
    /**
     * Id of the last kind 12 target the leader was sent to; tryMoveTo refuses that same target
     * while the leader is in cover.
     */
    private static int lastCoverId = -1;
    public boolean inCover;
    /**
     * Filled by planLineUp: start x, start y, then the per-member x and y step subtracted
     * chainIndex times.
     */
    public static short[] lineUp = new short[4];
    public static byte coverDir = -1;
    private int shotTimer;

    /**
     * Rebuilds a member on spawn or on restore. A fresh spawn splits animCode into an animation
     * base (a multiple of 5) and a direction remainder; for example, animCode 23 gives animId 20
     * and dir 3, and flag bit 1 mirrors that to 8-3=5. It also spawns the indicator and health bar
     * sprites. A restore keeps those sprites and only picks the alive or dead animation. Either
     * way hp is copied from base when a base exists and otherwise set to 100. stats[7]==1 makes
     * this the lone follower, which joinGroup later clears.
     */
    public final void activate(boolean restoring) {
        slot = -1;

        if (restoring) {
            animId = (hp != 0) ? 0 : 569;
            nextAnim = -1;
            indicator.posX = this.posX;
            indicator.posY = this.posY;
            inCover = false;
        } else {
            animId = animCode / 5 * 5;
            dir = (byte) (animCode - animId);
            if ((flags & 1) != 0) {
                dir = 8 - dir;
            }
            indicator = GameCanvas.indicatorSprite.spawn(posX, posY, 0, GameCanvas.indicatorSprite.animCode);
            status = 0;
            healthBar = GameCanvas.hudSprite.spawn((short) 145, (short) 180, 0, 0);
        }

        // The superclass activation runs after animId and dir are chosen, and flag 0x40 is cleared
        // after it.
        super.activate(restoring);
        flags &= ~0x40;

        if (base != null) {
            hp = base.hp;
        } else {
            hp = 100;
        }
        indicator.animId = animId == 35 ? 35 : 0;
        indicator.setAnimation(indicator.animId, dir);
        if (stats[7] == 1) {
            GameCanvas.loneFollower = this;
            attackTarget = null;
        }
    }

    public final void saveState() {
        super.saveState();
        savedState[0] = slot;
        savedState[1] = this.chainIndex;
        savedState[2] = this.targetPos[0];
        savedState[3] = this.targetPos[1];
    }

    /**
     * Links are cleared because joinGroup rebuilds the chain; any status other than the -1 set by
     * leaveGroup gets full health back.
     */
    public final void restoreState() {
        this.next = null;
        this.prev = null;

        super.restoreState();
        this.velX = this.velY = 0;
        this.targetPos[0] = (short) savedState[2];
        this.targetPos[1] = (short) savedState[3];

        if (status != -1) {
            this.hp = 100;
        }
    }

    /**
     * Adds this character to the squad. The first caller becomes leader and resets every shared
     * command field, including cursor placement, marker, mode, ammo and counters, and enters base
     * mode when a base exists. Later callers are appended at the tail and inherit the leader's
     * line-up or cover phase. Every caller then faces the cursor, is flagged with 8 (which
     * leaveGroup checks) and takes the next slot and chain index. Because slotIds has four
     * entries, at most four joins may happen between resets of nextSlot.
     */
    public final void joinGroup() {
        if (GameCanvas.loneFollower == this) {
            GameCanvas.loneFollower = null;
            stats[7] = 0;
        }

        phase = 1;

        if (leader == null) {
            leader = this;
            this.next = null;
            this.prev = null;
            leader.slotIds[0] = leader.slotIds[1] = leader.slotIds[2] = leader.slotIds[3] = -1;
            cursor.animId = 8;
            cursor.playCode(cursor.animId);
            // Places the cursor 16 pixels ahead of the leader along its facing, using the
            // per-direction unit steps in dirX and dirY.
            cursor.posX = (short) (leader.posX + 16 * dirX[leader.dir]);
            cursor.posY = (short) (leader.posY + 16 * dirY[leader.dir]);
            // The marker is spawned only once and reused by every later leader.
            if (marker == null) {
                marker = cursor.spawn(cursor.posX, cursor.posY, 8, cursor.animId);
            }
            cursorAccelY = cursorAccelX = 0;
            selected = null;
            stalking = false;
            mode = 0;
            target = null;
            pendingAction = 0;
            ammo[0] = ammo[1] = 0;
            chainLength = nextSlot = 0;
            GameCanvas.updateHud(0, 0, 0);

            if (base != null) {
                enterBaseMode();
            }
        } else {
            if (leader.phase == 4 || leader.phase == 5) {
                phase = leader.phase;
            }
            Follower tail = leader;
            while (tail.next != null) {
                tail = tail.next;
            }
            tail.next = this;
            prev = tail;
            next = null;
        }

        dir = GameCanvas.directionCode(8, cursor.posX - posX, cursor.posY - posY);
        setAnimation(animId, dir);
        indicator.setAnimation(0, dir);
        flags |= 8;

        slot = nextSlot;
        chainIndex = chainLength;
        slotIds[this.slot] = id;
        ++nextSlot;
        ++chainLength;
        lookTimer = slot * 20;
        attackTarget = null;

        if (base == null) {
            GameCanvas.updateHud(3, slot, hp);
        }
    }

    /**
     * Removes a member from the squad; it does nothing unless flag 8 is set and flag 0x8000 is
     * clear. If the leader leaves, the next member inherits its travel goal and becomes leader; a
     * lone leader leaving off-screen makes the camera slide to it. The member is then unlinked and
     * chainIndex is renumbered from the new leader. For example, removing B from A,B,C leaves A at
     * 0 and C at 1. Follow mode ends once one member is left.
     */
    public final void leaveGroup() {
        if ((flags & 8) == 0 || (flags & 0x8000) != 0) return;

        super.joinGroup();
        --chainLength;
        status = -1;

        if (this == leader) {
            pendingAction = 0;
            selected = null;
            if (leader.next == null) {
                if (!GameCanvas.containsPoint(GameCanvas.viewRect, posX, posY)) {
                    GameCanvas.startSlide(this.posX, this.posY, 4);
                }
                leader = null;
            } else {
                leader.next.targetPos[0] = leader.targetPos[0];
                leader.next.targetPos[1] = leader.targetPos[1];
                leader.next.targetCell[0] = leader.targetCell[0];
                leader.next.targetCell[1] = leader.targetCell[1];
                leader = leader.next;
            }
        }

        if (this.next != null) {
            this.next.prev = this.prev;
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }

        int count = 0;
        Follower it = leader;
        while (it != null) {
            it.chainIndex = count++;
            it = it.next;
        }

        if (chainLength == 1) {
            followMode = false;
        }
    }

    /**
     * Applies this member's attack on dest. Base damage is 20, shifted to 40 in follow mode or
     * with flag 0x80000. For orders other than 5 the attack is recorded and a shot effect is drawn
     * only on ticks whose low two bits equal the slot, which spreads effects across up to four
     * members; slotless members always draw it and stop there. Against kind 0 units the order then
     * picks the amount: orders 4 and 5 use 356 and 612, both with low byte 100 plus high flag
     * bits, and only the leader deals order 5.
     */
    private void issueOrder(Entity dest, int order) {
        nextAnim = 15;

        if (dest == null) return;

        byte damageShift = (byte) (!followMode && (flags & 0x80000) == 0 ? 0 : 1);
        int damage = 20 << damageShift;
        int turn = GameCanvas.tickCount & 3;

        if (order != 5) {
            Unit.addRecent(this);
            GameCanvas.playTrack(-1);
            nextAnim = 15;

            if (turn == slot || slot < 0) {
                GameCanvas.addEffect(2, (short) (dest.posX - posX),
                        (short) (dest.posY - posY), (posX << 16) + posY - 34);
            }

            if (slot < 0) return;
        }

        if (dest.kind == 0) {
            // A unit in state 0 or still stunned takes 100 instead of the base amount; the order
            // switch below can still override this.
            if (((Unit) dest).state == 0 || ((Unit) dest).stunTimer > 0) {
                damage = 100;
            }

            switch (order) {
                case 0:
                case 1:
                    damage = 0;
                    break;
                case 2:
                    if (turn != 0 || phase == 5) damage = 0;
                    break;
                case 3:
                    if (phase != 5 && turn == 0) damage = 0;
                    break;
                case 4:
                    damage = 356;
                    break;
                case 5:
                    if (this != leader) return;
                    damage = 612;
                    nextAnim = 30;
                    break;
            }
        }

        // In aim mode, orders 2 to 4 deal 100 unless bit 0x100 is already set; order 4's 356 has
        // that bit, so it stays 356.
        if (2 == mode && order > 1 && order < 5 && (damage & 0x100) == 0) {
            damage = 100;
        }

        dest.takeDamage(this, damage);
    }

    /**
     * Applies damage to this member. Flag 0x8000 grants immunity, and unless amount carries bit
     * 0x800, a hit arriving within cover range of coverDir is ignored. The lost hp is amount &
     * 0xff, so 356 costs 100. At zero hp the member plays the death animation, its slot entry is
     * marked and it leaves the group; a base-mode leader also hands base a last attack at 1 hp. A
     * survivor flashes its health bar, and the HUD always gets the new hp.
     */
    public final void takeDamage(Entity source, int amount) {
        if ((flags & 0x8000) != 0) return;

        if ((amount & 0x800) == 0 && source != null) {
            if (isCoveredFrom(GameCanvas.directionCode(8, source.posX - posX, source.posY - posY))) return;
        }

        if (followMode && source != null && source.kind == 0) {
            attackTarget = source;
            stalking = false;
        }

        if (slot < 0) {
            // The remainder of nextInt() % 10 lies between -9 and 9, and any value below 5 cancels
            // the damage for a member without a slot.
            if (GameCanvas.random.nextInt() % 10 < 5) amount = 0;
            attackTarget = source;
        }

        // A non-positive amount also ends the current attack; an amount carrying bit 0x400 is
        // ignored without stopping it.
        if (amount <= 0 || (amount & 0x400) == 1024) {
            if (amount <= 0) stopAttack();
            return;
        }

        if (hp <= 0 || GameCanvas.isFlagSet(0)) return;

        hp -= amount & 0xff;

        if (hp <= 0) {
            hp = 0;
            nextAnim = 567;
            GameCanvas.showMessage(19, (byte) 0, 0);

            if (slot >= 0) {
                slotIds[slot] |= 0x800;
                leaveGroup();

                if (this.phase == 8) {
                    base.hp = 1;
                    base.flags &= ~0x80;
                    attackAt(0, base.posX, base.posY, base.kind, (byte) 0, true);
                }
            }
        } else {
            nextAnim = 20;
            if (slot >= 0) {
                healthBar.playCode(7 != mode ? 4 + slot : 29);
            }
            if (this.phase != 8) {
                GameCanvas.addEffect(0, posX, (short) (posY - 16), 0);
            }
        }

        if (slot >= 0) {
            GameCanvas.updateHud((7 == mode) ? 4 : 3, slot, hp);
        }

        if (source != null) {
            GameCanvas.timers[3] = 1;
        }
    }

    /**
     * Enters aim mode (2) and clears the pending move and selection. If the line from the leader
     * to the cursor is blocked, the cursor snaps back onto the leader and the camera recentres on
     * it.
     */
    public final void startAim() {
        mode = 2;
        attackPending = false;
        targetPos[0] = this.posX;
        targetPos[1] = this.posY;
        pendingAction = 0;
        selected = null;

        if (GameCanvas.castLine(leader.posX, leader.posY, cursor.posX, cursor.posY, 6, 55, hitPoint)) {
            cursor.posX = leader.posX;
            cursor.posY = leader.posY;
            GameCanvas.startSlide(cursor.posX, cursor.posY, 1);
            GameCanvas.updateCamera();
        }

        GameCanvas.dirty = true;
        wiggleX = 0;
        wiggleY = -4;
    }

    /**
     * Reads the cursor keys and action keys once per tick for the leader. First it finishes an
     * arrival at a kind 7 target by opening the menu. Then it moves the cursor with acceleration,
     * or with the idle drift in aim mode, and keeps the cursor inside the view. Next it decides
     * whether target can be acted on, dispatches the key for the current mode, and finally steers
     * the camera.
     */
    public final void handleInput() {
        if (attackPending && isNear(targetPos[0], targetPos[1], 8)) {
            if (selected != null && selected.kind == 7 && selected.status == 0) {
                openDoorMenu();
            }

            attackPending = false;
        }

        cursor.advance();
        marker.advance();
        --dropCooldown;
        ++ticksSinceToggle;

        int scrollDx = 0;
        int scrollDy = 0;

        // Each direction key gives a 5-pixel step and pushes the matching accelerator toward its
        // end; holding a key for three ticks gives -5 + -3 = -8 pixels per tick.
        if (GameCanvas.consumeKey(260, false)) {
            scrollDx = -5;
            if (cursorAccelX > 0) cursorAccelX = 0;
            if (cursorAccelX > -9) --cursorAccelX;
        }

        if (GameCanvas.consumeKey(1032, false)) {
            scrollDx = 5;
            if (cursorAccelX < 0) cursorAccelX = 0;
            if (cursorAccelX < 9) ++cursorAccelX;
        }

        if (GameCanvas.consumeKey(65, false)) {
            scrollDy = -5;
            if (cursorAccelY > 0) cursorAccelY = 0;
            if (cursorAccelY > -9) --cursorAccelY;
        }

        if (GameCanvas.consumeKey(4098, false)) {
            scrollDy = 5;
            if (cursorAccelY < 0) cursorAccelY = 0;
            if (cursorAccelY < 9) ++cursorAccelY;
        }

        // cursorOnTarget skips the boost for one tick and is then cleared. With flag 0x80000 the
        // base step grows by half, since -5>>1 is -3, giving -8 before acceleration.
        if (!cursorOnTarget) {
            if (0 != (leader.flags & 0x80000)) {
                scrollDx += scrollDx >> 1;
                scrollDy += scrollDy >> 1;
            }

            if (scrollDx == 0) {
                cursorAccelX = 0;
            } else {
                scrollDx += cursorAccelX;
            }

            if (scrollDy == 0) {
                cursorAccelY = 0;
            } else {
                scrollDy += cursorAccelY;
            }
        }

        cursorOnTarget = false;

        if (scrollDx != 0 || scrollDy != 0) {
            cooldown = 0;
        } else if (mode == 2) {
            // While aiming without input the cursor drifts back and forth
            if (++wiggleX <= 0) {
                scrollDx = -1;
            } else {
                scrollDx = 1;
                if (wiggleX > 8) wiggleX = -8;
            }

            if (++wiggleY <= 0) {
                scrollDy = -1;
            } else {
                scrollDy = 1;
                if (wiggleY > 8) wiggleY = -8;
            }
        }

        int newX = scrollDx + cursor.posX;
        int newY = scrollDy + cursor.posY;

        // A step that would leave viewRect does not move the cursor; instead the current position
        // is clamped into the 176 by 180 window at the camera origin.
        if (!GameCanvas.containsPoint(GameCanvas.viewRect, newX, newY)) {
            cursor.posX = (short) Math.max(cursor.posX, GameCanvas.cameraX);
            cursor.posX = (short) Math.min(cursor.posX, GameCanvas.cameraX + 176);
            cursor.posY = (short) Math.max(cursor.posY, GameCanvas.cameraY);
            cursor.posY = (short) Math.min(cursor.posY, GameCanvas.cameraY + 180);
        } else if (mode != 2 || leader.isNear(newX, newY, 350)
                && !GameCanvas.castLine(leader.posX, leader.posY, newX, newY, 6, 55, hitPoint)) {
            cursor.posX = (short) newX;
            cursor.posY = (short) newY;
        }

        boolean validTarget = false;

        // Kinds 0, 25 and 26 are always valid; any other kind must accept this attacker and have a
        // clear line to the leader.
        if (target != null) {
            if (target.kind != 0 && target.kind != 25 && target.kind != 26) {
                if (target.acceptsAttacker(this)
                        && !GameCanvas.castLine(target.posX, target.posY, leader.posX, leader.posY, 6, 55, hitPoint)) {
                    validTarget = true;
                }
            } else {
                validTarget = true;
            }
        }

        // Attack targets are cleared every tick and set again only by a key press below, so an
        // order lasts one tick. In follow mode only the leader's target is cleared, so followers
        // keep the foes they chose themselves.
        if (followMode) {
            leader.attackTarget = null;
        } else {
            setTargetForAll(null);
        }

        switch (mode) {
            case 0:
                chooseCursorFrame(false, 8);

                // Key 16 enters mode 1 unless the squad is lining up or in cover, and key 16384
                // starts aiming; flag 0x80000 blocks both.
                if (phase != 5 && phase != 4 && GameCanvas.consumeKey(16, true) && (flags & 0x80000) == 0) {
                    mode = 1;
                } else if (GameCanvas.consumeKey(16384, true) && (flags & 0x80000) == 0) {
                    startAim();
                } else if (GameCanvas.consumeKey(262656, true)) {
                    if (validTarget) {
                        attackTarget = target;
                        if (5 != commandType && !followMode) {
                            setTargetForAll(target);
                        }
                    } else {
                        actOnTarget();
                    }
                }
                break;

            case 1:
                commandType = 5;
                chooseCursorFrame(false, 5);

                // Mode 1 ends when key 16 is pressed again or an alerted unit is in view, which
                // drops any stalk and sets the whole squad to idle phase 3.
                if (!GameCanvas.consumeKey(16, true) && Unit.alertedInView <= 0) {
                    if (GameCanvas.consumeKey(16384, true) && !stalking) {
                        startAim();
                    } else if (validTarget) {
                        // Cursor frame 11 marks a kind 0 target that can be stalked, and 1 marks
                        // one that cannot.
                        if ((target.flags & 0x80000) == 0 && target.kind == 0) {
                            cursor.animId = 11;
                        } else {
                            cursor.animId = 1;
                        }
                        if (GameCanvas.consumeKey(262656, true) && tryMoveTo(target.posX, target.posY)) {
                            pendingAction = 1;
                            stalking = true;
                        }
                    } else if (GameCanvas.consumeKey(262656, true)) {
                        actOnTarget();
                    }
                    // While stalking, the marker hovers 16 pixels above the selected unit; once
                    // that unit is gone or dead, the stalk and mode 1 both end.
                    if (stalking) {
                        if (selected != null && selected.hp > 0 && selected.kind == 0) {
                            marker.posX = selected.posX;
                            marker.posY = (short) (selected.posY - 16);
                            marker.flags |= 0x200;
                        } else {
                            stalking = false;
                            mode = 0;
                            marker.flags &= ~0x200;
                        }
                    }
                } else {
                    mode = 0;
                    if (stalking) {
                        stalking = false;
                        setPhaseAll((byte) 3);
                        marker.flags &= ~0x200;
                    }
                }
                break;

            case 2:
                cursor.animId = 16;
                GameCanvas.timers[6] = 1;

                // Leaving aim mode returns the cursor to the leader and clamps the camera to its
                // range 0 to maxCameraX and 0 to maxCameraY.
                if (GameCanvas.consumeKey(16384, true)) {
                    mode = 0;
                    cursor.posX = leader.posX;
                    cursor.posY = leader.posY;
                    GameCanvas.startSlide(cursor.posX, cursor.posY, 1);
                    GameCanvas.updateCamera();

                    if (GameCanvas.cameraX < 0) {
                        GameCanvas.cameraX = 0;
                    } else if (GameCanvas.cameraX > GameCanvas.maxCameraX) {
                        GameCanvas.cameraX = GameCanvas.maxCameraX;
                    }

                    if (GameCanvas.cameraY < 0) {
                        GameCanvas.cameraY = 0;
                    } else if (GameCanvas.cameraY > GameCanvas.maxCameraY) {
                        GameCanvas.cameraY = GameCanvas.maxCameraY;
                    }

                    GameCanvas.dirty = true;
                    GameCanvas.timers[6] = 0;
                } else if (validTarget) {
                    chooseCursorFrame(false, 16);
                    if (GameCanvas.consumeKey(262656, true)) {
                        leader.attackTarget = target;
                    }
                }
                break;

            case 3:
                chooseCursorFrame(false, 8);

                if (validTarget) {
                    cursor.animId = 2;
                    if (GameCanvas.consumeKey(262656, true)) {
                        if (dropCooldown <= 0) {
                            attackAt(dir, cursor.posX, cursor.posY, (byte) 2, false);
                            dropCooldown = 10;
                        }
                    }
                } else if (GameCanvas.consumeKey(262656, true)) {
                    actOnTarget();
                }
        }

        if (cursor.animId != cursor.animCode) {
            cursor.playCode(cursor.animId);
        }

        if (mode == 2) {
            GameCanvas.startSlide(cursor.posX, cursor.posY, 1);
        } else if ((leader.flags & 0x80000) == 0 && (GameCanvas.slideDone || leader.posY > GameCanvas.viewRect[3])) {
            // Addition binds before the shift, so this is the midpoint of leader and cursor; with
            // leader x 100 and cursor x 300 it is 200, which the 78-pixel cap turns into 178.
            int centerX = leader.posX + cursor.posX >> 1;
            int centerY = leader.posY + cursor.posY >> 1;

            if (Math.abs(centerX - leader.posX) > 78) {
                centerX = leader.posX + (centerX > leader.posX ? 78 : -78);
            }

            // Keeps the leader at least 56 pixels below the view centre: with leader y 100 and
            // cursor y 300, centre 200 fails the check and becomes 156. If the leader is below
            // viewRect[3], the centre moves down by the overshoot.
            if (leader.posY > centerY - 90 + 34) {
                if (leader.posY > GameCanvas.viewRect[3]) {
                    centerY += leader.posY - GameCanvas.viewRect[3];
                }
            } else {
                centerY = leader.posY - 34 + 90;
            }

            GameCanvas.startSlide(centerX, centerY, 3);
        }
    }

    /**
     * Starts the action for the current target. A kind 7 target whose flag 0x10 is clear only
     * shows its message (stats[12], or 36 when that is negative). With no ammo the leader walks to
     * it as for any target; with ammo the walk is marked as plain travel and attackPending makes
     * arrival open the menu. Nothing happens at a kind 7 target while cooldown is positive.
     */
    public static final void actOnTarget() {
        if (target != null && target.kind == 7) {
            if (cooldown <= 0) {
                if ((target.flags & 0x10) == 0) {
                    if (target.stats[12] >= 0) {
                        GameCanvas.showMessage(target.stats[12], (byte) 0, 0);
                    } else {
                        GameCanvas.showMessage(36, (byte) 0, 0);
                    }
                } else if (ammo[0] == 0 && ammo[1] == 0) {
                    if (tryMoveTo(cursor.posX, cursor.posY)) {
                        actionForTarget();
                    }
                } else {
                    if (tryMoveTo(cursor.posX, cursor.posY)) {
                        pendingAction = 1;
                    }
                    attackPending = true;
                }
            }
        } else if (tryMoveTo(cursor.posX, cursor.posY)) {
            actionForTarget();
        }
    }

    /**
     * Switches to the menu state and picks the menu frame from the ammo: 9 when ammo[1] is zero
     * (which includes having none at all, since that test runs first), 5 when only ammo[0] is
     * zero, and 0 when both are carried.
     */
    public static final void openDoorMenu() {
        GameCanvas.setState((byte) 1, -1);
        GameCanvas.timers[12] = 1;

        int sum = ammo[0] + ammo[1];
        if (sum == ammo[0]) {
            GameCanvas.doorMenuSprite.animId = 9;
        } else if (sum == ammo[1]) {
            GameCanvas.doorMenuSprite.animId = 5;
        } else {
            GameCanvas.doorMenuSprite.animId = 0;
        }

        GameCanvas.doorMenuSprite.playCode(GameCanvas.doorMenuSprite.animId);
    }

    /**
     * Chooses the cursor frame from what lies under it: the fallback or a tile check when there is
     * no target, and a frame per target kind otherwise. Frame 1 is the one tryMoveTo, attackAt and
     * handleCommands treat as refusal. With updateMarker set, it also drops base when there is no
     * target and places the marker at the cursor (frame 9 for empty ground, 11 for a kind 0
     * stalk), or hides the marker.
     */
    public static final void chooseCursorFrame(boolean updateMarker, int fallbackFrame) {
        int markerFrame = -1;

        if (target == null) {
            if (!updateMarker && (leader.flags & 0x80000) != 0) {
                cursor.animId = 1;
                return;
            }
            if (updateMarker) {
                markerFrame = 9;
                base = null;
            } else {
                cursor.animId = fallbackFrame;
            }

            byte tile = GameCanvas.getTile(cursor.posX, cursor.posY, true, 55);

            if (tile == 16) {
                cursor.animId = 6;
            } else if (tile > 1 || tile == 1 && cursor.posY - GameCanvas.cameraY < GameCanvas.tileSize) {
                cursor.animId = 1;
            }
        } else {
            switch (target.kind) {
                case 0:
                    cursor.animId = commandType;
                    if (commandType == 5) markerFrame = 11;
                    break;
                case 3:
                    // A kind 3 target with stats[10] set and stats[11] equal to 10 gets frame 3
                    // only when it can be seen from the leader.
                    if (target.stats[10] >= 0 && target.stats[11] == 10) {
                        if (!GameCanvas.castLine(leader.posX, leader.posY, cursor.posX, cursor.posY, 6, 55, hitPoint)) {
                            cursor.animId = 3;
                        } else {
                            cursor.animId = 1;
                        }
                    } else if ((target.flags & 0x10) == 0) {
                        cursor.animId = 1;
                    } else {
                        cursor.animId = 10;
                    }
                    break;
                case 5:
                    cursor.animId = 7;
                    break;
                case 7:
                    cursor.animId = 6;
                    break;
                case 12:
                    cursor.animId = 14;
                    break;
                case 17:
                    if (!GameCanvas.castLine(leader.posX, leader.posY, target.posX, target.posY, 6, 55, hitPoint)) {
                        cursor.animId = 4;
                    } else {
                        cursor.animId = 1;
                    }
                    break;
                case 19:
                    cursor.animId = 12;
                    break;
                case 20:
                    cursor.animId = 13;
                    break;
                case 25:
                case 26:
                    if (!GameCanvas.castLine(leader.posX, leader.posY, cursor.posX, cursor.posY, 6, 55, hitPoint)) {
                        cursor.animId = 3;
                    } else {
                        cursor.animId = 1;
                    }
                    break;
                default:
                    cursor.animId = fallbackFrame;
                    break;
            }
        }

        if (updateMarker) {
            if (markerFrame >= 0) {
                marker.posX = cursor.posX;
                marker.posY = cursor.posY;
                marker.animId = markerFrame;
                marker.playCode(markerFrame);
                marker.flags |= 0x200;
            } else {
                marker.flags &= ~0x200;
            }
        }
    }

    /**
     * Sets this member's goal at a formation spot: 12 pixels from (x, y) in direction dir. If (x,
     * y) cannot be reached, the spot is measured from the leader instead; if the spot itself
     * cannot be reached, the member stays where it is. The goal cells are taken from the leader's
     * route nodes.
     */
    public final void moveTo(int x, int y, byte dir) {
        if (GameCanvas.getPathDir(this, x, y, this.targetCell) < 0) {
            x = leader.posX;
            y = leader.posY;
        }

        x += dirX[dir] * 12;
        y += dirY[dir] * 12;

        if (GameCanvas.getPathDir(this, x, y, this.targetCell) < 0) {
            x = posX;
            y = posY;
        }

        this.targetPos[0] = (short) x;
        this.targetPos[1] = (short) y;
        byte[] goals = GameCanvas.cellsAt(x, y, leader.routeNodes);
        this.targetCell[0] = goals[0];
        this.targetCell[1] = goals[1];
    }

    /**
     * Sends every follower to its formation spot around a point 12 pixels behind the leader, using
     * the formationDirs offset for its chain index turned by lastFacing. Followers enter phase 2
     * and the leader idles in phase 3.
     */
    public static final void regroup() {
        short x = (short) (leader.posX - dirX[leader.dir] * 12);
        short y = (short) (leader.posY - dirY[leader.dir] * 12);
        Follower current = leader.next;

        while (current != null) {
            current.moveTo(x, y, rotateDir(lastFacing, formationDirs[chainLength][current.chainIndex]));
            current.phase = 2;
            current = current.next;
        }

        leader.phase = 3;
        marker.flags &= ~0x200;
    }

    /**
     * Fires a shot of the given type toward (x, y). When checkCursor is set, it refuses with
     * message 18 if the line to the cursor is blocked and no kind 0 target is set, in aim mode, or
     * when the cursor shows frame 1. Types 0 and 1 spend one ammo, or with flag 2 report 9 without
     * spending. A blocked shot at a unit is redirected to the unit's position. Type 2 needs no
     * ammo and plays animation 50; types 0 or 1 with no ammo do nothing.
     */
    public final void attackAt(int dir, short x, short y, byte type, boolean checkCursor) {
        int ammoLeft = -1;
        boolean blocked = GameCanvas.castLine(posX, posY, cursor.posX, cursor.posY, 6, 55, hitPoint);
        boolean hasTarget = false;

        if (target != null && target.kind == 0) {
            hasTarget = true;
        }

        if (checkCursor && (!(!blocked || hasTarget) || mode == 2 || cursor.animId == 1)) {
            GameCanvas.showMessage(18, (byte) 0, 0);
        } else {
            int index;

            if ((index = type) < 2 && ammo[index] > 0) {
                if (GameCanvas.isFlagSet(2)) {
                    ammoLeft = 9;
                } else {
                    ammoLeft = --ammo[index];
                }
            }

            if (ammoLeft >= 0) {
                GameCanvas.updateHud(2, type, ammoLeft);

                if (hasTarget && blocked) {
                    x = target.posX;
                    y = target.posY;
                }

                // The final flag tells the superclass whether the aim point, shifted 16 pixels
                // down, lies within 10 pixels of the shooter.
                if (this.isNear(x, y + 16, 10)) {
                    super.attackAt(dir, x, y, this.id, type, true);
                } else {
                    super.attackAt(dir, x, y, this.id, type, false);
                }

                nextAnim = 25;
                this.throwDir = dir;
            } else if (type == 2) {
                super.attackAt(dir, x, y, this.id, type, false);
                nextAnim = 50;
            }
        }
    }

    public static final void setTargetForAll(Entity target) {
        Follower member = leader;
        while (member != null) {
            member.attackTarget = target;
            member = member.next;
        }
    }

    /**
     * Advances this member by one tick. In base mode the leader only reads input and fires the
     * base at the cursor. Otherwise a queued nextAnim is applied and ends the tick. Hit, death and
     * other animations from 15 to 567 block movement until they finish; the finished death
     * animation turns into the corpse frame and removes the entity. Living members then take a
     * path direction from handleCommands (leader) or handleMovement (followers), turn it into a
     * velocity and step.
     */
    public final void update() {
        if (mode == 7 && leader != null) {
            handleInput();
            if (GameCanvas.consumeKey(262656, true)) {
                base.setAnimation(17, 0);
                aimAt(leader, base, true, cursor.posX, cursor.posY);
            }
        } else {
            // A queued animation takes this whole tick: the indicator is set to the matching frame
            // (25 for a hit, 0 for 15, the throw direction for 25) and nothing else happens.
            if (nextAnim != -1 && animId != nextAnim) {
                animId = nextAnim;
                setAnimation(animId, dir);

                if (animId == 20) {
                    indicator.animId = 25;
                    indicator.dir = dir;
                    indicator.setAnimation(indicator.animId, indicator.dir);
                    return;
                }

                if (animId == 15) {
                    indicator.animId = 0;
                    indicator.dir = dir;
                    indicator.setAnimation(indicator.animId, indicator.dir);
                    return;
                }

                if (animId == 25) {
                    setAnimation(animId, this.throwDir);
                    indicator.setAnimation(indicator.animId, this.throwDir);
                    return;
                }

                indicator.advance();
                return;
            }

            advance();
            indicator.advance();
            nextAnim = -1;

            if (animId >= 15 && animId <= 567) {
                if (!finished) {
                    if (animId == 567) {
                        fallTick();
                        indicator.posX = posX;
                        indicator.posY = posY;
                    }
                    return;
                }

                if (animId == 567) {
                    animId = 569;
                    setAnimation(animId, dir);
                    flags |= 0x1000000;
                    super.leaveGroup();

                    if (GameCanvas.loneFollower == this) {
                        GameCanvas.loneFollower = null;
                    }
                    return;
                }
            }

            // The lone follower rests on frame 35 after each animation, and when nextInt() % 10
            // lands on 9 it shoots back at its attacker.
            if (GameCanvas.loneFollower == this && finished) {
                nextAnim = 35;
                indicator.animId = 35;
                indicator.setAnimation(indicator.animId, indicator.dir);
                if (GameCanvas.random.nextInt() % 10 > 8) {
                    this.issueOrder(attackTarget, 2);
                }
                return;
            }

            boolean isLeader = this.chainIndex == 0;

            // Facing is updated on even ticks only, toward the cursor or the stalked unit; in
            // follow mode followers turn by their own rules in handleMovement instead.
            if ((isLeader || !followMode) && 0 == (GameCanvas.tickCount & 1)) {
                dir = GameCanvas.directionCode(8, (stalking && selected != null ? selected.posX : cursor.posX) - posX,
                        (stalking && selected != null ? selected.posY : cursor.posY) - posY);
            }

            int stepDir = isLeader ? handleCommands() : handleMovement();

            // Phase 4 walks to the line-up spot; within 4 pixels, or when no path is left, the
            // member takes cover facing lastFacing, and aim and follow modes end.
            if (4 == phase) {
                if (!this.isNear(this.targetPos[0], this.targetPos[1], 4) &&
                        (stepDir = GameCanvas.getPathDir(this, this.targetPos[0], this.targetPos[1], this.targetCell)) >= 0) {
                } else {
                    phase = 5;
                    mode = 0;
                    GameCanvas.timers[6] = 0;
                    followMode = false;
                    indicator.dir = lastFacing;
                }
            } else if (5 == phase) {
                if (-1 == nextAnim) {
                    inCover = true;
                    animId = 35;
                    indicator.animId = 35;
                } else {
                    inCover = false;
                    indicator.animId = 0;
                }
            }

            this.velY = 0;
            this.velX = 0;

            if (stepDir >= 0 && 0 == (this.flags & 0x80000) && mode != 2) {
                this.backDir = (stepDir + 4) % 8;
                indicator.dir = (byte) stepDir;
                int delta;
                // A move counts as backwards when facing and travel differ by 3 to 5 of the 8
                // directions; facing 0 while moving in direction 4 gives 4, which selects the
                // backward leg frames.
                byte backwards = (byte) ((delta = (dir > stepDir
                        ? dir - stepDir
                        : stepDir - dir)) > 2 && delta < 6 ? 1 : 0);

                if (followMode) {
                    animId = 10;
                    indicator.animId = (backwards != 0) ? 30 : 20;
                } else {
                    animId = isLeader && mode == 3 ? 40 : 5;
                    indicator.animId = (backwards != 0) ? 15 : 10;
                }

                // Odd (diagonal) directions move 3 pixels per axis and even ones 4, so diagonal
                // speed stays close to straight speed; follow mode halves this, except when a
                // member is more than 50 from the leader, which also drops its target to catch up.
                int speedShift = followMode ? 1 : 0;

                if (followMode && GameCanvas.approxDistance(leader.posX - posX, leader.posY - posY) > 50) {
                    attackTarget = null;
                    speedShift = 0;
                    retargetTimer = 20;
                }

                delta = ((stepDir & 1) == 0 ? 4 : 3);
                velX = (byte) (dirX[stepDir] * delta >> speedShift);
                velY = (byte) (dirY[stepDir] * delta >> speedShift);

                // A step that tryStep refuses is cancelled, so the member stays put and the
                // standing branch below applies.
                if (!tryStep(false, true)) {
                    velX = velY = 0;
                }

                indicator.posX = posX;
                indicator.posY = posY;
            }

            if (velX == 0 && velY == 0) {
                indicator.dir = this.dir;

                if (!inCover) {
                    indicator.animId = 0;
                    animId = isLeader && mode == 3 ? 40 : 0;
                }

                backDir = -1;
            }

            if (stalking && isLeader) {
                dir = GameCanvas.directionCode(8, selected.posX - posX, selected.posY - posY);
                animCode = -1;
                setAnimation(30, dir);
            } else {
                setAnimation(animId, dir);
            }

            indicator.setAnimation(indicator.animId, indicator.dir);
        }
    }

    /**
     * Runs the leader's part of a tick. It reads input when enabled, executes the order the input
     * set (unless the cursor shows frame 1), and handles the two fire keys and the follow-mode
     * toggle. It then advances the leader's phase: in phase 1 it finishes travel, stalks or lines
     * up; in phase 3 it runs pickups, arrival shots and regroups. It returns the path direction
     * for update(), or -1 to stand still.
     */
    public final int handleCommands() {
        if (inputEnabled) handleInput();

        int pathResult = -1;
        if (attackTarget != null) {
            if (cursor.animId != 1) {
                this.issueOrder(attackTarget, commandType);
                if (this.phase == 1) setPhaseAll((byte) 3);
                marker.flags &= ~0x200;
                cooldown = 5;
                pendingAction = 0;
                selected = null;
            } else {
                GameCanvas.showMessage(18, (byte) 0, 0);
            }
        } else if (cooldown > 0) {
            --cooldown;
        }

        if (GameCanvas.consumeKey(8192, true)) {
            attackAt(dir, cursor.posX, cursor.posY, (byte) 0, true);
            pendingAction = 0;
            selected = null;
        } else if (GameCanvas.consumeKey(2048, true)) {
            attackAt(dir, cursor.posX, cursor.posY, (byte) 1, true);
            pendingAction = 0;
            selected = null;
        } else if (chainLength > 1 && GameCanvas.consumeKey(128, true) && !inCover) {
            followMode = !followMode;
            Follower current = leader.next;

            while (current != null) {
                ticksSinceToggle = 0;
                current.retargetTimer = 20;
                current.phase = (followMode) ? (byte) 6 : (byte) 1;
                current = current.next;
            }
        }

        switch (this.phase) {
            case 1:
                if (stalking) {
                    // Reaching within 16 pixels of the stalked unit ends the stalk, regroups the
                    // squad and issues order 5, which only the leader deals.
                    if (selected == null || this.isNear(selected.posX, selected.posY, 16)) {
                        mode = 0;
                        pendingAction &= ~1;
                        regroup();
                        marker.flags &= ~0x200;
                        issueOrder(selected, 5);
                        stalking = false;
                    } else {
                        pathResult = GameCanvas.getPathDir(this, selected.posX, selected.posY, selected.routeNodes);
                    }
                } else if (this.isNear(targetPos[0], targetPos[1], 8)) {
                    if ((pendingAction & 0x400) != 0) {
                        // Arrival at a kind 12 target lines the squad up along it when it is wide
                        // enough: member i goes to the start point minus i steps, and everyone
                        // enters phase 4. When it is too narrow, the travel and line-up bits are
                        // cleared and the squad regroups.
                        if (planLineUp(selected, lastFacing)) {
                            for (Follower member = leader; member != null; member = member.next) {
                                member.targetPos[0] = (short) (lineUp[0] - member.chainIndex * lineUp[2]);
                                member.targetPos[1] = (short) (lineUp[1] - member.chainIndex * lineUp[3]);
                                byte[] goals = GameCanvas.cellsAt(member.targetPos[0], member.targetPos[1], leader.routeNodes);
                                member.targetCell[0] = goals[0];
                                member.targetCell[1] = goals[1];
                            }

                            coverDir = lastFacing;
                            pendingAction &= ~0x400;
                            setPhaseAll((byte) 4);
                        } else {
                            pendingAction &= ~0x401;
                            regroup();
                        }
                    } else {
                        pendingAction &= ~1;
                        regroup();
                    }
                } else if ((pathResult = GameCanvas.getPathDir(this, targetPos[0], targetPos[1], targetCell)) < 0) {
                    pendingAction = 0;
                    regroup();
                }
                break;

            case 3:
                if (pendingAction != 0) {
                    if ((pendingAction & 0x40) != 0) {
                        // Starting a pickup sets a 120-tick timer for kind 5 (also setting flag
                        // 0x10 on the entity it links through stats[12]) or 10 ticks for status 0.
                        // Kinds 19 and 20 skip this branch, so --pickupTimer goes from -1 to -2
                        // and they trigger on the same tick.
                        if (pickupTimer < 0 && selected.kind != 20 && selected.kind != 19) {
                            if (selected.kind == 5) {
                                pickupDelayMax = 120;
                                pickupTimer = 120;
                                if (selected.stats[12] >= 0) {
                                    GameCanvas.entities[selected.stats[12]].flags |= 0x10;
                                }
                            } else if (selected.status == 0) {
                                pickupDelayMax = 10;
                                pickupTimer = 10;
                            }

                            if (selected.kind != 7) {
                                pickups.addElement(selected);
                            }
                        } else if (--pickupTimer < 0) {
                            pendingAction &= ~0x40;
                            selected.setTriggered(true);
                            selected = null;
                            GameCanvas.timers[10] = 0;
                        } else {
                            GameCanvas.timers[10] = pickupTimer;
                        }
                    } else if ((pendingAction & 4) != 0) {
                        // The arrival shot aims 50 pixels ahead along lastFacing from the goal,
                        // raised by 34 when the direction is 0, and is clipped to the first hit
                        // along that line.
                        short x = (short) (targetPos[0] + dirX[lastFacing] * 50);
                        short y = (short) (targetPos[1] + dirY[lastFacing] * 50);
                        byte dir = GameCanvas.directionCode(8, x - posX, y - posY);

                        if (dir == 0) y -= 34;

                        if (GameCanvas.castLine(targetPos[0], targetPos[1], x, y, 6, 255, hitPoint)) {
                            x = (short) hitPoint[0];
                            y = (short) hitPoint[1];
                        }

                        attackAt(dir, x, y, (byte) ((pendingAction & 0xc) >> 3), false);
                        pendingAction &= ~0xc;
                        setPhaseAll((byte) 3);
                    } else if ((pendingAction & 0x100) != 0) {
                        pendingAction &= ~0x100;
                        regroup();
                    }
                }
                break;

            case 6:
                phase = 3;
        }

        return pathResult;
    }

    /**
     * Runs a follower's part of a tick and returns its path direction, or -1. Outside follow mode
     * it executes the leader's order against its own attackTarget. In phase 1 it trails prev by 16
     * pixels, and phase 2 walks to the formation spot and then idles. In follow mode, phase 6
     * fights the nearest foe or keeps formation around the leader while sweeping its gaze.
     */
    public final int handleMovement() {
        int pathResult = -1;
        if (attackTarget != null && !followMode && cursor.animId != 1) {
            this.issueOrder(attackTarget, commandType);
            cooldown = 5;
        }

        if (followMode && ticksSinceToggle > 5) {
            attackTarget = findNearestFoe(attackTarget);
        }

        switch (this.phase) {
            case 1:
                if (!this.isNear(prev.posX, prev.posY, 16)) {
                    pathResult = GameCanvas.getPathDir(this, prev.posX, prev.posY, prev.routeNodes);

                    if (followMode && ++lookTimer > 50) {
                        lookTimer = 0;
                        dir = rotateDir(leader.dir, formationDirs[chainLength][this.chainIndex]);
                    }
                }
                break;
            case 2:
                if (!this.isNear(targetPos[0], targetPos[1], 12)
                        && (pathResult = GameCanvas.getPathDir(this, targetPos[0], targetPos[1], targetCell)) >= 0) {
                } else {
                    this.phase = 3;
                }
                break;
            case 3:
                if (followMode) {
                    this.phase = 6;
                }
                break;
            case 6:
                if (attackTarget != null && !stalking) {
                    // A foe within 135 and in sight is shot every second tick with a random order
                    // from 1 to 4 (the absolute remainder is 0 to 3); one out of sight is chased.
                    // A foe with status 1 or no path is dropped.
                    if (GameCanvas.approxDistance(attackTarget.posX - posX, attackTarget.posY - posY) < 135
                            && !GameCanvas.castLine(posX, posY, attackTarget.posX, attackTarget.posY, 6, 55, hitPoint)) {
                        if (++shotTimer >= 2) {
                            shotTimer = 0;
                            this.issueOrder(attackTarget, 1 + Math.abs(GameCanvas.random.nextInt() % 4));
                        }
                        dir = GameCanvas.directionCode(8, attackTarget.posX - posX, attackTarget.posY - posY);
                    } else {
                        pathResult = GameCanvas.getPathDir(this, attackTarget.posX, attackTarget.posY, attackTarget.routeNodes);
                    }

                    if (attackTarget.status == 1 || pathResult < 0) {
                        attackTarget = null;
                    }

                } else {
                    if (++lookTimer > 50) {
                        lookTimer = 0;
                        lookOffset += lookStep;

                        if (lookOffset > 1 || lookOffset < -1) {
                            lookOffset = 0;
                            lookStep = -lookStep;
                        }
                    }

                    int wanted = rotateDir(leader.indicator.dir, formationDirs[chainLength][this.chainIndex]);

                    // The formation spot is recomputed every 21 ticks from the leader's position
                    // and indicator direction; a member that cannot path there falls back to
                    // trailing prev.
                    if (++retargetTimer > 20) {
                        retargetTimer = 0;
                        moveTo(leader.posX - dirX[leader.dir] * 12,
                                leader.posY - dirY[leader.dir] * 12, (byte) wanted);
                    }

                    if (!this.isNear(targetPos[0], targetPos[1], 8)
                            && (pathResult = GameCanvas.getPathDir(this, targetPos[0], targetPos[1], targetCell)) < 0
                            && !this.isNear(prev.posX, prev.posY, 16)) {
                        pathResult = GameCanvas.getPathDir(this, prev.posX, prev.posY, prev.routeNodes);
                    }

                    wanted = rotateDir((byte) wanted, lookOffset);

                    if (wanted != dir) {
                        // Turn one step at a time along the shorter way round
                        int delta;
                        int step;
                        // With wanted 7 and dir 1, delta 6 exceeds 4, so step is -1 rather than
                        // +1.
                        if ((delta = wanted - dir) <= 4 && delta >= -4) {
                            step = (delta > 0) ? 1 : -1;
                        } else {
                            step = (delta > 0) ? -1 : 1;
                        }

                        dir = rotateDir(dir, step);
                    }
                }
        }

        return pathResult;
    }

    /**
     * Draws nothing when the tile under the member on layer 32 is non-zero, unless debugView is
     * on. The indicator is drawn under the body only while alive, and it is hidden after the first
     * step of animation 30 and the second step of animation 25.
     */
    public final void draw(Graphics g) {
        if (!GameCanvas.debugView && GameCanvas.getTile(posX, posY, true, 32) != 0) return;

        boolean showIndicator = true;

        if (animId == 30 && stepIndex > 0 || animId == 25 && stepIndex > 1) {
            showIndicator = false;
        }

        if (hp > 0 && showIndicator) {
            indicator.drawEntity(g, false);
        }

        drawEntity(g, false);
    }

    /**
     * Sets one phase on every member; phases 4 and 5 mark them in cover, and any other phase
     * clears it.
     */
    public static final void setPhaseAll(byte phase) {
        Follower member = leader;
        while (member != null) {
            member.phase = phase;
            member.inCover = phase == 4 || phase == 5;
            member = member.next;
        }
    }

    /**
     * Sets pendingAction by target kind. Each value includes travel bit 1, and most add 0x40 for a
     * timed pickup: kind 3 gives 0x61, 5 gives 0x51, 7 gives 0x43, 19 and 20 give 0x41, and kind
     * 12 gives 0x401 for a line-up.
     */
    private static void actionForTarget() {
        pendingAction = 1;

        if (target != null) {
            switch (target.kind) {
                case 3:
                    pendingAction = 97;
                    break;
                case 5:
                    pendingAction = 81;
                    break;
                case 7:
                    pendingAction = 67;
                    break;
                case 12:
                    pendingAction = 1025;
                    break;
                case 19:
                case 20:
                    pendingAction = 65;
            }
        }
    }

    /**
     * Plans a leader walk to the cursor point or to a target's approach spot and starts it. It
     * fails with no effect while cooldown is positive, with message 18 when the cursor shows frame
     * 1 and lockState is 0, and with message 18 when no path exists. On success the marker is
     * updated, any pickup in progress is dropped, the target becomes selected and every member
     * enters phase 1.
     */
    public static final boolean tryMoveTo(short x, short y) {
        if (cooldown > 0) {
        } else if (cursor.animId == 1 && GameCanvas.lockState == 0) {
            GameCanvas.showMessage(18, (byte) 0, 0);
        } else {
            byte[] goals;
            if (target == null) {
                goals = GameCanvas.cellsAt(x, y, null);
                if (GameCanvas.getPathDir(leader, x, y, goals) == -1) {
                    GameCanvas.showMessage(18, (byte) 0, 0);
                    return false;
                }

                leader.targetPos[0] = x;
                leader.targetPos[1] = y;
                lastFacing = (byte) leader.dir;
            } else {
                switch (target.kind) {
                    // Kind 7 continues into the kind 3 and 5 case with no break, after refusing an
                    // empty-handed repeat of the same selection.
                    case 7:
                        if (target == selected && ammo[0] == 0 && ammo[1] == 0) {
                            return false;
                        }
                    case 3:
                    case 5:
                        lastFacing = (byte) target.stats[7];
                        if (target.kind == 7) {
                            // Kind 7 approach spots lie 32 pixels out on facings that are
                            // multiples of 4, and 16 pixels out and one tile higher on the others;
                            // lastFacing is then turned by 4 to face the target.
                            int distance = lastFacing % 4 == 0 ? 32 : 16;
                            leader.targetPos[0] = (short) (target.posX + dirX[lastFacing] * distance);
                            leader.targetPos[1] = (short) (target.posY + dirY[lastFacing] * distance);

                            if (lastFacing % 4 != 0) {
                                leader.targetPos[1] -= GameCanvas.tileSize;
                            }
                        } else {
                            if (target == selected) return false;
                            leader.targetPos[0] = (short) (target.posX + dirX[lastFacing] * 16);
                            leader.targetPos[1] = (short) (target.posY + dirY[lastFacing] * 16);
                        }

                        lastFacing = rotateDir(lastFacing, 4);
                        break;
                    case 12:
                        if (target.id == lastCoverId && leader.inCover) return false;

                        // A kind 12 target gives its facing in stats[2] and its offset in
                        // stats[3]; the offset goes along y for facings that are multiples of 4
                        // and along x otherwise.
                        lastFacing = (byte) target.stats[2];
                        if (lastFacing % 4 == 0) {
                            leader.targetPos[0] = target.posX;
                            leader.targetPos[1] = (short) (target.posY + target.stats[3]);
                        } else {
                            leader.targetPos[0] = (short) (target.posX + target.stats[3]);
                            leader.targetPos[1] = target.posY;
                        }
                        break;
                    case 19:
                    case 20:
                        leader.targetPos[0] = target.posX;
                        leader.targetPos[1] = target.posY;
                        break;
                    default:
                        leader.targetPos[0] = x;
                        leader.targetPos[1] = y;
                }

                goals = GameCanvas.cellsAt(leader.targetPos[0], leader.targetPos[1], null);
                if (GameCanvas.getPathDir(leader, leader.targetPos[0], leader.targetPos[1], goals) == -1) {
                    leader.targetCell[0] = goals[0];
                    leader.targetCell[1] = goals[1];
                    GameCanvas.showMessage(18, (byte) 0, 0);
                    return false;
                }

                if (target.kind == 12) lastCoverId = target.id;
            }

            chooseCursorFrame(true, cursor.animId);
            if (pickupTimer > 0) pickups.removeElement(selected);
            selected = target;
            GameCanvas.timers[10] = 0;
            pickupTimer = -1;
            attackPending = false;
            setPhaseAll((byte) 1);
            leader.targetCell[0] = goals[0];
            leader.targetCell[1] = goals[1];
            return true;
        }

        return false;
    }

    /**
     * Computes in lineUp where each member stands along target's bounds and returns false when
     * they are narrower than 16 pixels per member. Facings with bit 2 clear spread members along
     * x; the others spread them along y. The sign of stats[4] picks the starting edge: for x
     * bounds 0 to 96 with three members and stats[4] = 1, start 96-16=80 and step 32 place them at
     * 80, 48 and 16, while -1 gives 16, 48 and 80.
     */
    public static final boolean planLineUp(Entity target, byte facing) {
        boolean result = true;
        Follower.lineUp[0] = Follower.lineUp[1] = -1;
        short[] bounds = target.getBounds();
        short group = target.stats[4];
        int width;

        if ((facing & 2) == 0) {
            width = bounds[2] - bounds[0];
            Follower.lineUp[0] = (short) ((group > 0 ? bounds[2] : bounds[0])
                    - group * ((bounds[2] - bounds[0]) / chainLength >> 1));
            Follower.lineUp[1] = leader.targetPos[1];
            Follower.lineUp[2] = (short) (group * (bounds[2] - bounds[0]) / chainLength);
            Follower.lineUp[3] = 0;
        } else {
            width = bounds[3] - bounds[1];
            Follower.lineUp[0] = leader.targetPos[0];
            Follower.lineUp[1] = (short) ((group > 0 ? bounds[3] : bounds[1])
                    - group * ((bounds[3] - bounds[1]) / chainLength >> 1));
            Follower.lineUp[2] = 0;
            Follower.lineUp[3] = (short) (group * (bounds[3] - bounds[1]) / chainLength);
        }

        if (width < chainLength * 16) result = false;

        return result;
    }

    /**
     * Covered when in cover and the attack direction is within one of coverDir; with coverDir 0,
     * direction 7 is counted as -1 so that it falls inside.
     */
    public final boolean isCoveredFrom(int dir) {
        int attackDir = coverDir == 0 && dir == 7 ? -1 : dir;
        return inCover && attackDir <= coverDir + 1 && attackDir >= coverDir - 1;
    }

    /**
     * Scans live kind 0 actors for the closest one whose stats[14] is at least that of the current
     * pick, measured by perceivedDistance within 135. The current pick moves as better candidates
     * are found, and it is returned unchanged when none qualifies.
     */
    public final Entity findNearestFoe(Entity current) {
        int bestDistance = 10000;
        for (int i = 0; i < GameCanvas.actorList.size(); ++i) {
            Entity candidate;
            int distance;
            if ((candidate = (Entity) GameCanvas.actorList.elementAt(i)).kind == 0 && candidate.hp > 0
                    && (current == null || current.stats[14] <= candidate.stats[14])) {
                if ((distance = perceivedDistance(candidate, bestDistance, 1, 135)) < 0 || distance >= bestDistance) continue;
                bestDistance = distance;
                current = candidate;
            }
        }

        return current;
    }

    /**
     * Splits animCode into animation base and direction as activate does, and places the indicator
     * on the same step, using leg frame 10 for animations 5 and 45 and 0 otherwise.
     */
    public final void showAt(int code, int step, int x, int y) {
        super.showAt(code, step, x, y);
        animId = animCode / 5 * 5;
        dir = (byte) (animCode - animId);
        if ((flags & 1) != 0) dir = 8 - dir;
        indicator.setAnimation(animId != 5 && animId != 45 ? 0 : 10, dir);
        indicator.showAt(indicator.animCode, step, x, y);
    }

    /**
     * Kills and resets every follower and leaves the leader alone in slot 0 and mode 3, with no
     * ammo and follow mode off.
     */
    public static final void disbandChain() {
        Follower current = leader.next;
        while (current != null) {
            current.hp = 0;
            current.reset();
            current = current.next;
        }

        leader.next = null;
        chainLength = 1;
        leader.slot = 0;
        followMode = false;
        mode = 3;
        ammo[0] = ammo[1] = 0;
        slotIds[0] = leader.id;
        nextSlot = 1;
        GameCanvas.updateHud(7, 0, 0);
    }

    /**
     * Hands control to the base: the leader enters phase 8 and mode 7 and takes the base's hp.
     * Flag 0x80000, set here, doubles issueOrder damage, boosts cursor speed by half and blocks
     * walking and the mode keys elsewhere.
     */
    public static final void enterBaseMode() {
        leader.phase = 8;
        mode = 7;
        leader.flags &= ~0x200;
        leader.flags |= 0x80000;
        leader.hp = base.hp;
        cursor.animId = 15;
        marker.flags &= ~0x200;
        GameCanvas.updateHud(0, 0, 0);
        GameCanvas.updateHud(4, 0, leader.hp);
    }
}
