import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * A mesh part placed under a parent node: one child group per object of the part, each placed
 * by the object's first and second values (tenths of a unit) and shown.
 */
public final class MeshInstance {
    public final Group root = new Group();

    public MeshInstance(MeshPart part, Node parent) {
        for (int i = 0; i < part.count; i++) {
            Group child = new Group();
            // A first value of 25 places the child at x 2.5.
            child.setTranslation(part.firstValues[i] / 10.0F, part.secondValues[i] / 10.0F, 0.0F);
            root.addChild(child);
        }
        ((Group) parent).addChild(root);
    }
}
