/*
 * Drives a MIDlet game loop. run is queued on the display thread with callSerially and re-queues
 * itself from its finally block, so each call is one frame until pause or destroy breaks the
 * chain. Each frame averages recent frame times into the delta passed to the abstract update,
 * advances the screen's Countdown and notifies Screen. startApp only sets flags and queues run,
 * which performs initialization and resume. pauseApp acts at once, and an unforced destroyApp
 * leaves teardown to run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp extends MIDlet
        implements Runnable {

    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring of the last 8 raw frame times. frameTimeSum holds their sum, with each value capped at
     * 500.
     */
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean unconditional;
    private boolean paused;
    /**
     * Guarded by this, it stops startApp from queuing run while a chain of frames is already
     * queued; run clears it only when it stops re-queuing.
     */
    private boolean resumePending;
    private boolean redrawPending;
    static GameApp instance;
    /**
     * Set during a platform request so the long gap it causes is not taken for a stall.
     */
    static boolean platformRequesting;
    static boolean skipNextTick;

    protected GameApp() {
        instance = this;
        Screen.setApp(this);
    }

    public void run() {
        try {
            if (!this.initialized) {
                // On the first frame, timing is seeded before Screen.init and onLifecycle(2) run.
                this.frameTimes = new int[8];
                this.resetTiming();
                Screen.init();
                this.onLifecycle(2);
                this.initialized = true;
            }
            if (this.resumePending) {
                this.onLifecycle(1);
                Screen.notifyState(1);
                this.paused = false;
                this.resumePending = false;
                Screen.flush();
            }
            if (!this.paused && !this.destroyed) {
                long now = System.currentTimeMillis();
                int dt = (int) (now - this.lastFrameTime);
                this.lastFrameTime = now;
                // Rolling sum over the last 8 frame times, each capped at 500 ms
                this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
                this.frameTimeSum += Math.min(dt, 500);
                this.frameTimes[this.frameIndex] = dt;
                this.frameIndex = this.frameIndex + 1 & 7;
                int tickDelta = this.frameTimeSum >> 3;
                // A previous frame over 2000 ms triggers a full pause and resume notification,
                // unless a platform request caused the gap.
                if (!platformRequesting && this.getLastFrameTime() > 2000) {
                    Screen.pause();
                    Screen.stop();
                    this.onLifecycle(0);
                    Screen.notifyState(0);
                    this.onLifecycle(1);
                    Screen.notifyState(1);
                }
                platformRequesting = false;
                if (!skipNextTick) {
                    Countdown timer = Screen.getCountdown();
                    int elapsed = this.getLastFrameTime();
                    Countdown tc = timer;
                    // Once the countdown is finished with a nonzero delay, it accumulates frame
                    // time and fires onLifecycle(5) when it passes delayMs; skipNextTick
                    // suppresses this for one frame.
                    if (timer.finished && tc.delayMs != 0) {
                        tc.timeoutMs += elapsed;
                        if (tc.timeoutMs > tc.delayMs) {
                            tc.state = 1;
                            tc.finished = false;
                            instance.onLifecycle(5);
                        }
                    }
                }
                skipNextTick = false;
                Screen.beginFrame();
                this.update(tickDelta);
                Screen.notifyState(2);
                Screen.flush();
            }
            Thread.yield();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Re-queuing stops when paused or destroyed, and redrawPending is released so startApp
            // can restart the chain.
            if (!this.destroyed && !this.paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    this.redrawPending = false;
                }
            }
        }
        // An unforced destroy is completed here, after the frame, ending with notifyDestroyed.
        if (this.destroyed && !this.unconditional) {
            Screen.stop();
            Screen.release();
            this.onLifecycle(3);
            this.notifyDestroyed();
        }
    }

    protected void destroyApp(boolean force) {
        Screen.stop();
        Screen.release();
        this.unconditional = force;
        this.destroyed = true;
        // Only a forced destroy calls onLifecycle(3) here; otherwise run does it.
        if (force) {
            this.onLifecycle(3);
        }
    }

    protected void pauseApp() {
        if (!this.paused) {
            Screen.pause();
            Screen.stop();
            this.onLifecycle(0);
            Screen.notifyState(0);
            this.paused = true;
        }
    }

    protected void startApp() {
        if (!this.started || !this.paused) {
            if (!this.started) {
                Screen.start(true);
                synchronized (this) {
                    if (!this.redrawPending) {
                        this.redrawPending = true;
                        Display.getDisplay(this).callSerially(this);
                    }
                }
                this.started = true;
            }
        } else {
            // Resetting lastFrameTime keeps the paused interval out of the next frame's dt.
            this.lastFrameTime = System.currentTimeMillis();
            this.resumePending = true;
            synchronized (this) {
                if (this.paused && !this.redrawPending) {
                    this.redrawPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        }
    }

    /** Asks for a paint of the screen after the current frame's work. */
    public void requestRepaint() {
        ((Canvas) Display.getDisplay(this).getCurrent()).repaint();
    }

    public abstract void render(Graphics g);

    /**
     * delta is the average of the last 8 frame times, each capped at 500 ms.
     */
    public abstract void update(int delta);

    public abstract void handleKey(int key, int type);

    public abstract void handlePointer(int x, int y, int type);

    /**
     * Called with 2 on the first frame, 0 on pause, 1 on resume, 3 on destroy and 5 when the
     * countdown fires.
     */
    public abstract void onLifecycle(int state);

    public final void resetTiming() {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.frameTimeSum = 320;
    }

    public final int getLastFrameTime() {
        // frameIndex already points past the newest entry, so the slot before it is read, wrapping
        // from 0 to 7; the value is uncapped.
        int idx = this.frameIndex - 1;
        if (idx < 0) {
            idx = 7;
        }
        return this.frameTimes[idx];
    }

    public static boolean requestPlatformUrl(String url) {
        try {
            platformRequesting = true;
            // In MIDP a true result means the MIDlet must exit before the request proceeds, so it
            // is destroyed unforced.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
