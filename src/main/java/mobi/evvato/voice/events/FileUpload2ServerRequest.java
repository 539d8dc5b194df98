package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

/**
 * Uploads the file of a message, then sends the message.
 */
public class FileUpload2ServerRequest implements Bus.Event {

    private FMessage msg;

    public FileUpload2ServerRequest(FMessage msg) {
        this.msg = msg;
    }

    /**
     * The message's class already tells a document from a picture or a video, so forceFile is
     * not kept.
     */
    public FileUpload2ServerRequest(FMessage msg, boolean forceFile) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
