/*
 * Plays xeroidsmain end to end: each test hosts it with sixteen one-space text parameters plus its
 * own, then waits in real time for its private fields to change while keys arrive through the
 * applet's handlers. Many tests pause with p, set fields or call game methods by reflection, and
 * unpause so play resumes with those changes. One test runs a separate high-score server process
 * on a copy of the web folder to check the saved table; tearDown stops the host and that process.
 */
package prilevo;

import java.awt.Event;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

import app.scoreboard.JegRenderer;
import app.scoreboard.TestHost;

import static app.scoreboard.TestHost.call;
import static app.scoreboard.TestHost.count;
import static app.scoreboard.TestHost.get;
import static app.scoreboard.TestHost.printed;
import static app.scoreboard.TestHost.set;
import static app.scoreboard.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each of the game's jobs, with xeroidsmain hosted as an applet and driven through its own
 * keyDown and keyUp.
 */
public class GameTest {

    /**
     * gameState values for the attract screen and for play, as the waits below read them.
     */
    private static final int ATTRACT = 3;
    private static final int GAME = 2;

    private TestHost host;
    private xeroidsmain game;
    private Process server;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** Hosts the game with a one-character help text, so the attract screen is short. */
    private JegRenderer start(String documentBase, URL codeBase, String... params) throws Exception {
        host = new TestHost(codeBase, documentBase);
        // A one-space text for each of text0 to text15; pairs given after override them, as text0
        // does in the first test.
        for (int i = 0; i < 16; i++) {
            host.params.put("text" + i, " ");
        }
        // params alternate name and value, so their count must be even.
        for (int i = 0; i < params.length; i += 2) {
            host.params.put(params[i], params[i + 1]);
        }
        game = new xeroidsmain();
        host.start(game);
        // Only the console's existence is awaited here; waitForAttract also waits for it to have
        // begun.
        waitFor("the console", 5000, () -> game.console != null);
        return game.console;
    }

    private int intField(String name) {
        return ((Integer)get(game, name)).intValue();
    }

    private long longField(String name) {
        return ((Long)get(game, name)).longValue();
    }

    private boolean flag(String name) {
        return ((Boolean)get(game, name)).booleanValue();
    }

    private int alienX(int row, int col) {
        return ((int[][])get(game, "alienX"))[row][col];
    }

    private void waitForAttract() {
        waitFor("the attract screen", 20000, () -> intField("gameState") == ATTRACT && ((Boolean)get(game.console, "begun")).booleanValue());
    }

    private void startGame() {
        waitForAttract();
        // Space stays down until gameState becomes GAME and is released only then; a full wave is
        // 24 aliens, 3 rows of 8.
        host.keyDown(' ');
        waitFor("a game", 5000, () -> intField("gameState") == GAME);
        host.keyUp(' ');
        waitFor("the aliens", 5000, () -> intField("aliveAliens") == 24);
    }

    private void moveRightTo(int x) {
        // Holds right until playerX reaches at least x, so the player may stop past x.
        host.keyDown(Event.RIGHT);
        waitFor("the player at " + x, 5000, () -> intField("playerX") >= x);
        host.keyUp(Event.RIGHT);
    }

