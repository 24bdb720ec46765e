/** Points that Actor rotates about the level pivot: source points in, rotated points out (20.12 fixed point). */
public interface PointArray {
    int getCapacity();

    int[] getBaseX();

    int[] getBaseY();

    int[] getDrawX();

    int[] getDrawY();
}
