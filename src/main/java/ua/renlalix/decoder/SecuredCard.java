package ua.renlalix.decoder;

/**
 * A card as a decoder node hands it back.
 */
public class SecuredCard {
    final String track;

    SecuredCard(String track) {
        this.track = track;
    }
}
