import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Entity[] sprites;
	public static Entity playerSprite;
	public static Entity heroCandidate;
	public static Entity heroActor;
	public static Entity cursor;
	public static Entity doorSprite;
	public static Entity activeActor;
	public static byte facing;
	public static int entityCount;
	public static Follower player = null;
	public static Entity currentActor = null;
	public static int mapHeight;
	public static byte[] mapData;
	public static int tileSize;
	public static byte[] actorStats;
	public static int cameraX2;
	public static int cameraY;
	public static Vector itemVector = new Vector(20);
	public static Entity activeSprite;
	public static short[] actorHomeX;
	public static Entity[] spriteSlots;
	public static short selectedIndex = -1;
	public static byte screenMode = 8;
	public static AnimatedSprite[] dataPages;
	public static int frameCounter3 = 0;
	public static Image backBufferImage;
	public static boolean animating = false;
	public static byte[] frameIndexData;
	public static byte[] glyphDataAlt;
	public static short[] glyphOffsets;
	public static short[] glyphOffsetsAlt;
	public static byte blinkState;
	public static boolean flashPending;
	public static byte[] fallbackTiles;
	public static int textPos;
	public static byte[] hintTimer;
	public static short[] hintIds;
	public static int animStep;
	public static int animOffset;
	public static boolean canMove;
	public static int eventTimer;
	public static int hintLimit;
	public static int lastDelay;
	public static int deltaX;
	public static int kills;
	public static int[] timers;
	public static int listOffset;
	public static int[] playerEffects;
	public static int[] enemyEffects;
	public static int[] itemEffects;
	public static int cameraX;
	public static int bonusPoints;
	public static int comboCount;
	private static int decodeMode;
	public static byte[] buttonStates;
	public static int menuDepth;
	public static int currentMapIndex;

	public static final void drawScene(Graphics graphics) {
		if (Follower.leader == null || Follower.leader.phase != 8) {
			drawEffects(playerEffects, playerSprite, 10, graphics, false);
		}
		int stateId;
		if ((stateId = timers[13]) > 0) {
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			switch (stateId) {
			case 2:
				drawOverlay(graphics);
			}
		}
		graphics.setClip(0, 0, 176, 180);
		graphics.clipRect(0, 0, 176, 180);
		if (canMove && facing == 0) {
			animStep++;
			int idx;
			if ((idx = activeSprite.stats[11 + eventTimer]) >= 0) {
				int frameCount = 0;
				short[] offsets;
				if ((idx & 33792) != 0) {
					offsets = glyphOffsetsAlt;
					idx &= 1023;
				} else {
					offsets = glyphOffsets;
				}
				if (offsets != null) {
					frameCount = offsets[idx + 1] - offsets[idx];
				}
				if (++animStep % 6 == 0) {
					++animOffset;
					if (animOffset > frameCount) {
						animOffset = -10;
					} else if (0 == animOffset && ++eventTimer > 2) {
						canMove = false;
					}
				}
				if (canMove) {
					int drawOffset = animOffset;
					if (animOffset < 0)
						drawOffset = 400;
					int rowY = menuDepth == 5 ? 156 : 168;
					drawWrappedLine(graphics, idx, 0, drawOffset, 6, rowY + 1, 20, 0, 3);
					int markX = drawWrappedLine(graphics, idx, 0, drawOffset, 5, rowY, 20, 0, 0);
					if (animStep % 6 < 3) {
						graphics.setColor(16777215);
						graphics.fillRect(markX, rowY, 10, 12);
					}
				}
			} else {
				canMove = false;
			}
		}
		graphics.setClip(0, 0, 176, 180);
		graphics.clipRect(0, 0, 176, 180);
		for (int idx = 0; idx < Unit.pathCount; idx++) {
			short radius;
			if ((radius = Unit.pathDelays[idx]) > 0) {
				short half = Unit.pathDelays[idx];
				int px = Unit.pathX[idx] - cameraX - half;
				int py = Unit.pathY[idx] - bonusPoints - half;
				if (radius > 12) {
					graphics.setColor(65280);
					graphics.drawArc(px, py, half + half, half + half, 0, 360);
					graphics.drawLine(px, py + half, px + half + half, py + half);
					graphics.drawLine(px + half, py, px + half, py + half + half);
				} else {
					graphics.setColor(16711680);
					graphics.drawArc(px, py, half + half, half + half, 0, 360);
					int px2 = Unit.pathX[idx] - cameraX - 12;
					int py2 = Unit.pathY[idx] - bonusPoints - 12;
					graphics.drawLine(px2, py2 + 12, px2 + 12 + 12, py2 + 12);
					graphics.drawLine(px2 + 12, py2, px2 + 12, py2 + 12 + 12);
				}
			}
		}
		graphics.setClip(0, 0, 176, 180);
		graphics.clipRect(0, 0, 176, 180);
		graphics.setColor(-5583668);
		if (blinkState == 2) {
			blinkState = 5;
		} else {
			blinkState = 2;
		}
		if (enemyEffects[0] > 0) {
			for (int idx = 0; idx < 10; ++idx) {
				int base = idx * 3;
				if (enemyEffects[base + 3] == -1) {
					continue;
				}
				int dx = enemyEffects[base + 1];
				int dy = enemyEffects[base + 2];
				int ax = Math.abs(dx);
				int ay = Math.abs(dy);
				int absmin;
				int dist;
				// approximate vector length without a square root
				if ((dist = ax + ay - ((absmin = Math.min(ax, ay)) >> 1) - (absmin >> 2) + (absmin >> 3)) != 0) {
					if ((enemyEffects[base + 3] & ~2147483647) != 0) {
						if (2 == blinkState) {
							int sx = ((enemyEffects[base + 3] & 2147418112) >> 16) - cameraX + dx;
							int sy = (enemyEffects[base + 3] & 65535) - bonusPoints + dy;
							graphics.drawLine(sx, sy, sx + dx, sy + dy);
						}
					} else {
						int sx = dx * 20;
						int sy = dy * 20;
						int x1;
						int x2 = (x1 = ((enemyEffects[base + 3] & -65536) >> 16) + sx * blinkState / dist
								- cameraX) + sx / dist;
						int y1;
						int y2 = (y1 = (enemyEffects[base + 3] & 65535) + sy * blinkState / dist - bonusPoints)
								+ sy / dist;
						graphics.drawLine(x1, y1, x2, y2);
					}
				}
				--enemyEffects[0];
				enemyEffects[base + 3] = -1;
			}
		}
		if (timers[6] > 0 && facing <= 0) {
			doorSprite.showAt(24, 0, 88, 90);
			doorSprite.drawEntity(graphics, true);
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 38);
			graphics.fillRect(0, 0, 36, 180);
			graphics.fillRect(0, 141, 176, 39);
			graphics.fillRect(140, 0, 36, 180);
		}
		int size;
		if (timers[18] > 0) {
			textPos = 0;
			copyString(87);
			writeNumber(Entity.totalC);
			drawTextLine(graphics, -2, 88, 4, 17, 0, 2);
			doorSprite.showAt(19, 0, 151, 2);
			doorSprite.drawEntity(graphics, true);
			fallbackTiles[0] = 23;
			textPos = 1;
			writeNumber(Entity.totalB - Entity.totalC);
			drawTextLine(graphics, -2, 158, 24, 17, 0, 0);
		} else if ((size = Entity.pendingList.size()) > 0 && facing != 4 && facing != 3 && facing != 5) {
			if (size > 3) {
				textPos = 0;
				writeNumber(size);
				fallbackTiles[textPos++] = 63;
				copyString(32);
				drawTextLine(graphics, -2, 88, 4, 17, 0, 0);
			} else {
				int listX = 151;
				for (int idx = 0; idx < size; ++idx) {
					doorSprite.showAt(19, 0, listX, 2);
					doorSprite.drawEntity(graphics, true);
					Entity e = (Entity) Entity.pendingList.elementAt(idx);
					graphics.setClip(0, 0, 176, 180);
					graphics.clipRect(0, 0, 176, 180);
					graphics.setColor(-32768);
					int barH = 24 * e.health / e.stats[8];
					graphics.fillRect(listX + 16, 26 - barH, 4, barH);
					graphics.setColor(-7829368);
					graphics.drawRect(listX + 16, 2, 4, 24);
					listX -= 25;
				}
			}
		}
		if (timers[10] > 0) {
			if (Follower.selected == null) {
				timers[10] = 0;
			} else {
				drawSpriteAt(graphics, Follower.selected.x - cameraX - 20, Follower.selected.y - bonusPoints - 35, 30,
						30 * Follower.pickupTimer / Follower.pickupDelayMax, -32768);
			}
		}
		if (timers[20] > 0) {
			textPos = 0;
			writeNumber(timers[20]);
			drawTextLine(graphics, -2, 78, 10, 20, 1, 0);
		}
		if (timers[12] > 0) {
			heroActor.x = 88;
			heroActor.y = 90;
			heroActor.drawEntity(graphics, true);
		}
		if (timers[3] > 0) {
			drawOverlayColor(graphics, 16711680, true);
		}
		int iconId;
		if (timers[4] > 0) {
			doorSprite.showAt(25, 0, 88, 80);
			doorSprite.drawEntity(graphics, true);
			textPos = 0;
			if (hintIds[1] == 41) {
				writeNumber(Entity.totalA);
				fallbackTiles[textPos++] = 63;
				if (Entity.totalA > 1) {
					copyString(32);
				} else {
					copyString(41);
				}
			} else if (hintIds[1] == 40) {
				writeNumber(Entity.totalD);
				fallbackTiles[textPos++] = 63;
				if (Entity.totalD > 1) {
					copyString(31);
				} else {
					copyString(40);
				}
			} else {
				copyString(hintIds[1]);
			}
			switch (hintIds[1]) {
			case 26:
			case 41:
			case 44:
				iconId = 22;
				break;
			case 27:
			case 40:
			case 43:
				iconId = 20;
				break;
			case 28:
				iconId = 21;
				break;
			case 30:
				iconId = 23;
				break;
			case 33:
			case 34:
			case 35:
				iconId = 31;
				break;
			default:
				iconId = 21;
			}
			doorSprite.showAt(iconId, 0, 148, 60);
			doorSprite.drawEntity(graphics, true);
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			drawTextLine(graphics, -2, 88, 85, 17, 1, 0);
		}
		if (hintTimer[0] > 0 && facing != 1) {
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			if (--hintTimer[0] < 20 && Follower.leader != null) {
				int slideDir = 6;
				int arrowX;
				if ((arrowX = Follower.leader.x - cameraX2) < 88) {
					arrowX += 4;
				} else {
					arrowX -= 4;
					slideDir = -6;
				}
				int arrowY = Follower.leader.y - cameraY - 34;
				int boxW = 4 + measureText(frameIndexData, glyphOffsets[hintIds[0]],
						glyphOffsets[hintIds[0]] + 400, 1);
				int boxX = arrowX + slideDir;
				int boxY = arrowY;
				if (slideDir < 0) {
					boxX -= boxW;
				}
				int boxTop = boxY - 21;
				if (boxX + boxW > 176) {
					boxX -= (boxX + boxW - 176 + 2);
				} else if (boxX <= 0) {
					boxX = 1;
				}
				graphics.setColor(16777215);
				int tailDy = boxTop <= 0 ? 5 : -5;
				if (boxTop <= 0) {
					boxTop = (arrowY = Follower.leader.y - cameraY) + 5;
				}
				graphics.setColor(-65536);
				graphics.drawLine(arrowX, arrowY, arrowX + slideDir, arrowY + tailDy);
				graphics.drawLine(arrowX, arrowY, arrowX + slideDir + (slideDir > 0 ? 5 : -5), arrowY + tailDy);
				graphics.drawRect(boxX, boxTop, boxW, 16);
				drawTextLine(graphics, hintIds[0], boxX + 2, boxTop + 4, 20, 1, 2);
				timers[7] = 1;
			}
		}
		if (7 != Follower.mode) {
			for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
				if (follower.health <= 0) {
					break;
				}
				if (follower.state == 20) {
					follower.healthBar.advance();
					follower.healthBar.drawEntity(graphics, true);
					if (follower.healthBar.finished) {
						flashPending = true;
					}
				}
			}
		} else if (Follower.leader != null) {
			if (Follower.leader.healthBar.kind == 29) {
				Follower.leader.healthBar.advance();
				Follower.leader.healthBar.drawEntity(graphics, true);
			}
			if (Follower.leader.healthBar.finished) {
				Follower.leader.healthBar.setAction(28);
			}
			flashPending = true;
		}
		if (currentActor == null) {
			drawEffects(itemEffects, cursor, 1, graphics, true);
		}
		short[] tri = { 37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175,
				81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0,
				81, 37, 67 };
		if (timers[2] > 0) {
			if (timers[2] > 1) {
				drawOverlayColor(graphics, 16777215, false);
			} else {
				graphics.setClip(0, 0, 176, 180);
				graphics.clipRect(0, 0, 176, 180);
				graphics.setColor(16777215);
				graphics.fillArc(34, 27, 110, 110, 0, 360);
				// consecutive triangles share their last vertex with the next one
				int k = 2;
				while (k < tri.length) {
					k -= 2;
					DirectUtils.getDirectGraphics(graphics).fillTriangle(tri[k++], tri[k++], tri[k++], tri[k++], tri[k++],
							tri[k++], -1);
				}
			}
			++timers[2];
		}
		if (currentMapIndex == 0) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);
			graphics.fillRect(0, 0, 176, 208);
			timers[2] = 0;
		}
		if (timers[15] == 1) {
			if (entityCount <= 0) {
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				graphics.setColor(2039606);
				graphics.fillRect(0, 80, 176, 18);
				drawTextLine(graphics, 16, 88, 84, 17, 1, 0);
			} else if (entityCount < 20) {
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				int stepX = (20 - entityCount) * 15;
				for (int idx = 0; idx < 18; idx += 2) {
					graphics.setColor(55, 52, 73);
					graphics.drawLine(0, 80 + idx, stepX + idx, 80 + idx);
					graphics.setColor(31, 31, 54);
					graphics.drawLine(176 - stepX - 18 + idx, 80 + idx + 1, 176, 80 + idx + 1);
				}
				drawTextLine(graphics, 16, 88, 80 - entityCount * 80 / 20, 17, 1, 0);
			}
		}
		if (facing != 4 && facing != 3) {
			if (timers[7] > 0) {
				if (menuDepth == 5) {
					graphics.setClip(0, 0, 176, 208);
					graphics.clipRect(0, 0, 176, 208);
					graphics.drawImage(backBufferImage, 0, 168, 20);
				} else {
					graphics.setClip(0, 180, 176, 28);
					graphics.clipRect(0, 180, 176, 28);
					graphics.drawImage(backBufferImage, 0, 180, 20);
					timers[7] = 0;
				}
			}
			return;
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 40);
		graphics.setColor(-9993830);
		graphics.drawLine(0, 38, 176, 38);
		int titleId = -1;
		if (timers[16] > 0) {
			titleId = timers[16];
		}
		if (timers[21] > 0) {
			titleId = timers[21];
		}
		if (timers[5] > 0) {
			titleId = timers[5];
		}
		drawTextLine(graphics, 42, 88, 15, 17, 0, 1);
		updateHud(8, 0, titleId);
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
		graphics.drawImage(backBufferImage, 0, 168, 20);
	}

	public static final boolean drawWrappedText(Graphics graphics, int frame, int baseY, int x, int y, int w, int h,
			int lineH, int flags, int mode, int extra) {
		if (frame == -1) {
			return true;
		}
		int srcIndex = frame;
		byte[] data;
		short startIdx;
		int endIdx;
		int span;
		// -2 selects the scratch text buffer instead of a stored string
		if (frame == -2) {
			data = fallbackTiles;
			startIdx = 0;
			endIdx = textPos;
			span = textPos;
		} else {
			short[] offsets;
			if ((frame & 33792) != 0) {
				data = glyphDataAlt;
				offsets = glyphOffsetsAlt;
				srcIndex = frame & 1023;
			} else {
				data = frameIndexData;
				offsets = glyphOffsets;
			}
			startIdx = offsets[srcIndex];
			span = (endIdx = offsets[srcIndex + 1] - 1) - startIdx;
		}
		graphics.setClip(x, y, w, h);
		graphics.clipRect(x, y, w, h);
		int segStart = 0;
		int lineWidth = 0;
		int breakIdx = 0;
		int lineNo = 0;
		int offX = 0;
		int offY = 0;
		int prevStart = -1;
		int prevBreak = -1;
		if ((flags & 1) != 0) {
			offX = w >> 1;
		} else if ((flags & 8) != 0) {
			offX = w;
		}
		if ((flags & 66) != 0) {
			offY = h >> 1;
		}
		int lineY = 0;
		for (int j = 0; j <= endIdx - startIdx; ++j) {
			byte ch = data[startIdx + j];
			int wrap = 0;
			if (ch == 63) {
				breakIdx = j;
			}
			if (ch == -2) {
				wrap = 1;
				breakIdx = j;
			} else {
				lineWidth += charWidth(ch, mode);
			}
			if (lineWidth >= w) {
				wrap = 1;
			}
			if (wrap != 1 && ch == -1) {
				wrap = 1;
				breakIdx = j + 1;
			}
			if (wrap != 0) {
				if (breakIdx < segStart) {
					breakIdx = j;
				}
				lineY = baseY + y + offY + lineNo * lineH;
				if (offY != 0) {
					lineY -= lineH >> 1;
					offY -= lineH >> 1;
				}
				if (offY != 0 && prevStart != -1) {
					int prevY = lineY - lineH;
					if (breakIdx < span) {
						prevY -= lineH >> 1;
					}
					if (prevY >= y) {
						drawWrappedLine(graphics, frame, prevStart, prevBreak, x + offX, prevY, flags, mode, extra);
					}
				}
				if (lineY > y + h) {
					return false;
				}
				prevStart = segStart;
				prevBreak = breakIdx;
				if (lineY + lineH >= y && (breakIdx >= span || offY == 0)) {
					drawWrappedLine(graphics, frame, segStart, breakIdx, x + offX, lineY, flags, mode, extra);
				}
				segStart = breakIdx + 1;
				j = breakIdx;
				lineWidth = 0;
				++lineNo;
			}
		}
		if (lineY + lineH < y) {
			return true;
		}
		return false;
	}

	private static int charWidth(byte ch, int mode) {
		int extra = 1;
		AnimatedSprite font;
		if ((mode & 4096) != 0) {
			font = dataPages[1];
			if ((mode & 1) != 0) {
				extra = 0;
			}
		} else {
			font = dataPages[0];
		}
		int glyph;
		if ((glyph = decodeChar(ch, mode)) >= 0 && glyph < font.frameCount && glyph != 63) {
			return font.getFrameWidth(glyph) + extra;
		}
		return 4;
	}

	public static final int measureText(byte[] bs, int start, int end, int mode) {
		int width = 0;
		for (int i = start; i < end && bs[i] != -1; ++i) {
			width += charWidth(bs[i], mode);
		}
		return width;
	}

	private static int decodeChar(byte ch, int mode) {
		if ((ch & 192) != 0) {
			decodeMode = (ch & 224) >> 5;
			if ((ch & 255) != 248 && (ch & 255) != 228) {
				ch = (byte) (ch & 31);
			} else {
				ch = (byte) (ch & 63);
			}
		} else {
			decodeMode = 0;
		}
		if (ch < 36 && (mode & 1) != 0) {
			return ch + 68;
		}
		return ch;
	}

	// appends the decimal digits of value to the text buffer; digit glyphs start at code 26
	public static final void writeNumber(int value) {
		int pos = 12;
		while (value >= 10) {
			buttonStates[--pos] = (byte) (value % 10 + 26);
			value /= 10;
		}
		buttonStates[--pos] = (byte) (value + 26);
		System.arraycopy(buttonStates, pos, fallbackTiles, textPos, 12 - pos);
		textPos += 12 - pos;
		fallbackTiles[textPos] = -1;
	}

	public static final void copyString(int index) {
		int len = glyphOffsets[index + 1] - glyphOffsets[index];
		System.arraycopy(frameIndexData, glyphOffsets[index], fallbackTiles, textPos, len);
		textPos += len - 1;
	}

	public static final int drawTextLine(Graphics graphics, int frame, int x, int y, int w, int h, int flags) {
		return drawWrappedLine(graphics, frame, 0, 400, x, y, w, h, flags);
	}
}
