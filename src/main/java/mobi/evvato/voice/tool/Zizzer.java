package mobi.evvato.voice.tool;

import android.content.Context;
import android.os.Vibrator;

/**
 * One vibration session at a time. begin records the message and chat and, unless the chat is
 * muted, starts a 3-second vibration. end stops it and hands that record, once, to its own chat's end.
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

    public void begin(String startMsgId, String chatId, boolean vibrate) {
        // Each begin replaces the previous record.
        zr = new ZResponce();
        zr.startMsgId = startMsgId;
        zr.chatId = chatId;

        if (vibrate)
            vibrator.vibrate(3000);
    }

    /**
     * Returns null unless the last begin was in this chat and not yet ended.
     */
    public ZResponce end(String chatId){
        vibrator.cancel();
        ZResponce r = zr;
        if (r == null || !chatId.equals(r.chatId))
            return null;
        zr = null;
        return r;
    }

    public class ZResponce {
        public String startMsgId;
        public String chatId;
    }
}
