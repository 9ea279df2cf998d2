/*
 * Plays sounds through the MIDP media API. The constructor checks whether "audio/x-wav" is
 * supported, createPlayer picks a content type from the data's first byte, and prefetch, start and
 * stop drive the Player returned by the base class's getPlayer. Media exceptions are caught and
 * ignored, and currentId is -1 when nothing has been started.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SoundManager {
    SoundPlayer() {
        String[] contentTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < contentTypes.length; i++) {
            if (contentTypes[i].equals("audio/x-wav")) {
                wavSupported = true;
                return;
            }
        }
    }

    /**
     * First byte '#' selects AMR, 'M' MIDI and 'R' WAV, using the x-wav type when the device
     * listed it. Any other first byte gives null, as does a failure to create the player. An empty
     * array throws, because byte 0 is read outside the try.
     */
    protected final Object createPlayer(byte[] soundData) {
        String param = null;
        switch (soundData[0]) {
            case 35:  // #
                param = "audio/amr";
                break;
            case 77:  // M
                param = "audio/midi";
                break;
            case 82:  // R
                if (wavSupported) {
                    param = "audio/x-wav";
                    break;
                }
                param = "audio/wav";
                break;
        }
        if (param == null) {
            return null;
        } else {
            Player player = null;
            try {
                ByteArrayInputStream soundDataStream;
                player = Manager.createPlayer(soundDataStream = new ByteArrayInputStream(soundData), param);
                soundDataStream.close();
            } catch (Exception ignored) {
            }
            return player;
        }
    }

    public final void prefetch(int soundId) {
        super.prefetch(soundId);
        try {
            Player player = (Player) getPlayer();
            try {
                player.prefetch();
            } catch (Exception ignored) {
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Loop count and rewind are set first so each start plays from the beginning; if they fail,
     * the start is still tried. currentId changes only when start and the volume call both
     * complete.
     */
    protected final void startPlayer(int soundId) {
        Object player;
        if ((player = getPlayer()) == null) {
            return;
        }

        try {
            ((Player) player).setLoopCount(loopCount);
            ((Player) player).setMediaTime(0);
        } catch (Exception ignored) {
        }

        try {
            ((Player) player).start();
            ((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(getVolume());
            currentId = soundId;
        } catch (Exception ignored) {
        }
    }

    /**
     * States 400 and 300 are Player.STARTED and PREFETCHED. Stopping a started player leaves it
     * prefetched, so the second check deallocates it too before it is closed and dropped. An
     * exception leaves currentId unchanged.
     */
    protected final void stopPlayer(int soundId) {
        if (currentId == -1) {
            return;
        }
        Player player;
        if ((player = (Player) getPlayer()) == null) {
            return;
        }
        try {
            if (player.getState() == 400) {
                player.stop();
            }

            if (player.getState() == 300) {
                player.deallocate();
            }

            player.close();
            this.player = null;
        } catch (Exception ignored) {
            return;
        }
        currentId = -1;
    }

    public final void vibrate(int ms) {
        Display.getDisplay(ImageUtil.midlet).vibrate(ms);
    }

    /**
     * True only while the player reports STARTED.
     */
    protected final boolean isPlaying() {
        if (currentId == -1) {
            return false;
        }
        return ((Player)getPlayer()).getState() == 400;
    }
}
