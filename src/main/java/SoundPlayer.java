/*
 * Plays one MIDI track at a time through a single MMAPI Player, choosing among requests by
 * priority. loadTracks() reads the resources /s0.mid to /s9.mid into memory and prefetches track
 * 8. playSound() only records the highest-priority request since the last playPending().
 * playPending() then starts that track when it outranks the playing one or the player is not
 * started. Every public method except the constructor returns at once when canvas.soundSupport is
 * false.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    /**
     * Priority for each track number; a higher value wins both among pending requests and against
     * the playing track.
     */
    byte[] priorities = {
        4, 3, 2, 2, 3, 3, 5, 4, 3, 4
    };
    private Player player;
    ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[10];
    private int playingPriority = 0;
    private int pendingPriority = 0;
    /**
     * currentTrack is the last track started and loadedTrack the one the player holds; -1 means
     * none.
     */
    int currentTrack = -1;
    private int pendingTrack = -1;
    public int loadedTrack = -1;
    GameCanvas canvas;

    public final void stopSound() {
        if (!canvas.soundSupport) {
            return;
        }
        // Stopping clears the pending request but keeps playingPriority. Since the player is then
        // not STARTED, the next playPending() accepts any pending track.
        if (currentTrack != -1 && player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                pendingTrack = -1;
                pendingPriority = 0;
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public final void playSound(int track) {
        if (!canvas.soundSupport) {
            return;
        }
        if (!GameCanvas.soundFlag) {
            return;
        }
        // A request whose priority does not exceed the pending one is dropped. Example: track 2
        // (priority 2) after track 0 (priority 4) is ignored.
        if (priorities[track] > pendingPriority) {
            pendingTrack = track;
            pendingPriority = priorities[track];
        }
    }

    public final void playPending() {
        if (!canvas.soundSupport) {
            return;
        }
        if (!GameCanvas.soundFlag) {
            return;
        }
        if (pendingTrack != -1 && (pendingPriority > playingPriority || player == null || player.getState() != Player.STARTED)) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception ex) {
                System.out.println(" in stop play sound :" + ex);
            }
            try {
                // A track already held by the player is restarted without reloading. Otherwise the
                // old player is closed and a new one is built from the track's stream, which is
                // first reset to its start.
                if (pendingTrack != loadedTrack) {
                    if (player != null) {
                        player.close();
                    }
                    player = null;
                    System.gc();
                    midiStreams[pendingTrack].reset();
                    player = Manager.createPlayer(
                            midiStreams[pendingTrack], "audio/midi");
                    player.realize();
                    player.prefetch();
                }
                player.start();
                currentTrack = pendingTrack;
                loadedTrack = pendingTrack;
                playingPriority = pendingPriority;
            } catch (Exception ex) {
            }
        }
        // The request is cleared whether or not it was played.
        pendingTrack = -1;
        pendingPriority = 0;
    }

    public final void loadTracks() {
        if (!canvas.soundSupport) {
            return;
        }
        try {
            // Each track is read into a 4000-byte buffer until end of stream or a full buffer,
            // then copied into an array of the exact length.
            byte[] buf = new byte[4000];
            for (int i = 0; i < 10; i++) {
                int total = 0;
                String path = "/s" + i + ".mid";
                InputStream is = path.getClass()
                        .getResourceAsStream(path);
                int bytesRead;
                do {
                    if ((bytesRead =
                            is.read(buf, total, buf.length - total)) != -1) {
                        total += bytesRead;
                    }
                } while (bytesRead != -1 && total < buf.length);
                byte[] trimmed = new byte[total];
                System.arraycopy(buf, 0, trimmed, 0, total);
                midiStreams[i] = new ByteArrayInputStream(trimmed);
                is.close();
            }
        } catch (Exception ex) {
        }
        try {
            // Track 8 is prepared up front, so playPending() can start it without building a
            // player.
            player = Manager.createPlayer(midiStreams[8], "audio/midi");
            midiStreams[8].reset();
            player.realize();
            player.prefetch();
            loadedTrack = 8;
            playingPriority = priorities[8];
        } catch (Exception ex) {
        }
        System.gc();
    }

    public SoundPlayer(GameCanvas canvas) {
        this.canvas = canvas;
    }
}
