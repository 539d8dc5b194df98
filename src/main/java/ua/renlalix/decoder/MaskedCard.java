package ua.renlalix.decoder;

/**
 * A read card as the decoder reports it.
 */
public class MaskedCard {
}
