package game;

public final class SoundManager {

    private static int clipCount;

    private static int pendingId = -1;
    private static int playingId = -1;
    private static boolean pendingLoop = false;
    private static SoundClip[] clips;

    public static boolean isLoaded(int id) {
        return clips[id] != null;
    }

    // clips must be allocated before any clip can be loaded or played
    public static void initClips(int count) {
        clipCount = count;
        clips = new SoundClip[clipCount];
    }

    // record a clip to start on the next flushPending().
    // stops the current clip first and pre-loads the target so playback can start immediately.
    public static void queue(int id, boolean loop) {
        // Does nothing while music is off. A newer call replaces any clip still pending.
        if (!GameData.musicOn) return;
        if (playingId >= 0) stopClip(playingId);
        loadClip(id, 0, 0);
        pendingId = id;
        pendingLoop = loop;
    }

    private static boolean playClip(int id, boolean loop) {
        System.currentTimeMillis();
        // Out-of-range or unloaded ids are ignored. playingId is set even when the clip has no
        // player, and the result is always true.
        if (id >= 0 && id < clipCount && GameData.musicOn && clips[id] != null) {
            SoundClip clip = clips[id];
            if (clip.player != null) {
                try {
                    if (loop) clip.player.setLoopCount(-1);
                    clip.stopped = false;
                    clip.player.start();
                } catch (Exception e) {
                }
            }
            playingId = id;
        }
        return true;
    }

    // stop playback and clear the current id if it matches.
    public static void stopClip(int id) {
        // Clears playingId before the range check, so even an out-of-range id releases the current
        // one.
        if (id == playingId) playingId = -1;
        if (id >= 0 && id < clipCount && clips != null) {
            if (clips[id] != null) {
                clips[id].stop();
            }
        }
    }

    public static void stopAll() {
        playingId = -1;
        for (int id = 0; id < clipCount; id++) {
            stopClip(id);
        }
    }

    // starts the queued clip, then clears the slot so the clip plays only once.
    public static void flushPending() {
        if (pendingId < 0) return;
        playClip(pendingId, pendingLoop);
        pendingId = -1;
    }


    // load clip once; returns 1 if it was already loaded
    public static int loadClip(int id, int q, int o) {
        // Only the first call loads; it returns 0 and later calls return 1. An id outside
        // soundNames throws.
        String name = GameData.soundNames[id];
        if (clips[id] == null) {
            clips[id] = new SoundClip();
            clips[id].load(name);
            return 0;
        }
        return 1;
    }

    // stop every clip, close its player and free its slot.
    public static int releaseAll() {
        for (int id = 0; id < clipCount; id++) {
            if (id == playingId) playingId = -1;
            if (clips[id] != null) {
                stopClip(id);
                SoundClip clip;
                (clip = clips[id]).stop();
                // The player is closed and its slot set to null, so a later loadClip builds a
                // fresh clip.
                if (clip.player != null) {
                    clip.player.close();
                    clip.player = null;
                }
                clips[id] = null;
            }
        }
        return 0;
    }

}
