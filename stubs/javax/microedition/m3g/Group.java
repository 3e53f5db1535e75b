// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        // Refuse this group itself or any of its ancestors (would make a cycle).
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child would create a cycle");
            }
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
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException();
        }
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }
}
