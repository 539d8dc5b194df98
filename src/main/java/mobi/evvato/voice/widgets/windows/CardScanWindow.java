/*
 * Runs an analog card reader while a non-cancelable dialog is showing, and appends the reader's
 * status messages to a text view. A successful decode passes the card's track to the listener's
 * onScan and closes the dialog. The Cancel button, or a failed decode after one second, closes the
 * dialog and calls onCancel. Every closing path switches the decoder off. show() creates the
 * dialog, the text view and the decoder that all these callbacks rely on.
 */
package mobi.evvato.voice.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.evvato.voice.App;

import org.linphone.R;

import ua.renlalix.decoder.Card;
import ua.renlalix.decoder.Decoder;
import ua.renlalix.decoder.MaskedCard;
import ua.renlalix.decoder.reader.ReaderType;

public class CardScanWindow {
    private Activity mAct;
    private OnScanListener mListener;
    private AlertDialog dialog;
    private Decoder mDecoder;

    private TextView mOutput;

    /**
     * onScan receives the track string of a decoded card. onCancel runs on the Cancel button or
     * after a decode failure.
     */
    public interface OnScanListener {
        void onScan(String track);
        void onCancel();
    }

    public CardScanWindow(Activity act, OnScanListener listener) {
        mAct = act;
        mListener = listener;
    }

    public void show() {
        LinearLayout root = new LinearLayout(mAct);
        root.setGravity(Gravity.CENTER);
        root.setOrientation(LinearLayout.VERTICAL);

        mOutput = new TextView(mAct);
        mOutput.setTextSize(18);
        mOutput.setGravity(Gravity.CENTER);
        root.addView(mOutput, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button cancel = new Button(mAct);
        cancel.setText(R.string.alert_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button never gets an id, so the event carries View.NO_ID, which is -1.
                App.sendEvent("OnClick", v.getId());
                dialog.dismiss();
                mDecoder.switchOff();
                mListener.onCancel();
            }
        });
        root.addView(cancel, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // With setCancelable(false), back and outside touches cannot close the dialog. Only the
        // paths that also switch the decoder off and notify the listener can close it.
        dialog = new AlertDialog.Builder(mAct).setView(root).setCancelable(false).create();
        dialog.show();

        // The decoder is obtained after the dialog and mOutput exist, so its status callbacks
        // always have a view to write to.
        mDecoder = Decoder.getInstance(ReaderType.analog, mAct, new Decoder.EventListener() {
            @Override
            public void onDecodeWait() {
                output("Проводите картой");
            }

            @Override
            public void onDecodeEnable() {
                output("Ридер подключен");
            }

            @Override
            public void onDecodeDisable() {
                output("Ридер отключен");
            }

            @Override
            public void onDecodeStart() {
                output("Обработка");
            }

            @Override
            public void onDecodeSuccess(MaskedCard result) {
                // The result is cast to Card to read its track. The listener is notified before
                // the dialog closes.
                mListener.onScan(((Card) result).track);
                dialog.dismiss();
                mDecoder.switchOff();
            }

            @Override
            public void onDecodeFail() {
                output("Ошибка распознавания");
                // The error text stays visible for a second before closing, without blocking the
                // UI thread. A Cancel or a good swipe within it has closed the dialog already.
                mOutput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!dialog.isShowing()) return;
                        dialog.dismiss();
                        mDecoder.switchOff();
                        mListener.onCancel();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Messages accumulate line by line rather than replacing each other, so the view shows the
     * history of reader states.
     */
    private void output(String text){
        mOutput.append(text);
        mOutput.append("\n");
    }
}
