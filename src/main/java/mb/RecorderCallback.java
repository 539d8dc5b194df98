/*
 * Receives recorder status changes and forwards each one as a reader status. On RECEIVE_OK it
 * passes the short array from MobileReader.a_5(reader).a_5() to d.a with a 2048-byte buffer. It
 * stores the returned count through MobileReader.a(reader, ...) and copies the decoded bytes into
 * MobileReader.a_7(reader) before signalling DECODE_OK.
 */
package mb;

import com.gdseed.mobilereader.MobileReader;
import com.gdseed.mobilereader.MobileReaderRecorder;

/**
 * Maps recorder status events to reader status events. Nothing is reported unless
 * MobileReader.a_6(reader) holds and the reader has a status callback.
 */
public class RecorderCallback implements MobileReaderRecorder.CallInterface {
	final MobileReader reader;

	public RecorderCallback(MobileReader reader) {
		this.reader = reader;
	 }
	
	@Override 
	public void call(MobileReaderRecorder.RecordStatus status) {
		if (MobileReader.a_6(reader) && MobileReader.a_4(reader) != null) {
			if (MobileReaderRecorder.RecordStatus.BEGIN_RECEIVE == status) {
				MobileReader.a_4(reader).call(MobileReader.ReaderStatus.BEGIN_RECEIVE);
			} else if (MobileReaderRecorder.RecordStatus.BUF_OVERFLOW == status) {
				MobileReader.a_4(reader).call(MobileReader.ReaderStatus.BUF_OVERFLOW);
			} else if (MobileReaderRecorder.RecordStatus.RECEIVE_OK == status) {
				// END_RECEIVE goes out before decoding starts, so the callback sees it whether or
				// not the decode succeeds.
				MobileReader.a_4(reader).call(MobileReader.ReaderStatus.END_RECEIVE);
				short[] data = MobileReader.a_5(reader).a_5();
				if (MobileReader.a_4(reader) != null) {
					// A null array is the only case reported as DECODE_ERROR.
					if (data == null) {
						MobileReader.a_4(reader).call(MobileReader.ReaderStatus.DECODE_ERROR);
					} else {
						byte[] deData = new byte[2048];
						MobileReader.a(reader, d.a(data, MobileReader.a_5(reader).a_7, deData));
						// A count of zero or less from d.a is reported as RECEIVE_ERROR.
						if (MobileReader.a(reader) > 0) {
							reader.log("Decode Ok");
							// Framed packet: 0x02, length, payload, 0x03, one trailing byte
							if (2 == deData[0]
									&& MobileReader.a(reader) == (deData[1] & 0x00FF) + 4
									&& 3 == deData[MobileReader.a(reader) - 2]) {
								// Example: a count of 10 with deData[1] == 6 and deData[8] == 3
								// leaves 6 payload bytes, which are copied from index 2 and drop
								// the framing bytes.
								MobileReader.a(reader, MobileReader.a(reader) - 4);
								System.arraycopy(deData, 2, MobileReader.a_7(reader), 0,
										MobileReader.a(reader));
								reader.log("mDeocdeDataLength:" + MobileReader.a(reader));
							} else {
								// Data that does not match the frame is copied whole, starting at
								// index 0, with the count unchanged.
								System.arraycopy(deData, 0, MobileReader.a_7(reader), 0,
										MobileReader.a(reader));
							}
							MobileReader.a_4(reader).call(MobileReader.ReaderStatus.DECODE_OK);
						} else {
							reader.log("Decode Error");
							MobileReader.a_4(reader).call(
									MobileReader.ReaderStatus.RECEIVE_ERROR);
						}
					}
				}
			}
		}
	}}
