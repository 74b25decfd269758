import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {
    public static Graphics bufferGraphics;
    public static int elapsedMs;
    public static long startTime;
    public static boolean paused;
    public static byte mode;
    public static int gameState;
    public static int frameIndex;
    public static int[] intValues;
    public static boolean dirty;
    public static String message;
    public static int pageIndex;
    public static int footerY;
    public static short[] shortValues;
    public static Actor heroSprite;
    public static Actor leftAnim;
    public static Actor menuC;
    public static final short[][] shortTables;
    public static long savedTime;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static final byte[] keyTable;
    public static Player midiPlayer;
    public static Actor[] balls;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean[] flags;
    public static int cursorX;
    public static int cursorY;
    public static int scrollOffset;
    public static int itemCount;
    public static int selectedItem;
    public static String[][] textPages;
    public static String[] textLines;
    public static int score;
    public static int level;
    public static int lives;
    public static int highScore;
    public static int bonus;
    public static int exitRequest;
    public static int heldKeys;
    /**
     * Keys newly pressed this frame; see updateKeys.
     */
    public static int keyMask;
    public static int releasedPrevKeys;
    public static int releaseCount;
    public static int keysDown;
    public static int clearedKeys;
    public static int keyMask2;
    public static int[] keyHoldTicks;
    public static final int[] tileOffsets;
    public static byte[] packedBytes;
    public static int[] packedOffsets;
    public static Graphics backBuffer = null;
    public static boolean repaintRequested;
    /**
     * Negative means stopped: startGame only starts from a negative state, and run shuts down once
     * it turns negative.
     */
    public static int state;
    public static long currentTime;
    public static Display display;
    /**
     * Guards renderFrame against re-entry while a frame is being ticked.
     */
    private static boolean paintLock;
    public static MIDlet midlet;
    /**
     * Target frame time in milliseconds for the run loop.
     */
    private static int frameDelay = 71;
    private long lastFrameTime;
    public static int cachedCount;
    private static long lastTimeMs;
    public static int totalMs;
    public static int frameCount2;
    public static int renderCount;
    public static int renderTicks;
    public static int idleTicks;
    private static Hashtable keyCodeMap;
    private static Hashtable keyCodeMapAlt;
    public static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    public static final int angleUnits;
    public static final int quarterPeriod;
    public static final int halfPeriod;
    public static final int threeQuarterPeriod;
    public static final int fullPeriod;
    private static String currentPack;
    private static InputStream packStream;
    private static int streamPos;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] skipBuffer;
    private static int objectBytesRead;
    private static RecordStore recordStore;

    /**
     * Runs once per frame. keysDown holds presses since the last frame and clearedKeys holds keys
     * forced up.
     */
    private static void updateKeys() {
        if (exitRequest > 0) {
            exitRequest--;
        }
        heldKeys &= clearedKeys ^ -1;
        releasedPrevKeys &= clearedKeys ^ -1;
        heldKeys |= keysDown;
        if (state == 6) {
            for (int i = 0; i < 24; i++) {
                // In state 6, hold time builds up in milliseconds for held keys not masked by
                // keyMask2.
                if ((heldKeys & (1 << i)) != 0 && (keyMask2 & (1 << i)) == 0) {
                    keyHoldTicks[i] = keyHoldTicks[i] + elapsedMs;
                }
            }
        }
        // A cleared key stays cleared only while it is pressed again in the same frame.
        clearedKeys &= keysDown;
        keysDown = 0;
        // keyMask keeps only keys held now but not held last frame, so a held key counts once.
        keyMask = heldKeys & (releasedPrevKeys ^ -1);
        releasedPrevKeys = heldKeys;
        if (heldKeys != 0) {
            releaseCount++;
        }
    }

    // Copies the kept groups of entries into one buffer and rebuilds their offsets.
    private static void pack(byte[] data, byte[] records, int[] keepIds) {
        int total = 0;
        int i = 0;
        while (i < keepIds.length) {
            int id = keepIds[i];
            if (id != 2) {
                // Offsets are masked to unsigned 16 bits, so data positions above 65535 cannot be
                // addressed.
                total += (readShortAt(records, tileOffsets[id + 1] * 2) & 65535) - (readShortAt(records, tileOffsets[id] * 2) & 65535);
            }
            i++;
        }
        byte[] out = new byte[total];
        int[] newOffsets = new int[611];
        int write = 0;
        i = 0;
        while (i < keepIds.length) {
            int id = keepIds[i];
            if (id != 2) {
                int start = readShortAt(records, tileOffsets[id] * 2) & 65535;
                int len = (readShortAt(records, tileOffsets[id + 1] * 2) & 65535) - start;
                System.arraycopy(data, start, out, write, len);
                for (int t = tileOffsets[id]; t <= tileOffsets[id + 1]; t++) {
                    // Rebases each offset onto the packed buffer; for example, a group starting at
                    // byte 500 written at 120 shifts all its offsets down by 380.
                    newOffsets[t] = (readShortAt(records, t * 2) & 65535) - (start - write);
                }
                write += len;
            }
            i++;
        }
        packedBytes = out;
        packedOffsets = newOffsets;
    }

    /**
     * Only records inside a group kept by pack have offsets set; the others stay 0.
     */
    private static byte[] getRecord(int id) {
        int start = packedOffsets[id];
        int end = packedOffsets[id + 1];
        byte[] out = new byte[end - start];
        System.arraycopy(packedBytes, start, out, 0, end - start);
        return out;
    }

    /**
     * The clip is limited to the rectangle and then restored.
     */
    private static void fillRectColor(int x, int y, int w, int h, int color) {
        saveScreenClip();
        bufferGraphics.setClip(x, y, w, h);
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(x, y, w, h);
        restoreScreenClip();
    }

    /**
     * Fills with color1, then draws every second column and row in color2 as a grid. alignEven
     * false shifts the grid one pixel; with x = 10 and w = 4 the columns are 10 and 12, or 11 and
     * 13.
     */
    private static void drawDitheredRect(int x, int y, int w, int h, int color1, int color2, boolean alignEven) {
        int x2 = x + (alignEven ? 0 : 1);
        int y2 = y + (alignEven ? 0 : 1);
        bufferGraphics.setColor(color1);
        bufferGraphics.fillRect(x, y, w, h);
        bufferGraphics.setColor(color2);
        for (int i = x2; i < x2 + w; i += 2) {
            bufferGraphics.fillRect(i, y, 1, h);
        }
        for (int i = y2; i < y2 + h; i += 2) {
            bufferGraphics.fillRect(x, i, w, 1);
        }
    }

    /**
     * The interior is inset by one pixel, and the frame has chamfered corners. The outer ring is
     * drawn at x - 1 and x + w, one pixel outside the given rectangle. Top and left edges use the
     * first two colours, bottom and right the last two.
     */
    private static void drawBevelRect(int x, int y, int w, int h, boolean filled, boolean altGrid, int baseColor, int frameColor) {
        if (filled) {
            drawDitheredRect(x + 1, y + 1, w - 2, h - 2, baseColor, frameColor, altGrid);
        } else {
            bufferGraphics.setColor(baseColor);
            bufferGraphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        bufferGraphics.setColor(12105904);
        bufferGraphics.drawLine(x, y + 2, x + 2, y);
        bufferGraphics.drawLine((x + w) - 3, y, (x + w) - 1, y + 2);
        bufferGraphics.fillRect(x + 2, y, w - 5, 1);
        bufferGraphics.fillRect(x, y + 2, 1, h - 4);
        bufferGraphics.setColor(16777215);
        bufferGraphics.drawLine(x - 1, y + 2, x + 2, y - 1);
        bufferGraphics.drawLine((x + w) - 3, y - 1, x + w, y + 2);
        bufferGraphics.fillRect(x + 3, y - 1, w - 6, 1);
        bufferGraphics.fillRect(x - 1, y + 3, 1, h - 5);
        bufferGraphics.setColor(5791824);
        bufferGraphics.drawLine(x, (y + h) - 3, x + 2, (y + h) - 1);
        bufferGraphics.drawLine((x + w) - 3, (y + h) - 1, (x + w) - 1, (y + h) - 3);
        bufferGraphics.fillRect(x + 2, (y + h) - 1, w - 4, 1);
        bufferGraphics.fillRect((x + w) - 1, y + 2, 1, h - 4);
        bufferGraphics.setColor(0);
        bufferGraphics.drawLine(x - 1, (y + h) - 3, x + 2, y + h);
        bufferGraphics.drawLine((x + w) - 3, y + h, x + w, (y + h) - 3);
        bufferGraphics.fillRect(x + 2, y + h, w - 5, 1);
        bufferGraphics.fillRect(x + w, y + 2, 1, h - 5);
    }

    /**
     * Each call to run handles one frame and queues the next through callSerially, so one start
     * keeps the loop going.
     */
    public final void startGame() {
        if (state >= 0) {
            return;
        }
        seedRandom(System.currentTimeMillis());
        state = 0;
        new Thread(this).start();
    }

    public final void refreshOnResume() {
        // While repaintRequested is set renderFrame does nothing, so clearing it here turns
        // rendering back on.
        if (repaintRequested) {
            repaintRequested = false;
            enterFullScreen();
            ((Canvas) this).repaint();
            resetCounters();
        }
    }

    public final void sizeChanged(int newWidth, int newHeight) {
    }

    private void enterFullScreen() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        ((Canvas) this).setFullScreenMode(true);
    }

    private static void initKeyMaps() {
        createKeyMaps();
        // 48 to 57, 35 and 42 are the MIDP key codes for 0-9, '#' and '*'.
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(32768), new Integer(18));
        keyCodeMap.put(new Integer(8454144), new Integer(19));
        keyCodeMapAlt.put(new Integer(49184), new Integer(5));
        keyCodeMapAlt.put(new Integer(1028), new Integer(1));
        keyCodeMapAlt.put(new Integer(2304), new Integer(2));
        keyCodeMapAlt.put(new Integer(4112), new Integer(3));
        keyCodeMapAlt.put(new Integer(8256), new Integer(4));
    }

    public static void stopGame() {
        state = -1;
    }

    public final void run() {
        try {
            enterFullScreen();
            paintLock = false;
            if (state >= 0) {
                if (!repaintRequested) {
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                }
                // Clamps lastFrameTime so a clock that jumps backwards cannot make the sleep
                // longer than frameDelay.
                this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                try {
                    // Sleeps out the rest of the frame and at least 1 ms; a frame that took 30 ms
                    // sleeps 41.
                    Thread.sleep(Math.max(1, (long) (frameDelay - (System.currentTimeMillis() - this.lastFrameTime))));
                } catch (Exception e) {
                }
                this.lastFrameTime = System.currentTimeMillis();
                display.callSerially(this);
                return;
            }
        } catch (Exception e2) {
            state = -1;
        }
        // Reached once state is negative or an exception stopped the game; the MIDlet is then
        // destroyed.
        releaseBuffers();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        renderFrame(g);
    }

    private void renderFrame(Graphics g) {
        if (!repaintRequested && !paintLock) {
            paintLock = true;
            resetRenderCounters();
            currentTime = System.currentTimeMillis();
            cachedCount = (int) (currentTime - lastTimeMs);
            // Caps the step at one second so a long stall does not produce a huge time jump.
            if (cachedCount > 1000) {
                cachedCount = 1000;
            }
            lastTimeMs = currentTime;
            totalMs += cachedCount;
            frameCount2++;
            try {
                // tick draws through the Graphics passed to paint.
                backBuffer = g;
                tick();
            } catch (Exception e) {
                state = -1;
            }
            paintLock = false;
        }
    }

    private static void resetRenderCounters() {
        renderTicks = 0;
        idleTicks = 0;
    }

    private static void createKeyMaps() {
        keyCodeMapAlt = new Hashtable();
        keyCodeMap = new Hashtable();
    }

    private static void resetCounters() {
        renderCount = 0;
        renderTicks = 0;
        idleTicks = 0;
    }

    /**
     * A negative index leaves the matching table null.
     */
    private static void loadPack(String pathName, int sinIndex, int cosIndex) throws Exception {
        openPack(pathName);
        if (sinIndex >= 0) {
            sinTable = (int[]) readObject(sinIndex);
        } else {
            sinTable = null;
        }
        if (cosIndex >= 0) {
            cosTable = (int[]) readObject(cosIndex);
        } else {
            cosTable = null;
        }
        closePack();
    }

    private static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    /**
     * Returns a value in [min, max) when max > min; for example, 3 and 7 give 3..6. Equal bounds
     * return that bound.
     */
    private static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int r = random.nextInt();
        if (r < 0) {
            r *= -1;
        }
        return min + (r % (max - min));
    }

    private static int angleToIndex(int angle) {
        // Integer division truncates towards zero.
        return (angle * angleUnits) / 360;
    }

    private static int cosLookup(int angle) {
        // Uses cos(a) = sin(quarter turn - a).
        return sinLookup(quarterPeriod - angle);
    }

    // Quarter-wave table lookup, mirrored into the other quadrants.
    private static int sinLookup(int angle) {
        if (angle < 0) {
            angle *= -1;
        }
        angle &= fullPeriod - 1;
        if (angle <= quarterPeriod) {
            return sinTable[angle];
        }
        if (angle < halfPeriod) {
            return -sinTable[halfPeriod - angle];
        }
        if (angle <= threeQuarterPeriod) {
            return -sinTable[angle - halfPeriod];
        }
        return sinTable[fullPeriod - angle];
    }

    // Table lookup scaled by the magnitude range of the argument.
    public static int scaleLookup(int n) {
        if (n >= 65536) {
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        return cosTable[n >> 24] << 8;
                    }
                    return cosTable[n >> 22] << 7;
                } else if (n >= 67108864) {
                    return cosTable[n >> 20] << 6;
                } else {
                    return cosTable[n >> 18] << 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    return cosTable[n >> 16] << 4;
                }
                return cosTable[n >> 14] << 3;
            } else if (n >= 262144) {
                return cosTable[n >> 12] << 2;
            } else {
                return cosTable[n >> 10] << 1;
            }
        } else if (n >= 256) {
            if (n >= 4096) {
                if (n >= 16384) {
                    return cosTable[n >> 8];
                }
                return cosTable[n >> 6] >> 1;
            } else if (n >= 1024) {
                return cosTable[n >> 4] >> 2;
            } else {
                return cosTable[n >> 2] >> 3;
            }
        } else if (n >= 0) {
            return cosTable[n] >> 4;
        } else {
            return 0;
        }
    }

    /**
     * The pivot is the first element; it is lifted out, the hole is filled alternately from each
     * end, and the pivot drops where the ends meet.
     */
    private static void sortInts(int[] array) {
        quickSort(array, 0, array.length - 1);
    }

    private static void quickSort(int[] array, int low, int high) {
        int a = low;
        int b = high;
        int pivot = array[low];
        while (low < high) {
            while (array[high] >= pivot && low < high) {
                high--;
            }
            if (low != high) {
                array[low] = array[high];
                low++;
            }
            while (array[low] <= pivot && low < high) {
                low++;
            }
            if (low != high) {
                array[high] = array[low];
                high--;
            }
        }
        array[low] = pivot;
        int pivotIndex = low;
        low = a;
        high = b;
        if (low < pivotIndex) {
            quickSort(array, low, pivotIndex - 1);
        }
        if (high > pivotIndex) {
            quickSort(array, pivotIndex + 1, high);
        }
    }

    // Opens a pack resource and reads its header: entry count, chunk count and chunk start entries.
    private static void openPack(String pathName) {
        if (currentPack == null || pathName.compareTo(currentPack) != 0) {
            closePack();
            currentPack = pathName;
            packStream = openResource(currentPack);
            entryCount = (short) readShort();
            chunkCount = (short) readShort();
            chunkStarts = new short[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkStarts[i] = (short) readShort();
            }
            chunkIndex = 0;
            loadChunk();
        }
    }

    private static InputStream openResource(String path) {
        return path.getClass().getResourceAsStream(path);
    }

    private static void loadChunk() {
        int count;
        if (chunkIndex == chunkCount - 1) {
            count = entryCount - chunkStarts[chunkIndex];
        } else {
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        // count + 1 offsets are read, so the last entry's end is known and a length is always next
        // minus this.
        entryOffsets = new int[(count + 1)];
        for (int i = 0; i < count + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    private static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception ex) {
            }
            packStream = null;
        }
        // closePack keeps currentPack, so a later seek can reopen the same file.
        streamPos = 0;
        collectGarbage();
    }

    // Positions the stream at the given entry, switching chunk files if needed; returns its length.
    private static int seekEntry(int entry) {
        int targetChunk;
        for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkStarts[targetChunk] > entry; targetChunk--) {
        }
        if (chunkIndex != targetChunk) {
            chunkIndex = targetChunk;
            closePack();
            if (chunkIndex == 0) {
                String name = currentPack;
                // openPack skips reopening when the name matches, so currentPack is nulled first
                // to force the header and offset table to be read again.
                currentPack = null;
                openPack(name);
            } else {
                packStream = openResource(new StringBuffer().append(currentPack).append(".").append(chunkIndex).toString());
                loadChunk();
            }
        } else if (packStream == null) {
            if (chunkIndex == 0) {
                String name = currentPack;
                currentPack = null;
                openPack(name);
            } else {
                packStream = openResource(new StringBuffer().append(currentPack).append(".").append(chunkIndex).toString());
            }
        }
        // Offsets in entryOffsets are absolute positions in the chunk file, so skipping from
        // position 0 also passes over the file's own header.
        int offset = entry - chunkStarts[chunkIndex];
        int start = entryOffsets[offset];
        int length = entryOffsets[offset + 1] - entryOffsets[offset];
        skipBytes(start);
        // The first byte of every non-empty entry is consumed here and left out of the returned
        // length.
        if (length > 0) {
            readUnsignedByte();
            length--;
        }
        return length;
    }

    private static byte[] readEntry(int entry) {
        int length = seekEntry(entry);
        byte[] data = new byte[length];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * The stream only moves forward. Seeking backwards reopens the file, where closePack has reset
     * streamPos to 0, and then skips from the start.
     */
    private static void skipBytes(int targetPos) {
        if (streamPos != targetPos) {
            if (streamPos > targetPos) {
                closePack();
                if (chunkIndex == 0) {
                    packStream = openResource(currentPack);
                } else {
                    packStream = openResource(new StringBuffer().append(currentPack).append(".").append(chunkIndex).toString());
                }
            } else {
                targetPos -= streamPos;
            }
            discardBytes(targetPos);
        }
    }

    /**
     * Bytes are consumed by reading them through one reused 256-byte buffer.
     */
    private static void discardBytes(int count) {
        if (count != 0) {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (count > 256) {
                readFully(skipBuffer, 0, 256);
                count -= 256;
            }
            if (count > 0) {
                readFully(skipBuffer, 0, count);
            }
        }
    }

    private static int readUnsignedByte() {
        int r = 0;
        try {
            r = packStream.read();
        } catch (Exception e) {
        }
        // streamPos advances even when the read fails or hits end of stream.
        streamPos++;
        return r;
    }

    private static int readShort() {
        // Little-endian. The end-of-stream value -1 is masked to 255 by the & 255.
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8);
    }

    private static int readInt() {
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8) | (((readUnsignedByte() & 255) << 16) | ((readUnsignedByte() & 255) << 24));
    }

    private static int readFully(byte[] data, int offset, int length) {
        int o = offset;
        int len = length;
        int read = 0;
        try {
            while (len > 0) {
                read = packStream.read(data, o, len);
                len -= read;
                o += read;
            }
        } catch (Exception e) {
        }
        // streamPos advances by the requested length whatever was read.
        streamPos += length;
        return length;
    }

    private static Object readObject(int index) {
        seekEntry(index);
        objectBytesRead = 0;
        // readObjectGraph reads the stream directly, so objectBytesRead keeps streamPos in step
        // for later seeks.
        Object obj = readObjectGraph(packStream);
        streamPos += objectBytesRead;
        return obj;
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static int writeByte(byte[] data, int offset, byte val) {
        int offset2 = offset + 1;
        data[offset] = val;
        return offset2;
    }

    /**
     * Writes v little-endian and returns offset + 4.
     */
    private static int write(byte[] data, int offset, int v) {
        int offset2 = offset + 1;
        data[offset] = (byte) (v & 255);
        offset = offset2 + 1;
        data[offset2] = (byte) ((v >>> 8) & 255);
        offset2 = offset + 1;
        data[offset] = (byte) ((v >>> 16) & 255);
        offset = offset2 + 1;
        data[offset2] = (byte) ((v >>> 24) & 255);
        return offset;
    }

    private static byte readByteAt(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Little-endian and signed; callers mask with 65535 for unsigned values.
     */
    private static short readShortAt(byte[] data, int offset) {
        int offset2 = offset + 1;
        short r = (short) (data[offset] & 255);
        return (short) (r | ((short) ((data[offset2] & 255) << 8)));
    }

    private static int readIntAt(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16) | ((data[offset + 3] & 255) << 24);
    }

    // Header byte: bits 0-2 element type, bit 3 wide length, bits 4+ element size or nesting.
    private static Object readObjectGraph(InputStream in) {
        int i;
        Object result = null;
        try {
            int type = readStreamByte(in);
            int sizeType = type >> 4;
            int dataType = type & 7;
            // The length is one byte, or a little-endian short when bit 3 is set.
            int length = (type & 8) != 0 ? readStreamShort(in) : readStreamByte(in);
            switch (dataType) {
                case 0:
                    byte[] bytes = new byte[length];
                    for (i = 0; i < length; i++) {
                        bytes[i] = (byte) readStreamByte(in);
                    }
                    result = bytes;
                    break;
                case 1:
                    short[] shorts = new short[length];
                    if (sizeType == 0) {
                        for (i = 0; i < length; i++) {
                            shorts[i] = (short) ((byte) readStreamByte(in));
                        }
                    } else {
                        for (i = 0; i < length; i++) {
                            shorts[i] = (short) readStreamShort(in);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    int[] ints = new int[length];
                    if (sizeType == 0) {
                        for (i = 0; i < length; i++) {
                            ints[i] = (byte) readStreamByte(in);
                        }
                    } else if (sizeType == 1) {
                        for (i = 0; i < length; i++) {
                            ints[i] = (short) readStreamShort(in);
                        }
                    } else {
                        for (i = 0; i < length; i++) {
                            ints[i] = readStreamInt(in);
                        }
                    }
                    result = ints;
                    break;
                // Types 3 and up are arrays of arrays: type & 3 picks byte, short or int, and size
                // 2 gives two levels, while any other size gives three. Each element is read
                // recursively.
                default:
                    Object[] objArr;
                    switch (dataType & 3) {
                        case 0:
                            if (sizeType == 2) {
                                objArr = new byte[length][];
                                break;
                            } else {
                                objArr = new byte[length][][];
                                break;
                            }
                        case 1:
                            if (sizeType == 2) {
                                objArr = new short[length][];
                                break;
                            } else {
                                objArr = new short[length][][];
                                break;
                            }
                        default:
                            if (sizeType == 2) {
                                objArr = new int[length][];
                                break;
                            } else {
                                objArr = new int[length][][];
                                break;
                            }
                    }
                    for (i = 0; i < length; i++) {
                        objArr[i] = readObjectGraph(in);
                    }
                    result = objArr;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readStreamByte(InputStream in) throws Exception {
        int value = in.read();
        // End of stream (-1) is not counted as a byte read.
        if (value >= 0) {
            objectBytesRead++;
        }
        return value;
    }

    private static int readStreamShort(InputStream in) throws Exception {
        return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8);
    }

    private static int readStreamInt(InputStream in) throws Exception {
        return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8) | (((readStreamByte(in) & 255) << 16) | ((readStreamByte(in) & 255) << 24));
    }

    private static void closeRecord() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    private static void openRecord(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Only record 1 is used. Opening with create set makes a missing store empty, which returns
     * null.
     */
    private static byte[] loadRecord(String name) {
        byte[] out = null;
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                out = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            out = null;
        }
        closeRecord();
        return out;
    }

    private static void saveRecord(String name, byte[] rec) {
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, rec, 0, rec.length);
            } else {
                // The first record added to a new store gets ID 1, which loadRecord reads back.
                // Errors are ignored and the store is always closed.
                recordStore.addRecord(rec, 0, rec.length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecord();
    }
}
