import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The platform: the full-screen canvas (View) that paints GameApp and passes it key and pointer events,
 * the soft-key bar and its commands, texts, resources, records, application properties and the
 * launch's Countdown.
 */
public class Screen {
    private static GameApp app;
    private static View view;
    private static final Batch batch = new Batch();
    private static Countdown countdown;
    private static Hashtable texts;
    private static Label softKeyFont;
    private static final int[] labels = new int[256];
    private static final int[] types = new int[256];
    private static final int[] slots = { -1, -1 };
    /** Events wait here for the next frame: {0, key, type} or {1, x, y, type}. */
    private static final Vector events = new Vector();
    /** When the last frame was shown (flush paces the loop). */
    private static long lastFlush;

    /** The canvas. Its own getWidth/getHeight are instance methods, so it can't be Screen itself. */
    static final class View extends Canvas {
        protected void paint(Graphics g) {
            batch.g = g;
            app.render(g);
            drawSoftKeys(g);
        }

        protected void keyPressed(int key) {
            int cmd = key == -6 ? slots[0] : key == -7 ? slots[1] : -2;
            if (cmd >= 0) {
                post(new int[] { 0, cmd, 3 });
            } else if (cmd == -2) {
                post(new int[] { 0, key, 0 });
            }
        }

        protected void keyReleased(int key) {
            if (key != -6 && key != -7) {
                post(new int[] { 0, key, 1 });
            }
        }

        /** The command whose soft-key label is at x, y, or -1. */
        private int commandAt(int x, int y) {
            return y >= getHeight() - getSoftKeyHeight() ? slots[x < getWidth() / 2 ? 0 : 1] : -1;
        }

        protected void pointerPressed(int x, int y) {
            int cmd = commandAt(x, y);
            post(cmd >= 0 ? new int[] { 0, cmd, 3 } : new int[] { 1, x, y, 0 });
        }

        protected void pointerReleased(int x, int y) {
            if (commandAt(x, y) < 0) {
                post(new int[] { 1, x, y, 1 });
            }
        }

        protected void pointerDragged(int x, int y) {
            post(new int[] { 1, x, y, 2 });
        }
    }

    private static void post(int[] e) {
        synchronized (events) {
            events.addElement(e);
        }
    }

    /** Delivers the waiting events on the game's frame. */
    public static void beginFrame() {
        int[][] list;
        synchronized (events) {
            list = new int[events.size()][];
            events.copyInto(list);
            events.removeAllElements();
        }
        for (int i = 0; i < list.length; i++) {
            int[] e = list[i];
            if (e[0] == 0) {
                app.handleKey(e[1], e[2]);
            } else {
                app.handlePointer(e[1], e[2], e[3]);
            }
        }
    }

    /** Drops the soft keys and any key or tap not yet delivered. */
    public static void resetKeys() {
        clearCommands();
        synchronized (events) {
            events.removeAllElements();
        }
    }

