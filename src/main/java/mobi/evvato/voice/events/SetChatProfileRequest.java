/*
 * Bundles a chat's name, its description, its icon bytes with their type string, and the chat id
 * into one Bus.Event.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

public class SetChatProfileRequest implements Bus.Event {

    private String name;
    /**
     * The icon bytes are stored by reference, so later changes to the caller's array show through
     * getIcon.
     */
    private byte[] icon;
    private String description;
    /**
     * A type string passed alongside the icon bytes; it is not checked here.
     */
    private String iconType;
    private String chatId;

    public SetChatProfileRequest(String name, byte[] icon, String description, String iconType, String chatId) {
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.iconType = iconType;
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getName() {
        return name;
    }

    public byte[] getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getIconType() {
        return iconType;
    }
}
