/*
 * Runs EngineExample in a TestHost and plays its name entry through key presses. Once the console
 * has begun and printed its banner, seven letters forming a name with a blocked part are pressed,
 * then code 10 enters it: the masked name lands at index 3 with 2500, between the entries at 2 and
 * 4, the debug overlay is off and the table gets painted. Stopping the host leaves no console
 * windows.
 */
package example;

import org.junit.Test;

import app.scoreboard.ScoreTable;
import app.scoreboard.TestHost;

import static app.scoreboard.TestHost.get;
import static app.scoreboard.TestHost.printed;
import static app.scoreboard.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine's example, hosted as an applet: its settings, the name entry and the table.
 */
public class EngineExampleTest {

    @Test
    public void theTypedNameIsMaskedAndEnteredAtTheScoresPlace() throws Exception {
        TestHost host = new TestHost(TestHost.webFolder(), TestHost.LICENSED);
        EngineExample example = new EngineExample();
        host.start(example);
        waitFor("the console", 5000, () -> example.console != null && ((Boolean)get(example.console, "begun")).booleanValue());
        assertTrue(printed(example.console, "Jeg console 1.0 : EngineExample"));
        for (char c : "Dickens".toCharArray()) {
            host.press(c);
        }
        host.press(10);
        ScoreTable table = (ScoreTable)get(example, "table");
        assertEquals(2500, table.getScore(3));
        assertEquals("D**kens", table.getName(3));
        assertEquals("NOVA", table.getName(2));
        assertEquals("ORION", table.getName(4));
        assertFalse(example.console.showDebugOverlay);
        waitFor("the table drawn", 3000, () -> ((Integer)get(table, "rankColW")).intValue() > 0);
        host.stop();
        assertEquals(0, ((java.util.Vector<?>)get(example.consoleManager, "windows")).size());
    }
}
