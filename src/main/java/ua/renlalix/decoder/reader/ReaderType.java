package ua.renlalix.decoder.reader;

/**
 * Kind of card reader; analog is the audio-jack one.
 */
public enum ReaderType {
    analog
}
