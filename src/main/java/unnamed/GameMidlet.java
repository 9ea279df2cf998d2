package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.ea.sdk.SDKMIDlet;

/**
 * The MIDlet the host starts. It shows one full-screen canvas and runs the game's loop on its own
 * thread: init once, then an update every 50 ms of real time, each followed by a repaint, and
 * neither while the MIDlet is paused. Key codes become the raw key bits GameCore reads.
 */
public final class GameMidlet extends SDKMIDlet implements Runnable {
    private GameWrapper game;
    private Screen screen;
    private volatile boolean running;
    private volatile boolean paused;

    protected void startApp() {
        // startApp runs again on resume and from showNotify. Only the first call builds the game
        // and starts the loop thread.
        if (game == null) {
            ImageUtil.midlet = this;
            game = new GameWrapper(this);
            screen = new Screen();
            Display.getDisplay(this).setCurrent(screen);
            running = true;
            new Thread(this).start();
        } else if (paused) {
            paused = false;
            // Every call into game holds its lock, so the loop thread, paint and key events never
            // run game code at the same time.
            synchronized (game) {
                game.onResume();
            }
        }
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Only the first destroy reaches game.destroy. The loop ends after its current step.
        if (running) {
            running = false;
            synchronized (game) {
                game.destroy();
            }
        }
    }

    private void pause() {
        // pauseApp and hideNotify both come here, and the flag keeps onPause to one call per
        // pause.
        if (!paused) {
            paused = true;
            synchronized (game) {
                game.onPause();
            }
        }
    }

    public void run() {
        synchronized (game) {
            game.init();
        }
        long next = System.currentTimeMillis();
        while (running) {
            if (!paused) {
                synchronized (game) {
                    game.update(System.currentTimeMillis());
                }
                // destroyApp may have cleared running during update, and then there is no repaint.
                if (running) {
                    screen.repaint();
                    screen.serviceRepaints();
                }
            }
            // Steps are timed from the loop's start, not from each wake-up, so a late wake does
            // not shift later frames.
            next += 50;
            long wait = next - System.currentTimeMillis();
            if (wait < 0) {
                // On an overrun, next moves up to now: missed frames are dropped, not caught up in
                // a burst, and the sleep is 0.
                next -= wait;
                wait = 0;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Raw key bits: up 0x1, down 0x2, left 0x4, right 0x8, fire 0x10, left soft key 0x20, right
     * soft key 0x40, digit n 0x80 << n, * 0x20000 and # 0x40000. 0 for any other key.
     */
    static int keyBits(Canvas canvas, int keyCode) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so '5' gives 0x80 << 5 = 0x1000.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 0x80 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 0x20000;
            case Canvas.KEY_POUND:
                return 0x40000;
            // -6 and -7 are taken as the left and right soft keys. They are checked before
            // getGameAction can map them.
            case -6:
                return 0x20;
            case -7:
                return 0x40;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 0x1;
            case Canvas.DOWN:
                return 0x2;
            case Canvas.LEFT:
                return 0x4;
            case Canvas.RIGHT:
                return 0x8;
            case Canvas.FIRE:
                return 0x10;
        }
        return 0;
    }

    private final class Screen extends Canvas {
        private final Painter painter = new Painter();

        Screen() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            synchronized (game) {
                // Nothing is drawn once destroyApp has run.
                if (running) {
                    painter.setGraphics(g);
                    game.render(painter);
                }
            }
        }

        protected void keyPressed(int keyCode) {
            int bits = keyBits(this, keyCode);
            if (bits != 0) {
                synchronized (game) {
                    game.keyPressed(bits, System.currentTimeMillis());
                }
            }
        }

        protected void keyReleased(int keyCode) {
            int bits = keyBits(this, keyCode);
            if (bits != 0) {
                synchronized (game) {
                    game.keyReleased(bits, System.currentTimeMillis());
                }
            }
        }

        protected void hideNotify() {
            // Hiding the canvas pauses the game just like pauseApp.
            pause();
        }

        protected void showNotify() {
            // Showing the canvas again resumes a paused game through startApp.
            startApp();
        }
    }
}
