/*
 * Drives a three-screen prompt set up by application properties 10 to 12. Property 10 enables it
 * and supplies a link, 11 gives a delay in seconds, and 12 gives a launch limit checked against a
 * count kept in the record "pc". The constructor counts launches and picks the starting state, and
 * handleKey switches state. update builds the three MenuItem screens on first use, activates the
 * one indexed by the current state, and maps its commands to finishing, opening the link or
 * stopping the application.
 */
import javax.microedition.lcdui.Image;

public final class Countdown implements Runnable {
    /**
     * States double as indexes into menus, so they must stay within 0 to 2.
     */
    private static final int STATE_REMINDER = 0;
    private static final int STATE_FOCUS = 1;
    private static final int STATE_COUNTDOWN = 2;
    /**
     * Serves as the length of the stored launch-count record and as the index of the command id in
     * a menu event.
     */
    private static final int PC_COUNT = 1;
    private static final int FLAG_ON = 2;
    private static final int CB_RESUME = 1;
    private static final int CB_LINK = 24;
    private static final int CB_EXIT = 5;
    private static final String PC_KEY = "pc";

    // state
    int state = 0;
    int timeoutMs;
    MenuItem currentMenu;

    // data
    private String url;
    int delayMs;

    // meta
    boolean enabled;
    boolean finished;
    boolean linked;
    private int count;
    private int limit;
    boolean stopped;
    private MenuItem[] menus;

