// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Image image;

    // image must be a javax.microedition.lcdui.Image.
    public Image2D(int format, Object image) {
        if (format < ALPHA || format > RGBA) {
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

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
