/*
 * Keeps a fixed-size high-score table sorted best first, with the order set by the descending
 * flag, and draws it with the parent renderer's text helpers. Rows come from a "score|name" seed
 * string, from a server file of "score,encodedName" lines, or from insertScore(). saveScores()
 * posts one row to a server script. A separate entry screen draws prompt lines and the name being
 * typed into defaultName, which typeChar() edits and masks on Enter. paintTable() re-measures the
 * table before drawTable() lays it out, refreshing the display names and column widths it reads.
 */
package app.scoreboard;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

public class ScoreTable {
    private JegRenderer parent;
    /**
     * Three prompt lines from labels 6 to 8, joined with "|". It is also the fallback when
     * parseFooter() fails.
     */
    private String promptText;
    /**
     * Column headings for rank, score and name from labels 9 to 11, split by parseFooterText().
     */
    private String headerText;
    private String logPrefix = "JegScoreTable::";
    /**
     * Row count; every per-row array has this length.
     */
    private int maxScores;
    private int fontSize = 14;
    private int style = Font.BOLD | Font.ITALIC;
    private int padding = 16;
    private int gap = 4;
    /**
     * Set by applyFont() from the parent's font; zero until the first draw or measure.
     */
    private int lineHeight;
    private int maxNameLength;
    private int promptLineCount;
    private int rankColW;
    private int scoreColW;
    private int nameColW;
    // widest the typed name may be drawn before its start is scrolled off; not positive disables it
    private int maxVisibleWidth;
    private int cellPadding = 0;
    private Color color = Color.white;
    /**
     * Kept sorted by insertScore(): index 0 holds the best score, and the last index is the entry
     * cutoff.
     */
    private long[] scores = null;
    private String[] names = null;
    /**
     * Display copies of names, filled by measure() through formatName().
     */
    private String[] visNames = null;
    /**
     * Drawn in place of the score numbers when drawArrow is set, as rankTexts is for ranks.
     */
    private String[] scoreTexts;
    private String[] rankTexts;
    private String[] promptLines;
    private String[] columnHeaders;
    private String initialScores;
    private String xmlFile = null;
    private String fileSavename = null;
    private String spareText = null;
    /**
     * The name being typed, starting as label 12. typeChar() edits it and draw() shows it.
     */
    public String defaultName;
    /**
     * True means higher scores rank first; false means lower ones do.
     */
    private boolean descending;
    /**
     * Flips on every draw(), so the cursor blinks at the redraw rate.
     */
    private boolean flashCursor = true;
    /**
     * Selects scrolling entry: names of up to 128 characters, with the drawn text trimmed from the
     * left to maxVisibleWidth.
     */
    private boolean truncateVisible = false;
    private boolean filterNames = true;
    /**
     * When set, drawTable() uses rankTexts and scoreTexts, and paintTable() keeps the previous
     * tableSize instead of measuring.
     */
    private boolean drawArrow = false;
    /**
     * Null centres the table in the drawing area; setAnchor() supplies a centre point instead.
     */
    private Point position = null;
    // words masked out of entered names
    private String[] blockedWords = { "shit", "cunt", "piss", "fuck", "twat", "cock", "tits", "bollock", "bollox",
            "tosser", "dick", "bastard", "bugger", "wank", "arse", "fanny", "knob", "nigga", "nigger", "dick",
            "whore", "slut", "bitch", "pussy", "penis", "spunk" };
    /**
     * Total width and height from the last measure().
     */
    private int[] tableSize = new int[2];
    public int selectedIndex = 0;

    public ScoreTable() {
    }

    /**
     * maxScores must be at least 1, since qualifies() reads the last slot. Until a seed or load
     * fills them, scores are 0 and names are null.
     */
    public ScoreTable(JegRenderer parent, int maxScores, boolean descending, int maxNameLength, String initialScores) {
        this.parent = parent;
        this.maxScores = maxScores;
        this.initialScores = initialScores;
        this.descending = descending;
        this.maxNameLength = maxNameLength;
        scores = new long[maxScores];
        names = new String[maxScores];
        visNames = new String[maxScores];
        scoreTexts = new String[maxScores];
        rankTexts = new String[maxScores];
        promptText = parent.labelAt(6) + "|" + parent.labelAt(7) + "|" + parent.labelAt(8);
        headerText = parent.labelAt(9) + "|" + parent.labelAt(10) + "|" + parent.labelAt(11);
        defaultName = parent.labelAt(12);
        loadSaved();
        parseFooter(promptText);
        parseFooterText(headerText);
        truncateVisible = false;
        maxVisibleWidth = -1;
    }

