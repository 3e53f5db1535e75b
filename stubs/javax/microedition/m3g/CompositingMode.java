// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;

    public void setBlending(int mode) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
