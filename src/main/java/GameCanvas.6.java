import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static final int[] animFrameCounts;
	
	public static final void drawScene2(Graphics g)
  {
      int i1 = 0;
      
      drawLayer(g, (short)sceneData[sceneIndex << 1]);

      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      if((i1 = sceneData[(sceneIndex << 1) + 1]) != -1)
      {
          short ai1[] = animTable[i1];
	      short aai1[][] = frameParts[i1];
	      int k1 = ai1[2];
	      int i2 = aai1.length - 1;
	      if(gameMode == 1 && sceneIndex == 7)
	      {
	          i2 = cursorDirection;
	      }

	      for(int j2 = 0; j2 <= i2; j2++)
	      {
	          if(highlightIndex == j2)
	          {
	              int k2;
	              byte b1[];
	              short word0[];
	              // entries flagged with 0x8400 come from the alternate text table
	              if(((k2 = aai1[j2][1]) & 0x8400) != 0)
	              {
	                  b1 = glyphDataAlt;
	                  word0 = glyphOffsetsAlt;
	                  k2 &= 0x3ff;
	              } else
	              {
	                  b1 = frameIndexData;
	                  word0 = glyphOffsets;
	              }
	              int l2;
	              l2 = Math.max(16 + textWidth(b1, word0[k2], word0[k2] + 400, 1), 83) / 2;
	              dataPages[1].selectFrame(0);

	              dataPages[1].draw(g, 109, (ai1[1] + l2) - 77, (k1 - 2), 0);
	              dataPages[1].draw(g, 109, ai1[1] - l2, (k1 - 2), 8192);
	          }
	          boolean flag = false;
	          if(gameMode == 1 && sceneIndex == 3 && j2 == 6)
	          {
	              flag = true;
	              if(adsPending && blinkCount < 5)
	              {
	                  try
	                  {
	                      if(arrowsImage == null)
	                          arrowsImage = Image.createImage("/arrows.png");
	                      g.drawRegion(arrowsImage, 0, 57, 35, 9, 0, 88 + 48, k1 + 3, 17);
	                  }
	                  catch(Exception exception)
	                  {
	                      System.out.println("could not draw NEW : " + exception);
	                  }
	              }
	          }
	          drawTextLine(g, aai1[j2][1], ai1[1], k1, ai1[4], 4097, flag ? 1 : 0);
	          k1 += ai1[3];
	      }
      }
  }



	public static Entity sprites[];
	public static Entity doorSprite;
	public static Entity focusActor;
	public static Entity activeActor;
	public static Entity currentActor = null;
	public static Entity activeSprite;
	public static Entity[][] spriteGrid;
	public static byte screenMode = 8;
	public static AnimatedSprite dataPages[];

	public static byte cursorDirection;

	public static int frameTick;
	public static Image images[];
	public static AnimatedSprite animations[];
	public static byte frameIndexData[];
	public static byte glyphDataAlt[];
	public static short glyphOffsets[];
	public static short glyphOffsetsAlt[];
	public static int cursorRow;
	public static int fpsCounter;
	public static int textPos;
	public static int musicTrack;
	public static int actionFlags;
  public static short[][] animTable;
  public static short[][][] frameParts;
  public static byte[][] drawOps;
  public static short drawArgs[][][];
  public static short sceneData[];
  public static byte collisionPairs[][];
  public static int colors[];
  public static int lookupPairs[];
  public static short coords[];
  public static Entity actors[];
	public static int sceneIndex;
	public static int highlightIndex;
	public static int blinkCount;
	public static int gameMode;
	public static byte saveSlotStatus[];
	public static final String resourceNames[];
	public static byte[][] mapTileData;
	public static boolean adsPending;
	public static Image adBanner;
	public static Image adBannerAlt;
	public static Image arrowsImage;
	public static int hudMessageCount;
	public static int nextEventIndex;
	public static int difficultyLevel;
	public static int adIndex;
	public static int creditsTimer;
	public static boolean isSaveFailed;
	public static int animTick;
	public static String propertyKeys[];
	public static String adUrls[];
	public static boolean isNetworkBusy;
	public static int menuIndex;

  public static final void loadTiles(int i)
  {
    if (i != 0) {
      glyphDataAlt = null;
      glyphOffsetsAlt = null;
    }
    try { DataInputStream dis = null;
      dis = openResource("/t");
      short word1 = dis.readShort();
      int j = 0;
      short[] word2 = new short[word1];
      short[] word3 = new short[word1];
      for (int k = 0; k < word1; k++) {
        word2[k] = dis.readShort();
        word3[k] = dis.readShort();
        if (k < i)
          j += word2[k];
      }
      dis.skip(j);
      byte ab1[] = new byte[word2[i]];
      short[] aword1 = new short[word3[i] + 1];
      dis.readFully(ab1);
      j = 0;
      aword1[0] = 0;
      // every -1 byte ends a line; remember where the next line starts
      for (short word0 = 0; word0 < word2[i] - 1; word0++) {
        if (ab1[word0] == -1) {
          aword1[j += 1] = (short)(word0 + 1);
        }
      }
      aword1[word3[i]] = word2[i];
      if (i != 0) {
        glyphDataAlt = ab1;
        glyphOffsetsAlt = aword1;
      } else {
        frameIndexData = ab1;
        glyphOffsets = aword1;
      }
      if (dis != null) dis.close(); } catch (Exception exception)
    {
    }
  }

  public static final void loadLevel(int i)
  {
    try { System.gc();
      if (3 == i) {
        try {
          loadPages();
          loadTiles(0);
          drawOverlay(null);
          Unit.recentA = new Entity[10];
          Unit.recentB = new Entity[10];
          loadSounds();
          loadSave();
        } catch (Exception exception) {
        }
      }
      gameMode = i;
      DataInputStream dis = null;
      dis = openResource("/n");
      // skip the blocks of the modes before this one
      for (int k = 0; k < i; k++) {
        skipBytes(dis, readUnsignedShortAt(dis, 1));
      }
      readUnsignedShortAt(dis, 1);
      int j = readUnsignedShortAt(dis, 1);
      short word1 = (short)j;
      short word3 = word1;
      short[] aword1 = new short[word3];
      for (int l = 0; l < word3; l++) {
        aword1[l] = (short)readUnsignedShortAt(dis, 1);
      }
      j = readUnsignedShortAt(dis, 1);
      word1 = (short)j;
      word3 = word1;
      colors = new int[word3];
      for (int i1 = 0; i1 < word3; i1++) {
        colors[i1] = readUnsignedShortAt(dis, 2);
      }
      j = readUnsignedShortAt(dis, 1);
      word1 = (short)j;
      word3 = word1;
      lookupPairs = new int[word3 << 1];
      for (int i2 = 0; i2 < word3; i2++) {
        lookupPairs[(i2 << 1)] = (short)readUnsignedShortAt(dis, 1);
        lookupPairs[(i2 << 1) + 1] = readUnsignedShortAt(dis, 2);
      }
      j = readUnsignedShortAt(dis, 1);
      word1 = (short)j;
      word3 = word1;
      coords = new short[word3 << 1];
      for (int i3 = 0; i3 < word3; i3++) {
        coords[(i3 << 1)] = (short)readUnsignedShortAt(dis, 1);
        coords[(i3 << 1) + 1] = (short)readUnsignedShortAt(dis, 1);
      }
      j = readUnsignedShortAt(dis, 1);
      word1 = (short)j;
      word3 = word1;
      animTable = new short[word3][5];
      frameParts = new short[word3][][];
      for (int i4 = 0; i4 < word3; i4++) {
        animTable[i4][0] = (short)readUnsignedShortAt(dis, 1);
        animTable[i4][1] = (short)readUnsignedShortAt(dis, 1);
        animTable[i4][2] = (short)readUnsignedShortAt(dis, 1);
        animTable[i4][3] = (short)readUnsignedShortAt(dis, 1);
        animTable[i4][4] = (short)readUnsignedShortAt(dis, 1);
        j = readUnsignedShortAt(dis, 1);
        word1 = (short)j;
        int j4 = word1;
        frameParts[i4] = new short[j4][4];
        for (int j1 = 0; j1 < j4; j1++) {
          frameParts[i4][j1][0] = (short)readUnsignedShortAt(dis, 1);
          frameParts[i4][j1][1] = (short)readUnsignedShortAt(dis, 1);
          frameParts[i4][j1][2] = (short)readUnsignedShortAt(dis, 1);
          frameParts[i4][j1][3] = (short)readUnsignedShortAt(dis, 1);
        }
      }
      j = readUnsignedShortAt(dis, 1);
      word1 = (short)j;
      word3 = word1;
      drawOps = new byte[word3][];
      drawArgs = new short[word3][][];
      for (int i5 = 0; i5 < word3; i5++) {
        j = readUnsignedShortAt(dis, 1);
        word1 = (short)j;
        int j5 = word1;
        drawOps[i5] = new byte[j5];
        drawArgs[i5] = new short[j5][];
        for (int j2 = 0; j2 < j5; j2++) {
          byte b2 = dis.readByte();
          drawOps[i5][j2] = b2;
          drawArgs[i5][j2] = new short[animFrameCounts[b2]];
          for (int k2 = 0; k2 < animFrameCounts[b2]; k2++) {
            drawArgs[i5][j2][k2] = (short)readUnsignedShortAt(dis, 1);
          }
        }
      }
      j = readUnsignedShortAt(dis, 1);
      word1 = (short)j;
      word3 = word1;
      sceneData = new short[word3 << 1];
      collisionPairs = new byte[word3][];
      for (int i6 = 0; i6 < word3; i6++) {
        sceneData[(i6 << 1)] = (short)readUnsignedShortAt(dis, 1);
        sceneData[(i6 << 1) + 1] = (short)readUnsignedShortAt(dis, 1);
        collisionPairs[i6] = new byte[readUnsignedShortAt(dis, 1) << 1];
        dis.readFully(collisionPairs[i6]);
      }
      int i7 = readUnsignedShortAt(dis, 2);
      int j7 = readUnsignedShortAt(dis, 2);
      int j6 = j = readUnsignedShortAt(dis, 1);
      actors = new Entity[j6];
      for (int i8 = 0; i8 < j6; i8++) {
        j = readUnsignedShortAt(dis, 3);
        actors[i8] = loadEntity(i8, dis, j);
      }
      if (2 != i) {
        if (dis != null) {
          dis.close();
        }
        dis = openResource("/o");
        int imageCount = readUnsignedShortAt(dis, 1);
        if (null == images) {
          images = new Image[imageCount];
        }
        animations = new AnimatedSprite[imageCount];
        while (loadImageSlot(i7, dis));
        j = readUnsignedShortAt(dis, 1);

        Entity.counts = new int[j];
        Entity.tiles = new byte[j][];
        Entity.flags = new byte[j][];
        Entity.rows = new byte[j][];
        Entity.spans = new short[j][];
        Entity.widths = new short[j][];

        while (loadAnimationSlot(j7, dis));
        if (dis != null) {
          dis.close();
        }
      }
      System.gc();
    loadTiles(1);
      String s = null;
      // write the MIDlet version digits into the placeholder of text line 20
      if ((i == 1) && ((s = CMIDlet.instance.getAppProperty("MIDlet-Version")) != null))
      {
        j = glyphOffsetsAlt[20];
        while (glyphDataAlt[j] != -1) {
          if ((glyphDataAlt[j] == 23) && (glyphDataAlt[(j + 1)] == 49) && (glyphDataAlt[(j + 2)] == 23))
          {
            glyphDataAlt[j] = (byte)(26 + (s.charAt(0) - '0'));
            glyphDataAlt[(j + 2)] = (byte)(26 + (s.charAt(2) - '0'));
            glyphDataAlt[(j + 4)] = (byte)(26 + (s.charAt(4) - '0'));
            break;
          }
          j++;
        }
      }
      System.gc(); } catch (Exception exception1) { 
          exception1.printStackTrace();
          
      }
  }

	public static final int readBytes(InputStream is, byte[] barr, int index, int len)
  {
    try
    {
      is.read(barr, index, len);
      return len; } catch (Exception exception) {
    }
    return -1;
  }

  public static final int skipBytes(InputStream is, int len)
  {
    try {
      is.skip(len); } catch (Exception exception) {
    }
    return -1;
  }

  public static final int readNumber(byte[] barr, int index, int numBytes, boolean highByteFirst)
  {
    int num = -1;

    if (numBytes == 4)
    {
      if (highByteFirst)
        num = (barr[index] & 0xFF) << 24 | (barr[(index + 1)] & 0xFF) << 16 | (barr[(index + 2)] & 0xFF) << 8 | barr[(index + 3)] & 0xFF;
      else
        num = (barr[(index + 3)] & 0xFF) << 24 | (barr[(index + 2)] & 0xFF) << 16 | (barr[(index + 1)] & 0xFF) << 8 | barr[index] & 0xFF;
    }
    else if (numBytes == 2)
    {
      if (highByteFirst)
        num = (barr[index] & 0xFF) << 8 | barr[(index + 1)] & 0xFF;
      else
        num = (barr[(index + 1)] & 0xFF) << 8 | barr[index] & 0xFF;
    }
    else
    {
      num = barr[index];
    }

    return num;
  }

  public static final int readUnsignedShort(byte[] barr, int index)
  {
    int num = 0;
    if ((num = barr[(index++)]) < 0) {
      num += 256;
    }
    num = (num << 8) + barr[index];
    if (barr[index] < 0) {
      num += 256;
    }
    return num;
  }

  public static final int readInt32(InputStream is)
  {
    try {
      for (int i = 0; i < 4; i++) {
        saveSlotStatus[i] = (byte)is.read();
      }
      return readNumber(saveSlotStatus, 0, 4, true); } catch (Exception exception) {
    }
    return -1;
  }

  public static final int readInt16(InputStream is)
  {
    try
    {
      for (int i = 0; i < 2; i++) {
        saveSlotStatus[i] = (byte)is.read();
      }
      return readUnsignedShort(saveSlotStatus, 0); } catch (Exception exception) {
    }
    return -1;
  }

  public static final String readString(DataInputStream dis)
  {
    String string = null;
    try {
      string = dis.readUTF(); } catch (Exception exception) {
    }
    return string;
  }

  // loads a resource once into memory and returns a fresh stream over the cached bytes
  public static final DataInputStream openResource(String s)
  {
    DataInputStream dis = null;
    try { int i = 0;
      while (!resourceNames[(i++)].equals(s));
      i--;
      if (null == mapTileData[i]) {
        int offset = 0;
        DataInputStream inputStream = null;
        inputStream = new DataInputStream("a".getClass().getResourceAsStream(resourceNames[i]));
        int i1 = readUnsignedShortAt(inputStream, 2);
        offset = i1;
        mapTileData[i] = new byte[i1];
        readBytes(inputStream, mapTileData[i], 0, offset);
        inputStream.close();
      }

      ByteArrayInputStream inputStream1 = new ByteArrayInputStream(mapTileData[i]);

      DataInputStream dataInputStream = new DataInputStream(inputStream1);

      dis = dataInputStream;
      System.gc(); } catch (Exception exception) {
    }
    return dis;
  }

  public static final boolean initAds()
  {
    try {
      adIndex = 0;
      if (adIndex != 3) {
        adBanner = Image.createImage("/gameadd" + adIndex + ".png");
      }
      if (arrowsImage == null) {
        arrowsImage = Image.createImage("/arrows.png");
      }
      if (adBannerAlt == null) adBannerAlt = Image.createImage("/gl.png");

      hudMessageCount = 0;
      nextEventIndex = 0;
      creditsTimer = 0;
      isSaveFailed = false;
      animTick = 0;
      menuIndex = 0;

      adUrls = new String[4];
      for (int i = 0; i < 4; i++) {
        adUrls[i] = CMIDlet.instance.getAppProperty(propertyKeys[i]);
        if (adUrls[i] == null) adUrls[i] = "";

        if ((adUrls[i].toLowerCase().compareTo("no") == 0) || (adUrls[i].trim().compareTo("") == 0)) {
          adUrls[i] = "";
        }
      }

      if (adsPending) {
        adsPending = false;
        saveGame();
      }
      return true; } catch (Exception exception) {
      System.out.println("init_ads : ");
      exception.printStackTrace();
      return false;
    }
  }

  public static final void updateAds(Graphics g)
  {
    int yDiff = 0;
    int line = 1048;
    if (adIndex == 3) {
      yDiff = 55;
      line = 1049;
    }

    if (adBanner == null) {
      initAds();
    }
    try {
      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      drawFadeBars(g);

      if (adIndex != 3)
        g.drawImage(adBanner, 88, 0, 17);
      else {
        g.drawImage(adBannerAlt, 88, 10, 17);
      }
      if (isNetworkBusy) {
        updateAdsMenu(g);
        return;
      }
      if (consumeKey(131072, false)) {
        actionFlags = 0;

        updateAdsMenu(g);
        return;
      }

      if (!isNetworkBusy)
      {
        g.drawRegion(arrowsImage, 18, creditsTimer < 0 ? 28 : 0, 16, 28, 0, 12 - nextEventIndex, 104, 3);

        g.drawRegion(arrowsImage, 1, creditsTimer > 0 ? 28 : 0, 16, 28, 0, 164 + nextEventIndex, 104, 3);
      }

      if (!isNetworkBusy)
      {
        drawTextLine(g, 1054, 2, 194, 20, 4096, 1);

        if ((adUrls[adIndex] != "") && (animTick < 7)) {
          g.setColor(16711680);
          g.fillRect(45, 86 + yDiff, 85, 35);
          g.setColor(16777215);

          drawWrappedText(g, line, 0, 45, 84 + yDiff, 85, 35, 13, 3, 4096, 1);
        }
      }

      if (adIndex != 3) {
        drawWrappedText(g, 1050 + adIndex, 0, 20, 171, 136, 30, 11, 3, 0, 0);
      }
      else if (!isNetworkBusy) {
        drawWrappedText(g, 1053, 0, 20, 79, 136, 80, 13, 1, 0, 0);
      }

      // slide to the previous or next ad once the timer runs out
      if (creditsTimer < 0) {
        if (++creditsTimer != 0) return;
        isSaveFailed = false;
        if (--adIndex < 0) {
          adIndex = 3;
        } else {
          adBanner = Image.createImage("/gameadd" + adIndex + ".png");
        }
      }
      else if (creditsTimer > 0) {
        if (--creditsTimer != 0) return;
        isSaveFailed = false;
        adIndex += 1;
        adIndex %= 4;
        if (adIndex != 3) {
          adBanner = Image.createImage("/gameadd" + adIndex + ".png");
        }
      }

      hudMessageCount += 1;
      hudMessageCount %= 2;
      animTick += 1;
      animTick %= 14;

      if (consumeKey(262664 & 0xFFFFFFF7, false)) {
        try {
          if (adUrls[adIndex] != "") {
            CMIDlet.instance.platformRequest(adUrls[adIndex]);
            CMIDlet.instance.destroyApp(true);
          }
        } catch (Exception exception) {
          System.out.println("error at platform request: " + exception);
        }

      }

      if (consumeKey(260, false)) {
        g.drawRegion(arrowsImage, 17, 28, 16, 27, 0, 12 - nextEventIndex, 104, 3);

        creditsTimer = -4;
        isSaveFailed = true;
      }
      if (consumeKey(1032, false)) {
        g.drawRegion(arrowsImage, 0, 28, 16, 27, 0, 164 + nextEventIndex, 104, 3);

        creditsTimer = 4;
        isSaveFailed = true;
      }

      // bounce the arrows while idle
      if (!isSaveFailed) {
        nextEventIndex += difficultyLevel;
        if ((nextEventIndex > 3) || (nextEventIndex < -1)) {
          difficultyLevel *= -1;
        }
      }

      actionFlags = 0; } catch (Exception exception1) {
      System.out.println("update_ads : " + exception1);
    }
  }

  public static final void updateAdsMenu(Graphics g)
  {
    isNetworkBusy = true;
    try {
      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 64);
      g.fillRect(0, 144, 176, 64);

      g.setColor(16777215);
      g.drawLine(0, 64, 176, 64);
      g.drawLine(0, 144, 176, 144);
      drawTextLine(g, 6, 3, 194, 20, 4096, 1);
      dataPages[1].draw(g, 109, 73, 82 + menuIndex * 30, 0);
      dataPages[1].draw(g, 109, 176 - 150, 82 + menuIndex * 30, 8192);

      drawTextLine(g, 0, 88, 84, 17, 4097, 0);
      drawTextLine(g, 2, 88, 114, 17, 4097, 0);

      if (consumeKey(64 | 0x1, false)) {
        menuIndex -= 1;
        if (menuIndex < 0) {
          menuIndex = 1;
        }
      }

      if (consumeKey(2 | 0x1000, false)) {
        menuIndex += 1;
        menuIndex %= 2;
      }
      if (consumeKey(393728, false))
      {
        isNetworkBusy = false;
        if (menuIndex == 0) playTrack(0);
        else
        {
          adBanner = null;
          System.gc();
          playTrack(6);
          screenMode = 2;
        } 
              } 
    }
    catch (Exception exception)
    {
      System.out.println("update_ads_menu : " + exception);      
              }
    actionFlags = 0;
  }

  public static final void drawFadeBars(Graphics g)
  {
    int i1 = 223;
    for (int i = 0; i < 32; i++) {
      g.setColor(0 | i1);
      g.fillRect(0, 104 + 104 * i / 32, 176, 7);
      g.fillRect(0, 104 - 104 * (i + 1) / 32, 176, 7);
      i1 -= 6;
    }
  }
	

}
