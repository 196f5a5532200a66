/*
 * Wraps one MIDI player, created from /sound/15.mid at construction, and starts or stops it on
 * request. Its volume is scaled by a level that must first be set through setVolumeLevel. Calling
 * play while the level is still the default 0 only stops playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    Player player = null;
    public static int currentTrack;
    private boolean playing;
    private boolean loop;
    public int volume;
    /**
     * 99 marks no track; stop resets it to 99 and play copies the requested track here.
     */
    int savedTrack = 99;
    private int volumeLevel;

    public MusicPlayer() {
        initVolume();
        loadPlayer();
    }

    private void initVolume() {
        try {
            volume = 127;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVolumeLevel(int level) {
        this.volumeLevel = level;
    }

    /**
     * play stops the player before restarting it, so the STARTED check normally passes. The level
     * is 80 times volumeLevel, so a level of 1 gives 80, and a loop count of -1 repeats without
     * end while 1 plays once.
     */
    public synchronized void play(boolean looping, int track, int index) {
        if (volumeLevel > 0) {
            try {
                stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            playing = true;
            loop = looping;
            currentTrack = track;
            savedTrack = currentTrack;
            
            try {
                if (player != null && player.getState() != Player.STARTED) {
                    player.prefetch();
                    if (player != null) {
                        VolumeControl vc = (VolumeControl) 
                            player.getControl("VolumeControl");
                        vc.setLevel(80 * volumeLevel);
                        if (loop) {
                            player.setLoopCount(-1);
                        } else {
                            player.setLoopCount(1);
                        }
                        player.start();
                    }
                }
            } catch (MediaException e) {}
        } else {
            stop();
        }
    }

    public void stop() {
        playing = false;
        try {
            if (player != null) {
                player.stop();
            }
            savedTrack = 99;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPlayer() {
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/sound/15.mid"), "audio/midi");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
