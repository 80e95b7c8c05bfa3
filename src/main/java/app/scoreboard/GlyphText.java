/*
 * Holds a row of glyph images, each looked up by the prefix plus one character, with a position
 * per glyph. Text arrives either as comma-separated glyph,x,y triples with fixed positions, or
 * through setText() as one token per character. place() then lays the row out centred on a point
 * and asks the console to redraw. Widths and heights come from the console's tables, indexed by
 * glyph id.
 */
package app.scoreboard;

import java.util.StringTokenizer;

public class GlyphText {

    private JegRenderer console;
    public String prefix;
    public int capacity;
    public int glyphCount;
    public int[] glyphIds;
    public int[] xPositions;
    public int[] yPositions;
    public boolean[] isSpace;
    public boolean spaced;
    public int anchorX;
    public int anchorY;

    public GlyphText() {
    }

    public GlyphText(JegRenderer console, String prefix, String text, boolean spaced) {
        this();
        // Capacity is fixed at 128, so longer text is cut to 128 glyphs.
        initialize(console, prefix, text, spaced, 128);
    }

    private void initialize(JegRenderer console, String prefix, String text, boolean spaced, int capacity) {
        this.console = console;
        this.prefix = prefix;
        this.capacity = capacity;
        this.glyphIds = new int[capacity];
        this.xPositions = new int[capacity];
        this.yPositions = new int[capacity];
        this.isSpace = new boolean[capacity];
        parseGlyphs(text, spaced);
    }

    public void release() {
        glyphIds = null;
        xPositions = null;
        yPositions = null;
        isSpace = null;
    }

    public int totalWidth() {
        int w = 0;
        for (int i = 0; i < glyphCount; i++) {
            // Empty text sums to 0.
            w += console.gfxWidths[glyphIds[i]];
        }

        return w;
    }

    public void place(int x, int y) {
        anchorX = x;
        anchorY = y;
        int totalW = totalWidth();
        // Vertical centring uses the first glyph's height only. Example: widths 8 and 12 at x =
        // 100 give a total of 20, so the glyphs start at 90 and 98.
        int cy = y - console.gfxHeights[glyphIds[0]] / 2;
        int cx = x - totalW / 2;

        for (int i = 0; i < glyphCount; i++) {
            xPositions[i] = cx;
            yPositions[i] = cy;
            cx += console.gfxWidths[glyphIds[i]];
        }

        console.requestRedraw();
    }

    public void setUpperText(String text) {
        setText(text, true);
    }

    public void setText(String text, boolean upper) {
        String upperText = upper ? text.toUpperCase() : text;
        StringBuffer sb = new StringBuffer(256);
        int len = upperText.length();

        // one comma-separated token per character
        for (int i = 0; i < len; i++) {
            sb.append(upperText.charAt(i));
            if (i < len - 1) {
                sb.append(',');
            }
        }

        // Positions are left as they were, so call place() to lay out new text. A comma in the
        // text acts as a delimiter, and its glyph is dropped.
        parseGlyphs(sb.toString(), false);
    }

    private void parseGlyphs(String text, boolean hasPositions) {
        StringTokenizer tk = new StringTokenizer(text, ",");
        // In positioned mode, "A,10,20,B,30,20" yields two glyphs at (10,20) and (30,20). Leftover
        // tokens beyond a whole triple are ignored.
        glyphCount = Math.min(hasPositions ? tk.countTokens() / 3 : tk.countTokens(), capacity);
        spaced = hasPositions;

        for (int i = 0; i < glyphCount; i++) {
            String token = tk.nextToken();
            // The token "null" selects the bare prefix.
            String key = prefix + (token.equals("null") ? "" : token);
            glyphIds[i] = console.getImageId(key);
            isSpace[i] = token.equals(" ");
            if (hasPositions) {
                xPositions[i] = Integer.parseInt(tk.nextToken());
                yPositions[i] = Integer.parseInt(tk.nextToken());
            }
        }
    }
}
