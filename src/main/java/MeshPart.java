/**
 * One mesh part of the car scene data: parallel per-object arrays that SceneDataLoader fills.
 */
public final class MeshPart {
    public final int count;
    public String[] names;
    public short[] ids;
    public short[] firstValues;
    public short[] secondValues;
    public short[][] pairKeys;
    public short[][] pairValues;

    /**
     * MeshInstance reads firstValues and secondValues for indices 0 to count - 1.
     */
    public MeshPart(short count) {
        this.count = count;
    }
}
