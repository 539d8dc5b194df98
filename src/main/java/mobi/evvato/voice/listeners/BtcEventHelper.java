/*
 * Reacts to wallet callbacks. A changed wallet address is published as the user's pay key, and an
 * incoming balance change becomes a stored chat message shown either in an open chat screen or as
 * a notification. The last published address is kept in default shared preferences under btc_addr,
 * which is how repeat callbacks are filtered out.
 */
package mobi.evvato.voice.listeners;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evvato.voice.AcChat;
import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.ChatInfoRequest;
import mobi.evvato.voice.events.MsgUpdatedEvent;
import mobi.evvato.voice.events.SetMySelfRequest;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.modules.ModCombo;
import mobi.evvato.voice.tool.BtcTools;
import mobi.evvato.voice.tool.Tool;

public class BtcEventHelper implements BtcTools.BtcListener {

    private static boolean checking = false;

    @Override
    public void onWalletOpen(String address) {
        synchronized (this) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // The flag defaults to true, so nothing is published until something stores false under
        // btc_sync_process.
        if (sp.getBoolean("btc_sync_process", true)) {
            App.log("selfinfo_set = sync in process");
            return;
        }

        // Addresses are compared ignoring case. The new value is stored before the request is
        // posted, so a later identical address is skipped.
        if (sp.getString("btc_addr", "").equalsIgnoreCase(address)) {
            App.log("selfinfo_set = addr not changed");
            return;
        }

        App.log("selfinfo_set = addr changed");
        sp.edit().putString("btc_addr", address).apply();
        SetMySelfRequest request = new SetMySelfRequest();
            request.setPayKey(address);
        Bus.getInstance().post(request);
        }
    }

    @Override
    public void onLog(String msg) {
        App.log(msg);
    }

    @Override
    public void onBalanceChange(boolean sent, String amt, String balance) {
        if (sent || amt == null) {
            return;
        }
        FMessage fm = FMessage.buildBtcBalanceNotificationMessage(amt);

        DbHelper db = DbHelper.getInstance();
        db.setFMessage(fm);
        Dialog d = db.findDialog(fm.getChatId(), false, false);
        if (d == null) {
            Bus.getInstance().post(new ChatInfoRequest(fm.getChatId()));
        }

        // If either chat screen is registered on the bus, it receives the update; otherwise a
        // system notification is shown.
        if (Bus.getInstance().isRegistered(AcChat.class.getSimpleName()) || Bus.getInstance().isRegistered(ModCombo.class.getSimpleName())) {
            Bus.getInstance().post(new MsgUpdatedEvent(null, fm));
        } else {
            App.postNotification(fm);
        }
        // The badge is refreshed after the insert, so its count includes the new message.
        int unreadCount = db.getCountUnreadMessanges();
        Tool.updateIconDialogUnreadCount(unreadCount, App.getInstance());
    }
}
