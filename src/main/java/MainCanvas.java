import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable
{
	public static Entity[] sprites;
	public static Entity doorSprite, focusActor, activeActor;
	public static Entity[] entities;
	public static Follower player = null;
	public static Entity currentActor = null;
	public static byte[] frameData[];
	public static short[] edgeFrom, levelCells[];
	public static byte[]  mapData;
	public static int cameraX2;
	public static int cameraY;
	public static int[] bestScores;
	public static Graphics backGraphics;
	public static byte[] mapBytes;
	public static int cursorRow;
	public static int cameraX3;
	public static int fpsCounter;
	public static int textPos;
	public static byte cursorDirection;
	public static int[] timers;
	public static Image[][] actorImages;
	public static int pendingMenu;
	public static int previousMenu, menuDepth;
	public static boolean isHelpShown;
	public static int playerCount;
	public static Player[] players;
	public static int activeSound;
	public static int musicTrack;
	public static int soundQueueCount;
	public static int shakeTimer;
	public static int boostTimer;
	public static int actionFlags;
	public static int pressedKeys;
	public static int releasedKeys;
	// each row holds the current step followed by the key sequence
	public static final int collisionMasks[][];
	public static int flags, actionParams[];
	public static boolean clicked;
	public static final boolean loadImageSlot(int kind, DataInputStream in)
	
	{
		try
		{
			System.gc();
			int i;
			if(( i = readEntity(in, 3)) == 255)
				return false; 
			int type = readEntity(in, 3);
			int pathLen = readEntity(in, 4);
			if((1 << i & kind) == 0 && (type == 1 || null != images[i]))
			{
				skipBytes((InputStream)in, pathLen);
				animations[i] = null;
			} else
			if(type == 1)
			{
				animations[i] = new AnimatedSprite();
				animations[i].load(in);
				int n = 15;
				if(i == 7 || i <= 3)
					n = 30;
				animations[i].initCache(0, n);
			} else
			if(null == images[i])
			{
				byte data[] = new byte[pathLen];
				readBytes(in, data, 0, pathLen);
				images[i] = Image.createImage(data, 0, data.length);
			} else
			{
				skipBytes((InputStream)in, pathLen);
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static final boolean loadAnimationSlot(int kind, DataInputStream in)
	
	{
		try
		{
			int i;
			if((i = readEntity(in, 0)) < 0)
				return false; 
			int pathLen = readEntity(in, 1);
			if((1 << i & kind) != 0)
			{
				Entity.kinds[i] = readEntity(in, 1);
				int n = readEntity(in, 3);
				Entity.stepData[i] = readByteArray(in, n << 2);
				n = readEntity(in, 3);
				Entity.stepOffsets[i] = new short[n + 1];
				int totBytes = 0;
				for(int x = 1; x <= n; x++)
				{
					totBytes += readEntity(in, 3) << 2;
					Entity.stepOffsets[i][x] = (short)totBytes;
				}

				Entity.stepCodes[i] = readByteArray(in, totBytes);
				System.gc();
				n = readEntity(in, 3);
				Entity.frameSizes[i] = new short[n + 1];
				totBytes = 0;
				for(int x = 1; x <= n; x++)
				{
					totBytes += readEntity(in, 3);
                    Entity.frameSizes[i][x] = (short)totBytes;
				}

				Entity.frameCodes[i] = readByteArray(in, totBytes);
			} else
			{
				skipBytes((InputStream)in, pathLen);
				Entity.stepData[i] = null;
				Entity.stepOffsets[i] = null;
				Entity.stepCodes[i] = null;
				Entity.frameSizes[i] = null;
				Entity.frameCodes[i] = null;
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static final Entity createEntity(int spriteId, DataInputStream in, int len16)
	
	{
		int kind = readEntity(in, 3);
		int flags = readEntity(in, 3);
		len16 -= 2;
		short attrs;

		if((flags & 0xffffff80) != 0)
		{
			attrs = (short)readEntity(in, 1);
			len16 -= 2;
		} else
		{
			attrs = frameTable[kind][0];
		}
		Entity e;

		if((attrs & 0x1000) != 0)
			e = new Follower();
		else
			if((attrs & 0x100) != 0)
				e = new Unit();
			else
				e = new Entity();
				
		e.spriteId = (short)spriteId;
		e.attrs = attrs & 0xffff;
		e.cellWidth = (byte)frameTable[kind][1];
		if((flags & 0x40) != 0)
		{
			e.cellHeight = (byte)readEntity(in, 3);
			len16--;
		} else
		{
			e.cellHeight = (byte)frameTable[kind][2];
		}
		e.bounds = new short[4];
		if((flags & 0x20) != 0)
		{
			e.bounds[0] = (short)readEntity(in, 1);
			e.bounds[1] = (short)readEntity(in, 1);
			e.bounds[2] = (short)readEntity(in, 1);
			e.bounds[3] = (short)readEntity(in, 1);
			len16 -= 8;
		} else
		{
			e.bounds[0] = frameTable[kind][3];
			e.bounds[1] = frameTable[kind][4];
			e.bounds[2] = frameTable[kind][5];
			e.bounds[3] = frameTable[kind][6];
		}
		e.offsetX = (short)readEntity(in, 1);
		e.offsetY = (short)readEntity(in, 1);
		len16 -= 4;
		int n = frameTable[kind].length - 7;
		e.params = new short[n];
		System.arraycopy(frameTable[kind], 7, e.params, 0, n);
		n = len16 >> 1;
		// each override word: bits 11-14 pick the parameter, bit 15 negates the value
		for(int i = 0; i < n; i++)
		{
			short tmp;
			int ip = ((tmp = (short)readEntity(in, 1)) & 0x7800) >> 11;
			e.params[ip] = (short)((tmp & 0x7ff) >> 0);
			if((tmp & 0xffff8000) != 0)
				e.params[ip] = (short)-e.params[ip];
		}

		e.firstParam = e.params[0];
		return e;
	}

	public static final void loadSounds()
	{
		try
		{
			DataInputStream in = openResource("/s");
			playerCount = in.readUnsignedByte();
			players = new Player[playerCount];
			for(int i = 0; i < playerCount; i++)
			{
				byte data[] = new byte[readEntity(in, 1)];
				readBytes(in, data, 0, data.length);
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				players[i] = Manager.createPlayer(bin, "audio/midi");
				bin.close();
			}

		}
		catch(Exception e) { }
	}

	public static final void playTrack(int track)
	
	{
		if(!isHelpShown || 
            track >= playerCount ||
            track < 0 ||
            players == null ||
            activeSound == track && players[activeSound]
		.getState() == 400 || 
            activeSound <= 4 && track < activeSound && 
            players[activeSound].getState() == 400)
			return;
		stopMusic();
		try
		{
			players[track].realize();
			players[track].prefetch();
			((VolumeControl)players[track].getControl("VolumeControl"))
            .setLevel(25);
			players[track].start();
			players[track].setMediaTime(0L);
			activeSound = track;
		}
		catch(Exception e) { }
	}

	public static final void onTrackEnd(int track)
	
	{
		stopMusic();
	}

	public static final void stopMusic()
	
	{
		try
		{
			if(activeSound < 0)
				return;
			players[activeSound].stop();
			activeSound = -1;
		}
		catch(Exception e) { }
	}


	public static final void paintMap(Graphics g)
	
	{
		int stx = cameraX2 / tileSize;
		if(cameraX2 < 0 && cameraX2 % tileSize != 0)
			stx--;
		int edx = stx + 176 / tileSize;
		int sty = cameraY / tileSize;
		if(cameraY < 0 && cameraY % tileSize != 0)
			sty--;
		int edy = sty + 180 / tileSize + 1;
		if(dirty)
		{
			dirty = false;
			drawTiles(backGraphics, stx, sty, edx, edy);
			musicTrack = stx;
			shakeTimer = sty;
			soundQueueCount = edx;
			boostTimer = edy;
		}
		if(musicTrack != stx)
		{
			int ix0;
			int ix1;
			if(musicTrack < stx)
			{
				ix0 = soundQueueCount + 1;
				ix1 = edx;
			} else
			{
				ix0 = stx;
				ix1 = musicTrack - 1;
			}
			drawTiles(backGraphics, ix0, sty, ix1, edy);
			musicTrack = stx;
			soundQueueCount = edx;
		}
		if(shakeTimer != sty)
		{
			int iy0;
			int iy1;
			if(shakeTimer < sty)
			{
				iy0 = boostTimer + 1;
				iy1 = edy;
			} else
			{
				iy0 = sty;
				iy1 = shakeTimer - 1;
			}
			drawTiles(backGraphics, stx, iy0, edx, iy1);
			shakeTimer = sty;
			boostTimer = edy;
		}
		int offSrcX = (cameraX2 + bufferWidth) % bufferWidth;
		int offSrcY = (cameraY + bufferHeight) % bufferHeight;
		int offDstX = (cameraX2 + 176) % bufferWidth;
		int offDstY = (cameraY + 180) % bufferHeight;
		if(offDstX > offSrcX)
		{
			if(offDstY > offSrcY)
				drawBackground(g, offSrcX, offSrcY, 176, 180, 0, 0);
			else
			{
				drawBackground(g, offSrcX, offSrcY, 176, 180 - offDstY, 0, 0);
				drawBackground(g, offSrcX, 0, 176, offDstY, 0, 180 - offDstY);
			}
		} else
		if(offDstY > offSrcY)
		{
			drawBackground(g, offSrcX, offSrcY, 176 - offDstX, 180, 0, 0);
			drawBackground(g, 0, offSrcY, offDstX, 180, 176 - offDstX, 0);
		} else
		{
			drawBackground(g, offSrcX, offSrcY, 176 - offDstX, 180 - offDstY, 0, 0);
			drawBackground(g, offSrcX, 0, 176 - offDstX, offDstY, 0, 180 - offDstY);
			drawBackground(g, 0, offSrcY, offDstX, 180 - offDstY, 176 - offDstX, 0);
			drawBackground(g, 0, 0, offDstX, offDstY, 176 - offDstX, 180 - offDstY);
		}
	}

	public static final void drawTiles(Graphics g, int tileX0, int tileY0, int tileX1, int tileY1)
	{
		int initX = (tileX0 * tileSize + bufferWidth) % bufferWidth;
		int curY = (tileY0 * tileSize + bufferHeight) % bufferHeight;
		for(int ty = tileY0; ty <= tileY1; ty++)
		{
			int srcX = initX;
			for(int tx = tileX0; tx <= tileX1; tx++)
			{
				int mapIdx;
				if(tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight)
					mapIdx = ty * mapWidth + tx;
				else
					mapIdx = -1;
				g.setClip(srcX, curY, tileSize, tileSize);
				g.clipRect(srcX, curY, tileSize, tileSize);
				if(mapIdx < 0 || !clicked && (mapData[mapIdx] & 0x20) != 0)
				{
					g.setColor(0);
					g.fillRect(srcX, curY, tileSize, tileSize);
				} else
				{
					// each byte holds the flip bits of two cells, two bits per layer
					byte rot = mapBytes[mapIdx >> 1];
					for(int layer = 1; layer >= 0; layer--)
					{
						int fv = spawnTable[layer][mapIdx]; 
						if(spawnTable[layer][mapIdx] >= 0 && spawnTable[layer][mapIdx] < 255)
						{
							int idx = fv & 0xff;
							int nt = scaledImageWidths[layer];
							int srcY = idx / nt * tileSize;
							int trt = 0;
							int imgX = idx % nt * tileSize;
							int tb = 1;
							tb = tb << 5 - ((mapIdx & 1) << 2) + (layer << 1);
							if((rot & tb) != 0)
							{
								srcY = actorImages[pendingMenu][layer].getHeight() - srcY - tileSize;
								trt = 0x4000;
							}
							if((rot & tb >> 1) != 0)
							{
								imgX = actorImages[pendingMenu][layer].getWidth() - imgX - tileSize;
								if(trt != 0)
									trt = 0xb4;
								else
									trt = 0x2000;
							}
							g.setClip(srcX, curY, tileSize, tileSize);
							g.clipRect(srcX, curY, tileSize, tileSize);
							directGraphics.drawImage(actorImages[pendingMenu][layer], -imgX, -srcY, 0, trt);
							backGraphics.drawImage(frameImage, srcX, curY, 0);
						} else
						if(layer > 0)
						{
							g.setColor(0);
							g.fillRect(srcX, curY, tileSize, tileSize);
						}
					}

				}
				srcX += tileSize;
				if(srcX >= bufferWidth)
					srcX -= bufferWidth;
			}

			curY += tileSize;
			if(curY >= bufferHeight)
				curY -= bufferHeight;
		}

	}

	public static final void drawBackground(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy)
	
	{
		g.setClip(dx, dy, sw, sh);
		g.clipRect(dx, dy, sw, sh);
		g.drawImage(backBuffer, dx - sx, dy - sy, 20);
	}

	public static final void loadSave()
	
	{
		bestScores = new int[frameTick];
		String names[] = RecordStore.listRecordStores();
		if(names == null)
			return;
		boolean foundRec = false;
		for(int i = 0; i < names.length; i++)
		if(names[i].compareTo("RECORD") == 0)
		{
			foundRec = true;
			break;
		}

		if(!foundRec)
			return;
		try
		{
			RecordStore record = RecordStore.openRecordStore("RECORD", false);
			byte content[] = record.getRecord(1);
			record.closeRecordStore();
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(content));
			cursorDirection = din.readByte();
			for(int i = 0; i < bestScores.length; i++)
				bestScores[i] = din.readInt();
			try
			{
				adsPending = !din.readBoolean();
			}
			catch(Exception e)
			{
				adsPending = true;
			}
			din.close();
		}
		catch(Exception e) { }
	}

	public static final void saveGame()
	
	{
		if(bestScores == null)
			return;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(cursorDirection);
			for(int i = 0; i < bestScores.length; i++)
				dos.writeInt(bestScores[i]);

			dos.writeBoolean(!adsPending);
			byte content[] = baos.toByteArray();
			RecordStore record = RecordStore.openRecordStore("RECORD", true);
			if(record.getNumRecords() < 1)
				record.addRecord(content, 0, content.length);
			else
				record.setRecord(1, content, 0, content.length);
			baos.close();
			dos.close();
			record.closeRecordStore();
		}
		catch(Exception e) { }
	}

	public static final void updateScore()
	
	{
		actionParams[9] -= actionParams[1];
		actionParams[9] += actionParams[2] * 100;
		actionParams[9] += actionParams[4] * 50;
		actionParams[9] += actionParams[5] * 100;
		actionParams[9] += actionParams[7] * 1000;
		actionParams[9] += actionParams[8] * 10;
		actionParams[9] += actionParams[6] * 1000;
		actionParams[9] = Math.max(actionParams[9], 0);
	}

	public final void keyPressed(int key)
	{
		int flag = keyToFlag(key);
		pressedKeys |= flag;
	}

	public final void keyRepeated(int key)
	
	{
		pressedKeys |= keyToFlag(key);
	}

	public final void keyReleased(int key)
	{
		int flag = keyToFlag(key);
		releasedKeys |= flag;
	}

	public static final void updateKeys()
	{
		int mask = pressedKeys & releasedKeys;
		actionFlags |= pressedKeys;
		actionFlags &= ~releasedKeys;
		actionFlags |= mask;
		pressedKeys = 0;
		releasedKeys = mask;
	}

	public static final int keyToFlag(int key)
	
	{
		int flag = 0;
		switch(key)
		{
		  case 35: // '#'
			flag = 32768;
			break;

		case 42: // '*'
			flag = 16384;
			break;

		case 48: // '0'
			flag = 16;
			break;

		case 49: // '1'
			flag = 32;
			break;

		case 50: // '2'
			flag = 64;
			break;

		case 51: // '3'
			flag = 128;
			break;

		case 52: // '4'
			flag = 256;
			break;

		case 53: // '5'
			flag = 512;
			break;

		case 54: // '6'
			flag = 1024;
			break;

		case 55: // '7'
			flag = 2048;
			break;

		case 56: // '8'
			flag = 4096;
			break;

		case 57: // '9'
			flag = 8192;
			break;

		case -1: 
			flag = 1;
			break;

		case -2: 
			flag = 2;
			break;

		case -5: 
			flag = 262144;
			break;

		case -3: 
			flag = 4;
			break;

		case -4: 
			flag = 8;
			break;

		case -6: 
			flag = 131072;
			break;

		case -7: 
			flag = 65536;
			break;
		}
		return flag;
	}

	public static final boolean consumeKey(int flag, boolean remove)
	
	{
		boolean on;
		if((on = (actionFlags & flag) != 0) && remove)
			actionFlags &= ~flag;
		return on;
	}

	public static final void toggleFlag(int bit)
	
	{
		if(isFlagSet(bit))
		{
			flags &= ~(1 << bit);
			return;
		}
		if(bit == 7)
			flags = bit;
		else
			flags |= 1 << bit;
	}

	public static final boolean isFlagSet(int mask)
	
	{
		if((flags & 1 << mask) != 0)
			return true;
		else
			return false;
	}

	public static final void applyKeyCombo(int keys)
	
	{
		if(keys == 0)
			return;
		for(int i = 0; i < collisionMasks.length; i++)
		{
			int step = collisionMasks[i][0];
			if((keys & collisionMasks[i][step]) != 0)
			{
				if(++step == collisionMasks[i].length)
				{
					if(i == 3)
						cursorDirection = (byte)(frameTick -1  );
					else
					if(i == 2)
					{
						Follower.ammo[0] = 4;
						Follower.ammo[1] = 4;
						updateHud(2, 0, Follower.ammo[0]);
						updateHud(2, 1, Follower.ammo[1]);
					} else
					if(i == 4)
					{
						enterLevel(Follower.leader, 1);
					} else
					if(i == 5)
					{
						enterLevel(Follower.leader, -1);
					}
					if(i < 3)
					{
						toggleFlag(i);
						queueSound(37, (byte)1, 0);
					}
					step = 1;
				}
			} else
			{
				step = 1;
			}
			collisionMasks[i][0] = step;
		}

	}

	public static final void updateHud(int event, int n, int val)
	
	{
		switch(event)
		{
		case 0: // '\0'
			doorSprite.isAimWithin(27, 0, 115, 0);
			doorSprite.flushGraphics(backBufferGraphics, true);
			doorSprite.isAimWithin(16, 0, 145, 0);
			doorSprite.flushGraphics(backBufferGraphics, true);
			break;

		case 2: // '\002'
			if(currentActor != null)
				break;
			if(n == 0)
				doorSprite.isAimWithin(17, val, 145, 0);
			else
				doorSprite.isAimWithin(18, val, 145, 0);
			doorSprite.flushGraphics(backBufferGraphics, true);
			break;

		case 3: // '\003'
			if(currentActor != null)
				break;
			if(val > 0)
			{
				doorSprite.isAimWithin(0 + n, 0, 145, 0);
				doorSprite.flushGraphics(backBufferGraphics, true);
				doorSprite.isAimWithin(12 + n, 3 - (val - 1) / 25, 145, 0);
			} else
			{
				doorSprite.isAimWithin(8 + n, 0, 145, 0);
			}
			doorSprite.flushGraphics(backBufferGraphics, true);
			break;

		case 4: // '\004'
			short hf = Follower.base.params[8];
			int image;
			if(val > 0)
				image = (hf - val) / (hf / 11);
			else
				image = 11;
			doorSprite.isAimWithin(30, image, 145, 0);
			doorSprite.flushGraphics(backBufferGraphics, true);
			if(val > 0)
				doorSprite.isAimWithin(28, 0, 145, 0);
			else
				doorSprite.isAimWithin(29, 0, 145, 0);
			doorSprite.flushGraphics(backBufferGraphics, true);
			break;

		case 5: // '\005'
			if(val == previousMenu)
				return;
			menuDepth = event;
			previousMenu = val;
			updateHud(6, 0, 0);
			backBufferGraphics.setColor(-9993830);
			backBufferGraphics.drawRect(0, 0, 175, 39);
			drawWrappedText(backBufferGraphics, val, 0, 1, -4, 174, 32, 11, 3, 0, 1 );
			doorSprite.isAimWithin(32, 0, 25, 40);
			doorSprite.flushGraphics(backBufferGraphics, true);
			timers[7] = 1;
			return;

		case 6: // '\006'
			backBufferGraphics.setClip(0, 0, 176, 40);
			backBufferGraphics.clipRect(0, 0, 176, 40);
			backBufferGraphics.setColor(val);
			backBufferGraphics.fillRect(0, 0, 176, 40);
			return;

		case 7: // '\007'
			menuDepth = event;
			previousMenu = -2;
			updateHud(0, 0, 0);
			updateHud(2, 0, Follower.ammo[0]);
			updateHud(2, 1, Follower.ammo[1]);
			if(Follower.mode == 7)
			{
				if(Follower.leader != null)
					updateHud(4, Follower.leader.slot, Follower.leader.reloadTicks);
			} else
			{
				for(int i = Follower.nextSlot; --i >= 0;)
				{
					Follower p = (Follower)entities[Follower.slotFlags[i] & 0xfffff7ff];
					updateHud(3, p.slot, p.reloadTicks);
				}

			}
			break;

		case 8: // '\b'
			if(val == previousMenu)
				return;
			menuDepth = event;
			updateHud(6, 0, 0);
			backBufferGraphics.setColor(-9993830);
			backBufferGraphics.drawLine(0, 1, 176, 1);
			previousMenu = val;
			drawWrappedText(backBufferGraphics, val, 0, 1, 4, 174, 32, 11, 3, 0, 1);
			doorSprite.isAimWithin(32, 0, 25, 40);
			doorSprite.flushGraphics(backBufferGraphics, true);
			return;

		default:
			break;
		}
		doorSprite.isAimWithin(32, 0, 25, 28);
		doorSprite.flushGraphics(backBufferGraphics, true);
		timers[7] = 1;
	}

	public static final void queueSound(int toBe, byte chn, int latency)
	
	{
		if(chn == 1)
		{
			if(timers[4] > 0 && hintTimer[chn] > 0)
				return;
			timers[4] = 1;
			setState((byte)2, 20);
			int trk = -1;
			switch(toBe)
			{
			case 30: // '\036'
				trk = 12;
				break;

			case 28: // '\034'
			case 29: // '\035'
				if(Follower.target != null && Follower.target.firstParam == 7)
					Follower.attackPending = true;
				trk = 2;
				break;

			case 33: // '!'
			case 34: // '"'
			case 35: // '#'
				trk = 11;
				break;

			case 43: // '+'
			case 27: // '\033'
				trk = 5;
				break;

			case 44: // ','
			case 26: // '\032'
				trk = 10;
				break;
			}
			playTrack(trk);
		} else
		{
			if(isSoundOn && hintTimer[chn] > 0)
				return;
			isSoundOn = true;
		}
		hintTimer[chn] = (byte)(20 + latency);
		hintIds[chn] = (short)toBe;
	}

	public static int animStep, animOffset;
	public static Image backBuffer;
	public static short lastKey;
	public static boolean dirty;
	public static Graphics backBufferGraphics;
	public static int comboCount;
	public static byte hintTimer[];
	public static int bufferWidth, bufferHeight;
	public static int frameTick;
	public static boolean isSoundOn;
	public static short hintIds[];
	public static int mapWidth, mapHeight;
	public static int tileSize;
	public static Image images[];
	public static AnimatedSprite animations[];
	public static byte actorStats[];
	public static Image frameImage;
	public static DirectGraphics directGraphics;
	public static short frameTable[][];
	public static int scaledImageWidths[];
	public static byte spawnTable[][];
	public static boolean adsPending;
}
