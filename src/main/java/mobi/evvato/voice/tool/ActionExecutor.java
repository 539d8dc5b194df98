/*
 * exec turns an operation name into a Job and dispatches on it. Screen-based operations (image,
 * video, file, location), sticker, vibro and unknown names finish at once with done(false).
 * Scanner, card, contact, notarize and wallet operations return early and finish later through
 * Job.result or Job.done. Wallet and hashing work runs on App.tm's executor, and UI steps go back
 * through runOnUiThread. The listener is attached only when form data is given.
 */
package mobi.evvato.voice.tool;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evvato.voice.AcCamera;
import mobi.evvato.voice.AcFmanager;
import mobi.evvato.voice.AcMap;
import mobi.evvato.voice.App;
import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.SendFormRequest;
import mobi.evvato.voice.events.SendQRRequest;
import mobi.evvato.voice.events.SendStickerRequest;
import mobi.evvato.voice.events.SendVibroRequest;
import mobi.evvato.voice.model.BtcTransaction;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.model.Notarization;
import mobi.evvato.voice.widgets.windows.BtcTransListWindow;
import mobi.evvato.voice.widgets.windows.CardScanWindow;
import mobi.evvato.voice.widgets.windows.NotaListWindow;
import mobi.evvato.voice.widgets.windows.UsersListWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the device side of a form or bar action. Arguments are read from params, else from the
 * form's data. Operations and what they give:
 * image (AcCamera, 1003), video (AcFmanager "~video", 1005), file (AcFmanager "type", default
 * "~file", 1008), location (AcMap, 1004): the chat sends the result as a message;
 * qr (scanner, 1009): "qr"; card (card reader): "track"; contact ("flag":"btc" lists users with a
 * bitcoin address): "userId", "name", "btcAddr"; pay ("amount", "to", default the chat member's
 * address): "paid", "" on failure; sign ("code"): "sign", "address"; notarize (picks a file):
 * "file", "tx"; sticker ("id"), vibro, transactions, notarizations: nothing.
 * A result is sent under params "class" to the form's chat; with params "field" its first value
 * fills that field of the form instead. A code scanned from a search result's action (params
 * "fromMainActivity") is sent as AcQrCode sends it.
 */
public class ActionExecutor {

    /**
     * isDisable is true after a result was produced, and false when the action ends without one;
     * refreshForm follows a result written into a form field.
     */
    public interface OnActionFinished {
        void onActionFinished(boolean isDisable);

        void refreshForm();
    }

    /**
     * Receives the Intent of a finished child activity.
     */
    public interface OnActivityResultCallback {
        void call(Intent data);
    }

    private BaseActivity act;
    private OnActionFinished listener;
    /**
     * Read by memberAddress when a pay action names no recipient.
     */
    private List<ChatMember> chatMembers;
    /**
     * Used as the chat when params carry no FMessage under "message".
     */
    private String chatId;

    public ActionExecutor(BaseActivity act) {
        this.act = act;
    }