    private static void drawSoftKeys(Graphics g) {
        if (slots[0] < 0 && slots[1] < 0) {
            return;
        }
        int w = getWidth();
        int h = getSoftKeyHeight();
        int y = getHeight() - h;
        g.setClip(0, y, w, h);
        for (int slot = 0; slot < 2; slot++) {
            if (slots[slot] >= 0) {
                String s = getText(labels[slots[slot]]);
                int sw = (softKeyFont != null ? softKeyFont.stringWidth(s) : g.getFont().stringWidth(s)) + 4;
                g.setColor(0xFFFFFF);
                g.fillRect(slot == 0 ? 0 : w - sw, y, sw, h);   // a box behind each label; the game shows between them
                if (softKeyFont != null) {
                    softKeyFont.drawString(g, s, slot == 0 ? 2 : w - 2 - softKeyFont.stringWidth(s), y + 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.drawString(s, slot == 0 ? 2 : w - 2, y + 2, Graphics.TOP | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
                }
            }
        }
    }

    // ---- lifecycle (GameApp) ----

    public static void setApp(GameApp a) {
        app = a;
        view = new View();
        view.setFullScreenMode(true);
    }

    public static void init() {
        countdown = new Countdown();
    }

    public static void start(boolean fullScreen) {
        view.setFullScreenMode(fullScreen);
        resetDisplay();
    }

    public static void resetDisplay() {
        Display.getDisplay(app).setCurrent(view);
    }

    public static void pause() {
        resetKeys();
    }

    /** Nothing plays (no sound), so there is nothing to stop. */
    public static void stop() {
    }

    public static void release() {
        texts = null;
    }

    /** 0 paused, 1 resumed (the canvas is shown again), 2 a frame was updated. */
    public static void notifyState(int state) {
        if (state == 1) {
            resetDisplay();
        }
    }

    /** Paints the frame now, then holds the loop to about 50 frames a second, as a phone's display does. */
    public static void flush() {
        view.repaint();
        view.serviceRepaints();
        long wait = lastFlush + 20 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        lastFlush = System.currentTimeMillis();
    }

    public static Countdown getCountdown() {
        return countdown;
    }

    // ---- screen and keys ----

    public static int getWidth() {
        return view.getWidth();
    }

    public static int getHeight() {
        return view.getHeight();
    }

    public static Batch getBatch() {
        return batch;
    }

    /** The font of the soft-key labels. */
    public static void setSoftKeyFont(Label font) {
        softKeyFont = font;
    }

    public static int getSoftKeyHeight() {
        return (softKeyFont != null ? softKeyFont.getHeight() : Font.getDefaultFont().getHeight()) + 4;
    }

    /** Arrows and fire as the keys '2', '8', '4', '6', '5'; digits, '*' and '#' as themselves. */
    public static int mapKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        switch (view.getGameAction(keyCode)) {
        case Canvas.UP:
            return '2';
        case Canvas.DOWN:
            return '8';
        case Canvas.LEFT:
            return '4';
        case Canvas.RIGHT:
            return '6';
        case Canvas.FIRE:
            return '5';
        }
        return 0;
    }

    // ---- commands ----

    /** A command's label text and its MIDP Command type (2 = BACK). */
    public static void setCommand(int cmd, int textId, int type) {
        labels[cmd] = textId;
        types[cmd] = type;
    }

    public static int getCommandType(int cmd) {
        return types[cmd];
    }

    public static void clearCommands() {
        slots[0] = -1;
        slots[1] = -1;
    }

    /**
     * Places the command by its type, as MIDP does: BACK, CANCEL, STOP and EXIT on the right soft
     * key (slot 1), the others on the left (slot 0). Callers pass 0 as the priority.
     */
    public static void addCommand(int cmd, int priority) {
        int type = types[cmd];
        slots[type == 2 || type == 3 || type == 6 || type == 7 ? 1 : 0] = cmd;
    }

    // ---- texts ----

    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                String all = new String(read("/texts.txt"), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        texts.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
                    }
                    start = end + 1;
                }
            } catch (IOException e) {
            }
        }
        return (String) texts.get(new Integer(id));
    }

    /** {0}, {1} ... in the pattern become args[0], args[1] ... */
    public static String format(String pattern, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at;
            while ((at = pattern.indexOf(key)) >= 0) {
                pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
            }
        }
        return pattern;
    }

    /** n line breaks (MenuItem's literal "\n") after a text. */
    public static String getSuffix(int n) {
        String s = "";
        while (n-- > 0) {
            s += "\\n";
        }
        return s;
    }

    /** Chooses the text set; the one table is read again on next use. */
    public static void setTextSet(int set) {
        texts = null;
    }

    // ---- resources, records, properties, sound ----

    public static DataInputStream openStream(int id) throws IOException {
        InputStream in = Screen.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(in);
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = Screen.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static byte[] loadBytes(int id) {
        try {
            return read("/res/" + id);
        } catch (IOException e) {
            return null;
        }
    }

    /** A UTF-8 text resource (a font's char map), null when absent. */
    public static String loadText(int id) throws IOException {
        byte[] b = read("/res/" + id);
        return b == null ? null : new String(b, "UTF-8");
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/res/" + id);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static String getProperty(int n) {
        return GameApp.instance.getAppProperty("DCColors-" + n);
    }

    /** There are no sounds: silence. */
    public static void playSound() {
    }
}
