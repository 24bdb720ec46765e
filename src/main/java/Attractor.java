/** A pull (type 0) or push (type 1) field around a centre Point that it follows, e.g. the paddle's position. */
public class Attractor {
    private Point centre;
    private int range;
    private int strength;
    private int type;

    public Attractor() {
    }

    public Attractor(Point centre, int range, int strength, int type) {
        setup(centre, range, strength, type);
    }

    public void setup(Point centre, int range, int strength, int type) {
        this.centre = centre;
        this.range = range;
        this.strength = strength;
        this.type = type;
    }

    /**
     * The velocity after dtMs in the field: strength (px/s^2 << 12) at the centre, falling to 0 at the
     * range. A body moving at speed keeps that speed and only turns; a body at rest is left alone.
     */
    public Point pull(Point pos, Point vel, int speed, int dtMs) {
        Point v = new Point(vel.x, vel.y);
        Point d = new Point(centre.x - pos.x, centre.y - pos.y);
        int dist = d.length();
        if (speed == 0 || dist == 0 || dist >= range) {
            return v;
        }
        d.normalize();
        if (type == 1) {
            d.set(-d.x, -d.y);
        }
        d.scale((int) ((long) strength * (range - dist) / range * dtMs / 1000));
        v.add(d);
        v.normalize();
        v.scale(speed);
        return v;
    }
}
