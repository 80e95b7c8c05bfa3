/*
 * Keeps a table of named graphics (loaded files, frames cut from them, font glyphs, canvases and
 * bitmaps) indexed by integer id, and a layer-sorted list of sprites that point at those ids, at
 * GlyphText glyphs or at text labels. Each tick advances sprite animations and lifetimes unless
 * paused. Once begin has been called, it also renders the selected canvas, visible sprites,
 * optional console overlay and status line into an off-screen frame, lets the applet paint on top,
 * and copies the frame to the screen. Until loadComplete, a refresh thread draws a loading screen.
 * It also buffers console text, tracks keys, plays clips and prints server replies.
 */
package app.scoreboard;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The console of a JegConsoleApplet: its graphics table, canvases, sprites and texts, the frame
 * loop, the text console, parameters, input, sound and the high-score server calls.
 */
public class JegRenderer {

    /**
     * Read through labelAt: entries 0 and 1 form the banner, 2 and 3 the loading counter, 4 the
     * licence message and 5 the info prefix.
     */
    private static final String[] labels = { "Jeg console", "1.0", "Loading", "files", "is not licensed for",
            "Console :", "CONGRATULATIONS", "YOU HAVE A HIGH SCORE", "PLEASE ENTER YOUR NAME", "RANK", "SCORE",
            "NAME", "" };

    /**
     * Width and height of each graphic, indexed by image id; register grows both arrays once an id
     * reaches their length.
     */
    public int[] gfxWidths = new int[64];
    public int[] gfxHeights = new int[64];
    /**
     * When true, render draws the text console over the frame.
     */
    public boolean showDebugOverlay = false;
    /**
     * Set on every key press, even a repeat, and recomputed on release, so it stays true while at
     * least one key is held.
     */
    public boolean anyKeyDown = false;
    // the pause latch, flipped by each press of a key bound with toggle
    public boolean quitFlag = false;

    private JegConsoleApplet app;
    private int consoleWidth;
    private int consoleHeight;
    /**
     * Taken from the gridW argument; printLine keeps at most this many lines in the buffer.
     */
    private int maxLines;
    /**
     * Taken from the font argument; drawn as the console's first row and used in getBanner.
     */
    private String title;
    /**
     * Frame period in milliseconds: tick sleeps whatever part of it the frame's work left, and the
     * refresh thread gets it too.
     */
    private long interval;
    /**
     * Top-left of the console overlay; when null, the overlay is drawn at 0,0.
     */
    private Rectangle bounds;
    private Crypto crypto;

    /**
     * Indexed by image id, with imageIds mapping each name to its Integer id; ids are never
     * reused, and releaseNamed leaves a null slot so later ids keep their places.
     */
    private Vector images = new Vector();
    private Hashtable imageIds = new Hashtable();
    /**
     * Kept sorted by layer for drawing, while spriteIds maps each Integer id to its sprite for
     * lookups by handle.
     */
    private Vector sprites = new Vector();
    private Hashtable spriteIds = new Hashtable();
    /**
     * Only ever incremented, so a removed sprite's id is never handed out again.
     */
    private int nextSpriteId = 0;
    /**
     * Layer given to sprites created after setLayer; moveGfx changes a single sprite's layer.
     */
    private int layer = 0;
    /**
     * Name of the canvas that render draws as background and that clearCanvas fills; null draws no
     * background.
     */
    private String canvasName = null;
    /**
     * Off-screen buffer that holds each rendered frame; dispose sets it to null, which makes
     * render and flushNow do nothing.
     */
    private BufferedImage frame;
    private boolean begun = false;
    private boolean smoothing = false;
    private boolean showHud = false;
    private boolean scrolling = false;
    private Vector lines = new Vector();
    private Font font = new Font("Dialog", Font.PLAIN, 12);
    private Font consoleFont = new Font("Monospaced", Font.PLAIN, 10);
    private Color drawColor = Color.white;
    /**
     * Non-null only while paintConsole runs, so the font and colour setters also reach the
     * Graphics the applet is drawing with.
     */
    private Graphics currentGraphics = null;

    /**
     * Key codes currently held, used to tell a first press from key repeat.
     */
    private Hashtable keysDown = new Hashtable();
    /**
     * Upper-case key name mapped to whether pressing it toggles the pause latch.
     */
    private Hashtable boundKeys = new Hashtable();
    /**
     * Presses of bound keys not yet taken by keyHeld.
     */
    private Hashtable keyPresses = new Hashtable();
    /**
     * Last pointer position; -1,-1 means the pointer is outside.
     */
    private int mouseX = -1;
    private int mouseY = -1;
    private Hashtable sounds = new Hashtable();

