/*
 * Pairs a file name with a transaction id and an optional time. The two-argument constructor
 * leaves the time at 0.
 */
package mobi.evvato.voice.model;

public class Notarization {
    private long time;
    private String fname, txId;

    public Notarization(String fname, String txId, long time) {
        this.fname = fname;
        this.txId = txId;
        this.time = time;
    }

    public Notarization(String fname, String txId) {
        this.fname = fname;
        this.txId = txId;
    }

    public String getFname() {
        return fname;
    }

    public String getTxId() {
        return txId;
    }
}
