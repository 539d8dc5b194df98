// Stand-in for liblinphone's LinphoneLogHandler (SIP/VoIP engine).
package org.linphone.core;

public interface LinphoneLogHandler {
    void log(String loggerName, int level, String levelString, String msg, Throwable e);
}
