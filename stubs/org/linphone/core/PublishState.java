// Stand-in for liblinphone's PublishState (SIP/VoIP engine): a type that only appears in listener signatures.
package org.linphone.core;

public enum PublishState {
}
