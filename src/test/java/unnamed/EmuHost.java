package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/** MicroEmulator set up headless once per JVM (as org.microemu.app.Headless does, without a MIDlet). */
final class EmuHost {
    private static Common common;

    /** Empty MIDlet kept current so that Image.createImage(String) and RecordStore find a MIDlet. */
    public static class HostMidlet extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    static synchronized void init() {
        if (common != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return EmuHost.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        try {
            start(HostMidlet.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a MIDlet with its own context and starts it; it becomes the current MIDlet. */
    static <T extends MIDlet> T start(Class<T> cls) throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        T m;
        try {
            m = cls.newInstance();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    /** Waits up to five seconds for the game loop's current scene to be of the given class. */
    static void waitForScene(Class scene) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            GameLoop loop = GameLoop.getInstance();
            if (loop.sceneManager != null && scene.isInstance(loop.sceneManager.getScene())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + scene.getName());
    }

    /** Holds key bits long enough for the loop thread to see them, then lets them go. */
    static void press(int bits) throws InterruptedException {
        GameCanvas.keyState |= bits;
        Thread.sleep(150);
        GameCanvas.keyState &= ~bits;
        Thread.sleep(150);
    }

    /** Drops every record store of the memory RMS. */
    static void clearStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    private EmuHost() {
    }
}
