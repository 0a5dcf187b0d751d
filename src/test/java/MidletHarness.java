import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet inside MicroEmulator with no display,
 * on the handset of src/main/resources/device/phone.xml (240x320, the game's key
 * codes), with memory RecordStores and the attributes of game.jad. Not a test.
 */
public final class MidletHarness {
    public static final int W = 240, H = 320;

    /** URLs passed to platformRequest, in order. */
    public static final List<String> platformRequests = new ArrayList<String>();
    /** Set when the MIDlet calls notifyDestroyed. */
    public static volatile boolean destroyed;

    /**
     * MenuTest.wapLink reads this field by name through reflection.
     */
    private static Emulator emulator;
    private static MIDlet midlet;
    private static MIDletAccess access;

    private MidletHarness() {
    }

    /** Common with the JAD loaded by hand and notifyDestroyed recorded. */
    private static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        void loadJad(File file) throws Exception {
            // This replaces the jad of Common, and the file is closed even when reading fails.
            jad = new JadProperties();
            InputStream in = new FileInputStream(file);
            try {
                jad.read(in);
            } finally {
                in.close();
            }
        }

        public void notifyDestroyed(MIDletContext context) {
            // Only recorded here; the MIDlet and its display are not torn down.
            destroyed = true;
        }
    }

    /** Sets up the emulator once per JVM. */
    public static synchronized void init() throws Exception {
        // The memory record stores and the JAD stay with this one emulator for the rest of the
        // JVM.
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the current MIDlet's class, so start sets that
                // MIDlet before startApp.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (platformRequests) {
                    platformRequests.add(url);
                }
                // Returning false tells the MIDlet it need not exit before the request is served.
                // The URL is only recorded.
                return false;
            }
        };
        Emulator e = new Emulator(context);
        // "--rms memory" makes the store manager a MemoryRecordStoreManager, which
        // clearRecordStores casts to.
        e.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "-d", "device/phone.xml")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        File jad = new File("game.jad");
        if (jad.isFile()) {
            e.loadJad(jad);
        }
        emulator = e;
    }

    /** Starts the game (GameMidlet). */
    public static MIDlet start() throws Exception {
        return start("GameMidlet");
    }

    /**
     * Creates the MIDlet by its no-arg constructor, makes it current and calls
     * startApp. Stops a MIDlet started before. Records and destroyed are reset.
     */
    public static MIDlet start(String className) throws Exception {
        init();
        // The old MIDlet is stopped before the records are reset, so nothing it does while being
        // destroyed lands in the new run's records.
        stop();
        synchronized (platformRequests) {
            platformRequests.clear();
        }
        destroyed = false;
        // A fresh context is set on this thread before the MIDlet's constructor runs.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = (MIDlet) Class.forName(className).newInstance();
        // The MIDlet is made current before startApp, so getResourceAsStream finds its class
        // during start-up.
        MIDletBridge.setCurrentMIDlet(midlet);
        access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        return midlet;
    }

    /** Calls destroyApp(true) on the running MIDlet, if any. */
    public static void stop() {
        if (midlet == null) {
            return;
        }
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            // refused, or already gone after notifyDestroyed: dropped all the same
        }
        // Cleared whether or not destroyApp threw, so the next start does not stop this MIDlet
        // again.
        midlet = null;
        access = null;
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** The running MIDlet's display (kept after notifyDestroyed). */
    public static DisplayAccess displayAccess() {
        // Needs a started MIDlet: after stop, access is null and this throws NullPointerException.
        return access.getDisplayAccess();
    }

    /** The current Displayable (null before the MIDlet called setCurrent). */
    public static Displayable current() {
        DisplayAccess d = displayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Key down, then key up; returns when the canvas has handled both. */
    public static void press(int keyCode) {
        // There is no delay between down and up; sync makes each one handled before the next.
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** Key down only (a held key), handled by the canvas on return. */
    public static void keyDown(int keyCode) {
        displayAccess().keyPressed(keyCode);
        sync();
    }

    public static void keyUp(int keyCode) {
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** Waits until the events queued so far (keys, callSerially, paint) have run. */
    public static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            // After 5 s this throws AssertionError, so a blocked game fails the test instead of
            // hanging it.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("MIDlet event queue blocked for 5 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls condition every 10 ms; false if it was not true within timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline, so even a 0 ms timeout gets one check. An
        // interrupt counts as a timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Waits until d is the current Displayable (Display.setCurrent is asynchronous). */
    public static boolean waitForCurrent(final Displayable d, long timeoutMs) {
        return waitFor(() -> current() == d, timeoutMs);
    }

    /** Paints the current Displayable into a new 240x320 image (read it with getRGB). */
    public static Image screenshot() {
        // The image is the same size as the handset screen in device/phone.xml.
        Image img = Image.createImage(W, H);
        displayAccess().paint(img.getGraphics());
        return img;
    }

    /** Writes an image as PNG, for a look at it. */
    public static void savePng(Image img, String path) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage out =
                new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        javax.imageio.ImageIO.write(out, "png", new File(path));
    }

    /** Deletes every RecordStore, open or not (memory stores live as long as the JVM). */
    public static void clearRecordStores() throws Exception {
        // init comes first because the store manager belongs to the emulator; the cast holds
        // because of "--rms memory".
        init();
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
    }
}
