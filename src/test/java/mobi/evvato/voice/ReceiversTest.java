/*
 * Sends system broadcasts and push intents to the app through Robolectric and checks what the
 * receivers do: start the dispatcher service, post wake-up and online events, or post a
 * disconnect. broadcast() idles the main looper, so the receivers' main-thread work has run before
 * the assertions. listen() collects bus events by class so a test can count them.
 */
package mobi.evvato.voice;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evvato.server.ServerReplacement;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.events.DisconnectRequest;
import mobi.evvato.voice.events.SendIAmOnlineRequest;
import mobi.evvato.voice.events.WakeUpEvent;
import mobi.evvato.voice.receivers.AlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The broadcast receivers: start, wake-up, push, network and screen. */
public class ReceiversTest extends AppTestBase {

    /**
     * The bus key is the class's simple name; each event posted under that name is cast to the
     * class and added to the returned list.
     */
    private <T> List<T> listen(Class<T> cls) {
        List<T> got = new ArrayList<>();
        Bus.getInstance().register(evt -> got.add(cls.cast(evt)), cls.getSimpleName());
        return got;
    }

    private void broadcast(Intent i) {
        app.sendBroadcast(i);
        idle();
    }

    @Test
    public void bootAndUnlockStartTheServiceOnlyAfterTheEula() throws Exception {
        List<WakeUpEvent> wakes = listen(WakeUpEvent.class);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Before the EULA is accepted, a boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        pref().edit().putBoolean("eula_accepted", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After the EULA, both boot and unlock start the dispatcher service, yet only one wake-up
        // event is seen across the two.
        assertEquals(SrvDispatcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(SrvDispatcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, wakes.size());
    }

    @Test
    public void alarmWakesTheAppOnlyWhenTheServerHoldsMessages() throws Exception {
        String me = signIn("+380501111111");
        // Signing in schedules a repeating alarm every fifteen minutes, and its pending intent
        // targets AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());

        ServerReplacement.Client bob = server.client("bob");
        String bobId = bob.register("+380502222222", "Bob");
        // Drops the live connection so that new messages wait on the server and can only be
        // fetched by polling.
        Bus.getInstance().post(new DisconnectRequest());
        String first = bob.sendText("user+" + me, "one");
        // The first message appearing locally shows that a poll fetched it, so the server holds
        // nothing more when the alarm fires.
        waitFor("the poll under way", () -> DbHelper.getInstance().findFMessage(first, "user+" + bobId, true) != null);
        List<WakeUpEvent> wakes = listen(WakeUpEvent.class);
        broadcast(fire);
        // The sleep and idle give any background check time to finish before the test asserts that
        // no wake-up came.
        Thread.sleep(1000);
        idle();
        assertTrue(wakes.isEmpty());

        // With a second message waiting on the server, the same alarm now wakes the app exactly
        // once, and the message is then fetched.
        String second = bob.sendText("user+" + me, "two");
        broadcast(fire);
        waitFor("the wake-up", () -> wakes.size() == 1);
        waitFor("the queued message", () -> DbHelper.getInstance().findFMessage(second, "user+" + bobId, true) != null);
    }

    @Test
    public void pushWakesUpAndAnswersOnlineOnlyAfterTheEula() throws Exception {
        List<WakeUpEvent> wakes = listen(WakeUpEvent.class);
        List<SendIAmOnlineRequest> online = listen(SendIAmOnlineRequest.class);
        // The push payload is JSON with a wake_up status and an online key, which must reach the
        // online request unchanged.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "{\"status\":\"wake_up\",\"online_key\":\"k1\"}");
        broadcast(push);
        assertTrue(wakes.isEmpty() && online.isEmpty());
        pref().edit().putBoolean("eula_accepted", true).commit();
        broadcast(push);
        assertEquals(1, wakes.size());
        assertEquals("k1", online.get(0).getOnlineKey());
    }

    @Test
    public void networkBackReconnectsAndScreenOffDisconnects() throws Exception {
        signIn("+380501111111");
        List<WakeUpEvent> wakes = listen(WakeUpEvent.class);
        List<DisconnectRequest> disconnects = listen(DisconnectRequest.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a connectivity broadcast must not wake the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(wakes.isEmpty());
        // Once a connected Wi-Fi network is reported, the same broadcast causes one wake-up.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, wakes.size());

        // Turning the screen off posts one disconnect request.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, disconnects.size());
    }
}
