import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the current track, /<track>.mid, in a loop while CGame.soundOn is set.
 */
public final class SoundManager
{
	// the two device bytes of the /id.ent entry that checkIdent takes
	public static int profileFlags;
	public static int profileMode;
	public static int currentTrack = 0;
	Player player;

	public void play(int track) {
		currentTrack = track;
		if (player != null) {
			player.close();
			player = null;
		}
		if (!CGame.soundOn) return;
		try {
			player = Manager.createPlayer(Resources.openStream("/" + track + ".mid"), "audio/midi");
			// the canvas hears "deviceUnavailable" and restarts the track
			player.addPlayerListener(CGame.canvas);
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// a track that can't be played leaves the game silent
			player = null;
		}
	}

	/** Brings the player in line with CGame.soundOn. */
	public void update(int n) {
		if (player == null) return;
		try {
			if (CGame.soundOn) {
				player.start();
			} else {
				player.stop();
			}
		} catch (Exception e) {
		}
	}
}
