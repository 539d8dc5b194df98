/*
 * Specializes AcChat for operator chats. It shows a flag image and puts the dialog's name in a
 * description line, and it titles the chat with the name and icon of the first member whose role
 * is "user". That user is looked up in the database once and cached in the user field, which both
 * getDialogName and getDialogIconUrl read.
 */
package mobi.evvato.voice;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.tool.Tool;

public class AcOperatorChat extends AcChat {

    private ImageView ivFlagIcon;
    private TextView tvChatDescription;
    private ChatUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ivFlagIcon = (ImageView) findViewById(R.id.ivIcon);
        tvChatDescription = (TextView) findViewById(R.id.tvChatDescription);

        ivFlagIcon.setVisibility(View.VISIBLE);
        tvChatDescription.setVisibility(View.VISIBLE);

        Tool.loadImage(this, "https://s.sender.example/lang/uk.png", null, ivFlagIcon, 0, 0);
    }

    @Override
    protected boolean isOperatorChat() {
        return true;
    }

    @Override
    protected String getDialogName(Dialog dialog) {
        // The description is set from the dialog name on every call, even when no user member is
        // found.
        tvChatDescription.setText(dialog.getName());

        ChatMember member = getCurrentChatMember(dialog);
        if(member == null)
            return "";

        // Only a found user is cached; a failed lookup leaves user null, so the next call tries
        // again.
        if(user == null)
            user = getUserById(member.getUserId());
        return user == null ? "" : user.getName();
    }

    private ChatUser getUserById(String userId) {
        // Searches with the flag false first, then with it true if nothing was found.
        ChatUser cu = db.findChatUserById(userId, false, 103);
        if(cu == null)
            cu = db.findChatUserById(userId, true, 103);

        return cu;
    }

    private ChatMember getCurrentChatMember(Dialog dialog) {
        List<ChatMember> members = dialog.getMembers();
        // Returns the first member whose role equals "user", or null when there is none.
        for (ChatMember m : members)
            if (m.getRole().equals("user"))
                return m;

        return null;
    }

    @Override
    protected String getDialogIconUrl(Dialog dialog) {
        if(user == null) {
            ChatMember member = getCurrentChatMember(dialog);
            if (member == null)
                return "";
            user = getUserById(member.getUserId());
        }

        return user == null ? "" : user.getIconUrl();
    }
}
