/**
 * The bricks of a tile level and what the balls meet on it: brick states and hits, explosions, catchers,
 * toggles, attractors, capsule drops and the stall count. Brick states: -1 gone, 0 to 3 one step per hit,
 * 4 indestructible, 5 explosive, 6 target (breakable once blocksLeft <= blocksGoal).
 */
public class Board {
    /** Counts down while nothing breakable is left; at 0 the level ends. */
    static int stallCount;
    Sprite2[][] blockSprites;
    Sprite2[] itemSprites;
    Sprite2[] objectSprites;
    Sprite2[][][] brickSprites;
    Sprite[][] cells;
    int[][] hitFlash;
    int[][] breakTimes;
    boolean[] layerVisible;
    int blocksLeft;
    int targetsLeft;
    int blocksGoal;
    Attractor[] attractors;
    Sprite[] toggleBodies;
    Point[] spawnPoints;
    boolean[] spawnActive;
    int[] spawnTimers;
    int[] spawnCounts;
    int lastLayer;
    int lastCell;
    int idleTime;
    boolean hasTarget;
    int targetLayer;
    int targetCell;
    boolean hitHazard;
    Sprite blast;
    GameState gameState;
    TileMap tileMap;
    GameScreen screen;

    Board(GameState gameState, TileMap tileMap, GameScreen screen) {
        this.gameState = gameState;
        this.tileMap = tileMap;
        this.screen = screen;
        blast = new Sprite();
    }

    /** Frees the last level's brick sprites before the next level loads its own. */
    void releaseBrickSprites() {
        if (brickSprites != null) {
            for (int kind = 0; kind < brickSprites.length; kind++) {
                for (int size = 0; size < brickSprites[kind].length; size++) {
                    for (int frame = 0; frame < brickSprites[kind][size].length; frame++) {
                        brickSprites[kind][size][frame].release();
                    }
                }
            }
            brickSprites = null;
        }
    }

    void applyForces(Sprite ball, int dt) {
        for (int k = 0; k < attractors.length; k++) {
            ball.velocity.set(attractors[k].pull(ball.position, ball.velocity, ball.velocity.length(), dt));
        }
    }

    /** A toggle that the ball touches shows or hides its layer, once. */
    void checkToggles(Sprite ball) {
        for (int k = 0; k < toggleBodies.length; k++) {
            if (tileMap.toggleEnabled[k] && touches(ball, toggleBodies[k])) {
                tileMap.toggleEnabled[k] = false;
                int layer = tileMap.toggles[k].layer;
                layerVisible[layer] = !layerVisible[layer];
            }
        }
    }

    /** A free catcher within half a cell of the ball holds it; returns the catcher's slot or -1. */
    int findCatcher(Sprite ball) {
        int reach = tileMap.cellWidth(0) << 11;
        for (int k = 0; k < spawnPoints.length; k++) {
            if (!spawnActive[k] && spawnTimers[k] <= 0 && Math.abs(ball.position.x - spawnPoints[k].x) < reach
                    && Math.abs(ball.position.y - spawnPoints[k].y) < reach) {
                spawnActive[k] = true;
                ball.position.set(spawnPoints[k]);
                ball.velocity.set(0, 0);
                return k;
            }
        }
        return -1;
    }

    /** Lets the held ball go upwards (unit velocity; the caller scales it) and rests the catcher a while. */
    void release(Sprite ball, int slot) {
        spawnActive[slot] = false;
        spawnTimers[slot] = 500;
        int angle = 45056 + GameState.randomBelow(8192);
        ball.velocity.set(MathUtil.cos(angle), MathUtil.sin(angle));
    }

    /**
     * Hits every visible brick the body touches. Mode 0 bounces the ball off the first one, mode 1 is a blast
     * that only hits, mode 2 is a fireball that breaks bricks outright and bounces only off indestructible ones.
     */
    boolean collide(Sprite ball, int mode) {
        boolean hit = false;
        for (int layer = 0; layer < cells.length; layer++) {
            if (!layerVisible[layer]) {
                continue;
            }
            int[] states = tileMap.cellStates[layer];
            for (int k = 0; k < states.length; k++) {
                if (states[k] == -1 || !touches(ball, cells[layer][k])) {
                    continue;
                }
                if (!hit && (mode == 0 || mode == 2 && states[k] == 4)) {
                    bounce(ball, cells[layer][k]);
                } else if (mode == 2 && states[k] < 4) {
                    states[k] = 3;
                }
                hit(layer, k);
                hit = true;
            }
        }
        return hit;
    }

