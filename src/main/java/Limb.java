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
    /**
     * Fixed room for 8 child limb ids; childCount tells how many slots are filled.
     */
    public int[] children = new int[8];
    public int childCount;
    /**
     * An index into children, not a limb id; selectedChild maps it to the id.
     */
    public int selected;
    public int parent = -1;
    public boolean root = true;
    public int id;
    public int spriteId = -1;
    private Actor owner;

    public Limb(int index, Actor owner) {
        this.id = index;
        this.owner = owner;
    }

    /**
     * Replaces all four point arrays with new zeroed arrays of count entries; pointCount is what
     * getCapacity then reports.
     */
    public final void allocatePoints(int count) {
        this.pointCount = count;
        this.baseX = new int[count];
        this.baseY = new int[count];
        this.drawX = new int[count];
        this.drawY = new int[count];
    }

    public final void attachTo(int child) {
        this.children[this.childCount++] = child;
    }

    public final int selectedChild() {
        // -1 marks a leaf, which is what stops chainLength's walk.
        return this.childCount == 0 ? -1 : this.children[this.selected];
    }

    public final void select(int selected) {
        this.selected = selected;
    }

    /**
     * Walks from start, not from this limb, following each selected child via the owner's getLimb.
     * For example, start selects limb 3 and limb 3 has no children, so the count is 2.
     */
    public final int chainLength(Limb start) {
        int count = 1;
        for (Limb limb = start; limb.selectedChild() != -1; ++count) {
            limb = this.owner.getLimb(limb.selectedChild());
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
