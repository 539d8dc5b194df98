/*
 * Field-less bus event whose type is its entire message.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class SipCoreTerminateAll implements Bus.Event  {

        public SipCoreTerminateAll() {

        }
    }
