package ua.renlalix.decoder;

import ua.renlalix.decoder.reader.ReaderType;

/**
 * Decodes a track sent in clear (key index 0): a start sentinel (% or ;), the data, the end sentinel ? and at most
 * one check character.
 */
public class TrackNode extends xNode {

    @Override
    public void decode(String keyIndex, String encodedData, ReaderType readerType, Decoder decoder, DecodeResultListener listener) {
        if ("0".equals(keyIndex) && encodedData.matches("[%;][^?]+\\?.?")) {
            listener.onDecodeSuccess(new SecuredCard(encodedData));
        } else {
            listener.onDecodeFailed();
        }
    }
}
