/*
 * Bridges a MobileReader to an EventListener. The reader reports status changes through call,
 * which turns each one into a message code. On DECODE_OK, call takes the reader's buffer, splits
 * off the first byte as a key index and the rest as ASCII track text, and hands both to a
 * TrackNode that answers through a callback. Every event goes through a main-looper Handler, so
 * handleMessage invokes the listener on the UI thread in the order the events were sent.
 * getInstance keeps one instance and switches the previous one off first.
 */
package ua.renlalix.decoder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gdseed.mobilereader.MobileReader;

import java.nio.charset.Charset;

import mb.AudioNoisyListener;
import mb.ReaderTimeoutTask;
import mb.RecorderCallback;
import ua.renlalix.decoder.reader.ReaderType;

/**
 * Reads cards through the reader and reports to its listener on the UI thread. The reader's data is a key index
 * byte followed by the track; a TrackNode decodes them.
 */
public class Decoder implements MobileReader.CallInterface, Handler.Callback {

    public interface EventListener {
        void onDecodeWait();

        void onDecodeEnable();

        void onDecodeDisable();

        void onDecodeStart();

        void onDecodeSuccess(MaskedCard result);

        void onDecodeFail();
    }

    /**
     * These are the message codes sent to the handler. handleMessage also falls back to FAIL for
     * any other code.
     */
    private static final int WAIT = 0, ENABLE = 1, DISABLE = 2, START = 3, SUCCESS = 4, FAIL = 5;

    private static Decoder instance;

    private final ReaderType readerType;
    private final EventListener listener;
    private final MobileReader reader;
    /**
     * The handler is bound to the main looper, so listener callbacks run on the UI thread
     * whichever thread the reader calls from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final xNode node = new TrackNode();

    private Decoder(ReaderType readerType, Activity activity, EventListener listener) {
        this.readerType = readerType;
        this.listener = listener;
        reader = new MobileReader(activity);
        reader.open(this, new RecorderCallback(reader), new AudioNoisyListener(reader), new ReaderTimeoutTask(reader));
        // If MobileReader.b reports false right after opening, the listener receives
        // onDecodeDisable.
        if (!MobileReader.b(reader)) {
            send(DISABLE, null);
        }
    }

    /**
     * Switches the reader on for this listener; a previous instance is switched off.
     */
    public static synchronized Decoder getInstance(ReaderType readerType, Activity activity, EventListener listener) {
        if (instance != null) {
            // The old reader is closed and its queued messages cleared first, so the old listener
            // gets nothing more.
            instance.switchOff();
        }
        instance = new Decoder(readerType, activity, listener);
        return instance;
    }

    /**
     * Switches the reader off; nothing more reaches the listener.
     */
    public void switchOff() {
        reader.close();
        // A null token removes every queued message, so events already sent but not yet handled
        // are dropped as well.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void call(MobileReader.ReaderStatus status) {
        switch (status) {
            case DEVICE_PLUGIN:
                // A plug-in is reported as enable and then wait, and the handler delivers them in
                // that order.
                send(ENABLE, null);
                send(WAIT, null);
                break;
            case DEVICE_PLUGOUT:
                send(DISABLE, null);
                break;
            case BEGIN_RECEIVE:
                send(START, null);
                break;
            case END_RECEIVE:
                break;
            case DECODE_OK:
                // Byte 0 is read as an unsigned value from 0 to 255 and passed as a decimal
                // string, so 0xFF gives "255", not "-1". The track is the next
                // MobileReader.a(reader) - 1 bytes.
                byte[] data = MobileReader.a_7(reader);
                node.decode(String.valueOf(data[0] & 0xFF), new String(data, 1, MobileReader.a(reader) - 1, Charset.forName("US-ASCII")),
                        readerType, this, new xNode.DecodeResultListener() {
                            @Override
                            public void onDecodeSuccess(SecuredCard card) {
                                // The decoded track is copied into a new Card, which the message
                                // carries to the listener as a MaskedCard.
                                send(SUCCESS, new Card(card.track));
                            }

                            @Override
                            public void onDecodeFailed() {
                                send(FAIL, null);
                            }
                        });
                break;
            // Any status not listed above is reported to the listener as a failure.
            default:
                send(FAIL, null);
        }
    }

    private void send(int what, MaskedCard card) {
        handler.obtainMessage(what, card).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WAIT:
                listener.onDecodeWait();
                break;
            case ENABLE:
                listener.onDecodeEnable();
                break;
            case DISABLE:
                listener.onDecodeDisable();
                break;
            case START:
                listener.onDecodeStart();
                break;
            case SUCCESS:
                listener.onDecodeSuccess((MaskedCard) msg.obj);
                break;
            default:
                listener.onDecodeFail();
        }
        // Returning true marks every message as handled, so the Handler's own handleMessage is not
        // called.
        return true;
    }
}
