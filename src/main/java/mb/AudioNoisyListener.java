/*
 * Reacts to the player's noisy-audio notification: when the reader has a status callback, it
 * passes false to MobileReader.a(reader, ...) and then reports DEVICE_PLUGOUT.
 */
package mb;

import com.gdseed.mobilereader.MobileReader;
import com.gdseed.mobilereader.MobileReaderPlayer;

public class AudioNoisyListener implements MobileReaderPlayer.onNoisyAudioStreamListener{
	final MobileReader reader;

	public AudioNoisyListener(MobileReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceiver() {
		if (MobileReader.a_4(reader) != null) {
			MobileReader.a(reader, false);
			MobileReader.a_4(reader).call(MobileReader.ReaderStatus.DEVICE_PLUGOUT);
		}
	}

}
