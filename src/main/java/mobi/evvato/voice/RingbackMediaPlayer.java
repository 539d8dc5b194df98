/*
 * Plays a looping ringback tone on the voice-call stream. The constructor first copies the bundled
 * asset to a file on external storage, then prepares the player from that file at volume 0.35.
 * play and stop toggle playback, and stop prepares again so play can restart. Volume steps move
 * musicPlayerCount between 0 and 7.
 */
package mobi.evvato.voice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * must be used only for ringback sound
 */

class RingbackMediaPlayer {

	protected MediaPlayer player = new MediaPlayer();

	protected boolean isPlaying;

	protected int musicPlayerCount;

	private String RINGBACK_NAME_0 = "/ringback0.mp3";
	private String RINGBACK_FILE_NAME = "sender_sip_ringback0.mp3";

	/**
	 * Folder on external storage that holds the copied sound file; RingtoneMediaPLayer declares
	 * the same path.
	 */
	public static final String RINGBACK_STRING = Environment.getExternalStorageDirectory().getAbsoluteFile().getPath()
			+ "/.sender";

	RingbackMediaPlayer(Context context) {
		_testPrepareAudio(context);
		player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		try {
			player.setDataSource(RINGBACK_STRING + RINGBACK_NAME_0);
			player.prepare();
			player.setLooping(true);
			setVolume(0.35f);
		} catch (IOException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		} catch (IllegalStateException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		}
	}

	/**
	 * Copies the bundled asset to the external-storage path the constructor reads; the constructor
	 * runs it first.
	 */
	boolean _testPrepareAudio(Context context) {
		boolean ret = false;
		AssetManager assets = context.getAssets();
		File dir = new File(RINGBACK_STRING);
		dir.mkdirs();
		File file = new File(RINGBACK_STRING + RINGBACK_NAME_0);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ioException) {
				App.getInstance().showToast("track not prepared: " + ioException.getMessage());
			}
		}
		try {
			InputStream stream = assets.open(RINGBACK_FILE_NAME);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
			// Reads the asset in 1024-byte chunks into memory, then writes it over the file in one
			// go, so any existing copy is replaced on each run.
			for (int readed = -1; (readed = stream.read(array)) != -1;) {
				buffer.write(array, 0, readed);
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(buffer.toByteArray());
			out.close();
			buffer.close();
			stream.close();
			ret = true;
		} catch (IOException ioException) {
			App.getInstance().showToast("track not prepared: " + ioException.getMessage());
		}

		return ret;
	}

	void setVolume(float volume) {
		try {
			if (player != null)
				player.setVolume(volume, volume);
		} catch (IllegalStateException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		}
	}

	/**
	 * Adds one of seven steps, capped at 7; for example, going from 3 to 4 sets 4/7, about 0.57.
	 * The count starts at 0, so the first step after construction gives 1/7, about 0.14, which is
	 * below the starting 0.35.
	 */
	void addVolumeUnit() {
		musicPlayerCount++;
		if (musicPlayerCount > 7)
			musicPlayerCount = 7;
		player.setVolume((float) musicPlayerCount / 7f, (float) musicPlayerCount / 7f);
	}

	void remVolumeUnit() {
		musicPlayerCount--;
		if (musicPlayerCount < 0)
			musicPlayerCount = 0;
		setVolume((float) musicPlayerCount / 7f);
	}

	/**
	 * isPlaying blocks a second start while the tone is already playing.
	 */
	void play() {
		if (!isPlaying)
			try {
				player.start();
				isPlaying = true;
			} catch (IllegalStateException exc) {
				App.log(exc.getMessage() == null ? "" : exc.getMessage());
			}
	}

	void stop() {
		try {
			player.stop();
			isPlaying = false;
			// A stopped player starts again only once prepared.
			player.prepare();
		} catch (IOException | IllegalStateException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		}

	}

	/**
	 * Releases the player. Nothing here builds a new one, so the object cannot play after this
	 * call.
	 */
	void destroy() {
		player.release();
	}

}
