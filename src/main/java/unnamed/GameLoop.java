/*
 * Callbacks a host uses to drive a game: setup, per-frame update and render, pause and resume,
 * teardown, and key events.
 */
package unnamed;

public interface GameLoop {
    void init();
    void onResume();
    void onPause();
    void update(long currentTime);
    void render(Painter g);
    void destroy();

    void keyPressed(int keyCode, long currentTime);
    void keyReleased(int keyCode, long currentTime);

}
