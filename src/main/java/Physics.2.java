import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Physics extends Canvas implements Runnable {
    public static final int[] ENTRY_TABLE;
    public static final int ENTRY_SLOT_DISABLED;
    public static final byte[][] BYTE_TABLES;
    public static final byte[] BYTE_TABLE;
    public static final int[][] INT_TABLES;
    public static Animation[] sprites;
    public static Animation animation;
    public static Animation font;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int lastTickTime;
    public static int elapsedMs;
    public static boolean isRunning;
    public static byte state;
    public static int animFrame3;
    public static int gameTimer;
    public static int[] highScores;
    public static int frameCounter;
    public static int tickStep;
    public static GameObject activeObject;
    public static byte[] saveData;
    public static boolean musicAllowed;
    public static boolean effectsAllowed;
    public static byte currentSoundId;
    public static byte queuedSound;
    public static byte[][] soundClips;
    public static Player midiPlayer;
    public static int phase;
    public static int[] bitFlags;
    public static int menuDepth;
    public static int posTarget;
    public static int pageOffset;
    public static int cellWidth;
    public static int bonus;
    public static int fadeLevel;
    public static int savedMenuDepth;
    public static int savedPosTarget;
    public static int savedCellWidth;
    public static int savedBonus;
    public static int activeLayer;
    public static int activeLayerArg;
    public static int clipX;
    public static int clipY;
    public static int ammo;
    public static int clipHeight;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    public static int coinCount;
    public static int stageTime;
    public static boolean audioQueried;
    public static boolean audioQueryLocked;
    public static GameObject focusSprite;
    public static GameObject boardSprite;
    public static GameObject[] balls;
    public static int[] drawOrder;
    public static int ballCount;
    public static int[] spriteBox;
    public static GameObject spriteShadow;
    public static int menuCursor;
    public static int menuId;
    public static int roundState;
    public static int roundTimer;
    public static int roundScore;
    public static int roundTarget;
    public static int roundStep;
    public static int roundLimit;
    public static int roundSpeed;
    public static int roundDelay;
    public static int roundCount;
    public static int firstGameScore;
    public static int roundOffset;
    public static int roundGoal;
    public static int roundExtra;
    public static int roundPhase;
    public static int roundCursor;
    public static int halfWidth;
    public static int boardHeight;
    public static int roundBonus;
    public static int roundPenalty;
    public static int[] hitCounts;
    public static int maxOffset;
    public static int randomizeAim;
    public static int bestScore;
    public static int checkBonusHit;
    public static int drawScene;
    public static int ballCount2;
    public static int bounceX;
    public static int bounceY;
    public static int bonusDraw;
    public static int bonusDrawB;
    public static boolean[] stageFlags;
    public static int leftStreak;
    public static int streakTotal;
    public static int biasThreshold;
    public static int hitBonus;
    public static int hitPenalty;
    public static int arrowIndex;
    public static String playerName;
    public static String customName;
    public static int[][] cardTable;
    public static int levelIndex;
    public static boolean hasBonus;
    public static int cheatCode;
    public static int pauseTimer;
    public static int optionIndex;
    public static int outcome;
    public static int gamesPlayed;
    public static int rankStreak;
    public static int selectionIndex;
    public static boolean audioOption;
    public static int[][] tableCells;
    public static int[][] recordValues;
    public static String[][] recordNotes;
    public static boolean bonusCollected;
    public static int[] bestScores;
    public static String[] bestNames;
    public static int scrollOffset;
    public static byte difficulty2;
    public static Graphics backBuffer = null;

    /**
     * Fixed 343-byte layout with version byte 6 first: 1..37 tableCells column 0, ints from 38 and
     * 5-byte notes from 122 for all record groups, best scores at 227, best names at 247,
     * cardTable columns at 272, 291 and 306, single-byte settings at 321..332, and two 5-byte
     * names at 333 and 338. The gaps leave room for 21 record values in total and 19 cardTable
     * rows; more would overlap the next block. Every value is cut to its low byte.
     */
    private static void packSaveData() {
        byte[] d = saveData;
        try {
            writeByte(d, 0, (byte) 6);
            for (int i = 0; i < 37; i++) {
                writeByte(d, 1 + i, (byte) tableCells[i][0]);
            }
            int offset = 38;
            int s = 122;
            for (int grp = 0; grp < 6; grp++) {
                for (int i = 0; i < recordValues[grp].length; i++) {
                    writeInt(d, offset + (i * 4), recordValues[grp][i]);
                    writeFixedString(d, s + (i * 5), recordNotes[grp][i], 5);
                }
                offset += recordValues[grp].length * 4;
                s += recordValues[grp].length * 5;
            }
            for (int i = 0; i < 5; i++) {
                writeInt(d, 227 + (i * 4), bestScores[i]);
                writeFixedString(d, 247 + (i * 5), bestNames[i], 5);
            }
            for (int i = 0; i < cardTable.length; i++) {
                writeByte(d, 272 + i, (byte) cardTable[i][0]);
            }
            for (int i = 0; i < 15; i++) {
                writeByte(d, 291 + i, (byte) cardTable[i][1]);
            }
            for (int i = 0; i < 15; i++) {
                writeByte(d, 306 + i, (byte) cardTable[i][2]);
            }
            writeByte(d, 321, (byte) (isRunning ? 1 : 0));
            writeByte(d, 322, (byte) levelIndex);
            writeByte(d, 323, (byte) cheatCode);
            writeByte(d, 324, (byte) pauseTimer);
            writeByte(d, 325, (byte) (hasBonus ? 1 : 0));
            writeByte(d, 326, (byte) gamesPlayed);
            writeByte(d, 327, (byte) rankStreak);
            writeByte(d, 328, (byte) optionIndex);
            writeByte(d, 329, (byte) frameCounter);
            writeByte(d, 330, difficulty2);
            writeByte(d, 331, (byte) stageTime);
            writeByte(d, 332, (byte) (audioOption ? 1 : 0));
            writeFixedString(d, 333, playerName, 5);
            writeFixedString(d, 338, customName, 5);
            // Any exception is swallowed, so a failed save leaves no trace.
            saveRecord("SchlagDenRaab", d);
        } catch (Exception ignored) {
        }
    }

    private static void unpackSaveData() {
        saveData = loadRecord("SchlagDenRaab");
        byte[] d;
        int s, offs;
        // A missing record, a wrong length or another version byte rebuilds defaults in memory
        // without writing them.
        if ((d = saveData) == null || d.length != 343 || readByteAt(d, 0) != 6) {
            resetSaveData(false);
            return;
        }
        for (int i = 0; i < 37; i++) {
            tableCells[i][0] = readByteAt(d, 1 + i);
        }
        offs = 38;
        s = 122;
        for (int grp = 0; grp < 6; grp++) {
            for (int i = 0; i < recordValues[grp].length; i++) {
                recordValues[grp][i] = readIntAt(d, offs + (i * 4));
                recordNotes[grp][i] = readFixedString(d, s + (i * 5), 5);
            }
            offs += recordValues[grp].length * 4;
            s += recordValues[grp].length * 5;
        }
        for (int i = 0; i < 5; i++) {
            bestScores[i] = readIntAt(d, 227 + (i * 4));
            bestNames[i] = readFixedString(d, 247 + (i * 5), 5);
        }
        for (int i = 0; i < cardTable.length; i++) {
            cardTable[i][0] = readByteAt(d, 272 + i);
        }
        for (int i = 0; i < 15; i++) {
            cardTable[i][1] = readByteAt(d, 291 + i);
        }
        for (int i = 0; i < 15; i++) {
            cardTable[i][2] = readByteAt(d, 306 + i);
        }

        isRunning = readByteAt(d, 321) == 1;
        levelIndex = readByteAt(d, 322);
        cheatCode = readByteAt(d, 323);
        pauseTimer = readByteAt(d, 324);
        hasBonus = readByteAt(d, 325) == 1;
        gamesPlayed = readByteAt(d, 326);
        rankStreak = readByteAt(d, 327);
        optionIndex = readByteAt(d, 328);
        frameCounter = readByteAt(d, 329);
        difficulty2 = readByteAt(d, 330);
        stageTime = readByteAt(d, 331);
        audioOption = readByteAt(d, 332) == 1;
        playerName = readFixedString(d, 333, 5);
        customName = readFixedString(d, 338, 5);
    }

    /**
     * Bytes after the text, up to size, are filled with 0xFF, the end marker readFixedString looks
     * for.
     */
    private static void writeFixedString(byte[] data, int offset, String str, int size) {
        int len = str.length();
        System.arraycopy(str.getBytes(), 0, data, offset, len);
        int s = offset + len;
        for (int i = 0; i < size - len; i++) {
            data[s] = (byte) 0xFF;
            s++;
        }
    }

    private static String readFixedString(byte[] data, int offset, int size) {
        byte[] buf = new byte[size];
        System.arraycopy(data, offset, buf, 0, size);
        // A field filled to all size bytes has no end marker and is read whole.
        for (int j = 0; j < size; j++) {
            if (buf[j] == (byte) 0xFF) {
                size = j;
                break;
            }
        }
        return new String(buf, 0, size);
    }

    /**
     * The buffer must exist before packSaveData runs, since packing writes into saveData.
     */
    private static void resetSaveData(boolean bSave) {
        saveData = new byte[343];
        initTable();
        initRecords();
        resetDeal();
        rankStreak = 1;
        customName = "";
        gamesPlayed = 0;
        if (bSave) {
            packSaveData();
        }
    }

    /**
     * Loads 38 clips, matching the range playSound accepts.
     */
    private static void loadSoundClips() {
        soundClips = new byte[38][];
        openPack("/8");
        for (int i = 0; i < 38; i++) {
            soundClips[i] = readEntry(i);
        }
        closePack();
    }

    /**
     * Slot 0 is gated by musicAllowed and slot 1 by effectsAllowed. Both share one player, so any
     * clip that starts replaces the one playing.
     */
    public static void playSound(int slot, int clipId) {
        if ((!musicAllowed && slot == 0) || (!effectsAllowed && slot == 1)) {
            return;
        }

        if (clipId < 0 || clipId >= 38) {
            return;
        }

        // Repeating the effect already playing does not restart it.
        if (slot == 1 && currentSoundId == (byte) clipId && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            return;
        }

        if (soundClips[clipId].length <= 0) {
            return;
        }

        System.out.println("Sound play : " + clipId + ", channel : " + slot);

        stopSound();

        try {
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[clipId]), "audio/midi");
            midiPlayer.setLoopCount(1);
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.start();
            // Set only after start succeeds; a failed start leaves it at -1 from stopSound.
            currentSoundId = (byte) clipId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The reference is cleared only if stop and close both succeed. currentSoundId is reset to -1
     * either way.
     */
    private static void stopSound() {
        if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED) {
            try {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception ex) {
            }
        }
        currentSoundId = -1;
    }

    private static void silenceSound() {
        stopSound();
    }

    private static boolean isSoundPlaying() {
        boolean result;
        try {
            result = midiPlayer != null && midiPlayer.getState() == Player.STARTED;
        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        return result;
    }

    private static int readRandomByte(byte[] arr) {
        return arr[randomRange(0, arr.length)];
    }

    /**
     * -1 means nothing is queued. The queue is emptied even when playSound skips the clip.
     */
    private static void releaseQueuedSound() {
        if (queuedSound > -1) {
            playSound(1, queuedSound);
            queuedSound = -1;
        }
    }

    private static Object loadObject(int entry, int ndims) {
        return loadObjectFromTable(entry, ndims, false);
    }

    /**
     * phase is reset to 0 because the graph reader advances it across every recursive call.
     */
    private static Object loadObjectFromTable(int entry, int ndims, boolean bshort) {
        byte[] data = readEntry(entry);
        phase = 0;
        return readObjectGraph(data, ndims, bshort);
    }

    /**
     * Reads a little-endian length word at the shared cursor phase. It then reads either that many
     * nested arrays, each with its own length word, or that many 4-byte little-endian elements.
     * For example, bytes 03 00 10 00 give raw 0x00100003: the flag is set and size is 3. A flagged
     * length with ndims 1 is read as a flat array. In short mode each element still takes 4 bytes
     * and keeps only the low 16 bits.
     */
    private static Object readObjectGraph(byte[] d, int ndims, boolean bshort) {
        int raw, size, i;
        Object n;
        raw = (d[phase++] & 0xFF) + ((d[phase++] & 0xFF) << 8) + ((d[phase++] & 0xFF) << 16) + ((d[phase++] & 0xFF) << 24);
        // bit 20 of the length word marks an array of arrays
        size = raw & 0xFFEFFFFF;
        if (raw != size && ndims > 1) {
            if (bshort) {
                if (ndims == 2) {
                    n = new short[size][];
                } else {
                    n = new short[size][][];
                }
            } else if (ndims == 2) {
                n = new int[size][];
            } else {
                n = new int[size][][];
            }
            for (i = 0; i < size; i++) {
                if (bshort) {
                    if (ndims == 2) {
                        ((short[][]) n)[i] = (short[]) readObjectGraph(d, ndims - 1, bshort);
                    } else {
                        ((short[][][]) n)[i] = (short[][]) readObjectGraph(d, ndims - 1, bshort);
                    }
                } else if (ndims == 2) {
                    ((int[][]) n)[i] = (int[]) readObjectGraph(d, ndims - 1, bshort);
                } else {
                    ((int[][][]) n)[i] = (int[][]) readObjectGraph(d, ndims - 1, bshort);
                }
            }
            return n;
        }
        if (bshort) {
            n = new short[size];
            for (i = 0; i < size; i++) {
                ((short[]) n)[i] = (short) ((d[phase++] & 0xFF) + ((d[phase++] & 0xFF) << 8) + ((d[phase++] & 0xFF) << 16) + ((d[phase++] & 0xFF) << 24));
            }

        } else {
            n = new int[size];
            for (i = 0; i < size; i++) {
                ((int[]) n)[i] = ((d[phase++] & 0xFF) + ((d[phase++] & 0xFF) << 8) + ((d[phase++] & 0xFF) << 16) + ((d[phase++] & 0xFF) << 24));
            }

        }
        return n;
    }

    /**
     * A word holding exactly 0xFFFFFFF is treated as unset and cleared before the bit is added.
     */
    private static void setFlag(int id, int bit) {
        if (bitFlags[id] == 0xFFFFFFF) {
            bitFlags[id] = 0;
        }
        bitFlags[id] |= 1 << bit;
    }

    private static boolean isFlagSet(int id, int bit) {
        return (bitFlags[id] & 1 << bit) != 0;
    }

    /**
     * A negative count disables every id. Otherwise the first ENTRY_SLOT_DISABLED entries of
     * ENTRY_TABLE list the disabled ids.
     */
    private static boolean isSlotEnabled(int id) {
        if (ENTRY_SLOT_DISABLED < 0) {
            return false;
        }
        for (int i = 0; i < ENTRY_SLOT_DISABLED; i++) {
            if (id == ENTRY_TABLE[i]) {
                return false;
            }
        }
        return true;
    }

    private static void drawLayerRegion(int layer, int frame, int x, int y, int anchor) {
        sprites[layer].drawRegion(frame, x, y, anchor);
    }

    /**
     * The animation is loaded once, and entry is ignored on later calls. For an enabled layer, a
     * highScores[layer] of 0 clears it, and a value below frameSizes.length cuts data to that
     * frame's size. Larger values leave data as it is.
     */
    private static void prepareLayer(int layer, int entry) {
        byte[] d;
        if (sprites[layer] == null) {
            sprites[layer] = new Animation();
            sprites[layer].load(readEntry(entry), 0);
        }

        if (isSlotEnabled(layer)) {
            for (int i = 0; i < sprites[layer].frameCount; i++) {
                if (isFlagSet(layer, i)) {
                    sprites[layer].setFrame(i, highScores[layer], -1, -1);
                }
            }
            if (highScores[layer] == 0) {
                sprites[layer].clear();
            } else if (highScores[layer] < sprites[layer].frameSizes.length) {
                d = new byte[sprites[layer].frameSizes[highScores[layer]]];
                System.arraycopy(sprites[layer].data, 0, d, 0, sprites[layer].frameSizes[highScores[layer]]);
                sprites[layer].data = d;
            }
        }
    }

    /**
     * Copies the saved snapshot into the live fields; restorePosition copies the other way.
     */
    private static void savePosition() {
        menuDepth = savedMenuDepth;
        posTarget = savedPosTarget;
        cellWidth = savedCellWidth;
        bonus = savedBonus;
    }

    private static void restorePosition() {
        savedMenuDepth = menuDepth;
        savedPosTarget = posTarget;
        savedCellWidth = cellWidth;
        savedBonus = bonus;
    }

    /**
     * -999999 >> 8 is -3907, so the next startPosMove is skipped only when its target is -3907.
     */
    private static void resetPosTarget() {
        posTarget = -999999;
    }

    /**
     * A duration of 0 uses factor 3 and curve 0, and 1 uses factor 2 and curve 1. Any other value
     * makes stepPosition hold still.
     */
    private static void setPosTarget(int pos1, int pos2, int duration) {
        startPosMove(pos1, pos2, duration, duration == 0 ? 3 : 2);
    }

    /**
     * Positions are kept shifted left by 8. A move whose whole-unit target matches the current one
     * is ignored, even if its start differs. Example: x1 10 and x2 30 give menuDepth 2560,
     * posTarget 7680 and cellWidth 5120.
     */
    private static void startPosMove(int x1, int x2, int timeA, int timeB) {
        if (posTarget >> 8 == x2) {
            return;
        }
        menuDepth = x1 << 8;
        posTarget = x2 << 8;
        bonus = timeA;
        cellWidth = (posTarget - menuDepth >= 0 ? posTarget - menuDepth : -(posTarget - menuDepth));
        fadeLevel = timeB;
    }

    /**
     * Speed is in shifted units per second. Curve 0 uses the larger of remaining*k and total/k, so
     * it slows near the end but never below total/k. Curve 1 uses total*k - remaining/k, so it
     * speeds up as it closes in. Example for curve 0 with k 3 and 5120 left of 5120: speed is
     * 15360, so a 50 ms tick advances 768, three whole units.
     */
    private static void stepPosition() {
        if (bonus == 0 && fadeLevel != 0) {
            pageOffset = (posTarget - menuDepth >= 0 ? posTarget - menuDepth : -(posTarget - menuDepth)) * fadeLevel > cellWidth / fadeLevel ? (posTarget - menuDepth >= 0 ? posTarget - menuDepth : -(posTarget - menuDepth)) * fadeLevel : cellWidth / fadeLevel;
        } else if (bonus == 1 && fadeLevel != 0) {
            pageOffset = cellWidth * fadeLevel - (posTarget - menuDepth >= 0 ? posTarget - menuDepth : -(posTarget - menuDepth)) / fadeLevel;
        } else {
            pageOffset = 0;
        }
        // The step is clamped so menuDepth lands on posTarget instead of passing it.
        if (posTarget >= menuDepth) {
            menuDepth = menuDepth + (elapsedMs * pageOffset / 1000) < posTarget ? menuDepth + (elapsedMs * pageOffset / 1000) : posTarget;
        } else {
            menuDepth = menuDepth - (elapsedMs * pageOffset / 1000) > posTarget ? menuDepth - (elapsedMs * pageOffset / 1000) : posTarget;
        }
    }

    private static void shuffleArray(int[] a) {
        shuffleArrayPartial(a, a.length);
    }

    /**
     * Each slot i swaps with a later slot drawn from i+1 upward, never with itself. That matters
     * for the add/subtract swap below, which would zero an element swapped with itself. Int
     * overflow in the sum wraps and the subtraction undoes it, so values survive. maxLen is
     * clamped to the array length; 0 or 1 leaves the array unchanged.
     */
    private static void shuffleArrayPartial(int[] a, int maxLen) {
        int rand;
        int i;
        maxLen = maxLen > a.length ? a.length : maxLen;
        for (i = 0; i < maxLen - 1; i++) {
            rand = randomRange(i + 1, maxLen);
            a[rand] += a[i];
            a[i] = a[rand] - a[i];
            a[rand] -= a[i];
        }
    }

    /**
     * Row width is taken from a[0], so every shuffled row needs at least that many entries. Rows
     * are swapped element by element, so the row arrays themselves stay in place.
     */
    private static void shuffleRows(int[][] a, int maxLen) {
        int rand;
        int i, j;

        maxLen = maxLen > a.length ? a.length : maxLen;

        for (j = 0; j < maxLen - 1; j++) {
            rand = randomRange(j + 1, maxLen);
            for (i = 0; i < a[0].length; i++) {
                a[rand][i] += a[j][i];
                a[j][i] = a[rand][i] - a[j][i];
                a[rand][i] -= a[j][i];
            }
        }
    }

    private static void selectLayer(int layer, int arg) {
        activeLayer = layer;
        activeLayerArg = arg;
        sprites[activeLayer].drawRegion(activeLayerArg, 64, 80, 0);
    }

    private static void redrawActiveLayer() {
        sprites[activeLayer].drawRegion(activeLayerArg, 64, 80, 0);
    }

    /**
     * saveClip and saveScreenClip share the same four fields, so only the last one saved can be
     * restored.
     */
    private static void saveClip() {
        clipX = backBuffer.getClipX();
        clipY = backBuffer.getClipY();
        ammo = backBuffer.getClipWidth();
        clipHeight = backBuffer.getClipHeight();
    }

    private static void restoreClip() {
        backBuffer.setClip(clipX, clipY, ammo, clipHeight);
    }

    private static void saveScreenClip() {
        clipX = bufferGraphics.getClipX();
        clipY = bufferGraphics.getClipY();
        ammo = bufferGraphics.getClipWidth();
        clipHeight = bufferGraphics.getClipHeight();
    }

    private static void restoreScreenClip() {
        bufferGraphics.setClip(clipX, clipY, ammo, clipHeight);
    }

    private static void drawBlinkingLayer(int clipRow, int x, int y, Animation layer, int frame) {
        drawBlinkingLayerRate(clipRow, x, y, layer, frame, 4);
    }

    /**
     * Drawn for divisor frames out of every 2*divisor of animFrame3, so the default 4 shows four
     * frames and hides four. divisor must not be 0.
     */
    private static void drawBlinkingLayerRate(int clipRow, int x, int y, Animation layer, int frame, int divisor) {
        if (animFrame3 % (divisor * 2) < divisor) {
            layer.setLayer(frame);
            layer.drawData(loadText(clipRow), x, y, 0x3);
        }
    }

    /**
     * Values are set for optionIndex 0..2; other values keep the previous settings. For menuId 1,
     * each option's checkBonusHit equals the previous option's drawScene: 39, 45, 51, 57.
     */
    private static void configureStage() {
        if (menuId == 0) {
            switch (optionIndex) {
                case 0:
                    halfWidth = 50;
                    boardHeight = 55;
                    break;
                case 1:
                    halfWidth = 55;
                    boardHeight = 60;
                    break;
                case 2:
                    halfWidth = 60;
                    boardHeight = 65;
                    break;
            }
        } else if (menuId == 1) {
            switch (optionIndex) {
                case 0:
                    checkBonusHit = 39;
                    drawScene = 0x0b * 4 + 1;
                    randomizeAim = 9999;
                    break;
                case 1:
                    checkBonusHit = 0x0b * 4 + 1;
                    drawScene = 0x0c * 4 + 3;
                    randomizeAim = 7999;
                    break;
                case 2:
                    checkBonusHit = 0x0c * 4 + 3;
                    drawScene = 0x0d * 4 + 5;
                    randomizeAim = 5999;
                    break;
            }
        } else if (menuId == 2) {
            switch (optionIndex) {
                case 0:
                    maxOffset = 2304;
                    break;
                case 1:
                    maxOffset = 1536;
                    break;
                case 2:
                    maxOffset = 768;
                    break;
            }
        } else if (menuId == 3) {
            switch (optionIndex) {
                case 0:
                    ballCount2 = 6 * 8 + 2;
                    break;
                case 1:
                    ballCount2 = 8 * 8 + 1;
                    break;
                case 2:
                    ballCount2 = 10 * 8;
                    break;
            }
        } else if (menuId == 4) {
            switch (optionIndex) {
                case 0:
                    bounceX = -2;
                    bounceY = 1;
                    break;
                case 1:
                    bounceX = -1;
                    bounceY = 1;
                    break;
                case 2:
                    bounceX = -1;
                    bounceY = 0;
                    break;
            }
        } else if (menuId == 5) {
            switch (optionIndex) {
                case 0:
                    biasThreshold = 7 * 8 + 4;
                    hitBonus = 3 - 1;
                    hitPenalty = 2 + 3;
                    arrowIndex = 0;
                    break;
                case 1:
                    biasThreshold = 9 * 8 + 3;
                    hitBonus = 4 - 1;
                    hitPenalty = 4 - 1;
                    arrowIndex = 1;
                    break;
                case 2:
                    biasThreshold = 11 * 8 + 2;
                    hitBonus = 10 - 1;
                    hitPenalty = 3 - 1;
                    arrowIndex = 2;
                    break;
            }
        }
    }

    /**
     * Roughly 100 * scale / value, rounded half up on the final /256. Example with value 200 and
     * scale 64: 25600/200 = 128, *64 = 8192, /256 = 32. value must not be 0.
     */
    private static int scaleValue(int value, int scale) {
        return ((25600 / value) * scale) / 256 + (((25600 / value) * scale) % 256 >= 128 ? 1 : 0);
    }

    private static void finishStage() {
        endStage(true);
    }

    /**
     * Records are checked only on a win with show set. Each group keeps three slots, one per
     * optionIndex, at optionIndex + k*3. Modes 0 and 1 keep the higher value. Mode 2 keeps the
     * lower value, or fills a slot still at 0. Each new record is saved at once.
     */
    private static void endStage(boolean show) {
        int[] v;
        int mode, k;
        if (outcome == 1 && show) {
            v = new int[1];

            if (menuId == 0) {
                v[0] = firstGameScore;
            } else if (menuId == 1) {
                v[0] = bestScore;
            } else if (menuId == 2) {
                v[0] = hitCounts[0];
            } else if (menuId == 3 || menuId == 4) {
                v[0] = scaleValue(bonusDraw, bonusDrawB);
            } else if (menuId == 5) {
                v[0] = scaleValue(streakTotal, leftStreak);
            }
            mode = stageGroup(menuId);
            for (k = 0; k < recordValues[menuId].length / 3; k++) {
                if (((mode == 0 || mode == 1) && v[k] > recordValues[menuId][optionIndex + k * 3]) || (mode == 2 && (v[k] < recordValues[menuId][optionIndex + k * 3] || recordValues[menuId][optionIndex + k * 3] == 0))) {
                    recordValues[menuId][optionIndex + k * 3] = v[k];
                    recordNotes[menuId][optionIndex + k * 3] = maxScore();
                    bonusCollected = true;
                    packSaveData();
                }
            }
        }
        // Stopping first matters because playSound returns early when effects are off and would
        // leave the old clip running.
        silenceSound();
        playSound(1, outcome == 1 ? 10 : 6);
        resetInputState(0);
        state = 99;
    }

    /**
     * Stages 0..2 give 0, 3..5 give 1, and any other value gives 0.
     */
    private static int stageGroup(int stage) {
        int type = 0;
        if (stage == 0) {
            type = 0;
        } else if (stage == 1) {
            type = 0;
        } else if (stage == 2) {
            type = 0;
        } else if (stage == 3 || stage == 4) {
            type = 1;
        } else if (stage == 5) {
            type = 1;
        }
        return type;
    }

    /**
     * coinCount counts down the 1000 ms the message stays visible.
     */
    private static void showMessage(String s, int x, int y) {
        messageText = s;
        messageX = x;
        messageY = y;
        coinCount = (1000);
    }

    private static void updateMessage() {
        if (coinCount > 0) {
            // Integer division makes the rise 0 on ticks under 20 ms; at 20 ms it is 1.
            messageY -= (elapsedMs * 50 / 1000);
            coinCount = (coinCount - elapsedMs > 0 ? coinCount - elapsedMs : 0);
        }
    }

    private static void drawMessage() {
        if (coinCount > 0) {
            font.setLayer(0);
            font.drawString(messageText, messageX, messageY, 33);
        }
    }

    private static void clearMessage() {
        messageText = null;
        coinCount = 0;
    }

    /**
     * After the first query, a locked query always answers false.
     */
    private static boolean isAudioEnabled() {
        if (audioQueried && audioQueryLocked) {
            return false;
        }
        audioQueried = true;
        return audioOption;
    }

    /**
     * An empty text throws.
     */
    private static char readChar(int idx) {
        return new String(loadText(idx)).charAt(0);
    }

    /**
     * spriteShadow and slots 4 and 5 are set only when fw or fh is positive. Otherwise those slots
     * stay 0 and any earlier spriteShadow is kept. Slots 6 and 7 widen the top and bottom by vw
     * and vh.
     */
    private static void setupSpriteBox(int lx, int rx, int ty, int by, int fw, int fh, int vw, int vh) {
        spriteBox = new int[8];
        spriteBox[0] = lx;
        spriteBox[1] = rx;
        spriteBox[2] = ty;
        spriteBox[3] = by;
        if (fw > 0 || fh > 0) {
            spriteBox[4] = fw;
            spriteBox[5] = fh;
            spriteShadow = new GameObject(0, fw, ty, 0);
        }
        spriteBox[6] = ty - vw;
        spriteBox[7] = by + vh;
    }

    private static void releaseSprites() {
        int i;
        for (i = 0; i < ballCount; i++) {
            balls[i] = null;
        }
        balls = null;
        drawOrder = null;
        spriteBox = null;
        spriteShadow = null;
        focusSprite = null;
        boardSprite = null;
    }

    /**
     * Balls flagged 0x20000 or 0x40000 count as done. With no balls the answer is true.
     */
    private static boolean allSpritesDone() {
        int i;
        for (i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x20000) == 0 && (balls[i].flags & 0x40000) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void clearSpriteDone() {
        int i;
        for (i = 0; i < ballCount; i++) {
            balls[i].flags &= ~0x40000;
        }
    }

    /**
     * Returns the smallest bestDistance among active balls, or Integer.MAX_VALUE if none are
     * active. Partners include balls flagged 0x40000, but not those flagged 0x20000.
     */
    private static int updateSprites(int dt) {
        int r = Integer.MAX_VALUE;
        int i, j;
        for (i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x20000) == 0 && (balls[i].flags & 0x40000) == 0) {
                if (spriteBox != null && balls[i].type != 4) {
                    balls[i].handleWalls(0, 0, dt);
                }

                for (j = 0; j < ballCount; j++) {
                    if ((balls[j].flags & 0x20000) == 0 && balls[i] != balls[j]) {
                        balls[i].collideWithPartner(dt, balls[j]);
                    }
                }

                r = r < balls[i].bestDistance ? r : balls[i].bestDistance;
            }
        }

        // Every active ball is lowered to the shared minimum and its hitType reset, so all hold
        // the earliest value.
        for (i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x20000) == 0 && (balls[i].flags & 0x40000) == 0 && balls[i].bestDistance > r) {
                balls[i].bestDistance = r;
                balls[i].hitType = 0;
            }
        }
        return r;
    }

}
