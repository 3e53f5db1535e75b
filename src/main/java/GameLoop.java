import javax.microedition.lcdui.Graphics;

public abstract class GameLoop implements Runnable {

    public Thread worker;
    public int state = 0;
    public int tickCount = 0;
    public long stateTime = 0L;
    public boolean running = false;
    public boolean loaded = false;
    public boolean closed = false;
    public int entryState = -1;

    public int loadProgress;

    /**
     * Each call makes a new worker thread that runs run() once; running stays false until that
     * setup has finished.
     */
    public final void start(int entry) {
        entryState = entry;
        running = false;
        worker = new Thread(this);
        worker.start();
    }

    public abstract void update();

    public abstract void onEnter();

    public abstract void onLeave();

    // draw one frame
    public abstract void render(Graphics g);

    public abstract void tick(long elapsed);

    // enter the entry state then mark running
    public final synchronized void run() {
        // Order matters: update first, then the entry state if one was given, and only then is
        // running set and onEnter called, and only while the app is active.
        update();
        if (entryState != -1) {
            setState(entryState);
        }
        running = true;
        if (AppContext.get().active) {
            onEnter();
        }
    }

    public abstract void onInput(int keys, int action);

    public abstract void setState(int next);

    public void shakeCamera() {
    }

    public void showMarker(int x, int y, int z) {
    }

    public void onVisibility(boolean visible, int reason) {
    }
}
