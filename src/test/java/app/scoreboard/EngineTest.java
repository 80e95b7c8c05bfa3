/*
 * Drives a JegRenderer console directly through sprites, animations, timed texts, key binding and
 * pause, glyph layout, config files, the cipher and name codec, the licence check and score
 * tables. setUp hosts a JegConsoleApplet and opens one default window whose console has aliens.gif
 * cut into frames; tearDown destroys the windows before stopping the host. Tests advance time by
 * calling tick themselves and read private sprite state through TestHost's reflection helpers.
 */
package app.scoreboard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static app.scoreboard.TestHost.count;
import static app.scoreboard.TestHost.get;
import static app.scoreboard.TestHost.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The engine's rules, its score table among them, through a console that a hosted JegConsoleApplet creates.
 */
public class EngineTest {

    private TestHost host;
    private JegConsoleApplet app;
    private JegRenderer console;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.webFolder(), TestHost.LICENSED);
        app = new JegConsoleApplet();
        host.start(app);
        console = app.consoleManager.createWindowDefault(app, 260, 128, 32, "Test", 1L, null);
        // Frames are 38 by 34 pixels, named aliens.gif0, aliens.gif1 and so on; the glyph
        // measurements below depend on these sizes.
        console.loadFrames("aliens.gif", 38, 34);
    }

    @After
    public void tearDown() {
        app.consoleManager.destroyAll();
        host.stop();
    }

    /**
     * Current image id of the sprite with this id, or -2 if no sprite has it.
     */
    private int imageOf(int id) {
        for (Object s : ((java.util.Vector<?>)get(console, "sprites")).toArray()) {
            if (((Integer)get(s, "id")).intValue() == id) {
                return ((Integer)get(s, "image")).intValue();
            }
        }
        return -2;
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            console.tick();
        }
    }

    @Test
    public void animationsHoldTheirLastFrameAndReleasedSpritesGoOnlyWhenDone() {
        // Frames 0, 1, 2 without looping take three ticks: after two, neither animation is done;
        // the third leaves the held sprite on aliens.gif2 and removes the released one.
        int held = console.createSprite("held", 10, 10, "aliens.gif0", false);
        console.animateSprite(held, "aliens.gif", "0,1,2", false, false);
        int released = console.createSprite("boom", 10, 10, "aliens.gif0", false);
        console.animateSprite(released, "aliens.gif", "0,1,2", false, false);
        console.releaseSprite(released);
        // Released but never animated, so the final count shows release alone does not remove it.
        console.releaseSprite(console.createSprite("bullet", 10, 10, "aliens.gif0", false));
        ticks(2);
        assertFalse(console.isSpriteDone("held"));
        assertEquals(1, count(console, "boom"));
        ticks(1);
        assertTrue(console.isSpriteDone("held"));
        assertEquals(console.getImageId("aliens.gif2"), imageOf(held));
        assertEquals(0, count(console, "boom"));
        ticks(5);
        assertEquals(console.getImageId("aliens.gif2"), imageOf(held));
        assertEquals("a released sprite with no animation stays", 1, count(console, "bullet"));
    }

    @Test
    public void loopingAnimationsAdvanceByTheirScaleAndPathsMoveTheSprite() {
        console.createSprite("pickup", 10, 10, "aliens.gif0", false);
        // At scale 0.25 the loop advances one frame per four ticks: after 4 ticks it shows frame
        // 1, and after 8 it is back on frame 0.
        console.animate("pickup", "aliens.gif", "0,1", true);
        console.setScale("pickup", 0.25f);
        int id = console.createSprite("fscore", 0, 0, "aliens.gif1", false);
        // Path entries are frame, x, y triples with null for no frame; one tick puts the sprite at
        // the second entry's 5, 48.
        console.animateSpritePath(id, "aliens.gif", "1,5,50,null,5,48", false);
        ticks(1);
        int[] path = positionOf("fscore");
        assertEquals(5, path[0]);
        assertEquals(48, path[1]);
        ticks(3);
        assertEquals(console.getImageId("aliens.gif1"), get(spriteNamed("pickup"), "image"));
        ticks(4);
        assertEquals(console.getImageId("aliens.gif0"), get(spriteNamed("pickup"), "image"));
        assertFalse(console.isSpriteDone("pickup"));
        console.freezeSprite("pickup");
        ticks(8);
        assertTrue(console.isSpriteDone("pickup"));
    }

    /**
     * First sprite with the name, or null, which positionOf turns into a RuntimeException from
     * get.
     */
    private Object spriteNamed(String name) {
        for (Object s : ((java.util.Vector<?>)get(console, "sprites")).toArray()) {
            if (name.equals(get(s, "name"))) {
                return s;
            }
        }
        return null;
    }

    private int[] positionOf(String name) {
        Object s = spriteNamed(name);
        return new int[] { ((Integer)get(s, "x")).intValue(), ((Integer)get(s, "y")).intValue() };
    }

    @Test
    public void hiddenSpritesAreClearedAndTextsLiveTheirTicks() {
        console.createSprite("old", 10, 10, "aliens.gif0", false);
        console.setSpritesVisible(false);
        console.createSprite("new", 10, 10, "aliens.gif0", false);
        // Removes the sprite created before sprites were hidden and keeps the one created after.
        console.clearSprites();
        assertEquals(0, count(console, "old"));
        assertEquals(1, count(console, "new"));

        GlyphText text = console.createText("aliens.gif", "01", 100, 50, false);
        // Each call adds one sprite named label that lives the given ticks: after one tick both
        // remain, after two only the 100-tick one, until removeNamed takes it.
        console.showText("label", text, 2);
        console.showText("label", text, 100);
        ticks(1);
        assertEquals(2, count(console, "label"));
        ticks(1);
        assertEquals(1, count(console, "label"));
        console.removeNamed("label");
        assertEquals(0, count(console, "label"));
    }

    @Test
    public void theBoundKeyFlipsThePauseOncePerPressAndPausedTicksStandStill() {
        console.bindKey("P", true);
        int id = console.createSprite("anim", 10, 10, "aliens.gif0", false);
        console.animateSprite(id, "aliens.gif", "0,1,2", false, false);

        // A second press with no release in between is key repeat and does not flip the pause
        // back.
        console.keyPressed('p');
        console.keyPressed('p');
        assertTrue("key repeat is not a press", console.isPaused());
        assertTrue(console.anyKeyDown);
        // keyHeld answers true once per press and false on the next call for the same press.
        assertTrue(console.keyHeld("P"));
        assertFalse(console.keyHeld("P"));
        ticks(3);
        assertEquals(console.getImageId("aliens.gif0"), imageOf(id));
        console.keyReleased('p');
        assertFalse(console.anyKeyDown);

        console.keyPressed('P');
        assertFalse(console.isPaused());
        assertTrue(console.keyHeld("p"));
        ticks(1);
        assertEquals(console.getImageId("aliens.gif1"), imageOf(id));
    }

    @Test
    public void glyphTextsMeasureAndCentreTheirGlyphs() {
        GlyphText text = console.createText("aliens.gif", "012", 100, 50, false);
        assertEquals(3, text.glyphCount);
        // Centring subtracts half the width and half the 34-pixel height: 3 * 38 = 114 gives 100 -
        // 57 = 43 for the first glyph, 38 more for each next one, and y 50 - 17 = 33.
        assertEquals(3 * 38, text.totalWidth());
        assertEquals(100 - 57, text.xPositions[0]);
        assertEquals(100 - 57 + 38, text.xPositions[1]);
        assertEquals(50 - 17, text.yPositions[2]);

        // Read as a path, six fields make two frame, x, y glyphs; the null frame gives glyph id
        // -1.
        GlyphText path = new GlyphText(console, "aliens.gif", "1,5,6,null,7,8", true);
        assertEquals(2, path.glyphCount);
        assertEquals(console.getImageId("aliens.gif1"), path.glyphIds[0]);
        assertEquals(-1, path.glyphIds[1]);
        assertEquals(8, path.yPositions[1]);
    }

    @Test
    public void configLoaderKeepsExplicitAndAutomaticIndicesAndClearsOnErrors() throws Exception {
        File dir = Files.createTempDirectory("config").toFile();
        // Plain lines take indices 0, 1, 2 in turn; #5,five sets index 5 without using one of
        // them, while the repeated #5 line is kept whole as text at index 2. The section is then
        // looked up as [NAMES].
        write(new File(dir, "good.cfg"), "// settings\n[names]\nalpha\n#5,five\nbeta\n#5,again\n");
        write(new File(dir, "bad.cfg"), "stray\n[names]\nalpha\n");
        ConfigLoader config = new ConfigLoader(console);
        assertTrue(config.load(dir.toURI().toURL(), "good.cfg"));
        assertEquals("alpha", config.getValue("[NAMES]", 0));
        assertEquals("five", config.getValue("[NAMES]", 5));
        assertEquals("beta", config.getValue("[NAMES]", 1));
        assertEquals("#5,again", config.getValue("[NAMES]", 2));

        // Text before any section header fails the load and clears the values of the earlier load.
        assertFalse(config.load(dir.toURI().toURL(), "bad.cfg"));
        assertTrue(config.lastError.startsWith("Missing section header"));
        assertNull(config.getValue("[NAMES]", 0));
        assertFalse(config.load(dir.toURI().toURL(), "missing.cfg"));
    }

    private static void write(File file, String text) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    @Test
    public void cipherAndNameCodecRoundTrip() {
        Crypto crypto = new Crypto(console);
        String secret = crypto.rc4Transform("Hello, table", "key");
        assertFalse(secret.equals("Hello, table"));
        assertEquals("Hello, table", crypto.rc4Transform(secret, "key"));
        String coded = console.encodeText("ZORAK 9.");
        // Two output characters per input character, so 8 become 16.
        assertEquals(16, coded.length());
        assertEquals("ZORAK 9.", console.decodeText(coded));
    }

    @Test
    public void theLicenceCheckPassesListedDocumentBasesOnly() throws Exception {
        // Passes because one listed entry matches the document base apart from case.
        console.checkLegal("test", "elsewhere.example, PLAYSITE.example");
        // An unlisted base never returns, so it runs on its own thread, which is checked alive
        // after 500 ms and then stopped.
        Thread refused = new Thread(() -> console.checkLegal("test", "elsewhere.example"));
        refused.start();
        refused.join(500);
        assertTrue("an unlisted document base never returns", refused.isAlive());
        refused.stop();
        assertTrue(printed(console, "test is not licensed for"));
        assertTrue(console.showDebugOverlay);
    }

    @Test
    public void scoresQualifyInsertAndUpdateInOrder() {
        // Five entries, highest first, names up to 4 characters, seeded with score|name pairs.
        ScoreTable table = console.createScoreTable(5, true, 4, "50|AA|40|BB|30|CC|20|DD|10|EE");
        assertEquals("AA", table.getName(0));
        assertTrue(table.qualifies(11));
        assertFalse("equal to the lowest does not qualify", table.qualifies(10));
        // 30 ties CC at index 2 and lands after it at 3; EE drops out of the five.
        assertEquals("ties stay ahead", 3, table.addScore(30, "NEW"));
        assertEquals("DD", table.getName(4));
        assertEquals(-1, table.addScore(5, "LOW"));
        // With true, the entry already named BB takes the new score in place at index 1; a name
        // with no entry returns 5, the table size.
        assertEquals(1, table.insertScore(99, "BB", true));
        assertEquals(99, table.getScore(1));
        assertEquals(5, table.insertScore(1, "NOBODY", true));

        // Lower ranks first here: 15 beats 20 and qualifies, and 5 goes to index 0.
        ScoreTable ascending = console.createScoreTable(2, false, 4, "10|A|20|B");
        assertTrue(ascending.qualifies(15));
        assertEquals(0, ascending.addScore(5, "C"));

        // One pair for five entries is not applied: entry 0 is empty and A matches no entry.
        ScoreTable unseeded = console.createScoreTable(5, true, 4, "1|A");
        assertEquals(0, unseeded.getScore(0));
        assertNull(unseeded.getName(0));
        assertEquals("an empty slot is no match", 5, unseeded.insertScore(1, "A", true));
        unseeded.paintTable(new BufferedImage(260, 128, BufferedImage.TYPE_INT_RGB).getGraphics(), 260, 128);
    }

    @Test
    public void typedNamesKeepTheLimitAndBlockedWordsAreMaskedOnEnter() {
        ScoreTable table = console.createScoreTable(5, true, 4, "");
        // Six letters keep only the first four; code 7 then changes nothing and code 8 deletes the
        // last letter.
        for (int i = 0; i < 6; i++) {
            table.typeChar('A' + i);
        }
        table.typeChar(7);
        assertEquals("ABCD", table.defaultName);
        table.typeChar(8);
        assertEquals("ABC", table.defaultName);

        // Code 10 ends entry, replacing two letters of a blocked word in the name with asterisks
        // and switching the debug overlay off.
        console.showDebugOverlay = true;
        table.defaultName = "BigFucker";
        table.typeChar(10);
        assertEquals("BigF**ker", table.defaultName);
        assertFalse(console.showDebugOverlay);
    }

    @Test
    public void scoresLoadFromTheCodeBaseAndFallBackToTheSeed() {
        ScoreTable table = console.createScoreTable(10, true, 16, "");
        // Reads prilevo.hi from the code base, filling entries 0 to 9.
        assertTrue(table.loadScores("prilevo.hi"));
        assertEquals(5000, table.getScore(0));
        assertEquals("ZORAK", table.getName(0));
        assertEquals("CARTMAN", table.getName(9));

        ScoreTable seeded = console.createScoreTable(2, true, 16, "7|SEVEN|3|THREE");
        // This edit is undone when the failed load puts the seed back.
        seeded.setEntry(0, 1, "X");
        assertFalse(seeded.loadScores("missing.hi"));
        assertEquals(7, seeded.getScore(0));
        assertEquals("THREE", seeded.getName(1));
    }
}
