/**
 * The formation of a lanes level: a core (kind 0) in a mirror-symmetric cluster of light (1) and heavy (2)
 * pieces that drifts as one and bounces off the edges. lanes[k] = {kind, x, y (grid), hp (-1 destroyed), timer}.
 * A piece heals one step when its timer runs out; the level is won when the core is destroyed.
 */
public class LaneBoard {
    int[][] lanes;
    int laneCount;
    int cellWidth;
    int cellHeight;
    /** The destroyed piece that lane repair restores, or -1. */
    int selected;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int width;
    int height;
    boolean finished;
    Sprite2[] sprites;
    Sprite[] bodies;
    GameState gameState;
    private GameScreen screen;

    LaneBoard(GameState gameState, GameScreen screen) {
        this.gameState = gameState;
        this.screen = screen;
    }

    /** Hits every live piece the body touches, bouncing a moving ball off the first. */
    void collide(Sprite ball) {
        boolean hit = false;
        for (int k = 0; k < laneCount; k++) {
            Sprite body = bodies[k];
            if (lanes[k][3] > 0 && ball.position.x + ball.radius > body.position.x && ball.position.x - ball.radius < body.position.x + body.size.x
                    && ball.position.y + ball.radius > body.position.y && ball.position.y - ball.radius < body.position.y + body.size.y) {
                if (!hit) {
                    Board.bounce(ball, body);
                }
                hit(k, ball);
                hit = true;
            }
        }
    }

    /** One hit on piece index by a ball, or by the laser (src null). */
    void hit(int index, Sprite src) {
        Sprite body = bodies[index];
        int x = src != null ? src.position.x : body.position.x + (body.size.x >> 1);
        int y = src != null ? src.position.y : body.position.y + (body.size.y >> 1);
        screen.addScore(100);
        screen.board.dropItem(new Point(x, y));
        if (--lanes[index][3] > 0) {
            screen.spawnEffect(0, x, y, 0, 0);
            sprites[index].setAnimation((lanes[index][0] << 2) + lanes[index][3] - 1, -2, true);
            return;
        }
        screen.spawnEffect(1, x, y, 0, 0);
        lanes[index][3] = -1;
        if (index == 0) {
            finished = true;
        } else {
            selected = index;
        }
    }

    void update(int dt) {
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int k = 0; k < laneCount; k++) {
            Sprite body = bodies[k];
            body.update(dt);
            if (lanes[k][3] > 0) {
                left = Math.min(left, body.position.x);
                right = Math.max(right, body.position.x + body.size.x);
                top = Math.min(top, body.position.y);
                bottom = Math.max(bottom, body.position.y + body.size.y);
                if (k > 0 && (lanes[k][4] -= dt) <= 0) {
                    lanes[k][4] = 7000 + GameState.randomBelow(7000);
                    if (lanes[k][3] < 4) {
                        lanes[k][3]++;
                        sprites[k].setAnimation((lanes[k][0] << 2) + lanes[k][3] - 1, -2, true);
                    }
                }
            }
        }
        Point drift = bodies[0].velocity;
        if (left < 0) {
            drift.x = Math.abs(drift.x);
        } else if (right > width) {
            drift.x = -Math.abs(drift.x);
        }
        if (top < 0) {
            drift.y = Math.abs(drift.y);
        } else if (bottom > height * 2 / 3) {
            drift.y = -Math.abs(drift.y);
        }
    }
}
