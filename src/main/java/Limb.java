/** One path of a mini-game level: Bezier control points, the resampled points, and its branches to child paths. */
public final class Limb implements PointArray {
    public int[] xs;
    public int[] ys;
    public int[] segLengths;
    public int segmentCount;
    public int[] baseX;
    public int[] baseY;
    public int[] drawX;
    public int[] drawY;
    public int pointCount;
    public int length;
    public int[] kinds = new int[8];
    public int kindCount;
    public int frame;
    public int prevKind = -1;
    public boolean free = true;
    public int id;
    public int spriteId = -1;
    private Actor owner;

    public Limb(int index, Actor owner) {
        this.id = index;
        this.owner = owner;
    }

    public final void allocatePoints(int count) {
        this.pointCount = count;
        this.baseX = new int[count];
        this.baseY = new int[count];
        this.drawX = new int[count];
        this.drawY = new int[count];
    }

    public final void attachTo(int child) {
        this.kinds[this.kindCount++] = child;
    }

    public final int nextKind() {
        return this.kindCount == 0 ? -1 : this.kinds[this.frame];
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final int chainLength(Limb start) {
        int count = 1;
        for (Limb limb = start; limb.nextKind() != -1; ++count) {
            limb = this.owner.getLimb(limb.nextKind());
        }
        return count;
    }

    public final int getCapacity() {
        return this.pointCount;
    }

    public final int[] getBaseX() {
        return this.baseX;
    }

    public final int[] getBaseY() {
        return this.baseY;
    }

    public final int[] getDrawX() {
        return this.drawX;
    }

    public final int[] getDrawY() {
        return this.drawY;
    }
}
