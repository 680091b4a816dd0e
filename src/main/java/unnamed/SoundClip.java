package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One clip and its player. A clip the phone can't play leaves player null; callers reach it
 * inside their own try.
 */
public final class SoundClip {
	public Player player;

	/**
	 * The game's MIDI clips, "/" + name + ".mid".
	 */
	public SoundClip(String name) {
		this("/" + name + ".mid", 0, "audio/midi");
	}

	public SoundClip(String path, int unused, String mimeType) {
		try {
			InputStream in = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, mimeType);
		} catch (Exception e) {
			System.out.println("SoundClip " + path + ": " + e);
		}
	}

	public final void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}
}