    /**
     * Runs drawLoading until loadComplete stops it.
     */
    private RefreshThread refresher = null;
    private String loadingImage;
    private int loadingX;
    private int loadingY;
    /**
     * Counts images and sounds that loaded, for the loading screen.
     */
    private int filesLoaded = 0;

    /**
     * A picture on screen: an image centred on (x,y), a GlyphText's glyphs, or a line of text.
     */
    private static class Sprite {
        int id;
        String name;
        int x;
        int y;
        /**
         * -1 draws nothing, because imageAt returns null for any id outside the table.
         */
        int image = -1;
        int layer;
        boolean visible = true;
        /**
         * When set, the sprite draws these glyphs at their own positions, and x,y are ignored.
         */
        GlyphText text = null;
        /**
         * When set, the sprite draws this string with the current font, centred on x with its
         * baseline at y.
         */
        String label = null;
        /**
         * Steps of the running animation: for each step, a glyph id and, for path animations, a
         * position.
         */
        GlyphText anim = null;
        /**
         * When true, each step also moves the sprite to that step's position.
         */
        boolean path;
        boolean loop;
        /**
         * Fractional step index, raised by scale each tick; its integer part is the step shown.
         */
        float animPos;
        /**
         * Steps per tick: 0.5 shows each step for two ticks, while 2 skips every other step.
         */
        float scale = 1.0f;
        /**
         * Set when a non-looping animation reaches its last step; advance then stops moving it.
         */
        boolean done = false;
        /**
         * A released sprite is removed by advance once its animation is done.
         */
        boolean released = false;
        /**
         * Ticks left before advance removes the sprite; 0 means no limit.
         */
        int life = 0;
    }

    /**
     * gridW becomes the console's line limit and font becomes its title; width and height size the
     * console overlay, not the frame.
     */
    public JegRenderer(JegConsoleApplet app, int width, int height, int gridW, String font, long interval, Thread sync, Rectangle bounds) {
        this.app = app;
        this.consoleWidth = width;
        this.consoleHeight = height;
        this.maxLines = gridW;
        this.title = font;
        this.interval = interval;
        this.bounds = bounds;
        this.crypto = new Crypto(this);
        // The frame is sized from the applet's size at this moment and never resized later;
        // Math.max keeps it at least 1x1, because BufferedImage rejects a zero size.
        frame = new BufferedImage(Math.max(1, width()), Math.max(1, height()), BufferedImage.TYPE_INT_RGB);
    }

    // ---- graphics table

    public int getImageId(String key) {
        // Unknown names give -1, which imageAt treats as no graphic.
        Integer id = (Integer)imageIds.get(key);
        return id == null ? -1 : id.intValue();
    }

    private Image imageAt(int id) {
        // An id that is out of range, or a released slot, gives null instead of throwing, so
        // callers only need a null check.
        return id < 0 || id >= images.size() ? null : (Image)images.elementAt(id);
    }

    private Image imageNamed(String key) {
        return imageAt(getImageId(key));
    }

    private int register(String name, BufferedImage image) {
        // A new name is appended under the next id, while an existing name is replaced in place
        // under its old id, so sprites already showing it pick up the new picture.
        int id = getImageId(name);
        if (id == -1) {
            id = images.size();
            images.addElement(image);
            imageIds.put(name, new Integer(id));
        } else {
            images.setElementAt(image, id);
        }

        // Because ids grow one at a time, doubling always fits the new id: with length 64, id 64
        // gets arrays of 128.
        if (id >= gfxWidths.length) {
            int[] widths = new int[id * 2];
            int[] heights = new int[id * 2];
            System.arraycopy(gfxWidths, 0, widths, 0, gfxWidths.length);
            System.arraycopy(gfxHeights, 0, heights, 0, gfxHeights.length);
            gfxWidths = widths;
            gfxHeights = heights;
        }

        gfxWidths[id] = image.getWidth();
        gfxHeights[id] = image.getHeight();
        return id;
    }

    private BufferedImage fetchImage(String name) {
        try {
            // The file is resolved against the code base, and MediaTracker blocks until it is
            // fully loaded or fails.
            Image img = app.getImage(codeBase(), name);
            MediaTracker tracker = new MediaTracker(app);
            tracker.addImage(img, 0);
            tracker.waitForID(0);
            // A width of 0 or less means the image never decoded; either failure prints a console
            // line and returns null, so nothing gets registered.
            if (tracker.isErrorAny() || img.getWidth(null) <= 0) {
                printLine("Missing image : " + name);
                return null;
            }

            // Copies the pixels into an ARGB BufferedImage, because cut, pixelAt and loadPixels
            // cast table entries to BufferedImage and use getSubimage and getRGB.
            BufferedImage pixels = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics g = pixels.getGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            // Only successful loads are counted.
            filesLoaded++;
            return pixels;
        } catch (Exception ex) {
            reportError(this, "fetchImage", ex);
            return null;
        }
    }