    /**
     * Afterwards the table can no longer be drawn or scored. scoreTexts and rankTexts are kept.
     */
    public void releaseArrays() {
        scores = null;
        names = null;
        visNames = null;
        promptLines = null;
        columnHeaders = null;
    }

    public boolean qualifies(long score) {
        // Only the last row is compared, and strictly, so a tie with the cutoff does not qualify.
        // With empty rows at 0, a descending table accepts any positive score.
        return descending ? score > scores[maxScores - 1] : score < scores[maxScores - 1];
    }

    public long getScore(int idx) {
        return scores[idx];
    }

    public String getName(int idx) {
        return names[idx];
    }

    public void setEntry(int idx, long score, String name) {
        if (MathUtils.inRangeInt(idx, 0, maxScores - 1)) {
            scores[idx] = score;
            names[idx] = name;
        }
    }

    /**
     * Returns the row written, -1 if the score does not place, or maxScores when updateExisting
     * finds no row with that name. Example: adding 80 to descending [100, 80, 50] stops the scan
     * at 2, because 80 is not below 80. The new row goes under the existing 80, and 50 drops off.
     */
    public int insertScore(long score, String name, boolean updateExisting) {
        int insertPos = maxScores;
        int i = 0;
        if (updateExisting) {
            // Updates the bottom-most matching row in place, without re-sorting. name must be
            // non-null.
            for (i = maxScores - 1; i >= 0; i--) {
                // Empty slots (no name) never match.
                if (name.equals(names[i])) {
                    setEntry(i, score, name);
                    return i;
                }
            }
        } else {
            // Walks up from the end past every row the new score beats; equal scores stay above
            // it.
            while (insertPos > 0 && (descending ? scores[insertPos - 1] < score : scores[insertPos - 1] > score)) {
                insertPos--;
            }

            if (insertPos == maxScores) {
                return -1;
            }

            // Shifting from the bottom up overwrites the last row, which is the one dropped.
            for (i = maxScores - 1; i > insertPos; i--) {
                setEntry(i, scores[i - 1], names[i - 1]);
            }

            setEntry(insertPos, score, name);
        }

        return insertPos;
    }

    public int addScore(long score, String name) {
        return insertScore(score, name, false);
    }

    public void draw(Graphics g, int width, int height) {
        Font oldFont = parent.getFont();
        Color oldColor = g.getColor();
        applyFont();
        // Height of the prompt lines plus the input line. With 3 lines, lineHeight 16 and gap 4
        // this is 48 + 12 + 16 = 76, so a height of 200 starts at 62.
        int totalH = promptLineCount * lineHeight + promptLineCount * gap + lineHeight;
        int startY = (height - totalH) / 2;
        int y = 0;

        for (y = 0; y < promptLineCount; y++) {
            drawCentered(g, promptLines[y], 0, startY + (lineHeight + gap) * y, width);
        }

        // adv holds the full name's width unless the scrolling loop below narrows it. It then
        // places the cursor right after the drawn text.
        int adv = parent.measureText(defaultName);
        int textX = 0;
        // In scrolling mode, leading characters are dropped until the name fits within
        // maxVisibleWidth pixels, keeping the end that is being typed visible.
        if (truncateVisible) {
            String vis = defaultName;
            if (maxVisibleWidth > 0) {
                while (adv > maxVisibleWidth) {
                    vis = vis.substring(1);
                    adv = parent.measureText(vis);
                }
            }

            textX = drawCentered(g, vis, 0, startY + (lineHeight + gap) * promptLineCount, width);
        } else {
            textX = drawCentered(g, defaultName, 0, startY + (lineHeight + gap) * promptLineCount, width);
        }

        if (flashCursor) {
            g.drawString("_", textX + adv, startY + (lineHeight + gap) * promptLineCount + parent.fontAscent());
        }

        flashCursor = !flashCursor;
        // Restores the font and colour saved at the start, so later drawing is unaffected.
        parent.setFontAndColor(oldFont, oldColor);
    }

    /**
     * Printable ASCII is appended up to 128 characters in scrolling mode, or up to maxNameLength
     * otherwise; Enter (10) masks blocked words and hides the debug overlay.
     */
    public void typeChar(int key) {
        int len = defaultName.length();
        if (key >= 32 && key <= 126) {
            if (truncateVisible) {
                if (len < 128) {
                    defaultName = defaultName + (char)key;
                }
            } else if (len < maxNameLength) {
                defaultName = defaultName + (char)key;
            }
        } else {
            // Other control keys are ignored.
            switch (key) {
            case 8:
            case 127:
                if (len > 0) {
                    defaultName = defaultName.substring(0, len - 1);
                }
                break;
            case 10:
                filterProfanity();
                parent.showDebugOverlay = false;
                break;
            }
        }
    }

