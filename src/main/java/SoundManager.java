/*
 * Loads nine MP3 effects and a looping MIDI theme as prefetched Players and plays them while
 * enabled is set. load has to run before release, which walks the effect array that load creates.
 * Load failures are printed and leave the affected Player null, which the play methods skip.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
	private OlsenBanden game;

	private Player[] effectPlayers;

	public boolean enabled;
	private Player musicPlayer;

	/**
	 * playEffect indexes this order, e.g. 5 plays "/step.mp3".
	 */
	private static final String[] soundFiles = { "/bang.mp3", "/beep.mp3", "/get-put.mp3", "/open-close.mp3",
			"/shoot.mp3", "/step.mp3", "/splash.mp3", "/gurgle.mp3", "/illegal-action.mp3" };

	private int currentEffect;

	public SoundManager(OlsenBanden g) {
		this.game = g;
		this.enabled = true;
	}

	public final void load() {
		System.gc();
		this.effectPlayers = new Player[soundFiles.length];

		loadEffects();
		loadTheme();

		System.gc();
	}

	private void loadTheme() {
		InputStream is = this.getClass().getResourceAsStream("/theme.mid");

		try {
			this.musicPlayer = Manager.createPlayer(is, "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.prefetch();
			// A loop count of -1 repeats the theme until it is stopped.
			this.musicPlayer.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		is = null;
	}

	private void loadEffects() {
		InputStream is;

		// One try covers the whole loop, so a failure leaves that effect and every lower index
		// still null.
		try {
			for (int i = soundFiles.length - 1; i >= 0; --i) {
				is = this.getClass().getResourceAsStream(soundFiles[i]);

				this.effectPlayers[i] = Manager.createPlayer(is, "audio/mpeg");
				this.effectPlayers[i].realize();
				this.effectPlayers[i].prefetch();

				is = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void playMusic() {
		if (this.enabled && this.musicPlayer != null) {
			try {
				this.musicPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void stopMusic() {
		// The theme is stopped only while the player is still open.
		if ((this.musicPlayer != null) && (this.musicPlayer.getState() != Player.CLOSED)) {
			try {
				this.musicPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void release() {
		// Each Player is deallocated, then closed, skipping nulls.
		releasePlayer(this.musicPlayer);

		for (int i = 0; i < this.effectPlayers.length; i++) {
			releasePlayer(this.effectPlayers[i]);
		}
	}

	private void releasePlayer(Player p) {
		if (p != null) {
			try {
				p.deallocate();
				p.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void playEffect(int sfx) {
		if (!this.enabled) {
			return;
		}

		try {
			// A bad index throws, and the catch below prints it.
			if (this.effectPlayers[sfx] != null) {
				this.effectPlayers[sfx].start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Recorded even when the effect failed to start.
		this.currentEffect = sfx;
	}
}
