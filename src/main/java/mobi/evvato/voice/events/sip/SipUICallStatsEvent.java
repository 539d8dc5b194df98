/*
 * Bus event holding four call-quality figures from the constructor and formatting three of them
 * into a text summary on demand.
 */
package mobi.evvato.voice.events.sip;

import mobi.evvato.voice.Bus;

public class SipUICallStatsEvent implements Bus.Event {

        private float avQuality;
        private float curQuality;
        private float dBandwidth;
        private float packageLoss;
        /**
         * The buffer is reused across getStats calls and is replaced with a fresh one whenever it
         * already holds text, so output never accumulates between calls.
         */
        StringBuilder result = new StringBuilder();


        public SipUICallStatsEvent(float avQuality, float curQuality, float dBandwidth, float packageLoss) {
            this.avQuality = avQuality;
            this.curQuality = curQuality;
            this.dBandwidth = dBandwidth;
            this.packageLoss = packageLoss;
        }


        public float getPackageLoss() {
            return packageLoss;
        }

        public float getdBandwidth() {
            return dBandwidth;
        }

        public float getAvQuality() {
            return avQuality;
        }

        public float getCurQuality() {
            return curQuality;
        }


        /**
         * For dBandwidth 12.5, avQuality 4.0 and curQuality 3.5 this returns three lines,
         * "DBandwidth: 12.5;", "Average Quality: 4.0;" and "Current Quality: 3.5", with no
         * trailing semicolon; packageLoss is not included.
         */
        public String getStats() {
            if(result.length() > 0)
                result = new StringBuilder();

            try {
                result.append("DBandwidth: ");
                result.append(dBandwidth);
                result.append(";\nAverage Quality: ");
                result.append(avQuality);
                result.append(";\nCurrent Quality: ");
                result.append(curQuality);
            } catch (ArrayIndexOutOfBoundsException exc) {
                exc.printStackTrace();
            }

            return result.toString();
        }
    }
