/*
 * Bundles a name, a fixed Dialog and a ChatUser for one operator message. toString reads
 * chatUser.getName(), so chatUser must not be null when the message is printed.
 */
package mobi.evvato.voice.model;

public class OperatorMessage {
    private String name;
    private final Dialog dialog;
    private ChatUser chatUser;


    public OperatorMessage(Dialog dialog, String name, ChatUser cu) {
        this.name = name;
        this.dialog = dialog;
        chatUser = cu;
    }

    public String getName() {
        return name;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ChatUser getChatUser() {
        return chatUser;
    }

    @Override
    public String toString() {
        return "Name: " + name + ", Dialog: " + dialog + ", ChatUser: " + chatUser.getName();
    }
}
