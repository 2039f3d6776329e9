import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

   public static Entity[] sprites;
   public static Entity playerSprite;
   public static Entity activeSprites;
   public static Entity heroActor;
   public static Entity cursor;
   public static Entity doorSprite;
   public static Entity activeActor;
   public static int frameCounter = 0;
   public static byte facing;
   public static int entityCount;
   public static Entity[] entities;
   public static Follower player = null;
   public static Entity currentActor = null;
   public static int mapWidth;
   public static int mapHeight;
   public static byte[] mapData;
   public static int tileSize;
   public static short[][] levelCells;
   public static byte[] actionBytes;
   public static byte[][] frameData;
   public static short[] edgeFrom;
   public static short[] edgeTo;
   public static byte[] actorTypes;
   public static byte[] actorStats;
   public static byte[][] animData;
   public static int cameraX2;
   public static int cameraY;
   public static short maxCameraX;
   public static short maxCameraY;
   // Visible area: left, top, right, bottom.
   public static short[] inventorySlots = new short[4];
   public static Vector activeEntities = new Vector(24);
   public static Vector activeSprites2 = new Vector(8);
   public static Entity current;
   public static Entity activeSprite;
   public static short[] actorHomeX;
   public static short[] actorHomeY;
   public static Entity[][] spriteGrid;
   public static Entity[] spriteSlots;
   public static short[] itemCounts;
   public static short selectedIndex = -1;
   public static boolean advancePending;
   public static int frameCounter2;
   public static byte screenMode = 8;
   public static int[] bestScores;
   public static byte defaultMode;
   public static Image backBufferImage;
   public static Graphics backBufferGraphics;
   public static boolean animating = false;
   public static byte cursorDirection;
   public static boolean dirty;
   public static Graphics backGraphics;
   public static int frameTick;
   public static short[] imageIds;
   public static AnimatedSprite[] animations;
   public static short[][] frameTable;
   public static byte[][] spawnTable;
   public static int bufferWidth;
   public static int bufferHeight;
   public static byte[] mapBytes;
   public static int loadState;
   public static int cursorCol;
   public static boolean flashPending;
   public static int textPos;
   public static int animStep;
   public static int animOffset;
   public static boolean canMove;
   public static int eventTimer;
   public static int hintLimit;
   public static byte[][] dialogText;
   public static byte[][] dialogOptions;
   public static int lastDelay;
   public static int mapScrollY;
   public static byte[] flagBytes;
   public static boolean[] routeQueued;
   public static boolean[] blocked;
   public static byte[] parentNodes;
   public static short auxValue;
   public static int deltaX;
   public static int deltaY;
   public static int absDx;
   public static int absDy;
   public static int castTime;
   public static boolean dirty2;
   public static boolean isBossDefeated;
   private static int hudOffsetX;
   private static int hudOffsetY;
   private static int hudPanelWidth;
   private static int hudPanelHeight;
   private static int hudCursorX;
   private static int hudCursorY;
   private static int hudTextCount;
   public static boolean isGameOver;
   public static int[] timers;
   public static int lastTouchX;
   public static int lastTouchY;
   public static short[] actorSpeeds;
   public static short[] actorJumpPower;
   public static byte[] actorLives;
   public static int listOffset;
   public static int[] playerEffects;
   public static int[] enemyEffects;
   public static int[] itemEffects;
   public static int viewX;
   public static int viewY;
   public static int viewDepth;
   public static Image[][] actorImages;
   public static int bossHealth;
   public static boolean isInvincible;
   public static int[] actionParams;
   public static boolean clicked;
   public static int offsetX;
   public static int offsetY;

   public static final void initLevel() {
      cameraX2 = 0;
      cameraY = 0;
      canMove = true;
      eventTimer = 0;
      animStep = 0;
      animOffset = 0;
      setState((byte)0, 0);
      castTime = -1;

      for(int i = 1; i <= 9; ++i) {
         actionParams[i] = 0;
      }

      short cols = (short)((mapWidth * tileSize - 1) / 96 + 1);
      short rows = (short)((mapHeight * tileSize - 1) / 96 + 1);
      actorHomeX = new short[cols];
      actorHomeY = new short[rows];
      spriteGrid = new Entity[rows][cols];

      int index;
      for(index = 0; index < actorHomeX.length; ++index) {
         actorHomeX[index] = (short)(index * 96);
      }

      for(index = 0; index < actorHomeY.length; ++index) {
         actorHomeY[index] = (short)(index * 96);
      }

      spriteSlots = new Entity[60];
      itemCounts = new short[60];

      for(index = 0; index < entities.length; ++index) {
         if(entities[index] != null) {
            entities[index].reset(false);
         }
      }

      // Link the collected nodes into a chain; the one without a parent starts it.
      for(index = 0; index < activeSprites2.size(); ++index) {
         Entity node;
         short parent;
         if((parent = (node = (Entity)activeSprites2.elementAt(index)).props[8]) >= 0) {
            entities[parent].prevNode = node;
            node.nextNode = entities[parent];
         } else {
            activeSprite = node;
         }
      }

      activeSprites2.removeAllElements();
      activeSprites2.trimToSize();

      while(activeSprite.prevNode != null) {
         activeSprite = activeSprite.prevNode;
      }

      current = activeSprite;
      frameCounter2 = 3;
      deltaX = activeSprite.props[14];
      if(deltaX > 0) {
         timers[13] = deltaX;
      } else {
         timers[13] = 0;
      }

      timers[18] = 0;

      int count = levelCells.length;
      dialogText = new byte[count][count];
      dialogOptions = new byte[count][count];
      parentNodes = new byte[count];
      blocked = new boolean[count];
      flagBytes = new byte[count];
      routeQueued = new boolean[count];
      lastDelay = count;
      mapScrollY = 0;

      for(byte cell = 0; cell < count; ++cell) {
         flagBytes[cell] = cell;
         routeQueued[cell] = true;
      }

      bossHealth = 0;
      isInvincible = false;
      Follower.cursor.posX = (short)(Follower.leader.posX + 16 * Entity.dirX[Follower.leader.direction]);
      Follower.cursor.posY = (short)(Follower.leader.posY + 16 * Entity.dirY[Follower.leader.direction]);
      cameraX2 = (short)(Follower.cursor.posX - 88);
      cameraY = (short)(Follower.cursor.posY - 90);
      startSlide(Follower.leader.posX, Follower.leader.posY, 1);
      Follower.ammo[0] = activeSprite.props[2];
      Follower.ammo[1] = activeSprite.props[4];
      updateHud(2, 0, Follower.ammo[0]);
      updateHud(2, 1, Follower.ammo[1]);
      if(activeSprite.props[6] >= 0) {
         entities[activeSprite.props[6]].activate(1, 0, 0);
      }

      actionParams[10] = current.props[7];
      actionParams[11] = current.props[11];
      actionParams[12] = current.props[12];
      if(Follower.mode != 6 && Follower.mode != 7) {
         Follower.mode = 0;
      }

   }

   public static final void unloadLevel() {
      resetState();
      timers[15] = 0;
      timers[22] = -1;
      entities = (Entity[])null;
      animData = (byte[][])null;
      mapData = null;
      levelCells = (short[][])null;
      actionBytes = null;
      frameData = (byte[][])null;
      edgeFrom = null;
      edgeTo = null;
      actorTypes = null;
      actorStats = null;
      activeSprites2.removeAllElements();
      activeSprites2.trimToSize();
      current = null;
      activeSprite = null;
      actorHomeX = null;
      actorHomeY = null;
      spriteGrid = (Entity[][])null;
      spriteSlots = null;
      itemCounts = null;
      dialogText = (byte[][])null;
      dialogOptions = (byte[][])null;
      flagBytes = null;
      routeQueued = null;
      blocked = null;
      parentNodes = null;
      frameCounter = 0;
      Entity.totalCount = 0;
      Entity.liveCount = 0;
      Entity.eventCount = 0;
      Follower.target = null;
      Follower.selected = null;
      Unit.scratchPath[2] = -1;
      Unit.scratchState[2] = -1;
      Unit.recentACount = 0;
      Unit.recentBCount = 0;

      for(int index = 0; index < 10; ++index) {
         Unit.recentA[index] = null;
         Unit.recentB[index] = null;
      }

      Follower.cursor = null;
      Follower.marker = null;
      playerSprite = null;
      activeSprites = null;
      heroActor = null;
      cursor = null;
      doorSprite = null;
      sprites = null;
      Entity.imageCache = null;
      Entity.animTable = (byte[][])null;
      Entity.collisionTable = (byte[][])null;
      Entity.offsetTable = (byte[][])null;
      spawnTable = (byte[][])null;
      mapBytes = null;
      if(animations != null) {
         for(int index = 0; index < animations.length; ++index) {
            if(animations[index] != null) {
               animations[index].release();
               animations[index] = null;
            }
         }

         animations = null;
      }

      backBufferImage = null;
      backBufferGraphics = null;
      System.gc();
   }

   public static final void updateStage() {
      if(facing != 5) {
         if(Follower.chainLength <= 0) {
            enterLevel(Follower.leader, -1);
         } else {
            Entity cur;
            if(frameCounter2 == 3) {
               frameCounter2 = 0;
               advancePending = true;
            } else if(frameCounter2 == 2) {
               current = current.nextNode;
               if(current == null) {
                  return;
               }

               while(current.props[6] < 0) {
                  current = current.nextNode;
               }

               if(current != activeSprite) {
                  timers[18] = activeSprite.props[3];
               }

               timers[4] = 0;
               current.runAction(4, current.actionArg);
               if(castTime != 0) {
                  cur = current;

                  while(cur != null && cur.props[10] == 0) {
                     cur = cur.nextNode;
                  }

                  if(cur != null) {
                     timers[5] = cur.props[7];
                     short delay;
                     if((delay = cur.props[10]) < 0) {
                        delay = 20;
                     }

                     setState((byte)3, delay);
                  }
               }

               castTime = current.props[10];
               frameCounter2 = 0;
            } else if(advancePending) {
               advancePending = false;
               frameCounter2 = 2;

               short index;
               int state;
               for(index = current.props[6]; index >= 0; index = entities[index].props[6]) {
                  if((state = entities[index].status) == -1) {
                     enterLevel(entities[index], -1);
                     return;
                  }

                  if(state != 1) {
                     frameCounter2 = 0;
                  }
               }

               if(frameCounter2 == 2) {
                  if(current != activeSprite) {
                     current.runAction(1, current.actionArg);
                     current.runAction(2, current.actionArg);
                     current.runAction(3, current.actionArg);
                     current.runAction(5, current.actionArg);
                  }

                  if(current.nextNode == null) {
                     enterLevel(Follower.leader, 1);
                  }

               }
            }
         }
      }
   }

   public static final void enterLevel(Entity ent, int state) {
      if(ent != null) {
         lastTouchX = 0;
         lastTouchY = 0;
         startSlide(ent.posX, ent.posY, 4);
      }

      Follower.selected = null;
      Follower.needsUpdate = false;
      timers[15] = state == 1?1:2;
      frameCounter2 = state;
      dirty2 = false;
      isBossDefeated = false;
      onTrackEnd(0);
      if(state == 1) {
         actionParams[7] = Follower.chainLength;

         for(Follower follower = Follower.leader; follower != null && follower.score > 0; follower = follower.next) {
            actionParams[8] += follower.score;
         }

         updateScore();
         if(bestScores[defaultMode] < actionParams[9]) {
            bestScores[defaultMode] = actionParams[9];
            isBossDefeated = true;
         }

         cursorDirection = (byte)Math.max(cursorDirection, Math.min(defaultMode + 1, frameTick - 1));
         saveGame();
         playTrack(8);
         setState((byte)5, 20);
      } else if(state == -1) {
         playTrack(7);
         setState((byte)5, 50);
      }

      if(Follower.mode != 7) {
         Follower.mode = 0;
      }

      timers[6] = 0;
      timers[10] = 0;
      timers[2] = 0;
   }

   public static final void loadImages() {
      try {
         DataInputStream stream = openResource("/c");
         frameTick = readEntity(stream, 1);
         actorImages = new Image[frameTick][2];
         imageIds = new short[frameTick];

         for(int index = 0; index < frameTick; ++index) {
            imageIds[index] = (short)readEntity(stream, 1);
         }

         int tableCount;
         frameTable = new short[tableCount = readEntity(stream, 3)][];

         for(int row = 0; row < tableCount; ++row) {
            System.gc();
            int length = readEntity(stream, 3);
            frameTable[row] = new short[length];

            for(int col = 0; col < length; ++col) {
               frameTable[row][col] = (short)readEntity(stream, 1);
            }
         }

         stream.close();
      } catch (Exception ex) {
         // Unreadable data leaves the tables as far as they were read.
      }

   }

   public static final void advanceLevel() {
      onTrackEnd(0);
      if(current != null && current != activeSprite) {
         actionParams[10] = current.props[7];
      } else {
         actionParams[10] = 58;
      }

      timers[6] = 0;
      enterStage(4);
   }

   public static final void updateCamera() {
      if(activeActor != null) {
         cameraX2 = (short)(activeActor.posX - 88);
         cameraY = (short)(activeActor.posY - 90);
         if(!clicked) {
            if(cameraX2 < 0) {
               cameraX2 = 0;
            } else if(cameraX2 > maxCameraX) {
               cameraX2 = maxCameraX;
            }

            if(cameraY < 0) {
               cameraY = 0;
            } else if(cameraY > maxCameraY) {
               cameraY = maxCameraY;
            }
         }

         Follower.cursor.posX = (short)Math.max(cameraX2, Follower.cursor.posX);
         Follower.cursor.posX = (short)Math.min(Follower.cursor.posX, cameraX2 + 176);
         Follower.cursor.posY = (short)Math.max(cameraY, Follower.cursor.posY);
         Follower.cursor.posY = (short)Math.min(Follower.cursor.posY, cameraY + 180);
      } else if(lastTouchY < lastTouchX) {
         if(consumeKey(131072, true) || consumeKey(262656, true)) {
            lastTouchY = lastTouchX - 1;
            cameraX2 = (short)(actorSpeeds[lastTouchY] - 88);
            cameraY = (short)(actorJumpPower[lastTouchY] - 90);
            listOffset = -1;
            dirty = true;
         }

         if(timers[5] == 0) {
            timers[16] = actorLives[lastTouchY];
         }

         // Move towards the current path point, at most 20 pixels per axis.
         deltaX = actorSpeeds[lastTouchY] - 88 - cameraX2;
         deltaY = actorJumpPower[lastTouchY] - 90 - cameraY;
         absDx = Math.abs(deltaX);
         absDy = Math.abs(deltaY);
         if(absDx > 1) {
            absDx >>= 1;
         }

         if(absDy > 1) {
            absDy >>= 1;
         }

         if(absDx >= absDy) {
            if(absDx > 20) {
               absDy = 20 * absDy / absDx;
               absDx = 20;
            }
         } else if(absDy > 20) {
            absDx = 20 * absDx / absDy;
            absDy = 20;
         }

         if(deltaX < 0) {
            deltaX = -absDx;
         } else {
            deltaX = absDx;
         }

         if(deltaY < 0) {
            deltaY = -absDy;
         } else {
            deltaY = absDy;
         }

         setState((byte)4, 0);
         cameraX2 += deltaX;
         cameraY += deltaY;
         if(cameraX2 < 0) {
            cameraX2 = 0;
            deltaX = 0;
         } else if(cameraX2 > maxCameraX) {
            cameraX2 = maxCameraX;
            deltaX = 0;
         }

         if(cameraY < 0) {
            cameraY = 0;
            deltaY = 0;
         } else if(cameraY > maxCameraY) {
            cameraY = maxCameraY;
            deltaY = 0;
         }

         if(deltaX == 0 && deltaY == 0) {
            if(listOffset < 0) {
               if(lastTouchY == lastTouchX - 1) {
                  listOffset = 0;
               } else {
                  listOffset = 15;
               }
            }

            if(listOffset >= 0) {
               if(listOffset == 0) {
                  advancePath();
               }

               --listOffset;
            }
         }
      } else {
         lastTouchY = 0;
         lastTouchX = 0;
         if(hudTextCount >= 0) {
            hudOffsetX += hudCursorX;
            hudOffsetY += hudCursorY;
            hudPanelWidth -= hudCursorX;
            hudPanelHeight -= hudCursorY;
            --hudTextCount;
            if(hudTextCount == 0) {
               hudCursorX = hudPanelWidth / 2 << 1;
               hudCursorY = hudPanelHeight / 2 << 1;
            }
         }

         isGameOver = hudTextCount < 0;
         if(hudOffsetX != 0) {
            hudOffsetX += cameraX2;
            if(Follower.mode != 2) {
               hudOffsetX = Math.min(maxCameraX, hudOffsetX);
               hudOffsetX = Math.max(hudOffsetX, 0);
            }

            cameraX2 = (short)hudOffsetX;
            hudOffsetX = 0;
         }

         if(hudOffsetY != 0) {
            hudOffsetY += cameraY;
            if(Follower.mode != 2) {
               hudOffsetY = Math.min(maxCameraY, hudOffsetY);
               hudOffsetY = Math.max(hudOffsetY, 0);
            }

            cameraY = (short)hudOffsetY;
            hudOffsetY = 0;
         }
      }

      inventorySlots[0] = (short)cameraX2;
      inventorySlots[1] = (short)cameraY;
      inventorySlots[2] = (short)(cameraX2 + 176);
      inventorySlots[3] = (short)(cameraY + 180);
   }

   public static final void advancePath() {
      if(++lastTouchY >= lastTouchX) {
         setState((byte)0, 0);
         lastTouchY = 0;
         lastTouchX = 0;
      }

   }

   public static final void startSlide(int tx, int ty, int frames) {
      if(frameCounter2 != -1 && frames > 0) {
         hudPanelWidth = tx - cameraX2 - 88;
         hudPanelHeight = ty - cameraY - 90;
         hudTextCount = frames;
         hudCursorX = hudPanelWidth / hudTextCount / 2 << 1;
         hudCursorY = hudPanelHeight / hudTextCount / 2 << 1;
      }

   }

   public static final void clearTimers() {
      timers[3] = 0;
      timers[20] = 0;
   }

   public static final void pushPath(int pointX, int pointY, int marker) {
      if(facing != 5 && lastTouchX < 7) {
         int slot;
         if(lastTouchX == 0) {
            // The first point is the current view centre; the target follows it.
            deltaX = pointX;
            deltaY = pointY;
            pointX = cameraX2 + 88;
            pointY = cameraY + 90;
            slot = 0;
         } else {
            actorSpeeds[lastTouchX] = actorSpeeds[lastTouchX - 1];
            actorJumpPower[lastTouchX] = actorJumpPower[lastTouchX - 1];
            actorLives[lastTouchX] = actorLives[lastTouchX - 1];
            slot = lastTouchX - 1;
         }

         actorSpeeds[slot] = (short)pointX;
         actorJumpPower[slot] = (short)pointY;
         ++lastTouchX;
         if(lastTouchX == 1) {
            actorLives[slot] = -1;
            pushPath(deltaX, deltaY, marker);
         } else {
            actorLives[slot] = (byte)marker;
         }

      }
   }

   public static final void addEffect(int kind, short x, short y, int state) {
      int[] slots;
      if(kind == 0) {
         slots = playerEffects;
      } else if(kind == 3) {
         if(currentActor != null) {
            return;
         }

         slots = itemEffects;
      } else {
         slots = enemyEffects;
      }

      // Entry 0 counts the active effects; each effect takes x, y and a frame state (-1 when free).
      for(int index = 0; index < 10; ++index) {
         int base = index * 3;
         if(slots[base + 3] == -1) {
            slots[base + 1] = x;
            slots[base + 2] = y;
            slots[base + 3] = state;
            ++slots[0];
            return;
         }
      }

   }

   public static final void paintWorld(Graphics graphics) {
      if(clicked) {
         cameraX2 -= offsetX;
         cameraY -= offsetY;
      }

      viewX = cameraX2;
      viewY = cameraY;
      paintMap(graphics);
      if(!clicked) {
         graphics.setClip(0, 0, 176, 180);
         graphics.clipRect(0, 0, 176, 180);
      }

      for(short slot = selectedIndex; slot >= 0; slot = itemCounts[slot]) {
         spriteSlots[slot].draw(graphics);
      }

      if(Follower.needsUpdate && Follower.leader != null && Follower.leader.phase != 8) {
         if((Follower.marker.flags & 512) != 0) {
            Follower.marker.paint(graphics, false);
         }

         Follower.cursor.paint(graphics, false);
      }

      if(screenMode != 2) {
         drawScene(graphics);
      }

      clearTimers();
      if(flashPending) {
         timers[7] = 1;
         flashPending = false;
      }

   }

   public static final void drawEffects(int[] slots, Entity ent, int count, Graphics graphics, boolean flag) {
      if(slots[0] > 0) {
         for(int index = 0; index < count; ++index) {
            int base = index * 3;
            int x = slots[base + 1];
            int y = slots[base + 2];
            int state;
            if((state = slots[base + 3]) != -1) {
               ent.setFrame((state & 0xff00) >> 8, state & 0xff, x, y);
               ent.paint(graphics, flag);
               ent.update();
               ++slots[base + 3];
               if(ent.finished) {
                  slots[base + 3] = -1;
                  ent.finished = false;
                  --slots[0];
                  if(slots == itemEffects) {
                     flashPending = true;
                  }
               }
            }
         }
      }

   }

}
