/*
 * Bus event reporting a registration outcome as a single boolean, which is set once in the
 * constructor.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class SipCoreRegResult implements Bus.Event  {

        private boolean successfullness;

        public SipCoreRegResult(boolean isSucc) {
            this.successfullness = isSucc;
        }

        public boolean isSuccessfull() {
            return successfullness;
        }
}
