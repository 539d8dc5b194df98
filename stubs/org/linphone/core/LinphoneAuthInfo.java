// Stand-in for liblinphone's LinphoneAuthInfo (SIP/VoIP engine): the registrar it plays asks for no credentials.
package org.linphone.core;

public class LinphoneAuthInfo {
    LinphoneAuthInfo() {
    }
}
