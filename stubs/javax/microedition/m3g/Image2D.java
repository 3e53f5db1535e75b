// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    // image is a javax.microedition.lcdui.Image
    public Image2D(int format, Object image) {
    }
}
