/*
 * Loads a paletted sprite sheet from a stream and draws its frames as 16-bit ARGB 4444 pixels
 * through the Nokia DirectGraphics API. load reads the flag word, then readTables reads the
 * dimensions, palettes and packed index bytes, and load finishes by building the byte offset of
 * each frame. draw decodes a frame on demand with decodeFrame into a static buffer, copies it into
 * a cache slot keyed by frame and palette, and evicts older slots in round-robin order. initCache
 * must run before draw, because draw dereferences frameCache and cacheOrder.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A class to manage the animated sprites used in the game.
 */
public final class AnimatedSprite
{
    public byte[] indexData;

    public int[] frameOffsets;

    public short[][] palettes;

    /**
     * A value of -1 means no palette is chosen, and draw returns without drawing until
     * selectPalette succeeds.
     */
    public int currentPalette = -1;

    public short[][] frameCache;

    public int[] cacheOrder;

    public int cacheCursor;

    public int cacheSize;

    /**
     * For each palette and color, an array filled with that color, so a whole run can be written
     * with one System.arraycopy; each palette's set is built lazily in selectPalette.
     */
    public short[][][] colorRuns;

    public short[][] currentRuns;

    public int flags;

    public int frameWidth;

    public int frameHeight;

    public int dataSize;

    /**
     * Number of low bits holding the color index in a compressed byte; the remaining high bits
     * hold the run length minus one.
     */
    public int bitShift;

    public int mask;

    public int frameCount;

    public byte[] frameSizes;

    /**
     * Static, so it is shared by every sprite; loadFrameSize sets the size and draw reads it
     * straight after.
     */
    public static int curWidth;

    public static int curHeight;

    /**
     * Reused for frames of up to 4000 pixels, so smaller frames need no new allocation.
     */
    private static short[] scratch = new short[4000];

    private static short[] pixelBuffer;

    public final void load(DataInputStream stream) {
        try {
            flags = GameCanvas.readValue(stream, 2);
            readTables(stream);
            // Flag 0x80000 means a frame count follows, then one width byte and one height byte
            // per frame.
            if ((flags & 0x80000) != 0) {
                frameCount = GameCanvas.readValue(stream, 1);
                frameSizes = new byte[frameCount << 1];
                GameCanvas.readBytes(stream, frameSizes, 0, frameCount << 1);
            }
            frameOffsets = new int[frameCount];
            int offset = 0;
            for (int index = 0; index < frameCount; index++) {
                frameOffsets[index] = offset;
                // Fixed-size tile frames advance by tileSize squared; otherwise each frame's byte
                // length is read as a 3-byte value, or a 1-byte value when flag 0x200000 is set.
                if ((flags & 0x400) != 0) {
                    offset += GameCanvas.tileSize * GameCanvas.tileSize;
                } else if (0 == (flags & 0x200000)) {
                    offset += GameCanvas.readValue(stream, 3);
                } else {
                    offset += GameCanvas.readValue(stream, 1);
                }
            }
            // Sets the palette to 0 so currentPalette is valid after loading.
            selectPalette(0);
        } catch (Exception x) {
            // Error in loading data
        }
        System.gc();
    }

    private void readTables(DataInputStream stream) {
        try {
            if ((flags & 0x400) != 0) {
                frameWidth = stream.read() & 0xff;
                frameHeight = stream.read() & 0xff;
                frameCount = GameCanvas.readValue(stream, 1) & 0xffff;
            } else if (0 == (flags & 0x40)) {
                bitShift = stream.read() & 0xff;
                // For example, bitShift 5 gives 255 >> 3 = 31, which keeps the low five bits.
                mask = 255 >> 8 - bitShift;
            }
            dataSize = GameCanvas.readValue(stream, 2);
            palettes = new short[stream.read() & 0xff][];
            int count = stream.read() & 0xff;
            for (int palette = 0; palette < palettes.length; palette++) {
                palettes[palette] = new short[count];
                for (int color = 0; color < count; color++) {
                    palettes[palette][color] =
                            (short) GameCanvas.readValue(stream, 1);
                }
            }
            if (0 == (flags & 0x40)) {
                colorRuns = new short[palettes.length][][];
            }
            indexData = new byte[dataSize];
            GameCanvas.readBytes(stream, indexData, 0, dataSize);
        } catch (Exception x) {
            // Error in reading data.
        }
        System.gc();
    }

