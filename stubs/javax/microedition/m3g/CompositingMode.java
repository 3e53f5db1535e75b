// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68; // REPLACE
    private boolean depthWriteEnabled = true;
    private boolean depthTestEnabled = true;

    public void setBlending(int mode) {
        if (mode < 64 || mode > 68) { // ALPHA to REPLACE
            throw new IllegalArgumentException("bad blending mode " + mode);
        }
        blending = mode;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }
}
