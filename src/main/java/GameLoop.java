import javax.microedition.lcdui.Graphics;

public abstract class GameLoop implements Runnable {

    public Thread worker;
    public int frameCount = 0;
    public int tickCount = 0;
    public long lastTime = 0L;
    public long stateTime = 0L;
    public boolean running = false;
    public boolean paused = false;
    public boolean started = false;
    public int argument = -1;

    public int stateCode;

    /**
     * Each call makes a new worker thread that runs run() once; running stays false until that
     * setup has finished.
     */
    public final void start(int state) {
        argument = state;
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

    // apply the entry argument then mark ready
    public final synchronized void run() {
        // Order matters: update first, then the entry key if one was given, and only then is
        // running set and onEnter called, and only while the app is active.
        update();
        if (argument != -1) {
            onKey(argument);
        }
        running = true;
        if (AppContext.get().active) {
            onEnter();
        }
    }

    public abstract void onPointer(int x, int y);

    public abstract void onKey(int keyCode);

    public void onPause() {
    }

    public void onEvent(int first, int second, int third) {
    }

    public void onVisibility(boolean visible, int reason) {
    }
}