    public final boolean selectPalette(int palette) {
        if ((palette >= palettes.length) || (currentPalette == palette)) {
            return false;
        }
        currentPalette = palette;
        if (0 == (flags & 0x40)) {
            if (colorRuns[palette] == null) {
                colorRuns[palette] = new short[palettes[palette].length][];
                for (int i = 0; i < colorRuns[palette].length; i++) {
                    // The longest run is (255 >> bitShift) + 1 pixels; with bitShift 5 the top
                    // bits reach 7, so a run copies 8 pixels.
                    colorRuns[palette][i] = new short[(255 >> bitShift) + 1];
                    for (int j = 0; j <= (255 >> bitShift); j++) {
                        colorRuns[palette][i][j] = palettes[palette][i];
                    }
                }
            }
            currentRuns = colorRuns[palette];
        }
        return true;
    }

    public final void initCache(int palette, int cacheSize) {
        if (frameCache == null) {
            // One slot per frame per palette, addressed as frame + frameCount * palette.
            this.frameCache = new short[palettes.length * frameCount][];
            // Resetting this value stops selectPalette from returning early when the requested
            // palette is already current.
            this.currentPalette = -1;
            selectPalette(palette);
            this.cacheSize = cacheSize;
            this.cacheOrder = new int[cacheSize];
        }
    }

    public final void clearCache() {
        if (frameCache != null) {
            for (int i = 0; i < frameCache.length; i++) {
                frameCache[i] = null;
            }
            frameCache = null;
        }
        cacheOrder = null;
    }

    public final void release() {
        indexData = null;
        frameOffsets = null;
        palettes = null;
        currentPalette = -1;
        if (0 == (flags & 0x40)) {
            colorRuns = null;
            currentRuns = null;
        }
        clearCache();
        frameSizes = null;
    }

    public final void loadFrameSize(int frame) {
        if ((flags & 0x400) != 0) {
            curWidth = frameWidth;
            curHeight = frameHeight;
        } else {
            int index = frame << 1;
            curWidth = frameSizes[index] & 0xff;
            curHeight = frameSizes[index + 1] & 0xff;
        }
    }

    public final int getFrameWidth(int frame) {
        return frameSizes[frame << 1] & 0xff;
    }

    /**
     * count is the frame's pixel total (width times height); the result is left in pixelBuffer.
     */
    private void decodeFrame(int frame, int count) {
        int len, i = 0, offset;
        if (count > 4000) {
            pixelBuffer = new short[count];
        } else {
            pixelBuffer = scratch;
        }
        short[] base = palettes[currentPalette];
        offset = frameOffsets[frame];

        if (0 == (flags & 0x440)) {
            while (i < count) {
                // For example, with bitShift 5 the byte 0x65 gives len 3 and color 5, so four
                // pixels of color 5 are copied; a len of 0 writes one pixel from the base palette.
                if ((len = (indexData[offset] & 0xff) >> bitShift) == 0) {
                    pixelBuffer[i++] = base[indexData[offset++] & mask];
                } else {
                    System.arraycopy(currentRuns[indexData[offset++] & mask],
                            0, pixelBuffer, i, ++len);
                    i += len;
                }
            }
        } else { // Uncompressed
            while (i < count) {
                pixelBuffer[i++] = base[indexData[offset++] & 0xff];
            }
        }
    }

    public final void draw(Graphics g, int frame, int x, int y, int transform) {
        if ((frame >= frameCount) || (currentPalette < 0)) {
            return;
        }
        loadFrameSize(frame);
        if ((curWidth <= 0) || (curHeight <= 0)) {
            return;
        }
        // For example, frameCount 10, palette 2 and frame 3 give slot 23.
        int index = frame + frameCount * currentPalette;
        if (frameCache[index] == null) {
            // Frees the slot that was filled cacheSize misses ago, then records the new slot and
            // advances the cursor, wrapping at cacheSize.
            if (cacheOrder[cacheCursor] >= 0) {
                frameCache[cacheOrder[cacheCursor]] = null;
            }
            cacheOrder[cacheCursor] = index;
            cacheCursor = (cacheCursor + 1) % cacheSize;
            // index % frameCount recovers the frame number, so decoding uses this frame's data
            // with the current palette.
            decodeFrame(index % frameCount, curWidth * curHeight);
            frameCache[index] = new short[curWidth * curHeight];
            System.arraycopy(pixelBuffer, 0, frameCache[index], 0, curWidth
                    * curHeight);
        }
        DirectUtils.getDirectGraphics(g).drawPixels(frameCache[index], true, 0,
                curWidth, x, y, curWidth, curHeight, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // Releases the reference so a buffer allocated for more than 4000 pixels can be collected.
        pixelBuffer = null;
    }
}
