/*
 * Plain holder for a transaction's hash, display amount, time and confirmation count, filled
 * through setters; the static sort reorders a caller's list in place by time.
 */
package mobi.evvato.voice.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One wallet transaction as the transaction list shows it. amount is already formatted for
 * display.
 */
public class BtcTransaction {
    private String hash;
    private String amount;
    private long time;
    private int confirms;

    /**
     * Newest first.
     */
    public static void sort(List<BtcTransaction> transactions) {
        Collections.sort(transactions, new Comparator<BtcTransaction>() {
            @Override
            public int compare(BtcTransaction lhs, BtcTransaction rhs) {
                // Compares the longs directly instead of subtracting, so no long-to-int overflow
                // can flip a sign; a time of 200 sorts before 100, and equal times compare as 0.
                return rhs.time < lhs.time ? -1 : (rhs.time > lhs.time ? 1 : 0);
            }
        });
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setConfirms(int confirms) {
        this.confirms = confirms;
    }
}
