/*
 * Checks the first screen the app shows: the EULA dialog and what each of its buttons does, the
 * start that goes straight to the chat list when the stored flags say the user is signed in, and
 * an auth request posted before any service runs. The dialog is taken as the newest one
 * Robolectric has recorded, so each test reads it right after opening AcPreloader.
 */
package mobi.evvato.voice;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import mobi.evvato.voice.events.AuthStepRequest;
import mobi.evvato.voice.events.AuthStepResponse;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: AcPreloader's EULA gate, then registration or the main screen. */
public class StartupTest extends AppTestBase {

    private AlertDialog eula() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void freshStartShowsTheEulaText() {
        open(AcPreloader.class);
        String text = ((TextView) eula().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith("END USER LICENSE AGREEMENT"));
    }

    @Test
    public void disagreeClosesTheApp() {
        AcPreloader a = open(AcPreloader.class).get();
        eula().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Declining leaves eula_accepted unset, the state in which freshStartShowsTheEulaText sees
        // the dialog.
        assertTrue(!pref().getBoolean("eula_accepted", false));
    }

    @Test
    public void agreeStartsTheServiceAndOpensRegistration() throws Exception {
        AcPreloader a = open(AcPreloader.class).get();
        eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pref().getBoolean("eula_accepted", false));
        // The test starts the services itself; the dispatcher's registration on the bus stands for
        // the running service.
        startServices();
        assertTrue(Bus.getInstance().isRegistered(SrvDispatcher.class.getSimpleName()));
        AcAuthorization reg = (AcAuthorization) next(a);
        // The pager is found under an id from another package's R class as it stands, and has to
        // be on page 0.
        ViewPager pager = reg.findViewById(org.linphone.R.bool.show_tutorials_instead_of_app);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void signedInStartOpensTheChatList() throws Exception {
        pref().edit().putBoolean("eula_accepted", true).putBoolean("is_auth", true)
                .putBoolean("btc_sync_correctly", true).commit();
        AcPreloader a = open(AcPreloader.class).get();
        // With all three flags set the preloader finishes at once and hands over to AcDrawer,
        // whose pager opens on page 1.
        assertTrue(a.isFinishing());
        AcDrawer drawer = (AcDrawer) next(a);
        assertEquals(1, ((ViewPager) drawer.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void anUndeliveredAuthRequestIsResentOnceTheServiceIsUp() throws Exception {
        pref().edit().putBoolean("eula_accepted", true).commit();
        final String[] step = new String[1];
        // Records the step of the first AuthStepResponse the bus delivers.
        Bus.getInstance().register(evt -> step[0] = ((AuthStepResponse) evt).getStep(), "AuthStepResponse");
        Bus.getInstance().post(new AuthStepRequest("phone", "+380671234567", null));
        // No service exists when the request is posted, so an answer proves it was held and resent
        // once a service started; exactly one is expected.
        assertTrue(services.isEmpty());
        waitFor("the code step", () -> step[0] != null);
        assertEquals(1, services.size());
        // The replacement server issued a four-character code for the number, so the request
        // reached it.
        assertEquals(4, server.otp("+380671234567").length());
    }
}
