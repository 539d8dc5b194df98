package ua.renlalix.decoder;

/**
 * A read card with its magnetic-stripe track as read, sentinels included.
 */
public class Card extends MaskedCard {
    public String track;

    Card(String track) {
        this.track = track;
    }
}