    private void hit(int layer, int k) {
        int[] states = tileMap.cellStates[layer];
        Sprite cell = cells[layer][k];
        lastLayer = layer;
        lastCell = k;
        hitFlash[layer][k] = 80;
        int state = states[k];
        if (state == 4 || state == 6 && blocksLeft > blocksGoal) {
            hitHazard = true;
            return;
        }
        idleTime = 0;
        if (state < 4) {
            screen.spawnEffect(0, cell.position.x, cell.position.y, 0, 0);
            states[k] = state == 3 ? -1 : state + 1;
            screen.addScore(100);
            dropItem(cell.position);
            if (states[k] == -1) {
                blocksLeft--;
                breakTimes[layer][k] = brickSprites[tileMap.cellKinds[layer][k]][tileMap.brickSize(layer)][3].getDuration();
            }
        } else if (state == 6) {
            screen.addScore(100);
            states[k] = -1;
            targetsLeft--;
            if (targetsLeft == 0) {
                onTargetsCleared();
            }
        } else {
            screen.spawnEffect(1, cell.position.x, cell.position.y, 0, 0);
            states[k] = -1;
            blocksLeft--;
            screen.shakeTime = 300;
            blast.set(cell.position.x, cell.position.y, 0, 0, Fixed.mul(cell.size.x, Fixed.ratio(3, 2)));
            collide(blast, 1);
            screen.addScore(20);
        }
    }

    /** Ball (centre and radius) against a box (top-left and size). */
    private static boolean touches(Sprite ball, Sprite box) {
        return ball.position.x + ball.radius > box.position.x && ball.position.x - ball.radius < box.position.x + box.size.x
                && ball.position.y + ball.radius > box.position.y && ball.position.y - ball.radius < box.position.y + box.size.y;
    }

    /** Turns the ball back along the axis where it overlaps the box least, and moves it out. */
    static void bounce(Sprite ball, Sprite box) {
        int dx = ball.position.x < box.position.x + (box.size.x >> 1) ? ball.position.x + ball.radius - box.position.x
                : ball.position.x - ball.radius - box.position.x - box.size.x;
        int dy = ball.position.y < box.position.y + (box.size.y >> 1) ? ball.position.y + ball.radius - box.position.y
                : ball.position.y - ball.radius - box.position.y - box.size.y;
        if (Math.abs(dx) < Math.abs(dy)) {
            ball.position.x -= dx;
            ball.velocity.x = dx > 0 ? -Math.abs(ball.velocity.x) : Math.abs(ball.velocity.x);
        } else {
            ball.position.y -= dy;
            ball.velocity.y = dy > 0 ? -Math.abs(ball.velocity.y) : Math.abs(ball.velocity.y);
        }
    }

    /** Now and then a hit brick or lane piece lets a random capsule fall (none in the hub, which has no power-ups). */
    void dropItem(Point position) {
        if (gameState.inHub && !gameState.bonusMode || GameState.randomBelow(8) != 0) {
            return;
        }
        int type = GameState.randomBelow(screen.gameType == 1 ? 20 : 19);   // 19, lane repair, in lanes levels only
        if (!screen.isPowerUpActive(type)) {
            screen.spawnItem(type, position.x, position.y, 0, 105 << 12);
        }
    }

    void onTargetsCleared() {
        screen.bonusTime = 1500;
        screen.shakeTime = 500;
    }

    void update(int dt) {
        idleTime += dt;
        boolean breakable = false;
        for (int layer = 0; layer < cells.length; layer++) {
            int[] states = tileMap.cellStates[layer];
            for (int k = 0; k < states.length; k++) {
                hitFlash[layer][k] -= dt;
                breakTimes[layer][k] -= dt;
                if (states[k] != -1 && states[k] != 4 && layerVisible[layer]) {
                    breakable = true;
                }
            }
        }
        for (int k = 0; k < spawnTimers.length; k++) {
            spawnTimers[k] -= dt;
        }
        for (int k = 0; k < tileMap.toggleEnabled.length; k++) {
            breakable |= tileMap.toggleEnabled[k];
        }
        if (breakable) {
            stallCount = 2;
        } else {
            stallCount--;
        }
    }
}
