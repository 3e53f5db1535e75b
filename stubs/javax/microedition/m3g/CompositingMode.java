// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthWriteEnabled = true;
    private boolean depthTestEnabled = true;

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("bad blending mode " + mode);
        }
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public boolean isDepthWriteEnabled() {
        return depthWriteEnabled;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }
}
