// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color; // ARGB, default 0x00000000
    private boolean colorClearEnabled = true;

    public void setColor(int ARGB) {
        color = ARGB;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClearEnabled;
    }

    public void setDepthClearEnable(boolean enable) {
    }

    /**
     * Dropped here; M3G keeps it.
     */
    public void setImage(Image2D image) {
    }
}
