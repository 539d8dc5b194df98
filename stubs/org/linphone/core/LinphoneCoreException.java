// Stand-in for liblinphone's LinphoneCoreException (SIP/VoIP engine).
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
