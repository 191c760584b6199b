/*
 * Singleton that plays one MIDI resource at a time through MMAPI. play always releases the
 * previous player first, so a null path simply stops the music. stop also restores the default
 * loop count of 1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MusicPlayer {
	private static final MusicPlayer INSTANCE = new MusicPlayer();
	private Player player;
	private int loopCount = 1;
	public static MusicPlayer getInstance() {
		return INSTANCE;
	}
	private MusicPlayer() {
	}
	final void play(String path, int loops) {
		this.releasePlayer();
		if (path == null) {
			return;
		}
		this.loopCount = loops;
		try {
			InputStream audioStream = this.getClass().getResourceAsStream(path);
			this.player = Manager.createPlayer(audioStream, "audio/midi");
			// Errors here are printed, not thrown; if createPlayer fails, the field stays null and
			// start below is skipped.
			this.player.realize();
			this.player.prefetch();
			this.player.setLoopCount(this.loopCount);
			audioStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		if (this.player != null) {
			try {
				this.player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
	final void stop() {
		this.releasePlayer();
		this.loopCount = 1;
	}
	private void releasePlayer() {
		if (this.player != null) {
			this.player.deallocate();
			this.player.close();
			this.player = null;
		}
	}
}
