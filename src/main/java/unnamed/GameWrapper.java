/*
 * Forwards every GameLoop call to a GameCore. The no-argument constructor leaves game null, so
 * game must be assigned before any call.
 */
package unnamed;

public class GameWrapper implements GameLoop {
    public GameCore game;

    public GameWrapper() {
    }

    /**
     * Building the GameCore here also replaces the static midlet and sound manager that all
     * GameCore code shares.
     */
    public GameWrapper(GameMidlet midlet) {
        game = new GameCore(midlet);
    }

    public void init() {
        game.init();
    }

    public void update(long currentTime) {
        game.update(currentTime);
    }

    public void render(Painter g) {
        game.render(g);
    }

    public void onPause() {
        game.onPause();
    }

    public void onResume() {
        game.onResume();
    }

    public void destroy() {
        game.destroy();
    }

    public void keyPressed(int keyCode, long currentTime) {
        game.keyPressed(keyCode, currentTime);
    }

    public void keyReleased(int keyCode, long currentTime) {
        game.keyReleased(keyCode, currentTime);
    }
}
