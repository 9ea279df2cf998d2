/*
 * A BaseScreen fixed at 176 by 205, whatever size is passed, whose load stops all sounds first and
 * swallows any load exception.
 */
package unnamed;

public final class TextScreen extends BaseScreen {
    public TextScreen(int width, int height) {
        super(176, 205);
    }
    public final void load(String data) {
        try
        {
            GameCore.pauseSounds();
            super.load(data);
        } catch (Exception ignored) {
        }
    }
}
