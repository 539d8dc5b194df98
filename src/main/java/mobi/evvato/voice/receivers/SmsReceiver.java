/*
 * Searches each incoming SMS for the text "Sender.Mobi: " and posts an OtpReceiveEvent with
 * whatever follows it, with hyphens removed and the result trimmed.
 */
package mobi.evvato.voice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.events.OtpReceiveEvent;

public class SmsReceiver extends BroadcastReceiver {
    public SmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        App.log("SMS!");

        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");

            // A long SMS can arrive as several PDUs. Each one is decoded and checked on its own,
            // so text split across parts is not joined.
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                String body = sms.getMessageBody();

                App.log("received SMS: " + body);
                try {
                    String prefix = "Sender.Mobi: ";
                    int idx = body.indexOf(prefix);
                    if (idx >= 0) {
                        // For example, "Code Sender.Mobi: 123-456 " gives "123-456 ", then "123456
                        // ", and the posted code is "123456".
                        body = body.substring(idx + prefix.length()).replace("-", "");
                        Bus.getInstance().post(new OtpReceiveEvent(body.trim()));
                    }
                } catch (Exception e) {
                    App.track(e);
                }

            }

        }
    }
}
