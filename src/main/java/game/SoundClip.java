package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** One sound: a player for the resource /NAME.mid, made ready to start. */
public final class SoundClip {
    public Player player;
    public boolean stopped = true;

    public void load(String name) {
        try {
            player = Manager.createPlayer(Input.openResource("/" + name + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Stops and rewinds, so that the clip can be started again. */
    public void stop() {
        stopped = true;
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0);
            } catch (Exception e) {
            }
        }
    }
}