    public Countdown() {
        this.url = Screen.getProperty(10);
        // A missing property disables everything; the value "nolink" still enables it but drops
        // the link command.
        this.enabled = url != null;
        this.linked = !"nolink".equals(url);

        String value;
        if ((value = Screen.getProperty(11)) != null) {
            // Seconds become milliseconds; a non-numeric value throws NumberFormatException out of
            // the constructor.
            this.delayMs = Integer.parseInt(value) * 1000;
        }
        if ((value = Screen.getProperty(12)) != null) {
            this.limit = Integer.parseInt(value);
            // A limit of 0 skips counting entirely, leaving count at 0.
            if (this.limit != 0) {
                byte[] stored;
                if ((stored = Screen.loadRecord(PC_KEY)) != null) {
                    this.count = stored[0];
                } else {
                    stored = new byte[PC_COUNT];
                }
                // Each construction adds one launch and saves it at once. The stored count stops at
                // 127, the top of a byte, instead of wrapping.
                this.count++;
                stored[0] = (byte) Math.min(count, Byte.MAX_VALUE);
                Screen.saveRecord(PC_KEY, stored);
                // With limit 3, the fourth launch makes count 4 and opens on the focus screen.
                if (this.count > this.limit) {
                    this.state = STATE_FOCUS;
                }
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!enabled) {
            return false;
        }
        // Key 2 returns to the screen that matches the launch count, and key 4 moves to the
        // countdown screen. The new state takes effect at the next update.
        if (key == 2) {
            if (count > limit) {
                state = STATE_FOCUS;
            } else {
                state = STATE_REMINDER;
            }
            return true;
        }
        if (key == 4) {
            finished = false;
            state = STATE_COUNTDOWN;
            return true;
        }
        return false;
    }

    public final int update(int delta) {
        if (!enabled) {
            return FLAG_ON;
        }
        if (stopped) {
            return 0;
        }
        int result = 0;
        if (menus == null) {
            buildMenus();
        }
        // A state change swaps in and activates the matching screen. Events are read only when the
        // screen was already current, so the first tick after a switch reads none.
        if (currentMenu == null || currentMenu != menus[state]) {
            currentMenu = menus[state];
            currentMenu.reset();
        } else {
            int[] event;
            if ((event = currentMenu.update(delta)) != null) {
                // Element 1 of the event holds the id passed to addCommand. Ids 1 and 5 finish
                // with result 4, 24 opens the link and stops, and 6 stops.
                switch (event[PC_COUNT]) {
                    case CB_RESUME:
                    case CB_EXIT:
                        finished = true;
                        result = 4;
                        break;
                    case CB_LINK:
                        GameApp.requestPlatformUrl(url);
                        stopped = true;
                        break;
                    case 6:
                        stopped = true;
                        break;
                }
            }
        }
        // Clearing menus makes the next update call buildMenus again, so the texts reflect the
        // current count and limit.
        if (result != 0) {
            state = STATE_REMINDER;
            Screen.resetDisplay();
            currentMenu = null;
            menus = null;
        }
        // Exceptions from destroyApp are ignored. The call then returns 0, and every later call
        // returns 0 straight away.
        if (stopped) {
            try {
                GameApp.instance.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String bodyA = Screen.getText(252);
        String bodyB;
        String bodyC;
        String bodyD;
        // Appends the launches left, (limit - count) + 1: with limit 5 and count 2 this shows 4.
        // The separator is the two characters backslash and n.
        if (limit > 0) {
            bodyA = new StringBuffer().append(bodyA).append("\\n").append(Screen.format(Screen.getText(253), new String[] { "" + ((limit - count) + 1) }))
                    .toString();
            if (count > limit) {
                bodyB = Screen.getText(254);
            } else {
                bodyB = Screen.getText(43);
            }
        } else {
            bodyB = Screen.getText(43);
        }
        // With a link, the focus text adds string 44 and the countdown screen shows string 49.
        // Without one, both use string 256.
        if (linked) {
            Screen.setCommand(24, 0xFF, 0);
            bodyC = new StringBuffer().append(bodyB).append("\\n").append(Screen.getText(44)).toString();
            bodyD = Screen.getText(49);
        } else {
            bodyD = Screen.getText(256);
            bodyC = new StringBuffer().append(bodyB).append("\\n").append(bodyD).toString();
        }
        // Screens 0, 1 and 2 match the reminder, focus and countdown states. Screen 0 offers
        // command 1, and screen 1 offers 24 when linked plus 6. Screen 2 offers 24 when linked,
        // plus 6 when over the limit or 5 otherwise.
        this.menus = new MenuItem[3];
        String title = Screen.getText(257);

        this.menus[0] = new MenuItem();
        this.menus[0].init(1, 2, 0);
        this.menus[0].setTitle(title, (Image) null, 1);
        this.menus[0].setItem(1, 1, bodyA, (Image[]) null, 0);
        this.menus[0].setKeyCode(1, 0);
        this.menus[0].layout(Screen.getWidth(), Screen.getHeight());

        this.menus[1] = new MenuItem();
        this.menus[1].init(1, 2, 0);
        this.menus[1].setTitle(title, (Image) null, 1);
        this.menus[1].setItem(1, 1, bodyC, (Image[]) null, 0);
        if (linked) {
            this.menus[1].setKeyCode(24, 0);
        }
        this.menus[1].setKeyCode(6, PC_COUNT);
        this.menus[1].layout(Screen.getWidth(), Screen.getHeight());

        this.menus[2] = new MenuItem();
        this.menus[2].init(1, 2, 0);
        this.menus[2].setTitle(title, (Image) null, 1);
        this.menus[2].setItem(1, 1, bodyD, (Image[]) null, 0);
        if (linked) {
            this.menus[2].setKeyCode(24, 0);
        }
        if (count > limit) {
            this.menus[2].setKeyCode(6, PC_COUNT);
        } else {
            this.menus[2].setKeyCode(5, PC_COUNT);
        }
        this.menus[2].layout(Screen.getWidth(), Screen.getHeight());
    }

    /**
     * Returns string 48 rather than the url field, or null when disabled.
     */
    public final String getUrl() {
        if (!enabled) {
            return null;
        }
        return Screen.getText(48);
    }

    public final int getExitCode() {
        if (enabled) {
            return 4;
        }
        return 2;
    }
}
