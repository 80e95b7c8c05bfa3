/*
 * Applet shell that holds the console manager, its main renderer, a pause flag and a status
 * string, plus an integer state read by the timer thread.
 */
package app.scoreboard;

import java.applet.Applet;
import java.awt.Graphics;

/**
 * Minimal applet shell that owns the console windows.
 */
public class JegConsoleApplet extends Applet implements Runnable {

    public ConsoleManager consoleManager = new ConsoleManager();
    public JegRenderer console = null;
    public boolean paused = false;
    public String statusText = null;

    private TimerThread ticker = null;
    /**
     * 0 means idle. TimerThread sets 1 while it calls setBusy() and restores 0 afterwards.
     */
    private int state = 0;

    public void run() {
    }

    public void reset() {
    }

    public synchronized void paintConsole(JegRenderer c, Graphics g, float scale) {
    }

    public void setBusy(boolean busy) {
    }

    public void setState(int newState) {
        state = newState;
    }

    public boolean isIdle() {
        return state == 0;
    }
}
