package mb;

import com.gdseed.mobilereader.MobileReader;

import java.util.TimerTask;

/**
 * Runs on the Timer thread. TIMER_OUT is sent only if MobileReader.b(reader) holds and the reader
 * has a status callback when the task fires.
 */
public class ReaderTimeoutTask extends TimerTask{
	final MobileReader reader;

	public ReaderTimeoutTask(MobileReader reader) {
		this.reader = reader;
	}

	@Override
	public void run() {
		reader.log("++++++++++TIMER_OUT++++++++");
		if (MobileReader.b(reader) && MobileReader.a_4(reader) != null)
		{
			reader.log("Device is Opened:"+ MobileReader.b(reader));
			MobileReader.a_4(reader).call(MobileReader.ReaderStatus.TIMER_OUT);
		}
		
	}

}
