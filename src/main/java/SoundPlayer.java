/*
 * Plays one sound at a time from a fixed list of resources under /bin/, keeping a single Mobile
 * Media API Player. play creates, prefetches and starts a new player whenever the index differs
 * from the current one, then closes the old player. Repeating the current index just starts the
 * existing player again. pause stops a running player and records what was stopped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer {
	private static final String[] soundFiles = new String[] { "menu.mid", "machinegun.amr", "handgun.amr", "boom2.amr" };
	
	public static int currentSound, currentLoops;
	public static int stoppedSound, stoppedLoops;
	
	private static Player current_player;
	
	private static final String[][] mimeTypes = new String[][]{ { "mid", "audio/midi" }, { "amr", "audio/amr" }, { "wav", "audio/x-wav" }, { "aac", "audio/3gp" } };
    
	private static final int soundCount = soundFiles.length;
	    
    public SoundPlayer() {
        currentSound = -1;
    }

    /**
     * Scans the table from its end for a matching file suffix, so boom2.amr gives audio/amr.
     * Returns null when nothing matches.
     */
    private static String mimeTypeFor(String soundFile) {
        for (int i = mimeTypes.length; --i >= 0;) {
            if (soundFile.endsWith(mimeTypes[i][0])) {
                return mimeTypes[i][1];
            }
        }
        return null;
    }
	
    private static Player createPlayer(int idx) throws Exception {
		InputStream inputstream = "".getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(soundFiles[idx]).toString());
		Player player = Manager.createPlayer(inputstream, mimeTypeFor(soundFiles[idx]));
		// Realizing and prefetching here acquire the media resources before start is called.
		player.realize();
		player.prefetch();
		return player;
	}
	
	private static boolean isPersistent(int idx) {
        return false;
	}
	
	public static final void play(int idx) {
		play(idx, 1);
	}

	public static final void play(int idx, int count) {
		if (!MainCanvas.soundOn) {
			return;
		}
		// With four files, only indexes 0 to 3 are played; anything else is ignored.
		if (idx < 0 || idx > soundCount - 1) {
			return;
		}
		if (current_player != null && !isPersistent(idx) && isPersistent(currentSound)) {
			return;
		}
		try	{
			if (idx != currentSound) {
				// Only a running player needs stopping.
				if (current_player != null && current_player.getState() == Player.STARTED) {
					current_player.stop();
				}
				// If creation throws, the old player stays current but stopped, and currentSound
				// is unchanged.
				Player player = createPlayer(idx);
				// The old player is closed once the new one exists, which frees its stream and audio.
				if (current_player != null) {
					current_player.close();
				}
				current_player = player;
				currentSound = idx;
                currentLoops = count;
				current_player.addPlayerListener(new PlayerListener()	{
					public final void playerUpdate(Player player, String s, Object obj)	{
						// On a stop event, the current record is cleared only for a resumable
						// sound.
						if (s.equals("stopped")) {
							if (isResumable(currentSound)) {
                                currentLoops = currentSound = -1;
							}
						}
					}
				});
				// A count of 1 plays once; the Mobile Media API treats -1 as looping indefinitely.
				current_player.setLoopCount(count);
			}
			current_player.start();
		}
		catch (Exception exception)	{
			exception.printStackTrace();
		}
	}
	
	public static final void pause() {
		try {
			if (current_player != null && current_player.getState() == Player.STARTED) {
				int curPlayedSound = currentSound;
				int curLoopCount = currentLoops;
				current_player.stop();
				// Only a persistent sound is remembered for resuming; otherwise both stopped
				// fields become -1.
				if (isPersistent(curPlayedSound)) {
                    stoppedSound = curPlayedSound;
                    stoppedLoops = curLoopCount;
				} else {
                    stoppedSound = -1;
                    stoppedLoops = -1;
                }
			}
			return;
		}
		catch (Exception exception)	{
			exception.printStackTrace();
		}
	}
	
	public static final boolean isResumable(int snd)	{
		return isPersistent(snd);
	}
}
