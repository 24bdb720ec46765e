/**
 * Sprite instances of the mini game behind int handles (below 256). An instance made with a position
 * plays its animation once and is drawn by paint() until it ends or setLayer(h, 2) parks it; an ended or
 * parked instance of the same resource is reused. createSprite(resId) gives the one shared instance of a
 * resource, which callers draw themselves.
 */
public final class GameEngine {
    private static GameEngine instance;
    /**
     * Parallel arrays indexed by handle; layers holds 0 for a one-shot instance drawn at its
     * position, 2 for a parked one and -1 for a resource's shared instance.
     */
    private Sprite2[] sprites = new Sprite2[255];
    private int[] resIds = new int[255];
    private int[] xs = new int[255];
    private int[] ys = new int[255];
    private int[] layers = new int[255];
    private int count;

    public static GameEngine getInstance() {
        if (instance == null) {
            instance = new GameEngine();
        }
        return instance;
    }

    private int add(int resId, Sprite2 sprite, int x, int y, int layer) {
        // Handles are appended in order and never freed one at a time; only release resets count
        // to 0.
        int h = this.count++;
        this.resIds[h] = resId;
        this.sprites[h] = sprite;
        this.xs[h] = x;
        this.ys[h] = y;
        this.layers[h] = layer;
        return h;
    }

    public final int createSprite(int resId, int x, int y) {
        for (int h = 0; h < this.count; ++h) {
            // Reuses a parked or ended one-shot instance of the same resource, moving it and
            // replaying it; resource -1 is never reused and gets a fresh entry each time.
            if ((this.layers[h] == 2 || this.layers[h] == 0 && this.sprites[h].isFinished()) && this.resIds[h] == resId && resId != -1) {
                this.xs[h] = x;
                this.ys[h] = y;
                this.layers[h] = 0;
                this.restartSprite(h);
                return h;
            }
        }
        int h = this.add(resId, new Sprite2(resId), x, y, 0);
        this.restartSprite(h);
        return h;
    }

    public final int createSprite(int resId) {
        for (int h = 0; h < this.count; ++h) {
            if (this.layers[h] == -1 && this.resIds[h] == resId) {
                return h;
            }
        }
        int h = this.add(resId, new Sprite2(resId), 0, 0, -1);
        // The shared instance is set to play once and is advanced by its whole duration, so it
        // starts at the end of its animation.
        this.sprites[h].setAnimation(0, 1, true);
        this.sprites[h].update(this.sprites[h].getDuration());
        return h;
    }

    public final int spawnSprite(int h, int x, int y) {
        return this.createSprite(this.resIds[h], x, y);
    }

    public final void setLayer(int h, int layer) {
        this.layers[h] = layer;
    }

    public final Sprite2 getSprite(int h) {
        return this.sprites[h];
    }

    public final int getY(int h) {
        return this.ys[h];
    }

    public final void moveSprite(int h, int x, int y) {
        this.xs[h] = x;
        this.ys[h] = y;
    }

    public final boolean isDone(int h) {
        return this.sprites[h].isFinished();
    }

    public final void restartSprite(int h) {
        this.sprites[h].setAnimation(this.sprites[h].getAnimation(), 1, true);
    }

    public final void finishLoading() {
    }

    public final void update(int dt) {
        for (int h = 0; h < this.count; ++h) {
            // Every instance advances, drawn or not, so a parked one-shot keeps running toward its
            // end.
            this.sprites[h].update(dt);
        }
    }

    public final void paint() {
        for (int h = 0; h < this.count; ++h) {
            // Skips parked instances, shared instances and finished one-shot instances; shared
            // ones are drawn by their callers.
            if (this.layers[h] != 2 && this.layers[h] != -1 && !(this.layers[h] == 0 && this.sprites[h].isFinished())) {
                this.sprites[h].draw(this.xs[h], this.ys[h]);
            }
        }
    }

    public final void release() {
        // The singleton itself stays; after this, every handle given out earlier points past
        // count.
        for (int h = 0; h < this.count; ++h) {
            this.sprites[h].release();
            this.sprites[h] = null;
        }
        this.count = 0;
    }
}