    public void preload(String name) {
        BufferedImage img = fetchImage(name);
        if (img != null) {
            register(name, img);
        }
    }

    /**
     * Tiles the image row by row, left to right, in w by h cells, and skips partial cells at the
     * right and bottom edges. Keys are the prefix plus a running index, or plus the alphabet's nth
     * character. Example: a 64x32 image cut into 16x16 cells with no alphabet gives prefix0 to
     * prefix7.
     */
    private void cut(BufferedImage img, int w, int h, String prefix, String alphabet) {
        int n = 0;
        for (int y = 0; y + h <= img.getHeight(); y += h) {
            for (int x = 0; x + w <= img.getWidth(); x += w) {
                String key = prefix + (alphabet == null ? "" + n : alphabet.substring(n, n + 1));
                register(key, img.getSubimage(x, y, w, h));
                n++;
                // Stops once every alphabet character has a glyph, so any tiles beyond it are
                // ignored.
                if (alphabet != null && n == alphabet.length()) {
                    return;
                }
            }
        }
    }

    public void loadFrames(String name, int w, int h) {
        BufferedImage img = fetchImage(name);
        if (img != null) {
            // Frames are keyed by the file name followed by 0, 1, 2 and so on, in tile order.
            cut(img, w, h, name, null);
        }
    }

    public void defineFont(String image, String prefix, String alphabet) {
        BufferedImage img = (BufferedImage)imageNamed(image);
        if (img != null) {
            // The image must already be registered, and the alphabet must not be empty, because
            // its length divides the width. Example: an 80-wide strip with alphabet ABCDE gives
            // five 16-wide, full-height glyphs keyed prefixA to prefixE; leftover columns from the
            // division are dropped.
            cut(img, img.getWidth() / alphabet.length(), img.getHeight(), prefix, alphabet);
        }
    }

    public void createCanvas(String name, int w, int h) {
        // A new ARGB image starts fully transparent.
        register(name, new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    }

    public void selectCanvas(String name) {
        canvasName = name;
    }

    public void clearCanvas() {
        // Fills with black using the applet's size, not the canvas's own size.
        fillRect(canvasName, Color.black, 0, 0, width(), height());
    }

    public void drawImage(String canvas, String key, int x, int y) {
        Image target = imageNamed(canvas);
        Image img = imageNamed(key);
        // Does nothing if either name is unknown or released.
        if (target != null && img != null) {
            Graphics g = target.getGraphics();
            g.drawImage(img, x, y, null);
            g.dispose();
        }
    }

    public void fillRect(String canvas, Color color, int x, int y, int w, int h) {
        Image target = imageNamed(canvas);
        if (target != null) {
            Graphics g = target.getGraphics();
            g.setColor(color);
            g.fillRect(x, y, w, h);
            g.dispose();
        }
    }

    /**
     * Keeps the graphic's id, so the sprites that show it change with it.
     */
    public void createBitmap(String name, int[] argb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // argb holds w*h pixels, row after row, with a scan width of w.
        img.setRGB(0, 0, w, h, argb, 0, w);
        register(name, img);
    }

    public int pixelAt(String key, int x, int y) {
        // The key must name a loaded graphic, because the result of imageNamed is used without a
        // null check.
        return ((BufferedImage)imageNamed(key)).getRGB(x, y);
    }

    public int[] loadPixels(String key) {
        BufferedImage img = (BufferedImage)imageNamed(key);
        // Returns all pixels in a new array, row-major, in the same layout that createBitmap
        // takes.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    // ---- sprites

    private Sprite sprite(int id) {
        // Null for ids never created or already removed; every caller checks for this.
        return (Sprite)spriteIds.get(new Integer(id));
    }

    /**
     * A linear scan in draw order; several sprites may share a name, and all of them are returned.
     */
    private Vector named(String name) {
        Vector found = new Vector();
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite)sprites.elementAt(i);
            if (s.name.equals(name)) {
                found.addElement(s);
            }
        }

        return found;
    }

