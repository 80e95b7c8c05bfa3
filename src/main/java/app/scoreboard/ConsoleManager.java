/*
 * Creates console renderers and keeps each one in a list. It disposes them one at a time or all
 * together, and updateAll() flushes every tracked renderer.
 */
package app.scoreboard;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Owns the top-level console windows created by the applet.
 */
public class ConsoleManager {

    /**
     * Cleared on the first createWindow() and never set again, so the banner prints once per
     * manager, even after destroyAll().
     */
    private boolean firstWindow = true;
    private Vector windows = new Vector(1, 1);

    public JegRenderer createWindow(JegConsoleApplet app, int width, int height, int gridW, String font, long interval, Thread sync, Rectangle bounds) {
        JegRenderer renderer = new JegRenderer(app, width, height, gridW, font, interval, sync, bounds);
        windows.addElement(renderer);
        if (firstWindow) {
            renderer.printLine(renderer.getBanner());
            firstWindow = false;
        }

        return renderer;
    }

    public JegRenderer createWindowDefault(JegConsoleApplet app, int width, int height, int gridW, String font, long interval, Thread sync) {
        return createWindow(app, width, height, gridW, font, interval, sync, null);
    }

    public void destroyWindow(JegRenderer renderer) {
        // Renderers not created here, or already destroyed, are ignored, so repeated calls never
        // dispose the same one twice.
        if (windows.contains(renderer)) {
            renderer.dispose();
            windows.removeElement(renderer);
        }
    }

    public void destroyAll() {
        // iterate over a copy: destroyWindow removes from the live vector
        Enumeration en = ((Vector)windows.clone()).elements();
        while (en.hasMoreElements()) {
            destroyWindow((JegRenderer)en.nextElement());
        }

        windows.removeAllElements();
    }

    public void updateAll() {
        Enumeration en = windows.elements();
        while (en.hasMoreElements()) {
            ((JegRenderer)en.nextElement()).flushNow();
        }
    }
}
