/*
 * Subclasses decode encoded data for a key index and reader type, reporting a SecuredCard or
 * failure to the listener.
 */
package ua.renlalix.decoder;

import ua.renlalix.decoder.reader.ReaderType;

public abstract class xNode {

    public interface DecodeResultListener{

        void onDecodeSuccess(SecuredCard card);

        void onDecodeFailed();

    }

    public abstract void decode(String keyIndex, String encodedData, ReaderType readerType, Decoder decoder, DecodeResultListener listener);
}
