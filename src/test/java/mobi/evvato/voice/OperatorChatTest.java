/*
 * Tests the operator chat screen with the chat helpers of the shared base. One test talks to a
 * known client. There the screen shows the client's name as title and description, hides the call
 * button, opens nothing when the avatar is tapped, and delivers a sent text to the client. The
 * other test has the server make this user a company's operator, then opens the conversation of a
 * client this device never stored.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** AcOperatorChat: a company operator's conversation with a client (Bob). */
public class OperatorChatTest extends ChatSupport {

    @Test
    public void talkToAClientAsCompanyOperator() throws Exception {
        meetBob();
        AcOperatorChat a = openChat(AcOperatorChat.class, new Intent(app, AcOperatorChat.class).putExtra("extra_chat_id", "user+" + bobId));
        waitFor("the client's name", () -> "Bob".contentEquals(((TextView) a.findViewById(R.id.tvChatTitle)).getText()));
        assertEquals("Bob", ((TextView) a.findViewById(R.id.tvChatDescription)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ibCall).getVisibility());
        // boundLast binds the last row of the list; tapping its avatar must start no activity.
        boundLast(list(a)).findViewById(R.id.ivAvatar).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        send(a, "How can I help?");
        assertEquals("How can I help?", bobGets("text.routerobot.sender").getJSONObject("model").getString("text"));
    }

    /** A client this device never stored writes to its company: his conversation stays open. */
    @Test
    public void aNewClientsConversationStaysOpen() throws Exception {
        me = signIn(ME);
        // Makes this user the company's operator on the replacement server, so messages sent to
        // the company's user chat reach this device.
        server.operator("acme", "Acme", "", me);
        bob = server.client("bob");
        bobId = bob.register(BOB, "Bob");
        bob.sendText("user+acme", "Is my order shipped?");
        // Company conversations are keyed by the company id and the client id joined with a plus.
        waitFor("the message", () -> db().getMessages("acme+" + bobId, 0).size() > 0);
        AcOperatorChat a = openChat(AcOperatorChat.class, new Intent(app, AcOperatorChat.class).putExtra("extra_chat_id", "acme+" + bobId));
        waitFor("the client's name", () -> "Bob".contentEquals(((TextView) a.findViewById(R.id.tvChatTitle)).getText()));
        assertFalse(a.isFinishing());
    }
}
