// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    /**
     * Unlike M3G, a group added to itself passes here.
     */
    public void addChild(Node child) {
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
