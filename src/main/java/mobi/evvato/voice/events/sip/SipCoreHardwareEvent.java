/*
 * Bus event carrying one integer hardware event code, fixed at construction and read through
 * getEvent_type.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class SipCoreHardwareEvent implements Bus.Event {

        private int event_type;

        public SipCoreHardwareEvent(int event) {
            this.event_type = event;
        }

        public int getEvent_type() {
            return  this.event_type;
        }

    }
