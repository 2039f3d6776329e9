import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Entity[] sprites;
    public static Entity doorSprite;
    public static Entity focusActor;
    public static Entity activeActor;
    public static byte facing;
    public static Follower player = null;
    public static int mapWidth, mapHeight;
    public static byte[] mapData;
    public static int tileSize, tileShift;
    public static short[][] levelCells;
    public static byte[] actionBytes;
    public static byte[][] frameData;
    public static short[] edgeFrom, edgeTo;
    public static byte[] actorTypes, actorStats;
    public static byte[][] animData;
    public static short[] viewBounds = new short[4];
    public static Vector activeSprites2 = new Vector(8);
    public static Entity current;
    public static short[] actorHomeX, actorHomeY;
    public static Entity[][] spriteGrid;
    public static Entity[] spriteSlots;
    public static short[] itemCounts;
    public static short selectedIndex = -1;
    public static boolean advancePending;
    public static int frameCounter2;
    public static byte screenMode = 8;
    public static boolean animating = false;
    public static boolean isRunning = true;
    public static int frameTick;
    public static int bufferWidth;
    public static int cameraX3;
    public static boolean flashPending;
    public static int textPos;
    public static short[] cooldownTimers;
    public static int hintLimit;
    public Display display;
    public static long lastFrameTime;
    public static byte[][] dialogText;
    public static byte[][] dialogOptions;
    public static int lastDelay;
    public static int mapScrollY;
    public static byte[] flagBytes;
    public static boolean[] routeQueued;
    public static boolean[] blocked;
    public static byte[] parentNodes;
    public static byte[] rotationOrderA, rotationOrderB, rotationOrderC, rotationOrderD;
    public static short lastKey;
    public static short playerWorldY;
    public static short cameraTargetX;
    public static short cameraTargetY;
    public static byte playerFacing;
    public static int deltaX, deltaY;
    public static int kills;
    public static int routeTail;
    public static byte[] keyPressBuffer;
    public static int lastTouchX;
    public static int listOffset;
    public static int bonusPoints;
    public static int[] blockerMap;
    public static Player[] players;
    public static int activeSound;
    public static int actionFlags;
    public static boolean clicked;
    public static boolean isNetworkBusy;
    public static int menuIndex;

    // gathers the entities near the view, picks the cursor's hover target and
    // links the visible ones into one draw-ordered list
    public static final void collectVisible() {
        int rowStart;
        if ((rowStart = (viewBounds[1] - 100) / 96) < 0) {
            rowStart = 0;
        }
        int colStart;
        if ((colStart = (viewBounds[0] - 100) / 96) < 0) {
            colStart = 0;
        }
        int slot = 0;
        int headPlain = -1;
        int tailPlain = -1;
        int headGroup40 = -1;
        int tailGroup40 = -1;
        int headGroup80 = -1;
        int tailGroup80 = -1;
        int headGroup1M = -1;
        int tailGroup1M = -1;
        Follower.hoverTarget = null;
        Follower.scanMode = 1;
        for (; rowStart < actorHomeY.length && actorHomeY[rowStart] <= viewBounds[3] + 100; rowStart++) {
            for (int col = colStart; col < actorHomeX.length && actorHomeX[col] <= viewBounds[2] + 100; col++) {
                Entity ent = spriteGrid[rowStart][col];
                while (ent != null) {
                    Entity ent2 = ent;
                    ent = ent.nextInCell;
                    if (ent2.kind != 22) {
                        if (ent2.kind == 21) {
                            if ((ent2.flags & 16) == 16 && Follower.leader != null
                                    && containsPoint(ent2.getBounds(), Follower.leader.x, Follower.leader.y)) {
                                ent2.setTriggered(true);
                            }
                        } else if (ent2.kind == 11) {
                            try {
                                boolean se;
                                if (frameCounter2 != 0) {
                                    se = false;
                                } else if (advancePending) {
                                    se = false;
                                } else if (0 != facing) {
                                    se = false;
                                } else if (Follower.leader != null && (ent2.flags & 16) == 16) {
                                    se = containsPoint(ent2.getBounds(), Follower.leader.x, Follower.leader.y);
                                } else {
                                    se = false;
                                }
                                if (se) {
                                    ent2.runAction(5, ent2.actions);
                                    ent2.runAction(1, ent2.actions);
                                    ent2.runAction(3, ent2.actions);
                                    ent2.runAction(2, ent2.actions);
                                    ent2.runAction(9, ent2.actions);
                                    ent2.runAction(4, ent2.actions);
                                    if (ent2.stats[7] == 1) {
                                        Follower.onPickup();
                                    }
                                    ent2.setTriggered(true);
                                    ent2.remove();
                                }
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                        if ((ent2.flags & 512) != 0) {
                            int canTarget = ent2.cooldown == 0 && (ent2.flags & 1024) == 1024 && !Follower.inputLocked ? 1 : 0;
                            if (Follower.leader != null && canTarget != 0 && ent2.kind != 2
                                    && getTile(Follower.cursor.x, Follower.cursor.y, true, 32) == 0) {
                                if (ent2.kind == 0) {
                                    Unit unit = (Unit) ent2;
                                    if (Follower.cursor.isNear(ent2.x, ent2.y - 16, 30)) {
                                        if (0 != (Follower.leader.flags & 0x80000)) {
                                            Follower.cursor.x += (unit.x - Follower.cursor.x) / 3;
                                            Follower.cursor.y += (unit.y - 16 - Follower.cursor.y) / 3;
                                        } else {
                                            Follower.cursorHit = true;
                                        }
                                    }
                                    unit.highlight();
                                } else if (Follower.hoverTarget == null && (Follower.commandMode != 2 || ent2.kind == 17)
                                        && containsPoint(ent2.getBounds(), Follower.cursor.x, Follower.cursor.y)) {
                                    Follower.hoverTarget = ent2;
                                    if (0 != (Follower.leader.flags & 0x80000) && ent2.kind != 12) {
                                        Follower.cursorHit = true;
                                    }
                                }
                                if (Follower.commandMode == 3 && lineBlocked(Follower.leader.x, Follower.leader.y,
                                        Follower.cursor.x, Follower.cursor.y, 6, 55, blockerMap)) {
                                    Follower.hoverTarget = null;
                                }
                            }
                            spriteSlots[slot] = ent2;
                            if ((ent2.flags & 64) != 0) {
                                if (headGroup40 < 0) {
                                    headGroup40 = slot;
                                    tailGroup40 = slot;
                                    itemCounts[slot] = -1;
                                } else {
                                    itemCounts[slot] = (short) headGroup40;
                                    headGroup40 = slot;
                                }
                            } else if ((ent2.flags & 128) != 0) {
                                if (tailGroup80 < 0) {
                                    headGroup80 = slot;
                                    tailGroup80 = slot;
                                    itemCounts[slot] = -1;
                                } else {
                                    itemCounts[slot] = -1;
                                    itemCounts[tailGroup80] = (short) slot;
                                    tailGroup80 = slot;
                                }
                            } else if ((ent2.flags & 0x1000000) != 0) {
                                if (tailGroup1M < 0) {
                                    headGroup1M = slot;
                                    tailGroup1M = slot;
                                    itemCounts[slot] = -1;
                                } else {
                                    itemCounts[slot] = -1;
                                    itemCounts[tailGroup1M] = (short) slot;
                                    tailGroup1M = slot;
                                }
                            } else if (headPlain < 0) {
                                itemCounts[slot] = -1;
                                headPlain = slot;
                                tailPlain = slot;
                            } else {
                                int prev = -1;
                                int cur = headPlain;
                                // kinds 2 and 7 sort as if standing 2 px higher
                                int checkY = ent2.y;
                                if (ent2.kind == 2 || ent2.kind == 7) {
                                    checkY -= 2;
                                }
                                while (cur >= 0 && checkY >= spriteSlots[cur].y) {
                                    prev = cur;
                                    cur = itemCounts[cur];
                                }
                                itemCounts[slot] = (short) cur;
                                if (prev < 0) {
                                    headPlain = slot;
                                } else {
                                    itemCounts[prev] = (short) slot;
                                }
                                if (cur < 0) {
                                    tailPlain = slot;
                                }
                            }
                            slot++;
                        }
                    }
                }
            }
        }
        selectedIndex = -1;
        int prev = -1;
        // chain the four lists so iterating itemCounts walks them in draw order
        if (headGroup40 != -1) {
            selectedIndex = (short) headGroup40;
            prev = tailGroup40;
            itemCounts[prev] = (short) headGroup1M;
        }
        if (headGroup1M != -1) {
            if (selectedIndex == -1) {
                selectedIndex = (short) headGroup1M;
            }
            prev = tailGroup1M;
            itemCounts[prev] = (short) headPlain;
        } else if (selectedIndex != -1) {
            itemCounts[prev] = (short) headPlain;
        }
        if (headPlain != -1) {
            if (selectedIndex == -1) {
                selectedIndex = (short) headPlain;
            }
            itemCounts[tailPlain] = (short) headGroup80;
        } else if (selectedIndex != -1) {
            itemCounts[prev] = (short) headGroup80;
        }
        if (headGroup80 != -1 && selectedIndex == -1) {
            selectedIndex = (short) headGroup80;
        }
        Follower.cursor.flags &= -4194305;
        short cursorX = Follower.cursor.x;
        int checkY = Follower.cursor.y;
        if (1 == getTile(cursorX, checkY, true, 55)) {
            if (Follower.hoverTarget != null && Follower.hoverTarget.kind == 0) {
                Follower.cursor.state = 1;
                Follower.cursor.flags |= 0x400000;
                Follower.cursor.setFrame(1, 0);
                Follower.hoverTarget = null;
                return;
            }
            checkY -= tileSize;
        }
        if (getTile(cursorX, checkY, true, 32) != 0) {
            Follower.cursor.state = 1;
            Follower.cursor.flags |= 0x400000;
            Follower.cursor.setFrame(1, 0);
            Follower.hoverTarget = null;
        }
    }

    public static final void alertNearby(Entity source) {
        int range;
        source.flags |= 0x80;
        int mask;
        if (source.stats[1] == 1) {
            mask = 1024;
            range = 200;
        } else {
            mask = 2303;
            range = 50;
        }
        cooldownTimers[0] = (short) (source.x - 150);
        cooldownTimers[2] = (short) (source.x + 150);
        cooldownTimers[1] = (short) (source.y - 150);
        cooldownTimers[3] = (short) (source.y + 150);
        int rowStart;
        if ((rowStart = cooldownTimers[1] / 96) < 0) {
            rowStart = 0;
        }
        int colStart;
        if ((colStart = cooldownTimers[0] / 96) < 0) {
            colStart = 0;
        }
        for (; rowStart < actorHomeY.length && actorHomeY[rowStart] <= cooldownTimers[3]; rowStart++) {
            for (int col = colStart; col < actorHomeX.length && actorHomeX[col] <= cooldownTimers[2]; col++) {
                Entity ent = spriteGrid[rowStart][col];
                while (ent != null) {
                    Entity other = ent;
                    ent = ent.nextInCell;
                    if ((other.flags & 8) != 0) {
                        int dx = other.x - source.x;
                        int dy = other.y - source.y;
                        if (other.kind == 2 || other.kind == 0) {
                            dy -= 16;
                        }
                        int dist;
                        if ((dist = approxDistance(dx, dy)) < range) {
                            if (!lineBlocked(source.x, source.y, other.x, other.y, 6, 55, blockerMap)) {
                                if (other.kind == 14 && mask != 1024) {
                                    other.stats[5] = -1;
                                } else {
                                    if (source.stats[1] == 0) {
                                        int canMove = 1;
                                        if (other.kind == 2 && ((Follower) other).isStopped) {
                                            canMove = 0;
                                        }
                                        if (canMove != 0 && (!isFlagSet(0) || other.kind != 2)) {
                                            other.turnTo(directionCode(8, dx, dy), 32);
                                        }
                                    }
                                    other.onAlerted(source, mask);
                                }
                            }
                        }
                        if (dist < 150 && other.health > 0 && other.kind == 0 && (other.flags & 8) == 8) {
                            other.trigger(9, other.actions, other.actions);
                        }
                    }
                }
            }
        }
    }

    public final void hideNotify() {
        animating = true;
        actionFlags = 0;
        if (screenMode == 0) {
            hintLimit = -1;
            restartStage();
            return;
        }
        if (activeSound >= 0 && players[activeSound] != null
                && players[activeSound].getState() == 0) {
            hintLimit = activeSound;
        }
        stopMusic();
    }

    public final void showNotify() {
        if (screenMode == 9) {
            isNetworkBusy = true;
            menuIndex = 0;
        }
        animating = false;
        clicked = false;
        actionFlags = 0;
    }

    public final void show() {
        System.gc();
        display = Display.getDisplay(CMIDlet.instance);
        display.setCurrent(this);
    }

    public static final void exit() {
        saveGame();
        CMIDlet.instance.destroyApp(true);
    }

    public final void run() {
        if (!animating) {
            if (isRunning) {
                try {
                    // frame cap: wait until 66 ms have passed since the last frame
                    updateGame();
                    while (System.currentTimeMillis() - lastFrameTime < 66L) {
                        Thread.yield();
                    }
                    lastFrameTime = System.currentTimeMillis();
                } catch (Exception ex) {
                }
                repaint();
                return;
            }
            exit();
        }
    }

    // breadth-first search from the next queued node: stores hop counts and the
    // first edge towards every node, and queues newly seen neighbours
    private static void computeRoutes() {
        if (mapScrollY < lastDelay) {
            byte start = flagBytes[mapScrollY];
            for (byte t = 0; t < levelCells.length; t++) {
                blocked[t] = false;
                dialogText[start][t] = -1;
                if (start == t) {
                    dialogOptions[start][t] = 0;
                } else {
                    // 127 marks a node not reached
                    dialogOptions[start][t] = Byte.MAX_VALUE;
                }
            }
            kills = 0;
            routeTail = 0;
            blocked[start] = true;
            routeQueued[start] = true;
            for (byte t = 0; t < actionBytes[start]; t++) {
                byte nodeId = frameData[start][t];
                byte other;
                if (actorTypes[nodeId] != start) {
                    other = actorTypes[nodeId];
                } else {
                    other = actorStats[nodeId];
                }
                parentNodes[routeTail++] = other;
                blocked[other] = true;
                dialogOptions[start][other] = 1;
                dialogText[start][other] = nodeId;
                if (!routeQueued[other]) {
                    flagBytes[lastDelay++] = other;
                    routeQueued[other] = true;
                }
            }
            while (kills < routeTail) {
                byte cur = parentNodes[kills++];
                for (byte edge = 0; edge < actionBytes[cur]; edge++) {
                    byte to = frameData[cur][edge];
                    byte step;
                    if (actorTypes[to] != cur) {
                        step = actorTypes[to];
                    } else {
                        step = actorStats[to];
                    }
                    if (!blocked[step]) {
                        parentNodes[routeTail++] = step;
                        blocked[step] = true;
                        dialogOptions[start][step] = (byte) (dialogOptions[start][cur] + 1);
                        dialogText[start][step] = dialogText[start][cur];
                    }
                }
            }
            mapScrollY++;
        }
    }

    public static final int findStep(Entity lc, int x, int y, byte[] targets) {
        byte targetA;
        byte targetB;
        if (targets == null) {
            targetA = -1;
            targetB = -1;
        } else {
            targetA = targets[0];
            targetB = targets[1];
        }
        if (getTile(x, y, true, 23) > 1) {
            return -1;
        }
        short bestDist = 127;
        short bestNode = -1;
        for (int n = 0; n < lc.routeNodes.length; n++) {
            if (lc.routeNodes[n] >= 0) {
                short nd;
                if (targetA >= 0 && (nd = (short) dialogOptions[lc.routeNodes[n]][targetA]) < bestDist) {
                    bestDist = nd;
                    bestNode = (short) dialogText[lc.routeNodes[n]][targetA];
                }
                short nd2;
                if (targetB >= 0 && (nd2 = (short) dialogOptions[lc.routeNodes[n]][targetB]) < bestDist) {
                    bestDist = nd2;
                    bestNode = (short) dialogText[lc.routeNodes[n]][targetB];
                }
            }
        }
        if (bestDist == 127) {
            return -1;
        }
        short ownX = lc.x;
        short ownY = lc.y;
        if (bestDist > 0) {
            x = edgeFrom[bestNode];
            y = edgeTo[bestNode];
        }
        deltaX = x - ownX;
        deltaY = y - ownY;
        playerFacing = directionCode(8, deltaX, deltaY);
        cameraTargetY = (short) (x >> tileShift);
        cameraTargetX = (short) (y >> tileShift);
        if (cameraTargetY < 0) {
            return -1;
        }
        if (cameraTargetY > mapWidth - 1) {
            return -1;
        }
        if (cameraTargetX < 0) {
            return -1;
        }
        if (cameraTargetX > mapHeight - 1) {
            return -1;
        }
        playerWorldY = (short) (ownX >> tileShift);
        lastKey = (short) (ownY >> tileShift);
        if (cameraTargetY == playerWorldY && cameraTargetX == lastKey) {
            return playerFacing;
        }
        if (getTile(cameraTargetY, cameraTargetX, false, 23) > 1) {
            return -1;
        }
        if (lc.kind == 2 ? !((Follower) lc).indicator.isSolid : !lc.isSolid) {
            if ((lc.flags & 0x2000000) == 0) {
                if (lc.kind == 2) {
                    if (((Follower) lc).indicator.steps < 5) {
                        return ((Follower) lc).indicator.lastStep;
                    }
                } else if (lc.kind == 0 && lc.steps < 5) {
                    return lc.lastStep;
                }
            } else {
                lc.flags &= -33554433;
            }
        }
        int diagonal = playerWorldY != cameraTargetY && lastKey != cameraTargetX && (playerFacing & 1) == 0
                ? 1 : 0;
        byte[] dirs;
        if (isHeadingPositive(playerFacing + 2 & 7, deltaX, deltaY)) {
            dirs = diagonal != 0 ? rotationOrderC : rotationOrderA;
        } else {
            dirs = diagonal != 0 ? rotationOrderD : rotationOrderB;
        }
        int maxCost;
        if (lc.kind == 2) {
            maxCost = 55;
        } else {
            maxCost = 31;
        }
        int blockedFirst = 0;
        int length = dirs.length;
        int wallHit = 0;
        short wallX = -1;
        short wallY = -1;
        for (int k = 0; k < length; k++) {
            if (k > 2 && wallHit != 0) {
                mapData[wallY * mapWidth + wallX] = (byte) (128 | mapData[wallY * mapWidth + wallX]);
                return -1;
            }
            int dir = playerFacing + dirs[k] & 7;
            cameraTargetY = (short) (playerWorldY + Entity.dirDx[dir]);
            cameraTargetX = (short) (lastKey + Entity.dirDy[dir]);
            if (k == 0) {
                byte cost;
                blockedFirst = (cost = getTile(cameraTargetY, cameraTargetX, false, maxCost)) > 1 ? 1 : 0;
                if (lc.kind == 0 && 0 != (cost & 8)) {
                    wallHit = 1;
                    wallX = cameraTargetY;
                    wallY = cameraTargetX;
                }
            }
            if (lc.lastDirection == -1 || lc.lastDirection != dir) {
                if (k == 0) {
                    if ((playerFacing & 1) == 0 && blockedFirst == 0) {
                        return playerFacing;
                    }
                } else {
                    byte cost;
                    if ((cost = getTile(cameraTargetY, cameraTargetX, false, maxCost)) <= 1) {
                        if (k >= 3) {
                            return (byte) dir;
                        }
                        if (blockedFirst == 0) {
                            if (playerFacing == lc.lastDirection) {
                                return dir;
                            }
                            return playerFacing;
                        }
                        short sx = (short) (playerWorldY + Entity.dirDx[playerFacing + dirs[k + (diagonal != 0 ? 1 : 2)] & 7]);
                        short sy = (short) (lastKey + Entity.dirDy[playerFacing + dirs[k + (diagonal != 0 ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getTile(sx, sy, false, maxCost) < 1) {
                            return (byte) dir;
                        }
                    } else if (lc.kind == 0 && 0 != (cost & 8)) {
                        wallHit = 1;
                        wallX = cameraTargetY;
                        wallY = cameraTargetX;
                    }
                }
            }
        }
        return -1;
    }

    // clears (set == true) or sets the given bits in the collision map for a rectangle in pixels
    public static final void markRect(short[] rect, int bit, boolean set) {
        // inset by 4 px on every side
        markArea(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, bit, set);
    }

    public static final void markArea(int x1, int y1, int x2, int y2, int mask, boolean set) {
        int c1 = x1 >> tileShift;
        int r1 = y1 >> tileShift;
        int c2 = x2 >> tileShift;
        int r2 = y2 >> tileShift;
        int idx = mapWidth * r1 + c1;
        int startC = c1;
        if (set) {
            mask ^= -1;
        }
        for (; r1 <= r2; r1++) {
            int p = idx;
            for (int cc = startC; cc <= c2; cc++, p++) {
                if (cc >= 0 && cc < mapWidth && r1 >= 0 && r1 < mapHeight) {
                    if (set) {
                        mapData[p] &= mask;
                    } else {
                        mapData[p] |= mask;
                    }
                }
            }
            idx += mapWidth;
        }
    }

    public static final byte getTile(int x, int y, boolean toTile, int mask) {
        if (toTile) {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return (byte) (mapData[y * mapWidth + x] & mask);
        }
        return 7;
    }

    public static final byte[] pickTargets(int x, int y, byte[] pair) {
        byte first;
        byte second;
        if (pair == null) {
            first = -1;
            second = -1;
        } else {
            first = pair[0];
            second = pair[1];
        }
        keyPressBuffer[0] = first;
        keyPressBuffer[1] = second;
        if (second >= 0) {
            if (!containsPoint(levelCells[second], x, y)) {
                keyPressBuffer[1] = -1;
            } else if (!containsPoint(levelCells[first], x, y)) {
                keyPressBuffer[0] = second;
                keyPressBuffer[1] = -1;
            }
        } else if (first >= 0) {
            for (int i = 0; i < actionBytes[first]; i++) {
                byte t;
                if (first != actorTypes[frameData[first][i]]) {
                    t = actorTypes[frameData[first][i]];
                } else {
                    t = actorStats[frameData[first][i]];
                }
                if (containsPoint(levelCells[t], x, y)) {
                    if (containsPoint(levelCells[first], x, y)) {
                        keyPressBuffer[1] = t;
                        return keyPressBuffer;
                    }
                    keyPressBuffer[0] = t;
                    return keyPressBuffer;
                }
            }
        } else {
            int n = 0;
            for (byte t = 0; t < levelCells.length; t++) {
                if (containsPoint(levelCells[t], x, y)) {
                    keyPressBuffer[n++] = t;
                    if (n >= 2) {
                        break;
                    }
                }
            }
        }
        return keyPressBuffer;
    }
}
