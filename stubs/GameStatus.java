import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside add-on that the canvas offers from the main menu (items 3 and 4,
 * screens 90 and 91, and the end-of-show screen 18). The real add-on is the maker's own code and
 * cannot be had, so this plain stand-in only lets the game's code run: it reports itself enabled,
 * ready and active with both entries not yet visited, and shows the text it is opened with,
 * scrolled or paged by the commands the canvas feeds it, until select or back ends it.
 */
public final class GameStatus {
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static String[] lines = new String[0];
    private static int topLine;
    private static boolean paged;

    public static void init(MIDlet midlet, Display display, int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isActive() {
        return true;
    }

    public static boolean isInterrupted() {
        return true;
    }

    public static boolean isFirstExtraUnlocked() {
        return false;
    }

    public static boolean isSecondExtraUnlocked() {
        return false;
    }

    public static void openPaged(String text, int language) {
        open(text);
        paged = true;
    }

    public static void openScrolled(String text, int language) {
        open(text);
        paged = false;
    }

    private static void open(String text) {
        lines = wrap(text, Font.getDefaultFont(), screenWidth - 8);
        topLine = 0;
    }

    /** 21 up, 32 down, 25 select, 26 back; true once the screen is finished. */
    public static boolean handleKey(int command) {
        int step = paged ? linesPerPage() : 1;
        if (command == 21) {
            topLine = Math.max(0, topLine - step);
        } else if (command == 32 && topLine + step < lines.length) {
            topLine += step;
        }
        return command == 25 || command == 26;
    }

    public static void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        int y = 4;
        for (int i = topLine; i < lines.length && i < topLine + linesPerPage(); i++) {
            g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    private static int linesPerPage() {
        return Math.max(1, (screenHeight - 8) / Font.getDefaultFont().getHeight());
    }

    /** Breaks the text at spaces and line breaks into lines no wider than width. */
    private static String[] wrap(String text, Font font, int width) {
        java.util.Vector out = new java.util.Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                out.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (end >= text.length() || text.charAt(end) == '\n') {
                out.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
