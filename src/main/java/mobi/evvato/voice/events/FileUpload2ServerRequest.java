package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;
import mobi.evvato.voice.model.FMessage;

/**
 * Uploads the file of a message; forceFile sends it as a plain file.
 */
public class FileUpload2ServerRequest implements Bus.Event {

    private FMessage msg;
    private boolean forceFile;

    /**
     * forceFile stays false.
     */
    public FileUpload2ServerRequest(FMessage msg) {
        this.msg = msg;
    }

    public FileUpload2ServerRequest(FMessage msg, boolean forceFile) {
        this.msg = msg;
        this.forceFile = forceFile;
    }

    public FMessage getMsg() {
        return msg;
    }

    public boolean isForceFile() {
        return forceFile;
    }
}
