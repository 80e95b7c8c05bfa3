/*
 * Acts as both AppletStub and AppletContext for one applet placed in an AWT Frame, answering with
 * the code base, document base and params it was given. start sets the stub before calling init
 * and start, so those answers are there during init; stop calls stop and destroy and then disposes
 * the frame. Audio clips only record plays and looping, keyed by file name, and static helpers
 * reach private fields and methods of engine and game objects by reflection.
 */
package app.scoreboard;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Hosts an applet in a window the way a browser's applet viewer does: its stub and context hand
 * it the code base, document base and parameters, images, and sound clips that record their use.
 */
public class TestHost implements AppletStub, AppletContext {

    /** A document base on one of the game's licensed sites. */
    public static final String LICENSED = "http://playsite.example/prilevo/";

    /**
     * Makes no sound; tests read plays and looping to see which sounds ran.
     */
    public static class Clip implements AudioClip {
        public int plays = 0;
        public boolean looping = false;

        public void play() {
            plays++;
        }

        public void loop() {
            looping = true;
        }

        public void stop() {
            looping = false;
        }
    }

    public final Hashtable<String, String> params = new Hashtable<String, String>();
    /**
     * Keyed by the last path segment of the clip's URL; a second request for the same file
     * replaces the earlier Clip in the table.
     */
    public final Hashtable<String, Clip> clips = new Hashtable<String, Clip>();
    private final URL codeBase;
    private final URL documentBase;
    private Applet applet;
    private Frame frame;

    public TestHost(URL codeBase, String documentBase) throws Exception {
        this.codeBase = codeBase;
        this.documentBase = new URL(documentBase);
    }

    public static URL webFolder() throws Exception {
        return new File("web").toURI().toURL();
    }

    public void start(Applet a) {
        applet = a;
        // Set before init so that any stub or context call made during init reaches this host.
        a.setStub(this);
        frame = new Frame("test host");
        frame.setLayout(null);
        frame.add(a);
        a.setBounds(0, 0, 576, 384);
        frame.setSize(600, 420);
        frame.setVisible(true);
        a.init();
        a.start();
    }

    public void stop() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    /** Presses a key for two frames and releases it, through the applet's own AWT 1.0 event handlers. */
    public void press(int key) {
        keyDown(key);
        try {
            // An interrupt only shortens the hold; the key is still released.
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }
        keyUp(key);
    }

    public void keyDown(int key) {
        // Calls the handler directly with a KEY_PRESS event, so it runs on the calling thread
        // rather than the AWT event thread.
        applet.keyDown(new Event(applet, System.currentTimeMillis(), Event.KEY_PRESS, 0, 0, key, 0), key);
    }

    public void keyUp(int key) {
        applet.keyUp(new Event(applet, System.currentTimeMillis(), Event.KEY_RELEASE, 0, 0, key, 0), key);
    }

    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // A condition already true returns at once; the assertion fails only on a false check made
        // after ms have passed, with checks every 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
    }

    private static Field field(Object o, String name) throws Exception {
        // Searches the object's class and then each superclass, so inherited private fields are
        // found; the most derived declaration wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (Exception ex) {
            // Unchecked, so get can be used inside waitFor conditions, which as BooleanSuppliers
            // cannot throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        // Looks only at the object's own declared methods, not inherited ones, and takes the first
        // with the name and argument count; invoke unboxes boxed arguments for primitive
        // parameters.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** How many of the console's sprites have this name. */
    public static int count(JegRenderer console, String name) {
        int n = 0;
        for (Object s : ((Vector<?>)get(console, "sprites")).toArray()) {
            n += name.equals(get(s, "name")) ? 1 : 0;
        }
        return n;
    }

    /** True when a line of the text console contains the text. */
    public static boolean printed(JegRenderer console, String text) {
        for (Object line : ((Vector<?>)get(console, "lines")).toArray()) {
            if (((String)line).contains(text)) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    public AudioClip getAudioClip(URL url) {
        String path = url.getPath();
        Clip clip = new Clip();
        clips.put(path.substring(path.lastIndexOf('/') + 1), clip);
        return clip;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    /**
     * Lists only the hosted applet.
     */
    public Enumeration<Applet> getApplets() {
        Vector<Applet> all = new Vector<Applet>();
        all.addElement(applet);
        return all.elements();
    }

    /**
     * Navigation, status and stream requests are ignored; getStream and getStreamKeys answer null.
     */
    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
