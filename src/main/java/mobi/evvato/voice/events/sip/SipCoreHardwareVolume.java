/*
 * Bus event pairing an integer volume type with a percentage; both are stored as given, with no
 * range check on the percentage.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class SipCoreHardwareVolume implements Bus.Event {

        private int type;
        private int percentage;

        public SipCoreHardwareVolume(int type, int percentage) {
            this.type = type;
            this.percentage = percentage;
        }

        public int getPercentage() { return this.percentage; }

        public int getType() { return this.type; }
    }
