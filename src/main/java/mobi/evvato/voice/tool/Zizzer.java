package mobi.evvato.voice.tool;

import android.content.Context;
import android.os.Vibrator;

/**
 * One vibration session at a time. begin starts a 3-second vibration and records the message and
 * chat. end stops it and returns that record.
 */
public class Zizzer {

    private static Zizzer instance;
    private Vibrator vibrator;
    private ZResponce zr;

    private Zizzer(Context ctx) {
        this.vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static Zizzer getInstance(Context ctx) {
        if (instance == null) {
            instance = new Zizzer(ctx);
        }
        return instance;
    }

    public void begin(String startMsgId, String chatId) {
        // Each begin replaces the previous record.
        zr = new ZResponce();
        zr.startMsgId = startMsgId;
        zr.chatId = chatId;

        vibrator.vibrate(3000);
    }

    /**
     * Returns null if begin was never called.
     */
    public ZResponce end(){
        vibrator.cancel();
        return zr;
    }

    public class ZResponce {
        public String startMsgId;
        public String chatId;
    }
}
