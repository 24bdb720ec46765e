import javax.microedition.lcdui.Graphics;

/**
 * An image sprite: a list of animations (Frame), one of them playing. loops -1 repeats forever, 1 plays
 * once, -2 stands still. Frames are counted through all animations (setFrame). One made from a resource
 * id plays once. Drawn anchored at its centre.
 */
public class Sprite2 {
    private Frame[] anims;
    private int anim;
    private int loops;
    private int elapsed;
    private boolean finished;
    private boolean dimmed;
    private boolean reversed;

    public Sprite2(int resId) {
        this(Loader.load(resId), false);
    }

    public Sprite2(Frame[] anims) {
        this(anims, true);
    }

    /** looping: the first animation repeats, otherwise it plays once. */
    public Sprite2(Frame[] anims, boolean looping) {
        this.anims = anims;
        setAnimation(0, looping ? -1 : 1, true);
    }

    public Sprite2 copy() {
        Sprite2 s = new Sprite2(anims);
        s.anim = anim;
        s.loops = loops;
        s.elapsed = elapsed;
        s.finished = finished;
        s.dimmed = dimmed;
        s.reversed = reversed;
        return s;
    }

    public void release() {
        anims = new Frame[0];
    }

    public int getFrameCount() {
        return anims.length;
    }

    public void setAnimation(int anim, int loops, boolean reset) {
        this.anim = anim;
        this.loops = loops;
        this.finished = false;
        if (reset) {
            elapsed = 0;
        }
    }

    public int getAnimation() {
        return anim;
    }

    /** Moves to frame i: a playing animation goes on from there, a still one stays on it; past the last frame it counts as finished. */
    public void setFrame(int i) {
        finished = false;
        for (anim = 0; anim < anims.length - 1 && i >= anims[anim].frameCount; anim++) {
            i -= anims[anim].frameCount;
        }
        if (anims.length > 0 && i >= anims[anim].frameCount) {
            i = anims[anim].frameCount - 1;
            finished = true;
        }
        elapsed = anims.length == 0 ? 0 : i * anims[anim].frameMs;
    }

    /** Plays the animation backwards (EntityManager's vanish/appear pair shares one animation). */
    public void setReversed(boolean reverse) {
        reversed = reverse;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void update(int dt) {
        if (loops == -2 || finished || anims.length == 0) {
            return;
        }
        elapsed += dt;
        int d = getDuration();
        if (loops > 0 && elapsed >= d * loops) {
            elapsed = d;
            finished = true;
        } else if (d > 0 && elapsed >= d) {
            elapsed %= d;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getDuration() {
        return anims.length == 0 ? 0 : anims[anim].frameCount * anims[anim].frameMs;
    }

    public int getElapsed() {
        return elapsed;
    }

    /** Moves the animation to ms; an ended one-shot plays again from there. */
    public void setTime(int ms) {
        elapsed = ms;
        finished = false;
    }

    /** The animation that holds the frame shown. */
    public Frame frame() {
        return anims[anim];
    }

    /** Index of the frame shown within frame(). */
    private int frameIndex() {
        Frame f = anims[anim];
        if (f.frameMs == 0) {
            return 0;
        }
        int i = Math.min(elapsed / f.frameMs, f.frameCount - 1);
        return reversed ? f.frameCount - 1 - i : i;
    }

    public int getWidth() {
        return anims.length == 0 ? 0 : anims[anim].width;
    }

    public int getHeight() {
        return anims.length == 0 ? 0 : anims[anim].height;
    }

    public int getFrameWidth() {
        return anims.length == 0 ? 0 : frame().width;
    }

    public int getFrameHeight() {
        return anims.length == 0 ? 0 : frame().height;
    }

    public SpriteBounds getBounds() {
        return new SpriteBounds(getFrameWidth());
    }

    /** From a top-left corner to the drawing anchor (the centre). */
    public int getOffsetX() {
        return getFrameWidth() >> 1;
    }

    public int getOffsetY() {
        return getFrameHeight() >> 1;
    }

    public int getAnchorY() {
        return getFrameHeight() >> 1;
    }

    /** Spacing of repeated copies along a line: one frame height. */
    public int getStep() {
        return getFrameHeight();
    }

    public void draw(int x, int y) {
        draw(Screen.getBatch().getGraphics(), x, y);
    }

    public void draw(Graphics g, int x, int y) {
        if (anims.length == 0) {
            return;
        }
        Frame f = frame();
        if (f.image == null) {
            return;
        }
        int w = f.width;
        int h = f.height;
        g.drawRegion(dimmed ? f.dimmedImage() : f.image, frameIndex() * w, 0, w, h, 0, x - (w >> 1), y - (h >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
