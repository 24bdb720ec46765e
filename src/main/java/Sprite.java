/**
 * A physics body of the paddle game (ball, paddle, brick, toggle and lane boxes), in 20.12 fixed point.
 * Balls and the paddle are placed by their centre, boxes by their top-left corner.
 */
public class Sprite {
    public Point position;
    public Point lastPosition;
    public Point velocity;
    public Point size;
    public int radius;
    public int shape;
    public boolean visible;

    public Sprite() {
        position = new Point();
        lastPosition = new Point();
        velocity = new Point();
    }

    /** A box; the velocity Point is kept, so boxes built with one Point move together. */
    public Sprite(Point position, Point velocity, Point size) {
        this.position = position;
        lastPosition = new Point(position.x, position.y);
        this.velocity = velocity;
        this.size = size;
        visible = true;
    }

    public void set(int x, int y, int vx, int vy, int radius) {
        position.set(x, y);
        lastPosition.set(x, y);
        velocity.set(vx, vy);
        this.radius = radius;
    }

    public void reset() {
        velocity.set(0, 0);
        lastPosition.set(position);
    }

    public void update(int ms) {
        lastPosition.set(position);
        position.add((int) ((long) velocity.x * ms / 1000), (int) ((long) velocity.y * ms / 1000));
    }

    /**
     * Bounces this ball off the paddle while it moves down into it. The paddle's top is an arc of the
     * paddle's radius, so the farther from the middle the ball lands, the more it turns aside.
     */
    public boolean hits(Sprite paddle) {
        int halfW = paddle.size.x >> 1;
        int top = paddle.position.y - (paddle.size.y >> 1);
        if (velocity.y <= 0 || position.x + radius < paddle.position.x - halfW || position.x - radius > paddle.position.x + halfW
                || position.y + radius < top || position.y - radius > paddle.position.y + (paddle.size.y >> 1)) {
            return false;
        }
        int speed = velocity.length();
        velocity.set(position.x - paddle.position.x, position.y - (top + paddle.radius));
        velocity.normalize();
        velocity.scale(speed);
        position.y = top - radius;
        return true;
    }

    /** Bounces this ball off the walls; returns 4 when it meets the bottom (maxY), which loses it but in a mode-7 level, else 0. */
    public int checkBounds(int minX, int maxX, int maxY) {
        if (position.x - radius < minX) {
            position.x = minX + radius;
            velocity.x = Math.abs(velocity.x);
        } else if (position.x + radius > maxX) {
            position.x = maxX - radius;
            velocity.x = -Math.abs(velocity.x);
        }
        if (position.y - radius < 0) {
            position.y = radius;
            velocity.y = Math.abs(velocity.y);
        } else if (position.y + radius > maxY) {
            position.y = maxY - radius;
            velocity.y = -Math.abs(velocity.y);
            return 4;
        }
        return 0;
    }
}
