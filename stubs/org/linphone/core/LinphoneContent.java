// Stand-in for liblinphone's LinphoneContent (SIP/VoIP engine): a type that only appears in listener signatures.
package org.linphone.core;

public interface LinphoneContent {
}
