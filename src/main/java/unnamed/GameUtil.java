package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by every screen: resource loading, text layout, drawing and rectangle
 * tests. Text resources are UTF-8 with "\r\n" line breaks; a key value in a text resource is a line
 * "key=value", a list value is comma separated.
 */
public final class GameUtil {
    /** The font the canvas draws with, and its metrics. */
    public static final Font font = Fonts.smallFont;
    public static final int fontHeight = font.getHeight();
    /** Width of one full-width glyph. */
    public static final int fontWidth = font.charWidth('\u54c8');

    private static final Random random = new Random();
    /** Translucent panel image, rebuilt when resetState drops it. */
    private static Image panel;

    /** A .ps image through PsImage, any other image through the platform; null on any failure. */
    public static Image loadImage(String path) {
        try {
            if (path.endsWith(".ps")) {
                PsImage ps = new PsImage(path);
                return ps.data == null ? null : ps.toImage();
            }
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Drops the cached panel image. */
    public static void resetState() {
        panel = null;
        System.gc();
    }

    /** A translucent w x h panel in the middle of the screen. */
    public static void fillPanel(Graphics g, int w, int h, int rgb) {
        drawImage(g, panel(w, h, rgb), 240 - w >> 1, 320 - h >> 1, 20);
    }

    /** A translucent w x h panel along the bottom of the screen. */
    public static void fillBar(Graphics g, int w, int h, int rgb) {
        drawImage(g, panel(w, h, rgb), 240 - w >> 1, 320, 36);
    }

    private static Image panel(int w, int h, int rgb) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (panel == null || panel.getWidth() != w || panel.getHeight() != h) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xB0000000 | rgb;
            }
            panel = Image.createRGBImage(pixels, w, h, true);
        }
        return panel;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /** Graphics.drawRegion with the source rectangle clipped to the image; nothing when empty. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if (sx < 0) {
            sw += sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            sy = 0;
        }
        sw = Math.min(sw, img.getWidth() - sx);
        sh = Math.min(sh, img.getHeight() - sy);
        if (sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
        }
    }

    /**
     * Draws the absolute value with digit d cut at (d * cellW, 0) of the strip. Only the
     * horizontal part of the anchor counts; y is the top of the digits.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int cellW, int cellH, int anchor) {
        String text = String.valueOf(Math.abs(value));
        int width = text.length() * cellW;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            drawRegion(g, digits, (text.charAt(i) - '0') * cellW, 0, cellW, cellH, 0, x + i * cellW, y, 20);
        }
    }

    /** s in color with a one-pixel outline. */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        if (anchor == 0) {
            anchor = 20;
        }
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A frame of nine square tiles (top-left, top, top-right, left, centre, right, bottom-left,
     * bottom, bottom-right) around x, y, w, h.
     */
    public static void drawFrame(Graphics g, Image[] tiles, int x, int y, int w, int h) {
        if (tiles == null || tiles[0] == null) {
            return;
        }
        int t = tiles[0].getWidth();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int right = x + w - t, bottom = y + h - t;
        g.clipRect(x, y, w, h);
        for (int ty = y + t; ty < bottom; ty += t) {
            for (int tx = x + t; tx < right; tx += t) {
                drawImage(g, tiles[4], tx, ty, 20);
            }
            drawImage(g, tiles[3], x, ty, 20);
            drawImage(g, tiles[5], right, ty, 20);
        }
        for (int tx = x + t; tx < right; tx += t) {
            drawImage(g, tiles[1], tx, y, 20);
            drawImage(g, tiles[7], tx, bottom, 20);
        }
        drawImage(g, tiles[0], x, y, 20);
        drawImage(g, tiles[2], right, y, 20);
        drawImage(g, tiles[6], x, bottom, 20);
        drawImage(g, tiles[8], right, bottom, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /** A number from min to max, both included. */
    public static int random(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * The side of block 2 that box 1 touches: 1 its left, 2 its right, 3 its top, 4 its bottom, 0
     * none. Touching counts; for an overlap the axis of least penetration decides.
     */
    public static int overlapSide(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 > x2 + w2 || x2 > x1 + w1 || y1 > y2 + h2 || y2 > y1 + h1) {
            return 0;
        }
        int left = x1 + w1 - x2, right = x2 + w2 - x1, top = y1 + h1 - y2, bottom = y2 + h2 - y1;
        int dx = Math.min(left, right), dy = Math.min(top, bottom);
        if (dx <= dy) {
            return left <= right ? 1 : 2;
        }
        return top <= bottom ? 3 : 4;
    }

    /** The Sprite transform of a map frame: mirror flag and quarter turns clockwise. */
    public static byte getTransform(short mirror, short turns) {
        final byte[] plain = {0, 5, 3, 6};
        final byte[] mirrored = {2, 7, 1, 4};
        return (mirror != 0 ? mirrored : plain)[turns & 3];
    }

    /** The whole UTF-8 resource, or null when it is missing. */
    public static String readText(String path) {
        try {
            InputStream in = GameUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text between start and the next end after it, without a leading line break. */
    public static String extractSection(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        if (text.startsWith("\r\n", from)) {
            from += 2;
        }
        int to = text.indexOf(end, from);
        return to < 0 ? null : text.substring(from, to);
    }

    /** The value of the line "key=value", or null. */
    public static String findValue(String text, String key) {
        if (text == null) {
            return null;
        }
        String line = "\r\n" + text;
        int at = line.indexOf("\r\n" + key + "=");
        if (at < 0) {
            return null;
        }
        at += key.length() + 3;
        int end = line.indexOf("\r\n", at);
        return (end < 0 ? line.substring(at) : line.substring(at, end)).trim();
    }

    /** The comma separated values of key, or null when the key is missing or empty. */
    public static String[] readList(String text, String key) {
        String value = findValue(text, key);
        if (value == null || value.length() == 0) {
            return null;
        }
        Vector parts = new Vector();
        int from = 0;
        int comma;
        while ((comma = value.indexOf(',', from)) >= 0) {
            parts.addElement(value.substring(from, comma).trim());
            from = comma + 1;
        }
        parts.addElement(value.substring(from).trim());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The comma separated numbers of key; an empty list when the key is missing. */
    public static int[] readIntList(String text, String key) {
        String[] values = readList(text, key);
        int[] result = new int[values == null ? 0 : values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(values[i]);
        }
        return result;
    }

    public static int[] appendInt(int[] values, int value) {
        int[] result = new int[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    /** Splits text at each separator, then wraps every piece to width pixels. */
    public static String[] wrapLines(String text, String separator, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int from = 0;
            while (true) {
                int at = text.indexOf(separator, from);
                String[] piece = wrapText(at < 0 ? text.substring(from) : text.substring(from, at), width);
                for (int i = 0; i < piece.length; i++) {
                    lines.addElement(piece[i]);
                }
                if (at < 0) {
                    break;
                }
                from = at + separator.length();
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Breaks text into lines no wider than width pixels, keeping every character. */
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private GameUtil() {
    }
}
