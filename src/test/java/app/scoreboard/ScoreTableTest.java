package app.scoreboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The high-score table's rules, through the console that creates it.
 */
public class ScoreTableTest {

    private TestHost host;
    private JegConsoleApplet app;
    private JegRenderer console;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.webFolder(), TestHost.LICENSED);
        app = new JegConsoleApplet();
        host.start(app);
        console = app.consoleManager.createWindowDefault(app, 260, 128, 32, "Test", 1L, null);
    }

    @After
    public void tearDown() {
        app.consoleManager.destroyAll();
        host.stop();
    }

    @Test
    public void scoresQualifyInsertAndUpdateInOrder() {
        ScoreTable table = console.createScoreTable(5, true, 4, "50|AA|40|BB|30|CC|20|DD|10|EE");
        assertEquals("AA", table.getName(0));
        assertTrue(table.qualifies(11));
        assertFalse("equal to the lowest does not qualify", table.qualifies(10));
        assertEquals("ties stay ahead", 3, table.addScore(30, "NEW"));
        assertEquals("DD", table.getName(4));
        assertEquals(-1, table.addScore(5, "LOW"));
        assertEquals(1, table.insertScore(99, "BB", true));
        assertEquals(99, table.getScore(1));
        assertEquals(5, table.insertScore(1, "NOBODY", true));

        ScoreTable ascending = console.createScoreTable(2, false, 4, "10|A|20|B");
        assertTrue(ascending.qualifies(15));
        assertEquals(0, ascending.addScore(5, "C"));

        ScoreTable unseeded = console.createScoreTable(5, true, 4, "1|A");
        assertEquals(0, unseeded.getScore(0));
        assertNull(unseeded.getName(0));
    }

    @Test
    public void typedNamesKeepTheLimitAndBlockedWordsAreMaskedOnEnter() {
        ScoreTable table = console.createScoreTable(5, true, 4, "");
        for (int i = 0; i < 6; i++) {
            table.typeChar('A' + i);
        }
        table.typeChar(7);
        assertEquals("ABCD", table.defaultName);
        table.typeChar(8);
        assertEquals("ABC", table.defaultName);

        console.showDebugOverlay = true;
        table.defaultName = "BigFucker";
        table.typeChar(10);
        assertEquals("BigF**ker", table.defaultName);
        assertFalse(console.showDebugOverlay);
    }

    @Test
    public void scoresLoadFromTheCodeBaseAndFallBackToTheSeed() {
        ScoreTable table = console.createScoreTable(10, true, 16, "");
        assertTrue(table.loadScores("prilevo.hi"));
        assertEquals(5000, table.getScore(0));
        assertEquals("ZORAK", table.getName(0));
        assertEquals("CARTMAN", table.getName(9));

        ScoreTable seeded = console.createScoreTable(2, true, 16, "7|SEVEN|3|THREE");
        seeded.setEntry(0, 1, "X");
        assertFalse(seeded.loadScores("missing.hi"));
        assertEquals(7, seeded.getScore(0));
        assertEquals("THREE", seeded.getName(1));
    }
}
