/*
 * Tests the static helpers of Tool for one-to-one chat ids, URL encoding, smiley replacement and
 * avatar loading, reading results from the local store and from real bitmaps. NATIVE graphics mode
 * gives bitmaps with real pixels, so sameAs compares what was drawn.
 */
package mobi.evvato.voice;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.tool.Tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of Tool that screens and the store rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolTest extends AppTestBase {

    @Test
    public void p2pChatIdNamesTheUserAndKeepsItsDialogRow() throws Exception {
        ChatUser cu = new ChatUser(new JSONObject().put("userId", "i380501").put("name", "Olena"));
        DbHelper.getInstance().saveChatUser(cu);
        // The id is user+ followed by the user id.
        assertEquals("user+i380501", Tool.getP2PchatId(cu));
        // The dialog row appears asynchronously, so it is waited for; it is p2p and its first
        // member is the saved user.
        waitFor("the dialog row", () -> DbHelper.getInstance().findDialog("user+i380501", false, true) != null);
        Dialog d = DbHelper.getInstance().findDialog("user+i380501", false, true);
        assertTrue(d.isP2p());
        assertEquals("i380501", d.getMembers().get(0).getUserId());
        // an unknown user gets the id but no row
        assertEquals("user+nobody", Tool.getP2PchatId(new ChatUser(new JSONObject().put("userId", "nobody"))));
        // A fixed pause gives any row for the unsaved user time to appear before asserting there
        // is none.
        Thread.sleep(300);
        assertNull(DbHelper.getInstance().findDialog("user+nobody", false, true));
    }

    @Test
    public void urlsAreEncodedOnceAndNeverNull() {
        // Spaces and non-ASCII characters become percent-encoded UTF-8 bytes, an existing %20 is
        // not encoded again, and null gives the empty string.
        assertEquals("http://h/a%20b?q=%D0%B6&x=1", Tool.getEncodedUrl("http://h/a b?q=ж&x=1"));
        assertEquals("http://h/a%20b", Tool.getEncodedUrl("http://h/a%20b"));
        assertEquals("", Tool.getEncodedUrl(null));
    }

    @Test
    public void typedSmileysBecomeEmojiOnlyAsWholeWords() {
        // A smiley is replaced only when it stands as a word of its own, so ":)" inside a URL
        // stays as typed; two smileys do not count as a single one.
        assertEquals("\uD83D\uDE0A ok", Tool.parseSmiles(":) ok").toString());
        assertEquals("http://x.y/a:)b", Tool.parseSmiles("http://x.y/a:)b").toString());
        assertTrue(Tool.isSingleSmile(":)"));
        assertTrue(!Tool.isSingleSmile(":) :)"));
    }

    @Test
    public void aNameWithoutImageShowsItsLetterStub() {
        ImageView iv = new ImageView(app);
        // With no image URL but a name, the view gets a bitmap equal to createIconStub for that
        // name at 48 dp converted to pixels; with an empty URL and no name it gets a different
        // bitmap, the placeholder.
        Tool.loadImage(app, null, "Olena", iv, 48, mobi.evvato.voice.R.drawable.contact_placeholder);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertTrue(b.sameAs(Tool.createIconStub(app, "Olena", 0, (int) Tool.convertDpToPixel(48, app))));
        Tool.loadImage(app, "", null, iv, 48, mobi.evvato.voice.R.drawable.contact_placeholder);
        Bitmap placeholder = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertTrue(!placeholder.sameAs(b));
    }
}