    private static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    @Test
    public void startLoadsEveryFileAndTypesTheAttractScreens() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "text0", "HELLO");
        waitForAttract();
        // All 40 files are loaded by the time the attract screen runs.
        assertEquals(40, ((Integer)get(console, "filesLoaded")).intValue());
        int glyph = console.pixelAt("font.gif0", 0, 0);
        // Cells are 16 pixels, so 16 * 16 + 2, 8 * 16 + 2 is a pixel inside column 16, row 8,
        // compared with the top-left pixel of the first font glyph.
        waitFor("HELLO typed on row 8", 5000, () -> console.pixelAt("canvas", 16 * 16 + 2, 8 * 16 + 2) == glyph);
        waitFor("the first high score typed", 15000, () -> console.pixelAt("canvas", 7 * 16 + 2, 10 * 16 + 2) == glyph);
        // Score lines pad between name and score with dots.
        assertTrue(((String[])get(game, "hiScoreLines"))[2].startsWith("ZORAK......."));
        assertTrue(((String[])get(game, "hiScoreLines"))[2].endsWith(".5000"));
    }

    @Test
    public void aKeyStartsAGameWithItsHudAndTheAliensTwoSecondsLater() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "CHEATMODE", "1");
        startGame();
        // The aliens appear no earlier than 2000 ms after spawnStartTime.
        assertTrue(System.currentTimeMillis() >= longField("spawnStartTime") + 2000);
        // CHEATMODE gives 10 lives; without it a game starts with 3.
        assertEquals(10, intField("lives"));
        assertEquals(2, count(console, "scoreT"));
        assertEquals(2, count(console, "hiscoreT"));
        assertEquals(1, count(console, "livesT"));
        assertEquals(1, count(console, "lives"));
        assertEquals(4, ((app.scoreboard.GlyphText)get(game, "hiScoreText")).glyphCount);
    }

    @Test
    public void playMovesFiresOncePerPressWearsTheBasesAndScores() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder());
        startGame();
        assertEquals(3, intField("lives"));
        int formation = alienX(0, 0);
        waitFor("the formation to step", 3000, () -> alienX(0, 0) != formation);

        moveRightTo(96);
        int x = intField("playerX");
        // Held for 800 ms, the fire key still shoots once, as the single fire.au play shows.
        host.keyDown(' ');
        pause(800);
        host.keyUp(' ');
        assertEquals("space held fires once", 1, host.clips.get("fire.au").plays);
        // The shot wore a hole in the first base: base0's pixel at x - 100 + 22, row 28, now
        // equals emptyCell.
        assertEquals(intField("emptyCell"), console.pixelAt("base0", x - 100 + 22, 28));

        moveRightTo(158);
        // Up to five shots, each awaited until it scores or playerBulletX[0] is back at -1,
        // stepping 6 pixels right between them; the loop stops at the first score.
        for (int shot = 0; shot < 5 && longField("score") == 0; shot++) {
            host.press(' ');
            waitFor("the shot to end", 3000, () -> longField("score") > 0 || ((int[])get(game, "playerBulletX"))[0] == -1);
            moveRightTo(intField("playerX") + 6);
        }
        assertEquals(10, longField("score"));
        assertEquals(1, host.clips.get("alien_die.au").plays);
        assertEquals(23, intField("aliveAliens"));

        // 10 + 995 = 1005 passes 1000 points, raising lives from 3 to 4.
        call(game, "addScore", 995);
        assertEquals("an extra life past 1000 points", 4, intField("lives"));
    }

    @Test
    public void clearingAWaveDropsAPickupAndCatchingItStartsTheNextWave() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "CHEATMODE", "1");
        startGame();
        // Paused, so every kill lands before the game moves again; alienAlive holds -1 for a dead
        // alien.
        host.press('p');
        waitFor("the pause", 2000, () -> count(console, "paused") == 1);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 8; col++) {
                if (((int[][])get(game, "alienAlive"))[row][col] != -1) {
                    call(game, "killAlien", row, col);
                }
            }
        }
        // One pickup drops; pickupX is then set to the player's x so it is caught when play
        // resumes.
        assertEquals(1, count(console, "pickup"));
        set(game, "pickupX", intField("playerX"));
        host.press('p');
        waitFor("the next wave", 5000, () -> intField("waveNumber") == 1);
        assertEquals(1, host.clips.get("pickup_got.au").plays);
        // The canvas now shows the next wave's background, bg1.jpg.
        assertEquals(console.pixelAt("bg1.jpg", 0, 0), console.pixelAt("canvas", 0, 0));
        waitFor("the new aliens", 5000, () -> intField("aliveAliens") == 24);
    }

    @Test
    public void theMothershipCrossesAndScoresFiftyToFiveHundred() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "CHEATMODE", "1");
        startGame();
        moveRightTo(64);
        set(game, "mothershipChance", -1);
        // mothershipChance -1, set just above, brings the mothership within the wait, and its
        // wobble sound loops.
        waitFor("the mothership", 3000, () -> intField("motherSpeed") != 0);
        assertTrue(host.clips.get("mother_wobble.au").looping);
        host.press('p');
        waitFor("the pause", 2000, () -> count(console, "paused") == 1);
        // the shot climbs to the mothership's row in 22 frames: put the ship where it meets it
        set(game, "motherX", intField("playerX") - 22 * intField("motherSpeed"));
        // Fire goes down before the unpause so the shot starts as play resumes; with the player at
        // 64 and speed 2 the ship was placed at 64 - 44 = 20.
        host.keyDown(' ');
        host.press('p');
        waitFor("the mothership hit", 3000, () -> flag("motherExploding"));
        host.keyUp(' ');
        assertFalse(host.clips.get("mother_wobble.au").looping);
        long score = longField("score");
        // Any of the five mothership values may be scored.
        assertTrue(score == 50 || score == 100 || score == 150 || score == 300 || score == 500);
        set(game, "mothershipChance", 2000);
        waitFor("the mothership gone", 3000, () -> count(console, "mother") == 0);
    }

    @Test
    public void aliensSwoopAlongThePathsAndShoot() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "CHEATMODE", "1");
        startGame();
        set(game, "swoopChance", -1);
        // swoopChance -1 starts a swoop within the wait, playing swoop.au once.
        waitFor("a swoop", 3000, () -> flag("swooping"));
        assertEquals(1, host.clips.get("swoop.au").plays);
        int row = intField("swoopAlienRow");
        int col = intField("swoopAlienCol");
        int x = alienX(row, col);
        // Passes either when the alien has left its place or when the swoop has already ended.
        waitFor("the swooping alien to leave its place", 3000, () -> !flag("swooping") || alienX(row, col) != x);

        set(game, "alienShotChance", -1);
        // alienShotChance -1 brings alien bullets, drawn as abul0 or abul1 sprites.
        waitFor("alien shots", 3000, () -> count(console, "abul0") + count(console, "abul1") > 0);
    }

    @Test
    public void anAlienSweptDownToThePlayersRowTakesEveryLife() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "CHEATMODE", "1");
        startGame();
        host.press('p');
        waitFor("the pause", 2000, () -> count(console, "paused") == 1);
        // While paused, all 8 aliens of row 0 go to y 344 and a sweep starts at column 7 heading
        // left; on resume the game ends with lives 0 despite CHEATMODE's 10.
        for (int col = 0; col < 8; col++) {
            ((int[][])get(game, "alienY"))[0][col] = 344;
        }
        set(game, "sweepRow", 0);
        set(game, "sweepCol", 7);
        set(game, "sweepDir", -1);
        set(game, "sweepingAliens", true);
        host.press('p');
        waitFor("game over", 3000, () -> count(console, "gameover") == 1);
        assertEquals(0, intField("lives"));
    }

    @Test
    public void withNoKeyTheComputerPlaysUntilAKey() throws Exception {
        start(TestHost.LICENSED, TestHost.webFolder());
        // With no key pressed the game enters demo play within 60 seconds; the demo player moves
        // but has scored nothing when checked, and any key ends the demo.
        waitFor("the demo", 60000, () -> flag("demoMode") && intField("gameState") == GAME);
        int x = intField("playerX");
        waitFor("the demo player to move", 5000, () -> intField("playerX") != x);
        assertEquals(0, longField("score"));
        host.keyDown('x');
        waitFor("the demo to end", 3000, () -> !flag("demoMode"));
        host.keyUp('x');
    }

    @Test
    public void pauseStopsTheGameAndItsLoopingSoundsUntilPressedAgain() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "CHEATMODE", "1");
        startGame();
        waitFor("the march sound", 3000, () -> host.clips.get("dum_0.au").looping);
        // Pausing shows one paused sprite and stops the dum_0.au loop.
        host.press('p');
        waitFor("PAUSED", 2000, () -> count(console, "paused") == 1);
        assertTrue(console.isPaused());
        assertFalse(host.clips.get("dum_0.au").looping);
        int formation = alienX(0, 0);
        // The yPositions array is fetched once and watched: after 1.5 s either its first glyph
        // moved or its first and fourth glyphs differ, while the formation stood still.
        int[] ripple = ((app.scoreboard.GlyphText)get(game, "pausedLabel")).yPositions;
        int y = ripple[0];
        pause(1500);
        assertEquals(formation, alienX(0, 0));
        assertTrue("PAUSED ripples", ripple[0] != y || ripple[0] != ripple[3]);

        // Upper case P unpauses too, restarting the loop and the formation.
        host.press('P');
        waitFor("the game again", 2000, () -> count(console, "paused") == 0);
        assertTrue(host.clips.get("dum_0.au").looping);
        waitFor("the formation to step", 3000, () -> alienX(0, 0) != formation);
    }

    @Test
    public void aQualifyingScoreIsNamedAndSavedThroughTheServerScript() throws Exception {
        // The server is given this copy, and the saved table is read back from it.
        File folder = Files.createTempDirectory("codebase").toFile();
        for (File f : new File("web").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HiScoreServer.java", "0",
                folder.getPath()).redirectErrorStream(true).start();
        // The server's first output line ends with its port, which becomes the game's code base
        // URL.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String port = line.substring(line.lastIndexOf(' ') + 1);
        JegRenderer console = start(TestHost.LICENSED, new URL("http://127.0.0.1:" + port + "/"));
        startGame();

        host.press('p');
        waitFor("the pause", 2000, () -> count(console, "paused") == 1);
        set(game, "lives", 1);
        set(game, "score", 6000L);
        // With one life and 6000 points, killing the player ends the game on a qualifying score,
        // which opens name entry.
        call(game, "killPlayer", 1);
        host.press('p');
        waitFor("the name entry", 30000, () -> flag("enteringName"));
        for (int i = 0; i < 6; i++) {
            host.press(8);
        }
        // Letters are upper-cased and ! is dropped, and the name stops at 12 characters: ACE plus
        // 9 of the 10 Bs.
        for (char c : "ace!bbbbbbbbbb".toCharArray()) {
            host.press(c);
        }
        assertEquals("ACEBBBBBBBBB", get(game, "playerName"));
        // Nine presses of code 127 remove the nine Bs, leaving ACE.
        for (int i = 0; i < 9; i++) {
            host.press(127);
        }
        host.press(10);

        // The first line of the saved file is the score, a comma and the encoded name.
        String saved = "6000," + console.encodeText("ACE");
        File table = new File(folder, "prilevo.hi");
        waitFor("the saved table", 10000, () -> {
            try {
                return Files.readAllLines(table.toPath()).get(0).equals(saved);
            } catch (Exception ex) {
                return false;
            }
        });
        // The file holds ten lines, one per table entry.
        assertEquals(10, Files.readAllLines(table.toPath()).size());
        assertTrue(((String[])get(game, "hiNames"))[0].startsWith("ACE."));
        // A fresh table loading the same file sees ACE first.
        app.scoreboard.ScoreTable reloaded = console.createScoreTable(10, true, 16, "");
        assertTrue(reloaded.loadScores("prilevo.hi"));
        assertEquals("ACE", reloaded.getName(0));
    }

    @Test
    public void devModeLogsAndShowsTheSettings() throws Exception {
        JegRenderer console = start(TestHost.LICENSED, TestHost.webFolder(), "DEVMODE", "1");
        waitForAttract();
        // DEVMODE prints the settings as name=value lines and turns the debug overlay on.
        assertTrue(printed(console, "CHEATMODE=false"));
        assertTrue(printed(console, "HI_PERL_PATH=/cgi-bin/jeghitable.pl"));
        assertTrue(console.showDebugOverlay);
    }

    @Test
    public void anUnlistedDocumentBaseStopsTheGameAfterLoading() throws Exception {
        // A document base not on the list prints the licence message, and the attract screen's
        // typing sound is still not looping 500 ms later.
        JegRenderer console = start("http://localhost:8080/", TestHost.webFolder());
        waitFor("the licence message", 20000, () -> printed(console, "xeroidsmain.java is not licensed for"));
        pause(500);
        assertFalse("the attract screen never starts", host.clips.get("text_type.au").looping);
        assertTrue(console.showDebugOverlay);
    }
}
