import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Entity[] sprites;
    public static Entity playerSprite;
    public static Entity activeSprites;
    public static Entity heroActor;
    public static Entity cursor;
    public static Entity doorSprite;
    public static Entity focusActor;
    public static int tickCount = 0;
    public static byte currentState;
    public static int stateTimer;
    public static Entity[] entities;
    public static Scene activeScene = null;
    public static Entity selectedEntity = null;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;
    public static int tileSize;
    public static int tileShift;
    public static short[][] levelCells;
    public static byte[] actionBytes;
    public static byte[][] frameData;
    public static short[] edgeFrom;
    public static short[] edgeTo;
    public static byte[] actorTypes;
    public static byte[] actorStats;
    public static byte[][] animData;
    public static byte[] paletteIndex;
    public static int cameraX2;
    public static int cameraY;
    public static short maxCameraX;
    public static short maxCameraY;
    public static Vector pendingItems = new Vector<>(8);
    public static Entity targetEntity;
    public static Random random = new Random();
    public static AnimatedSprite[] dataPages;
    public static byte defaultMode;
    public static Image backBufferImage;
    public static Graphics backBufferGraphics;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int frameNumber;
    public static short[] imageIds;
    public static Image[] images;
    public static AnimatedSprite[] animations;
    public static Image frameImage;
    public static DirectGraphics directGraphics;
    public static byte[] frameIndexData;
    public static byte[] glyphDataAlt;
    public static short[] glyphOffsets;
    public static short[] glyphOffsetsAlt;
    public static int[] scaledImageWidths;
    public static byte[][] spawnTable;
    public static int bufferWidth;
    public static int bufferHeight;
    public static byte[] mapBytes;
    public static int loadState;
    public static DataInputStream loadStream;
    public static int cursorCol;
    public static int cursorRow;
    public static int cameraX3;
    public static byte[] fallbackTiles;
    private static int decodeMode;
    private static int[] pixelBufferA;
    private static int[] pixelBufferB;
    private static int[] pixelBufferC;
    private static int[] pixelBufferD;
    private static byte[] pixelFlags;
    private static int hudFrame;
    private static boolean isFlashing;
    public static boolean isTouchEnabled;
    public static int maxLevels;
    public static int introStep;
    public static int[] paletteGradient;
    public static int[] gridColors;
    public static Image[][] actorImages;
    public static int pendingMenu;
    public static short[][][] pathData;

	final static public int drawText(Graphics g, int idx, int image, int anim, int drawX, int drawY, int justify, int colors, int animType)
	{
		if (idx == -1) return drawX;
		
        byte[] stream = null;
        short[] offsets = null;

        if (idx == -2)
        {
            stream = fallbackTiles;
			anim = 400;
        }
        else if ((idx & 0x8400) != 0)
        {
            stream = glyphDataAlt;
            offsets = glyphOffsetsAlt;
			idx &= 0x03ff;
        }
        else
        {
            stream  = frameIndexData;
            offsets = glyphOffsets;
        }

		if (offsets != null)
		{
            image += offsets[idx];
            anim  += offsets[idx];
		}

		if(stream == null) return drawX;

		boolean bBoldText = ((colors & 0x1000) != 0);

		int letterSpacing = 1;
        AnimatedSprite animData;
	
        if (true == bBoldText) {
            // no spacing between letters
            if((colors & 1) != 0) letterSpacing = 0;
            animData = dataPages[1];
        }
		else
			animData = dataPages[0];

		// offsets of the flash frame drawn over a character
		int shadowOffsetX = ((colors & 1) != 0) ? 1 : 0;
		int shadowOffsetY = ((colors & 1) != 0) ? -3 : 0;
		int shadowBaseAnim = ((colors & 1) != 0) ? 110 : 104;
        int startX = drawX;

        if ((colors & 1) == 0) {
            if (true == bBoldText) {
                drawY += 5;
                shadowOffsetY = -2;
            }
            else shadowOffsetY = 0;
        }

        // justify text
        if ((justify & (1+8)) != 0) {
			int textWidth = measureText(stream, image, anim, colors);

            if ((justify & 1) != 0) {
                startX -= (textWidth + 1) >> 1;
            }
            else {
				startX -= textWidth;
            }
        }

		animData.selectFrame(animType);
		int frame;
        // inspect characters of text
        for (int i = image; i < anim && stream[i] != -1; i++) {
			frame = decodeChar(stream[i], colors);
            if(frame < 0 || frame >= animData.frameCount || frame == 63) {
                startX += 4; // invisible characters
            } else {
                int memoryGlow = 0;

				if(decodeMode == 7) {
                    memoryGlow = 180;
					decodeMode = 0;
				}

                // draw char
                animData.draw(g, frame, startX, drawY, memoryGlow);

                // draw flash char?
                if(decodeMode > 0) {
					decodeMode -= 2;
                    animData.draw(g, shadowBaseAnim + decodeMode, startX + shadowOffsetX, drawY + shadowOffsetY, 0);
                }
                    
                startX += animData.getFrameWidth(frame) + letterSpacing;
            }
        }

        startX += letterSpacing;

		return startX;
	}

	// fill background with a color
	static public final void fillBackground(Graphics g, int color, boolean bLevel)
	{
     	g.setColor(color);
	
		int alteration = 0;
		if(bLevel == true) alteration = 180;
		else alteration = 208;
		
	   	g.setClip(0,0, 176, alteration);
    	g.clipRect(0,0, 176,alteration);

        // fill screen background
  		g.fillRect(0,0, 176, alteration);
	}

	// draw a bar
	static public final void drawBar(Graphics g, int vectorX, int y, int maxWidth, int width, int color)
	{
	   	g.setClip(0,0,176,180);
    	g.clipRect(0,0,176,180);

        // set fill color
  		g.setColor(color);

        // fill bar
		g.fillRect(vectorX,y, width, 4);

        // set frame color
		g.setColor(0xFF888888);

        // draw frame
		g.drawRect(vectorX,y, maxWidth, 4);
	}

	// draw falling particles
	static private void drawOverlay(Graphics g)
	{
        Random rand = new Random();
		if(!isFlashing)
		{
        	for(int i=0; i < maxLevels; i++)
            {
                // particle position (vectorX | vectorY)
				pixelBufferA[i] = i << 3;
                pixelBufferB[i] = (rand.nextInt() % 100) * 180 / 100 + cameraY;

            	// length of particle
				pixelBufferC[i] = 10 + rand.nextInt() % 6;

            	// velocity of particle
				pixelBufferD[i] = Math.abs(3 + rand.nextInt() % 5);

            	// kind of particle
				pixelFlags[i] = (byte)(rand.nextInt() % 6);
        	}

        	isFlashing = true;
			
        	return;
		}
		          
	  	g.setColor(0x000000+0xA7A7A7);
          	
		if(isTouchEnabled && hudFrame <= 1)
   		{
			hudFrame = 20 + (rand.nextInt() % 80);
            			
			Math.abs(rand.nextInt() % 5);  
		}

        // particle renderer
   		for(int i=0; i < maxLevels; i++)
		{	
           	if(true == isTouchEnabled)
			{
            	// particle movement
			    if (pixelFlags[i] == 0) {pixelBufferB[i]+=5; pixelBufferA[i]-=3;}
                else {pixelBufferB[i]+=7; pixelBufferA[i]-=5;}

                // wrap particles around the visible area
                pixelBufferB[i] = (pixelBufferB[i] - cameraY + 180) % 180 + cameraY;
                pixelBufferA[i] = (pixelBufferA[i] - cameraX2 + 176) % 176 + cameraX2;
               	
                // randomly change particle velocity
    			int velocity = rand.nextInt() % 10; 

    			if(velocity > 8)
            		pixelBufferD[i]++;

    			if(velocity < 2)
	        		pixelBufferD[i]--;

                // lowest velocity
            	if(pixelBufferD[i] < 0) pixelBufferD[i] = 0; 

				// highest velocity
            	if(pixelBufferD[i] > 5) pixelBufferD[i] = 4;                
			}

        	// draw particle (vectorX | vectorY)
			if(pixelFlags[i] == 0)
				g.drawLine(pixelBufferA[i] - cameraX2, pixelBufferB[i] - cameraY,
			          pixelBufferA[i] - cameraX2 - 1, pixelBufferB[i] - cameraY + 1);
			else
				g.drawLine(pixelBufferA[i] - cameraX2, pixelBufferB[i] - cameraY,
			          pixelBufferA[i] - cameraX2 - 7, pixelBufferB[i] - cameraY + 13);
		}
	}
	
	private static void initWaveTable()
	{
        // save line points of a gradient
		gridColors = new int[8 * 20 * 2];
	  	int i=0;
    	
        for(int y = 0; y < 8; y++)
        {
			for(int x=0; x < 20; x++)
        	{
				int dis = x - 10;
				if(dis < 0) dis = -dis;
				dis*=dis;

                // set left and right vector for gradient
				gridColors[i++] = y * 20+ dis + Math.abs(random.nextInt() % 50);
				gridColors[i++] = y * 20+ dis + Math.abs(random.nextInt() % 50);
        	}
    	}
	}

	private static void drawWaves(Graphics g, int middle, int shift)
	{
		int wave = 0;            		    
	    int i = 0;
	    
		for(int j=0;j < middle; j++)
        {
         	// set the gradient
		    g.setColor(paletteGradient[j] );

	   	    // draw the lines pair by pair
			for(int y = 0; y < 20; y++)
        	{
        		int x1 = 0;
        		int x2 = 0;

            	x1 = gridColors[i++] - (shift) * (10);
				x2 = 176 - gridColors[i++] + (shift) * (10);

                // draw line fragment
				if(x2 >= x1)
					g.drawLine(x1, (wave + 94) + y, x2 , (wave + 94) + y);
			}
		}
	}

	private static boolean drawWaveStep(Graphics g)
	{
		if(introStep == 10)
       		// fill background
			fillBackground(g, 0 ,false);
		
       	if(introStep == 10)
       		// generate random line points in wave table
			initWaveTable();

		if(introStep >= 11 && introStep <= 19) // draw waves
           	// fill background
			fillBackground(g, 0 ,false);

		if(introStep >= 11 && introStep <= 14)
        {
        	// generate a sequence of 2, 4, 6, 8 to draw the appropriate number of gradient waves
		    int m=(introStep - 10) << 1;

			drawWaves(g, m, 2*(9-m));
		}

		if(introStep >= 15 && introStep <= 18)
        {
			int m=(introStep-14) << 1;
			drawWaves(g, m, m);
		}

		// end of the effect?
		if(introStep > 19)
		{
			// clean up wave data
			gridColors = null;

            // fill background
			fillBackground(g, 0 ,false);
			return false;
		}

		return true;
	}
	
	// check if a beam between two points collides with the map
	public static int deltaX;
    public static int deltaY;
    final static public boolean castLine(int x, int y, int endX, int endY, int col, int flagMask, int[] target)
	{
		deltaX   = endX - x;
		deltaY   = endY - y;

    	// number of steps through the tiles of the level
    	int steps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;

    	steps+=1; 
    	
    	// set source vector (fixed point)
    	target[0]=x << 12;
    	target[1]=y << 12;
    	
    	int xd = (deltaX << 12) / steps;
    	int yd = (deltaY << 12) / steps;
    	
    	int x2 = target[0] + xd;
    	int y2 = target[1] + yd;

        // check for tile collision
		if(getTile(x2 >> 12 , y2 >> 12, true, 55) > col)
		{
        	target[0] >>= 12;
        	target[1] >>= 12;
			
        	return true;
    	}
    	
        for(int i=0; i < (steps - 1); i++)
        {
        	x2 += xd;
        	y2 += yd;

        	target[0]+=xd;
        	target[1]+=yd;

            // check for tile collision
			if(getTile(x2 >> 12,y2 >> 12, true, flagMask) > col)
			{
            	target[0] >>= 12;
            	target[1] >>= 12;
				
            	return true;
        	} 	
    	}
    	
        // no collision: the target is the end point
    	target[0] = endX;
    	target[1] = endY;

		return false;
	}

	// check if a point is within a rect	
	final static public boolean pointInRect(short[] rect, int x, int y)
	{
    	if(x < rect[0])				return false;
    	else if(x > rect[2])		return false;
    	else if(y < rect[1])		return false;
    	else if(y > rect[3])		return false;
	
		return true;
	}

    // check if two rects collide
    final static public boolean rectsOverlap(short[] a, short[] b)
	{
    	if(a[2] < b[0])				return false;
    	else if(a[0] > b[2])		return false;
    	else if(a[3] < b[1])		return false;
    	else if(a[1] > b[3])		return false;
		
	  	return true;
	}

    // return the direction of the "view"
    final static public byte directionCode(int mask, int horizontal, int vertical)
	{
		int index = 0;
		int scala = 0;

        if (horizontal == 0)
        {
            if (vertical > 0) index = mask >> 1;
        }
        else if (vertical == 0)
        {
            if (horizontal > 0) index = mask >> 2;
            else index = (mask >> 1) + (mask >> 2);
        }
        else
        {
            scala = (Math.abs(vertical) * (1 << mask)) / Math.abs(horizontal);
            if (mask == 8)
            {
                if (scala < 106)
                {
                    if (horizontal > 0) index = 2;
                    else index = 6;
                }
                else if (scala < 618)
                {
                    if (horizontal > 0)
                        if (vertical > 0) index = 3;
                        else index = 1;
                    else
                        if (vertical < 0) index = 7;
                        else index = 5;
                }
                else
                {
                    if (vertical > 0) index = 4;
                    else index = 0;
                }
            }
            else
            {
                if (scala < 800)
                {
                    if (horizontal > 0) index = 3;
                    else index = 9;
                }
                else if (scala < 4095)
                {
                    if (horizontal > 0)
                        if (vertical > 0) index = 4;
                        else index = 2;
                    else
                        if (vertical < 0) index = 10;
                        else index = 8;
                }
                else if (scala < 15286)
                {
                    if (horizontal > 0)
                        if (vertical > 0) index = 5;
                        else index = 1;
                    else
                        if (vertical < 0) index = 11;
                        else index = 7;
                }
                else
                {
                    if (vertical > 0) index = 6;
                    else index = 0;
                }
            }
        }

        return (byte)index;
	}

	final static public boolean isAimWithin(int degree, int direction, int x, int z)
	{
		int angle1=(direction << 1) / 3;
        int alpha2 = 0;

        if(x == 0) x = 1;
        if(z == 0) z = 1;

        if (isHeadingPositive(angle1, x , z))
        {
    		//get correct tangent quadrant
			switch(angle1)
            {
				case 0:
        		case 4:
            		alpha2 = (x << 8) / z;
            		break;
        		case 2:
        		case 6:
            		alpha2 = (z << 8) / x;
            		break;
    		}

			alpha2 = Math.abs(alpha2);

            // lookup the angle in the trigonometric table
			int i=0;
    		while((i < 18) && (alpha2 > ((Trig.sinTable[i] & 0xff00) / (Trig.sinTable[i] & 0x00ff))))  i++;

    		if(i < (degree >> 1) )
            	return true;
        }

        return false;
	}

    // check if heading is positive
    final static public boolean isHeadingPositive(int direction, int a, int b)
	{
    	// check absolute heading
    	if (Entity.signX[direction] < 0) a = -a;
        else if (Entity.signX[direction] == 0) a = 0;

        if (Entity.signY[direction] < 0) b = -b;
		else if (Entity.signY[direction] == 0) b = 0;

    	if ((a + b) > 0)  return true;
		else return false;
    }


    // get approximated length of the vector from xy to 0
    public static final int approxDistance(int distX, int distY)
	{
		int x = Math.abs(distX);
		int y = Math.abs(distY);
		int max = x + y;
		int min = Math.min(x, y);

		return max - (min >> 1) - (min >> 2) + (min >> 3);
	}

    // reads a number
    public static final int readEntity(DataInputStream in, int sizeInByte)
    {
        try
        {
            // read a byte (+/-127)
    		if(sizeInByte == 0)
                return in.readByte();
        	if(sizeInByte == 1)
                return readInt16(in);
        	if(sizeInByte == 2)
                return readInt32((InputStream) in);
        	if(sizeInByte == 3)
            	return in.readUnsignedByte();
            return readInt16(in);
        }
		catch(Throwable undeclared)
        {
            throw rethrow(undeclared);
    	}
    }

	// reads byte array
    public static final byte[] readByteArray(DataInputStream in, int sizeType)
    {
       	return readBytes(in, readEntity(in, sizeType));
	}

    public static final byte[] readBytes(DataInputStream in, int size)
    {
		byte[] result = new byte[size];

       	readFully(in, result, 0, result.length);

		return result;
	}

    public static final void loadStage(int pageIdx)
    {
        try
        {
            // clean some resources
            if(loadState < 1)
            {
                backBufferImage = null;
                backBufferGraphics = null;

                pendingMenu = defaultMode;

                System.gc();

                loadState = 1;
            }
            else if(loadState < 8)
            {
                loadState++;
            }
            else if(loadState < 10)
            {
                System.gc();

                loadStream = openResource("/m");

                while(true)
				{
            		// navigate stream
                	final int mapID = readEntity(loadStream, 0);
                	final int length = readEntity(loadStream, 1);

            		// entry found?
                	if(mapID == imageIds[pageIdx]) break;

            		// skip the entry's data
					skipBytes(loadStream, length);
            	}

				loadState = 10;
            }
            else if(loadState < 15)
            {
                System.gc();

            	cursorCol = readEntity(loadStream, 2);
            	cursorRow = readEntity(loadStream, 2);
                
                mapWidth = readEntity(loadStream, 1);
                mapHeight = readEntity(loadStream, 1);

        		final int pTileSize = readEntity(loadStream, 1);

                readEntity(loadStream, 1);

                tileSize = pTileSize;

                // create a tile sized image buffer
				if(frameImage == null)
                {
                    frameImage = Image.createImage(tileSize, tileSize);
                    directGraphics = DirectUtils.getDirectGraphics(frameImage.getGraphics());
				}

                // get shift value
                tileShift=0;

            	int i = 1;

                // log2 of the tile size
            	while(i != tileSize)
                {
                	tileShift++;
                	i<<=1;
            	}

                spawnTable = new byte[2][];
                spawnTable[1] = readBytes(loadStream, mapWidth * mapHeight);

                spawnTable[0] = readBytes(loadStream, mapWidth * mapHeight);

                // half a byte per cell
                mapBytes = readBytes(loadStream, ((mapWidth * mapHeight) >> 1) + (mapWidth * mapHeight) % 2);

                readEntity(loadStream, 3);

            	// game map
            	mapData = readBytes(loadStream, mapWidth*mapHeight);

            	loadState = 15;
            }
            else if(loadState < 22)
            {
                readEntity(loadStream, 3); 

                // read image type
                boolean cpsAnimation = (readEntity(loadStream, 3) == 1);

                // load the tile set images if not loaded yet
				if(!cpsAnimation && actorImages[pageIdx][1] == null)
                {
                    String pathA = new StringBuffer().append("/").append(readString(loadStream)).append(".png").toString();
                    actorImages[pageIdx][1] = Image.createImage(pathA);
         
                    String pathB = new StringBuffer().append("/").append(readString(loadStream)).append(".png").toString();
                    actorImages[pageIdx][0] = Image.createImage(pathB);
                }

                loadState = 22;
            }
            // calculate image buffer
			else if(loadState < 30)
            {
    			System.gc();

            	// round the buffer size to a multiple of the tile size
				bufferWidth = (176 + tileSize) & ~(tileSize - 1);
                bufferHeight = (180 + 2 * tileSize) & ~(tileSize - 1);
                System.gc();

                // buffers for tiles
				if(null == backBuffer)
                {
                    // create image and prepare graphics
                    backBuffer = Image.createImage(bufferWidth, bufferHeight);
                    backGraphics = backBuffer.getGraphics();
				}

                // widths of the tile set images in tiles
                scaledImageWidths[1] = actorImages[pageIdx][1].getWidth() >> tileShift;
                scaledImageWidths[0] = actorImages[pageIdx][0].getWidth() >> tileShift;

                // max scrolling screen
                maxCameraX = (short)((mapWidth << tileShift) - 176);
                maxCameraY = (short)((mapHeight << tileShift) - 180);

                loadState = 30;
            }
            // open image list
            else if(loadState < 35)
            {
            	System.gc();

            	loadStream = openResource("/i");

                loadState = 35;
            }
            // load number of sprite sets
            else if(loadState < 36)
            {
            	System.gc();

            	int maxSets = readEntity(loadStream,1);

                // create containers for sprite images
				if(null == images) images = new Image[maxSets];
            	if(null == animations) animations = new AnimatedSprite[maxSets];

		        loadState = 36;
            }
            // load every sprite set
            else if(loadState < 60)
            {
                // progress of loading
				loadState = 36 + (24 * (++cameraX3)) / images.length;

            	if(!loadImageSlot(cursorCol, loadStream))
                {
                    loadStream = null;
                    System.gc();

                    cameraX3 = 0;
                    loadState = 60;

                    backBufferImage = Image.createImage(176, 40);
                    backBufferGraphics = backBufferImage.getGraphics();
            	}
            }

            // load sequence list table
            else if(loadState < 61)
            {
                loadStream = openResource("/b");

                Entity.spriteIds = new int[readEntity(loadStream, 1)];

                // container for animation data
                Entity.spriteBytes  = new byte[Entity.spriteIds.length][];
                Entity.spriteCodes  = new byte[Entity.spriteIds.length][];
                Entity.spriteExtras = new byte[Entity.spriteIds.length][];
                Entity.spriteShorts = new short[Entity.spriteIds.length][];

                Entity.spriteShorts2 = new short[Entity.spriteIds.length][];

				loadState = 12;

                cameraX3 = 0;
                loadState = 61;
            }

            // load all animation sequences
            else if(loadState < 93)
            {
                cameraX3++;
                loadState = 61 + (32 * cameraX3) / (Entity.spriteIds.length);

                // no animation left to load?
                if(!loadAnimationSlot(cursorRow, loadStream))
                {
                    cameraX3 = 0;

                    loadState = 93;
                }
            }
            // load special sprites
            else if(loadState < 94)
            {
                // create a list of predefined sprites
                sprites = new Entity[3];

                int count = readEntity(loadStream, 1);

    			for(int j=0; j < count; j++)
                {
        	        System.gc();

         	    	int param1 = readEntity(loadStream, 3);

		    		final Entity sprite = loadEntity(-1, loadStream, param1);

        		    switch(sprite.kind)
                    {
            	        case 13:
                        	playerSprite = sprite;
                        	break;

                    	case 15:
                			Scene.cursor   = sprite;
                			break;

                    	case 8:
                			activeSprites = sprite;
              	    		break;

                    	case 23:
                			heroActor = sprite;
                			break;

                    	case 18:
                			cursor = sprite;
                			break;

                    	case 14:
                    		short param2 = sprite.slots[1];
                    		
                    		if(param2 < 3)
							{
                    			sprites[param2] = sprite;
                    		}
                    		break;

                    	case 24:
                    		doorSprite = sprite;
                    		break;

                    	case 4:
                    		focusActor = sprite;
                    		break;
            		}
        		}

        		loadStream = null;
        		loadState = 94;
            }
            // load entities of the stage
            else if(loadState < 95)
            {
            	System.gc();

            	Runtime.getRuntime().freeMemory();

            	loadStream = openResource("/a");

            	while(true)
				{
            		// do a loop to find the stage
                	int imageID = readEntity(loadStream, 0);
                	int length = readEntity(loadStream, 1);

            		// entry found
            		if(imageID == imageIds[pageIdx]) break;

                	//skip the rest
                	skipBytes(loadStream, length);
            	}

            	// fill sprite array with data
                entities = new Entity[readEntity(loadStream, 1)];

            	for(int j=0; j < entities.length; j++)
                {
                	int p1 = readEntity(loadStream, 3);
                	entities[j] = loadEntity(j, loadStream, p1);
			    }

            	System.gc();

            	levelCells=new short[readEntity(loadStream, 1)][4];

                actionBytes=new byte[levelCells.length];
                frameData=new byte[levelCells.length][];

            	for(int j=0; j < levelCells.length; j++)
                {
            		int param1 = readEntity(loadStream, 3);
		   			frameData[j]=new byte[param1];

                	levelCells[j][0] = (short)readEntity(loadStream, 1);
                	levelCells[j][1] = (short)readEntity(loadStream, 1);
                	levelCells[j][2] = (short)readEntity(loadStream, 1);
            		levelCells[j][3] = (short)readEntity(loadStream, 1);
		   		}

                edgeFrom = new short[readEntity(loadStream, 1)];
                edgeTo = new short[edgeFrom.length];
                actorTypes=new byte[edgeFrom.length];
                actorStats=new byte[edgeFrom.length];

                for(int j=0; j < edgeFrom.length; j++)
                {
            		readEntity(loadStream, 3);

                    edgeFrom[j] = (short)readEntity(loadStream, 1);
                    edgeTo[j] = (short)readEntity(loadStream, 1);

                    actorTypes[j] = (byte)readEntity(loadStream, 3);
                    actorStats[j] = (byte)readEntity(loadStream, 3);
		   		}

                // register every edge at both of its cells
                for(byte j=0; j<edgeFrom.length; j++)
                {
            		try
                    {
						frameData[actorTypes[j]][actionBytes[actorTypes[j]]] = j;
                        actionBytes[actorTypes[j]]++;

						frameData[actorStats[j]][actionBytes[actorStats[j]]] = j;
                        actionBytes[actorStats[j]]++;
                    }
					catch(Exception e)
                    {
                    }
            	}

            	loadState = 95;
            }
            else if(loadState < 98)
            {	
                readEntity(loadStream, 1);

                loadState = 98;
            }
    		else if(loadState < 99)
            {
    			animData = new byte[readEntity(loadStream, 1)][];
        		for(int j = 0; j < animData.length; j++)
				{
        			animData[j] = readByteArray(loadStream, 1);
        		}
    			
				paletteIndex = readByteArray(loadStream, 1);
				
                // index arrays
        		pathData = new short[readEntity(loadStream, 3)][][];

        		for(int s = 0; s < pathData.length; s++)
				{
			    	pathData[s] = new short[readEntity(loadStream, 3)][];
                    
                    for(int h = 0; h < pathData[s].length; h++)
					{
                        int aramSize = readEntity(loadStream, 3) >> 1;
                        
                        pathData[s][h] = new short[aramSize];
    	   				
                        for (int i=0; i < aramSize;i++)
						{
                        	pathData[s][h][i]=(short)readEntity(loadStream, 1);
    	   				}
    	   			}
    	   		}

   				int tilesIndex = readEntity(loadStream, 3);

                loadStream = null;

                loadTiles(tilesIndex);
        		
    			loadState = 99;
            }
            // loading done
            else
            {
                System.gc();

                initLevel();

                saveState(-1);

                System.gc();
    
            	loadState = 100;
        	}
    	}
		// ignore load exceptions
		catch(Exception e)
        {
        }
		
	   	System.gc();
	}
}
