package example;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import app.scoreboard.ConfigLoader;
import app.scoreboard.JegConsoleApplet;
import app.scoreboard.JegRenderer;
import app.scoreboard.ScoreTable;

/**
 * The engine's one short example: reads the score to enter and the table's seed from example.cfg
 * with ConfigLoader, lets the user type a name into a ScoreTable and, on Enter, adds the score under
 * that name and shows the table.
 */
public class EngineExample extends JegConsoleApplet {

    private Thread thread = null;
    private ScoreTable table = null;
    private long score = 0;
    private boolean entering = true;

    public void start() {
        // The check stops a second start from launching another loop thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if (thread != null) {
            thread.stop();
            thread = null;
        }

        // Tears down the console after the loop thread is stopped.
        consoleManager.destroyWindow(console);
    }

    public void paint(Graphics g) {
        consoleManager.updateAll();
    }

    public void run() {
        // the text console sits in its bounds during the name entry; Enter hides it
        console = consoleManager.createWindow(this, 300, 64, 4, "EngineExample", 250L, thread, new Rectangle(8, 8, 300, 64));
        console.showDebugOverlay = true;
        requestFocus();
        ConfigLoader config = new ConfigLoader(console);
        String seed = "";
        if (config.load(getCodeBase(), "example.cfg")) {
            // The [EXAMPLE] section holds the score at index 0 and the seed at index 1. A
            // non-numeric score throws and ends this thread.
            score = Long.parseLong(config.getValue("[EXAMPLE]", 0));
            seed = config.getValue("[EXAMPLE]", 1);
        } else {
            console.printLine(config.lastError);
        }

        config.clear();
        // Five entries in descending order, with names up to 12 characters.
        table = console.createScoreTable(5, true, 12, seed);
        console.begin();
        // Runs the frame loop until stop.
        while (true) {
            console.tick();
        }
    }

    /**
     * Synchronized with keyDown so the switch from entry to table cannot happen mid-draw.
     */
    public synchronized void paintConsole(JegRenderer c, Graphics g, float scale) {
        if (entering) {
            table.draw(g, c.width(), c.height());
        } else {
            table.paintTable(g, c.width(), c.height());
        }
    }

    public synchronized boolean keyDown(Event event, int key) {
        if (table != null && entering) {
            table.typeChar(key);
            // Enter reaches the table before the score is added.
            if (key == Event.ENTER) {
                table.addScore(score, table.defaultName);
                entering = false;
            }
        }

        // Every key event counts as handled.
        return true;
    }
}
