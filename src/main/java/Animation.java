import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite or font loaded from one pack entry: palettes, indexed images, frames made of image
 * parts, actions (timed frame sequences) and, for fonts, the metrics that lay out text. Glyph g of
 * a font is frame g, and charMap turns a text byte into its glyph.
 *
 * Byte layout read by load (little-endian; s = signed, u = unsigned):
 * <pre>
 * u8  paletteCount P, u8 colourCount C, then P * C x u32 ARGB   (alpha 0 is transparent)
 * u16 imageCount I, then I x {u8 width, u8 height}
 * u16 frameCount F, then F x {s16 x, s16 y, u16 width, u16 height,   (box around the reference point)
 *                            u8 partCount, partCount x {u16 image, s16 dx, s16 dy, u8 flip}}
 * u16 actionCount A, then A x {u8 length, length x {u16 frame, u8 duration in ticks, 0 = hold}}
 * u8  isFont, and when 1: u8 glyphHeight, s8 spacing, s8 marginY, u8 spaceWidth
 * u32 dataLength, then the pixels: image k's width * height colour indices, row by row,
 *     starting at dataOffsets[k]
 * </pre>
 * Flip bits, in a part and in the flags of a draw: 1 mirrors horizontally, 2 vertically, about
 * the reference point. A frame with no parts only marks a point or a box.
 */
public final class Animation {
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private static Graphics target;
    public static int measuredWidth;
    public static int measuredHeight;

    public int paletteCount;
    public byte[] data;
    public int[] dataOffsets;
    public byte[] charMap;
    public int marginY;

