// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final int format;
    private final Image image;

    // image must be a javax.microedition.lcdui.Image.
    public Image2D(int format, Object image) {
        if (format < 96 || format > RGBA) { // ALPHA to RGBA
            throw new IllegalArgumentException("bad format " + format);
        }
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("not an lcdui Image");
        }
        this.format = format;
        this.image = (Image) image;
    }
}
