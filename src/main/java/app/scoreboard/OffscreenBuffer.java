/*
 * Holds an offscreen image's size, pixel array and AWT image objects. release() drops every
 * reference so they can be garbage-collected.
 */
package app.scoreboard;

import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Lightweight backing-buffer container for an offscreen image.
 */
public class OffscreenBuffer {

    public int width;
    public int height;
    public int[] pixels;

    private DirectColorModel colorModel = null;
    private MemoryImageSource imageSource = null;
    public Image image = null;

    public void release() {
        pixels = null;
        colorModel = null;
        imageSource = null;
        image = null;
    }
}
