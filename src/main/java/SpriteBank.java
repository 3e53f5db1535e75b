/*
 * Loads sprite sheets into 64 id-indexed slots and draws one frame of a sheet by clipping to that
 * frame's cell and shifting the whole image left. load must run for an id before draw shows
 * anything; an id whose load failed draws nothing and measures -1. play picks the one animated id,
 * update advances its clock by elapsed milliseconds, and drawAnimation turns that clock into a
 * frame, while any other id drawn that way shows frame 0.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheets by id. A sprite resource holds its image id, frame count and anchor (16-bit
 * little-endian each); the frames stand side by side in the image. One animation plays at a time.
 */
public final class SpriteBank {
    private static final int FRAME_TIME = 100; // ms an animation frame shows

    private final Image[] images = new Image[64];
    private final int[] frames = new int[64];
    private final int[] anchors = new int[64];
    private int animId = -1;
    private boolean animLoop;
    private boolean animBackwards;
    private long animTime;

    public final void load(AssetArchive archive, int id) {
        try {
            InputStream in = archive.openStream(id);
            // Each field is two bytes, low byte first: bytes 0x05 then 0x01 give 261.
            int imageId = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            frames[id] = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            anchors[id] = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            in.close();
            images[id] = archive.loadImage(imageId);
        } catch (IOException e) {
            // A failed load empties the image slot so that draw skips the id.
            images[id] = null;
        }
    }

    // -1 when the sprite is not loaded
    public final int getWidth(int id, int frame) {
        return images[id] == null ? -1 : images[id].getWidth() / frames[id];
    }

    public final int getHeight(int id, int frame) {
        return images[id] == null ? -1 : images[id].getHeight();
    }

    public final void draw(Graphics g, int id, int frame, int x, int y) {
        Image image = images[id];
        if (image == null) {
            return;
        }
        int w = getWidth(id, frame);
        int h = image.getHeight();
        int anchor = anchors[id];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // With a 120-pixel sheet of 4 frames w is 30, and frame 2 places the image at x - 60, so
        // only its columns 60 to 89 fall inside the clip.
        g.drawImage(image, x - w * (frame % frames[id]), y, Graphics.TOP | Graphics.LEFT);
        // The caller's clip is put back so that later drawing is not cut to this frame.
        g.setClip(cx, cy, cw, ch);
    }

    public final void play(int id, boolean loop, boolean backwards) {
        animId = id;
        animLoop = loop;
        animBackwards = backwards;
        animTime = 0;
    }

    // the frame the animation of id shows now; a finished one holds its last frame
    private int currentFrame(int id) {
        if (id != animId || frames[id] == 0) {
            return 0;
        }
        // With animTime 350 this is frame 3; with 3 frames a loop shows 0, a single run holds 2,
        // and backwards turns that 2 into 0.
        int frame = (int) (animTime / FRAME_TIME);
        frame = animLoop ? frame % frames[id] : Math.min(frame, frames[id] - 1);
        return animBackwards ? frames[id] - 1 - frame : frame;
    }

    public final void drawAnimation(Graphics g, int id, int x, int y) {
        draw(g, id, currentFrame(id), x, y);
    }

    public final void update(long dt) {
        if (animId >= 0) {
            animTime += dt;
        }
    }

    public final void reset() {
        animId = -1;
        animTime = 0;
    }
}