    public void drawTable(Graphics g, int width, int height) {
        // Example: a table 200 wide in a 640 area starts at x 220. An anchor point makes that
        // point the table's centre.
        int startX = (width - tableSize[0]) / 2;
        int startY = (height - tableSize[1]) / 2;
        if (position != null) {
            startX = position.x - tableSize[0] / 2;
            startY = position.y - tableSize[1] / 2;
        }

        // Columns are separated by padding, and measure() counts padding twice for these two gaps.
        int col2X = startX + rankColW + padding;
        int col3X = col2X + padding + scoreColW;
        drawCentered(g, columnHeaders[0], startX, startY, rankColW);
        drawCentered(g, columnHeaders[1], col2X, startY, scoreColW);
        drawCentered(g, columnHeaders[2], col3X, startY, nameColW);

        for (int i = 0; i < maxScores; i++) {
            // Row 0 sits one line and one gap below the headers.
            int rowY = startY + lineHeight + gap + i * (lineHeight + gap);
            // Ranks print 1-based as "1.", "2." unless drawArrow substitutes rankTexts.
            drawCentered(g, drawArrow ? rankTexts[i] : "" + (i + 1) + ".", startX, rowY, rankColW);
            drawCentered(g, drawArrow ? scoreTexts[i] : "" + scores[i], col2X, rowY, scoreColW);
            drawCentered(g, visNames[i], col3X, rowY, nameColW);
        }
    }

    public void paintTable(Graphics g, int width, int height) {
        if (!drawArrow) {
            // measure() also refreshes visNames and the column widths that drawTable() reads.
            tableSize = measure();
        }

        drawTable(g, width, height);
    }

    /**
     * On a parse failure this retries with headerText; if headerText itself fails, the retry
     * recurses without end.
     */
    public void parseFooterText(String rawText) {
        try {
            int count = parent.tokenCount(rawText, "|");
            columnHeaders = new String[count];
            for (int i = 0; i < count; i++) {
                columnHeaders[i] = parent.tokenAt(rawText, "|", i);
            }
        } catch (Exception ex) {
            parseFooterText(headerText);
        }
    }

    private void formatName(int idx) {
        // Names longer than maxNameLength characters are cut to maxNameLength characters for
        // display only; names[] keeps the full text. An empty slot (no name) shows blank.
        visNames[idx] = names[idx] == null ? "" : names[idx].length() <= maxNameLength ? names[idx] : names[idx].substring(0, maxNameLength);
    }

    /**
     * Each column is as wide as its widest cell or heading. Example: 10 rows with lineHeight 16
     * and gap 4 give a height of 160 + 16 + 40 = 216.
     */
    public int[] measure() {
        rankColW = 0;
        scoreColW = 0;
        nameColW = 0;
        applyFont();
        for (int i = 0; i < maxScores; i++) {
            rankColW = widestOf(rankColW, "" + (i + 1) + ".");
            scoreColW = widestOf(scoreColW, "" + scores[i]);
            formatName(i);
            nameColW = widestOf(nameColW, visNames[i]);
        }

        rankColW = widestOf(rankColW, columnHeaders[0]);
        scoreColW = widestOf(scoreColW, columnHeaders[1]);
        nameColW = widestOf(nameColW, columnHeaders[2]);
        int totalW = padding * 2 + rankColW + scoreColW + nameColW;
        int totalH = lineHeight * maxScores + lineHeight + gap * maxScores;
        return new int[] { totalW, totalH };
    }

    private int drawCentered(Graphics g, String text, int x, int y, int colW) {
        int adv = parent.measureText(text);
        // Text wider than colW gets a negative offset and starts left of x.
        int drawX = x + (colW - adv) / 2;
        g.drawString(text, drawX, y + parent.fontAscent());
        return drawX;
    }

    public int widestOf(int currentMax, String text) {
        return Math.max(currentMax, parent.measureText(text));
    }

    /**
     * The seed must hold exactly two tokens per row, score then name, e.g. "500|AAA|400|BBB" for
     * two rows. Any other count leaves the rows untouched.
     */
    private void loadSaved() {
        if (initialScores != null && !initialScores.equals("") && parent.tokenCount(initialScores, "|") == maxScores * 2) {
            for (int i = 0; i < maxScores; i++) {
                setEntry(i, parent.tokenLong(initialScores, "|", i * 2), parent.tokenAt(initialScores, "|", i * 2 + 1));
            }
        }
    }

