package mobi.evvato.voice;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.evvato.server.ServerReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real App under Robolectric against the server replacement on a free loopback port.
 * It plays the host's part only: it creates the services the app starts, keeps the main looper
 * going while the app works on its own threads, and tears everything down between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class})
public abstract class AppTestBase {

    /** Robolectric's TabHost shadows keep tabs out of the TabWidget (ModCombo needs them); the real classes run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected ServerReplacement server;
    protected App app;
    protected final List<ServiceController<? extends Service>> services = new ArrayList<>();
    protected final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ServerReplacement(0).start();
        app = App.getInstance();
        // A thread of the last test may have opened the store of that test's app.
        field(Class.forName("mobi.evvato.voice.connectors.DbHelper"), "instance").set(null, null);
        // The user grants what the manifest asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        serverPref().edit().putString("server_url", "http://127.0.0.1:" + server.port())
                .putString("qr_url", "http://127.0.0.1:" + server.port() + "/chart").commit();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> c : activities) {
            try {
                if (!c.get().isDestroyed())
                    c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
        for (ServiceController<? extends Service> c : services)
            c.destroy();
        // The wallet a sign-in opened keeps its peer group and autosave running otherwise.
        mobi.evvato.voice.tool.BtcTools wallet = (mobi.evvato.voice.tool.BtcTools) field(mobi.evvato.voice.tool.BtcTools.class, "instance").get(null);
        if (wallet != null) {
            wallet.stopSync();
            wallet.getWallet().shutdownAutosaveAndWait();
        }
        app.onTerminate();
        server.stop();
        // The app's singletons outlive a test under Robolectric; a new process would start empty.
        ((Map<?, ?>) field(Bus.class, "subscribers").get(Bus.getInstance())).clear();
        for (String cls : new String[]{"connectors.DbHelper", "sip.SipEventStateMachine", "tool.Notificator",
                "tool.Zizzer", "tool.BtcTools", "tool.TManager", "model.TypingFactory", "connectors.media.SenderMediaController",
                "RingtoneMediaPLayer"}) {
            field(Class.forName("mobi.evvato.voice." + cls), "instance").set(null, null);
        }
    }

    protected static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
            throw new IllegalStateException(name);
        return f;
    }

    /**
     * Signs this device in as the given phone through the real service and parser (the
     * registration screen's own path is RegistrationTest's); the wallet setup counts as done.
     */
    protected String signIn(String phone) throws Exception {
        pref().edit().putBoolean("eula_accepted", true).putBoolean("btc_sync_correctly", true).commit();
        final String[] proc = new String[2];
        Bus.Subscriber waiter = new Bus.Subscriber() {
            @Override
            public void onEvent(Bus.Event evt) {
                proc[0] = ((mobi.evvato.voice.events.AuthStepResponse) evt).getProcId();
                proc[1] = ((mobi.evvato.voice.events.AuthStepResponse) evt).getStep();
            }
        };
        Bus.getInstance().register(waiter, "AuthStepResponse");
        App.startDispatcher();
        startServices();
        Bus.getInstance().post(new mobi.evvato.voice.events.AuthStepRequest("phone", phone, null));
        waitFor("the code page", () -> proc[0] != null);
        Bus.getInstance().post(new mobi.evvato.voice.events.AuthStepRequest("otp", server.otp(phone), proc[0]));
        waitFor("sign-in", () -> "success".equals(proc[1]) && pref().getString("my_userid", null) != null);
        Bus.getInstance().unregister(waiter);
        return pref().getString("my_userid", null);
    }

    protected SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    /** Where the server's address is set. */
    protected SharedPreferences serverPref() {
        return App.getInstance().getSharedPreferences("server", android.content.Context.MODE_PRIVATE);
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the main looper running, its clock going with real time, and starts what the app
     * asked to start, until cond holds.
     */
    protected void waitFor(String what, Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            startServices();
            if (cond.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
        waitFor(what, cond, 10000);
    }

    /** Creates each service the app has started, as the system would. */
    @SuppressWarnings("unchecked")
    protected void startServices() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            boolean running = false;
            for (ServiceController<? extends Service> c : services)
                running |= c.get().getClass() == cls;
            if (!running)
                services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1));
        }
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        activities.add(c);
        c.setup();
        idle();
        return c;
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> cls) {
        return open(cls, new Intent(app, cls));
    }

    /** Opens the activity the given one started last, as the system would. */
    protected Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null)
            i = shadowOf(app).getNextStartedActivity();
        if (i == null)
            return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return open(cls, i).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
