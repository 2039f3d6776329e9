/*
 * Drives one hostile unit per tick: update() runs the timers, then plays a queued animation, runs
 * the death sequence, or acts on `state`, and finally turns animId/dir into a velocity and a step.
 * An idle unit (state 0) looks for a target with findNearestTarget, otherwise follows its waypoint
 * script (runScript) or a patrol from pathDirs; handleEvent(9) moves it to state 1, and after a
 * short cooldown loadPathData picks a path point (state 15), a mount (state 11) or a plain chase
 * (state 2). think() runs the engaged behaviour by subState, and tryFire applies the statTable
 * timing, shot limit and damage. Units share static scratch: the pathState buffers, cached by the
 * owning unit's id; the recentA/recentB lists, which alternate by frame parity; and the aim marker
 * arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity {
  /**
   * Incremented in update for every living unit whose bounds overlap the view rect; script opcode
   * 11 reads it and sets it back to zero.
   */
  public static int sightTicks = 0;
  /**
   * Counts, per update, living units in view that have left state 0 and are not stunned; only
   * incremented here.
   */
  public static int alertedInView = 0;
  /**
   * One row per unit type (stats[14]). Columns: 0 sight range, 1 attack range, 2 attack animation,
   * 3 damage, 4 aim timer maximum, 5 starting aim timer, 6 shot limit before reloading.
   * Short.MAX_VALUE in column 6 means those types never hit the limit, and a damage of 30 (row 6)
   * is also how activate picks the 50 hp start.
   */
  public static final short[][] statTable = {{300, 300, 40, 200, 100, 10, Short.MAX_VALUE}, {160, 125, 10, 20, 5, 10, 6}, {300, 300, 10, 100, 40, 40, Short.MAX_VALUE}, {160, 187, 10, 20, 5, 10, 6}, {180, 125, 25, 200, 50, 10, Short.MAX_VALUE}, {180, 125, 25, 200, 50, 10, Short.MAX_VALUE}, {160, 160, 10, 30, 12, 10, 6}};
  /**
   * Patrol sequences for moveType 2. The row is chosen by bits 4..6 of stats[7], and each entry is
   * a direction index into dirX/dirY, read in order and wrapping back to 0.
   */
  public static final byte[][] pathDirs = {{3, 7}, {2, 6, 4, 0}, {4, 0, 6, 2, 0, 4, 2, 6}, {2, 4, 6, 0}, {4, 2, 0, 6}, {2, 4, 0, 6}, {4, 2, 6, 0}};
  /**
   * Used by types 1 and 3: a 0 at patternIndex zeroes the shot's damage, so cycling this pattern
   * lands one shot in three.
   */
  public static final byte[] hitPattern = {0, 1, 0};
  /**
   * Swapped in when the target is a follower in phase 4 or 5 behind an obstruction, so every shot
   * lands, but at half damage.
   */
  public static final byte[] sureHitPattern = {1, 1, 1};
  public static byte[] shotPattern;
  /**
   * Aim marker positions, y already raised 16, recorded by type 2 units while they aim; aimCount
   * caps them at 6 and is never reduced in this class.
   */
  public static short[] aimX = new short[6];
  public static short[] aimY = new short[6];
  public static short[] aimRadii = new short[6];
  public static int aimCount = 0;
  public static int sightRange;
  public static int attackRange;
  public static int typeIndex;
  public static int moveType;
  public static int moveClass;
  public static boolean aggressive;
  /**
   * Shared by every unit: the first shot fired by any type 6 unit deals zero damage, then this
   * flag clears.
   */
  public static boolean firstAttack = true;
  // Each entry packs two 0..100 offsets: x in the high byte, y in the low byte.
  public static final int[] sinTable = {99, 2147, 4450, 6496, 8797, 10842, 12886, 14673, 16460, 17990, 19520, 20793, 22065, 23082, 23842, 24601, 25105, 25352, 25600};
  public short targetId;
  public int state;
  public int subState;
  public byte pathIndex;
  /**
   * Random start in 0..2 so units sharing a pattern don't miss and hit in step.
   */
  public int patternIndex = Math.abs(GameCanvas.random.nextInt()) % 3;
  public int stunTimer = 0;
  public int cooldown;
  public int waitTimer = 0;
  public int alertTicks = 0;
  public int aimTimer;
  public int shotCount = 0;
  /**
   * Reset to -1 on every live update; tryFire sets it to 0 when shooting a follower other than
   * loneFollower, and highlight then skips its line-of-sight check from the leader.
   */
  public int blockState = -1;
  /**
   * Index layout is fixed by saveState and restoreState: 0 subState, 1 state, 2 and 9 targetId, 3
   * pathIndex, 4 cooldown, 5 waitTimer, 6 aimTimer, 7 stunTimer, 8 alertTicks, 10 reloadTicks, 11
   * shotCount, 12 retreating as 0/1.
   */
  public int[] savedState = new int[13];
  public static int[] entityPathState = new int[13];
  public static int[] pointPathState = new int[14];
  public static int[] pathState;
  public boolean retreating;
  /**
   * -1 means not reloading; otherwise it counts up, and at 31 the unit can fire again with
   * shotCount reset.
   */
  public int reloadTicks = -1;
  public static Entity[] recentA;
  public static int recentACount = 0;
  public static Entity[] recentB;
  public static int recentBCount = 0;

  /**
   * On a fresh activation (not a restore), animCode splits into a base animation that is a
   * multiple of 5 plus a direction remainder: animCode 13 gives animId 10 and dir 3, and a
   * mirrored unit (flag bit 1) gets dir 8-3 = 5. hp is assigned again after super.activate, so the
   * result depends only on the type: 50 for type 6, whose damage column is 30, and 100 otherwise.
   */
  public final void activate(boolean restoring) {
    if (!restoring) {
      flags |= 1048576;
      animId = animCode / 5 * 5;
      dir = animCode - animId;
      if ((flags & 1) == 1) {
        dir = 8 - dir;
      }

      state = 0;
      targetId = -1;
      hp = 100;
      if (statTable[stats[14]][3] == 30) {
        hp = 50;
      }

      targetLock = 0;
      flags |= 1024;
      targetX = posX;
      targetY = posY;
    }

    super.activate(restoring);
    if (!restoring) {
      hp = statTable[stats[14]][3] == 30 ? 50 : 100;
    }

  }

  /**
   * Copies the AI fields into savedState in the order restoreState reads them back; the base class
   * saves its own fields first.
   */
  public final void saveState() {
    super.saveState();
    savedState[0] = subState;
    savedState[1] = state;
    savedState[2] = targetId;
    savedState[3] = pathIndex;
    savedState[4] = cooldown;
    savedState[5] = waitTimer;
    savedState[6] = aimTimer;
    savedState[7] = stunTimer;
    savedState[8] = alertTicks;
    savedState[9] = targetId;
    savedState[10] = reloadTicks;
    savedState[11] = shotCount;
    if (retreating) {
      savedState[12] = 1;
    } else {
      savedState[12] = 0;
    }

  }

  public final void restoreState() {
    // markArea runs on the position held before the base restore, with the same arguments think
    // uses when it marks the unit's tile.
    GameCanvas.markArea(posX, posY, posX, posY, 8, true);
    super.restoreState();
    subState = savedState[0];
    state = savedState[1];
    targetId = (short) savedState[2];
    pathIndex = (byte) savedState[3];
    cooldown = savedState[4];
    waitTimer = savedState[5];
    aimTimer = savedState[6];
    stunTimer = savedState[7];
    alertTicks = savedState[8];
    targetId = (short) savedState[9];
    reloadTicks = savedState[10];
    shotCount = savedState[11];
    if (savedState[12] == 1) {
      retreating = true;
    } else {
      retreating = false;
    }

  }

  /**
   * Fills and returns the shared `bounds` array, which the next call overwrites: 20 wide, centred
   * on posX. Type 0 gets a 24-tall box from posY-28 to posY-4; other types get 32 tall from
   * posY-32 down to the feet.
   */
  public final short[] getBounds() {
    bounds[0] = (short) (posX - 10);
    bounds[2] = (short) (posX + 10);
    if (stats[14] == 0) {
      bounds[1] = (short) (posY - 32 + 4);
      bounds[3] = (short) (posY - 4);
    } else {
      bounds[1] = (short) (posY - 32);
      bounds[3] = posY;
    }

    return bounds;
  }

  /**
   * Rates how the cursor relates to this unit and claims Follower.target when that rating beats
   * the current commandType, or when no target is set. Inside the bounds: 1 if the sight line is
   * blocked, 4 when the cursor is at least 28 above the feet and within 3 px horizontally, 3
   * otherwise. Cursor near the upper body with a clear line: 2, or 1 if the leader's line is
   * blocked. The rating rises to 5 when the leader is within range 30 and sees the cursor.
   */
  public final boolean highlight() {
    int priority = 1;
    int pointedAt = 0;
    if (GameCanvas.containsPoint(getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
      pointedAt = 1;
      short leaderX = Follower.leader.posX;
      short leaderY = Follower.leader.posY;
      // Castline returns true when blocked. Over a tile whose masked value is at most 1 it tests
      // the leader's line to the cursor; otherwise it tests the line to this unit's feet.
      if (blockState != 0 && (GameCanvas.getTile(Follower.cursor.posX, Follower.cursor.posY, true, 55) <= 1 ? GameCanvas.castLine(leaderX, leaderY, Follower.cursor.posX, Follower.cursor.posY, 6, 55, hitPoint) : GameCanvas.castLine(leaderX, leaderY, posX, posY, 6, 55, hitPoint))) {
        priority = 1;
      } else if (Follower.cursor.posY <= posY - 28 && Math.abs(Follower.cursor.posX - posX) < 3) {
        priority = 4;
      } else {
        priority = 3;
      }
    } else if (Follower.mode != 1 && Follower.mode != 2 && Follower.cursor.isNear(posX, posY - 16, 16) && !GameCanvas.castLine(posX, posY, Follower.cursor.posX, Follower.cursor.posY, 6, 55, hitPoint)) {
      pointedAt = 1;
      if (blockState != 0 && GameCanvas.castLine(Follower.leader.posX, Follower.leader.posY, Follower.cursor.posX, Follower.cursor.posY, 6, 55, hitPoint)) {
        priority = 1;
      } else {
        priority = 2;
      }
    }

    if (pointedAt != 0) {
      if (!Follower.isPaused) {
        int range;
        // Mode 2 passes -1 as the isNear range, so the upgrade to priority 5 then depends on how
        // isNear treats a negative range.
        if (Follower.mode == 2) {
          range = -1;
        } else if (GameCanvas.isAhead(dir, Follower.leader.posX - posX, Follower.leader.posY - posY)) {
          range = 30;
        } else {
          range = 30;
        }

        if (isNear(Follower.leader.posX, Follower.leader.posY, range) && !GameCanvas.castLine(Follower.leader.posX, Follower.leader.posY, Follower.cursor.posX, Follower.cursor.posY, 6, 55, hitPoint)) {
          priority = 5;
        }
      }

      if (priority > Follower.commandType || null == Follower.target) {
        Follower.target = this;
        Follower.commandType = (byte) priority;
        // When the cursor is outside the 16 px circle around the unit's centre but the leader's
        // line to the cursor is clear, the claim is kept at commandType 0.
        if (!Follower.cursor.isNear(posX, posY - 16, 16) && !GameCanvas.castLine(Follower.leader.posX, Follower.leader.posY, Follower.cursor.posX, Follower.cursor.posY, 6, 55, hitPoint)) {
          Follower.commandType = 0;
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Walks to targetX/targetY by pathfinding. Once within 4 px, each tick runs the opcode of the
   * current 8-byte record from unitScripts[stats[10]] (bytes 0-1 x and 2-3 y, big-endian; 4
   * opcode; 6 entity index; 7 dwell count) until scriptCounter drops below zero, then loads the
   * next record. Running past the end sets stats[10] to -1. It returns false only for opcode 3,
   * which lets state 0 fall through to patrol or idle.
   */
  public final boolean runScript() {
    if (isNear(targetX, targetY, 4)) {
      byte[] script = GameCanvas.unitScripts[stats[10]];
      if (--scriptCounter < 0) {
        scriptPos += 8;
        if (scriptPos >= script.length) {
          stats[10] = -1;
          return true;
        }

        // With scriptPos moving from 0 to 8, the next waypoint's x is read from bytes 8 and 9,
        // high byte first.
        targetX = (short) ((script[scriptPos] & 255) << 8 | script[scriptPos + 1] & 255);
        targetY = (short) ((script[scriptPos + 2] & 255) << 8 | script[scriptPos + 2 + 1] & 255);
        scriptCounter = (short) (script[scriptPos + 7] & 255);
      } else {
        opcode = script[scriptPos + 4];
        Entity actor;
        short[] actorBounds;
        switch (opcode) {
          case 1:
            animId = 15;
            return true;
          case 3:
            return false;
          case 4:
          case 5:
            if ((actor = GameCanvas.entities[script[scriptPos + 6]]) != null) {
              // Opcode 4 marks the actor's bounds and locks it with targetLock 9; opcode 5 calls
              // markArea with false and sets targetLock to 0. A missing entity is skipped.
              GameCanvas.markArea((actorBounds = actor.getBounds())[0], actorBounds[1], actorBounds[2], actorBounds[3], 16, opcode == 4);
              if (opcode == 4) {
                actor.targetLock = 9;
                return true;
              }

              actor.targetLock = 0;
            }

            return true;
          default:
            break;
          case 7:
            // Opcode 7 clears the movement state, pins the target to the current spot, and then
            // destroys the unit.
            state = 0;
            scriptCounter = 0;
            pathIndex = 0;
            cooldown = 0;
            targetX = posX;
            targetY = posY;
            destroy();
            return true;
          case 8:
            animId = 1110;
            dir = (flags & 1) == 0 ? 2 : 6;
            return true;
          case 9:
            animId = 1111;
            // Opcode 9 waits for this unit's animation to finish, then, if stats[8] names an
            // anchor that is not kind 16 (result 0), starts animation 596 on that anchor.
            if (finished && loadPathData(false) == 0) {
              finished = false;
              (actor = GameCanvas.entities[pathState[1]]).setAnimation(596, actor.dir);
              actor.animId = 596;
            }

            return true;
          case 10:
            targetLock = -1;
            GameCanvas.advancePending = true;
            break;
          case 11:
            // Opcode 11: while no living unit has been counted in view since the last reset, the
            // counter drops to 0, so the record ends next tick after a camera point is pushed.
            // Otherwise the counter is held steady and sightTicks is cleared.
            if (sightTicks == 0) {
              scriptCounter = 0;
              animId = 15;
              GameCanvas.pushCameraPoint(posX, posY, -1);
              return true;
            }

            ++scriptCounter;
            animId = 5;
            sightTicks = 0;
            return true;
        }

        animId = 5;
      }
    } else {
      moveTo(targetX, targetY, null, true);
    }

    return true;
  }

  /**
   * Per-tick entry point for the unit. The order matters: timers and view counters first, then the
   * AI (skipped for one tick when nextAnim is queued), then animation mapping and movement, and
   * last setAnimation with the final dir.
   */
  public final void update() {
    this.advance();
    // Reload progress: 31 ticks after it starts, reloadTicks returns to -1 and shotCount to 0.
    if (reloadTicks > -1) {
      ++reloadTicks;
      if (reloadTicks == 31) {
        reloadTicks = -1;
        shotCount = 0;
      }
    }

    if (hp > 0 && GameCanvas.rectsOverlap(GameCanvas.viewRect, this.getBounds())) {
      ++sightTicks;
      if (state != 0 && stunTimer <= 0) {
        ++alertedInView;
      }
    }

    int prevDir = dir;
    // A queued reaction animation set by takeDamage, such as a hit or block, replaces the whole AI
    // step for one tick.
    if (nextAnim >= 0) {
      animId = nextAnim;
      nextAnim = -1;
    } else {
      moveType = stats[7] & 15;
      moveClass = stats[15] & 112;
      if (hp <= 0) {
        // State 18 reuses stats[0] as a tick counter after the final animation; once it passes 126
        // the unit is destroyed and removed from units.
        if (state == 18) {
          if (finished) {
            ++stats[0];
            if (stats[0] > 126) {
              this.destroy();
              units.removeElement(this);
            }
          }

          return;
        }

        // State 17 plays the death animation. When it ends, the unit moves to state 18 with
        // animation 582, sets flag bit 16777216 and runs actions 3, 1 and 2. Move class 32 slides
        // down by slideStep, computed in takeDamage, instead of falling.
        if (state == 17) {
          if (finished) {
            GameCanvas.advancePending = true;
            state = 18;
            animId = 582;
            flags |= 16777216;
            this.runAction(3, id);
            this.runAction(1, id);
            this.runAction(2, id);
          }

          if ((stats[15] & 112) == 32) {
            if (slideStep > 0) {
              posY += slideStep;
            }
          } else {
            fallTick();
          }
        }
      } else {
        blockState = -1;
        typeIndex = stats[14];
        sightRange = statTable[typeIndex][0];
        attackRange = statTable[typeIndex][1];
        // Flag bit 524288 makes the unit aggressive and forces moveType 1 and class 96; with
        // animCode 89 it freezes the unit before any movement.
        aggressive = moveClass == 96 || moveType == 5 || (flags & 524288) != 0;
        if ((flags & 524288) == 524288) {
          if (animCode == 89) {
            return;
          }

          moveType = 1;
          moveClass = 96;
        }

        // A stunned unit idles and turns one step every 4 ticks, clockwise or counter-clockwise
        // depending on the parity of its id.
        if (stunTimer > 0) {
          animId = 5;
          if ((--stunTimer & 3) == 0) {
            dir = this.rotateDir(dir, (id & 1) != 0 ? 1 : -1);
          }
        } else {
          Entity candidate;
          switch (state) {
            case 0:
              if ((candidate = this.findNearestTarget()) != null) {
                targetId = candidate.id;
                this.handleEvent(9, id, id);
              } else if (stats[10] < 0 || stats[11] == 10 || !this.runScript()) {
                if (moveType == 2) {
                  int moveIdx = (stats[7] & 112) >> 4;
                  // Patrol timing: at cooldown 0 the next direction moves the target; below 0 the
                  // unit walks until within 4 px and then idles for 40 ticks. For example,
                  // cooldown 40 counts down to 0 before the next step is taken.
                  if (cooldown-- == 0) {
                    byte step = pathDirs[moveIdx][pathIndex++];
                    if (pathIndex >= pathDirs[moveIdx].length) {
                      pathIndex = 0;
                    }

                    // Only the sign of dirX/dirY is used, so a diagonal step moves the target by
                    // stats[12] on x and stats[13] on y.
                    if (dirX[step] < 0) {
                      targetX -= stats[12];
                    } else if (dirX[step] > 0) {
                      targetX += stats[12];
                    }

                    if (dirY[step] < 0) {
                      targetY -= stats[13];
                    } else if (dirY[step] > 0) {
                      targetY += stats[13];
                    }
                  } else if (cooldown < 0) {
                    if (this.isNear(targetX, targetY, 4)) {
                      animId = 5;
                      cooldown = 40;
                    } else {
                      dir = GameCanvas.directionCode(8, targetX - posX, targetY - posY);
                      animId = 0;
                    }
                  }
                } else {
                  animId = 5;
                }
              }
              break;
            case 1:
              alertTicks = 15;
              animId = 5;
              if (targetId >= 0) {
                dir = GameCanvas.directionCode(8, GameCanvas.entities[targetId].posX - posX, GameCanvas.entities[targetId].posY - posY);
              }

              // Cooldown is 5 from handleEvent. When it runs out: result 2 (a path point) sends
              // the unit to state 15 / subState 1, unless subState is 3; result 1 (a kind 16
              // anchor) sends it to state 11 / subState 2; anything else starts a chase in state 2
              // / subState 0.
              if (--cooldown < 0) {
                aimTimer = statTable[typeIndex][5];
                int loadResult;
                if ((loadResult = this.loadPathData(true)) == 2 && subState != 3) {
                  state = 15;
                  subState = 1;
                  retreating = false;
                  waitTimer = 30;
                } else if (loadResult == 1) {
                  state = 11;
                  subState = 2;
                } else {
                  state = 2;
                  subState = 0;
                }

                addRecent(this);
              }
              break;
            case 2:
              if (alertTicks >= 0) {
                --alertTicks;
              }

              if (stats[10] >= 0 && stats[11] == 10 && this.runScript()) {
                break;
              }

              this.think();
              break;
            default:
              break;
            case 11:
            case 15:
              this.loadPathData(false);
              if (moveTo(pathState[3], pathState[4], null, true) == 1) {
                // On reaching a path point, the unit looks along the point's facing and then the
                // opposite way to pick up a target, and aims its target 200 px along the facing.
                if (state == 15) {
                  tmpDir = pathState[7];
                  dir = tmpDir;
                  if ((candidate = this.findNearestTarget()) != null) {
                    targetId = candidate.id;
                  }

                  dir = (tmpDir + 4) % 8;
                  if ((candidate = this.findNearestTarget()) != null) {
                    targetId = candidate.id;
                  }

                  targetX = (short) (pathState[3] + dirX[tmpDir] * 200);
                  targetY = (short) (pathState[4] + dirY[tmpDir] * 200);
                }

                state = 2;
                animId = 5;
                dir = pathState[7];
              } else {
                candidate = this.findNearestTarget();
                // Move class 16 stops walking to its point and chases when a target within
                // approxDistance 50 has a clear line.
                if (moveClass == 16 && candidate != null && GameCanvas.approxDistance(candidate.posX - posX, candidate.posY - posY) < 50 && !GameCanvas.castLine(candidate.posX, candidate.posY, posX, posY, 6, 55, hitPoint)) {
                  subState = 0;
                  state = 2;
                }
              }
              break;
            case 13:
              // States 13 and 14 walk straight to the target, play animation 1112 facing direction
              // 4, then rejoin state 2 with velY 20.
              if (moveTo(targetX, targetY, null, false) == 1) {
                state = 14;
                animId = 1112;
                dir = 4;
              }
              break;
            case 14:
              if (finished) {
                state = 2;
                animId = 5;
                velY = 20;
              }
          }
        }
      }
    }

    int anim = animId;
    // Maps logical animations to sprite codes: idle 5 shows as 35 for type 0, or 30 once alerted;
    // walk 15 shows as 65 for type 0.
    if (animId == 5) {
      if (typeIndex == 0) {
        anim = 35;
      } else if (state != 0) {
        anim = 30;
      }
    } else if (animId == 15 && typeIndex == 0) {
      anim = 65;
    }

    boolean noVelocity;
    // Velocity is derived only when nothing else, such as a knockback, set it this tick. Walking
    // moves 4 px straight and 3 px diagonally; patrol animation 0 moves 1 straight and 2
    // diagonally. Other animations stand still but turn one step toward the new dir: from prevDir
    // 1 toward 6 the difference is 5, which is over 4, so dir becomes 0.
    if (noVelocity = velX == 0 && velY == 0) {
      int speedMul;
      if (animId == 15) {
        speedMul = (dir & 1) != 0 ? 3 : 4;
      } else if (animId == 0) {
        speedMul = (dir & 1) != 0 ? 2 : 1;
      } else {
        speedMul = 0;
        tmpDir = dir - prevDir + 8 & 7;
        if (tmpDir > 4) {
          dir = prevDir - 1;
        } else if (tmpDir > 0) {
          dir = prevDir + 1;
        }

        dir &= 7;
      }

      velX = (byte) (dirX[dir] * speedMul);
      velY = (byte) (dirY[dir] * speedMul);
    }

    if (velX != 0 || velY != 0) {
      // The second argument is true only for alerted states other than 13, and only when the
      // velocity came from the unit's own animation.
      this.tryStep(true, state != 0 && state != 13 && noVelocity);
      velX = velY = 0;
    }

    this.setAnimation(anim, dir);
  }

  /**
   * Returns 1 when within 4 px (idle, backDir cleared), 0 while walking (dir set, walk animation),
   * or -1 when no direction was found (idle). With pathfinding, the route map defaults to the
   * cells at the target, and backDir records the opposite of the chosen direction.
   */
  public final int moveTo(int tx, int ty, byte[] routeMap, boolean usePathfinding) {
    if (isNear(tx, ty, 4)) {
      animId = 5;
      backDir = -1;
      return 1;
    } else {
      if (usePathfinding) {
        if (routeMap == null) {
          routeMap = GameCanvas.cellsAt(tx, ty, null);
        }

        tmpDir = GameCanvas.getPathDir(this, tx, ty, routeMap);
        backDir = tmpDir + 4 & 7;
      } else {
        tmpDir = GameCanvas.directionCode(8, tx - posX, ty - posY);
      }

      if (tmpDir >= 0) {
        dir = tmpDir;
        animId = 15;
        return 0;
      } else {
        animId = 5;
        return -1;
      }
    }
  }

  /**
   * The mount keeps a sweep position in stats[12], advanced by stats[13] on each call. Only on
   * multiples of 5 does it re-aim: the step reverses when |position| exceeds stats[14]*5, then
   * index = |position/5| - stats[14]/2 picks a sinTable entry and its sign. For example, with
   * stats[14] = 6 and position 10, index = 2-3 = -1, giving entry 1 with sign -1.
   */
  public final void sweepMount() {
    this.loadPathData(false);
    GameCanvas.entities[pathState[1]].stats[12] = (short) (GameCanvas.entities[pathState[1]].stats[12] + GameCanvas.entities[pathState[1]].stats[13]);
    Entity mount;
    if ((mount = GameCanvas.entities[pathState[1]]).stats[12] % 5 == 0) {
      if (Math.abs(mount.stats[12]) > mount.stats[14] * 5) {
        GameCanvas.entities[pathState[1]].stats[13] = (short) (-mount.stats[13]);
        GameCanvas.entities[pathState[1]].stats[12] = (short) (GameCanvas.entities[pathState[1]].stats[12] + GameCanvas.entities[pathState[1]].stats[13]);
      }

      // sinTable has 19 entries, so stats[14] must keep index within 0..18.
      int index = Math.abs(mount.stats[12] / 5) - (mount.stats[14] >> 1);
      byte sign = 1;
      if (index < 0) {
        index = -index;
        sign = -1;
      }

      int px = 0;
      int py = 0;
      int baseX = pathState[5];
      int baseY = pathState[6] - 27;
      short scale = GameCanvas.entities[pathState[1]].stats[9];
      // stats[15] selects one of four orientations (0, 3, 6, 9) that rotate the packed offsets
      // around the base point, 27 above the path base, scaled by stats[9]/100. Other values leave
      // the aim point at 0,0.
      switch (GameCanvas.entities[pathState[1]].stats[15]) {
        case 0:
          px = baseX + (sinTable[index] >> 8 & 255) * sign * scale / 100;
          py = baseY - (sinTable[index] & 255) * scale / 100;
          break;
        case 3:
          px = baseX + (sinTable[index] & 255) * scale / 100;
          py = baseY + (sinTable[index] >> 8 & 255) * sign * scale / 100;
          break;
        case 6:
          px = baseX + (sinTable[index] >> 8 & 255) * sign * scale / 100;
          py = baseY + (sinTable[index] & 255) * scale / 100;
          break;
        case 9:
          px = baseX - (sinTable[index] & 255) * scale / 100;
          py = baseY + (sinTable[index] >> 8 & 255) * sign * scale / 100;
      }

      this.aimAt(this, mount, true, px, py);
    }

  }

  // Refreshes pathState from stats[8]: either a fixed path point (flag 1024) or an anchor entity.
  public final int loadPathData(boolean force) {
    tmpId = stats[8];
    moveType = stats[7] & 15;
    moveClass = stats[15] & 112;
    if ((flags & 524288) == 524288) {
      moveType = 1;
      moveClass = 96;
    }

    // The data is cached per unit: pathState[2] holds the owner's id, so a repeated call by the
    // same unit reuses it, while another unit or force rebuilds it. While building, slot 2 briefly
    // holds the record offset.
    if (tmpId >= 0 && (tmpId & 1024) == 1024) {
      pathState = pointPathState;
      if (pathState[2] != id || force) {
        pathState[0] = 2;
        byte[] points = GameCanvas.pathPoints;
        // Point records are 8 bytes at (stats[8] & 255) * 8: base x and y big-endian, stand
        // offsets at bytes 4 and 5, facing at byte 6.
        int offset = (tmpId & 255) << 3;
        pathState[2] = offset;
        pathState[5] = (points[offset] & 255) << 8 | points[offset + 1] & 255;
        pathState[6] = (points[offset + 2] & 255) << 8 | points[offset + 2 + 1] & 255;
        offsetX = points[offset + 4];
        offsetY = points[offset + 5];
        tmpDir = points[offset + 6];
        pathState[3] = pathState[5] + offsetX;
        pathState[4] = pathState[6] + offsetY;
        pathState[7] = tmpDir;
        pathState[12] = 30;
        pathState[13] = 30;
        pathState[11] = 5;
        pathState[10] = tmpDir;
        // Defaults are 30-tick waits and idle animation 5. Class 16 uses animation 45 when
        // standing on the base itself, or else faces along the offset; class 32 waits 10/20 and
        // class 64 waits 0/20.
        if (moveClass == 16) {
          if (offsetX == 0 && offsetY == 0) {
            pathState[11] = 45;
          } else {
            pathState[10] = GameCanvas.directionCode(8, offsetX, offsetY);
          }
        } else if (moveClass == 32) {
          pathState[12] = 10;
          pathState[13] = 20;
        } else if (moveClass == 64) {
          pathState[12] = 0;
          pathState[13] = 20;
        }

        pathState[2] = id;
      }
    } else {
      // A negative stats[8] means no path or anchor, reported as -1, and leaves pathState
      // unchanged.
      if (tmpId < 0) {
        return -1;
      }

      pathState = entityPathState;
      if (pathState[2] != id || force) {
        Entity anchor;
        // A kind 16 anchor yields result 1: the stand point is 16 px out along the anchor's
        // facingX/facingY (table values /256), mirrored for dir above 5. The facing is (dir%3 == 0
        // ? 0 : 1) + (dir/3)*2, so anchor dir 4 gives 3 and dir 7 gives 5. Other kinds yield 0.
        if ((anchor = GameCanvas.entities[tmpId]).kind == 16) {
          pathState = entityPathState;
          pathState[0] = 1;
          pathState[5] = anchor.posX;
          pathState[6] = anchor.posY;
          pathState[3] = anchor.posX - (anchor.dir > 5 ? -1 : 1) * facingX[anchor.dir % 6] * 16 / 256;
          pathState[4] = anchor.posY + (anchor.dir > 5 ? -1 : 1) * facingY[anchor.dir % 6] * 16 / 256;
          pathState[7] = (anchor.dir % 3 == 0 ? 0 : 1) + (anchor.dir / 3 << 1);
        } else {
          pathState[0] = 0;
        }

        pathState[1] = anchor.id;
        pathState[2] = id;
      }
    }

    return pathState[0];
  }

  /**
   * Drawn only in debugView or when the tile under the feet has mask bit 32 clear. The shadow
   * sprite copies this unit's frame, palette and flags and is drawn before the unit, then the
   * status icon and health bar go on top.
   */
  public final void draw(Graphics g) {
    if (GameCanvas.debugView || GameCanvas.getTile(posX, posY, true, 32) == 0) {
      Entity shadow = GameCanvas.shadowSprite;
      shadow.showAt(animCode, stepIndex, posX, posY);
      shadow.spritePalette = spritePalette;
      shadow.flags = flags;
      shadow.drawEntity(g, false);
      this.drawEntity(g, false);
      int icon = 0;
      boolean drawIcon = true;
      Entity iconSprite = GameCanvas.iconSprite;
      // Icon priority: stunned 1, reloading 11, alerted 0, moveType 4 gives 3, on a path or anchor
      // 12 for type 5 and 5 for type 2 (others draw none), and 2 otherwise.
      if (hp > 0) {
        if (stunTimer > 0) {
          icon = 1;
        } else if (reloadTicks > -1) {
          icon = 11;
        } else if (alertTicks > 0) {
          icon = 0;
        } else if ((stats[7] & 15) == 4) {
          icon = 3;
        } else if (this.loadPathData(false) != 0 && stats[14] != 6) {
          if (stats[14] == 5) {
            icon = 12;
          } else if (stats[14] == 2) {
            icon = 5;
          } else {
            drawIcon = false;
          }
        } else {
          icon = 2;
        }

        if (state != 0 && stats[7] != 3) {
          // Bar fill is 20*(hp+3)/103: hp 100 fills 20, hp 50 fills 10.
          GameCanvas.drawBar(g, posX - 10 - GameCanvas.cameraX, posY - 40 - GameCanvas.cameraY, 20, 20 * (hp + 3) / 103, -16711936);
        }

        if (drawIcon) {
          iconSprite.showAt(icon, GameCanvas.frameCounter, posX, posY);
          iconSprite.draw(g);
          if (icon == 11) {
            GameCanvas.hudSprite.showAt(26, reloadTicks, posX + 10, posY);
            GameCanvas.hudSprite.draw(g);
            if (GameCanvas.modalState == 0) {
              ++reloadTicks;
              if (reloadTicks == 31) {
                reloadTicks = -1;
                shotCount = 0;
              }
            }
          }
        }
      }

    }
  }

  /**
   * range starts at attackRange when aggressive, otherwise sightRange. Idle units with moveType 4
   * go straight to the recent-activity lists. Otherwise the checks run in order: the anchor entity
   * (result 0), the current follower target, the nearest follower, then foes (engaged) or units
   * (idle), and finally the recent list. perceivedDistance >= 0 counts as perceived.
   */
  public final Entity findNearestTarget() {
    int range = aggressive ? attackRange : sightRange;
    int isEngaged;
    if ((isEngaged = state != 0 ? 1 : 0) != 0 || moveType != 4) {
      Entity candidate;
      if (isEngaged != 0 && this.loadPathData(false) == 0 && (candidate = GameCanvas.entities[pathState[1]]).hp > 0 && this.perceivedDistance(candidate, range, 2, sightRange) >= 0) {
        return candidate;
      }

      Entity targeted;
      // A current target is kept only while it is a living follower; aggressive units also need a
      // perceived distance above 0.
      if (isEngaged != 0 && targetId >= 0 && (targeted = GameCanvas.entities[targetId]).kind == 2 && targeted.hp > 0 && (!aggressive || this.perceivedDistance(targeted, range, isEngaged != 0 ? 1 : 0, sightRange) > 0)) {
        return targeted;
      }

      Follower bestFollower = null;

      for (Entity member = Follower.leader; member != null; member = ((Follower) member).next) {
        int dist;
        // range shrinks to each accepted distance, so a later follower must be strictly closer to
        // replace the best one.
        if (member.hp > 0 && (dist = this.perceivedDistance(member, range, isEngaged != 0 ? 1 : 0, sightRange)) >= 0 && dist < range) {
          range = dist;
          bestFollower = (Follower) member;
        }
      }

      if (bestFollower != null) {
        return bestFollower;
      }

      if (isEngaged != 0) {
        for (int i = 0; i < foes.size(); ++i) {
          Entity unit = (Entity) foes.elementAt(i);
          if (this.perceivedDistance(unit, range, 1, sightRange) >= 0) {
            return unit;
          }
        }

        return null;
      }

      for (int i = 0; i < units.size(); ++i) {
        Entity unit = (Entity) units.elementAt(i);
        if (this.perceivedDistance(unit, range, 0, sightRange) >= 0) {
          return unit;
        }
      }
    }

    Entity[] pool;
    // The opposite-parity list is read, the one addRecent is not filling this frame, with a fixed
    // range of 150.
    if ((GameCanvas.frameCounter & 1) != 0) {
      pool = recentA;
      tmpId = recentACount;
    } else {
      pool = recentB;
      tmpId = recentBCount;
    }

    for (int i = 0; i < tmpId; ++i) {
      Entity recent = pool[i];
      if (this.perceivedDistance(recent, 150, 2, sightRange) >= 0) {
        return recent;
      }
    }

    return null;
  }

  /**
   * Refreshes targetId from findNearestTarget, then acts by subState: 2 mounted, 1 moving between
   * base and stand point, and anything else chasing.
   */
  public final void think() {
    Entity candidate;
    if ((candidate = this.findNearestTarget()) != null) {
      targetId = candidate.id;
      targetX = candidate.posX;
      targetY = candidate.posY;
    } else {
      targetId = -1;
    }

    if (subState == 2) {
      GameCanvas.markArea(posX, posY, posX, posY, 8, true);
      boolean useAnchor = true;
      boolean clearShot = false;
      // When the target lies outside the mount's aim limits (anchor stats[14]/[15]), the unit gets
      // off through aimAt and fights on foot.
      if (candidate != null && !GameCanvas.isAimWithin(GameCanvas.entities[pathState[1]].stats[14], GameCanvas.entities[pathState[1]].stats[15], candidate.posX - posX, candidate.posY - posY)) {
        useAnchor = false;
        if (!GameCanvas.castLine(posX, posY, candidate.posX, candidate.posY, 6, 63, hitPoint)) {
          clearShot = true;
        }
      }

      if (!useAnchor) {
        this.aimAt(this, GameCanvas.entities[pathState[1]], false, 0, 0);
        if (clearShot) {
          int dx = candidate.posX - posX;
          int dy = candidate.posY - posY;
          dir = GameCanvas.directionCode(8, dx, dy);
          int dist;
          if ((dist = GameCanvas.approxDistance(dx, dy)) <= attackRange) {
            this.tryFire(candidate, candidate.posX, candidate.posY);
            return;
          }

          // A target beyond attack range is fired at from a point clamped to attackRange along the
          // line: dist 200 and dx 200 with range 125 gives x + 125.
          this.tryFire(null, posX + dx * attackRange / dist, posY + dy * attackRange / dist);
          return;
        }

        animId = 5;
        return;
      }

      // While mounted, the unit re-syncs to the stand point each tick and lets sweepMount re-aim
      // the mount.
      this.loadPathData(true);
      this.sweepMount();
      dir = pathState[7];
      posX = (short) pathState[3];
      posY = (short) pathState[4];
      this.syncPosition();
      animId = 5;
    } else {
      if (subState == 1) {
        this.loadPathData(false);
        // Retreating: walk back to the base. After pathState[13] ticks there, head out again.
        if (retreating) {
          if (!this.isNear(pathState[5], pathState[6], 4)) {
            moveTo(pathState[5], pathState[6], null, false);
            return;
          }

          if (moveClass == 32) {
            // Class 32 clears flag bit 512 at the base and sets it at the stand point.
            flags &= -513;
          }

          if (--waitTimer < 0) {
            waitTimer = pathState[13];
            retreating = false;
          }

          animId = pathState[11];
          if (pathState[5] != pathState[3] || pathState[6] != pathState[4]) {
            if (candidate != null) {
              dir = GameCanvas.directionCode(8, candidate.posX - posX, candidate.posY - posY);
            } else {
              dir = pathState[10];
            }

            return;
          }
        } else {
          if (this.isNear(pathState[3], pathState[4], 4)) {
            if (moveClass == 32) {
              flags |= 512;
            }

            // At the stand point, waitTimer counts down from pathState[12] before retreating.
            if (--waitTimer < 0) {
              waitTimer = pathState[12];
              retreating = true;
            }

            // The shot needs a clear line from the stand point, not from the unit. A target beyond
            // attackRange becomes a null-target shot at the clamped point.
            if (candidate != null && !GameCanvas.castLine(candidate.posX, candidate.posY, pathState[3], pathState[4], 6, 55, hitPoint)) {
              int dist;
              if ((dist = GameCanvas.approxDistance(posX - candidate.posX, posY - candidate.posY)) > attackRange) {
                targetX = posX + (candidate.posX - posX) * attackRange / dist;
                targetY = posY + (candidate.posY - posY) * attackRange / dist;
                candidate = null;
              }

              // Class 32 holds fire unless the target is ahead in direction 4.
              if (candidate != null && moveClass == 32 && !GameCanvas.isAhead(4, candidate.posX - posX, candidate.posY - posY)) {
                return;
              }

              this.tryFire(candidate, targetX, targetY);
              return;
            }

            // Class 64 fires 200 px along the point's facing even without a target.
            if (moveClass == 64) {
              tmpDir = pathState[7];
              targetX = (short) (pathState[3] + dirX[tmpDir] * 200);
              targetY = (short) (pathState[4] + dirY[tmpDir] * 200);
              this.tryFire(null, targetX, targetY);
              return;
            }

            animId = 5;
            dir = pathState[7];
            if (moveClass == 16 && candidate != null) {
              subState = 0;
              return;
            }

            return;
          }

          moveTo(pathState[3], pathState[4], null, false);
          return;
        }

      } else {
        // With no perceived target, the chase falls back to the leader.
        if (candidate == null) {
          candidate = Follower.leader;
        }

        if (candidate != null) {
          boolean canAttack = true;
          boolean flank = false;
          if (GameCanvas.castLine(posX, posY, candidate.posX, candidate.posY, 6, 55, hitPoint)) {
            canAttack = false;
          }

          offsetX = posX - candidate.posX;
          offsetY = posY - candidate.posY;
          if (GameCanvas.approxDistance(offsetX, offsetY) > attackRange) {
            canAttack = false;
          }

          boolean inRange = canAttack;
          // A follower covered from the unit's direction can't be shot, except by type 5; the unit
          // tries to flank instead. Paused followers are never attacked.
          if (candidate.kind == 2 && ((Follower) candidate).isCoveredFrom(GameCanvas.directionCode(8, offsetX, offsetY)) && typeIndex != 5) {
            canAttack = false;
            flank = true;
          }

          if (candidate.kind == 2 && Follower.isPaused) {
            canAttack = false;
          }

          // An attack also needs bit 128 of the tile value at the unit's position to be clear;
          // markArea is called at that position after the check.
          boolean attackNow = canAttack && (subState == 1 || (GameCanvas.getTile(posX, posY, true, 255) & -128) == 0);
          GameCanvas.markArea(posX, posY, posX, posY, -128, true);
          if (attackNow) {
            this.tryFire(candidate, 0, 0);
          } else if (aggressive) {
            if (inRange && candidate != null) {
              this.tryFire(null, candidate.posX, candidate.posY);
            } else {
              animId = 5;
            }

          } else {
            aimTimer = statTable[typeIndex][5];
            tmpDir = -1;
            if (flank) {
              short tx;
              short ty;
              // Flanking paths to a point 30 px behind the target's facing; if that finds no
              // route, the unit paths straight at the target over its routeNodes.
              byte[] route = GameCanvas.cellsAt(tx = (short) (candidate.posX + dirX[candidate.dir] * -1 * 30), ty = (short) (candidate.posY + dirY[candidate.dir] * -1 * 30), null);
              tmpDir = GameCanvas.getPathDir(this, tx, ty, route);
              backDir = tmpDir + 4 & 7;
            }

            if (tmpDir < 0 || !flank) {
              tmpDir = GameCanvas.getPathDir(this, candidate.posX, candidate.posY, candidate.routeNodes);
              backDir = tmpDir + 4 & 7;
            }

            if (tmpDir < 0) {
              dir = GameCanvas.directionCode(8, candidate.posX - posX, candidate.posY - posY);
              backDir = -1;
              animId = 5;
            } else {
              dir = tmpDir;
              animId = 15;
            }

          }
        }
      }
    }
  }

  /**
   * Event 5 clears the target, sets flag bit 512 and, for a unit with no path that is off screen,
   * pushes a camera point; it then falls into event 3, which alerts through event 9. Event 9
   * alerts the unit and returns without calling the base class; event 3 never reaches the base
   * class either.
   */
  public final void handleEvent(int event, int subjectId, int alerterId) {
    short otherTargetId;
    switch (event) {
      case 1:
        if (hp <= 0) {
          this.runAction(1, subjectId);
          return;
        }
        break;
      case 5:
        this.clearTarget();
        flags |= 512;
        if (this.loadPathData(false) == -1 && !GameCanvas.rectsOverlap(GameCanvas.viewRect, this.getBounds())) {
          GameCanvas.pushCameraPoint(posX, posY, 38);
        }
      case 3:
        this.handleEvent(9, id, alerterId);
        break;
      case 9:
        if (hp > 0) {
          // The first alert puts the unit in units, starts state 1 with cooldown 5, and forces
          // stats[7] to 1 unless it is already 1 or 3.
          if (state == 0) {
            units.addElement(this);
            this.clearTarget();
            flags |= 512;
            state = 1;
            cooldown = 5;
            if (stats[7] != 1 && stats[7] != 3) {
              stats[7] = 1;
            }
          }

          // When the alerter is another Unit (kind 0) and this unit has a clear line to that
          // unit's target, the target is copied.
          if (GameCanvas.entities[alerterId].kind == 0 && (otherTargetId = ((Unit) GameCanvas.entities[alerterId]).targetId) != -1 && !GameCanvas.castLine(posX, posY, GameCanvas.entities[otherTargetId].posX, GameCanvas.entities[otherTargetId].posY, 6, 55, hitPoint)) {
            targetId = otherTargetId;
          }
        }

        this.runAction(event, subjectId);
        stats[9] = -1;
        return;
      default:
        break;
    }

    if (event != 3) {
      super.handleEvent(event, subjectId, alerterId);
    }

  }

  /**
   * amount is a bit field: the low 8 bits are damage, 1024 stuns, 512 knocks back, 256 and 512
   * choose the kill statistic and animation, and 2048 skips blocking and the sound.
   */
  public final void takeDamage(Entity source, int amount) {
    if (hp > 0) {
      int prevState = state;
      if (source.kind == 2 && targetId < 0) {
        targetId = source.id;
      }

      // The unit is alerted unless bit 512 is set and stats[15] has nonzero low bits.
      if ((amount & 512) != 512 || (stats[15] & 15) == 0) {
        this.handleEvent(9, id, id);
      }

      // A kind 14 source is replaced by the entity in its stats[6], and that entity is used for
      // knockback, blocking and recent lists.
      if (source.kind == 14) {
        source = GameCanvas.entities[source.stats[6]];
      }

      int damage;
      if ((amount & 1024) == 1024) {
        // A stun lasts 200 ticks and deals no damage. Class 64 drops to subState 0, and a unit on
        // a kind 16 anchor is taken off it.
        stunTimer = 200;
        if ((stats[15] & 112) == 64) {
          subState = 0;
        }

        if (this.loadPathData(false) == 1) {
          this.aimAt(this, GameCanvas.entities[pathState[1]], false, 0, 0);
        }

      } else {
        if ((amount & 512) == 512) {
          tmpDir = GameCanvas.directionCode(8, posX - source.posX, posY - source.posY);
          this.knockBack(tmpDir, 16);
        } else {
          addRecent(source);
          addRecent(this);
        }

        if ((damage = amount & 255) == 0) {
          this.checkDeath();
        } else if ((amount & 2048) == 0 && animId == 45 && GameCanvas.castLine(posX, posY, source.posX, source.posY, 1, 55, hitPoint) && GameCanvas.approxDistance(hitPoint[0] - posX, hitPoint[1] - posY) < 30) {
          nextAnim = 45;
          GameCanvas.addEffect(0, (short) hitPoint[0], (short) hitPoint[1], 512);
        } else {
          GameCanvas.addEffect(0, posX, (short) (posY - 16), 0);
          // A unit still idle when hit takes double damage: 20 becomes 40.
          if (prevState == 0) {
            damage <<= 1;
          }

          hp -= damage;
          if (hp <= 0) {
            if ((tmpId = stats[8]) >= 0 && (tmpId & 1024) != 1024 && GameCanvas.entities[tmpId].kind == 16) {
              this.aimAt(this, GameCanvas.entities[tmpId], false, 0, 0);
            }

            state = 17;
            units.addElement(this);
            targetLock = 1;
            GameCanvas.levelStats[2]++;
            GameCanvas.markArea(posX, posY, posX, posY, 8, true);
            alertTicks = 0;
            if ((amount & 256) != 0) {
              GameCanvas.levelStats[5]++;
              GameCanvas.addEffect(3, (short) 13, (short) 194, 2048);
              nextAnim = 588;
            } else if ((amount & 512) != 0) {
              if (prevState == 0) {
                GameCanvas.levelStats[4]++;
              } else {
                GameCanvas.levelStats[3]++;
              }

              GameCanvas.addEffect(3, (short) 13, (short) 194, 2304);
              nextAnim = 586;
            } else {
              GameCanvas.levelStats[3]++;
              nextAnim = 584;
            }

            // Class 32 scans down by tileSize while the tile is solid (mask 63 >= 1); update then
            // slides the body there in steps of one sixth of the distance.
            if ((stats[15] & 112) == 32) {
              flags |= 512;
              targetY = posY;

              while (GameCanvas.getTile(posX, targetY, true, 63) >= 1) {
                targetY += GameCanvas.tileSize;
              }

              slideStep = (targetY - posY) / 6;
            }

            if ((amount & 2048) == 0) {
              GameCanvas.playTrack(1);
            }

            if (stats[7] == 3) {
              GameCanvas.endLevel(this, 1);
            }
          } else {
            nextAnim = 20;
          }

        }
      }
    }
  }

  /**
   * Returns true when a shot is fired, or while the attack animation is still playing. A null
   * target with a blocked line is aimed at the obstacle. At the shot limit, the unit starts
   * reloading, idles and returns false.
   */
  public final boolean tryFire(Entity target, int tx, int ty) {
    short attackAnim = statTable[typeIndex][2];
    int damage = statTable[typeIndex][3];
    short aimTimerMax = statTable[typeIndex][4];
    short shotLimit = statTable[typeIndex][6];
    if (target != null) {
      tx = target.posX;
      ty = target.posY;
      if (target.kind == 2 && GameCanvas.loneFollower != target) {
        blockState = 0;
      }
    } else if (GameCanvas.castLine(posX, posY, tx, ty, 6, 55, hitPoint)) {
      tx = hitPoint[0];
      ty = hitPoint[1];
    }

    if (shotCount == shotLimit) {
      if (reloadTicks == -1) {
        reloadTicks = 0;
      }

      animId = 5;
      this.setAnimation(animId, dir);
      return false;
    } else {
      // A running attack animation must finish before the shot is counted and the next one can
      // start.
      if (animId == attackAnim) {
        if (!finished) {
          return true;
        }

        ++shotCount;
      }

      dir = GameCanvas.directionCode(8, tx - posX, ty - posY);
      if (aimTimer > aimTimerMax) {
        aimTimer = aimTimerMax;
      }

      // aimTimer, clamped to the type maximum, counts down each call; the unit fires when it goes
      // below 0.
      if (--aimTimer < 0) {
        aimTimer = aimTimerMax;
        animId = attackAnim;
        int diff;
        if (typeIndex == 0) {
          this.attackAt(dir, (short) tx, (short) ty, id, (byte) 2, false);
        } else {
          if (typeIndex == 5) {
            this.attackAt(dir, (short) tx, (short) ty, id, (byte) 0, false);
            return false;
          }

          // Types 1, 3 and 6 deal 5/2 damage when facing the same way as a follower, within one
          // step, and followMode is off: 20 becomes 50.
          if (target != null && target.kind == 2 && !Follower.followMode && (typeIndex == 1 || typeIndex == 3 || typeIndex == 6) && ((diff = Math.abs(target.dir - dir)) == 0 || diff == 1 || diff == 7)) {
            damage = damage * 5 / 2;
          }

          shotPattern = hitPattern;
          if (target != null && target.kind == 2 && (((Follower) target).phase == 5 || ((Follower) target).phase == 4) && GameCanvas.castLine(posX, posY, target.posX, target.posY, 1, 63, hitPoint)) {
            damage >>= 1;
            shotPattern = sureHitPattern;
          }

          if (patternIndex >= shotPattern.length) {
            patternIndex = 0;
          }

          if (typeIndex == 6 && firstAttack) {
            damage = 0;
            firstAttack = false;
          }

          if ((typeIndex == 1 || typeIndex == 3) && shotPattern[patternIndex++] == 0) {
            damage = 0;
          }

          if (target != null) {
            target.takeDamage(this, damage);
          } else {
            GameCanvas.addEffect(0, (short) tx, (short) ty, 512);
          }

          GameCanvas.addEffect(2, (short) (tx - posX), (short) (ty - posY), (posX << 16) + posY - 16);
          GameCanvas.playTrack(-1);
          addRecent(this);
          return true;
        }
      } else {
        animId = 5;
        if (target == null) {
          return false;
        }

        // Type 2 units record an aim marker while aimTimer is below 30: a covered target resets
        // the timer to 30. Otherwise the marker moves half of the gap toward the target, with
        // halves over 8 raised to 15: a gap of 40 gives 15, and a gap of 6 gives 3.
        if (typeIndex == 2 && aimTimer < 30) {
          if (((Follower) target).isCoveredFrom(GameCanvas.directionCode(8, posX - target.posX, posY - target.posY))) {
            aimTimer = 30;
          } else if (aimCount < 6) {
            offsetX = target.posX - targetX;
            offsetY = target.posY - targetY;
            if (offsetX != 0 || offsetY != 0) {
              absX = offsetX < 0 ? -offsetX : offsetX;
              absY = offsetY < 0 ? -offsetY : offsetY;
              if ((absX < absY ? absY : absX) > 20) {
                ++aimTimer;
              }

              if (absX > 1) {
                absX >>= 1;
              }

              if (absY > 1) {
                absY >>= 1;
              }

              if (absX > 8) {
                absX = 15;
              }

              if (absY > 8) {
                absY = 15;
              }

              if (offsetX < 0) {
                offsetX = -absX;
              } else {
                offsetX = absX;
              }

              if (offsetY < 0) {
                offsetY = -absY;
              } else {
                offsetY = absY;
              }

              targetX += offsetX;
              targetY += offsetY;
            }

            aimX[aimCount] = (short) targetX;
            aimY[aimCount] = (short) (targetY - 16);
            // Late in the aim, a moving target farther than 20 px adds 1 to the timer when the
            // headings differ by a non-multiple of 90 degrees, plus 1 more for an odd difference,
            // and distance over 80 adds another. The timer is capped at 30 and stored as the
            // marker radius.
            if (aimTimer > 12) {
              offsetX = target.posX - posX;
              offsetY = target.posY - posY;
              absX = offsetX < 0 ? -offsetX : offsetX;
              absY = offsetY < 0 ? -offsetY : offsetY;
              int maxAbs;
              if ((maxAbs = absX < absY ? absY : absX) > 20 && (target.velX != 0 || target.velY != 0)) {
                byte turn;
                if (((turn = (byte) (target.dir - dir + 8 & 7)) & 3) != 0) {
                  ++aimTimer;
                  if ((turn & 1) != 0) {
                    ++aimTimer;
                  }
                }

                if (maxAbs > 80) {
                  ++aimTimer;
                }
              }
            }

            if (aimTimer > 30) {
              aimTimer = 30;
            }

            aimRadii[aimCount] = (short) aimTimer;
            ++aimCount;
          }
        }
      }

      return false;
    }
  }

  /**
   * Even frames write list A and odd frames list B; entries beyond 10 are dropped, and the same
   * entity can appear more than once.
   */
  public static final void addRecent(Entity unit) {
    if ((GameCanvas.frameCounter & 1) == 0) {
      if (recentACount < 10) {
        recentA[recentACount++] = unit;
      }
    } else if (recentBCount < 10) {
      recentB[recentBCount++] = unit;
    }

  }

  public final void showAt(int code, int step, int x, int y) {
    super.showAt(code, step, x, y);
    // animCodes 70 and 71 place the unit already dead, in its final state 18, and it is added to
    // units only once.
    if (animCode == 70 || animCode == 71) {
      hp = 0;
      state = 18;
      animId = 582;
      flags |= 16777216;
      if (!units.contains(this)) {
        units.addElement(this);
      }

      targetLock = 1;
    }

  }
}
