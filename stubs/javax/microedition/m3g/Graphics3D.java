// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    // depthBuffer and hints are accepted and ignored; the viewport starts as the
    // Graphics clip area, or the whole Image.
    public synchronized void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            setViewportRaw(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        } else if (target instanceof Image) {
            Image img = (Image) target;
            setViewportRaw(0, 0, img.getWidth(), img.getHeight());
        } else {
            throw new IllegalArgumentException("target must be an lcdui Graphics or Image");
        }
        this.target = target;
    }

    public synchronized void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        setViewportRaw(x, y, width, height);
    }

    private void setViewportRaw(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    // Only fills the viewport with the background colour (null = black); no image, no depth.
    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (!(target instanceof Graphics)) {
            return;
        }
        int color = 0;
        if (background != null) {
            if (!background.isColorClearEnabled()) {
                return;
            }
            color = background.getColor();
        }
        Graphics g = (Graphics) target;
        int oldColor = g.getColor();
        g.setColor(color & 0xFFFFFF);
        g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        g.setColor(oldColor);
    }

    // Clears with the world's background; the scene itself is not drawn.
    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (world.getActiveCamera() == null) {
            throw new IllegalStateException("world has no active camera");
        }
        clear(world.getBackground());
    }
}
