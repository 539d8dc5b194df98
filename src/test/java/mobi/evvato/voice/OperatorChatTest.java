package mobi.evvato.voice;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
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
        boundLast(list(a)).findViewById(R.id.ivAvatar).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        send(a, "How can I help?");
        assertEquals("How can I help?", bobGets("text.routerobot.sender").getJSONObject("model").getString("text"));
    }
}
