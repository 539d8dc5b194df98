/*
 * State-machine event with no fields and no constructor of its own; it only groups the string
 * constants for core event types and stop reasons.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.sip.SipEventStateMachine;

public class SenderCallSipCoreEvent implements SipEventStateMachine.SipStateMachineEvent {

        @Deprecated
        //this event type should replace by 2 next: error and hardware
        public static String STOP_EVENT_TYPE = "STOP_EVENT";
        public static String ERROR_EVENT_TYPE = "ERROR_EVENT";
        public static String HARDWARE_EVENT_TYPE = "HARDWARE_EVENT";

        public static String STOP_REASON_NORMAL = "STOP_REASON_NORMAL";
        public static String STOP_REASON_ERROR = "STOP_REASON_ERROR";
    }
