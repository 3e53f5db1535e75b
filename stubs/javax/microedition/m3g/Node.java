// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;

    public void setRenderingEnable(boolean enable) {
    }

    public Node getParent() {
        return parent;
    }
}
