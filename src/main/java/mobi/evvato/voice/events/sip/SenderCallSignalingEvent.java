/*
 * State-machine event for the calling side's signalling, holding an event-type string plus the
 * remote user id, SIP login and device id, all fixed at construction. Close and run events also
 * carry a sub-type, but the constructor never sets it, so callers attach it afterwards through the
 * setters.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.sip.SipEventStateMachine;

public class SenderCallSignalingEvent implements SipEventStateMachine.SipStateMachineEvent {
        /**
         * Values passed as eventType; they are plain strings and the constructor does not check
         * them, so any other text is accepted.
         */
        public static String SENDER_EVENT_TYPE_RING = "SENDER_EVENT_TYPE_RING";
        public static String SENDER_EVENT_TYPE_RUN = "SENDER_EVENT_TYPE_RUN";
        public static String SENDER_EVENT_TYPE_CLOSE = "SENDER_EVENT_TYPE_CLOSE";

        public static String SENDER_EVENT_TYPE_INTERNAL_ACCEPTED = "SENDER_EVENT_TYPE_INTERNAL_ACCEPTED";

        public static String SENDER_CLOSE_TYPE_MANUAL = "SENDER_CLOSE_TYPE_MANUAL";
        public static String SENDER_CLOSE_TYPE_BUSY = "SENDER_CLOSE_TYPE_BUSY";
        public static String SENDER_CLOSE_TYPE_DECLINED = "SENDER_CLOSE_TYPE_DECLINED";

        @Deprecated
        public static String SENDER_CLOSE_TYPE_FROME_COMET = "SENDER_CLOSE_TYPE_FROME_COMET";

        /**
         * Values for runType, just as the close-type constants above are values for closeType;
         * until a setter is called, both stay at their defaults.
         */
        public static String SENDER_RUN_TYPE_HIDE_SCREEN = "SENDER_RUN_TYPE_HIDE_SCREEN";
        public static String SENDER_RUN_TYPE_CONFIRMED = "SENDER_RUN_TYPE_CONFIRMED";

        /**
         * Both sub-types start as empty strings rather than null, so their getters return "" on an
         * event where they were never set.
         */
        private String closeType = ""; // for close event
        private String runType = ""; // for run event
        private String uid;

        private String type;

        private String remUserId;
        private String remSipLogin;
        private String remDevId;

        public SenderCallSignalingEvent(String eventType, String remUID, String remSID, String remDID) {
            // uid and remUserId both take remUID, so getUid and getRemUserId always return the
            // same value.
            uid = remUID;
            type = eventType;

            remUserId = remUID;
            remSipLogin = remSID;
            remDevId = remDID;

        }

        /**
         *
         * @return - user id to which device belongs
         */
        public String getUid() {
            return uid;
        }

        public String getEventType() {
            return type;
        }

        public String getRemUserId() {
            return remUserId;
        }
        public String getRemSipLogin() {
            return remSipLogin;
        }
        public String getRemDevId() {
            return remDevId;
        }

        public String getCloseType() { return closeType;  }
        public void setCloseType(String closeType) { this.closeType = closeType;   }

        public String getRunType() { return runType;  }
        public void setRunType(String runType) { this.runType = runType;   }
    }
