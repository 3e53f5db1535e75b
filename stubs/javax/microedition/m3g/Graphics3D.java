// Plain stand-in for the JSR-184 (M3G) renderer: it keeps the scene graph, draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public static final int OVERWRITE = 16;

    private static Graphics3D instance;

    private Graphics target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    // target is an lcdui Graphics; depthBuffer and hints are ignored, and the viewport starts as
    // the clip area
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        // The cast refuses an Image2D, which M3G also accepts as a target.
        this.target = (Graphics) target;
        setViewport(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    // Only fills the viewport with the background colour; no image, no depth.
    public void clear(Background background) {
        if (!background.isColorClearEnabled()) {
            return;
        }
        // With no target bound this throws NullPointerException; M3G throws IllegalStateException.
        int oldColor = target.getColor();
        target.setColor(background.getColor() & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(oldColor);
    }

    // Clears with the world's background; the scene itself is not drawn. The active camera must
    // be in the world.
    public void render(World world) {
        Node node = world.getActiveCamera();
        while (node != null && node != world) {
            node = node.getParent();
        }
        if (node == null) {
            throw new IllegalStateException("the active camera is not in the world");
        }
        clear(world.getBackground());
    }
}
