/*
 * Field-less bus event; receivers react to its type alone.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class SipUICallStarted implements Bus.Event {

        public SipUICallStarted() {

        }
    }