    private void applyFont() {
        parent.setFontSize(fontSize);
        parent.setDrawColor(color);
        parent.setFontStyle(style);
        // Read after the size, colour and style are applied, so it is taken with this table's font
        // in place.
        lineHeight = parent.lineHeight();
    }

    /**
     * On a parse failure this retries with promptText; if promptText also fails, the retry recurses
     * without end.
     */
    public void parseFooter(String rawText) {
        try {
            promptLineCount = parent.tokenCount(rawText, "|");
            promptLines = new String[promptLineCount];
            for (int i = 0; i < promptLineCount; i++) {
                promptLines[i] = parent.tokenAt(rawText, "|", i);
            }
        } catch (Exception ex) {
            parseFooter(promptText);
        }
    }

    public void setAnchor(int x, int y) {
        position = new Point(x, y);
    }

    private void filterProfanity() {
        // Filtering is skipped for blank names and whenever filterNames is false.
        if (parent.isBlank(defaultName) || !filterNames) {
            return;
        }

        boolean found = false;
        // Matching is case-insensitive on a lowered copy, while the edits go to defaultName at the
        // same indices.
        String lower = defaultName.toLowerCase();
        // Each pass masks only the first occurrence of each word, so passes repeat until one finds
        // no match.
        do {
            found = false;
            for (int i = 0; i < blockedWords.length; i++) {
                int idx = lower.indexOf(blockedWords[i]);
                // Example: a four-letter word found at index 2 keeps its first and last letters
                // with two asterisks between them, so the name length is unchanged.
                if (idx != -1) {
                    // keep the first and last letter, mask the rest
                    defaultName = defaultName.substring(0, idx + 1)
                            + parent.repeatString(blockedWords[i].length() - 2, "*")
                            + defaultName.substring(idx + blockedWords[i].length() - 1);
                    lower = defaultName.toLowerCase();
                    found = true;
                }
            }
        } while (found);
    }

    public boolean loadScores(String url) {
        boolean loaded = false;
        int i = 0;
        String logPrefix = this.logPrefix + "Load : ";
        // Up to five attempts; setting retries to 0 after a full read ends the loop.
        for (int retries = 5; retries > 0; retries--) {
            InputStream scoreStream = null;
            try {
                scoreStream = new URL(parent.codeBase(), url).openStream();
                DataInputStream dataIn = new DataInputStream(scoreStream);

                for (i = 0; i < maxScores; i++) {
                    // Each line is "score,encodedName"; a short file throws partway through,
                    // leaving the earlier rows overwritten, and the catch path closes the stream.
                    String line = dataIn.readLine();
                    scores[i] = parent.tokenLong(line, ",", 0);
                    // Names are stored as decoded by the parent, and saveScores() encodes them
                    // again on the way out.
                    names[i] = parent.decodeText(parent.tokenAt(line, ",", 1));
                }

                dataIn.close();
                scoreStream.close();
                retries = 0;
                loaded = true;
            } catch (Exception ex) {
                parent.printLine(logPrefix + "threw : " + ex.toString());
                parent.printLine(logPrefix + "\twhile tries=" + retries + ", entry=" + i);
                parent.closeStream(scoreStream);
            }
        }

        if (!loaded) {
            // After five failures the seed string, if valid, replaces any rows that a partial read
            // overwrote.
            loadSaved();
        }

        return loaded;
    }

    /**
     * slot must be a valid row. Blank overrides fall back to the HI_PERLPATH and HI_SCOREFILEPATH
     * parameters, and with no script path nothing is sent.
     */
    public void saveScores(int slot, String host, String scriptOverride, String fileOverride) {
        String act = scriptOverride;
        String action = fileOverride;
        String url = parent.resolveHost(host);
        if (parent.isBlank(act)) {
            act = parent.getParam("HI_PERLPATH");
        }

        if (parent.isBlank(action)) {
            action = parent.getParam("HI_SCOREFILEPATH");
        }

        if (!parent.isBlank(act)) {
            // The query is the file path, the score, "desc" or "asc", and the encoded name,
            // comma-separated, e.g. script?file,500,desc,<encoded name>.
            String post = act + "?" + action + "," + scores[slot] + "," + (descending ? "desc" : "asc")
                    + "," + parent.encodeText(names[slot]);
            parent.callPerlScript(url, post);
        }
    }
}