    // draw order: layer, then creation order
    private void insert(Sprite s) {
        // Steps back from the end past every sprite with a higher layer, so the new one goes after
        // all sprites of its own or a lower layer. Example: for layers [0,0,2,5], inserting a
        // layer-2 sprite lands at index 3.
        int i = sprites.size();
        while (i > 0 && ((Sprite)sprites.elementAt(i - 1)).layer > s.layer) {
            i--;
        }

        sprites.insertElementAt(s, i);
    }

    private int add(Sprite s, String name, int x, int y) {
        s.id = nextSpriteId++;
        s.name = name;
        s.x = x;
        s.y = y;
        // New sprites take the layer last set with setLayer.
        s.layer = layer;
        spriteIds.put(new Integer(s.id), s);
        insert(s);
        return s.id;
    }

    private void remove(Sprite s) {
        if (s != null) {
            sprites.removeElement(s);
            spriteIds.remove(new Integer(s.id));
        }
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int createSprite(String name, int x, int y, String key, boolean flag) {
        Sprite s = new Sprite();
        // An unknown key gives -1, so the sprite stays invisible until setFrame or setSpriteImage
        // gives it a graphic.
        s.image = getImageId(key);
        return add(s, name, x, y);
    }

    public void moveSprite(String name, int x, int y) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            Sprite s = (Sprite)en.nextElement();
            s.x = x;
            s.y = y;
        }
    }

    public void placeSprite(int id, int x, int y) {
        Sprite s = sprite(id);
        if (s != null) {
            s.x = x;
            s.y = y;
        }
    }

    public void setFrame(int id, int imageId) {
        Sprite s = sprite(id);
        if (s != null) {
            s.image = imageId;
        }
    }

    public void setSpriteImage(String name, String key) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            Sprite s = (Sprite)en.nextElement();
            // Clearing the animation stops advance from overwriting the new image on the next
            // tick.
            s.anim = null;
            s.image = getImageId(key);
        }
    }

    public void showSprite(int id) {
        Sprite s = sprite(id);
        if (s != null) {
            s.visible = true;
        }
    }

    public void showNamed(String name) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            ((Sprite)en.nextElement()).visible = true;
        }
    }

    public void removeNamed(String name) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            remove((Sprite)en.nextElement());
        }
    }

    private void startAnimation(Sprite s, GlyphText steps, boolean loop, boolean path) {
        // A null sprite, or steps with no glyphs, leaves everything unchanged.
        if (s == null || steps.glyphCount == 0) {
            return;
        }

        s.anim = steps;
        s.loop = loop;
        s.path = path;
        s.animPos = 0.0f;
        s.done = false;
        // Shows the first step at once, not on the next tick.
        showStep(s, 0);
    }

    private void showStep(Sprite s, int step) {
        s.image = s.anim.glyphIds[step];
        if (s.path) {
            s.x = s.anim.xPositions[step];
            s.y = s.anim.yPositions[step];
        }
    }

    public void animate(String name, String image, String frames, boolean loop) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            // Each sprite gets its own GlyphText, built from the image prefix and frame list.
            startAnimation((Sprite)en.nextElement(), new GlyphText(this, image, frames, false), loop, false);
        }
    }

    public void animateSprite(int id, String image, String frames, boolean loop, boolean flag) {
        startAnimation(sprite(id), new GlyphText(this, image, frames, false), loop, false);
    }

    public void animateSpritePath(int id, String prefix, String path, boolean flag) {
        startAnimation(sprite(id), new GlyphText(this, prefix, path, true), false, true);
    }

    public void setScale(String name, float framesPerTick) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            ((Sprite)en.nextElement()).scale = framesPerTick;
        }
    }

    public void freezeSprite(String name) {
        // Clearing loop lets the current pass run to its last step, where advance stops the
        // animation and marks it done.
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            ((Sprite)en.nextElement()).loop = false;
        }
    }

    /**
     * True when no sprite has this name; a sprite that never had an animation is never done, so it
     * makes this false.
     */
    public boolean isSpriteDone(String name) {
        Enumeration en = named(name).elements();
        while (en.hasMoreElements()) {
            if (!((Sprite)en.nextElement()).done) {
                return false;
            }
        }

        return true;
    }

    public void releaseSprite(int id) {
        Sprite s = sprite(id);
        if (s != null) {
            // Removal waits for the animation to finish, so a sprite with no animation is never
            // removed this way.
            s.released = true;
        }
    }

    public void releaseSpriteAfter(int id, int ticks) {
        Sprite s = sprite(id);
        if (s != null) {
            s.released = true;
            // Removed after the given number of ticks, or when its animation is done, whichever
            // comes first.
            s.life = ticks;
        }
    }

    public void releaseNamed(String name) {
        removeNamed(name);
        // Also drops the graphic of the same name: its slot becomes null, not removed, so every
        // other id stays valid, and sprites using it draw nothing.
        Integer id = (Integer)imageIds.remove(name);
        if (id != null) {
            images.setElementAt(null, id.intValue());
        }
    }

    public void setSpritesVisible(boolean visible) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite)sprites.elementAt(i)).visible = visible;
        }
    }

    public void clearSprites() {
        // Walks a copy, because remove edits the list; only hidden sprites are removed.
        Enumeration en = ((Vector)sprites.clone()).elements();
        while (en.hasMoreElements()) {
            Sprite s = (Sprite)en.nextElement();
            if (!s.visible) {
                remove(s);
            }
        }
    }

    public GlyphText createText(String prefix, String text, int x, int y, boolean upper) {
        GlyphText glyphs = new GlyphText(this, prefix, "", false);
        glyphs.setText(text, upper);
        glyphs.place(x, y);
        return glyphs;
    }

    public void showText(String name, GlyphText text, int ticks) {
        Sprite s = new Sprite();
        s.text = text;
        s.life = ticks;
        // The anchor is stored as x,y, but drawSprite draws the glyphs at their own positions.
        add(s, name, text.anchorX, text.anchorY);
    }

    public int createInputGfx(String name, int x, int y, String text, boolean flag) {
        Sprite s = new Sprite();
        // One leading @ is stripped from the label.
        s.label = text.startsWith("@") ? text.substring(1) : text;
        return add(s, name, x, y);
    }

    public void moveGfx(int handle, int layer) {
        Sprite s = sprite(handle);
        if (s != null) {
            // Taken out and inserted again so the list stays sorted; the sprite goes after those
            // already on its new layer.
            sprites.removeElement(s);
            s.layer = layer;
            insert(s);
        }
    }

    public void removeGfx(int handle) {
        remove(sprite(handle));
    }

    public void requestRedraw() {
        app.repaint();
    }

    // ---- frame loop

    public void showLoading(String image, int x, int y) {
        loadingImage = image;
        loadingX = x;
        loadingY = y;
        // Loaded before the thread starts, so the first loading frame can already show the image.
        preload(image);
        refresher = new RefreshThread(this, interval);
        refresher.start();
    }

    // synchronized with loadComplete, so the refresh thread is never stopped part way through a frame
    synchronized void drawLoading() {
        // Draws straight into the frame and flushes it, without render, since begin has not been
        // called yet.
        Graphics g = frame.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, width(), height());
        Image img = imageNamed(loadingImage);
        int textY = loadingY;
        if (img != null) {
            g.drawImage(img, loadingX, loadingY, null);
            textY += img.getHeight(null);
        }

        g.setColor(Color.white);
        g.setFont(font);
        // Printed 20 pixels below the image, or below loadingY if there is no image, e.g. "Loading
        // : 3 files".
        g.drawString(labelAt(2) + " : " + filesLoaded + " " + labelAt(3), loadingX, textY + 20);
        g.dispose();
        flushNow();
    }

    public synchronized void loadComplete() {
        if (refresher != null) {
            refresher.stop();
            // Clearing the field makes a second call, such as the one from dispose, do nothing.
            refresher = null;
        }
    }

    public void begin() {
        // Before this call, tick still advances sprites but draws nothing.
        begun = true;
    }

    private void advance() {
        // Walks a copy, because expired sprites are removed during the pass.
        Enumeration en = ((Vector)sprites.clone()).elements();
        while (en.hasMoreElements()) {
            Sprite s = (Sprite)en.nextElement();
            if (s.anim != null && !s.done) {
                // Example with scale 0.5 and 4 steps: animPos goes 0.5, 1.0, 1.5 and so on,
                // showing steps 0, 1, 1, 2, 2, 3, 3; at 4.0 it wraps to step 0, or else stays on
                // step 3 and is marked done.
                s.animPos += s.scale;
                int step = (int)s.animPos;
                if (step >= s.anim.glyphCount) {
                    if (s.loop) {
                        // The modulo keeps the fractional part: with scale 1.5 and 4 steps, 4.5
                        // becomes 0.5.
                        s.animPos = s.animPos % s.anim.glyphCount;
                        step = (int)s.animPos;
                    } else {
                        step = s.anim.glyphCount - 1;
                        s.done = true;
                    }
                }

                showStep(s, step);
            }

            // && binds tighter than ||: a sprite goes when a positive life counts down to zero, or
            // when it is released and its animation is done. A life of 0 is never decremented.
            if (s.life > 0 && --s.life == 0 || s.released && s.done) {
                remove(s);
            }
        }
    }

    private void drawSprite(Graphics g, Sprite s) {
        if (s.text != null) {
            for (int i = 0; i < s.text.glyphCount; i++) {
                Image glyph = imageAt(s.text.glyphIds[i]);
                if (glyph != null) {
                    g.drawImage(glyph, s.text.xPositions[i], s.text.yPositions[i], null);
                }
            }
        } else if (s.label != null) {
            g.setFont(font);
            g.setColor(drawColor);
            g.drawString(s.label, s.x - measureText(s.label) / 2, s.y);
        } else {
            Image img = imageAt(s.image);
            if (img != null) {
                // Images are centred on the sprite's x,y.
                g.drawImage(img, s.x - img.getWidth(null) / 2, s.y - img.getHeight(null) / 2, null);
            }
        }
    }

    private void drawConsole(Graphics g) {
        int x = bounds == null ? 0 : bounds.x;
        int y = bounds == null ? 0 : bounds.y;
        FontMetrics fm = app.getFontMetrics(consoleFont);
        int lh = fm.getHeight();
        // Rows left under the title: a 64-pixel-high console with a line height of 13 gives 64/13
        // - 1 = 3 lines.
        int rows = consoleHeight / lh - 1;
        g.setColor(Color.black);
        g.fillRect(x, y, consoleWidth, consoleHeight);
        // The clip keeps long lines inside the console area; it is removed again after drawing.
        g.setClip(x, y, consoleWidth, consoleHeight);
        g.setFont(consoleFont);
        g.setColor(Color.yellow);
        g.drawString(title, x + 2, y + fm.getAscent());
        g.setColor(Color.green);
        // Shows the newest lines that fit, oldest first, starting in row 1 under the title.
        for (int i = Math.max(0, lines.size() - rows), row = 1; i < lines.size(); i++, row++) {
            g.drawString((String)lines.elementAt(i), x + 2, y + row * lh + fm.getAscent());
        }

        g.setClip(null);
    }

    private void render() {
        // After dispose the frame is null, and nothing is drawn.
        if (frame == null) {
            return;
        }

        Graphics g = frame.getGraphics();
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, smoothing
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setColor(Color.black);
        g.fillRect(0, 0, width(), height());
        // The canvas is drawn at 0,0 at its own size, over the black fill.
        Image background = canvasName == null ? null : imageNamed(canvasName);
        if (background != null) {
            g.drawImage(background, 0, 0, null);
        }

        // List order is draw order, so higher layers, and later sprites on the same layer, paint
        // over earlier ones.
        Enumeration en = ((Vector)sprites.clone()).elements();
        while (en.hasMoreElements()) {
            Sprite s = (Sprite)en.nextElement();
            if (s.visible) {
                drawSprite(g, s);
            }
        }

        if (showDebugOverlay) {
            drawConsole(g);
        }

        // The status text, set through showStatus, goes on the bottom line.
        if (showHud && app.statusText != null) {
            g.setFont(consoleFont);
            g.setColor(Color.white);
            g.drawString(app.statusText, 2, height() - 4);
        }

        // Exposed only for the paintConsole call, then cleared before dispose, so the font setters
        // never touch a disposed Graphics.
        currentGraphics = g;
        app.paintConsole(this, g, 1.0f);
        currentGraphics = null;
        g.dispose();
        flushNow();
    }

    /**
     * Advances animations, paths and lifetimes unless paused, then draws and shows a frame and
     * sleeps what is left of the interval.
     */
    public void tick() {
        // The start time is taken before any work, so the sleep subtracts it: with a 250 ms
        // interval and 40 ms of work, it sleeps 210 ms. A frame that runs over does not sleep, and
        // the lost time is not made up.
        long start = now();
        // While paused, sprites stop moving but frames are still drawn.
        if (!quitFlag) {
            advance();
        }

        if (begun) {
            render();
        }

        sleep(start + interval - now());
    }

    public void flushNow() {
        // getGraphics gives null when the applet cannot be drawn on, and the copy is skipped.
        // frame is read once, so a null set by dispose between the check and the draw is not seen.
        Graphics g = app.getGraphics();
        BufferedImage last = frame;
        if (g != null && last != null) {
            g.drawImage(last, 0, 0, null);
            g.dispose();
            Toolkit.getDefaultToolkit().sync();
        }
    }

    public void dispose() {
        // Stops the refresh thread first, then the clips, then empties every table; with the frame
        // set to null, later ticks draw nothing.
        loadComplete();
        Enumeration en = sounds.elements();
        while (en.hasMoreElements()) {
            ((AudioClip)en.nextElement()).stop();
        }

        sounds.clear();
        sprites.removeAllElements();
        spriteIds.clear();
        images.removeAllElements();
        imageIds.clear();
        frame = null;
    }

    public int width() {
        // Read from the applet on each call, so it follows any resize, though the frame does not.
        return app.getSize().width;
    }

    public int height() {
        return app.getSize().height;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void sleep(long ms) {
        // Zero or negative means the frame ran over, and it returns at once; an interrupt just
        // ends the sleep early.
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setDevMode(boolean devMode) {
        showDebugOverlay = devMode;
    }

    public void setShowHud(boolean showHud) {
        this.showHud = showHud;
    }

    public void gcNow() {
        System.gc();
    }

    // ---- text console and settings

    public void printLine(String s) {
        // Each line also goes to standard output.
        System.out.println(s);
        if (lines.size() >= maxLines) {
            if (scrolling) {
                lines.removeElementAt(0);
            } else {
                lines.removeAllElements();
            }
        }

        lines.addElement(s);
    }

    public void log(String s) {
        printLine(s);
    }

    public String getBanner() {
        // Gives "Jeg console 1.0 : " followed by the title.
        return labelAt(0) + " " + labelAt(1) + " : " + title;
    }

    public String getInfo() {
        return labelAt(5) + " " + getBanner();
    }

    public void reportError(Object source, String method, Exception ex) {
        // Printed as the class name, "::", the method, " threw : " and the exception's text.
        printLine(source.getClass().getName() + "::" + method + " threw : " + ex);
    }

    public String labelAt(int i) {
        // An index outside the table throws.
        return labels[i];
    }

    public String getParam(String name) {
        return app.getParameter(name);
    }

    public boolean getFlag(String name, String value) {
        // A missing parameter gives false, because equals(null) is false; value itself must not be
        // null.
        return value.equals(getParam(name));
    }

    public void showStatus(String s) {
        app.statusText = s;
        app.showStatus(s);
    }

    /**
     * Pads on the left: (42, 5, "0") gives "00042". A longer value is not cut, and a
     * multi-character pad can overshoot: (7, 4, "ab") gives "abab7".
     */
    public String formatName(long value, int width, String pad) {
        String text = "" + value;
        while (text.length() < width) {
            text = pad + text;
        }

        return text;
    }

    public int tokenCount(String s, String delim) {
        // Runs of delimiters count as one, so empty fields are not counted.
        return new StringTokenizer(s, delim).countTokens();
    }

    public String tokenAt(String s, String delim, int index) {
        StringTokenizer tk = new StringTokenizer(s, delim);
        // The index is zero-based; an index at or past the count throws NoSuchElementException.
        for (int i = 0; i < index; i++) {
            tk.nextToken();
        }

        return tk.nextToken();
    }

    public long tokenLong(String s, String delim, int index) {
        // The token is trimmed before parsing; text that is not a number throws
        // NumberFormatException.
        return Long.parseLong(tokenAt(s, delim, index).trim());
    }

    public boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public String repeatString(int n, String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }

        return sb.toString();
    }

    public boolean isInteger(String s) {
        try {
            // Null and out-of-range values throw NumberFormatException too, so they give false.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public int measureText(String s) {
        // Measured with the current font, the one drawSprite uses for labels, so centring matches
        // what is drawn.
        return app.getFontMetrics(font).stringWidth(s);
    }

    public int fontAscent() {
        return app.getFontMetrics(font).getAscent();
    }

    public int fontDescent() {
        return app.getFontMetrics(font).getDescent();
    }

    public int lineHeight() {
        return app.getFontMetrics(font).getHeight();
    }

    public Font getFont() {
        return font;
    }

    private void applyFont() {
        // Outside paintConsole this only stores the setting, which drawSprite applies each time it
        // draws a label.
        if (currentGraphics != null) {
            currentGraphics.setFont(font);
            currentGraphics.setColor(drawColor);
        }
    }

    public void setFontSize(int size) {
        font = new Font(font.getName(), font.getStyle(), size);
        applyFont();
    }

    public void setFontStyle(int style) {
        font = new Font(font.getName(), style, font.getSize());
        applyFont();
    }

    public void setDrawColor(Color color) {
        drawColor = color;
        applyFont();
    }

    public void setFontAndColor(Font font, Color color) {
        this.font = font;
        drawColor = color;
        applyFont();
    }

    // ---- input and pause

    public void keyPressed(int key) {
        // Only the first press of a held key counts; repeats while it stays down are ignored until
        // keyReleased.
        Integer code = new Integer(key);
        // key repeat is not a press
        if (keysDown.get(code) == null) {
            keysDown.put(code, code);
            // The code is read as a character and upper-cased, so a key bound as "p" matches both
            // cases.
            String name = String.valueOf((char)key).toUpperCase();
            Boolean toggles = (Boolean)boundKeys.get(name);
            if (toggles != null) {
                // Records the press for keyHeld, whether or not the key toggles.
                keyPresses.put(name, toggles);
                if (toggles.booleanValue()) {
                    quitFlag = !quitFlag;
                }
            }
        }

        anyKeyDown = true;
    }

    public void keyReleased(int key) {
        keysDown.remove(new Integer(key));
        anyKeyDown = !keysDown.isEmpty();
    }

    public void bindKey(String key, boolean toggles) {
        boundKeys.put(key.toUpperCase(), new Boolean(toggles));
    }

    public boolean keyHeld(String key) {
        // Takes the pending press: true once per press of a bound key, then false until the key is
        // pressed again.
        return keyPresses.remove(key.toUpperCase()) != null;
    }

    public boolean isPaused() {
        return quitFlag;
    }

    public void mouseUp(int x, int y) {
        // Only records the position; no click state is kept.
        mouseMove(x, y);
    }

    public void mouseMove(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void mouseExit() {
        mouseMove(-1, -1);
    }

    // ---- sound

    public void loadSound(String name) {
        try {
            // Resolved against the code base and stored under its name; a second load under the
            // same name replaces the first.
            AudioClip clip = app.getAudioClip(codeBase(), name);
            if (clip != null) {
                sounds.put(name, clip);
                filesLoaded++;
            }
        } catch (Exception ex) {
            reportError(this, "loadSound", ex);
        }
    }

    public void playSound(String name) {
        AudioClip clip = (AudioClip)sounds.get(name);
        if (clip != null) {
            clip.play();
        }
    }

    public void loopSound(String name, boolean loop) {
        AudioClip clip = (AudioClip)sounds.get(name);
        // A false loop stops the clip, and an unknown name is ignored.
        if (clip != null && loop) {
            clip.loop();
        } else if (clip != null) {
            clip.stop();
        }
    }

    public void stopSound(String name) {
        AudioClip clip = (AudioClip)sounds.get(name);
        if (clip != null) {
            clip.stop();
        }
    }

    // ---- high scores

    public ScoreTable createScoreTable(int max, boolean descending, int maxNameLength, String seed) {
        return new ScoreTable(this, max, descending, maxNameLength, seed);
    }

    public URL codeBase() {
        return app.getCodeBase();
    }

    public String resolveHost(String host) {
        // A non-blank host is returned as given. Otherwise the code base's protocol and host are
        // used, with ":port" added only when the URL names a port, because getPort gives -1 when
        // none is named.
        if (!isBlank(host)) {
            return host;
        }

        URL base = codeBase();
        return base.getProtocol() + "://" + base.getHost() + (base.getPort() == -1 ? "" : ":" + base.getPort());
    }

    public void callPerlScript(String url, String query) {
        InputStream stream = null;
        try {
            // url and query are joined as given, with no encoding; each line of the reply is
            // printed to the console.
            stream = new URL(url + query).openStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                printLine(line);
            }

            in.close();
        } catch (Exception ex) {
            reportError(this, "callPerlScript", ex);
            // On failure the stream is closed here; on success, closing the reader closes it.
            closeStream(stream);
        }
    }

    /**
     * Closes a stream that a failed read left open; no stream, or a failing close, is ignored.
     */
    public void closeStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
        }
    }

    public String decodeText(String s) {
        return crypto.unhexDecode(s, false);
    }

    public String encodeText(String s) {
        return crypto.hexEncode(s);
    }

    // ---- licence

    /**
     * Returns only when the document base holds one of the comma-separated entries; otherwise
     * the console says so and keeps ticking.
     */
    public void checkLegal(String source, String legalDocumentBases) {
        URL doc = app.getDocumentBase();
        // Both sides are lower-cased, and an entry matches if it appears anywhere in the document
        // base.
        String where = doc == null ? "" : doc.toString().toLowerCase();
        StringTokenizer tk = new StringTokenizer(legalDocumentBases, ",");
        while (tk.hasMoreTokens()) {
            if (where.indexOf(tk.nextToken().trim().toLowerCase()) != -1) {
                return;
            }
        }

        // Prints the message and the location, then turns on the overlay so both show on screen.
        printLine(source + " " + labelAt(4));
        printLine(where);
        showDebugOverlay = true;
        // Never returns; the calling thread keeps running frames, so the console stays visible.
        while (true) {
            tick();
        }
    }
}
