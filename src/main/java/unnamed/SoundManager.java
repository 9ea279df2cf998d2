package unnamed;

/**
 * Keeps the sound data of each id and plays one sound at a time through the player that the
 * subclass builds. Ids are played with the loop count set by setLoopCount: -1 loops for ever, 1
 * plays once.
 */
abstract class SoundManager {
    boolean wavSupported;
    Object player;
    int currentId = -1;
    int loopCount = 1;

    private ResourceSource source;
    /**
     * Ids run from 0 to 19, and a larger id throws.
     */
    private final byte[][] sounds = new byte[20][];
    private int selectedId = -1;
    private int playerId = -1;
    private boolean enabled = true;

    static SoundManager create() {
        return new SoundPlayer();
    }

    public void attach(ResourceSource source) {
        this.source = source;
    }

    /**
     * Fetches the data of id from the source, so that getPlayer can build its player.
     */
    public void prefetch(int id) {
        // attach must have set source first.
        sounds[id] = source.loadBytes(id);
        selectedId = id;
    }

    public void setLoopCount(int loops) {
        loopCount = loops;
    }

    /**
     * Plays id from the start, stopping whatever played before. A sound that is already playing
     * goes on.
     */
    public void play(int id) {
        // Nothing changes when sounds are off, when id was never prefetched, or when id is still
        // playing.
        if (!enabled || sounds[id] == null || currentId == id && isPlaying()) {
            return;
        }
        stopAll();
        // Selected before startPlayer, so getPlayer builds or returns the player of id.
        selectedId = id;
        startPlayer(id);
    }

    public void release(int id) {
        if (currentId == id) {
            stopAll();
        }
    }

    public void stopAll() {
        if (currentId != -1) {
            // selectedId is pointed at the playing sound before stopPlayer, so getPlayer then
            // returns that sound's player rather than another.
            selectedId = currentId;
            stopPlayer(currentId);
        }
    }

    /**
     * true lets sounds play, false stops the current one and keeps the rest silent.
     */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }

    public void vibrate(int ms) {
    }

    /**
     * The player of the selected id, built anew when the last one was closed or made for another
     * id.
     */
    Object getPlayer() {
        if (player == null || playerId != selectedId) {
            // A sound with no data gives a null player.
            player = selectedId < 0 || sounds[selectedId] == null ? null : createPlayer(sounds[selectedId]);
            playerId = selectedId;
        }
        return player;
    }

    int getVolume() {
        return 100;
    }

    protected abstract Object createPlayer(byte[] soundData);

    protected abstract void startPlayer(int soundId);

    protected abstract void stopPlayer(int soundId);

    protected abstract boolean isPlaying();
}