    public void setChatMembers(List<ChatMember> chatMembers) {
        this.chatMembers = chatMembers;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setOnActionListener(OnActionFinished l) {
        listener = l;
    }

    /**
     * With no form data the Job gets no listener, so no finish callbacks fire, though results can
     * still be posted.
     */
    public void exec(String oper, Map<String, Object> params) {
        exec(null, oper, params);
    }

    public void exec(JSONObject data, String oper, Map<String, Object> params) {
        // A null data argument leaves the job without a listener; Job then substitutes an empty
        // JSONObject.
        final Job job = new Job(data, params, data != null ? listener : null);
        if ("image".equals(oper)) {
            act.startActivityForResult(new Intent(act, AcCamera.class), 1003);
        } else if ("video".equals(oper)) {
            act.startActivityForResult(new Intent(act, AcFmanager.class).putExtra("type", "~video"), 1005);
        } else if ("file".equals(oper)) {
            String type = job.arg("type");
            // arg returns "" when "type" is in neither params nor data, so the file picker falls
            // back to "~file".
            act.startActivityForResult(new Intent(act, AcFmanager.class).putExtra("type", type.isEmpty() ? "~file" : type), 1008);
        } else if ("location".equals(oper)) {
            act.startActivityForResult(new Intent(act, AcMap.class), 1004);
        } else if ("qr".equals(oper)) {
            Intent scan = new Intent(act, CaptureActivity.class).setAction("com.google.zxing.client.android.SCAN").putExtra("SCAN_FORMATS", "QR_CODE_MODE");
            act.startActivityWithCallback(scan, 1009, new OnActivityResultCallback() {
                @Override
                public void call(Intent result) {
                    // Under "fromMainActivity" without "class", this value is posted as a
                    // SendQRRequest.
                    job.result("qr", result.getStringExtra("SCAN_RESULT"));
                }
            });
            // Returning skips the done(false) at the end; the job finishes when the scan result
            // arrives.
            return;
        } else if ("sticker".equals(oper)) {
            FMessage fm = FMessage.createStickerFMessage(job.arg("id"), job.chatId());
            // The sticker is marked as sent by the local user with an empty link id before it is
            // posted.
            fm.setFrom(ChatUser.USER_ID_MY);
            fm.setLinkId("");
            Bus.getInstance().post(new SendStickerRequest(job.arg("id"), fm));
        } else if ("vibro".equals(oper)) {
            final String chat = job.chatId();
            // One id, taken from the current millis, ties the start and stop requests to the same
            // vibration.
            final String msgId = String.valueOf(System.currentTimeMillis());
            Bus.getInstance().post(new SendVibroRequest(chat, msgId, true));
            // The stop request is posted one second later on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bus.getInstance().post(new SendVibroRequest(chat, msgId, false));
                }
            }, 1000);
        } else if ("card".equals(oper)) {
            new CardScanWindow(act, new CardScanWindow.OnScanListener() {
                @Override
                public void onScan(String track) {
                    job.result("track", track);
                }

                @Override
                public void onCancel() {
                    // Cancelling ends the job with no result.
                    job.done(false);
                }
            }).show();
            return;
        } else if ("contact".equals(oper)) {
            final boolean btc = "btc".equals(job.arg("flag"));
            new UsersListWindow(act, btc ? UsersListWindow.FLAG_HAVE_BTC : UsersListWindow.FLAG_REGISTERED, new UsersListWindow.OnUserPickListener() {
                @Override
                public void onPick(ChatUser user) {
                    // The first pair is what a "field" receives, so with the btc flag a field gets
                    // the address; otherwise it gets the user id.
                    if (btc) {
                        job.result("btcAddr", user.getPayKey(), "userId", user.getUserId(), "name", user.getName());
                    } else {
                        job.result("userId", user.getUserId(), "name", user.getName(), "btcAddr", user.getPayKey());
                    }
                }
            }).show();
            return;
        } else if ("notarize".equals(oper)) {
            pickFile(job);
            return;
        } else if ("transactions".equals(oper) || "notarizations".equals(oper) || "pay".equals(oper) || "sign".equals(oper)) {
            wallet(oper, job);
            return;
        } else {
            App.log("unknown action: " + oper);
        }
        // Reached by image, video, file, location, sticker, vibro and unknown names; the picked
        // media, if any, comes back only through the activity's own result code.
        job.done(false);
    }

    private void wallet(final String oper, final Job job) {
        // Database and wallet calls run on the executor; windows are shown on the UI thread, and
        // done may fire before they appear.
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    if ("notarizations".equals(oper)) {
                        final List<Notarization> list = DbHelper.getInstance().getNotarizations();
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new NotaListWindow(act, list).show();
                            }
                        });
                        job.done(false);
                        return;
                    }
                    // Shared by transactions, pay and sign.
                    BtcTools bt = BtcTools.getInstance(act.getApplicationContext(), null);
                    if ("transactions".equals(oper)) {
                        final List<BtcTransaction> list = bt.getTransactions();
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new BtcTransListWindow(act, list).show();
                            }
                        });
                        job.done(false);
                    } else if ("pay".equals(oper)) {
                        // An empty or missing "to" falls back to the first chat member that has a
                        // pay key.
                        String paid = bt.pay(job.arg("amount"), job.arg("to").isEmpty() ? memberAddress() : job.arg("to"));
                        // A null payment result is reported as "", so a failed payment still
                        // produces a result.
                        job.result("paid", paid == null ? "" : paid);
                    } else {
                        String[] ss = bt.sign(job.arg("code"));
                        // sign yields the signature and the address; a null result gives "" for
                        // both.
                        job.result("sign", ss == null ? "" : ss[0], "address", ss == null ? "" : ss[1]);
                    }
                } catch (Exception e) {
                    App.track(e);
                    // Any exception ends the job with done(false) and no result.
                    job.done(false);
                }
            }
        });
    }

    private String memberAddress() {
        // Walks members in list order and returns the first non-empty pay key. A null member list
        // or no match gives "".
        for (int i = 0; chatMembers != null && i < chatMembers.size(); i++) {
            ChatUser cu = DbHelper.getInstance().findChatUserById(chatMembers.get(i).getUserId(), false, 103);
            if (cu != null && !Tool.isEmptyString(cu.getPayKey())) {
                return cu.getPayKey();
            }
        }
        return "";
    }

    /**
     * The file is picked through a fragment of its own, so no screen's onActivityResult sees it.
     */
    private void pickFile(final Job job) {
        // Request code 1 belongs to this fragment, so it cannot collide with the activity's own
        // codes.
        ResultFragment f = new ResultFragment();
        f.callback = new OnActivityResultCallback() {
            @Override
            public void call(Intent data) {
                final String path = data.getStringExtra("path");
                App.tm.exec(new Runnable() {
                    @Override
                    public void run() {
                        // tx stays null if hashing, notarizing or saving fails; a result is still
                        // sent, with tx "".
                        String tx = null;
                        try {
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            InputStream is = new FileInputStream(path);
                            byte[] buf = new byte[8192];
                            // The whole file is fed into SHA-256 in 8 KB chunks until read returns
                            // no more bytes.
                            for (int n; (n = is.read(buf)) > 0; ) {
                                md.update(buf, 0, n);
                            }
                            is.close();
                            tx = BtcTools.getInstance(act.getApplicationContext(), null).notarize(md.digest());
                            if (tx != null) {
                                // Only a successful notarization is stored locally.
                                DbHelper.getInstance().saveNotarization(new Notarization(path, tx));
                            }
                        } catch (Exception e) {
                            App.track(e);
                        }
                        // Only the file's base name is reported, not its path.
                        job.result("file", new File(path).getName(), "tx", tx == null ? "" : tx);
                    }
                });
            }
        };
        act.getFragmentManager().beginTransaction().add(f, "action").commit();
        // The add is applied at once so the fragment is attached before it starts an activity.
        act.getFragmentManager().executePendingTransactions();
        f.startActivityForResult(new Intent(act, AcFmanager.class).putExtra("type", "~file"), 1);
    }

    public static class ResultFragment extends Fragment {
        OnActivityResultCallback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The fragment removes itself whatever the outcome; state loss is allowed because this
            // can run after the activity saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Only an OK result carrying data reaches the callback.
            if (resultCode == Activity.RESULT_OK && data != null && callback != null) {
                callback.call(data);
            }
        }
    }

    /**
     * One run of an action: its form data, params and listener.
     */
    private class Job {
        private JSONObject data;
        private Map<String, Object> params;
        private OnActionFinished l;

        Job(JSONObject data, Map<String, Object> params, OnActionFinished l) {
            // Null data and params are replaced, so arg and result never meet null.
            this.data = data != null ? data : new JSONObject();
            this.params = params != null ? params : new HashMap<String, Object>();
            this.l = l;
        }

        String arg(String key) {
            Object o = params.get(key);
            // params win over data. A non-string value is turned into text, so an Integer 5
            // becomes "5", and a key found in neither gives "".
            return o != null ? String.valueOf(o) : data.optString(key);
        }

        String chatId() {
            Object m = params.get("message");
            // The chat of an FMessage under "message", else the executor's chatId.
            return m instanceof FMessage ? ((FMessage) m).getChatId() : chatId;
        }

        void done(boolean isDisable) {
            if (l != null) {
                l.onActionFinished(isDisable);
            }
        }

        /**
         * Takes key, value pairs; the first value is the one a "field" receives.
         */
        void result(String... kv) {
            try {
                if (params.containsKey("field")) {
                    // The first value goes into the form under the field name, and the method
                    // returns without sending or calling done. For example, contact with field
                    // "to" sets data "to" to the user id.
                    data.put(arg("field"), kv[1]);
                    // Results can arrive on executor threads, so the form refresh is moved to the
                    // UI thread.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (l != null) {
                                l.refreshForm();
                            }
                        }
                    });
                    return;
                }
                // Pairs are read two at a time, so kv must have an even length.
                for (int i = 0; i < kv.length; i += 2) {
                    data.put(kv[i], kv[i + 1]);
                }
            } catch (JSONException e) {
                App.track(e);
            }
            Object m = params.get("message");
            if (params.containsKey("class")) {
                // The form is sent with the message's process id when an FMessage is present, else
                // with null.
                Bus.getInstance().post(new SendFormRequest(data, arg("class"), chatId(), m instanceof FMessage ? ((FMessage) m).getProcId() : null));
            } else if (params.containsKey("fromMainActivity") && "qr".equals(kv[0])) {
                Bus.getInstance().post(new SendQRRequest(kv[1]));
            }
            // Runs even when nothing was posted or a JSON write failed.
            done(true);
        }
    }
}
