// Stand-in for liblinphone's LinphoneFriend (SIP/VoIP engine): a type that only appears in listener signatures.
package org.linphone.core;

public interface LinphoneFriend {
}
