/*
 * Runs a MIDlet in MicroEmulator's headless mode and gives tests and a command-line script control
 * of it. start launches Headless and waits for the display component. It then registers a repaint
 * listener that copies each painted frame under LOCK, keeps the first ten, counts frames and wakes
 * waiters, and finally waits until the MIDlet shows a displayable. key and tap send press/release
 * pairs through the DisplayAccess. screenshot waits on LOCK for the frame count to change. main
 * reads ';'-separated commands from its first argument.
 */
package emu;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** args: "wait MS; key K; press K; release K; tap X Y; shot F.png; quit" HEADLESS-ARGS... (K: code, UP..SOFT2, STAR, POUND, 0-9) */
public final class MidletHarness {
    /**
     * LOCK guards lastFrame and frames, and screenshot waits on it for the listener's notifyAll.
     */
    private static final Object LOCK = new Object();
    private static BufferedImage lastFrame;
    /**
     * frames counts completed paints, so screenshot can tell a new frame from the one it already
     * had.
     */
    private static long frames;
    /** The first complete frames the MIDlet painted (up to ten). */
    public static final java.util.List<BufferedImage> firstFrames = new java.util.ArrayList<BufferedImage>();

    public static void start(String... headlessArgs) throws Exception {
        Headless.main(headlessArgs);
        // One 15 s deadline covers both the wait for the display component and the wait for a
        // current displayable.
        long end = System.currentTimeMillis() + 15000;
        while (DeviceImpl.getEmulatorContext() == null || DeviceImpl.getEmulatorContext().getDisplayComponent() == null) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no emulator display");
            Thread.sleep(1);
        }
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage img) {      // called after each complete paint
                BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
                synchronized (LOCK) {
                    // lastFrame is allocated once, at the first frame's size, and every later
                    // paint is drawn into it.
                    if (lastFrame == null) lastFrame = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                    lastFrame.getGraphics().drawImage(src, 0, 0, null);
                    // Copies are stored because lastFrame is overwritten by the next paint.
                    if (frames < 10) firstFrames.add(copy(lastFrame));
                    frames++;
                    LOCK.notifyAll();
                }
            }
        });
        while (display() == null || display().getCurrent() == null) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("MIDlet showed nothing");
            Thread.sleep(20);
        }
    }

    /** Starts DCColors on a 240x320 screen with the project's JAD, or with the JAD given. */
    public static void startGame(String jad) throws Exception {
        // The device is resizable at 240x320, RMS is kept in memory, DCColors is loaded through
        // the system class loader, and the properties come from the JAD.
        start("--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "DCColors", "--propertiesjad", jad);
    }

    static BufferedImage copy(BufferedImage img) {
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    public static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static int keyCode(String k) {
        int i = Arrays.asList("UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2").indexOf(k.toUpperCase());
        // UP through SOFT2 map to -1 through -7. For example, FIRE has index 4 and gives -5.
        if (i >= 0) return -1 - i;
        if (k.equalsIgnoreCase("STAR")) return '*';
        if (k.equalsIgnoreCase("POUND")) return '#';
        // A single digit returns its character code, so "5" gives 53.
        if (k.length() == 1 && Character.isDigit(k.charAt(0))) return k.charAt(0);
        // Any other text must be a number, or parseInt throws NumberFormatException.
        return Integer.parseInt(k);
    }

    public static void key(int code, long holdMs) throws InterruptedException {
        display().keyPressed(code); Thread.sleep(holdMs); display().keyReleased(code);
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y); Thread.sleep(50); display().pointerReleased(x, y);
    }

    /** Requests a repaint and returns a copy of the next complete frame. */
    public static BufferedImage screenshot() throws InterruptedException {
        synchronized (LOCK) {
            long n = frames, end = System.currentTimeMillis() + 3000;
            // The repaint is requested while LOCK is held. wait releases LOCK, so the listener can
            // enter and count the frame.
            display().repaint();
            while (frames == n && System.currentTimeMillis() < end) LOCK.wait(100);
            if (lastFrame == null) throw new IllegalStateException("no frame painted");
            return copy(lastFrame);
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] holds the script, and every argument after it goes to Headless.
        start(Arrays.copyOfRange(args, 1, args.length));
        for (String cmd : args[0].split(";")) {
            String[] c = cmd.trim().split("\\s+");
            switch (c[0]) {
                case "wait": Thread.sleep(Long.parseLong(c[1])); break;
                case "key": key(keyCode(c[1]), 100); break;
                case "press": display().keyPressed(keyCode(c[1])); break;
                case "release": display().keyReleased(keyCode(c[1])); break;
                case "tap": tap(Integer.parseInt(c[1]), Integer.parseInt(c[2])); break;
                case "shot": ImageIO.write(screenshot(), "png", new File(c[1])); System.out.println("saved " + c[1]); break;
                case "quit": System.exit(0);
                // Empty commands, such as the one after a trailing ';', are skipped; any unknown
                // command throws.
                default: if (c[0].length() > 0) throw new IllegalArgumentException(cmd);
            }
        }
        // The process ends once the script has run, even without a quit command.
        System.exit(0);
    }
}
