/*
 * Drives the call screen, and is posted both on the bus and to the SIP state machine. Show events
 * carry the ChatUser bound to the screen, and hide events carry an error title and info. The error
 * constructor builds only hide events, and the ChatUser constructor refuses a show event without a
 * user; both throw IllegalStateException on a mismatch.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.sip.SipEventStateMachine;

public class SenderCallUIEvent  implements Bus.Event, SipEventStateMachine.SipStateMachineEvent {

        public static String SHOW_SCREEN_INCOMING = "SHOW_SCREEN_INCOMING";
        public static String SHOW_SCREEN_OUTCOMING = "SHOW_SCREEN_OUTCOMING";
        public static String HIDE_SCREEN_NORMAL = "HIDE_SCREEN_NORMAL";
        public static String HIDE_SCREEN_ERROR = "HIDE_SCREEN_ERROR";

        /**
         * The placeholders stay when the ChatUser constructor is used, since only the error
         * constructor and the setters replace them.
         */
        private String errorTitle = "no error title";
        private String errorInfo = "no error info";

        private String eventType;

        // UI info for call screen bind
        private ChatUser chatUser;

        public SenderCallUIEvent(String eventType, String errorTitle, String errorInfo) {
            // Only the two hide types pass, and anything else, including the show types, throws. A
            // null eventType fails with NullPointerException on equals.
            if(eventType.equals(HIDE_SCREEN_ERROR)) {
                this.eventType = HIDE_SCREEN_ERROR;
            } else if(eventType.equals(HIDE_SCREEN_NORMAL)) {
                this.eventType = HIDE_SCREEN_NORMAL;
            } else {
                throw new IllegalStateException("wrong even type: " + eventType);
            }
            this.errorTitle = errorTitle;
            this.errorInfo = errorInfo;
        }

        public SenderCallUIEvent(String eventType, ChatUser chatUser) {
            this.eventType = eventType;

            // Any other type, such as HIDE_SCREEN_NORMAL, is accepted here with a null chatUser.
            // eventType is already stored before this check runs.
            if((eventType.equals(SHOW_SCREEN_INCOMING) || eventType.equals(SHOW_SCREEN_OUTCOMING))
                    && chatUser == null) {
                throw new IllegalStateException("ChatUser object couldn't be NULL with event type SHOW_SCREEN_INCOMING nor SHOW_SCREEN_OUTCOMING");
            } else {
                this.chatUser = chatUser;
            }
        }

        public ChatUser getChatUser() { return chatUser; }

        public String getEventType() {
            return this.eventType;
        }

        public String getErrorTitle() {
            return  this.errorTitle;
        }

        public String getErrorInfo() {
            return this.errorInfo;
        }

        public void setErrorTitle(String value) {
            this.errorTitle = value;
        }

        public void setErrorInfo(String value) {
            this.errorInfo = value;
        }
    }
