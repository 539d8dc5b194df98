/*
 * Collects the user's own profile data into one Bus.Event: a name, photo bytes with their type, a
 * description, a View and a photo-removed flag. The msgKey and payKey values are not taken by
 * either constructor and can be filled in afterwards through their setters. Each constructor
 * writes a log line through App.log.
 */
package mobi.evvato.voice.events;

import android.view.View;

import mobi.evvato.voice.App;
import mobi.evvato.voice.Bus;

public class SetMySelfRequest implements Bus.Event {

    private String name;
    private byte[] photo;
    private String description;
    private String photoType;
    private String msgKey;
    private String payKey;
    /**
     * Keeps the Android View reference that the caller passed, for as long as this request object
     * lives.
     */
    private View view;
    /**
     * Defaults to false, so a request built by the no-argument constructor never has the photo
     * marked as removed.
     */
    private boolean isPhotoRemoved = false;

    /**
     * Leaves every profile field null, so only msgKey and payKey can hold values, and only after
     * their setters run.
     */
    public SetMySelfRequest() {
        App.log("selfinfo_set 2");
    }

    public SetMySelfRequest(String name, byte[] photo, String description, String photoType, View view, boolean isPhotoRemoved) {
        this.name = name;
        this.photo = photo;
        this.description = description;
        this.photoType = photoType;
        this.view = view;
        this.isPhotoRemoved = isPhotoRemoved;
        App.log("selfinfo_set 1");
    }

    public String getMsgKey() {
        return msgKey;
    }

    /**
     * Logs the passed key through App.log before storing it.
     */
    public void setMsgKey(String msgKey) {
        App.log("BTCW = try send msgKey " + msgKey + " to server");
        this.msgKey = msgKey;
    }

    public String getPayKey() {
        return payKey;
    }

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    public String getName() {
        return name;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public String getDescription() {
        return description;
    }

    public String getPhotoType() {
        return photoType;
    }

    public View getView() {
        return view;
    }

    public boolean isPhotoRemoved() {
        return isPhotoRemoved;
    }
}