    private int[][] palettes;
    private int[] imageWidths;
    private int[] imageHeights;
    private Image[][] cache;
    private short[][] frameBoxes;
    private short[][] frameParts;
    private short[][] actionFrames;
    private byte[][] actionDurations;
    private int glyphHeight;
    private int spacing;
    private int spaceWidth;
    private int palette;
    private int pos;

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public void load(byte[] buf, int offset) {
        pos = offset;
        paletteCount = u8(buf);
        int colours = u8(buf);
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = s32(buf);
            }
        }
        int images = u16(buf);
        imageWidths = new int[images];
        imageHeights = new int[images];
        dataOffsets = new int[images];
        int size = 0;
        for (int k = 0; k < images; k++) {
            imageWidths[k] = u8(buf);
            imageHeights[k] = u8(buf);
            dataOffsets[k] = size;
            size += imageWidths[k] * imageHeights[k];
        }
        int frames = u16(buf);
        frameBoxes = new short[frames][4];
        frameParts = new short[frames][];
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < 4; i++) {
                frameBoxes[f][i] = (short) s16(buf);
            }
            frameParts[f] = new short[u8(buf) * 4];
            for (int i = 0; i < frameParts[f].length; i += 4) {
                frameParts[f][i] = (short) u16(buf);
                frameParts[f][i + 1] = (short) s16(buf);
                frameParts[f][i + 2] = (short) s16(buf);
                frameParts[f][i + 3] = (short) u8(buf);
            }
        }
        int actions = u16(buf);
        actionFrames = new short[actions][];
        actionDurations = new byte[actions][];
        for (int a = 0; a < actions; a++) {
            int length = u8(buf);
            actionFrames[a] = new short[length];
            actionDurations[a] = new byte[length];
            for (int i = 0; i < length; i++) {
                actionFrames[a][i] = (short) u16(buf);
                actionDurations[a][i] = (byte) u8(buf);
            }
        }
        if (u8(buf) == 1) {
            glyphHeight = u8(buf);
            spacing = (byte) u8(buf);
            marginY = (byte) u8(buf);
            spaceWidth = u8(buf);
        }
        int length = s32(buf);
        data = new byte[length];
        System.arraycopy(buf, pos, data, 0, length);
        cache = new Image[paletteCount][images];
    }

    private int u8(byte[] buf) {
        return buf[pos++] & 0xFF;
    }

    private int u16(byte[] buf) {
        return u8(buf) | u8(buf) << 8;
    }

    private int s16(byte[] buf) {
        return (short) u16(buf);
    }

    private int s32(byte[] buf) {
        return u16(buf) | u16(buf) << 16;
    }

    /** Makes images first..last (-1: through the last) drawable in the given palette. */
    public void buildCache(int pal, int first, int last, int sourcePalette) {
        if (last < 0) {
            last = imageWidths.length - 1;
        }
        for (int k = first; k <= last; k++) {
            image(pal, k);
        }
    }

    private Image image(int pal, int k) {
        if (cache[pal][k] == null && data != null && dataOffsets[k] + imageWidths[k] * imageHeights[k] <= data.length) {
            int[] rgb = new int[imageWidths[k] * imageHeights[k]];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = palettes[pal][data[dataOffsets[k] + i] & 0xFF];
            }
            cache[pal][k] = Image.createRGBImage(rgb, imageWidths[k], imageHeights[k], true);
        }
        return cache[pal][k];
    }

    /** Drops the raw pixels; the images already made stay drawable. */
    public void freeRawData() {
        data = null;
    }

    /** Ends a font's loading; the pixels stay, so every palette can still be drawn. */
    public void finishLoading() {
    }

    public void release() {
        cache = null;
        data = null;
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int k = parts[i];
            int flip = (parts[i + 3] ^ flags) & 3;
            Image img = image(palette, k);
            if (img == null) {
                continue;
            }
            int w = imageWidths[k];
            int h = imageHeights[k];
            int px = (flags & 1) != 0 ? x - parts[i + 1] - w : x + parts[i + 1];
            int py = (flags & 2) != 0 ? y - parts[i + 2] - h : y + parts[i + 2];
            target.drawRegion(img, 0, 0, w, h, TRANSFORMS[flip], px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawActionFrame(int action, int index, int x, int y, int flags) {
        drawFrame(lookupFrame(action, index), x, y, flags);
    }

    public void drawAction(int action, int x, int y, int flags) {
        drawActionFrame(action, 0, x, y, flags);
    }

    public void drawImage(int k, int x, int y, int flags) {
        Image img = image(palette, k);
        if (img != null) {
            target.drawRegion(img, 0, 0, imageWidths[k], imageHeights[k], TRANSFORMS[flags & 3], x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public int frameOffsetX(int frame) {
        return frameBoxes[frame][0];
    }

    public int frameOffsetY(int frame) {
        return frameBoxes[frame][1];
    }

    public int frameWidth(int frame) {
        return frameBoxes[frame][2];
    }

    public int frameHeight(int frame) {
        return frameBoxes[frame][3];
    }

    public int getFrameCount(int action) {
        return actionFrames[action].length;
    }

    public int getFrameDuration(int action, int index) {
        return actionDurations[action][index];
    }

    public int lookupFrame(int action, int index) {
        return actionFrames[action][index];
    }

    /** rect receives the screen box {left, top, width, height} of the action frame drawn at x, y. */
    public void getFrameBounds(int[] rect, int action, int index, int x, int y, int flags) {
        short[] box = frameBoxes[lookupFrame(action, index)];
        rect[0] = (flags & 1) != 0 ? x - box[0] - box[2] : x + box[0];
        rect[1] = (flags & 2) != 0 ? y - box[1] - box[3] : y + box[1];
        rect[2] = box[2];
        rect[3] = box[3];
    }

    public int getLineHeight() {
        return glyphHeight + marginY;
    }

    public void drawText(byte[] text, int x, int y, int anchor) {
        drawLines(layout(text, -1), x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        drawText(bytes(text), x, y, anchor);
    }

    public void drawWrapped(byte[] text, int x, int y, int anchor, int width, int extra) {
        drawLines(layout(text, width), x, y, anchor);
    }

    public void drawWrapped(String text, int x, int y, int anchor, int width, int extra) {
        drawWrapped(bytes(text), x, y, anchor, width, extra);
    }

    /** Lays out text[offset, offset + length) and leaves its size in measuredWidth and measuredHeight. */
    public void measure(byte[] text, int offset, int length, int anchor, int width, int extra) {
        byte[][] lines = layout(slice(text, offset, offset + length), width);
        measuredWidth = widest(lines);
        measuredHeight = lines.length * getLineHeight();
    }

    public int textWidth(byte[] text, int width, int extra) {
        return widest(layout(text, width));
    }

    public int textHeight(byte[] text, int width, int extra) {
        return layout(text, width).length * getLineHeight();
    }

    private static byte[] bytes(String text) {
        byte[] out = new byte[text.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) text.charAt(i);
        }
        return out;
    }

    private int glyph(byte b) {
        return charMap[b & 0xFF] & 0xFF;
    }

    private int advance(byte b) {
        int g = glyph(b);
        return g == 0xFF ? spaceWidth : frameWidth(g) + spacing;
    }

    private int lineWidth(byte[] line) {
        return lineWidth(line, 0, line.length);
    }

    private int lineWidth(byte[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(text[i]);
        }
        return w > spacing ? w - spacing : w;
    }

    private int widest(byte[][] lines) {
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, lineWidth(lines[i]));
        }
        return w;
    }

    /**
     * Splits the text at line breaks (byte 10) and, for a positive width, also between words so
     * that no line is wider; a single word wider than width keeps a line of its own.
     */
    private byte[][] layout(byte[] text, int width) {
        java.util.Vector lines = new java.util.Vector();
        int lineStart = 0;
        int lineEnd = 0;
        int i = 0;
        while (i <= text.length) {
            int wordEnd = i;
            while (wordEnd < text.length && text[wordEnd] != ' ' && text[wordEnd] != '\n') {
                wordEnd++;
            }
            if (width > 0 && lineEnd > lineStart && lineWidth(text, lineStart, wordEnd) > width) {
                lines.addElement(slice(text, lineStart, lineEnd));
                lineStart = i;
            }
            lineEnd = wordEnd;
            if (wordEnd >= text.length || text[wordEnd] == '\n') {
                lines.addElement(slice(text, lineStart, lineEnd));
                lineStart = wordEnd + 1;
                lineEnd = lineStart;
            }
            i = wordEnd + 1;
        }
        byte[][] out = new byte[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    private static byte[] slice(byte[] text, int start, int end) {
        byte[] out = new byte[end - start];
        System.arraycopy(text, start, out, 0, out.length);
        return out;
    }

    private void drawLines(byte[][] lines, int x, int y, int anchor) {
        int lineHeight = getLineHeight();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - lines.length * lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - lines.length * lineHeight;
        }
        for (int l = 0; l < lines.length; l++) {
            byte[] line = lines[l];
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX = x - lineWidth(line) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX = x - lineWidth(line);
            }
            for (int i = 0; i < line.length; i++) {
                int g = glyph(line[i]);
                if (g != 0xFF) {
                    drawFrame(g, penX, top, 0);
                }
                penX += advance(line[i]);
            }
            top += lineHeight;
        }
    }
}
