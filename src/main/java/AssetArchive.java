import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Object3D;

/**
 * The game's resources, one per id, shipped in the jar under /r/.
 */
public final class AssetArchive {

    public final InputStream openStream(int id) throws IOException {
        // Id 1002 opens /r/1002. A missing resource throws instead of returning null.
        InputStream in = getClass().getResourceAsStream("/r/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return in;
    }

    public final Image loadImage(int id) throws IOException {
        InputStream in = openStream(id);
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    // the resource as M3G objects: an image resource gives one RGBA Image2D
    public final Object3D[] getObjects(int id) {
        try {
            return new Object3D[] {new Image2D(Image2D.RGBA, loadImage(id))};
        } catch (IOException e) {
            // Rethrown unchecked, as getObjects declares no IOException.
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
