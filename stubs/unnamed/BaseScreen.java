package unnamed;

/**
 * Stand-in for the More Games panel, a cross-promotion service that is not rebuilt here. It is
 * ready when /moregames data was given, shows a plain panel while open, closes on the left soft
 * key, and on fire or the right soft key hands the address in the data to the MIDlet's
 * platformRequest through load.
 */
public class BaseScreen {
    private byte[] data;
    private boolean open;

    public BaseScreen(int width, int height) {
    }

    public void setItems(Object[] fonts) {
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isReady() {
        return data != null && data.length > 0;
    }

    public void show(String origin) {
        open = isReady();
    }

    // True while the panel is open.
    public boolean isComplete() {
        return open;
    }

    public void advance() {
    }

    public void draw(Painter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, 176, 205);
    }

    public void handleKey(int keyMask) {
        if ((keyMask & 0x20) != 0) {
            open = false;
        } else if ((keyMask & 0x50) != 0) {
            try {
                load(new String(data).trim());
            } catch (Exception ignored) {
            }
        }
    }

    public void load(String address) throws Exception {
        ImageUtil.midlet.platformRequest(address);
    }
}
