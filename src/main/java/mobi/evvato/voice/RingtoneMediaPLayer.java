/*
 * Single shared player for the incoming ringtone, created once through getInstance with the
 * AudioManager it uses for stream volumes. Each play builds a fresh looping MediaPlayer from the
 * file on external storage. stop releases that player and sets it to null, which is why the other
 * methods check for null. Volume steps scale the player by the ring stream's maximum and also move
 * the system music stream.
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
 * For playing ringing sounds.
 *
 */
class RingtoneMediaPLayer {

	private static RingtoneMediaPLayer instance;

	protected MediaPlayer player;

	protected boolean isPlaying;

	protected int musicPlayerCount;

	private String RINGTONE_NAME_0 = "/titania.ogg";
	private String RINGTONE_FILE_NAME = "titania.ogg";

	public static final String RINGBACK_STRING = Environment.getExternalStorageDirectory().getAbsoluteFile().getPath()
			+ "/.sender";
	private AudioManager am;

	/**
	 * Only the first call's AudioManager is kept; later calls return the same object and ignore
	 * their argument.
	 */
	public static RingtoneMediaPLayer getInstance(AudioManager am) {
		App.log(" media player", "init(AudioManager)");
		if (instance == null)
			instance = new RingtoneMediaPLayer(am);

		return instance;
	}

	@SuppressWarnings("unused")
	synchronized boolean _testPrepareAudio(Context context) {
		boolean ret = false;
		AssetManager assets = context.getAssets();
		File dir = new File(RINGBACK_STRING);
		dir.mkdirs();
		File file = new File(RINGBACK_STRING + RINGTONE_NAME_0);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ioException) {
				App.getInstance().showToast("track not prepared: " + ioException.getMessage());
			}
		}
		try {
			InputStream stream = assets.open(RINGTONE_FILE_NAME);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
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

	synchronized void setVolume(float volume) {
		App.log(" media player", "setVolume(float)");
		if (player != null)
			player.setVolume(volume, volume);
	}

	synchronized void addVolumeUnit() {
		App.log(" media player", "addVolumeUnit()");
		musicPlayerCount++;
		// Caps the count at the ring stream's maximum; for example, with a maximum of 7 and count
		// 3, the player volume becomes 3/7, about 0.43. The count starts at 0 whatever volume play
		// set. The system music stream is also raised one step, with its volume panel shown.
		if (musicPlayerCount > am.getStreamMaxVolume(AudioManager.STREAM_RING))
			musicPlayerCount = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		if (player != null)
			player.setVolume((float) (musicPlayerCount) / (float) am.getStreamMaxVolume(AudioManager.STREAM_RING),
					(float) (musicPlayerCount) / (float) am.getStreamMaxVolume(AudioManager.STREAM_RING));
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	synchronized void remVolumeUnit() {
		App.log(" media player", "remVolumeUnit()");
		musicPlayerCount--;
		if (musicPlayerCount < 0)
			musicPlayerCount = 0;
		if (player != null)
			player.setVolume((float) (musicPlayerCount) / (float) am.getStreamMaxVolume(AudioManager.STREAM_RING),
					(float) (musicPlayerCount) / (float) am.getStreamMaxVolume(AudioManager.STREAM_RING));
		// As in addVolumeUnit, the system music stream moves one step, while the player's scale
		// uses the ring stream's maximum.
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Each call stops and releases the last player and builds a new one from the file on external
	 * storage. If preparing fails, the error is only logged and start then logs IllegalStateException.
	 */
	synchronized void play() {
		App.log(" media player", "play()");
		stop();
		player = new MediaPlayer();

		// volume, max_volume and vol are only logged; the player volume is set to 0.35 below.
		int volume = am.getStreamVolume(AudioManager.STREAM_RING);
		int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		float vol = 0.50f;

		App.log(" media player", "volume " + volume + " max_volume " + max_volume + " -> " + vol);

		try {
			player.setDataSource(RINGBACK_STRING + RINGTONE_NAME_0);
			player.prepare();
			player.setLooping(true);
			player.setVolume(0.35f, 0.35f);
		} catch (IOException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		} catch (IllegalStateException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		}

		// stop above always clears isPlaying, so this guard passes on every call.
		if (!isPlaying)
			try {
				player.start();
				isPlaying = true;
			} catch (IllegalStateException exc) {
				App.log(exc.getMessage() == null ? "" : exc.getMessage());
			}
	}

	synchronized void stop() {
		App.log(" media player", "stop()");
		try {
			if (player != null)
				player.stop();
			isPlaying = false;
		} catch (IllegalStateException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		}

		try {
			App.log(" media player", "destroy()");
			if (player != null)
				player.release();
			isPlaying = false;
		} catch (IllegalStateException exc) {
			App.log(exc.getMessage() == null ? "" : exc.getMessage());
		}
		// Nulling the field lets play and the volume methods tell that no player exists.
		player = null;
	}

	/**
	 * Does nothing, since stop already releases the player.
	 */
	@Deprecated
	void destroy() {
	}

	private RingtoneMediaPLayer(AudioManager am) {

		this.am = am;
	}

}
